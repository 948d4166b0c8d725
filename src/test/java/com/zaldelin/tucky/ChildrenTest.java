/*
 * Covers how children are created, edited and deleted, and how ProviderService merges the local
 * children with the hub's objects. Each test drives HomeActivity, CreateChildActivity,
 * UpdateChildActivity or ChildActivity through Robolectric and checks the DAOs afterwards. setUp
 * starts the hub and reports ample free storage before any screen opens. seed writes a child the
 * same way each time: its Child, information, battery and position rows. validate presses the
 * form's validate button and returns the message of any dialog it opened, and reloadChildren runs
 * the children reload in the test thread. topicQueued polls FirebaseMessaging's topic queue to see
 * whether a topic subscription was asked for.
 */
package com.zaldelin.tucky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zaldelin.tucky.activities.ChildActivity;
import com.zaldelin.tucky.activities.CreateChildActivity;
import com.zaldelin.tucky.activities.HomeActivity;
import com.zaldelin.tucky.activities.UpdateChildActivity;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.ChildBattery;
import com.zaldelin.tucky.models.ChildInformation;
import com.zaldelin.tucky.models.ChildPosition;
import com.zaldelin.tucky.models.User;
import com.zaldelin.tucky.models.enums.Gender;
import com.zaldelin.tucky.providers.ProviderService;
import com.zaldelin.tucky.services.TuckyConnectionNotificationService;
import com.zaldelin.tucky.utils.GuestMode;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/** Issue 5: children are created, edited, deleted and kept in step with the hub. */
public class ChildrenTest extends AppTest {
    /**
     * Set in setUp. AppTest closes this singleton and clears it after each test.
     */
    private AppDatabase db;

    @Before
    public void setUp() throws Exception {
        // Started for every test. It is started only once per test class and stays up until the
        // class ends.
        hub();
        // Enough free storage that Home does not open with its low-storage alert.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        db = AppDatabase.getInstance(app);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void createChildFromHome() throws Exception {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.get().findViewById(R.id.ui_btn_new_child).performClick();
        // The new-child button starts the creation form, which is then built from that exact
        // intent.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CreateChildActivity.class.getName(), next.getComponent().getClassName());
        CreateChildActivity form = Robolectric.buildActivity(CreateChildActivity.class, next).setup().get();
        fill(form, R.id.ui_edit_child_firstname, "Lou");
        fill(form, R.id.ui_edit_child_lastname, "Martin");
        // Focusing the gender field opens a choice dialog. Item 1 is stored as GIRL, as checked
        // below.
        form.findViewById(R.id.ui_edit_child_civility).requestFocus();
        AlertDialog gender = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(gender).clickOnItem(1);
        click(gender, DialogInterface.BUTTON_POSITIVE);
        // Focusing the birth date opens a DatePickerDialog. Calendar.MARCH is 0-based, as
        // updateDate expects.
        form.findViewById(R.id.ui_edit_child_dateofbirth).requestFocus();
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        picker.updateDate(2021, Calendar.MARCH, 14);
        click(picker, DialogInterface.BUTTON_POSITIVE);
        fill(form, R.id.ui_edit_child_weight, "9.5");
        fill(form, R.id.ui_edit_child_size, "72");
        fill(form, R.id.ui_edit_child_feveralert, "38.9");
        // The picture tap asks for an image with ACTION_PICK for a result.
        form.findViewById(R.id.ui_img_new_child).performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // The content resolver serves the PNG bytes for this URI, so the form can read the picked
        // image.
        shadowOf(app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png()));
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        Bitmap shown = ((BitmapDrawable) ((ImageView) form.findViewById(R.id.ui_img_new_child)).getDrawable()).getBitmap();
        // The 300 by 200 image comes back as 200 by 200.
        assertEquals(Arrays.asList(200, 200), Arrays.asList(shown.getWidth(), shown.getHeight()));
        // null means no dialog opened, so every field passed its checks.
        assertNull(validate(form));

