package dk.dradavik.epicare.free;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.LinkedList;

public class EpiLocation {

	private static final int LOCATION_SAMPLES = 7;

	// max distance to a nearby location
	public static final int mMaxDistanceToNearByLoc = 300;

	// if the position is registered with a error above 50, then ignore it.
	private static final int MIN_ERR_ACCEPT_NMEA = 50;
	// a minimum requirement of no of sattellites in order to take new position
	// samples.
	private static final double MIN_SATT_ON_NMEA = 4;

	// The min distance between two locations dropped by the user.
	public final static int mMinDistBetweenEntrys = 1000;

	// The minumum location accuracy consided by the application
	public final static int mMinLocationAccuracy = 100;


	private static final int NMEA_LIST_SIZE = 5;

	// When was last update made. This indicates the time from last
	// update in interval 0 to 600000
	// when exceeding 600000 then the location is considers outdated.
	private long mLastUpdate;

	// last update age threshold.
	private final long mLastUpdateIsOld = 600000;

	// The period between two automatic triggered location update. If an update
	// is already in progress, then
	// next update will not go through.
	final private long mTimeBetweenUpdates = 600000;
	private long mTimeBeforeForcedLocUpdate = 10000;

	// Our Location
	private static Location mActualLocation = null;
	private static final Boolean D = true;

	// Actual maxage for network locations.
	private static Long mMaxAgeNetworkLocation = 2 * 60000L;
	LinkedList<Location> nmeaList;

	// network location timeout.
	private long mLocation_network_timeout = 5000;
	// location timeout. Adjusted by update_timeout_values.
	private long mLocation_timeout = 5 * 60 * 1000;

	public Boolean mLocationUpdateUnderway = false;

	protected Context mContext;

	private boolean position_updates_requested = false;
	private static EpiLocation instance = null;

	// Name tag for the class.
	private String TAG = "EpiLocation";

	private LocationManager mLocationManager = null;

	private Timeout mGPS_location_timer;
	private Timeout mNetwork_location_timer;
	private Timeout mLocation_timer;
	private Boolean mNetworkLocUpdateSingle;
	private Boolean mGPSLocUpdateSingle;
	private LinkedList<Location> currentLocations;

	private boolean gpsInputWorks;

	public static Location get_actual_location() {
		synchronized (EpiLocation.class) {
			return mActualLocation;
		}
	}



	public static void set_actual_location(Location loc) {
		synchronized (EpiLocation.class) {
			mActualLocation = loc;
		}
	}

	/**
	 * Lazily created singleton with no locking, so the first call must come from one thread. Only
	 * the first caller's extraTag ends up in the log tag.
	 */
	public static EpiLocation getInstance(Context context, String extraTag) {
		if (instance == null) {
			// The application context is held so the singleton does not keep an activity alive.
			instance = new EpiLocation(context.getApplicationContext(), extraTag);
		}
		return instance;
	}

