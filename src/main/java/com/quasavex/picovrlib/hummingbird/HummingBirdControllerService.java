/*
 * Connects an Android device to a BLE hand controller, turns its notifications into key, touch and
 * sensor data for a native library, and pushes firmware images to it over the air. Binder calls
 * and broadcasts post messages to a main-looper Handler, which calls connect, disconnect and
 * scanBleDevice. gattCallback moves connectionState, enables notifications after discovery and
 * finds the upgrade characteristics on a worker thread. Writes take two paths: values for the TX
 * characteristic go through writeQueue one at a time, paced by onCharacteristicWrite, while other
 * operations become bleRequest objects that a queue worker runs while QueueThread is true, with
 * callers spinning until a GATT callback clears operationBlocked or a count of 500 runs out. An
 * upgrade needs setBinPath to load the image first; then startUpgrade, beginUpgrade and
 * startProgramming run in that order, OtaWriteTask sends 20-byte blocks, and block-request
 * notifications from the device can move progress back.
 */
package com.quasavex.picovrlib.hummingbird;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import com.pvr.PvrManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Most fields are read and written from several threads with no single lock. Binder threads run
 * the stub, the Bluetooth stack delivers gattCallback off the main looper, and worker threads run
 * the request queue and the upgrade. Each lock below guards one structure only, and the static
 * fields are shared by every instance in the process.
 */
public class HummingBirdControllerService extends Service {

    public static final int CONNECTE_SUCCESS = 1;
    public static final int DISCONNECTE      = 2;
    public static final int CONNECTE_FAILED  = 3;
    public static final int NO_DEVICE        = 4;

    /**
     * Intent action and extra names. Receivers match actions by exact string, so a changed value
     * no longer reaches a listener registered for the old one. The extras each one carries are
     * noted where this class builds it.
     */
    public static final String EXTRA_STATUS                          =
        "com.quasavex.wing.ble.common.EXTRA_STATUS";
    public static final String EXTRA_DATA                            =
        "com.quasavex.wing.ble.common.EXTRA_DATA";
    public static final String EXTRA_UUID                            =
        "com.quasavex.wing.ble.common.EXTRA_UUID";
    public static final String EXTRA_ADDRESS                         =
        "com.quasavex.wing.ble.common.EXTRA_ADDRESS";
    public static final String EXTRA_ADDRESS_DEVICE                  =
        "com.quasavex.wing.ble.common.EXTRA_ADDRESS_DEVICE";
    public static final String ACTION_DATA_NOTIFY                    =
        "com.quasavex.wing.ble.common.ACTION_DATA_NOTIFY";
    public static final String ACTION_DATA_READ                      =
        "com.quasavex.wing.ble.common.ACTION_DATA_READ";
    public static final String ACTION_DATA_WRITE                     =
        "com.quasavex.wing.ble.common.ACTION_DATA_WRITE";
    public static final String ACTION_GATT_CONNECTED                 =
        "com.quasavex.wing.ble.common.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED              =
        "com.quasavex.wing.ble.common.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED       =
        "com.quasavex.wing.ble.common.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED_DEVICE =
        "com.quasavex.wing.ble.common.ACTION_GATT_SERVICES_DISCOVERED_DEVICE";
    public static final String ACION_BLE_OTA_FAILED                  =
        "com.quasavex.wing.ble.broadcast.ota.fail";
    public static final String ACION_BLE_STOP_FAILED                 =
        "com.quasavex.wing.ble.broadcast.stop.a2dp.fail";
    public static final String ACION_BLE_OTA_VERSIONORTYPE           =
        "com.quasavex.wing.ble.versionortype.same";
    public static final String ACION_BLE_OTA_SUCCESS                 =
        "com.quasavex.wing.ble.broadcast.ota.success";
    public static final String ACION_BLE_OTA_NOT_RESPONSE            =
        "com.quasavex.wing.ble.broadcast.ota.notresponse";
    public static final String ACION_BLE_OTA_LOW_BATTERY             =
        "com.quasavex.wing.ble.broadcast.ota.low.battery";
    public static final String ACION_BLE_OTA_UPGRADE_PROGRES         =
        "com.quasavex.wing.ble.broadcast.otaupgrade.progress";
    /**
     * Sent by broadcastDeviceInfo for each scan hit that passes the name and signal filters, with
     * DeviceName, DeviceMac and DeviceRssi extras.
     */
    public static final String ACION_BLE_DEVICE_INFO                 =
        "com.quasavex.wing.ble.lark2.broadcast.device.info";
    public static final String ACION_BLE_LARK2_OTA_FAILED            =
        "com.quasavex.wing.ble.updatefailed";
    public static final String ACION_LARK_BLE_DEVICE_VERSION         =
        "com.quasavex.wing.ble.broadcast.lark.ble.device.version";
    /**
     * Sent once per link-up from onConnectionStateChange, with the address in the
     * connected_device_mac extra.
     */
    public static final String ACTION_BLEPICO_CONNECTED              =
        "com.quasavex.wing.ble.picobroadcast.connected";
    /**
     * Sent through broadcastState, which adds the isDisconnectManually extra and then clears
     * disconnectManually.
     */
    public static final String ACTION_BLEPICO_DISCONNECTED           =
        "com.quasavex.wing.ble.picobroadcast.disconnected";
    /**
     * Sent when the ten-second MSG_BLE_DISCOVER_TIMEOUT posted by connect fires before the link
     * comes up.
     */
    public static final String ACTION_BLE_TIMEOUT                    =
        "com.quasavex.wing.bluetooth.ble.broadcast.timeout";
    /**
     * Received by deviceReadyReceiver, which connects to the DeviceMacAddr extra only while
     * disconnected and only after a start intent carried the app extra.
     */
    public static final String ACTION_BLE_DEVICEREADY                =
        "com.quasavex.picovrlib.ble.broadcast.deviceready";
    /**
     * Counterpart of ACTION_BLE_DEVICEREADY: same extra and same disconnected check, but it
     * connects only while appStarted is still false.
     */
    public static final String ACTION_BLE_WING_DEVICE                =
        "com.quasavex.picovrlib.ble.wing.device";
    /**
     * Broadcast at the end of the onCreate setup, with ServiceState set to 1.
     */
    public static final String ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED =
        "com.quasavex.hummingbird.service.picobroadcast.created";
    /**
     * Carries bleVersion and bleImageType as strings in hummingbirdVersion and hummingbirdType;
     * sent after command 0x08 reports them.
     */
    public static final String ACION_BLE_HUMMINGBIRD_VERSION_TYPE    =
        "com.quasavex.hummingbird.ble.device.version";
    /**
     * Its int extra state turns serviceSwitchEnabled off when it is 0; a missing extra counts as
     * 1, so it enables.
     */
    public static final String ACION_BLE_HUMMINGBIRD_SWICH_STATE     =
        "quasavex.intent.action.hummingbirdState";
    // Senders of the connect and switch broadcasts above must hold it (the manifest declares it)
    public static final String PERMISSION_CONTROLLER                 =
        "com.quasavex.hummingbird.permission.CONTROLLER";
    /**
     * Values for connectionState. gattCallback also stores BluetoothProfile.STATE_CONNECTED and
     * STATE_DISCONNECTED in the same field; those platform constants are 2 and 0, so comparisons
     * against these names still hold.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING   = 1;
    public static final int STATE_CONNECTED    = 2;
    /**
     * Values for scanState, which is kept apart from connectionState even though the numbers
     * overlap.
     */
    public static final int STATE_SCAN_STOPED  = 0;
    public static final int STATE_SCANING      = 1;
    /**
     * Used as a count, not as milliseconds. The blocking senders give up after 500 one-millisecond
     * waits, processRequestQueue gives up after 500 of its own steps, and waitIdle2 divides it by
     * 20 to get 25, which allows 24 sleeps.
     */
    public static final int GATT_TIMEOUT       =
        500;
    public static final int SERVICE_STARTED    = 0;
    public static final int SERVICE_READY      = 1;
    public static final int SERVICE_NOT_READY  = 0;

    /**
     * Message codes for the main-looper handler built in onCreate. Binder calls, gattCallback and
     * connect post these codes, so connection changes run on that one thread.
     */
    private static final int MSG_SCAN_DEVICE                = 113;
    private static final int MSG_BLE_PACKAGE_NUMBER         = 115;
    private static final int MSG_CONNECT_DEVICE             = 116;
    private static final int MSG_DISCONNECT_DEVICE          = 117;
    private static final int MSG_BLE_VERSION                = 119;
    private static final int MSG_BLE_TEST                   = 120;
    /**
     * Posted by connect with a ten-second delay and removed when the link comes up. If it still
     * fires, the handler tears the attempt down and broadcasts ACTION_BLE_TIMEOUT.
     */
    private static final int MSG_BLE_DISCOVER_TIMEOUT       = 1024;

    /**
     * Start of the current five-second window for the received-packet count; reset at service
     * discovery.
     */
    private static long     lastReportTime; // milliseconds
    /**
     * Set on every notification from the controller's notify characteristic, whether command or
     * data.
     */
    private static long     lastReceiveTime;// milliseconds
    /**
     * True when a client asked for the next disconnect. broadcastState reports it with the
     * disconnect broadcast and then clears it; a new link-up also clears it.
     */
    private static boolean                      disconnectManually;
    /**
     * Gates the binder's connect and scan calls. Set from the system property in onCreate and
     * onStartCommand, where a missing value or 1 enables, and from the switch-state broadcast.
     */
    private static boolean                      serviceSwitchEnabled;
    /**
     * Loop condition for every queue worker started from queueRunnable. Each link-up and each
     * beginUpgrade sets it true and starts a new worker, so several may run at once. Setting it
     * false stops all of them; this happens on disconnect, in onDestroy, and ten seconds after a
     * parameter write that did not time out.
     */
    public static          boolean QueueThread  = true;
    private static HummingBirdControllerService instance;
    /**
     * True only between a successful service discovery and the next disconnect, adapter-off or
     * discovery timeout.
     */
    public static boolean                     isBleConnected;
    /**
     * Set by the discovery worker when the upgrade service has exactly two characteristics: the
     * first becomes mCharIdentify for the image header, the second mCharBlock for 20-byte data
     * blocks. startUpgrade refuses to run while mCharBlock is null.
     */
    public static BluetoothGattCharacteristic mCharBlock;
    public static BluetoothGattCharacteristic mCharIdentify;
    /**
     * Set in onCreate and cleared in onDestroy; onStartCommand acts on its intent extras only
     * while it is set.
     */
    public static Context                     mContext;

