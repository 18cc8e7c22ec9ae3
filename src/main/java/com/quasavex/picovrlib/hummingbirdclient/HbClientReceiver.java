/*
 * Forwards controller-service broadcasts to a Unity object. onReceive matches each action string
 * and, for most actions, calls UnitySendMessage with a state code or value, addressed to the
 * object named in the shared static unityObjectName. startReceiver records that name and registers
 * the one shared receiver instance on the activity, once, for twelve actions; stopReceiver clears
 * the name and unregisters it. A separate OnBootReceiver is registered on the application context
 * by startOnBootReceiver and removed by stopOnBootReceiver, which calls scanHbDevice(false) first.
 * The register flags turn repeated start or stop calls into no-ops.
 */
package com.quasavex.picovrlib.hummingbirdclient;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.quasavex.hummingbirdsvc.OnBootReceiver;
import com.unity3d.player.UnityPlayer;

public class HbClientReceiver extends BroadcastReceiver
{
    /**
     * A branch in onReceive can only fire if its action is also added to the filter in
     * startReceiver.
     */
    public static final String ACTION_BLE_TIMEOUT = "com.quasavex.wing.bluetooth.ble.broadcast.timeout";
    public static final String ACION_BLE_DEVICE_INFO = "com.quasavex.wing.ble.lark2.broadcast.device.info";
    public static final String ACTION_BLEPICO_CONNECTED = "com.quasavex.wing.ble.picobroadcast.connected";
    public static final String ACTION_BLEPICO_DISCONNECTED = "com.quasavex.wing.ble.picobroadcast.disconnected";
    public static final String ACION_BLE_HBSERVICE_BINDED = "com.quasavex.wing.ble.broadcast.hbservice.binded";
    public static final String ACION_BLE_HBSERVICE_UNBINDED = "com.quasavex.wing.ble.broadcast.hbservice.unbinded";
    public static final String ACION_BLE_OTA_UPGRADE_PROGRES = "com.quasavex.wing.ble.broadcast.otaupgrade.progress";
    public static final String ACION_BLE_OTA_FAILED = "com.quasavex.wing.ble.updatefailed";
    public static final String ACION_BLE_OTA_SUCCESS = "com.quasavex.wing.ble.broadcast.ota.success";
    public static final String ACTION_HB_NOTIFY_AUTO_CONNECT_STATE = "com.quasavex.hummingbird.notifyAutoConnectState";
    public static final String ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED = "com.quasavex.hummingbird.service.picobroadcast.created";
    public static final String ACTION_HUMMINGBIRD_CONTROLLER_DEVICE_DISCONNECT = "android.intent.pvrcon.disconnect";

    
	
	/**
	 * One shared instance, because unregisterReceiver must be handed the same object that was
	 * registered.
	 */
	static HbClientReceiver receiver = new HbClientReceiver();
	/**
	 * Keeps startReceiver from registering twice and stopReceiver from unregistering a receiver
	 * that is not registered.
	 */
	static boolean receiverRegistered = false;
	/**
	 * Assigned by startReceiver only when a non-null Unity object name is passed, so a null name
	 * keeps the earlier activity.
	 */
	static Activity activity = null;
    /**
     * Target for UnitySendMessage; while it is null or empty, most branches log or silently skip
     * instead of sending.
     */
    static String unityObjectName = "";
    
    /**
     * Tracked apart from receiver, so each of the two can be registered and unregistered
     * independently.
     */
    private static OnBootReceiver bootReceiver = new OnBootReceiver();    
    private static boolean bootReceiverRegistered = false;
    
