package com.quasavex.picovrlib.hummingbird;

public class LarkStatus {
    // Connection state of the controller: one of the BluetoothProfile STATE_ values
    public static int connectStatus;
}
