/*
 * Wraps a bound connection to a controller bridge service in static methods, so an app or a Unity
 * player can call them without holding an activity instance. A caller first binds through
 * bindHbService or startPico2Service. The shared ServiceConnection then stores the service proxy
 * in msHbService, sets isBound, broadcasts a bound intent, notifies any registered BindCallback
 * and, in platform mode 0, may start auto-connect. Each query or command afterwards checks
 * msHbService and isBound, forwards the call to the proxy, and on a RemoteException or with no
 * binding returns a fixed fallback such as 0, null, -1 or a placeholder string. All state is
 * static and shared by every caller in the process, and unbindHbService ends a binding.
 */
package com.quasavex.picovrlib.hummingbirdclient;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService;
import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Although it extends Activity, its onCreate only records the application context, and each other
 * lifecycle override just calls the superclass.
 */
public class HbClientActivity extends Activity {

    public static final String TAG = "HbClientActivity";

    /**
     * Context used to send the bind-state broadcasts and to start the auto-connect service; each
     * bind call overwrites it, so the context of the last caller is the one used.
     */
    public static Context mContext = null;
    /**
     * Application context, recorded when an instance of this activity is created.
     */
    public static Context msAppContext = null;
    /**
     * Binder proxy to the bridge service. It is null until the first connection and set back to
     * null on disconnect; together with isBound it is the guard every forwarding method checks.
     */
    public static HummingBirdAIDLService msHbService = null;
    /**
     * True only while a connection is live: set in onServiceConnected, cleared in
     * onServiceDisconnected and in unbindHbService.
     */
    private static boolean isBound = false;
    // Set while the connection is registered, from bindService until unbindService.
    private static boolean bindRequested = false;
    /**
     * Fetched lazily by the first volume call from the context passed to it, then reused by later
     * calls.
     */
    private static AudioManager audioManager = null;

    /**
     * Single callback slot: a new registration replaces the old one, and it is called on both
     * connect and disconnect.
     */
    private static BindCallback bindCallback = null;

    /**
     * Stays -1 until setPlatformType is called. Only the value HB_NOTRUN_NOTPHONE (0) enables
     * auto-connect on binding and launching the bridge in isHbServiceExisted.
     */
    public static int platformTypeMode = -1;
    /**
     * Broadcast actions sent from the connection callbacks with a "bindState" string extra of "1"
     * for bound and "0" for unbound.
     */
    public static final String ACION_BLE_HBSERVICE_BINDED = "com.quasavex.wing.ble.broadcast.hbservice.binded";
    public static final String ACION_BLE_HBSERVICE_UNBINDED = "com.quasavex.wing.ble.broadcast.hbservice.unbinded";

    /**
     * Used as the target package for the bind and auto-connect intents, and as the package that
     * must match in isServiceExisted.
     */
    public static final String HB_SERVICE_PACKAGE_NAME = "com.quasavex.hummingbirdsvc";
    public static final String HB_SERVICE_CLASS_NAME = "com.quasavex.picovrlib.hummingbird.HummingBirdControllerService";
    public static final String AUTO_CONNECT_SERVICE_CLASS_NAME = "com.quasavex.hummingbirdsvc.AutoConnectService";

    public static final String ACTION_HB_SERVICE = "com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService";
    public static final String ACTION_AUTO_CONNECT_SERVICE = "com.quasavex.hummingbirdsvc.AutoConnectService";

    public static final String EXTRA_FROM_HOME_KEY = "android.intent.extra.FROM_HOME_KEY";
    /**
     * Hb操作类型
     */
    public static final int HB_NOTRUN_NOTPHONE = 0;
    /**
     * These codes are sent to Unity as decimal text in callbackControllerServiceState messages;
     * HB_NOTRUN_NOTPHONE is also the platform mode value compared with platformTypeMode.
     */
    public static final int HB_NOTRUN_TRY_START_ON_PHONE = 1;
    public static final int HB_NOT_INSTALLED_ON_PHONE = 2;

