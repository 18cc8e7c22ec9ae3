/*
 * Recognizes the standard GATT Device Information service by comparing its UUID with the one in
 * GattInfo.
 */
package com.quasavex.picovrlib.hummingbird;

import android.bluetooth.BluetoothGattService;

public class DeviceInformationServiceProfile {

    public static boolean isCorrectService(BluetoothGattService service) {
        return GattInfo.DEVICE_INFORMATION_SERVICE.equals(service.getUuid());
    }
}
