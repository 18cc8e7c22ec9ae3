/*
 * Tracks one handheld controller, selected by serialNum, and refreshes its pose, buttons,
 * touchpad, trigger and battery each time updateData() polls ControllerClient.
 * updateConnectState() has to run first, because state starts at 0 (DISCONNECT) and updateData,
 * getButtonState, getTriggerNum, resetSensor and setVibrateStrength all return early while
 * disconnected. Each update decodes the key events, then runs home-button edge detection (a long
 * press resets sensors, a short press opens the launcher) and counts how long the volume buttons
 * are held. The pose comes either from the controller's own sensor state or from the QuasavexSDK
 * arm model, which reads CVControllerManager's static headSensorState. getDataPredict turns
 * autoUpdate off, and later updates then use a zeroed sensor state.
 */
package com.quasavex.cvclient;

import android.content.Context;
import android.util.Log;

import com.quasavex.picovrlib.cvcontrollerclient.ControllerClient;
import com.psmart.vrlib.QuasavexSDK;

public class CVController {

    /**
     * Used only by the volume handling; when it is null, volume presses are counted but change
     * nothing.
     */
    private Context context;

    /**
     * Passed to the arm model; the manager sets 0 on its first controller and 1 on its second.
     */
    private int handness;

    /**
     * Index passed to every ControllerClient call for this controller; the manager assigns 0 and 1
     * right after construction.
     */
    protected int serialNum;

    /**
     * Seven floats from QuasavexSDK.GetMainSensor(); updateData adds indices 4..6 to the arm-model
     * position.
     */
    protected float[] headSensor;

    /**
     * Set only when updateConnectState sees CONNECT; a value of 1 forces the arm-model branch in
     * updateData.
     */
    protected int ability;

    protected int state;

    /**
     * Seven floats: 0..3 become the orientation and 4..6 the position, each position value divided
     * by 1000 (for example 250 becomes 0.25).
     */
    private float[] sensorState;

    private float[] acceleration;

    private float[] angularVelocity;

    private float[] orientation;

    private float[] position;

    /**
     * Layout read by updateData: 0,1 touchpad X,Y; 2 home; 3 app; 4 click; 5 volume up; 6 volume
     * down (1 means pressed); 7 trigger; 8 battery.
     */
    private int[] keyEvents;

    /**
     * Fetched only when deviceType is CV2_TYPE; 0..3 map to AX, BY, LG, RG.
     */
    private int[] cv2KeyEvents;

    /**
     * Defaults are (0, 0, 15); all three are passed to setArmModelParameter on every arm-model
     * update.
     */
    private float armModelParmX;
    private float armModelParmY;
    private float armModelParmZ;

    private int touchPadX;

    private int touchPadY;

    private boolean homeButton;

    private boolean appButton;

    private boolean clickButton;

    private boolean volumeUpButton;

    private boolean volumeDownButton;

    private boolean buttonRGPressed;

    private boolean buttonLGPressed;

    private boolean buttonBYPressed;

    private boolean buttonAXPressed;

    private int triggerNum;

    private int batteryLevel;

    //static var
    public static final int DISCONNECT = 0;

    public static final int CONNECT = 1;

    /**
     * Copied from the manager's static value at construction; 0 sends updateData down the
     * arm-model branch.
     */
    private int handSensorState;

    /**
     * When true, the head sensor array is passed along with the serial number to
     * getControllerSensorState.
     */
    public boolean useHeadSensor;

    /**
     * Passed to the arm model; the constructor sets 1.
     */
    private int gazeType;
    /**
     * Chooses the arm-model pose: 0 pointer, 1 wrist, 2 elbow, 3 shoulder; any other value falls
     * back to pointer.
     */
    private int armJoint;

    /**
     * Refreshed only in updateConnectState; until then it is 0, so the CV2 button block in
     * updateData is skipped.
     */
    private int deviceType;

    private final long homeLongPressMillis = 500;

    /**
     * Sampled once per updateData, so press, hold and release are all measured between update
     * ticks.
     */
    private long currentTime;

    private long homePressTime;

    private boolean homeLongPressHandled;

    /**
     * homeButton from the previous update; checkHomeButton compares it with the current one to
     * find press and release edges.
     */
    private boolean lastHomeButton;

    /**
     * Counted in updateData calls, not milliseconds, so the repeat rate depends on how often
     * updates run.
     */
    private final int volumeRepeatThreshold = 10;

    private int volumeUpCount;

    private int volumeDownCount;

