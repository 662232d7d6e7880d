package com.pelrevex.plugin.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * 配对、蓝牙开关、A2DP连接状态的回调，由 MyBtReceiver 调用。
 * For the adapter on/off events the device is null: those broadcasts carry none.
 */
public interface BondCallback {
    void startBond(BluetoothDevice device);

    void BondSuccess(BluetoothDevice device);

    void BondFailed(BluetoothDevice device);

    void onBluetoothClose(BluetoothDevice device);

    void onBluetoothOpen(BluetoothDevice device);

    void onA2dpConnected(BluetoothDevice device);

    void onA2dpDisconnected(BluetoothDevice device);
}
