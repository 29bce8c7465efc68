/*
 * Runs as a foreground Android service that turns a byte stream from a Bluetooth sensor into
 * alarm, charger, battery and error states, and answers an alarm by sounding, vibrating, texting
 * and calling stored phone numbers. A tick broadcast on ACTION_NAME drives the work: each tick
 * advances the Bluetooth state machine, decodes queued bytes, checks how long the sensor has been
 * silent, and then either steps the call state machine in handleAlarm or, while no alarm runs,
 * checks GSM signal, SIM, GPS and alarm-number settings now and then. Decoded activity values pass
 * through AlarmSignaling, which starts an alarm through init_alarm. Status changes go through
 * NotificationInfo.Update_notification_status, which picks one notification by priority and
 * broadcasts its colour locally. Other receivers feed shared fields from phone battery, network
 * service state, screen on/off and UI commands; onCreate sets all of this up only when the stored
 * preference enables the service, and onDestroy undoes it.
 */
package dk.dradavik.epicare.free;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Background service for this application. This is the main part of the program. It
 * handles communication with the sensor using bluetooth, and as well calls
 * made.
 *
 */
@SuppressLint("DefaultLocale")
public class background_service extends Service {
    // Debug
    private static final Boolean D = true;

    /**
     * Action of the tick broadcast: mTimerTicker is registered with a filter for it, and both the
     * CountDownTimer chain and the repeating AlarmManager pending intent send an Intent with this
     * action.
     */
    public static final String  ACTION_NAME  = "dk.dradavik.epicare.free";
    /**
     * Action of the local status broadcast sent by send_status_update; the CONN and BATT_MIN
     * strings below are the extra keys it carries, and the NOTIFY strings are used by
     * Update_notification_status for the colour broadcast.
     */
    public static final String  BACKGROUND_BCAST = "BCKGRND_BCAST";
    public static final String  BACKGROUND_CONN_BCAST = "BCKGRND_CONN";
    /**
     * Key of the int extra that msgFromUI reads to pick a command; a missing extra reads as 0,
     * which matches no command and is ignored.
     */
    public static final String  BACKGROUND_CMD_MSG = "action";
    public static final String  BACKGROUND_BCAST_NOTIFY = "BCKGRND_BCAST_NOTIFY";
    public static final String  BACKGROUND_BCAST_NOTIFY_COLOR = "BCKGRND_BCAST_NOTIFY_COLOR";
    public static final String  BACKGROUND_BATT_MIN_BCAST = "BCKGRND_BATT_MIN";
    // 2 min
    public static final long    DISCONNECT_TIMEOUT = 120000;

    /**
     * Command codes read from the BACKGROUND_CMD_MSG extra in msgFromUI.
     */
    public static final int BACKGROUND_CMD_CHK_NR = 1;
    public static final int BACKGROUND_CMD_CLS_SENS = 2;
    public static final int BACKGROUND_CMD_SND_UPD = 3;
    public static final int BACKGROUND_CMD_CLS_BATS = 4;

    /**
     * Values that send_status_update puts in the BACKGROUND_CONN_BCAST extra; charger values are
     * sent in place of connection values once the charger state is known.
     */
    public static final int MSG_BATTERY_VOLT = 1;
    public static final int MSG_CHARGING = 2;
    public static final int MSG_NOT_CHARGING = 3;
    public static final int MSG_CONNECTED = 6;
    public static final int MSG_NOT_CONNECTED = 7;

    public static final int MAX_CALL_DURATION_MILLISECONDS = 60000;
    /**
     * Wait after an alarm's end time before the complete alarm event is logged in the tick
     * handler.
     */
    private static final int MILLIS_IN_30_SECONDS = 30000;


    // Type of communications file
    public final Boolean DATA_STOR_COMM = false;
    /**
     * Created in connect_succes only when DATA_STOR_COMM is true, and stopped in onDestroy when
     * present.
     */
    BluetoothLog            mBTLog = null;
    // Type of raw value file
    public final Boolean DATA_STOR_VAL = false;

    private static final String TAG = "Epi Service";

    /**
     * When true, connect and disconnect events are written through disclog by BluetoothControlExt.
     */
    public final Boolean DATA_STOR_DISC = false;
    /**
     * Both tools are created on first use; mdevTool writes raw activity values when DATA_STOR_VAL
     * is true and is closed in onDestroy.
     */
    DeveloperTools          disclog = null;
    DeveloperTools          mdevTool = null;

    /**
     * Used as the minimum gap between two low-signal log entries and, negated, as the start value
     * of gsmNetInfo.lastBadConnectTime so the first low period can be logged at once.
     */
    private static final long MILLIS_IN_HOUR = 3600000;

    private static final boolean HOUR_TEST = false;

    /**
     * Set from getBaseContext in onCreate; most members read preferences and system services
     * through it, so they must not run before onCreate.
     */
    private Context         mContext;
	/**
	 * True only after onCreate has found the service enabled and registered everything; it gates
	 * msgFromUI, keeps the repeated-beep thread alive and tells onDestroy whether there is
	 * anything to tear down.
	 */
	private boolean         serviceStartedOk = false;
	/**
	 * Counts idle ticks; housekeeping runs once it exceeds 20 and then it restarts at 15, so the
	 * first check comes on the 22nd idle tick and later checks every 7th tick, about 21 s apart
	 * with a 3 s tick.
	 */
	private int             tick_delay_counter = 0;
	private BluetoothControlExt mBluetoothControl = null;
	/**
	 * Tracks the UNKNOWN, NORMAL or ALARM level of the sensor; its transitions start alarms, and
	 * handleAlarm reads its state to hold end-of-alarm counters while the sensor still reports an
	 * alarm.
	 */
	private AlarmSignaling  mAlarmSignaling = new AlarmSignaling();
    /**
     * Created in onCreate and set to null in onDestroy; a few paths recreate it lazily when it is
     * null.
     */
    private EventLogging    mEventLog = null;
    private IntentFilter    myFilter = new IntentFilter(ACTION_NAME);
	/**
	 * Null until onCreate runs; receivers and the tick handler use it to change the notification,
	 * so they check serviceStartedOk or null first.
	 */
	public NotificationInfo mNotificationInfo = null;
    boolean                 updateLocation = false;
    /**
     * Millisecond counter shared by all call states: in waiting it counts down the alarm delay,
     * and in the later states it counts up by TIMER_TICK_PERIOD per tick and is reset to 0
     * whenever a new wait begins.
     */
    private long            alarmDelay = 0;
    /**
     * Calls made to the current number; reset when moving from the primary to the backup number,
     * so each number gets max_dial_attempts calls.
     */
    private int             dialAttempts = 0;
    /**
     * Total time split over the dial attempts: each wait for off-hook, ringing or a call duration
     * lasts TRACKING_DELAY / max_dial_attempts, which is 20000 ms with 3 attempts and ends on the
     * 7th tick when the counter reaches 21000.
     */
    private final int       TRACKING_DELAY = 60 * 1000;
    /**
     * Reread from preferences in init_alarm for every alarm, with 3 as the fallback when reading
     * throws.
     */
    private int             max_dial_attempts = 3;
    /**
     * True means no location SMS is pending; init_alarm sets it to true at once when location SMS
     * is disabled, so alarm_ended only sends follow-ups in that case.
     */
    private boolean         locSmsSend = false;
    private String          phone_number = "";
    private String          backup_number = "";
    /**
     * Number that received the alarm SMS; the location SMS messages in alarm_ended go to the same
     * number.
     */
    private String          sms_number = "";
    private boolean         backup_active = false;
    /**
     * Fix chosen for the location SMS; the moved-more-than-50-m check compares against it, and it
     * is set to null after that follow-up so at most one is sent.
     */
    private Location        sendLocation = null;
    /**
     * One-shot flags so a low battery is logged and texted once; the sensor flag resets on charger
     * above the limit, the phone flag while charging above 15 percent.
     */
    private boolean         lowSensorBatteryWarned = false;
    private boolean         lowPhoneBatteryWarned = false;
    private EpiLocation     mEpiLocation = null;
    /**
     * Stays null until init_alarm sets it to waiting; handleAlarm only runs once
     * activeAlarm.started is true, which init_alarm sets together with this field.
     */
    private CallState       callState;
    /**
     * Call sequence: waiting counts down, preparing_call and starting_call dial, call_initiated
     * waits for off-hook, ringing waits for the call to end, was_call_busy checks for an answer,
     * we_hung_up redials or moves to the backup, alarm_end and alarm_ended recall and send
     * location, and alarm_empty_delay re-arms without calling.
     */
    private enum CallState{
        waiting,
        preparing_call,
        starting_call,
        call_initiated,
        ringing,
        we_hung_up,
        alarm_end,
        was_call_busy,
        alarm_ended,
        alarm_empty_delay
    }
    /**
     * Static flag cleared by init_alarm; each calling state jumps to alarm_end as soon as it is
     * true, and waitBeforeSpeakerPhone reads it.
     */
    private static boolean call_answered = false;
    /**
     * Makes the single recall in alarm_ended happen once per alarm; cleared only when alarm_ended
     * finishes.
     */
    private static boolean recall_fired = false;
    /**
     * Partial wake lock created in onCreate; each tick acquires it and it is released either at
     * the end of the tick before API 19 or when the following CountDownTimer finishes on API 19
     * and later.
     */
    private PowerManager.WakeLock   wl;

    private static final int LOW_PHONE_BATTERY_LEVEL = 15; // percent
    /**
     * Sensor battery limit in volts, compared with the minimum voltage decoded from 0xF6 packets.
     */
    private static final double LOW_BATTERY_LIMIT = 3.6; // 3.6 volt
    private static final int DIGITS_TO_CHECK = 7;
    /**
     * Non-alarm time that alarm_empty_delay waits before re-arming, 10 ticks of 3 s.
     */
    private static final long ALARM_END_WAIT_FOR_REFIRE_MILLISECONDS = 30000;
    /**
     * Non-alarm time in alarm_ended before the single recall is made.
     */
    private static final long ALARM_END_WAIT_FOR_OUTGOING_RECALL_DELAY = 30000;
    /**
     * Length of the alarm_ended phase in counted milliseconds; the location SMS logic only runs
     * until the counter passes it.
     */
    private static final long ALARM_END_DURATION_MILLISECONDS = 120000;
    /**
     * Pause in we_hung_up between two dial attempts, 10 ticks of 3 s.
     */
    private static final long ALARM_DIAL_PAUSE_MILLISECONDS = 30000;
    /**
     * Period of the tick in milliseconds; every counter in this class adds this value once per
     * tick, so changing it changes all those waits together.
     */
    public static final int TIMER_TICK_PERIOD = 3000;

    /**
     * UNKNOWN is the state after start and after a sensor disconnect; a first ALARM reading from
     * UNKNOWN also starts an alarm.
     */
    public enum ALARM_STATE {UNKNOWN, NORMAL, ALARM};

