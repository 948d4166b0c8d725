/*
 * Robolectric tests for the settings screen and the screens it leads to: temperature unit,
 * notification channel settings, legal and help links, tutorial, shop and cloud subscriptions.
 * Navigation is checked through started activity intents, and click() drains older ones first, so
 * each check sees only what that click launched. The temperature unit is shared between Settings,
 * Home and Tutorial as a stored radio button id, which the tutorial test also writes directly.
 * Subscription tests fill the app database with Tucky rows, each optionally linked to a child, a
 * first name and a last connection, plus hub() subscriptions keyed by serial number. They then
 * check how the subscriptions screen orders and labels the rows.
 */
package com.zaldelin.tucky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.recyclerview.widget.RecyclerView;

import com.zaldelin.tucky.activities.CloudSubscriptionActivity;
import com.zaldelin.tucky.activities.HomeActivity;
import com.zaldelin.tucky.activities.SettingActivity;
import com.zaldelin.tucky.activities.ShopActivity;
import com.zaldelin.tucky.activities.TutorialActivity;
import com.zaldelin.tucky.components.AppController;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.ChildInformation;
import com.zaldelin.tucky.models.Tucky;
import com.zaldelin.tucky.models.User;
import com.zaldelin.tucky.models.enums.ConnectionStatus;
import com.zaldelin.tucky.models.event.Connection;
import com.zaldelin.tucky.providers.SubscriptionProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class SettingsTest extends AppTest {
    /**
     * This extra tells TutorialActivity whether it runs at first start: with true the last page
     * leads to Home, with false it only closes.
     */
    private static final String STARTUP = "com.e-takescare.tucky.STARTUP_TUTORIAL";

    /** Clicks the view and returns the activity intent it started, or null. */
    private Intent click(Activity activity, int id) {
        return click(activity.findViewById(id));
    }

    private Intent click(View view) {
        while (shadowOf(app).getNextStartedActivity() != null) ;
        view.performClick();
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Checks a browser launch. Both the plain and the custom-tab variants are ACTION_VIEW intents
     * with the URL as their data.
     */
    private void assertView(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /** Installs a browser that also offers the custom tabs service. */
    private void installCustomTabsBrowser() {
        // Both components live in one package: an activity that views http and https, and a
        // service that answers the custom tabs action. With both present the tests expect
        // custom-tab intents carrying EXTRA_SESSION; without them, plain VIEW intents.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        ComponentName tabs = new ComponentName("com.example.browser", "com.example.browser.Tabs");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("http");
        view.addDataScheme("https");
        view.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, view);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(tabs);
        shadowOf(app.getPackageManager()).addIntentFilterForService(tabs,
                new IntentFilter("android.support.customtabs.action.CustomTabsService"));
    }

    // ------------------------------------------------------------------ settings

    @Test
    public void settingsShowUserAndVersionAndFahrenheitReachesHome() throws Exception {
        // The screen is expected to read these fields from the shared User instance when it is
        // built.
        User.getInstance().setEmail("ann@example.com");
        User.getInstance().setFirstname("Ann");
        User.getInstance().setLastname("Lee");
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("ann@example.com", text(settings, R.id.ui_settings_email));
        assertEquals("Ann", text(settings, R.id.ui_settings_first_name));
        assertEquals("Lee", text(settings, R.id.ui_settings_last_name));
        // The version row must match the package's versionName, and the next line rules out an
        // empty name.
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                text(settings, R.id.ui_settings_version));
        assertFalse(text(settings, R.id.ui_settings_version).isEmpty());

        ((RadioGroup) settings.findViewById(R.id.ui_settings_switch_temperature)).check(R.id.fahrenheit);
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(app.getString(R.string.home_rectal_information_fahrenheit), text(home, R.id.ui_txt_diff_temp));
    }

    @Test
    public void temperatureUnitDefaultsToCelsiusAndIsCheckedAgainOnReopen() {
        RadioGroup unit = Robolectric.buildActivity(SettingActivity.class).setup().get()
                .findViewById(R.id.ui_settings_switch_temperature);
        // The default is Celsius. A second SettingActivity must re-check Fahrenheit from the
        // stored choice, and switching back to Celsius must restore Home's plain text.
        assertEquals(R.id.celsius, unit.getCheckedRadioButtonId());
        unit.check(R.id.fahrenheit);
        unit = Robolectric.buildActivity(SettingActivity.class).setup().get()
                .findViewById(R.id.ui_settings_switch_temperature);
        assertEquals(R.id.fahrenheit, unit.getCheckedRadioButtonId());
        unit.check(R.id.celsius);
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(app.getString(R.string.home_rectal_information), text(home, R.id.ui_txt_diff_temp));
    }

    @Test
    public void ringtoneEntryOpensTheAlertChannelSettings() {
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The ringtone entry must open Android's per-channel notification settings for this
        // package.
        Intent intent = click(settings, R.id.ui_settings_btn_ringtone);
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(app.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // the channel Alert posts its notifications on
        assertEquals("alerts_notification_channel", intent.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void legalAndHelpOpenAPlainViewWithoutCustomTabsAndACustomTabWithThem() {
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // No custom tabs service is installed yet, so legal must open as a plain VIEW with no
        // session extra. Once the browser is installed, help must carry EXTRA_SESSION.
        Intent legal = click(settings, R.id.ui_settings_term_of_use);
        assertView(app.getString(R.string.link_web_site_legal), legal);
        assertFalse(legal.hasExtra(CustomTabsIntent.EXTRA_SESSION));

        installCustomTabsBrowser();
        Intent help = click(settings, R.id.ui_settings_btn_help);
        assertView(app.getString(R.string.link_web_site_help), help);
        assertTrue(help.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    // ------------------------------------------------------------------ tutorial

    /** Runs the tutorial's two pages; returns the activity left on the temperature page. */
    private Activity tutorialToLastPage(boolean startup) {
        Intent intent = new Intent(app, TutorialActivity.class).putExtra(STARTUP, startup);
        Activity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        // The video page comes first with the next label. Clicking next starts no activity and
        // must turn the label into done.
        assertTrue(tutorial.findViewById(R.id.tutorial_page_adh_video).isShown());
        assertEquals(app.getString(R.string.tutorial_next), text(tutorial, R.id.ui_btn_tutorial_next));
        assertNull(click(tutorial, R.id.ui_btn_tutorial_next));
        assertEquals(app.getString(R.string.tutorial_done), text(tutorial, R.id.ui_btn_tutorial_next));
        return tutorial;
    }

    @Test
    public void startupTutorialPagesThroughAndEndsOnHome() {
        // At startup, done on the last page must start Home and finish the tutorial.
        Activity tutorial = tutorialToLastPage(true);
        assertEquals(app.getString(R.string.tutorial_page_temperature_text4), text(tutorial, R.id.tutorial_page_temperature_text_4));
        Intent next = click(tutorial, R.id.ui_btn_tutorial_next);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void helpTutorialFollowsFahrenheitAndJustCloses() {
        // Writes the unit the way the screens are expected to store it: the Fahrenheit radio
        // button id under temperature_mode in the USER preferences. Mode 0 is MODE_PRIVATE, and
        // commit makes the write synchronous.
        app.getSharedPreferences("USER", 0).edit().putInt("temperature_mode", R.id.fahrenheit).commit();
        Activity tutorial = tutorialToLastPage(false);
        assertEquals(app.getString(R.string.tutorial_page_temperature_text4_fahrenheit), text(tutorial, R.id.tutorial_page_temperature_text_4));
        // Opened from help, done starts nothing and only finishes the tutorial.
        assertNull(click(tutorial, R.id.ui_btn_tutorial_next));
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void tutorialVideoButtonHidesWhileVideoPlaysAndTutorialKeepsItsPageOnRecreate() {
        Intent intent = new Intent(app, TutorialActivity.class).putExtra(STARTUP, true);
        ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class, intent).setup();
        View button = controller.get().findViewById(R.id.tutorial_page_adh_video_btn);
        // No idle runs after the click, so the button has to become invisible within the click
        // itself.
        button.performClick();
        assertEquals(View.INVISIBLE, button.getVisibility());

        // Moves to the temperature page. recreate() must keep that page, and done must still lead
        // to Home, because the recreated activity keeps the same startup intent.
        controller.get().findViewById(R.id.ui_btn_tutorial_next).performClick();
        idle();
        Activity tutorial = controller.recreate().get();
        assertTrue(tutorial.findViewById(R.id.tutorial_page_temperature_text_4).isShown());
        Intent next = click(tutorial, R.id.ui_btn_tutorial_next);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    // ------------------------------------------------------------------ shop

    @Test
    public void shopIsDeclaredAndItsButtonsOpenTheShopPages() throws Exception {
        // getActivityInfo throws NameNotFoundException when ShopActivity is not declared, which
        // fails the test. Its result is not needed.
        app.getPackageManager().getActivityInfo(new ComponentName(app, ShopActivity.class), 0);
        Activity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        // Each shop button must open ACTION_VIEW with its own link.
        assertView(app.getString(R.string.link_web_site_shop_tucky), click(shop, R.id.ui_btn_buy_tuky));
        assertView(app.getString(R.string.link_web_site_shop_sticker), click(shop, R.id.ui_btn_buy_sticker_pack));
        assertView(app.getString(R.string.link_web_site_home), click(shop, R.id.ui_btn_website_home));
    }

    // ------------------------------------------------------------------ cloud subscriptions

    /** A Tucky as association leaves it: its child, the child's name and last connection. */
    private void tucky(String address, String serial, String childId, String firstName, ConnectionStatus status) {
        // With a null childId only the Tucky row, with its address and serial, is inserted.
        // Otherwise the child, its first name and a connection with the given status, dated now,
        // are saved first, and the Tucky is linked to that child id.
        AppDatabase db = AppDatabase.getInstance(app);
        Tucky tucky = new Tucky(address);
        tucky.setSerialNumber(serial);
        if (childId != null) {
            db.childDao().save(new Child(childId, false, true));
            ChildInformation information = new ChildInformation(childId);
            information.setFirstName(firstName);
            db.childInformationDao().save(information);
            db.connectionDao().save(new Connection(new Date(), childId, status, true));
            tucky.setAssociateChildId(childId);
        }
        db.tuckyDao().insert(tucky);
    }

    /** Opens the subscriptions screen from Settings. */
    private ActivityController<CloudSubscriptionActivity> openSubscriptions() {
        // Opening the list from the settings button makes the subscriptions screen start with the
        // exact intent that settings sends.
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Intent intent = click(settings, R.id.ui_settings_btn_cloud_subscription);
        assertEquals(CloudSubscriptionActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CloudSubscriptionActivity.class, intent).setup();
    }

    private View row(Activity activity, int position) {
        // A RecyclerView has no row views until it is measured and laid out, so a 1080×1920 pass
        // is forced here. findViewHolderForAdapterPosition returns null for a position that has no
        // laid-out row, which would throw on itemView.
        RecyclerView list = activity.findViewById(R.id.cloud_subscription_tucky_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(Activity activity, int position, int id) {
        return ((TextView) row(activity, position).findViewById(id)).getText().toString();
    }

    /**
     * Builds the expected end-date text: the medium localized date placed in the end-date title
     * string.
     */
    private String until(LocalDate date) {
        return app.getString(R.string.cloud_subscription_item_subscription_end_date_title,
                DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).format(date));
    }

    @Test
    public void subscriptionsListConnectedFirstWithLatestEndDateAndSubscribe() throws Exception {
        LocalDate end = LocalDate.now().plusYears(1);
        // Serial SN-ZOE gets two subscriptions that overlap. The later one ends a year from now,
        // and that is the one the first row must show.
        hub().subscription("SN-ZOE", 11, LocalDate.now().minusYears(1).toString(), LocalDate.now().plusMonths(1).toString());
        hub().subscription("SN-ZOE", 12, LocalDate.now().toString(), end.toString());
        tucky("AA:00:00:00:00:01", "SN-ANN", "child-ann", "Ann", ConnectionStatus.DISCONNECTED);
        // The connected Tucky is inserted second but must be listed first.
        tucky("AA:00:00:00:00:02", "SN-ZOE", "child-zoe", "Zoe", ConnectionStatus.CONNECTED);

        ActivityController<CloudSubscriptionActivity> controller = openSubscriptions();
        Activity screen = controller.get();
        // back from the subscription page: the screen reloads the subscriptions from the hub
        controller.newIntent(new Intent(app, CloudSubscriptionActivity.class));
        // The reload answers on another thread, so the loop sleeps 25 ms and idles up to 200 times
        // (about 5 s) until row 0 shows the expected date. The assertions below fail if it never
        // does.
        for (int i = 0; i < 200 && !rowText(screen, 0, R.id.cloud_subscription_item_subscription_info).equals(until(end)); i++) {
            Thread.sleep(25);
            idle();
        }
        assertEquals(app.getString(R.string.cloud_subscription_item_name_connected, "Zoe"), rowText(screen, 0, R.id.cloud_subscription_item_title));
        assertEquals(until(end), rowText(screen, 0, R.id.cloud_subscription_item_subscription_info));
        assertEquals(app.getString(R.string.cloud_subscription_item_name_associated, "Ann"), rowText(screen, 1, R.id.cloud_subscription_item_title));
        assertEquals(app.getString(R.string.cloud_subscription_item_no_running_subscription), rowText(screen, 1, R.id.cloud_subscription_item_subscription_info));
        // With rows present the empty text is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.cloud_subscription_no_tucky).getVisibility());

        // The subscribe button of the first row must open the subscribe URL built with that
        // Tucky's serial.
        Intent subscribe = click(row(screen, 0).findViewById(R.id.cloud_subscription_item_subscribe_button));
        assertView(app.getString(R.string.url_web_subscribe, "SN-ZOE"), subscribe);
    }

    @Test
    public void subscriptionWithoutAnIsoDateIsSkippedWithoutACrash() throws Exception {
        // Only a childless Tucky exists, so the single subscription in the response is the only
        // data that could attach to a row.
        tucky("AA:00:00:00:00:06", "SN-BAD", null, null, null);
        // The subscriptions list answers a null start date; the callback runs on a thread watched for a crash.
        Throwable[] crash = new Throwable[1];
        // Each worker thread the dispatcher creates is recorded and given a handler that stores
        // its uncaught exception. A crash in the response callback is then seen here instead of
        // being lost on that thread.
        List<Thread> workers = new CopyOnWriteArrayList<>();
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread worker = new Thread(r);
            worker.setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
            workers.add(worker);
            return worker;
        });
        // The interceptor answers every call with a 200 JSON body holding one subscription whose
        // start_date is null, so the call never reaches the network.
        OkHttpClient client = new OkHttpClient.Builder().dispatcher(new Dispatcher(executor)).addInterceptor(chain -> new Response.Builder()
                .request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK").body(ResponseBody.create(MediaType.get("application/json"),
                        "{\"subscriptions\":[{\"id\":1,\"start_date\":null,\"end_date\":\"2030-01-01\"}]}")).build()).build();
        // Replaces the application's client field by name, so the provider's call is answered by
        // the interceptor above.
        ReflectionHelpers.setField(AppController.getInstance(), "okHttpClient", client);

        SubscriptionProvider.loadAllSubscriptions(app, null);
        // shutdown lets the queued callback finish and awaitTermination waits up to 10 s. join
        // ensures every worker, including any uncaught-exception handler it runs, has ended before
        // crash is read.
        executor.shutdown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        for (Thread worker : workers) {
            worker.join();
        }

        // Neither a crash nor a stored subscription is allowed: the entry with the bad date has to
        // be dropped.
        assertNull(crash[0]);
        assertTrue(AppDatabase.getInstance(app).tuckyAndSubscriptionsDao().getAll().get(0).subscriptions.isEmpty());
    }

    @Test
    public void subscriptionsWithoutTuckyShowTheEmptyText() {
        // With no Tucky in the database, the empty text must be VISIBLE and the list must hold 0
        // items.
        Activity screen = openSubscriptions().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cloud_subscription_no_tucky).getVisibility());
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.cloud_subscription_tucky_list)).getAdapter().getItemCount());
    }

    @Test
    public void expiredSubscriptionAndChildlessTuckyAreListedLastWithoutRunningSubscription() throws Exception {
        // The only subscription for SN-OLD ended yesterday, so it must count as not running.
        hub().subscription("SN-OLD", 21, LocalDate.now().minusYears(2).toString(), LocalDate.now().minusDays(1).toString());
        tucky("AA:00:00:00:00:03", "SN-SPARE", null, null, null);
        tucky("AA:00:00:00:00:04", "SN-OLD", "child-bob", "bob", ConnectionStatus.ASSOCIATED);
        tucky("AA:00:00:00:00:05", "SN-AL", "child-al", "Al", ConnectionStatus.DISCONNECTED);
        // Loads the subscriptions without a screen. The loop polls, up to 200 times 25 ms, until
        // the DAO row at index 1, which the test expects to be SN-OLD, gets its subscription.
        SubscriptionProvider.loadAllSubscriptions(app, null);
        for (int i = 0; i < 200 && AppDatabase.getInstance(app).tuckyAndSubscriptionsDao().getAll().get(1).subscriptions.isEmpty(); i++) {
            Thread.sleep(25);
        }
        assertEquals(1, AppDatabase.getInstance(app).tuckyAndSubscriptionsDao().getAll().get(1).subscriptions.size());

        Activity screen = openSubscriptions().get();
        // Expected order: the disconnected Tucky with no subscription comes first, then the
        // associated one whose subscription expired, and the childless Tucky comes last under the
        // default name.
        assertEquals(app.getString(R.string.cloud_subscription_item_name_associated, "Al"), rowText(screen, 0, R.id.cloud_subscription_item_title));
        assertEquals(app.getString(R.string.cloud_subscription_item_name_associated, "bob"), rowText(screen, 1, R.id.cloud_subscription_item_title));
        assertEquals(app.getString(R.string.cloud_subscription_item_no_running_subscription), rowText(screen, 1, R.id.cloud_subscription_item_subscription_info));
        assertEquals(app.getString(R.string.cloud_subscription_item_name_default), rowText(screen, 2, R.id.cloud_subscription_item_title));

        // With custom tabs installed, the childless Tucky's subscribe button must open its
        // serial's subscribe URL in a custom tab.
        installCustomTabsBrowser();
        Intent subscribe = click(row(screen, 2).findViewById(R.id.cloud_subscription_item_subscribe_button));
        assertView(app.getString(R.string.url_web_subscribe, "SN-SPARE"), subscribe);
        assertTrue(subscribe.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }
}
