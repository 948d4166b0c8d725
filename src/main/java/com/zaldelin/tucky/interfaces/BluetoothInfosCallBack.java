package com.zaldelin.tucky.interfaces;

import com.zaldelin.tucky.models.Events;

/**
 * Receives live readings and link changes. The address tells which Tucky sent them.
 */
public interface BluetoothInfosCallBack {
    void onGetNewTemperature(Events temperature);
    void onGetNewBatteryLevel(int battery, String adress);
    void onGetNewBodyPosition(int position, String adress);
    void onTuckyDisconnected(String adress);
    void onTuckyConnected(String adress);
    void onRemoveTuckyChildTie(String address);
}
