package com.ralnodor.uniplugin_systemalert;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;
import io.dcloud.feature.uniapp.utils.UniResourceUtils;

/**
 * Exposes show and hide to the uni-app JS layer, drawing one TextView as an overlay window above
 * the app.
 */
public class SystemAlertModule extends UniDestroyableModule {
  /**
   * Static and reused by every call, so show replaces the content of the same view and hide
   * removes that single view.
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

    // Nothing is shown unless the instance runs inside an Activity.
    if (mUniSDKInstance.getContext() instanceof Activity) {
      WindowManager mWindowManager = (WindowManager) mUniSDKInstance.getContext().getSystemService(Context.WINDOW_SERVICE);
      DisplayMetrics outMetrics = new DisplayMetrics();
      mWindowManager.getDefaultDisplay().getMetrics(outMetrics);
      if (textView == null) {
        textView = new TextView(mUniSDKInstance.getContext());
      }
      textView.setText(text);
      // An unparsable or missing color falls back to opaque white text.
      textView.setTextColor(UniResourceUtils.getColor(textColor, 0xFFFFFFFF));
      if (fontSize!=null&&!fontSize.equals("")) {
        // Integer.parseInt throws NumberFormatException on a non-integer value such as "16.5"; the
        // same holds for the padding, radius, x and y values.
        textView.setTextSize(Integer.parseInt(fontSize));
      }else{
        textView.setTextSize(16);
      }
      int paddingLeft =10;
      if (paddingLeftStr!=null&&!paddingLeftStr.equals("")) {
        paddingLeft = Integer.parseInt(paddingLeftStr);
      }
      int paddingTop =10;
      if (paddingTopStr!=null&&!paddingTopStr.equals("")) {
        paddingTop = Integer.parseInt(paddingTopStr);
      }
      int paddingRight =10;
      if (paddingRightStr!=null&&!paddingRightStr.equals("")) {
        paddingRight = Integer.parseInt(paddingRightStr);
      }
      int paddingBottom =10;
      if (paddingBottomStr!=null&&!paddingBottomStr.equals("")) {
        paddingBottom = Integer.parseInt(paddingBottomStr);
      }
      textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
      textView.setShadowLayer(1,0,0,0xFF888888);
      GradientDrawable gradientDrawable = new GradientDrawable();
      gradientDrawable.setShape(GradientDrawable.RECTANGLE);
      // Falls back to an opaque black background.
      gradientDrawable.setColor(UniResourceUtils.getColor(backgroundColor,0xFF000000));
      if (radiusStr == null || radiusStr.equals("")) {
        gradientDrawable.setCornerRadius(0f);
      }else {
        gradientDrawable.setCornerRadius(Integer.parseInt(radiusStr));
      }
      gradientDrawable.setShape(GradientDrawable.RECTANGLE);
      textView.setBackground(gradientDrawable);
      WindowManager.LayoutParams params = new WindowManager.LayoutParams();
      // TYPE_APPLICATION_OVERLAY needs API 26 or later and the draw-over-other-apps permission,
      // otherwise addView fails.
      params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
      params.format = PixelFormat.RGBA_8888;
      params.width = WindowManager.LayoutParams.WRAP_CONTENT;
      params.height = WindowManager.LayoutParams.WRAP_CONTENT;
      // Offsets are in raw pixels from the window gravity origin; a missing value means 0.
      if (xStr!=null&&!xStr.equals("")) {
        params.x = Integer.parseInt(xStr);
      } else {
        params.x = 0;
      }
      if (yStr!=null&&!yStr.equals("")) {
        params.y = Integer.parseInt(yStr);
      } else {
        params.y = 0;
      }
      // The overlay takes no focus and lets touches outside it pass through to the windows behind
      // it.
      params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
      // Adding the same view again while it is still attached throws, so show must be followed by
      // hide before it is called once more.
      mWindowManager.addView(textView, params);
    }
  }

  @UniJSMethod(uiThread = true)
  public void hide(JSONObject options,UniJSCallback callback) {
    WindowManager mWindowManager = (WindowManager) mUniSDKInstance.getContext().getSystemService(Context.WINDOW_SERVICE);
    // The view must have been added by show; removing a null or detached view throws.
    mWindowManager.removeView(textView);
  }

  @Override
  public void destroy() {

  }
}
