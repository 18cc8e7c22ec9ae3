/*
 * Runs as a sticky background service that binds to a controller service exposing
 * HummingBirdAIDLService and drives BLE scanning and connection of HummingBird controllers.
 * onStartCommand dispatches on intent extras: AutoStart or a null intent binds the controller
 * service, AddDevice feeds scan results into the shared mScannedHbDeviceList, and StartScan,
 * BluetoothEnabled and AutoConnect start scans and connections. Each auto connect run clears the
 * list, scans for a fixed time while AddDevice intents fill it, then picks the last connected MAC,
 * the factory default MAC or a single strong device. A screen receiver posts a delayed GO_TO_SLEEP
 * message that disconnects the controller, and screen on reconnects through needReconnect. Calls
 * to hbService need onServiceConnected to have run first; until then the methods only log.
 */
package com.quasavex.hummingbirdsvc;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService;
import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;
import com.quasavex.picovrlib.hummingbirdclient.HbClientActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AutoConnectService extends Service
{
	public static final String TAG = "AutoConnectService";
	/**
	 * Message code that SleepHandler maps to gotoSleep; it is posted with a delay on screen off
	 * and removed on screen on.
	 */
	public static final int GO_TO_SLEEP = 0;

    /**
     * Identifier Strings for Auto Connect Algorithm
     */
    public static final String FACTORY_TEST_RUNNING = "1";
    public static final String FACTORY_TEST_NOT_RUNNING = "0";
    public static final String BT_SCAN_LIST_APP_PACKAGE_NAME =
            "com.quasavex.recenter";
    public static final String BT_SCAN_LIST_APP_CLASS_NAME =
            "com.quasavex.recenter.UnityActivity";
	/**
	 * Package used with ACTION_HB_SERVICE to bind the external controller service when
	 * HbClientActivity reports that one exists.
	 */
	public static final String HB_SERVICE_PACKAGE_NAME =
            "com.quasavex.hummingbirdsvc";
	public static final String HB_SERVICE_CLASS_NAME =
            "com.quasavex.picovrlib.hummingbird.HummingBirdControllerService";
	public static final String ACTION_HB_SERVICE =
            "com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService";
	/**
	 * Action of the broadcast that sendAutoConnectStateBroadcast sends with the UnityObjName and
	 * AutoConnectState extras.
	 */
	public static final String ACTION_HB_NOTIFY_AUTO_CONNECT_STATE =
            "com.quasavex.hummingbird.notifyAutoConnectState";
    /**
     * Compared with getConnectionState in gotoSleep, where only STATE_DISCONNECTED is tested.
     */
    public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;
	/**
	 * Compared with getScanState in gotoSleep; STATE_SCANING makes it stop the running scan.
	 */
	public static final int STATE_SCAN_STOPED = 0;
	public static final int STATE_SCANING = 1;

	/**
	 * Devices collected during one scan window, keyed by MAC; addToDeviceList and the threaded
	 * auto connect lock this service's monitor around it, and each run clears it first.
	 */
	public List<HbDeviceInfo> mScannedHbDeviceList = new ArrayList<>();
	/**
	 * Scan window of the no-argument autoConnectHbController; the threaded overload has a
	 * parameter of the same name that shadows this field.
	 */
	private int scanTimeMs = 15000;
	/**
	 * Overwritten at every run from the HbServiceData preference ConnectedMacAddress, with NA when
	 * that key is absent.
	 */
	private String lastConnectedMac = "NA:NA:NA:NA:NA:NA";
	/**
	 * Second choice when the last connected MAC is not seen; this class only reads it and never
	 * changes its initial value.
	 */
	private String factoryDefaultMac = "NA:NA:NA:NA:NA:NA";
	/**
	 * Devices below this RSSI are dropped by removeInvalidDevice before the threaded run chooses;
	 * for example -55 is dropped and -50 stays.
	 */
	private int removeRssiThreshold = -50;
	/**
	 * A lone device is connected only with an RSSI strictly between this value and zero; for
	 * example -60 qualifies and -65 does not.
	 */
	private int connectRssiThreshold = -65;
	/**
	 * Static flag set by gotoSleep when it disconnects or stops a scan and cleared by wakeUp, so
	 * only a sleep that acted causes a reconnect.
	 */
	private static boolean needReconnect = false;
	/**
	 * Read by the BluetoothEnabled branch and onServiceConnected; this class never assigns it.
	 */
	private static boolean autoConnectOnBoot = false;

	/**
	 * Each run starts from initialAutoConnectResult, which it broadcasts when it sets no code.
	 */
	private static int lastAutoConnectResult = -1;
	private static int initialAutoConnectResult = -1;
	// Auto connect result:
	private static int RESULT_NO_DEVICE_SCANNED = 0;
	private static int RESULT_ONLY_ONE_DEVICE = 1;
	private static int RESULT_MULTIPLE_DEVICES = 2;
	private static int RESULT_LAST_CONNECTED_DEVICE = 3;
	private static int RESULT_FACTORY_DEFAULT_DEVICE = 4;

	/**
	 * The field initializer runs during construction, so appContext is the service instance
	 * itself, not the application context.
	 */
	private Context appContext = this;
	/**
	 * Created in onCreate; the null checks cover screen events that arrive before that.
	 */
	private Handler handler = null;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; the methods test it for null
	 * before calling it.
	 */
	private HummingBirdAIDLService hbService;
	/**
	 * ORed with each bindService result, so one successful bind makes onDestroy unbind even if a
	 * later bind fails.
	 */
	private boolean hbServiceBound = false;


	/**
	 * Add new scanned device to the list.
     *
     * @param newHbDevice A new scanned device.
     * @return the result of addition.
	 */
	public synchronized int addToDeviceList(HbDeviceInfo newHbDevice)
	{
		// Returns -1 for a null list, a null device or a non-negative RSSI, and 0 when the device
		// was added or merged.
		int ret = -1;

		if ((mScannedHbDeviceList != null) && (newHbDevice != null))
		{
			// A non-negative RSSI, such as the 0 that onStartCommand uses when DeviceRssi is
			// absent, is ignored.
			if (newHbDevice.getDeviceRssi() < 0)
			{
				// For a new MAC the scan count and RSSI sum start from this one sample, so
				// updateExistDeviceRssi can add later samples.
				if (-1 == isContained(newHbDevice, mScannedHbDeviceList))
				{
                    newHbDevice.setScanCount(1);
                    newHbDevice.setSumDeviceRssi(newHbDevice.getDeviceRssi());
					Log.d(TAG, "   Add device: MAC=" + newHbDevice.getDeviceMacAddress()
                            + ", RSSI=" + newHbDevice.getDeviceRssi());
					mScannedHbDeviceList.add(newHbDevice);
				}
				else
				{
					// For a known MAC, isContained runs again to get the index, and the stored
					// entry absorbs the sample instead of the new object.
					int deviceIndex = isContained(newHbDevice, mScannedHbDeviceList);
					mScannedHbDeviceList.get(deviceIndex).updateExistDeviceRssi(newHbDevice);
					Log.d(TAG, "Update device: MAC=" + mScannedHbDeviceList.get(deviceIndex).getDeviceMacAddress()
                            + ", RSSI=" + mScannedHbDeviceList.get(deviceIndex).getDeviceRssi());
				}
				ret = 0;
			}
		}

		return ret;
	}

	/**
	 * Auto connect algorithm.
	 */
	public int autoConnectHbController()
	{
		// Runs synchronously and sleeps through the whole scan window, so onStartCommand and
		// onServiceConnected call it from a worker thread.
		if (mScannedHbDeviceList == null)
		{
			Log.d(TAG, "Device List is null");
			mScannedHbDeviceList = new ArrayList<>();
		}

		// Clearing before the scan means only devices reported during this window count toward the
		// choice.
		mScannedHbDeviceList.clear();
		SharedPreferences settings = getSharedPreferences("HbServiceData", Context.MODE_PRIVATE);
		lastConnectedMac = settings.getString("ConnectedMacAddress", "NA");

		String connectMacAddress = null;
		String factoryMacAddress = null;

		if (hbService != null)
		{
			try{
				hbService.scanBleDevice(true);
			}catch(RemoteException e){
				e.printStackTrace();
			}
			
			// Blocks this thread for scanTimeMs while AddDevice intents fill the list; if starting
			// the scan throws, it still waits the full time.
			SystemClock.sleep(scanTimeMs);

			try{
				hbService.scanBleDevice(false);
			}catch (RemoteException e){
				e.printStackTrace();
			}
			
			// One pass records whether the last connected and the factory default MACs were seen;
			// the branches below give the last connected one priority.
			for (int i = 0; i < mScannedHbDeviceList.size(); i++)
			{
				Log.d(TAG, "Scanned Device #" + i
                        + ": Name=" + mScannedHbDeviceList.get(i).getDeviceName()
                        + ",MAC=" + mScannedHbDeviceList.get(i).getDeviceMacAddress()
                        + ",RSSI=" + mScannedHbDeviceList.get(i).getDeviceRssi());
				if (mScannedHbDeviceList.get(i).getDeviceMacAddress().equals(lastConnectedMac))
				{
					connectMacAddress = mScannedHbDeviceList.get(i).getDeviceMacAddress();
				}
				else if (mScannedHbDeviceList.get(i).getDeviceMacAddress().equals(factoryDefaultMac))
				{
					factoryMacAddress = mScannedHbDeviceList.get(i).getDeviceMacAddress();
				}
			}

			// Returns 0 once connectHummingBird is called, even if it threw RemoteException, so 0
			// means a connection was requested, not made.
			if (connectMacAddress != null)
			{
				try{
					hbService.connectHummingBird(connectMacAddress);
				}catch(RemoteException e){
					e.printStackTrace();
				}
				Log.d(TAG, "Connect the last connected device.");
				return 0;
			}
			else if (factoryMacAddress != null)
			{
				try{
					hbService.connectHummingBird(factoryMacAddress);
				}catch(RemoteException e){
					e.printStackTrace();
				}
				Log.d(TAG, "Connect the factory default device.");
				return 0;
			}
			else if (mScannedHbDeviceList.size() == 1 &&
					mScannedHbDeviceList.get(0).getDeviceRssi() > connectRssiThreshold &&
					mScannedHbDeviceList.get(0).getDeviceRssi() < 0)
			{
				// Reached only for a list of exactly one device with RSSI above
				// connectRssiThreshold and below zero; no removeInvalidDevice pass runs first
				// here, so a device at -60 qualifies.
				try{
					hbService.connectHummingBird(mScannedHbDeviceList.get(0).getDeviceMacAddress());
				}catch (RemoteException e){
					e.printStackTrace();
				}
				Log.d(TAG, "Only one device available, connect it.");
				return 0;
			}
		}
		else
		{
			Log.d(TAG, "HbService is null");
			return -1;
		}

		Log.d(TAG, "No device was connected automaticly.");

		// -1 covers no device, several devices without a known MAC, or one device that failed the
		// RSSI test.
		return -1;
	}

	/**
	 * Auto connect algorithm running on a background thread,
	 * the result is broadcast to the given Unity object.
     */
	public void autoConnectHbController(int scanTimeMs, final String unityObjName)
	{

		Log.d(TAG, "Auto connect Hb controller begin");

		if (mScannedHbDeviceList == null)
		{
			Log.d(TAG, "Device List is null");
			mScannedHbDeviceList = new ArrayList<>();
		}
		
		// Cleared on the caller's thread under the monitor, so AddDevice results that arrive after
		// this call belong to the new run.
		synchronized (this)
		{
			mScannedHbDeviceList.clear();
		}

		new Thread()
		{
			public void run()
			{
				String connectMacAddress = null;
				String factoryMacAddress = null;
				// Reset at the start of each run so a code from an earlier run is not broadcast
				// again.
				lastAutoConnectResult = initialAutoConnectResult;

				if (hbService != null)
				{
					try{
						hbService.scanBleDevice(true);
					}catch (RemoteException e){
						e.printStackTrace();
					}
					
					// scanTimeMs is the method parameter here, taken from the ScanTimeMs extra,
					// which defaults to 5000 in onStartCommand.
					SystemClock.sleep(scanTimeMs);

					try{
						hbService.scanBleDevice(false);
					}catch (RemoteException e){
						e.printStackTrace();
					}
					
					// Read after the scan rather than before, so a MAC stored in preferences
					// during the window is used.
					SharedPreferences settings = getSharedPreferences("HbServiceData", Context.MODE_PRIVATE);
					lastConnectedMac = settings.getString("ConnectedMacAddress", "NA");

					// AddDevice intents add to the list on the main thread meanwhile
					synchronized (AutoConnectService.this)
					{
						// With the default threshold of -50 a device at -70 is dropped here, so
						// the lone-device branch below only sees RSSI values from -50 to -1.
						removeInvalidDevice(mScannedHbDeviceList, removeRssiThreshold);

						Log.d(TAG, "ScannedHbDeviceList Size=" + mScannedHbDeviceList.size());

						for (int i = 0; i < mScannedHbDeviceList.size(); i++)
						{
							Log.d(TAG, "Scanned Device #" + i
	                                + ": Name=" + mScannedHbDeviceList.get(i).getDeviceName()
	                                + ",MAC=" + mScannedHbDeviceList.get(i).getDeviceMacAddress()
	                                + ",RSSI=" + mScannedHbDeviceList.get(i).getDeviceRssi());
							if (mScannedHbDeviceList.get(i).getDeviceMacAddress().equals(lastConnectedMac))
							{
								connectMacAddress = mScannedHbDeviceList.get(i).getDeviceMacAddress();
							}
							else if (mScannedHbDeviceList.get(i).getDeviceMacAddress().equals(factoryDefaultMac))
							{
								factoryMacAddress = mScannedHbDeviceList.get(i).getDeviceMacAddress();
							}
						}

						if (connectMacAddress != null)
						{
							try{
								hbService.connectHummingBird(connectMacAddress);
							}catch(RemoteException e){
								e.printStackTrace();
							}
							Log.d(TAG, "Connect the last connected device.");
							lastAutoConnectResult = RESULT_LAST_CONNECTED_DEVICE;
						}
						else if (factoryMacAddress != null)
						{
							try{
								hbService.connectHummingBird(factoryMacAddress);
							}catch(RemoteException e){
								e.printStackTrace();
							}
							Log.d(TAG, "Connect the factory default device.");
							lastAutoConnectResult = RESULT_FACTORY_DEFAULT_DEVICE;
						}
						else if (mScannedHbDeviceList.size() == 1 &&
								mScannedHbDeviceList.get(0).getDeviceRssi() > connectRssiThreshold &&
								mScannedHbDeviceList.get(0).getDeviceRssi() < 0)
						{
							try {
								hbService.connectHummingBird(mScannedHbDeviceList.get(0).getDeviceMacAddress());
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							Log.d(TAG, "Only one device available, connect it.");
							lastAutoConnectResult = RESULT_ONLY_ONE_DEVICE;
						}
						else
						{
							// Size 0 and size above 1 get different codes, so the receiver can
							// tell an empty scan from an ambiguous one.
							if (mScannedHbDeviceList.size() == 0)
							{
								Log.d(TAG, "No device scanned.");
								lastAutoConnectResult = RESULT_NO_DEVICE_SCANNED;
							}
							else if (mScannedHbDeviceList.size() > 1)
							{
								Log.d(TAG, "More than one device scanned.");
								lastAutoConnectResult = RESULT_MULTIPLE_DEVICES;
							}
							Log.d(TAG, "No device was connected automaticly.");
						}
					}
				}
				else
				{
					Log.d(TAG, "autoConnectThread, HbService is null");
				}

				// Sent on every path. When hbService is null, or exactly one device fails the RSSI
				// check, no code is set and the broadcast carries -1.
				sendAutoConnectStateBroadcast(unityObjName, lastAutoConnectResult);
			}

		}.start();
	}

	/**
	 * Asks the bound service to connect macAddress and passes it unchanged; without a binding it
	 * only logs.
	 */
	public void connectHbDevice(final String macAddress)
	{
		if (hbService != null)
		{
			try
			{
				hbService.connectHummingBird(macAddress);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			Log.w(TAG, "Hb Service not binded.");
		}
	}

    /**
     * Get the Factory Test Status.
     *
     * @return the value of pvr.factorytest.running, or null if it is not set.
     */
    public String getFactoryTestStatus()
    {
        Process p;
        String line = null;
        try{
            // Runs the getprop shell command and keeps only the first line of output; an empty or
            // missing line becomes null below.
            p = Runtime.getRuntime().exec("getprop pvr.factorytest.running");
            InputStreamReader ins = new InputStreamReader(p.getInputStream());
            BufferedReader in = new BufferedReader(ins);
            line = in.readLine();
            p.destroy();
        }catch (IOException e){
            e.printStackTrace();
        }      
        if (null == line || line.isEmpty())
        {
            line = null;
        
        }

        return line;
    }

    /**
     * Get the HB switch status.
     *
     * @return the value of persist.pvrcon.config.status, or null if it is not set.
     */
    public String getHBSwitchStatus()
    {
        Process p;
        String line = null;
        try{
            // Same getprop pattern as getFactoryTestStatus, for the switch property that
            // onServiceConnected checks before enabling Bluetooth.
            p = Runtime.getRuntime().exec("getprop persist.pvrcon.config.status");
            InputStreamReader ins = new InputStreamReader(p.getInputStream());
            BufferedReader in = new BufferedReader(ins);
            line = in.readLine();
            p.destroy();
        }catch (IOException e){
            e.printStackTrace();
        }      
        if (null == line || line.isEmpty())
        {
            line = null;
        
        }

        return line;
    }

	/**
	 * Get PVR specific delay before send GO_TO_SLEEP msg.
     *
     * @return the delay of going to sleep.
	 */
	public int getPsensorSleepDelay()
	{
		// -1 means unknown: it is returned on IOException, on an empty value, or on a value that
		// Integer.parseInt rejects, and the screen off handler then uses five minutes.
		int delayValue = -1;
		Process p = null;
		String line = null;
		try 
		{
			p = Runtime.getRuntime().exec("getprop persist.psensor.sleep.delay");
			InputStreamReader ins = new InputStreamReader(p.getInputStream());
			BufferedReader in = new BufferedReader(ins);
			line = in.readLine();
			p.destroy();
			
			Log.d(TAG, "persist.psensor.sleep.delay = " + line);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			return delayValue;
		}   
		if (line != null && !line.isEmpty())
		{
			Log.d(TAG, "persist.psensor.sleep.delay is not null");
			try
			{
				// The value is read as seconds; the screen receiver multiplies it by 1000, so 30
				// gives a 30000 ms delay.
				delayValue = Integer.parseInt(line);
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			Log.d(TAG, "persist.psensor.sleep.delay is null");
		}
		
		return delayValue;
	}

    /**
     * Turn off HB peripherals when screen off.
     */
	public void gotoSleep()
    {
        Log.i(TAG, "gotoSleep.");
        // Both states start at 0, so with no binding or after a RemoteException they read as
        // disconnected and not scanning, and nothing is done.
        int connectionState = 0;
        int scanState = 0;

        if (hbService != null)
        {
            try
            {
                connectionState = hbService.getConnectionState();
                scanState = hbService.getScanState();
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            Log.w(TAG, "gotoSleep1, Hb Service not binded.");
        }


        if (connectionState != STATE_DISCONNECTED)
        {
            // Any state other than disconnected, including connecting, counts here and arms a
            // reconnect on wake.
            needReconnect = true;

            if (hbService != null)
            {
                try
                {
                    Log.i(TAG, "Go to sleep and disconnect Hb controller.");
                    hbService.disconnectHummingBird();
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                Log.w(TAG, "gotoSleep2,Hb Service not binded.");
            }
        }

        // A running scan is stopped too and also arms a reconnect, so the next wakeUp restarts
        // scanning.
        if (scanState == STATE_SCANING)
        {
            needReconnect = true;

            if (hbService != null)
            {
                try
                {
                    Log.i(TAG, "Go to sleep and disconnect Hb controller.");
                    hbService.scanBleDevice(false);
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                Log.w(TAG, "Hb Service not binded.");
            }
        }
    }

    /**
     * Check if the device is already in HB device list.
     *
     * @param device     A new scanned device.
     * @param deviceList List of scanned HB devices.
     * @return -1 is not contained, >= 0 is the index of scanned HB devices.
     */
    public int isContained(HbDeviceInfo device, List<HbDeviceInfo> deviceList)
    {
        // Linear search by MAC equality that returns the index of the first match, for example 1
        // when the MAC is second in the list; device and each stored MAC must be non-null.
        int index = -1;

        if ((deviceList != null) && (0 != deviceList.size()))
        {
            for (int i = 0; i < deviceList.size(); i++)
            {
                if (deviceList.get(i).getDeviceMacAddress().equals(device.getDeviceMacAddress()))
                {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

	/**
	 * Static and holding only a WeakReference, so queued GO_TO_SLEEP messages do not keep a
	 * destroyed service reachable; once the service is collected the message does nothing.
	 */
	private static class SleepHandler extends Handler
	{
		private final WeakReference<AutoConnectService> serviceRef;

		/**
		 * Uses the implicit Handler constructor, so messages run on the looper of the creating
		 * thread, which is the main thread in onCreate.
		 */
		public SleepHandler(AutoConnectService service)
		{
			serviceRef = new WeakReference<AutoConnectService>(service);
		}

		@Override
		public void handleMessage(Message msg)
		{
			final AutoConnectService service = serviceRef.get();
			if (service != null)
			{
				switch (msg.what)
				{
					case GO_TO_SLEEP:
					{
						service.gotoSleep();
					} break;
				}
			}
		}
	}

    /**
     * Create the sleep handler and register the screen on/off receiver.
     */
    public void onCreate()
    {
        super.onCreate();

        Log.d(TAG, "onCreate() executed");

        // The handler must exist before the receiver is registered, because a screen off broadcast
        // posts to it.
        handler = new SleepHandler(this);

        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(this.screenReceiver, screenFilter);
    }

    /**
     * Drop pending messages, unregister the screen receiver and unbind the controller service.
     */
    public void onDestroy()
    {
        super.onDestroy();

        Log.d(TAG, "onDestroy() executed");

        // Removes any pending GO_TO_SLEEP so gotoSleep cannot run after destruction.
        if (handler != null) handler.removeCallbacksAndMessages(null);

        unregisterReceiver(screenReceiver);
        // Unbinds only if a bind succeeded, because unbindService throws for a connection that is
        // not bound.
        if (hbServiceBound) appContext.unbindService(hbServiceConnection);
    }

    /**
     * Handle the commands passed as intent extras.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent, which the system passes when it restarts a sticky service, is treated
        // like AutoStart so the binding is rebuilt; extras are tested in a fixed order, so only
        // the first matching branch runs.
        if ((intent != null && intent.hasExtra("AutoStart")) || intent == null)
        {
            if (intent == null)
            {
                Log.i(TAG, "Null intent received.");
            }

            Intent i = null;

            // HbClientActivity decides between the bundled HummingBirdControllerService and the
            // service found by action in HB_SERVICE_PACKAGE_NAME.
            if (!HbClientActivity.isHbServiceExisted(appContext))
            {
                Log.i(TAG, "Hb Service not exist, bind to INTERNAL service.");
                i = new Intent(appContext, HummingBirdControllerService.class);
            }
            else
            {
                Log.i(TAG, "Hb Service exists, bind to EXTERNAL service.");
                i = new Intent(ACTION_HB_SERVICE);
                i.setPackage(HB_SERVICE_PACKAGE_NAME);
            }

            hbServiceBound |= appContext.bindService(i, hbServiceConnection, BIND_AUTO_CREATE);
        }
        else if (intent != null && intent.hasExtra("AddDevice"))
        {
            String name = intent.getStringExtra("DeviceName");
            String mac = intent.getStringExtra("DeviceMac");
            // A missing RSSI becomes 0, which addToDeviceList rejects because it keeps only
            // negative values.
            int rssi = intent.getIntExtra("DeviceRssi", 0);
            HbDeviceInfo newHbDevice = new HbDeviceInfo();
            newHbDevice.setDeviceName(name);
            newHbDevice.setDeviceMacAddress(mac);
            newHbDevice.setDeviceRssi(rssi);
            addToDeviceList(newHbDevice);
        }
        else if (intent != null && intent.hasExtra("BluetoothEnabled"))
        {
            if (autoConnectOnBoot)
            {
                Log.d(TAG, "AutoConnectOnBoot is " + autoConnectOnBoot);
                Log.d(TAG, "Bluetooth Enabled, going to scan and connect.");
                // Runs on a new thread because autoConnectHbController sleeps for the whole scan
                // window.
                new Thread()
                {
                    public void run()
                    {
                        autoConnectHbController();
                    }

                }.start();
            }
        }
        else if (intent != null && intent.hasExtra("StartScan"))
        {
            boolean needScan = intent.getBooleanExtra("StartScan", false);
            boolean needConnect = intent.getBooleanExtra("Connect", false);
            String connectedMac = intent.getStringExtra("ConnectedMac");

            // StartScan true starts a scan; StartScan false with Connect true stops the scan and
            // connects ConnectedMac; false without Connect does nothing.
            if (needScan)
            {
                Log.d(TAG, "Scan Hb Device");
                scanHbDevice(true);
            }
            else if (needConnect)
            {
                Log.d(TAG, "Stop scan and try to connect the latest connected HB device.");
                scanHbDevice(false);
                connectHbDevice(connectedMac);
            }
        }
        else if (intent != null && intent.hasExtra("AutoConnect"))
        {
            // Uses a 5000 ms window when ScanTimeMs is absent; the threaded overload returns at
            // once and reports its result through a broadcast.
            final int time = intent.getIntExtra("ScanTimeMs", 5000);
            final String name = intent.getStringExtra("UnityObjName");
            
            Log.d(TAG, "Auto connect, time=" + time + "ms, UnityObjName=" + name);
            autoConnectHbController(time, name);
        }

        // START_STICKY asks the system to restart the service after it is killed, with a null
        // intent that the first branch handles.
        return START_STICKY;
    }

    /**
     * Returning null means clients cannot bind; the service is driven only by intents passed to
     * onStartCommand.
     */
    public IBinder onBind(Intent i)
	{
		return null;
	}

    private BroadcastReceiver screenReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
            {
                Log.d(TAG, "SCREEN_ON");
                // Cancels a pending sleep first, so turning the screen on within the delay keeps
                // the controller connected; wakeUp then acts only if a sleep already ran.
                if (handler != null) handler.removeMessages(GO_TO_SLEEP);
                wakeUp();
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
            {
                int psensorDelay = getPsensorSleepDelay();
                long timeout;

                if (psensorDelay != -1)
                {
                    // For example a delay of 10 gives 10000 ms; without the property the timeout
                    // is 5 * 60 * 1000 = 300000 ms.
                    timeout = psensorDelay * 1000;
                }
                else
                {
                    timeout = 5 * 60 * 1000;
                }

                Log.d(TAG, "SCREEN_OFF, Timeout=" + timeout);

                // sendEmptyMessageDelayed returns false when the message cannot be queued, usually
                // because the looper is exiting; this is only logged.
                if (handler != null && (!handler.sendEmptyMessageDelayed(GO_TO_SLEEP, timeout)))
                {
                    Log.w(TAG, "    Failed to send GO_TO_SLEEP msg to handler.");
                }
            }
        }
    };

	public void removeInvalidDevice(List<HbDeviceInfo> deviceList, int rssiThreshold)
	{
		if (deviceList != null)
		{
			if (deviceList.size() != 0)
			{
				int deviceRssi;
				// The index advances only when nothing is removed, because remove(i) shifts the
				// next entry into slot i; for example RSSIs [-70, -80, -40] with -50 leave [-40].
				for (int i = 0; i < deviceList.size(); )
				{
					deviceRssi = deviceList.get(i).getDeviceRssi();
					// Only values strictly below the threshold are removed, so a device at exactly
					// -50 stays.
					if (deviceRssi < rssiThreshold)
					{
						Log.d(TAG, "Remove device: " + deviceList.get(i).getDeviceMacAddress() + " with invalid RSSI: " + deviceList.get(i).getDeviceRssi());
						deviceList.remove(i);
					}
					else
					{
						i++;
					}
				}
			}
			else
			{
				Log.d(TAG, "List size is 0");
			}
		}
		else
		{
			Log.d(TAG, "List is null");
		}
	}

	/**
	 * Starts or stops the controller scan for the StartScan intent; without a binding it only
	 * logs.
	 */
	public void scanHbDevice(boolean isScan)
	{
		if (hbService != null)
		{
			try
			{
				hbService.scanBleDevice(isScan);
			}
			catch(RemoteException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			Log.w(TAG, "Hb Service not binded.");
		}
	}

	public void sendAutoConnectStateBroadcast(String unityObjName, int result)
	{
		Log.d(TAG, "Send AutoConnectState Broadcast.");

		// The result is one of the RESULT codes, or initialAutoConnectResult when the run set
		// none.
		Intent autoConnectIntent = new Intent(ACTION_HB_NOTIFY_AUTO_CONNECT_STATE);
		autoConnectIntent.putExtra("UnityObjName", unityObjName);
		autoConnectIntent.putExtra("AutoConnectState", result);
		sendBroadcast(autoConnectIntent);
	}


    /**
     * Reconnect HB devices when the screen turns on.
     */
    public void wakeUp()
    {
        if (needReconnect)
        {
            Log.i(TAG, "Wakeup and reconnect the controller.");

            if (hbService != null)
            {
                try
                {
					// Sets the static OnBootReceiver.scanMode flag and clears the service's manual
					// disconnect flag before restarting the scan.
					OnBootReceiver.scanMode = true;
                    hbService.setDisconnectManuallyFlag(false);
                    hbService.scanBleDevice(true);
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                Log.w(TAG, "Hb Service not binded.");
            }

            // Cleared even when unbound or after a failed call, so one wake uses up the pending
            // reconnect.
            needReconnect = false;
        }
        else
        {
            Log.w(TAG, "Wakeup and no need to reconnect the controller.");
        }
    }

	private ServiceConnection hbServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// Wraps the binder for both the bundled and the external service; all later calls go
			// through this proxy.
			hbService = HummingBirdAIDLService.Stub.asInterface(iBinder);

			// Read once on the main thread and captured by the worker thread below.
			final String factoryTestStatus = getFactoryTestStatus();
            if (factoryTestStatus != null)
                Log.d(TAG, "pvr.factorytest.running = " + factoryTestStatus);
            else
                Log.d(TAG, "pvr.factorytest.running is null.");

			// A worker thread is needed because the auto connect sleeps through its scan window.
			new Thread()
			{
				public void run()
				{

					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

					if (adapter != null)
					{
						// With Bluetooth already on, auto connect runs only if autoConnectOnBoot
						// is set; otherwise the thread ends.
						if (adapter.isEnabled())
						{
							if (autoConnectOnBoot)
							{
								Log.d(TAG, "AutoConnectOnBoot is " + autoConnectOnBoot);
								autoConnectHbController();
							}
						}
						else
						{
                            String swithStatusCreat = getHBSwitchStatus();
                            
                            Log.d(TAG, "swithStatusCreat = " + swithStatusCreat);
                            
                            // A switch value equal to FACTORY_TEST_NOT_RUNNING, ignoring case,
                            // keeps Bluetooth off; a missing value lets the code go on.
                            if (swithStatusCreat != null
                                    && FACTORY_TEST_NOT_RUNNING
                                            .equalsIgnoreCase(swithStatusCreat))
                            {
                                return;
                            }
							// leave Bluetooth off while the factory test runs
							if (factoryTestStatus != null && factoryTestStatus.equals(FACTORY_TEST_RUNNING))
							{
								return;
							}
							else
							{
								Log.d(TAG, "Factory Test NOT Running.");
							}

							// enable returns true once switching on has started, not when it has
							// finished.
							if (adapter.enable())
							{
								Log.d(TAG, "BluetoothAdapter startup begin.");
							}
							else
							{
								Log.d(TAG, "Turn on bluetooth failed.");
							}
						}
					}
					else
					{
						Log.d(TAG, "Bluetooth is not supported.");
					}
				}

			}.start();
		}

		public void onServiceDisconnected(ComponentName componentName)
		{
			// Later calls see null and only log; the binding is kept, so hbServiceBound is left
			// unchanged.
			hbService = null;
		}
	};
}
