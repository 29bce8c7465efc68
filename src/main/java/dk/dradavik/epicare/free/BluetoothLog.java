/*
 * Records the raw bytes received through a BluetoothControl into numbered files on external
 * storage, using a background thread that the constructor starts. Each read appends "time:total
 * bytes" to the stamps file and writes the bytes at once to the debug file. The same bytes are
 * held in a buffer and appended to the main file when that buffer passes 9 KiB or two minutes have
 * gone by. stop() ends the loop; the thread then closes the stamps writer, writes any buffered
 * bytes and logs a disconnect line through update_conn_log.
 */
package dk.dradavik.epicare.free;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public class BluetoothLog {
    // Debugging
	private final boolean D = true;
    private final String TAG = "hell";
	/**
	 * Volatile because stop() is called from a different thread than the loop that reads this
	 * flag.
	 */
	private volatile boolean running = false;
    
	//Declaration of necessary objects
	private BluetoothControl mBluetoothControl = null;
	private File currentDB  = null;
	private File debugDB  = null;
	private File stamps  = null;
	private File connect  = null;
	
	public BluetoothLog(BluetoothControl bt)
	{
		// Files are chosen before the thread starts, since the thread reads currentDB right away.
		createFiles();
		mBluetoothControl = bt;
		running = true;
		Thread log = new Thread(logRunnable);
		log.start();
	}
	
	private void createFiles()
	{
		// If storage is not mounted, every file stays null, and the thread skips its loop when
		// storage is also unmounted at its start.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			File sd = Environment.getExternalStorageDirectory();
			int i;
			// Finds the first index with no main file; if encoded000 and encoded001 exist, i
			// becomes 2 and all four files use "002".
			for (i=0; new File(sd, "/data/ecf/encoded" + stringI(i) + ".txt").exists(); i++);
			//Main data file
			currentDB = new File(sd, "/data/ecf/encoded" + stringI(i) + ".txt");
		    currentDB.getParentFile().mkdirs();
		    //Debug copy of the received data
		    debugDB  = new File(sd, "/data/ecf/2encoded" + stringI(i) + ".txt");
		    // mkdirs returns false when the directory already exists, which it does after the call
		    // above.
		    boolean temp = debugDB.getParentFile().mkdirs();

		    if (temp == false) Log.d(TAG, "Directory creation FAILED!");
		    stamps  = new File(sd, "/data/ecf/DataStamp" + stringI(i) + ".txt");
		    stamps.getParentFile().mkdirs();
		    connect  = new File(sd, "/data/ecf/connection" + stringI(i) + ".txt");
		    connect.getParentFile().mkdirs();
		}
	}
	
	public Runnable logRunnable = new Runnable() {
		public void run() {
			Log.d(TAG, "Starting log thread.");
			// Reads take up to 9216 bytes, and bufferData's 18432 bytes hold a buffered amount up
			// to 9216 plus one full read.
			int buff_size = 9*1024;
			byte[] byteData  = new byte[buff_size];
			byte[] bufferData  = new byte[18*1024];
			// Running total of bytes received since the thread began, written into every stamp
			// line.
			Long char_counter = (long) 0;
			DataOutputStream writer = null;
			DataOutputStream debugWriter = null;
			int buffer_buildup = 0;
			BufferedWriter time  = null;
			Long currentTime;
			Long lastWriteUpdate = System.currentTimeMillis();
		    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) 
		    {
		    	Log.d(TAG, currentDB.getAbsolutePath());
			    while(running)
			    {
			    	if (mBluetoothControl.data_awailable())
			    	{
			    		int count = mBluetoothControl.receive_data(byteData, 0, buff_size);
			    		if (count > 0)
			    		{
			    			char_counter+=count;
			    			try
			    			{
			    				currentTime = System.currentTimeMillis();
			    				//Append received timestamp + no of characters
			    				if (time == null) time = new BufferedWriter(new FileWriter(stamps,true),18*1024);
			    				time.write(Long.toString(currentTime)+":"+Long.toString(char_counter)+"\r\n");
			    				DataOutputStream debugWriterTemp = new DataOutputStream (new FileOutputStream(debugDB,true));
			    				debugWriter = debugWriterTemp;
			    				for (int i=0; i<count; i++)
			    				{
			    					bufferData[buffer_buildup+i] = byteData[i];
			    					debugWriterTemp.write(byteData[i] & 0xFF);
			    				}
			    				buffer_buildup+=count;
			    				// With 9000 bytes buffered no write happens, since 9000 does not
			    				// exceed 9216; a further 300 bytes brings it to 9300 and triggers
			    				// one. A gap of over 120000 ms since the last write also triggers
			    				// one.
			    				if ((buffer_buildup > buff_size) || ((lastWriteUpdate+2*60*1000)<currentTime))
			    				{
				    				DataOutputStream writerTemp = new DataOutputStream (new FileOutputStream(currentDB,true));
				    				writer = writerTemp;
					    			for (int i=0; i<buffer_buildup; i++)
					    			{
					    				writerTemp.write(bufferData[i] & 0xFF);
					    			}
					    			Log.d(TAG, "Wrote to SD, bytes: " + Integer.toString(buffer_buildup));
					    			buffer_buildup = 0;
					    			lastWriteUpdate = currentTime;
			    				}
			    				// Publishes the time of the latest successful receive in a static
			    				// field of background_service.
			    				background_service.lastRxTime = System.currentTimeMillis();
			    			}
			    			catch (Exception e)
			    			{
			    				Log.d(TAG, e.toString());
			    			}
			    			finally
			    			{
			    				try
			    				{
			    					// Both per-read streams are closed and set to null here so the
			    					// next pass does not close them again.
			    					if (writer != null)
			    					{
			    						writer.close();
			    						writer = null;
			    					}
			    					if (debugWriter != null)
			    					{
			    						debugWriter.close();
			    						debugWriter = null;
			    					}
			    				}
			    				catch (IOException e)
			    				{
			    					Log.d(TAG, e.toString());
			    				}
			    			}
			    		}
			    	}
			    	try {
			    		// Pauses one second between polls of data_awailable.
			    		Thread.sleep(1000);
			    	}
			    	catch (Exception E)
			    	{
						Log.d(TAG, E.toString());
			    	}
			    }
			    if (time  != null)
			    {
				    try
				    {
				    	time.close();
				    }
					catch (Exception e)
					{
						
					}
			    	
			    }
			    // Bytes still buffered when stop() ends the loop are appended so the main file
			    // holds everything received.
			    if (buffer_buildup>0)
			    {
			    	try
	    			{
			    		DataOutputStream writerTemp = new DataOutputStream (new FileOutputStream(currentDB,true));
			    		writer = writerTemp;
			    		for (int i=0; i<buffer_buildup; i++)
		    			{
		    				writerTemp.write(bufferData[i] & 0xFF);
		    			}
				    	Log.d(TAG, "Wrote to SD, bytes: " + Integer.toString(buffer_buildup));
	    			}
	    			catch (Exception e)
	    			{
	    				Log.d(TAG, e.toString());
	    			}
	    			finally
	    			{
	    				try
	    				{
	    					if (writer != null)
	    					{
	    						writer.close();
	    					}
	    				}
	    				catch (IOException e)
	    				{
	    					Log.d(TAG, e.toString());
	    				}
	    			}
			    }
			    update_conn_log(false);
			    Log.d("Hello", "Goodbye");
		    }
		}

	};
    
	public void stop()
	{
		running = false;
	}
	
    /**
     * Zero-pads to three digits: 7 gives "007", 42 gives "042", and 123 or more is left unchanged.
     */
    private String stringI(int i)
    {
    	String returnString;
    	if (i<10)
    	{
    		returnString = "00"+Integer.toString(i);
    	}
    	else if (i<100)
    	{
    		returnString = "0"+Integer.toString(i);
    	}
    	else
    	{
    		returnString = Integer.toString(i);
    	}
    	return returnString;
    }
    
    public void update_conn_log(boolean connected)
    {
    	boolean mUMounted;
        mUMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        try
		{
	        if (mUMounted)
	        {
	        	// try-with-resources closes the writer after each call, so each call appends one
	        	// line such as "millis:Connected".
	        	try (BufferedWriter connectWriter = new BufferedWriter(new FileWriter(connect,true)))
	        	{
		        	if (connected)
		        	{
			        	Log.d(TAG, "connected");
		        		connectWriter.write(Long.toString(System.currentTimeMillis())+":Connected\r\n");
		        	}
		        	else
		        	{
		        		Log.d(TAG, "disconnect");
		        		connectWriter.write(Long.toString(System.currentTimeMillis())+":Disconnected\r\n");
		        	}
	        	}
	        	}
		} catch (Exception e)
		{
			Log.d(TAG, e.toString());
		}
    }
}
