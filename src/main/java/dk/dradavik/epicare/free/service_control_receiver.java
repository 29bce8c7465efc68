package dk.dradavik.epicare.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

// this class is instanciated on a timer, whenever time run out.
// It will analyse the service status and restart it if needed

public class service_control_receiver extends BroadcastReceiver {

	private static final String TAG = "Service Ctrl receiver";
    private static final boolean HOUR_TEST = false; // hourly watchdog test, only for debug
    private static final int MIN_TIME_BETWEEN_RESTARTS = 30000;
    private static final int CHECKS_BEFORE_WE_STOP = 10; // ticks of not wanting the service before we stop checking
    private static Boolean D = true;
    
    private static int safety = 0;
    private static int lastHour = 0;
    private static boolean service_restarted;
     
    // This routine now does all the work
    public static void runtests(Context context,boolean serviceShouldRun){

    	if (serviceShouldRun){

    		long osTimeNow = SystemClock.elapsedRealtime();      
            
            if (D) Log.d(TAG,"Service should be running");
            
            ServiceTools mServiceTools = new ServiceTools(context);
            
            // Check if the service is running
            boolean service_running = mServiceTools.service_already_running();
            
            if(!service_running){
            	if(D) Log.d(TAG,"Service not running");
            	
            	// In order to avoid a continuous restart of the service, we
            	// check when the last restart was done.
                
		        long lastRestart = PreferencesSingleton.retrieve_last_start_attempt(context);
		        
		        // We make a sanity check, in case the os time has wrapped around
		        // after a long running session, or we've reinstalled the application
		        if (lastRestart > osTimeNow){
		            // A stored time later than now means the clock started over since it was
		            // stored, so it is dropped to zero and the restart goes ahead.
		            lastRestart = 0; // Force a restart
		        }
		        
		        // A restart is postponed only if one was recorded and fewer than 30 s have passed;
		        // e.g. last at 100000 and now 120000 postpones, now 131000 restarts.
		        if(((lastRestart + MIN_TIME_BETWEEN_RESTARTS) >= (osTimeNow))&&(lastRestart != 0)){
		            // If we try to restart too fast and it is not the first time, we postpone the restart
		            // lastRestart is set to zero when the application is freshly installed or when the phone
		            // is rebooted        	
		        	
					EventLogging event = new EventLogging(context);
					event.logPostponedRestart();
		            
		            if (D) Log.d(TAG,"Service restart postponed");
		            
		        }else {
		        	if (D) Log.d(TAG,"Stored new last restart time: "+ osTimeNow);
		        	// We store when the restart was done
		            PreferencesSingleton.store_last_start_attempt(context,osTimeNow);
		            // This flag lets a later tick that sees the service running clear the stored
		            // restart time.
		            service_restarted = true;
                    mServiceTools.startService();
                    if (D) Log.d(TAG,"Service started");       			    	
		        }
		    	
		    }else {
		    	
		    	// If the service was just restarted, we can assume everything is good
		        // We check if we need to clear the last restart timer after all all.
		        // It will be cleared when 2 minutes have passed without restart
		        if(service_restarted){
			        long lastRestart = PreferencesSingleton.retrieve_last_start_attempt(context);
			        if(lastRestart != 0){
    		        	// we clear the last restart time value, if the service has been running ok for
    		        	// 2 minutes or the device has been restarted (invalid time)
			        	if(((lastRestart + MIN_TIME_BETWEEN_RESTARTS * 4) < osTimeNow)){
			        		if (D) Log.d(TAG,"Cleared last restart time");
			        		PreferencesSingleton.store_last_start_attempt(context, 0);
			        		// And we clear the service restarted flag
			        		service_restarted = false;
			        	} else if (lastRestart > osTimeNow){
			        		PreferencesSingleton.store_last_start_attempt(context, 0);
			        		service_restarted = false;			        		
			        	}
			        } else {
			        	service_restarted = false;
			        }
		        }	                
		        if (D) Log.d(TAG,"Service is already running.");    	
		    }
    	}else {			
			if(D) Log.d(TAG,"We do not want the service to run.");
			
			
		} 
	}
    
    
    // Start test routine on a timeout
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (D) Log.d(TAG,"Timer tick received");

        boolean serviceShouldRun = PreferencesSingleton.retrieve_service_enabled_state(context);
        
        if(serviceShouldRun){
        	safety = 0;
        	if (D) Log.d(TAG,"We want the service to run.");
        } else {
        	// Counts consecutive ticks with the service disabled; on the 11th the alarm is
        	// cancelled and the count starts over.
        	safety++;
        	if (safety > CHECKS_BEFORE_WE_STOP){
        		if(D) Log.d(TAG, "Stopping background checks.");
        		safety = 0;
        		// stop_alarm_manager checks the preference again, so re-enabling in between keeps
        		// the alarm.
        		boot_complete_receiver.stop_alarm_manager(context);
        	}
        }
        
        runtests(context,serviceShouldRun);
        
    }
}