    /**
     * Handles commands sent on the app_ui_message broadcast; they are ignored until onCreate has
     * completed and the notification exists.
     */
    private BroadcastReceiver msgFromUI = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(serviceStartedOk == false || mNotificationInfo == null)
            {
                return;
            }
            int action = intent.getIntExtra(BACKGROUND_CMD_MSG, 0);
            switch (action){
                case BACKGROUND_CMD_CHK_NR:
                    // update notification
                    if (PreferencesSingleton.retrieve_phone_no(mContext).length() < 4) {
                        mNotificationInfo.Update_notification_status(mNotificationInfo.ALARM_NR_NOT_SET, true);
                    } else {
                        mNotificationInfo.Update_notification_status(mNotificationInfo.ALARM_NR_NOT_SET, false);
                    }
                    break;
                case BACKGROUND_CMD_CLS_SENS:
                    // send shutdown command
                    if(mBluetoothControl != null ){
                        if(mBluetoothControl.isConnected()){
                            // The command string is only sent while the link is connected; 7 is
                            // the byte count of the string.
                            byte[] send_bytes = " CLS5B ".getBytes();
                            mBluetoothControl.send_data( send_bytes, 7);
                        }
                    }
                    break;
                case BACKGROUND_CMD_SND_UPD:
                    // Lets the UI ask for the current connection, charger and battery state
                    // without waiting for the next tick.
                    send_status_update();
                    break;
                case BACKGROUND_CMD_CLS_BATS:
                    if(mNotificationInfo != null) {
                        // Clears only the notification flag; the battery saver preference stored
                        // in the tick handler is left as it is.
                        mNotificationInfo.Update_notification_status(mNotificationInfo.BATT_SAVER_DETECTED, false);
                    }
                    break;
            }
        }
    };


	// Sensor receive timer variables
	private static final long   LAST_RXTIME_INIT_VALUE = -240 * 1000;
	/**
	 * Uptime of the last valid activity packet; it starts 240 s in the past so the first tick
	 * already sees more than DISCONNECT_TIMEOUT of silence, and it is static, so it outlives a
	 * service instance.
	 */
	public static Long          lastRxTime = LAST_RXTIME_INIT_VALUE;
	
	/**
	 * Records that the screen went off during the alarm countdown; the next screen-on then cancels
	 * the alarm.
	 */
	private boolean             screenFlippedOff = false;
	private BroadcastReceiver   mScreenStateReceiver = new BroadcastReceiver() {        
	    private static final String TAG = "Signaling():";
		@Override
	    public void onReceive(Context context, Intent intent)
	    {
			try{
				String action = intent.getAction();
				// Cancelling takes a screen off then on while the alarm is counting down in
				// waiting; for example an alarm starts with the screen on, one press turns it off
				// and sets the flag, a second press turns it on and cancels, and the next
				// handleAlarm call logs the cancel.
				if(action.contains("SCREEN_ON"))
				{
					if(callState == CallState.waiting &&
							activeAlarm.started && 
							screenFlippedOff && 
							activeAlarm.cancelled == false)
						activeAlarm.cancelled = true;
					// Cleared on every screen-on, so an off and on pair outside the countdown
					// leaves no pending cancel.
					screenFlippedOff = false;
					if(D)
						Log.v(TAG, "mScreenStateReceiver : Screen turned on");
				}
				if(action.contains("SCREEN_OFF"))
				{
					// Only arms the cancel while an uncancelled alarm is still in its waiting
					// countdown.
					if(callState == CallState.waiting &&
							activeAlarm.started && 
							screenFlippedOff == false && 
							activeAlarm.cancelled == false)
						screenFlippedOff = true;
					if(D)
						Log.v(TAG, "mScreenStateReceiver : Screen turned off");
				}
			}
			catch(Exception e)
			{

			}
	    }
	};
	
	/**
	 * Registered in onCreate and unregistered in onDestroy only when serviceStartedOk is true, so
	 * the two calls stay paired.
	 */
	void register_screen_state_receiver()
	{
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
	    filter.addAction(Intent.ACTION_SCREEN_OFF);
	    registerReceiver(mScreenStateReceiver, filter);
	}
	
	void unregister_screen_state_receiver()
	{
		unregisterReceiver(mScreenStateReceiver);
	}

    /**
     * Obtained on first use and shared with NotificationInfo for its colour broadcast.
     */
    LocalBroadcastManager   mLocalBroadcastManager = null;
	/**
	 * Sends the sensor state to the UI: charger state is reported instead of connection state once
	 * known, and the minimum battery voltage is added only when known; it runs every tick and
	 * after onDestroy resets the status object.
	 */
	private void send_status_update()
	{
		if(mLocalBroadcastManager == null && mContext != null)
			mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
		if(mLocalBroadcastManager != null){
			Intent iData = new Intent(BACKGROUND_BCAST);
			if(mSensorStatus.mChargerStateKnown == true)
			{
				if(mSensorStatus.mIsOnCharger == true)
					iData.putExtra(BACKGROUND_CONN_BCAST, MSG_CHARGING);
				else
					iData.putExtra(BACKGROUND_CONN_BCAST, MSG_NOT_CHARGING);
			} else{
				if(mSensorStatus.mIsConnected == true)
					iData.putExtra(BACKGROUND_CONN_BCAST, MSG_CONNECTED);
				else
					iData.putExtra(BACKGROUND_CONN_BCAST, MSG_NOT_CONNECTED);
			}
			if(mSensorStatus.mBattVoltKnown == true)
				iData.putExtra(BACKGROUND_BATT_MIN_BCAST, mSensorStatus.mMinBattVolt);
			mLocalBroadcastManager.sendBroadcast(iData);
            if(D)
                Log.d(TAG, "Send status update");
		}
	}

    /**
     * Flags a GPS error only when the location preference needs it and either the GPS or the
     * network provider is disabled; both must be on to clear it.
     */
    private void updateGPSStatus(){
        // get gps settings
        if(PreferencesSingleton.retrieve_gps_necessary(mContext) == true)
        {
            if(D)
                Log.d(TAG, "location updates are necessary");
            boolean location_enabled = (EpiLocation.GPS_location_enabled(mContext) &&
                    EpiLocation.network_location_enabled(mContext));

            mNotificationInfo.Update_notification_status(mNotificationInfo.GPS_ERROR, !location_enabled);
        }
        else
        {
            if(D)
                Log.d(TAG, "location updates are NOT necessary");
            mNotificationInfo.Update_notification_status(mNotificationInfo.GPS_ERROR, false);
        }
    }

    /**
     * Same check as the BACKGROUND_CMD_CHK_NR command, run from the idle housekeeping in the tick.
     */
    private void updateAlmNrStatus()
	{
		// update notification
		if(PreferencesSingleton.retrieve_phone_no(mContext).length() < 4)
			mNotificationInfo.Update_notification_status(mNotificationInfo.ALARM_NR_NOT_SET, true);
		else
			mNotificationInfo.Update_notification_status(mNotificationInfo.ALARM_NR_NOT_SET, false);
	}

    gsmNetInfo          netInfo = new gsmNetInfo();
    public SensorStatusInfo mSensorStatus = new SensorStatusInfo();
    int                 lastHour = 0;
	/**
	 * Two signals mean no network: SIM not ready or an out-of-service broadcast clears
	 * netInfo.connected, and a network type dropping from known to unknown moves the test state to
	 * LOST. Either one is logged only after it has lasted 60 s of uptime, and disconnectNotified
	 * is shared so one outage gives one log entry and one reconnect entry.
	 */
	private void updateSimState(long osUpTime)
	{	
		// update notification
		TelephonyManager tmptm = (TelephonyManager)
		        mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Read on every housekeeping call, so the SIM state is polled rather than listened to.
		int simst = tmptm.getSimState();
		if( simst != TelephonyManager.SIM_STATE_READY)
        {
			if(D)
                Log.d(TAG, "Sim not ready");
            // Times are taken only on the change from connected, so repeated calls keep the start
            // of the outage; uptime is used for the 60 s check and wall-clock time for the log.
            if(netInfo.connected == true)
            {
                netInfo.systemDisconnectTime = SystemClock.elapsedRealtime();
                netInfo.disConnectTime = System.currentTimeMillis();
                netInfo.connected = false;
            }
        }
		else
        {
            // see if this time can be used
            switch(netInfo.networkTestState) {
                // Small state machine: NOT_DETERMINED waits for a first known network type, KNOWN
                // watches for the type to become unknown, and LOST waits for it to return.
                case NETWORK_TYPE_NOT_DETERMINED:
                    if(D)
                        Log.d(TAG, "Network type Not determined");
                    // make it ready to go next round
                    if(tmptm.getNetworkType() != TelephonyManager.NETWORK_TYPE_UNKNOWN)
                        netInfo.networkTestState = NETWORK_TYPE_TEST_STATE.NETWORK_TYPE_KNOWN;
                    break;
                case NETWORK_TYPE_KNOWN:
                    // Check activity state
                    int network_type = tmptm.getNetworkType();
                    // Both clocks are saved when the type is lost, uptime for the 60 s wait and
                    // wall-clock time for the log entry.
                    if (network_type == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                        // we are only interested in the value if it has gone from OK to unknown
                        netInfo.networkTestState = NETWORK_TYPE_TEST_STATE.NETWORK_TYPE_LOST;
                        // take time and reset
                        netInfo.logNetUnknownTime = System.currentTimeMillis();
                        netInfo.systemNetUnknownTime = osUpTime;
                    } else {
                        if(D)
                            Log.d(TAG, "Network type known");
                    }
                    break;
                case NETWORK_TYPE_LOST:
                    // wait for reconnect
                    if(tmptm.getNetworkType() != TelephonyManager.NETWORK_TYPE_UNKNOWN)
                        netInfo.networkTestState = NETWORK_TYPE_TEST_STATE.NETWORK_TYPE_KNOWN;
                    break;
                // Any other state restarts detection from NOT_DETERMINED.
                default:
                    // we should never get here
                    netInfo.networkTestState = NETWORK_TYPE_TEST_STATE.NETWORK_TYPE_NOT_DETERMINED;
                    break;
            }
        }


		// With a disconnect at uptime 100000 ms, the log entry and SIM error appear on the first
		// check after 160000 ms.
		if(netInfo.connected == false)
		{
			if(netInfo.disconnectNotified == false &&
					netInfo.systemDisconnectTime + 60 * 1000 < osUpTime)
			{
				if(D)
					Log.d(TAG, "Logging NO signal");
				// notify log
				netInfo.disconnectNotified = true;
				mEventLog.logGsmDisconnect(netInfo.disConnectTime);
				mNotificationInfo.Update_notification_status(mNotificationInfo.SIM_ERROR, true);
			}
		}
		else
		{
			// Runs only while the radio still reports service but the network type is unknown.
			if(netInfo.networkTestState == NETWORK_TYPE_TEST_STATE.NETWORK_TYPE_LOST){
				if(netInfo.disconnectNotified == false &&
						netInfo.systemNetUnknownTime + 60 * 1000 < osUpTime)
				{
					if(D)
						Log.d(TAG, "Logging NO Network type");
					// notify log
					netInfo.disconnectNotified = true;
					mEventLog.logGsmDisconnect(netInfo.logNetUnknownTime);
					mNotificationInfo.Update_notification_status(mNotificationInfo.SIM_ERROR, true);
				}
			}
			else{
				// notify log
				if(netInfo.disconnectNotified == true)
				{
					if(D)
						Log.d(TAG, "Ending no signal log");
					// A reconnect is logged only after a disconnect was logged, so outages shorter
					// than 60 s leave no log entries.
					netInfo.disconnectNotified = false;
					mEventLog.logGsmReconnect();
					mNotificationInfo.Update_notification_status(mNotificationInfo.SIM_ERROR, false);
				}
			}	
		}		

	}

    /**
     * 120000 ms: how old the last listener reading may be before neighbouring cells are polled,
     * and also how long the signal must stay low before it is logged.
     */
    private static final long CHECK_SIGNAL_INTERVAL_MILLISECONDS = 4 * 30 * 1000;
    /**
     * At most one low-signal log start per hour of uptime.
     */
    private static final long SIG_ALARM_NOT_TRIGGER_BEFORE_MILLISECONDS = MILLIS_IN_HOUR;
    private static final long LOW_SIG_ALARM_DURATION_MILLISECONDS = CHECK_SIGNAL_INTERVAL_MILLISECONDS;
	/**
	 * Limit in the GSM signal units that getGsmSignalStrength reports: readings 0 and 1 count as
	 * low, and the unknown value 99 does not.
	 */
	private static final int LOWEST_GSM_SIGNAL_ALLOWED = 2;
	/**
	 * Runs in idle housekeeping: refreshes the reading from neighbouring cells when the listener
	 * has been quiet for 120 s, then times low readings and logs a low-signal start once they last
	 * long enough. While a start is logged, only the else branch runs, and it logs the end once
	 * the last listener reading is good again.
	 */
	private void testLowGSMSig(long osUptimeNow)
	{
		if(netInfo.badConnNotified == false)
		{
			// Deadline after which the listener reading counts as stale.
			long timeDiff = netInfo.lastSignalUpdate + CHECK_SIGNAL_INTERVAL_MILLISECONDS;
			if(timeDiff < osUptimeNow)
			{
				// No recent signal update, read the neighbouring cells instead
				TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
				// The platform may return null here, and then the stored reading is kept.
				List<NeighboringCellInfo> n = tm.getNeighboringCellInfo();
				if (n != null){
					// 99 doubles as the marker for no usable neighbour reading yet.
					int sig = 99;
					for (NeighboringCellInfo nci : n) {
						int currNumber = nci.getRssi();
						// A value of 99 is an unknown signal
						if(currNumber == 99)
							continue;

						// Translate ASU to RSSI
						if(currNumber < 0)
						{
							currNumber += 113;
							currNumber /= 2;
							Log.d(TAG, "signal: " + Integer.toString(currNumber));
						}
						else
						{
							// Non-negative readings are used as they are; only the log line shows
							// a conversion.
							Log.d(TAG, "signal asu: " + Integer.toString((currNumber + 114) / 2));
						}
						// Keeps the strongest neighbour; readings 5 and 12 give 12.
						if(currNumber > sig || sig == 99)
							sig = currNumber;
					}
					if(sig != 99)
					{
						Log.d(TAG, "Setting new sig manually");
						netInfo.signalStrength = sig;
					}
				}
			}
			else{
				Log.d(TAG, "Last signal update was: " + Long.toString(osUptimeNow - netInfo.lastSignalUpdate) + " ms ago");
			}

			// The uptime start is only set at the first low reading, so a continuous low period
			// keeps its start time.
			if(netInfo.signalStrength < LOWEST_GSM_SIGNAL_ALLOWED)
			{
				// notify
				if(netInfo.systemBadConnectTime == 0)
				{
					if(D)
						Log.d(TAG, "Low GSM signal strength");
					netInfo.systemBadConnectTime = SystemClock.elapsedRealtime();
					netInfo.logBadConnectTimeStart = System.currentTimeMillis();
				}
			}
			else
			{
				// notify log
				netInfo.systemBadConnectTime = 0;
			}

			// Needs a low period in progress, the last log over an hour ago, and the period longer
			// than 120 s; a signal low from uptime 500000 ms is logged on the first check after
			// 620000 ms.
			if(netInfo.systemBadConnectTime != 0 &&
					netInfo.lastBadConnectTime + SIG_ALARM_NOT_TRIGGER_BEFORE_MILLISECONDS < osUptimeNow &&
					netInfo.systemBadConnectTime + LOW_SIG_ALARM_DURATION_MILLISECONDS < osUptimeNow) {
				if(mEventLog != null)
				{
					if(D)
						Log.d(TAG, "Logging bad signal");
					// The log start time is wall-clock time from the first low reading, not the
					// moment of logging.
					netInfo.badConnNotified = true;
					mEventLog.logGsmLowSignalStart(netInfo.logBadConnectTimeStart);
					netInfo.lastBadConnectTime = osUptimeNow;
				}
			}
		}
		else if(netInfo.signalStrength >= LOWEST_GSM_SIGNAL_ALLOWED)
		{
			// reset and log
			netInfo.badConnNotified = false;
			// Logs the end once per notified period, since badConnNotified is cleared on the line
			// above.
			if(mEventLog != null)
				mEventLog.logGsmLowSignalEnd();
		}
	}

	/**
	 * Handle to create alarm in notification area and eventually call someone.
	 */
    AlarmInfo       activeAlarm = new AlarmInfo();

	/**
	 * Does nothing while an alarm runs, so repeated ALARM transitions cannot restart the
	 * countdown; otherwise it resets all call state, starts location updates if needed, and starts
	 * the local sound and vibration.
	 */
	private void init_alarm()
	{
		if(activeAlarm.started == false)
		{
			activeAlarm.started = true;
			activeAlarm.startTime.setTimeInMillis(System.currentTimeMillis());
			activeAlarm.endTime.setTimeInMillis(System.currentTimeMillis());
			activeAlarm.cancelled = false;
			// read seconds and go to milliseconds
			// minus one timer tick
			alarmDelay = (PreferencesSingleton.retrieve_alarm_delay_seconds(mContext) * 1000)- TIMER_TICK_PERIOD;
			// The delay is shortened by one tick because handleAlarm already runs in the tick that
			// starts the alarm; a 30 s setting gives 27000, which reaches 0 after 9 calls, and the
			// number is dialled on the 10th call, 27 s after the alarm tick. Settings under 3 s
			// clamp to 0.
			if(alarmDelay < 0)
				alarmDelay = 0;
            // Falls back to 3 attempts if the preference cannot be read.
            try{
                max_dial_attempts = PreferencesSingleton.retrieve_dial_attempts(mContext);
            }catch(Exception e)
            {
                max_dial_attempts = 3;
            }

            // Every call state reads these, so they must be reset before the first handleAlarm
            // call.
            call_answered = false;
            callState = CallState.waiting;
            dialAttempts = 0;
            backup_active = false;
            // update the location if ordered to do that
            if(PreferencesSingleton.retrieve_location_sms_enabled(mContext)){
                if(mEpiLocation == null)
                    mEpiLocation = new EpiLocation(mContext, "BackgroundService");
                // Marks the current location as old and starts updates, so alarm_ended waits for a
                // new fix before sending coordinates.
                mEpiLocation.force_location_old();
                mEpiLocation.start_all_location_update();
                // Clears the fix chosen for the last alarm, so the moved check in alarm_ended
                // starts over.
                sendLocation = null;
            }
            // if we do not send location, there is no location SMS to wait for
            if(PreferencesSingleton.retrieve_location_sms_enabled(mContext))
                locSmsSend = false;
            else
                locSmsSend = true;
            // play sound and start vibrator
            mNotificationInfo.play_alarm_sound();
            // Sound and vibration run during the countdown only; handleAlarm stops them once the
            // state leaves waiting.
            mNotificationInfo.start_vibrator();
								
		}
	}

    /**
     * Fetched when the waiting state decides to call; later states call getCallState on it and
     * rely on that order.
     */
    TelephonyManager tm = null;

    /**
     * Advances the call state machine by one step per tick while activeAlarm.started is true;
     * every timeout is counted in ticks through alarmDelay.
     */
    private void handleAlarm()
	{
        // PhoneFunctions is created per call; it sends SMS, dials, hangs up, reads call duration
        // and switches the speakerphone.
        PhoneFunctions pf = new PhoneFunctions();
        switch (callState) {
            case waiting:
                if(D)
                    Log.d(TAG, "handleAlarm - state: waiting");
                // A cancel from the screen sequence skips all calling and goes to
                // alarm_empty_delay.
                if(activeAlarm.cancelled == false)
                {
                    if(alarmDelay <= 0)
                    {
                        // The numbers are read when the delay ends, so a location entry reached
                        // during the countdown can change them.
                        phone_number = getPhonenumber();
                        backup_number = getBackupnumber();
                        callState = CallState.preparing_call;
                        alarmDelay = 0;
                        if(tm == null)
                            tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                        // A number needs more than 4 characters; if enabled, the alarm SMS goes to
                        // the chosen number before any call.
                        if(phone_number.length() > 4){
                            sms_number = phone_number;
                            if( PreferencesSingleton.retrieve_sms_after_alarm(mContext) )
                                pf.send_sms(composeSmsString(false), sms_number);
                            callState = CallState.preparing_call;
                        }
                        else{
                            // With no usable primary the backup is called directly; with neither,
                            // the alarm is logged as ignored twice and only the re-arm delay
                            // remains.
                            mEventLog.logAlarmIgnored(phone_number);
                            if(backup_number.length() > 4){
                                sms_number = backup_number;
                                if( PreferencesSingleton.retrieve_sms_after_alarm(mContext) )
                                    pf.send_sms(composeSmsString(false), sms_number);
                                callState = CallState.preparing_call;
                                backup_active = true;
                            }
                            else
                            {
                                mEventLog.logAlarmIgnored(backup_number);
                                callState = CallState.alarm_empty_delay;
                            }
                        }

                    }
                    else
                    {
                        // Counts down by one tick and clamps at 0.
                        alarmDelay -= TIMER_TICK_PERIOD;
                        if(alarmDelay < 0)
                            alarmDelay = 0;
                    }
                }
                else
                {
                    mEventLog.logAlarmCancelled();
                    callState = CallState.alarm_empty_delay;
                    alarmDelay = 0;
                }
                // stop waiting sound and vibrator
                if(callState != CallState.waiting)
                {
                    // Once the state leaves waiting, the alarm sound and vibration stop, so they
                    // only last for the countdown.
                    if(mNotificationInfo != null)
                    {
                        mNotificationInfo.stop_any_sound();
                        mNotificationInfo.temporary_disable_vibrator_functionality();
                    }
                }

                break;
            // One tick between the decision and the dial; the switch to the backup number also
            // goes through here.
            case preparing_call:
                if(D)
                    Log.d(TAG, "handleAlarm - state: preparing_call");
                // this state is used in case the alarm is reset ending here
                callState = CallState.starting_call;

                break;
            case starting_call:
                if(D)
                    Log.d(TAG, "handleAlarm - state: starting_call");
                // An answer seen here ends the call sequence before dialling.
                if(call_answered){
                    callState = CallState.alarm_end;
                    break;
                }
                // The backup number is dialled once backup_active is set by the waiting state or
                // after the primary's attempts.
                if(!backup_active)
                    pf.make_call(phone_number, mContext);
                else
                    pf.make_call(backup_number, mContext);
                callState = CallState.call_initiated;
                break;
            // Waits for the call to go off-hook; with 3 attempts, 7 ticks without off-hook bring
            // the counter to 21000, past the 20000 limit, and the attempt counts as not answered.
            case call_initiated:
                if(D)
                    Log.d(TAG, "handleAlarm - state: call_initiated");
                if(call_answered){
                    callState = CallState.alarm_end;
                    break;
                }
                // check if call is in progress
                if(tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK){
                    // Off-hook means the call is active: speakerphone on and the counter restarted
                    // for the ringing wait.
                    alarmDelay = 0;
                    callState = CallState.ringing;
                    pf.set_on_speakerphone(mContext);
                }
                else{
                    alarmDelay += TIMER_TICK_PERIOD;
                    if(alarmDelay >= TRACKING_DELAY / max_dial_attempts){
                        callState = CallState.we_hung_up;
                        alarmDelay = 0;
                    }
                }
                break;
            // While still off-hook it counts toward the same limit and then hangs up; if the line
            // leaves off-hook first, the other side ended it and was_call_busy checks whether it
            // was answered.
            case ringing:
                if(D)
                    Log.d(TAG, "handleAlarm - state: ringing");
                if(call_answered){
                    callState = CallState.alarm_end;
                    break;
                }
                // check if call is finished
                if(tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK){
                    alarmDelay += TIMER_TICK_PERIOD;
                    if(alarmDelay >= TRACKING_DELAY / max_dial_attempts){
                        callState = CallState.we_hung_up;
                        alarmDelay = 0;
                        // Hangs up so the next attempt or the backup can be dialled.
                        pf.hang_up(mContext);
                    }
                }
                else{
                    callState = CallState.was_call_busy;
                }
                break;
            // A nonzero value from get_last_call_duration is taken as an answer and logged as
            // acknowledged; otherwise it waits the same per-attempt limit before counting the
            // attempt as failed.
            case was_call_busy:
                if(D)
                    Log.d(TAG, "handleAlarm - state: was_call_busy");
                if(call_answered){
                    callState = CallState.alarm_end;
                    break;
                }
                // find call duration
                if(pf.get_last_call_duration(mContext) != 0){
                    if(backup_active == false)
                        mEventLog.logAlarmAcknowledged(phone_number);
                    else
                        mEventLog.logAlarmAcknowledged(backup_number);
                    callState = CallState.alarm_end;
                    alarmDelay = 0;
                }
                else{
                    // Gives the call log time to show the duration before the attempt is given up.
                    alarmDelay += TIMER_TICK_PERIOD;
                    if(alarmDelay >= TRACKING_DELAY / max_dial_attempts){
                        callState = CallState.we_hung_up;
                        alarmDelay = 0;
                    }
                }
                break;
            // The counter grows before the answered check, so the pause keeps running even on the
            // tick that ends the sequence.
            case we_hung_up:
                if(D)
                    Log.d(TAG, "handleAlarm - state: we_hung_up");
                alarmDelay += TIMER_TICK_PERIOD;
                if(call_answered){
                    callState = CallState.alarm_end;
                    break;
                }
                // Redials after a 30 s pause, or at once when the stored attempt count is 3.
                if(alarmDelay >= ALARM_DIAL_PAUSE_MILLISECONDS ||
                        PreferencesSingleton.retrieve_dial_attempts(mContext) == 3){
                    // add a try and decide to recall at chosen number or
                    // the next time
                    dialAttempts++;
                    // With 3 attempts: after the first call dialAttempts is 1 and the same number
                    // is redialled; after the third it is 3 and the sequence moves on.
                    if(dialAttempts < max_dial_attempts){
                        callState = CallState.starting_call;
                        alarmDelay = 0;
                    }
                    else{
                        // all attempts used, move on to the backup number or end
                        dialAttempts = 0;
                        // Counters reset so the backup gets its own full set of attempts and
                        // pauses.
                        alarmDelay = 0;
                        // After the primary's attempts, the backup is tried if set; after the
                        // backup's attempts, the alarm only ends.
                        if(backup_active == false){
                            mEventLog.logAlarmIgnored(phone_number);
                            if(backup_number.length() > 4){
                                sms_number = backup_number;
                                if( PreferencesSingleton.retrieve_sms_after_alarm(mContext) )
                                    pf.send_sms(composeSmsString(false), sms_number);
                                backup_active = true;
                                // Going through preparing_call makes the backup's first dial one
                                // tick later.
                                callState = CallState.preparing_call;
                            }
                            else{
                                mEventLog.logAlarmIgnored(backup_number);
                                callState = CallState.alarm_end;
                            }
                        }
                        else{
                            mEventLog.logAlarmIgnored(backup_number);
                            callState = CallState.alarm_end;
                        }
                    }
                }
                break;
            // Single-tick step that resets the counter before the end phase.
            case alarm_end:
                if(D)
                    Log.d(TAG, "handleAlarm - state: alarm_end");
                // this handles the distinct outgoing state, so we can recall
                // or send location SMS
                callState = CallState.alarm_ended;
                alarmDelay = 0;

                break;
            // End phase: the counter only grows while the sensor is not in ALARM, so a continuing
            // alarm holds it. At 30000 ms one recall is made, one tick later the speakerphone is
            // set if off-hook, and location SMS messages are handled until the counter passes
            // 120000 ms.
            case alarm_ended:
                if(D)
                    Log.d(TAG, "handleAlarm - state: alarm_ended");

                if(mAlarmSignaling.alarm_state != ALARM_STATE.ALARM)
                    alarmDelay += TIMER_TICK_PERIOD;
                Log.d(TAG, "ALARMDELAY: " + alarmDelay);
                // recall_fired keeps this to one recall per alarm.
                if(alarmDelay >= ALARM_END_WAIT_FOR_OUTGOING_RECALL_DELAY && recall_fired == false){
                    // Call again
                    if(!backup_active){
                        Log.d(TAG, "RECALLING PRIMARY NUMBER");
                        pf.make_call(phone_number, mContext);
                    }
                    else{
                        Log.d(TAG, "RECALLING BACKUP NUMBER");
                        pf.make_call(backup_number, mContext);
                    }
                    recall_fired = true;
                }
                // Checked on the tick after the recall, so the call has one tick to go off-hook.
                if(alarmDelay >= ALARM_END_WAIT_FOR_OUTGOING_RECALL_DELAY + TIMER_TICK_PERIOD
                        && recall_fired == true){
                    if(tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK)
                       pf.set_on_speakerphone(mContext);
                }
                // The phase lasts 41 counted ticks: 40 ticks reach 120000, which still passes this
                // test, and the 41st gives 123000 and ends the alarm.
                if(alarmDelay <=ALARM_END_DURATION_MILLISECONDS){
                    // send location SMS
                    if(locSmsSend == false){
                        // The first location SMS needs a fresh fix from the location object
                        // started in init_alarm.
                        if(PreferencesSingleton.retrieve_location_sms_enabled(mContext) && mEpiLocation != null){
                            if(mEpiLocation.location_is_old() == false){
                                // get the newest location
                                sendLocation = EpiLocation.get_actual_location();
                                // For the first 60 s only fixes better than 25 m are sent; a 40 m
                                // fix at 45000 ms waits, and the same fix at 60000 ms is sent. The
                                // fix is saved even when it is not yet sent.
                                if(sendLocation!=null)
                                    // early on, only send a precise location
                                    if(alarmDelay < 60 * 1000){
                                        if(sendLocation.getAccuracy() < 25){
                                            pf.send_sms(composeSmsString(true), sms_number);
                                            locSmsSend = true;
                                        }
                                    }
                                    else
                                    {
                                        pf.send_sms(composeSmsString(true), sms_number);
                                        locSmsSend = true;
                                    }
                            }
                            else{
                                // Without a fresh fix nothing is sent until the counter equals
                                // 120000 on the last tick of the phase, when the message goes out
                                // with the no-location text from composeSmsString.
                                if(alarmDelay >= ALARM_END_DURATION_MILLISECONDS){
                                    pf.send_sms(composeSmsString(true), sms_number);
                                    locSmsSend = true;
                                }
                            }
                        }
                    }
                    else{
                        // if we have moved send another SMS
                        if(sendLocation != null && mEpiLocation != null){
                            // After the first location SMS, one more is sent if a fresh fix better
                            // than 50 m is over 50 m from the saved one; clearing sendLocation
                            // stops further follow-ups.
                            if(mEpiLocation.location_is_old() == false
                            && sendLocation.distanceTo(EpiLocation.get_actual_location()) > 50
                            && EpiLocation.get_actual_location().getAccuracy() < 50){
                                pf.send_sms(composeSmsString(true), sms_number);
                                sendLocation = null;
                            }
                        }
                    }
                }
                else{
                    // End of the alarm: re-arms init_alarm, clears the alarm notification and
                    // stops location updates if they are running.
                    recall_fired = false;
                    activeAlarm.started = false;
                    callState = CallState.waiting;
                    mNotificationInfo.Update_notification_status(NotificationInfo.SENS_ALARM, false);
                    if(PreferencesSingleton.retrieve_location_sms_enabled(mContext) &&
                            mEpiLocation != null){
                        if(mEpiLocation.mLocationUpdateUnderway)
                            mEpiLocation.stop_location_update();
                    }
                }
                break;
            // Used when the alarm was cancelled or no number was usable: nothing is dialled, and
            // after 30 s of non-alarm ticks the alarm re-arms.
            case alarm_empty_delay:
                if(D)
                    Log.d(TAG, "handleAlarm - state: alarm_empty_delay");
                if(mAlarmSignaling.alarm_state != ALARM_STATE.ALARM)
                    alarmDelay += TIMER_TICK_PERIOD;
                if(alarmDelay >= ALARM_END_WAIT_FOR_REFIRE_MILLISECONDS){
                    activeAlarm.started = false;
                    callState = CallState.waiting;
                    mNotificationInfo.Update_notification_status(NotificationInfo.SENS_ALARM, false);
                    if(PreferencesSingleton.retrieve_location_sms_enabled(mContext) &&
                            mEpiLocation != null){
                        if(mEpiLocation.mLocationUpdateUnderway)
                            mEpiLocation.stop_location_update();
                    }
                }
                break;
            default:
                // Any other state returns to waiting.
                if(D)
                    Log.d(TAG, "handleAlarm - state: default");
                // should never go here
                callState = CallState.waiting;
                break;
        }
	}

    /**
     * Builds the SMS text: the user's text first if any, then the alarm line, then with
     * include_map_link either a map link with the fresh fix or a line saying no location is
     * available.
     */
    private String composeSmsString(boolean include_map_link)
    {
        String message = PreferencesSingleton.retrieve_sms_text(mContext);
        if(message.length() != 0)
            message += "\n" + getString(R.string.log_sensor_alarm);
        else
            message = getString(R.string.log_sensor_alarm);
        if(include_map_link == true){
            if(PreferencesSingleton.retrieve_location_sms_enabled(mContext))
                if(mEpiLocation != null)
                {
                    Location currLoc = EpiLocation.get_actual_location();
                    // A latitude of exactly 0 is treated as no fix.
                    if(currLoc != null &&
                            currLoc.getLatitude() != 0 &&
                            mEpiLocation.location_is_old() == false)
                    {
                        // Coordinates use 5 decimals, and a comma from the default locale is
                        // replaced, so 12,34567 becomes 12.34567 and the link stays valid.
                        String latt = String.format("%.5f", currLoc.getLatitude());
                        latt = latt.replace(',', '.');
                        String longt = String.format("%.5f", currLoc.getLongitude());
                        longt = longt.replace(',','.');
                        String mapurl = getString(R.string.call_location_standard) + ":\n"
                                + "http://maps.google.com/maps?q=" + latt + ","
                                + longt + " ";
                        message += " \n" + mapurl;
                    }
                    else
                        message += "\n" + getString(R.string.call_location_not_avavilable);
                }
                else
                    message += "\n" + getString(R.string.call_location_not_avavilable);
        }
        return  message;
    }

    /**
     * Inside a location entry (index 0 or more) its own number is used unless shorter than 2
     * characters; with no location object the index stays -1 and the main number is used.
     */
    private String getPhonenumber()
    {
        int location = -1;
        if(mEpiLocation != null)
            location = mEpiLocation.get_location_entry();
        String temp;
        if(location >= 0){
            // get phone number
            temp = PreferencesSingleton.retrieve_location_phone_no(location, mContext);
            // if no phone number is set for outgoing call, just use the standard
            if(temp.length() < 2)
                temp = PreferencesSingleton.retrieve_phone_no(mContext);
        }
        else
            // not in a location so just use normal phone number
            temp = PreferencesSingleton.retrieve_phone_no(mContext);
        return temp;
    }

    /**
     * Same rule as getPhonenumber, for the backup number.
     */
    private String getBackupnumber()
    {
        int location = -1;
        if(mEpiLocation != null)
            location = mEpiLocation.get_location_entry();
        String temp;
        if(location >= 0){
            temp = PreferencesSingleton.retrieve_location_backup_no(location, mContext);
            if(temp.length() < 2)
                temp = PreferencesSingleton.retrieve_backup_no(mContext);
        }
        else
            // not in a location so just use normal backup phone number
            temp = PreferencesSingleton.retrieve_backup_no(mContext);
        return temp;
    }

    /**
     * IntentService whose onHandleIntent body is empty.
     */
    class TickerService extends IntentService {
        public TickerService() {
            super("TickerService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
        }
    }

	/**
	 * One tick. The order matters: the Bluetooth state machine and decode run before
	 * update_sensor_connected_info, so a packet from this tick refreshes lastRxTime before the
	 * timeout check, and an alarm started by the decode is stepped by handleAlarm in the same
	 * tick.
	 */
	BroadcastReceiver 		mTimerTicker = new WakefulBroadcastReceiver() {
		private static final String TAG = "Timer Broadcast:";

		@Override
		public void onReceive(Context context, Intent intent) {
            // acquire wake lock
            wl.acquire();
            Log.v(TAG, "mTimerTicker notification.");
            // One uptime reading is shared by all checks in this tick.
            long osUptimeNow = SystemClock.elapsedRealtime();

            // new time tick for the location handling
            if(mEpiLocation != null)
                mEpiLocation.new_time_tick();
            // Advances the shared tick counter of Timeout, which onCreate set to the same period.
            Timeout.increment_time_ticks();
            if (mBluetoothControl != null)
            {
                // Once detected, the battery saver flag is also stored in preferences.
                if(mBluetoothControl.battSaverDetected() == true){
                    PreferencesSingleton.store_batt_saver_detected(mContext, true);
                    mNotificationInfo.Update_notification_status(mNotificationInfo.BATT_SAVER_DETECTED, true);
                }
                mBluetoothControl.statemachine(BluetoothControl.TIMER_TICK);


                // Bytes are decoded only while connected; otherwise leftovers are dropped so a
                // partial packet cannot join bytes from a later connection.
                if (mBluetoothControl.isConnected()) {
                    if (DATA_STOR_COMM == false)
                        decode();
                } else {
                    if (datalist.size() > 0)
                        datalist.clear();
                }
            }
            else
            {
                // if we loose the bluetoothcontrol we might have data left
                if(datalist.size() > 0)
                    datalist.clear();
            }

            update_sensor_connected_info(osUptimeNow);

            // A nonzero start time means an alarm event still has to be logged: the end time
            // follows the clock while the sensor is in ALARM, and once NORMAL for 30 s the whole
            // event is logged and the start time is set to 0.
            if(activeAlarm.startTime.getTimeInMillis() != 0)
            {
                if(mAlarmSignaling.alarm_state == ALARM_STATE.NORMAL)
                {
                    // Log alarm after 30 seconds
                    if(activeAlarm.endTime.getTimeInMillis() + MILLIS_IN_30_SECONDS < System.currentTimeMillis())
                    {
                        if(mEventLog == null)
                            mEventLog = new EventLogging(mContext);
                        mEventLog.log_complete_alarm_event(activeAlarm.startTime.getTimeInMillis(),
                                activeAlarm.endTime.getTimeInMillis(),
                                activeAlarm.cancelled);
                        activeAlarm.startTime.setTimeInMillis(0);
                    }
                }
                else if(mAlarmSignaling.alarm_state == ALARM_STATE.ALARM){
                    activeAlarm.endTime.setTimeInMillis(System.currentTimeMillis());
                }
            }
            // Housekeeping runs only while no alarm is active; during an alarm each tick goes to
            // handleAlarm.
            if(activeAlarm.started == false)
            {
                if(tick_delay_counter > 20)
                {
                	// Restarting at 15 gives the 7-tick spacing between checks.
                	tick_delay_counter = 15;
                	testLowGSMSig(osUptimeNow);
                    updateSimState(osUptimeNow);
                    // GPS and alarm-number warnings are only refreshed while the sensor reports a
                    // normal level.
                    if(mAlarmSignaling.alarm_state == ALARM_STATE.NORMAL) {
                        updateGPSStatus();
                        if(DATA_STOR_COMM == false)
                            updateAlmNrStatus();
                    }

                    // The location object is created or dropped here to match the preference,
                    // outside of alarms.
                    if(PreferencesSingleton.retrieve_gps_necessary(mContext) == true)
                    {
                        if(mEpiLocation == null)
                            mEpiLocation = new EpiLocation(mContext, "BackgroundService");
                    }
                    else
                    {
                        // location is not needed, stop updates
                        if(mEpiLocation != null)
                            mEpiLocation.stop_location_update();
                        mEpiLocation = null;
                    }
                }
                else
                    tick_delay_counter += 1;
            }
            else
            {
                if(activeAlarm.started == true)
                	handleAlarm();
            }

            // The UI gets a status update every tick.
            send_status_update();
            if(D)
                Log.v(TAG, "TimerTick Receiver : Timer Tick fired");

            // On API 19 and later each tick schedules the next through a CountDownTimer and keeps
            // the wake lock until it finishes; older versions have a repeating alarm and release
            // the lock here.
            if (android.os.Build.VERSION.SDK_INT >= 19) {
                startTimerTicks();
           }
            else
                wl.release(); /* the repeating alarm brings the next tick */
		}
	};
	
	/**
	 * Starts or restarts the tick chain.
	 */
	void startTimerTicks()
	{
		Log.v(TAG, "startTimerTicks");
		Intent i = new Intent(ACTION_NAME);
		PendingIntent pi = PendingIntent
		        .getBroadcast(getBaseContext(), 0, i, 0);

		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        // On API 19 and later a 3 s CountDownTimer sends the next tick; older versions get an
        // inexact repeating wake-up alarm, first after 2 s and then about every 3 s.
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            // Cancelling first keeps one timer, and so one tick chain, running.
            if(timerTickTimer != null)
                timerTickTimer.cancel();
            // Runs for one tick period; onTick every 500 ms only logs.
            timerTickTimer = new CountDownTimer(TIMER_TICK_PERIOD, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.v(TAG, "timerTickTimer - onTick");

                }

                @Override
                public void onFinish() {
                    Log.v(TAG, "timerTickTimer - onFinish");
                    // Releases the lock acquired for the tick before, or in onCreate for the first
                    // timer; the broadcast then starts a tick that acquires it again, so the lock
                    // is held through the 3 s wait and one acquire matches one release.
                    wl.release(); /* release the wake lock taken before this tick */
                    Intent timerIntent = new Intent(ACTION_NAME);
                    sendBroadcast(timerIntent);
                }
            }.start();
        }
        else
		    am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 2000
                    + SystemClock.elapsedRealtime(), TIMER_TICK_PERIOD, pi);
	}

    CountDownTimer timerTickTimer;

	/**
	 * Unregistering the tick receiver ends the chain on API 19 and later, since the next broadcast
	 * finds no receiver; older versions also cancel the alarm through an equal PendingIntent with
	 * the same action and request code 0.
	 */
	void stopTimerTicks()
	{
		Log.v(TAG, "stopTimerTicks");
		unregisterReceiver(mTimerTicker);
		if (android.os.Build.VERSION.SDK_INT < 19)
			((AlarmManager)getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(getBaseContext(), 0, new Intent(ACTION_NAME), 0));
	}
	
	/**
	 * Sensor connected timer, handles keeping track of when sensor has been
	 * present last.
	 */	
	private boolean disconnect_signaled = true;
	/**
	 * Counts tick time while no packet has arrived since start; after 120 s it lets a first
	 * disconnect be signalled.
	 */
	private long    startupTime = 0;
    /**
     * Set on reconnect; the connect or charge-start log waits until the charger state is known.
     */
    private boolean logConnect = false;
	/**
	 * Compares the uptime with the last packet time: over 120 s of silence resets all sensor state
	 * once, and a packet after that marks the sensor connected again.
	 */
	void update_sensor_connected_info(long OsUptime)
	{
		// The start value of lastRxTime puts the first ticks in this branch.
		if(OsUptime - lastRxTime > DISCONNECT_TIMEOUT )
		{
			// signal if service OK
			if(D)
				Log.d(TAG, "Big timediff");
			// No packet since start: after 40 ticks (40 × 3000 = 120000) one disconnect is
			// signalled, and lastRxTime moves one below the start value so this startup count
			// stops.
			if(lastRxTime == LAST_RXTIME_INIT_VALUE)
			{
				startupTime += TIMER_TICK_PERIOD;
				if(startupTime >= DISCONNECT_TIMEOUT)
				{
					disconnect_signaled = false;
					lastRxTime = LAST_RXTIME_INIT_VALUE - 1;
				}
			}
			// disconnect_signaled starts true, so nothing is signalled during the first 120 s
			// after start.
			if(disconnect_signaled == false)
			{
				if(D)
					Log.d(TAG, "Signaling disconnect");
				mNotificationInfo.Update_notification_status(NotificationInfo.SENS_ALARM, false);
				mNotificationInfo.Update_notification_status(NotificationInfo.SENS_CHARGING, false);
				mNotificationInfo.Update_notification_status(NotificationInfo.SENS_LOW_BATTERY, false);
				mNotificationInfo.Update_notification_status(NotificationInfo.SENS_CONNECTED, false);
				mNotificationInfo.Update_notification_status(NotificationInfo.SENS_MINOR_ERROR, false);
				mNotificationInfo.Update_notification_status(NotificationInfo.SENS_MAJOR_ERROR, false);
				// A new status object clears every known flag, so charger, battery and version
				// must be reported again.
				mSensorStatus = new SensorStatusInfo();
				disconnect_signaled = true;
				// Back to UNKNOWN, so the first reading after reconnect sets the level without a
				// NORMAL step.
				mAlarmSignaling.reset_statemachine();
				mEventLog.logSensorDisconnected();
                mEventLog.logEndSensorCharge();
				// send sms on disconnect if enabled
				// exclude first connection because that is an alarm start in itself.
				if(lastRxTime > 0 && PreferencesSingleton.retrieve_out_of_range_sms(mContext))
				{
					// The SMS needs a real packet before (positive uptime) and the out-of-range
					// preference; the negative startup values skip it.
					String smsText = PreferencesSingleton.retrieve_sms_text(mContext);
					if(smsText.length() > 0)
						smsText += "\n";
					smsText += mContext.getText(R.string.sms_missing_sensor).toString();
					String tempNumber = getPhonenumber();
					if(tempNumber.length() > 4)
					{
						PhoneFunctions pf = new PhoneFunctions();
						pf.send_sms(smsText, tempNumber);                                    	
					}
				}

			}
		}
		else
		{
			// signal everything is OK
			if(D)
				Log.d(TAG, "small timediff");
			// First packet after a disconnect or after start.
			if(disconnect_signaled == true)
			{
				if(D)
					Log.d(TAG, "We got a first alg pack");
				mSensorStatus.mIsConnected = true;
				disconnect_signaled = false;
				mNotificationInfo.Update_notification_status(NotificationInfo.SENS_CONNECTED, true);
                logConnect = true;
			}
            // Logged once the charger state is known: a start of charging if on the charger,
            // otherwise a connect.
            if(logConnect == true)
            {
                if(D)
                    Log.d(TAG, "checking to log connect");
                // we wait to have some values before we log connect
                if(mSensorStatus.mChargerStateKnown == true)
                {
                    logConnect = false;
                    if(mSensorStatus.mIsOnCharger == true)
                    {
                        mEventLog.logStartSensorCharge();
                    }
                    else
                        mEventLog.logSensorConnect();
                }

            }
		}
	}

    /**
     * Received bytes queued across ticks; a partial packet stays at the front until the rest
     * arrives.
     */
    LinkedList<Integer>     datalist = new LinkedList<>();
    /**
     * Moves everything from the Bluetooth receive queue into datalist and decodes as much as
     * possible.
     */
    public void decode()
    {
        // get the input
        LinkedList<Integer> newData = mBluetoothControl.receiveData();
        // add the input
        int size = newData.size();
        for(int i=0; i< size; i++)
        {
            // Empties the returned list while copying it.
            datalist.add(newData.remove());
        }
        decode_recv_data();
        if (D == false && datalist.size() > 0)
            Log.v(TAG, "Data decoding " + Integer.toString(datalist.size()) + " bytes left");

    }

	/**
	 * Decode received data. Reads up a datapackage
	 *
	 */
	private boolean decode_recv_data(){
		// Parses datalist from the front. A 253 byte starts a 5-byte activity packet with a
		// checksum. Until one valid activity packet has been read, every other byte is dropped to
		// find the frame. After that, single bytes and fixed-length messages are read by their
		// first byte, and an unknown first byte drops the frame sync again.
		boolean activity_level_received = false;
		boolean data_cut = false;
        // The loop runs at most as many times as there were bytes; each pass removes at least one
        // byte or stops.
        int runs = datalist.size();
        for(int q=0; q<runs; q++)
        {
            // Make sure we have not processed the data
            if(datalist.size() == 0)
            {
                if(D)
                    Log.v(TAG, "decoding read all bytes in datalist");
                break;
            }

            // Activity packet: header, three data bytes and a checksum.
            if(datalist.get(0) == 253)
            {
                // check data length OK
                if(datalist.size() >= 5)
                {
                    int sum;
                    sum = datalist.get(1) + datalist.get(2);
                    sum += datalist.get(3);
                    // The checksum is the sum of the three data bytes modulo 256; bytes 2, 88 and
                    // 3 sum to 93.
                    sum = sum % 256;
                    // On a bad checksum only the header is dropped, so the search restarts at the
                    // next byte.
                    if(sum == datalist.get(4))
                    {
                        // make data value
                        float val = datalist.get(1)* 256;
                        // Value = (b1 × 256 + b2) × 2^-b3, with a negative b2 read as unsigned;
                        // bytes 2, 88, 3 give (512 + 88) / 8 = 75.
                        if(datalist.get(2) < 0)
                            val += (datalist.get(2) + 256);
                        else
                            val += datalist.get(2);
                        // apply the binary exponent
                        val *= Math.pow(2,-datalist.get(3));
                        if(D)
                            Log.v(TAG, "class dataReceive.decode_recv_data() : Alg. pack value: " + Float.toString(val) );
                        // remove 5 entries
                        for(int i = 0; i < 5; i++)
                            datalist.removeFirst();
                        // A valid activity packet gives frame sync, so the other message types are
                        // decoded from here on.
                        mSensorStatus.mAlarmLevelKnown = true;
                        activity_level_received = true;
                        // Uptime that update_sensor_connected_info checks for silence; the same
                        // value goes to the Bluetooth control.
                        lastRxTime = SystemClock.elapsedRealtime();
                        mBluetoothControl.lastReadTime = lastRxTime;
                        // Feeds the value to the alarm state machine, which may start an alarm in
                        // this tick.
                        update_alarm_status(val);

                        // This is for logging raw sensor values
                        if(DATA_STOR_VAL == true)
                        {
                            if(mdevTool == null)
                                mdevTool = new DeveloperTools();
                            if(mdevTool!=null)
                                mdevTool.log_to_sd(Float.toString(val), true);
                        }
                    }
                    else
                        datalist.removeFirst();
                }
                else
                {
                    if(D)
                        Log.v(TAG, "Data cut on alg value");
                    // Not enough bytes yet; the loop stops and the header waits for the next tick.
                    data_cut = true; // wait for the rest of the data
                }
            }
            else
            {
                // Without frame sync every non-header byte is dropped.
                if(!mSensorStatus.mAlarmLevelKnown)
                {
                    if(D)
                        Log.d(TAG, "Removing data: " + Integer.toString(datalist.get(0)));
                    // Remove it
                    datalist.removeFirst();
                }
                else
                {
                    switch(datalist.get(0))
                    {
                        // Voltage message: two bytes scaled by 6.6 / 255; 140 gives about 3.62 V,
                        // above the limit, and 139 about 3.60, just below 3.6.
                        case 0xF6:
                            if(datalist.size() >= 3)
                            {
                                mSensorStatus.mMinBattVolt = 6.6 * datalist.get(1)/255.0;
                                mSensorStatus.mMaxBattVolt = 6.6 * datalist.get(2)/255.0;
                                if(D)
                                    Log.v(TAG, "class dataReceive.decode_recv_data() : Sensor bat volt, min=" + mSensorStatus.mMinBattVolt );
                                if(D)
                                    Log.v(TAG, "class dataReceive.decode_recv_data() : Sensor bat volt, max=" + mSensorStatus.mMaxBattVolt );
                                mSensorStatus.mBattVoltKnown = true;
                                // Low battery is flagged only off the charger; the log and
                                // optional SMS happen once until the warning flag is reset.
                                if(mSensorStatus.mMinBattVolt < LOW_BATTERY_LIMIT && mSensorStatus.mIsOnCharger == false)
                                {
                                    mNotificationInfo.Update_notification_status(mNotificationInfo.SENS_LOW_BATTERY, true);
                                    if(lowSensorBatteryWarned == false)
                                    {
                                        lowSensorBatteryWarned = true;
                                        if(mEventLog == null)
                                            mEventLog = new EventLogging(mContext);
                                        mEventLog.log_sens_batt_warning();
                                        if(PreferencesSingleton.retrieve_low_battery_sms_warning(mContext))
                                        {
                                            String tempNumber = getPhonenumber();
                                            if(tempNumber.length() > 4)
                                            {
                                                PhoneFunctions pf = new PhoneFunctions();
                                                pf.send_sms(PreferencesSingleton.retrieve_sms_text(mContext) + "\n" +
                                                        getString(R.string.background_sensor_low_batt), tempNumber);
                                            }
                                        }

                                    }
                                }
                                // On the charger the warning clears, and a new warning is allowed
                                // once the minimum is above the limit.
                                if(mSensorStatus.mIsOnCharger)
                                {
                                    mNotificationInfo.Update_notification_status(mNotificationInfo.SENS_LOW_BATTERY, false);
                                    if(mSensorStatus.mMinBattVolt > LOW_BATTERY_LIMIT)
                                        lowSensorBatteryWarned = false;
                                }
                                for(int i = 0; i < 3; i++)
                                    datalist.removeFirst();
                            }
                            else
                                data_cut = true;
                            break;
                        // Off-charger byte: ends a charge log if charging was known.
                        case 0xf9:

                            if(mSensorStatus.mIsOnCharger)
                                mEventLog.logEndSensorCharge();
                            // No longer on charger
                            mNotificationInfo.Update_notification_status(NotificationInfo.SENS_CHARGING, false);
                            mSensorStatus.mIsOnCharger = false;
                            mSensorStatus.mChargerStateKnown = true;
                            if(D)
                                Log.v(TAG, "class dataReceive.decode_recv_data() : Sensor is not on charger");
                            // remove the single byte
                            datalist.removeFirst();
                            break;
                        // On-charger byte: if the sensor was known to be off the charger, the
                        // service stops itself, which runs onDestroy; with no known charger state
                        // or while already charging, charging is only shown.
                        case 0xfa:
                            if(mSensorStatus.mChargerStateKnown == true &&
                                    mSensorStatus.mIsOnCharger == false)
                            {
                                // The sensor was put on the charger, stop this service
                                stopSelf();
                            }
                            else
                                mNotificationInfo.Update_notification_status(NotificationInfo.SENS_CHARGING, true);
                            // These are set even after stopSelf, since the decoding goes on until
                            // this call returns.
                            mSensorStatus.mIsOnCharger = true;
                            mSensorStatus.mChargerStateKnown = true;
                            if(D)
                                Log.v(TAG, "class dataReceive.decode_recv_data() : Sensor is on charger");
                            // remove the single byte
                            datalist.removeFirst();
                            break;
                        // Error message: four bytes form a 32-bit code, high byte first; 0, 0, 0,
                        // 0x88 gives 136 with bits 3 and 7 set, both major.
                        case 0xfc:
                            if(datalist.size() >= 5)
                            {
                                // Read error code
                                int tempError = datalist.get(1) << 24;
                                tempError += datalist.get(2) << 16;
                                tempError += datalist.get(3) << 8;
                                tempError += datalist.get(4);

                                // see if error code is different from before
                                if(tempError != mSensorStatus.mErrorCodeNo)
                                {
                                    // elevate major errors
                                    boolean major_error = false;
                                    // Any single major bit raises the major error.
                                    for(int i = 0; i < 32; i++)
                                    {
                                        if( ((tempError >> i) & 0x1) == 0x1 )
                                        {
                                            if(error_is_major(i))
                                                major_error = true;
                                        }
                                    }
                                    // a new code without a major error clears an earlier one
                                    mNotificationInfo.Update_notification_status(NotificationInfo.SENS_MAJOR_ERROR, major_error);

                                    // Only a changed code is stored and logged.
                                    mSensorStatus.mErrorCodeNo = tempError;
                                    mEventLog.logSensorError(mSensorStatus.mErrorCodeNo);
                                }
                                else
                                {
                                    // no longer under error
                                    if(mSensorStatus.mErrorCodeNo == 0)
                                        mNotificationInfo.Update_notification_status(NotificationInfo.SENS_MINOR_ERROR, false);
                                }
                                if(D)
                                    Log.v(TAG, "class dataReceive.decode_recv_data() : Sensor error code=" + Integer.toHexString(mSensorStatus.mErrorCodeNo));
                                for(int i = 0; i < 5; i ++)
                                    datalist.removeFirst();
                            }
                            else
                                data_cut = true;
                            break;
                        // Version message: stored in preferences only when it differs.
                        case 0xfe:
                            if(datalist.size() >= 2)
                            {
                                mSensorStatus.mSwVerKnown = true;
                                int version = datalist.get(1);
                                mSensorStatus.mSwVersionNo = version;
                                if(PreferencesSingleton.retrieve_sensor_version(mContext) != version)
                                {
                                    PreferencesSingleton.store_sensor_version(version, mContext);
                                }
                                Log.v(TAG, "class dataReceive.decode_recv_data() : Sensor SW ver=" + mSensorStatus.mSwVersionNo );
                                for(int i = 0; i < 2; i ++)
                                    datalist.removeFirst();
                            }
                            else
                                data_cut = true;
                            break;
                        // Unknown byte with sync: logged as out of sync, sync dropped, and the
                        // byte removed.
                        default:
                            if(datalist.size() > 0)
                            {
                                if(D)
                                    Log.d(TAG, "Removing data: " + Integer.toString(datalist.get(0)));
                                // throw out data
                                if(D)
                                    Log.d(TAG, "Alarm level is not know any more");
                                if(mEventLog == null)
                                    mEventLog = new EventLogging(mContext);
                                mEventLog.logDevString("Out of sync");
                                mSensorStatus.mAlarmLevelKnown = false;
                                datalist.removeFirst();
                            }
                            break;
                    }
                }
            }
            // Data holds incomplete data package
            if(data_cut == true)
            {
                // Stops at an incomplete message so it stays at the front for the next tick.
                if(D)
                    Log.d(TAG, "data cut package: " + Integer.toString(datalist.get(0)) + " data left: " + Integer.toString(datalist.size()));
                break;
            }
        }
        // True when at least one activity packet was decoded.
        return activity_level_received;
    }

    /**
     * Checks if an error is of major importance
     * @param errorPosition the position of the error code
     * @return true if the error is major to regular operation
     */
    private boolean error_is_major(int errorPosition)
    {
        // Positions 3, 7, 10, 17, 18, 19, 21, 23, 24, 29 and 31 are major, and so is any position
        // outside 0 to 31.
        boolean output = false;
        switch(errorPosition)
        {
            case 0:
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                output = true;
                break;
            case 4:
                break;
            case 5:
                break;
            case 6:
                break;
            case 7:
                output = true;
                break;
            case 8:
                break;
            case 9:
                break;
            case 10:
                output = true;
                break;
            case 11:
                break;
            case 12:
                break;
            case 13:
                break;
            case 14:
                break;
            case 15:
                break;
            case 16:
                break;
            case 17:
                output = true;
                break;
            case 18:
                output = true;
                break;
            case 19:
                output = true;
                break;
            case 20:
                break;
            case 21:
                output = true;
                break;
            case 22:
                break;
            case 23:
                output = true;
                break;
            case 24:
                output = true;
                break;
            case 25:
                break;
            case 26:
                break;
            case 27:
                break;
            case 28:
                break;
            case 29:
                output = true;
                break;
            case 30:
                break;
            case 31:
                output = true;
                break;
            default:
                output = true;
                break;
        }
        return output;
    }

	/**
	 * Updates alarm status
	 * 
	 * @param val the current alarm level
	 */
	private void update_alarm_status(float val)
	{
		// Is activity level high_enough
		if( val > 596)
		{
			// Values above 596 are an alarm and values of 596 or less are normal; at 2499 or more
			// the acknowledge string is also sent, 8 being its byte count.
			mAlarmSignaling.stateMachine(ALARM_STATE.ALARM);
			if( val >= 2499)
				// We are supposed to acknowledge the alarm LED
				if(mBluetoothControl != null)
				{
					byte[] send_bytes = " AACK6U ".getBytes();
                    mBluetoothControl.send_data(send_bytes, 8);
				}
		}
		else 
			mAlarmSignaling.stateMachine(ALARM_STATE.NORMAL);
	}

    /**
     * Percent = level × 100 / scale; a level of 14 of 100 gives 14, below 15. The warning fires
     * once per discharge and resets only while charging above 15 percent, and the low-battery
     * notification is set only when the SMS is sent.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            //bat related part
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100;
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            int batLevel = level/scale;
            int battState = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            if(D)
                Log.d(TAG, "batt level: " + Integer.toString(batLevel));

            // Check for charging
            if(battState == BatteryManager.BATTERY_STATUS_DISCHARGING ||
                    battState == BatteryManager.BATTERY_STATUS_NOT_CHARGING)
            {
                // check for low battery
                if(lowPhoneBatteryWarned == false && batLevel < LOW_PHONE_BATTERY_LEVEL)
                {
                    lowPhoneBatteryWarned = true;
                    if (mEventLog != null)
                        mEventLog.log_phone_batt_warning();
                    if(PreferencesSingleton.retrieve_low_battery_sms_warning(context))
                    {
                        String tempNumber = getPhonenumber();
                        if(tempNumber.length() > 4)
                        {
                            PhoneFunctions pf = new PhoneFunctions();
                            pf.send_sms(PreferencesSingleton.retrieve_sms_text(mContext) + "\n" +
                                    getString(R.string.background_phone_low_batt), tempNumber);
                            mNotificationInfo.Update_notification_status(mNotificationInfo.PHONE_LOW_BATTERY, true);
                        }
                    }
                }
            }
            else if(battState == BatteryManager.BATTERY_STATUS_CHARGING)
            {
                // Charging at or below 15 percent keeps the warning flag set.
                if(batLevel > LOW_PHONE_BATTERY_LEVEL)
                {
                    lowPhoneBatteryWarned = false;
                    mNotificationInfo.Update_notification_status(mNotificationInfo.PHONE_LOW_BATTERY, false);
                }
            }
        }
    };

    /**
     * Reads the state extra of the SERVICE_STATE broadcast: out of service, emergency only and
     * power off mark the network disconnected and save both clocks on the change, and any other
     * value marks it connected. A missing extras bundle throws a NullPointerException that is
     * caught.
     */
    private BroadcastReceiver mNetworkInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int state = intent.getExtras().getInt("state");

                switch(state) {
                    case ServiceState.STATE_IN_SERVICE:
                        if(netInfo.connected == false)
                        {
                            netInfo.connected = true;
                           if(D)
                                Log.d(TAG, "Network is OK");

                        }
                        break;
                    case ServiceState.STATE_OUT_OF_SERVICE:
                        if(netInfo.connected == true)
                        {
                            netInfo.connected = false;
                            netInfo.systemDisconnectTime = SystemClock.elapsedRealtime();
                            netInfo.disConnectTime = System.currentTimeMillis();
                        }
                        if(D)
                            Log.d(TAG, "Network is out of service");
                        break;
                    case ServiceState.STATE_EMERGENCY_ONLY:
                        if(netInfo.connected == true)
                        {
                            netInfo.connected = false;
                            netInfo.systemDisconnectTime = SystemClock.elapsedRealtime();
                            netInfo.disConnectTime = System.currentTimeMillis();
                        }
                        if(D)
                            Log.d(TAG, "Network access is emergency only");
                        break;
                    case ServiceState.STATE_POWER_OFF:
                        if(netInfo.connected == true)
                        {
                            netInfo.connected = false;
                            netInfo.systemDisconnectTime = SystemClock.elapsedRealtime();
                            netInfo.disConnectTime = System.currentTimeMillis();
                        }
                        if(D)
                            Log.d(TAG, "Network modem is powered off");
                        break;
                    default:
                        if(netInfo.connected == false)
                        {
                            netInfo.connected = true;
                            if(D)
                                Log.d(TAG, "Network is OK");
                        }
                        break;
                }
            } catch(NullPointerException e) {
            }
        }
    };


    TelephonyManager TelSig = null;
    /**
     * Registered in initialiseSig and stopped in onDestroy.
     */
    SigLevelListener SigListener = new SigLevelListener();

    /**
     * Called when the service is created
     */
    @Override
    public void onCreate() {
        // Registers receivers and starts ticks only when the preference enables the service;
        // otherwise stopSelf runs and serviceStartedOk stays false, so onDestroy skips the
        // teardown.
        if(D)
            Log.v(TAG, "OnCreate()");
        boolean service_shall_run = PreferencesSingleton.retrieve_service_enabled_state(getBaseContext());
        mContext = getBaseContext();
        if(service_shall_run == true)
        {
            mEventLog = new EventLogging(mContext);
            // The service start is logged on every enabled create.
            mEventLog.logServiceStart();
            // use the regular tick time
            Timeout.initialise_timer(TIMER_TICK_PERIOD);

            //Initialise timer vars
            lastRxTime = LAST_RXTIME_INIT_VALUE;
            if(D)
                Log.d(TAG, "Setting boot complete functionality");
            boot_complete_receiver.start_alarm_manager(mContext, service_shall_run);
            // The wake lock must exist before the first tick, since the tick handler acquires it.
            wl = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OurWakeLock");
            serviceStartedOk = true;
            mNotificationInfo = new NotificationInfo(mContext);
            // Foreground status keeps the service running with its notification.
            mNotificationInfo.StartInForeground();
            if (D)
                Log.d(TAG, "Service Set in foreground");
            mBluetoothControl = new BluetoothControlExt(mContext, TAG);
            mBluetoothControl.startListeningBluetoothEvents();
            // Registered before the ticks start so the first broadcast has a receiver.
            registerReceiver(mTimerTicker, myFilter);
            // This acquire pairs with the release in the first timer's onFinish.
            if (android.os.Build.VERSION.SDK_INT >= 19)
                wl.acquire(); /* released when the first tick timer finishes */
            startTimerTicks();

            registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            registerReceiver(mNetworkInfoReceiver, new IntentFilter("android.intent.action.SERVICE_STATE"));

            registerReceiver(msgFromUI, new IntentFilter(getString(R.string.app_ui_message)));
            register_screen_state_receiver();
            initialiseSig();
        }
        else
            stopSelf();
    }

    /**
     * Called when the service is started
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID)
    {
        if(D)
            Log.v(TAG, "onStartCommand()");
        // START_STICKY has the system restart the service after it is killed.
        return START_STICKY;
    }

    /**
     * Called when the service is killed
     */
    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy()");

        if(mBTLog != null)
            mBTLog.stop();

        if(mdevTool != null)
            mdevTool.close_writer();

        // Runs start_alarm_manager again while the service is still enabled.
        boolean service_shall_run = PreferencesSingleton.retrieve_service_enabled_state(getBaseContext());

        if(service_shall_run == true)
            boot_complete_receiver.start_alarm_manager(mContext, service_shall_run);

        // Teardown only when onCreate did the setup, and the flag is cleared first so the
        // repeat-sound thread exits.
        if(serviceStartedOk)
        {
            serviceStartedOk = false;
            stopTimerTicks();

		    if(mNotificationInfo != null)
                mNotificationInfo.close();

            // A fresh status is broadcast so the UI shows the sensor as not connected.
            mSensorStatus = new SensorStatusInfo();
            send_status_update();
            mBluetoothControl.stop_connection();
            mBluetoothControl.stopListeningBluetoothEvents();
            mBluetoothControl = null;
            mEventLog.logServiceStop();
            mEventLog = null;
            if(mEpiLocation != null)
                mEpiLocation.stop_location_update();
            if(TelSig != null)
                TelSig.listen(SigListener, PhoneStateListener.LISTEN_NONE);

            unregister_screen_state_receiver();

            mContext.unregisterReceiver(mBatInfoReceiver);

            mContext.unregisterReceiver(mNetworkInfoReceiver);

            mContext.unregisterReceiver(msgFromUI);
        }
        if(D)
            Log.v(TAG, "onDestroy()");
    }

    /***
     * Unused method
     */
    @Override
    public IBinder onBind(Intent intent) {

        // No binding is offered; clients use broadcasts instead.
        return null;
    }


    /**
     * Listens for signal strength changes for the rest of the service's life.
     */
    private void initialiseSig()
    {
        TelSig = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        TelSig.listen(SigListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }


    /**
     * Each change stores the strength and the uptime of the update; testLowGSMSig polls
     * neighbouring cells only when this is stale.
     */
    private class SigLevelListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            netInfo.signalStrength = signalStrength.getGsmSignalStrength();
            netInfo.lastSignalUpdate = SystemClock.elapsedRealtime();
            if(D)
                Log.d(TAG, "SignalStrength: " + Integer.toString(netInfo.signalStrength));
        }
    }


    /**
     * Network state shared by the receivers and housekeeping: the system* fields hold uptime for
     * intervals, the log fields and disConnectTime hold wall-clock time for log entries.
     */
    private class gsmNetInfo
    {
        public long    lastSignalUpdate = 0;
        public long	    systemDisconnectTime = 0;
        public long	    disConnectTime = 0;
        /**
         * Starts as connected, so a disconnect needs a SIM or service-state change.
         */
        public boolean 		 connected = true;
        public boolean 		 disconnectNotified = false;
        public int	 		 signalStrength = 0;
        public long     logBadConnectTimeStart = 0;
        public long      lastBadConnectTime = -MILLIS_IN_HOUR;
        public long      systemBadConnectTime = 0;
        public boolean		badConnNotified = false;
        public NETWORK_TYPE_TEST_STATE networkTestState = NETWORK_TYPE_TEST_STATE.NETWORK_TYPE_NOT_DETERMINED;
        public long logNetUnknownTime = 0;
        public long systemNetUnknownTime = 0;
    }

    private enum NETWORK_TYPE_TEST_STATE{
        NETWORK_TYPE_NOT_DETERMINED,
        NETWORK_TYPE_KNOWN,
        NETWORK_TYPE_LOST,
    }


    /**
     * Support object to store the time of alarm
     */
    private class AlarmInfo{
        /**
         * startTime of 0 means no alarm event is waiting to be logged; started means the call
         * state machine is running.
         */
        public Calendar startTime;
        public Calendar endTime;
        public boolean  cancelled;
        public boolean  started;


        public AlarmInfo()
        {
            startTime = Calendar.getInstance();
            startTime.setTimeInMillis(0);
            endTime = Calendar.getInstance();
            endTime.setTimeInMillis(0);
            cancelled = false;
            started = false;
        }

    }

    /**
     * Class to handle notifications sent to user and alarm sound and vibrator
     */
    public class NotificationInfo{
        /**
         * State codes for Update_notification_status; each matches one flag in update_state.
         */
        public static final int SENS_LOW_BATTERY = 1;
        public static final int SENS_CHARGING = 2;
        public static final int SENS_ALARM = 3;
        public static final int SENS_CONNECTED = 4;
        public static final int SIM_ERROR = 5;
        public static final int GPS_ERROR = 6;
        public static final int SENS_MINOR_ERROR = 7;
        public static final int SENS_MAJOR_ERROR = 8;
        public static final int PHONE_LOW_BATTERY = 9;
        public static final int ALARM_NR_NOT_SET = 10;
        public static final int SENS_PHON_MISMATCH = 11;
        public static final int BATT_SAVER_DETECTED = 12;
        /**
         * The same id is used for startForeground and later updates, so each update replaces the
         * foreground notification.
         */
        private final static int DCT_ONGOING_NOTIFICATION = 5037;
        /**
         * The pattern alternates off and on times from an initial 0 ms off; with repeat index 2 it
         * loops 500 ms off and 500 ms on until cancel.
         */
        private final long[] ALARM_VIBRATE_PATTERN = {0,500,500,500,500,500,500};
        private MediaPlayer     mMediaPlayer = null;
        /**
         * Short beeps play on the alarm stream at full volume.
         */
        ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        private Context         mContext;
        private NotificationManager mNotificationManager;
        private Vibrator            mVibrator;
        /**
         * Until a sensor-related state arrives, other changes only store their flag and do not
         * redraw.
         */
        private boolean             mFirstUpdate = true;
        private boolean             mLowBattery = false;
        private boolean             mSensCharging = false;
        private boolean             mAlarm = false;
        private boolean             mSensConnected = false;
        private boolean             mSimError = false;
        private boolean             mGPSError = false;
        private boolean             mMinorSensorError = false;
        private boolean             mMajorSensorError = false;
        private boolean             mPhoneLowBattery = false;
        private boolean             mAlarmNrNotSet = false;
        private boolean             mBattsavernotified = false;
        /**
         * Shared with the repeated-beep thread, so they are volatile.
         */
        private volatile boolean	mRepeating_sound = false;
        private volatile boolean	mRepeat_sound_running = false;

        /**
         * Set by a charging change and cleared after each redraw, so the OK state reached by that
         * change is not beeped.
         */
        private boolean             mute_charge_sound = false;
        /**
         * Whether the last redraw showed the alarm; while it did and the alarm flag holds, redraws
         * are skipped.
         */
        private boolean             mAlarmIsShown = false;

        public NotificationInfo(Context context)
        {
            mContext = context;
            mNotificationManager = (NotificationManager)mContext.
                    getSystemService(Context.NOTIFICATION_SERVICE);
            mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);

            if(mMediaPlayer == null)
                mMediaPlayer = new MediaPlayer();
        }

        /**
         * Stops sound and vibration, frees the players and removes the notification.
         */
        public void close()
        {
            stop_any_sound();
            temporary_disable_vibrator_functionality();
            tg.release();
            if(mMediaPlayer != null)
            {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            mNotificationManager.cancel(DCT_ONGOING_NOTIFICATION);
        }

        /**
         * Shows the initial yellow starting notification in the foreground and stores status
         * colour code 1; the accent colour is set only on API 21 and later.
         */
        public void StartInForeground()
        {
            Notification.Builder notBuilder;
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                notBuilder = new Notification.Builder(mContext)
                        .setContentTitle(getText(R.string.service_notification_title))
                        .setContentText(getText(R.string.Noti_start_sensor))
                        .setSmallIcon(R.drawable.noti_yellow)
                        .setWhen(System.currentTimeMillis())
                        .setColor(Color.parseColor("#FDFD01"))
                        .setOngoing(true)
                        ;
            }
            else
                notBuilder = new Notification.Builder(mContext)
                        .setContentTitle(getText(R.string.service_notification_title))
                        .setContentText(getText(R.string.Noti_start_sensor))
                        .setSmallIcon(R.drawable.noti_yellow)
                        .setWhen(System.currentTimeMillis())
                        .setOngoing(true)
                        ;
            PreferencesSingleton.store_status_color(1, mContext);
            // start intent
            Intent intentNotification = new Intent(mContext, EpiCareFreeActivity.class);
            intentNotification.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentNotification.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intentNotification
                    , 0
            );
            notBuilder.setContentIntent(pendingIntent);
            startForeground(DCT_ONGOING_NOTIFICATION, notBuilder.build());
        }

        /**
         * Stores one state change and returns whether to redraw; only the first matching branch
         * runs. Low battery, charging and alarm also mark the sensor connected, and SIM, GPS and
         * sensor error changes only redraw while it is connected.
         */
        private Boolean update_state(int state, boolean status)
        {
            Boolean new_info = false;
            if(state == SENS_LOW_BATTERY && mLowBattery != status)
            {
                // We do not want an error to be showed, before we know if the sensor is connected
                // A connected sensor is required to have a low battery
                mSensConnected = true;

                mLowBattery = status;
                new_info = true;
            }
            else if(state == PHONE_LOW_BATTERY && mPhoneLowBattery != status)
            {
                mPhoneLowBattery = status;
                new_info = true;
            }
            else if(state == ALARM_NR_NOT_SET && mAlarmNrNotSet != status)
            {
                // The alarm-number flag is only stored when both data storage flags are false.
                if(DATA_STOR_COMM == false && DATA_STOR_VAL == false)
                {
                    mAlarmNrNotSet = status;
                    if(mSensConnected)
                        new_info = true;
                }
            }
            else if(state == SENS_CHARGING && mSensCharging != status)
            {
                mute_charge_sound = true;
                mSensConnected = true;
                mSensCharging = status;
                new_info = true;
            }
            else if(state == SENS_ALARM && mAlarm != status)
            {
                mSensConnected = true;
                mAlarm = status;
                new_info = true;
            }
            else if(state == SENS_CONNECTED && mSensConnected != status)
            {
                mSensConnected = status;
                new_info = true;
            }
            else if(state == BATT_SAVER_DETECTED && mBattsavernotified != status)
            {
                mBattsavernotified = status;
                new_info = true;
            }
            else if(state == SIM_ERROR && mSimError != status)
            {
                mSimError = status;
                new_info = mSensConnected;
            }
            else if(state == GPS_ERROR && mGPSError != status)
            {
                mGPSError = status;
                new_info = mSensConnected;
            }
            else if(state == SENS_MINOR_ERROR && mMinorSensorError != status)
            {
                mMinorSensorError = status;
                new_info = mSensConnected;
            }
            else if(state == SENS_MAJOR_ERROR && mMajorSensorError != status)
            {
                mMajorSensorError = status;
                new_info = mSensConnected;
            }

            // During the first update only a sensor-related state redraws; the rest return false.
            if(mFirstUpdate)
            {
                // Only a sensor related state ends the first update
                switch(state)
                {
                    case SENS_LOW_BATTERY:
                    case SENS_CHARGING:
                    case SENS_ALARM:
                        mFirstUpdate = false;
                        mSensConnected = true;
                        new_info = true;
                        break;
                    case SENS_CONNECTED:
                        mFirstUpdate = false;
                        mSensConnected = status;
                        new_info = true;
                        break;
                    default:
                        new_info = false;
                        break;
                }

            }
            return new_info;
        }

        /**
         * Plays one short tone, only in normal ringer mode.
         */
        private void play_notification_sound()
        {
            stop_any_sound();
            if(mMediaPlayer == null)
                mMediaPlayer = new MediaPlayer();

            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (alert == null) {
                // alert is null, using backup
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }

            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                try {
                    tg.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE);
                } catch (Exception e) {
                    if (D)
                        Log.v(TAG, " IOException : Could not start sound" + e);
                }
            }
        }

        /**
         * Loops an alarm sound on the alarm stream until stop_any_sound, falling back from the
         * alarm to the ringtone to the notification sound; only in normal ringer mode, and
         * failures are only logged.
         */
        public void play_alarm_sound()
        {
            stop_any_sound();
            if(mMediaPlayer == null)
                mMediaPlayer = new MediaPlayer();

            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                try {
                    Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    if (alert == null) {
                        // alert is null, using backup
                        alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                        if (alert == null) {
                            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        }
                    }
                    if (alert != null) {
                        try {
                            mMediaPlayer.setDataSource(mContext, alert);
                            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                            mMediaPlayer.setLooping(true);
                            mMediaPlayer.prepare();
                            mMediaPlayer.start();
                        } catch (Exception e) {
                            if (D)
                                Log.v(TAG, " IOException : Could not start sound" + e.toString());
                        }
                    }
                } catch (Exception e) {
                    if (D)
                        Log.v(TAG, " IOException : Could not start sound" + e.toString());
                }
            }
        }

        /**
         * Starts one thread that beeps about every 30 s while mRepeating_sound and
         * serviceStartedOk hold; mRepeat_sound_running stops a second thread from starting.
         */
        private void play_repeated_notification_sound()
        {
            mRepeating_sound = true;
            if(mRepeat_sound_running == false)
            {
                mRepeat_sound_running = true;
                Thread repeaterSound = new Thread(new Runnable() {
                    public void run() {
                        AudioManager audioManager = null;
                        long lastBeepTime = 0;
                        long sleepTime;
                        int loops = 0;
                        while (mRepeating_sound == true && serviceStartedOk == true) {
                            if(audioManager == null)
                                audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                            if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                                tg.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE);
                                lastBeepTime = SystemClock.elapsedRealtime();
                                loops = 0;
                            }
                            else
                            {
                                // Outside normal ringer mode it waits 5 s and checks again.
                                try {
                                    Thread.sleep(5 * 1000);
                                } catch (InterruptedException e) {
                                    if(D)
                                        e.printStackTrace();
                                }
                            }
                            // wait about 30 seconds before the next beep
                            // 1 second margin for timings
                            while(lastBeepTime + 30 * 1000 > SystemClock.elapsedRealtime() && mRepeating_sound == true){
                                // Sleeps in steps of at most 5 s so a stop is seen within 5 s, and
                                // leaves when 1 s or less remains; right after a beep it sleeps 5
                                // s six times and then beeps again.
                                sleepTime = lastBeepTime + 30 * 1000 - SystemClock.elapsedRealtime();
                                if(sleepTime > 5 * 1000)
                                    sleepTime = 5 * 1000;
                                if(sleepTime <= 1 * 1000)
                                    break; // Let the the sound be played
                                loops += 1;
                                try {
                                    Thread.sleep(sleepTime);
                                } catch (InterruptedException e) {
                                    if(D)
                                        Log.d(TAG, e.toString());
                                }
                                // limit the number of sleeps between beeps
                                if(loops >= 6)
                                    break;
                            }
                        }
                        mRepeat_sound_running = false;
                    }
                });
                repeaterSound.start();
            }

        }

        /**
         * Stops the beep thread through its flag and, if playing, stops and resets the media
         * player.
         */
        public void stop_any_sound()
        {
            mRepeating_sound = false;
            if(mMediaPlayer != null)
            {
                try{
                    if(mMediaPlayer.isPlaying())
                    {
                        mMediaPlayer.stop();
                        mMediaPlayer.reset();
                    }
                }catch(Exception e)
                {
                    if(D)
                        Log.d(TAG, "we could have crashed here " + e.toString());
                }

            }
        }

        public void temporary_disable_vibrator_functionality()
        {
            mVibrator.cancel();
        }

        /**
         * Vibrates unless the ringer is silent, repeating from pattern index 2.
         */
        public void start_vibrator()
        {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if(audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                mVibrator.vibrate(ALARM_VIBRATE_PATTERN, 2);
            }
        }


        /**
         * Picks one notification by priority: missing sensor, alarm, major error, SIM, alarm
         * number, battery saver, minor error, GPS, charging, sensor low battery, phone low
         * battery, then OK. The red error states start the repeated beep, the yellow and green
         * states beep once, and the alarm state adds no sound here.
         */
        public void Update_notification_status(int state, Boolean status)
        {
            int icon;
            int color;
            CharSequence txt;
            if(update_state(state,status))
            {
                if(D)
                    Log.d(TAG, "Updating notification status " + Integer.toString(state) + " " +
                            Boolean.toString(status));

                // Sensor is not connected, show red error
                if(mSensConnected == false)
                {
                    icon = R.drawable.noti_red_error;
                    color = Color.parseColor("#D90001");
                    txt = getText(R.string.Noti_missing_sensor);
                    if(mRepeating_sound == false)
                        play_repeated_notification_sound();
                }
                // Have an alarm
                else if(mAlarm)
                {
                    icon = R.drawable.noti_red_alarm;
                    color = Color.parseColor("#D90001");
                    txt = getText(R.string.Noti_alarm);
                }
                // have a major error with sensor
                else if(mMajorSensorError)
                {
                    if(D)
                        Log.d(TAG, "Updating notification to show error");
                    if(mRepeating_sound == false)
                        play_repeated_notification_sound();
                    icon = R.drawable.noti_red_error;
                    color = Color.parseColor("#D90001");
                    txt = getText(R.string.Noti_sens_err);
                }
                // The sim might not be defect
                else if(mSimError)
                {
                    icon = R.drawable.noti_red_error;
                    color = Color.parseColor("#D90001");
                    txt = getText(R.string.Noti_sim_problem);
                    if(mRepeating_sound == false)
                        play_repeated_notification_sound();
                }
                // The alarm nr might not be set
                else if(mAlarmNrNotSet)
                {
                    icon = R.drawable.noti_red_error;
                    color = Color.parseColor("#D90001");
                    txt = getText(R.string.Noti_nr_problem);
                    if(mRepeating_sound == false)
                        play_repeated_notification_sound();
                }
                else if(mBattsavernotified)
                {
                    icon = R.drawable.noti_red_error;
                    color = Color.parseColor("#D90001");
                    txt = getText(R.string.noti_batt_saver_prob);
                    if(mRepeating_sound == false)
                        play_repeated_notification_sound();
                }
                // have a minor error show notification
                else if(mMinorSensorError)
                {
                    play_notification_sound();
                    icon = R.drawable.noti_yellow;
                    color = Color.parseColor("#FDFD01");
                    txt = getText(R.string.Noti_sens_err);
                }
                // The gps not being enabled might be a problem
                else if(mGPSError)
                {
                    icon = R.drawable.noti_yellow;
                    color = Color.parseColor("#FDFD01");
                    txt = getText(R.string.Noti_gps_problem);
                    play_notification_sound();
                }
                else if(mSensCharging)
                {
                    icon = R.drawable.noti_green;
                    color = Color.parseColor("#72B901");
                    txt = getText(R.string.Noti_charging);
                    play_notification_sound();
                }
                else if(mLowBattery)
                {
                    icon = R.drawable.noti_yellow;
                    color = Color.parseColor("#FDFD01");
                    txt = getText(R.string.Noti_low_batt);
                    play_notification_sound();
                }
                else if(mPhoneLowBattery)
                {
                    icon = R.drawable.noti_yellow;
                    color = Color.parseColor("#FDFD01");
                    txt = getText(R.string.Noti_phon_low_batt);
                    play_notification_sound();
                }
                else{
                    Log.d(TAG, "Updating notification to show a OK");
                    // Reaching OK stops the repeated beep or alarm sound; otherwise it beeps
                    // unless the change came from charging.
                    if(mRepeating_sound || activeAlarm.started)
                        stop_any_sound();
                    else if(mute_charge_sound == false)
                        play_notification_sound();
                    // be OK and set status
                    icon = R.drawable.noti_green;
                    color = Color.parseColor("#72B901");
                    txt = getText(R.string.Noti_normal);
                }

                // Keeps the alarm notification in place while the alarm flag stays set.
                if(mAlarmIsShown && mAlarm)
                {
                    if(D)
                        Log.d(TAG, "Not updating notification due to active alarm being shown.");
                }
                else {

                    Intent intentToNotifyUI = new Intent(BACKGROUND_BCAST_NOTIFY);

                    // Colour codes: 1 green, 2 yellow, 3 red error, 4 red alarm; stored in
                    // preferences and broadcast to the UI.
                    int col = 1;
                    switch (icon) {
                        case R.drawable.noti_yellow:
                            col = 2;
                            break;
                        case R.drawable.noti_green:
                            col = 1;
                            break;
                        case R.drawable.noti_red_error:
                            col = 3;
                            break;
                        case R.drawable.noti_red_alarm:
                            col = 4;
                            break;
                    }

                    PreferencesSingleton.store_status_color(col, mContext);

                    intentToNotifyUI.putExtra(BACKGROUND_BCAST_NOTIFY_COLOR, col);
                    if (mLocalBroadcastManager == null && mContext != null)
                        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
                    if (mLocalBroadcastManager != null)
                        mLocalBroadcastManager.sendBroadcast(intentToNotifyUI);


                    Intent intentNotification = new Intent(mContext, EpiCareFreeActivity.class);
                    intentNotification.setFlags(2);
                    PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intentNotification
                            , 0
                    );

                    Notification.Builder notBuilder;
                    if (android.os.Build.VERSION.SDK_INT >= 21) {
                        notBuilder = new Notification.Builder(mContext)
                                .setContentTitle(getString(R.string.service_notification_title))
                                .setContentText(getText(R.string.service_notification_text))
                                .setContentInfo(txt)
                                .setSmallIcon(icon)
                                .setWhen(System.currentTimeMillis())
                                .setContentIntent(pendingIntent)
                                .setColor(color)
                                .setOngoing(true)
                        ;
                    } else {
                        notBuilder = new Notification.Builder(mContext)
                                .setContentTitle(getString(R.string.service_notification_title))
                                .setContentText(getText(R.string.service_notification_text))
                                .setContentInfo(txt)
                                .setSmallIcon(icon)
                                .setWhen(System.currentTimeMillis())
                                .setContentIntent(pendingIntent)
                                .setOngoing(true)
                        ;
                    }
                    // Redraws the foreground notification under the same id.
                    mNotificationManager.notify(DCT_ONGOING_NOTIFICATION, notBuilder.build());
                }
                // Remembered for the next call, and the charge mute lasts one redraw.
                mAlarmIsShown = mAlarm;
                mute_charge_sound = false;
            }
        }
    }

    /**
     * Waits 1 s off the main thread, then switches to the speakerphone only if call_answered is
     * true.
     */
    private class waitBeforeSpeakerPhone extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected Void doInBackground(Void... args) {
            try {
                Thread.sleep(1000);
            }
            catch(Exception e)
            {
            }

            Log.v(TAG, "After Sleep");

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if(call_answered)
            {
                PhoneFunctions pf = new PhoneFunctions();
                pf.set_on_speakerphone(mContext);
                if(D)
                    Log.d(TAG, "Set on speakerphone");
            }
            else
            {
                if(D)
                    Log.d(TAG, "did not answer call call_answered was false");
            }
        }
    }

    /**
     * UNKNOWN goes to NORMAL silently; UNKNOWN or NORMAL going to ALARM starts an alarm; ALARM
     * going to NORMAL only clears the alarm flag. Repeated ALARM readings do nothing, so
     * init_alarm runs once per rise.
     */
    public class AlarmSignaling
    {
        public ALARM_STATE alarm_state = ALARM_STATE.UNKNOWN;

        void reset_statemachine()
        {
            alarm_state = ALARM_STATE.UNKNOWN;
        }

        void stateMachine(ALARM_STATE requested_state)
        {
            switch(alarm_state)
            {
                case UNKNOWN:
                    if(requested_state == ALARM_STATE.NORMAL)
                        alarm_state = requested_state;

                    if(requested_state == ALARM_STATE.ALARM)
                    {
                        mSensorStatus.mIsAlarm = true;
                        init_alarm();
                        alarm_state = requested_state;
                        mNotificationInfo.Update_notification_status(mNotificationInfo.SENS_ALARM, true);
                    }
                    break;
                case NORMAL: // state = ALARM :Right time to enter an alarm state
                    if(requested_state == ALARM_STATE.ALARM)
                    {
                        mSensorStatus.mIsAlarm = true;
                        init_alarm();
                        alarm_state = requested_state;
                        mNotificationInfo.Update_notification_status(mNotificationInfo.SENS_ALARM, true);
                    }
                    break;
                case ALARM:
                    if(requested_state == ALARM_STATE.NORMAL)
                    {
                        mSensorStatus.mIsAlarm = false;
                        alarm_state = requested_state;
                    }
                    break;
                default:
                    alarm_state = ALARM_STATE.UNKNOWN;
                    break;
            }
        }
    }

    /**
     * Adds service reactions to the connection hooks of BluetoothControl.
     */
    private class BluetoothControlExt extends BluetoothControl
    {

        public BluetoothControlExt(Context context, String aExtraInfo)
        {
            super(context, aExtraInfo);
        }

        @Override
        public void disconnect_occured()
        {
            super.disconnect_occured();
            // Without data storage, frame sync is dropped on disconnect, so decoding drops bytes
            // until a valid activity packet.
            if(DATA_STOR_COMM == true)
            {
                if(mBTLog != null)
                    mBTLog.update_conn_log(false);
            }
            else
                mSensorStatus.mAlarmLevelKnown = false;

            if(D)
            {
                Date now = new Date();
                // Toasts appear only with D set and between 07:00 and 20:59 local time.
                if(now.getHours() > 6 && now.getHours() < 21)
                    // Show a message that the sensor was disconnected
                    Toast.makeText(mContext, "Disconnected from sensor", Toast.LENGTH_LONG).show();
            }
            if(DATA_STOR_DISC)
            {
                if(disclog == null)
                    disclog = new DeveloperTools();
                disclog.log_to_sd("Disconnect", true);
            }
            // The stored sensor version is set to 0 until a version message arrives again.
            PreferencesSingleton.store_sensor_version(0, mContext);
        }

        @Override
        public void connect_succes()
        {
            super.connect_succes();
            if(DATA_STOR_COMM == true)
            {
                // Created on the first connect when communication logging is on.
                if(mBTLog == null )
                    mBTLog = new BluetoothLog(mBluetoothControl);
                if(mBTLog != null)
                    mBTLog.update_conn_log(true);
            }

            if(D)
            {
                Date now = new Date();
                if(now.getHours() > 6 && now.getHours() < 21)
                    // Show a message that the sensor was connected
                    Toast.makeText(mContext, "Sensor connected", Toast.LENGTH_LONG).show();
            }
            if(DATA_STOR_DISC)
            {
                if(disclog == null)
                    disclog = new DeveloperTools();
                disclog.log_to_sd("Connect", true);
            }

        }
    }

}
