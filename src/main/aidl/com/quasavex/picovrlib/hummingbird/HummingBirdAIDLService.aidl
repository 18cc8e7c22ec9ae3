package com.quasavex.picovrlib.hummingbird;

import com.quasavex.picovrlib.hummingbird.IHBAIDLServiceCallback;

interface HummingBirdAIDLService {
    void connectHummingBird(String mac);
    void disconnectHummingBird();
    float[] getAcceleration();
    float[] getAngularVelocity();
    String getBLEImageType();
    long getBLEVersion();
    String getConnectDeviceMac();
    int getConnectionState();
    String getControllerVersion();
    int getDeviceType();
    String getFileImageType();
    long getFileVersion();
    int[] getHBKeyEvent();
    float[] getHBSensorState();
    String getHBServiceVersion();
    int getHBServiceVersionCode();
    int getHbHandness();
    String getHummingBird2SN();
    int getScanState();
    int getServicePID();
    int getTemperature();
    int getTriggerKeyEvent();
    boolean isEnbleTrigger();
    void registerCallback(IHBAIDLServiceCallback callback);
    void resetHBSensor();
    void scanBleDevice(boolean enable);
    void setBinPath(String filePath, boolean isAssets);
    void setBootReconnect();
    void setDisconnectManuallyFlag(boolean disconnectFlag);
    void setIsEnbleHomeKey(boolean isEnble);
    void setPlatformAbility(int platform, int value);
    void setPlatformType(int type);
    void setcalibrationIsEnable(boolean flag);
    boolean startUpgrade();
    boolean stopUpgrade();
    void unregisterCallback(IHBAIDLServiceCallback callback);
}