        assertTrue(form.isFinishing());
        List<Child> children = db.childDao().getAll();
        assertEquals(1, children.size());
        String id = children.get(0).getId();
        // A new child is stored as not yet sent, and so is its information.
        assertFalse(children.get(0).isSent());
        ChildInformation info = db.childInformationDao().get(id);
        assertEquals("Lou Martin", info.getFullName());
        assertEquals(Gender.GIRL, info.getGender());
        Calendar birth = Calendar.getInstance();
        birth.setTime(info.getBirthDate());
        assertEquals(Arrays.asList(2021, Calendar.MARCH, 14), Arrays.asList(birth.get(Calendar.YEAR), birth.get(Calendar.MONTH), birth.get(Calendar.DAY_OF_MONTH)));
        assertEquals(9.5f, info.getWeight(), 0f);
        assertEquals(72, info.getSize());
        assertEquals(38.9f, info.getFeverAlertTemperature(), 0f);
        assertFalse(info.getPicture().isEmpty());
        assertFalse(info.isSent());
        // Creating a child also creates its battery and position rows.
        assertNotNull(db.childBatteryDao().get(id));
        assertNotNull(db.childPositionDao().get(id));
        assertTrue("topic subscription queued", topicQueued(id));
        // Pausing and resuming Home makes it list the new child.
        home.pause().resume();
        assertEquals(Arrays.asList(id), listed(home.get()));
    }

    @Test
    public void guestGetsDemoRestrictionInsteadOfForm() {
        User.getInstance().loginGuest();
        // Fills the database with the demo children. Their count shows that the refused creation
        // added nothing.
        GuestMode.loadData(app);
        int demoChildren = db.childDao().getAll().size();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.ui_btn_new_child).performClick();
        // For a guest the button starts no activity and shows the restriction message instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.demo_mode_restriction_child_creation), message());
        assertEquals(demoChildren, listed(home).size());
    }

    @Test
    public void editChildFromChildScreen() {
        String id = seed("Lou", true);
        ChildActivity screen = Robolectric.buildActivity(ChildActivity.class, new Intent(app, ChildActivity.class).putExtra("child", id)).setup().get();
        // The drawer's settings button opens the edit form for this child's id.
        screen.findViewById(R.id.ui_btn_params_drawer).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateChildActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(id, edit.getStringExtra("child"));
        UpdateChildActivity form = Robolectric.buildActivity(UpdateChildActivity.class, edit).setup().get();
        // The form is filled from the stored data, with gender shown as its label and numbers as
        // text.
        assertEquals(Arrays.asList("Lou", "Martin", app.getString(R.string.create_child_boy), "9.5", "72", "38.4"),
                texts(form, R.id.ui_edit_child_firstname, R.id.ui_edit_child_lastname, R.id.ui_edit_child_civility,
                        R.id.ui_edit_child_weight, R.id.ui_edit_child_size, R.id.ui_edit_child_feveralert));
        fill(form, R.id.ui_edit_child_weight, "10.2");
        fill(form, R.id.ui_edit_child_feveralert, "39.1");
        assertNull(validate(form));

        assertTrue(form.isFinishing());
        // Editing updates the child in place and adds no second one.
        assertEquals(Arrays.asList(id), ids(db.childDao().getAll()));
        ChildInformation info = db.childInformationDao().get(id);
        assertEquals(10.2f, info.getWeight(), 0f);
        assertEquals(39.1f, info.getFeverAlertTemperature(), 0f);
        assertEquals("Lou", info.getFirstName());
        // The child was seeded as sent. After the edit, its information is marked unsent again.
        assertFalse(info.isSent());
    }

    @Test
    public void deleteFromHomeCell() {
        String sent = seed("Ana", true);
        String unsent = seed("Bob", false);
        // Started by the splash screen on a phone; HomeCell reaches it through getInstance().
        Robolectric.buildService(TuckyConnectionNotificationService.class).create();
        TuckyConnectionNotificationService.getInstance().associate(sent, "00:11:22:33:44:55");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(Arrays.asList(sent, unsent), listed(home));

        // Position 0 is the sent child.
        AlertDialog popup = deletePopup(home, 0);
        assertEquals(app.getString(R.string.child_cell_delete_question), message());
        // The negative button keeps both children and the device binding.
        click(popup, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList(sent, unsent), listed(home));
        assertNotNull(db.tuckyDao().getWithAssociateChild(sent));

        // Deleting the sent child hides it, keeps it flagged with its information, and unbinds the
        // device while keeping the device's row.
        click(deletePopup(home, 0), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(unsent), listed(home));
        // Soft delete: kept, flagged, until the hub has deleted it too.
        assertEquals(Arrays.asList(sent), ids(db.childDao().getDeleted()));
        assertNotNull(db.childInformationDao().get(sent));
        assertNull(db.tuckyDao().getWithAssociateChild(sent));
        assertNotNull(db.tuckyDao().getWithAddress("00:11:22:33:44:55"));

        // Position 0 is now the child that was never sent. Deleting it removes its row at once,
        // and its information with it.
        click(deletePopup(home, 0), DialogInterface.BUTTON_POSITIVE);
        assertEquals(new ArrayList<String>(), listed(home));
        // Hard delete: the row and, by cascade, its information are gone.
        assertTrue(db.childDao().getNotSent().isEmpty());
        assertNull(db.childInformationDao().get(unsent));
    }

    @Test
    public void closedHomeNoLongerHearsChildUpdates() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Once destroyed, Home no longer reacts to the update broadcast, so the child seeded
        // afterwards is not listed.
        home.pause().stop().destroy();
        seed("Lou", true);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.zaldelin.tucky.BROADCAST_CHILD_UPDATE"));
        assertEquals(new ArrayList<String>(), listed(home.get()));
    }

    @Test
    public void reloadChildrenMergesWithHub() throws Exception {
        // Each case below sets up one branch of the merge between local children and hub objects.
        String token = "children-sync";
        hub().user(token, "Ann", "Hub", "ann@example.com");
        User.getInstance().login(token, new Date(System.currentTimeMillis() + 3600_000));
        // Local only and unsent: it is uploaded, so it appears on the hub as "1/" plus its id.
        String unsent = seed("Una", false);
        // Sent, on the hub, then deleted locally: it is removed on both sides.
        String deleted = seed("Del", true);
        hub().addObject(token, "1", deleted);
        softDelete(deleted);
        // Sent but not on the hub: it is removed locally, its information included.
        String dropped = seed("Old", true);
        // On the hub only: it is created locally from its "data" record, and the fields of that
        // record are what the local information is checked against.
        hub().addObject(token, "1", "hub-only");
        hub().addData(token, "1", "hub-only", "data", "2024-05-01T10:00:00Z",
                "{\"firstname\":\"Zoe\",\"lastname\":\"Hub\",\"birthdate\":\"2020-05-17\",\"gender\":2,\"weight\":8.5,"
                        + "\"size\":68,\"feverAlertTemperature\":38.8,\"enablePositionAlert\":true,\"picture\":\"\"}");
        // An object under "9" stays on the hub and does not become a local child.
        hub().addObject(token, "9", "other-box");

        reloadChildren();

        assertEquals(new HashSet<>(Arrays.asList("1/hub-only", "9/other-box", "1/" + unsent)), new HashSet<>(hub().objects(token)));
        assertEquals(new HashSet<>(Arrays.asList(unsent, "hub-only")), new HashSet<>(ids(db.childDao().getAll())));
        // After a successful merge nothing is left unsent or flagged as deleted.
        assertTrue(db.childDao().getNotSent().isEmpty());
        assertTrue(db.childDao().getDeleted().isEmpty());
        assertNull(db.childInformationDao().get(dropped));
        ChildInformation fromHub = db.childInformationDao().get("hub-only");
        assertEquals("Zoe Hub", fromHub.getFullName());
        assertEquals(Gender.GIRL, fromHub.getGender());
        assertEquals(38.8f, fromHub.getFeverAlertTemperature(), 0f);
        // A child that arrives from the hub also gets a topic subscription.
        assertTrue("topic subscription queued", topicQueued("hub-only"));
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void formRulesShowTheirDialogAndStoreNothing() {
        // Opened without an intent. The fever limit starts at 38.4.
        CreateChildActivity form = Robolectric.buildActivity(CreateChildActivity.class).setup().get();
        assertEquals("38.4", text(form, R.id.ui_edit_child_feveralert));
        fill(form, R.id.ui_edit_child_firstname, "Lou");
        // The cases are an empty limit, a comma decimal refused as invalid, and values just under
        // 37.5 and just over 42. The first argument of assertEquals names the failing input.
        String[][] cases = {
                {"", app.getString(R.string.feverAlertTemperatureInfoEmptyMsg)},
                {"38,5", app.getString(R.string.feverAlertTemperatureInfoInvalidMsg)},
                {"37.4", app.getString(R.string.feverAlertTemperatureInfoOutOfBondMsg)},
                {"42.1", app.getString(R.string.feverAlertTemperatureInfoOutOfBondMsg)}};
        for (String[] rule : cases) {
            fill(form, R.id.ui_edit_child_feveralert, rule[0]);
            assertEquals(rule[0], rule[1], validate(form));
        }
        // With a valid limit but an empty first name, the general error shows, the form stays open
        // and nothing is stored.
        fill(form, R.id.ui_edit_child_feveralert, "38.4");
        fill(form, R.id.ui_edit_child_firstname, "");
        assertEquals(app.getString(R.string.create_child_error_message), validate(form));
        assertFalse(form.isFinishing());
        assertTrue(db.childDao().getNotSent().isEmpty());
    }

    @Test
    public void fahrenheitLimitIsCheckedInFahrenheitAndStoredInCelsius() {
        app.getSharedPreferences("USER", 0).edit().putInt("temperature_mode", R.id.fahrenheit).commit();
        CreateChildActivity form = Robolectric.buildActivity(CreateChildActivity.class).setup().get();
        // 38.4 °C * 9 / 5 + 32 = 101.12, shown here as 101.1.
        assertEquals("101.1", text(form, R.id.ui_edit_child_feveralert));
        fill(form, R.id.ui_edit_child_firstname, "Lou");
        // 99.3 is under 99.5 °F, which is 37.5 °C, and 108 is over 107.6 °F, which is 42 °C.
        for (String refused : new String[]{"99.3", "108"}) {
            fill(form, R.id.ui_edit_child_feveralert, refused);
            assertEquals(refused, app.getString(R.string.feverAlertTemperatureInfoOutOfBondMsgFahrenheit), validate(form));
        }
        assertTrue(db.childDao().getNotSent().isEmpty());
        // The bounds are those of 37.5-42 °C, inclusive.
        fill(form, R.id.ui_edit_child_feveralert, "99.5");
        assertNull(validate(form));
        assertEquals(37.5f, db.childInformationDao().get(db.childDao().getAll().get(0).getId()).getFeverAlertTemperature(), 0.001f);
    }

    @Test
    public void editInFahrenheitShowsAndKeepsTheStoredLimit() {
        app.getSharedPreferences("USER", 0).edit().putInt("temperature_mode", R.id.fahrenheit).commit();
        String id = seed("Lou", true);
        UpdateChildActivity form = Robolectric.buildActivity(UpdateChildActivity.class, new Intent(app, UpdateChildActivity.class).putExtra("child", id)).setup().get();
        // Editing shows 38.4 °C as 101.12 °F.
        assertEquals("101.12", text(form, R.id.ui_edit_child_feveralert));
        // Saving without a change keeps 38.4 °C within 0.001 and adds no child.
        assertNull(validate(form));
        assertEquals(38.4f, db.childInformationDao().get(id).getFeverAlertTemperature(), 0.001f);
        assertEquals(1, db.childDao().getAll().size());
    }

    @Test
    public void editOfUnknownChildClosesAndStoresNothing() {
        // An id with no stored child closes the form at once.
        UpdateChildActivity form = Robolectric.buildActivity(UpdateChildActivity.class, new Intent(app, UpdateChildActivity.class).putExtra("child", "nobody")).setup().get();
        assertTrue(form.isFinishing());
        assertTrue(db.childDao().getAll().isEmpty());
    }

    @Test
    public void lostCreationAnswerIsSettledOnTheNextReload() throws Exception {
        String token = "children-lost";
        hub().user(token, "Ann", "Hub", "ann@example.com");
        User.getInstance().login(token, new Date(System.currentTimeMillis() + 3600_000));
        // Creation reached the hub but its answer was lost: the hub now answers 409.
        String created = seed("Kim", false);
        hub().addObject(token, "1", created);
        reloadChildren();
        assertTrue(db.childDao().getNotSent().isEmpty());
        assertEquals(Arrays.asList(created), ids(db.childDao().getAll()));
    }

    @Test
    public void failedHubListingKeepsLocalChildren() throws Exception {
        // A token the hub does not know: every call is refused with 401.
        User.getInstance().login("unknown-to-hub", new Date(System.currentTimeMillis() + 3600_000));
        // With the listing refused, both children stay, and the unsent one is still unsent.
        String unsent = seed("Una", false);
        String sent = seed("Old", true);
        reloadChildren();
        assertEquals(new HashSet<>(Arrays.asList(unsent, sent)), new HashSet<>(ids(db.childDao().getAll())));
        assertEquals(Arrays.asList(unsent), ids(db.childDao().getNotSent()));
    }

    // ---------------------------------------------------------------- helpers

    private String seed(String firstName, boolean sent) {
        // Random ids keep each test's children apart. The sent flag is applied to both the Child
        // and its information.
        String id = UUID.randomUUID().toString();
        db.childDao().save(new Child(id, false, sent));
        db.childInformationDao().save(new ChildInformation(id, sent, new Date(), firstName, "Martin", new Date(0), 9.5f, 72, Gender.BOY, "", 38.4f, true));
        // Battery and position rows come from their one-argument constructors.
        db.childBatteryDao().save(new ChildBattery(id));
        db.childPositionDao().save(new ChildPosition(id));
        return id;
    }

    /**
     * Flags the child as deleted through update, so the row stays.
     */
    private void softDelete(String id) {
        Child child = db.childDao().get(id);
        child.setDeleted(true);
        db.childDao().update(child);
    }

    private void reloadChildren() {
        Intent intent = new Intent(app, ProviderService.class).setAction(ProviderService.ACTION_RELOAD_CHILDREN);
        // handleIntent runs the reload in the test thread, and idle then runs what it posted.
        Robolectric.buildIntentService(ProviderService.class, intent).create().handleIntent();
        idle();
    }

    private static void fill(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> texts(Activity activity, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(text(activity, id));
        }
        return texts;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs what the button posted, such as the dialog's callback and its dismissal.
        idle();
    }

    /** Message of the dialog shown last, or null if none. */
    private static String message() {
        // getLatestAlertDialog can return a dialog from an earlier step. validate resets it first
        // for that reason.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Presses validate; returns the message of the dialog it opened (closed again), or null. */
    private static String validate(Activity form) {
        // Forgets earlier dialogs, so only a dialog opened by this press counts.
        ShadowAlertDialog.reset();
        form.findViewById(R.id.ui_btn_edit_validate).performClick();
        idle();
        String message = message();
        if (message != null) {
            // Dismisses the message dialog so the form can be used again.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        return message;
    }

    private static List<String> listed(HomeActivity home) {
        // Runs pending list updates before the adapter is read.
        idle();
        ListView list = home.findViewById(R.id.ui_list_child);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((Child) list.getAdapter().getItem(i)).getId());
        }
        return ids;
    }

    /** Opens the delete popup of the cell at the position, as the cell's delete button does. */
    private static AlertDialog deletePopup(HomeActivity home, int position) {
        ListView list = home.findViewById(R.id.ui_list_child);
        // Inflates a new cell for the position and clicks its delete text. The popup it opened is
        // returned.
        list.getAdapter().getView(position, null, list).findViewById(R.id.ui_txt_delete).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> ids(List<Child> children) {
        List<String> ids = new ArrayList<>();
        for (Child child : children) {
            ids.add(child.getId());
        }
        return ids;
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 300 by 200 ARGB image. Quality 100 has no effect on PNG output, which is lossless.
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * FirebaseMessaging queues each topic operation in the preferences of its TopicsStore before
     * sending it. The library keeps that store in a static, which may still hold the preferences
     * of an earlier test's application, so they are read through it.
     */
    private static boolean topicQueued(String topic) throws Exception {
        // Up to 50 tries with 100 ms sleeps, about five seconds, idling the main looper each time,
        // because the queue is written after the save.
        for (int i = 0; i < 50; i++) {
            idle();
            // Read fresh on each try. The reference can be null or cleared until the library sets
            // it.
            WeakReference<?> store = ReflectionHelpers.getStaticField(Class.forName("com.google.firebase.messaging.TopicsStore"), "topicsStoreWeakReference");
            SharedPreferences queue = store == null || store.get() == null ? null : ReflectionHelpers.getField(store.get(), "sharedPreferences");
            // The queue is one string, read as "" when the key is missing. It is searched for "S!"
            // followed by the topic.
            if (queue != null && queue.getString("topic_operation_queue", "").contains("S!" + topic)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
