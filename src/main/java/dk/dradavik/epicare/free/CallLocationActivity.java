package dk.dradavik.epicare.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Lists up to five saved call locations, lets the user open one, and adds a new one by picking a
 * point on a map and then editing it. A result code of 3455 means "close everything", and it is
 * passed up to the caller.
 */
public class CallLocationActivity extends Activity {
	
	protected final String TAG = "ChooseDialLocation";
	protected final boolean DEBUG = false;
	
	// *** Intent communicative constants
	// To determine which location is clicked.
	public static final String LOCATION_INTENT_EXTRA_LOCATION_NUMBER = "loclocloc";
	// Request codes
	private final int EDIT_INTENT_REQ_CODE = 234;
	
	/**
	 * A new location goes through two screens: the map returns with this code, then the edit
	 * screen returns with EDIT_INTENT_REQ_CODE.
	 */
	private final int MAP_POS_REQ_CODE = 127;
	/**
	 * onActivityResult compares against the literal 128, so this value and that check have to
	 * change together.
	 */
	private final int LOC_OVERVIEW_REQ_CODE = 128;

	Context mCont;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setcalllocationlayout);
        
        // make global
        mCont = this; 
        
        // Create list of functional locations based on the preferences
        redrawMenu();
        
        // get the upper left layout and back button
        RelativeLayout backLayout = (RelativeLayout) findViewById(R.id.upperLeftLayout);
		TextView backText = (TextView) findViewById(R.id.upperLeftFilling);
		ImageButton backButton = (ImageButton) findViewById(R.id.upperLeftButton);
		// When pressed we go back
		backLayout.setOnClickListener(backClickListener);
		backText.setOnClickListener(backClickListener);
		backButton.setOnClickListener(backClickListener);
		
		// get the upper right layout and close button
		RelativeLayout closeLayout = (RelativeLayout) findViewById(R.id.upperRightLayout);
		TextView closeText = (TextView) findViewById(R.id.upperRightFilling);
		Button closeButton = (Button) findViewById(R.id.upperRightButton);
		// When pressed we go to home
		closeLayout.setOnClickListener(closeClickListener);
		closeText.setOnClickListener(closeClickListener);
		closeButton.setOnClickListener(closeClickListener);
		
		// set a listener on the loc 0 button
		RelativeLayout locations = (RelativeLayout) findViewById(R.id.location_0_view);
		locations.setOnClickListener(loc0ClickListener);
		// set a listener on the loc 1 button
		RelativeLayout locations1 = (RelativeLayout) findViewById(R.id.location_1_view);
		locations1.setOnClickListener(loc1ClickListener);
		// set a listener on the loc 2 button
		RelativeLayout locations2 = (RelativeLayout) findViewById(R.id.location_2_view);
		locations2.setOnClickListener(loc2ClickListener);
		// set a listener on the loc 3 button
		RelativeLayout locations3 = (RelativeLayout) findViewById(R.id.location_3_view);
		locations3.setOnClickListener(loc3ClickListener);
		// set a listener on the loc 4 button
		RelativeLayout locations4 = (RelativeLayout) findViewById(R.id.location_4_view);
		locations4.setOnClickListener(loc4ClickListener);
		
		// set a listener on the new location
		ImageView new_loc = (ImageView) findViewById(R.id.new_call_loc_img);
		new_loc.setOnClickListener(newlocClickListener);

    }
	
	@Override 
	public void onResume() {
		super.onResume();
		
    	// Check that location is enabled.
    	LocationManager locManager = (LocationManager) mCont.getSystemService(Context.LOCATION_SERVICE);
    	Boolean gps_location_enabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	Boolean network_location_enabled = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    	// The dialog opens when either provider is off, not only when both are. It runs on every
    	// resume, so it comes back after returning from the settings screen if a provider is still
    	// disabled.
    	if(gps_location_enabled == false || network_location_enabled == false) {
    		// build the ok
    		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mCont);
        	dlgAlert.setMessage(R.string.alert_enable_location_service_txt); 
        	dlgAlert.setTitle(R.string.alert_enable_location_service_title);
        	// The OK handler only acts on BUTTON_POSITIVE, which is the button it is attached to
        	// here.
        	dlgAlert.setPositiveButton(getString(android.R.string.ok), OkClickListener);
        	dlgAlert.setNegativeButton(getString(android.R.string.cancel), exitClickListener);
            // A cancelable dialog also needs the cancel listener: dismissing with back finishes
            // the activity, just like the negative button.
            dlgAlert.setCancelable(true);
            dlgAlert.setOnCancelListener(onCancelClickListener);
            // create and show
            dlgAlert.create().show();
    	}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Reset the location menu.
	 */
	
	private void redrawMenu() {
		// get the number of valid locations
		PreferencesSingleton.update_number_of_locations(mCont);
		
		// get the three needed elements
		TextView current_loc_textView = null;
		// These are declared outside the loop and set by the switch. Every i from 0 to 4 has a
		// case, so the default branch is never reached and nothing stays null.
		RelativeLayout current_loc_layout = null;
		View current_loc_filler_line = null;
		String current_loc_string = "";
		
		// count the number of activated locations
		int counter = 0;
		
		// update all 5 locations in the menu
		for(int i=0; i<PreferencesSingleton.MAX_LOCATIONS; i++ ) {
			
			// get the current elements
			switch (i) {
			case 0:
				current_loc_textView = (TextView) findViewById(R.id.location_0_text);
				current_loc_layout = (RelativeLayout) findViewById(R.id.location_0_view);
				current_loc_filler_line = findViewById(R.id.location_0_filler);
				break;
			case 1:
				current_loc_textView = (TextView) findViewById(R.id.location_1_text);
				current_loc_layout = (RelativeLayout) findViewById(R.id.location_1_view);
				current_loc_filler_line = findViewById(R.id.location_1_filler);
				break;
			case 2:
				current_loc_textView = (TextView) findViewById(R.id.location_2_text);
				current_loc_layout = (RelativeLayout) findViewById(R.id.location_2_view);
				current_loc_filler_line = findViewById(R.id.location_2_filler);
				break;
			case 3:
				current_loc_textView = (TextView) findViewById(R.id.location_3_text);
				current_loc_layout = (RelativeLayout) findViewById(R.id.location_3_view);
				current_loc_filler_line = findViewById(R.id.location_3_filler);
				break;
			case 4:
				current_loc_textView = (TextView) findViewById(R.id.location_4_text);
				current_loc_layout = (RelativeLayout) findViewById(R.id.location_4_view);
				current_loc_filler_line = findViewById(R.id.location_4_filler);
				break;
			default:
				break;
			}
			
			// test if this is an active location
			Location active_loc = PreferencesSingleton.retrieve_location_location(i, mCont);
			// A latitude of exactly 0 marks a slot as unused. The same test is used in
			// findFirstFreeLocation, so a location that really lies on the equator would be
			// treated as empty.
			if(active_loc.getLatitude() != 0) {				
				// get the string from the preferences
				current_loc_string = PreferencesSingleton.retrieve_location_text(i, this);

				// see if we have a valid string, otherwise use this:
				if(current_loc_string.equals("")) {
					// compose the strings and set the text
					current_loc_textView.setText(getString(R.string.call_location_standard)+ " " + Integer.toString(i+1));
					
				} else {
					// set the label
					current_loc_textView.setText(current_loc_string);
				}
				
				// Show this location
				current_loc_layout.setVisibility(RelativeLayout.VISIBLE);
				
				// show the filler line
				current_loc_filler_line.setVisibility(RelativeLayout.VISIBLE);
				
				// increment the counter
				counter++;
			} else {
				// we don't use this location so no reason to show it. 
				current_loc_layout.setVisibility(RelativeLayout.GONE);
				
				// hide the filler line
				current_loc_filler_line.setVisibility(RelativeLayout.GONE);
			}
		}
		// Test if we need the no location text and image
		if(counter == 0) {
			// Set the map and text and show in case no locations are set.
			ImageView no_loc_img = (ImageView) findViewById(R.id.location_list_empty_image);
	        no_loc_img.setImageResource(R.drawable.locationsbackgroundimage);
	        no_loc_img.setVisibility(ImageView.VISIBLE);
	        TextView no_loc_text = (TextView) findViewById(R.id.location_no_loc_text);
	        no_loc_text.setText(getString(R.string.call_location_no_locations));
	        no_loc_text.setVisibility(TextView.VISIBLE);
		} else {
			// we don't need to show this text.
			ImageView no_loc_img = (ImageView) findViewById(R.id.location_list_empty_image);
	        no_loc_img.setVisibility(ImageView.GONE);
	        TextView no_loc_text = (TextView) findViewById(R.id.location_no_loc_text);
	        no_loc_text.setVisibility(TextView.GONE);
		}
	}
	
	// Open the location settings when the user agrees.
	DialogInterface.OnClickListener OkClickListener 
						= new DialogInterface.OnClickListener() {
		@Override
    	public void onClick(DialogInterface dialog, int which) {
			if (DialogInterface.BUTTON_POSITIVE == which) {
    			Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
    		}
		}
	};

	// onCancels
	DialogInterface.OnCancelListener onCancelClickListener =
			new DialogInterface.OnCancelListener() {
				@Override
		    	public void onCancel(DialogInterface dialog) {
					finish();
				}
	};
	
	// close app
	private OnClickListener closeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // get out of here. Consider the activity to be done. 
            setResult(PreferencesSingleton.CLOSE_APP_SIGNALED);
            finish();
        }
    };
	
	// back to previous menu
	private OnClickListener backClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // get out of here. Consider the activity to be done. 
        	setResult(Activity.RESULT_OK);
            finish();
        }
    };
	
	// set once the correct pin has been entered
    private boolean pin_entered = false;
	
	// Add a new location
	private OnClickListener newlocClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	
        	// first we check for the PIN code stuff
        	if(pinVerification()) {
        		// Ask whether to add a location
        		final AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mCont);
        		// Five is the maximum number of slots. At the limit, the dialog only offers an OK
        		// button that does nothing.
        		if(PreferencesSingleton.retrieve_number_of_locations(mCont) < PreferencesSingleton.MAX_LOCATIONS) {
        	        dlgAlert.setTitle(getString(R.string.call_location_add_title));
        	        dlgAlert.setMessage(getString(R.string.call_location_add_wall));
        	        dlgAlert.setPositiveButton(getString(R.string.yes), mapClickListener);
        	        dlgAlert.setNegativeButton(getString(R.string.no), cancelClickListener);
        		} else {
        			dlgAlert.setTitle(getString(R.string.call_location_max_locations_title));
        	        dlgAlert.setMessage(getString(R.string.call_location_max_locations_wall));
        	        dlgAlert.setNegativeButton("OK", cancelClickListener);
        		}
		        dlgAlert.setCancelable(true);
		        dlgAlert.show();
        	}
        }
    };
    
    // The next 5 listeners is for the menu items
    
    private OnClickListener loc0ClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Open the overview of this location.
        	Intent myIntent = new Intent(v.getContext(), LocationOverview.class);
        	myIntent.putExtra(LOCATION_INTENT_EXTRA_LOCATION_NUMBER, 0);
        	startActivityForResult(myIntent, LOC_OVERVIEW_REQ_CODE);
        }
    };
    
    private OnClickListener loc1ClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Open the overview of this location.
        	Intent myIntent = new Intent(v.getContext(), LocationOverview.class);
        	myIntent.putExtra(LOCATION_INTENT_EXTRA_LOCATION_NUMBER, 1);
        	startActivityForResult(myIntent, LOC_OVERVIEW_REQ_CODE);
        }
    };
    
    private OnClickListener loc2ClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Open the overview of this location.
        	Intent myIntent = new Intent(v.getContext(), LocationOverview.class);
        	myIntent.putExtra(LOCATION_INTENT_EXTRA_LOCATION_NUMBER, 2);
        	startActivityForResult(myIntent, LOC_OVERVIEW_REQ_CODE);
        }
    };
    
    private OnClickListener loc3ClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Open the overview of this location.
        	Intent myIntent = new Intent(v.getContext(), LocationOverview.class);
        	myIntent.putExtra(LOCATION_INTENT_EXTRA_LOCATION_NUMBER, 3);
        	startActivityForResult(myIntent, LOC_OVERVIEW_REQ_CODE);
        }
    };
    
    private OnClickListener loc4ClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Open the overview of this location.
        	Intent myIntent = new Intent(v.getContext(), LocationOverview.class);
        	myIntent.putExtra(LOCATION_INTENT_EXTRA_LOCATION_NUMBER, 4);
        	startActivityForResult(myIntent, LOC_OVERVIEW_REQ_CODE);
        }
    };
    
    // map the user wants to see the map and draw the position
    DialogInterface.OnClickListener mapClickListener = new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
        	// open the map viewer
        	Intent myIntent = new Intent(mCont, OurMapActivity.class);
        	startActivityForResult(myIntent, MAP_POS_REQ_CODE);
        }
    };
    
    // Some stuff triggered by the alert dialog
    // Exit from the application
    DialogInterface.OnClickListener exitClickListener = new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
        	finish();
        }
    };
    
 // cancel
    DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
         // nothing to do
        }
    };
    
    /***
	 * Test the PIN code
	 */
	private boolean pinVerification() {
		// The PIN dialog does not block. On the first tap with protection on, this returns false,
		// and a correct entry only sets pin_entered. The user has to tap again to continue. After
		// that, the PIN is not asked for again while this activity instance lives.
		if(PreferencesSingleton.retrieve_pin_protect_settings(mCont) && !pin_entered) {
			// We are required to protect the settings and the user has not yet entered the pin. 
			// Build a dialog box and require a pin code
			 
		    AlertDialog.Builder alert = new AlertDialog.Builder(mCont);

		    alert.setTitle(getString(R.string.pref_enter_pin_title));

		    // Set an EditText view to get user input 
		    final EditText input = new EditText(mCont);
		    // Phone input type brings up a numeric keypad. The entered text is compared as a
		    // string, so leading zeros count.
		    input.setInputType(InputType.TYPE_CLASS_PHONE);
		    alert.setView(input);

		    // The listener has no @Override, unlike the other listeners in this class. The
		    // callback is the same.
		    alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		      // compare dialog to pin code stored.
		      	if(input.getText().toString().equals(PreferencesSingleton.retrieve_pin_code(mCont))) {
				// yes pin accepted
				pin_entered = true;
		      	} else {
		      		Toast.makeText(mCont, getString(R.string.pref_invalid_pin_toast), Toast.LENGTH_LONG).show();
		      	}
		    }
		    });
		    
		    alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	}
			    });

		    alert.show();
		}
		
		// if user not asked to be protected or is, verify its OK pin
		return (!PreferencesSingleton.retrieve_pin_protect_settings(mCont) || pin_entered);
	
	}
	
	/**
	 * Helper function to find first free location on the phone
	 * @return returns the number of the first location to use. 
	 */
	private int findFirstFreeLocation() {
		// If all five slots are used, the loop ends with 5, which is not a valid slot. The add
		// path is only offered while fewer than five locations are stored.
		int location_to_use;
		for(location_to_use=0; location_to_use < PreferencesSingleton.MAX_LOCATIONS; location_to_use++) {
			// see if this location is in use
			Location active_loc = PreferencesSingleton.retrieve_location_location(location_to_use, mCont);
			if(active_loc.getLatitude() == 0) {
				// Found the first free location.
				break;
			} 
		}
		return location_to_use;
	}
	
	@Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
		// 128 is LOC_OVERVIEW_REQ_CODE.
		if(requestCode == LOC_OVERVIEW_REQ_CODE) {
			// Returning from the location overview
	        if(resultCode == PreferencesSingleton.CLOSE_APP_SIGNALED) {
				setResult(PreferencesSingleton.CLOSE_APP_SIGNALED);
				finish();
			} else {
				redrawMenu();
			}
		} else if(requestCode == MAP_POS_REQ_CODE) {
			// A null data Intent means the map closed without choosing a position. In that case
			// only the close-everything code or a redraw applies.
			if(data != null) {
				// get the latitude, longtitude and radius and hand it on to edit call location
				Intent myIntent = new Intent(mCont, EditCallLocationActivity.class);
				// The new location goes into the lowest free slot, not after the last used one.
				myIntent.putExtra(LOCATION_INTENT_EXTRA_LOCATION_NUMBER, findFirstFreeLocation());
				myIntent.putExtra(OurMapActivity.MAP_LAT_KEY, data.getExtras().getDouble(OurMapActivity.MAP_LAT_KEY));
				myIntent.putExtra(OurMapActivity.MAP_LONG_KEY, data.getExtras().getDouble(OurMapActivity.MAP_LONG_KEY));
				myIntent.putExtra(OurMapActivity.MAP_RAD_SIZE, data.getExtras().getInt(OurMapActivity.MAP_RAD_SIZE));
				startActivityForResult(myIntent, EDIT_INTENT_REQ_CODE);
			} else {
				// This returns when the user leaves
				if(resultCode == PreferencesSingleton.CLOSE_APP_SIGNALED) {
					setResult(PreferencesSingleton.CLOSE_APP_SIGNALED);
					finish();
				} else {
					redrawMenu();
				}
			}
		} else if(requestCode == EDIT_INTENT_REQ_CODE) {
			// Returning from the edit activity
	        if(resultCode == Activity.RESULT_OK) {
				redrawMenu();
			} else if(resultCode == PreferencesSingleton.CLOSE_APP_SIGNALED) {
				setResult(PreferencesSingleton.CLOSE_APP_SIGNALED);
				finish();
			}
		}
    }
}
