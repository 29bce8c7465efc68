/*
 * Lets the user choose how many dial attempts an alarm call makes, and shows how long each attempt
 * may wait. The seek bar position is the attempt count minus one. Moving the bar updates the count
 * label; releasing it stores the new count and recomputes the wait as the maximum call duration
 * split evenly over the attempts. Back finishes with RESULT_OK, close with the close-app signal.
 */
package dk.dradavik.epicare.free;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

public class Telecare24Adaptation extends Activity {
	Context cont = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.telecareadaptlayout);		
		cont = this;
		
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
		
		SeekBar sb = (SeekBar)findViewById(R.id.pref_alarm_att_seekbar);					
		// Progress starts at 0, so the stored count is shifted down by one; a count of 3 puts the
		// bar at 2.
		sb.setProgress(PreferencesSingleton.retrieve_dial_attempts(cont)-1);
		sb.setOnSeekBarChangeListener(dialAttChangeListener);
		
		TextView dialAtt = (TextView)findViewById(R.id.pref_serv_att_number);
		dialAtt.setText(Integer.toString(PreferencesSingleton.retrieve_dial_attempts(cont)));
		
		TextView dialDur = (TextView)findViewById(R.id.pref_serv_dur_number);
        // Integer division drops remainders at both steps: 100000 ms over 3 attempts gives 33333
        // ms, shown as 33 seconds.
        int waiting_time = background_service.MAX_CALL_DURATION_MILLISECONDS / PreferencesSingleton.retrieve_dial_attempts(cont);
	        waiting_time /= 1000;
        dialDur.setText(Integer.toString(waiting_time) + " seconds");
	}
	
	private OnSeekBarChangeListener dialAttChangeListener = new OnSeekBarChangeListener() {

		// The count is saved only when the finger lifts, so dragging never writes preferences; the
		// saved value is at least 1 because progress is never negative.
		public void onStopTrackingTouch(SeekBar seekBar) {
			int progress = seekBar.getProgress();
			progress++;
				PreferencesSingleton.store_dial_attempts(progress, cont);
			TextView tempTextView = (TextView)findViewById(R.id.pref_serv_dur_number);
	            int waiting_time = background_service.MAX_CALL_DURATION_MILLISECONDS / PreferencesSingleton.retrieve_dial_attempts(cont);			
		            waiting_time /= 1000;
	            tempTextView.setText(Integer.toString(waiting_time) + " seconds");
			
		}

		public void onStartTrackingTouch(SeekBar seekBar) {}

		// Only the count label follows the drag; the wait label is not updated until
		// onStopTrackingTouch.
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {				
				TextView tempTextView = (TextView)findViewById(R.id.pref_serv_att_number);	
				progress++;
				tempTextView.setText(Integer.toString(progress));
			}
	};
	
	private OnClickListener closeClickListener = new OnClickListener(){

		public void onClick(View v){
			setResult(PreferencesSingleton.CLOSE_APP_SIGNALED);
			finish();   
		}
	};
	
	private OnClickListener backClickListener = new OnClickListener(){

		public void onClick(View v){
			setResult(RESULT_OK);
			finish();
		}
	};
}
