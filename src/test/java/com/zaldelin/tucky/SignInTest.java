/*
 * Drives the sign-in flow end to end under Robolectric against a local hub reached through hub().
 * Pressing Login's connect button yields a custom-tab address, hubRedirect fetches that page over
 * real HTTP and returns the redirect, and feeding the redirect back to LoginActivity completes
 * sign-in. The await helper bridges the two sides: it idles the main looper so posted work runs,
 * and sleeps so background threads and the hub can answer. The logout tests first seed a signed-in
 * user with one stored child, then check that the local flag, the stored token, the child table
 * and the hub session are all cleared.
 */
package com.zaldelin.tucky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.zaldelin.tucky.activities.LoginActivity;
import com.zaldelin.tucky.activities.SettingActivity;
import com.zaldelin.tucky.activities.SplashScreen;
import com.zaldelin.tucky.activities.TutorialActivity;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.User;
import com.zaldelin.tucky.models.dao.ChildDao;
import com.zaldelin.tucky.providers.ProviderJobService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.Permission;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

/** Issue 4: sign-in through the hub stand-in, failed sign-in, logout. */
public class SignInTest extends AppTest {
    /**
     * Child table of the app database, opened in setUp and read by assertLoggedOut to check that
     * logout empties it.
     */
    private ChildDao children;

    @Before
    public void setUp() throws Exception {
        // Called first, for its effect, so the hub is answering before any activity is built.
        hub();
        children = AppDatabase.getInstance(app).childDao();
    }

