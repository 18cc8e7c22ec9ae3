/*
 * Callbacks for binding and unbinding the controller service and for controller state changes;
 * each controller is named by its serial number.
 */
package com.quasavex.picovrlib.cvcontrollerclient;

public interface BindControllerCallback {
    void bindSuccess();

    void unbindSuccess();

    void controllerConnectStateChanged(int serialNum, int state);

    void onControllerThreadStarted();

    void onCVChannelChanged(int serialNum, int channel);

    void onHandNessChanged(int handness);

    void onMainControllerSerialNumChanged(int serialNum);
}