    private boolean homeKeyEnabled;

    private final String tag = "CVController";

    /**
     * Cleared by getDataPredict; nothing in this class sets it back to true.
     */
    public boolean autoUpdate;

    /**
     * Affects only whether a short home press opens the launcher; the long-press sensor reset
     * happens either way.
     */
    public void CVControllerSetIsEnbleHomeKey(boolean isEnbleHomeKey){
        this.homeKeyEnabled = isEnbleHomeKey;
    }
    public void SetArmJoint(int armJoint){
        this.armJoint = armJoint;
    }

    public void SetArmModelParm(float x,float y,float z){
        this.armModelParmX = x;
        this.armModelParmY = y;
        this.armModelParmZ = z;
    }

    public int GetArmJoint(){
        return this.armJoint;
    }

    /**
     * Builds a new array on each call, so writing into the result does not change the stored
     * parameters.
     */
    public float[] GetArmModelParm(){
        float parm[] = {this.armModelParmX,this.armModelParmY,this.armModelParmZ};
        return parm;
    }

    public void SetGazeType(int gazeType){
        this.gazeType = gazeType;
    }

    public int GetGazeType(){
        return this.gazeType;
    }

    /**
     * The pose arrays are allocated here because the arm-model branch of updateData() passes them
     * to QuasavexSDK and then indexes position[2]. acceleration and angularVelocity stay null until
     * the first connected updateData().
     */
    public CVController(Context context) {
        this.autoUpdate = true;
        this.context = context;
        this.homeKeyEnabled = true;
        gazeType = 1;
        armModelParmX = 0.0f;
        armModelParmY = 0.0f;
        armModelParmZ = 15.0f;
        armJoint = 0;
        state = 0;
        useHeadSensor = true;
        // Seven zeros until the first connected updateData replaces the array with the SDK head
        // sensor.
        headSensor = new float[]{0,0,0,0,0,0,0};
        this.orientation = new float[]{0,0,0,0};
        this.position = new float[]{0,0,0};
    }

    /**
     * Returns the array from the last updateData, not a copy.
     */
    public float[] getAcc() {
        return acceleration;
    }

    public float[] getAgl() {
        return angularVelocity;
    }

    public int getSerialNum() {
        return serialNum;
    }

    public int get6DofAbility() {
        return ability;
    }

    public int getHandness() {
        return handness;
    }

    /**
     * The 6DoF branch of updateData assigns new arrays, so a reference held by a caller stops
     * following later updates from that branch.
     */
    public float[] getOrientation() {
        return this.orientation;
    }

    public float[] getPosition() {
        return this.position;
    }

    /**
     * No connection check; after a disconnect it returns the last decoded values.
     */
    public int[] getTouchPad() {
        int[] touchPad = {touchPadX, touchPadY};
        return touchPad;
    }

    /**
     * Every button reads false while disconnected; AX, BY, LG and RG are decoded only for CV2
     * devices and stay false on other types.
     */
    public boolean getButtonState(ButtonNum button) {
        if (state == DISCONNECT)
            return false;
        switch (button) {
            case click:
                return clickButton;
            case home:
                return homeButton;
            case app:
                return appButton;
            case volumeDown:
                return volumeDownButton;
            case volumeUp:
                return volumeUpButton;
            case buttonAX:
                return buttonAXPressed;
            case buttonBY:
                return buttonBYPressed;
            case buttonLG:
                return buttonLGPressed;
            case buttonRG:
                return buttonRGPressed;
        }
        return false;
    }

    public int getTriggerNum() {

        if (state == DISCONNECT) {
            return 0;
        }
        return triggerNum;
    }

    /**
     * No connection check; returns the last value decoded from keyEvents[8].
     */
    public int getBatteryLevel() {
        return batteryLevel;
    }

    public int getConnectState() {
        return this.state;
    }

    /**
     * state is always refreshed, but ability is refreshed only on CONNECT, so a disconnected
     * controller keeps its last ability.
     */
    public void updateConnectState() {
        deviceType = ControllerClient.getType();
        Log.d(tag, "deviceType = " + deviceType);
        state = ControllerClient.getControllerConnectionState(serialNum);
        Log.d(tag, "serialNum = " + serialNum + " state " + state);
        if (state != CONNECT) {
            return;
        }
        ability = ControllerClient.getControllerAbility(serialNum);
        PLOG.D(tag, "controller " + serialNum +" ability " + ability);
    }