    @Test
    public void signInOpensTutorialWithUserAndSync() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        // connect presses the button and returns the tab address; hubRedirect then loads the hub's
        // login page and returns the 302 Location, whose fragment carries the token.
        Uri redirect = hubRedirect(connect(login));
        // The redirect goes out as a browsable VIEW intent, and the package manager must resolve
        // it to LoginActivity, so the manifest routes it back into the app.
        Intent view = new Intent(Intent.ACTION_VIEW, redirect).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(LoginActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // newIntent hands the redirect to the running activity, as when the browser returns to it.
        login.newIntent(view);

        // Sign-in completes asynchronously, so await polls until an activity start has been
        // recorded.
        Intent tutorial = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        assertTrue(tutorial.getBooleanExtra("com.e-takescare.tucky.STARTUP_TUTORIAL", false));
        User user = User.getInstance();
        // Keeps only the access_token value: for a fragment "access_token=abc&token_type=x" the
        // pattern yields "abc".
        String token = redirect.getFragment().replaceAll(".*access_token=([^&]*).*", "$1");
        assertEquals(token, app.getSharedPreferences("USER", 0).getString("USER_TOKEN", ""));
        // The stored expiration must fall within the next 3,600,000 ms (one hour) and no more than
        // 100,000 ms short of it, which leaves room for the time the test has taken since sign-in.
        long expiry = app.getSharedPreferences("USER", 0).getLong("USER_TOKEN_EXPIRATION_DATE", 0) - System.currentTimeMillis();
        assertTrue(expiry > 3500_000 && expiry <= 3600_000);
        assertTrue(user.isLogged() && hub().signedIn(token));
        assertEquals("Hub User", user.getFirstname() + " " + user.getLastname());
        assertTrue(user.getEmail().endsWith("@example.com"));
        // Sign-in must also start a full sync through ProviderService and leave job 0 pending on
        // ProviderJobService.
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(s -> "com.zaldelin.tucky.ProviderService.ACTION_REQUEST_ALL".equals(s.getAction())));
        assertEquals(ProviderJobService.class.getName(), app.getSystemService(JobScheduler.class).getPendingJob(0).getService().getClassName());
    }

    @Test
    public void hubDownShowsCloudErrorAndStaysOnLogin() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        // The hub is stopped before its port is bound again below.
        stopHub();
        // The hub is down: its port drops every connection, and is held so no other test run takes it meanwhile.
        try (ServerSocket down = new ServerSocket(8089, 50, InetAddress.getLoopbackAddress())) {
            // Accepts and drops connections until the try block closes the socket, which makes
            // accept throw and ends the thread.
            new Thread(() -> {
                try {
                    while (true) {
                        Socket connection = down.accept();
                        // A linger time of zero makes close send a TCP reset, so the app's request
                        // fails with a reset connection instead of waiting for a reply.
                        connection.setSoLinger(true, 0);
                        connection.close();
                    }
                } catch (IOException closed) {
                }
            }).start();
            login.get().findViewById(R.id.ui_start_btn_connect).performClick();
            // await keeps polling while no dialog has been shown, then returns the latest one.
            AlertDialog dialog = await(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(app.getString(R.string.cloud_error_content), shadowOf(dialog).getMessage().toString());
        }
        // After the failure, the connect layout stays visible, no activity is started and no user
        // is logged in.
        assertEquals(View.VISIBLE, login.get().findViewById(R.id.ui_start_layout_connect).getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(login.get().isFinishing() || User.getInstance().isLogged());
    }

    @Test
    public void tokenWithPaddingAndAnEmptyParameterAreRead() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        Uri redirect = hubRedirect(connect(login));
        // Registers a user under the padded token, so the hub can answer for it.
        hub().user("dG9rZW4=", "Ann", "Lee", "ann@example.com");
        // Swaps the hub's token for one ending in '=' padding and appends an empty scope
        // parameter, leaving the rest of the encoded fragment as it was.
        String fragment = redirect.getEncodedFragment().replaceAll("access_token=[^&]*", "access_token=dG9rZW4=&scope=");
        login.newIntent(new Intent(Intent.ACTION_VIEW, redirect.buildUpon().encodedFragment(fragment).build()));

        assertEquals(TutorialActivity.class.getName(), await(() -> shadowOf(app).getNextStartedActivity()).getComponent().getClassName());
        // The token must be stored with its padding, not cut at the '='.
        assertEquals("dG9rZW4=", app.getSharedPreferences("USER", 0).getString("USER_TOKEN", ""));
    }

    @Test
    public void redirectOfAnEarlierAttemptIsRejected() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        Uri first = connect(login);
        // Runs a second of main-looper time between the presses, so the work posted by the first
        // attempt has run before the second begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Uri second = connect(login);
        // The first attempt's redirect arrives after the second attempt has begun; it must sign
        // nobody in and start nothing.
        login.newIntent(new Intent(Intent.ACTION_VIEW, hubRedirect(first)));
        assertFalse(User.getInstance().isLogged());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The rejected redirect leaves the current attempt's state in force.
        login.newIntent(new Intent(Intent.ACTION_VIEW, hubRedirect(second)));
        assertEquals(TutorialActivity.class.getName(), await(() -> shadowOf(app).getNextStartedActivity()).getComponent().getClassName());
    }

    @Test
    public void settingsLogoutEndsSessionAndRestartsOnLogin() throws Exception {
        signedInWithChild(new Date(System.currentTimeMillis() + 3600_000));
        // Logout is triggered from the settings button of a freshly built SettingActivity.
        Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.ui_settings_btn_logout).performClick();
        assertLoggedOut();
        // AppController.logOut then sets an alarm for Login and ends the process; the exit is caught here.
        SecurityManager exitCatcher = new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(exitCatcher);
        try {
            // Running half a second of looper time lets the posted exit happen; reaching fail
            // means no exit was requested.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            fail("the process did not exit");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // The security manager is removed whatever the outcome, so code after this test runs
            // without it.
            System.setSecurityManager(null);
        }
        // Fires the alarm that logout scheduled by sending its pending intent directly, which must
        // open LoginActivity.
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void expiredTokenLogsOutAtSplash() throws Exception {
        // The token expired a second ago, so the splash screen must log out and route to Login.
        signedInWithChild(new Date(System.currentTimeMillis() - 1000));
        Robolectric.buildActivity(SplashScreen.class).setup();
        Intent next = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertLoggedOut();
    }

    /**
     * Seeds a signed-in state: a hub user for token-1, a local login with the given expiry, and
     * one stored child.
     */
    private void signedInWithChild(Date expiry) throws Exception {
        hub().user("token-1", "Ann", "Lee", "ann@example.com");
        User.getInstance().login("token-1", expiry);
        children.save(new Child("child-1", false, true));
    }

    /**
     * Checks each effect of logout: the local flag, an emptied stored token (the "?" default
     * proves the key is still present), an empty child table, and the ended hub session.
     */
    private void assertLoggedOut() throws Exception {
        assertFalse(User.getInstance().isLogged());
        assertEquals("", app.getSharedPreferences("USER", 0).getString("USER_TOKEN", "?"));
        assertTrue(children.getAll().isEmpty());
        // await waits for a non-null value, so the condition returns null while the hub still
        // reports token-1 as signed in, and true once it no longer does.
        assertTrue(await(() -> hub().signedIn("token-1") ? null : true));
    }

    /** Presses Login's connect button; returns the address the custom tab was asked to open. */
    private Uri connect(ActivityController<LoginActivity> login) throws Exception {
        // The press must start a VIEW intent, and its data is the login page address.
        login.get().findViewById(R.id.ui_start_btn_connect).performClick();
        Intent tab = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        return tab.getData();
    }

    /** Opens the hub's login page as the browser does; returns where it redirects. */
    private static Uri hubRedirect(Uri page) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(page.toString()).openConnection();
        // Redirects are not followed, so that the 302 status and its Location header can be read.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return Uri.parse(connection.getHeaderField("Location"));
    }

    /** Polls (idling the main looper) until the value is not null; at most 30 s. */
    private static <T> T await(Callable<T> value) throws Exception {
        // 600 polls of 50 ms make up the 30 s limit. Idling before each read runs any pending
        // main-thread callbacks first.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            if (result != null) {
                return result;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
