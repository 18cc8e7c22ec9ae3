package com.example.liangzhu.scanner;

/**
 * No Bluetooth barcode scanner is paired with this device.
 */
public class DevicePairedNotFoundException extends Exception {
    public DevicePairedNotFoundException(String message) {
        super(message);
    }
}