    @Override
	public void onReceive(Context context, Intent intent) 
	{
		// Codes sent to setHbControllerConnectState: "1" here, "0" on disconnect and "2" on the
		// timeout action.
		if(intent.getAction().equals(ACTION_BLEPICO_CONNECTED)) // Controller connected to service, and then callback to Unity.
		{
		    if(HbClientReceiver.unityObjectName != null && !HbClientReceiver.unityObjectName.equals(""))
            {
	            UnityPlayer.UnitySendMessage(HbClientReceiver.unityObjectName, "setHbControllerConnectState", "1");
            }
		    else
		    {
		    	Log.d("HbClientReceiver", "connect unityObjectName == null");
		    }
		}
		else if(intent.getAction().equals(ACTION_BLEPICO_DISCONNECTED)) // Controller disconnected to service, and then callback to Unity.
		{
		    if(HbClientReceiver.unityObjectName != null && !HbClientReceiver.unityObjectName.equals(""))
            {
                UnityPlayer.UnitySendMessage(HbClientReceiver.unityObjectName, "setHbControllerConnectState", "0");
            }
		    else
		    {
		    	Log.d("HbClientReceiver", "disconnect unityObjectName == null");
		    }
		}
		else if(intent.getAction().equals(ACION_BLE_DEVICE_INFO)) 
		{
			// The payload is the MAC, a colon, then the RSSI (0 if the extra is absent). For
			// example, MAC "X" with RSSI -60 gives "X:-60", and a missing MAC gives "null:-60".
			// Unity should split on the last colon.
			String devMac = intent.getStringExtra("DeviceMac");
			int devRssi = intent.getIntExtra("DeviceRssi", 0);
		    if(HbClientReceiver.unityObjectName != null && !HbClientReceiver.unityObjectName.equals(""))
            {
                UnityPlayer.UnitySendMessage(HbClientReceiver.unityObjectName, "setHbControllerMac", devMac + ":" + devRssi);
            }
		    else
		    {
		    	Log.d("HbClientReceiver", "DeviceMac unityObjectName == null");
		    }
		}
		else if(intent.getAction().equals(ACION_BLE_HBSERVICE_BINDED)) 
        {
            if(HbClientReceiver.unityObjectName != null && !HbClientReceiver.unityObjectName.equals(""))
            {
                UnityPlayer.UnitySendMessage(HbClientReceiver.unityObjectName, "setHbServiceBindState", "1");
            }
            else
            {
                Log.d("HbClientReceiver", "bindHB unityObjectName == null");
            }
        }
		else if(intent.getAction().equals(ACION_BLE_HBSERVICE_UNBINDED)) 
        {
            if(HbClientReceiver.unityObjectName != null && !HbClientReceiver.unityObjectName.equals(""))
            {
                UnityPlayer.UnitySendMessage(HbClientReceiver.unityObjectName, "setHbServiceBindState", "0");
            }
            else
            {
                Log.d("HbClientReceiver", "unbindHB unityObjectName == null");
            }
        }
		else if (intent.getAction().equals(ACION_BLE_OTA_UPGRADE_PROGRES)) // Controller ota upgrading, and then callback to Unity.
		{
			// Progress defaults to 0 and is sent as a decimal string, e.g. 45 becomes "45". The
			// OTA branches log nothing when no name is set.
			int progress = intent.getIntExtra("progress", 0);	
			if(HbClientReceiver.unityObjectName != null && !HbClientReceiver.unityObjectName.equals(""))
			{
				UnityPlayer.UnitySendMessage(HbClientReceiver.unityObjectName, "setupdateProgress", progress + "");
			}
		}
		else if(intent.getAction().equals(ACION_BLE_OTA_SUCCESS))
		{
			if(HbClientReceiver.unityObjectName != null && !HbClientReceiver.unityObjectName.equals(""))
			{
				UnityPlayer.UnitySendMessage(HbClientReceiver.unityObjectName, "setupdateSuccess", "");
			}
		}
		else if(intent.getAction().equals(ACION_BLE_OTA_FAILED))
		{
			if(HbClientReceiver.unityObjectName != null && !HbClientReceiver.unityObjectName.equals(""))
			{
				UnityPlayer.UnitySendMessage(HbClientReceiver.unityObjectName, "setupdateFailed", "");
			}
		}
		else if(intent.getAction().equals(ACTION_HB_NOTIFY_AUTO_CONNECT_STATE)) // Auto connect state, and then callback to Unity.
		{
			// Uses the object name carried in the UnityObjName extra, not the static field, so it
			// works even if startReceiver got no name. A missing state arrives as -1.
			String unityObjectName = intent.getStringExtra("UnityObjName");
			int autoConnectState = intent.getIntExtra("AutoConnectState", -1);
			Log.d("HbClientReceiver", "Notify the autoConnectState to Unity : " + autoConnectState);
			notifyUnityConnectState(unityObjectName, autoConnectState);
		}
		else if(intent.getAction().equals(ACTION_BLE_TIMEOUT))// ControllerService not found controller or connect controller timeout, and then callback to Unity.
		{
			if(HbClientReceiver.unityObjectName != null && !HbClientReceiver.unityObjectName.equals(""))
			{
				UnityPlayer.UnitySendMessage(HbClientReceiver.unityObjectName, "setHbControllerConnectState", "2");
			}
		}
		else if(intent.getAction().equals(ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED)) // ControllerService created, and then callback to Unity.
		{
			// Service creation is reported only in HB_NOTRUN_NOTPHONE mode; other modes ignore
			// this action.
			if(HbClientActivity.platformTypeMode == HbClientActivity.HB_NOTRUN_NOTPHONE)
			{
				if(HbClientReceiver.unityObjectName != null && !HbClientReceiver.unityObjectName.equals(""))
				{
					UnityPlayer.UnitySendMessage(HbClientReceiver.unityObjectName, "callbackControllerServiceState", "1");
				}
			}
		}
		else if(intent.getAction().equals(ACTION_HUMMINGBIRD_CONTROLLER_DEVICE_DISCONNECT))// Request to disconnect the controller.
		{
			// No Unity callback here; the disconnect is carried out directly.
			Log.d("HbClientReceiver", "android.intent.pvrcon.disconnect");
			HbClientActivity.disconnectHbController();
		}
	}
    
