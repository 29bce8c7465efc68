package dk.dradavik.epicare.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Activity showing the selected log entry
 */
public class ShowLogActivity extends Activity  {

	Context mContext;
	long logEntry = -1;
	int result = RESULT_CANCELED;
	private static boolean showAddress = false;

	/**
	 * Called when the activity is first created. This is where you should do 
	 * all of your normal static set up, create views, bind data to lists, and 
	 * so on. This method is passed a Bundle object containing the activity's 
	 * previous state, if that state was captured. Always followed by onStart().
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.showloglayout);
		// The result is set to canceled up front so that leaving through back, or finishing early
		// below, reports canceled unless a toggle later changes it to RESULT_OK.
		setResult(result);
		// Get extras from call
		Bundle passedIntent = getIntent().getExtras();
		// Handle null values
		if (passedIntent != null) {
			// We get an extra with the selected log list entry
			String rowId = passedIntent.getString(getString(R.string.log_selected_entry_extra));
			// And if that value is !null we update current row number
			if (rowId != null){					
				// The extra is a decimal string parsed as an int; a non-numeric value throws here,
				// and a negative one is treated as no selection.
				logEntry = Integer.parseInt(rowId);
			}			
		}
		// Any row below zero, including the default of -1 when no extra arrived, closes the
		// activity without rendering.
		if (logEntry >= 0){
			RelativeLayout backLayout = (RelativeLayout)findViewById(R.id.upperLeftLayout);
			TextView backText = (TextView)findViewById(R.id.upperLeftFilling);
			ImageButton backButton = (ImageButton)findViewById(R.id.upperLeftButton);
			backLayout.setOnClickListener(backClickListener);
			backText.setOnClickListener(backClickListener);			
			backButton.setOnClickListener(backClickListener);

			RelativeLayout closeLayout = (RelativeLayout)findViewById(R.id.upperRightLayout);
			TextView closeText = (TextView)findViewById(R.id.upperRightFilling);
			Button closeButton = (Button)findViewById(R.id.upperRightButton);
			closeLayout.setOnClickListener(closeClickListener);			
			closeText.setOnClickListener(closeClickListener);	
			closeButton.setOnClickListener(closeClickListener);
			RelativeLayout emailLayout = (RelativeLayout)findViewById(R.id.pref_log_email);
			emailLayout.setOnClickListener(emailClickListener);
			renderItemList(logEntry);
		}	else {
			finish();
		}	
	}

	/**
	 * The mail body is built from the text already rendered on screen, so it only holds values
	 * once renderItemList has run, e.g. "3/4/2013 10:05:09: <event>".
	 */
	private OnClickListener emailClickListener = new OnClickListener(){

		public void onClick(View v){

			TextView temp = (TextView) findViewById(R.id.log_event_start_time_date);
			String mailText = temp.getText().toString();

			temp = (TextView) findViewById(R.id.log_event_start_time);
			mailText += " " + temp.getText().toString();

			temp = (TextView) findViewById(R.id.log_event_happened);
			mailText += ": " + temp.getText().toString();

			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			// set the type to plain text
			emailIntent.setType("text/plain");
			// The subject is the fixed prefix joined directly to the stored SMS text, with no
			// separator between them.
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Epi-Care free"+PreferencesSingleton.retrieve_sms_text(mContext));
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailText);
			startActivity(Intent.createChooser(emailIntent, "Email..."));
		}
	};

	private OnClickListener closeClickListener = new OnClickListener(){
		public void onClick(View v){
			// 3455 is the result code every close button in these screens returns, distinct from
			// RESULT_OK and RESULT_CANCELED, so the caller can tell close from back.
			setResult(PreferencesSingleton.CLOSE_APP_SIGNALED);
			finish();
		}
	};

	private OnClickListener backClickListener = new OnClickListener(){

		public void onClick(View v){
			finish();
		}
	};

	private OnClickListener switchAlarmClickListener = new OnClickListener(){

		public void onClick(View v){
			TextView temp = (TextView)findViewById(R.id.log_switch_alarm_text);
			// The label currently on screen decides the direction of the toggle; renderItemList
			// sets it, so the two must use the same strings.
			if(getString(R.string.log_mark_as_false).equals(temp.getText())){
				result = RESULT_OK;
				setResult(result);
				LogDBFrontend mDB = new LogDBFrontend(mContext);
				// Only the event field is rewritten; the null arguments are passed for every other
				// field.
				mDB.editEntry(logEntry, null, getString(R.string.log_sensor_false_alarm), null, null, null);
				// Re-rendering reads the entry back, which flips the label and the image for the
				// next click.
				renderItemList(logEntry);
			} else if(getString(R.string.log_mark_as_true).equals(temp.getText())){
				result = RESULT_OK;
				setResult(result);
				LogDBFrontend mDB = new LogDBFrontend(mContext);
				mDB.editEntry(logEntry, null, getString(R.string.log_sensor_alarm), null, null, null);
				renderItemList(logEntry);
			}
		}
	};

	/**
	 * The parameter is unused; the entry is always read through the logEntry field.
	 */
	private void renderItemList(long reportnumber){
		LogDBFrontend mDB = new LogDBFrontend(this);
		LogDBFrontend.LogContainer tempContainer = mDB.getSingleLogEntry(logEntry);
		TextView temp = (TextView)findViewById(R.id.log_event_happened);
		// We check if the event string is longer than 1
		if(tempContainer.event.length() > 1){
			// We insert the text
			temp.setText(tempContainer.event);
			ImageView tempIm = (ImageView)findViewById(R.id.log_event_img);
			// We check what kind of event we have and decide which image to show
			if(tempContainer.event.equals(getString(R.string.log_alarm_acknowledged))){
				tempIm.setImageResource(R.drawable.alarmreceivedbell);
			} else if(tempContainer.event.equals(getString(R.string.background_alarm_no_ans))){
				tempIm.setImageResource(R.drawable.alarmnotreceivedbell);
			} else if(tempContainer.event.equals(getString(R.string.log_sensor_alarm))){
				tempIm.setImageResource(R.drawable.alarmbell);
			} else if(tempContainer.event.equals(getString(R.string.log_sensor_false_alarm))){
				tempIm.setImageResource(R.drawable.alarmbell);
			} else if(tempContainer.event.equals(getString(R.string.log_alarm_cancel))){
				tempIm.setImageResource(R.drawable.alarmbell);
			} else if(tempContainer.event.equals(getString(R.string.log_sensor_attached))){
				tempIm.setImageResource(R.drawable.newsensor);
			} else if(tempContainer.event.equals(getString(R.string.log_low_batt))){
				if(tempContainer.eventInformation.equals(getString(R.string.log_sensor))){
					tempIm.setImageResource(R.drawable.sensorlowbatt);
				} else {
					tempIm.setImageResource(R.drawable.phonelowbatt);
				}
			} else if(tempContainer.event.equals(getString(R.string.log_service_start))){
				tempIm.setImageResource(R.drawable.servicestarted);
			} else if(tempContainer.event.equals(getString(R.string.log_service_stop))){
				tempIm.setImageResource(R.drawable.servicestopped);
			} else if(tempContainer.event.equals(getString(R.string.log_sensor_connected)) || tempContainer.event.equals(getString(R.string.log_sensor_charging))){
				tempIm.setImageResource(R.drawable.eventsensorconnect);
			} else if(tempContainer.event.equals(getString(R.string.log_sensor_disconnected))){
				tempIm.setImageResource(R.drawable.sensordisconnect);
			} else if(tempContainer.event.equals(getString(R.string.log_sens_error))){
				tempIm.setImageResource(R.drawable.sensorerror);
			} else if(tempContainer.event.equals(getString(R.string.log_primary_changed))){
				tempIm.setImageResource(R.drawable.servicestarted);
			} else if(tempContainer.event.equals(getString(R.string.log_backup_changed))){
				tempIm.setImageResource(R.drawable.servicestarted);
			} else {
				// Unknown events keep their text but hide the image.
				tempIm.setVisibility(View.INVISIBLE);
			}
		} else {
			// If there is no event we will hide the event text field
			temp.setVisibility(View.GONE);
		}
		// We do the same as above but for event information
		// The text is displayed under the header lines
		temp = (TextView)findViewById(R.id.log_event_information_info);
		if(tempContainer.eventInformation.length() > 1){
			temp.setText(tempContainer.eventInformation);
			temp = (TextView)findViewById(R.id.log_event_information_header);
			// The header is displayed under event field
			temp.setText(getString(R.string.event_info_header));
		} else {
			temp.setVisibility(View.GONE);
			temp = (TextView)findViewById(R.id.log_event_information_header);
			temp.setVisibility(View.GONE);
		}
		// We do the same for sensor address (only shown when showAddress is set)
		temp = (TextView)findViewById(R.id.log_event_sensor_addr);
		// Addresses stay hidden unless showAddress is set; it is a static false here, so this
		// branch always hides them.
		if(tempContainer.sensorAddress.length() > 1 && showAddress){			
			temp.setText(tempContainer.sensorAddress);
		} else {
			temp.setVisibility(View.GONE);
		}
		// We do the same for start/end date
		Time tempTime = new Time();		
		String tempString = new String();
		// First we check start time and display if there is one
		if(tempContainer.startTime.length() > 1){
			// The same Time object is reused and reparsed, so start is parsed again further down
			// after end was parsed into it.
			tempTime.parse(tempContainer.startTime);
			temp = (TextView)findViewById(R.id.log_event_start_time_date);
			// Time.month is zero-based, hence the +1; e.g. monthDay 3, month 3, year 2013 gives
			// "3/4/2013".
			tempString = Integer.toString(tempTime.monthDay) + "/" + Integer.toString(tempTime.month + 1) + "/" + Integer.toString(tempTime.year);
			// When start date exists we check end time also
			if(tempString.length() > 1){
				// If the end date differs we display it like d/m/y - d/m/y
				if(tempContainer.endTime.length() > 1){
					tempTime.parse(tempContainer.endTime);
					String dummyString = Integer.toString(tempTime.monthDay) + "/" + Integer.toString(tempTime.month + 1) + "/" + Integer.toString(tempTime.year);
					// The end date is appended only when it falls on a different day, e.g.
					// "3/4/2013 - 4/4/2013".
					if(!dummyString.equals(tempString)){
						tempString += " - " + dummyString;
					}
				}
				temp.setText(tempString);
			} else {
				temp.setVisibility(View.GONE);
			}
			// Reparse start because the date block may have left the end time in tempTime.
			tempTime.parse(tempContainer.startTime);
			tempString = "";
			// Each field is zero-padded to two digits, e.g. 9:5:3 becomes "09:05:03".
			if(tempTime.hour < 10){
				tempString += "0";
			}
			tempString += Integer.toString(tempTime.hour) + ":";
			if(tempTime.minute < 10){
				tempString += "0";
			}
			tempString += Integer.toString(tempTime.minute) + ":";
			if(tempTime.second < 10){
				tempString += "0";
			}
			tempString += Integer.toString(tempTime.second);
			temp = (TextView)findViewById(R.id.log_event_start_time);
			// We display the same as above but with time values, like 00:00:00 - 00:00:00
			if(tempString.length() > 1){
				if(tempContainer.endTime.length() > 1){
					tempTime.parse(tempContainer.endTime);
					tempString += " - ";
					if(tempTime.hour < 10){
						tempString += "0";
					}
					tempString += Integer.toString(tempTime.hour) + ":";
					if(tempTime.minute < 10){
						tempString += "0";
					}
					tempString += Integer.toString(tempTime.minute) + ":";
					if(tempTime.second < 10){
						tempString += "0";
					}
					tempString += Integer.toString(tempTime.second);						
				}
				temp.setText(tempString);
			} else {
				temp.setVisibility(View.GONE);
			}
		} else {
			temp = (TextView)findViewById(R.id.log_event_start_time_date);
			temp.setVisibility(View.GONE);
			temp = (TextView)findViewById(R.id.log_event_start_time);
			temp.setVisibility(View.GONE);
		}
		temp = (TextView) findViewById(R.id.log_switch_alarm_text);
		RelativeLayout tempLayout = (RelativeLayout) findViewById(R.id.log_switch_alarm);
		// Only alarm entries get the true/false alarm toggle
		if(tempContainer.event.equals(getString(R.string.log_sensor_alarm))){
			temp.setText(getString(R.string.log_mark_as_false));
			tempLayout.setOnClickListener(switchAlarmClickListener);
		} else if(tempContainer.event.equals(getString(R.string.log_sensor_false_alarm))){
			temp.setText(getString(R.string.log_mark_as_true));
			tempLayout.setOnClickListener(switchAlarmClickListener);
		} else {
			ImageView tempIm = (ImageView) findViewById(R.id.log_switch_alarm_button);
			tempIm.setVisibility(View.GONE);
			tempLayout.setVisibility(View.GONE);
			temp.setVisibility(View.GONE);
		}
	}
}
