/*
 * Checks the background service end to end under Robolectric, from the sensor's bytes to the
 * texts, calls and log rows they lead to. Each test sets preferences, starts the app and its
 * service through SensorLink, feeds sensor packets and advances time in 3-second ticks of the main
 * looper. It then reads the results back from the shadows: the last SMS from ShadowSmsManager,
 * dialled numbers from started ACTION_CALL intents, the vibration from ShadowVibrator, and event
 * counts from LogDBFrontend. The watchdog test instead calls the boot and service-control
 * receivers directly and moves the system clock itself.
 */
package dk.dradavik.epicare.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "dk.dradavik.epicare.free")
public class ServiceTest {
    private final Application app = Screens.app();
    /**
     * Set by connected() or by a test that calls SensorLink.launchApp() itself; it stays null in
     * tests that never start the sensor.
     */
    private SensorLink sensor;

    @Before
    public void setUp() {
        // The alarm numbers and SMS text stored here are what the assertions expect: each alarm or
        // warning text begins with "Anna needs help" and a newline.
        Screens.grantPermissions();
        PreferencesSingleton.store_phone_no("11112222", app);
        PreferencesSingleton.store_backup_no("33334444", app);
        PreferencesSingleton.store_sms_text("Anna needs help", app);
    }

    /** The app started as on a phone, its service running and connected to the sensor. */
    private void connected() throws Exception {
        sensor = SensorLink.launchApp();
        sensor.connect();
    }

    private int logged(int event) {
        // Counts the log rows whose type is the event's string resource, so a test can say how
        // often something was logged.
        return new LogDBFrontend(app).getEntryDBSize(app.getString(event));
    }

    private static ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /** The numbers the app has dialled, oldest first (the shadow hands out the newest first). */
    private List<String> calls() {
        List<String> numbers = new ArrayList<>();
        // getNextStartedActivity removes each intent as it returns it, so this loop drains the
        // queue; a later call sees only intents started after this one. Prepending at index 0
        // turns the newest-first order into oldest-first.
        for (Intent started = shadowOf(app).getNextStartedActivity(); started != null; started = shadowOf(app).getNextStartedActivity()) {
            if (Intent.ACTION_CALL.equals(started.getAction())) numbers.add(0, started.getData().getSchemeSpecificPart());
        }
        return numbers;
    }

    /** The alarm's vibration pattern was started and not cancelled. */
    private boolean vibrating() {
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        // A pattern that was started and then cancelled counts as not vibrating.
        return vibrator.getPattern() != null && !vibrator.isCancelled();
    }

    @Test
    public void alarmFromTheSensorTextsAndCallsTheAlarmNumber() throws Exception {
        connected();
        // The running service must hold a foreground notification.
        assertNotNull(shadowOf(sensor.service()).getLastForegroundNotification());
        assertEquals(1, logged(R.string.log_service_start));

        // The packet for 100 goes out as 253, 0, 100, 0, 100; the checksum is (0 + 100) % 256.
        sensor.sendActivity(100);
        sensor.send(0xF9);
        SensorLink.tick();
        assertEquals(1, logged(R.string.log_sensor_connected));
        assertNull(lastSms());

        // hi = 2500 / 256 = 9 and lo = 2500 % 256 = 196, so the packet is 253, 9, 196, 0, 205.
        sensor.sendActivity(2500); // over 596: alarm; 2499 or more is acknowledged to the sensor
        SensorLink.tick();
        // received() drains the socket's output sink, so this is all the app has written since the
        // socket opened.
        assertEquals(" AACK6U ", sensor.received());

        // Three more ticks, 9 s, pass before the text and the call are checked.
        SensorLink.ticks(3);
        assertEquals("11112222", lastSms().getDestinationAddress());
        assertEquals("Anna needs help\n" + app.getString(R.string.log_sensor_alarm), lastSms().getText());
        assertEquals(List.of("11112222"), calls());

        // Back to a normal level: the alarm is logged with its start and end 30 s later.
        sensor.liveTicks(12);
        // Twelve ticks of level 100 cover 36 s, more than the 30 s the alarm needs to end.
        assertEquals(1, logged(R.string.log_sensor_alarm));
    }

    @Test
    public void unansweredCallsAreRetriedThenTheBackupNumberIsUsed() throws Exception {
        connected();
        sensor.sendActivity(1000);
        sensor.liveTicks(40);

        // Forty ticks cover 120 s, so more calls may follow; only the first four are compared:
        // three to the alarm number, then one to the backup.
        assertEquals(List.of("11112222", "11112222", "11112222", "33334444"), calls().subList(0, 4));
        assertEquals("33334444", lastSms().getDestinationAddress());
        LogDBFrontend.LogContainer[] noAnswer = new LogDBFrontend(app).getAllLogEntriesOfType(app.getString(R.string.background_alarm_no_ans));
        // The first no-answer row holds the number that did not answer in its event information.
        assertEquals("11112222", noAnswer[0].eventInformation);
    }

