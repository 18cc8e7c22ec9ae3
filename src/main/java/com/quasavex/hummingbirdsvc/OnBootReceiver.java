/*
 * Routes system and controller broadcasts to services. Boot starts HummingBirdControllerService,
 * that service's created broadcast starts AutoConnectService with AutoStart, and scan reports,
 * Bluetooth-on, disconnect, timeout and connect events become AutoConnectService commands. Static
 * fields carry state between broadcasts for the life of the process: a disconnect or timeout turns
 * scanMode on and a connect turns it off, and bootCompleted gates the Bluetooth path. The
 * connected MAC is stored in the "HbServiceData" preferences, and a scan report matching it
 * triggers a reconnect.
 */
package com.quasavex.hummingbirdsvc;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class OnBootReceiver extends BroadcastReceiver {

    // Indicates whether scanning is being performed
    static boolean scanMode = false;
    // Records the MAC address of the last scanned device
    static String lastScannedMac = "";
    // Set once BOOT_COMPLETED has been received
    static boolean bootCompleted = false;

    /**
     * Runs getprop as a child process and keeps only the first line of its output; an exec
     * failure, no output or an empty line all give null.
     */
    public String getHBSwitchStatus(){
        String checkProcessSwitch = "getprop persist.pvrcon.config.status";
        Process pro;
        String result = null;
        try {
            pro = Runtime.getRuntime().exec(checkProcessSwitch);
            BufferedReader in = new BufferedReader(new InputStreamReader(pro.getInputStream()));
            result = in.readLine();
            // The process is destroyed right after one line is read, so any further output is
            // dropped.
            pro.destroy();
        } catch (IOException e){
            e.printStackTrace();
        }
        if (result == null || result.isEmpty()){
            return null;
        }
        return result;
    }

    /*
    OnBootReceiver is responsible for receiving broadcast messages from different announcers and dispatching them to the services
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String LOG_TAG = "HbServiceReceiver";

        // Only branches that fall through assign this and reach the single startService call at
        // the end; every other branch returns first.
        Intent serviceIntent;

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) { // Start HummingBirdControllerService if boot completed
            Log.i(LOG_TAG, "BOOT_COMPLETED received, start HummingBirdControllerService....");
            Log.i(LOG_TAG, "HB Service Version = 2.2.2.0");
            // From now on Bluetooth STATE_ON broadcasts are forwarded; before boot they are
            // ignored.
            bootCompleted = true;
            serviceIntent = new Intent(context, HummingBirdControllerService.class);
        } else if (intent.getAction().equals("com.quasavex.hummingbird.service.picobroadcast.created")) {
            Log.i(LOG_TAG, "HB Service created, start AutoConnect Service.");
            serviceIntent = new Intent(context, AutoConnectService.class);
            serviceIntent.putExtra("AutoStart", true);
        } else if (intent.getAction().equals("com.quasavex.wing.ble.lark2.broadcast.device.info")) {
            Log.i(LOG_TAG, "HB Controller scanned.");

            if (scanMode) {
                String deviceMac = intent.getStringExtra("DeviceMac");  // fetch the HummingBird mac address from intent
                // Only back-to-back repeats are skipped: reports A, A, B, A handle the first A,
                // skip the second, then handle B and the last A.
                if (lastScannedMac.equals(deviceMac)) {
                    Log.d(LOG_TAG, "Same MAC address as last scanned, skip. ");
                } else {
                    Log.d(LOG_TAG, "Scanned MAC address is " + deviceMac);
                    lastScannedMac = deviceMac;
                    SharedPreferences mSharedPreferences = context.getSharedPreferences("HbServiceData", Context.MODE_PRIVATE);
                    // "NA" is the default when no connected broadcast has stored a MAC yet, so no
                    // scanned MAC matches it.
                    String connectedMac = mSharedPreferences.getString("ConnectedMacAddress", "NA");
                    Log.d(LOG_TAG, "Last connected MAC address is " + connectedMac);
                    if (deviceMac.equals(connectedMac)) {
                        Log.i(LOG_TAG, "Reconnecting...");
                        // start AutoConnectService to manager auto connect
                        Intent mIntent = new Intent(context, AutoConnectService.class);
                        mIntent.putExtra("StartScan", false);
                        mIntent.putExtra("Connect", true);
                        mIntent.putExtra("ConnectedMac", connectedMac);
                        context.startService(mIntent);
                        // Clearing the last MAC lets the next report of this same controller
                        // trigger another reconnect instead of being skipped.
                        lastScannedMac = "";
                    }
                }
                // Scan-mode reports never reach the shared startService call; a reconnect has
                // already been started above if one was needed.
                return;
            } else {
                // Outside scan mode every report is forwarded as AddDevice with no duplicate
                // check, and RSSI defaults to 0 when the extra is absent.
                Intent mIntent = new Intent(context, AutoConnectService.class);
                mIntent.putExtra("AddDevice", true);  // fetch the HummingBird name and mac address from intent
                String deviceMac = intent.getStringExtra("DeviceMac");
                String deviceName = intent.getStringExtra("DeviceName");
                int rssi = intent.getIntExtra("DeviceRssi", 0);
                mIntent.putExtra("DeviceName", deviceName);
                mIntent.putExtra("DeviceMac", deviceMac);
                mIntent.putExtra("DeviceRssi", rssi);
                context.startService(mIntent);
                return;
            }
        } else if ((intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                && (BluetoothAdapter.STATE_ON == intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))) {
            // A STATE_CHANGED broadcast is only handled when the new state is STATE_ON; a missing
            // EXTRA_STATE reads as STATE_OFF and falls through to the final return.
            if (bootCompleted) {
                Log.i(LOG_TAG, "BluetoothAdapter enabled.");
                serviceIntent = new Intent(context, AutoConnectService.class);
                serviceIntent.putExtra("BluetoothEnabled", true);
            } else {
                return;
            }
        } else if (intent.getAction().equals("com.quasavex.wing.ble.picobroadcast.disconnected") && !intent.getBooleanExtra("isDisconnectManually",false) || intent.getAction().equals("com.quasavex.wing.bluetooth.ble.broadcast.timeout")) {
            // Controller is disconnected or timeout, begin to scan
            if (intent.getAction().equals("com.quasavex.wing.ble.picobroadcast.disconnected")) {
                Log.d(LOG_TAG, "Controller disconnected, begin to scan...");
            } else if (intent.getAction().equals("com.quasavex.wing.bluetooth.ble.broadcast.timeout")) {
                Log.d(LOG_TAG, "Controller connect timeout, begin to scan...");
            }
            // Reached for a disconnect not flagged isDisconnectManually, or for any timeout, since
            // && binds tighter than ||; scan mode stays on until a connected broadcast.
            scanMode = true;
            // A new scan: a device skipped in an earlier one counts again
            lastScannedMac = "";
            serviceIntent = new Intent(context, AutoConnectService.class);
            serviceIntent.putExtra("StartScan", true);
        } else if (intent.getAction().equals("com.quasavex.wing.ble.picobroadcast.connected")) {
            String connectedMac = intent.getStringExtra("connected_device_mac");
            SharedPreferences mSharedPreferences = context.getSharedPreferences("HbServiceData", Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = mSharedPreferences.edit();
            mEditor.putString("ConnectedMacAddress", connectedMac);
            // commit writes synchronously, so the stored MAC is in place before later scan reports
            // compare against it.
            mEditor.commit();
            Log.d(LOG_TAG, "Connected mac address stored, " + connectedMac);
            // Leaving scan mode sends later scan reports down the AddDevice path instead of the
            // reconnect check.
            scanMode = false;
            return;
        } else {
            // Any other action is ignored.
            return;
        }

        context.startService(serviceIntent);

    }

}
