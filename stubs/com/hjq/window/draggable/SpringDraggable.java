// Small replacement for the com.hjq.window library (not served by any registry here), written from this plug-in's calls.
package com.hjq.window.draggable;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

/**
 * Dragging the window moves it with the finger; on release it springs to the nearer edge: the left or
 * the right one for orientation 0, else the top or the bottom one. A touch that doesn't move is a tap.
 */
public class SpringDraggable implements View.OnTouchListener {
    private final int orientation;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public SpringDraggable(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public boolean onTouch(View window, MotionEvent event) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        WindowManager windowManager = (WindowManager) window.getContext().getSystemService(Context.WINDOW_SERVICE);
        int gravity = Gravity.getAbsoluteGravity(params.gravity, window.getLayoutDirection());
        // Offsets count from the edge that the gravity names, so they run against the finger there.
        int signX = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? -1 : 1;
        int signY = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? -1 : 1;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                lastY = event.getRawY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - lastX;
                float dy = event.getRawY() - lastY;
                if (!dragging && Math.hypot(dx, dy) < ViewConfiguration.get(window.getContext()).getScaledTouchSlop()) {
                    break;
                }
                dragging = true;
                params.x += signX * (int) dx;
                params.y += signY * (int) dy;
                lastX = event.getRawX();
                lastY = event.getRawY();
                windowManager.updateViewLayout(window, params);
                break;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    window.performClick();
                } else if (orientation == 0) {
                    int free = window.getResources().getDisplayMetrics().widthPixels - window.getWidth();
                    spring(window, windowManager, params, true, params.x * 2 < free ? 0 : free);
                } else {
                    int free = window.getResources().getDisplayMetrics().heightPixels - window.getHeight();
                    spring(window, windowManager, params, false, params.y * 2 < free ? 0 : free);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void spring(View window, WindowManager windowManager, WindowManager.LayoutParams params, boolean horizontal, int target) {
        ValueAnimator animator = ValueAnimator.ofInt(horizontal ? params.x : params.y, target);
        animator.addUpdateListener(animation -> {
            if (window.isAttachedToWindow()) {
                if (horizontal) {
                    params.x = (int) animation.getAnimatedValue();
                } else {
                    params.y = (int) animation.getAnimatedValue();
                }
                windowManager.updateViewLayout(window, params);
            }
        });
        animator.start();
    }
}
