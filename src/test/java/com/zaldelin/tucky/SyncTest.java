/*
 * Tests the sync between the app's local database and the hub: uploads of unsent records, alert
 * posting, downloads of profiles and recent child data, the scheduled job and push messages. Each
 * test signs in a fresh user whose random token keys its data on the hub, and seeds rows through
 * the DAOs with child and unsentItems. It then runs one ProviderService action synchronously
 * through run and compares the local sent flags (unsent) with what the hub holds (stored).
 * watchHttp and one inline interceptor replace the app's HTTP client to count batches or to answer
 * for the hub. Asynchronous paths, the job and the messaging service, are waited on with await.
 */
package com.zaldelin.tucky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zaldelin.tucky.components.AppController;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.ChildBattery;
import com.zaldelin.tucky.models.ChildInformation;
import com.zaldelin.tucky.models.ChildPosition;
import com.zaldelin.tucky.models.Tucky;
import com.zaldelin.tucky.models.User;
import com.zaldelin.tucky.models.enums.AlertType;
import com.zaldelin.tucky.models.enums.CommentType;
import com.zaldelin.tucky.models.enums.ConnectionStatus;
import com.zaldelin.tucky.models.enums.Position;
import com.zaldelin.tucky.models.enums.TemperatureColor;
import com.zaldelin.tucky.models.event.Alert;
import com.zaldelin.tucky.models.event.Comment;
import com.zaldelin.tucky.models.event.Connection;
import com.zaldelin.tucky.models.event.Temperature;
import com.zaldelin.tucky.providers.ProviderAlarmReceiver;
import com.zaldelin.tucky.providers.ProviderJobService;
import com.zaldelin.tucky.providers.ProviderService;
import com.zaldelin.tucky.services.MyFirebaseMessagingService;
import com.zaldelin.tucky.utils.DateUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

public class SyncTest extends AppTest {
    /**
     * Prefix shared by ProviderService actions and extras; run and the action assertions append
     * the suffix.
     */
    private static final String PROVIDER = "com.zaldelin.tucky.ProviderService.";

    /**
     * JUnit makes a new instance for each test, so each test gets its own token, and its hub
     * records stay apart from other tests' records.
     */
    private final String token = UUID.randomUUID().toString();
    private AppDatabase db;
    /**
     * Size of the hub's alert list when the test began; alerts() slices past it.
     */
    private int alertsBefore;

    @Before
    public void signIn() throws Exception {
        hub().user(token, "Ada", "Lovelace", "ada@example.com");
        User.getInstance().login(token, new Date(System.currentTimeMillis() + 3600_000));
        db = AppDatabase.getInstance(app);
        alertsBefore = hub().alerts().size();
    }

    /** Alerts the hub received during this test (its list is shared by the test class). */
    private List<String> alerts() throws Exception {
        List<String> all = hub().alerts();
        // For example, 3 alerts before the test and 5 now give a view of the last 2.
        return all.subList(alertsBefore, all.size());
    }

    /** A child stored here as the merge stores one, registered on the hub, with its profile. */
    private void child(String id, String firstName) throws Exception {
        // Registers the child on the hub under this token, then stores local rows for the child,
        // its information, battery and position, so DAO get calls for the id return a row.
        hub().addObject(token, "1", id);
        db.childDao().save(new Child(id, false, true));
        ChildInformation information = new ChildInformation(id);
        information.setFirstName(firstName);
        db.childInformationDao().save(information);
        db.childBatteryDao().save(new ChildBattery(id));
        db.childPositionDao().save(new ChildPosition(id));
    }

