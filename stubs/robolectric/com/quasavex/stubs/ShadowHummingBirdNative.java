package com.quasavex.stubs;

import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowService;

/**
 * Stand-in for libHummingBird, the controller service's native library (not here, not rebuilt).
 * The key event handed to nativeLark2KeyEvent comes back from GetHBKeyState as 8 ints in the same
 * order. Sensor fusion is not rebuilt: the other natives keep Robolectric's defaults (no data).
 */
@Implements(HummingBirdControllerService.class)
public class ShadowHummingBirdNative extends ShadowService {

    private static int[] keyState;

    @Implementation
    protected static void nativeLark2KeyEvent(int touchX, int touchY, int keyBtnA, int keyBtnApp,
                                              int keyBtnB, int keyBtnC, int keyBtnD, int keyBtnE) {
        keyState = new int[]{touchX, touchY, keyBtnA, keyBtnApp, keyBtnB, keyBtnC, keyBtnD, keyBtnE};
    }

    @Implementation
    protected static int[] GetHBKeyState() {
        return keyState == null ? null : keyState.clone();
    }

    @Resetter
    public static void reset() {
        keyState = null;
    }
}
