/*
 * Polls a handheld controller through HbClientActivity and exposes its pose, touch, button and
 * battery state as public fields and getters. A background UpdateThread calls update() about every
 * 15 ms; update() only works while connectState is connected. While connected it copies key and
 * sensor data, reorders the rotation quaternion, feeds the QuasavexSDK arm model and reads back a
 * joint position. Connection broadcasts (received after Start()) and the recenter and data-update
 * events raised by update() are all posted to messageHandler, which forwards them to the
 * HbListener. update() also turns consecutive polls into edge events: touch down and up, a
 * recenter after holding home for one second, volume steps and a disconnect shortcut.
 */
package com.quasavex.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quasavex.picovrlib.hummingbirdclient.HbClientActivity;
import com.psmart.vrlib.QuasavexSDK;
import com.psmart.vrlib.VrActivity;

public class HbController
{

    /**
     * Cached connection state; update() does nothing until a broadcast or getConnectState() sets
     * it to connected.
     */
    private int connectState           = HbTool.STATE_DISCONNECTED;
    private Context context            = null;
    private BroadcastReceiver receiver = null;
    private HbListener listener        = null;
    private UpdateThread updateThread  = null;

    /**
     * Minimum home-button hold, measured between lastUpdateTime values, before a recenter message
     * is sent.
     */
    private final long recenterHoldMillis = 1000; // 1s
    /**
     * Touch state of the previous poll; compared with touching to derive getTouchDown and
     * getTouchUp.
     */
    private boolean wasTouching        = false;
    private boolean touching           = false;
    /**
     * Home state of the previous poll, so update() can spot the moment of pressing.
     */
    private boolean prevHomeButton     = false;
    /**
     * Set once a hold has fired a recenter, so holding longer does not fire again until release.
     */
    private boolean longPressFired     = false;
    /**
     * True only from the handler's recenter message until the next poll clears it.
     */
    private boolean recentered         = false;
    /**
     * Time of the poll at which home went down.
     */
    private long homePressStart        = 0;

    /**
     * Wall-clock time of the last poll made while connected; zero before any.
     */
    private long lastUpdateTime        = 0;

    /**
     * Number of consecutive polls a volume button must be held per volume step.
     */
    private final int volumeStepThreshold = 7;
    private int volumeUpCount           = 0;
    private int volumeDownCount         = 0;

    private int handedness;

    /**
     * Message codes for messageHandler; each maps to one HbListener callback.
     */
    private final int msgRecenter       = 1;
    private final int msgDataUpdate     = 2;
    private final int msgConnect        = 3;
    private final int msgDisconnect     = 4;
    private final int msgBindService    = 5;

    //喇叭控制相关
    private AudioManager audioManager;



    /**
     * Arrays taken from the latest connected poll; all stay null until then.
     */
    public float[] acc                 = null;
    public float[] agl                 = null;
    public float[] sensorData          = null;
    /**
     * Eight entries: touch X, touch Y, home, app, click, volume up, volume down, battery.
     */
    public int[] keyData               = null;

    //data
    public int touchPositionX          = 0;
    public int touchPositionY          = 0;
    public boolean homeButtonState     = false;
    public boolean appButtonState      = false;
    public boolean clickButtonState    = false;
    public boolean volumeUpButtonState = false;
    public boolean volumeDownButtonState = false;
    public int batteryLevel            = 0;
    /**
     * Raw value of HbClientActivity.getTriggerKeyEvent() from the latest poll.
     */
    public int trigerKeyEvent          = 0;

    /**
     * Same rotation as the rotation array, kept in an Orientation object and updated on each poll.
     */
    public Orientation mOrientation           = null;

    /**
     * Rotation is a quaternion in x, y, z, w order; position is x, y, z, with z negated after the
     * SDK fills it.
     */
    public float rotation[];
    public float position[];

    // Arm Model
    private int gazeType               = 1;
    /**
     * Arm model defaults; every change is pushed to QuasavexSDK together with handedness.
     */
    private float elbowHeight          = 0.0f;
    private float elbowDepth           = 0.0f;
    private float pointerTiltAngle     = 15.0f;

