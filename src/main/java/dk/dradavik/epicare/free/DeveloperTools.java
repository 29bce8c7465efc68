package dk.dradavik.epicare.free;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** 
 *
 * A class bundling some tools used for development. 
 *
 * 
 */

public class DeveloperTools {
	
	// for testing  writing to SD;
	private File currentDB = null;
	BufferedWriter writer = null;
	
	/**
	 * This path is relative to the external storage root. A three-digit counter and ".txt" are
	 * added to it.
	 */
	private String fileLocation = "/data/ecf/developerLog";
	
	/**
	 * Helper function to create a general 3 numbers string from an integer
	 * @param i
	 * @return String representation of integer
	 */
	private String stringI(int i) {
		String returnString;
		// The number is padded to at least three digits: 7 becomes "007", 42 becomes "042", and
		// 1234 stays "1234".
		if(i<10) {
			returnString = "00" + Integer.toString(i); 
		} else if(i<100) {
			returnString = "0" + Integer.toString(i); 
		} else {
			returnString = Integer.toString(i);
		}
		return returnString;
	}
	
	/**
	 * Log a text to the first unused /data/ecf/developerLogNNN.txt on the SD card.
	 * @param info
	 * @param timeStamp
	 */

	public void log_to_sd(String info, boolean timeStamp) {

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			// The file name is chosen once per instance: the first NNN with no existing file. All
			// later calls append to that same file.
			if(currentDB == null) {
				File sd = Environment.getExternalStorageDirectory();
				// setup backup file. 
				int i=0;
				while( (new File(sd, fileLocation + stringI(i)+".txt") ).exists() ) {
					// test for file
					i++;
				}
				
				currentDB = new File(sd, fileLocation + stringI(i)+".txt"); 	
				currentDB.getParentFile().mkdirs();
			}
							
			if(writer == null && currentDB != null) {
				
				// If opening fails, the writer stays null and nothing is written. The open is
				// tried again on the next call. Write errors are ignored as well.
				try { writer = new BufferedWriter(new FileWriter(currentDB, true));  } catch (Exception e) {}
			}
			if(writer != null) {
				if(timeStamp) {
						try {writer.write(Long.toString(System.currentTimeMillis()) + " : " + info + "\r\n");} catch (IOException e) {}
					
				} else {
						try {writer.write(info + "\r\n");} catch (IOException e) {}
					
				}
				// Do not close the writer and open it again, that is very slow. Close it somewhere else.
				           
		    }
		}
	}
	
	/** Call this when you want to close the file
	 *
	 */
	public void close_writer() {
		if(writer != null) 
			try { writer.close(); writer = null; }
		catch (Exception e) {}
	}

}
