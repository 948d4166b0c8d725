/*
 * Runs background refresh and upload jobs, with each incoming Intent's action choosing one private
 * routine. IntentService handles intents one at a time on a worker thread, so these routines can
 * make blocking network calls. Most routines first require a Wi-Fi or mobile connection and a
 * logged-in User. Several also require ChildProvider.mergeChildList to succeed before they read
 * children from AppDatabase. After fetching, they call AppController.signalDataUpdateFor with the
 * id of each refreshed child. A caller of ACTION_RELOAD_DAY learns when the reload ends through
 * the ResultReceiver it passes in EXTRA_RECEIVER.
 */
package com.zaldelin.tucky.providers;

import android.app.IntentService;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.zaldelin.tucky.components.AppController;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.User;
import com.zaldelin.tucky.models.enums.ConnectionStatus;
import com.zaldelin.tucky.models.event.Connection;

import java.util.List;

/**
 * The type Provider service.
 */
public class ProviderService extends IntentService {

    /**
     * The constant ACTION_REQUEST_ALL.
     */
    public final static String ACTION_REQUEST_ALL = "com.zaldelin.tucky.ProviderService.ACTION_REQUEST_ALL";
    /**
     * The constant ACTION_SEND_ALL.
     */
    public final static String ACTION_SEND_ALL = "com.zaldelin.tucky.ProviderService.ACTION_SENT_ALL";
    /**
     * The constant ACTION_SEND_ALERTS.
     */
    public final static String ACTION_SEND_ALERTS = "com.zaldelin.tucky.ProviderService.ACTION_SEND_ALERTS";
    /**
     * The constant ACTION_RELOAD_DAY.
     */
    public final static String ACTION_RELOAD_DAY = "com.zaldelin.tucky.ProviderService.ACTION_RELOAD_DAY";
    /**
     * The constant ACTION_CREATE_CHILDREN.
     */
    public final static String ACTION_CREATE_CHILDREN = "com.zaldelin.tucky.ProviderService.ACTION_CREATE_CHILDREN";
    /**
     * The constant ACTION_DELETE_CHILDREN.
     */
    public final static String ACTION_DELETE_CHILDREN = "com.zaldelin.tucky.ProviderService.ACTION_DELETE_CHILDREN";
    /**
     * The constant ACTION_RELOAD_CHILDREN.
     */
    public final static String ACTION_RELOAD_CHILDREN = "com.zaldelin.tucky.ProviderService.ACTION_RELOAD_CHILDREN";
    /**
     * The constant ACTION_REQUEST_RECENT_CHILDREN_DATA.
     */
    public final static String ACTION_REQUEST_RECENT_CHILDREN_DATA = "com.zaldelin.tucky.ProviderService.ACTION_REQUEST_RECENT_CHILDREN_DATA";
    /**
     * The constant ACTION_REQUEST_RECENT_CHILD_DATA.
     */
    public final static String ACTION_REQUEST_RECENT_CHILD_DATA = "com.zaldelin.tucky.ProviderService.ACTION_REQUEST_RECENT_CHILD_DATA";

    /**
     * The constant EXTRA_ID.
     */
    public final static String EXTRA_ID = "com.zaldelin.tucky.ProviderService.EXTRA_ID";
    /**
     * The constant EXTRA_CHILD_ID.
     */
    public final static String EXTRA_CHILD_ID = "com.zaldelin.tucky.ProviderService.EXTRA_CHILD_ID";
    /**
     * The constant EXTRA_YEAR.
     */
    public final static String EXTRA_YEAR = "com.zaldelin.tucky.ProviderService.EXTRA_YEAR";
    /**
     * The constant EXTRA_MONTH.
     */
    public final static String EXTRA_MONTH = "com.zaldelin.tucky.ProviderService.EXTRA_MONTH";
    /**
     * The constant EXTRA_DAY.
     */
    public final static String EXTRA_DAY = "com.zaldelin.tucky.ProviderService.EXTRA_DAY";
    /**
     * The constant EXTRA_RECEIVER.
     */
    public final static String EXTRA_RECEIVER = "com.zaldelin.tucky.ProviderService.EXTRA_RECEIVER";

    private static final String TAG = ProviderService.class.getSimpleName();

    /**
     * Instantiates a new Provider service.
     */
    public ProviderService() {
        // The name passed to IntentService becomes the name of its worker thread.
        super(ProviderService.class.getSimpleName());
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // An action with no case here is ignored and the intent has no effect.
        switch (action) {
            case ACTION_REQUEST_ALL:
                requestAll();
                break;
            case ACTION_SEND_ALL:
                sendAll();
                break;
            // Unlike ACTION_SEND_ALL, this path runs no connection, login or merge check before
            // sending alerts.
            case ACTION_SEND_ALERTS:
                DataProvider.sendAlerts(getApplicationContext());
                break;
            case ACTION_RELOAD_DAY:
                reloadDay(intent);
                break;
            case ACTION_RELOAD_CHILDREN:
                reloadChildren();
                break;
            case ACTION_REQUEST_RECENT_CHILDREN_DATA:
                requestRecentChildrenData();
                break;
            case ACTION_REQUEST_RECENT_CHILD_DATA:
                requestRecentChildData(intent);
                break;
        }
    }

