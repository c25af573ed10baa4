/*
 * Exposes to uni-app script a floating, draggable window that holds a transparent WebView and
 * stays above other apps. show stores the URL and the size in dp, then asks for the overlay
 * permission. When it is granted, showGlobalWindow builds the window on the Application kept by
 * InitSDk; when it is denied, a toast is shown. Taps fire the callback saved by onListenClick.
 * startAni and stopAni spin and halt the WebView through one shared AnimatorSet, and hidden closes
 * the floating windows and frees the WebView.
 */
package com.example.voiceplayer;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.hjq.window.EasyWindow;
import com.hjq.window.draggable.SpringDraggable;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.util.List;

public class FloatH5Tool extends UniDestroyableModule{
      private String  h5Url;
      private WebView  mWebView;
      /**
       * Width in dp as passed to show; dip2px converts it to pixels when the window is built.
       */
      private int mWidth;
      private int mHeight;
      /**
       * startAni returns at once while this is null, so animating needs a window that
       * showGlobalWindow has built.
       */
      private EasyWindow easyWindow;
      /**
       * Kept alive by invokeAndKeepAlive, so one registration serves every later tap.
       */
      private JSCallback onClickListen;
    /**
     * Shared by startAni and stopAni; it is cancelled before each restart so that two animators
     * never drive the rotation at once.
     */
    private AnimatorSet aniSet;

    /**
     * Replaces any earlier callback, so only the last one registered is fired.
     */
    @JSMethod(uiThread = true)
      public void onListenClick(JSCallback onClick){
          onClickListen=onClick;
      }



    @SuppressLint("SetJavaScriptEnabled")
    public void showGlobalWindow(final Application application) {
        try {
            // recycleAll closes every EasyWindow in the process, so a repeated show replaces the
            // previous window instead of stacking a new one on top of it.
            if (easyWindow!=null)
               EasyWindow.recycleAll();
            // The old WebView is freed once its window is gone.
            if (mWebView!=null)
               mWebView.destroy();
            // The layout is inflated with the page context, but the window is attached to the
            // Application, which is what lets it float above other apps.
            View view = LayoutInflater.from(mWXSDKInstance.getContext()).inflate(R.layout.view_h5_float, null);
            mWebView = view.findViewById(R.id.webview);
            initSettings(mWebView.getSettings());
            //设置背景透明
            mWebView.setBackgroundColor(Color.TRANSPARENT);
            //设置软加速
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            if (h5Url!=null)
                mWebView.loadUrl(h5Url);
            // EasyWindow takes pixels, so 100 dp on a 2.75-density screen becomes 275 px;
            // bottom-end gravity with a 200 offset places the window near the lower right.
            easyWindow=EasyWindow.with(application)
                    .setWidth(dip2px(mWXSDKInstance.getContext(),mWidth))
                    .setHeight(dip2px(mWXSDKInstance.getContext(),mHeight))
                    .setContentView(view)
                    .setGravity(Gravity.BOTTOM | Gravity.END)
                    .setYOffset(200)
                    .setDraggable(new SpringDraggable(0))
                    .setOnClickListener(new EasyWindow.OnClickListener<View>() {
                        @Override
                        public void onClick(EasyWindow<?> easyWindow, View view) {
                           if (onClickListen!=null)
                             onClickListen.invokeAndKeepAlive(true);
                        }
                    })
                    .show();

        }catch (Exception e){
            // A failure while building or showing the window is only logged, and no result reaches
            // script.
            Log.e("han","错误"+e.getLocalizedMessage());
        }

    }

    // 将 dp 值换算为像素
    public static int dip2px(Context context, float dipValue) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 33 dp at density 1.5 gives
        // 49.5 + 0.5 = 50 px.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }


    private void initSettings(WebSettings mWebSettings) {
        mWebSettings.setJavaScriptEnabled(true);  //启用js
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);  //支持通过JS打开新的窗口
        mWebSettings.setUseWideViewPort(true);  //将图片调整到适合webview大小
        mWebSettings.setLoadWithOverviewMode(true);
        // 设置可以访问文件
        mWebSettings.setAllowFileAccess(true);
        //支持缩放
        mWebSettings.setSupportZoom(true);

        // Pages loaded from file URLs are kept from reaching other files or origins; these setters
        // exist from API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mWebSettings.setAllowUniversalAccessFromFileURLs(false);
            mWebSettings.setAllowFileAccessFromFileURLs(false);
        }

        mWebSettings.setPluginState(WebSettings.PluginState.ON);

        mWebSettings.setDomStorageEnabled(true);

        // This setter exists from API 21; compatibility mode lets an HTTPS page load some HTTP
        // resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }

    /**
     * The arguments are stored before the permission request because the grant callback reads them
     * from the fields later.
     */
    @JSMethod(uiThread = true)
      public void  show(String url,int width,int height){
            h5Url=url;
            mWidth=width;
            mHeight=height;
            XXPermissions.with(mWXSDKInstance.getContext())
                    .permission(Permission.SYSTEM_ALERT_WINDOW)
                    .request(new OnPermissionCallback() {
                        @Override
                        public void onGranted(List<String> permissions, boolean all) {
                            // InitSDk must have stored the Application at startup.
                            showGlobalWindow(InitSDk.mApplication);
                        }

                        @Override
                        public void onDenied(List<String> permissions, boolean never) {
                               Toast.makeText(mWXSDKInstance.getContext(),"请先授予悬浮窗权限",Toast.LENGTH_LONG).show();
                        }
                    });

      }


    @Override
    public void destroy() {

    }


    /**
     * Destroys and drops the WebView after closing the windows, so the next show builds a fresh
     * one.
     */
    @JSMethod(uiThread = true)
    public  void hidden(){
        EasyWindow.recycleAll();
        if (mWebView!=null) {
            mWebView.destroy();
            mWebView=null;
        }
    }

    @JSMethod(uiThread = true)
    public void startAni(long d){
        // Nothing spins before a window was shown.
        if (easyWindow==null)
            return;

        // Clears the window background so only the spinning WebView shows.
        easyWindow.getContentView().setBackgroundColor(Color.TRANSPARENT);

        if (aniSet!=null)
            aniSet.cancel();

        // A zero or negative period falls back to 600 ms per turn.
        if (d<=0)
            d=600;
        // Turns 0 to 360 degrees per period at constant speed and restarts forever; because 360
        // and 0 look alike, the loop has no visible jump, and d = 1200 gives one turn every 1.2 s.
        ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(mWebView, "rotation",0, 360);
        rotateAnimator.setDuration(d);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotateAnimator.setStartDelay(0);

        aniSet = new AnimatorSet();
        aniSet.playTogether(rotateAnimator);
        aniSet.start();
    }

    /**
     * cancel stops the rotation at whatever angle it has reached instead of resetting it to 0.
     */
    @JSMethod(uiThread = true)
    public void stopAni(){
        if (aniSet!=null)
            aniSet.cancel();
    }
}