    /**
     * Write characteristic of the controller's data service, found at discovery; doWrite sends
     * every writeQueue value to it.
     */
    private BluetoothGattCharacteristic              txCharacteristic;
    /**
     * Key states decoded by parseKeyEvent from byte 18 of each data packet and handed to
     * nativeLark2KeyEvent. keyBtnE ranges from 0 to 3; the others are 0 or 1.
     */
    private        int                keyBtnA, keyBtnApp, keyBtnB, keyBtnC,
        keyBtnD, keyBtnE;
    /**
     * Touch coordinates, each 9 bits wide (0 to 511), rebuilt by parseKeyEvent.
     */
    private        int                touchX,
        touchY;
    private        int    servicePid;
    /**
     * Requests waiting for a queue worker, guarded by requestLock. addRequestToQueue appends to
     * the end and processRequestQueue removes from the front.
     */
    private volatile LinkedList<bleRequest>      requestQueue;
    /**
     * Non-blocking writes sent but not yet acknowledged. The read and write callbacks remove the
     * entry whose characteristic is the same object as the one reported.
     */
    private volatile LinkedList<bleRequest>      pendingRequests;
    /**
     * IO service and its characteristics, recorded by the discovery worker; the second IO
     * characteristic becomes connParamCharacteristic.
     */
    private BluetoothGattService        ioService;
    private List<BluetoothGattCharacteristic>        oadCharacteristics;
    private List<BluetoothGattCharacteristic>        ioCharacteristics;
    List<BluetoothGattService>                gattServices;
    BluetoothGattService                oadService;
    public Timer     disconnectionTimer;
    private BluetoothManager bluetoothManager;
    private        BluetoothAdapter   bluetoothAdapter;
    /**
     * Name of the remote device recorded by connect, used in log output.
     */
    private        String deviceName;
    /**
     * Image slot reported by command 0x08, a or b; null after a disconnect. loadBinFile compares
     * the file's type with it to set versionMismatch.
     */
    private        String bleImageType;
    /**
     * Current GATT client, null when there is no link. close() nulls it, and
     * onConnectionStateChange ignores callbacks that arrive while it is null.
     */
    private        BluetoothGatt      bluetoothGatt;
    /**
     * Last values returned by the binder getters. They are refreshed from native code only while
     * connected. The key, sensor and angular velocity copies are cleared on disconnect, so those
     * getters fall back to their defaults.
     */
    private int[] hbKeyState;
    private float[] hbSensorState;
    private float[] angularVelocity;
    private float[] acceleration;
    /**
     * 64-byte calibration table allocated in initialize and filled in four 16-byte parts by
     * commands 0x03 to 0x06 before it is decoded.
     */
    private byte[] magCalibrationData;
    private Handler   handler;
    /**
     * Address last passed to connect; getConnectDeviceMac exposes it only while connected.
     */
    private        String connectedMac         =
        null;
    private        int    connectionState      =
        STATE_DISCONNECTED;
    private        int    scanState            =
        STATE_SCAN_STOPED;
    /**
     * Controller version from command 0x08 with the type bit removed; 0 after a disconnect.
     */
    private        int    bleVersion           =
        0;
    private        String bleDeviceType        =
        "unknown";
    private boolean   pendingFlag          =
        false;
    private boolean   readyFlag            =
        true;
    /**
     * Decoding mode for the calibration table: true after command 0x09 reports 1, false otherwise,
     * and reset at each discovery.
     */
    private boolean magModeFlag = false;
    private long   lastTimestamp      = 0;
    private int    counterF           = 0;
    private int    counterG           = 0;
    private int    packetCount        = 0;
    /**
     * Hex text of the last data packet; an identical next packet is dropped as a duplicate.
     */
    private String lastPacketHex      = "";
    private final int queueDepth =
        30;
    // Pending writes for the TX characteristic
    private Queue<byte[]>  writeQueue         = new ConcurrentLinkedQueue<>();
    /**
     * True while a writeQueue value is on the air. It is cleared by the write callback for the TX
     * characteristic, by a write that fails to start, and by clearWriteQueue.
     */
    private boolean        writeInProgress    = false;
    private int    counterM           = 0;
    private boolean setupDone         = false;
    /**
     * Set by a start intent with the app extra; it decides which of the two device-ready
     * broadcasts may trigger a connect.
     */
    private boolean appStarted        = false;
    private byte[] pendingBytes       = null;
    Runnable queueRunnable = null;
    private BluetoothDevice    connectedDevice = null;
    private volatile boolean otaExecuting = false;
    /**
     * Guards requestQueue, pendingRequests and currentRequest. processRequestQueue holds it for
     * the whole of a blocking send, so addRequestToQueue and pollRequestStatus wait until that
     * send ends.
     */
    private final    Lock                           requestLock          =
        new ReentrantLock();
    /**
     * Makes the timeout check in the blocking senders and the completion in onCharacteristicWrite
     * exclusive, so a late callback cannot act on a flag that a timeout has just cleared.
     */
    private final    Lock                           blockingLock         =
        new ReentrantLock();
    /**
     * Allows one GATT operation at a time. It is set when a blocking write or a block write
     * starts, and cleared by onOperationComplete from a callback or by a sender's timeout.
     * checkGatt refuses new operations while it is true.
     */
    private volatile boolean                        operationBlocked     =
        false;
    /**
     * GATT status from the last completing callback; the blocking senders return it after
     * operationBlocked drops.
     */
    private volatile int                            operationStatus      =
        0;
    /**
     * Set by beginUpgrade before setConnectionParameters. A timed-out parameter write or a
     * disconnect clears it, and beginUpgrade then does not program.
     */
    private boolean                         connParamsPending = false;
    /**
     * The blocking request a queue worker is running. pollRequestStatus clears it on done or
     * timeout, which lets processRequestQueue take the next request.
     */
    private          volatile bleRequest            currentRequest = null;
    /**
     * Together with lastBlockReq, tracks how often the device repeats the same block request;
     * three repeats trigger a rewind.
     */
    private long lastBlockAck = 0;
    private int repeatCount = 0;
    /**
     * Every characteristic of every discovered service, rebuilt at each discovery.
     */
    List<BluetoothGattCharacteristic> allCharacteristics =
        new ArrayList<BluetoothGattCharacteristic>();
    private BluetoothGattCharacteristic     connParamCharacteristic = null;
    private boolean                         isBekenOad              = false;
    /**
     * Header the device reports on the identify characteristic; bit 0 of the version selects the
     * type and the remaining bits are remoteVersion.
     */
    public ImageHeader mTargImgHdr         = new ImageHeader();
    /**
     * Header parsed from the loaded image; getFileVersion and getFileImageType report it, and
     * startProgramming sends it.
     */
    private ImageHeader fileImageHeader = new ImageHeader();
    private long remoteVersion = 0;
    /**
     * True from startProgramming until cancelUpgrade or onDestroy. OtaWriteTask loops on it, and
     * sendNextOtaBlock does nothing while it is false.
     */
    private boolean otaRunning = false;
    private boolean blockBusy = false;
    /**
     * Guards progress between OtaWriteTask, which holds it around each block, and the
     * block-request notifications that rewind it.
     */
    private final Lock               progressLock    = new ReentrantLock();
    private       BlockState         progress        = new BlockState();
    private long lastBlockReq = 0;
    /**
     * Clients registered through the binder; RemoteCallbackList drops entries whose process dies.
     */
    final RemoteCallbackList<IHBAIDLServiceCallback> callbacks = new RemoteCallbackList<>();
    private int otaStage = 0;
    /**
     * Holds the loaded image, so the largest image is 256 KiB; blocks are copied out of it 16
     * bytes at a time.
     */
    private final byte[] imageBuffer = new byte[256 * 1024];
    // Block packet: 2 bytes index, 16 bytes data, 2 bytes CRC
    private final byte[] blockBuffer = new byte[20];
    /**
     * Runs ProgressTimerTask once a second during programming; cancelUpgrade cancels both the
     * timer and the task.
     */
    private Timer progressTimer = null;
    private TimerTask progressTask = null;
    /**
     * True only when the device has reported a type and the loaded file's type differs;
     * beginUpgrade programs only then.
     */
    private boolean versionMismatch = false;
    /**
     * Last percentage broadcast, so each value is sent once.
     */
    private int lastProgress = 0;
    /**
     * Image location from setBinPath, and whether it names an asset or a file path.
     */
    private String binPath = null;
    private boolean binFromAssets = false;

    /**
     * Binder interface for clients. Its methods run on binder threads. The ones that change the
     * link post a message to handler instead of acting here, while the getters read fields
     * directly.
     */
    HummingBirdAIDLService.Stub binder                           =
        new HummingBirdAIDLService.Stub() {
            @Override
            public void connectHummingBird(String mac) throws RemoteException {
                // While the switch is off, connect requests are dropped without a reply.
                if (!serviceSwitchEnabled) {
                    return;
                }
                if (handler != null) {
                    Log.d("HummingBirdControllerService",
                          "connectBleDevice remote");
                    // The address travels in obj; handleMessage connects only if the address is
                    // new, or is the same address while disconnected.
                    Message msgConnect = handler.obtainMessage();
                    msgConnect.what = MSG_CONNECT_DEVICE;
                    msgConnect.obj = mac;
                    handler.sendMessage(msgConnect);
                }
            }

            @Override
            public void disconnectHummingBird() throws RemoteException {
                if (handler != null) {
                    Log.d("HummingBirdControllerService",
                          "disconnectBleDevice remote");
                    Message msgDisconnect = handler.obtainMessage();
                    msgDisconnect.what = MSG_DISCONNECT_DEVICE;
                    // The flag only matters if a disconnected callback will follow. With no
                    // adapter or GATT client, disconnect() returns early and no callback comes, so
                    // the flag is cleared to keep it from tagging a later, unrelated disconnect.
                    if (connectionState == STATE_CONNECTED) {
                        disconnectManually = true;
                    }
                    if (bluetoothAdapter == null || bluetoothGatt == null) {
                        disconnectManually = false;
                    }
                    handler.sendMessage(msgDisconnect);
                }
            }

            @Override
            public float[] getAcceleration() throws RemoteException {
                // Refreshes from the native library only while connected; otherwise returns the
                // last cached array, or zeros once nothing is cached.
                if (connectionState == STATE_CONNECTED) {
                    acceleration = GetAcceleration();
                }
                if (acceleration == null) {
                    acceleration = new float[] { 0.0f,
                                                 0.0f, 0.0f };
                }
                return acceleration;
            }

            @Override
            public float[] getAngularVelocity() throws RemoteException {
                if (connectionState == STATE_CONNECTED) {
                    angularVelocity = GetAngularVelocity();
                }
                if (angularVelocity == null) {
                    angularVelocity = new float[] { 0.0f,
                                                    0.0f, 0.0f };
                }
                return angularVelocity;
            }

            @Override
            public String getBLEImageType() throws RemoteException {
                return bleImageType;
            }

            @Override
            public long getBLEVersion() throws RemoteException {
                return bleVersion;
            }

            @Override
            public String getConnectDeviceMac() throws RemoteException {
                // Null unless connected, even though connectedMac may still hold the last address.
                if (connectionState != STATE_CONNECTED) {
                    return null;
                }
                return connectedMac;
            }

            @Override
            public int getConnectionState() throws RemoteException {
                return connectionState;
            }

            @Override
            public String getControllerVersion() throws RemoteException {
                return null;
            }

            @Override
            public int getDeviceType() throws RemoteException {
                return 0;
            }

            @Override
            public String getFileImageType() throws RemoteException {
                // no type before an image file is loaded
                return fileImageHeader.type == null ? null : fileImageHeader.type.toString();
            }

            @Override
            public long getFileVersion() throws RemoteException {
                // Drops bit 0, which is the image type: a header version of 21 reports version 10
                // (type b).
                return fileImageHeader.version >> 1;
            }

            @Override
            public int[] getHBKeyEvent() throws RemoteException {
                if (connectionState == STATE_CONNECTED) {
                    hbKeyState = GetHBKeyState();
                }
                // Eight zeros when nothing is cached, for example right after a disconnect.
                if (hbKeyState == null) {
                    hbKeyState = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
                }
                return hbKeyState;
            }

            @Override
            public float[] getHBSensorState() throws RemoteException {
                if (connectionState == STATE_CONNECTED) {
                    hbSensorState = GetHBSensorState();
                }
                if (hbSensorState == null) {
                    hbSensorState = new float[] { 1.0f, 0.0f,
                                                  0.0f, 0.0f };
                }
                return hbSensorState;
            }

            @Override
            public String getHBServiceVersion() throws RemoteException {
                return null;
            }

            @Override
            public int getHBServiceVersionCode() throws RemoteException {
                return 0;
            }

            @Override
            public int getHbHandness() throws RemoteException {
                // Reads the global setting named below, giving -1 when it is absent.
                return Settings.Global.getInt(getContentResolver(),
                                              "pvr_handness", -1);
            }

            @Override
            public String getHummingBird2SN() throws RemoteException {
                return null;
            }

            @Override
            public int getScanState() throws RemoteException {
                return scanState;
            }

            @Override
            public int getServicePID() throws RemoteException {
                Log.d("HummingBirdControllerService",
                      "getServicePID " + servicePid);
                return servicePid;
            }

            @Override
            public int getTemperature() throws RemoteException {

                return 0;
            }

            @Override
            public int getTriggerKeyEvent() throws RemoteException {
                return 0;
            }

            @Override
            public boolean isEnbleTrigger() throws RemoteException {
                return false;
            }

            @Override
            public void registerCallback(IHBAIDLServiceCallback callback) throws RemoteException {
                if (callback != null) {
                    callbacks.register(callback);
                }
            }

            @Override
            public void resetHBSensor() throws RemoteException {
                if (connectionState == STATE_CONNECTED) {
                    ResetHBSensor();
                }
            }

            @Override
            public void scanBleDevice(boolean enable) throws RemoteException {
                if (!serviceSwitchEnabled) {
                    return;
                }
                if (handler != null) {
                    Log.d("HummingBirdControllerService",
                          "scanBleDevice remote");
                    Message msgScan = handler.obtainMessage();
                    msgScan.what = MSG_SCAN_DEVICE;
                    // Boxed to Boolean here and unboxed in handleMessage.
                    msgScan.obj = enable;
                    handler.sendMessage(msgScan);
                }
            }

            @Override
            public void setBinPath(String filePath, boolean isAssets) throws RemoteException {
                // Loads the image synchronously on the binder thread, so fileImageHeader and
                // versionMismatch are updated before this call returns.
                binPath = filePath;
                binFromAssets = isAssets;
                loadBinFile(binPath, binFromAssets);
            }

            @Override
            public void setBootReconnect() throws RemoteException {

            }

            @Override
            public void setDisconnectManuallyFlag(boolean disconnectFlag) throws RemoteException {
                disconnectManually = disconnectFlag;
            }

            @Override
            public void setIsEnbleHomeKey(boolean isEnble) throws RemoteException {

            }

            @Override
            public void setPlatformAbility(int platform, int value) throws RemoteException {

            }

            @Override
            public void setPlatformType(int type) throws RemoteException {

            }

            @Override
            public void setcalibrationIsEnable(boolean flag) throws RemoteException {

            }

            @Override
            public boolean startUpgrade() throws RemoteException {
                // mCharBlock exists only after discovery found the two-characteristic upgrade
                // service. The upgrade itself starts ten seconds later from MSG_BLE_TEST, so true
                // means the upgrade is scheduled, not started.
                if (!otaRunning && mCharBlock != null) {
                    handler.sendEmptyMessageDelayed(MSG_BLE_TEST, 10000);
                } else {
                    Log.e("HummingBirdControllerService",
                          "OTA is running or mCharBlock is null");
                    return false;
                }
                return true;
            }

            @Override
            public boolean stopUpgrade() throws RemoteException {
                // Ends the block loop; a failure broadcast goes out only if a run was active and
                // incomplete.
                cancelUpgrade();
                return true;
            }

            @Override
            public void unregisterCallback(IHBAIDLServiceCallback callback) throws RemoteException {
                if (callback != null) {
                    callbacks.unregister(callback);
                }
            }
        };

