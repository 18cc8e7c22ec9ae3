/*
 * Applies controller events on the looper given to its constructor by updating the manager's
 * shared fields: the bound flag, each controller's state, ability and handness, and which
 * controller is main or sub. The order matters. bindMsg starts the controller thread.
 * threadStartMsg then assigns the main and sub controllers and starts the update thread that polls
 * both controllers. unbindMsg unbinds the service and reports a bind failure. Every case except
 * bindMsg ends by notifying the manager's callback when one is set.
 */
package com.quasavex.cvclient;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quasavex.picovrlib.cvcontrollerclient.ControllerClient;
import com.psmart.vrlib.VrActivity;

class ControllerHandler extends Handler {

    final CVControllerManager manager;

    ControllerHandler(CVControllerManager controllerManager, Looper looper) {
        super(looper);
        this.manager = controllerManager;
    }

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        switch (message.what) {
            case CVControllerManager.bindMsg:
                // bound is set before the controller thread is started, and both controllers get
                // the same hand sensor state that was handed to that thread.
                this.manager.bound = true;
                PLOG.I("CVControllerManager", "bind success, isBind = " + this.manager.bound);
                ControllerClient.setUnityVersion("2.8.0.0");
                ControllerClient.startControllerThread(
                        CVControllerManager.headSensorState, CVControllerManager.handSensorState);
                this.manager.firstController.setHandSensorState(CVControllerManager.handSensorState);
                this.manager.secondController.setHandSensorState(CVControllerManager.handSensorState);
                return;
            case CVControllerManager.unbindMsg:
                PLOG.E("CVControllerManager", "unbind success, isBind = " + this.manager.bound);
                // The service is unbound before onBindFail runs, so the callback sees the
                // already-unbound manager.
                this.manager.unbindService();
                if (this.manager.callback != null) {
                    this.manager.callback.onBindFail();
                }
                return;
            case CVControllerManager.stateChangeMsg:

                // This activity handness is used only on the CV2 path, when one controller is
                // reported disconnected while the other is connected.
                int pvrHandness = VrActivity.getPvrHandness(this.manager.context);
                PLOG.I("CVControllerManager", "controller state changed " + message.arg1 + " "
                        + message.arg2);
                // arg1 is the serial number passed to controllerConnectStateChanged. 0 selects the
                // first controller and 1 the second. Any other value is only logged, but it still
                // reaches the callback below.
                if (message.arg1 == 0) {
                    this.manager.firstController.updateConnectState();
                    this.manager.firstController.state = message.arg2;
                    this.manager.firstController.ability = ControllerClient.getControllerAbility
                            (this.manager.firstController.serialNum);
                    if (ControllerClient.getType() == CVControllerManager.CV2_TYPE) {
                        // The new state comes from arg2 and the other controller's state from its
                        // connect state. For example: first reports 0 while second is at 1, so
                        // both get the activity handness. First reports 1, so first gets 1 and
                        // second gets 0. First reports 0 while second is at 0, so handness is left
                        // unchanged.
                        if (message.arg2 != 0 || this.manager.secondController.getConnectState() != 1) {
                            if (message.arg2 == 1
                                    || this.manager.secondController.getConnectState() == 1) {
                                this.manager.firstController.setHandness(1);
                                this.manager.secondController.setHandness(0);
                            }
                        } else {
                            this.manager.firstController.setHandness(pvrHandness);
                            this.manager.secondController.setHandness(pvrHandness);
                        }
                    }
                } else if (message.arg1 != 1) {
                    PLOG.E("CVControllerManager", "error! msgStateChange arg1 = "
                            + message.arg1);
                } else {
                    this.manager.secondController.updateConnectState();
                    this.manager.secondController.state = message.arg2;
                    this.manager.secondController.ability = ControllerClient.getControllerAbility
                            (this.manager.secondController.serialNum);
                    if (ControllerClient.getType() == CVControllerManager.CV2_TYPE) {
                        // This mirrors the first-controller branch with the roles swapped for the
                        // checks. Even so, the both-connected outcome still gives the first
                        // controller 1 and the second 0.
                        if (message.arg2 != 0 || this.manager.firstController.getConnectState() != 1) {
                            if (message.arg2 == 1
                                    || this.manager.firstController.getConnectState() == 1) {
                                this.manager.firstController.setHandness(1);
                                this.manager.secondController.setHandness(0);
                            }
                        } else {
                            this.manager.firstController.setHandness(pvrHandness);
                            this.manager.secondController.setHandness(pvrHandness);
                        }
                    }
                }

                // The callback gets the raw arg1 and arg2, including an arg1 that matched neither
                // controller.
                if (this.manager.callback != null) {
                    this.manager.callback.onConnectStateChanged(message.arg1, message.arg2);
                }
                return;
            case CVControllerManager.threadStartMsg:

                PLOG.I("CVControllerManager", "controller thread started");
                // Both connect states are refreshed before the CV2 check below, which reads them
                // to choose the handness rule.
                this.manager.firstController.updateConnectState();
                this.manager.secondController.updateConnectState();
                int mainControllerIndex = ControllerClient.getMainControllerIndex();
                int threadHandness = VrActivity.getPvrHandness(this.manager.context);
                // For CV2 the first controller is always main, whatever the client's main index
                // says. Handness then follows the same connected/disconnected rule as
                // onHandNessChanged.
                if (ControllerClient.getType() == CVControllerManager.CV2_TYPE) {
                    PLOG.I("CVControllerManager", "main controller changed  ControllerClient" +
                            ".getType() 4");
                    this.manager.mainController = this.manager.firstController;
                    this.manager.subController = this.manager.secondController;
                    if (this.manager.firstController.getConnectState() == 0
                            || this.manager.secondController.getConnectState() == 0) {
                        this.manager.firstController.setHandness(threadHandness);
                        this.manager.secondController.setHandness(threadHandness);
                        PLOG.D("CVControllerManager",
                                "++++++++++  msgThreadStart one controller disconnnect");
                    } else {
                        this.manager.firstController.setHandness(1);
                        this.manager.secondController.setHandness(0);
                        PLOG.D("CVControllerManager",
                                "++++++++++  msgThreadStart two controller connnect");
                    }
                } else if (mainControllerIndex == 0) {
                    this.manager.mainController = this.manager.firstController;
                    this.manager.subController = this.manager.secondController;
                    this.manager.firstController.setHandness(threadHandness);
                    // The sub controller gets the opposite of the main controller's handness. For
                    // values other than 0 or 1, the sub keeps whatever handness it had.
                    switch (threadHandness) {
                        case 0:
                            this.manager.secondController.setHandness(1);
                            break;
                        case 1:
                            this.manager.secondController.setHandness(0);
                            break;
                    }
                } else if (mainControllerIndex != 1) {
                    PLOG.E("CVControllerManager",
                            "getMainControllerIndex is " + mainControllerIndex);
                } else {
                    this.manager.mainController = this.manager.secondController;
                    this.manager.subController = this.manager.firstController;
                    this.manager.secondController.setHandness(threadHandness);
                    switch (threadHandness) {
                        case 0:
                            this.manager.firstController.setHandness(1);
                            break;
                        case 1:
                            this.manager.firstController.setHandness(0);
                            break;
                    }
                }
                // The update thread starts only after main and sub have been assigned, because its
                // loop logs mainController on every pass.
                this.manager.startUpdateThread();
                if (this.manager.callback != null) {
                    this.manager.callback.onThreadStart();
                }
                return;
            case CVControllerManager.mainControllerChangeMsg:
                PLOG.I("CVControllerManager", "main controller changed ");
                int mainHandness = VrActivity.getPvrHandness(this.manager.context);
                // In CV2 mode arg1 is ignored and mainController and subController are not
                // reassigned; only handness follows the connection rule.
                if (ControllerClient.getType() == CVControllerManager.CV2_TYPE) {
                    PLOG.I("CVControllerManager", "main controller changed  ControllerClient" +
                            ".getType() 4");
                    if (this.manager.firstController.getConnectState() == 0
                            || this.manager.secondController.getConnectState() == 0) {
                        this.manager.firstController.setHandness(mainHandness);
                        this.manager.secondController.setHandness(mainHandness);
                        PLOG.D("CVControllerManager",
                                "++++++++++  msgMainCtrChanged one controller disconnnect");
                    } else {
                        this.manager.firstController.setHandness(1);
                        this.manager.secondController.setHandness(0);
                        PLOG.D("CVControllerManager",
                                "++++++++++  msgMainCtrChanged two controller connnect");
                    }
                } else {
                    // arg1 is the serial number passed to onMainControllerSerialNumChanged.
                    if (message.arg1 == 0) {
                        this.manager.mainController = this.manager.firstController;
                        this.manager.subController = this.manager.secondController;
                        // The handness values set in this branch are overwritten by the switch
                        // further down. For example, mainHandness 2 first gives main 2, then the
                        // default case sets main to 0 and sub to 1.
                        this.manager.firstController.setHandness(mainHandness);
                        switch (mainHandness) {
                            case 0:
                                this.manager.secondController.setHandness(1);
                                break;
                            case 1:
                                this.manager.secondController.setHandness(0);
                                break;
                        }
                    } else if (message.arg1 != 1) {
                        PLOG.E("CVControllerManager",
                                "msgMainCtrChanged index is " + message.arg1);
                    } else {
                        this.manager.mainController = this.manager.secondController;
                        this.manager.subController = this.manager.firstController;
                        this.manager.secondController.setHandness(mainHandness);
                        switch (mainHandness) {
                            case 0:
                                this.manager.firstController.setHandness(1);
                                break;
                            case 1:
                                this.manager.firstController.setHandness(0);
                                break;
                        }
                    }

                    // Main and sub controller always get opposite handness; unknown values fall back to 0/1
                    switch (mainHandness) {
                        case 0:
                            this.manager.mainController.setHandness(0);
                            this.manager.subController.setHandness(1);
                            break;
                        case 1:
                            this.manager.mainController.setHandness(1);
                            this.manager.subController.setHandness(0);
                            break;
                        default:
                            this.manager.mainController.setHandness(0);
                            this.manager.subController.setHandness(1);
                            break;
                    }
                }
                if (this.manager.callback != null) {
                    // arg1 is passed on even in CV2 mode, where it did not change which controller
                    // is main.
                    this.manager.callback.onMainControllerChanged(message.arg1);
                }
                return;
            default:
        }
    }
}
