/*
 * Saves and loads the app's settings through Android SharedPreferences, using static methods that
 * each open the preferences with the given Context and read or write one key. All keys except the
 * status color live in one private file. Location data is kept in numbered slots: the slot index
 * is appended to a key prefix, and the counting loops visit slots 0 to MAX_LOCATIONS - 1. A
 * derived gps_necessary flag is cached in the same file. Each setter that touches location data,
 * the per-slot numbers or the location SMS flag recomputes it after committing its own change, so
 * that later readers get a current value without scanning the slots. The class extends Application
 * but keeps no instance state.
 */
package dk.dradavik.epicare.free;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

//TODO combine similar functions so that all float -> double type conversion problems can be fixed.
//Class to access the shared preferences to store or get various user data.	
public class PreferencesSingleton extends Application
{
	/**
	 * Number of location slots that update_number_of_locations and determine_gps_necessary scan,
	 * giving indices 0 to 4.
	 */
	public static final int MAX_LOCATIONS = 5;
	public static final int CLOSE_APP_SIGNALED = 3455;

	//Variables for storing shared preferences:
	private static final String prefs_filename = "dk_dradavik_ECF_prefs_file";
	/**
	 * These constants are key names, not values. Renaming one leaves the data saved under the old
	 * key unreadable, so the matching getter falls back to its default.
	 */
	private static final String prefs_strings_sensor_address = "bluetooth_adress";
	private static final String prefs_strings_sens_ver = "sens_ver";
	private static final String prefs_strings_phone_no = "phone_no";
	private static final String prefs_strings_backup_no = "backup_no";
	private static final String prefs_strings_sms_text = "sms_text";
	private static final String prefs_strings_service_enable_state = "service_run_state";
	private static final String prefs_strings_sms_after_alarm = "sms_after_alarm";
	private static final String prefs_strings_out_of_range_sms = "oor_sms";
	private static final String prefs_strings_dial_att = "dial_attempts";
	private static final String prefs_strings_pin_protect_setting = "pin_protected";
	private static final String prefs_strings_pin_protect_code = "pin_code";
	private static final String prefs_strings_delay_seconds = "delay_seconds";
	private static final String prefs_strings_bl_workaround = "bl_workaround";
	private static final String prefs_strings_gps_necessary = "gps_necessary";
	private static final String prefs_strings_start_time = "start_time";
	private static final String prefs_strings_num_loc = "num_loc";
	/**
	 * Per-slot prefixes: the slot number is appended as decimal text, so slot 3 keeps its text
	 * under "loc_3" and its latitude under "lat_3".
	 */
	private static final String prefs_strings_loc_text = "loc_";
	private static final String prefs_strings_loc_lat = "lat_";
	private static final String prefs_strings_loc_long = "long_";
	private static final String prefs_strings_loc_acc = "acc_";
	private static final String prefs_strings_loc_rad = "rad_";
	/**
	 * The status color methods use this string both as the file name and as the key.
	 */
	private static final String prefs_strings_status_color = "stat_col";
	private static final String prefs_strings_low_batt_warning = "low_batt_warning";
	private static final String prefs_strings_batt_saver_detected = "_ecm_bsd";
	/**
	 * The trailing underscore keeps slot keys such as "phone_no_0" apart from the global key
	 * "phone_no".
	 */
	private static final String prefs_strings_loc_phone_no = "phone_no_";
	private static final String prefs_strings_loc_backup_no = "backup_no_";
	/**
	 * A single global flag, not one per slot; determine_gps_necessary reads it.
	 */
	private static final String prefs_strings_loc_sms = "loc_sms";
	
	//Return the stored status color code, 1 if none is stored.
	//Kept in its own preferences file.
	public static int retrieve_status_color(Context cont)
	{
		// The file name equals the key, so this value sits in its own file, not in prefs_filename.
		SharedPreferences settings = cont.getSharedPreferences(prefs_strings_status_color, Context.MODE_PRIVATE);
		int color = settings.getInt(prefs_strings_status_color, 1);
		return color;
	}
	
