/*
 * Main menu screen of the app, which shows the sensor's connection and battery state and links to
 * the alarm, event log, settings and about screens. A local broadcast receiver takes status from
 * the background service and stores it in the connection, voltage and charging flags and in
 * BatteryStatus. getSensorImage then draws the icons from those flags. The receiver is registered
 * in onResume and removed in onPause, so the flags are only updated while the screen is in front.
 * Each resume makes sure the service runs, checks how many sensors are paired and may show a
 * dialog that guides the user. Commands go to the service as global broadcasts on the
 * app_ui_message action.
 */
package dk.dradavik.epicare.free;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.Locale;
import java.util.Set;

/**
 * Holds the sensor flags and the single tracked alert dialog shared by the receiver, the dialog
 * listeners and the lifecycle methods, so all access stays on the UI thread.
 */
public class EpiCareFreeActivity extends Activity {

    protected static final String TAG = "EpiMainMenu";
    protected static final boolean DEBUG = false;
    protected static final boolean DEVELOPERMODE = false;

    // Activities happening from this activity:
    // 124 - alarm settings
    // 125 - event log activity
    // 126 - settings activity
    // 127 - BT setup menu
    // 128 - request enable bluetooth
    // 129 - about dialog

    // A result code of 3455 from a started activity tells this activity to finish.

    protected static final int CALL_ACTIVITY_REQUESTCODE = 124;
    /**
     * Request codes only matter in onActivityResult, which acts on REQUEST_ENABLE_BT alone; the
     * close signal is honoured whatever request code comes back, and 124 is also reused for the
     * PIN-gated screen.
     */
    protected static final int LOG_ACTIVITY_REQUESTCODE = 125;
    protected static final int SETTINGS_ACTIVITY_REQUESTCODE = 126;
    protected static final int BT_MENU_REQUESTCODE = 127;
    protected static final int REQUEST_ENABLE_BT = 128;
    protected static final int ABOUT_REQUESTCODE = 129;
    /**
     * Tags the one runtime permission request sent from onCreate.
     */
    private static final int MY_PERMISSION_REQUEST = 3000;

    /**
     * Set when the user declines the pairing prompt or cancels the Bluetooth enable request; it
     * suppresses the no-sensor and too-many-sensors dialogs for the rest of this activity
     * instance, as nothing here sets it back to false.
     */
    private boolean ignoreLackofSensor = false;
    /**
     * The one alert tracked at a time; each new dialog overwrites it, and ensureDialogIsClosed
     * dismisses and drops it.
     */
    private AlertDialog dlgAlert = null;

	private static int color = 1;

    /**
     * Fed the charging flag and the minimum battery voltage from each status broadcast, and asked
     * for a capacity percentage when the icon is drawn.
     */
    private BatteryStatus mBatteryStatus = new BatteryStatus();

    /**
     * The activity itself, set in onCreate, so anonymous listeners can build dialogs and intents.
     */
    private Context cont;

	/**
	 * Starts false until the first status broadcast; onResume also forces it false when the
	 * service is disabled.
	 */
	private Boolean sensorIsConnected = false;
	private Boolean sensorVoltageIsKnown = false;
    /**
     * Starts true, so the close-sensor context item is offered before any charging state has been
     * reported.
     */
    private Boolean sensorCharging = true;

    /**
     * Overlay on top of the sensor picture, whose visibility and colour follow the stored status
     * colour.
     */
    private ImageView sensorOnTop;

    /**
     * Obtained in onCreate and used only to register and unregister the status receiver; outgoing
     * commands use the global sendBroadcast instead.
     */
    LocalBroadcastManager mLocalBroadcastManager = null;
    IntentFilter mFilter = new IntentFilter();

