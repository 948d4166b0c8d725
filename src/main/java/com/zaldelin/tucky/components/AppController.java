/*
 * An Application subclass that starts shared services and turns Tucky SDK broadcasts into database
 * changes and in-app notices. onCreate stores the singleton, gets analytics, loads the user,
 * initialises ThreeTen and SdkBridge, and then registers a receiver for seven SDK actions. The
 * receiver resolves the Tucky from the address extra, creating a row when the address is new, and
 * then dispatches on the action to SdkBridge. Some cases also send a local data-update broadcast,
 * and signalChildUpdate is the counterpart for the child list. Other helpers lazily build a single
 * OkHttpClient, copy the database and logcat to external storage, and relaunch the process into
 * the login or splash screen.
 */
package com.zaldelin.tucky.components;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.zaldelin.tucky.activities.LoginActivity;
import com.zaldelin.tucky.activities.SplashScreen;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Tucky;
import com.zaldelin.tucky.models.User;
import com.zaldelin.tucky.models.enums.AlertType;
import com.zaldelin.tucky.models.enums.ConnectionStatus;
import com.zaldelin.tucky.models.enums.TemperatureColor;
import com.zaldelin.tucky.models.event.Connection;
import com.zaldelin.tucky.utils.Const;
import com.zaldelin.tucky.utils.SdkBridge;
import com.zaldelin.tuckysdk.TuckyService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jakewharton.threetenabp.AndroidThreeTen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * {@link AppController} allows to communicate with the SDK tucky
 *
 * @see MultiDexApplication
 */
public class AppController extends MultiDexApplication {
    public static final String TAG = AppController.class.getSimpleName();

    /**
     * These actions are sent only through LocalBroadcastManager, so only receivers in this process
     * see them. A data update carries the child id in EXTRA_CHILD_ID.
     */
    public static final String BROADCAST_DATA_UPDATE = "com.zaldelin.tucky.BROADCAST_DATA_UPDATE";
    public static final String BROADCAST_CHILD_UPDATE = "com.zaldelin.tucky.BROADCAST_CHILD_UPDATE";

    public static final String EXTRA_CHILD_ID = "com.zaldelin.tucky.EXTRA_CHILD_ID";
    private OkHttpClient okHttpClient = null;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * This field is set in onCreate, so getInstance returns null if it is called before the
     * application has been created.
     */
    private static AppController mInstance;

    /**
     * Called when the application is starting, before any other application objects have been created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        saveDBAndLog();

        User.getInstance().load(getApplicationContext());

        AndroidThreeTen.init(this);

        SdkBridge.INSTANCE.initialize(getApplicationContext());

        // Registration comes last, after SdkBridge and the user are initialised, because every
        // event the receiver accepts is handed on to SdkBridge.
        registerBroadcastReceiver();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }


    /**
     * Get The current instance of {@link AppController}
     */
    public static synchronized AppController getInstance() {
        return mInstance;
    }

    /**
     * Lazily builds the shared {@link OkHttpClient}
     *
     * @return a {@link OkHttpClient} instance
     */
    public OkHttpClient getOkHttpClient
            () {
        // The client is built on the first call, with 30-second connect, write and read timeouts
        // and retry on connection failure, and later calls return that same instance.
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();
        }