    /**
     * Both bind methods share this one connection object, so both report through the same
     * callbacks and a single unbindService call releases it.
     */
    private static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            Log.i(TAG, "ServiceConnection Connected ");
            // Wraps the raw binder in the generated proxy through which all later calls are made.
            msHbService = HummingBirdAIDLService.Stub.asInterface(service);
            HbClientActivity.isBound = true;
            Intent intent = new Intent(ACION_BLE_HBSERVICE_BINDED);
            intent.putExtra("bindState", "1");
            if (HbClientActivity.mContext != null) {
                HbClientActivity.mContext.sendBroadcast(intent);
            }
            if (bindCallback != null) {
                bindCallback.bindSuccess();
            }

            // Auto-connect needs a Unity object name because the name is forwarded in the
            // auto-connect intent; a null or empty name skips it.
            if (HbClientReceiver.unityObjectName != null && !HbClientReceiver.unityObjectName.equals("")) {
                try {
                    // Auto-connect runs only in platform mode 0 and only when the service reports
                    // connection state 0. For example, if setPlatformType was never called (mode
                    // -1), nothing is started. The scan time passed is 5000 ms.
                    if (platformTypeMode == HB_NOTRUN_NOTPHONE && msHbService.getConnectionState() == 0) {
                        HbClientActivity.autoConnectHbController(5000, HbClientReceiver.unityObjectName);
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException:" + e.getMessage());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "ServiceConnection Disconnected ");
            // The system keeps the connection registered after an unexpected disconnect, so
            // bindRequested stays set and unbindHbService will still call unbindService.
            msHbService = null;
            HbClientActivity.isBound = false;
            Intent intent = new Intent(ACION_BLE_HBSERVICE_UNBINDED);
            intent.putExtra("bindState", "0");
            if (HbClientActivity.mContext != null) {
                HbClientActivity.mContext.sendBroadcast(intent);
            }
            if (bindCallback != null) {
                bindCallback.unbindSuccess();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        msAppContext = getApplicationContext();

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 设置 VR 平台类型
     *
     * @param platformType VR 平台类型
     */
    public static void setPlatformType(int platformType) {
        Log.d(TAG, "platformTypeMode = " + platformType);
        platformTypeMode = platformType;
    }

    /**
     * 绑定本地的 HummingBirdControllerService
     *
     * @param context 上下文 Context
     */
    public static void startPico2Service(Context context) {
        mContext = context;
        // Explicit intent for the service class inside this app, bound through the same shared
        // connection as bindHbService.
        Intent bindIntent = new Intent(mContext, HummingBirdControllerService.class);
        // The OR keeps the flag true once any bind has succeeded. For example, a call returning
        // true followed by one returning false leaves it true, so a later unbind still happens.
        bindRequested |= mContext.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 绑定 HummingBirdAIDLService
     *
     * @param context 上下文 Context
     */
    public static void bindHbService(Context context) {
        mContext = context;
        // The bridge is reached by action name plus an explicit package, because Android rejects
        // implicit service intents from API 21 on.
        Intent bindIntent = new Intent(ACTION_HB_SERVICE);
        bindIntent.setPackage(HB_SERVICE_PACKAGE_NAME);
        bindRequested |= context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "Bind HummingBirdAIDLService.");
    }

    /**
     * 解绑 HummingBirdAIDLService
     *
     * @param context 上下文 Context
     */
    public static void unbindHbService(Context context) {
        // The connection is registered from bindService on, connected or not. unbindService throws
        // IllegalArgumentException for a connection that is not registered.
        if (bindRequested) {
            // No onServiceDisconnected arrives after an explicit unbind, so isBound is cleared
            // here. msHbService keeps the old proxy, but the false isBound makes every forwarding
            // method take its fallback path.
            context.unbindService(serviceConnection);
            bindRequested = false;
            isBound = false;
            Log.d(TAG, "Unbind HummingBirdAIDLService.");
        } else {
            Log.d(TAG, "HummingBirdAIDLService already unbinded.");
        }
    }

    /**
     * 扫描遥控器
     *
     * @note 要开始扫描之前必须已绑定过服务 {@link #bindHbService(Context)}
     */
    public static void scanHbDevice(boolean isStart) {
        // Passes isStart straight to the service. A RemoteException is only printed, so the caller
        // gets no signal that the scan request failed.
        if (msHbService != null && isBound) {
            try {
                Log.i(TAG, "Scanning Hummingbird devices.");
                msHbService.scanBleDevice(isStart);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "Can not scan cause HbService not binded.");
        }
    }

    /**
     * 连接遥控器
     *
     * @param deviceMac 遥控器的 MAC 地址
     */
    public static void connectHbController(String deviceMac) {
        // The MAC string goes to the service unchanged, with no format check on this side.
        if (msHbService != null && isBound) {
            try {
                Log.i(TAG, "Connecting Hummingbird Controller.");
                msHbService.connectHummingBird(deviceMac);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "Can not connect cause HbService not binded.");
        }
    }

    /**
     * 断开连接
     */
    public static void disconnectHbController() {
        if (msHbService != null && isBound) {
            try {
                Log.i(TAG, "Disconnecting Hummingbird Controller.");
                msHbService.disconnectHummingBird();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "Can not disconnect cause HbService not binded.");
        }
    }


    /**
     * 重置传感器状态
     */
    public static void resetHbSensorState() {
        // Unlike most commands here, no log line marks the start of the reset.
        if (msHbService != null && isBound) {
            try {
                msHbService.resetHBSensor();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not reset cause HbService not binded.");
        }
    }

    /**
     * Gyroscope = Angular Velocity 角速度
     *
     * @return 当前角速度值，返回为浮点型数组；未绑定服务时为 {0, 0, 0}
     */
    public static float[] getHbAngularVelocity() {
        // Each fallback is a new three-element array of zeros, so a caller cannot tell a real zero
        // reading from a failure.
        if (msHbService != null && isBound) {
            try {
                return msHbService.getAngularVelocity();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not get gyro cause HbService not binded.");
        }
        return new float[]{0, 0, 0};
    }

    /**
     * 获取温度
     */
    public static int getTemperature() {
        // Returns 0 both when unbound and on a RemoteException; neither case is logged.
        if (msHbService != null && isBound) {
            try {
                return msHbService.getTemperature();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * 获取 Trigger 键的状态
     */
    public static int getTriggerKeyEvent() {
        // Returns 0 on failure, the same value a real key state of 0 would give.
        if (msHbService != null && isBound) {
            try {
                return msHbService.getTriggerKeyEvent();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Accelerometer 加速度
     *
     * @return 当前加速度值，返回为浮点型数组；未绑定服务时为 {0, 0, 0}
     */
    public static float[] getHbAcceleration() {
        // Like getHbAngularVelocity, it returns a fresh zero array on either kind of failure.
        if (msHbService != null && isBound) {
            try {
                return msHbService.getAcceleration();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not get acc cause HbService not binded.");
        }
        return new float[]{0, 0, 0};
    }

    /**
     * 获取当前连接的遥控器的 MAC 地址
     *
     * @return 当前连接的遥控器的 MAC 地址 类型：String；失败时为 "N/A"
     */
    public static String getConnectedDeviceMac() {
        // The "N/A" string marks both the unbound case and a failed remote call.
        if (msHbService != null && isBound) {
            try {
                return msHbService.getConnectDeviceMac();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not get devicemac cause HbService not binded.");
        }
        return "N/A";
    }

    /**
     * 获取连接状态
     *
     * @return 服务返回的连接状态；失败时为 -1
     */
    public static int getHbConnectionState() {
        // The -1 fallback cannot be confused with a real state such as the 0 that
        // onServiceConnected checks for.
        if (msHbService != null && isBound) {
            try {
                return msHbService.getConnectionState();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not get connectstate cause HbService not binded.");
        }
        return -1;
    }

    /**
     * 获取设备类型，服务返回 2 时按 3 返回
     *
     * @return 设备类型；失败时为 0
     */
    public static int getDeviceType() {
        if (msHbService != null && isBound) {
            try {
                // The service value 2 is remapped to 3 and every other value passes through
                // unchanged. For example, 2 returns 3 and 1 returns 1; failure returns 0.
                int deviceType = msHbService.getDeviceType();
                if (deviceType == 2)
                    return 3;
                else {
                    return deviceType;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * {@param binPath}  bin文件路径
     * {@param isTestUpgrade} 是否为测试升级
     */
    public static void setBinPath(String binPath, boolean isTestUpgrade) {
        // The path and flag are forwarded as given; call this before startUpgrade so that the
        // service knows which file to use.
        if (msHbService != null && isBound) {
            try {
                msHbService.setBinPath(binPath, isTestUpgrade);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, " setBinPath HbService not binded.");
        }
    }

    /**
     * 开始升级遥控器
     *
     * @return true 升级开始 false 升级失败
     */

    public static boolean startUpgrade() {
        // False covers both a refusal by the service and the case where no call could be made.
        if (msHbService != null && isBound) {
            try {
                return msHbService.startUpgrade();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, " startUpgrade HbService not binded.");
        }
        return false;
    }

    /**
     * 获取升级固件的版本号
     *
     * @return 版本号
     */

    public static long getFileVersion() {
        // Returns 0 when unbound or on a remote failure, so a 0 here means no version was
        // obtained.
        if (msHbService != null && isBound) {
            try {
                return msHbService.getFileVersion();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "getFileVersion  HbService not binded.");
        }
        return 0;
    }

    /**
     * 获取 BLE 当前版本号
     *
     * @return 版本号
     */
    public static long getBLEVersion() {
        // Same 0 fallback as getFileVersion, so the two versions can only be compared when both
        // are nonzero.
        if (msHbService != null && isBound) {
            try {
                return msHbService.getBLEVersion();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "getBLEVersion  HbService not binded.");
        }
        return 0;
    }

    /**
     * 查询 BLE 程序的升级类型
     */
    public static String getBLEImageType() {
        // Returns null on failure, unlike getFileImageType, which returns "no".
        if (msHbService != null && isBound) {
            try {
                return msHbService.getBLEImageType();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, " getBLEImageType HbService not binded.");
        }
        return null;
    }

    /**
     * 查询升级固件的升级类型
     *
     * @return 升级类型；失败时为 "no"
     */
    public static String getFileImageType() {
        // Both the unbound branch and the exception path end with "no".
        if (msHbService != null && isBound) {
            try {
                return msHbService.getFileImageType();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, " getFileImageType HbService not binded.");
            return "no";
        }
        return "no";
    }

    /**
     * 设置重联
     */
    public static void setBootReconnect() {
        // When unbound, nothing happens and nothing is logged.
        if (msHbService != null && isBound) {
            try {
                msHbService.setBootReconnect();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 返回HummingBird的SN
     *
     * @return SN
     */
    public static String getHummingBird2SN() {
        // Null on failure, so callers must check for it before using the string.
        if (msHbService != null && isBound) {
            try {
                return msHbService.getHummingBird2SN();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "getHummingBird2SN  HbService not binded.");
        }
        return null;
    }

    /**
     * 返回HummingBird 控制器 版本
     *
     * @return 版本号
     */
    public static String getControllerVersion() {
        // Both failure paths return "0.0,0.0", so callers can always split the result on the
        // comma.
        if (msHbService != null && isBound) {
            try {
                return msHbService.getControllerVersion();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "getBLEVersion  HbService not binded.");
            return "0.0,0.0";
        }
        return "0.0,0.0";
    }

    /**
     * 获取按键数据
     */
    public static int[] getHBkeyData() {
        // Returns the service's key array as received, or null on failure; getHBKeyEvent gives the
        // same data as a JSON string.
        if (msHbService != null && isBound) {
            try {
                return msHbService.getHBKeyEvent();
            } catch (RemoteException e) {
                Log.e(TAG, "getHBkeyState Exception");
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 获取传感器数据
     */
    public static float[] getHbSensorData() {
        // Raw float form of the data that getHBSensorState turns into JSON; null on failure.
        if (msHbService != null && isBound) {
            try {
                return msHbService.getHBSensorState();
            } catch (RemoteException e) {
                Log.e(TAG, "getSensorData Exception");
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 获取服务端版本号
     */

    public static int getHBServiceVersionCode() {
        // The numeric version code from the service, with 0 meaning it was not obtained;
        // getHBServiceVersion returns the text form, or null.
        if (msHbService != null && isBound) {
            try {
                return msHbService.getHBServiceVersionCode();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    /**
     * 获取服务端版本号
     */

    public static String getHBServiceVersion() {
        if (msHbService != null && isBound) {
            try {
                return msHbService.getHBServiceVersion();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return null;

    }

    /**
     * 开启或关闭 Home 键
     */
    public static void setIsEnbleHomeKey(boolean on) {
        // The flag is forwarded as given; when unbound, the request is dropped without a log line.
        if (msHbService != null && isBound) {
            try {
                msHbService.setIsEnbleHomeKey(on);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取传感器状态
     *
     * @return 传感器状态数据的 JSON 数组字符串
     */
    public static String getHBSensorState() {
        // Each float is widened to double and appended in order. For example, {1.5, -2.25} becomes
        // "[1.5,-2.25]". JSONArray.put(double) throws JSONException for NaN or infinite values,
        // and that case returns null like a remote failure.
        if (msHbService != null && isBound) {
            try {
                float[] data = msHbService.getHBSensorState();
                JSONArray arr = new JSONArray();
                for (float d : data) {
                    arr.put(d);
                }
                return arr.toString();
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 获取按键状态
     *
     * @return 按键状态数据的 JSON 数组字符串
     */
    public static String getHBKeyEvent() {
        // Same conversion for ints, where put(int) cannot throw. For example, {1, 0, 3} becomes
        // "[1,0,3]".
        if (msHbService != null && isBound) {
            try {
                int[] data = msHbService.getHBKeyEvent();
                JSONArray arr = new JSONArray();
                for (int d : data) {
                    arr.put(d);
                }
                return arr.toString();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 返回 Trigger 是否可用；服务未绑定时为 false
     */
    public static boolean isEnbleTrigger() {
        // False here means either that the service said no or that it could not be asked.
        if (msHbService != null && isBound) {
            try {
                return msHbService.isEnbleTrigger();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * 开启或关闭校准模式
     */
    public static void setcalibrationIsEnable(boolean enable) {
        // The flag is forwarded as given; there is no result or log either way.
        if (msHbService != null && isBound) {
            try {
                msHbService.setcalibrationIsEnable(enable);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 检查桥接服务是否运行
     */
    public static boolean isHbServiceExisted(Context context) {
        // Returns whether the bridge was running at the time of the check, not after any launch
        // attempt. If it is not running, mode 0 tries to launch it and reports code 2 to Unity
        // only if that fails, while any other mode reports code 0 without launching. Messages to
        // Unity need a non-empty object name.
        boolean result = isServiceExisted(context, HB_SERVICE_CLASS_NAME, HB_SERVICE_PACKAGE_NAME);
        if (!result) {
            if (platformTypeMode == HB_NOTRUN_NOTPHONE) {
                if (!startControllerService(context)) {
                    if (!(HbClientReceiver.unityObjectName == null || HbClientReceiver.unityObjectName.equals("")))
                        UnityPlayer.UnitySendMessage(HbClientReceiver.unityObjectName, "callbackControllerServiceState", HB_NOT_INSTALLED_ON_PHONE + "");
                }
            } else {
                if (!(HbClientReceiver.unityObjectName == null || HbClientReceiver.unityObjectName.equals("")))
                    UnityPlayer.UnitySendMessage(HbClientReceiver.unityObjectName, "callbackControllerServiceState", HB_NOTRUN_NOTPHONE + "");
            }
        }
        return result;
    }

    /**
     * Same running-service check as isHbServiceExisted, but for the auto-connect service class,
     * with no launch and no Unity message.
     */
    public static boolean isAutoConnectServiceExisted(Context context) {
        Log.d(TAG, "isAutoConnectServiceExisted");
        return isServiceExisted(context, AUTO_CONNECT_SERVICE_CLASS_NAME, HB_SERVICE_PACKAGE_NAME);
    }

    /**
     * 自动连接蓝牙遥控器
     */
    public static void autoConnectHbController(int ScanTimeMs, String unityObjName) {
        // Does nothing unless a bind call has set mContext and the auto-connect service is already
        // running; this method never starts that service itself.
        Log.d(TAG, "Auto connect Hb controller begin");

        if (mContext != null) {
            Log.d(TAG, "mContext is not null.");
            Intent intent = new Intent(ACTION_AUTO_CONNECT_SERVICE);
            intent.setPackage(HB_SERVICE_PACKAGE_NAME);
            intent.putExtra("AutoConnect", true);
            intent.putExtra("ScanTimeMs", ScanTimeMs);
            intent.putExtra("UnityObjName", unityObjName);
            if (isAutoConnectServiceExisted(mContext)) {
                //当services已经启动，不会重新走一个bindService或者startService的过程
                //但是会执行intent的onStartCommand方法
                Log.d(TAG, "AutoConnectService exists, invoke onStartCommand");
                mContext.startService(intent);
            }
        }
    }

    /**
     * 检查服务是否启动
     *
     * @param mContext    上下文 Context
     * @param className   服务类名
     * @param packageName 服务包名
     * @return 服务是否在运行
     */
    public static boolean isServiceExisted(Context mContext, String className, String packageName) {
        // Scans the running services for an entry whose class and package both match, and stops at
        // the first match. A match on class name alone is not enough.
        boolean isExisted = false;
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
        // An empty list returns false at once; the loop would give the same answer.
        if (!(serviceList.size() > 0)) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            ComponentName serviceName = serviceList.get(i).service;
            if (serviceName.getClassName().equals(className) && serviceName.getPackageName().equals(packageName)) {
                isExisted = true;
                Log.d(TAG, "HB Service Class Name=" + serviceName.getClassName());
                Log.d(TAG, "HB Service Package Name=" + serviceName.getPackageName());
                break;
            }
        }
        return isExisted;
    }

    /**
     * 判断HB桥接Service是否已安装
     *
     * @param mContext 上下文 Context
     * @return 是否已安装
     */
    public static boolean isControllerServiceInstalled(Context mContext) {
        // Only NameNotFoundException marks the package as absent; any successful lookup counts as
        // installed.
        boolean isInstalled = true;
        PackageManager packageManager = mContext.getPackageManager();
        try {
            packageManager.getPackageInfo(HB_SERVICE_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    /**
     * 开启手柄桥接服务
     *
     * @return 桥接服务已安装并已尝试启动时为 true
     */
    public static boolean startControllerService(Context mContext) {
        // Launches the bridge through an activity in its package rather than starting the service
        // directly. FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an activity.
        // Any exception, for example when the activity is not found, gives false. The install
        // check runs twice, once for the log line and once for the test.
        try {
            Log.d(TAG, "start service when it is installed. isControllerServiceInstalled = " + isControllerServiceInstalled(mContext));
            if (isControllerServiceInstalled(mContext)) {
                Intent intent = new Intent();
                intent.setClassName(HB_SERVICE_PACKAGE_NAME, HB_SERVICE_PACKAGE_NAME + ".TranslucentActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception = " + e.getMessage());
        }
        return false;
    }

    /**
     * Lowers the music stream by one step and plays the system feedback sound. The context is used
     * only to fetch the AudioManager on the first call.
     */
    public static void turnDownVolume(Context context) {
        if (audioManager == null) {
            Log.d(TAG, " AudioManager is null and init it");
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager != null) {
            Log.d(TAG, " Volume Down ");
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
        } else {
            Log.d(TAG, "  AudioManager is NULL.");
        }
    }

    /**
     * Mirror of turnDownVolume that raises the music stream by one step, sharing the same cached
     * AudioManager.
     */
    public static void turnUpVolume(Context context) {
        if (audioManager == null) {
            Log.d(TAG, " AudioManager is null and init it");
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager != null) {
            Log.d(TAG, " Volume Up ");
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
        } else {
            Log.d(TAG, "  AudioManager is NULL.");
        }
    }

    /**
     * 返回Home界面
     */
    public static void startLauncher(Context mContext) {
        Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>Launcher will be launched.");
        // A HOME category intent with NEW_TASK so that it can start from any context. The copy
        // carries EXTRA_FROM_HOME_KEY set to true, and a null context makes the call do nothing.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        Intent mIntent = new Intent(intent);
        mIntent.putExtra(EXTRA_FROM_HOME_KEY, true);
        if (mContext != null) {
            mContext.startActivity(mIntent);
        }
    }

    /**
     * 注册绑定服务回调接口
     *
     * @param bc 回调
     */
    public static void registerBindCallback(BindCallback bc) {
        // Replaces any earlier callback; passing null stops further bind and unbind notifications.
        bindCallback = bc;
        Log.i(TAG, "register bind callback");
    }
}
