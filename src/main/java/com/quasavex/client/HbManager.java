/*
 * Sets up the controller service connection and owns one HbController. The constructor registers a
 * receiver for service-bound and service-created broadcasts. InitServices decides, from the device
 * model and the installed services, whether to start the controller service or bind to the
 * existing one. A created service is then bound; a bound service on a phone with no connected
 * controller triggers auto-connect. Pause stops the controller, unbinds and unregisters the
 * receiver; Resume reverses those steps and refreshes handedness.
 */
package com.quasavex.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.quasavex.picovrlib.hummingbirdclient.HbClientActivity;

public class HbManager
{

    private Context context = null;

    /**
     * Set by InitServices; isPhone decides whether a bound service triggers auto-connect.
     */
    private boolean hbServiceExisted = false;
    private boolean isPhone = false;
    private boolean assistantInstalled = false;

    private HbController hbController = null;
    /**
     * Kept so Resume can register again with the same actions.
     */
    private final IntentFilter filter = new IntentFilter();
    private boolean receiverRegistered = false;

    public HbManager(Context context) {
        this.context = context;
        filter.addAction(HbTool.ACTION_BLE_HBSERVICE_BINDED);
        filter.addAction(HbTool.ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED);
        // Registered until Pause, and again on Resume.
        this.context.registerReceiver(receiver, filter);
        receiverRegistered = true;
        hbController = new HbController(this.context);
        Log.d("HbManager", " created");
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("HbManager", "" + intent.getAction());
            if (intent.getAction().equals(HbTool.ACTION_BLE_HBSERVICE_BINDED)) {
                // getConnectState also refreshes the controller's cached state.
                int connectState = hbController.getConnectState();
                if (connectState == HbTool.STATE_DISCONNECTED) {
                    if (isPhone) {
                        connnectHB();
                    }
                }
            } else if (intent.getAction().equals(HbTool.ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED)) {
                bindHbIfExisted();
            }
        }
    };

    public void connnectHB() {
        // Auto-connect is requested only when the auto-connect service is present; otherwise
        // nothing happens.
        if (HbClientActivity.isAutoConnectServiceExisted(context)) {
            HbClientActivity.autoConnectHbController(10 * 1000, "test");
        }
    }

    private void bindHbIfExisted() {
        // Existence is queried again on each call rather than reusing the InitServices result.
        hbServiceExisted = HbClientActivity.isHbServiceExisted(context);
        if (hbServiceExisted) {
            Log.d("HbManager", "bindHbService");
            HbClientActivity.bindHbService(context);
        } else {
            Log.d("HbManager", "HbService not Exist");
        }

    }

    private void unbindHbService() {
        HbClientActivity.unbindHbService(context);
    }

    private boolean isPhoneDevice() {
        String model = Build.MODEL;
        Log.d("HbManager", "model " + Build.MODEL);
        // A model counts as a phone only if it contains no "Pico" and is not a substring of the
        // listed names; for example, "Neo" is a substring and so counts as not a phone.
        return !(("Pico Goblin,Pico Neo,Pico Neo DKS,Neptune VR9 Triton").contains(model))
                && !model.contains("Pico");
    }

    public void InitServices() {
        Log.d("HbManager", " Init");

        // for phone
        isPhone = isPhoneDevice();
        assistantInstalled = HbClientActivity.isControllerServiceInstalled(context);
        hbServiceExisted = HbClientActivity.isHbServiceExisted(context);
        Log.d("HbManager", "isPhone " + isPhone + " isAssistantInstall " + assistantInstalled + " isHbServiceExist " + hbServiceExisted);

        // On a phone the assistant must be installed; its service is started if absent, and the
        // created broadcast then leads to a bind.
        if (isPhone) {
            if (assistantInstalled) {// for phone
                if (!hbServiceExisted) {
                    HbClientActivity.startControllerService(context);
                } else {
                    HbClientActivity.bindHbService(context);
                }
            } else {
                Log.e("HbManager", "Need install assistant for phone!");
            }
        } else {
            if (hbServiceExisted) {
                HbClientActivity.bindHbService(context);
            } else {
                Log.e("HbManager", "System HbService not Exist!");
            }
        }

    }

    public void Pause() {
        Log.d("HbManager", " Pause");
        // The controller's receiver is removed before the service is unbound.
        hbController.Stop();
        unbindHbService();
        if (receiverRegistered) {
            context.unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    public void Resume() {
        Log.d("HbManager", " Resume");
        if (!receiverRegistered) {
            context.registerReceiver(receiver, filter);
            receiverRegistered = true;
        }
        // Binds again, then restarts the controller's receiver and rereads handedness in case it
        // changed while paused.
        bindHbIfExisted();
        hbController.Start();
        hbController.UpdateHandness();
    }

    public void setHbListener(HbListener l) {
        Log.d("HbManager", "setHbListener");
        if (hbController != null) {
            hbController.setHbListener(l);
            // Setting a listener also starts the controller's receiver; Start ignores repeat
            // registration.
            hbController.Start();
        }
    }

    public HbController getHbController() {
        return hbController;
    }
}
