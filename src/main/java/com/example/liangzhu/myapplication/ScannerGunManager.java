/*
 * Collects digit keys from physical devices into a string and passes it to the listener when Enter
 * is released, then starts a new code.
 */
package com.example.liangzhu.myapplication;

import android.view.KeyEvent;

public class ScannerGunManager {

    OnScanListener listener;
    String codeStr = "";
    boolean isInterrupt = true;

    public ScannerGunManager(OnScanListener listener) {
        this.listener = listener;
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = 0;
        // Device id -1 is KeyCharacterMap.VIRTUAL_KEYBOARD, so software-generated keys are never
        // consumed here.
        if (event.getDeviceId() == -1) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            int keyCode = event.getKeyCode();
            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 ) {
                // Only key-up digits count; for example KEYCODE_7 minus KEYCODE_0 gives 7,
                // appended as "7". Other keys add nothing but are still consumed while isInterrupt
                // is true.
                code = keyCode - KeyEvent.KEYCODE_0;
                codeStr += code;
            }
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (listener != null) {
                    listener.onResult(codeStr);
                    codeStr = "";
                }
            }
        }
        return isInterrupt;
    }

    public void setInterrupt(boolean isInterrupt) {
        this.isInterrupt = isInterrupt;
    }

    public interface OnScanListener {
        void onResult(String decodeResult);
    }
}
