package com.quasavex.picovrlib.cvcontrollerlib;

interface ICVAIDLServiceCallback {
    void feedbackConnectStatus(int serialNum, int connectStatus);
    void feedbackControllerBlePacketLossRate(int serialNum, float lossRate);
    void feedbackControllerBusyStatus(int status);
    void feedbackControllerCombinedKeyUnbind(int serialNum);
    void feedbackControllerControllerSn(int serialNum, String controllerSn);
    void feedbackControllerDeviceBleMac(int serialNum, String deviceBleMac);
    void feedbackControllerDeviceVersion(int serialNum, String version);
    void feedbackControllerDeviceVersionSN(int serialNum, String controllerVersionSN);
    void feedbackControllerNDIVersion(int serialNum, String ndiVersion);
    void feedbackControllerOTAErroCode(int serialNum, int otaType, int errorCode);
    void feedbackControllerOTAProgress(int serialNum, int otaType, int progress);
    void feedbackControllerOTAStatusCode(int serialNum, int statusCode);
    void feedbackControllerStatus(int status);
    void feedbackControllerThreadStarted();
    void feedbackControllerUnbind(int serialNum);
    void feedbackControllerUniqueIdentifier(String controllerUniqueIdentifier);
    void feedbackDeviceChannel(int serialNum, int channel);
    void feedbackDeviceInfo(String deviceMac, String deviceName, int deviceRssi);
    void feedbackHandNessSerialNumChanged(int handNess);
    void feedbackMainControllerSerialNumChanged(int serialNum);
    void feedbackOTAComplete(int serialNum);
    void feedbackStationOTAErroCode(int errorCode);
    void feedbackStationOTAProgress(int progress);
}
