/*
 * Drives the child screen through Robolectric against rows written straight into the app database,
 * and checks its timeline, graph, day navigation, event form, drawer and pull-to-refresh. Each
 * test first moves the default zone to one offset from UTC by a half hour and saves one child; the
 * shared instance field restores the zone afterwards. The helpers at, year, month and dayOfMonth
 * turn "days from today" into local dates. open builds the activity and runs its startup work, and
 * rows flattens the timeline into visible texts. pull fakes a swipe, and refresh finds the day
 * reload the screen started and runs ProviderService in the test thread so its answer reaches the
 * screen. The sync tests log in against the hub server that AppTest starts, after filling it with
 * records.
 */
package com.zaldelin.tucky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.zaldelin.hub.HubServer;
import com.zaldelin.tucky.activities.ChildActivity;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.ChildBattery;
import com.zaldelin.tucky.models.ChildInformation;
import com.zaldelin.tucky.models.ChildPosition;
import com.zaldelin.tucky.models.Day;
import com.zaldelin.tucky.models.User;
import com.zaldelin.tucky.models.enums.CommentType;
import com.zaldelin.tucky.models.enums.ConnectionStatus;
import com.zaldelin.tucky.models.enums.DayStatus;
import com.zaldelin.tucky.models.enums.Gender;
import com.zaldelin.tucky.models.enums.Position;
import com.zaldelin.tucky.models.enums.TemperatureColor;
import com.zaldelin.tucky.models.event.Comment;
import com.zaldelin.tucky.models.event.Connection;
import com.zaldelin.tucky.models.event.Temperature;
import com.zaldelin.tucky.providers.ProviderResultReceiver;
import com.zaldelin.tucky.providers.ProviderService;
import com.zaldelin.tucky.utils.Tools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Issue 6: the child screen (ChildActivity) as HomeCell opens it, on data put in the database. */
public class ChildScreenTest extends AppTest {
    /**
     * Id of the only child in these tests. It is used for every saved row, for the "child" extra
     * in open, and for the hub object and records, so hub data lands on the child the screen
     * shows.
     */
    private static final String ID = "child-6";
    /**
     * Read when JUnit creates the test instance, before seed changes the default, so it holds the
     * zone that was in force before the test and restoreZone can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Set in seed from the singleton. AppTest closes the singleton and clears it after each test,
     * so every test starts with a new database.
     */
    private AppDatabase db;

    @Before
    public void seed() {
        // A zone off UTC by a half hour, so local days and the hub's UTC dates must be kept apart.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        db = AppDatabase.getInstance(app);
        // 27 * 30 + 10 = 820 days before now. drawerShowsTheChildStoresItsSwitchAndSwitchesViews
        // expects this age to read "2 years 3 months".
        child(27 * 30 + 10);
    }

    @After
    public void restoreZone() {
        // Without this reset, later tests in the same JVM would run in this test's zone.
        TimeZone.setDefault(zone);
    }

