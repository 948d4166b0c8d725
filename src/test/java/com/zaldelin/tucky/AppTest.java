package com.zaldelin.tucky;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.zaldelin.hub.HubServer;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.User;
import com.zaldelin.tucky.services.TuckyConnectionNotificationService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

/**
 * Base of the app's tests. Robolectric makes a new Application for each test but keeps the app's
 * static singletons, so they are dropped after each test; Firebase is started as the system's
 * FirebaseInitProvider starts it on a phone; the hub stand-in listens where the app's settings
 * point (port 8089 of this machine), for one test class at a time.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static HubServer hub;

    protected final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startFirebase() {
        FirebaseApp.initializeApp(app);
    }

    @After
    public void dropSingletons() {
        AppDatabase database = ReflectionHelpers.getStaticField(AppDatabase.class, "mInstance");
        if (database != null) {
            database.close();
        }
        ReflectionHelpers.setStaticField(AppDatabase.class, "mInstance", null);
        ReflectionHelpers.setStaticField(User.class, "mInstance", null);
        ReflectionHelpers.setStaticField(TuckyConnectionNotificationService.class, "uniqInstance", null);
        FirebaseApp.clearInstancesForTest();
    }

    /** Runs what is due on the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @AfterClass
    public static synchronized void stopHub() {
        if (hub != null) {
            hub.stop();
            hub = null;
        }
    }

    /** The hub stand-in, started once per test class; waits (bounded) while another run holds the port. */
    protected static synchronized HubServer hub() throws Exception {
        for (int i = 0; hub == null; i++) {
            try {
                HubServer server = new HubServer();
                server.start(8089);
                hub = server;
            } catch (IOException busy) {
                if (i == 600) {
                    throw busy;
                }
                Thread.sleep(500);
            }
        }
        return hub;
    }
}