    @Test
    public void delayedAlarmIsCancelledByTurningTheScreenOffAndOn() throws Exception {
        // With a 15 s delay, the three ticks below (9 s) leave the alarm vibrating but not yet
        // sent.
        PreferencesSingleton.store_alarm_delay_seconds(15, app);
        connected();
        sensor.sendActivity(1000);
        SensorLink.ticks(3);
        assertTrue(vibrating());
        assertNull(lastSms());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Six more ticks bring the total to 27 s, past the 15 s delay, so the missing SMS and
        // calls show the alarm really was cancelled.
        SensorLink.ticks(6);

        assertEquals(1, logged(R.string.log_alarm_cancel));
        assertNull(lastSms());
        assertEquals(List.of(), calls());
    }

    @Test
    public void alarmWithoutAPositionEndsWithOneLocationNotAvailableSms() throws Exception {
        // With no backup number, only the alarm number is texted and dialled.
        PreferencesSingleton.store_backup_no("", app);
        PreferencesSingleton.store_location_sms_enabled(true, app);
        Screens.locationOnWithoutFix();
        connected();
        sensor.sendActivity(1000);
        sensor.liveTicks(100); // three unanswered calls, then the end of the alarm runs out

        assertEquals("11112222", lastSms().getDestinationAddress());
        assertEquals("Anna needs help\n" + app.getString(R.string.log_sensor_alarm) + "\n"
                + app.getString(R.string.call_location_not_avavilable), lastSms().getText());
        // Clearing the last SMS lets the null check below show that no second text is sent in the
        // next 60 s.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        sensor.liveTicks(20);
        assertNull(lastSms());
    }

    @Test
    public void positionGrowsOldAfterTenMinutesWithoutANewOne() throws Exception {
        Location home = new Location("");
        home.setLatitude(55.6761);
        home.setLongitude(12.5683);
        PreferencesSingleton.store_location_location(home, 0, app); // a place makes the service follow the phone
        Screens.locationOnWithoutFix();
        connected();
        sensor.liveTicks(22); // the service starts following the phone's position
        // Seven network fixes, 10 m accurate, give the service a fresh position.
        for (int i = 0; i < 7; i++) Screens.fix(LocationManager.NETWORK_PROVIDER, 55.6765, 12.5690);
        EpiLocation position = (EpiLocation) SensorLink.field(background_service.class, "mEpiLocation").get(sensor.service());
        assertFalse(position.location_is_old());

        // 201 ticks are 603 s, just past ten minutes without a new fix.
        sensor.liveTicks(201);
        assertTrue(position.location_is_old());
    }

    @Test
    public void callEndedWithAnEmptyCallLogIsDialledAgain() throws Exception {
        // Registers the empty provider under the call log's authority, so the app's call-log
        // queries find no rows.
        Robolectric.buildContentProvider(EmptyCallLog.class).create(CallLog.AUTHORITY);
        connected();
        sensor.sendActivity(1000);
        sensor.liveTicks(4);
        assertEquals(List.of("11112222"), calls());

        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // Off the hook for two ticks and then idle is how the test makes a call start and end.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        sensor.liveTicks(2);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        sensor.liveTicks(20);
        // The earlier calls() drained the first call, so index 0 is the oldest call made after the
        // empty call log was read.
        assertEquals("11112222", calls().get(0));
    }

