/*
 * Callbacks for controller binding, connection state, main controller and channel changes, keyed
 * by serial number.
 */
package com.quasavex.cvclient;

public interface CVControllerListener {
    void onBindSuccess();

    void onBindFail();

    void onConnectStateChanged(int serialNum, int state);

    void onThreadStart();

    void onMainControllerChanged(int serialNum);

    void onChannelChanged(int serialNum, int channel);
}
