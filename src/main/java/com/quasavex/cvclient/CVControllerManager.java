/*
 * Owns two CVController objects (serial 0, handness 0 and serial 1, handness 1) and manages the
 * binding to the controller service through ControllerClient. bindService registers the bind
 * callback and binds; startControllerThread needs bound to be true, refreshes both controllers'
 * connection state, then starts the service thread; stopControllerThread and unbindService stop
 * the local update thread before stopping the service thread. The static headSensorState and
 * handSensorState are shared with CVController.updateData and passed to the service thread calls.
 */
package com.quasavex.cvclient;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quasavex.picovrlib.cvcontrollerclient.BindControllerCallback;
import com.quasavex.picovrlib.cvcontrollerclient.ControllerClient;

public class CVControllerManager{

    private final String tag = "CVControllerManager";

    /**
     * Gates startControllerThread, stopControllerThread and unbindService; unbindService clears it
     * and bindService does not set it.
     */
    boolean bound;

    public boolean autoUpdate;

    Context context;

    CVController firstController;

    CVController secondController;

    /**
     * Starts as firstController; getControllerKeyEventUEExt uses it to map index 0.
     */
    CVController mainController;

    CVController subController;

    static final int bindMsg = 1001;

    static final int unbindMsg = 1002;

    static final int stateChangeMsg = 1003;

    static final int threadStartMsg = 1004;

    static final int mainControllerChangeMsg = 1005;

    ControllerUpdateThread updateThread;

    CVControllerListener callback;

    /**
     * Static, so it is shared by every manager and controller; each new manager sets it back to 1.
     */
    public static int headSensorState;


    /**
     * Bound to the main looper, so its messages run on the UI thread.
     */
    Handler handler = new ControllerHandler(this, Looper.getMainLooper());

    private BindControllerCallback bindCallback = new ControllerBindCallback(this);

    public static int handSensorState;

    /**
     * Compared with ControllerClient.getType() and with each controller's deviceType.
     */
    public static final int CV2_TYPE = 4;

    public CVControllerManager(Context context) {
        this.context = context;
        this.bound = false;
        this.autoUpdate = true;
        firstController = new CVController(this.context);
        mainController = firstController;
        secondController = new CVController(this.context);
        subController = secondController;

        firstController.serialNum = 0;
        secondController.serialNum = 1;

        firstController.setHandness(0);
        secondController.setHandness(1);

        headSensorState = 1;
        handSensorState = 1;
        // The controllers keep these copies; later enable6Dof calls change only the statics.
        firstController.setHandSensorState(handSensorState);
        secondController.setHandSensorState(handSensorState);
    }

    public void SetIsEnbleHomeKey(boolean isEnbleHomeKey){
        this.firstController.CVControllerSetIsEnbleHomeKey(isEnbleHomeKey);
        this.secondController.CVControllerSetIsEnbleHomeKey(isEnbleHomeKey);
    }

    /**
     * Updates only the statics, which are read by the next startControllerThread call and by the
     * head offset in updateData.
     */
    public void enable6Dof(boolean head6Dof, boolean hand6Dof) {
        headSensorState = head6Dof ? 1:0;
        handSensorState = hand6Dof ? 1:0;
    }

    public CVController getMainController() {
        return mainController;
    }

    public CVController getSubController() {
        return subController;
    }

    /**
     * Returns early if already bound or if the service is missing; both cases log the same
     * message.
     */
    public void bindService() {
        if (bound || !ControllerClient.isControllerServiceExisted(this.context)) {
            PLOG.I(tag,"cvservice already binded");
            return;
        }
        PLOG.I(tag, "bindService enter");
        ControllerClient.registerBindCallback(bindCallback);
        ControllerClient.bindControllerService(this.context);
    }

    /**
     * Stops the local update thread first, then the service thread, then drops the callback before
     * unbinding.
     */
    public void unbindService() {
        if (bound) {
            PLOG.I(tag , "unbindService enter");
            stopUpdateThread();
            ControllerClient.stopControllerThread(CVControllerManager.headSensorState, CVControllerManager.handSensorState);
            ControllerClient.registerBindCallback(null);
            ControllerClient.unbindControllerService(this.context);
            bound = false;
        } else {
            PLOG.I(tag,"cvservice already unbinded");
        }
    }

    /**
     * On devices other than CV2, index 0 follows mainController and any other index follows
     * subController. Example: if mainController is secondController, index 0 becomes 1. CV2
     * indices pass through unchanged.
     */
    public int[] getControllerKeyEventUEExt(int controllerIndex) {
        if (ControllerClient.getType() != CV2_TYPE) {
            if (controllerIndex == 0) {
                if (mainController == firstController) {
                    controllerIndex = 0;
                } else {
                    controllerIndex = 1;
                }
            } else {
                if (subController == firstController) {
                    controllerIndex = 0;
                } else {
                    controllerIndex = 1;
                }
            }
        }

        return ControllerClient.getControllerKeyEventUnityExt(controllerIndex);
    }

    public void setListener(CVControllerListener listener) {
        this.callback = listener;
    }

    /**
     * Both controllers' connection state and device type are refreshed before the service thread
     * starts, so the first updates can proceed.
     */
    public void startControllerThread() {
        if (!bound) {
            return ;
        }

        firstController.updateConnectState();
        secondController.updateConnectState();
        ControllerClient.registerBindCallback(bindCallback);
        ControllerClient.startControllerThread(CVControllerManager.headSensorState, CVControllerManager.handSensorState);
    }

    /**
     * Unlike unbindService, this keeps the service binding and the bound flag.
     */
    public void stopControllerThread() {
        if (bound) {
            stopUpdateThread();
            ControllerClient.stopControllerThread(CVControllerManager.headSensorState, CVControllerManager.handSensorState);
            ControllerClient.registerBindCallback(null);
        }
    }

    // Starts the update thread only once, and only when auto update is on.
    void startUpdateThread() {
        PLOG.I(tag ,"startUpdateThread: autoUpdate is " + autoUpdate + " mThread is " + updateThread);
        if (autoUpdate && updateThread == null) {
            updateThread = new ControllerUpdateThread(this);
            updateThread.start();
        }
    }

    /**
     * Stops a running thread whatever autoUpdate is now. It only clears the running flag and does
     * not wait.
     */
    private void stopUpdateThread() {
        PLOG.I(tag ,"stopUpdateThread: autoUpdate is " + autoUpdate + " mThread is " + updateThread);
        if (updateThread != null) {
            updateThread.running = false;
            updateThread = null;
        }
    }

}
