/*
 * Groups phone helpers behind one lazily created shared instance: speakerphone, SMS, last call
 * duration from the call log, placing calls, and answering or ending them. Answering and hanging
 * up both send a fake headset-plugged broadcast, pause 100 ms, and try the hidden ITelephony
 * method reached through reflection. If any exception occurs there, they broadcast a headset hook
 * key down and up instead, then pause again and send headset-unplugged. Number arguments of four
 * characters or fewer are ignored by both sending an SMS and placing a call.
 */
package dk.dradavik.epicare.free;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

public class PhoneFunctions {

	private static boolean D = true;
	private static String TAG = "PhoneFunctions"; 
	/**
	 * Created on the first getInstance call and reused afterwards; the public constructor still
	 * allows separate instances.
	 */
	static PhoneFunctions instance = null;
	
	public PhoneFunctions(){}
	
	public static PhoneFunctions getInstance(){
        if(instance == null){
        	instance = new PhoneFunctions();
        }
        return instance;
    }	
	
	// Call this function to turn on the speaker phone
	public void set_on_speakerphone(Context cont){
		/* SPEAKER PHONE STUFF : power on speaker*/
		AudioManager  audioManager = (AudioManager)cont.getSystemService(Context.AUDIO_SERVICE);
				
		// Only switches the speaker on; nothing here turns it off again.
		if (!audioManager.isSpeakerphoneOn()) { 
			audioManager.setSpeakerphoneOn(true); 
		}
	}
	
	// Call this function to send an sms
	public void send_sms(String message,String receiver){
		// Numbers of four or fewer characters are dropped silently; no sent or delivery intents
		// are passed, so failures are not reported back.
		if (receiver.length() > 4){
			SmsManager sms = SmsManager.getDefault();
			sms.sendTextMessage(receiver, null, message, null, null);    
		}
	}
	
	// Call this function to get last call duration 
	public int get_last_call_duration(Context cont){		 
		String[] strFields = { android.provider.CallLog.Calls.DURATION }; 
		// Newest call first, so the first row is the most recent call.
		String strOrder = android.provider.CallLog.Calls.DATE + " DESC";
		Cursor mCallCursor = cont.getContentResolver().query(android.provider.CallLog.Calls.CONTENT_URI,strFields, null,null,strOrder );
		
		int durCollumn = mCallCursor.getColumnIndex("duration");
		// An empty call log has no first row and counts as a call of duration 0.
		String durationString = mCallCursor.moveToFirst() ? mCallCursor.getString(durCollumn) : "0";
		mCallCursor.close();
		int duration = 0;
		try {
			// The call log stores duration in seconds; a null or unparsable value leaves the
			// result at 0.
			duration = Integer.parseInt(durationString);
		}
		catch (Exception e) {
		}
		return duration;
	}	
	
	/**
	 * Ordered broadcast of a plugged headset (state 1), delivered only to receivers registered at
	 * runtime.
	 */
	private void plug_headset(Context cont) {		
		Intent headSetPluggedIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
		headSetPluggedIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		headSetPluggedIntent.putExtra("state", 1);
		headSetPluggedIntent.putExtra("name", "Headset");
		try { 
		    cont.sendOrderedBroadcast(headSetPluggedIntent, null);
		} catch (Exception e) { 
		    e.printStackTrace(); 
		}
	}

	private void unplug_headset(Context cont) {
		Intent headSetUnPluggedintent = new Intent(Intent.ACTION_HEADSET_PLUG);
		headSetUnPluggedintent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		headSetUnPluggedintent.putExtra("state", 0);
		headSetUnPluggedintent.putExtra("name", "Headset");
		try { 
		    cont.sendOrderedBroadcast(headSetUnPluggedintent, null);
		} catch (Exception e) {  
		}
	}
	
	// Call this function to turn off phone call
	public void hang_up(Context cont){
		// Order matters: plug, wait 100 ms, end the call, wait 100 ms, unplug, so the button
		// fallback runs while the headset is reported present.
		plug_headset(cont);
		try {
			Thread.sleep(100);
		} catch (Exception e1) { 
			e1.printStackTrace();
		}
		// First try to end the call through the hidden ITelephony interface
		try {
			@SuppressWarnings("rawtypes")
			Class c; 
			TelephonyManager tm = (TelephonyManager)cont.getSystemService(Context.TELEPHONY_SERVICE); 	
			// Looks up the runtime TelephonyManager class; getITelephony is a hidden method, hence
			// setAccessible before invoking it.
			c=Class.forName(tm.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			ITelephony telephonyService = (ITelephony) m.invoke(tm); 
			telephonyService.endCall(); 
		} catch (Exception e){
			e.printStackTrace();
			// Fall back to simulating a headset button press
			Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
			buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)); 
			// Only receivers holding CALL_PHONE get the simulated key presses; down and up are
			// sent as a pair to form one click.
			cont.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PHONE"); 

			Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
			buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)); 
			cont.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PHONE");
		}
		try {
			Thread.sleep(100);
		} catch (Exception e1) { 
			e1.printStackTrace();
		}
		unplug_headset(cont);	
	}

	
	// A function to answer an incoming call
	public void answer_phone(Context cont){		
		plug_headset(cont);
		try {
			Thread.sleep(100);
		} catch (Exception e1) { 
		}	
		// First try to answer through the hidden ITelephony interface
		try {
			@SuppressWarnings("rawtypes")
			Class c; 
		    TelephonyManager tm = (TelephonyManager)cont.getSystemService(Context.TELEPHONY_SERVICE); 	
		    c=Class.forName(tm.getClass().getName());
		    Method m = c.getDeclaredMethod("getITelephony");
		    m.setAccessible(true);
		    ITelephony telephonyService = (ITelephony) m.invoke(tm); 
		    // Same reflection path as hang_up; this fallback drops the exception without logging
		    // it.
		    telephonyService.answerRingingCall(); 
		} catch (Exception e){ 
			// Fall back to simulating a headset button press
			Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
			buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)); 
			cont.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PHONE"); 
			
			Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
			buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)); 
			cont.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PHONE");
		}
		try {
			Thread.sleep(100);
		} catch (Exception e1) { 
		}		
		unplug_headset(cont);
	}
	
	
	// Call this function to make a regular phone call! 
	public void make_call(String phone_no,Context cont){    
        try {
        	// Numbers of four or fewer characters only log a message; FLAG_ACTIVITY_NEW_TASK lets
        	// a non-activity context start the call, and a missing dialer is only logged.
        	if (phone_no.length()>4){
	            Intent intent = new Intent(Intent.ACTION_CALL);
	            intent.setData(Uri.parse("tel:"+phone_no));
	            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            cont.startActivity(intent);
	            if (D) {Log.v(TAG, "make_phone_call() :  Phone call made ");}	 
        	} else {
        		if (D) {Log.v(TAG, "make_phone_call() :  Not a valid phone number! ");}	 
        	}
        } catch (android.content.ActivityNotFoundException ex) {
        	if (D) {Log.v(TAG, "make_phone_call() :  Phone call failed ");}	 
        }
	}		
	
}