    /**
     * Selects which arm joint's pose update() reads into position.
     */
    private HbTool.HbArmJoint armJoint              = HbTool.HbArmJoint.Controller;

    // Listener
    private boolean receiverRegistered = false;

    /**
     * Builds the receiver but does not register it; Start() does. Reads handedness at once and
     * pushes it to the SDK.
     */
    public HbController(Context context)
    {
        mOrientation        = new Orientation();

        rotation            = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
        position            = new float[]{0.0f, 0.0f, 0.0f};

        this.context        = context;

        audioManager =(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Log.d("HbController", "onReceive : " + intent.getAction());
                // Both actions re-query the state instead of trusting the action, so a connecting
                // state posts no message.
                if ((intent.getAction().equals(HbTool.ACTION_BLEPICO_CONNECTED)) ||
                        (intent.getAction().equals(HbTool.ACTION_BLEPICO_DISCONNECTED)))
                {

                    connectState = HbClientActivity.getHbConnectionState();
                    if (connectState == HbTool.STATE_CONNECTED)
                        messageHandler.sendEmptyMessage(msgConnect);
                    else if (connectState == HbTool.STATE_DISCONNECTED)
                        messageHandler.sendEmptyMessage(msgDisconnect);
                }
                else if (intent.getAction().equals(HbTool.ACTION_BLE_HBSERVICE_BINDED))
                {
                    // Refreshes connectState on bind, which lets update() start working if the
                    // controller is already connected.
                    connectState = HbClientActivity.getHbConnectionState();
                    messageHandler.sendEmptyMessage(msgBindService);
                }
            }

        };

