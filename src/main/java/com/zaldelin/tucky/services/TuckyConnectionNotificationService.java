/*
 * Bound Android service that keeps a foreground notification showing how many devices SdkBridge
 * reports as associated. onCreate publishes the instance through a static field and starts a
 * worker thread. That thread replays the stored associations through Tools.associate or
 * Tools.dissociate and refreshes the notification after each entry. associate and dissociate go
 * through SdkBridge and then refresh the notification. A positive count starts or updates
 * foreground notification 1, and a zero count removes it. Connections are dropped in onDestroy and
 * reloadTuckyService. When the task is removed, every connected and associated id is also
 * dissociated before the service stops itself.
 */
package com.zaldelin.tucky.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.components.AppController;
import com.zaldelin.tucky.utils.SdkBridge;
import com.zaldelin.tucky.utils.Tools;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public class TuckyConnectionNotificationService extends Service {

    private final static String TAG = TuckyConnectionNotificationService.class.getSimpleName();

    /**
     * Returned from every onBind call; LocalBinder.getService is package-private, so only classes
     * in this package can reach the instance through it.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Assigned in onCreate and read by getInstance.
     */
    private static TuckyConnectionNotificationService uniqInstance;

    public static TuckyConnectionNotificationService getInstance() {
        // With no instance created yet, this asks AppController to restart the application and
        // then returns the field as it stands.
        if (uniqInstance == null) {
            AppController.getInstance().restartApplication();
        }
        return uniqInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.v(TAG, "onCreate (sdk:" + Build.VERSION.SDK_INT + ")");
        uniqInstance = this;

        // The instance is published before the load starts, so getInstance already returns it
        // while associations are still loading.
        loadAssociate();
    }

    public void reloadTuckyService() {
        // The order is: disconnect every device, hand the service to Tools.stopTuckyService, then
        // start a fresh association load.
        disconnectAll();
        Tools.stopTuckyService(this);

        loadAssociate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.v(TAG, "onDestroy");

        this.disconnectAll();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e(TAG, "END");
        // SdkBridge reports each id it disconnects that was connected and associated, and each one
        // is dissociated using the application context. stopSelf runs only after this call
        // returns.
        SdkBridge
                .INSTANCE
                .disconnectAllConnectedAndAssociated(new Function1<String, Unit>() {
                    // From Java, a Kotlin Function1 must return Unit; null is returned here.
                    @Override public Unit invoke(String id) {
                        Tools.dissociate(TuckyConnectionNotificationService.this.getApplicationContext(), id);
                        return null;
                    }
                });
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void loadAssociate() {
        // forAllLoadAssociate runs on a new thread because Android calls onCreate on the main
        // thread.
        Thread t =  new Thread(new Runnable() {@Override public void run() {
                                            SdkBridge
                                                .INSTANCE
                                                .forAllLoadAssociate(new Function2<Boolean, String, Unit>() {
                                                    // Called once per stored entry: true re-associates
                                                    // the id, false dissociates it.
                                                    @Override public Unit invoke(Boolean isAssociated, String id) {
                                                        if (isAssociated) {
                                                            Tools.associate(TuckyConnectionNotificationService.this.getApplicationContext(), id);
                                                        } else {
                                                            Tools.dissociate(TuckyConnectionNotificationService.this.getApplicationContext(), id);
                                                        }
                                                        // The notification is refreshed after every entry,
                                                        // so the shown count follows the load as it
                                                        // progresses.
                                                        updateNotification();

                                                        return null;
                                                    }
                                                });
                                        }}
            );
        t.start();
    }

    public void associate(@NonNull String id, @NonNull String ref) {
        SdkBridge.INSTANCE.associate(id, ref);
        updateNotification();
    }

    public void dissociate(@NonNull String id) {
        SdkBridge.INSTANCE.dissociate(id);
        updateNotification();
    }



    /**
     * The lint suppression covers the channel API; at run time the SDK_INT check below does the
     * guarding.
     */
    @SuppressLint("NewApi")
    private void updateNotification() {
        // The count is read fresh on every call. Any value of 0 or below takes the else branch and
        // removes the notification.
        int tuckyCount = SdkBridge.INSTANCE.getAssociatedTuckyCount();
        if (tuckyCount > 0) {

            NotificationManager mNotificationManager =
                    (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {

                // This channel id must match the one created below, or on API 26 and later the
                // notification is not shown.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "bluetooth_notification_channel");
                mBuilder.setAutoCancel(true);
                // PRIORITY_MIN applies only before API 26; from then on the LOW importance of the
                // channel decides.
                mBuilder.setPriority(Notification.PRIORITY_MIN);
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                mBuilder.setWhen(System.currentTimeMillis());

                mBuilder.setSmallIcon(R.drawable.icon_notification);
                mBuilder.setColor(getApplicationContext().getResources().getColor(R.color.tuckyBlue));

                // The plural form is chosen by tuckyCount, which is also passed as the format
                // argument; 1 selects the "one" form and 3 the "other" form.
                String message = getResources().getQuantityString(R.plurals.tucky_connection_notification, tuckyCount, tuckyCount);

                mBuilder.setContentTitle(message);
                mBuilder.setGroup("bluetooth_group");

                // Notification channels exist only from API 26. Creating one again with the same
                // id reuses the existing channel, so repeating this on every refresh adds no
                // duplicates.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel("bluetooth_notification_channel", "Bluetooth", NotificationManager.IMPORTANCE_LOW);
                    mNotificationManager.createNotificationChannel(channel);
                }

                Notification notification = mBuilder.build();
                // Each refresh reuses id 1, so it replaces the same notification instead of
                // posting a new one.
                startForeground(1, notification);
            }

        } else {
            // Passing true also removes the notification, not only the foreground state.
            stopForeground(true);
        }
    }

    public class LocalBinder extends Binder {
        TuckyConnectionNotificationService getService() {
            return TuckyConnectionNotificationService.this;
        }
    }

    public void disconnectAll() {
        Log.v(TAG, "disconnectAll");

        SdkBridge.INSTANCE.disconnectAll();
    }
}
