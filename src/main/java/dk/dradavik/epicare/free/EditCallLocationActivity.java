package dk.dradavik.epicare.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

public class EditCallLocationActivity extends Activity {
	
	protected static final String TAG = "EditDialLocation";
	protected static final boolean DEBUG = false;
	private Context mCont;
	private final int MAP_MOVE_REQ_CODE = 10;
	private int selected_location = 0;
	private Double latitude = null;
	private Double longitude = null;
	private int radius = 0;
	private int new_location_radius = 0;

	private Location new_location;
	
	/*
	 * If users deletes all the digits in input field and press enter,
	 * hide soft keyboard.
	 */
	private OnEditorActionListener editKeyListener = new OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Every editor action just hides the keyboard and is consumed, so Enter never moves
			// focus or submits.
			InputMethodManager imm =  (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			return true;
		}
	};
	
	private OnClickListener newPosClickListener = new OnClickListener()
	{ 
		@Override public void onClick(View v) 
		{
			Intent myIntent = new Intent(mCont, OurMapActivity.class);
			myIntent.putExtra(OurMapActivity.MAP_LAT_KEY,latitude);
			myIntent.putExtra(OurMapActivity.MAP_LONG_KEY,longitude);
			myIntent.putExtra(OurMapActivity.MAP_RAD_SIZE,radius);
			myIntent.putExtra(OurMapActivity.MAP_STORE_ENTRY,selected_location);
			startActivityForResult(myIntent,MAP_MOVE_REQ_CODE);		
		}
	};
	/*
     * Some boolean to check if we can open a page before pin is entered.
     */
    private boolean pin_entered = false;
    /*
     * The result the PIN dialog finishes with after saving: 3455 when the save came from close.
     */
    private int pin_result = RESULT_OK;
    
    DialogInterface.OnClickListener saveDialogClickListener = new DialogInterface.OnClickListener() 
    {
        @Override
        public void onClick(DialogInterface dialog, int which) 
        {
        	// Yes
            if (DialogInterface.BUTTON_POSITIVE == which)
            {       	
            	// saveSettings returns false both on an invalid number and while a PIN dialog is
            	// pending; in the PIN case the PIN dialog's own handler saves and finishes.
            	pin_result = RESULT_OK;
            	if (saveSettings() ) 
                {
					setResult(RESULT_OK);
					finish();
                }	
            } 
            // No
            else
            {
            	Toast toast = Toast.makeText(mCont, R.string.pref_not_saved, Toast.LENGTH_LONG);
            	toast.show();
            	finish();
            }
        }
         
    };  
    
    DialogInterface.OnClickListener saveCloseDialogClickListener = new DialogInterface.OnClickListener() 
    {
        @Override
        public void onClick(DialogInterface dialog, int which) 
        {
        	// Yes
            if (DialogInterface.BUTTON_POSITIVE == which)
            {       	
            	pin_result = PreferencesSingleton.CLOSE_APP_SIGNALED;
            	if (saveSettings() ) 
                {
					// 3455 is the "close" result; onActivityResult forwards it upward so every
					// screen in the chain finishes, not just this one.
					setResult(PreferencesSingleton.CLOSE_APP_SIGNALED);
					finish();
                }	
            } 
            // No
            else
            {
            	Toast toast = Toast.makeText(mCont, R.string.pref_not_saved, Toast.LENGTH_LONG);
            	toast.show();
            	// Declining to save still closes the whole chain, unlike the back path which only
            	// finishes this screen.
            	setResult(PreferencesSingleton.CLOSE_APP_SIGNALED);
				finish();
            }
        }
         
    }; 
    
    private OnClickListener saveClickListener = new OnClickListener()
	{
		public void onClick(View v) 
		{
			if (settingChanged()) 
			{
				pin_result = RESULT_OK;
				if(saveSettings() )
				{
					setResult(RESULT_OK);
					finish();
				}
			}
			else
			{
				EditText editField =  (EditText) findViewById(R.id.loc_edit_phone_number);
				String editString = editField.getText().toString();
				// Nothing changed: a non-empty stored main number counts as a configured entry and
				// reports OK, an empty one only warns; the screen closes either way.
				if (editString.length() != 0)
				{
					setResult(RESULT_OK);
				}
				else
				{
					Toast toast = Toast.makeText(mCont, R.string.pref_not_saved, Toast.LENGTH_LONG);
					toast.show();
				}
				finish();
			}
			return;
		}
    };
	
    
    /**
     * The listener/event for the close button
     **/
    private OnClickListener closeClickListener = new OnClickListener()
	{
		public void onClick(View v) 
		{
			if (settingChanged() ) {
				AlertDialog.Builder saveDialog = new AlertDialog.Builder(mCont);
	            saveDialog.setTitle(getString(R.string.pref_not_saved));
	            saveDialog.setMessage(getString(R.string.pref_save_settings_offer));
	            saveDialog.setNegativeButton(getString(R.string.no), saveCloseDialogClickListener);
	            saveDialog.setPositiveButton(getString(R.string.yes), saveCloseDialogClickListener);
	            saveDialog.show();
			}
			else
			{
				setResult(PreferencesSingleton.CLOSE_APP_SIGNALED);
				finish();
			}
			return;
		}
    };
    
    
	/* 
	 * The listener for the back buttons
	 * On clicks here, we check for change, asks for save if there is a change
	 */
	private OnClickListener backClickListener = new OnClickListener()
	{
		public void onClick(View v) {
			// Check for change, ask for save if there is change
			if (settingChanged() ) {
				AlertDialog.Builder saveDialog = new AlertDialog.Builder(mCont);
	            saveDialog.setTitle(getString(R.string.pref_not_saved));
	            saveDialog.setMessage(getString(R.string.pref_save_settings_offer));
	            saveDialog.setNegativeButton(getString(R.string.no), saveDialogClickListener);
	            saveDialog.setPositiveButton(getString(R.string.yes), saveDialogClickListener);
	            saveDialog.show();
			}
			else
			{
				setResult(RESULT_OK);
				finish();
			}
			return;
	    } 
	};

	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras;
		setContentView(R.layout.editcalllocationlayout);
		extras = getIntent().getExtras();
		
		/*
		 * Backbuttons
		 */
		RelativeLayout backLayout = (RelativeLayout) findViewById(R.id.upperLeftLayout);
		TextView backText = (TextView) findViewById(R.id.upperLeftFilling);
		ImageButton backButton = (ImageButton) findViewById(R.id.upperLeftButton);
		backLayout.setOnClickListener(backClickListener);
		backText.setOnClickListener(backClickListener);
		backButton.setOnClickListener(backClickListener);
		
		/*
		 * Closebuttons
		 */
		RelativeLayout upperRightLayout = (RelativeLayout) findViewById(R.id.upperRightLayout);
		TextView upperRightText = (TextView) findViewById(R.id.upperRightFilling);
		Button closeButton = (Button) findViewById(R.id.upperRightButton);
		upperRightLayout.setOnClickListener(closeClickListener);
		upperRightText.setOnClickListener(closeClickListener);
		closeButton.setOnClickListener(closeClickListener);
		
		RelativeLayout currLocLayout = (RelativeLayout) findViewById(R.id.edit_loc_curr_loc);
		currLocLayout.setOnClickListener(newPosClickListener);
		/*
		 * Back line buttons
		 */
		RelativeLayout backLineLayout = (RelativeLayout) findViewById(R.id.edit_loc_back_line);
		backLineLayout.setOnClickListener(saveClickListener);
		
		mCont = this;
		/*
		 * Check for content, should contain the wanted location
		 * Get extra if any
		 */
		if (extras != null)
		{
			selected_location = extras.getInt(CallLocationActivity.LOCATION_INTENT_EXTRA_LOCATION_NUMBER);
			// A non-zero latitude in the extras means the caller is the map screen returning with
			// a pin; that also marks the pin as already entered so saving skips the PIN prompt.
			if (extras.getDouble(OurMapActivity.MAP_LAT_KEY, 0) != 0) 
			{
				pin_entered = true;
				latitude = extras.getDouble(OurMapActivity.MAP_LAT_KEY, 0);
				longitude = extras.getDouble(OurMapActivity.MAP_LONG_KEY, 0);
				radius = extras.getInt(OurMapActivity.MAP_RAD_SIZE, 0);
			}
			else
			{
				pin_entered = false;
				latitude = PreferencesSingleton.retrieve_location_location(selected_location, mCont).getLatitude();
				longitude = PreferencesSingleton.retrieve_location_location(selected_location, mCont).getLongitude();
				radius = PreferencesSingleton.retrieve_location_radius(selected_location, mCont);
			}

			// A stored or passed latitude of exactly 0 is treated as "no location" and reported;
			// new_location still holds the loaded values, so the fields can be edited and saved.
			if (latitude == 0) 
			{
				Toast toast = Toast.makeText(mCont, "Error retrieving location", Toast.LENGTH_LONG);
				toast.show();
			}
			new_location = new Location("");
			new_location.setLatitude(latitude);
			new_location.setLongitude(longitude);
			
			new_location_radius = radius;
			redrawmenu();
			
			// Check about the back button and virtual keyboard
			final View activityRootView = findViewById(R.id.scrollView1);        
			activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			    @Override
			    public void onGlobalLayout() {
			    	// If the root view is more than a third of the screen taller than the scroll
			    	// view, the soft keyboard is assumed open and the bottom bars are hidden.
			    	// Example: 1200 px display, keyboard taking 500 px gives heightDiff 500 > 400,
			    	// so hideBack runs.
			    	int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
			        final Display display = getWindowManager().getDefaultDisplay();
					if (heightDiff > display.getHeight() / 3) 
			        {
			            hideBack();
			        }
			        else
			        {
			            showBack();
			        }
			    }
			});
			
			// Default result if the user leaves without choosing; the listeners overwrite it with
			// RESULT_OK or 3455 before finishing.
			setResult(RESULT_CANCELED);
		}
		else
		{
			// Without extras there is no slot to edit, so the screen closes immediately.
			setResult(RESULT_OK);
			finish();
		}
	}
	
	private void redrawmenu()
	{
		EditText nameText = (EditText) findViewById(R.id.edit_loc_loc_name);
		String tempString = PreferencesSingleton.retrieve_location_text(selected_location, mCont);
		// Stored names of one character or less are treated as unset and shown as a numbered hint,
		// e.g. slot 0 shows "<standard text> 1".
		if (tempString.length() > 1)
		{
			nameText.setText(tempString);
		} else
		{
			nameText.setText("");
			nameText.setHint(getString(R.string.call_location_standard) + " " +Integer.toString(selected_location + 1));
		}
		// Hide the soft keyboard on enter
		nameText.setOnEditorActionListener(editKeyListener);
		
		EditText PhoneNumber =  (EditText) findViewById(R.id.loc_edit_phone_number);
		tempString = PreferencesSingleton.retrieve_location_phone_no(selected_location, mCont);
		// Stored numbers of two characters or less are treated as unset and replaced by the hint.
		if (tempString.length() > 2)
		{
			PhoneNumber.setText(tempString);
		} else
		{
			PhoneNumber.setText("");
			PhoneNumber.setHint(getString(R.string.pref_phone_hint));
		}
		// Hide the soft keyboard on enter
		PhoneNumber.setOnEditorActionListener(editKeyListener);
		
		EditText BackupNumber = (EditText) findViewById(R.id.loc_edit_backup_number);
		tempString = PreferencesSingleton.retrieve_location_backup_no(selected_location, mCont);
		if (tempString.length() > 2)
		{
			BackupNumber.setText(tempString);
		} else
		{
			BackupNumber.setText("");
			BackupNumber.setHint(getString(R.string.pref_phone_hint));
		}
		// Hide the soft keyboard on enter
		BackupNumber.setOnEditorActionListener(editKeyListener);
		
		ScrollingMovementMethod.getInstance();
		return;
	}
	
	/* Returns true if the number is not a valid phone number; empty is accepted */
	private boolean verify_number(String number)
    {
		boolean stringError = false;

        // Minimum length of telephone number
		if (number.length() == 0)
			stringError = false;
        else if (number.length() <= 4)
		{	
			stringError = true;
		}
		else
		{	
			// correct size check if convertable 
			try
		    {
				Long.parseLong(number);
		    }
		    catch(Exception e)
		    {
				stringError = true;
		    }
		}
		return stringError;
    }  
	
	/* Here the back line is hidden so we wont cover a edittext while we use a
	 * virtual keyboard
	 */
	private void hideBack()
    {
        RelativeLayout backLineLayout = (RelativeLayout) findViewById(R.id.edit_loc_back_line);
        backLineLayout.setVisibility(View.GONE);
        RelativeLayout currLocLayout = (RelativeLayout) findViewById(R.id.edit_loc_curr_loc);
        currLocLayout.setVisibility(View.GONE);
    }

    /* Called when we removed the virtual keyboard */
    private void showBack()
    {
    	RelativeLayout backLineLayout = (RelativeLayout) findViewById(R.id.edit_loc_back_line);
        backLineLayout.setVisibility(View.VISIBLE);
        RelativeLayout currLocLayout = (RelativeLayout) findViewById(R.id.edit_loc_curr_loc);
        currLocLayout.setVisibility(View.VISIBLE);
    }

	/* Creates an alert dialog which the users sees if the phone number is not accepted */
    private void invalidNumberDialog()
	{
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(mCont); 

        dlgAlert.setMessage(R.string.pref_alarm_invalid_number); 
        dlgAlert.setTitle(R.string.pref_alarm_invalid_number_title);
        dlgAlert.setPositiveButton(android.R.string.ok, null);
        dlgAlert.setCancelable(true);
        dlgAlert.create().show();
	}
    
    /**
     * If pin protect is activated this method will
     * ask for a pin, else return true
     *
     * @return True if user enter a correct pin
     *  
     **/
    private boolean pinVerification()
	{
		// Do we need to enter a pin?
    	if (PreferencesSingleton.retrieve_pin_protect_settings(mCont) && !pin_entered)
    	{	
			AlertDialog.Builder alert = new AlertDialog.Builder(mCont);

    	    alert.setTitle(getString(R.string.pref_enter_pin_title));
    	    
    	    final EditText input = new EditText(mCont);
    	    input.setInputType(InputType.TYPE_CLASS_PHONE);
    	    alert.setView(input);

  		  	alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() 
    	    {
  		  		public void onClick(DialogInterface dialog, int whichButton) {
  		  			String pin = input.getText().toString();
    	    	  
  		  		 	// On a wrong PIN nothing is saved and the dialog closes; the user must press
  		  		 	// save again.
  		  		 	if (pin.equals(PreferencesSingleton.retrieve_pin_code(mCont)))
  		  		 	{
  		  		 		pin_entered = true;
  		  		 		if (saveSettings())
  			  			{
  			  				setResult(pin_result);
  			  				finish();
  			  			}
  		  		 	}
  		  		 	else
  		  		 	{
  		  		 		Toast toast = Toast.makeText(mCont, getString(R.string.pref_invalid_pin_toast), Toast.LENGTH_LONG);
	                    toast.show();
  		  		 	}
  		  		}
    	    });

  		  	alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
  		  		public void onClick(DialogInterface dialog, int whichButton) 
    	    	{
  		  		 	// Canceled.
  		  			return;
    	    	}
    	    });
    	    	  	  		 	
    	  	alert.show();
    	}
    	// The dialog is asynchronous, so right after showing it pin_entered is still false and
    	// this returns false; the real save happens in the OK handler.
    	if (PreferencesSingleton.retrieve_pin_protect_settings(mCont) && !pin_entered)
    		return false;
    	else
    		return true;
    }
	
	
	private boolean saveSettings()
	{
		/* Store the phone number(s) in settings */
		boolean error = false;
		
		EditText editField =  (EditText) findViewById(R.id.loc_edit_phone_number);
		String editString = editField.getText().toString();
		if (!editString.equals(PreferencesSingleton.retrieve_location_phone_no(selected_location, mCont)))
		{
			error = verify_number(editString);
			// The main number may not be blank once it differs from the stored value; the backup
			// number below may be blank.
			if (editString.length() == 0) error = true;
		}
		
		
		// Backup is verified only if the main number passed, so at most one invalid-number dialog
		// appears.
		if (!error) // dont test if we already got an invalid number
		{
			editField =  (EditText) findViewById(R.id.loc_edit_backup_number);
			editString = editField.getText().toString();
			if (!editString.equals(PreferencesSingleton.retrieve_location_backup_no(selected_location, mCont)))
			{
				error = verify_number(editString);
			}
		}
		/* Input verification, pin check */
		if (!error)
		{
			/*
			 * After checks we check PIN if needed, no pref is
			 * written before this.
			 */
			if(PreferencesSingleton.retrieve_pin_protect_settings(mCont) && !pin_entered)
			{			
				/* Save everything after pin entered */
				pinVerification();
				error = true;
			}
			else
			{
			
				editField =  (EditText) findViewById(R.id.loc_edit_phone_number);
				editString = editField.getText().toString();
				if (!editString.equals(PreferencesSingleton.retrieve_location_phone_no(selected_location, mCont)))
				{
					PreferencesSingleton.store_location_phone_no(selected_location, editString, mCont);
				}
				editField =  (EditText) findViewById(R.id.loc_edit_backup_number);
				editString = editField.getText().toString();
				if (!editString.equals(PreferencesSingleton.retrieve_location_backup_no(selected_location, mCont)))
				{
					PreferencesSingleton.store_location_backup_no(selected_location, editString, mCont);
				}
				editField =  (EditText) findViewById(R.id.edit_loc_loc_name);
				editString = editField.getText().toString();
				if (!editString.equals(PreferencesSingleton.retrieve_location_text(selected_location, mCont)))
				{
					PreferencesSingleton.store_location_text(selected_location, editString, mCont);
				}
				// Location and radius are always written, even when unchanged, because
				// new_location holds either the loaded or the map-picked value.
				PreferencesSingleton.store_location_location(new_location, selected_location, mCont);
				PreferencesSingleton.store_location_radius(new_location_radius, selected_location, mCont);
			}
		}
		else
		{
			/* Number not correct */
			invalidNumberDialog();
		}
		if (error) return false;
		else return true;
	}
	/*
	 * Check for change in menu settings (that is input fields)
	 * Also check with current stored settings
	 * This works since we compare the actual input with the stored value
	 */
	private boolean settingChanged()
	{	
		boolean changed = false;
		/*
		 * Check for changes in the name field
		 */	
		EditText editField =  (EditText) findViewById(R.id.edit_loc_loc_name);
		String editString = editField.getText().toString();
		// Comparing field text with stored values means a field cleared to the hint while a short
		// value is stored also counts as a change.
		if (!editString.equals(PreferencesSingleton.retrieve_location_text(selected_location, mCont)))
		{
			changed = true;
		}
		/*
		 * Check for number changes in text fields
		 */
		if (!changed)
		{
			editField =  (EditText) findViewById(R.id.loc_edit_phone_number);
			editString = editField.getText().toString();
			if (!editString.equals(PreferencesSingleton.retrieve_location_phone_no(selected_location, mCont)))
			{
				changed = true;
			}
		}
		if (!changed)
		{
			editField =  (EditText) findViewById(R.id.loc_edit_backup_number);
			editString = editField.getText().toString();
			if (!editString.equals(PreferencesSingleton.retrieve_location_backup_no(selected_location, mCont)))
			{
				changed = true;
			}
		}
		// latitude and longitude are boxed Doubles, so != compares a primitive with an unboxed
		// value, not references.
		if (!changed && new_location.getLatitude() != latitude)
		{
			changed = true;
		}
		if (!changed && new_location.getLongitude() != longitude)
		{
			changed = true;
		}
		if (!changed && new_location_radius != radius)
		{
			changed = true;
		}

		return changed;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (data!=null)
		{
			switch (requestCode) 
			{ 
			case MAP_MOVE_REQ_CODE: 
	            // Only a RESULT_OK from the map replaces the pending location; the stored prefs
	            // are not touched until saveSettings.
	            if (resultCode == RESULT_OK)
	            {
	            	new_location.setLatitude(data.getExtras().getDouble(OurMapActivity.MAP_LAT_KEY));
	            	new_location.setLongitude(data.getExtras().getDouble(OurMapActivity.MAP_LONG_KEY));
	            	new_location_radius = data.getExtras().getInt(OurMapActivity.MAP_RAD_SIZE);
				}
			} 
		}
		// Close request passed on from the map
		if (resultCode == PreferencesSingleton.CLOSE_APP_SIGNALED)
		{
			setResult(PreferencesSingleton.CLOSE_APP_SIGNALED);
			finish();
		}
	}
	
	/* Check if any changes in menu and make user aware */
	@Override
	public void onBackPressed() 
	{
		// Back with no change reports OK; with changes it warns but still leaves without saving
		// and keeps the RESULT_CANCELED set in onCreate.
		if(!settingChanged())
			setResult(RESULT_OK);
		else
		{
			Toast toast = Toast.makeText(mCont, R.string.pref_not_saved, Toast.LENGTH_LONG);
        	toast.show();
		}
		super.onBackPressed();
	}
}
