package com.psmart.vrlib;

import android.app.Activity;
import android.content.Context;
import android.os.SystemProperties;
import android.util.Log;

/**
 * Stand-in for the headset runtime's boundary settings (not rebuilt). Each status is a system
 * property a run can set: "pvr.boundary.global" and "pvr.boundary.global.2b" (default 0),
 * "pvr.boundary.app" (default 0), "pvr.seethrough.setting.exist" (default 0). A call to the
 * see-through setting app is logged under the tag "VRDataUtils" with its extra type.
 */
public class VRDataUtils {

    private static final String TAG = "VRDataUtils";

    public static int getGlobalBoundaryEnableStatus() {
        return SystemProperties.getInt("pvr.boundary.global", 0);
    }

    public static int get2BGlobalBoundaryEnableStatus() {
        return SystemProperties.getInt("pvr.boundary.global.2b", 0);
    }

    public static int getAppBoundaryEnableStatus(Context context) {
        return SystemProperties.getInt("pvr.boundary.app", 0);
    }

    public static boolean getSeeThroughSettingExist() {
        return SystemProperties.getInt("pvr.seethrough.setting.exist", 0) == 1;
    }

    public static void Pvr_callSeeThroughSetting(Activity activity) {
        Log.i(TAG, "callSeeThroughSetting");
    }

    public static void Pvr_callSeeThroughSetting(Activity activity, int extraType) {
        Log.i(TAG, "callSeeThroughSetting extra_type=" + extraType);
    }
}
