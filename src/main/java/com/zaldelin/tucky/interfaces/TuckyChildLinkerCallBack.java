/*
 * Callbacks for the host of the linking dialog: a chosen device address, no device found,
 * cancellation, or a request to fix BLE or location setup.
 */
package com.zaldelin.tucky.interfaces;

public interface TuckyChildLinkerCallBack {
    void onTuckySelected(String ble);
    void onTuckyNotFound();
    void onLinkerCancel();
    void showNoBleSupportPopup();
    void requireLocationPermission();
    void enableBluetooth();
    void enableLocation();
}