        UpdateHandness();
    }

    /**
     *注册广播监听
     */
    private void registerReceiver()
    {
        Log.d("HbController", "registerReceiver: registered is " + receiverRegistered);
        // Guard so repeated Start() calls, such as one from HbManager.setHbListener and one from
        // Resume, register only once.
        if(receiverRegistered) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(HbTool.ACTION_BLEPICO_CONNECTED);
        filter.addAction(HbTool.ACTION_BLEPICO_DISCONNECTED);
        filter.addAction(HbTool.ACTION_BLE_HBSERVICE_BINDED);
        context.registerReceiver(receiver, filter);
        receiverRegistered = true;

    }

    /**
     * 解注册广播监听
     */
    private void unregisterReceiver()
    {
        // Clears the flag so a later registerReceiver registers again.
        Log.d("HbController", "UnRegisterReceiver: registered is " + receiverRegistered);
        context.unregisterReceiver(receiver);
        receiverRegistered = false;
    }

    /**
     * 重置控制器数据
     */
    private void resetState()
    {
        // Zeroes the key array in its eight-entry layout and the orientation; rotation, position,
        // acc and agl keep their last values.
        keyData = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
        mOrientation.set(0.0f, 0.0f, 0.0f, 0.0f);
        touchPositionX          = 0;
        touchPositionY          = 0;
        homeButtonState         = false;
        appButtonState          = false;
        clickButtonState        = false;
        volumeUpButtonState     = false;
        volumeDownButtonState   = false;
        batteryLevel            = 0;
    }

    /**
     *切换左右手
     */
    public void ChangeHandness() {
        // Toggles between 0 and 1 (any non-zero value becomes 0), then pushes the full arm model.
        handedness = (handedness == 0) ? 1 : 0;
        QuasavexSDK.setArmModelParameter(handedness, gazeType, elbowHeight, elbowDepth, pointerTiltAngle);
    }

    /**
     * 获取手臂数据(肘部高度、肘部深度、指向角度)
     */
    public float[] GetArmModelParm() {
        // New array each call, ordered elbow height, elbow depth, pointer tilt.
        float[] ArmModelParm = {elbowHeight, elbowDepth, pointerTiltAngle};
        return ArmModelParm;
    }

    public int GetGazeType() {
        return gazeType;
    }

    /**
     * Only stored; update() uses it on its next poll, and no SDK call is made here.
     */
    public void SetArmJoint(HbTool.HbArmJoint armJoint) { this.armJoint = armJoint; }

    /**
     *设置肘部深度
     */
    public void SetElbowDepth(float elbowDepth) {
        // Each setter stores its value and resends every arm model parameter, using the current
        // values for the rest.
        this.elbowDepth = elbowDepth;
        QuasavexSDK.setArmModelParameter(handedness, gazeType, elbowHeight, this.elbowDepth, pointerTiltAngle);
    }

    /**
     *设置肘部高度
     */
    public void SetElbowHeight(float elbowHeight) {
        this.elbowHeight = elbowHeight;
        QuasavexSDK.setArmModelParameter(handedness, gazeType, this.elbowHeight, elbowDepth, pointerTiltAngle);
    }

    /**
     *设置注视类型
     */
    public void SetGazeType(int gazeType) {
        this.gazeType = gazeType;
        QuasavexSDK.setArmModelParameter(handedness, this.gazeType , elbowHeight, elbowDepth, pointerTiltAngle);
    }

    /**
     *设置指向角度
     */
    public void SetPointerTiltAngle(float pointerTiltAngle) {
        this.pointerTiltAngle = pointerTiltAngle;
        QuasavexSDK.setArmModelParameter(handedness, gazeType, elbowHeight, elbowDepth, this.pointerTiltAngle);
    }

    /**
     *开始控制器
     */
    public void Start()
    {
        Log.d("HbController", "Start");
        registerReceiver();
    }

    /**
     * 停止控制器
     */
    public void Stop()
    {
        Log.d("HbController", "Stop");
        unregisterReceiver();
    }

    /**
     * 更新手持类型（左手、右手）
     */
    public void UpdateHandness() {
        // Replaces any handedness set by ChangeHandness with the value read from VrActivity.
        handedness = VrActivity.getPvrHandness(context);
        QuasavexSDK.setArmModelParameter(handedness, gazeType, elbowHeight, elbowDepth, pointerTiltAngle);
    }

    /**
     * 获取手柄加速度信息
     */
    public float[] getAccel()
    {
        // Returns the array reference from the latest poll, or null before the first connected
        // poll.
        return acc;
    }

    /**
     * 获取手柄角速度信息
     */
    public float[] getAngular()
    {
        return agl;
    }

    public int getBattaryLevel()
    {
        return batteryLevel;
    }

    /**
     *获得按钮状态
     */
    public boolean getButtonState(HbTool.ButtonNum buttonNum)
    {
        switch (buttonNum)
        {
            case home:
                return homeButtonState;
            case app:
                return appButtonState;
            case click:
                return clickButtonState;
            case volumeUp:
                return volumeUpButtonState;
            case volumeDown:
                return volumeDownButtonState;
            default:
                return false;
        }
    }

    /**
     * 获取手柄连接状态
     */
    public int getConnectState()
    {
        // Also refreshes the cached state, so calling this can enable update().
        connectState = HbClientActivity.getHbConnectionState();
        return connectState;
    }

    /**
     *获取最后刷新时间
     */
    public long getLastUpdateTimeStamp()
    {
        return lastUpdateTime;
    }


    /**
     * 获取手持姿态方位
     */
    public Orientation getOrientation()
    {
        return mOrientation;
    }

    public float[] getPosition()
    {
        return position;
    }

    /**
     * 获得re-Center状态
     */
    public boolean getRecentered()
    {
        return recentered;
    }

    /**
     * 判断轻击事件是否进入当前周期
     */
    public boolean getTouchDown()
    {
        // True only for the poll where touching began, since the next poll copies touching into
        // wasTouching.
        return (!wasTouching) && touching;
    }

    /**
     * 获得当前触摸坐标
     */
    public int[] getTouchPosition()
    {
        // Fresh array of the latest coordinates; both are zero when not touching.
        int[] touchPosition = {touchPositionX, touchPositionY};
        return touchPosition;
    }

    /**
     * 判断轻击事件是否结束
     */
    public boolean getTouchUp()
    {
        // True only for the first poll after touching stopped.
        return wasTouching && (!touching);
    }

    /**
     * 获取触发按键事件
     */
    public int getTrigerKeyEvent() {
        return trigerKeyEvent;

    }

    /**
     * 判断轻击事件是否在当前周期
     */
    public boolean isTouching()
    {
        return touching;
    }

    /**
     * 设置手柄监听器
     */
    public void setHbListener(HbListener l)
    {
        Log.d("HbController", "setHbListener " + l);
        listener = l;
    }

    /**
     * 开始刷新
     */
    public void startUpdateThread()
    {
        // Only one thread runs at a time; calling again after stopUpdateThread creates a new one.
        Log.d("HbController", "startUpdateThread: mThread is " + updateThread);
        if (updateThread == null)
        {
            updateThread = new UpdateThread();
            updateThread.start();
        }
    }

    /**
     * 停止刷新
     */
    public void stopUpdateThread()
    {
        Log.d("HbController", "stopUpdateThread: mThread is " + updateThread);
        if (updateThread != null)
        {
            // The thread is not joined; it finishes its current update and sleep before seeing the
            // flag.
            updateThread.running = false;
            updateThread = null;
        }
    }

    /**
     * 手柄射线状态数据(手持旋转)
     */
    public void update()
    {
        // Runs on UpdateThread, while the getters are called from other threads.
        if (connectState == HbTool.STATE_CONNECTED)
        {

            int[] data = null;

            lastUpdateTime = System.currentTimeMillis();


            data = HbClientActivity.getHBkeyData();

            // Null key data is replaced by eight zeros, so the SDK and the key layout below always
            // get a full array.
            if(null == data)
            {
                data = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
            }


            keyData = data;
            acc      = HbClientActivity.getHbAcceleration();                          //加速度
            agl      = HbClientActivity.getHbAngularVelocity();                       //角速度
            sensorData  = HbClientActivity.getHbSensorData();                         //旋转

            // Reorders w,x,y,z to x,y,z,w: {1, 0, 0, 0} becomes {0, 0, 0, 1}. Any other shape
            // keeps the previous rotation.
            if (sensorData != null && sensorData.length == 4) {
                // w, x, y, z -> x, y, z, w
                rotation = new float[]{sensorData[1], sensorData[2], sensorData[3], sensorData[0]};
            }

            // Data must be set and the arm model computed before a pose is read.
            QuasavexSDK.setControllerData(rotation, acc, agl, keyData);
            QuasavexSDK.calcArmModelParameters();
            // Selects which joint's pose is written into position. None makes no pose call and
            // leaves position as it was.
            switch (armJoint)
            {
                case Controller:
                    QuasavexSDK.getPointerPose(rotation, position);
                    break;
                case Wrist:
                    QuasavexSDK.getWristPose(rotation, position);
                    break;
                case Elbow:
                    QuasavexSDK.getElbowPose(rotation, position);
                    break;
                case Shoulder:
                    QuasavexSDK.getShoulderPose(rotation, position);
                    break;
                case None:
                    break;
                default:
                    break;
            }
            //z轴取反
            if (armJoint != HbTool.HbArmJoint.None)
                position[2] = -position[2];
            // Orientation takes rotation's x,y,z,w even when sensorData was unusable, so it then
            // repeats the previous pose.
            mOrientation.set(rotation[0], rotation[1], rotation[2], rotation[3]);

            // Captured before the key data overwrites homeButtonState, so it holds the previous
            // poll's value.
            prevHomeButton = homeButtonState;
            // Key layout by index: 0 and 1 are touch coordinates, 2 to 6 are buttons (only a value
            // of 1 counts as pressed), 7 is battery.
            if ( (data != null) && (data.length >= 8) )
            {
                touchPositionX = data[0];
                touchPositionY = data[1];
                homeButtonState = data[2] == 1;
                appButtonState = data[3] == 1;
                clickButtonState = data[4] == 1;
                volumeUpButtonState = data[5] == 1;
                volumeDownButtonState = data[6] == 1;

                batteryLevel = data[7];
            }
            trigerKeyEvent = HbClientActivity.getTriggerKeyEvent();

            // Cleared every poll; the handler sets it again when it processes a recenter message.
            recentered = false;

            //长按Home键触发重置中心
            if (homeButtonState)
            {
                // Example: press at 5000 ms; the first poll at 6000 ms or later sends one
                // recenter, and longPressFired blocks more until release.
                if (!prevHomeButton)
                {
                    homePressStart = lastUpdateTime;
                }
                else if ((lastUpdateTime - homePressStart >= recenterHoldMillis) && !longPressFired)
                {
                    longPressFired = true;
                    messageHandler.sendEmptyMessage(msgRecenter);
                }
            }
            else
            {
                longPressFired = false;
            }
            //记录上一周期的触摸状态
            wasTouching = touching;

            // Touch counts when either coordinate is non-zero, so a reading of exactly (0, 0)
            // counts as no touch.
            touching = ((touchPositionX != 0) || (touchPositionY != 0));

            //音量调节
            adjustVolume();
            // Checked on every poll, so holding home and volume down keeps calling disconnect
            // until released.
            checkDisconnectShortcut();


            // A data-update message is posted only when sensor data arrived this poll.
            if ((sensorData != null) && (data != null))
            {
                messageHandler.sendEmptyMessage(msgDataUpdate);
            }
        } else {
            Log.d("HbController", "controller not connected");
        }
    }

    /**
     * 把事件分发给监听器
     */
    private Handler messageHandler = new Handler()
    {
        // Created with the default constructor, so it runs on the thread that constructed
        // HbController; without a listener every message is dropped, including the disconnect
        // reset.
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (listener == null)
            {
                Log.d("HbController", "mHbListener is null");
                return;
            }

            switch (msg.what)
            {
                case msgRecenter:
                    // Set on the handler's thread, after the poll that sent the message.
                    recentered = true;
                    listener.onReCenter();
                    break;
                case msgDataUpdate:
                    listener.onDataUpdate();
                    break;
                case msgConnect:
                    listener.onConnect();
                    break;
                case msgDisconnect:
                    // State is reset before onDisconnect so the listener sees zeroed values.
                    resetState();
                    listener.onDisconnect();
                    break;
                case msgBindService:
                    listener.onBindService();
                    break;
            }
        }
    };

    /**
     * 定时刷新手柄数据的线程
     */
    private class UpdateThread extends Thread
    {
        /**
         * Volatile so stopUpdateThread's write on another thread becomes visible to the loop.
         */
        public volatile boolean running = true;

        public void run()
        {
            while (running)
            {
                update();
                try
                {
                    // Interruption is only logged; the loop continues until running is false.
                    sleep(15);
                }
                catch (InterruptedException e)
                {
                    Log.e("HbController", "update thread sleep exception");
                }
            }
        }
    }

    /**
     *调节音量
     */
    private void adjustVolume()
    {
        // Counters count consecutive pressed polls and reset to zero on release.
        if (volumeUpButtonState)
            volumeUpCount++;
        else
            volumeUpCount = 0;

        if (volumeDownButtonState)
            volumeDownCount++;
        else
            volumeDownCount = 0;

        // Example: holding volume up for 14 polls raises the music volume twice, resetting the
        // count after each step.
        if (volumeUpCount >= volumeStepThreshold)
        {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            volumeUpCount = 0;
        }
        if (volumeDownCount >= volumeStepThreshold)
        {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            volumeDownCount = 0;
        }
    }

    /**
     *关闭手柄快捷方式
     */
    private void checkDisconnectShortcut()
    {
        // Both buttons must be held in the same poll.
        if (homeButtonState && volumeDownButtonState)
        {
            HbClientActivity.disconnectHbController();
        }
    }

}
