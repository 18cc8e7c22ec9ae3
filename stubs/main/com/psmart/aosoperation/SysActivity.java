package com.psmart.aosoperation;

import android.content.Context;
import android.os.SystemProperties;

/**
 * Stand-in for the headset's system operations (not rebuilt): the 6DoF states are the system
 * properties "pvr.6dof.head.reset" and "pvr.6dof.service.stopped" (1 = true).
 */
public class SysActivity {

    public static boolean isHead6dofReset(Context context) {
        return SystemProperties.getInt("pvr.6dof.head.reset", 0) == 1;
    }

    public static boolean isService6dofStopped(Context context) {
        return SystemProperties.getInt("pvr.6dof.service.stopped", 0) == 1;
    }
}
