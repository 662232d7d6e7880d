/*
 * Holds one device's name and address, copied once from the BluetoothDevice at construction, plus
 * a signal strength set separately. fastjson reads the getters to produce the address, name and
 * rssi fields of replies.
 */
package com.pelrevex.plugin.bluetooth.model;

import android.bluetooth.BluetoothDevice;

/**
 * 返回给JS的蓝牙设备：名称、MAC地址和信号强度
 */
public class ExtendedBluetoothDevice {
    private final String name;
    private final String address;
    /**
     * Stays 0 unless setRssi is called, so a listed device without a scan reading reports rssi 0.
     */
    private int rssi;

    public ExtendedBluetoothDevice(BluetoothDevice device) {
        this.name = device.getName();
        this.address = device.getAddress();
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