    public void resetSensor()
    {
        if (state == DISCONNECT) {
            return;
        }
        PLOG.I(tag, "controller" + serialNum + " resetSensor");
        QuasavexSDK.resetSensorWithOption(0,1,1);
        ControllerClient.resetControllerSensorState(serialNum);
    }

    /**
     * Example: press at t=1000 and hold; the update at t=1500 sees 500 ms >= 500 and resets once,
     * guarded by homeLongPressHandled. Releasing at t=1600 gives 600 ms, so the launcher is not
     * started. A press from 1000 to 1200 starts the launcher if the home key is enabled.
     */
    private void checkHomeButton()
    {
        boolean buttonDown = homeButton;
        boolean wasDown = this.lastHomeButton;

        if(buttonDown && !wasDown) {
            this.homePressTime = currentTime;
            this.homeLongPressHandled = false;
        }
        else if(buttonDown && wasDown) {
            long duration = currentTime - this.homePressTime;
            if(duration >= this.homeLongPressMillis && !homeLongPressHandled) {
                resetSensor();
                this.homeLongPressHandled = true;
            }
        }
        else if(!buttonDown && wasDown) {
            long duration = currentTime - this.homePressTime;
            if(duration < this.homeLongPressMillis && this.homeKeyEnabled) {
                ControllerClient.startLauncher();
            }

            // Resetting here makes the next press begin from a clean long-press state.
            this.homePressTime = currentTime;
            this.homeLongPressHandled = false;
        }
    }

    /**
     * Counts consecutive updates with the button held, and any update with it released sets the
     * count back to 0. Holding volume up for 25 updates calls turnUpVolume on the 10th and the
     * 20th, since the count restarts after each call.
     */
    private void checkVolumeButton() {
        if (this.volumeUpButton)
            ++this.volumeUpCount;
        else {
            this.volumeUpCount = 0;
        }

        if (this.volumeDownButton)
            ++this.volumeDownCount;
        else {
            this.volumeDownCount = 0;
        }

        if (this.volumeUpCount >= this.volumeRepeatThreshold) {
            if (this.context != null) {
                ControllerClient.turnUpVolume(this.context);
            }
            this.volumeUpCount = 0;
        }

        if (this.volumeDownCount >= this.volumeRepeatThreshold) {
            if (this.context != null) {
                ControllerClient.turnDownVolume(this.context);
            }
            this.volumeDownCount = 0;
        }

    }


    /**
     * updateData() overwrites this with QuasavexSDK.GetMainSensor() on its next call.
     */
    public void setHeadSensor(float x, float y, float z, float ax, float ay, float az, float as) {
        this.headSensor = new float[]{x,y,z,ax,ay,az,as};
    }

