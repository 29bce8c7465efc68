/*
 * Exercises the event log from the database to the screens. EventLogging and LogDBFrontend write
 * rows first, then LogActivity is opened and its list, sort button, context menus, mail button and
 * clear dialog are driven and checked against that database. ShowLogActivity is built from the
 * intent the list click records, and its result is handed back to the list by hand so the reload
 * runs. AsyncTask bodies run on the calling thread and the main looper is idled after UI actions,
 * so assertions see finished work.
 */
package dk.dradavik.epicare.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class EventLogTest {
    private final Application app = Screens.app();
    /**
     * Seeds the database before any screen is opened, so the screens read rows that already exist.
     */
    private final EventLogging events = new EventLogging(app);

    @Before
    public void setUp() {
        Screens.grantPermissions();
        // Runs every AsyncTask body on the calling thread, so background work a click starts is
        // done when the click returns and only the posted main-thread callbacks still need idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void idle() {
        // Posted messages and AsyncTask completions run only when the paused main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LogActivity openLog() {
        return Screens.openFromMain(R.id.main_area_events, LogActivity.class);
    }

    /** The event texts the list shows, top first. */
    private static List<String> listed(Activity log) {
        List<String> rows = new ArrayList<>();
        ListView list = log.findViewById(R.id.log_menu_list);
        // A hidden list or one with no adapter counts as no rows, which is how the cleared screen
        // is shown.
        if (list.getVisibility() != View.VISIBLE || list.getAdapter() == null) return rows;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a map whose "event" value is the numbered text, such as "1. "
            // followed by the event string.
            rows.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("event").toString());
        }
        return rows;
    }

    /**
     * Builds the context menu as a long press would, then selects the item by id; the same item
     * ids occur in the list menu (group 0) and the mail-area menu (group 1), so the group check
     * tells which menu answered.
     */
    private void choose(Activity log, int viewId, int group, int item) {
        ContextMenuBuilder menu = new ContextMenuBuilder(log);
        log.onCreateContextMenu(menu, log.findViewById(viewId), null);
        log.onContextItemSelected(menu.findItem(item));
        assertEquals(group, menu.findItem(item).getGroupId());
        idle();
    }

    private String s(int id) {
        return app.getString(id);
    }

    @Test
    public void eventsAreListedOpenedAndAnAlarmMarkedFalse() {
        events.logServiceStart();
        // Start and end are epoch milliseconds 60 000 apart, a one-minute alarm.
        events.log_complete_alarm_event(1_700_000_000_000L, 1_700_000_060_000L, false);
        events.logSensorConnect();
        LogActivity log = openLog();
        // Three events give two rows: the default view leaves out the service start, and the
        // newest event is numbered 1.
        assertEquals(List.of("1. " + s(R.string.log_sensor_connected), "2. " + s(R.string.log_sensor_alarm)), listed(log));

        ListView list = log.findViewById(R.id.log_menu_list);
        // Position 1 is the second row, the alarm.
        shadowOf(list).performItemClick(1);
        Intent open = shadowOf(log).getNextStartedActivity();
        // The click only records the intent; building the entry screen from it is what opens it.
        ShowLogActivity entry = Robolectric.buildActivity(ShowLogActivity.class, open).setup().get();
        assertEquals(s(R.string.log_sensor_alarm), ((TextView) entry.findViewById(R.id.log_event_happened)).getText().toString());
        assertTrue(((TextView) entry.findViewById(R.id.log_event_start_time)).getText().toString().contains(" - "));
        TextView switchText = entry.findViewById(R.id.log_switch_alarm_text);
        assertEquals(s(R.string.log_mark_as_false), switchText.getText().toString());

        // Toggling relabels the event as a false alarm, switches the button text to offer marking
        // it true again and sets RESULT_OK.
        entry.findViewById(R.id.log_switch_alarm).performClick();
        assertEquals(s(R.string.log_sensor_false_alarm), ((TextView) entry.findViewById(R.id.log_event_happened)).getText().toString());
        assertEquals(s(R.string.log_mark_as_true), switchText.getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());

        // The result is not routed back on its own; passing it to the log screen makes it reload,
        // so row 2 now shows the false alarm.
        shadowOf(log).receiveResult(open, Activity.RESULT_OK, null);
        idle();
        assertEquals("2. " + s(R.string.log_sensor_false_alarm), listed(log).get(1));
    }

    @Test
    public void sortButtonAndMenuPickWhichEventsShow() {
        events.logServiceStart();
        events.logSensorDisconnected();
        LogActivity log = openLog();
        assertEquals(List.of("1. " + s(R.string.log_sensor_disconnected)), listed(log));

        // The sort button switches to the alarms, of which there are none.
        log.findViewById(R.id.log_sort_list_button).performClick();
        idle();
        // No alarms exist, so the list gives no rows and the empty text and image show instead.
        assertEquals(List.of(), listed(log));
        assertEquals(s(R.string.log_empty), ((TextView) log.findViewById(R.id.log_no_log_text)).getText().toString());
        assertEquals(View.VISIBLE, log.findViewById(R.id.log_menu_empty_img).getVisibility());
        assertEquals(s(R.string.log_select_standard), ((TextView) log.findViewById(R.id.log_sort_text)).getText().toString());

        // A second press returns to the standard view with its one row.
        log.findViewById(R.id.log_sort_list_button).performClick();
        idle();
        assertEquals(1, listed(log).size());

        choose(log, R.id.log_menu_list, 0, 1); // all
        // The all view adds the service start that the standard view hides, newest still first.
        assertEquals(List.of("1. " + s(R.string.log_sensor_disconnected), "2. " + s(R.string.log_service_start)), listed(log));
        // Logged while the screen is open; choosing the alarms view reads the database again, so
        // the new alarm shows.
        events.log_complete_alarm_event(1_700_000_000_000L, 1_700_000_060_000L, false);
        choose(log, R.id.log_menu_list, 0, 3); // alarms
        assertEquals(List.of("1. " + s(R.string.log_sensor_alarm)), listed(log));
        choose(log, R.id.log_menu_list, 0, 2); // standard
        // Standard now shows two rows, the disconnect and the alarm, still without the service
        // start.
        assertEquals(2, listed(log).size());
    }

    @Test
    public void logIsMailedAndCleared() throws Exception {
        events.logSensorConnect();
        events.logSensorDisconnected();
        LogActivity log = openLog();

        // The mail button writes the log to a file and starts a chooser wrapping an intent whose
        // text is the log.
        log.findViewById(R.id.pref_log_email).performClick();
        idle();
        Intent chooser = shadowOf(log).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String mail = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The mail lists newest first too: the disconnect, logged last, comes before the connect.
        assertTrue(mail.indexOf(s(R.string.log_sensor_disconnected)) < mail.indexOf(s(R.string.log_sensor_connected)));
        File written = new File(Environment.getExternalStorageDirectory(), LogActivity.LOG_FILE_NAME);
        // The file on external storage begins with exactly the mailed text.
        assertTrue(new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8).startsWith(mail));

        // Item 1 of the mail-area menu asks to clear the log behind a warning dialog.
        choose(log, R.id.pref_log_email, 1, 1);
        assertEquals(s(R.string.log_clear_warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Screens.clickLatest(AlertDialog.BUTTON_POSITIVE);
        // Confirming empties the database and the screen falls back to a hidden list and the empty
        // text.
        assertEquals(0, new LogDBFrontend(app).getDBSize());
        assertEquals(View.GONE, log.findViewById(R.id.log_menu_list).getVisibility());
        assertEquals(s(R.string.log_empty), ((TextView) log.findViewById(R.id.log_no_log_text)).getText().toString());
    }

    @Test
    public void entryShowsItsImageAndIsMailed() {
        // An error word with only bit 3 set, so exactly one error row is written.
        events.logSensorError(1 << 3);
        LogDBFrontend db = new LogDBFrontend(app);
        // The entry screen finds its row by the id passed under the key held in
        // log_selected_entry_extra; here it is the only row's id.
        String rowId = db.getAllLogEntries()[0].rowID;
        ShowLogActivity entry = Robolectric.buildActivity(ShowLogActivity.class,
                new Intent(app, ShowLogActivity.class).putExtra(s(R.string.log_selected_entry_extra), rowId)).setup().get();

        ImageView image = entry.findViewById(R.id.log_event_img);
        // An error row shows the sensor error image and the text for its bit, and has no alarm
        // toggle.
        assertEquals(R.drawable.sensorerror, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(s(R.string.SENSOR_WDT_RESET_ERROR), ((TextView) entry.findViewById(R.id.log_event_information_info)).getText().toString());
        assertEquals(View.GONE, entry.findViewById(R.id.log_switch_alarm).getVisibility());

        entry.findViewById(R.id.pref_log_email).performClick();
        Intent chooser = shadowOf(entry).getNextStartedActivity();
        String mail = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The single-entry mail ends with the event name after a colon.
        assertTrue(mail.endsWith(": " + s(R.string.log_sens_error)));
    }

    @Test
    public void databaseKeepsTheNewestThousandAndEditsOnlyGivenFields() {
        LogDBFrontend db = new LogDBFrontend(app);
        // The first row gets every field set so its later removal can be checked by its id.
        long first = db.createEntry("addr", "first", "info", "20240101T100000", null);
        // With the first row this makes exactly 1000 rows.
        for (int i = 1; i < 1000; i++) db.createEntry(null, "event " + i, null, null, null);
        assertEquals(1000, db.getDBSize());
        db.createEntry(null, "newest", null, null, null);
        // The 1001st insert keeps the size at 1000 by dropping the oldest row, so the first row is
        // gone and "event 1" is now at index 0, since getAllLogEntries lists oldest first.
        assertEquals(1000, db.getDBSize());
        assertNull(db.getSingleLogEntry(first));
        assertEquals("event 1", db.getAllLogEntries()[0].event);

        long id = db.createEntry("addr", "kept", "info", "20240101T100000", null);
        // Only the non-null argument, the end time, is written; the other fields keep their
        // values, and editEntry returns 1 here.
        assertEquals(1, db.editEntry(id, null, null, null, null, "20240101T101500"));
        LogDBFrontend.LogContainer edited = db.getSingleLogEntry(id);
        assertEquals("addr", edited.sensorAddress);
        assertEquals("kept", edited.event);
        assertEquals("info", edited.eventInformation);
        assertEquals("20240101T100000", edited.startTime);
        // The end time goes in the same form as the start, "20240101T101500", and decodes to
        // 10:15:00.
        assertEquals("10:15:00", db.decodeOnlyTimeStringFromDB(edited.endTime));
        // An id with no row gives -1.
        assertEquals(-1, db.editEntry(123456L, null, "none", null, null, null));
    }

    @Test
    public void errorWordIsLoggedOneRowPerSetBit() {
        // Bits 0, 2 and 31 are set, three in all, so three rows are written; bit 31 makes the int
        // negative and still counts.
        events.logSensorError(0b1000_0000_0000_0000_0000_0000_0000_0101);
        LogDBFrontend db = new LogDBFrontend(app);
        assertEquals(3, db.getEntryDBSize(s(R.string.log_sens_error)));
        LogDBFrontend.LogContainer[] rows = db.getAllLogEntries();
        // Rows come back oldest first, so these asserts pin the order in which the three texts
        // were written.
        assertEquals(s(R.string.SENSOR_PROTOCOL_VAR_ERROR), rows[0].eventInformation);
        assertEquals(s(R.string.SENSOR_TIMER_VAR_ERROR), rows[1].eventInformation);
        assertEquals(s(R.string.SENSOR_MCU_CLOCK_ERROR), rows[2].eventInformation);
        // getAllLogEntries returns a slot after the three rows, and it is null.
        assertNull(rows[3]);
    }
}
