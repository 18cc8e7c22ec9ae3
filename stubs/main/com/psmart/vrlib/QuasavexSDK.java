package com.psmart.vrlib;

import android.os.SystemProperties;
import android.util.Log;

/**
 * Stand-in for the headset runtime's SDK (not rebuilt). Dialog state and int configs are read
 * from system properties a run can set ("pvr.boundary.dialog.state", default -1;
 * "pvr.config.N", default 0). The arm model is not rebuilt: the pose calls hand back the
 * rotation that setControllerData was given, at the origin. The head sensor is a headset at rest.
 */
public class QuasavexSDK {

    private static final String TAG = "QuasavexSDK";

    public static boolean isunitylogo = false;

    private static float[] controllerRotation = {0, 0, 0, 1};

    public static String getSDKVersion() {
        return "stand-in";
    }

    public static int GetDialogState() {
        return SystemProperties.getInt("pvr.boundary.dialog.state", -1);
    }

    public static int GetIntConfig(int key) {
        return SystemProperties.getInt("pvr.config." + key, 0);
    }

    // Head rotation x, y, z, w and position x, y, z
    public static float[] GetMainSensor() {
        return new float[]{0, 0, 0, 1, 0, 0, 0};
    }

    public static void resetSensorWithOption(int head, int controller0, int controller1) {
        Log.i(TAG, "resetSensorWithOption(" + head + "," + controller0 + "," + controller1 + ")");
    }

    public static void setControllerData(float[] rotation, float[] acc, float[] gyro, int[] keys) {
        if (rotation != null && rotation.length >= 4) {
            controllerRotation = rotation.clone();
        }
    }

    public static void setArmModelParameter(int handness, int gazeType, float elbowHeight, float elbowDepth, float pointerTiltAngle) {
        Log.i(TAG, "setArmModelParameter(" + handness + "," + gazeType + "," + elbowHeight + ","
                + elbowDepth + "," + pointerTiltAngle + ")");
    }

    public static void calcArmModelParameters() {
    }

    public static void getPointerPose(float[] rotation, float[] position) {
        pose(rotation, position);
    }

    public static void getWristPose(float[] rotation, float[] position) {
        pose(rotation, position);
    }

    public static void getElbowPose(float[] rotation, float[] position) {
        pose(rotation, position);
    }

    public static void getShoulderPose(float[] rotation, float[] position) {
        pose(rotation, position);
    }

    private static void pose(float[] rotation, float[] position) {
        System.arraycopy(controllerRotation, 0, rotation, 0, Math.min(4, rotation.length));
        java.util.Arrays.fill(position, 0f);
    }
}
