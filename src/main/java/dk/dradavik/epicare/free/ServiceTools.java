/*
 * Starts, stops and checks background_service through the Context passed to the constructor.
 * stopService first calls service_already_running, which scans the services that ActivityManager
 * reports as running for this service's class name, and sends the stop Intent only if it finds a
 * match.
 */
package dk.dradavik.epicare.free;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

//Class used to stop, start or check whether service is running
public class ServiceTools
{
	protected static final String TAG = "ServiceTools";
	protected static final boolean D = true;
	
	private Context mContext;
	
	public ServiceTools(Context context)
	{
		mContext = context;
	}
	
	public void stopService()
	 {
	    if (service_already_running())
	    {
		 	Intent startServiceIntent = new Intent(mContext, background_service.class);
		 	mContext.stopService(startServiceIntent);
	    }
	 }

	public void startService()
	{
		Intent startServiceIntent = new Intent(mContext, background_service.class);
		mContext.startService(startServiceIntent);
	}
	 
	 public boolean service_already_running()
	 {
		 ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
	
		 // Integer.MAX_VALUE asks for the whole list, so the scan covers every running service
		 // reported.
		 for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		 {
			 if ("dk.dradavik.epicare.free.background_service".equals(service.service.getClassName()))
			 {
				 Log.v(TAG, "Service is started");
				 return true;
			 }
		 }
		 Log.v(TAG, "Service is stopped");
		 return false;
	 }
}
