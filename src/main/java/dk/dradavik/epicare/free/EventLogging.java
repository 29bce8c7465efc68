/*
 * Writes app events (service, sensor, alarm, GSM and battery events) as rows through
 * LogDBFrontend, each stamped with the Bluetooth address from PreferencesSingleton and a time
 * formatted by Time.format2445. Most events become one finished row via create_log_entry. Events
 * with a duration (GSM disconnect, low GSM signal, sensor charging) keep the row number returned
 * on insert in a field. The matching end call then stamps that row's end time through
 * edit_log_end_time and resets the field to -1. A start call must come before its end call; an end
 * call with no open row does nothing.
 */
package dk.dradavik.epicare.free;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

public class EventLogging {

	private static final String TAG = "Event Logging";
	private static final Boolean D = true;

	/**
	 * Used for string resources, for every LogDBFrontend created here and for reading the
	 * Bluetooth address.
	 */
	private Context mContext;

	/**
	 * Row number returned by the latest create_log_entry insert, or -1 when that insert failed;
	 * logStartSensorCharge reads it right after calling create_log_entry.
	 */
	private Long mLast_create_log_no;
	/**
	 * Row numbers of the open duration entries; -1 means none is open.
	 */
	private long mLast_disconnect_log_no;
	private long mLast_batt_log_no;
	/**
	 * Not set in the constructor, so it starts at 0, which the > 0 test in logGsmLowSignalEnd also
	 * treats as no open entry.
	 */
	private long mLast_bad_sig_log_no;

	public EventLogging(Context context) {
		mContext = context;

		mLast_create_log_no = (long) -1;
		mLast_disconnect_log_no = -1;
		mLast_batt_log_no = -1;
	}

	public void logServiceStart() {
		create_log_entry(mContext.getString(R.string.log_service_start), null);
	}

	public void logServiceStop() {
		create_log_entry(mContext.getString(R.string.log_service_stop), null);
	}

	public void logSensorDisconnected() {
		create_log_entry(mContext.getString(R.string.log_sensor_disconnected),
				null);
	}

	public void logSensorConnect() {
		create_log_entry(mContext.getString(R.string.log_sensor_connected),
				null);
	}

	public void logAlarmCancelled() {
		create_log_entry(mContext.getString(R.string.log_alarm_cancel), null);
	}

	public void logAlarmAcknowledged(String phone_number) {
		create_log_entry(mContext.getString(R.string.log_alarm_acknowledged),
				phone_number);
	}

	public void logAlarmIgnored(String phone_number) {
		create_log_entry(mContext.getString(R.string.background_alarm_no_ans),
				phone_number);
	}

	public void logDevString(String event) {
		create_log_entry(event, null);
	}

