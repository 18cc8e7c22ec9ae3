package com.psmart.vrlib;

import android.os.SystemProperties;
import android.util.Log;

/**
 * Stand-in for the headset runtime's SDK (not rebuilt). Dialog state and int configs are read
 * from system properties a run can set ("pvr.boundary.dialog.state", default -1;
 * "pvr.config.N", default 0), and so is the head pose ("pvr.head.pose": rotation x, y, z, w and
 * position x, y, z, comma-separated; default a headset at rest; "none", no head sensor data).
 * The runtime's arm model is not rebuilt: a plain one stands in (see pose), and the pose calls
 * hand back the rotation that setControllerData was given.
 */
public class QuasavexSDK {

    private static final String TAG = "QuasavexSDK";

    public static boolean isunitylogo = false;

    private static float[] controllerRotation = {0, 0, 0, 1};
    private static float side = 1;
    private static float elbowHeight;
    private static float elbowDepth;

    public static String getSDKVersion() {
        return "stand-in";
    }

    public static int GetDialogState() {
        return SystemProperties.getInt("pvr.boundary.dialog.state", -1);
    }

    public static int GetIntConfig(int key) {
        return SystemProperties.getInt("pvr.config." + key, 0);
    }

    // Head rotation x, y, z, w and position x, y, z; null while the head sensor gives nothing ("none")
    public static float[] GetMainSensor() {
        String pose = SystemProperties.get("pvr.head.pose", "0,0,0,1,0,0,0");
        if (pose.equals("none")) {
            return null;
        }
        String[] values = pose.split(",");
        float[] sensor = new float[7];
        for (int i = 0; i < sensor.length; i++) {
            sensor[i] = Float.parseFloat(values[i].trim());
        }
        return sensor;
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
        side = handness == 1 ? -1 : 1;
        QuasavexSDK.elbowHeight = elbowHeight;
        QuasavexSDK.elbowDepth = elbowDepth;
    }

    public static void calcArmModelParameters() {
    }

    public static void getPointerPose(float[] rotation, float[] position) {
        pose(rotation, position, 3);
    }

    public static void getWristPose(float[] rotation, float[] position) {
        pose(rotation, position, 2);
    }

    public static void getElbowPose(float[] rotation, float[] position) {
        pose(rotation, position, 1);
    }

    public static void getShoulderPose(float[] rotation, float[] position) {
        pose(rotation, position, 0);
    }

    /**
     * The plain arm model, in metres from the head (x right, y up, z back): the shoulder 0.2 to the
     * hand's side (handness 1 is the left) and 0.2 below, the elbow elbowHeight below and
     * elbowDepth ahead of it, the wrist a 0.25 forearm ahead and the pointer 0.05 further, both
     * turned by the controller's rotation. Joints: 0 shoulder, 1 elbow, 2 wrist, 3 pointer.
     */
    private static void pose(float[] rotation, float[] position, int joint) {
        System.arraycopy(controllerRotation, 0, rotation, 0, Math.min(4, rotation.length));
        float[] p = {side * 0.2f, -0.2f, 0};
        if (joint >= 1) {
            p[1] -= elbowHeight;
            p[2] -= elbowDepth;
        }
        float forward = joint >= 3 ? -0.3f : joint == 2 ? -0.25f : 0;
        // the forward vector (0, 0, forward) turned by the quaternion: v + 2w(u x v) + 2u x (u x v)
        float x = controllerRotation[0], y = controllerRotation[1], z = controllerRotation[2], w = controllerRotation[3];
        float tx = 2 * y * forward, ty = -2 * x * forward;
        p[0] += w * tx - z * ty;
        p[1] += w * ty + z * tx;
        p[2] += forward + x * ty - y * tx;
        System.arraycopy(p, 0, position, 0, Math.min(3, position.length));
    }
}
