package com.zaldelin.tucky.models;

/**
 * A remembered Bluetooth device, kept as Gson JSON by ManageDevicePreference. Not a Room entity.
 */
public class Device {

    private String identifier;
    private String userId;
    private int status;

    public String getIdentifier() {
        return identifier;
    }

    public String getUserId() {
        return userId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