    /**
     * The order matters: lastHomeButton must be saved before keyEvents is decoded, and currentTime
     * sampled before checkHomeButton, otherwise no press edge or duration can be seen.
     */
    public void updateData() {
        if (state == DISCONNECT) {
            return;
        }
        PLOG.D(tag, "controller" + serialNum + " updateData");

        this.headSensor = QuasavexSDK.GetMainSensor();
        if (autoUpdate) {
            if (useHeadSensor) {
                PLOG.D(tag,"useHeadSensor");
                sensorState = ControllerClient.getControllerSensorState(serialNum, this.headSensor);
            } else {
                sensorState = ControllerClient.getControllerSensorState(serialNum);
            }
        } else {
            // With autoUpdate off, the 6DoF branch publishes orientation (0,0,0,0) and position
            // (0,0,0), and the arm model receives a zero orientation.
            sensorState = new float[]{0, 0, 0, 0, 0, 0, 0};
        }

        acceleration = ControllerClient.getControllerAcceleration(serialNum);
        angularVelocity = ControllerClient.getControllerAngularVelocity(serialNum);
        keyEvents = ControllerClient.getControllerKeyEvent(serialNum);

        currentTime = System.currentTimeMillis();

        lastHomeButton = homeButton;

        touchPadX = keyEvents[0];
        touchPadY = keyEvents[1];

        homeButton = keyEvents[2] == 1;
        appButton = keyEvents[3] == 1;
        clickButton = keyEvents[4] == 1;
        volumeUpButton = keyEvents[5] == 1;
        volumeDownButton = keyEvents[6] == 1;
        triggerNum = keyEvents[7];
        batteryLevel = keyEvents[8];

        PLOG.D(tag, "controller" + serialNum + " checkHomeButton");
        this.checkHomeButton();

        PLOG.D(tag, "controller" + serialNum + " checkVolumeButton");
        this.checkVolumeButton();

        if (deviceType == CVControllerManager.CV2_TYPE) {
            cv2KeyEvents = ControllerClient.getCV2ControllerKeyEvent(serialNum);
            buttonAXPressed = cv2KeyEvents[0] == 1;
            buttonBYPressed = cv2KeyEvents[1] == 1;

            buttonLGPressed = cv2KeyEvents[2] == 1;
            buttonRGPressed = cv2KeyEvents[3] == 1;
        }

        float[] ctrlorientation = new float[]{sensorState[0], sensorState[1], sensorState[2], sensorState[3]};
        float[] ctrlposition = new float[]{sensorState[4]/1000, sensorState[5]/1000, sensorState[6]/1000};
        // The controller's own pose is used only when ability is not 1 and the hand sensor is on.
        // Example: ability 1, or handSensorState 0, takes the arm-model branch.
        if ((ability != 1) && (handSensorState != 0)) {
            this.orientation = ctrlorientation;
            this.position = ctrlposition;
        }
        else {
            PLOG.D(tag, "3Dof , get rotation from armModel");
            // Feeds the latest orientation, motion and keys to the SDK before the arm parameters
            // are set and computed; the pose getters below come after this sequence.
            QuasavexSDK.setControllerData(ctrlorientation, this.acceleration, this.angularVelocity, this.keyEvents);
            QuasavexSDK.setArmModelParameter(this.handness, this.gazeType, this.armModelParmX, this.armModelParmY, this.armModelParmZ);
            QuasavexSDK.calcArmModelParameters();
            switch (armJoint){
                case 0:{
                    QuasavexSDK.getPointerPose(this.orientation, this.position);
                    break;
                }
                case 1:{
                    QuasavexSDK.getWristPose(this.orientation, this.position);
                    break;
                }
                case 2:{
                    QuasavexSDK.getElbowPose(this.orientation, this.position);
                    break;
                }
                case 3:{
                    QuasavexSDK.getShoulderPose(this.orientation, this.position);
                    break;
                }
                default:{
                    QuasavexSDK.getPointerPose(this.orientation, this.position);
                    break;
                }
            }
            // The arm-model Z is negated, then the head position (headSensor[4..6]) is added when
            // head 6DoF is on and the head sensor answers.
            this.position[2] = -this.position[2];
            // headSensorState is the manager's static value, shared by both controllers and
            // changed by enable6Dof.
            if (CVControllerManager.headSensorState == 1 && headSensor != null) {
                this.position[0] += headSensor[4];
                this.position[1] += headSensor[5];
                this.position[2] += headSensor[6];
            }
        }
    }

    /**
     * Returns seven floats, orientation at 0..3 and position at 4..6 divided by 1000, or seven
     * zeros if the head sensor is null. On devices other than CV2, the head position at
     * sensor[4..6] is negated before the predict call. Calling this also turns autoUpdate off for
     * later updateData calls.
     */
    public float[] getDataPredict(float predictTime) {
        autoUpdate = false;
        float[] predictData;
        float[] sensor = QuasavexSDK.GetMainSensor();
        float[] emptyData = {0, 0, 0, 0, 0, 0, 0};
        if (sensor == null) {
            PLOG.I(tag, "getDataPredict head sensor is null");
            return emptyData;
        }
        if (deviceType != CVControllerManager.CV2_TYPE) {
            sensor[4] = -sensor[4];
            sensor[5] = -sensor[5];
            sensor[6] = -sensor[6];

            predictData = ControllerClient.getControllerSensorStatePredict(serialNum, sensor, predictTime);
        } else {
            ControllerClient.SetHeadDataAndPreTime(sensor, predictTime);

            predictData = ControllerClient.getControllerSensorStateWithHeadDataAndPreTime(serialNum);
        }
        PLOG.D(tag, predictData[0]+ " "+ predictData[1]+ " "+ predictData[2]+ " "+ predictData[3]+ " "+ predictData[4]+ " "+ predictData[5]+ " "+ predictData[6]);

        predictData[4] /= 1000;
        predictData[5] /= 1000;
        predictData[6] /= 1000;

        return predictData;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setHandSensorState(int sensorState) {
        this.handSensorState = sensorState;
    }

    public void setHandness(int handness) {
        this.handness = handness;
    }

    /**
     * Ignored while disconnected.
     */
    public void setVibrateStrength(int strength) {
        if (state == DISCONNECT) {
            return;
        }
        ControllerClient.vibrateControllerStrength(serialNum, strength);
    }
}