	/**
	 * Maps a bit position of the sensor error word to its text. Position 7 has no case, so it
	 * falls to the default and yields the hex mask instead: 1 << 7 = 128 gives "80".
	 */
	private String retreive_error_text(int errorPosition) {
		String error_text;

		switch (errorPosition) {
		case 0:
			error_text = mContext.getString(R.string.SENSOR_PROTOCOL_VAR_ERROR);
			break;
		case 1:
			error_text = mContext.getString(R.string.SENSOR_SIGN_STATE_ERROR);
			break;
		case 2:
			error_text = mContext.getString(R.string.SENSOR_TIMER_VAR_ERROR);
			break;
		case 3:
			error_text = mContext.getString(R.string.SENSOR_WDT_RESET_ERROR);
			break;
		case 4:
			error_text = mContext.getString(R.string.SENSOR_CALIBRATION_ERROR);
			break;
		case 5:
			error_text = mContext.getString(R.string.SENSOR_ACT_PACK_SEND_ERROR);
			break;
		case 6:
			error_text = mContext
					.getString(R.string.SENSOR_UART_BUFF_OVERFLOW_ERROR);
			break;
		case 8:
			error_text = mContext.getString(R.string.SENSOR_ADXL_OVERFLOW_ERROR);
			break;
		case 9:
			error_text = mContext
					.getString(R.string.SENSOR_ACC_SAMPLE_MISSED_ERROR);
			break;
		case 10:
			error_text = mContext.getString(R.string.SENSOR_ACCELL_SELFTEST_ERROR);
			break;
		case 11:
			error_text = mContext.getString(R.string.SENSOR_FULL_SAMPLE_PACK_ERROR);
			break;
		case 12:
			error_text = mContext.getString(R.string.SENSOR_BATT_VOL_PACK_ERROR);
			break;
		case 13:
			error_text = mContext.getString(R.string.SENSOR_UART_VAR_ERROR);
			break;
		case 14:
			error_text = mContext.getString(R.string.SENSOR_HCM_VAR_ERROR);
			break;
		case 15:
			error_text = mContext.getString(R.string.SENSOR_IO_COMMS_VAR_ERROR);
			break;
		case 16:
			error_text = mContext
					.getString(R.string.SENSOR_BLUETOOTH_PARAM_ERROR);
			break;
		case 17:
			error_text = mContext.getString(R.string.SENSOR_TWI_ACC_DEV_ID_ERROR);
			break;
		case 18:
			error_text = mContext.getString(R.string.SENSOR_TEST_ERROR);
			break;
		case 19:
			error_text = mContext.getString(R.string.SENSOR_SET_SAMPLING_ERROR);
			break;
		case 20:
			error_text = mContext.getString(R.string.SENSOR_EEPROM_SAMPLE_ERROR);
			break;
		case 21:
			error_text = mContext.getString(R.string.SENSOR_DATA_ERROR);
			break;
		case 22:
			error_text = mContext.getString(R.string.SENSOR_RECOVERABLE_DATA_ERROR);
			break;
		case 23:
			error_text = mContext.getString(R.string.SENSOR_INTERRUPT_ERROR);
			break;
		case 24:
			error_text = mContext.getString(R.string.SENSOR_EEPROM_ERROR);
			break;
		case 25:
			error_text = mContext.getString(R.string.SENSOR_ADC_ERROR);
			break;
		case 26:
			error_text = mContext.getString(R.string.SENSOR_HCM_COMMAND_ERROR);
			break;
		case 27:
			error_text = mContext.getString(R.string.SENSOR_HCM_CONF_ERROR);
			break;
		case 28:
			error_text = mContext.getString(R.string.SENSOR_AXIS_SEL_ERROR);
			break;
		case 29:
			error_text = mContext.getString(R.string.SENSOR_ACC_TWI_BUSY_ERROR);
			break;
		case 30:
			error_text = mContext.getString(R.string.SENSOR_TWI_COMM_ERROR);
			break;
		case 31:
			error_text = mContext.getString(R.string.SENSOR_MCU_CLOCK_ERROR);
			break;
		default:
			error_text = Integer.toHexString(1 << errorPosition);
			break;
		}

		return error_text;
	}

	/**
	 * Writes one entry per set bit, using the same generic text and the specific error as
	 * additional information. For example, error_code 0x05 has bits 0 and 2 set, so two entries
	 * are written: protocol-variable error and timer-variable error.
	 */
	public void logSensorError(int error_code) {
		for (int i = 0; i < 32; i++) {
			// Shifting and then masking also works for bit 31 of a negative code, because the sign
			// bits the arithmetic shift copies in are masked off.
			if (((error_code >> i) & 0x01) == 1) {
				create_log_entry(mContext.getString(R.string.log_sens_error),
						retreive_error_text(i));
				if (D)
					Log.d(TAG, "Logged an error message, i = "+Integer.toString(i));
			}
		}
	}

	private void log_batt_warnning(boolean phone) {
		if (phone) {
			create_log_entry(mContext.getString(R.string.log_low_batt),
					mContext.getString(R.string.log_phone));
		} else {
			create_log_entry(mContext.getString(R.string.log_low_batt),
					mContext.getString(R.string.log_sensor));
		}
	}

	public void log_phone_batt_warning() {
		log_batt_warnning(true);
	}

	public void log_sens_batt_warning() {
		log_batt_warnning(false);
	}

	/**
	 * disconnectTime is in milliseconds, and 0 means now. The row is inserted directly with a null
	 * end time, so mLast_create_log_no is left untouched. A second disconnect before a reconnect
	 * overwrites the stored number, so only the latest row gets closed.
	 */
	public void logGsmDisconnect(long disconnectTime) {
		Time now = new Time();
		if (disconnectTime != 0) {
			now.set(disconnectTime);
		} else {
			now.setToNow();
		}

		LogDBFrontend mDB = new LogDBFrontend(mContext);
		mLast_disconnect_log_no = mLast_create_log_no;

		mLast_disconnect_log_no = mDB.createEntry(
				PreferencesSingleton.retrieve_bluetooth_adr(mContext),
				mContext.getString(R.string.log_sim_problem), null,
				now.format2445(), null);
	}

	public void logGsmReconnect() {
		// The reset to -1 makes a repeated reconnect a no-op.
		if (mLast_disconnect_log_no > 0) {
			edit_log_end_time(mLast_disconnect_log_no, false);
			mLast_disconnect_log_no = -1;
		}
	}

