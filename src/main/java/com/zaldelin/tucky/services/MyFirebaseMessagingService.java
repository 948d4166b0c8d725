/*
 * Handles Firebase Cloud Messaging traffic for the app. Incoming data messages are dispatched on
 * their "data_type" entry. An "alert" message has its child id, integer alert type and ISO time
 * parsed, and is passed to Alert.createAndShow only when both the date and the type convert. Any
 * other data type is only logged, and messages with an empty data map are ignored. Token refreshes
 * are only logged.
 */
package com.zaldelin.tucky.services;

import android.util.Log;

import com.zaldelin.tucky.models.enums.AlertType;
import com.zaldelin.tucky.models.event.Alert;
import com.zaldelin.tucky.utils.DateUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    private SimpleDateFormat mIsoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");


    public MyFirebaseMessagingService() {
        mIsoDateFormat.setTimeZone(TimeZone.getTimeZone("+0000"));
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // The logged token comes from FirebaseInstanceId, not from the parameter; s is passed on
        // only to super.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Notification-only messages carry an empty data map and fall through without any action.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> message = remoteMessage.getData();

            Log.d(TAG, "Message data type: " + message.get("data_type") );

            // Switching on a String throws NullPointerException when the "data_type" key is
            // absent.
            switch (message.get("data_type")) {
                case "alert":
                    String childId = message.get("child_id");
                    // Integer.parseInt turns "7" into 7, but throws NumberFormatException if
                    // "alert_type" is missing or not numeric.
                    int typeInt = Integer.parseInt(message.get("alert_type"));
                    String dateString = message.get("alert_time");
                    AlertType type = AlertType.fromInt(typeInt);
                    Date alertDate = DateUtil.isoStringToDate(dateString);

                    // The date is checked before the type, so a message with both values bad logs
                    // only the date error.
                    if (alertDate == null) {
                        String errorMessage = String.format("Bad date format %s", dateString);
                        Log.e(TAG, errorMessage);
                    } else if (type == null) {
                        String errorMessage = String.format("Bad type value %d", typeInt);
                        Log.e(TAG, errorMessage);
                    } else {
                        // The application context is passed rather than the service itself.
                        Alert.createAndShow(this.getApplicationContext(), childId, alertDate, type, true);
                    }

                    break;

                default:
                    Log.d(TAG, "Unknow data type : " + message.get("data_type"));
            }
        }
    }
}
