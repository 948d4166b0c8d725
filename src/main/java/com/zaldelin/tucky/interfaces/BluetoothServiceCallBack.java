/*
 * Callback pair for a chosen BluetoothDevice together with a child string, or for cancellation.
 */
package com.zaldelin.tucky.interfaces;

import android.bluetooth.BluetoothDevice;

public interface BluetoothServiceCallBack {
    public void onDeviceSelected(BluetoothDevice device,String child);
    public void onDeviceCanceled();
}
