/*
 * Stores the device list as one Gson JSON array string under the Device_Favorite key of the
 * private DEVICE_APP preferences file. Every change is a read-modify-write: getDevices decodes the
 * whole list, the method edits it, and saveDevices encodes it again and writes it back. Callers
 * address entries by their position in the stored list.
 */
package com.zaldelin.tucky.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zaldelin.tucky.models.Device;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

public class ManageDevicePreference {

    public static final String PREFS_NAME = "DEVICE_APP";
    public static final String FAVORITES = "Device_Favorite";

    public ManageDevicePreference() {
        super();
    }


    /**
     * Replaces the stored list with the given one in full. commit writes synchronously before
     * returning.
     */
    public void saveDevices(Context context, ArrayList<Device> devices) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        editor = settings.edit();
        Gson gson = new Gson();
        String jsonFavorites = gson.toJson(devices);
        editor.putString(FAVORITES, jsonFavorites);
        editor.commit();
    }

    /**
     * Identifiers are compared with equals. An entry already stored under the same identifier is
     * dropped, and the new device is appended at the end, so it moves to the last position.
     */
    public void addDevice(Context context, Device Device) {
        ArrayList<Device> Devices = getDevices(context);
        if (Devices == null)
            Devices = new ArrayList<Device>();

        if (Devices.size() > 0) {
            for (int i = 0; i < Devices.size(); i++) {
                if (Devices.get(i).getIdentifier().equals(Device.getIdentifier())) {
                    Devices.remove(i);
                }
            }
        }
        Devices.add(Device);
        saveDevices(context, Devices);
    }

    /**
     * An index at or beyond the list size leaves the list unchanged, but the list is still written
     * back.
     */
    public void removeDevice(Context context, int index) {
        ArrayList<Device> Devices = getDevices(context);
        if (Devices == null)
            Devices = new ArrayList<Device>();
        if (Devices.size() > 0) {
            if (index < Devices.size()) {
                Devices.remove(index);
            }
        }
        saveDevices(context, Devices);
    }

    /**
     * index must name an existing entry of the stored list, because get throws for any other
     * value.
     */
    public void updateDeviceStatus(Context context, int index, int status) {
        ArrayList<Device> Devices = getDevices(context);
        Devices.get(index).setStatus(status);
        saveDevices(context, Devices);
    }

    /**
     * Clears every key in DEVICE_APP, not only the device list.
     */
    public void clearDevices(Context context) {
        SharedPreferences.Editor preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        preferences.clear();
        preferences.commit();
    }

    /**
     * Returns a new list on each call. It is empty when context is null or nothing has been
     * stored, and otherwise holds the decoded array in stored order. Changes to it are not
     * persisted until the list is passed to saveDevices.
     */
    public ArrayList<Device> getDevices(Context context) {
        SharedPreferences settings = null;
        ArrayList<Device> Devices = new ArrayList<Device>();
        if (context != null) {
            settings = context.getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE);
        }
        if (settings != null) {
            if (settings.contains(FAVORITES)) {
                String jsonFavorites = settings.getString(FAVORITES, null);
                Gson gson = new Gson();
                Device[] favoriteItems = gson.fromJson(jsonFavorites,
                        Device[].class);
                Devices.addAll(Arrays.asList(favoriteItems));
            } else {
                context.getSharedPreferences("DEVICE_APP", Context.MODE_PRIVATE).edit().putString("Device_Favorite", new Gson().toJson(Devices));
                Log.v("Debug", "Test 2");
            }
        }
        return Devices;
    }

}
