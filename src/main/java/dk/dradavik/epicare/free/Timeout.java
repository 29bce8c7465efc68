/*
 * Provides countdown timeouts and elapsed-time measurement against one shared tick clock rather
 * than the system clock. The static time moves only when increment_time_ticks adds the period set
 * by initialise_timer, so all instances see the same time and none expire until ticks arrive. Each
 * instance keeps its own border and flags, and the started flag is shared by the timeout and
 * timing uses.
 */
package dk.dradavik.epicare.free;

import android.util.Log;

public class Timeout {
	// Debugging
	private static final String TAG = "Timer";
	private static final Boolean D = true;
	private Boolean debugEnabled = true;
	
	private String extraTag;
	
	/**
	 * All instances share this clock; the static methods read and change it under the class lock.
	 */
	private static Long mActualTime = 0L;
	private static Long mTickPeriod = -1L;
	
	private Long mTime_Border = -1L;
	private Long mTimeout_period = -1L;
	private Long mTime_start = -1L;
	private Long mTime_stop = -1L;
	private Boolean mTimed_out = false;
	private Boolean mTimer_started = false;
	
	Timeout(long timeout_period, String extra, Boolean  debug_enabled){
		mTimeout_period = timeout_period;
		extraTag = TAG + extra;
		debugEnabled = debug_enabled;
	}
	
	public static Long get_actual_time(){
		synchronized(Timeout.class){
			return mActualTime;
		}
	}
	
	public static void increment_time_ticks(){
		synchronized(Timeout.class){
			mActualTime += mTickPeriod;
		}
		if (D) Log.v(TAG, "Tick incremented :" + Long.toString(mActualTime));			
	}
	
	public static void initialise_timer(long tick_period){
		synchronized(Timeout.class){
			mTickPeriod = tick_period;
			mActualTime = 0L;
		}
	}	
	
	public void stop_timeout(){
		if (debugEnabled) Log.v(extraTag, "timer stopped.");
		mTimer_started = false;
		mTimed_out = false;
	}
	
	public void reset_timeout(){
		if (debugEnabled) Log.v(extraTag, "timer restarted.");
		mTime_Border = get_actual_time() + mTimeout_period;
		mTimer_started = true;
		mTimed_out = false;		
	}
	
	public void reinitialise_timeout(Long timeout_period){
		mTimeout_period = timeout_period;
	}
	
	public void reset_timeout(Long temp_period){
		if (debugEnabled) Log.v(extraTag, "timer restarted<>.");
		reset_timeout();
		// Overwrites the border just set by reset_timeout, so this restart uses temp_period once
		// while the stored period stays for later plain resets.
		mTime_Border = get_actual_time() + temp_period;
	}
	
	// The timeout is only reported on the call after it was detected
	public Boolean has_timed_out(){
		if (!mTimer_started){
			return false;
		}
		if (mTimed_out){
			return true;
		}
		// The call that first finds the border reached records it but still returns false; with
		// border 30000 and time 30000 this call gives false and the next gives true.
		if (mTime_Border <= get_actual_time()){
			if (debugEnabled) Log.v(extraTag, "timedout :" + Long.toString(mActualTime-mTime_Border));
			mTimed_out = true;
		}
		return false;
	}
	
	public Boolean timer_active(){
		return mTimer_started;
	}
	
	public void start_timing(){
		if (!mTimer_started){
			mTimer_started = true;
			mTime_start = mActualTime;
		}
	}
	
	public void stop_timing(){
		if (mTimer_started){
			mTimer_started = false;
			mTime_stop = mActualTime;
		}
	}
	
	public Long elapsed_time(){
		return (mTime_stop - mTime_start);
	}
	
}