	//Store the status color code.
	//Kept in its own preferences file.
	public static void store_status_color(int status, Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_strings_status_color, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(prefs_strings_status_color, status);
		// commit() writes to storage on the calling thread before it returns, and every setter in
		// this class follows the same pattern.
		editor.commit();
	}

	//Get bluetooth address from SharedPreferences
	//Returns an empty string if the address is not set before
	public static String retrieve_bluetooth_adr(Context cont)
	{
		// The file is opened in MODE_PRIVATE, so its values belong to this app only.
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		String bluetooth_adr = settings.getString(prefs_strings_sensor_address, "");
		return bluetooth_adr;
	}
	
	//Store bluetooth address in SharedPreferences
	public static void store_bluetooth_adr(String bluetooth_adr, Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(prefs_strings_sensor_address, bluetooth_adr);
		editor.commit();
	}

	//Get phone number from SharedPreferences
	//Returns an empty string if the number is not set before
	public static String retrieve_phone_no(Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		String phone_no = settings.getString(prefs_strings_phone_no, "");
		return phone_no;
	}

	//Store phone number in SharedPreferences
	public static void store_phone_no(String phone_no, Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(prefs_strings_phone_no, phone_no);
		editor.commit();
	}
			
	//Get backup phone number from SharedPreferences
	//Returns an empty string if the number is not set before
	public static String retrieve_backup_no(Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		String phone_no = settings.getString(prefs_strings_backup_no, "");
		return phone_no;
	}
		
	//Store backup phone number in SharedPreferences
	public static void store_backup_no(String phone_no, Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(prefs_strings_backup_no, phone_no);
		editor.commit();
	}
	
	//Store SMS text in SharedPreferences
	public static void store_sms_text(String sms_text, Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(prefs_strings_sms_text, sms_text);
		editor.commit();
	}
	
	//Get sms text from SharedPreferences
	public static String retrieve_sms_text(Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		String sms_text = settings.getString(prefs_strings_sms_text, "");	
		return sms_text;
	}
		
	/**
	 * state is unboxed for putBoolean, so it must not be null.
	 */
	public static void store_service_enabled_state(Boolean state, Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(prefs_strings_service_enable_state, state);
		editor.commit();
	}

	public static Boolean retrieve_service_enabled_state(Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		// Defaults to true, so the service counts as enabled until false has been stored.
		Boolean run_state = settings.getBoolean(prefs_strings_service_enable_state, true);
		return run_state;
	}
			
	//get whether an SMS warns about low battery voltage.
	public static Boolean retrieve_low_battery_sms_warning(Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		// This flag and the two SMS flags below default to true when nothing has been stored.
		Boolean run_state = settings.getBoolean(prefs_strings_low_batt_warning, true);
		return run_state;
	}
	
	//store whether an SMS warns about low battery
	public static void store_low_battery_sms_warning(boolean state, Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(prefs_strings_low_batt_warning, state);
		editor.commit();
	}
	
	//get whether SMS is send after alarm
	public static Boolean retrieve_sms_after_alarm(Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		Boolean run_state = settings.getBoolean(prefs_strings_sms_after_alarm, true);
		return run_state;
	}
		
	//store whether SMS is send after alarm
	public static void store_sms_after_alarm(boolean state, Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(prefs_strings_sms_after_alarm, state);
		editor.commit();
	}
	
	//get whether SMS is send after out of range event.
	public static Boolean retrieve_out_of_range_sms(Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		Boolean run_state = settings.getBoolean(prefs_strings_out_of_range_sms, true);
		return run_state;
	}
	
	//store whether SMS is send after out of range event.
	public static void store_out_of_range_sms(boolean state, Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(prefs_strings_out_of_range_sms, state);
		editor.commit();
	}
	
