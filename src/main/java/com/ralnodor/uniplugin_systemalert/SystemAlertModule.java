/*
 * Shows a single floating text label over other apps through the WindowManager and removes it
 * again, as two methods that uni-app JavaScript calls on the UI thread. show reads its styling
 * from string options, falls back to fixed defaults, restyles the shared TextView, then either
 * adds it as an overlay window or updates the layout of the one already shown. hide removes that
 * same view. The static view is the only state the two methods share, so hide has an effect only
 * after a show call that got as far as adding the view.
 */
package com.ralnodor.uniplugin_systemalert;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;
import io.dcloud.feature.uniapp.utils.UniResourceUtils;

public class SystemAlertModule extends UniDestroyableModule {
  /**
   * Static, so every module instance shares one label: it is built with the context of the first
   * successful show call, and later calls restyle and move it rather than creating a second one.
   */
  public static TextView textView = null;
  // 提示可组装的参数
  //  text  显示内容
  //  textColor 文字颜色 颜色对象 eg: #ffffff
  //  fontSize 文字字号 int
  //  backgroundColor 背景颜色 颜色对象 eg: #ffffff
  //  paddingLeft  左边内边距
  //  paddingTop  上边内边距
  //  paddingRight  右边内边距
  //  paddingBottom  下边内边距
  //  x  距离左边坐标
  //  y  顶部距离坐标
  @UniJSMethod(uiThread = true)
  public void show(JSONObject options,UniJSCallback callback) {
    System.out.println(options);
    // fastjson's getString gives null for an absent key and the text form of a number, so a JS
    // value of 16 arrives as "16".
    String text = options.getString("text");
    String textColor = options.getString("textColor");
    String fontSize = options.getString("fontSize");
    String backgroundColor = options.getString("backgroundColor");
    String paddingLeftStr = options.getString("paddingLeft");
    String paddingTopStr = options.getString("paddingTop");
    String paddingRightStr = options.getString("paddingRight");
    String paddingBottomStr = options.getString("paddingBottom");
    String xStr = options.getString("x");
    String yStr = options.getString("y");
    String radiusStr = options.getString("radius");

    // Without the draw-over-other-apps permission addView would throw, so nothing is shown.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(mUniSDKInstance.getContext())) {
      return;
    }
    // With a context that is not an Activity the call ends silently and nothing is shown.
    if (mUniSDKInstance.getContext() instanceof Activity) {
      WindowManager mWindowManager = (WindowManager) mUniSDKInstance.getContext().getSystemService(Context.WINDOW_SERVICE);
      DisplayMetrics outMetrics = new DisplayMetrics();
      mWindowManager.getDefaultDisplay().getMetrics(outMetrics);
      if (textView == null) {
        textView = new TextView(mUniSDKInstance.getContext());
      }
      textView.setText(text);
      // White is the fallback passed in for the text color, and black for the background below.
      textView.setTextColor(UniResourceUtils.getColor(textColor, Color.WHITE));
      if (fontSize!=null&&!fontSize.equals("")) {
        // A decimal value such as "16.5" is taken too, as it is for the radius; decimal padding,
        // x and y values are cut to whole pixels.
        textView.setTextSize(Float.parseFloat(fontSize));
      }else{
        textView.setTextSize(16);
      }
      // Each padding defaults to 10 pixels; a value such as "12.7" is cut to 12, and "-3.5" to -3.
      // A string that is not a number makes parseFloat throw before any view is added.
      int paddingLeft =10;
      if (paddingLeftStr!=null&&!paddingLeftStr.equals("")) {
        paddingLeft = (int) Float.parseFloat(paddingLeftStr);
      }
      int paddingTop =10;
      if (paddingTopStr!=null&&!paddingTopStr.equals("")) {
        paddingTop = (int) Float.parseFloat(paddingTopStr);
      }
      int paddingRight =10;
      if (paddingRightStr!=null&&!paddingRightStr.equals("")) {
        paddingRight = (int) Float.parseFloat(paddingRightStr);
      }
      int paddingBottom =10;
      if (paddingBottomStr!=null&&!paddingBottomStr.equals("")) {
        paddingBottom = (int) Float.parseFloat(paddingBottomStr);
      }
      textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
      // A 1-pixel gray shadow with no offset outlines the text.
      textView.setShadowLayer(1,0,0,Color.GRAY);
      GradientDrawable gradientDrawable = new GradientDrawable();
      gradientDrawable.setShape(GradientDrawable.RECTANGLE);
      gradientDrawable.setColor(UniResourceUtils.getColor(backgroundColor,Color.BLACK));
      // With no radius the corners stay square; "8" rounds them by 8 pixels.
      if (radiusStr == null || radiusStr.equals("")) {
        gradientDrawable.setCornerRadius(0f);
      }else {
        gradientDrawable.setCornerRadius(Float.parseFloat(radiusStr));
      }
      gradientDrawable.setShape(GradientDrawable.RECTANGLE);
      textView.setBackground(gradientDrawable);
      WindowManager.LayoutParams params = new WindowManager.LayoutParams();
      // TYPE_APPLICATION_OVERLAY needs API 26 or later; earlier versions take TYPE_PHONE.
      params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
      // RGBA_8888 keeps the alpha of a translucent background color.
      params.format = PixelFormat.RGBA_8888;
      params.width = WindowManager.LayoutParams.WRAP_CONTENT;
      params.height = WindowManager.LayoutParams.WRAP_CONTENT;
      // x and y default to 0 and are cut to whole pixels, like the paddings.
      if (xStr!=null&&!xStr.equals("")) {
        params.x = (int) Float.parseFloat(xStr);
      } else {
        params.x = 0;
      }
      if (yStr!=null&&!yStr.equals("")) {
        params.y = (int) Float.parseFloat(yStr);
      } else {
        params.y = 0;
      }
      // FLAG_NOT_TOUCH_MODAL passes touches outside the label to the windows behind it, and
      // FLAG_NOT_FOCUSABLE keeps key input with the app underneath.
      params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
      // A view that is still shown takes the new layout, as adding it again would throw.
      if (textView.getParent() != null) {
        mWindowManager.updateViewLayout(textView, params);
      } else {
        mWindowManager.addView(textView, params);
      }
    }
  }

  @UniJSMethod(uiThread = true)
  public void hide(JSONObject options,UniJSCallback callback) {
    // Calling hide before show, or twice, does nothing; options and callback are not read.
    WindowManager mWindowManager = (WindowManager) mUniSDKInstance.getContext().getSystemService(Context.WINDOW_SERVICE);
    // Only a view that show added and that is still shown is removed.
    if (textView != null && textView.getParent() != null) {
      mWindowManager.removeView(textView);
    }
  }

  /**
   * Nothing is removed here, so the label is taken away only by hide.
   */
  @Override
  public void destroy() {

  }
}