	EpiLocation(Context aContext, String extraTag) {
		mGPS_location_timer = new Timeout(mLocation_timeout, "GpsLocTimeout", D);
		mNetwork_location_timer = new Timeout(mLocation_timeout, "NetworkLocTimeout", D);
		mLocation_timer = new Timeout(mTimeBetweenUpdates, "LocUpdatePeriod", D);
		mLastUpdate = 0;
		mNetworkLocUpdateSingle = false;
		mGPSLocUpdateSingle = false;
		currentLocations = new LinkedList<Location>();
		nmeaList = new LinkedList<Location>();
		gpsInputWorks = false;
		// The application context. Controlling the location providers.
		mContext = aContext;

		TAG += extraTag;

		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

		// Adding a nmea listener which calculates GPS locations from the raw
		// NMEA sentences as long as no regular GPS location has been received.
		mLocationManager.addNmeaListener(new GpsStatus.NmeaListener() {
			@Override
			public void onNmeaReceived(long timestamp, String nmea) {

				try {
					// A real GPS location has arrived since updates were last requested, so NMEA
					// averaging stops until gpsInputWorks is reset when updates are requested
					// again.
					if (gpsInputWorks) {
						// if we start getting real input, then stop calculating
						// the gps position our self.
						if (nmeaList.size() > 0) {
							nmeaList.clear();
						}
						Log.d(TAG, "onNmeaReceived - gpsInputWorks, so ignore");
					} else {

						// Only go for GPGGA. We get everything.... just go for
						// the easy one.
						if (nmeaList != null && nmea.startsWith("$GPGGA")) {
							



							String[] strValues = nmea.split(",");
							
							// Field 2 is the latitude; an empty field means the receiver has no
							// fix yet, so the sentence is skipped and the list is kept.
							if (strValues[2].length() > 1) {

								// Field 7 is the number of satellites in use; fewer than
								// MIN_SATT_ON_NMEA clears the collected samples so a fix is never
								// built from mixed weak and strong data.
								double satt_no = Double.parseDouble(strValues[7]);
								if (satt_no >= MIN_SATT_ON_NMEA) {

									// Convert tha Latitude into handy format
									// Latitude comes in DDMM.MMMMM.
									double lat_in_ddmm = Double.parseDouble(strValues[2]);
									// GGA latitude is degrees*100 plus minutes; scaling by 0.01
									// leaves minutes/100 as the fraction, and *5/3 turns that into
									// minutes/60. Example: 5540.1234 -> 55.401234, fraction
									// 0.401234 * 5/3 = 0.66872, latitude 55.66872.
									double lat_dd = 0.01 * lat_in_ddmm;
									int lat_d = (int) (lat_dd);
									double lat_mm = lat_dd - lat_d;
									lat_mm *= 5.0;
									lat_mm /= 3.0;
									double latitude = lat_d + lat_mm;
									// The sign of latitude is given by north
									// or south lables
									if (strValues[3].charAt(0) == 'S')
										latitude = -1.0 * latitude;

									// Convert longitude into handy format
									// Longitude in DDDMM.MMMMM
									double long_in_dddmm = Double.parseDouble(strValues[4]);
									// Same conversion as latitude with three degree digits.
									// Example: 01234.5678 -> 12.345678, fraction 0.345678 * 5/3 =
									// 0.57613, longitude 12.57613.
									double long_dd = 0.01 * long_in_dddmm;
									int long_d = (int) (long_dd);
									double long_mm = long_dd - long_d;
									long_mm *= 5.0;
									long_mm /= 3.0;
									double longitude = long_d + long_mm;
									// The sign of longitude is given by west or
									// east longitude lables
									if (strValues[5].charAt(0) == 'W')
										longitude = -1.0 * longitude;

									// Convert nmea to location which can be
									// checked as any other location.
									Location tempLoc = new Location("");
									tempLoc.setLatitude(latitude);
									tempLoc.setLongitude(longitude);

									// Test if we have at least 5 new positions
									// in our list
									// if positioning error > 50m, then we does
									// not
									// have a fix.

									// Throw the new position into the nmea list
									nmeaList.add(tempLoc);

									// add the current set of locations.
									if (nmeaList.size() >= NMEA_LIST_SIZE) {
										// lets check if the summed distances
										// are below 50m
										float positionErr = 0.0f;
										// The error is the sum of distances from the newest sample
										// to every sample in the list, itself included (distance
										// zero), so five samples must together lie within 50 m of
										// the newest one.
										for (Location s : nmeaList) {
											// Lets just calculate the error
											// with respect to
											// latest Position
											positionErr += tempLoc.distanceTo(s);
										}

										// The summed spread becomes the accuracy of the averaged
										// location, so it also has to pass the 100 m check in
										// location_is_stable.
										if (positionErr < MIN_ERR_ACCEPT_NMEA) {
											Location addedLocation = new Location("");
											// We have a fix. Lets add to lat
											// and long of nearest
											// positions
											double tempLat = 0.0;
											double tempLon = 0.0;
											int counter = 0;
											for (Location s : nmeaList) {
												tempLat += s.getLatitude();
												tempLon += s.getLongitude();
												counter++;
											}
											addedLocation.setLatitude(tempLat / counter);
											addedLocation.setLongitude(tempLon / counter);
											addedLocation.setAccuracy(positionErr);
											addedLocation.setProvider(LocationManager.GPS_PROVIDER);

											

											// Add location in normal EpiCare
											// framework
											add_location_update(addedLocation);

											if (D)
												Log.d(TAG, "latitude=" + Double.toString(tempLat / counter) + " ; longitude=" + Double.toString(tempLon / counter) + " ; error=" + Double.toString(positionErr));

										} else {
											if(D) Log.d(TAG,"Position to big:"+ Float.toString(positionErr));
										}

										// Once the list reaches five it is emptied whether or not
										// the fix was accepted, so each accepted fix is built from
										// five fresh sentences.
										while (nmeaList.size() >= NMEA_LIST_SIZE) {
											nmeaList.removeFirst();
										}
									}

								} else {
									if (D) {
										System.out.println("sattelite requirement not met.");
									}

									// if there are clear on the list of
									// positions
									if (nmeaList.size() > 0) {
										nmeaList.clear();
									}
								}

							}
						}
					}
					
					if(D) Log.v("bummer", nmea);

				} catch (Exception e) {
					// Any malformed sentence (short field list, unparsable number, empty
					// hemisphere field) ends up here and is dropped; the list state is left as it
					// was.
					if (D) {
						Log.e(TAG, e.getMessage());
					}
				}

			}
		});

	}

