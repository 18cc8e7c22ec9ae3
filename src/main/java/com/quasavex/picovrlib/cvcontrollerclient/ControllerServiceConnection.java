/*
 * Keeps ControllerClient's shared state in step with the binding: connect stores the service
 * proxy, sets bound, registers a callback, then tells the listener and broadcasts; disconnect
 * clears both and tells them too.
 */
package com.quasavex.picovrlib.cvcontrollerclient;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService;

final class ControllerServiceConnection implements ServiceConnection {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        Log.i("ControllerClient", "scv ServiceConnection Connected ");
        ControllerClient.msCVService = CVControllerAIDLService.Stub.asInterface(service);
        ControllerClient.bound = true;

        try {
            // A failed registration is only printed; bound stays true and bindSuccess and the
            // broadcast still follow, but no events will arrive.
            ControllerClient.msCVService.registerCallback(new ControllerServiceCallback(this));
        } catch (RemoteException exception) {
            exception.printStackTrace();
        }
        if (ControllerClient.bindCallback != null) {
            ControllerClient.bindCallback.bindSuccess();
        }
        // ControllerClient.mContext must already be set, since this broadcast uses it.
        ControllerClient.mContext.sendBroadcast(new Intent(ControllerClient.ACION_CONTROLLER_SERVICE_BINDED));
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        Log.i("ControllerClient", "scv ServiceConnection Disconnected ");
        // Android calls this when the connection is lost, such as when the service process dies,
        // and may call onServiceConnected again once it restarts.
        ControllerClient.msCVService = null;
        ControllerClient.bound = false;
        if (ControllerClient.bindCallback != null) {
            ControllerClient.bindCallback.unbindSuccess();
        }
        ControllerClient.mContext.sendBroadcast(new Intent(ControllerClient.ACION_CONTROLLER_SERVICE_UNBINDED));
    }
}
