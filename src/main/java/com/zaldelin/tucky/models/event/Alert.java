/*
 * Represents an alert event of one AlertType for a child. createAndShow is the entry point: it
 * stores the alert through alertDao and shows a system notification built from the child's stored
 * data. For alerts not yet sent, it also triggers DataProvider.sendAlerts on a new thread. onSent,
 * the OnProviderListener callback, flags the alert as sent and saves it again. toJson builds the
 * upload payload.
 */
package com.zaldelin.tucky.models.event;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.activities.SplashScreen;
import com.zaldelin.tucky.components.AppController;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.ChildInformation;
import com.zaldelin.tucky.models.User;
import com.zaldelin.tucky.models.enums.AlertType;
import com.zaldelin.tucky.providers.DataProvider;
import com.zaldelin.tucky.providers.OnProviderListener;
import com.zaldelin.tucky.utils.DateUtil;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Alert extends Event implements OnProviderListener {

    /**
     * Row id. It stays null until setId is called, since neither constructor sets it.
     */
    private Long mId;
    private AlertType mType;

    public Alert() {}

    public Alert(Date date, String child_serial_number, AlertType type, boolean sent) {
        super(date, child_serial_number, sent);
        mType = type;
    }

    public AlertType getType() {
        return mType;
    }

    /**
     * Wraps a single {"code":"alert","value":<type code>} entry in an array. That array is then
     * stored as a JSON string in the event's "value", beside the box number, child serial and ISO
     * date. For FEVER the value string is [{"code":"alert","value":1}].
     */
    public JSONObject toJson() throws org.json.JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", "alert");
        jsonObject.put("value", mType.toInt());

        JSONArray jsonArray = new JSONArray();
        jsonArray.put(jsonObject);

        JSONObject jsonEvent = new JSONObject();
        // The box number comes from a string resource read through the AppController singleton,
        // not from the alert itself.
        jsonEvent.put("boxNumber", AppController.getInstance().getString(R.string.hub_numerique_child_box_number));
        jsonEvent.put("serialNumber", getChildId());
        jsonEvent.put("eventDate", DateUtil.dateToIsoString(getDate()));
        jsonEvent.put("value", jsonArray.toString());

        return jsonEvent;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),"Alert %s : %s", getDate(), mType);
    }

    /**
     * Reads the child and its information from the database by serial number. When no child row
     * exists, nothing is shown.
     */
    private void show(Context context) {
        Child child = AppDatabase.getInstance(context).childDao().get(getChildId());
        ChildInformation childInformation = AppDatabase.getInstance(context).childInformationDao().get(getChildId());
        if(child != null) {
            // The title puts the first name and the alert time, formatted as HH:mm in the default
            // locale, into the alert_title resource.
            String strDate = DateUtil.dateToString(this.mDate, "HH:mm", Locale.getDefault());
            String title = context.getResources().getString(R.string.alert_title, childInformation.getFirstName(), strDate);
            String message;
            // Every AlertType except UNDEFINE has its own message string. UNDEFINE falls through
            // to the default alert_unknown message.
            switch (this.mType) {
                case FEVER:
                    message = context.getString(R.string.alert_fever);
                    break;
                case POSITION:
                    message = context.getString(R.string.alert_position);
                    break;
                case DETACH:
                    message = context.getString(R.string.alert_detach);
                    break;
                case BATTERY:
                    message = context.getString(R.string.alert_battery);
                    break;
                case TEST:
                    message = context.getString(R.string.alert_test);
                    break;
                case LONG_BLE_DISCONNECTION:
                    message = context.getString(R.string.alert_long_ble_diconnection);
                    break;
                 case LONG_CLOUD_DISCONNECTION:
                    message = context.getString(R.string.alert_long_cloud_diconnection);
                    break;
                case HW_ERROR_UNDEFINE:
                    message = context.getString(R.string.alert_hw_unknown);
                    break;
                case HW_ERROR_I2C:
                    message = context.getString(R.string.alert_hw_I2C);
                    break;
                case HW_ERROR_BATTERY:
                    message = context.getString(R.string.alert_hw_battery);
                    break;
                case HW_ERROR_TEMPERATURE:
                    message = context.getString(R.string.alert_hw_temperature);
                    break;
                case HW_ERROR_ACCELEROMETER:
                    message = context.getString(R.string.alert_hw_accelerometer);
                    break;
                case HW_ERROR_CHARGER:
                    message = context.getString(R.string.alert_hw_charger);
                    break;
                case HW_ERROR_2V5:
                    message = context.getString(R.string.alert_hw_2V5);
                    break;
                default:
                    message = context.getResources().getString(R.string.alert_unknown);
                    break;
            }
            this.showNotificationAndDialog(context, title, message);
        }
    }

    /**
     * Builds and posts the notification on the main thread through a Handler, so callers on any
     * thread can use it. The method returns before the notification is shown.
     */
    private void showNotificationAndDialog(final Context context, final String title, final String text) {

        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                // A random id per notification means a new alert normally adds a notification
                // instead of replacing the previous one.
                int alertNotificationId = UUID.randomUUID().hashCode();
                String channelName = context.getString(R.string.alerts);

                // Tapping the notification opens SplashScreen with its parent stack. Request code
                // 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes it each time.
                Intent alertNotificationIntent = new Intent(context, SplashScreen.class);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addNextIntentWithParentStack(alertNotificationIntent);
                PendingIntent alertNotificationPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Without a NotificationManager, nothing is shown and no error is raised.
                if (nm != null) {
                    // This channel id must match the channel created below for Android O and
                    // later.
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "alerts_notification_channel");
                    mBuilder.setAutoCancel(true);
                    mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                    mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                    mBuilder.setWhen(System.currentTimeMillis());
                    mBuilder.setSmallIcon(R.drawable.icon_notification);
                    mBuilder.setColor(context.getResources().getColor(R.color.tuckyBlue));

                    mBuilder.setTicker(title);
                    mBuilder.setContentTitle(title);
                    mBuilder.setContentText(text);
                    mBuilder.setContentIntent(alertNotificationPendingIntent);
                    mBuilder.setGroup("alerts_group");

                    // From Android O, the channel decides sound and importance, and creating a
                    // channel that already exists does not reset its settings. Older versions
                    // instead take the sound from the user's ringtone setting on the builder.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel mChannel = new NotificationChannel("alerts_notification_channel", channelName, NotificationManager.IMPORTANCE_HIGH);
                        nm.createNotificationChannel(mChannel);
                    } else {
                        final Uri defaultRingtoneUri = User.getInstance().getRingtoneUri();
                        mBuilder.setSound(defaultRingtoneUri);
                    }

                    Notification alertNotification = mBuilder.build();
                    nm.notify(alertNotificationId, alertNotification);
                }

            }
        });

    }

    /**
     * Example of the truncation: 10:15:30.750 becomes 10:15:30.000. Saving comes before showing,
     * so if the store raises a constraint error, control reaches the catch before any notification
     * or upload.
     */
    public static void createAndShow(Context context, String childSerialNumber, Date date, AlertType type, boolean sent) {
        // Truncate to whole seconds
        date = new Date(1000 * (date.getTime() / 1000));
        try {
            Alert alert = new Alert(date, childSerialNumber, type, sent);
            AppDatabase.getInstance(context).alertDao().save(alert);
            alert.show(context);
            // Alerts created with sent set to true are stored and shown but not uploaded. The
            // upload runs on its own thread, off the caller's.
            if(!sent) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DataProvider.sendAlerts(context);
                    }
                }).start();
            }
        } catch(android.database.sqlite.SQLiteConstraintException e) {
            // Alert already stored: neither shown nor sent again
        }
    }

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        this.mId = id;
    }

    /**
     * Marks this alert as sent and saves it again through alertDao, so the stored copy carries the
     * flag.
     */
    @Override
    public void onSent(Context context) {
        setSent(true);
        AppDatabase.getInstance(context).alertDao().save(this);
    }
}
