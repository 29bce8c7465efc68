package dk.dradavik.epicare.free;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;

//This is a small class handling the communication with the service.
public class ServiceCommunication
{
	protected static final String TAG = "ServiceCommunication";
	protected static final boolean D = false;
	
	/**
	 * doBind and doUnbind always return false and receivedMsg does nothing, so no binding happens
	 * through this class.
	 */
	public Boolean mIsBounded = false;
	public Messenger mService = null;
		
	public ServiceCommunication(Context context)
	{
	}
	
	//Call this to connect to the service
	Boolean doBind()
	{
		return false;
	}
	
	//Call this to disconnect from the service
	Boolean doUnbind()
	{
		return false;
	}
	
	void receivedMsg(Message msg)
	{
	}
}
