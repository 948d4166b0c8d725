/*
 * Callbacks for readings and link changes of a device named by its address string; new
 * temperatures arrive as an Events object without an address.
 */
package com.zaldelin.tucky.interfaces;

import com.zaldelin.tucky.models.Events;

public interface BluetoothInfosCallBack {
    void onGetNewTemperature(Events temperature);
    void onGetNewBatteryLevel(int battery, String address);
    void onGetNewBodyPosition(int position, String address);
    void onTuckyDisconnected(String address);
    void onTuckyConnected(String address);
    void onRemoveTuckyChildTie(String address);
}