    private void run(String action, String childId) {
        Intent intent = new Intent(app, ProviderService.class).setAction(PROVIDER + action);
        // handleIntent runs the service's work on the test thread, so its results are in place
        // when run returns.
        Robolectric.buildIntentService(ProviderService.class, intent.putExtra(PROVIDER + "EXTRA_CHILD_ID", childId)).create().handleIntent();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Checks first, then waits 50 ms and idles the main looper. After 200 waits, about 10 s,
        // the next failing check ends the test.
        for (int i = 0; !done.call(); i++) {
            assertTrue("timed out", i < 200);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** One unsent item of each kind for the child, dated now. */
    private void unsentItems(String id) {
        Date now = new Date();
        ChildInformation information = db.childInformationDao().get(id);
        // The stored information is marked unsent again and redated rather than replaced, so its
        // profile fields stay as child() set them.
        information.setSent(false);
        information.setDate(now);
        db.childInformationDao().save(information);
        // Six unsent items in all, one of each kind, matching the six hub codes that stored sums.
        db.childBatteryDao().save(new ChildBattery(id, false, now, 80));
        db.childPositionDao().save(new ChildPosition(id, false, now, Position.POSITION_DECUBITUS_PRONE));
        db.temperatureDao().save(new Temperature(now, id, 37.5f, TemperatureColor.GREEN, false));
        db.commentDao().save(new Comment(now, id, CommentType.EAT, "soup", false));
        db.connectionDao().save(new Connection(now, id, ConnectionStatus.CONNECTED, false));
    }

    private int unsent(String id) {
        // Each of the three per-child rows counts as 0 or 1. The temperature, comment and
        // connection lists are counted whole, with no child filter, so items of other children
        // would add to the total.
        return (db.childInformationDao().get(id).isSent() ? 0 : 1) + (db.childBatteryDao().get(id).isSent() ? 0 : 1)
                + (db.childPositionDao().get(id).isSent() ? 0 : 1) + db.temperatureDao().getNoSent().size()
                + db.commentDao().getNoSent().size() + db.connectionDao().getNoSent().size();
    }

    private int stored(String id) throws Exception {
        int count = 0;
        // One hub code for each kind of item, so a full upload of unsentItems gives 6.
        for (String code : new String[]{"data", "battery", "state", "temperature_color", "comment", "connection"}) {
            count += hub().data(token, id, code).size();
        }
        return count;
    }

    /** Replaces the app's HTTP client: each POST to /hub/v2/data adds its item count to posts; unreachable fails every call. */
    private void watchHttp(List<Integer> posts, boolean unreachable) {
        // unreachable throws before any request leaves, so every call fails like a refused
        // connection.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            if (unreachable) {
                throw new java.net.ConnectException("hub unreachable");
            }
            if (chain.request().url().encodedPath().equals("/hub/v2/data") && chain.request().method().equals("POST")) {
                // Copies the request body into a buffer and records the length of its JSON array,
                // which is the batch's item count; the request then proceeds to the hub.
                Buffer body = new Buffer();
                chain.request().body().writeTo(body);
                posts.add(com.google.gson.JsonParser.parseString(body.readUtf8()).getAsJsonArray().size());
            }
            return chain.proceed(chain.request());
        }).build();
        // The client is set by reflection on the AppController singleton's okHttpClient field, so
        // later requests made through that field pass the interceptor.
        ReflectionHelpers.setField(AppController.getInstance(), "okHttpClient", client);
    }

    // ---------------------------------------------------------------- the jobs

    @Test
    public void requestAllReadsTheProfileAndReloadsTheChildren() throws Exception {
        // One child whose data record holds a full profile. The action must create the child
        // locally and copy in the profile.
        hub().addObject(token, "1", "c1");
        hub().addData(token, "1", "c1", "data", "2026-01-02T03:04:05Z", "{\"firstname\":\"Emma\",\"lastname\":\"Roux\",\"birthdate\":\"2025-05-06\","
                + "\"gender\":1,\"weight\":8.5,\"size\":70,\"feverAlertTemperature\":38.5,\"enablePositionAlert\":false,\"picture\":\"\"}");

        run("ACTION_REQUEST_ALL", null);

        // The user's profile comes from the hub user registered in signIn.
        assertEquals("Ada", User.getInstance().getFirstname());
        assertEquals("ada@example.com", User.getInstance().getEmail());
        assertNotNull(db.childDao().get("c1"));
        assertEquals("Emma", db.childInformationDao().get("c1").getFirstName());
        assertEquals(70, db.childInformationDao().get("c1").getSize());
    }

    @Test
    public void profileWithoutWeightIsReadAsZeroAndCanBeSentAgain() throws Exception {
        hub().addObject(token, "1", "c1");
        // The profile has no weight. Reading it must give 0, and the record must still upload
        // afterwards.
        hub().addData(token, "1", "c1", "data", "2026-01-02T03:04:05Z", "{\"firstname\":\"Emma\",\"size\":70}");
        run("ACTION_REQUEST_ALL", null);
        ChildInformation information = db.childInformationDao().get("c1");
        assertEquals(0f, information.getWeight(), 0f);

        information.setSent(false);
        information.setDate(new Date());
        db.childInformationDao().save(information);
        run("ACTION_SENT_ALL", null);
        assertTrue(db.childInformationDao().get("c1").isSent());
        // Two data records: the one seeded above and the one this upload added.
        assertEquals(2, hub().data(token, "c1", "data").size());
    }

    @Test
    public void alarmUploadSendsEveryUnsentItemOnce() throws Exception {
        child("c1", "Emma");
        unsentItems("c1");
        // The alarm receiver starts the upload service; the intent it started is then run by hand.
        new ProviderAlarmReceiver().onReceive(app, new Intent());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PROVIDER + "ACTION_SENT_ALL", started.getAction());

        Robolectric.buildIntentService(ProviderService.class, started).create().handleIntent();

        assertEquals(0, unsent("c1"));
        assertEquals(6, stored("c1"));
        assertEquals("[80]", hub().data(token, "c1", "battery").toString());
        // A second upload finds nothing unsent, so the hub still holds 6 records.
        run("ACTION_SENT_ALL", null);
        assertEquals(6, stored("c1"));
    }

    @Test
    public void jobIsScheduledAtSignInUploadsAndStopsAtLogout() throws Exception {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job 0 is already pending, from the login in signIn.
        JobInfo job = scheduler.getPendingJob(0);
        assertEquals(ProviderJobService.class.getName(), job.getService().getClassName());
        child("c1", "Emma");
        unsentItems("c1");
        db.alertDao().save(new Alert(new Date(), "c1", AlertType.FEVER, false));
        // Emptying the scheduler lets the await below see the job schedule itself again.
        scheduler.cancelAll();

        ProviderJobService service = Robolectric.buildService(ProviderJobService.class).create().get();
        // onStartJob returns true and keeps working off the main thread. The test waits until job
        // 0 is pending again, then expects the job finished, everything uploaded and one alert
        // posted.
        assertTrue(service.onStartJob(null));
        await(() -> scheduler.getPendingJob(0) != null);

        assertTrue(shadowOf(service).getIsJobFinished());
        assertEquals(0, unsent("c1"));
        assertEquals(6, stored("c1"));
        assertEquals(1, alerts().size());
        // Logout must remove every pending ProviderJobService job.
        User.getInstance().logout();
        for (JobInfo pending : scheduler.getAllPendingJobs()) {
            assertFalse(ProviderJobService.class.getName().equals(pending.getService().getClassName()));
        }
    }

    @Test
    public void sendAlertsPostsUnsentAlertsAndMarksThemSent() throws Exception {
        child("c1", "Emma");
        Date date = DateUtil.isoStringToDate("2026-03-04T05:06:07Z");
        db.alertDao().save(new Alert(date, "c1", AlertType.FEVER, false));

        run("ACTION_SEND_ALERTS", null);

        assertTrue(db.alertDao().getNoSent().isEmpty());
        assertEquals(1, alerts().size());
        // The posted alert must carry the child id, type code 1 for FEVER and the ISO date, in
        // that order.
        assertTrue(alerts().get(0), alerts().get(0).matches(".*\"child_id\":\"c1\".*\"alert_type\":1.*\"2026-03-04T05:06:07Z\".*"));
        // An alert raised here is shown, then posted on its own thread.
        Alert.createAndShow(app, "c1", new Date(), AlertType.TEST, false);
        // Waits until the hub has received both alerts and nothing is left unsent locally.
        await(() -> alerts().size() == 2 && db.alertDao().getNoSent().isEmpty());
        assertTrue(alerts().get(1).contains("\"alert_type\":0"));
    }

    @Test
    public void recentDataIsFetchedForChildrenWithoutADeviceHere() throws Exception {
        String now = DateUtil.dateToIsoString(new Date());
        for (String id : new String[]{"c1", "c2"}) {
            child(id, id);
            // Each child gets a recent connection, a temperature with a color code, a battery
            // level and a state record on the hub.
            hub().addData(token, "1", id, "connection", now, 1);
            hub().addData(token, "1", id, "temperature_color", now, "{\"temperature\":38.2,\"color\":3}");
            hub().addData(token, "1", id, "battery", now, 42);
            hub().addData(token, "1", id, "state", now, 3);
        }
        // A device is associated with c2 here, so the fetch must skip c2.
        Tucky tucky = new Tucky("AA:BB:CC:DD:EE:FF");
        tucky.setAssociateChildId("c2");
        db.tuckyDao().insert(tucky);

        run("ACTION_REQUEST_RECENT_CHILDREN_DATA", null);

        assertEquals(ConnectionStatus.CONNECTED, db.connectionDao().getLast("c1").getStatus());
        assertEquals(38.2f, db.temperatureDao().getLast("c1").getValue(), 0.001f);
        // The asserts expect color code 3 to be read as ORANGE and state 3 as
        // POSITION_DECUBITUS_PRONE.
        assertEquals(TemperatureColor.ORANGE, db.temperatureDao().getLast("c1").getColor());
        assertEquals(42, db.childBatteryDao().get("c1").getValue());
        assertEquals(Position.POSITION_DECUBITUS_PRONE, db.childPositionDao().get("c1").getValue());
        assertNull(db.connectionDao().getLast("c2"));
        assertNull(db.temperatureDao().getLast("c2"));
    }

    @Test
    public void pushAlertIsStoredAsSentAndShownWithNameAndTime() throws Exception {
        child("c1", "Emma");

        push("alert", "c1", "2026-03-04T05:06:07Z");

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        // The expected title uses HH:mm in the default locale for that instant, so the check holds
        // in any time zone.
        String time = DateUtil.dateToString(DateUtil.isoStringToDate("2026-03-04T05:06:07Z"), "HH:mm", Locale.getDefault());
        assertEquals("Emma at " + time, shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The pushed alert is stored as already sent, so the send action posts nothing to the hub.
        assertTrue(db.alertDao().getNoSent().isEmpty());
        run("ACTION_SEND_ALERTS", null);
        assertTrue(alerts().isEmpty());
    }

    // ---------------------------------------------------------------- rules, branches, errors

    @Test
    public void uploadGoesInBatchesOfFiftyAndMarksEveryAcceptedItem() throws Exception {
        child("c1", "Emma");
        // 120 unsent temperatures, one second apart, so no two share a date.
        for (int i = 0; i < 120; i++) {
            db.temperatureDao().save(new Temperature(new Date(1_700_000_000_000L + i * 1000L), "c1", 37f, TemperatureColor.GREEN, false));
        }
        List<Integer> posts = new ArrayList<>();
        watchHttp(posts, false);

        run("ACTION_SENT_ALL", null);

        // 120 items go out in batches of 50 + 50 + 20.
        assertEquals("[50, 50, 20]", posts.toString());
        assertEquals(120, hub().data(token, "c1", "temperature_color").size());
        assertTrue(db.temperatureDao().getNoSent().isEmpty());
    }

    @Test
    public void itemRefusedAsUnauthorizedStaysUnsent() throws Exception {
        child("c1", "Emma");
        db.temperatureDao().save(new Temperature(new Date(), "c1", 37f, TemperatureColor.GREEN, false));
        // The hub answers the batch, refusing its one item.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> !chain.request().url().encodedPath().equals("/hub/v2/data")
                ? chain.proceed(chain.request()) : new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(201)
                .message("Created").body(ResponseBody.create(MediaType.get("application/json"), "[{\"code\":401}]")).build()).build();
        // The request as a whole succeeds with 201, so only the per-item code in the JSON array
        // marks the refusal; other paths still reach the hub.
        ReflectionHelpers.setField(AppController.getInstance(), "okHttpClient", client);

        run("ACTION_SENT_ALL", null);

        // An accepted batch that refuses an item must leave that item unsent.
        assertEquals(1, db.temperatureDao().getNoSent().size());
    }

    @Test
    public void unreachableHubLeavesEverythingUnsent() throws Exception {
        child("c1", "Emma");
        unsentItems("c1");
        db.alertDao().save(new Alert(new Date(), "c1", AlertType.FEVER, false));
        watchHttp(new ArrayList<>(), true);

        // The job runs with every call failing, and the test waits until the job reports itself
        // finished.
        ProviderJobService service = Robolectric.buildService(ProviderJobService.class).create().get();
        service.onStartJob(null);
        await(() -> shadowOf(service).getIsJobFinished());

        // All six items and the alert stay unsent, and the hub stores nothing.
        assertEquals(6, unsent("c1"));
        assertEquals(1, db.alertDao().getNoSent().size());
        assertEquals(0, stored("c1"));
    }

    @Test
    public void recentChildDataFollowsTheLastConnectionAndSkipsADeviceHere() throws Exception {
        String now = DateUtil.dateToIsoString(new Date());
        for (String id : new String[]{"c1", "c2", "c3"}) {
            child(id, id);
            // c1's last connection is false; the others' are true.
            hub().addData(token, "1", id, "connection", now, !id.equals("c1"));
            hub().addData(token, "1", id, "temperature_color", now, "{\"temperature\":37.1,\"color\":2}");
            hub().addData(token, "1", id, "battery", now, 55);
        }
        Tucky tucky = new Tucky("AA:BB:CC:DD:EE:FF");
        tucky.setAssociateChildId("c3");
        db.tuckyDao().insert(tucky);

        // Each child is requested on its own, through the per-child action.
        for (String id : new String[]{"c1", "c2", "c3"}) {
            run("ACTION_REQUEST_RECENT_CHILD_DATA", id);
        }

        // c1 is stored as disconnected, with no temperature and its battery still 0. c2 receives
        // its data. c3, which has a device here, gets nothing.
        assertEquals(ConnectionStatus.DISCONNECTED, db.connectionDao().getLast("c1").getStatus());
        assertNull(db.temperatureDao().getLast("c1"));
        assertEquals(0, db.childBatteryDao().get("c1").getValue());
        assertEquals(ConnectionStatus.CONNECTED, db.connectionDao().getLast("c2").getStatus());
        assertEquals(55, db.childBatteryDao().get("c2").getValue());
        assertNotNull(db.temperatureDao().getLast("c2"));
        assertNull(db.connectionDao().getLast("c3"));
    }

    @Test
    public void unknownPushDoesNothingAndARepeatedAlertIsShownOnce() throws Exception {
        child("c1", "Emma");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // An unknown data_type shows no notification.
        push("news", "c1", "2026-03-04T05:06:07Z");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // The same alert, pushed twice with the same child and time, gives one notification.
        push("alert", "c1", "2026-03-04T05:06:07Z");
        push("alert", "c1", "2026-03-04T05:06:07Z");
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void signedOutUploadSendsNothing() throws Exception {
        child("c1", "Emma");
        unsentItems("c1");
        // Only the user's token field is blanked, leaving the rest of the signed-in state in
        // place. The upload must then send nothing.
        ReflectionHelpers.setField(User.getInstance(), "token", "");

        run("ACTION_SENT_ALL", null);

        assertEquals(6, unsent("c1"));
        assertEquals(0, stored("c1"));
    }

    /** Delivers a data message as the messaging library does: the c2dm broadcast, then its service. */
    private void push(String dataType, String childId, String time) throws Exception {
        // Builds the broadcast that the messaging library's receiver expects, addressed to its
        // receiver class. The data fields travel as extras, with from naming a topic per child.
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").setClassName(app, "com.google.firebase.iid.FirebaseInstanceIdReceiver")
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtra("from", "/topics/" + childId).putExtra("data_type", dataType)
                .putExtra("child_id", childId).putExtra("alert_type", "1").putExtra("alert_time", time);
        // Clearing the queue makes the next started service the one this broadcast starts.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(receive);
        // A one-element array lets the lambda store the intent it finds, since a lambda can't
        // assign a local variable.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(MyFirebaseMessagingService.class.getName(), started[0].getComponent().getClassName());
        // The messaging service is built from that intent and started, and counts as done once it
        // has stopped itself.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class, started[0]).create().startCommand(0, 1).get();
        await(() -> shadowOf(service).isStoppedBySelf());
    }
}