    /** A phone's call log with no calls in it. */
    public static class EmptyCallLog extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * A MatrixCursor with the requested columns and no rows, so lookups of column indexes
         * still work.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return new MatrixCursor(columns); }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void failedConnectIsRetriedOnANewSocketAndOtherDevicesAreIgnored() throws Exception {
        List<Runnable> connects = new ArrayList<>();
        // Async tasks are collected here instead of run, so the test decides when the connect
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(connects::add);
        sensor = SensorLink.launchApp();
        BluetoothSocket first = sensor.open();
        // Closing the socket first makes the queued connect fail when it runs.
        first.close(); // out of reach: its connect fails
        assertEquals(1, connects.size());
        connects.remove(0).run();
        // Six ticks, 18 s, let the wait for the failed connect run out before a new socket is
        // opened.
        SensorLink.ticks(6); // the wait for the connect runs out
        sensor.connect();
        assertNotSame(first, sensor.socket());

        // A device with no name dropping its link leaves the sensor connected.
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:AA:CC");
        // This device was given no name, unlike the paired sensor, and has its own address.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sensor.control().isConnected());
    }

    @Test
    public void protocolBranches() throws Exception {
        connected();
        // A bad checksum and a byte before any activity packet are dropped: nothing is received yet.
        sensor.send(253, 0, 100, 0, 99, 0xF9);
        SensorLink.tick();
        assertEquals(0, logged(R.string.log_sensor_connected));

        // A packet cut in two is decoded once its end arrives.
        sensor.send(253, 0, 100);
        SensorLink.tick();
        // Three of the five packet bytes have arrived, so no level is known yet.
        assertFalse(sensor.service().mSensorStatus.mAlarmLevelKnown);
        sensor.send(0, 100);
        SensorLink.tick();
        assertTrue(sensor.service().mSensorStatus.mAlarmLevelKnown);

        // Battery: a low value off the charger is logged and texted once.
        sensor.send(0xF9, 0xF6, 130, 140);
        SensorLink.tick();
        sensor.send(0xF6, 130, 140);
        SensorLink.tick();
        assertEquals(3.36, sensor.service().mSensorStatus.mMinBattVolt, 0.01);
        assertEquals(1, logged(R.string.log_low_batt));
        assertEquals("Anna needs help\n" + app.getString(R.string.background_sensor_low_batt), lastSms().getText());
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();

        // Error word: one log row per set bit; version: stored.
        sensor.send(0xFC, 0x80, 0, 0, 0x05, 0xFE, 42);
        SensorLink.tick();
        assertEquals(3, logged(R.string.log_sens_error));
        assertEquals(42, PreferencesSingleton.retrieve_sensor_version(app));
        // Neither the error word nor the version sends a text.
        assertNull(lastSms());

        // A major error (bit 3) shows red until a code without it arrives.
        sensor.send(0xFC, 0, 0, 0, 0x08);
        SensorLink.tick();
        assertEquals(3, PreferencesSingleton.retrieve_status_color(app));
        sensor.send(0xFC, 0, 0, 0, 0);
        SensorLink.tick();
        assertEquals(2, PreferencesSingleton.retrieve_status_color(app)); // yellow: the low battery

        // Put on the charger after being off it: the service stops itself.
        sensor.send(0xFA);
        SensorLink.tick();
        assertTrue(shadowOf(sensor.service()).isStoppedBySelf());
    }

    @Test
    public void silentSensorIsReportedOutOfRange() throws Exception {
        connected();
        sensor.liveTicks(2);
        // Two live ticks, then 41 silent ticks, 123 s with no bytes from the sensor.
        SensorLink.ticks(41);

        assertEquals(1, logged(R.string.log_sensor_disconnected));
        assertEquals("11112222", lastSms().getDestinationAddress());
        assertEquals("Anna needs help\n" + app.getString(R.string.sms_missing_sensor), lastSms().getText());
    }

    @Test
    public void lowPhoneBatteryIsTextedOnce() throws Exception {
        connected();
        // Level 10 on a scale of 100 is 10 %, while discharging.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 10).putExtra("scale", 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        app.sendBroadcast(battery);
        SensorLink.tick();
        assertEquals("Anna needs help\n" + app.getString(R.string.background_phone_low_batt), lastSms().getText());
        assertEquals(1, logged(R.string.log_low_batt));

        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // The same low reading again must not send a second text.
        app.sendBroadcast(battery);
        SensorLink.tick();
        assertNull(lastSms());
    }

    @Test
    public void watchdogRestartsTheServicePostponesAndStops() {
        // The boot receiver overwrites this value, which is why the first start goes through.
        PreferencesSingleton.store_last_start_attempt(app, SystemClock.elapsedRealtime()); // would postpone, if kept
        new boot_complete_receiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(background_service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        long restarted = PreferencesSingleton.retrieve_last_start_attempt(app);
        // The restart stored the current elapsed time as its last attempt.
        assertEquals(SystemClock.elapsedRealtime(), restarted);

        // A check 10 s later finds it still not running: postponed, and logged.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        new service_control_receiver().onReceive(app, new Intent());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, new LogDBFrontend(app).getEntryDBSize("Restart postponed"));

        // 30 s after the last restart it is started again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(25));
        new service_control_receiver().onReceive(app, new Intent());
        assertNotNull(shadowOf(app).getNextStartedService());

        // Running: nothing to do.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, background_service.class);
        // The ActivityManager shadow now lists the service as running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        new service_control_receiver().onReceive(app, new Intent());
        assertNull(shadowOf(app).getNextStartedService());

        // Disabled: more than ten checks in a row cancel the schedule.
        PreferencesSingleton.store_service_enabled_state(false, app);
        // Ten checks in a row with the service disabled keep the one scheduled alarm; the eleventh
        // removes it.
        for (int i = 0; i < 10; i++) new service_control_receiver().onReceive(app, new Intent());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        new service_control_receiver().onReceive(app, new Intent());
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }
}
