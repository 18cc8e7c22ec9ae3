/*
 * Accessibility service that offers key events to one statically registered callback; when no
 * callback is set, events go to the default accessibility handling.
 */
package com.example.liangzhu.myapplication;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

public class ScanService extends AccessibilityService {

    private static OnKeyEvent onKeyEvent;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

    }

    @Override
    public void onInterrupt() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        if (onKeyEvent != null) {
            // Consumes the event only if Utils reports it came from a scanner and the callback
            // returns true; for other keys the callback is never called, so they pass on normally.
            return Utils.isInputFromScanner(getApplicationContext(), event) && onKeyEvent.onKeyEvent(event);
        } else {
            return super.onKeyEvent(event);
        }
    }

    public static void setOnKeyEvent(OnKeyEvent onKeyEvent) {
        ScanService.onKeyEvent = onKeyEvent;
    }

    public interface OnKeyEvent {
        boolean onKeyEvent(KeyEvent event);
    }
}
