/*
 * Shows a splash screen for a short time and then sends the user to the home screen if logged in,
 * or to the login screen if not. onCreate starts the connection notification service right away. A
 * background thread then waits, and a partial wake lock keeps the CPU running until that thread
 * has started the next screen. For a logged-in user, data loading also starts before home opens:
 * the provider scheduler, plus a one-off request for all data.
 */
package com.zaldelin.tucky.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.appcompat.app.AppCompatActivity;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.models.User;
import com.zaldelin.tucky.providers.ProviderService;
import com.zaldelin.tucky.providers.ProviderUtils;
import com.zaldelin.tucky.services.TuckyConnectionNotificationService;
import com.zaldelin.tucky.utils.ManageUserPreference;

public class SplashScreen extends AppCompatActivity {

    public static final String TAG = "SplashScreen";
    /**
     * Controls the wait loop; while it stays true, waiting continues until the splash time is used
     * up.
     */
    protected boolean _active = true;
    // Set the duration of the splash screen
    protected int _splashTime = 1000;
    private ManageUserPreference shared = null;
    private PowerManager.WakeLock wakeLock = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splach_screen);

        // Started before the splash wait, so the connection notification service runs whichever
        // screen comes next.
        this.startService(new Intent(this.getBaseContext(), TuckyConnectionNotificationService.class));

        Thread splashThread = new Thread() {
            @Override
            public void run() {
                    int waited = 0;
                    try {
                    // Splash screen pause time
                    while (_active && (waited < _splashTime)) {
                        sleep(100);
                        if (_active) {
                            waited += 100;
                        }
                    }
                } catch (Exception e) {

                } finally {
                    // This is in finally, so navigation and the wake lock release still happen if
                    // the sleep is interrupted or throws.
                    if (User.getInstance().isLogged()) {

                        /*start provider to get data*/
                        ProviderUtils.startProviderScheduler(SplashScreen.this);
                        Intent intent = new Intent(SplashScreen.this, ProviderService.class);
                        intent.setAction("com.zaldelin.tucky.ProviderService.ACTION_REQUEST_ALL");
                        SplashScreen.this.startService(intent);

                        Intent intent2 = new Intent(SplashScreen.this, HomeActivity.class);
                        // CLEAR_TOP plus NO_ANIMATION: an existing instance of the target screen
                        // is reused with the activities above it removed, and the switch has no
                        // transition.
                        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent2);
                    } else {
                        Intent intent = new Intent(SplashScreen.this, LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }
                    wakeLock.release();
                }
            }
        };
        splashThread.start();

        // The partial wake lock keeps the CPU running during the splash wait, and the splash
        // thread releases it after it starts the next screen.
        PowerManager powermanager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TuckyWakelock");
        wakeLock.acquire();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0,0);
    }
}