    /**
     * GATT events for the current link. The platform delivers them off the main looper, so they
     * share fields with the handler and the worker threads.
     */
    private final BluetoothGattCallback gattCallback =
        new BluetoothGattCallback() {
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {

                // Notifications fall into three cases by characteristic: the upgrade identify
                // characteristic, the upgrade block characteristic, and the controller's notify
                // characteristic handled further down.
                byte[] data = characteristic.getValue();
                String charaId = characteristic.getUuid().toString();

                String identify =
                    mCharIdentify == null ? null : mCharIdentify.getUuid().toString();
                if (charaId.equals(identify)) {
                    // Bytes 0 and 1 form the version and bytes 2 and 3 the size. For version 19,
                    // bit 0 is 1, so the type is b and remoteVersion is 9.
                    mTargImgHdr.version = Conversion.buildUint16(data[1], data[0]);
                    mTargImgHdr.type = ((mTargImgHdr.version & 0x1) == 1) ? 'b' : 'a';
                    mTargImgHdr.size = Conversion.buildUint16(data[3], data[2]);
                    remoteVersion = (mTargImgHdr.version) >> 1;
                } else if (mCharBlock != null && charaId.equals(mCharBlock.getUuid().toString())) {
                    // The block index the device asks for next, built from bytes 0 and 1.
                    long blockReq = Conversion.buildUint16(data[1], data[0]);

                    Log.e("HummingBirdControllerService",
                          "get back data blockReq: " + blockReq + ", nBlocks:" + progress.blockCount);

                    // A request for index blockCount means every block was taken, so the run ends;
                    // cancelUpgrade sends its failure broadcast only if blockIndex has not also
                    // reached blockCount.
                    if (progress.blockCount == blockReq && otaRunning) {
                        Log.e("HummingBirdControllerService",
                              "nBlock " + progress.blockCount + " iBlock " + progress.blockIndex + "ready to stop OTA");
                        cancelUpgrade();
                    } else {
                        progressLock.lock();
                        // Counts repeats of the same index. On the third repeat, lastBlockAck
                        // drops to one below the request, which makes the rewind condition below
                        // true.
                        if (blockReq == lastBlockReq) {
                            repeatCount++;
                            if (repeatCount >= 3) {
                                lastBlockAck = blockReq - 1;
                            }
                        } else {
                            lastBlockReq = blockReq;
                            repeatCount = 0;
                        }
                        progressLock.unlock();

                        // The device keeps asking for the same block: rewind to it
                        if ((repeatCount >= 3 && blockReq > lastBlockAck) ||
                            ((progress.blockCount - blockReq) < 3 && repeatCount >= 1)) {

                            progressLock.lock();
                            // Rewinds to one block before the requested one and keeps byteOffset
                            // at blockIndex times 16. A request for 40 sets index 39 and offset
                            // 624; a request for 0 sets both to 0. Near the end, with blockCount
                            // 250, a single repeat of request 248 is enough.
                            if (blockReq != 0) {
                                progress.blockIndex = (blockReq - 1);
                                progress.byteOffset = ((progress.blockIndex) * 16);
                            } else {
                                progress.blockIndex = blockReq;
                                progress.byteOffset = blockReq * 16;
                            }
                            lastBlockAck = blockReq;
                            repeatCount = 0;

                            progressLock.unlock();
                        }
                    }

                }
                // Controller notify characteristic: every packet updates lastReceiveTime, then
                // command packets and data packets take separate paths.
                if (characteristic.getUuid().equals(GattInfo.HB_NOTIFY_CHARACTERISTIC)) {
                    lastReceiveTime = System.currentTimeMillis();
                    byte[] rawReceivePacket =
                        characteristic.getValue();
                    // Command packets start with byte 168 and are dispatched on byte 2. Byte 1
                    // minus 2 is the declared payload length, and the payload starts at byte 3.
                    if (rawReceivePacket.length >= 3 && 168 ==
                        (rawReceivePacket[0] & 0xFF)) {
                        Log.d("HummingBirdControllerService",
                              "received commands from HB");
                        switch (rawReceivePacket[2]) {
                            case 0x02:

                                // The declared length is clamped to what the packet holds: byte 1
                                // of 18 on a 20-byte packet gives min(16, 17) = 16 bytes.
                                int len =
                                    payloadLength(rawReceivePacket,
                                                  rawReceivePacket[1] - 2,
                                                  rawReceivePacket.length);
                                byte[] gyroBysData = new byte[len];
                                for (int i = 0; i < len; i++) {
                                    gyroBysData[i] = rawReceivePacket[i + 3];
                                }

                                StringBuilder sb =
                                    new StringBuilder("");
                                for (int i = 0;
                                     i < rawReceivePacket.length; i++) {
                                    String hex =
                                        Integer.toHexString(rawReceivePacket[i] &
                                                            0xFF);
                                    if (hex.length() < 2) {
                                        sb.append(0);
                                    }
                                    sb.append(hex);
                                }
                                Log.d("HummingBirdControllerService",
                                      "" + sb.toString());
                                // An empty payload, or a first byte of 0xFF, carries no
                                // coefficients, so nothing is decoded.
                                if (len == 0 || gyroBysData[0] == -1) {
                                    Log.d("HummingBirdControllerService", "");
                                } else {
                                    DecodeGyroCoefficient(gyroBysData);
                                }
                                break;
                            case 0x03:
                                int len1 =
                                    rawReceivePacket[1];
                                // Commands 0x03 to 0x06 fill the table at offsets 0, 16, 32 and
                                // 48. The capacity argument stops a long declared length from
                                // writing past the 64th byte.
                                int count1 = payloadLength(rawReceivePacket, len1 - 2,
                                                           magCalibrationData.length);
                                for (int i = 0; i < count1; i++) {
                                    magCalibrationData[i] =
                                        rawReceivePacket[i + 3];
                                }
                                StringBuilder sb1 =
                                    new StringBuilder("");
                                for (int i = 0;
                                     i < rawReceivePacket.length; i++) {
                                    String hex =
                                        Integer.toHexString(rawReceivePacket[i] &
                                                            0xFF);
                                    if (hex.length() < 2) {
                                        sb1.append(0);
                                    }
                                    sb1.append(hex);
                                }
                                Log.d("HummingBirdControllerService",
                                      "" + sb1.toString());
                                break;
                            case 0x04:
                                int len2 =
                                    rawReceivePacket[1];
                                int count2 = payloadLength(rawReceivePacket, len2 - 2,
                                                           magCalibrationData.length - 16);
                                for (int i = 0; i < count2; i++) {
                                    magCalibrationData[16 +
                                                       i] =
                                        rawReceivePacket[i + 3];
                                }
                                StringBuilder sb2 =
                                    new StringBuilder("");
                                for (int i = 0;
                                     i < rawReceivePacket.length; i++) {
                                    String hex =
                                        Integer.toHexString(rawReceivePacket[i] &
                                                            0xFF);
                                    if (hex.length() < 2) {
                                        sb2.append(0);
                                    }
                                    sb2.append(hex);
                                }
                                Log.d("HummingBirdControllerService",
                                      "" + sb2.toString());
                                break;
                            case 0x05:
                                int len3 =
                                    rawReceivePacket[1];
                                int count3 = payloadLength(rawReceivePacket, len3 - 2,
                                                           magCalibrationData.length - 32);
                                for (int i = 0; i < count3; i++) {
                                    magCalibrationData[32 +
                                                       i] =
                                        rawReceivePacket[i + 3];
                                }
                                StringBuilder sb3 =
                                    new StringBuilder("");
                                for (int i = 0;
                                     i < rawReceivePacket.length; i++) {
                                    String hex =
                                        Integer.toHexString(rawReceivePacket[i] &
                                                            0xFF);
                                    if (hex.length() < 2) {
                                        sb3.append(0);
                                    }
                                    sb3.append(hex);
                                }
                                Log.d("HummingBirdControllerService",
                                      "" + sb3.toString());
                                break;
                            case 0x06:
                                int len4 =
                                    rawReceivePacket[1];
                                int count4 = payloadLength(rawReceivePacket, len4 - 2,
                                                           magCalibrationData.length - 48);
                                for (int i = 0; i < count4; i++) {
                                    magCalibrationData[48 +
                                                       i] =
                                        rawReceivePacket[i + 3];
                                }

                                StringBuilder sb4 =
                                    new StringBuilder("");
                                for (int i = 0;
                                     i < magCalibrationData.length; i++) {
                                    String hex =
                                        Integer.toHexString(magCalibrationData[i] &
                                                            0xFF);
                                    if (hex.length() < 2) {
                                        sb4.append(0);
                                    }
                                    sb4.append(hex);
                                }
                                Log.d("HummingBirdControllerService",
                                      "" + sb4.toString());
                                // The table is decoded only when the last part arrives, using the
                                // mode from command 0x09; a first byte of 0xFF marks an empty
                                // table.
                                if (magCalibrationData[0] == -1) {
                                    Log.d("", "");
                                } else {

                                    if (magModeFlag) {
                                        DecodeMagCalibrationCoefficient(magCalibrationData,
                                                                        1);
                                    } else {
                                        DecodeMagCalibrationCoefficient(magCalibrationData,
                                                                        0);
                                    }

                                }
                                break;
                            case 0x08:
                                // Short packets are skipped so that bytes 3 and 4 can be read.
                                if (rawReceivePacket.length < 5) {
                                    break;
                                }
                                int bleflagType1 =
                                    rawReceivePacket[3] & 0xFF;
                                int bleflagType2 =
                                    rawReceivePacket[4] & 0xFF;
                                // Byte 3 is the low half and byte 4 the high half; bit 0 picks the
                                // type. Bytes 21 and 0 give 21, which is version 10 and odd, so
                                // type b.
                                int     bleflagType = bleflagType1 + bleflagType2 * 256;
                                bleVersion = bleflagType / 2;
                                boolean bletype     = bleflagType % 2 == 0;
                                bleImageType = bletype ? "a" : "b";
                                // The handler broadcasts the version from the main looper.
                                if (handler != null) {
                                    handler.sendEmptyMessage(MSG_BLE_VERSION);
                                    Log.d("HummingBirdControllerService",
                                          "mHummingBirdVersion = " +
                                          bleVersion + ",mHummingBirdType = " +
                                          bleImageType);
                                }
                                break;
                            case 0x09:
                                if (rawReceivePacket.length < 4) {
                                    break;
                                }
                                // Byte 3 equal to 1 selects calibration mode 1; any other value
                                // selects mode 0.
                                int bleflag =
                                    rawReceivePacket[3] & 0xFF;
                                if (bleflag == 1) {

                                    magModeFlag = true;
                                } else {
                                    magModeFlag = false;
                                }
                                Log.d("", "flagData = " + bleflag);
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Data packets: the hex text of the whole packet is compared with the
                        // previous packet's, so an exact repeat is not processed twice.
                        StringBuilder sb =
                            new StringBuilder("");
                        for (int i = 0; i < rawReceivePacket.length; i++) {
                            String hex =
                                Integer.toHexString(rawReceivePacket[i] &
                                                    0xFF);
                            if (hex.length() < 2) {
                                sb.append(0);
                            }
                            sb.append(hex);
                        }

                        if (lastPacketHex != null &&
                            sb.toString().equalsIgnoreCase(lastPacketHex)) {
                            Log.e("HummingBirdControllerService",
                                  "data duplicate!");
                        } else {
                            lastPacketHex = sb.toString();
                            // Only 20-byte packets carry the key, touch and sensor layout; any
                            // other length is logged and dropped.
                            if (rawReceivePacket != null &&
                                rawReceivePacket.length == 20) {
                                byte packsum =
                                    rawReceivePacket[rawReceivePacket.length -
                                                     1];
                                byte sum =
                                    crc8_xCal(rawReceivePacket,
                                              rawReceivePacket.length -
                                              1);
                                // Runs first so that the key and touch fields passed to
                                // nativeLark2KeyEvent below belong to this packet.
                                parseKeyEvent(rawReceivePacket);

                                packetCount++;
                                // Report the received packet count every 5 seconds
                                if (lastReceiveTime - lastReportTime > 5000) {
                                    lastReportTime = lastReceiveTime;
                                    Log.d("", "5s receive " +
                                          "package number : " +
                                          packetCount);
                                    // The number of packets seen in the window goes to the handler
                                    // in arg1, and counting restarts. With 60 packets since the
                                    // last report, arg1 is 60.
                                    Message msg =
                                        handler.obtainMessage();
                                    msg.what =
                                        MSG_BLE_PACKAGE_NUMBER;
                                    msg.arg1 = packetCount;
                                    handler.sendMessage(msg);
                                    packetCount = 0;
                                }
                                // The native side receives the raw 20 bytes for sensor data and
                                // the decoded fields for keys and touch.
                                nativeSensorEvent(characteristic.getValue());
                                nativeLark2KeyEvent(touchX, touchY,
                                                    keyBtnA, keyBtnApp, keyBtnB, keyBtnC,
                                                    keyBtnD, keyBtnE);
                            } else {
                                Log.e("HummingBirdControllerService",
                                      "data missed!");
                            }
                        }
                    }

                }
            }

            // Completes a waiting blocking read, then resolves any pending non-blocking request
            // for the same characteristic object.
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic
                                                 characteristic, int status) {
                Log.d("HummingBirdControllerService",
                      "onCharacteristicRead");
                if (operationBlocked) {
                    onOperationComplete(status);
                }
                int i;
                // Only the first matching entry is removed, so several entries for one
                // characteristic need one callback each.
                if (pendingRequests.size() > 0) {
                    requestLock.lock();
                    for (i = 0; i < pendingRequests.size(); i++) {
                        bleRequest request = pendingRequests.get(i);
                        if (request.characteristic == characteristic) {
                            request.status =
                                bleRequestStatus.done;
                            pendingRequests.remove(i);
                            break;
                        }
                    }
                    requestLock.unlock();
                }
                byte[] dataByte = characteristic.getValue();
                String strUUID =
                    characteristic.getUuid().toString();

                for (i = 0;
                     i < allCharacteristics.size(); i++) {

                    BluetoothGattCharacteristic bgc = allCharacteristics.get(i);
                    String uuid = bgc.getUuid().toString();
                    if (uuid.equals(strUUID)) {
                        break;
                    }
                }

            }

            // TX writes chain here: the callback for the TX characteristic clears writeInProgress
            // and starts the next queued value, so writeQueue drains one write per callback.
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic
                                                  characteristic, int status) {
                Log.d("HummingBirdControllerService",
                      "onCharacteristicWrite");
                if (characteristic.getUuid().equals(GattInfo.HB_WRITE_CHARACTERISTIC)) {
                    writeInProgress = false;
                    writeNextQueued();
                }
                // Held so that a sender's timeout cannot run between the check and
                // onOperationComplete.
                blockingLock.lock();
                if (operationBlocked) {

                    Log.d("HummingBirdControllerService",
                          "get back data blockReq unlock");
                    onOperationComplete(status);
                }
                blockingLock.unlock();

                int i;
                if (pendingRequests.size() > 0) {
                    requestLock.lock();
                    for (i = 0; i < pendingRequests.size(); i++) {
                        bleRequest request = pendingRequests.get(i);
                        if (request.characteristic == characteristic) {
                            request.status =
                                bleRequestStatus.done;
                            pendingRequests.remove(i);
                            break;
                        }
                    }
                    requestLock.unlock();
                }

                byte[] dataByte = characteristic.getValue();
                String strUUID =
                    characteristic.getUuid().toString();

                for (i = 0;
                     i < allCharacteristics.size(); i++) {

                    BluetoothGattCharacteristic bgc = allCharacteristics.get(i);
                    String uuid = bgc.getUuid().toString();
                    if (uuid.equals(strUUID)) {

                        break;
                    }
                }
                // A failed status still completes the operation; the blocking sender returns this
                // status through operationStatus.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.e("HummingBirdControllerService",
                          "GATT error: status=" + status);
                }
            }

            // Drives connectionState. Link-up starts a queue worker and service discovery;
            // link-down stops the workers, ends an upgrade, clears cached data and closes the GATT
            // client.
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt,
                                                final int status, int newState) {
                Log.d("HummingBirdControllerService",
                      "onConnectionStateChange");
                // After close() nulls bluetoothGatt, late callbacks from the old client are
                // ignored here.
                if (bluetoothGatt == null) {
                    return;
                }
                String address = gatt.getDevice().getAddress();

                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    try {
                        // Each link-up starts one more worker; QueueThread is set first so that
                        // the worker's loop runs.
                        QueueThread = true;
                        new Thread(queueRunnable).start();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    try {
                        Log.e("HummingBirdControllerService","disconnect ooooooo");
                        // Stops every queue worker and ends an upgrade in progress, sending the
                        // failure broadcast if blocks were still due.
                        QueueThread = false;
                        connParamsPending = false;
                        cancelUpgrade();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                // Queued TX values belong to the old link, so they are dropped on either
                // transition.
                clearWriteQueue();
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i("HummingBirdControllerService",
                          "Connected to GATT server. " + "states = " +
                          status);
                    Log.d("HummingBirdControllerService",
                          "connect to " + deviceName + " " +
                          connectedMac);
                    // Only the first connected callback acts: it cancels the ten-second timeout,
                    // reports the address, stops scanning and starts discovery.
                    if (connectionState !=
                        BluetoothProfile.STATE_CONNECTED) {
                        connectionState = BluetoothProfile.STATE_CONNECTED;
                        disconnectManually = false;
                        handler.removeMessages(MSG_BLE_DISCOVER_TIMEOUT);
                        sendMacBroadcast(ACTION_BLEPICO_CONNECTED,
                                         connectedMac);
                        scanBleDevice(false);
                        bluetoothGatt.discoverServices();
                    }
                    LarkStatus.connectStatus =
                        BluetoothProfile.STATE_CONNECTED;
                    updateLarkStatus("larkStatus",
                                     BluetoothProfile.STATE_CONNECTED);
                } else if (newState ==
                           BluetoothProfile.STATE_DISCONNECTED) {
                    Log.i("HummingBirdControllerService",
                          "Disconnected from GATT server. " + "status = " +
                          status);
                    // Releases every key and zeroes touch in the native state before the link
                    // state changes.
                    nativeLark2KeyEvent(0, 0, 0, 0, 0, 0, 0, 0);
                    // Only the first disconnected callback resets state. close() runs here, so
                    // bluetoothGatt is null afterwards and later callbacks stop at the null check
                    // above.
                    if (connectionState !=
                        BluetoothProfile.STATE_DISCONNECTED) {
                        connectionState = BluetoothProfile.STATE_DISCONNECTED;
                        isBleConnected = false;
                        broadcastState(ACTION_BLEPICO_DISCONNECTED);
                        if (handler != null) {
                            handler.sendEmptyMessage(MSG_DISCONNECT_DEVICE);
                        }
                        bleVersion = 0;
                        bleImageType = null;
                        hbSensorState = null;
                        angularVelocity = null;
                        hbKeyState = null;
                        close();
                    }
                    LarkStatus.connectStatus =
                        BluetoothProfile.STATE_DISCONNECTED;
                    updateLarkStatus("larkStatus",
                                     BluetoothProfile.STATE_DISCONNECTED);
                }
            }

            // Completes a blocking notification setting. The direct descriptor write made at
            // discovery completes nothing unless a blocking operation happens to be in flight.
            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

                Log.d("HummingBirdControllerService",
                      "onDescriptorWrite");

                if (operationBlocked) {
                    onOperationComplete(status);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt,
                                             int status) {
                Log.d("HummingBirdControllerService",
                      "onServicesDiscovered");
                if (status == BluetoothGatt.GATT_SUCCESS) {

                    if (bluetoothGatt == null) {
                        return;
                    }
                    if (bluetoothGatt.getServices() == null) {
                        return;
                    }

                    // The controller counts as connected only once discovery succeeds, not at
                    // link-up.
                    isBleConnected = true;
                    UUID serviceUuid =
                        GattInfo.HB_DATA_SERVICE;
                    BluetoothGattService service =
                        bluetoothGatt.getService(serviceUuid);

                    if (service != null) {
                        // The first five-second packet report window starts here.
                        lastReportTime = System.currentTimeMillis();
                        BluetoothGattCharacteristic rxcharacteristic =
                            service.getCharacteristic(GattInfo.HB_NOTIFY_CHARACTERISTIC);
                        if (rxcharacteristic != null) {
                            BluetoothGattDescriptor rxDescriptor = rxcharacteristic.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
                            // Notification is turned on locally, and on the device by writing the
                            // client configuration descriptor directly, outside the request queue.
                            bluetoothGatt.setCharacteristicNotification(rxcharacteristic, true);
                            if (rxDescriptor != null) {
                                rxDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                bluetoothGatt.writeDescriptor(rxDescriptor);
                                Log.w("HummingBirdControllerService",
                                      "rxCharacteristic != null");
                            }
                        }

                        txCharacteristic =
                            service.getCharacteristic(GattInfo.HB_WRITE_CHARACTERISTIC);
                        if (txCharacteristic != null) {
                            Log.w("HummingBirdControllerService",
                                  "txCharacteristic != null");

                            // The mode returns to 0 for each new link. Eight empty values are
                            // queued at 100 ms steps; enqueueWrite keeps them in order and sends
                            // each one after the previous write callback.
                            magModeFlag = false;
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    byte[] databyte = new byte[] {};
                                    enqueueWrite(databyte);
                                }
                            }, 100);
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    byte[] databyte =
                                        new byte[] {};
                                    enqueueWrite(databyte);
                                }
                            }, 200);
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    byte[] databyte =
                                        new byte[] {};
                                    enqueueWrite(databyte);
                                }
                            }, 300);
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    byte[] databyte =
                                        new byte[] {};
                                    enqueueWrite(databyte);
                                }
                            }, 400);
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    byte[] databyte =
                                        new byte[] {};
                                    enqueueWrite(databyte);
                                }
                            }, 500);
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    byte[] databyte =
                                        new byte[] {};
                                    enqueueWrite(databyte);
                                }
                            }, 600);
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    byte[] databyte =
                                        new byte[] {};
                                    enqueueWrite(databyte);
                                }
                            }, 700);
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    byte[] databyte =
                                        new byte[] {};
                                    enqueueWrite(databyte);
                                }
                            }, 800);
                        }
                    }
                } else {
                    isBleConnected = false;
                    Log.w("HummingBirdControllerService",
                          "onServicesDiscovered received: " + status);
                }
                // Rebuilt from scratch on each discovery; after a failed discovery it stays empty.
                allCharacteristics.clear();
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    connectedDevice = gatt.getDevice();
                    gattServices = getSupportedGattServices();
                    List<BluetoothGattCharacteristic> gattCharacteristics;
                    if (gattServices.size() > 0) {
                        for (int i = 0; i < gattServices.size(); i++) {
                            gattCharacteristics =
                                gattServices.get(i).getCharacteristics();
                            if (gattCharacteristics.size() > 0) {
                                for (int j = 0;
                                     j < gattCharacteristics.size(); j++) {
                                    allCharacteristics.add(gattCharacteristics.get(j));
                                }
                            }
                        }
                    }
                    Log.e("DeviceActivity",
                          "Total characteristics " +
                          allCharacteristics.size());
                    // Runs on its own thread because setCharacteristicNotification blocks until a
                    // queue worker completes the request.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (BluetoothGattService gattService : gattServices) {
                                gattService.getCharacteristics().size();
                            }
                            for (int i = 0; i < gattServices.size(); i++) {
                                BluetoothGattService service =
                                    gattServices.get(i);
                                // A service with no characteristics ends the whole scan, so later
                                // services are not examined.
                                if (service.getCharacteristics().size() == 0) {
                                    Log.e("DeviceActivity", "No characteristics found for this service !!!");
                                    return;
                                }
                                Log.e("HummingBirdControllerService",
                                      "Configuring service with uuid : " +
                                      service.getUuid().toString());
                                if (DeviceInformationServiceProfile.isCorrectService(service)) {
                                    Log.e("HummingBirdControllerService",
                                          "Found Device Information Service");
                                }
                                // The IO service must come earlier in the list than the upgrade
                                // service and have at least two characteristics, because the
                                // upgrade branch reads its second characteristic.
                                if (service.getUuid().toString().compareTo(GattInfo.IO_SERVICE.toString()) ==
                                    0) {
                                    ioService = service;
                                    ioCharacteristics =
                                        ioService.getCharacteristics();
                                }
                                if (TIOADProfile.isCorrectService(service)) {
                                    oadService = service;
                                    oadCharacteristics =
                                        oadService.getCharacteristics();
                                    // Only a two-characteristic upgrade service sets mCharIdentify
                                    // and mCharBlock; any other layout leaves them as they were.
                                    isBekenOad =
                                        (oadCharacteristics).size() == 2;
                                    if (isBekenOad) {
                                        mCharIdentify =
                                            oadCharacteristics.get(0);
                                        mCharBlock =
                                            oadCharacteristics.get(1);
                                        connParamCharacteristic =
                                            ioCharacteristics.get(1);
                                        setCharacteristicNotification(mCharBlock,
                                                                      true);
                                        // Blocks are sent without write responses;
                                        // sendNextOtaBlock paces itself on the write callback
                                        // through waitIdle2, and the device's block-request
                                        // notifications correct its position.
                                        mCharBlock.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                    }
                                    Log.e("HummingBirdControllerService",
                                          "Found Beken OAD Service");
                                }
                            }
                        }
                    }).start();

                } else {
                    Log.e("HummingBirdControllerService",
                          "Service discovery failed");
                }
            }
        };

    /**
     * Scan results from API 21 on. A device is broadcast only if its name contains either marker
     * string (upper-cased with Locale.US, so case does not matter) and its signal is above -65
     * dBm.
     */
    private ScanCallback scanCallback =
        new ScanCallback() {
            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                Log.e("HummingBirdControllerService", "Scan Failed!!");
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    BluetoothDevice currentDevice = result.getDevice();
                    boolean         isPicoDevice  =
                        (currentDevice.getName() != null &&
                         ((currentDevice.getName().toUpperCase(Locale.US).contains("MOTION CONTROLLER")) || currentDevice.getName().toUpperCase(Locale.US).contains("PICO CONTROLLER")));
                    if (isPicoDevice) {
                        Log.d("HummingBirdControllerService", "new deviceName = " + currentDevice.getName() + ", mac = " + currentDevice.getAddress() + ", rssi = " + result.getRssi());
                        if (result.getRssi() > -65) {
                            broadcastDeviceInfo(currentDevice.getName(),
                                                currentDevice.getAddress(), result.getRssi());
                        }
                    }
                }
            }
        };

    /**
     * Pre-API-21 scan path with the same name and -65 dBm filters. On newer releases scanBleDevice
     * uses scanCallback, and this callback ignores results.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback =
        new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(BluetoothDevice device, int rssi,
                                 byte[] scanRecord) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (device.getName() != null &&
                        ((device.getName().toUpperCase(Locale.US).contains("MOTION CONTROLLER")) || device.getName().toUpperCase(Locale.US).contains("PICO CONTROLLER"))) {
                        Log.d("HummingBirdControllerService",
                              "deviceName = " +
                              device.getName() + ", mac = " +
                              device.getAddress() + ", rssi = " + rssi);
                        if (rssi > -65) {
                            broadcastDeviceInfo(device.getName(),
                                                device.getAddress(),
                                                rssi);
                        }
                    }
                }
            }
        };

    /**
     * When the adapter turns off, resets state the same way as a disconnected callback: marks
     * disconnected, broadcasts, posts MSG_DISCONNECT_DEVICE, clears version data and closes the
     * GATT client.
     */
    private BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state =
                    intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        if (connectionState != STATE_DISCONNECTED) {
                            connectionState = STATE_DISCONNECTED;
                            isBleConnected = false;
                            broadcastState(ACTION_BLEPICO_DISCONNECTED);
                            if (handler != null) {
                                handler
                                    .sendEmptyMessage(MSG_DISCONNECT_DEVICE);
                            }
                            bleVersion = 0;
                            bleImageType = null;
                            close();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Handles the three actions registered in onCreate. A connect broadcast is ignored unless the
     * service is disconnected and the address extra is present.
     */
    private BroadcastReceiver deviceReadyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals(ACTION_BLE_DEVICEREADY)) {
                    if (connectionState != STATE_DISCONNECTED) {
                        return;
                    }
                    if (intent == null) {
                        return;
                    }
                    String deviceMacAddr = intent.getStringExtra("DeviceMacAddr");
                    Log.d("HummingBirdControllerService",
                          "DeviceMacAddr = " + deviceMacAddr);
                    if (deviceMacAddr == null) {
                        return;
                    }
                    // A device-ready broadcast connects only after the app extra arrived, while
                    // the wing broadcast below uses the opposite rule, so only one of the two
                    // actions is accepted at any time.
                    if (!appStarted) {
                        return;
                    }
                    connect(deviceMacAddr);
                } else if (intent.getAction().equals(ACTION_BLE_WING_DEVICE)) {
                    if (connectionState != STATE_DISCONNECTED) {
                        return;
                    }
                    if (intent == null) {
                        return;
                    }
                    String deviceMacAddr = intent.getStringExtra("DeviceMacAddr");

                    Log.d("HummingBirdControllerService",
                          "DeviceMacAddr = " + deviceMacAddr);
                    if (deviceMacAddr == null) {
                        return;
                    }
                    if (appStarted) {
                        return;
                    }
                    connect(deviceMacAddr);
                } else if (intent.getAction().equals(ACION_BLE_HUMMINGBIRD_SWICH_STATE)) {
                    int swichStateBroadcast = intent.getIntExtra("state", 1);
                    Log.d("HummingBirdControllerService",
                          "swichStateBroadcast = " +
                          swichStateBroadcast);
                    // Any state other than 0 enables the switch.
                    serviceSwitchEnabled =
                        (swichStateBroadcast != 0);
                }
            }
        }
    };

    static {
        // Loads the native library when the class is first used; if it cannot be loaded, the class
        // fails to initialize.
        Log.d("HummingBirdControllerService", "LoadLibrary");
        System.loadLibrary("HummingBird");
    }

    /**
     * Native decoding and state: the Java side feeds in raw coefficient and sensor bytes and
     * decoded key fields, and reads back arrays for the binder getters.
     */
    public static native void DecodeGyroCoefficient(byte[] bytes);

    public static native void DecodeMagCalibrationCoefficient(byte[] bytes, int modeFlag);

    public static native float[] GetAcceleration();

    public static native float[] GetAngularVelocity();

    public static native int[] GetHBKeyState();

    public static native float[] GetHBSensorState();

    public static native void ResetHBSensor();

    public static native void nativeLark2KeyEvent(int touchX, int touchY, int keyBtnA, int keyBtnApp, int keyBtnB, int keyBtnC, int keyBtnD, int keyBtnE);

    public static native void nativeSensorEvent(byte[] data);

    /**
     * CRC-16 with start value 0xFFFF and the reflected polynomial 0xA001, computed one bit at a
     * time. Over the 18 bytes of a block, it gives the value stored low byte first in bytes 18 and
     * 19.
     */
    private int crc16(byte[] buf, int len) {
        int crc = 0xffff;
        int[] c_crc16_table =
            { 0x0000, 0xa001 };
        for (int pos = 0; pos < len; pos++) {
            // The byte is sign-extended, but the eight steps read only its low eight bits, so the
            // result matches an unsigned byte.
            int v = buf[pos];
            for (int i = 0; i < 8; i++) {
                // Table index 1 applies the polynomial when the low bit of crc XOR data is set;
                // index 0 only shifts.
                crc = c_crc16_table[(crc ^ v) & 0x1] ^ (crc >> 1);
                v >>= 1;
            }
        }
        return crc;
    }

    // Number of payload bytes (starting at index 3) that fit both the packet and the target
    private int payloadLength(byte[] packet, int declaredLen, int capacity) {
        // Examples: declared 16 on a 20-byte packet gives 16; declared 30 with capacity 16 gives
        // 16; a negative declared length gives 0.
        int len = Math.min(declaredLen, packet.length - 3);
        len = Math.min(len, capacity);
        return Math.max(len, 0);
    }

    /**
     * Callers poll this until it returns done or timeout. Only the request that is currentRequest
     * gets its real status; a request still queued gets no_such_request after a 1 ms sleep. A
     * request left failed or processing is turned into timeout by processRequestQueue once
     * curTimeout passes 500, which ends the caller's loop.
     */
    private bleRequestStatus pollRequestStatus(bleRequest request) {
        bleRequestStatus status;
        requestLock.lock();
        if (request == currentRequest) {
            status = currentRequest.status;
            if (status == bleRequestStatus.done) {
                currentRequest = null;
            }
            if (status == bleRequestStatus.timeout) {
                currentRequest = null;
            }
            requestLock.unlock();
            return status;
        } else {
            requestLock.unlock();
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return bleRequestStatus.no_such_request;
        }
    }

    /**
     * The status is stored before the volatile flag drops, so a sender that sees operationBlocked
     * false also sees this status.
     */
    private void onOperationComplete(int status) {
        operationStatus = status;
        operationBlocked = false;
    }

    private void sendMacBroadcast(String action, String mac) {
        Intent intent = new Intent(action);
        intent.putExtra("connected_device_mac", mac);
        sendBroadcast(intent);
    }

    private void broadcastDeviceInfo(String name, String mac, int rssi) {
        Intent intent = new Intent(ACION_BLE_DEVICE_INFO);
        intent.putExtra("DeviceName", name);
        intent.putExtra("DeviceMac", mac);
        intent.putExtra("DeviceRssi", rssi);
        sendBroadcast(intent);
    }

    /**
     * Byte 18 holds the keys and the ninth bit of touch Y, most significant bit first as
     * getBooleanArray orders it. Bits 7 and 6 make keyBtnE (2 plus 1), bit 5 is D, 4 is C, 3 is B,
     * 2 is App, 1 is A, and bit 0 adds 256 to Y.
     */
    private void parseKeyEvent(byte[] data) {
        boolean[] KeyValues = getBooleanArray(data[18]);
        if (KeyValues[0]) {
            this.keyBtnE = 2;
        } else {
            this.keyBtnE = 0;
        }
        if (KeyValues[1]) {
            this.keyBtnE += 1;
        }
        if (KeyValues[2]) {
            this.keyBtnD = 1;
        } else {
            this.keyBtnD = 0;
        }
        if (KeyValues[3]) {
            this.keyBtnC = 1;
        } else {
            this.keyBtnC = 0;
        }
        if (KeyValues[4]) {
            this.keyBtnB = 1;
        } else {
            this.keyBtnB = 0;
        }
        if (KeyValues[5]) {
            Log.d("BLEKEY", "press APP");
            this.keyBtnApp = 1;
        } else {

            this.keyBtnApp = 0;
        }
        if (KeyValues[6]) {
            this.keyBtnA = 1;
        } else {
            this.keyBtnA = 0;
        }
        int touchYHighBit = 0;
        if (KeyValues[7]) {
            touchYHighBit = 256;
        }
        // Y is byte 17 plus 256 for the high bit: byte 17 of 10, with bit 0 of byte 18 set, gives
        // 266.
        this.touchY = (data[17] & 255) + touchYHighBit;
        int touchXLowBit = 0;
        if (((data[15] >> 7) & 1) == 1) {
            touchXLowBit = 1;
        }
        // X is byte 16 doubled plus the top bit of byte 15: byte 16 of 128, with that bit set,
        // gives 257.
        this.touchX = ((data[16] & 255) * 2) + touchXLowBit;
    }

    /**
     * Accepts exactly six colon-separated hex pairs in either case; dashes or missing colons fail,
     * so connect refuses such addresses.
     */
    private boolean isMacAddress(String macAddress) {
        if (macAddress.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the image into imageBuffer and parses its header. The header fields and
     * versionMismatch, not the return value, tell callers what was loaded. On an I/O error the
     * header keeps its previous values and versionMismatch is false.
     */
    private boolean loadBinFile(String binPath, boolean formAssets) {
        InputStream is;
        versionMismatch = false;
        try {

            if (formAssets) {
                is = getAssets().open(binPath);

            } else {
                File fName = new File(binPath);
                is = new FileInputStream(fName);

            }
            try {
                // A single read into the 256 KiB buffer, so a larger image does not fit.
                is.read(imageBuffer, 0, imageBuffer.length);
            } finally {
                is.close();
            }
        } catch (IOException e1) {
            Log.i("binloader", "error ");
            e1.printStackTrace();
            return false;
        }
        // Image header: version at bytes 4-5, size at 6-7, image id at 8-11
        fileImageHeader.version =
            Conversion.buildUint16(imageBuffer[5], imageBuffer[4]);
        fileImageHeader.size =
            Conversion.buildUint16(imageBuffer[7], imageBuffer[6]);
        // The type follows bit 0 of the version, as for the device header: version 20 is type a,
        // version 21 is type b.
        fileImageHeader.type = ((fileImageHeader.version & 0x1) == 1) ? 'b' : 'a';
        System.arraycopy(imageBuffer,
                         8,
                         fileImageHeader.imageId, 0, 4);
        // Stays false while the device has not reported a type, so beginUpgrade then broadcasts
        // ACION_BLE_OTA_VERSIONORTYPE instead of programming.
        versionMismatch = bleImageType != null && !fileImageHeader.type.toString().equals(bleImageType);

        return false;
    }

    /**
     * Adds extras according to the action; any other action is sent bare.
     */
    private void broadcastState(String action) {
        Log.d("HummingBirdControllerService",
              "Broadcast Update: " + action);
        Intent intent = new Intent(action);
        if (action.equals(ACTION_BLEPICO_DISCONNECTED)) {
            Log.d("HummingBirdControllerService",
                  "mIsDisconnectManually: " + disconnectManually);
            // The flag is reported once and then cleared, so the next disconnect counts as
            // unplanned unless the flag is set again.
            intent.putExtra("isDisconnectManually", disconnectManually);
            sendBroadcast(intent);
            disconnectManually = false;
        } else if (action.equals(ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED)) {
            intent.putExtra("ServiceState", 1);
            sendBroadcast(intent);
        } else if (action.equals(ACION_BLE_HUMMINGBIRD_VERSION_TYPE)) {
            intent.putExtra("hummingbirdVersion", bleVersion + "");
            intent.putExtra("hummingbirdType", bleImageType + "");
            sendBroadcast(intent);
        } else {
            sendBroadcast(intent);
        }
    }

    /**
     * Synchronized with writeNextQueued, so a value is either sent at once or queued, never both.
     * It sends directly only when nothing waits and nothing is in flight, which keeps values in
     * the order they were enqueued.
     */
    private synchronized void enqueueWrite(byte[] value) {
        if (writeQueue.isEmpty() && !writeInProgress) {
            Log.d("HummingBirdControllerService",
                  "writeCharacteristic writeValues");
            doWrite(value);
        } else {
            Log.d("HummingBirdControllerService",
                  "writeCharacteristic writeQueue.add");
            writeQueue.add(value);
        }
    }

    private void doWrite(byte[] value) {
        if (value == null) {
            Log.d("HummingBirdControllerService", "writeCharacteristic null");
            return;
        }
        if (bluetoothGatt == null || txCharacteristic == null) {
            Log.d("HummingBirdControllerService", "writeCharacteristic null");
            return;
        }
        Log.d("HummingBirdControllerService", "writeCharacteristic doWrite");
        txCharacteristic.setValue(value);
        // Set before the write starts so the completion callback, which clears it, cannot arrive
        // before it is set. If the platform refuses to start the write, the flag is cleared again.
        writeInProgress = true;
        if (!bluetoothGatt.
            writeCharacteristic(txCharacteristic)) {
            writeInProgress = false;
            Log.d("HummingBirdControllerService", "writeCharacteristic failed");
        }
    }

    /**
     * Drops queued TX values and forgets any write in flight, so the next enqueueWrite sends at
     * once.
     */
    private void clearWriteQueue() {
        writeQueue.clear();
        writeInProgress = false;
    }

    // Called after the previous write completed: send the next queued value
    private synchronized void writeNextQueued() {
        if (!writeQueue.isEmpty() && !writeInProgress) {
            Log.d("HummingBirdControllerService", "writeCharacteristic nextWrite");
            doWrite(writeQueue.poll());
        }
    }

    /**
     * One step of a queue worker. With a request in flight it only ages that request: curTimeout
     * rises by one per step. Each step costs 10 ms plus the worker's 500 ms sleep, so passing 500
     * takes roughly four minutes. Otherwise it takes the next request and runs it, and blocking
     * sends finish inside this call.
     */
    private void processRequestQueue() {
        bleRequest currentTask;
        // Several workers can call this at once; the lock lets only one step run at a time.
        requestLock.lock();
        if (currentRequest != null) {
            try {
                currentRequest.curTimeout++;
                if (currentRequest.curTimeout > GATT_TIMEOUT) {
                    // pollRequestStatus hands the timeout to the waiting caller and clears it
                    currentRequest.status = bleRequestStatus.timeout;
                }
                Thread.sleep(10, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (requestQueue == null || requestQueue.size() == 0) {} else {
                currentTask = requestQueue.removeFirst();
                switch (currentTask.operation) {
                    case wrBlocking:
                        if (currentTask.timeout == 0) {
                            currentTask.timeout = GATT_TIMEOUT;
                        }
                        // Made current so that pollRequestStatus can return its status once this
                        // step releases the lock.
                        currentRequest = currentTask;
                        if (sendBlockingWriteRequest(currentTask) == -2) {
                            Log.e("HummingBirdControllerService",
                                  "executeQueue wrBlocking: error, BLE was busy or device disconnected");
                        }
                        break;
                    case wr:
                        // Listed as pending before the write starts, so its callback can find it.
                        pendingRequests.add(currentTask);
                        sendNonBlockingWriteRequest(currentTask);
                        break;
                    case rdBlocking:
                        if (currentTask.timeout == 0) currentTask.timeout =
                            GATT_TIMEOUT;
                        currentTask.curTimeout = 0;
                        currentRequest = currentTask;
                        if (sendBlockingReadRequest(currentTask) == -2) {
                            Log.e("HummingBirdControllerService",
                                  "executeQueue rdBlocking: error, BLE was busy or device disconnected");
                        }
                        break;
                    case nsBlocking:
                        if (currentTask.timeout == 0) {
                            currentTask.timeout = GATT_TIMEOUT;
                        }
                        currentRequest = currentTask;
                        if (sendBlockingNotifySetting(currentTask) == -2) {
                            Log.e("HummingBirdControllerService",
                                  "executeQueue nsBlocking: error, BLE was busy or device disconnected");
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        requestLock.unlock();
    }

    /**
     * Builds eight bytes as four 16-bit values, low byte first (12, 12, 0 and 50), and writes them
     * through the blocking queue.
     */
    private void setConnectionParameters() {
        byte[] reqParams = new byte[8];
        reqParams[0] = Conversion.loUint16(12);
        reqParams[1] = Conversion.hiUint16(12);
        reqParams[2] = Conversion.loUint16(12);
        reqParams[3] = Conversion.hiUint16(12);
        reqParams[4] = 0x00;
        reqParams[5] = 0x00;
        reqParams[6] = Conversion.loUint16(50);
        reqParams[7] = Conversion.hiUint16(50);
        if (connParamCharacteristic != null) {
            connParamCharacteristic.setValue(reqParams);
            // -3 means the blocking write timed out; clearing connParamsPending makes beginUpgrade
            // skip programming.
            if (writeCharacteristic(connParamCharacteristic) == -3) {
                connParamsPending = false;
                Log.e("HummingBirdControllerService",
                      "setConnectionParameters The conditions are not ready");
                return;
            }
            // Ten seconds later every queue worker stops, so queued blocking writes, such as
            // startProgramming's header write, must finish within that time.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    QueueThread = false;
                }
            }).start();
        } else {
            Log.i("HummingBirdControllerService", "mCharConnReq==null");
        }

    }

    /**
     * Index 0 receives the most significant bit; for 0x81, indexes 0 and 7 are true. The
     * arithmetic shift of a negative byte only changes bits that are never read, because exactly
     * the eight original low bits are taken.
     */
    public static boolean[] getBooleanArray(byte b) {
        boolean[] array =
            new boolean[8];
        for (int i = 7; i >= 0; i--) {
            array[i] = ((b & 1) == 1);
            b = (byte) (b >> 1);
        }
        return array;
    }

    /**
     * Ends an upgrade. A failure broadcast goes out only for an active run that has not reached
     * blockCount; the timer and its task are cancelled either way. Calling it again after the run
     * has ended sends nothing.
     */
    private void cancelUpgrade() {

        if (progress.blockIndex != progress.blockCount &&
            otaRunning == true) {
            Log.e("HummingBirdControllerService",
                  "Programming cancelled\n");
            Intent updateOta =
                new Intent(ACION_BLE_LARK2_OTA_FAILED);
            sendBroadcast(updateOta);
        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer.purge();
        }
        if (progressTask != null) {
            progressTask.cancel();
        }
        progressTask = null;
        otaRunning = false;
    }

    /**
     * Sends the 12-byte header on mCharIdentify, then starts the block writer and the one-second
     * timer. Bytes 0 to 3 hold the version and size low byte first, bytes 4 to 7 the image id, and
     * bytes 8 to 11 stay zero.
     */
    private void startProgramming() {
        otaRunning = true;
        byte[] data = new byte[12];
        data[0] = (Conversion.loUint16((fileImageHeader.version)));
        data[1] = (Conversion.hiUint16((fileImageHeader.version)));
        data[2] = (Conversion.loUint16((fileImageHeader.size)));
        data[3] = (Conversion.hiUint16((fileImageHeader.size)));
        System.arraycopy(fileImageHeader.imageId, 0, data, 4, 4);

        StringBuilder sb = new StringBuilder(data.length);
        for (byte byteChar : data)
            sb.append(String.format("", byteChar));
        Log.e("HummingBirdControllerService",
              "first data for ffc1 " + sb.toString());
        mCharIdentify.setValue(data);
        // Loop trace: result starts at -3 and j at 0, so the body passes, then the first write
        // runs and j becomes 1. If it returns -3, the body passes again, the second write runs and
        // j becomes 2. If that also returns -3, the body sees j == 2 and cancels. A write
        // returning 0 ends the loop.
        int j = 0;
        // Write the image header, giving up after two failed attempts
        for (int result = -3; result == -3 && j <= 2; result = writeCharacteristic(mCharIdentify), j++) {
            if (j == 2) {
                Log.e("HummingBirdControllerService",
                      "startProgramming The conditions are not ready");
                cancelUpgrade();
                return;
            }
        }

        // Blocks start flowing as soon as the writer thread runs; the repeat tracking for block
        // requests restarts from zero.
        otaStage = 1;
        new Thread(new OtaWriteTask()).start();
        progressTimer = new Timer();
        progressTask = new ProgressTimerTask();
        progressTimer.scheduleAtFixedRate(progressTask, 0, 1000);

        lastBlockAck = 0;
        repeatCount = 0;

    }

    /**
     * Estimates the total time from the bytes sent, taking the total as size times 4 bytes. With
     * size 1000 the total is 4000 bytes; 1000 bytes after 5 s gives 200 bytes per second and an
     * estimate of 20 s.
     */
    private void logUpgradeProgress() {
        int elapsedSeconds = progress.elapsedMillis / 1000;
        String progressText = "";
        if (elapsedSeconds > 0) {
            int bytesPerSecond = (int) (progress.byteOffset / elapsedSeconds);
            float totalEstimated = ((float) (fileImageHeader.size * 4L) / progress.byteOffset) * elapsedSeconds;
            progressText = String.format("Time: %d / %d sec", elapsedSeconds, (int)totalEstimated)
                    + String.format("    Bytes: %d (%d/sec)", progress.byteOffset, bytesPerSecond);
        }
    }

    /**
     * Sends the block at blockIndex. It advances only when the platform accepted the write and its
     * callback arrived within waitIdle2's window; otherwise the same block is tried again on a
     * later pass.
     */
    private void sendNextOtaBlock() {
        boolean writeSuccess;
        if (otaRunning == false) return;
        blockBusy = true;
        if (progress.blockIndex < progress.blockCount) {
            otaRunning = true;
            // Block layout: the index low byte first, 16 image bytes from byteOffset, then the
            // CRC-16 of those 18 bytes, low byte first.
            blockBuffer[0] = Conversion.loUint16(progress.blockIndex);
            blockBuffer[1] = Conversion.hiUint16(progress.blockIndex);
            System.arraycopy(imageBuffer, (int) progress.byteOffset, blockBuffer, 2, 16);
            int value = crc16(blockBuffer, 18);
            blockBuffer[18] = Conversion.loUint16(value);
            blockBuffer[19] = Conversion.hiUint16(value);

            StringBuilder sb = new StringBuilder(blockBuffer.length);
            for (byte byteChar : blockBuffer) {
                sb.append(String.format("", byteChar));
            }
            mCharBlock.setValue(blockBuffer);
            writeSuccess = writeCharacteristicNonBlock(mCharBlock);
            Log.e("HummingBirdControllerService",
                  "get back data blockReq: write " +
                  progress.blockIndex);
            if (writeSuccess == true) {
                Log.e("HummingBirdControllerService", "test success");
                if (waitIdle2(GATT_TIMEOUT)) {
                    Log.e("HummingBirdControllerService",
                          "GATT_WRITE_TIMEOUT " + "else");
                    progress.blockIndex += 1;
                    progress.byteOffset += 16;
                    // Percentage of blocks done: 125 of 250 gives 50. Each new value under 100 is
                    // broadcast once; reaching 100 sends the success broadcast instead.
                    short progress2 = (short) (progress.blockIndex * 100L / progress.blockCount);
                    if (progress2 < 100 && lastProgress != progress2) {
                        lastProgress = progress2;
                        Log.e("HummingBirdControllerService",
                              "upgrade progress " +
                              progress2 + "type :" +
                              bleImageType);

                        Intent updateOta =
                            new Intent(ACION_BLE_OTA_UPGRADE_PROGRES);
                        updateOta.putExtra("progress",
                                           (int) progress2);
                        sendBroadcast(updateOta);
                    } else {
                        if (progress2 >= 100) {
                            Intent updateOta =
                                new Intent(ACION_BLE_OTA_SUCCESS);
                            updateOta.putExtra("progress", 100);
                            sendBroadcast(updateOta);
                        }
                    }
                }

            } else {
                Log.e("HummingBirdControllerService",
                      "gatt write fail " +
                      "GATT writeCharacteristic failed\n");
            }
        }

        blockBusy = false;
        // A run that ended while sending is cleaned up on a separate thread.
        if (otaRunning == false) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    cancelUpgrade();
                }
            }).start();
        }
    }

    /**
     * Prepares and starts an upgrade on a worker thread. It resets progress from the loaded
     * header, starts another queue worker, turns on block notifications and sends connection
     * parameters, all through the blocking queue. Programming starts only if the parameter write
     * did not time out, the link is up and versionMismatch is set; a matching type produces
     * ACION_BLE_OTA_VERSIONORTYPE instead. Returns true when that decision was reached.
     */
    private boolean beginUpgrade() {
        // blockCount comes from fileImageHeader, so setBinPath must have run first; with no image
        // loaded it is 0 and no blocks are sent.
        progress.reset();
        QueueThread = true;
        new Thread(queueRunnable).start();
        int notifyResult = setCharacteristicNotification(mCharBlock, true);
        Log.i("HummingBirdControllerService",
              "get back data blockReq unlock mCharBlock notify " + notifyResult);
        connParamsPending = true;
        setConnectionParameters();
        if (connParamsPending == true &&
            connectionState == BluetoothProfile.STATE_CONNECTED) {
            setupDone = true;
            if (versionMismatch) {
                startProgramming();
            } else {
                Intent updateOta =
                    new Intent(ACION_BLE_OTA_VERSIONORTYPE);
                sendBroadcast(updateOta);
            }

            return true;
        }

        return false;
    }

    /**
     * Ids count up from the last queued request and restart at 0 whenever the queue is empty: an
     * empty queue gives 0, then 1 and 2; once the queue drains, the next id is 0 again.
     */
    public boolean addRequestToQueue(bleRequest request) {
        if (request == null) return false;
        if (request.characteristic == null) return false;
        Log.e("HummingBirdControllerService", request.characteristic.getUuid().toString());
        requestLock.lock();
        if (requestQueue.peekLast() != null) {
            request.id = requestQueue.peekLast().id + 1;
        } else {
            request.id = 0;
        }
        requestQueue.add(request);
        requestLock.unlock();
        return true;
    }

    /**
     * Gate for starting a GATT operation. It needs an adapter, a client and no operation in
     * flight, since operationBlocked marks the single outstanding operation.
     */
    public boolean checkGatt() {
        if (bluetoothAdapter == null) {
            Log.w("HummingBirdControllerService",
                  "checkGatt() BluetoothAdapter not initialized");
            return false;
        }
        if (bluetoothGatt == null) {
            Log.w("HummingBirdControllerService",
                  "checkGatt() BluetoothGatt not initialized");
            return false;
        }
        if (operationBlocked) {
            Log.d("HummingBirdControllerService",
                  "checkGatt() Cannot start operation : Blocked");
            return false;
        }
        return true;
    }

    /**
     * After using a given BLE device, the app must call this method to ensure
     * resources are released
     * properly.
     */
    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The
     * connection result is reported
     * asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android
     * .bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public boolean connect(final String address) {
        // Starts a connection. It rejects a missing adapter or anything but a colon-separated MAC,
        // posts the ten-second timeout and stops scanning. It then either reconnects the existing
        // client for the same address or opens a new one with autoConnect false. The outcome
        // arrives later in onConnectionStateChange.
        if (this.bluetoothAdapter == null || address == null) {
            Log.w("HummingBirdControllerService",
                  "BluetoothAdapter not initialized or unspecified " +
                  "address.");
            return false;
        }
        if ("".equals(address) || !isMacAddress(address)) {
            Log.w("HummingBirdControllerService",
                  "address is not a Mac");
            return false;
        }
        BluetoothDevice remoteDevice =
            this.bluetoothAdapter.getRemoteDevice(address);
        if (remoteDevice == null) {
            Log.w("HummingBirdControllerService",
                  "Device not found.  Unable to connect.");
            return false;
        }
        handler.sendEmptyMessageDelayed(MSG_BLE_DISCOVER_TIMEOUT,
                                        10 * 1000);

        scanBleDevice(false);
        // Reconnect to the previously connected device
        if (address.equalsIgnoreCase(connectedMac) &&
            bluetoothGatt != null) {
            Log.w("HummingBirdControllerService", "mBluetoothGatt" +
                                                  ".connect().");
            bluetoothGatt.connect();
        } else {
            connectedMac = null;
            // For a different device while not disconnected, the old link is dropped and closed
            // first.
            if (connectionState != STATE_DISCONNECTED) {
                disconnect();
                close();
                bluetoothGatt = null;
            }
            try {
                bluetoothGatt = remoteDevice.connectGatt(this, false, gattCallback);
            }
            catch (Exception e) {
                Log.d("HummingBirdControllerService", "Exception ! device.connectGatt failed !");
                e.printStackTrace();
                return false;
            }
        }
        // Recorded after the attempt started; MSG_CONNECT_DEVICE and onStartCommand compare new
        // addresses against it.
        this.connectedMac = address;
        deviceName = remoteDevice.getName();
        connectionState = STATE_CONNECTING;

        LarkStatus.connectStatus = STATE_CONNECTING;
        updateLarkStatus("larkStatus", STATE_CONNECTING);
        return true;
    }

    /**
     * Bitwise CRC over len bytes with start value 0 and polynomial 0x30, shifting right.
     */
    public byte crc6_xCal(byte[] buf, int len) {
        byte crc = 0x00;
        int pos = 0;
        while (len-- > 0) {
            crc ^= buf[pos++];
            for (int i = 0; i < 8; i++)
                crc = (byte) ((crc >> 1) ^ ((crc & 0x01) == 0x01 ?
                              0x30 : 0x00));
        }
        return crc;
    }

    /**
     * CRC-8 over len bytes with start value 0 and the reflected polynomial 0x8C, one bit at a
     * time, shifting right.
     */
    public byte crc8_xCal(byte[] buf, int len) {
        byte crc = 0x00;
        for (int i = 0; i < len; i++) {
            crc ^= buf[i];
            for (int j = 0; j < 8; j++)
                crc = (byte) ((crc >> 1) ^ ((crc &
                                             0x01) != 0x00 ?
                              0x8c : 0x00));
        }
        return crc;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The
     * disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android
     * .bluetooth.BluetoothGatt,
     * int, int)}
     * callback.
     */
    public void disconnect() {
        // Needs an adapter and a client; without them it only logs.
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w("HummingBirdControllerService",
                  "Can not disconnect because " +
                  "BluetoothAdapter not " + "initialized");
            return;
        }

        // The native key state is released before the link drops.
        nativeLark2KeyEvent(0, 0, 0, 0, 0, 0, 0, 0);
        if (connectionState != STATE_DISCONNECTED) {
            bluetoothGatt.disconnect();
        } else {
            Log.w("HummingBirdControllerService",
                  "STATE IS ALREADY DISCONNECTED");
        }
    }

    /**
     * Runs the getprop command for the system property and returns its first line, or null when
     * the value is empty or absent or the command fails. Callers treat null like 1, which enables
     * the switch.
     */
    public String getHBSwitchStatus() {
        String swithType;
        try {
            Process process =
                Runtime.getRuntime().exec("getprop persist.pvrcon.config.status");
            BufferedReader bufferedReader =
                new BufferedReader(new InputStreamReader(process.getInputStream()));
            swithType = bufferedReader.readLine();
            process.destroy();
        } catch (IOException e) {
            e.printStackTrace();
            swithType = null;
        }
        if (swithType != null && !swithType.isEmpty()) {
            return swithType;
        }
        return null;

    }

    public List<BluetoothGattService> getSupportedGattServices() {
        if (bluetoothGatt == null) {
            return null;
        }

        return bluetoothGatt.getServices();
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        // Also allocates magCalibrationData, so it must run before calibration notifications
        // arrive; onCreate calls it. If no BluetoothManager is available, it returns before that
        // allocation. It returns false, leaving bluetoothAdapter null, when the platform offers no
        // adapter.
        if (bluetoothManager == null) {
            bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e("HummingBirdControllerService",
                      "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        magCalibrationData = new byte[64];
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e("HummingBirdControllerService",
                  "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Clients that bind get the AIDL stub.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("HummingBirdControllerService", "ble service onCreate");
        servicePid = android.os.Process.myPid();
        handler = new Handler(getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_CONNECT_DEVICE:
                        Log.d("HummingBirdControllerService",
                              " MSG connect ble device");
                        String       deviceMac       = (String) msg.obj;
                        // Connects for a new address, or for the same address only while
                        // disconnected, so repeated requests do not disturb a live link.
                        boolean      isNeedConnect   =
                            (deviceMac != null &&
                             !deviceMac.equals(connectedMac));
                        boolean isNeedReconnect =
                            (deviceMac != null &&
                             deviceMac.equals(connectedMac) &&
                             connectionState == STATE_DISCONNECTED);
                        if (isNeedConnect || isNeedReconnect) {
                            connect(deviceMac);
                        }
                        break;
                    case MSG_DISCONNECT_DEVICE:
                        Log.d("HummingBirdControllerService", "MSG " +
                                                              "disconnect ble device");
                        disconnect();
                        break;
                    case MSG_BLE_DISCOVER_TIMEOUT:
                        // Fires when no link-up arrived within ten seconds of connect.
                        if (connectionState != STATE_DISCONNECTED) {
                            connectionState = STATE_DISCONNECTED;
                            isBleConnected = false;
                        }
                        broadcastState(ACTION_BLE_TIMEOUT);
                        disconnect();
                        // the attempt is still pending: closing the gatt ends it
                        close();
                        break;

                    // Posted by startUpgrade ten seconds after the request.
                    case MSG_BLE_TEST:
                        Log.i("HummingBirdControllerService",
                              "upgrade progress MSG_BLE_TEST");
                        // its GATT requests block while they wait, so not on the main thread
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                beginUpgrade();
                            }
                        }).start();
                        break;
                    case MSG_BLE_VERSION:
                        broadcastState(ACION_BLE_HUMMINGBIRD_VERSION_TYPE);
                        if (!isBekenOad) {
                            Log.i("HummingBirdControllerService", "do not write setting========");
                        }
                        break;
                    case MSG_SCAN_DEVICE:
                        boolean enable = (Boolean) msg.obj;
                        Log.d("HummingBirdControllerService", "Scan enable = " + enable);
                        scanBleDevice(enable);
                        break;
                    default:
                        break;
                }
            }
        };

        IntentFilter ifState = new IntentFilter();
        ifState.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(adapterStateReceiver, ifState);

        IntentFilter ifDeviceReady = new IntentFilter();
        ifDeviceReady.addAction(ACTION_BLE_DEVICEREADY);
        ifDeviceReady.addAction(ACTION_BLE_WING_DEVICE);
        ifDeviceReady.addAction(ACION_BLE_HUMMINGBIRD_SWICH_STATE);
        registerReceiver(deviceReadyReceiver, ifDeviceReady, PERMISSION_CONTROLLER, null);

        initialize();
        mContext = this;
        broadcastState(ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED);
        requestQueue =
            new LinkedList<bleRequest>();
        pendingRequests =
            new LinkedList<bleRequest>();
        // Worker that processes the request queue while QueueThread is set
        queueRunnable = new Runnable() {
            public void run() {
                // Each worker steps the queue and then sleeps 500 ms, until QueueThread is false.
                while (QueueThread) {
                    processRequestQueue();
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        operationBlocked = false;
        try {
            // Also publishes the binder as a system service named hbservice; a failure is logged
            // and the service keeps running.
            PvrManager.getInstance(this).addSystemService("hbservice", binder);
        } catch (Exception e) {
            Log.d("HummingBirdControllerService", "addSystemService exception !!!");
        }
        String swithStatusCreat = getHBSwitchStatus();
        Log.d("HummingBirdControllerService", "swithStatusCreat = " + swithStatusCreat);
        // A missing property or 1 enables the switch; any other value disables it.
        if (swithStatusCreat == null || "1".equalsIgnoreCase(swithStatusCreat)) {
            serviceSwitchEnabled = true;
        } else {
            serviceSwitchEnabled = false;
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the receivers, drops the link, and stops the upgrade timer and every queue
        // worker.
        super.onDestroy();

        if (adapterStateReceiver != null) {
            unregisterReceiver(adapterStateReceiver);
            adapterStateReceiver = null;
        }
        if (deviceReadyReceiver != null) {
            unregisterReceiver(deviceReadyReceiver);
            deviceReadyReceiver = null;
        }
        disconnect();
        close();
        if (progressTask != null) {
            progressTask.cancel();
        }
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        progressTimer = null;
        otaRunning = false;
        mContext = null;
        QueueThread = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("HummingBirdControllerService", "onStartCommand " + connectionState);
        if (intent != null) {
            if (mContext != null) {
                if (intent.hasExtra("app")) {
                    appStarted = true;
                } else if (intent.hasExtra("ble_mac_addr")) {
                    String deviceMac = intent.getStringExtra("ble_mac_addr");
                    boolean isNeedConnect =  (deviceMac != null && !deviceMac.equals(connectedMac));
                    boolean isNeedReconnect = (deviceMac != null && deviceMac.equals(connectedMac) &&
                            connectionState == STATE_DISCONNECTED);
                    if (isNeedConnect || isNeedReconnect) {
                        connect(deviceMac);
                    }
                }
            }
        }

        String swithStatusStart = getHBSwitchStatus();
        Log.d("HummingBirdControllerService", "swithStatusStart = " + swithStatusStart);
        if (swithStatusStart == null || "1".equalsIgnoreCase(swithStatusStart)) {
            serviceSwitchEnabled = true;
        } else {
            serviceSwitchEnabled = false;
        }
        return Service.START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * A direct read outside the request queue; completion arrives in onCharacteristicRead.
     */
    public void readCharacteristic(
        BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w("HummingBirdControllerService",
                  "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * From API 21 on, scans through BluetoothLeScanner with scanCallback; older releases use
     * startLeScan. A disabled adapter only marks the scan stopped. Enabling while already scanning
     * stops and restarts the scan, and disabling acts only while scanning.
     */
    public void scanBleDevice(boolean enable) {
        if (bluetoothAdapter == null || leScanCallback == null) {
            Log.w("HummingBirdControllerService",
                  "BluetoothAdapter or mLeScanCallback not " +
                  "initialized.");
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            Log.d("HummingBirdControllerService",
                  "mBluetoothAdapter isEnabled false");
            if (scanState == STATE_SCANING) {
                Log.d("HummingBirdControllerService",
                      "mScanState scaning => stoped");
                scanState = STATE_SCAN_STOPED;
            }
            return;
        }
        Log.d("HummingBirdControllerService",
              "BluetoothAdapter enable: " +
              bluetoothAdapter.isEnabled());
        if (enable) {
            if (scanState == STATE_SCAN_STOPED) {
                Log.d("HummingBirdControllerService",
                      "start scanLeDevice");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                        bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
                    } else {
                        Log.e("HummingBirdControllerService", "Can not get BluetoothLeScanner.");
                    }
                } else {
                    bluetoothAdapter.startLeScan(leScanCallback);
                }
            } else {
                // A scan is still running: restart it
                Log.d("HummingBirdControllerService",
                      "reStart scanLeDevice");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                } else {
                    if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                        bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                    } else {
                        Log.e("HummingBirdControllerService", "Can not get BluetoothLeScanner.");
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                        bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
                    } else {
                        Log.e("HummingBirdControllerService", "Can not get BluetoothLeScanner.");
                    }
                } else {
                    bluetoothAdapter.startLeScan(leScanCallback);
                }
            }
            // Marked as scanning even when no scanner could be obtained.
            scanState = STATE_SCANING;
        } else if (scanState == STATE_SCANING) {
            Log.d("HummingBirdControllerService",
                  "stop scanLeDevice");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.stopLeScan(leScanCallback);
            } else {
                if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                    bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                } else {
                    Log.e("HummingBirdControllerService", "Can not get BluetoothLeScanner.");
                }
            }
            scanState = STATE_SCAN_STOPED;
        }
    }

    /**
     * Turns notification on or off and waits for the descriptor write. Returns -1 for a null
     * characteristic or after 500 one-millisecond waits, -2 when checkGatt refuses, and -3 when
     * the local setting fails or the characteristic has no client configuration descriptor.
     * Otherwise it returns the GATT status from the callback, 0 on success.
     */
    public int sendBlockingNotifySetting(bleRequest request) {
        int status = 0;
        request.status = bleRequestStatus.processing;
        if (request.characteristic == null) return -1;
        if (checkGatt() == false) return -2;

        if (bluetoothGatt.setCharacteristicNotification(request.characteristic, request.notifyenable) == false) {
            return -3;
        }
        BluetoothGattDescriptor descriptor = request.characteristic.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return -3;
        }
        if (request.notifyenable)
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        else
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(descriptor);
        operationBlocked = true;
        int timeout = 0;
        while (operationBlocked == true) {
            timeout += 1;
            waitIdle(1);
            blockingLock.lock();
            if (timeout > GATT_TIMEOUT && operationBlocked == true) {
                operationBlocked = false;
                request.status = bleRequestStatus.timeout;
                blockingLock.unlock();
                return -1;
            }
            blockingLock.unlock();
        }
        request.status = bleRequestStatus.done;
        status = operationStatus;
        return status;
    }

    /**
     * Starts a read and waits through up to 500 one-millisecond waits for onCharacteristicRead;
     * returns -1 on timeout, otherwise the callback's status.
     */
    public int sendBlockingReadRequest(bleRequest request) {
        int status = 0;
        request.status = bleRequestStatus.processing;
        bluetoothGatt.readCharacteristic(request.characteristic);
        operationBlocked = true;
        int timeout = 0;
        while (operationBlocked == true) {
            timeout += 1;
            waitIdle(1);

            if (timeout > GATT_TIMEOUT) {
                operationBlocked = false;
                request.status = bleRequestStatus.timeout;
                return -1;
            }
        }
        request.status = bleRequestStatus.done;
        status = operationStatus;
        return status;
    }

    /**
     * Starts a write of the value already set on the characteristic and waits for
     * onCharacteristicWrite. Returns -2, with status failed, when checkGatt refuses, -1 on
     * timeout, and otherwise the callback's GATT status.
     */
    public int sendBlockingWriteRequest(bleRequest request) {
        int status = 0;
        request.status = bleRequestStatus.processing;
        if (checkGatt() == false) {
            request.status = bleRequestStatus.failed;
            return -2;
        }
        bluetoothGatt.writeCharacteristic(request.characteristic);
        operationBlocked = true;
        int timeout = 0;
        while (operationBlocked == true) {
            timeout += 1;
            waitIdle(1);
            blockingLock.lock();
            if (timeout > GATT_TIMEOUT && operationBlocked == true) {
                operationBlocked = false;
                request.status = bleRequestStatus.timeout;
                blockingLock.unlock();
                return -1;
            }
            blockingLock.unlock();
        }
        request.status = bleRequestStatus.done;
        status = operationStatus;
        return status;
    }

    /**
     * Fire-and-forget write; its completion only removes the request from pendingRequests.
     */
    public int sendNonBlockingWriteRequest(bleRequest request) {
        request.status = bleRequestStatus.processing;
        if (checkGatt() == false) {
            request.status = bleRequestStatus.failed;
            return -2;
        }
        bluetoothGatt.writeCharacteristic(request.characteristic);
        return 0;
    }

    /**
     * Queues a notification change and polls until a worker finishes it. Returns 0 when done,
     * whatever the GATT status, and -3 on timeout. A queue worker must be running, or the request
     * never becomes current and the loop keeps polling.
     */
    public int setCharacteristicNotification(
        BluetoothGattCharacteristic characteristic, boolean enabled) {
        bleRequest request = new bleRequest();
        request.status = bleRequestStatus.not_queued;
        request.characteristic = characteristic;
        request.operation = bleRequestOperation.nsBlocking;
        request.notifyenable = enabled;
        addRequestToQueue(request);
        while (true) {
            bleRequestStatus status = pollRequestStatus(request);
            if (status == bleRequestStatus.done) {
                return 0;
            }
            if (status == bleRequestStatus.timeout) {
                return -3;
            }
        }
    }

    public boolean updateLarkStatus(String key, int value) {
        return false;
    }

    public boolean updateLarkStatus(String key, String value) {
        return false;
    }

    /**
     * Sleeps about one millisecond per count.
     */
    public void waitIdle(int timeout) {
        while (timeout-- > 0) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Polls operationBlocked with 1 ms sleeps. For a timeout of 500 the count becomes 25 and the
     * loop allows 24 sleeps. True means the flag dropped while count remained; false means the
     * window ran out.
     */
    public boolean waitIdle2(int timeout) {
        timeout = timeout / 20;
        while (--timeout > 0 && operationBlocked == true) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (timeout > 0) return true;
        return false;
    }

    /**
     * Blocking write, through the queue, of the value already set on the characteristic; returns 0
     * when done and -3 on timeout.
     */
    public int writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        bleRequest request = new bleRequest();
        request.status = bleRequestStatus.not_queued;
        request.characteristic = characteristic;
        request.operation = bleRequestOperation.wrBlocking;
        request.timeout = GATT_TIMEOUT;
        addRequestToQueue(request);
        while (true) {
            bleRequestStatus status = pollRequestStatus(request);
            if (status == bleRequestStatus.done) {
                return 0;
            }
            if (status == bleRequestStatus.timeout) {
                return -3;
            }
        }
    }

    /**
     * Same as the single-argument form, after setting a one-byte value.
     */
    public int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte data) {
        byte[] valueByte = new byte[] { data };
        characteristic.setValue(valueByte);
        bleRequest request = new bleRequest();
        request.status = bleRequestStatus.not_queued;
        request.characteristic = characteristic;
        request.operation = bleRequestOperation.wrBlocking;
        request.timeout = GATT_TIMEOUT;
        addRequestToQueue(request);
        while (true) {
            bleRequestStatus status = pollRequestStatus(request);
            if (status == bleRequestStatus.done) {
                return 0;
            }
            if (status == bleRequestStatus.timeout) {
                return -3;
            }
        }
    }

    /**
     * Sets operationBlocked before starting the write so that waitIdle2 can wait for the write
     * callback to clear it; returns whether the platform accepted the write.
     */
    public boolean writeCharacteristicNonBlock(
        BluetoothGattCharacteristic characteristic) {
        boolean status = true;
        if (checkGatt() == false) {
            Log.e("HummingBirdControllerService", "Gatt is not ready");
            return false;
        }
        operationBlocked = true;
        status = bluetoothGatt.writeCharacteristic(characteristic);
        return status;
    }

    /**
     * Upgrade progress shared between OtaWriteTask, the block-request notifications and the timer
     * task; byteOffset stays at blockIndex times 16.
     */
    private class BlockState {

        long byteOffset = 0;
        long blockIndex = 0;
        long blockCount = 0;
        int  elapsedMillis =
            0;                            // In milliseconds.
        void reset() {
            byteOffset = 0;
            blockIndex = 0;
            elapsedMillis = 0;
            // Size counts 4-byte units and each block holds 16 bytes, so the block count is size
            // divided by 4: size 1000 gives 250 blocks. An unloaded size of -1 gives 0. Because
            // size is a 16-bit value, the result stays within the short cast.
            blockCount = (short) (fileImageHeader.size / 4L);
        }
    }

    /**
     * Block sender: every 5 ms it sends at most one block while holding progressLock, and calls
     * logUpgradeProgress when blockIndex is a multiple of 100.
     */
    private class OtaWriteTask implements Runnable {

        @Override
        public void run() {
            while (otaRunning) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                for (int i = 0; i < 1 && otaRunning; i++) {
                    progressLock.lock();
                    sendNextOtaBlock();
                    progressLock.unlock();
                }
                if ((progress.blockIndex % 100) < 1) {
                    logUpgradeProgress();
                }
            }

        }
    }

    /**
     * Adds one second per tick of the one-second timer started in startProgramming.
     */
    private class ProgressTimerTask extends TimerTask {
        public void run() {
            progress.elapsedMillis += 1000;
        }
    }

    /**
     * -1 marks a header not yet parsed, and type stays null until then.
     */
    private class ImageHeader {
        Character     type;
        long          version = -1;   // version, bit 0 selects the A or B image
        long          size    = -1;   // image length in 4-byte blocks
        byte[]        imageId = new byte[4];
    }

    public class LocalBinder extends Binder {

        public HummingBirdControllerService getService() {
            return HummingBirdControllerService.this;
        }
    }

    /**
     * One queued GATT operation. status is volatile because the queue worker writes it while the
     * caller's thread polls it; curTimeout counts processRequestQueue steps while the request is
     * current.
     */
    public class bleRequest {
        public BluetoothGattCharacteristic  characteristic;
        public int                          curTimeout;
        public int                          id;
        public boolean                      notifyenable;
        public bleRequestOperation          operation;
        public volatile bleRequestStatus    status;
        public int                          timeout;
    }

    public enum bleRequestStatus {
        not_queued,
        queued,
        processing,
        timeout,
        done,
        no_such_request,
        failed
    }

    public enum bleRequestOperation {
        wrBlocking,
        wr,
        rdBlocking,
        rd,
        nsBlocking
    }
}
