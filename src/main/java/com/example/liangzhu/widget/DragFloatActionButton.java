/*
 * Moves the view with the finger inside its parent, and clicks only when the touch never moved
 * past the touch slop. Raw screen coordinates are used, so moving the view does not shift the
 * reference point for the next event. Each move adds the finger's change since the last event and
 * then clamps the result to the parent's bounds.
 */
package com.example.liangzhu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * Floating control: a drag moves it inside its parent, a tap without a drag is a click.
 */
public class DragFloatActionButton extends ImageView {

    /**
     * Finger position at the previous event, used for the change on each move.
     */
    private float lastRawX;
    private float lastRawY;
    /**
     * Finger position at touch-down, used for the slop test.
     */
    private float downRawX;
    private float downRawY;
    private boolean dragging;

    public DragFloatActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = lastRawX = rawX;
                downRawY = lastRawY = rawY;
                dragging = false;
                setPressed(true);
                break;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // Once set, dragging stays true until the next down, so returning to the start
                // point still does not click.
                if (Math.abs(rawX - downRawX) > slop || Math.abs(rawY - downRawY) > slop) {
                    dragging = true;
                }
                View parent = (View) getParent();
                // Example: a parent 1000 wide and a view 100 wide keep x between 0 and 900.
                setX(clamp(getX() + rawX - lastRawX, parent.getWidth() - getWidth()));
                setY(clamp(getY() + rawY - lastRawY, parent.getHeight() - getHeight()));
                lastRawX = rawX;
                lastRawY = rawY;
                break;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                if (!dragging) {
                    performClick();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                break;
        }
        // Every touch is consumed, so the later events of a gesture keep arriving here.
        return true;
    }

    private static float clamp(float value, int max) {
        // A view larger than its parent gives a negative max, which is raised to 0, so the
        // position stays 0.
        return Math.max(0, Math.min(value, Math.max(max, 0)));
    }
}