	/**
	 * Same scheme as logGsmDisconnect: startTime 0 means now, and the open row number is kept for
	 * logGsmLowSignalEnd.
	 */
	public void logGsmLowSignalStart(long startTime) {
		Time now = new Time();
		if (startTime != 0) {
			now.set(startTime);
		} else {
			now.setToNow();
		}

		LogDBFrontend mDB = new LogDBFrontend(mContext);

		mLast_bad_sig_log_no = mDB.createEntry(
				PreferencesSingleton.retrieve_bluetooth_adr(mContext),
				mContext.getString(R.string.log_gsm_sig_problem), null,
				now.format2445(), null);

	}

	public void logGsmLowSignalEnd() {
		if (mLast_bad_sig_log_no > 0) {
			edit_log_end_time(mLast_bad_sig_log_no, false);
			mLast_bad_sig_log_no = -1;
		}
	}

	public void logBattSaverDetect() {
		// Passes a single space rather than null as additional information.
		create_log_entry(mContext.getString(R.string.log_batt_saver), " ");
	}

	/**
	 * Both times are known here, so the row is written complete with its end time and its number
	 * is not kept; cancelled selects the false-alarm text instead of the alarm text.
	 */
	public void log_complete_alarm_event(long startTime, long endTime,
			boolean cancelled) {
		LogDBFrontend mDB = new LogDBFrontend(mContext);

		Time start = new Time();
		start.set(startTime);
		Time end = new Time();
		end.set(endTime);

		if (!cancelled) {
			mDB.createEntry(
					PreferencesSingleton.retrieve_bluetooth_adr(mContext),
					mContext.getString(R.string.log_sensor_alarm), "",
					start.format2445(), end.format2445());
		} else {
			mDB.createEntry(
					PreferencesSingleton.retrieve_bluetooth_adr(mContext),
					mContext.getString(R.string.log_sensor_false_alarm), "",
					start.format2445(), end.format2445());
		}
	}

	public void logStartSensorCharge() {

		// The guard stops repeated charge-start calls from adding duplicate rows. If the insert
		// fails, mLast_create_log_no is -1, so the field stays -1 and the next call tries again.
		if (mLast_batt_log_no == -1) {
			create_log_entry(mContext.getString(R.string.log_sensor_charging),
					null);
			mLast_batt_log_no = mLast_create_log_no;
		}
	}

	public void logEndSensorCharge() {
		if (mLast_batt_log_no > 0) {
			edit_log_end_time(mLast_batt_log_no, false);
			mLast_batt_log_no = -1;
		}
	}

	/**
	 * Stamps the current time as the end time (the last editEntry argument) on row log_no. With
	 * alarmCancelled it also writes the false-alarm text as the third argument, but every caller
	 * in this class passes false. A null result counts as failure and is only logged.
	 */
	private void edit_log_end_time(Long log_no, boolean alarmCancelled) {
		if (log_no > 0) {
			Time now = new Time();
			now.setToNow();

			LogDBFrontend mDB = new LogDBFrontend(mContext);
			Long res;

			if (!alarmCancelled) {
				res = mDB.editEntry(log_no, null, null, null, null,
						now.format2445());
			} else {
				res = mDB
						.editEntry(
								log_no,
								null,
								mContext.getString(R.string.log_sensor_false_alarm),
								null, null, now.format2445());

			}
			if (res == null) {
				if (D) {
					Log.v(TAG, " LogEdit failed " );
				}
			} else {
				if (D) {
					Log.v(TAG, " LogEdit ok : " + now.format2445());
				}
			}

		}
	}

	public void logNumberChange(boolean primary_number, String new_number) {
		if (primary_number) {
			create_log_entry(mContext.getString(R.string.log_primary_changed),
					new_number);

		} else {
			create_log_entry(mContext.getString(R.string.log_backup_changed),
					new_number);
		}
	}

	public void logNewSensor(String address) {
		create_log_entry(mContext.getString(R.string.log_sensor_attached),
				address);
	}

	public void logPostponedRestart() {
		create_log_entry("Restart postponed", null);
	}

	/**
	 * Common path for single events: start time is now, end time is null, and the returned row
	 * number is kept, with -1 taken as a failed insert that is only logged.
	 */
	private void create_log_entry(String info, String additional_information) {
		Time now = new Time();
		now.setToNow();

		LogDBFrontend mDB = new LogDBFrontend(mContext);
		mLast_create_log_no = mDB.createEntry(
				PreferencesSingleton.retrieve_bluetooth_adr(mContext), info,
				additional_information, now.format2445(), null);

		if (mLast_create_log_no == -1) {
			if (D) {
				Log.v(TAG, " LogCreation failed " );
			}
		} else {
			if (D) {
				Log.v(TAG, " LogCreation ok : " + info);
			}
		}

	}

}
