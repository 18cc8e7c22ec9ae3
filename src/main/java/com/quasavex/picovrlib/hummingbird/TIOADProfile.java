/*
 * Recognizes the OAD firmware-update service by comparing its UUID with the one in GattInfo.
 */
package com.quasavex.picovrlib.hummingbird;

import android.bluetooth.BluetoothGattService;

public class TIOADProfile {

    public static boolean isCorrectService(BluetoothGattService service) {
        return GattInfo.OAD_SERVICE.equals(service.getUuid());
    }
}
