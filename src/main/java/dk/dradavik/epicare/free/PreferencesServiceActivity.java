/*
 * Shows the service settings screen, where each checkbox loads its state from PreferencesSingleton
 * in onCreate and writes it back through click listeners. Every change passes through
 * pinVerification first. When PIN protection is on, that check shows a non-blocking PIN dialog and
 * allows changes only after a correct entry in this activity instance. The service checkbox starts
 * or stops the service through ServiceTools. The location SMS checkbox may send the user to
 * location settings, and onActivityResult completes that path. A CLOSE_APP_SIGNALED result, from
 * the close button or from a child activity, is passed back up through setResult and finish.
 */
package dk.dradavik.epicare.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class PreferencesServiceActivity extends Activity {
    protected static final String TAG = "ServicePreferences";
    /**
     * Gates the debug log of the last clicked checkbox text at the end of checkboxClickListener.
     */
    protected static final boolean D = true;
    protected static final boolean DEBUG = true; 
    /**
     * Holds this activity as the Context for the anonymous listeners, where this would refer to
     * the listener itself; it is set in onCreate before any listener can run.
     */
    private Context cont;
    /**
     * Request code for the location settings screen; onActivityResult matches it to finish
     * enabling location SMS.
     */
    private final int GPS_ENABLED_REQUEST_NUMBER = 123;
    /**
     * Request code for child activities whose result is checked only for CLOSE_APP_SIGNALED, since
     * onActivityResult has no branch for 111.
     */
    private final int UNUSED_REQUESTCODE = 111;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferencesservicelayout);
        cont = this;
        
        CheckedTextView serviceIsRunning = (CheckedTextView)findViewById(R.id.pref_service_checkbox);
        // Each box is checked here only when the stored value is true; otherwise it keeps the
        // layout's initial state.
        if (PreferencesSingleton.retrieve_service_enabled_state(this)){
            serviceIsRunning.setChecked(true);
        }
        serviceIsRunning.setOnClickListener(checkboxClickListener);
        
        CheckedTextView lowBattSms = (CheckedTextView)findViewById(R.id.pref_lowbatt_checkbox);
        if (PreferencesSingleton.retrieve_low_battery_sms_warning(this)){
            lowBattSms.setChecked(true);
        }
        lowBattSms.setOnClickListener(checkboxClickListener);
        
        CheckedTextView oorSms = (CheckedTextView)findViewById(R.id.pref_oor_sms_checkbox);
        if (PreferencesSingleton.retrieve_out_of_range_sms(this)){
        	oorSms.setChecked(true);
        }
        oorSms.setOnClickListener(checkboxClickListener);
        
        CheckedTextView pinLocked = (CheckedTextView)findViewById(R.id.pref_pin_checkbox);
        if (PreferencesSingleton.retrieve_pin_protect_settings(this)){
        	pinLocked.setChecked(true);
        }
        // Uses its own listener because turning PIN protection on needs the two-step PIN entry
        // instead of a plain toggle.
        pinLocked.setOnClickListener(pinboxClickListener);
        
        CheckedTextView alarmSms = (CheckedTextView)findViewById(R.id.pref_alarm_sms_checkbox);
        if (PreferencesSingleton.retrieve_sms_after_alarm(this)){
        	alarmSms.setChecked(true);
        }
        alarmSms.setOnClickListener(checkboxClickListener);
        
        CheckedTextView locSms = (CheckedTextView)findViewById(R.id.pref_loc_sms_checkbox);
        if (PreferencesSingleton.retrieve_location_sms_enabled(this)){
        	locSms.setChecked(true);
        }
        locSms.setOnClickListener(checkboxClickListener);
        
        RelativeLayout backLayout = (RelativeLayout)findViewById(R.id.upperLeftLayout);
        TextView backText = (TextView)findViewById(R.id.upperLeftFilling);
        ImageButton backButton = (ImageButton)findViewById(R.id.upperLeftButton);
        backLayout.setOnClickListener(backClickListener);
        backText.setOnClickListener(backClickListener);
        backButton.setOnClickListener(backClickListener);
        
        RelativeLayout locField = (RelativeLayout)findViewById(R.id.pref_loc_based_call);
        locField.setOnClickListener(locBasedClickListener);
        
    	RelativeLayout closeLayout = (RelativeLayout)findViewById(R.id.upperRightLayout);
    	TextView closeText = (TextView)findViewById(R.id.upperRightFilling);
    	Button closeButton = (Button)findViewById(R.id.upperRightButton);
    	closeLayout.setOnClickListener(closeClickListener);
    	closeText.setOnClickListener(closeClickListener);
    	closeButton.setOnClickListener(closeClickListener);
        
    }
    
    // Exits the complete application
	private OnClickListener closeClickListener = new OnClickListener(){
		public void onClick(View v) {
			// Passes CLOSE_APP_SIGNALED back to the starting activity, unlike the back listener,
			// which finishes without setting a result.
			setResult(PreferencesSingleton.CLOSE_APP_SIGNALED);
			finish();			
		}
	};
    
    private OnClickListener locBasedClickListener = new OnClickListener(){
		public void onClick(View v){			
			// A null license info and a non-SUCCESS availability result both lead to the same
			// prompt offering to install Play services; CallLocationActivity opens only when both
			// checks pass.
			if (GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(cont) == null){
				AlertDialog.Builder dlgAlert = new AlertDialog.Builder(cont);
				dlgAlert.setMessage(getString(R.string.google_play_missing));
			    dlgAlert.setPositiveButton(getString(R.string.yes), installPlayClickListener);
			    dlgAlert.setNegativeButton(getString(R.string.no), cancelClickListener);
			    dlgAlert.setCancelable(true);
			    dlgAlert.show();		
			}else{
				if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(cont)!= ConnectionResult.SUCCESS) {
					AlertDialog.Builder dlgAlert = new AlertDialog.Builder(cont);
					dlgAlert.setMessage(getString(R.string.google_play_missing));
				    dlgAlert.setPositiveButton(getString(R.string.yes), installPlayClickListener);
				    dlgAlert.setNegativeButton(getString(R.string.no), cancelClickListener);
				    dlgAlert.setCancelable(true);
				    dlgAlert.show();		       
			    }else{
					Intent myIntent = new Intent(v.getContext(),CallLocationActivity.class);
					// Started for result so that a CLOSE_APP_SIGNALED coming back from it reaches
					// onActivityResult and closes this screen too.
					PreferencesServiceActivity.this.startActivityForResult(myIntent, UNUSED_REQUESTCODE);    
				}
			}
		}
    };
    DialogInterface.OnClickListener installPlayClickListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	        // Opens the store page for the Play services package through a market URI.
	        Uri marketUri = Uri.parse("market://details?id=com.google.android.gms");
	    	Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
	    	PreferencesServiceActivity.this.startActivityForResult(marketIntent, UNUSED_REQUESTCODE);
	    }
	};
    DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
	    // Does nothing, so the dialog is simply dismissed and no setting changes.
	    public void onClick(DialogInterface dialog, int which) {
		}
	};
    
    private OnClickListener backClickListener = new OnClickListener(){
    	public void onClick(View v){
    		finish();
    	}
    };
    
    /**
     * Registered as both the Yes and No button of the stop warning, so it checks which button was
     * pressed. Only the positive button stores false, unchecks the box and stops the service; No
     * leaves everything unchanged.
     */
    DialogInterface.OnClickListener switchserviceoff = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	        if (DialogInterface.BUTTON_POSITIVE == which){
	    		PreferencesSingleton.store_service_enabled_state(false, cont);
	    		CheckedTextView serviceIsRunning = (CheckedTextView)findViewById(R.id.pref_service_checkbox);
	    		serviceIsRunning.setChecked(false);
	    		ServiceTools mServiceTools = new ServiceTools(cont);
	    		mServiceTools.stopService();
		    }
		}
	};
	
	// If GPS is off ask user to enable it
	DialogInterface.OnClickListener OkClickListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	        if (DialogInterface.BUTTON_POSITIVE == which){
	    		// Enable GPS
	    		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	    		// The result comes back to onActivityResult, which rechecks both providers instead
	    		// of relying on the resultCode.
	    		startActivityForResult(intent,GPS_ENABLED_REQUEST_NUMBER );
		    }
		}
	};
    
    /**
     * Set once a correct PIN is entered and never reset here, so one correct entry unlocks all
     * changes for the life of this activity instance.
     */
    private boolean pin_entered = false;
    /**
     * Holds the first PIN typed in setPinCode between its two dialogs; when empty, the next dialog
     * asks for a new PIN rather than a repeat.
     */
    private String new_code = "";
    private OnClickListener pinboxClickListener = new OnClickListener(){
		public void onClick(View v){	
			if (pinVerification()){
				// Unchecking only stores false. Checking does not toggle here; setPinCode checks
				// the box only after two matching entries.
				if(((CheckedTextView)v).isChecked()){
					((CheckedTextView)v).toggle();
					PreferencesSingleton.store_pin_protect_settings(((CheckedTextView)v).isChecked(), cont);
				}else{
					setPinCode();
				}
			}
		}
	};
    
    /**
     * Holds the text of the last clicked checkbox, used to pick the branch and logged at the end.
     */
    private String info = " ";
    private OnClickListener checkboxClickListener = new OnClickListener(){
		public void onClick(View v){
			// The branch is chosen by comparing the box's displayed text with string resources, so
			// each layout text must equal its resource exactly or the click does nothing.
			info = ((CheckedTextView) v).getText().toString();
			if (pinVerification()){
				if(getString(R.string.pref_service_run).equals(info)){	
					// This will set the service on or off
					Boolean disable_service = ((CheckedTextView)v).isChecked();
					// Checked means the service is running, so a click asks to stop it with a
					// warning; a click on an unchecked box starts it at once with no dialog.
					if (disable_service){
						AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(cont);
						dlgAlert.setMessage(R.string.service_stopped_warning);
						dlgAlert.setTitle(R.string.service_stopped_warning_title);
						dlgAlert.setPositiveButton(getString(R.string.yes), switchserviceoff);
						dlgAlert.setNegativeButton(getString(R.string.no), switchserviceoff);
						dlgAlert.setCancelable(true);
						(dlgAlert.create()).show();
					}else{
						// Start the initialization sequence
			    		PreferencesSingleton.store_service_enabled_state(true, cont);
			    		CheckedTextView serviceIsRunning = (CheckedTextView)findViewById(R.id.pref_service_checkbox);
			    		serviceIsRunning.setChecked(true);
			    		ServiceTools mServiceTools = new ServiceTools(cont);
			    		mServiceTools.startService();
					}
				}else if (getString(R.string.pref_lowbatt_sms).equals(info)){
					((CheckedTextView) v).toggle();
					PreferencesSingleton.store_low_battery_sms_warning(((CheckedTextView) v).isChecked(), cont);
				}else if (getString(R.string.pref_oor_sms).equals(info)){
					((CheckedTextView) v).toggle();
					PreferencesSingleton.store_out_of_range_sms(((CheckedTextView) v).isChecked(), cont);
				} else if (getString(R.string.pref_alarm_sms).equals(info)){
					((CheckedTextView) v).toggle();
					PreferencesSingleton.store_sms_after_alarm(((CheckedTextView) v).isChecked(), cont);
				} else if (getString(R.string.pref_loc_sms).equals(info)){
					LocationManager locMan = (LocationManager)cont.getSystemService(Context.LOCATION_SERVICE);
					// Turning the option on (box unchecked) requires both the GPS and network
					// providers. If either is off, the box is not toggled and the user is offered
					// location settings. Turning it off skips this check.
					if (!((CheckedTextView) v).isChecked() && !(locMan.isProviderEnabled(LocationManager.GPS_PROVIDER) && locMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER))){
						// Ask user to enable location services
						AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(cont);
						dlgAlert.setMessage(R.string.alert_enable_location_service_txt);
						dlgAlert.setTitle(R.string.alert_enable_location_service_title);
						dlgAlert.setPositiveButton(getString(android.R.string.ok), OkClickListener);
						dlgAlert.setNegativeButton(getString(android.R.string.cancel), cancelClickListener);
						dlgAlert.setCancelable(true);
						(dlgAlert.create()).show();
					}else{
						// Location is on or the option is being turned off, so toggle the checkbox and store it in preferences
						((CheckedTextView) v).toggle();
						// After the toggle, checked means the option was just turned on, so a
						// notice about GPS power is shown; the box stays on whichever button the
						// user taps.
						if (((CheckedTextView) v).isChecked()){
							AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(cont);
							dlgAlert.setMessage(R.string.alert_enable_gps_power);
							dlgAlert.setTitle(R.string.alert_enable_gps_power_title);
							dlgAlert.setPositiveButton(getString(android.R.string.ok), null);
							dlgAlert.setCancelable(true);
							(dlgAlert.create()).show();
						}
						PreferencesSingleton.store_location_sms_enabled(((CheckedTextView) v).isChecked(), cont);
					}
				}
				if (D) Log.d(TAG, info);
			}
		}
	};
    
    /**
     * This function checks if the correct pin code has been entered to allow changes to settings
     * by verification. If pin code is wrong, an error message is presented to the user
     * @return true if pin protection is off or the correct pin code has been entered. Return false otherwise
     */
    private boolean pinVerification(){
    	// The dialog does not block, so with protection on and no PIN entered yet, this call shows
    	// it and returns false. The user must tap the setting again after entering the correct
    	// PIN.
    	if (PreferencesSingleton.retrieve_pin_protect_settings(cont) && !pin_entered){    		
    		AlertDialog.Builder alert = new AlertDialog.Builder(cont);
    		alert.setTitle(getString(R.string.pref_enter_pin_title));
    		final EditText input = new EditText(cont);
    		input.setInputType(InputType.TYPE_CLASS_PHONE);
    		alert.setView(input);
    		alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener(){
    			public void onClick(DialogInterface dialog, int whichButton){
    				// Compares the typed text with the stored PIN exactly; a wrong entry leaves
    				// pin_entered false and shows a toast.
    				if (input.getText().toString().equals(PreferencesSingleton.retrieve_pin_code(cont))){
    					pin_entered = true;
    				}else{
    					Toast.makeText(cont, getString(R.string.pref_invalid_pin_toast), Toast.LENGTH_LONG).show();
    				}
    			}
    		});
    		alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener(){
    			public void onClick(DialogInterface dialog, int which){
    				return;
    			}
    		});
    		alert.show();
    	}
    	return (!PreferencesSingleton.retrieve_pin_protect_settings(cont) || pin_entered);
    }
    
    
    /**
     * Asks for a new pin code twice and stores it when both entries match
     */
    private void setPinCode(){
    	AlertDialog.Builder alert = new AlertDialog.Builder(cont);
    	// The title depends on new_code: empty asks for a new PIN, while a stored first entry asks
    	// the user to re-enter it.
    	if (new_code.length() < 1){
    		alert.setTitle(getString(R.string.pref_enter_new_pin_title));
    	}else{
    		alert.setTitle(getString(R.string.pref_reenter_new_pin_title));
    	}
    	final EditText input = new EditText(cont);
    	input.setInputType(InputType.TYPE_CLASS_PHONE);
    	alert.setView(input);
    	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
    		public void onClick(DialogInterface dialog, int whichButton){
    			// Example: entering 1234 stores it in new_code and reopens the dialog. Entering
    			// 1234 again turns protection on, checks the box and stores the PIN. Entering 4321
    			// instead clears new_code and saves nothing. An empty first entry also falls to
    			// the last branch.
    			if (new_code.length() >= 1 && input.getText().toString().equals(new_code)){
    				// update preferences
    				PreferencesSingleton.store_pin_protect_settings(true, cont);
    		        CheckedTextView pinLocked = (CheckedTextView)findViewById(R.id.pref_pin_checkbox);
    		        if (PreferencesSingleton.retrieve_pin_protect_settings(cont)){
    		        	pinLocked.setChecked(true);
    		        }
    				PreferencesSingleton.store_pin_code(input.getText().toString(), cont);
    				new_code = "";
    			}else if (new_code.length() == 0 && input.length() >= 1){
    				new_code = input.getText().toString();
    				setPinCode();
    			}else{
    				new_code = "";
    			}
    		}
    	});
    	// Cancel at either step clears new_code, so the next attempt starts again from the first
    	// prompt.
    	alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
    		public void onClick(DialogInterface dialog, int which){
    			new_code = "";
    			return;
    		}
    	});
    	alert.show();
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both providers must be on, and then both alarm SMS and location SMS are enabled and
		// their boxes checked; any other outcome leaves the settings unchanged.
		if (requestCode == GPS_ENABLED_REQUEST_NUMBER){	
			LocationManager locMan = (LocationManager)cont.getSystemService(Context.LOCATION_SERVICE);
			if (locMan.isProviderEnabled(LocationManager.GPS_PROVIDER)&& locMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
				// set alarm_sms and location_sms to true
				PreferencesSingleton.store_sms_after_alarm(true, cont);
				CheckedTextView alarmSmsCheckbox = (CheckedTextView)findViewById(R.id.pref_alarm_sms_checkbox);
				alarmSmsCheckbox.setChecked(true);			
				PreferencesSingleton.store_location_sms_enabled(true, cont);
				CheckedTextView locSmsCheckbox = (CheckedTextView)findViewById(R.id.pref_loc_sms_checkbox);
				locSmsCheckbox.setChecked(true);
			}
		}else if (resultCode == PreferencesSingleton.CLOSE_APP_SIGNALED){
			setResult(PreferencesSingleton.CLOSE_APP_SIGNALED);
			finish();
		}
	}

}
