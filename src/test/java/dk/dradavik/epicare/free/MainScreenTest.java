/*
 * Checks the main screen: its tiles, the status it shows from the service's broadcasts, the
 * prompts it raises on resume about pairing, Bluetooth, the alarm number and battery saving, the
 * sensor context menu and the PIN-gated attempts screen. SensorLink launches the app and plays the
 * sensor's side of the link, while each started activity and result is taken from Robolectric's
 * records and delivered by hand. Prompts are read one at a time in the order they appear, each
 * answered before the next is checked.
 */
package dk.dradavik.epicare.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void permissionsGranted() {
        Screens.grantPermissions();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that exists but is no longer showing counts as no message, so a dismissed
        // prompt is not read as a new one.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static boolean uiMessageSent(int action) {
        // Scans every broadcast the application sent for the app_ui_message action carrying the
        // given action extra; an intent without that extra reads as 0.
        for (Intent sent : shadowOf(Screens.app()).getBroadcastIntents()) {
            if (Screens.app().getString(R.string.app_ui_message).equals(sent.getAction())
                    && sent.getIntExtra("action", 0) == action) return true;
        }
        return false;
    }

    @Test
    public void launcherShowsTilesAndAlarmTileOpensAlarmSettings() {
        EpiCareFreeActivity activity = Robolectric.buildActivity(EpiCareFreeActivity.class).setup().get();

        for (int id : new int[] {R.id.main_area_alarm, R.id.main_area_events, R.id.main_area_settings, R.id.main_area_about}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // The alarm tile starts the alarm settings screen.
        activity.findViewById(R.id.main_area_alarm).performClick();

        Intent started = nextStarted(activity);
        assertNotNull(started);
        assertEquals(PreferencesAlarmActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void sensorStateFollowsTheServiceBroadcasts() throws Exception {
        // An alarm number is stored first, since without one the main screen prompts for it.
        PreferencesSingleton.store_phone_no("12345678", Screens.app());
        SensorLink sensor = SensorLink.launchApp();
        EpiCareFreeActivity activity = sensor.main;
        // Before the sensor connects, the left bar reads not connected.
        SensorLink.tick();
        assertEquals(activity.getString(R.string.main_menu_status_not_conn), text(activity, R.id.informationBarLeft));

        sensor.connect();
        // Activity level 100, off the charger, battery at 130/255 * 6.6 V: low.
        sensor.sendActivity(100);
        sensor.send(0xF9, 0xF6, 130, 140);
        SensorLink.tick();

        assertEquals(activity.getString(android.R.string.ok), text(activity, R.id.informationBarLeft));
        assertEquals("10%", text(activity, R.id.informationBarRight));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewOfConnection).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewOfSensorOnTop).getVisibility());
        assertEquals(2, PreferencesSingleton.retrieve_status_color(activity));

        sensor.send(0xF6, 154, 160);
        SensorLink.tick();
        assertEquals("10%", text(activity, R.id.informationBarRight)); // off the charger the level never rises

        // Destroying the service makes the screen return to not connected and hide the link image
        // once the looper runs.
        sensor.controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.main_menu_status_not_conn), text(activity, R.id.informationBarLeft));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageViewOfConnection).getVisibility());
    }

    @Test
    public void presenceChecksOnResume() throws Exception {
        // No sensor paired, Bluetooth on: the pairing prompt, whose OK leads to the Bluetooth settings.
        BluetoothAdapter.getDefaultAdapter().enable();
        ActivityController<EpiCareFreeActivity> controller = Robolectric.buildActivity(EpiCareFreeActivity.class).setup();
        EpiCareFreeActivity activity = controller.get();
        assertEquals(activity.getString(R.string.alert_pair_new_sensor), latestMessage());
        // OK on the pairing question leads to a help prompt first, not straight to the settings.
        Screens.clickLatest(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.alert_pair_new_sensor_help), latestMessage());
        Screens.clickLatest(AlertDialog.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, nextStarted(activity).getAction());

        // Bluetooth off: the enable request; declining it ends the prompts.
        BluetoothAdapter.getDefaultAdapter().disable();
        // A pause and resume reruns the checks without rebuilding the screen.
        controller.pause().resume();
        Intent enable = nextStarted(activity);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // The declined request is passed back by hand as the activity result.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_CANCELED, null);
        // Reset so an old dialog cannot satisfy the null check below.
        ShadowAlertDialog.reset();
        controller.pause().resume();
        // After a declined request the next resume asks nothing, neither the enable request nor a
        // prompt.
        assertNull(nextStarted(activity));
        assertNull(latestMessage());

        // Bluetooth switched on: the wait dialog, then the check again, which now finds two sensors.
        activity = Robolectric.buildActivity(EpiCareFreeActivity.class).setup().get();
        // A new screen with Bluetooth still off queues a fresh enable request, taken here.
        enable = nextStarted(activity);
        BluetoothAdapter.getDefaultAdapter().enable();
        // Two devices with the sensor name are paired before the OK result arrives.
        SensorLink.pair(BluetoothControl.OUR_SENSOR_NAME, BluetoothControl.OUR_SENSOR_NAME);
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // Polls for up to 100 rounds of 50 ms, five seconds of real time, idling the main looper
        // each round, until the wait dialog closes.
        for (int i = 0; i < 100 && wait.isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(wait.isShowing());
        assertEquals(activity.getString(R.string.alert_pair_one_sensor), latestMessage());

        // One sensor and no alarm number: the prompt opens the alarm settings.
        SensorLink.pair(BluetoothControl.OUR_SENSOR_NAME);
        controller = Robolectric.buildActivity(EpiCareFreeActivity.class).setup();
        activity = controller.get();
        // Drops whatever start the launch recorded, so the next read is the one the prompt's OK
        // makes.
        nextStarted(activity);
        assertEquals(activity.getString(R.string.alert_alarm_no_not_set), latestMessage());
        Screens.clickLatest(AlertDialog.BUTTON_POSITIVE);
        assertEquals(PreferencesAlarmActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        // A detected battery saver: the notice, whose OK clears the flag and tells the service.
        PreferencesSingleton.store_phone_no("12345678", activity);
        PreferencesSingleton.store_batt_saver_detected(activity, true);
        // With a number stored and the saver flag set, the next resume reaches the battery saver
        // notice.
        controller.pause().resume();
        assertEquals(activity.getString(R.string.alert_disable_batt_saver), latestMessage());
        Screens.clickLatest(AlertDialog.BUTTON_POSITIVE);
        assertFalse(PreferencesSingleton.retrieve_batt_saver_detected(activity));
        // The service is told through an app_ui_message broadcast carrying action 4.
        assertTrue(uiMessageSent(4));
    }

    @Test
    public void closeSensorReachesTheSensorWhileCharging() throws Exception {
        PreferencesSingleton.store_phone_no("12345678", Screens.app());
        SensorLink sensor = SensorLink.launchApp();
        EpiCareFreeActivity activity = sensor.main;
        ImageView sensorImage = activity.findViewById(R.id.imageViewOfSensor);

        SensorLink.tick();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, sensorImage, null);
        assertEquals(0, menu.size()); // not connected, so not charging: nothing to offer

        sensor.connect();
        sensor.sendActivity(100);
        sensor.send(0xFA); // on the charger
        SensorLink.tick();
        menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, sensorImage, null);
        // While charging, the sensor image's menu offers closing the sensor as its first item.
        assertEquals(activity.getString(R.string.main_close_sensor), menu.getItem(0).getTitle().toString());
        activity.onContextItemSelected(menu.getItem(0));
        shadowOf(Looper.getMainLooper()).idle();

        // The close command reaches the sensor as exactly " CLS5B ", spaces included.
        assertEquals(" CLS5B ", sensor.received());
    }

    @Test
    public void pinGateOpensDialAttemptsWhichStoresThem() {
        ActivityController<EpiCareFreeActivity> controller = Robolectric.buildActivity(EpiCareFreeActivity.class).setup();
        EpiCareFreeActivity activity = controller.get();
        // Drops the launch's start so the null check below sees only what the PIN leads to.
        nextStarted(activity);
        View phone = activity.findViewById(R.id.imageViewOfPhone);

        // A long press on the phone image asks for a PIN in a dialog whose view is the EditText.
        phone.performLongClick();
        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(pin).getView()).setText("1234");
        Screens.clickLatest(AlertDialog.BUTTON_POSITIVE);
        // PIN 1234 opens nothing.
        assertNull(nextStarted(activity));

        phone.performLongClick();
        pin = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(pin).getView()).setText("2558");
        Screens.clickLatest(AlertDialog.BUTTON_POSITIVE);
        Intent opened = nextStarted(activity);
        assertEquals(Telecare24Adaptation.class.getName(), opened.getComponent().getClassName());

        Telecare24Adaptation attempts = Robolectric.buildActivity(Telecare24Adaptation.class, opened).setup().get();
        // The screen opens on 3 attempts of 20 seconds.
        assertEquals("3", text(attempts, R.id.pref_serv_att_number));
        assertEquals("20 seconds", text(attempts, R.id.pref_serv_dur_number));
        SeekBar bar = attempts.findViewById(R.id.pref_alarm_att_seekbar);
        bar.setProgress(3);
        // setProgress alone ends no touch, so onStopTrackingTouch is called by hand; after it
        // progress 3 is stored as 4 attempts and the duration reads 15 seconds.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(4, PreferencesSingleton.retrieve_dial_attempts(attempts));
        assertEquals("4", text(attempts, R.id.pref_serv_att_number));
        assertEquals("15 seconds", text(attempts, R.id.pref_serv_dur_number));

        // Its close button ends the app: result 3455 finishes the main screen.
        attempts.findViewById(R.id.upperRightButton).performClick();
        assertEquals(PreferencesSingleton.CLOSE_APP_SIGNALED, shadowOf(attempts).getResultCode());
        // The result has to be delivered by hand for the main screen to act on it.
        shadowOf(activity).receiveResult(opened, shadowOf(attempts).getResultCode(), null);
        assertTrue(activity.isFinishing());
    }
}