    /**
     * Handles the two service actions added to mFilter: a status colour notification, and a
     * connection and battery report that rewrites the sensor flags before redrawing.
     */
    private BroadcastReceiver handler = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            if ( intent.getAction().equalsIgnoreCase(background_service.BACKGROUND_BCAST_NOTIFY)) {
                Bundle msgData = intent.getExtras();
                if (msgData != null) {
                    // A missing colour extra defaults to 1, which updateSensorIcon treats as
                    // hidden overlay; the value is persisted first because updateSensorIcon reads
                    // it back from preferences.
                    int msg = msgData.getInt(background_service.BACKGROUND_BCAST_NOTIFY_COLOR, 1);
                    PreferencesSingleton.store_status_color(msg, cont);
                    updateSensorIcon();
                }
            }
            if (intent.getAction().equals(background_service.BACKGROUND_BCAST)) {
                Bundle msgData = intent.getExtras();
                if (msgData != null) {
                    // A missing connection extra defaults to MSG_NOT_CONNECTED, which falls into
                    // the default branch and marks the sensor disconnected. MSG_CONNECTED leaves the
                    // charging flag as it was.
                    int msg = msgData.getInt(background_service.BACKGROUND_CONN_BCAST, background_service.MSG_NOT_CONNECTED);
                    switch (msg) {
                        case background_service.MSG_CHARGING: // connected, charging
                            sensorCharging = true;
                            sensorIsConnected = true;
                            break;
                        case background_service.MSG_NOT_CHARGING: // connected, not charging
                            sensorCharging = false;
                            sensorIsConnected = true;
                            break;
                        case background_service.MSG_CONNECTED: // no notification of charging mode
                            sensorIsConnected = true;
                            break;
                        default:
                            sensorIsConnected = false;
                            sensorVoltageIsKnown = false;
                            sensorCharging = false;
                            break;
                    }
                    // The charging flag is passed on with every report, including disconnect
                    // reports where the default branch has just cleared it.
                    mBatteryStatus.isCharging(sensorCharging);
                    // A voltage of 0, which is also the default when the extra is absent, means
                    // unknown and leaves the icon on the no-connection image even while connected;
                    // any non-zero value is passed to BatteryStatus, which derives the percentage
                    // used for the icon.
                    double batt = msgData.getDouble(background_service.BACKGROUND_BATT_MIN_BCAST, 0);
                    if (batt != 0) {
                        sensorVoltageIsKnown = true;
                        mBatteryStatus.update_state(batt);
                    } else {
                        sensorVoltageIsKnown = false;
                    }
                    // Redraws the whole status area from the flags just set, which ends in
                    // updateSensorIcon.
                    getSensorImage();
                }
            }
        }
    };

	@Override
    public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        // Crash reporting is started before any view is set up, so failures later in onCreate are
        // reported too.
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.main);

		cont = this;

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mFilter.addAction(background_service.BACKGROUND_BCAST);
        mFilter.addAction(background_service.BACKGROUND_BCAST_NOTIFY);

        TextView devmodetext = (TextView) findViewById(R.id.devmodetext);
        // The developer mode label is hidden here unconditionally.
        devmodetext.setVisibility(View.GONE);

        sensorOnTop = (ImageView) findViewById(R.id.imageViewOfSensorOnTop);
        // Kept hidden until updateSensorIcon finds a stored colour that needs the overlay.
        sensorOnTop.setVisibility(View.INVISIBLE);

        // Set correct logo.
        ImageView logo = (ImageView) findViewById(R.id.main_logo);
		// Chooses between two logo sets by the lower-cased app name resource, so one code base can
		// serve both brandings.
		if( getString(R.string.app_name).toLowerCase(Locale.getDefault()).equals("epimobile") ) {
			logo.setImageResource(R.drawable.epimlogo);
            ((ImageView) findViewById(R.id.main_button_about)).setImageResource(R.drawable.epimlogopadded);
		} else {
			logo.setImageResource(R.drawable.ecflogo2);
            ((ImageView) findViewById(R.id.main_button_about)).setImageResource(R.drawable.ecflogopadded2);
		}

        // The layout, button and label in the upper right share one listener, so a tap anywhere in
        // that corner finishes the activity.
        RelativeLayout exitLayout = (RelativeLayout) findViewById(R.id.upperRightLayout);
        exitLayout.setOnClickListener(exitClickListener);
        Button exitButton = (Button) findViewById(R.id.upperRightButton);
        exitButton.setOnClickListener(exitClickListener);
        TextView exitText = (TextView) findViewById(R.id.upperRightFilling);
        exitText.setOnClickListener(exitClickListener);
        ImageButton imgbuttonl = (ImageButton) findViewById(R.id.upperLeftButton);
        imgbuttonl.setVisibility(View.INVISIBLE);

        // Alarm number
		RelativeLayout alarmArea = (RelativeLayout) findViewById(R.id.main_area_alarm);
		alarmArea.setOnClickListener(alarmClickListener);

		// Events
		RelativeLayout eventsArea = (RelativeLayout) findViewById(R.id.main_area_events);
		eventsArea.setOnClickListener(eventClickListener);

		// Settings
		RelativeLayout settingsArea = (RelativeLayout) findViewById(R.id.main_area_settings);
		settingsArea.setOnClickListener(settingsClickListener);

		// About/logo.
		RelativeLayout aboutArea = (RelativeLayout) findViewById(R.id.main_area_about);
		aboutArea.setOnClickListener(aboutClickListener);
		
		// Add context menu to image of sensor.
		ImageView sensorImage = (ImageView) findViewById(R.id.imageViewOfSensor);
		// The close-sensor item is added in onCreateContextMenu only while the sensor reports
		// charging.
		registerForContextMenu(sensorImage);

        // Long press on the phone image opens the PIN-protected hidden menu.
        ImageView phoneImage = (ImageView) findViewById(R.id.imageViewOfPhone);
        phoneImage.setOnLongClickListener(hiddenClickListener);

        // Check permissions
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                ) {
            // Only the two location permissions are checked, but when either is missing the whole
            // list is requested in one call, including any already granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.BLUETOOTH_ADMIN,
                            Manifest.permission.BLUETOOTH,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.READ_CALL_LOG,
                            Manifest.permission.READ_CONTACTS,
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.SEND_SMS},
                                MY_PERMISSION_REQUEST);
        }

    }
	
	/**
	 * Draws from the cached flags at once, then asks the service with CHK_NR to report; the reply
	 * arrives through the receiver registered in onResume.
	 */
	private void newRedrawMenu() {
		getSensorImage();
		
		Intent intent = new Intent();
        intent.setAction(this.getString(R.string.app_ui_message));
        intent.putExtra(background_service.BACKGROUND_CMD_MSG, background_service.BACKGROUND_CMD_CHK_NR);
        this.sendBroadcast(intent);
	}

    /**
     * Shows a dialog with a phone-style numeric input; on OK the text must match the fixed code
     * exactly, otherwise the dialog closes with no message.
     */
    private void pinVerification() {
        AlertDialog.Builder alert = new AlertDialog.Builder(cont);

        alert.setTitle(getString(R.string.pref_enter_pin_title));
        final EditText input = new EditText(cont);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        alert.setView(input);

        alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (input.getText().toString().equals("2558")) {
                    // The hidden screen is started with the alarm screen's request code, so it
                    // gets the same result handling.
                    Intent myIntent = new Intent(cont, Telecare24Adaptation.class);
                    startActivityForResult(myIntent, CALL_ACTIVITY_REQUESTCODE);
                }
            }
        });

        // Cancel does nothing itself; AlertDialog dismisses itself when any of its buttons is
        // pressed.
        alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alert.show();
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		// No item is added when the sensor is not charging, so a long press on the sensor then
		// opens an empty menu.
		if (v.getId()==R.id.imageViewOfSensor && sensorCharging) {
			//  add( groupId, itemId, order, title ) 
			menu.add(0, 1, 1, getString(R.string.main_close_sensor));
		}
	}
	
	/**
	 * Only group 0, item 1 sends a command, CLS_SENS; true is returned for every item, so the
	 * selection is always treated as handled here.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item) {
	  final int id = item.getItemId();
	  
	  // Check if context menu item belongs to context menu
	  if(item.getGroupId() == 0) {
		  // Get the menu ID and act accordingly.
		  switch(id) {
		  	case 1:
		  		// Close sensor.		  		
		  		Intent intent = new Intent();
		        intent.setAction(this.getString(R.string.app_ui_message));
		        intent.putExtra(background_service.BACKGROUND_CMD_MSG, background_service.BACKGROUND_CMD_CLS_SENS);
		        this.sendBroadcast(intent);
				
		  		break;
		  }
	  }
	  return true;
	}
	
	/**
	 * Alarm settings open under request code 124, following the list at the top of the class.
	 */
	private View.OnClickListener alarmClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
	        Intent myIntent = new Intent(cont, PreferencesAlarmActivity.class);
            startActivityForResult(myIntent, CALL_ACTIVITY_REQUESTCODE);
	    }
	};
	
	private View.OnClickListener eventClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
	        Intent myIntent = new Intent(v.getContext(), LogActivity.class);
            startActivityForResult(myIntent, LOG_ACTIVITY_REQUESTCODE);
	    }
	};

	private View.OnClickListener settingsClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
	        Intent myIntent = new Intent(v.getContext(), PreferencesServiceActivity.class);
            startActivityForResult(myIntent, SETTINGS_ACTIVITY_REQUESTCODE);
	    }
	};

	private View.OnClickListener aboutClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
	        Intent intent = new Intent(v.getContext(), About.class);
            startActivityForResult(intent, ABOUT_REQUESTCODE);
	    }
	};

    /**
     * The OK handler of the pairing help and too-many-sensors dialogs opens the system Bluetooth
     * settings; when the user comes back, onResume runs the sensor check again.
     */
    DialogInterface.OnClickListener anotherDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    startActivityForResult(intent, BT_MENU_REQUESTCODE);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        }
    };

    /**
     * Returns false, so the long press is not reported as consumed after the PIN dialog is shown.
     */
    private View.OnLongClickListener hiddenClickListener = new View.OnLongClickListener() { @Override
    public boolean onLongClick(View v) {
        pinVerification();

        return false;
    } };

    /**
     * Handles the first pairing prompt. Yes replaces the tracked dialog with a help text that
     * cannot be cancelled and whose only way out leads to Bluetooth settings. No stops further
     * pairing prompts.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    //Yes button clicked
					dlgAlert = new AlertDialog.Builder(cont).create();
					dlgAlert.setMessage(getString(R.string.alert_pair_new_sensor_help));
					dlgAlert.setTitle(getString(R.string.alert_pair_new_sensor_title));
					dlgAlert.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), anotherDialogClickListener);
	  				dlgAlert.setCancelable(false);
					// The show is wrapped because it can throw when the activity's window is no
					// longer valid, and the failure is simply ignored.
					try {
						dlgAlert.show();
					} catch (Exception e) {
						// noWindowToken Exception
					}
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
					ignoreLackofSensor = true;
                    break;
            }
        }
    };

    /**
     * Opens alarm settings under request code 0, which onActivityResult only inspects for the
     * close signal.
     */
    DialogInterface.OnClickListener jumpToAlarmDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(cont, PreferencesAlarmActivity.class);
            startActivityForResult(intent, 0);
        }
    };

	/**
	 * Clears the stored battery-saver flag so the next resume does not show the warning again,
	 * then tells the service with CLS_BATS.
	 */
	DialogInterface.OnClickListener staminaModeAcceptClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Addressed, disregard this
			PreferencesSingleton.store_batt_saver_detected(cont, false);
            Intent intent = new Intent();
            intent.setAction(getString(R.string.app_ui_message));
            intent.putExtra(background_service.BACKGROUND_CMD_MSG, background_service.BACKGROUND_CMD_CLS_BATS);
            sendBroadcast(intent);
        }
	};

    DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Do nothing
        }
    };

    /**
     * Set when the user accepts enabling Bluetooth. onActivityResult runs before onResume, so the
     * onResume that follows the enable screen skips the sensor check and clears the flag, and
     * waitForBluetooth runs the check about 3 seconds later, once the adapter has had time to come
     * up.
     */
    private boolean skipNextOnResumeTest = false;
    /**
     * Closes any tracked dialog, then branches on how many paired devices carry the sensor name:
     * zero leads to a pairing prompt or a Bluetooth enable request, exactly one leads to phone
     * number and battery saver checks, and more than one leads to a request to keep a single
     * sensor.
     */
    private void handleSensorPresense() {
		ensureDialogIsClosed();
		
		// Check sensor presence.
		int count = sensors_paired();
		// With Bluetooth off the bonded device set is empty, so this branch also covers a disabled
		// adapter, which the enable request below handles.
		if (count==0) {
			// Check if we have ignored this before.
			if (!ignoreLackofSensor) {
                // Check if bluetooth is enabled / ask for it to get enabled.
                BluetoothAdapter mBAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBAdapter.isEnabled()) {
                    dlgAlert  = new AlertDialog.Builder(this).create();
                    dlgAlert.setMessage(getString(R.string.alert_pair_new_sensor));
                    dlgAlert.setTitle(getString(R.string.alert_pair_new_sensor_title));
                    dlgAlert.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), dialogClickListener);
                    dlgAlert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), dialogClickListener);
                    dlgAlert.setCancelable(true);
                    try {
                        dlgAlert.show();
                    } catch (Exception e) {
                        // noWindowToken Exception
                    }
                } else {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                }
			} else {
				Log.d(TAG, "Ignoring lack of sensor.");
			}
		} else if (count==1) {
			// Check if phone no has been set.
			if (PreferencesSingleton.retrieve_phone_no(cont).length()<4) {
				dlgAlert  = new AlertDialog.Builder(this).create();
				dlgAlert.setMessage(getString(R.string.alert_alarm_no_not_set));
				dlgAlert.setTitle(getString(R.string.alert_alarm_no_not_set_title));
				dlgAlert.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), jumpToAlarmDialogClickListener);
				dlgAlert.setCancelable(true);
				try {
					dlgAlert.show();
				} catch (Exception e) {
					// noWindowToken Exception
				}
			} else {
				// Check if we are in battery saver/stamina mode.
				if( PreferencesSingleton.retrieve_batt_saver_detected(cont) ) {
					dlgAlert  = new AlertDialog.Builder(this).create();
					dlgAlert.setMessage(getString(R.string.alert_disable_batt_saver));
					dlgAlert.setTitle(getString(R.string.alert_disable_batt_saver_title));
					dlgAlert.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), staminaModeAcceptClickListener);
					dlgAlert.setCancelable(true);
					try {
						dlgAlert.show();
					} catch (Exception e) {
						// noWindowToken Exception
					}
				}
			}
		} else {
			// Reached with two or more sensors paired; the OK button leads to Bluetooth settings
			// so the extra sensors can be removed there.
			if (!ignoreLackofSensor) {
				dlgAlert = new AlertDialog.Builder(this).create();
				dlgAlert.setMessage(getString(R.string.alert_pair_one_sensor));
				dlgAlert.setTitle(getString(R.string.alert_pair_one_sensor_title));
				dlgAlert.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), anotherDialogClickListener);
				dlgAlert.setCancelable(true);
				try {
					dlgAlert.show();
				} catch (Exception e) {
					// noWindowToken Exception
				}
			}
		}
	}
	
	/**
	 * Sets the left status text, the sensor picture, the right percentage text and the connection
	 * icon from the three flags, then refreshes the overlay.
	 */
	private void getSensorImage() {
        TextView temp = (TextView) findViewById(R.id.informationBarLeft);
        ImageView img = (ImageView) findViewById(R.id.imageViewOfSensor);

        if (sensorIsConnected) {
            temp.setText(getString(android.R.string.ok));
            temp = (TextView) findViewById(R.id.informationBarRight);

            if (sensorVoltageIsKnown) {
                // The percentage is bucketed into five coarse labels. For example 65 is above 50
                // but at most 70, so it shows sensor_batt_2 and "50%". A value of 30 or less shows
                // "10%".
                int percentage = mBatteryStatus.get_battery_capacity_state();
                if (percentage <= 30) {
                    img.setImageResource(R.drawable.sensor_batt_0);
                    temp.setText("10%");
                } else if (percentage <= 50) {
                    img.setImageResource(R.drawable.sensor_batt_1);
                    temp.setText("25%");
                } else if (percentage <= 70) {
                    img.setImageResource(R.drawable.sensor_batt_2);
                    temp.setText("50%");
                } else if (percentage <= 90) {
                    img.setImageResource(R.drawable.sensor_batt_3);
                    temp.setText("75%");
                } else {
                    img.setImageResource(R.drawable.sensor_batt_4);
                    temp.setText("100%");
                }
            } else {
                img.setImageResource(R.drawable.sensor_batt_noconn);
                temp.setText("");
            }

            ImageView tempimg = (ImageView) findViewById(R.id.imageViewOfConnection);
            tempimg.setVisibility(View.VISIBLE);
        } else {
            // While disconnected, "not connected" appears only when the service is enabled and
            // exactly one sensor is paired; every other case shows "stopped".
            if (PreferencesSingleton.retrieve_service_enabled_state(cont) && sensors_paired() == 1) {
                temp.setText(getString(R.string.main_menu_status_not_conn));
                temp = (TextView) findViewById(R.id.informationBarRight);
                temp.setText("");
            } else {
                temp.setText(getString(R.string.main_menu_status_stopped));
                temp = (TextView) findViewById(R.id.informationBarRight);
                temp.setText("");
            }
            img.setImageResource(R.drawable.sensor_batt_noconn);

            ImageView tempimg = (ImageView) findViewById(R.id.imageViewOfConnection);
            tempimg.setVisibility(View.INVISIBLE);
        }

        updateSensorIcon();
	}

	/**
	 * Reads the persisted status colour set by the notify broadcast. 1 and any unknown value hide
	 * the overlay, 2 shows yellow, and 3 and 4 both show red.
	 */
	private void updateSensorIcon() {
		int color = PreferencesSingleton.retrieve_status_color(cont);
		
		switch (color) {
			case 1:
			{
                sensorOnTop.setVisibility(View.INVISIBLE);
                sensorOnTop.setImageResource(R.drawable.sensor_batt_noconn_green);
			}
				break;
			case 2:
			{
                sensorOnTop.setVisibility(View.VISIBLE);
                sensorOnTop.setImageResource(R.drawable.sensor_batt_noconn_yellow);
			}
				break;
			case 3:
			{
                sensorOnTop.setVisibility(View.VISIBLE);
                sensorOnTop.setImageResource(R.drawable.sensor_batt_noconn_red);
			}
				break;
			case 4:
			{
                sensorOnTop.setVisibility(View.VISIBLE);
                sensorOnTop.setImageResource(R.drawable.sensor_batt_noconn_red);
			}
				break;
			default:
                sensorOnTop.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Counts bonded Bluetooth devices whose name exactly matches the sensor name; devices that
	 * report no name are skipped.
	 */
	private int sensors_paired() {
		// Get local Bluetooth adapter
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		int count = 0;		
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		
		// If there are paired devices
		if (pairedDevices.size() > 0) {
		    // Count paired devices named as the sensor
		    for (BluetoothDevice device : pairedDevices) {
				String name = device.getName();
				if( name!=null && name.equals(BluetoothControl.OUR_SENSOR_NAME) ) {
					count++;					
				}
		    }
		}
		return count;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The close signal is checked before the request code, so any sub-screen can end the main
		// menu this way.
		if (resultCode==PreferencesSingleton.CLOSE_APP_SIGNALED)
			finish();
		else if (requestCode==REQUEST_ENABLE_BT) {

			// Declining to enable Bluetooth also stops the no-sensor prompts for this activity
			// instance.
			if (resultCode == Activity.RESULT_CANCELED) {
                ignoreLackofSensor = true;
			} else {
                // Check again for sensor presense.
                skipNextOnResumeTest = true;
                new waitForBluetooth().execute();
			}
		}
	}

	@Override
    public void onDestroy() {
        super.onDestroy();
    }
	
	/**
	 * Removes the log file from the root of external storage if present, ignoring the result of
	 * the delete; it runs on every pause, including when this activity opens one of its
	 * sub-screens.
	 */
	private void deleteLogFile() {
		File externalStorageDir = Environment.getExternalStorageDirectory();
		File logFile            = new File(externalStorageDir, LogActivity.LOG_FILE_NAME);	
		
		if (logFile.exists()) {
			logFile.delete();
		}
	}

    /**
     * Once unregistered, status reports are missed while paused; the flags are refreshed after the
     * next resume by the CHK_NR request in newRedrawMenu.
     */
    @Override
    public void onPause() {
        super.onPause();
        mLocalBroadcastManager.unregisterReceiver(handler);
		// Delete the logfile.
		deleteLogFile();
		// Drops the tracked dialog so it is not left attached to a window that is going away.
		ensureDialogIsClosed();
    }

	/**
	 * Registers the receiver first, makes sure the service runs when the stored setting wants it,
	 * runs the sensor check unless the skip flag is set, and then redraws.
	 */
	@Override
	public void onResume() {
		super.onResume();

        if(mLocalBroadcastManager != null) {
            mLocalBroadcastManager.registerReceiver(handler, mFilter);
        }

		// Check status of the service state.
		boolean serviceShouldRun = PreferencesSingleton.retrieve_service_enabled_state(this);
		
		// With the service disabled the sensor is shown as disconnected, so getSensorImage reports
		// it as stopped.
		if( !serviceShouldRun ) {
			sensorIsConnected = false;
		} else {
			// Check that service is running - if it's supposed to be running and it's not, then start it.
			ServiceTools st = new ServiceTools(this);
			// startService is called either way; only when the running check then reports not
			// running is SND_UPD broadcast to the service.
			st.startService();
	
			if( st.service_already_running() ) {
				// Do nothing.
	
			} else {
				// Notify the service through a UI message.
				Intent intent = new Intent();
			    intent.setAction(this.getString(R.string.app_ui_message));
			    intent.putExtra(background_service.BACKGROUND_CMD_MSG, background_service.BACKGROUND_CMD_SND_UPD);
			    this.sendBroadcast(intent);
			}
		}
		if (!skipNextOnResumeTest) {
            handleSensorPresense();
        } else {
            skipNextOnResumeTest = false;
        }
		newRedrawMenu();
	}
	
	/**
	 * Dismisses the tracked dialog only if it is showing, then forgets it, so repeated calls do
	 * nothing.
	 */
	private void ensureDialogIsClosed() {
		// Close and drop the alert dialog
		if (dlgAlert!=null) {
			if (dlgAlert.isShowing()) {
				dlgAlert.dismiss();
			}
			dlgAlert = null;
		}		
	}

    /**
     * Finishes only this activity; the background service is not stopped here.
     */
    private View.OnClickListener exitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    // Dialog shown while waiting for bluetooth to become ready.
    // It works by waiting for a few seconds then dismissing the dialog and checking for the sensor again.
    private class waitForBluetooth extends AsyncTask<Void, Void, Boolean> {
        /**
         * Created in onPreExecute; an AsyncTask instance runs once, so a new task always starts
         * with no dialog.
         */
        Dialog mDialog = null;

        @Override
        protected void onPreExecute() {
            if (mDialog == null) {
                // Indeterminate progress dialog that stays up for the whole wait.
                mDialog = ProgressDialog.show(cont, getString(R.string.please_wait), getString(R.string.bt_turning_on), true);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Fixed 3000 ms wait for the adapter to turn on; an interruption just ends the
                // wait early, and the returned value is not used.
                Thread.sleep(3000);
            } catch (Exception e) {}

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread, so the dialog can be dismissed and the sensor check redone
            // here.
            if ((mDialog != null) && mDialog.isShowing()) {
                mDialog.dismiss();
            }

            handleSensorPresense();
        }
    }

}
