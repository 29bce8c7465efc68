/*
 * Checks the settings screens as a user works them: each screen is opened from its tile on the
 * launcher screen with Screens.openFromMain, then filled in, clicked and answered through the
 * latest AlertDialog. Results are read back from PreferencesSingleton, the log database and the
 * screen's result code. The alarm-settings tests cover loading, saving, number checks, the offer
 * to save on leaving and PIN protection. The service-settings tests cover the checkbox rows,
 * switching the service off and on, the location SMS and setting a PIN. The last test checks the
 * About screen.
 */
package dk.dradavik.epicare.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = Screens.app();

    @Before
    public void permissionsGranted() {
        // Granting both location permissions first means the screens open without their permission
        // request.
        Screens.grantPermissions();
    }

    /**
     * Sets the text directly, as if typed, without key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The PIN dialogs in these tests are built on a single EditText view; the text goes into it
     * and then the positive button is pressed.
     */
    private static void enterInDialog(String text) {
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(text);
        Screens.clickLatest(AlertDialog.BUTTON_POSITIVE);
    }

    private int eventsOfType(int event) {
        return new LogDBFrontend(app).getEntryDBSize(app.getString(event));
    }

    @Test
    public void alarmSettingsLoadAndSaveTheNumbersTextAndDelay() {
        // A stored delay of 45 is shown as 30 on the slider and stored back as 30, as the next
        // three assertions expect.
        PreferencesSingleton.store_phone_no("11111111", app);
        PreferencesSingleton.store_alarm_delay_seconds(45, app);
        PreferencesAlarmActivity screen = Screens.openFromMain(R.id.main_area_alarm, PreferencesAlarmActivity.class);
        assertEquals("11111111", ((EditText) screen.findViewById(R.id.pref_edit_phone_number)).getText().toString());
        assertEquals(30, ((SeekBar) screen.findViewById(R.id.pref_alarm_delay_seekbar)).getProgress());
        assertEquals(30, PreferencesSingleton.retrieve_alarm_delay_seconds(app));

        type(screen, R.id.pref_edit_phone_number, "22222222");
        type(screen, R.id.pref_edit_backup_number, "33333333");
        type(screen, R.id.pref_edit_sms_text, "Help Anna");
        ((SeekBar) screen.findViewById(R.id.pref_alarm_delay_seekbar)).setProgress(12);
        assertEquals("12 " + app.getString(R.string.pref_seconds_string),
                ((TextView) screen.findViewById(R.id.pref_serv_delay_number)).getText().toString());
        // The back line saves and finishes with RESULT_OK once every field is valid.
        screen.findViewById(R.id.pref_alarm_back_line).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("22222222", PreferencesSingleton.retrieve_phone_no(app));
        assertEquals("33333333", PreferencesSingleton.retrieve_backup_no(app));
        assertEquals("Help Anna", PreferencesSingleton.retrieve_sms_text(app));
        assertEquals(12, PreferencesSingleton.retrieve_alarm_delay_seconds(app));
        // Changing each number logs one row of its own type.
        assertEquals(1, eventsOfType(R.string.log_primary_changed));
        assertEquals(1, eventsOfType(R.string.log_backup_changed));
    }

    @Test
    public void alarmSettingsRefuseInvalidNumbersAndOfferToSaveOnLeaving() {
        PreferencesAlarmActivity screen = Screens.openFromMain(R.id.main_area_alarm, PreferencesAlarmActivity.class);
        // One number too short and one with a letter; each is refused.
        for (String bad : new String[] {"1234", "12a4567"}) {
            type(screen, R.id.pref_edit_phone_number, "55555555");
            type(screen, R.id.pref_edit_backup_number, bad);
            screen.findViewById(R.id.pref_alarm_back_line).performClick();
            assertEquals(app.getString(R.string.pref_alarm_invalid_number),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertFalse(screen.isFinishing());
            // Nothing is stored while any field is refused, not even the valid alarm number.
            assertEquals("", PreferencesSingleton.retrieve_phone_no(app));
        }

        // Back with a change offers to save; "no" leaves without storing.
        screen.findViewById(R.id.upperLeftButton).performClick();
        assertEquals(app.getString(R.string.pref_save_settings_offer),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Screens.clickLatest(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(screen.isFinishing());
        // Answering no finishes without storing the bad backup number.
        assertEquals("", PreferencesSingleton.retrieve_backup_no(app));

        // Close with a change: "yes" saves, and the result closes the app.
        screen = Screens.openFromMain(R.id.main_area_alarm, PreferencesAlarmActivity.class);
        type(screen, R.id.pref_edit_phone_number, "55555555");
        // The upper right button closes: saving here also sets a result that asks the app to
        // close.
        screen.findViewById(R.id.upperRightButton).performClick();
        Screens.clickLatest(AlertDialog.BUTTON_POSITIVE);
        assertEquals(PreferencesSingleton.CLOSE_APP_SIGNALED, shadowOf(screen).getResultCode());
        assertEquals("55555555", PreferencesSingleton.retrieve_phone_no(app));
    }

    @Test
    public void pinProtectedAlarmSettingsSaveOnlyAfterTheRightPin() {
        // With protection on, saving waits for the PIN dialog.
        PreferencesSingleton.store_pin_protect_settings(true, app);
        PreferencesSingleton.store_pin_code("4321", app);
        PreferencesAlarmActivity screen = Screens.openFromMain(R.id.main_area_alarm, PreferencesAlarmActivity.class);
        type(screen, R.id.pref_edit_phone_number, "66666666");
        screen.findViewById(R.id.pref_alarm_back_line).performClick();
        assertEquals(app.getString(R.string.pref_enter_pin_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // A wrong PIN stores nothing and keeps the screen open.
        enterInDialog("0000");
        assertEquals("", PreferencesSingleton.retrieve_phone_no(app));
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.pref_alarm_back_line).performClick();
        enterInDialog("4321");
        assertEquals("66666666", PreferencesSingleton.retrieve_phone_no(app));
        assertTrue(screen.isFinishing());

        // Close, save, then the PIN: saved, and the result still closes the app.
        screen = Screens.openFromMain(R.id.main_area_alarm, PreferencesAlarmActivity.class);
        type(screen, R.id.pref_edit_phone_number, "77777777");
        screen.findViewById(R.id.upperRightButton).performClick();
        // The order here is close, yes to save, then the PIN; the PIN comes last.
        Screens.clickLatest(AlertDialog.BUTTON_POSITIVE);
        enterInDialog("4321");
        assertEquals("77777777", PreferencesSingleton.retrieve_phone_no(app));
        assertEquals(PreferencesSingleton.CLOSE_APP_SIGNALED, shadowOf(screen).getResultCode());
    }

    @Test
    public void serviceSettingsRowsStoreTheirSettings() {
        PreferencesServiceActivity screen = Screens.openFromMain(R.id.main_area_settings, PreferencesServiceActivity.class);
        CheckedTextView service = screen.findViewById(R.id.pref_service_checkbox);
        // On a fresh install the service row starts checked.
        assertTrue(service.isChecked());

        CheckedTextView[] rows = {screen.findViewById(R.id.pref_lowbatt_checkbox), screen.findViewById(R.id.pref_oor_sms_checkbox),
                screen.findViewById(R.id.pref_alarm_sms_checkbox)};
        for (CheckedTextView row : rows) {
            // Each of the three SMS rows starts on, and a click stores the opposite value.
            assertTrue(row.isChecked()); // on by default
            row.performClick();
            assertFalse(row.isChecked());
        }
        assertFalse(PreferencesSingleton.retrieve_low_battery_sms_warning(app));
        assertFalse(PreferencesSingleton.retrieve_out_of_range_sms(app));
        assertFalse(PreferencesSingleton.retrieve_sms_after_alarm(app));
        rows[1].performClick();
        assertTrue(PreferencesSingleton.retrieve_out_of_range_sms(app));

        // Switching the service off asks first; "no" keeps it, "yes" stores it and stops it.
        shadowOf(app).clearStartedServices();
        service.performClick();
        // Answering no to the warning leaves the service enabled.
        Screens.clickLatest(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(PreferencesSingleton.retrieve_service_enabled_state(app));
        service.performClick();
        assertEquals(app.getString(R.string.service_stopped_warning),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Screens.clickLatest(AlertDialog.BUTTON_POSITIVE);
        assertFalse(PreferencesSingleton.retrieve_service_enabled_state(app));
        assertFalse(service.isChecked());

        // Switching it on stores it and starts the service.
        service.performClick();
        assertTrue(PreferencesSingleton.retrieve_service_enabled_state(app));
        // Checking the row again stores the setting and starts the service.
        assertEquals(background_service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The location row opens the location-based numbers.
        screen.findViewById(R.id.pref_loc_based_call).performClick();
        assertEquals(CallLocationActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void locationSmsNeedsGpsAndNetworkLocation() {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS on and network location off, so location SMS can't be turned on yet.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        PreferencesServiceActivity screen = Screens.openFromMain(R.id.main_area_settings, PreferencesServiceActivity.class);
        CheckedTextView locSms = screen.findViewById(R.id.pref_loc_sms_checkbox);

        locSms.performClick();
        // The click alone stores nothing: it opens a dialog whose yes opens the system location
        // settings.
        assertFalse(PreferencesSingleton.retrieve_location_sms_enabled(app));
        Screens.clickLatest(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // Switched off here to show that coming back from the location settings turns it on again.
        PreferencesSingleton.store_sms_after_alarm(false, app);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The result code is CANCELED, yet the screen turns location SMS on, because both
        // providers are now on.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(PreferencesSingleton.retrieve_location_sms_enabled(app));
        assertTrue(PreferencesSingleton.retrieve_sms_after_alarm(app));
        assertTrue(locSms.isChecked());

        locSms.performClick();
        // With location SMS on, a click turns it off without a dialog.
        assertFalse(PreferencesSingleton.retrieve_location_sms_enabled(app));
    }

    @Test
    public void pinRowSetsANewPinEnteredTwice() {
        PreferencesServiceActivity screen = Screens.openFromMain(R.id.main_area_settings, PreferencesServiceActivity.class);
        CheckedTextView pin = screen.findViewById(R.id.pref_pin_checkbox);

        pin.performClick();
        // The second entry does not match the first, so protection stays off.
        enterInDialog("1111");
        assertEquals(app.getString(R.string.pref_reenter_new_pin_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        enterInDialog("2222");
        assertFalse(PreferencesSingleton.retrieve_pin_protect_settings(app));
        assertFalse(pin.isChecked());

        pin.performClick();
        enterInDialog("1111");
        // Two matching entries turn protection on and store the PIN.
        enterInDialog("1111");
        assertTrue(PreferencesSingleton.retrieve_pin_protect_settings(app));
        assertEquals("1111", PreferencesSingleton.retrieve_pin_code(app));
        assertTrue(pin.isChecked());

        // A new screen asks for the PIN before protection goes off.
        screen = Screens.openFromMain(R.id.main_area_settings, PreferencesServiceActivity.class);
        pin = screen.findViewById(R.id.pref_pin_checkbox);
        // On a new screen, the first click asks for the PIN and leaves protection on; the next
        // click then turns it off without asking again.
        pin.performClick();
        enterInDialog("1111");
        assertTrue(PreferencesSingleton.retrieve_pin_protect_settings(app));
        pin.performClick();
        assertFalse(PreferencesSingleton.retrieve_pin_protect_settings(app));
    }

    @Test
    public void aboutShowsVersionsAndLicence() {
        PreferencesSingleton.store_sensor_version(7, app);
        About about = Screens.openFromMain(R.id.main_area_about, About.class);
        assertEquals(app.getString(R.string.main_menu_about_text) + " 1.41",
                ((TextView) about.findViewById(R.id.about_line_1)).getText().toString());
        assertEquals(app.getString(R.string.about_sensor_ver) + " 7\r\n",
                ((TextView) about.findViewById(R.id.about_line_2)).getText().toString());

        about.findViewById(R.id.about_license).performClick();
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.google_android_legal_notice), shadowOf(licence).getTitle().toString());
        // The licence dialog is titled with the legal notice and has a non-empty message.
        assertTrue(shadowOf(licence).getMessage().length() > 0);
    }
}