    private void requestAll() {
        // Download user informations and children
        if (isConnected() && User.getInstance().isLogged()) {
            // A null callback is accepted because getInformation checks for null before reporting.
            // The call blocks until the user request completes.
            UserProvider.getInformation(this, null);
            // reloadChildren repeats the connection and login checks and adds the merge check, so
            // user information can update even when the merge fails.
            reloadChildren();
        }
    }

    private void sendAll() {
        // The && chain short-circuits, so mergeChildList runs only when online and logged in, and
        // a false result from it stops both uploads. Alerts are sent before data.
        if (isConnected() && User.getInstance().isLogged() && ChildProvider.mergeChildList(getApplicationContext())) {
            DataProvider.sendAlerts(getApplicationContext());
            DataProvider.sendData(getApplicationContext());
        }
    }

    private void reloadDay(Intent intent) {
        String id = intent.getStringExtra(EXTRA_CHILD_ID);
        // Year, month and day default to 0 when their extras are missing.
        int year = intent.getIntExtra(EXTRA_YEAR, 0);
        int month = intent.getIntExtra(EXTRA_MONTH, 0);
        int day = intent.getIntExtra(EXTRA_DAY, 0);
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);

        if (isConnected() && User.getInstance().isLogged() && ChildProvider.mergeChildList(getApplicationContext())) {
            DataProvider.getDayData(getApplicationContext(), id, year, month, day);
        }
        // The receiver gets result code 0 whether or not the reload ran, so a waiting caller is
        // released even when offline, logged out or when the merge fails.
        receiver.send(0, new Bundle());
    }

    private void reloadChildren() {
        if (isConnected() && User.getInstance().isLogged() && ChildProvider.mergeChildList(getApplicationContext())) {
            AppDatabase db = AppDatabase.getInstance(this);
            // Each stored child first has its latest information fetched and then gets an update
            // signal, in that order.
            List<Child> children = db.childDao().getAll();
            for (Child child : children) {
                DataProvider.getLastInformation(this, child);
                AppController.getInstance().signalDataUpdateFor(child.getId());
            }
        }
    }

    /**
     * Refreshes the single child named by EXTRA_CHILD_ID. Unlike requestRecentChildrenData, it
     * does not require the child list merge.
     */
    private void requestRecentChildData(Intent intent) {
        if (isConnected() && User.getInstance().isLogged()) {
            String id = intent.getStringExtra(EXTRA_CHILD_ID);

            AppDatabase db = AppDatabase.getInstance(getApplicationContext());
            Child child = db.childDao().get(id);

            // Skip if child have a Tucky associate
            if (db.tuckyDao().getWithAssociateChild(id) == null) {

                Connection connection = DataProvider.getLastConnection(getApplicationContext(), child);
                // Readings are fetched only when a last connection exists and its status is
                // CONNECTED. A null connection skips them.
                if (connection != null && connection.getStatus() == ConnectionStatus.CONNECTED) {
                    // Get child temp, battery and position
                    DataProvider.getLastTemperature(getApplicationContext(), child);
                    DataProvider.getLastBattery(getApplicationContext(), child);
                    DataProvider.getLastPosition(getApplicationContext(), child);
                }
            }

            // The update signal is sent even when the child was skipped or no readings were
            // fetched.
            AppController.getInstance().signalDataUpdateFor(id);
        }
    }

    private void requestRecentChildrenData() {
        // Applies the same per-child logic as requestRecentChildData to every stored child, but
        // only after a successful merge.
        if (isConnected() && User.getInstance().isLogged() && ChildProvider.mergeChildList(getApplicationContext())) {
            AppDatabase db = AppDatabase.getInstance(getApplicationContext());
            List<Child> children = db.childDao().getAll();
            for (Child child : children) {

                // Skip if child have a Tucky associate
                if (db.tuckyDao().getWithAssociateChild(child.getId()) == null) {
                    Connection connection = DataProvider.getLastConnection(getApplicationContext(), child);
                    if (connection != null && connection.getStatus() == ConnectionStatus.CONNECTED) {
                        // Get child temp, battery and position
                        DataProvider.getLastTemperature(getApplicationContext(), child);
                        DataProvider.getLastBattery(getApplicationContext(), child);
                        DataProvider.getLastPosition(getApplicationContext(), child);
                    }
                }
                // Every child in the list is signalled, including the ones skipped above.
                AppController.getInstance().signalDataUpdateFor(child.getId());
            }
        }
    }

    /**
     * Returns true only when the Wi-Fi or mobile network info is in CONNECTED state. Other network
     * types, a null ConnectivityManager or null network info all give false.
     */
    private boolean isConnected() {
        boolean connected = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo nInfoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo nInfoMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if ((nInfoWifi != null && nInfoWifi.getState() == NetworkInfo.State.CONNECTED) ||
                    (nInfoMobile != null && nInfoMobile.getState() == NetworkInfo.State.CONNECTED))
                connected = true;
        }
        return connected;
    }
}
