package com.quasavex.picovrlib.hummingbird;

import java.util.UUID;

/**
 * GATT names the controller service uses. The controller's own data service, its notify and write
 * characteristics and the connection-parameter (io) service must match the controller's firmware.
 */
public class GattInfo {
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG =
        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFORMATION_SERVICE =
        UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID HB_DATA_SERVICE =
        UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID HB_NOTIFY_CHARACTERISTIC =
        UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    public static final UUID HB_WRITE_CHARACTERISTIC =
        UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    // Its second characteristic takes the connection parameters
    public static final UUID IO_SERVICE =
        UUID.fromString("f000ccc0-0451-4000-b000-000000000000");
    // TI OAD: identify, then block characteristic
    public static final UUID OAD_SERVICE =
        UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
}