    /**
     * Rows run newest first, and the oldest event sits at the bottom. The expected list holds no
     * row for the 08:01 reading, only the 08:05 one. A text row ("has a fever", "is normal")
     * appears between readings where the colour changes, at 09:00 and at 09:10.
     */
    @Test
    public void timelineListsTheDayRowsNewestFirst() {
        conn(at(0, 8, 0, 0), ConnectionStatus.ASSOCIATED);
        temp(at(0, 8, 1, 0), 36.6f, TemperatureColor.GREEN);
        temp(at(0, 8, 5, 0), 36.8f, TemperatureColor.GREEN);
        // A medicine comment already marked as sent, placed between the green readings and the
        // orange one.
        db.commentDao().save(new Comment(at(0, 8, 30, 0), ID, CommentType.MEDICINE, "Syrup", true));
        temp(at(0, 9, 0, 0), 38.6f, TemperatureColor.ORANGE);
        temp(at(0, 9, 10, 0), 37.0f, TemperatureColor.GREEN);
        conn(at(0, 10, 0, 0), ConnectionStatus.DISSOCIATED);
        // The screen opens on today, so only today's rows are listed.
        ChildActivity a = open();

        assertEquals(Arrays.asList("Tucky unlinked", "09:10|37.0°C", "Lea's temperature is normal", "09:00|38.6°C",
                "Lea has a fever", "08:30|Medicine|Syrup", "08:05|36.8°C", "Tucky linked"), rows(a));
        ListView list = a.findViewById(R.id.fragment_timeline_timeline);
        // Index 5 is the medicine comment's row in the list above. getView with a null convertView
        // inflates a new row to inspect.
        ImageView icon = list.getAdapter().getView(5, null, list).findViewById(R.id.ui_logo_event_third);
        // getCreatedFromResId tells which drawable resource the icon was built from.
        assertEquals(R.drawable.event_medecine_green, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Yesterday is saved as already synced with no rows. Moving to it therefore shows the
        // empty-day text rather than the not-synchronised text that
        // failedSyncMarksOnlyAnUnsyncedDayAndStillStopsTheSpinner gets for a NO_SYNC day.
        db.dayDao().save(new Day(ID, year(-1), month(-1), dayOfMonth(-1), DayStatus.SYNC));
        a.findViewById(R.id.ui_img_arrow_left).performClick();
        assertEquals(0, rows(a).size());
        TextView empty = a.findViewById(R.id.fragment_timeline_message);
        assertEquals("No data for this day.", empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    /**
     * X is seconds since local midnight. Each colour gets its own data set, and the green one also
     * takes the first orange point so the two curves join.
     */
    @Test
    public void graphPlotsTheDayFromItsStartInTheReadingsColours() {
        temp(at(0, 8, 0, 0), 36.6f, TemperatureColor.GREEN);
        temp(at(0, 8, 2, 0), 36.9f, TemperatureColor.GREEN);
        temp(at(0, 8, 4, 0), 38.6f, TemperatureColor.ORANGE);
        ChildActivity a = open();
        // The graph is built on demand when the drawer button switches to it.
        a.findViewById(R.id.ui_btn_graph_drawer).performClick();

        List<ILineDataSet> sets = ((LineChart) a.findViewById(R.id.fragment_graph_chart)).getData().getDataSets();
        assertEquals(2, sets.size());
        assertEquals(a.getColor(R.color.graphCurveGreen), sets.get(0).getColor());
        assertEquals(a.getColor(R.color.graphCurveOrange), sets.get(1).getColor());
        // The first curve ends on the first orange point, so the line has no gap.
        assertEquals(3, sets.get(0).getEntryCount());
        // 08:00:00 local gives 8 * 3600 = 28800 seconds since local midnight. The value is counted
        // in the forced zone, not in UTC.
        assertEquals(8 * 3600f, sets.get(0).getEntryForIndex(0).getX(), 0);
        assertEquals(36.6f, sets.get(0).getEntryForIndex(0).getY(), 0.001);
        // The orange point at 08:04 gives 28800 + 4 * 60 = 29040.
        assertEquals(8 * 3600f + 240, sets.get(1).getEntryForIndex(0).getX(), 0);
        assertEquals(38.6f, sets.get(1).getEntryForIndex(0).getY(), 0.001);
    }

    @Test
    public void arrowsAndCalendarChangeTheDay() {
        // One reading on each of two days, so each list shows which day is loaded.
        temp(at(-1, 9, 0, 0), 36.5f, TemperatureColor.GREEN);
        temp(at(0, 10, 0, 0), 37.5f, TemperatureColor.GREEN);
        ChildActivity a = open();
        TextView date = a.findViewById(R.id.ui_txt_date);
        // A FULL date in the default locale and zone. Formatting local midnight of a day gives
        // that day's text, the same text the header shows.
        DateFormat full = DateFormat.getDateInstance(DateFormat.FULL);
        assertEquals(full.format(at(0, 0, 0, 0)), date.getText().toString());
        assertEquals(Arrays.asList("10:00|37.5°C"), rows(a));

        // The left arrow goes back one day, and the right arrow comes forward one day.
        a.findViewById(R.id.ui_img_arrow_left).performClick();
        assertEquals(full.format(at(-1, 0, 0, 0)), date.getText().toString());
        assertEquals(Arrays.asList("09:00|36.5°C"), rows(a));
        a.findViewById(R.id.ui_img_arrow_right).performClick();
        assertEquals(full.format(at(0, 0, 0, 0)), date.getText().toString());
        assertEquals(Arrays.asList("10:00|37.5°C"), rows(a));

        // A tap on the date opens the calendar view.
        date.performClick();
        CalendarView calendar = a.findViewById(R.id.calendarView);
        assertEquals(View.VISIBLE, calendar.getVisibility());
        // This is the listener the screen set on the CalendarView, read from the view's delegate.
        // Calling it acts as a tap on a day.
        CalendarView.OnDateChangeListener pick = ReflectionHelpers.getField(
                ReflectionHelpers.getField(calendar, "mDelegate"), "mOnDateChangeListener");
        // The month is 0-based, as Calendar.MONTH gives it and as CalendarView passes it to this
        // listener.
        pick.onSelectedDayChange(calendar, year(-1), month(-1), dayOfMonth(-1));
        // Picking a day hides the calendar and loads that day.
        assertEquals(View.GONE, calendar.getVisibility());
        assertEquals(full.format(at(-1, 0, 0, 0)), date.getText().toString());
        assertEquals(Arrays.asList("09:00|36.5°C"), rows(a));
    }

    @Test
    public void addedEventIsStoredAndShownAtItsTimeWhileCancelStoresNothing() {
        ChildActivity a = open();
        // The plus button shows the event type selector, and choosing a type opens the form with
        // that type's label.
        a.findViewById(R.id.ui_btn_plus_view).performClick();
        View medicine = a.findViewById(R.id.event_type_selector_btn_medicine);
        assertEquals(View.VISIBLE, medicine.getVisibility());
        medicine.performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.create_event_fragment).getVisibility());
        assertEquals("Medicine", ((TextView) a.findViewById(R.id.create_event_type_text)).getText().toString());
        ((EditText) a.findViewById(R.id.create_event_content)).setText("Syrup 5 ml");
        a.findViewById(R.id.create_event_date).performClick();
        // The date button opens a DatePickerDialog. getLatestDialog returns it.
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // month(-1) is 0-based, as DatePickerDialog expects.
        datePicker.updateDate(year(-1), month(-1), dayOfMonth(-1));
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the button click posted to the main looper before the next control is used.
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.create_event_time).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(7, 30);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Validating stores the comment at the chosen yesterday 07:30, not at the current time.
        a.findViewById(R.id.create_event_validate).performClick();

        // The window from 07:30:00 to 07:31:00 yesterday catches only the new comment. It must be
        // stored as not yet sent.
        List<Comment> stored = db.commentDao().getAllBetween(ID, at(-1, 7, 30, 0), at(-1, 7, 31, 0));
        assertEquals(1, stored.size());
        assertEquals(CommentType.MEDICINE, stored.get(0).getType());
        assertEquals("Syrup 5 ml", stored.get(0).getContent());
        assertFalse(stored.get(0).isSent());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.create_event_fragment).getVisibility());
        // After validating, the screen still shows today, so the row is checked on yesterday.
        a.findViewById(R.id.ui_img_arrow_left).performClick();
        assertEquals(Arrays.asList("07:30|Medicine|Syrup 5 ml"), rows(a));

        a.findViewById(R.id.ui_btn_plus_view).performClick();
        a.findViewById(R.id.event_type_selector_btn_note).performClick();
        ((EditText) a.findViewById(R.id.create_event_content)).setText("Not kept");
        // Cancel hides the form. getNoSent still holds one comment, the medicine one, so the note
        // was never saved.
        a.findViewById(R.id.create_event_cancel).performClick();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.create_event_fragment).getVisibility());
        assertEquals(1, db.commentDao().getNoSent().size());
    }

    @Test
    public void pullFetchesTheDayFromTheHubPageByPage() throws Exception {
        // Registers the hub user and the child as hub object "1", then logs in.
        HubServer hub = login("token-child-6");
        // DataProvider asks 1000 records a page: one more makes a second page.
        for (int i = 0; i < 1001; i++) {
            // The hub takes UTC instants. In the forced zone, 08:00 local is 02:30Z.
            hub.addData("token-child-6", "1", ID, "temperature_color",
                    new Date(at(0, 8, 0, 0).getTime() + i * 20000L).toInstant().toString(), "{\"temperature\":37.2,\"color\":2}");
        }
        hub.addData("token-child-6", "1", ID, "temperature_color", at(-1, 23, 59, 59).toInstant().toString(), "{\"temperature\":39,\"color\":4}");
        hub.addData("token-child-6", "1", ID, "connection", at(0, 7, 59, 0).toInstant().toString(), 2);
        // At 14:00 this comment comes after the last reading at 13:33:20, so it must be the top
        // row.
        hub.addData("token-child-6", "1", ID, "comment", at(0, 14, 0, 0).toInstant().toString(), "{\"type\":4,\"comment\":\"Soup\"}");
        ChildActivity a = open();
        SwipeRefreshLayout swipe = a.findViewById(R.id.ui_swipe_layout);

        // The pull only starts the spinner and asks for a reload. The reload runs when refresh is
        // called.
        pull(swipe);
        assertTrue(swipe.isRefreshing());
        // Takes the day reload the screen started and runs it. Its extras name the child and today
        // as a local year, 0-based month and day.
        Intent reload = refresh(a, true);
        assertEquals(ID, reload.getStringExtra(ProviderService.EXTRA_CHILD_ID));
        assertEquals(year(0), reload.getIntExtra(ProviderService.EXTRA_YEAR, -1));
        assertEquals(month(0), reload.getIntExtra(ProviderService.EXTRA_MONTH, -1));
        assertEquals(dayOfMonth(0), reload.getIntExtra(ProviderService.EXTRA_DAY, -1));
        assertTrue(reload.getParcelableExtra(ProviderService.EXTRA_RECEIVER) instanceof ProviderResultReceiver);

        // A reload that succeeds marks the day as synced.
        assertEquals(DayStatus.SYNC, db.dayDao().get(ID, year(0), month(0), dayOfMonth(0)).getStatus());
        // The window from local midnight yesterday to local midnight tomorrow would also hold
        // yesterday's 23:59:59 reading. 1001 shows that both pages of today were stored and
        // nothing from outside the local day.
        assertEquals(1001, db.temperatureDao().getAllBetween(ID, at(-1, 0, 0, 0), at(1, 0, 0, 0)).size());
        assertEquals(ConnectionStatus.ASSOCIATED, db.connectionDao().getLast(ID).getStatus());
        // The result receiver's answer stops the spinner.
        assertFalse(swipe.isRefreshing());
        List<String> rows = rows(a);
        assertEquals("14:00|Meal|Soup", rows.get(0));
        // The bottom row comes from the hub's 07:59 connection record, the oldest item of the day.
        assertEquals("Tucky linked", rows.get(rows.size() - 1));
    }

    @Test
    public void drawerShowsTheChildStoresItsSwitchAndSwitchesViews() {
        ChildActivity a = open();
        assertEquals("Lea", ((TextView) a.findViewById(R.id.ui_tx_name_child_drawer)).getText().toString());
        // The age is counted from the birth date, 820 days back, saved in seed.
        assertEquals("2 years 3 months", ((TextView) a.findViewById(R.id.ui_tx_age_child_drawer)).getText().toString());
        assertEquals("9.5 kg - 75 cm", ((TextView) a.findViewById(R.id.ui_tx_weight_size_child_drawer)).getText().toString());

        // One click flips the switch and writes the new state into the child's stored information.
        a.findViewById(R.id.ui_switch_position_alert).performClick();
        assertTrue(db.childInformationDao().get(ID).isEnablePositionAlert());

        a.findViewById(R.id.ui_btn_test_alert).performClick();
        // Lets the posted work of the test alert run before the notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("This is a test alert.", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        View timeline = a.findViewById(R.id.ui_timeline);
        View graph = a.findViewById(R.id.ui_graph);
        a.findViewById(R.id.ui_btn_graph_drawer).performClick();
        assertEquals(View.VISIBLE, graph.getVisibility());
        assertEquals(View.INVISIBLE, timeline.getVisibility());
        // The graph button is disabled while the graph shows, and the agenda button brings the
        // timeline back.
        assertFalse(a.findViewById(R.id.ui_btn_graph_drawer).isEnabled());
        a.findViewById(R.id.ui_btn_agenda_drawer).performClick();
        assertEquals(View.VISIBLE, timeline.getVisibility());
        assertEquals(View.INVISIBLE, graph.getVisibility());
    }

    @Test
    public void fahrenheitShowsInTheHeaderTimelineAndGraph() {
        // commit writes at once, so the screen reads Fahrenheit when it opens.
        app.getSharedPreferences("USER", Context.MODE_PRIVATE).edit().putInt("temperature_mode", R.id.fahrenheit).commit();
        // Using the current time makes this the latest reading and connection, so the header shows
        // it.
        Date now = new Date();
        conn(now, ConnectionStatus.CONNECTED);
        temp(now, 37.0f, TemperatureColor.GREEN);
        ChildActivity a = open();

        // 37.0 °C * 9 / 5 + 32 = 98.6 °F.
        assertEquals("98.6°F", ((TextView) a.findViewById(R.id.temperature)).getText().toString());
        assertTrue(rows(a).get(0).endsWith("|98.6°F"));
        a.findViewById(R.id.ui_btn_graph_drawer).performClick();
        LineChart chart = a.findViewById(R.id.fragment_graph_chart);
        assertEquals(98.6f, chart.getData().getDataSets().get(0).getEntryForIndex(0).getY(), 0.01);
        // The axis shows 98.6 as "98°F", so axis labels drop the fraction rather than round it.
        assertEquals("98°F", chart.getAxisLeft().getValueFormatter().getFormattedValue(98.6f, chart.getAxisLeft()));
    }

    @Test
    public void guestCannotPull() {
        User.getInstance().loginGuest();
        child(27 * 30 + 10);
        ChildActivity a = open();
        SwipeRefreshLayout swipe = a.findViewById(R.id.ui_swipe_layout);
        // For a guest, the swipe layout is disabled, so a pull starts nothing.
        assertFalse(swipe.isEnabled());
        pull(swipe);
        // Eleven seconds of main-looper time lets any delayed refresh step run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(swipe.isRefreshing());
        // Passing false only looks for a reload request, and none was started.
        assertNull(refresh(a, false));
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void timelineHidesBriefConnectionChangesAndSplitsLongGroups() {
        // The expected list has no row for the CONNECTED change one minute after linking, nor for
        // the 09:00 disconnect. The 10:00 disconnect and the 10:30 reconnect both show. Of the
        // orange readings after 08:40, the one at 09:02 has no row, while 09:16 and 09:17 each
        // have one.
        conn(at(0, 8, 0, 0), ConnectionStatus.ASSOCIATED);
        conn(at(0, 8, 1, 0), ConnectionStatus.CONNECTED);
        temp(at(0, 8, 2, 0), 38.0f, TemperatureColor.ORANGE);
        temp(at(0, 8, 20, 0), 39.5f, TemperatureColor.RED);
        temp(at(0, 8, 40, 0), 38.2f, TemperatureColor.ORANGE);
        conn(at(0, 9, 0, 0), ConnectionStatus.DISCONNECTED);
        temp(at(0, 9, 2, 0), 38.1f, TemperatureColor.ORANGE);
        temp(at(0, 9, 16, 0), 38.3f, TemperatureColor.ORANGE);
        temp(at(0, 9, 17, 0), 38.4f, TemperatureColor.ORANGE);
        conn(at(0, 10, 0, 0), ConnectionStatus.DISCONNECTED);
        conn(at(0, 10, 30, 0), ConnectionStatus.CONNECTED);

        assertEquals(Arrays.asList("Tucky connected", "Tucky disconnected", "09:17|38.4°C", "09:16|38.3°C",
                "08:40|38.2°C", "The fever is going down", "08:20|39.5°C", "Lea has a high fever", "08:02|38.0°C",
                "Tucky linked"), rows(open()));
    }

    @Test
    public void graphBreaksTheCurveOnGapsAndPinsTooHighReadings() {
        // 08:05:00 to 08:10:01 is five minutes and one second. By the expected counts, this gap
        // ends the first curve after two points.
        temp(at(0, 8, 0, 0), 36.6f, TemperatureColor.GREEN);
        temp(at(0, 8, 5, 0), 36.7f, TemperatureColor.GREEN);
        temp(at(0, 8, 10, 1), 36.8f, TemperatureColor.GREEN);
        // A TOO_HIGH reading of 44.0 is drawn in grey in a set of its own at y = 45.
        temp(at(0, 8, 11, 0), 44.0f, TemperatureColor.TOO_HIGH);
        ChildActivity a = open();
        a.findViewById(R.id.ui_btn_graph_drawer).performClick();

        List<ILineDataSet> sets = ((LineChart) a.findViewById(R.id.fragment_graph_chart)).getData().getDataSets();
        assertEquals(3, sets.size());
        assertEquals(2, sets.get(0).getEntryCount());
        assertEquals(a.getColor(R.color.graphCurveGrey), sets.get(2).getColor());
        assertEquals(45f, sets.get(2).getEntryForIndex(0).getY(), 0);
    }

    @Test
    public void dayRunsFromLocalMidnightToItsLastSecond() {
        // The readings sit one second either side of both local midnights. Only 00:00:00 and
        // 23:59:59 of today are shown, so the day includes its first and last second and excludes
        // the next midnight.
        temp(at(-1, 23, 59, 59), 36.1f, TemperatureColor.GREEN);
        temp(at(0, 0, 0, 0), 36.2f, TemperatureColor.GREEN);
        temp(at(0, 23, 59, 59), 36.3f, TemperatureColor.GREEN);
        temp(at(1, 0, 0, 0), 36.4f, TemperatureColor.GREEN);
        assertEquals(Arrays.asList("23:59|36.3°C", "00:00|36.2°C"), rows(open()));
    }

    @Test
    public void failedSyncMarksOnlyAnUnsyncedDayAndStillStopsTheSpinner() throws Exception {
        // No one is logged in here, and the hub holds nothing for this child.
        ChildActivity a = open();
        SwipeRefreshLayout swipe = a.findViewById(R.id.ui_swipe_layout);
        TextView empty = a.findViewById(R.id.fragment_timeline_message);
        pull(swipe);
        // Without a login, the reload leaves today NO_SYNC with the not-synchronised text, and the
        // spinner still stops.
        refresh(a, true);
        assertFalse(swipe.isRefreshing());
        assertEquals(DayStatus.NO_SYNC, db.dayDao().get(ID, year(0), month(0), dayOfMonth(0)).getStatus());
        assertEquals("Not synchronised yet. Pull down to refresh.", empty.getText().toString());
        // Ends the first screen before a second one is opened in the same test.
        a.finish();

        HubServer hub = login("token-child-6b");
        // "broken" is not a JSON object, so reading either record fails.
        hub.addData("token-child-6b", "1", ID, "temperature_color", at(0, 8, 0, 0).toInstant().toString(), "broken");
        hub.addData("token-child-6b", "1", ID, "temperature_color", at(-1, 8, 0, 0).toInstant().toString(), "broken");
        db.dayDao().save(new Day(ID, year(0), month(0), dayOfMonth(0), DayStatus.SYNC));
        a = open();
        swipe = a.findViewById(R.id.ui_swipe_layout);
        empty = a.findViewById(R.id.fragment_timeline_message);
        pull(swipe);
        refresh(a, true);
        assertEquals(DayStatus.SYNC, db.dayDao().get(ID, year(0), month(0), dayOfMonth(0)).getStatus());
        // Yesterday has no Day row. Its failed reload marks it SYNC_FAILED and shows the try-again
        // text.
        a.findViewById(R.id.ui_img_arrow_left).performClick();
        pull(swipe);
        refresh(a, true);
        assertEquals(DayStatus.SYNC_FAILED, db.dayDao().get(ID, year(-1), month(-1), dayOfMonth(-1)).getStatus());
        assertEquals("Synchronisation failed. Pull down to try again.", empty.getText().toString());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void backClosesTheSelectorThenTheFormThenTheScreen() {
        ChildActivity a = open();
        a.findViewById(R.id.ui_btn_plus_view).performClick();
        // The first back press only closes the type selector.
        a.onBackPressed();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.event_type_selector_btn_cry).getVisibility());
        a.findViewById(R.id.ui_btn_plus_view).performClick();
        a.findViewById(R.id.event_type_selector_btn_cry).performClick();
        // With the form open, back closes the form and the screen stays.
        a.onBackPressed();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.create_event_fragment).getVisibility());
        assertFalse(a.isFinishing());
        // Only with nothing open does back finish the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void ageTextCountsTheMonthsSinceTheLastBirthday() {
        // Born two years ago next month, or two years ago tomorrow: the birthday has not come yet.
        Calendar nextMonth = Calendar.getInstance();
        // Both dates start two years before today. The clone is taken before the month is added,
        // so tomorrow is not shifted by that month.
        nextMonth.add(Calendar.YEAR, -2);
        Calendar tomorrow = (Calendar) nextMonth.clone();
        nextMonth.add(Calendar.MONTH, 1);
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Numeric pattern, "yyyy-MM-dd", the form getAge is given here. The fixed locale keeps the
        // text independent of the default locale.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.FRENCH);
        // Born two years ago next month, a year and 11 months have passed since the last birthday.
        // The output ends with a space.
        assertEquals("1 ans 11 mois ", new Tools().getAge(day.format(nextMonth.getTime())));
        assertEquals("1 ans 11 mois ", new Tools().getAge(day.format(tomorrow.getTime())));
    }

    /**
     * 25 days is 2,160,000,000 ms, above Integer.MAX_VALUE (2,147,483,647). The results are 36,000
     * minutes and 2,160,000 seconds. secondsDiff gets the later date first and must still give the
     * positive count.
     */
    @Test
    public void timeDifferencesHoldOverWeeks() {
        Date start = new Date(0);
        Date end = new Date(25 * 86400000L);
        assertEquals(25 * 1440, Tools.minutesDiff(start, end));
        assertEquals(25 * 86400, Tools.secondsDiff(end, start));
    }

    // ---------------------------------------------------------------- helpers

    private void child(int ageInDays) {
        db.childDao().save(new Child(ID, false, true));
        // The birth date is ageInDays whole days of 86,400,000 ms before now.
        db.childInformationDao().save(new ChildInformation(ID, true, new Date(), "Lea", "Martin",
                new Date(System.currentTimeMillis() - ageInDays * 86400000L), 9.5f, 75, Gender.GIRL, "", 38f, false));
        db.childBatteryDao().save(new ChildBattery(ID, true, new Date(), 80));
        db.childPositionDao().save(new ChildPosition(ID, true, new Date(), Position.POSITION_UNKNOWN));
    }

    /**
     * Registers the user and links the child as hub object "1" under the token, then logs in with
     * that token.
     */
    private HubServer login(String token) throws Exception {
        HubServer hub = hub();
        hub.user(token, "Ann", "Martin", "ann@example.com");
        hub.addObject(token, "1", ID);
        // The session expires 3,600,000 ms, one hour, from now.
        User.getInstance().login(token, new Date(System.currentTimeMillis() + 3600000L));
        child(27 * 30 + 10);
        return hub;
    }

    private void temp(Date date, float value, TemperatureColor color) {
        db.temperatureDao().save(new Temperature(date, ID, value, color, true));
    }

    private void conn(Date date, ConnectionStatus status) {
        db.connectionDao().save(new Connection(date, ID, status, true));
    }

    /** Local time on the day dayOffset days from today. */
    private static Date at(int dayOffset, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static int year(int dayOffset) {
        return field(dayOffset, Calendar.YEAR);
    }

    private static int month(int dayOffset) {
        return field(dayOffset, Calendar.MONTH);
    }

    private static int dayOfMonth(int dayOffset) {
        return field(dayOffset, Calendar.DAY_OF_MONTH);
    }

    /**
     * Reads the field from noon of the offset local day. The month comes back 0-based, as Calendar
     * gives it, which is also the form the pickers and the reload extras use in these tests.
     */
    private static int field(int dayOffset, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(at(dayOffset, 12, 0, 0));
        return calendar.get(field);
    }

    /**
     * The "child" extra picks the child to show. setup runs create, start and resume.
     */
    private ChildActivity open() {
        Intent intent = new Intent(app, ChildActivity.class).putExtra("child", ID);
        ChildActivity activity = Robolectric.buildActivity(ChildActivity.class, intent).setup().get();
        // Runs the loading work posted during startup, so the views hold the data before any
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The timeline's rows as their visible texts joined by "|", top first. */
    private static List<String> rows(ChildActivity activity) {
        // getView with a null convertView inflates each row again instead of reusing one.
        ListView list = activity.findViewById(R.id.fragment_timeline_timeline);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list), new StringBuilder()).toString());
        }
        return rows;
    }

    /**
     * Walks the row depth first. An invisible or gone view is skipped with all its children, as is
     * an empty TextView, and texts are joined with "|", as in "09:10|37.0°C".
     */
    private static StringBuilder texts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            texts.append(texts.length() > 0 ? "|" : "").append(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }

    /** A finger pulling the list down from its top, as far as the screen allows. */
    private static void pull(View swipe) {
        // All events share one timestamp. The finger goes down at y 10, then moves from 40 to 1000
        // in 33 steps of 30, then lifts at 1000.
        long time = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 40; y <= 1000; y += 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, 1000, 0));
        // One second of main-looper time for the release to settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The spinner's move ends on a drawn frame, which Robolectric does not draw.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(swipe, "mCircleView"), "onAnimationEnd");
    }

    /** The day reload the screen asked for, run as the system runs the service; then its answer. */
    private Intent refresh(ChildActivity activity, boolean run) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !ProviderService.ACTION_RELOAD_DAY.equals(intent.getAction()));
        if (intent != null && run) {
            // handleIntent runs the service's work in the test thread.
            Robolectric.buildIntentService(ProviderService.class, intent).create().handleIntent();
            // Lets the result receiver's answer, posted to the main looper, reach the screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return intent;
    }
}
