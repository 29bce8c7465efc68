package dk.dradavik.epicare.free;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

public class boot_complete_receiver extends BroadcastReceiver {

	private static final String TAG = "DCT boot receiver";    
    private static Boolean D = true;
    public static final int ServiceControlTickPeriod = 10000; // This is the heartbeat of service controller tasks
        
    // This method ensures that the service is always started when the phone is switch on
    // and also startup during long sleep
     @Override
    public void onReceive(Context context, Intent intent) {
         
         // We first make sure the event was triggered due to boot completion
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {        	
        	 // The stored restart time is from the elapsed-realtime clock, which starts over on
        	 // boot, so it is cleared here; zero also lets the next restart go ahead without
        	 // delay.
        	 if(PreferencesSingleton.retrieve_last_start_attempt(context) != 0){
        		 if (D) Log.d(TAG,"Cleared the restart time value stored.");
        		 PreferencesSingleton.store_last_start_attempt(context,0);
        	 }
        }
        
        // Runs for every broadcast, not only boot; the action check above only guards clearing the
        // restart time.
        start_alarm_manager(context,PreferencesSingleton.retrieve_service_enabled_state(context));
        
        if (D) Log.d(TAG,"BOOT_COMPLETE or CONNECTIVITY_CHANGE received.");
        
    }
        
    public static void start_alarm_manager(Context context,boolean serviceShouldRun){
        
        if (serviceShouldRun){
            if (D) Log.d(TAG,"Setting up service control receiver timer ticks.");
        	
        	AlarmManager mgr=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        	
        	Intent i=new Intent(context, service_control_receiver.class);
        	  // Request code 0 and the same intent let stop_alarm_manager build a matching
        	  // PendingIntent to cancel this alarm.
        	  PendingIntent pi=PendingIntent.getBroadcast(context, 0, i, 0);
        	
        	// The first tick comes one ServiceControlTickPeriod after now, then about every period;
        	// being inexact, the system may shift these.
        	mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
	        		    SystemClock.elapsedRealtime()+ServiceControlTickPeriod,
	        		    ServiceControlTickPeriod, pi);
        }
        
        // One check runs at once rather than waiting for the first alarm tick.
        service_control_receiver.runtests(context,serviceShouldRun);
        
    }
    
    public static void stop_alarm_manager(Context context){
        
	    // Cancels only when the service is disabled in preferences, so a re-enable before this
	    // call keeps the ticks.
	    if (!PreferencesSingleton.retrieve_service_enabled_state(context)){
	        if (D) Log.d(TAG,"Stopping service control receiver timer ticks.");
	    	
	    	AlarmManager mgr=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    	
	    	Intent i=new Intent(context, service_control_receiver.class);
	    	  PendingIntent pi=PendingIntent.getBroadcast(context, 0, i, 0);
	    	
	    	mgr.cancel(pi);
	    }
    	
    }
}