	// / /brief Get location_entry
	// / The location entry is the index in the array if locations stored in
	// / xml file and used when the user is enetering a position
	// / As an example this index could be home, office, shop, ...
	// / /return the index of the location
	// /
	// / /todo Find a betterway then using the prefrence singleton
	public int get_location_entry() {
		float smallest_distance = 10000000; // well this is a big distance and
											// is probably not correct.
		int index = -1;

		Location actualLoc = get_actual_location();
		if (actualLoc == null) {
			index = -1; // we wont allow a nonexisting position
		} else {
			// Only the five stored entries are searched. An entry with latitude 0.0 is treated as
			// unused.
			for (int i = 0; i < PreferencesSingleton.MAX_LOCATIONS; i++) {
				Location tmpLoc = PreferencesSingleton.retrieve_location_location(i, mContext);
				// Make sure that entry is a valid entry
				if (tmpLoc.getLatitude() != 0.0) {
					float distance = tmpLoc.distanceTo(actualLoc);
					// An additional safety buffer of 100 meters
					if (distance < PreferencesSingleton.retrieve_location_radius(i, mContext) + 100) {
						if (distance < smallest_distance) {
							index = i;
							smallest_distance = distance;
						}

					}

				}
			}
		}
		return index;
	}

	public static Boolean GPS_location_enabled(Context contex) {
		LocationManager lm = (LocationManager) contex.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static Boolean network_location_enabled(Context contex) {
		LocationManager lm = (LocationManager) contex.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	// / \brief Start location update from all providers
	public void start_all_location_update() {
		position_updates_requested = true;

		// A second call while a search is running does not register again; it only turns a
		// single-shot search into a continuous one by dropping its timeout.
		if (!mLocationUpdateUnderway) {
			// a update is not currently in progress
			mLocationUpdateUnderway = true;

			// Use network locations if data exists
			if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				Location lastKnownNetworkLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (lastKnownNetworkLocation != null) {
					Long actualTime = System.currentTimeMillis();
					Long locationTime = lastKnownNetworkLocation.getTime();
					Long timeDiff = actualTime - locationTime;
					// A cached network location up to two minutes old is fed in at once, but it
					// still has to pass the stability check like any other reading.
					if (timeDiff <= mMaxAgeNetworkLocation) {
						// there are already a location determined.
						add_location_update(lastKnownNetworkLocation);
					}
				}
			}

			// The loctions manager are registering for position updates.
			if (D) {
				Log.v(TAG, "Registering for updates from gps & Network");
			}
			// Cleared before requesting GPS so the NMEA fallback works until the first real GPS
			// location arrives.
			gpsInputWorks = false;
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, mLocationListener);
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f, mLocationListener);

		} else {

			// A search has been inited in the past.
			// Lets make sure that GPS updates are in place.
			if (mGPSLocUpdateSingle) {
				mGPSLocUpdateSingle = false;
				mGPS_location_timer.stop_timeout();
			} else {
				gpsInputWorks = false;
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, mLocationListener);
			}