	//get whether settings may be modified or not.
	public static Boolean retrieve_pin_protect_settings(Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		// Defaults to false, so settings are unprotected until true is stored.
		Boolean returnvalue = settings.getBoolean(prefs_strings_pin_protect_setting, false);
		return returnvalue;
	}

	//store whether settings may be modified or not.
	public static void store_pin_protect_settings(boolean state, Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(prefs_strings_pin_protect_setting, state);
		editor.commit();
	}

	/**
	 * The PIN is kept as the given string, under pin_code in the shared file.
	 */
	public static void store_pin_code(String state, Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(prefs_strings_pin_protect_code, state);
		editor.commit();
	}
	
	public static String retrieve_pin_code(Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		// Returns an empty string when no PIN has been stored.
		String returnvalue = settings.getString(prefs_strings_pin_protect_code, "");
		return returnvalue;
	}
	
	//read how many seconds to delay before an alarm is sent.
	public static int retrieve_alarm_delay_seconds(Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		// Returns 0 seconds when no delay has been stored.
		int run_state = settings.getInt(prefs_strings_delay_seconds, 0);
		return run_state;
	}
	
	//store how many seconds to delay before an alarm is sent.
	public static void store_alarm_delay_seconds(int seconds, Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(prefs_strings_delay_seconds, seconds);
		editor.commit();
	}
	
	public static void store_bl_workaround_enabled(Boolean state, Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(prefs_strings_bl_workaround, state);
		editor.commit();
	}

	public static Boolean retriewe_bl_workaround_enabled(Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		// Returns false when nothing has been stored.
		Boolean workaround_enabled = settings.getBoolean(prefs_strings_bl_workaround, false);
		return workaround_enabled;
	}
	
	/**
	 * Private, because the count is only written by update_number_of_locations, which derives it
	 * from the stored coordinates.
	 */
	private static void store_number_of_locations(int number_of_locations, Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(prefs_strings_num_loc, number_of_locations);
		editor.commit();
		// After the count is committed, the gps flag is recomputed. That flag comes from the
		// coordinates and the location SMS setting, not from this count.
		determine_gps_necessary(cont);
	}
	
	//Counts the stored locations that have both latitude and longitude set, and stores the count.
	public static void update_number_of_locations(Context cont)
	{
		int loc = 0;
		
		Location temp;
		
		for (int i = 0; i<MAX_LOCATIONS; i++)
		{
			// A slot that was never written reads back as latitude 0 and longitude 0, because
			// retrieve_location_location uses 0 for missing keys.
			temp = retrieve_location_location(i, cont);
			// A slot counts only if both coordinates are nonzero. For example, slots (55.6, 12.5),
			// (0, 0), (0, 10.2), (40.0, 0) and (0, 0) give a count of 1: slot 2 has latitude 0 and
			// slot 3 has longitude 0.
			if (temp.getLatitude() == 0.0)
				{}
			else if (temp.getLongitude() == 0.0)
				{}
			else
				loc++;
		}
		
		store_number_of_locations(loc, cont);
	}
	
	//This returns the number of saved locations
	public static int retrieve_number_of_locations(Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		// The value is not recounted on read. It only changes when update_number_of_locations
		// runs, and it returns 0 when nothing has been stored.
		int num_loc = settings.getInt(prefs_strings_num_loc, 0);
		return num_loc;
	}
	
	/**
	 * Any int is accepted as a slot number, including numbers outside 0 to MAX_LOCATIONS - 1.
	 * Those slots are simply skipped by the scanning loops.
	 */
	public static void store_location_text(int location_number, String text, Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(prefs_strings_loc_text + Integer.toString(location_number), text);
		editor.commit();
		// The gps flag is recomputed after the write, although that computation does not read the
		// slot text.
		determine_gps_necessary(cont);
	}
	
	public static String retrieve_location_text(int location_number, Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		// Returns an empty string for a slot with no text.
		String text = settings.getString(prefs_strings_loc_text + Integer.toString(location_number), "");
		return text;
	}
		
