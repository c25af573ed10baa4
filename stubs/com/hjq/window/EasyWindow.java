// Small replacement for the com.hjq.window library (not served by any registry here), written from this plug-in's calls.
package com.hjq.window;

import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.hjq.window.draggable.SpringDraggable;

import java.util.ArrayList;
import java.util.List;

/** A floating window: a content view added to the Application's WindowManager as an application overlay. */
public class EasyWindow<X extends EasyWindow<?>> {
    private static final List<EasyWindow<?>> shown = new ArrayList<>();

    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    private final FrameLayout decorView;
    private View contentView;
    private SpringDraggable draggable;

    private EasyWindow(Application application) {
        windowManager = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        params.format = PixelFormat.TRANSLUCENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        decorView = new FrameLayout(application) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                // A draggable window takes every touch: it tells a drag from a tap itself.
                return draggable != null;
            }
        };
    }

    public static EasyWindow<?> with(Application application) {
        return new EasyWindow<>(application);
    }

    @SuppressWarnings("unchecked")
    private X self() {
        return (X) this;
    }

    public X setWidth(int width) {
        params.width = width;
        return self();
    }

    public X setHeight(int height) {
        params.height = height;
        return self();
    }

    public X setContentView(View view) {
        decorView.removeAllViews();
        decorView.addView(view);
        contentView = view;
        return self();
    }

    public View getContentView() {
        return contentView;
    }

    public X setGravity(int gravity) {
        params.gravity = gravity;
        return self();
    }

    public X setYOffset(int y) {
        params.y = y;
        return self();
    }

    public X setDraggable(SpringDraggable draggable) {
        this.draggable = draggable;
        decorView.setOnTouchListener(draggable);
        return self();
    }

    @SuppressWarnings("unchecked")
    public <V extends View> X setOnClickListener(OnClickListener<V> listener) {
        decorView.setOnClickListener(v -> listener.onClick(this, (V) contentView));
        return self();
    }

    /**
     * Each call adds the view again, with no check for content. The library throws without a
     * content view and only updates a window that is already showing.
     */
    public X show() {
        windowManager.addView(decorView, params);
        shown.add(this);
        return self();
    }

    /** Removes every window that is shown. */
    public static void recycleAll() {
        for (EasyWindow<?> window : shown) {
            window.windowManager.removeView(window.decorView);
        }
        shown.clear();
    }

    public interface OnClickListener<V extends View> {
        void onClick(EasyWindow<?> window, V view);
    }
}