        return okHttpClient;
    }


    public void registerBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zaldelin.tuckySdk.ACTION_NEW_CONNECTION_STATUS");
        intentFilter.addAction("com.zaldelin.tuckySdk.ACTION_NEW_TEMPERATURE");
        intentFilter.addAction("com.zaldelin.tuckySdk.ACTION_NEW_POSITION");
        intentFilter.addAction("com.zaldelin.tuckySdk.ACTION_NEW_BATTERY");
        intentFilter.addAction("com.zaldelin.tuckySdk.ACTION_NEW_ALERT");
        intentFilter.addAction("com.zaldelin.tuckySdk.ACTION_DEVICE_INFO");
        intentFilter.addAction("com.zaldelin.tuckySdk.ACTION_ERROR");

        // With RECEIVER_NOT_EXPORTED, other apps cannot deliver broadcasts to this receiver, so
        // the SDK actions must come from within this app.
        ContextCompat.registerReceiver(this, mBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Receives the events broadcast by the Tucky SDK
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A null action has to return here, because the string switch below would throw a
            // NullPointerException on null.
            if (intent.getAction() == null) {
                return;
            }
            Log.e(TAG, "receiver: " + intent.getAction());
            String address = intent.getStringExtra("com.zaldelin.tuckySdk.EXTRA_TUCKY_ADDRESS");

            Tucky tucky = AppDatabase.getInstance(getApplicationContext()).tuckyDao().getWithAddress(address);
            if (tucky == null) {
                Log.v(TAG, "Tucky address not found in database");
                // When no address is given, the event is treated as a global error. The app toasts
                // the error name, marks the last connection of each associated Tucky as
                // disconnected, signals each of those children, and stops.
                if (address == null) {
                    Log.e(TAG, "Tucky address is null; ERROR");
                    int error = intent.getIntExtra("com.zaldelin.tuckySdk.EXTRA_ERROR", 0);
                    Toast.makeText(AppController.this, TuckyService.nameForError(error), Toast.LENGTH_LONG).show();

                    for (String unregisterTuckyAddress : SdkBridge.INSTANCE.getAssociatedTuckysAddresses()) {
                        Tucky unregisterTucky = AppDatabase.getInstance(getApplicationContext()).tuckyDao().getWithAddress(unregisterTuckyAddress);
                        Connection connection = AppDatabase.getInstance(getApplicationContext()).connectionDao().getLast(unregisterTucky.getAssociateChildId());
                        connection.setStatus(ConnectionStatus.DISCONNECTED);
                        AppDatabase.getInstance(getApplicationContext()).connectionDao().save(connection);

                        signalDataUpdateFor(unregisterTucky.getAssociateChildId());
                    }
                    return;
                }

                tucky = new Tucky(address);
                // The id returned by insert is stored on the new object, so the SdkBridge calls
                // below receive a Tucky that already carries its stored id.
                tucky.setId(AppDatabase.getInstance(getApplicationContext()).tuckyDao().insert(tucky));
            }

            float temperature;
            int status;
            int color;
            int batteryLevel;
            int position;
            int alert;
            long time;

            // Only the connection-status and error cases send signalDataUpdateFor here; the other
            // five cases send no broadcast from this method.
            switch (intent.getAction()) {
                case "com.zaldelin.tuckySdk.ACTION_NEW_CONNECTION_STATUS":
                    status = intent.getIntExtra("com.zaldelin.tuckySdk.EXTRA_CONNECTION_STATUS", -1);
                    // SDK codes: -1 unknown, 0 connected, 1 disconnected
                    switch (status) {
                        case -1:
                            tucky.setStatus(Tucky.Status.UNKNOWN);
                            break;
                        case 0:
                            tucky.setStatus(Tucky.Status.CONNECTED);
                            break;
                        case 1:
                            tucky.setStatus(Tucky.Status.DISCONNECTED);
                            break;
                        default:
                            break;
                    }

                    // A status code outside -1, 0 and 1 falls to the default case and leaves the
                    // Tucky's status unchanged, but the raw code still reaches fromIntSdkMapping.
                    SdkBridge.INSTANCE.onNewConnection(tucky, ConnectionStatus.fromIntSdkMapping(status));
                    signalDataUpdateFor(tucky.getAssociateChildId());
                    break;

                case "com.zaldelin.tuckySdk.ACTION_NEW_TEMPERATURE":
                    // Missing extras fall back to a temperature of 0, a color of -1 and a time of
                    // 0, and a time of 0 gives a Date at the epoch.
                    temperature = intent.getFloatExtra("com.zaldelin.tuckySdk.EXTRA_TEMPERATURE", 0);
                    color = intent.getIntExtra("com.zaldelin.tuckySdk.EXTRA_COLOR", -1);
                    time = intent.getLongExtra("com.zaldelin.tuckySdk.EXTRA_TIMESTAMP", 0);

                    SdkBridge.INSTANCE.newTemperature(tucky, new Date(time), temperature, TemperatureColor.fromInt(color));
                    break;

                case "com.zaldelin.tuckySdk.ACTION_NEW_POSITION":
                    position = intent.getIntExtra("com.zaldelin.tuckySdk.EXTRA_POSITION", 0);

                    SdkBridge.INSTANCE.updatePosition(tucky, position, getApplicationContext());
                    break;

                case "com.zaldelin.tuckySdk.ACTION_NEW_BATTERY":
                    batteryLevel = intent.getIntExtra("com.zaldelin.tuckySdk.EXTRA_BATTERY_LEVEL", -1);

                    SdkBridge.INSTANCE.updateBattery(tucky, batteryLevel);
                    break;

                case "com.zaldelin.tuckySdk.ACTION_NEW_ALERT":
                    alert = intent.getIntExtra("com.etakescae.tuckySdk.EXTRA_ALERT_TYPE", -1);

                    // The alert time is the moment of receipt rather than a value from an extra.
                    // java.sql.Date can be passed here because it subclasses java.util.Date.
                    SdkBridge.INSTANCE.newAlert(tucky, new java.sql.Date(System.currentTimeMillis()), AlertType.fromInt(alert));
                    break;

                case "com.zaldelin.tuckySdk.ACTION_ERROR":
                    int error = intent.getIntExtra("com.zaldelin.tuckySdk.EXTRA_ERROR", 0);
                    int step = intent.getIntExtra("com.zaldelin.tuckySdk.EXTRA_ERROR_DATA", -1);
                    Log.e(TAG, "error name: " + TuckyService.nameForError(error));

                    // Only error code 1 appends the EXTRA_ERROR_DATA value, giving for example
                    // "<name> step: 3", or "step: -1" when that extra is absent.
                    if (error != 1) {
                        Toast.makeText(AppController.this, TuckyService.nameForError(error), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(AppController.this, TuckyService.nameForError(error) + " step: " + step, Toast.LENGTH_LONG).show();
                    }
                    signalDataUpdateFor(tucky.getAssociateChildId());
                    break;


                case "com.zaldelin.tuckySdk.ACTION_DEVICE_INFO":
                    String serialNumber = intent.getStringExtra("com.zaldelin.tuckySdk.EXTRA_SERIAL_NUMBER");
                    String modelNumber = intent.getStringExtra("com.zaldelin.tuckySdk.EXTRA_MODEL_NAME");
                    String hardwareRevision = intent.getStringExtra("com.zaldelin.tuckySdk.EXTRA_HARDWARE_REVISION");
                    String softwareRevision = intent.getStringExtra("com.zaldelin.tuckySdk.EXTRA_SOFTWARE_REVISION");
                    String firmwareRevision = intent.getStringExtra("com.zaldelin.tuckySdk.EXTRA_FIRMWARE_REVISION");
                    String manufacturerName = intent.getStringExtra("com.zaldelin.tuckySdk.EXTRA_MANUFACTURER_NAME");

                    // The device-info strings are copied onto the entity as they arrive, so any
                    // extra that is absent sets its field to null.
                    tucky.setSerialNumber(serialNumber);
                    tucky.setModelName(modelNumber);
                    tucky.setHardwareRevision(hardwareRevision);
                    tucky.setSoftwareRevision(softwareRevision);
                    tucky.setFirmwareRevision(firmwareRevision);
                    tucky.setManufacturerName(manufacturerName);

                    SdkBridge.INSTANCE.updateDeviceInfo(context, tucky);
                    break;
            }
        }
    };


    /**
     * Send broadcast update for {@link #BROADCAST_CHILD_UPDATE}
     */
    public void signalChildUpdate() {
        // This broadcast carries no extras, so receivers cannot tell which child changed and must
        // reload the whole list.
        Intent intent = new Intent(BROADCAST_CHILD_UPDATE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Send broadcast update for {@link #BROADCAST_DATA_UPDATE}
     */
    public void signalDataUpdateFor(String childId) {
        Intent intent = new Intent(BROADCAST_DATA_UPDATE);
        intent.putExtra(EXTRA_CHILD_ID, childId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Copies the database file to the external files directory
     */
    public void saveDatabaseToFile(String filename) {

        // The source path joins the internal files directory and Const.DB_NAME, and ".sqlite" is
        // appended to the target name, so "backup" becomes "backup.sqlite".
        File file = new File(getFilesDir() + "/" + Const.DB_NAME);
        filename = filename + ".sqlite";
        File targetFile = new File(getExternalFilesDir(null), filename);

        if (file.exists()) {
            // The copy runs in 1 KB chunks, and try-with-resources closes both streams. An
            // IOException is only printed, so the caller cannot detect a failed copy, and a
            // missing source writes nothing.
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = new FileOutputStream(targetFile)) {

                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void saveDBAndLog() {
    }

    /**
     * Writes the logcat output to a file in the external files directory
     */
    public void saveLogcatToFile(String filename) {

        // ".log" is appended to the name. The exec call starts logcat as a separate process with
        // timestamped lines and returns without waiting for it to finish.
        filename = filename + ".log";
        File logFile = new File(getExternalFilesDir(null), filename);

        try {
            Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "-f", logFile.getAbsolutePath()});
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void logOut() {
        User.getInstance().logout();

        // After a 500 ms delay the process exits, and an alarm set 100 ms ahead relaunches the app
        // into LoginActivity. new Handler() binds to the calling thread's Looper, so this must be
        // called from a thread that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent with request
                // code 123456 before creating this one.
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager mgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
                System.exit(0);
            }
        }, 500);
    }

    /**
     * We use this trigger to restart our application!
     *
     */
    public void restartApplication() {

        // This follows the same alarm-then-exit pattern as logOut, but without a logout or a
        // delay, and it relaunches into SplashScreen.
        Intent intent = new Intent(this, SplashScreen.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        System.exit(0);
    }

    /**
     * The getter returns the instance that onCreate obtained, or null if it is called before
     * onCreate.
     */
    public synchronized FirebaseAnalytics getFirebaseAnalytics() {
        return mFirebaseAnalytics;
    }
}