	/**
	 * Latitude, longitude and accuracy go through one editor and one commit, so a slot's three
	 * values are written together.
	 */
	public static void store_location_location(Location location, int location_number, Context cont)
		//Stores the given location.
		//Stored as float + accuracy
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The doubles are narrowed to float. Near 55 degrees the float step is 2^-18, about
		// 0.0000038 degrees, so a coordinate reads back rounded to about that resolution.
		editor.putFloat(prefs_strings_loc_lat + Integer.toString(location_number), (float) location.getLatitude());
		editor.putFloat(prefs_strings_loc_long + Integer.toString(location_number), (float) location.getLongitude());
		editor.putFloat(prefs_strings_loc_acc + Integer.toString(location_number), location.getAccuracy());
		editor.commit();
		// The coordinates changed, so the gps flag is recomputed. The saved location count stays
		// as it is until update_number_of_locations is called.
		determine_gps_necessary(cont);
	}
	
	public static Location retrieve_location_location(int location_number, Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		
		// The Location is built with an empty provider name. Only latitude, longitude and accuracy
		// are set from storage; its other fields keep their defaults.
		Location location = new Location("");
		
			// getFloat returns a float, which is widened to double here; widening does not restore
			// the precision lost when the value was stored.
			double tempLat = settings.getFloat(prefs_strings_loc_lat + Integer.toString(location_number), 0); //0 is the default value in case value does not exist.
			double tempLong = settings.getFloat(prefs_strings_loc_long + Integer.toString(location_number), 0);
		
			// Accuracy also reads as 0 for a slot that was never written.
			float tempAcc = settings.getFloat(prefs_strings_loc_acc + Integer.toString(location_number), 0);

		location.setLatitude(tempLat);
		location.setLongitude(tempLong);
		location.setAccuracy(tempAcc);

		// A slot that was never written comes back as (0, 0) with accuracy 0.
		// update_number_of_locations and determine_gps_necessary test for 0.0 to recognise such
		// slots.
		return location;
	}

	//Store version of connected sensor in shared preferences.
	//Stored as int, default 0.
	public static void store_sensor_version(int version , Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(prefs_strings_sens_ver, version);
		editor.commit();
	}

	public static int retrieve_sensor_version(Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		// Returns 0 when no sensor version has been stored.
		int version_number = settings.getInt(prefs_strings_sens_ver, 0);
		return version_number;
	}

	//How often to attempt to dial a phone number.
	//Stored as an int, default is to call 3 times.
	public static void store_dial_attempts(int attempts , Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(prefs_strings_dial_att, attempts);
		editor.commit();
	}

	public static int retrieve_dial_attempts(Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		int attempts = settings.getInt(prefs_strings_dial_att, 3);
		return attempts;
	}
	
	/**
	 * The radius is stored per slot under "rad_" plus the slot number. Unlike the per-slot
	 * coordinate and phone number setters, this one does not recompute the gps flag.
	 */
	public static void store_location_radius(int radius_meters, int location, Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(prefs_strings_loc_rad + Integer.toString(location), radius_meters);
		editor.commit();
	}
	
	public static int retrieve_location_radius(int location, Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		
		//Default radius is 200 meters.
		int radius = settings.getInt(prefs_strings_loc_rad + Integer.toString(location), 200);
		return radius;
	}

	public static String retrieve_location_phone_no(int location, Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		// Reads the key "phone_no_" plus the slot number, such as "phone_no_2" for slot 2, and
		// returns an empty string when it is unset.
		String phone_no = settings.getString(prefs_strings_loc_phone_no + Integer.toString(location), "");
		return phone_no;
	}

	public static void store_location_phone_no(int location, String phone_no, Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(prefs_strings_loc_phone_no + Integer.toString(location), phone_no);
		editor.commit();
		// The gps flag is recomputed here too, although that computation reads only the location
		// SMS flag and the coordinates.
		determine_gps_necessary(cont);
	}
	
	public static String retrieve_location_backup_no(int location, Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		// Reads the key "backup_no_" plus the slot number and returns an empty string when it is
		// unset.
		String phone_no = settings.getString(prefs_strings_loc_backup_no + Integer.toString(location), "");
		return phone_no;
	}
		
	public static void store_location_backup_no(int location, String phone_no, Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(prefs_strings_loc_backup_no + Integer.toString(location), phone_no);
		editor.commit();
		determine_gps_necessary(cont);
	}
	
	/**
	 * This global flag can decide gps_necessary on its own: when it is true,
	 * determine_gps_necessary sets the result to true without looking at any coordinates.
	 */
	public static void store_location_sms_enabled(Boolean state, Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(prefs_strings_loc_sms, state);
		editor.commit();
		determine_gps_necessary(cont);
	}
	
	public static Boolean retrieve_location_sms_enabled(Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		// Returns false when nothing has been stored.
		Boolean returnvalue = settings.getBoolean(prefs_strings_loc_sms, false);
		return returnvalue;
	}
	
	/**
	 * Returns the cached result of determine_gps_necessary. It stays false until a
	 * location-related setter runs and finds a reason for GPS.
	 */
	public static boolean retrieve_gps_necessary(Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		Boolean returnvalue = settings.getBoolean(prefs_strings_gps_necessary, false);
		return returnvalue;
	}
	
	/**
	 * Private, because only determine_gps_necessary writes this flag.
	 */
	private static void store_gps_necessary(Boolean state, Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(prefs_strings_gps_necessary, state);
		editor.commit();
	}
	
	/**
	 * Works out whether GPS is needed from the stored settings and caches the answer under
	 * gps_necessary. Each caller runs it after committing its own change, so the reads here see
	 * the new value.
	 */
	private static void determine_gps_necessary(Context cont)
	{
		//This function may be slow, but it is only called when the preferences are being stored.
		boolean oldValue = retrieve_gps_necessary(cont);
		boolean newValue = false;
		
		// An enabled location SMS flag is enough by itself to require GPS.
		if (retrieve_location_sms_enabled(cont))
		{
			newValue = true;
		}
		else
		{
			//if there is a stored location that is not null island, then the new value is true.
			Location tempLocation;
			// All five slots are read, and any slot with a nonzero latitude or a nonzero longitude
			// makes the result true. With slots (0, 0), (0, 10.2), (0, 0), (0, 0) and (0, 0), slot
			// 1 qualifies even though update_number_of_locations would count 0 locations.
			for (int i = 0; i<MAX_LOCATIONS; i++)
			{
				tempLocation = retrieve_location_location(i, cont);
				if (tempLocation.getLatitude() != 0.0)
				{
				newValue = true;
				}
				else if (tempLocation.getLongitude() != 0.0)
				{
				newValue = true;
				}
			}
		}
		
		// The flag is written only when the result differs from the cached value, which avoids a
		// commit when nothing changed.
		if (newValue != oldValue)
			store_gps_necessary(newValue, cont);
	}
	
	//Time of the last start attempt.
	public static void store_last_start_attempt(Context cont, long time)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Stored as a long under start_time; retrieve_last_start_attempt returns 0 when nothing
		// has been stored.
		editor.putLong(prefs_strings_start_time, time);
		editor.commit();
	}
	
	public static long retrieve_last_start_attempt(Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		long time = settings.getLong(prefs_strings_start_time, 0);
		return time;
	}
	
	public static void store_batt_saver_detected(Context cont, boolean newState)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(prefs_strings_batt_saver_detected, newState);
		editor.commit();
	}
	
	public static boolean retrieve_batt_saver_detected(Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
		// Returns false when nothing has been stored.
		Boolean returnvalue = settings.getBoolean(prefs_strings_batt_saver_detected, false);
		return returnvalue;
	}
	
}
