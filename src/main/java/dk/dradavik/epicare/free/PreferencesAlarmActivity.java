/*
 * Lets the user edit the alarm settings (primary and backup phone numbers, SMS text, and an alarm
 * delay of 0 to 30 seconds), loading the stored values from PreferencesSingleton into the form and
 * writing back only the fields that differ. The back, close and save controls each call
 * settingChanged first: with no change they finish at once, otherwise they save directly or offer
 * a yes/no dialog whose listener calls saveSettings. saveSettings checks the numbers, then, if PIN
 * protection is on and no PIN has been entered, opens the PIN dialog and returns false; that
 * dialog's OK reruns saveSettings and finishes with pin_result.
 */
package dk.dradavik.epicare.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class PreferencesAlarmActivity extends Activity {
	
	private static final String TAG = "preferencesActivity";
	private static final boolean D = true;
	/**
	 * Becomes true once the correct PIN is typed and is never reset here, so later saves in the
	 * same activity skip the PIN dialog.
	 */
	boolean pin_entered = false;
	/**
	 * The result the PIN dialog finishes with after saving: 3455 when the save came from close.
	 */
	private int pin_result = RESULT_OK;
	private Context cont;
	
	/**
	 * Answers the save offer raised by the back controls. pin_result is set before saveSettings,
	 * so if the save is diverted to the PIN dialog, that dialog later finishes with RESULT_OK.
	 * When saveSettings fails (invalid number dialog or PIN dialog shown), the activity stays
	 * open. "No" finishes without setting a result, leaving RESULT_CANCELED from onCreate.
	 */
	DialogInterface.OnClickListener saveDialogClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	            pin_result = RESULT_OK;
	            if (saveSettings()){
	            	setResult  (RESULT_OK);
	            	finish();
	            }
	            break;

	        case DialogInterface.BUTTON_NEGATIVE:
	            Toast.makeText(cont, R.string.pref_not_saved, Toast.LENGTH_LONG).show();
	            finish();
	            break;
	        }
	    }
	};
	
	/**
	 * Same as the back offer, but both answers finish with CLOSE_APP_SIGNALED, so the close
	 * request reaches the caller whether or not the changes were saved.
	 */
	DialogInterface.OnClickListener saveCloseDialogClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	            pin_result = PreferencesSingleton.CLOSE_APP_SIGNALED;
	            if (saveSettings()){
	            	setResult  (PreferencesSingleton.CLOSE_APP_SIGNALED);
	            	finish();
	            }
	            break;

	        case DialogInterface.BUTTON_NEGATIVE:
	            Toast.makeText(cont, R.string.pref_not_saved, Toast.LENGTH_LONG).show();
	            setResult  (PreferencesSingleton.CLOSE_APP_SIGNALED);
	            finish();
	            break;
	        }
	    }
	};

    /**
     * Saves without asking. When nothing changed, it finishes with RESULT_OK without touching the
     * PIN check.
     */
    private OnClickListener saveClickListener = new OnClickListener() {
    	public void onClick( View v) {
    		 if (settingChanged()){
    			 pin_result = RESULT_OK;
    			 if (saveSettings()){
    				 setResult  (RESULT_OK);
    				 finish();
    			 }
    		 }else{
    			 setResult  (RESULT_OK);
    			 finish();
    		 }
    	}
    };
    
    /**
     * With unsaved changes, the save offer is shown and the activity stays open until the dialog
     * is answered.
     */
    private OnClickListener closeClickListener = new OnClickListener() {
    	public void onClick( View v) {
    		 if (settingChanged()){
    				AlertDialog.Builder saveDialog = new AlertDialog.Builder(cont);
    				saveDialog.setTitle(getString(R.string.pref_not_saved));  
    				saveDialog.setMessage(getString(R.string.pref_save_settings_offer));
    				saveDialog.setNegativeButton(getString(R.string.no), saveCloseDialogClickListener);
    				saveDialog.setPositiveButton(getString(R.string.yes), saveCloseDialogClickListener);
    				saveDialog.show();
    		 }else{
    			 setResult  (PreferencesSingleton.CLOSE_APP_SIGNALED);
    			 finish();
    		 }
    	}
    };
   
    private OnClickListener backClickListener = new OnClickListener() {
    	public void onClick( View v) {
    		 if (settingChanged()){
    				AlertDialog.Builder saveDialog = new AlertDialog.Builder(cont);
    				saveDialog.setTitle(getString(R.string.pref_not_saved));  
    				saveDialog.setMessage(getString(R.string.pref_save_settings_offer));
    				saveDialog.setNegativeButton(getString(R.string.no), saveDialogClickListener);
    				saveDialog.setPositiveButton(getString(R.string.yes), saveDialogClickListener);
    				saveDialog.show();
    		 }else{
    			 setResult  (RESULT_OK);
    			 finish();
    		 }
    	}
    };
    
    /**
     * Only updates the label while dragging; the new delay reaches storage through saveSettings.
     */
    private SeekBar.OnSeekBarChangeListener mySeekbarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			final TextView delay = (TextView) findViewById(R.id.pref_serv_delay_number);
			delay.setText(Integer.toString(progress) +" "+ getString(R.string.pref_seconds_string));
			
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
    	
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferencesalarmlayout);
		
		cont = this;
		
	    final RelativeLayout backLayout = (RelativeLayout) findViewById(R.id.upperLeftLayout);
	    final TextView backText = (TextView) findViewById(R.id.upperLeftFilling);
	    final ImageButton backButton = (ImageButton) findViewById(R.id.upperLeftButton); 
	    backLayout.setOnClickListener(backClickListener);
	    backText.setOnClickListener(backClickListener);
	    backButton.setOnClickListener(backClickListener);
	    
	    final RelativeLayout closeLayout = (RelativeLayout) findViewById(R.id.upperRightLayout);
	    final TextView closeText = (TextView) findViewById(R.id.upperRightFilling);
	    final Button closeButton = (Button) findViewById(R.id.upperRightButton); 
	    closeLayout.setOnClickListener(closeClickListener);
	    closeText.setOnClickListener(closeClickListener);
	    closeButton.setOnClickListener(closeClickListener);
	    
		final EditText phoneNumber = (EditText) findViewById(R.id.pref_edit_phone_number);
		String temp_string = PreferencesSingleton.retrieve_phone_no(cont);
		// Stored strings shorter than two characters are not copied into the field, so the field
		// keeps the text the layout gives it.
		if (temp_string.length() > 1 ) phoneNumber.setText(temp_string);
		
		final EditText backupNumber = (EditText) findViewById(R.id.pref_edit_backup_number);
		temp_string = PreferencesSingleton.retrieve_backup_no(cont);
		if (temp_string.length() > 1 ) backupNumber.setText(temp_string);

		final EditText smsText = (EditText) findViewById(R.id.pref_edit_sms_text);
		temp_string = PreferencesSingleton.retrieve_sms_text(cont);
		if (temp_string.length() > 1 ) smsText.setText(temp_string);
		
		// Creating the back button and alikes 
        final RelativeLayout save = (RelativeLayout) findViewById(R.id.pref_alarm_back_line);
        save.setOnClickListener(saveClickListener);
		
		//Setting the seekbar value
        SeekBar seekBar = (SeekBar) findViewById(R.id.pref_alarm_delay_seekbar);
        // An out-of-range stored delay is clamped and written back, for example 45 becomes 30.
        // Without the write-back, settingChanged would compare progress 30 against the stored 45
        // and report a change the user never made.
        int temp = PreferencesSingleton.retrieve_alarm_delay_seconds(cont);
        
        //saftey check 
        if (temp > 30) {
        	temp = 30;
        	PreferencesSingleton.store_alarm_delay_seconds(temp, cont);
        }else if (temp < 0){
        	temp = 0;
        	PreferencesSingleton.store_alarm_delay_seconds(temp, cont);
        }
        seekBar.setProgress(temp);
        seekBar.setOnSeekBarChangeListener(mySeekbarListener);
        
		final TextView delay = (TextView) findViewById(R.id.pref_serv_delay_number);
		delay.setText(Integer.toString(temp) +" "+ getString(R.string.pref_seconds_string));
        
        ScrollingMovementMethod.getInstance();
        
        // Hide the save line while the soft keyboard takes up the screen
        final View activityRootView = findViewById(R.id.alarmView);
		// Treats a large gap between the window's root height and this view's height as the soft
		// keyboard being open. Example: display height 1200 gives a threshold of 400; a root of
		// 1200 and a view of 700 gives a gap of 500, so the save line is hidden.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						int heightDiff = activityRootView.getRootView().getHeight()
								- activityRootView.getHeight();
						Display display = getWindowManager().getDefaultDisplay();
						Log.d(TAG,Integer.toString(display.getHeight()/3));
						if (heightDiff > (display.getHeight()/3)) {
							hideBack();
						} else {
							showBack();
						}
					}
				});

		// Default result for any exit path that finishes without setting one, such as the "No"
		// answer on the back dialog or a system back with unsaved changes.
		setResult  (RESULT_CANCELED);
    }

	private void hideBack(){
		final RelativeLayout layout = (RelativeLayout) findViewById(R.id.pref_alarm_back_line);
		layout.setVisibility(View.GONE);
	}
	
	private void showBack(){
		final RelativeLayout layout = (RelativeLayout) findViewById(R.id.pref_alarm_back_line);
		layout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The dialog is asynchronous, so the returned value only reflects the state before the user
	 * types. It is true when protection is off or a PIN was already entered, and false while the
	 * dialog is pending.
	 */
	private boolean pinVerification(){
		
		if (PreferencesSingleton.retrieve_pin_protect_settings(cont) && !pin_entered){
			AlertDialog.Builder alert = new AlertDialog.Builder(cont);

			alert.setTitle(getString(R.string.pref_enter_pin_title));

			// Set an EditText view to get user input 
			final EditText input = new EditText(cont);
			input.setInputType(InputType.TYPE_CLASS_PHONE);
			alert.setView(input);

			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			  // A wrong PIN only shows a toast. The dialog closes and the user must start the save
			  // again.
			  if (input.getText().toString().equals(PreferencesSingleton.retrieve_pin_code(cont))){
				 pin_entered = true;
				 // pin_entered is now true, so this second saveSettings call passes the PIN gate
				 // and writes the fields. It finishes with the result chosen by whichever path
				 // started the save.
				 if (saveSettings()){
	            	setResult  (pin_result);
	            	finish();
	            }
			  }else{
				  Toast.makeText(cont, getString(R.string.pref_invalid_pin_toast), Toast.LENGTH_LONG).show();
			  }
			  
			  }
			});

			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			  // nothing
		  	}
			});

			alert.show();
		}

		
		return (!PreferencesSingleton.retrieve_pin_protect_settings(cont) || pin_entered);
	}

	/**
	 * Returns true only when the fields were written. Both numbers are checked before anything is
	 * stored, so an invalid backup number prevents the primary number from being saved too. Only
	 * numbers that differ from the stored ones are checked.
	 */
	private boolean saveSettings(){
    	
    	boolean success = true;
    	boolean error = false;
    	String editString;
		EditText editField = (EditText) findViewById(R.id.pref_edit_phone_number);
		editString = editField.getText().toString();
		// verify_number returns true for an invalid number, so error holds that flag.
		if (!editString.equals( PreferencesSingleton.retrieve_phone_no(cont))){
			error = verify_number(editString);
		}
		
		if (!error){
			EditText editField2 = (EditText) findViewById(R.id.pref_edit_backup_number);
			editString = editField2.getText().toString();
			if (!editString.equals( PreferencesSingleton.retrieve_backup_no(cont))){
				error = verify_number(editString);
			}
		}

		if (!error){
			
				  // Writes happen only past this gate; otherwise the PIN dialog takes over and the
				  // save is retried from its OK button.
				  if (!PreferencesSingleton.retrieve_pin_protect_settings(cont) || pin_entered){
					// Saving the phone number 
					EditText editField2 = (EditText) findViewById(R.id.pref_edit_phone_number);
					editString = editField2.getText().toString();
					if (!editString.equals( PreferencesSingleton.retrieve_phone_no(cont))){
						// updateNumber checks the number again and records the change with
						// EventLogging before storing it.
						updateNumber(editString, true);
					}
			
					// Saving the backup number 
					EditText editField3 = (EditText) findViewById(R.id.pref_edit_backup_number);
					editString = editField3.getText().toString();
					if (!editString.equals(PreferencesSingleton.retrieve_backup_no(cont)))
						updateNumber( editString, false);
			
					// Saving the SMS text
					EditText editField4 = (EditText) findViewById(R.id.pref_edit_sms_text);
					editString = editField4.getText().toString();
					if (!editString.equals(PreferencesSingleton.retrieve_sms_text(cont)))
						PreferencesSingleton.store_sms_text(editString, cont);
				
					// Saving the seekbar
					SeekBar seekBar = (SeekBar) findViewById(R.id.pref_alarm_delay_seekbar);
					int temp = seekBar.getProgress();
					if (temp != PreferencesSingleton.retrieve_alarm_delay_seconds(cont)){
						PreferencesSingleton.store_alarm_delay_seconds(temp, cont);
					}
				  }else{
					  // success is set to false so callers do not finish; the PIN dialog's OK
					  // handler completes the save and the exit.
					  pinVerification();
					  success = false;
				  }

		}else{
			invalidNumberDialog();
		}
		if (error) success = false;
		
    	
		return success;
    }
    
    /**
     * Compares each field with its stored value in the order phone, backup, SMS text, delay, and
     * stops at the first difference.
     */
    private boolean settingChanged(){
        	
        	boolean changed = false;
        	String editString;
    		EditText editField = (EditText) findViewById(R.id.pref_edit_phone_number);
    		editString = editField.getText().toString();
    		if (!editString.equals(PreferencesSingleton.retrieve_phone_no(cont)))
    			changed = true;
    		

    		if (!changed){
    			EditText editField2 = (EditText) findViewById(R.id.pref_edit_backup_number);
    			editString = editField2.getText().toString();
    			if (!editString.equals(PreferencesSingleton.retrieve_backup_no(cont)))
    				changed = true;
    		}

    		if (!changed){
    			EditText editField3 = (EditText) findViewById(R.id.pref_edit_sms_text);
    			editString = editField3.getText().toString();
    			if (!editString.equals(PreferencesSingleton.retrieve_sms_text(cont)))
    				changed = true;
    		}
    		
    		if (!changed){
    			SeekBar seekBar = (SeekBar) findViewById(R.id.pref_alarm_delay_seekbar);
    			int delay = seekBar.getProgress();
    			if (delay !=  PreferencesSingleton.retrieve_alarm_delay_seconds(cont)){
    				changed = true;
    			}
    		}

    		return changed;
        }
    
    /**
     * Returns true when the number is invalid. An empty string is accepted, which allows a number
     * to be cleared. One to four characters are rejected, for example "112". Longer input must
     * parse as a long, so "12 34 56" fails because of its spaces, and a 20-digit string fails
     * because it overflows.
     */
    private boolean verify_number(String number){
		boolean stringError = false;
		if (number.length() == 0){
			stringError = false;
		}else if (number.length() <= 4)
			stringError = true;
		else{
			try {
				Long.parseLong(number);
			} catch (Exception e) {
				stringError = true;
			}
		}
    	return stringError;
    }
    
    /**
     * Returns the same error flag as verify_number; storage and the event log are only touched for
     * a valid number.
     */
    private boolean updateNumber(String number, boolean primary_number){
		boolean stringError = verify_number(number);
    	if (!stringError){
    		// The number is valid  update the calls page with the event
    		
    		EventLogging Eventlog = new EventLogging(cont);
    		Eventlog.logNumberChange(primary_number, number);
    		
    		// primary_number selects which preference is written: true for the phone number, false
    		// for the backup number.
    		if (primary_number){
    			if (D) Log.d(TAG,"Updating phone number to: " + number);
    			PreferencesSingleton.store_phone_no(number, cont);
    		}else{
    			if (D) Log.d(TAG,"Updating backup number to: " + number);
    			PreferencesSingleton.store_backup_no(number, cont);
    		}

    	}else{
    		if (D) Log.d(TAG,"Invalid phone number given: " + number + " " + number.length());
    	}
    	return stringError;
    }
    /* creates a dialog when an invalid number is entered */
    private void invalidNumberDialog(){  
    	AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(cont);
    	dlgAlert.setMessage(R.string.pref_alarm_invalid_number);
    	dlgAlert.setTitle(R.string.pref_alarm_invalid_number_title);
    	// A null listener only dismisses the dialog, leaving the activity open so the user can
    	// correct the number.
    	dlgAlert.setPositiveButton(android.R.string.ok, null);
    	dlgAlert.setCancelable(true);
    	dlgAlert.create().show();
	   }

    /**
     * The system back key never offers to save. Unchanged settings finish with RESULT_OK; with
     * changes, a toast is shown and the activity finishes with RESULT_CANCELED from onCreate.
     */
    @Override
	    public void onBackPressed() {
    	      if(!settingChanged()){
    	    	 setResult  (RESULT_OK);
		    }else{
		    	 Toast.makeText(cont, R.string.pref_not_saved, Toast.LENGTH_LONG).show();
		    }
    	       super.onBackPressed();
	    }

}