    /**
     * Sends the state as a decimal string, e.g. 3 becomes "3". A null or empty name only logs a
     * warning and sends nothing.
     */
    public void notifyUnityConnectState(String unityObjectName, int AutoConnectState)
    {
        if (unityObjectName == null || unityObjectName.equals(""))
        {
            Log.w("HbClientReceiver", "Invalid Unity object name.");
        }
        else
        {
            Log.w("HbClientReceiver", "AutoConnectState = " + AutoConnectState);
            UnityPlayer.UnitySendMessage(unityObjectName, "setHbAutoConnectState", Integer.toString(AutoConnectState));
        }
    }
	
	/**
	 * The name is overwritten on every call, even when already registered, so a second call
	 * retargets messages without registering again. Passing null disables the sends that check the
	 * static name.
	 */
	public static void startReceiver(Activity act, String unityobj)
	{
        if(unityobj == null)
        {
            Log.i("berton", "startReceivernull");
        }
        else
        {
            activity = act;
        }
        
        unityObjectName = unityobj;

		if (!receiverRegistered)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ACTION_BLE_TIMEOUT);
			intentFilter.addAction(ACION_BLE_DEVICE_INFO);
			intentFilter.addAction(ACTION_BLEPICO_CONNECTED);
			intentFilter.addAction(ACTION_BLEPICO_DISCONNECTED);
			intentFilter.addAction(ACION_BLE_HBSERVICE_BINDED);
            intentFilter.addAction(ACION_BLE_HBSERVICE_UNBINDED);
			intentFilter.addAction(ACION_BLE_OTA_UPGRADE_PROGRES);
			intentFilter.addAction(ACION_BLE_OTA_FAILED);
			intentFilter.addAction(ACION_BLE_OTA_SUCCESS);
			intentFilter.addAction(ACTION_HB_NOTIFY_AUTO_CONNECT_STATE);
			intentFilter.addAction(ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED);
			intentFilter.addAction(ACTION_HUMMINGBIRD_CONTROLLER_DEVICE_DISCONNECT);
            // Bound to this activity's context, so stopReceiver must be passed the same activity
            // or unregistering fails.
            act.registerReceiver(receiver, intentFilter);
			receiverRegistered = true;
		}
	}
	
	public static void stopReceiver(Activity act)
	{
		if (receiverRegistered)
		{
			// Clearing the name makes every branch that checks it skip sending until startReceiver
			// sets a new one.
			unityObjectName = null;
            act.unregisterReceiver(receiver);
			receiverRegistered = false;
		}
	}
    
    /**
     * Registers on the application context, so the receiver outlives the calling activity.
     * stopOnBootReceiver also uses the application context, so any context of the app can stop it.
     */
    public static void startOnBootReceiver(Context context)
    {
        if (!bootReceiverRegistered)
        {
        	Log.d("HbClientReceiver", "startOnBootReceiver " + context.getApplicationContext());
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACION_BLE_DEVICE_INFO);
            intentFilter.addAction(ACTION_BLEPICO_CONNECTED);
            intentFilter.addAction(ACTION_BLEPICO_DISCONNECTED);
            // Besides controller events, the boot receiver also gets Bluetooth adapter on/off
            // state changes.
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction(ACION_BLE_DEVICE_INFO);
            context.getApplicationContext().registerReceiver(bootReceiver,intentFilter);
            bootReceiverRegistered = true;
        }
    }

    public static void stopOnBootReceiver(Activity act)
    {
        if (bootReceiverRegistered)
        {
        	Log.d("HbClientReceiver", "stopOnBootReceiver " + act.getApplicationContext());
            // Device scanning is stopped before the boot receiver is removed.
            HbClientActivity.scanHbDevice(false);
            act.getApplicationContext().unregisterReceiver(bootReceiver);
            bootReceiverRegistered = false;
        }
    }
}
