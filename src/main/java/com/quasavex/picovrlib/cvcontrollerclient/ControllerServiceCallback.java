/*
 * Registered with the controller service by ControllerServiceConnection right after binding, so it
 * receives events only while the service holds the registration. Each event reads
 * ControllerClient.bindCallback afresh, so a listener set or cleared after registration applies to
 * later events, and with no listener the forwarded events are dropped too. Payloads pass through
 * unchanged: the serial number and status, channel or handedness value reach the listener as the
 * service sent them.
 */
package com.quasavex.picovrlib.cvcontrollerclient;

import com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback;

/**
 * Receives controller events from the service. Only connect status, controller thread start,
 * handedness, main controller and channel changes are forwarded to ControllerClient.bindCallback.
 * Every other event is dropped. Calls from another process arrive on a Binder thread, not the main
 * thread.
 */
class ControllerServiceCallback extends ICVAIDLServiceCallback.Stub {
    final ControllerServiceConnection connection;

    ControllerServiceCallback(ControllerServiceConnection connection) {
        this.connection = connection;
    }

    /**
     * The serial number tells which controller changed, and connectStatus is passed on without any
     * mapping.
     */
    public void feedbackConnectStatus(int serialNum, int connectStatus) {
        if (ControllerClient.bindCallback != null) {
            ControllerClient.bindCallback.controllerConnectStateChanged(serialNum, connectStatus);
        }
    }

    /**
     * Empty bodies like this one satisfy the interface, so the service can call every method
     * without the client acting on it.
     */
    @Override
    public void feedbackControllerBlePacketLossRate(int serialNum, float lossRate) {

    }

    public void feedbackControllerBusyStatus(int status) {
    }

    @Override
    public void feedbackControllerCombinedKeyUnbind(int serialNum) {

    }

    @Override
    public void feedbackControllerControllerSn(int serialNum, String controllerSn) {

    }

    @Override
    public void feedbackControllerDeviceBleMac(int serialNum, String deviceBleMac) {

    }

    @Override
    public void feedbackControllerDeviceVersion(int serialNum, String version) {

    }

    @Override
    public void feedbackControllerDeviceVersionSN(int serialNum, String controllerVersionSN) {

    }

    @Override
    public void feedbackControllerNDIVersion(int serialNum, String ndiVersion) {

    }

    @Override
    public void feedbackControllerOTAErroCode(int serialNum, int otaType, int errorCode) {

    }

    @Override
    public void feedbackControllerOTAProgress(int serialNum, int otaType, int progress) {

    }

    @Override
    public void feedbackControllerOTAStatusCode(int serialNum, int statusCode) {

    }

    @Override
    public void feedbackControllerStatus(int status) {

    }

    public void feedbackControllerThreadStarted() {
        if (ControllerClient.bindCallback != null) {
            ControllerClient.bindCallback.onControllerThreadStarted();
        }
    }

    public void feedbackControllerUnbind(int serialNum) {
    }

    @Override
    public void feedbackControllerUniqueIdentifier(String controllerUniqueIdentifier) {

    }

    /**
     * The channel value is relayed together with the serial number of the controller it belongs
     * to.
     */
    public void feedbackDeviceChannel(int serialNum, int channel) {
        if (ControllerClient.bindCallback != null) {
            ControllerClient.bindCallback.onCVChannelChanged(serialNum, channel);
        }
    }

    /**
     * Device MAC, name and RSSI reported here are discarded; the client gets no scan results
     * through this callback.
     */
    @Override
    public void feedbackDeviceInfo(String deviceMac, String deviceName, int deviceRssi) {

    }

    /**
     * Only the handedness value is forwarded; no serial number comes with this event.
     */
    public void feedbackHandNessSerialNumChanged(int handNess) {
        if (ControllerClient.bindCallback != null) {
            ControllerClient.bindCallback.onHandNessChanged(handNess);
        }
    }

    public void feedbackMainControllerSerialNumChanged(int serialNum) {
        if (ControllerClient.bindCallback != null) {
            ControllerClient.bindCallback.onMainControllerSerialNumChanged(serialNum);
        }
    }

    public void feedbackOTAComplete(int serialNum) {
    }

    @Override
    public void feedbackStationOTAErroCode(int errorCode) {

    }

    public void feedbackStationOTAProgress(int progress) {
    }
}
