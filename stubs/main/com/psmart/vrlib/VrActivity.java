package com.psmart.vrlib;

import android.content.Context;
import android.provider.Settings;

/**
 * Stand-in for the headset runtime's VrActivity (not rebuilt): the system handness is the
 * "pvr_handness" global setting, as the controller service reads it (0 when unset).
 */
public class VrActivity {

    public static int getPvrHandness(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), "pvr_handness", 0);
    }
}
