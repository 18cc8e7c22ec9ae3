package com.quasavex.cvclient;

import android.os.Message;

import com.quasavex.picovrlib.cvcontrollerclient.BindControllerCallback;

/**
 * Connect, bind, unbind, thread-start and main-change events are posted to manager.handler.
 * Handness and channel events run directly on the calling thread.
 */
class ControllerBindCallback implements BindControllerCallback {

    final CVControllerManager manager;

    ControllerBindCallback(CVControllerManager controllerManager) {
        this.manager = controllerManager;
    }

    @Override
    public void controllerConnectStateChanged(int i, int i2) {
        Message obtainMessage = this.manager.handler.obtainMessage();
        obtainMessage.what = 1003;
        obtainMessage.arg1 = i;
        obtainMessage.arg2 = i2;
        // Only state changes are delayed by 50 ms, so an event sent right after one can be handled
        // before it.
        this.manager.handler.sendMessageDelayed(obtainMessage, 50);
    }

    @Override
    public void bindSuccess() {
        this.manager.handler.sendEmptyMessage(1001);
        // Runs on this thread before 1001 is handled, so bound may still be false inside
        // onBindSuccess.
        this.manager.callback.onBindSuccess();
    }

    @Override
    public void unbindSuccess() {
        this.manager.handler.sendEmptyMessage(1002);
    }

    @Override
    public void onControllerThreadStarted() {
        this.manager.handler.sendEmptyMessage(1004);
    }

    @Override
    public void onCVChannelChanged(int i, int i2) {
        this.manager.callback.onChannelChanged(i, i2);
    }

    @Override
    public void onHandNessChanged(int handness) {

        // Same rule as the handler's type 4 branch: any controller at 0 makes both follow the
        // given handness. Otherwise first gets 1 and second 0.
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
    public void onMainControllerSerialNumChanged(int i) {
        Message obtainMessage = this.manager.handler.obtainMessage();
        obtainMessage.what = 1005;
        obtainMessage.arg1 = i;
        this.manager.handler.sendMessage(obtainMessage);
    }
}
