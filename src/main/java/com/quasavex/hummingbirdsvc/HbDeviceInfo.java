package com.quasavex.hummingbirdsvc;

import android.util.Log;

public class HbDeviceInfo {

    private String logTag = "HbDeviceInfo";
    // Controller device address
    private String deviceMacAddress;
    // Controller device name
    private String deviceName;
    // Average signal strength
    private int deviceRssi;
    // Accumulated signal strength
    private int sumDeviceRssi;
    // How many time has this MAC been scanned
    private int scanCount;

    // Gets the MAC address of the HummingBird controller
    public String getDeviceMacAddress() {
        return deviceMacAddress;
    }

    // Gets the name of the HummingBird controller
    public String getDeviceName() {
        return deviceName;
    }

    // Gets the average signal strength of the HummingBird controller
    public int getDeviceRssi() {
        return deviceRssi;
    }

    public int getScanCount() {
        return scanCount;
    }

    public int getSumDeviceRssi() {
        return sumDeviceRssi;
    }

    // 用来设置HummingBird的MAC地址
    public void setDeviceMacAddress(String devicemacAddress) {
        this.deviceMacAddress = devicemacAddress;
    }

    // 用来设置HummingBird的名字
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    // 用来设置HummingBird的信号强度
    public void setDeviceRssi(int deviceRssi) {
        this.deviceRssi = deviceRssi;
    }

    public void setScanCount(int scanCount) {
        this.scanCount = scanCount;
    }

    public void setSumDeviceRssi(int sumDeviceRssi) {
        this.sumDeviceRssi = sumDeviceRssi;
    }

    // Updates the accumulated signal strength
    public void updateExistDeviceRssi(HbDeviceInfo existDevice) {
        if (existDevice.getDeviceMacAddress().equals(deviceMacAddress)) {
            scanCount++;
            sumDeviceRssi = sumDeviceRssi + existDevice.getDeviceRssi();
            // Zero only if scanCount was -1 before the increment. The division is skipped in that
            // case.
            if (0 != scanCount) {
                deviceRssi = sumDeviceRssi / scanCount;
            }
        } else {
            Log.w(logTag, "Not the same MAC address.");
        }
    }
}
