/*
 * Checks how the app starts under Robolectric: where the splash screen routes a signed-out or a
 * signed-in user, that it releases its wake lock, and what Home shows in demo mode and with no
 * children. splashRoute builds SplashScreen and polls the started-activity queue, idling the main
 * looper between polls. The tests then build the routed activity from that same intent.
 * collectTexts walks a card's view tree, so the demo test can check the visible text without
 * depending on the layout.
 */
package com.zaldelin.tucky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldelin.tucky.activities.HomeActivity;
import com.zaldelin.tucky.activities.LoginActivity;
import com.zaldelin.tucky.activities.SplashScreen;
import com.zaldelin.tucky.models.User;
import com.zaldelin.tucky.providers.ProviderService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StartTest extends AppTest {

    /** Runs the splash screen through its wait and returns the activity it starts. */
    private Intent splashRoute() throws InterruptedException {
        Robolectric.buildActivity(SplashScreen.class).setup();
        // Up to 100 polls 50 ms apart, about 5 s. The queue is read before the first idle, so an
        // activity started during setup is found at once.
        for (int i = 0; i < 100; i++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("the splash screen routed nowhere");
    }

    @Test
    public void signedOutStartOpensLoginWithItsButtons() throws Exception {
        Intent route = splashRoute();
        assertEquals(LoginActivity.class.getName(), route.getComponent().getClassName());

        // Login is built from the routed intent, as the system would launch it.
        Activity login = Robolectric.buildActivity(LoginActivity.class, route).setup().get();
        assertTrue(login.findViewById(R.id.ui_start_btn_connect).isShown());
        assertTrue(login.findViewById(R.id.ui_start_btn_demo).isShown());
    }

    @Test
    public void signedInStartSyncsAndOpensHome() throws Exception {
        // An hour-long login is set, then the service queue is cleared so that only services
        // started by the splash are inspected.
        User.getInstance().login("token-1", new Date(System.currentTimeMillis() + 3600_000));
        shadowOf(app).clearStartedServices();

        Intent route = splashRoute();
        assertEquals(HomeActivity.class.getName(), route.getComponent().getClassName());
        List<String> actions = new ArrayList<>();
        // Drains every started service but keeps only the actions of ProviderService intents.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            if (ProviderService.class.getName().equals(service.getComponent().getClassName())) {
                actions.add(service.getAction());
            }
        }
        assertTrue(actions.contains("com.zaldelin.tucky.ProviderService.ACTION_REQUEST_ALL"));
    }

    @Test
    public void splashLetsGoOfItsWakeLockOnceItRoutes() throws Exception {
        splashRoute();
        // The splash's lock is the most recently created wake lock. Since release may come just
        // after routing, the loop waits up to 100 × 10 ms for it.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        for (int i = 0; i < 100 && lock.isHeld(); i++) {
            Thread.sleep(10);
        }
        assertFalse(lock.isHeld());
    }

    @Test
    public void demoModeListsBothDemoChildrenOnHome() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.ui_start_btn_demo).performClick();
        // Runs a second of main-looper time so the work posted by the click completes before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent route = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), route.getComponent().getClassName());

        Activity home = Robolectric.buildActivity(HomeActivity.class, route).setup().get();
        ListView list = home.findViewById(R.id.ui_list_child);
        assertEquals(2, list.getAdapter().getCount());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Each card is built by the adapter with no recycled view, and its texts are gathered.
            collectTexts(list.getAdapter().getView(i, null, list), texts);
        }
        // Each card: the child's name, its last temperature and the maximum of the last 3 hours.
        assertTrue(texts.toString(), texts.contains("Emma") && texts.contains("Leo"));
        // Two temperatures per card on two cards give 4 strings shaped like "37.2°C", with exactly
        // one digit after the point.
        assertEquals(texts.toString(), 4, texts.stream().filter(t -> t.matches("\\d+\\.\\d°C")).count());
    }

    @Test
    public void emptyHomeShowsTheNoChildText() {
        // Built with no intent and with no children seeded, so the list is empty.
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.ui_list_child);
        assertEquals(0, list.getAdapter().getCount());
        TextView empty = home.findViewById(R.id.ui_txt_no_child);
        assertNotNull(empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    private static void collectTexts(View view, List<String> texts) {
        // Collects non-empty texts depth-first, a view before its children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectTexts(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
