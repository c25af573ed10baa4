/*
 * Exposes to uni-app script a floating, draggable window that stays above other apps and shows an
 * image read from a file path, or a built-in music icon when no path is set. show checks and
 * stores the path, asks for the overlay permission and, once it is granted, builds the window on
 * the Application kept by InitSDk. Taps fire the callback saved by onListenClick. startAni and
 * stopAni spin and halt the image through one shared AnimatorSet, and hidden closes the floating
 * windows.
 */
package com.example.voiceplayer;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.hjq.window.EasyWindow;
import com.hjq.window.draggable.SpringDraggable;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.io.File;
import java.util.List;

public class FloatTool extends UniDestroyableModule{
      /**
       * Set by show only when the file exists; null selects the music icon.
       */
      private String  imagePath;
      private EasyWindow easyWindow;
      private JSCallback onClickListen;
    private AnimatorSet aniSet;

    @JSMethod(uiThread = true)
      public void onListenClick(JSCallback onClick){
          onClickListen=onClick;
      }


    public void showGlobalWindow(final Application application) {
        try {
            // Closing every floating window first makes a repeated show replace the previous
            // window.
            if (easyWindow!=null)
               EasyWindow.recycleAll();
            View view = LayoutInflater.from(mWXSDKInstance.getContext()).inflate(R.layout.view_movie, null);
            ImageView imageView=view.findViewById(R.id.show_image);
            if (imagePath!=null){
                // decodeFile gives null for an unreadable or non-image file, which leaves the
                // ImageView empty.
                Bitmap bitmap= BitmapFactory.decodeFile(imagePath);
                imageView.setImageBitmap(bitmap);
            }else{
                imageView.setImageResource(R.drawable.music_icon);
            }

            // The 200 by 200 size is passed as is, unlike the dp values that FloatH5Tool converts
            // with dip2px.
            easyWindow=EasyWindow.with(application)
                    .setWidth(200)
                    .setHeight(200)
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
            Log.e("han","错误"+e.getLocalizedMessage());
        }

    }


    /**
     * A path to a missing file keeps the previous imagePath, so the last valid image is shown
     * again; a null url resets to the music icon.
     */
    @JSMethod(uiThread = true)
      public void  show(String  url){
              if (url!=null){
                  File file=new File(url);
                  if (file.exists()){
                      imagePath=url;
                  }
              }else{
                  imagePath=null;
              }
            XXPermissions.with(mWXSDKInstance.getContext())
                    .permission(Permission.SYSTEM_ALERT_WINDOW)
                    .request(new OnPermissionCallback() {
                        @Override
                        public void onGranted(List<String> permissions, boolean all) {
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
     * Closes every EasyWindow, including those opened by FloatH5Tool.
     */
    @JSMethod(uiThread = true)
    public  void hidden(){
        EasyWindow.recycleAll();
    }

    @JSMethod(uiThread = true)
    public void startAni(long d){
        // Nothing spins before a window was shown.
        if (easyWindow==null)
            return;

        // Only the image inside the window spins, not the whole window.
        ImageView imageView=easyWindow.getContentView().findViewById(R.id.show_image);

        if (aniSet!=null)
              aniSet.cancel();

        // A zero or negative period falls back to 600 ms per turn.
        if (d<=0)
            d=600;
        // Constant-speed turn from 0 to 360 degrees, repeated forever; d = 600 gives 100 turns a
        // minute.
        ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(imageView, "rotation",0, 360);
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
     * cancel leaves the image at its current angle instead of resetting it.
     */
    @JSMethod(uiThread = true)
    public void stopAni(){
        if (aniSet!=null)
            aniSet.cancel();
    }
}
