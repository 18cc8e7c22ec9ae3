/*
 * Receives bind and connection events from the controller client library and passes most of them
 * to the manager's handler as messages, so that the state changes happen on that handler's looper
 * rather than on the calling thread. Channel changes go straight to the manager's callback. Bind
 * success is queued and also reported straight to the callback. Handness changes are applied to
 * both controllers right away.
 */
package com.quasavex.cvclient;

import android.os.Message;

import com.quasavex.picovrlib.cvcontrollerclient.BindControllerCallback;

class ControllerBindCallback implements BindControllerCallback {

    final CVControllerManager manager;

    ControllerBindCallback(CVControllerManager controllerManager) {
        this.manager = controllerManager;
    }

    @Override
    public void controllerConnectStateChanged(int serialNum, int state) {
        Message message = this.manager.handler.obtainMessage();
        message.what = CVControllerManager.stateChangeMsg;
        message.arg1 = serialNum;
        message.arg2 = state;
        // The 50 ms delay means that a bind, thread-start or main-controller message sent right
        // after this one is handled before this state change.
        this.manager.handler.sendMessageDelayed(message, 50);
    }

    @Override
    public void bindSuccess() {
        this.manager.handler.sendEmptyMessage(CVControllerManager.bindMsg);
        // Runs on this thread before bindMsg is handled, so bound may still be false inside
        // onBindSuccess.
        this.manager.callback.onBindSuccess();
    }

    @Override
    public void unbindSuccess() {
        this.manager.handler.sendEmptyMessage(CVControllerManager.unbindMsg);
    }

    @Override
    public void onControllerThreadStarted() {
        this.manager.handler.sendEmptyMessage(CVControllerManager.threadStartMsg);
    }

    @Override
    public void onCVChannelChanged(int serialNum, int channel) {
        this.manager.callback.onChannelChanged(serialNum, channel);
    }

    @Override
    public void onHandNessChanged(int handness) {

        // With either controller at connect state 0, both get the reported handness. With both
        // connected, the argument is ignored: the first controller gets 1 and the second gets 0.
        if (this.manager.firstController.getConnectState() == 0
                || this.manager.secondController.getConnectState() == 0) {
            this.manager.firstController.setHandness(handness);
            this.manager.secondController.setHandness(handness);
            PLOG.D("CVControllerManager",
                    "++++++++++  onHandNessChanged one controller disconnnect");
        } else {
            this.manager.firstController.setHandness(1);
            this.manager.secondController.setHandness(0);
            PLOG.D("CVControllerManager",
                    "++++++++++  onHandNessChanged two controller connnect");
        }
    }

    @Override
    public void onMainControllerSerialNumChanged(int serialNum) {
        Message message = this.manager.handler.obtainMessage();
        message.what = CVControllerManager.mainControllerChangeMsg;
        message.arg1 = serialNum;
        this.manager.handler.sendMessage(message);
    }
}
