package dk.dradavik.epicare.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class LogActivity extends Activity{
	private static final int SHOW_LOG_ENTRY_REQUEST_CODE = 24;
	/**
	 * Enables the debug log output guarded by D.
	 */
	private static final boolean D = true;
	private static final String TAG = "ViewLog";
	public static final String LOG_FILE_NAME = "ecmlog.txt";
	/**
	 * Holds one of the localized selection labels and is compared against them with equals, so it
	 * must be set from the same string resources.
	 */
	private String contentSelector = "";	//Stores the type of log entries to display
	private int DBSize = 0;
	private Context cont;
	private LogDBFrontend.LogContainer[] tempContainer;

	/** This method is called when the activity is first created 
	 *  We set up the UI of the activity and enable context menus
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logactivity);

		cont = this;
		// The list starts on the standard selection until the user picks another one.
		contentSelector = getString(R.string.log_select_standard);

		RelativeLayout backLayout= (RelativeLayout)findViewById(R.id.upperLeftLayout);
		TextView backText = (TextView)findViewById(R.id.upperLeftFilling);
		ImageButton backButton = (ImageButton)findViewById(R.id.upperLeftButton);
		backLayout.setOnClickListener(backClickListener);
		backText.setOnClickListener(backClickListener);
		backButton.setOnClickListener(backClickListener);

		RelativeLayout closeLayout= (RelativeLayout)findViewById(R.id.upperRightLayout);
		TextView closeText = (TextView)findViewById(R.id.upperRightFilling);
		Button closeButton = (Button)findViewById(R.id.upperRightButton);
		closeLayout.setOnClickListener(closeClickListener);
		closeText.setOnClickListener(closeClickListener);
		closeButton.setOnClickListener(closeClickListener);
		//Setup email and clear log menu and handlers
		RelativeLayout emailLayout = (RelativeLayout)findViewById(R.id.pref_log_email);
		emailLayout.setOnClickListener(emailClickListener);
		// A long press on the email button offers clearing the log, while a normal click sends it.
		registerForContextMenu(emailLayout);

		RelativeLayout sortLayout = (RelativeLayout)findViewById(R.id.log_sort_list_button);
		sortLayout.setOnClickListener(sortClickListener);
	}

	/**
	 * This is the onclick listener for the close button
	 */
	private View.OnClickListener closeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Tells the calling activity to close too, not just this screen.
			setResult(PreferencesSingleton.CLOSE_APP_SIGNALED);
			finish();
		}
	};
	
	/**
	 * This is the onclick listener for the back button
	 */
	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	

	/**
	 * Handles activity result callbacks. Goes through and handles return
	 * codes.
	 * @param requestCode The request code
	 * @param resultCode The result code
	 * @param i The intent
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		// The close signal is passed on to this activity's caller before finishing, so every
		// activity in the chain closes, whatever request produced it.
		if (resultCode == PreferencesSingleton.CLOSE_APP_SIGNALED) {
			setResult(PreferencesSingleton.CLOSE_APP_SIGNALED);
			finish();
		}
		else if(requestCode == SHOW_LOG_ENTRY_REQUEST_CODE) {
			if(resultCode == RESULT_OK) {
				new fillMenuList().execute();
			}
		}
	}

	/**
	 * Builds the context menus for the log list (selection of entries to show)
	 * and for the email button (clear log).
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		// The empty-log image is registered as well, so a long press still offers the selection
		// when the list is hidden.
		if(v.getId() == R.id.log_menu_list || v.getId() == R.id.log_menu_empty_img) {
			menu.setHeaderTitle(getString(R.string.log_select_show));
			menu.add(0, 1, 1, getString(R.string.log_select_all));
			menu.add(0, 2, 1, getString(R.string.log_select_standard));
			menu.add(0, 3, 1, getString(R.string.log_sensor_alarm));
		}
		else if(v.getId() == R.id.pref_log_email) {
			menu.add(1, 1, 1, getString(R.string.pref_log_clear));
		}
	}

	/**
	 * Handles the actions when a context menu has been selected.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Item ids 1 to 3 are reused across both menus, so the group id must be checked before the
		// item id.
		if(item.getGroupId() == 0) {
			//Cases for selecting which log entries to show
			switch(id) {
			case 1:
				contentSelector = getString(R.string.log_select_all);
				break;
			case 2: 
				contentSelector = getString(R.string.log_select_standard);
				break;
			case 3:
				contentSelector = getString(R.string.log_sensor_alarm);
				break;
			}
			//Show correct entries in list
			new fillMenuList().execute();
		}
		else if(item.getGroupId() == 1) {
			//Cases for clearing log entries
			AlertDialog.Builder dlgAlert;
			switch(id) {
			case 1:
				dlgAlert  = new AlertDialog.Builder(cont);
				dlgAlert.setMessage(R.string.log_clear_warning);
				dlgAlert.setTitle(R.string.log_clear_warning_title);
				dlgAlert.setPositiveButton(getString(R.string.yes), clearlog);
				dlgAlert.setNegativeButton(getString(R.string.no), null);
				dlgAlert.setCancelable(true);
				dlgAlert.create().show();
				break;
			}
		}
		return true;
	}

	/**
	 * Handles the click on the email buton
	 */
	private View.OnClickListener emailClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new sendLogEmail().execute();
		}
	};
	
	/**
	 * Handles the click on the change of sorting button
	 */
	private View.OnClickListener sortClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TextView bottomTextView = (TextView)findViewById(R.id.log_sort_text);
			// The label always shows the choice the next click will switch to. When it reads
			// standard, the list switches to standard and the label then offers alarms.
			if(bottomTextView.getText().equals(getString(R.string.log_select_standard))) {
				contentSelector = getString(R.string.log_select_standard);
				bottomTextView.setText(getString(R.string.log_select_alarm));
			}
			else {
				contentSelector = getString(R.string.log_sensor_alarm);
				bottomTextView.setText(getString(R.string.log_select_standard));
			}
			new fillMenuList().execute();
		}
	};
	
	/**
	 * Handler for the on click of each list item
	 */
	private AdapterView.OnItemClickListener menuClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			if(D) Log.d(TAG,"Showing entry: " + Integer.toString(DBSize-position));
			Intent myIntent = new Intent(v.getContext(),ShowLogActivity.class);
			//Send ID of log entry selected to the show entry
			myIntent.putExtra(getString(R.string.log_selected_entry_extra),tempContainer[DBSize-position].rowID);
			startActivityForResult(myIntent, SHOW_LOG_ENTRY_REQUEST_CODE);
		}
	};
	
	/**
	 * AsyncTask that goes through the log entries in the current selection, converts these to
	 * a string and sends this string as e-mail. Also a text file with the same contents are sent
	 * along and saved on the SD Card.
	 */
	private class sendLogEmail extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog mDialog;
		String mailString = "";

		@Override
		protected void onPreExecute() {
			mDialog = ProgressDialog.show(cont, getString(R.string.please_wait), getString(R.string.retrieving_data), true);
		}
		
		/**
		 * Stores the log file on the SD card
		 * @param text The log as text to be written
		 * @return The file
		 */
		private File writeLog(String text) {
			File myDir = Environment.getExternalStorageDirectory();
			File temp = new File(myDir, LOG_FILE_NAME);
			if (!temp.exists()) {
				try {
					temp.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The false flag truncates, so each export replaces the previous file instead of
			// appending to it.
			try (BufferedWriter buf = new BufferedWriter(new FileWriter(temp, false))) {
				buf.write(text);
				buf.newLine();
			} catch (IOException e) {
				// A null return tells the caller to send the mail without an attachment.
				temp = null;
				e.printStackTrace();
			}
			return temp;
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			String[] tempSArray = null;
			Boolean error = false;
			LogDBFrontend mDB = new LogDBFrontend(cont);
			mDB.getAllLogEntries();
			//Local copies so the entries shown in the list are not changed
			LogDBFrontend.LogContainer[] tempContainer;
			int DBSize;

			if(contentSelector.equals(getString(R.string.log_select_all)))	{		
				tempContainer = mDB.getAllLogEntries();
				// Same last-index convention as the list task. These locals shadow the fields, so
				// exporting never disturbs the row mapping used by the click handler.
				DBSize = mDB.getDBSize()-1;
			}
			else if(contentSelector.equals(getString(R.string.log_select_standard))) {
				String[] tempSArray2 = {getString(R.string.log_sensor_connected),
						getString(R.string.log_sensor_disconnected),
						getString(R.string.log_sensor_alarm),
						getString(R.string.log_sens_error),
						getString(R.string.log_sensor_false_alarm),
						getString(R.string.log_sensor_charging),
						getString(R.string.log_sim_problem),
						getString(R.string.log_gsm_sig_problem),
						getString(R.string.log_batt_saver)
						};	

				tempSArray = tempSArray2;
				tempContainer = mDB.getAllLogEntriesOfType(tempSArray);
				DBSize = mDB.getEntryDBSize(tempSArray)-1;
			}
			else {	//Alarm entries only
				tempContainer = mDB.getAllLogEntriesOfType(contentSelector);
				DBSize = mDB.getEntryDBSize(contentSelector)-1;
			}
			// Build mail the message
			String temp = "";
			try {
				temp = cont.getPackageManager().getPackageInfo(cont.getPackageName(), 0).versionName;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Uses CRLF line endings throughout, for both the mail body and the saved file.
			mailString = getString(R.string.main_menu_about_text) + " " + temp + 
			"\r\n" + getString(R.string.about_sensor_ver) + " " + 
			Integer.toString(PreferencesSingleton.retrieve_sensor_version(cont)) +
			"\r\n" + "API: " + Build.VERSION.SDK_INT + "\r\n\r\n";
			mailString += getString(R.string.log_mail_header) + "\r\n";
			//Goes through all log entries and appends them to the email message
			for(int i = DBSize; i >=0; i--) {
				mailString += mDB.decodeDateAndTimeStringFromDB(tempContainer[i].startTime) + "\t";
				// An end time of length 0 or 1 counts as absent. A bare tab keeps the columns
				// aligned.
				if(tempContainer[i].endTime.length() > 1)
					mailString += mDB.decodeOnlyTimeStringFromDB(tempContainer[i].endTime) + "\t";
				else
					mailString += "\t";
				mailString += tempContainer[i].event + "\t";
				
				// Short or empty event information is likewise replaced by a tab, so every line
				// has the same number of fields.
				if(tempContainer[i].eventInformation.length() > 1)
					mailString += tempContainer[i].eventInformation + "\t";
				else
					mailString += "\t";
				mailString += "\r\n";
			}
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"Epi-Care free " + PreferencesSingleton.retrieve_sms_text(cont));
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailString);
			File ourLog = writeLog(mailString);
			// If the file could not be written, the mail goes out with the text body only.
			if(null != ourLog)
				emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://"+ourLog.getAbsolutePath()));
			startActivity(Intent.createChooser(emailIntent, "Email..."));
			return error;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}
	}

	/**
	 * AsyncTask that goes through the log entries in the current selection and puts these into the list
	 * that is then presented to the user
	 */
	private class fillMenuList extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog mDialog;
		ArrayList<HashMap<String, String>> list =	new ArrayList<HashMap<String, String>>();

		@Override
		protected void onPreExecute() {
			try {
				mDialog = ProgressDialog.show(cont, getString(R.string.please_wait),getString(R.string.retrieving_data), true);
			} catch(Exception e) {
			}
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			String[] tempSArray = null;
			boolean error = false;
			
			LogDBFrontend mDB = new LogDBFrontend(cont);

			if(contentSelector.equals(getString(R.string.log_select_all))) {
				tempContainer = mDB.getAllLogEntries();
				// DBSize holds the last valid index (count minus one), not the count. Both the
				// click handler and the email task's loop rely on that.
				DBSize = mDB.getDBSize()-1;	//set number of log entries
			}
			else if(contentSelector.equals(getString(R.string.log_select_standard))) {
				String[] tempSArray2 = {getString(R.string.log_sensor_connected),
						getString(R.string.log_sensor_disconnected),
						getString(R.string.log_sensor_alarm),
						getString(R.string.log_sens_error),
						getString(R.string.log_sensor_false_alarm),
						getString(R.string.log_sensor_charging),
						getString(R.string.log_sim_problem),
						getString(R.string.log_gsm_sig_problem),
						getString(R.string.log_batt_saver)
						};	

				tempSArray = tempSArray2;
				// tempContainer and DBSize are fields here, unlike in the email task, because
				// menuClickListener later reads them to resolve the clicked row.
				tempContainer = mDB.getAllLogEntriesOfType(tempSArray);
				DBSize = mDB.getEntryDBSize(tempSArray)-1;
			}
			else {	//Alarm entries only
				// In this branch the selector string itself is passed as the event type to match,
				// so it must equal the stored event text.
				tempContainer = mDB.getAllLogEntriesOfType(contentSelector);
				DBSize = mDB.getEntryDBSize(contentSelector)-1;
			}

			if(D) Log.d(TAG,"Retrieved " + Integer.toString(DBSize+1) + " log entries.");
			
			if(DBSize>=0) {//There are log entries
				// Walks from the last index down to 0, so the highest index is listed first. When
				// DBSize is -1 (no entries), the loop body never runs.
				for(int i = DBSize; i >= 0; i--) {
					if(tempContainer[i] != null) {	//there should be a log entry here
						HashMap<String, String> temp = new HashMap<String, String>();
						// Numbers rows from 1 in display order. With DBSize 2, index 2 becomes
						// "1." and index 0 becomes "3.".
						temp.put("event",Integer.toString(DBSize - i+1)+". " + tempContainer[i].event);
						if(tempContainer[i].endTime.length() >1)
							temp.put("time", mDB.decodeDateAndTimeStringFromDB(tempContainer[i].startTime) + " - " + mDB.decodeOnlyTimeStringFromDB(tempContainer[i].endTime));
						else 
							temp.put("time", mDB.decodeDateAndTimeStringFromDB(tempContainer[i].startTime));

						// SimpleAdapter treats a numeric string bound to an ImageView as a
						// drawable resource id.
						temp.put("img", Integer.toString(R.drawable.locationarrow));
						list.add(temp);
					}
				}
			}
			return error;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				mDialog.dismiss();
				ImageView background = (ImageView)findViewById(R.id.log_menu_empty_img);
				ListView logList = (ListView)findViewById(R.id.log_menu_list);
				TextView temptext = (TextView)findViewById(R.id.log_no_log_text);
				if(list.size()>0) {
					background.setVisibility(View.GONE);							//remove "no log" message
					logList.setVisibility(View.VISIBLE);							//show list of alarm log entries
					temptext.setText("");
					SimpleAdapter adapter = new SimpleAdapter(cont, list, R.layout.loglist, 
							new String[] {"event","time","img"},
							new int[] {R.id.log_event_line,R.id.log_event_time,R.id.log_event_img});
					logList.setOnItemClickListener(menuClickListener);
					logList.setAdapter(adapter);
					registerForContextMenu(logList);
				}
				else {
					logList.setVisibility(View.GONE);							//clear list of alarm log entries
					background.setVisibility(View.VISIBLE);						//show "no log" message
					registerForContextMenu(background);
					temptext.setText(getString(R.string.log_empty));
				}
			} catch(Exception e){
			}
		}
	}

	/**
	 * Dialog listener for the clear the log context selection
	 */
	DialogInterface.OnClickListener clearlog = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(DialogInterface.BUTTON_POSITIVE == which) {
				LogDBFrontend mDB = new LogDBFrontend(cont);
				// Removes every stored entry regardless of the current selection. The view is
				// switched to the empty state directly instead of reloading.
				mDB.deleteAll();
				//clear screen for log list
				ImageView background = (ImageView)findViewById(R.id.log_menu_empty_img);
				ListView logList = (ListView)findViewById(R.id.log_menu_list);
				TextView temptext = (TextView)findViewById(R.id.log_no_log_text);

				logList.setVisibility(View.GONE);
				background.setVisibility(View.VISIBLE);
				// Keeps the selection menu reachable once the list is gone.
				registerForContextMenu(background);
				temptext.setText(getString(R.string.log_empty));
			}
		}
	};
	
	@Override
	 public void onResume() {
		// Runs on every return to the foreground, including right after onCreate, so the list
		// always reflects the current database contents.
		new fillMenuList().execute();
		super.onResume();
	}
}