			if (mNetworkLocUpdateSingle) {
				mNetworkLocUpdateSingle = false;
				mNetwork_location_timer.stop_timeout();
			} else {
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f, mLocationListener);
			}

		}
	}

	// / \brief Start location update from gps provider.
	public void start_gps_location_update() {
		if (!mLocationUpdateUnderway) {
			mLocationUpdateUnderway = true;
			if (D) {
				Log.v(TAG, "Registering for GPS updates");
			}
			position_updates_requested = true;
			gpsInputWorks = false;
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, mLocationListener);
		}

	}

	// / \brief Start location update from network provider.
	public void start_network_location_update() {
		if (!mLocationUpdateUnderway) {
			if (D) {
				Log.v(TAG, "Startin location update with network provider");
			}

			// If there are already a location determined not older than
			// mMaxAgeNetworkLocation.
			if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				Location lastKnownNetworkLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (lastKnownNetworkLocation != null) {

					Long actualTime = System.currentTimeMillis();
					Long locationTime = lastKnownNetworkLocation.getTime();
					Long timeDiff = actualTime - locationTime;
					if (timeDiff <= mMaxAgeNetworkLocation) {
						if (D) {
							Log.v(TAG, "The location update is fresh enough!");
						}

						// there are already a location determined.
						add_location_update(lastKnownNetworkLocation);
					}
				}
			}

			mLocationUpdateUnderway = true;
			if (D) {
				Log.v(TAG, "Registering for location updates from Network");
			}
			position_updates_requested = true;
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f, mLocationListener);

		} else {
			if (D) {
				Log.v(TAG, "location update already started");
			}
		}
	}

	// / \brief Stopping all locations update to save battery.
	// / The class is asked to stop current updates.
	public void stop_location_update() {
		if (D) {
			Log.v(TAG, "Stopping location update");
		}
		// The flag is cleared even when no listener was registered, so a later start always
		// registers again.
		mLocationUpdateUnderway = false;
		// Stop updates from location manager
		if (position_updates_requested) {
			if (D) {
				Log.v(TAG, "Unregistering for updates");
			}
			position_updates_requested = false;
			mLocationManager.removeUpdates(mLocationListener);
		}

	}

	/**
	 * Accepts a location only after LOCATION_SAMPLES accurate readings in a row, the newest one
	 * within 50 m of each earlier one. Inaccurate readings are ignored and do not reset the
	 * window.
	 */
	private boolean location_is_stable(Location loc) {
		boolean returnValue = false;

		if (suffient_accuracy(loc)) {
			currentLocations.add(loc);
			if (currentLocations.size() >= LOCATION_SAMPLES) {

				boolean largeOffset = false;
				for (int i = 0; i < currentLocations.size() - 1; i++) {
					if (loc.distanceTo(currentLocations.get(i)) > 50) {
						largeOffset = true;
					}
				}

				if (!largeOffset) {
					returnValue = true;
				}

				// Drop the oldest sample after every full check so the window slides by one; the
				// next accurate reading is checked again at once.
				currentLocations.removeFirst();
			}

			while (currentLocations.size() > LOCATION_SAMPLES) {
				currentLocations.removeFirst();
			}
		}
		return returnValue;
	}

	public void force_location_old() {
		// Any value above mLastUpdateIsOld makes location_is_old true; new_time_tick stops
		// increasing mLastUpdate once it is past that limit.
		mLastUpdate = mLastUpdateIsOld + 1;
	}

	public boolean location_is_old() {
		return ((mLastUpdate > mLastUpdateIsOld) || (mActualLocation == null));
	}

	/**
	 * For a given location, chek if neither old location or new location occur
	 * too close to this location
	 * 
	 * @return false if the location is closer than mMinDistBetweenEntrys to any
	 *         other stored location
	 */
	public static Boolean new_location_entry_ok(Location loc, int entry, Context cont) {
		// Se whether we already have an entry nearby
		for (int i = 0; i < PreferencesSingleton.MAX_LOCATIONS; i++) {
			// except the entry we have been at
			if (i != entry) {
				Location tmpLoc = PreferencesSingleton.retrieve_location_location(i, cont);
				if (tmpLoc.getLatitude() != 0.0) {
					if (tmpLoc.distanceTo(loc) < mMinDistBetweenEntrys) {
						return false;
					}
				}
			}
		}
		return true;

	}

	private LocationListener mLocationListener = new LocationListener() {

		public void onLocationChanged(Location location) {
			
			if(location.getProvider().equals(LocationManager.GPS_PROVIDER) ){
				gpsInputWorks = true;
			}
			
			if (D) {
				Log.v(TAG, "onLocationChanged() trigged");
			}

			if (D) {
				Log.d(TAG, Double.toString(location.getLatitude()));
				Log.d(TAG, Double.toString(location.getLongitude()));
				Log.d(TAG, Double.toString(location.getAccuracy()));
				Log.d(TAG, location.getProvider().toString());
			}

			add_location_update(location);

		}

		public void onStatusChanged(String provider, int status,
		Bundle extras) {
			// We are not going to use it.
			// See the Key valuse in extras

			if (D) {
				Log.v(TAG, "onStatusChanged() trigged");
			}
			if (D) {
				Log.v(TAG, "Location Provider: status changed : " + provider);

			}
		}

		public void onProviderEnabled(String provider) {
			// Called when a Location provider is enabled by the user.
			if (D) {
				Log.v(TAG, "onProviderEnabled() trigged");
			}
			if (D) {
				Log.v(TAG, "Location Provider enabled : " + provider);
			}

		}

		// Any provider being disabled ends a single-shot search, network first, without recording
		// a failure.
		public void onProviderDisabled(String provider) {
			// Called when the provider is disabled by the user, will also be
			// called if the provider is not available.

			if (mNetworkLocUpdateSingle) {
				stop_single_network_location_update();
			} else if (mGPSLocUpdateSingle) {
				stop_single_gps_loc_update(null);
			}
			if (D) {
				Log.v(TAG, "onProviderDisabled() trigged");
			}
			if (D) {
				Log.v(TAG, "Location Provider disabled : " + provider);
			}
		}
	};

	/**
	 * The location timeout and the time before the next forced location update
	 * are determined by success of the last location fix.
	 * 
	 * @param locationUpdatedSuccesfully
	 *            whether the last location search found a location
	 */
	private void update_timeout_values(boolean locationUpdatedSuccesfully) {
		// Success and most failures use a 2 min timeout and a regular 10 min period. A timeout of
		// exactly 60 s on failure gives 61 s and a 5 min retry instead.
		EventLogging evLog = new EventLogging(mContext);

		if (locationUpdatedSuccesfully) {
			// succesfull
			if (D)
				evLog.logDevString("loc success");
			mLocation_timeout = 2 * 60 * 1000;
			mTimeBeforeForcedLocUpdate = mTimeBetweenUpdates;
		} else if (mLocation_timeout == 1000 * 60) {
			if (D)
				evLog.logDevString("loc fail");
			mLocation_timeout = (1 * 60 * 1000) + 1000; // => 61 seconds
			mTimeBeforeForcedLocUpdate = 5 * 60 * 1000;
		} else {
			if (D)
				evLog.logDevString("loc fail");
			mLocation_timeout = 2 * 60 * 1000;
			mTimeBeforeForcedLocUpdate = mTimeBetweenUpdates;
		}
		// Restarting the period timer here means the next periodic search is counted from the end
		// of this one.
		mLocation_timer.reset_timeout(mTimeBeforeForcedLocUpdate);
	}

	private void add_location_update(Location loc) {

		// add location
		if (loc != null) {
			// Only a stable location becomes the current location and resets the age counter; a
			// single-shot search stops on its first stable location from either provider.
			if (location_is_stable(loc)) {
				// reset timer
				mLastUpdate = 0;
				location_update(loc);

				// It it was a GPS single loc update that succeded,
				// we should stop it
				// stop gps update also
				if (mGPSLocUpdateSingle) {

					// update_timeout_values runs before the stop so the new period starts from the
					// moment of success.
					if (D && loc.getProvider().equals(LocationManager.GPS_PROVIDER))
						Log.d(TAG, "Found location using GPS.");
					update_timeout_values(true);
					stop_single_gps_loc_update(loc);
				} else if (mNetworkLocUpdateSingle) {

					if (D && loc.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
						Log.d(TAG, Long.toString(System.currentTimeMillis() - loc.getTime()));
						Log.d(TAG, "Network location was sufficient.");
					}
					update_timeout_values(true);
					stop_single_network_location_update();
				}
			}
			if (D) {
				if (suffient_accuracy(loc)) {
					Log.v(TAG, "New Location found provider=" + loc.getProvider() + " accuracy=" + loc.getAccuracy());
				} else {
					Log.v(TAG, "New Location discarded provider=" + loc.getProvider() + " accuracy=" + loc.getAccuracy());
				}

				if (get_actual_location() != null) {
					Log.v(TAG, "Distance to previous location:" + Float.toString(loc.distanceTo(get_actual_location())));
				}

			}

		}
	}

	// / update local location
	public void location_update(Location aLocation) {

		if (D) {
			Log.v(TAG, "Location update received");
			Log.d(TAG, "latt: " + Double.toString(aLocation.getLatitude()) + " long: " + Double.toString(aLocation.getLongitude()));

		}

		// OK. Save this new location for later use.
		set_actual_location(aLocation);
	}

	// / Starts the periodical location update timer.
	public void start_periodical_location_update() {
		// The per-search timers are stopped so that a search in progress does not time out after
		// the period restarts.
		mLocation_timer.reset_timeout(mTimeBeforeForcedLocUpdate);
		mNetwork_location_timer.stop_timeout();
		mGPS_location_timer.stop_timeout();
	}

	public void stop_periodical_location_update() {
		mLocation_timer.stop_timeout();
		stop_location_update();
	}

	private void start_single_gps_loc_update() {
		// Does nothing while another search is running, so mGPSLocUpdateSingle stays false and the
		// GPS timer is not armed.
		if (!mLocationUpdateUnderway) {
			mGPSLocUpdateSingle = true;
			mGPS_location_timer.reset_timeout(mLocation_timeout);
			mLocationUpdateUnderway = true;
			if (D) {
				Log.v(TAG, "Registering for GPS updates");
			}
			position_updates_requested = true;
			gpsInputWorks = false;
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, mLocationListener);
		}
	}

	private void stop_single_gps_loc_update(Location loc) {
		mGPS_location_timer.stop_timeout();
		mGPSLocUpdateSingle = false;
		stop_location_update();
	}

	private void start_single_network_location_update() {
		// The flag is set even when a search is already running, so the running search then counts
		// as single-shot but without a 5 s network timer.
		mNetworkLocUpdateSingle = true;
		if (!mLocationUpdateUnderway) {
			mNetwork_location_timer.reset_timeout(mLocation_network_timeout);
			mLocationUpdateUnderway = true;
			if (D) {
				Log.v(TAG, "Registering for location updates from Network");
			}
			position_updates_requested = true;
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f, mLocationListener);
		}
	}

	private void stop_single_network_location_update() {
		mNetwork_location_timer.stop_timeout();
		mNetworkLocUpdateSingle = false;
		stop_location_update();
		if (D) {
			Log.d(TAG, "Stopping network based location search.");

		}

	}

	/**
	 * Decide whether the received location is accurate enough. At the moment
	 * accuracy <= 100 m
	 * 
	 * @param loc
	 * @return true if the location is accurate within 100 meter.
	 */
	private Boolean suffient_accuracy(Location loc) {
		if (loc != null) {
			// A location that has no accuracy reports 0.0 and so passes this check.
			if (loc.getAccuracy() > mMinLocationAccuracy) {
				return Boolean.valueOf(false);
			} else {
				return Boolean.valueOf(true);
			}
		}
		return Boolean.valueOf(false);
	}

	public void new_time_tick() {
		// The location ticker. This should be triggered every third second.

		// The timeout value for last update time.
		if (mLastUpdate <= mLastUpdateIsOld) {
			mLastUpdate += background_service.TIMER_TICK_PERIOD;
		}

		if (mLocation_timer.has_timed_out()) {
			mLocation_timer.reset_timeout(mTimeBetweenUpdates);

			// make sure that a existing update is not already started.
			if (!mLocationUpdateUnderway) {
				// No update is already started, so lets start one.
				// stop already started gps or network updates.

				if( D ) Log.d(TAG,"Start search");
				// Periodic searches run only when the preferences require GPS; the period timer is
				// restarted either way.
				if (PreferencesSingleton.retrieve_gps_necessary(mContext)) {
					// Both single-shot searches are stopped first, which also clears
					// mLocationUpdateUnderway so the new start can register.
					stop_single_gps_loc_update(null);
					stop_single_network_location_update();

					// start new
					if (network_location_enabled(mContext)) {
						// Network is tried first with a 5 s timeout; GPS is used at once only when
						// network location is off.
						start_single_network_location_update();
					} else if (GPS_location_enabled(mContext)) {
						start_single_gps_loc_update();
					}

					if (D) {
						Log.v(TAG, "New location update is started");
					}
				}
			}
		}

		if (mGPS_location_timer.has_timed_out() && mGPSLocUpdateSingle) {
			stop_single_gps_loc_update(null);
			update_timeout_values(false);
			if (D) {
				Log.v(TAG, "GPS location stopped...not finished.");
			}
		}

		// See if the network based search has timed out.
		if (mNetwork_location_timer.has_timed_out()) {
			if (D) {
				Log.v(TAG, "Network location stopped...not finished.");
			}

			stop_single_network_location_update();
			start_single_gps_loc_update();
		}

		// Starts the periodic cycle on the first tick, and restarts it after
		// stop_periodical_location_update.
		if (!mLocation_timer.timer_active()) {
			if (D) {
				Log.v(TAG, "Location timer not started.");
			}
			start_periodical_location_update();
		}

		if (D) {
			Log.v(TAG, "Location ticker");
		}

	}

}
