/*
 * Answers the CV controller service interface from per-controller arrays for indices 0 and 1,
 * which a caller fills through the setters, and forwards connection, channel, handness,
 * main-controller and thread-start changes to the single registered callback when one is set.
 */
package com.quasavex.picovrlib.cvcontrollerlib;

import android.os.RemoteException;
import android.util.Log;

/**
 * Stand-in for the headset's CV controller service (another app, package
 * com.quasavex.picovrlib.cvcontroller; not rebuilt). It holds two controllers' state that its
 * caller sets, answers the client's calls from it, and calls the registered callback as the
 * service does: thread started, connect status, main controller, handness and channel changes.
 */
public class CVControllerService extends CVControllerAIDLService.Stub {

    private ICVAIDLServiceCallback callback;
    private int type = 3;
    private int mainIndex = 0;
    private final int[] connection = new int[2];
    private final int[] ability = new int[2];
    private final int[] channel = new int[2];
    private final int[][] keyEvents = new int[2][9];
    private final int[][] cv2KeyEvents = new int[2][4];
    private final float[][] sensor = {{0, 0, 0, 1, 0, 0, 0}, {0, 0, 0, 1, 0, 0, 0}};
    private final float[][] acceleration = new float[2][3];
    private final float[][] angularVelocity = new float[2][3];

    // ----- state a caller sets, as the controllers and the headset would -----

    public void setType(int type) {
        this.type = type;
    }

    public void setConnectionState(int index, int state) throws RemoteException {
        connection[index] = state;
        if (callback != null) {
            callback.feedbackConnectStatus(index, state);
        }
    }

    public void setAbility(int index, int dofAbility) {
        ability[index] = dofAbility;
    }

    public void setChannel(int index, int rfChannel) throws RemoteException {
        channel[index] = rfChannel;
        if (callback != null) {
            callback.feedbackDeviceChannel(index, rfChannel);
        }
    }

    public void setHandness(int handness) throws RemoteException {
        if (callback != null) {
            callback.feedbackHandNessSerialNumChanged(handness);
        }
    }

    public void setKeyEvent(int index, int... keys) {
        keyEvents[index] = keys.clone();
    }

    public void setCV2KeyEvent(int index, int... keys) {
        cv2KeyEvents[index] = keys.clone();
    }

    public void setSensor(int index, float... pose) {
        sensor[index] = pose.clone();
    }

    public void setAcceleration(int index, float... values) {
        acceleration[index] = values.clone();
    }

    public void setAngularVelocity(int index, float... values) {
        angularVelocity[index] = values.clone();
    }

    // ----- the service interface -----

    @Override public void registerCallback(ICVAIDLServiceCallback cb) { callback = cb; }
    @Override public int getType() { return type; }
    @Override public void startCVControllerThread(int headSensorState, int handSensorState) throws RemoteException {
        Log.i("CVControllerService", "thread started head=" + headSensorState + " hand=" + handSensorState);
        if (callback != null) {
            callback.feedbackControllerThreadStarted();
        }
    }
    @Override public void stopCVControllerThread(int headSensorState, int handSensorState) {
        Log.i("CVControllerService", "thread stopped");
    }
    @Override public int getControllerConnectionState(int id) { return connection[id]; }
    @Override public int getCV2ControllerConnectionState(int id) { return connection[id]; }
    @Override public int GetControllerDofAbilityState(int id) { return ability[id]; }
    @Override public int getMainControllerSerialNum() { return mainIndex; }
    @Override public void setMainControllerSerialNum(int index) throws RemoteException {
        mainIndex = index;
        if (callback != null) {
            callback.feedbackMainControllerSerialNumChanged(index);
        }
    }
    @Override public int getCtrChannel(int index) { return channel[index]; }
    @Override public int[] getControllerKeyEvent(int index) { return keyEvents[index].clone(); }
    @Override public int[] getCV2ControllerKeyEvent(int index) { return cv2KeyEvents[index].clone(); }
    @Override public float[] getControllerSensorState(int index) { return sensor[index].clone(); }
    @Override public float[] getControllerSensorData(int index, float[] headSensor) { return sensor[index].clone(); }
    @Override public float[] getControllerSensorDataPredict(int index, float[] headSensor, float predictTime) {
        Log.i("CVControllerService", "predict controller " + index + " head " + java.util.Arrays.toString(headSensor));
        return sensor[index].clone();
    }
    @Override public float[] getControllerSensorStateWithHeadDataAndPreTime(int index) { return sensor[index].clone(); }
    @Override public float[] getControllerSensorDataTransfer(int index) { return sensor[index].clone(); }
    @Override public float[] getControllerFixedSensorState(int index) { return sensor[index].clone(); }
    @Override public float[] getController6dofPose(int index) { return sensor[index].clone(); }
    @Override public float[] getControllerAcceleration(int index) { return acceleration[index].clone(); }
    @Override public float[] getControllerAngularVelocity(int index) { return angularVelocity[index].clone(); }
    @Override public float[] getControllerLinearVelocity(int index) { return new float[3]; }
    @Override public float[] getControllerDistanceInfo(int index) { return new float[3]; }
    @Override public boolean isEnbleTrigger() { return true; }
    @Override public void vibrateControllerStrength(int index, int strength) {
        Log.i("CVControllerService", "vibrate controller " + index + " strength " + strength);
    }
    @Override public void vibrateCV2ControllerStrength(float strength, int index, int side) {
        Log.i("CVControllerService", "vibrate controller " + index + " strength " + strength);
    }
    @Override public void resetControllerSensor(int index) {
        Log.i("CVControllerService", "reset controller " + index + " sensor");
    }
    // Station, pairing, OTA and identity calls have no controller state behind them here
    @Override public void setIsEnbleHomeKey(boolean enable) { }
    @Override public void setStationRestart() { }
    @Override public void SetHeadDataAndPreTime(float[] headsensor, float preTime) { }
    @Override public void setRFFixedFrequency(int rfChannel) { }
    @Override public void getControllerSn(int index) { }
    @Override public void queryControllerVersionSN(int index) { }
    @Override public void queryUniqueIdentifier() { }
    @Override public void enterPairMode(int id) { }
    @Override public void interruptPairMode() { }
    @Override public int getStationPairState() { return 0; }
    @Override public void enterUSBPairMode(String left, String right) { }
    @Override public void startStationOtaUpdate() { }
    @Override public void resetStationPower() { }
    @Override public void getDeviceVersion(int id) { }
    @Override public void getDeviceBleMac(int id) { }
    @Override public void SetCenterTransfer(float[] headsensor, float[] handsensor, int modeSelect) { }
    @Override public void setUnityVersion(String version) { }
    @Override public void setControllerShutdown(int index) { }
    @Override public void setControllerUnbind(int index) { }
    @Override public void startControllerOtaUpdate(int index, int utcTime) { }
    @Override public int getControllerOtaUpdateProgress() { return 0; }
    @Override public int getStationOtaUpdateProgress() { return 0; }
    @Override public void startCV2StationOtaUpdate(String filepath) { }
    @Override public void startCV2ControllerOtaUpdate(int index, int handle, String filepath) { }
    @Override public void startPairingMode(int index) { }
    @Override public void stopPairingMode(int index) { }
    @Override public void startBlePacketLossRate(int index) { }
    @Override public void stopBlePacketLossRate(int index) { }
    @Override public void resetHeadSensorForController() { }
}
