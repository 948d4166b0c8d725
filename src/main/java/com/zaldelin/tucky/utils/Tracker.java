/*
 * Sends analytics to a single FirebaseAnalytics instance that the singleton fetches once from
 * AppController. setUserId runs on a background thread and picks the user id, the connection type
 * and whether collection is on from the User state. setScreen and sendTuckyUsed log straight away
 * on the caller's thread.
 */
package com.zaldelin.tucky.utils;

import android.app.Activity;
import android.os.Bundle;

import com.zaldelin.tucky.components.AppController;
import com.zaldelin.tucky.models.User;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Tracker {
    /**
     * The instance is built when the class loads, so AppController must already be set up before
     * Tracker is first used.
     */
    private static final Tracker ourInstance = new Tracker();
    /**
     * A single thread runs queued setUserId calls one at a time, in the order they were sent.
     */
    private ExecutorService trackerThreadExecutor = Executors.newSingleThreadExecutor();

    private FirebaseAnalytics mFirebaseAnalytics;

    public static Tracker getInstance() {
        return ourInstance;
    }

    private Tracker() {
        mFirebaseAnalytics = AppController.getInstance().getFirebaseAnalytics();
    }

    public void setUserId() {
        trackerThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (User.getInstance().isLogged()) {
                    mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
                    // The id is the 32-character md5 hex of the email, not the email itself.
                    mFirebaseAnalytics.setUserId(Tools.md5(User.getInstance().getEmail()));
                    mFirebaseAnalytics.setUserProperty("connection_type", "login");
                } else if (User.getInstance().isGuest()) {
                    mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
                    mFirebaseAnalytics.setUserId(mFirebaseAnalytics.getFirebaseInstanceId());
                    mFirebaseAnalytics.setUserProperty("connection_type", "guest");
                } else {
                    // When the user is neither logged in nor a guest, collection is turned off and
                    // stored analytics data is reset.
                    mFirebaseAnalytics.setAnalyticsCollectionEnabled(false);
                    mFirebaseAnalytics.resetAnalyticsData();
                }
            }
        });
    }

    public void setScreen(Activity activity, String screenClass) {
        mFirebaseAnalytics.setCurrentScreen(activity, screenClass, null /* class override */);
    }

    public void sendTuckyUsed(String address) {
        Bundle bundle = new Bundle();
        bundle.putString("event_type", "temperature");
        bundle.putString("serial_number", address);
        mFirebaseAnalytics.logEvent("ble_event", bundle);
    }
}
