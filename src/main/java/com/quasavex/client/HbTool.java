/*
 * Holds constants shared by HbManager and HbController: connection states, button and arm-joint
 * enums, and broadcast action names.
 */
package com.quasavex.client;

public class HbTool {
    
    /**
     * States run 0, 1, 2; only connected and disconnected trigger listener messages.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING   = STATE_DISCONNECTED + 1;
    public static final int STATE_CONNECTED    = STATE_CONNECTING + 1;
    
    
    /**
     * Keys for HbController.getButtonState, each mapped to one button field.
     */
    public enum ButtonNum {
        home, app, click, volumeUp, volumeDown
    }
    
    /**
     * Action names matched by the controller and manager receivers.
     */
    public static final String ACTION_BLE_HBSERVICE_BINDED = "com.quasavex.wing.ble.broadcast.hbservice.binded";
    public static final String ACTION_BLE_HBSERVICE_UNBINDED = "com.quasavex.wing.ble.broadcast.hbservice.unbinded";
    public static final String ACTION_BLEPICO_CONNECTED = "com.quasavex.wing.ble.picobroadcast.connected";
    public static final String ACTION_BLEPICO_DISCONNECTED = "com.quasavex.wing.ble.picobroadcast.disconnected";
    public static final String ACTION_BLE_DEVICE_INFO = "com.quasavex.wing.ble.lark2.broadcast.device.info";
    public static final String ACTION_BLE_TIMEOUT = "com.quasavex.wing.bluetooth.ble.broadcast.timeout";
    public static final String ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED = "com.quasavex.hummingbird.service.picobroadcast.created";

    // OTA
    public static final String ACTION_BLE_OTA_UPGRADE_PROGRES = "com.quasavex.wing.ble.broadcast.otaupgrade.progress";
    public static final String ACTION_BLE_OTA_FAILED = "com.quasavex.wing.ble.updatefailed";
    public static final String ACTION_BLE_OTA_SUCCESS = "com.quasavex.wing.ble.broadcast.ota.success";
    /**
     * Joint whose pose HbController.update() writes into position; None leaves position unchanged
     * and skips the z flip.
     */
    public enum HbArmJoint {
        Controller,
        Wrist,
        Elbow,
        Shoulder,
        None
    }
}
