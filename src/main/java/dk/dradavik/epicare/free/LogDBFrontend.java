/*
 * Stores sensor event records in a single SQLite table and reads them back for display. Every
 * public database method takes the static lock, opens a fresh helper through openWriteAble, runs
 * its query, and closes the helper before returning, so no connection stays open between calls.
 * createEntry caps the table at MAX_DATABASE_SIZE rows by deleting rows before it inserts. The
 * bulk readers return fixed-size arrays whose used part ends at the first null slot. The two
 * decode methods turn stored time strings into readable text and need no database access.
 */
package dk.dradavik.epicare.free;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.Time;
import android.util.Log;

public class LogDBFrontend {
    /**
     * Gates every debug log call in this class; setting it false silences them all without
     * touching the database logic.
     */
    private final static boolean D = true;
    
    private static final String TAG = "LogDBFrontend";
    
    /**
     * Database fields
     */
        public static final String DATABASE_NAME = "EpicareFreeLog";
        
        /**
         * Column names, shared by the table definition in DBHelper.onCreate and by every query, so
         * renaming one here renames it everywhere.
         */
        public static final String KEY_ROWID = "_id";
        public static final String KEY_SENSOR_ADDRESS = "sensor_address";
        public static final String KEY_EVENT = "event";
        public static final String KEY_EVENT_INFORMATION = "event_information";
        public static final String KEY_START_TIME = "start_time";
        public static final String KEY_END_TIME = "end_time";
    
    /**
     * Table name used in all queries and in the CREATE/DROP statements.
     */
    private static final String DATABASE_TABLE = "EventLog";
    /**
     * Passed to SQLiteOpenHelper; raising it makes onUpgrade drop and recreate the table, which
     * discards every stored entry.
     */
    private static final int DATABASE_VERSION = 1;

    //Shared lock for all database access
    private static final Object myLock = 2;
    
    /**
     * Set by openWriteAble and used until close; it is only meaningful between those two calls
     * inside a locked method.
     */
    private SQLiteDatabase mDatabase;
    /**
     * Replaced with a new helper on every openWriteAble call and closed by close.
     */
    private DBHelper mDBHelper;
    
    /**
     * Kept so that each openWriteAble call can build a DBHelper.
     */
    private final Context mContext;
    
    //Maximal number of entries kept in the DB
    private final static int MAX_DATABASE_SIZE = 1000;
    
    /**
     * @param cont, the context of the caller.
     */
    public LogDBFrontend(Context cont) {
        // The constructor touches no database; nothing is opened until a public method is called.
        if (D) { Log.d(TAG, "Got context"); }
        mContext = cont;
    }
    
    /**
     * Must run before any use of mDatabase; each call builds a new helper, so it is always paired
     * with close in the same locked block.
     */
    private synchronized LogDBFrontend openWriteAble() {
        if (D) { Log.d(TAG, "Opened for writing"); }
        mDBHelper = new DBHelper(mContext);
        mDatabase = mDBHelper.getWritableDatabase();
        return this;
    }
    
    /**
     * Closing the helper also closes the database it handed out, so mDatabase must not be used
     * after this.
     */
    private synchronized void close() {
        if (D) { Log.d(TAG, "mDBHelper closed"); }
        mDBHelper.close();
    }
    
    /**
     * Counts rows by fetching all columns of the whole table and reading the cursor count; returns
     * 0 if the query gives no cursor.
     */
    public synchronized int getDBSize() {
        // The instance lock alone only serialises one object; the static myLock also serialises
        // different LogDBFrontend objects that share the same database file.
        synchronized(myLock) {
            int itemsFound = 0;
            openWriteAble();
            if (D) { Log.d(TAG, "Retrieved size"); }
                final String[] columns = new String[] { 
                        KEY_ROWID, 
                        KEY_SENSOR_ADDRESS, 
                        KEY_EVENT,
                        KEY_EVENT_INFORMATION, 
                        KEY_START_TIME, 
                        KEY_END_TIME
                };
            Cursor c = mDatabase.query(DATABASE_TABLE, columns,
                    null, null, null, null, null);
            if(c != null) {
                itemsFound = c.getCount();
                c.close();
            }
            close();
            return itemsFound;
        }
    }
    
    /**
     * Counts rows whose event equals any of the given types.
     */
    public synchronized int getEntryDBSize(String[] entryType) {
        synchronized(myLock) {
            openWriteAble();
            if (D) { Log.d(TAG, "Retrieved size"); }
            // Builds one placeholder per type, joined by OR; for two types the clause is event=?
            // OR event=?, and the array itself supplies the bound values in order.
            String queryCommand = KEY_EVENT + "=?";
            int i;
            for(i = 1; i < entryType.length; i++) {
                queryCommand = queryCommand + " OR " + KEY_EVENT + "=?";
            }
            final String[] columns = new String[] { 
                        KEY_ROWID, 
                        KEY_SENSOR_ADDRESS, 
                        KEY_EVENT,
                        KEY_EVENT_INFORMATION, 
                        KEY_START_TIME, 
                        KEY_END_TIME
                };
                
            Cursor c = mDatabase.query(DATABASE_TABLE, columns,
                    queryCommand, entryType, null, null, null);
            if(c != null) {
                i = c.getCount();
                if (D) { Log.d(TAG, "Retrieved size"); }
                c.close();
            }
            close();
            return i;
        }
    }
    
    /**
     * Wraps a single type in a one-element array so that it takes the same query path as the array
     * version.
     */
    public synchronized int getEntryDBSize(String entryType) {
        String[] entryType_array = new String[1];
        entryType_array[0] = entryType;
            
        return getEntryDBSize(entryType_array);
    }
    
    /**
     * Null values are stored as empty strings.
     * When the DB already holds MAX_DATABASE_SIZE entries, the oldest
     * entries are removed first.
     */
    public synchronized long createEntry(String sensorAddress, String event, 
            String eventInformation, String startTime, String endTime){
        // Returns the new row id from insert, or 0 if the query gave no cursor and nothing was
        // inserted.
        synchronized(myLock) {
            long returnValue = 0;
            openWriteAble();
            if (D) { Log.d(TAG, "Creating new entry"); }
                final String[] columns = new String[] { 
                        KEY_ROWID, 
                        KEY_SENSOR_ADDRESS, 
                        KEY_EVENT, 
                        KEY_EVENT_INFORMATION, 
                        KEY_START_TIME, 
                        KEY_END_TIME
                };
            // The full table is queried only to learn its row count before inserting.
            Cursor c = mDatabase.query(DATABASE_TABLE, columns, 
                    null, null, null, null, null);
            if(c != null) { 
                // Deletes the first row the query returns and re-queries until the count is below
                // the cap; with 1000 rows stored, one pass deletes a row, the new count is 999,
                // the loop ends, and the insert brings the table back to 1000.
                while(c.getCount() >= MAX_DATABASE_SIZE){
                    c.moveToFirst();
                    String tempString = c.getString(c.getColumnIndex(KEY_ROWID));
                    long tempLong = Long.parseLong(tempString);
                    mDatabase.delete(DATABASE_TABLE, KEY_ROWID + "=" + tempLong, null);
                    // The previous cursor is closed before it is replaced.
                    c.close();
                    c = mDatabase.query(DATABASE_TABLE, columns, 
                            null, null, null, null, null);
                }
                // Every column is declared NOT NULL in onCreate, so each null argument is replaced
                // by an empty string to keep the insert from being rejected.
                final ContentValues cv = new ContentValues();
                if (sensorAddress != null) {
                    cv.put(KEY_SENSOR_ADDRESS, sensorAddress);
                }
                else{
                    cv.put(KEY_SENSOR_ADDRESS, "");
                }
                if (event != null) {
                    cv.put(KEY_EVENT, event);
                }
                else {
                    cv.put(KEY_EVENT, "");
                }
                if (eventInformation != null) {
                    cv.put(KEY_EVENT_INFORMATION, eventInformation);
                }
                else {
                    cv.put(KEY_EVENT_INFORMATION, "");
                }
                
                if (startTime != null) {
                    cv.put(KEY_START_TIME, startTime);
                }
                else {
                    cv.put(KEY_START_TIME, "");
                }
                if (endTime != null) {
                    cv.put(KEY_END_TIME, endTime);
                }
                else {
                    cv.put(KEY_END_TIME, "");
                }
                // The cursor is closed before the insert because only its count was needed.
                c.close();
                returnValue = mDatabase.insert(DATABASE_TABLE, null, cv);
            }
            close();
            return returnValue;
        }
    }
    
    /**
     * Values set to null are left unchanged.
     * @return -1 if it failed, actual value if succesfull
     */
    public synchronized long editEntry(Long entryNumber, String sensorAddress, 
            String event, String eventInformation, String startTime, String endTime){
        // Returns the number of rows update reports as changed, or -1 when no row has the given
        // id.
        synchronized(myLock) {
            long returnValue = -1;
            openWriteAble();
            if (D) { Log.d(TAG, "Editing entry"); }
            final String[] columns = new String[] { 
                    KEY_ROWID, 
                    KEY_SENSOR_ADDRESS, 
                    KEY_EVENT, 
                    KEY_EVENT_INFORMATION, 
                    KEY_START_TIME, 
                    KEY_END_TIME
            };
            // The id is concatenated into the clause; a null entryNumber gives _id=null, which
            // matches no row, so the method returns -1.
            Cursor c = mDatabase.query(DATABASE_TABLE, columns, 
                    KEY_ROWID + "=" + entryNumber, null, null, null, null);
            // The existing row is read first so that each null argument can be replaced by its
            // stored value; update then rewrites every column.
            if(c != null  && (c.getCount() > 0)) { 
                c.moveToFirst();
                final ContentValues cv = new ContentValues();
                if (sensorAddress != null) {
                    cv.put(KEY_SENSOR_ADDRESS, sensorAddress);
                }
                else {
                    cv.put(KEY_SENSOR_ADDRESS, 
                            c.getString(c.getColumnIndex(KEY_SENSOR_ADDRESS)));
                }
                if (event != null) {
                    cv.put(KEY_EVENT, event);
                }
                else {
                    cv.put(KEY_EVENT, c.getString(c.getColumnIndex(KEY_EVENT)));
                }
                if (eventInformation != null) {
                    cv.put(KEY_EVENT_INFORMATION, eventInformation);
                }
                else {
                    cv.put(KEY_EVENT_INFORMATION, 
                            c.getString(c.getColumnIndex(KEY_EVENT_INFORMATION)));
                }
                
                if (startTime != null) {
                    cv.put(KEY_START_TIME, startTime);
                }
                else {
                    cv.put(KEY_START_TIME, c.getString(c.getColumnIndex(KEY_START_TIME)));
                }
                if (endTime != null) {
                    cv.put(KEY_END_TIME, endTime);
                }
                else {
                    cv.put(KEY_END_TIME, c.getString(c.getColumnIndex(KEY_END_TIME)));
                }
                
                // The clause selects at most one row because _id is the primary key, so a
                // successful call returns 1.
                returnValue = mDatabase.update(DATABASE_TABLE, cv, KEY_ROWID + "=" + entryNumber, null);
            }
            c.close();
            close();
            return returnValue;
        }
    }
    
    /**
     * Returns null when no row has the given id; otherwise the five data columns are copied and
     * rowID is not filled in.
     */
    public synchronized LogContainer getSingleLogEntry(long entryNumber) {
        synchronized(myLock) {
            LogContainer result = null;
            openWriteAble();
            if (D) { Log.d(TAG, "Getting single entry"); }
                final String[] columns = new String[] { 
                        KEY_ROWID, 
                        KEY_SENSOR_ADDRESS, 
                        KEY_EVENT,
                        KEY_EVENT_INFORMATION, 
                        KEY_START_TIME, 
                        KEY_END_TIME
                };
            Cursor c = mDatabase.query(DATABASE_TABLE, columns, 
                    KEY_ROWID + "=" + entryNumber, null, null, null, null);
            if(c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    result = new LogContainer();
                    result.sensorAddress = c.getString(c.getColumnIndex(KEY_SENSOR_ADDRESS));
                    result.event = c.getString(c.getColumnIndex(KEY_EVENT));
                    result.eventInformation = 
                        c.getString(c.getColumnIndex(KEY_EVENT_INFORMATION));
                    result.startTime = c.getString(c.getColumnIndex(KEY_START_TIME));
                    result.endTime = c.getString(c.getColumnIndex(KEY_END_TIME));
                }
                c.close();
            }
            close();
            return result;
        }
    }
    
    /**
     * The array has MAX_DATABASE_SIZE + 1 slots so that a null marker still fits after the last
     * row when all 1000 rows match.
     */
    public synchronized LogContainer[] getAllLogEntriesOfType(String[] entryType) {
        synchronized(myLock) {
            // Initialise contain array to correct size and fill with empty containers
            // and sets last value to null
            LogContainer[] result = new LogContainer[MAX_DATABASE_SIZE+1];
            openWriteAble();
            if (D) { Log.d(TAG, "Getting All entries of: " + entryType.toString()); }
            // Same OR clause construction as getEntryDBSize, one placeholder for each element of
            // entryType.
            String queryCommand = KEY_EVENT + "=?";
            int i;
            for(i = 1; i < entryType.length; i++) {
                queryCommand = queryCommand + " OR " + KEY_EVENT + "=?";
            }
                final String[] columns = new String[] { 
                        KEY_ROWID, 
                        KEY_SENSOR_ADDRESS, 
                        KEY_EVENT,
                        KEY_EVENT_INFORMATION, 
                        KEY_START_TIME, 
                        KEY_END_TIME
                };
            Cursor c = mDatabase.query(DATABASE_TABLE, columns, 
                    queryCommand, entryType, null, null, null);
            if(c != null) {
                // The loop counter is reused here, so the earlier value from building the clause
                // no longer matters once the cursor exists.
                for (i = 0; i < MAX_DATABASE_SIZE; i++) {
                    result[i] = new LogContainer();
                }
                
                // Column indexes are looked up once, outside the row loop.
                int iRow = c.getColumnIndex(KEY_ROWID);
                int iAddress = c.getColumnIndex(KEY_SENSOR_ADDRESS);
                int iEvent = c.getColumnIndex(KEY_EVENT);
                int iEventInfo = c.getColumnIndex(KEY_EVENT_INFORMATION);
                int iStart = c.getColumnIndex(KEY_START_TIME);
                int iEnd = c.getColumnIndex(KEY_END_TIME);
                
                i = 0;
                
                // Copies rows in cursor order into consecutive slots; with 3 matches, slots 0 to 2
                // hold data, slot 3 becomes null below, slots 4 to 999 stay empty containers, and
                // slot 1000 stays null.
                for (c.moveToFirst(); c.isAfterLast() == false; c.moveToNext()) {
                    result[i].rowID = c.getString(iRow);
                    result[i].sensorAddress = c.getString(iAddress);
                    result[i].event = c.getString(iEvent);
                    result[i].eventInformation = 
                        c.getString(iEventInfo);
                    result[i].startTime = c.getString(iStart);
                    result[i].endTime = c.getString(iEnd);
                    i++;
                }
                
                c.close();
            }
            // Marks the end of the used part; callers stop at the first null slot instead of using
            // the array length.
            result[i] = null;
            close();
            return result;
        }
    }
    
    /**
     * Wraps a single type so that it shares the array version's query and result layout.
     */
    public synchronized LogContainer[] getAllLogEntriesOfType(String entryType) {
        String[] entryType_array = new String[1];
        entryType_array[0] = entryType;
            
        return getAllLogEntriesOfType(entryType_array);
    }
    
    /**
     * Plain holder for one row; every field is a string, including rowID, because the readers
     * fetch each column with getString.
     */
    public class LogContainer {
        public String rowID;
        public String sensorAddress;
        public String event;
        public String eventInformation;
        public String startTime;
        public String endTime;
    }
    
   /**
    * Creates the table on first open and recreates it when DATABASE_VERSION changes.
    */
   private static class DBHelper extends SQLiteOpenHelper {
        
        public DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            if (D) { Log.d(TAG, "DBHelper got context"); }
        }

        //Creates new DB
        @Override
        public void onCreate(SQLiteDatabase db) {
            if (D) { Log.d(TAG, "Creating new DB"); }
            // AUTOINCREMENT keeps ids increasing and does not reuse ids of deleted rows, so the
            // ids written by createEntry only grow.
            db.execSQL("CREATE TABLE " + DATABASE_TABLE + " (" +
                    KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    KEY_SENSOR_ADDRESS + " TEXT NOT NULL, " +
                    KEY_EVENT + " TEXT NOT NULL, " +
                    KEY_EVENT_INFORMATION + " TEXT NOT NULL, " +
                    KEY_START_TIME + " TEXT NOT NULL, " +
                    KEY_END_TIME + " TEXT NOT NULL);"
                    );
        }

        //destroys old DB, creates new DB.
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (D) { Log.d(TAG, "creating new DB due to DB new DB version"); }
            // The upgrade keeps no data: the table is dropped and rebuilt empty.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }
    
    //Deletes all entries, returns the number of rows removed
    public synchronized int deleteAll(){
        synchronized(myLock) {
            openWriteAble();
            // Passing a null where clause to delete removes every row and returns how many were
            // removed.
            int returnValue = mDatabase.delete(DATABASE_TABLE, null, null);
            close();
            return returnValue;
        }
    }
    
    //Works like getAllLogEntriesOfType, but without filtering on event type
    public synchronized LogContainer[] getAllLogEntries() {
        synchronized(myLock) {
            // The array size and null-terminator layout match getAllLogEntriesOfType, so callers
            // can walk either result the same way.
            LogContainer[] result = new LogContainer[MAX_DATABASE_SIZE+1];
            openWriteAble();
            if (D) { Log.d(TAG, "Getting all entries"); }
                final String[] columns = new String[] { 
                        KEY_ROWID, 
                        KEY_SENSOR_ADDRESS, 
                        KEY_EVENT,
                        KEY_EVENT_INFORMATION, 
                        KEY_START_TIME, 
                        KEY_END_TIME
                };
            Cursor c = mDatabase.query(DATABASE_TABLE, columns, 
                    null, null, null, null, null);
            if(c != null) {
                for (int i = 0; i < MAX_DATABASE_SIZE; i++) {
                    result[i] = new LogContainer();
                }
                
                int iRow = c.getColumnIndex(KEY_ROWID);
                int iAddress = c.getColumnIndex(KEY_SENSOR_ADDRESS);
                int iEvent = c.getColumnIndex(KEY_EVENT);
                int iEventInfo = c.getColumnIndex(KEY_EVENT_INFORMATION);
                int iStart = c.getColumnIndex(KEY_START_TIME);
                int iEnd = c.getColumnIndex(KEY_END_TIME);
                
                int i = 0;
                
                for (c.moveToFirst(); c.isAfterLast() == false; c.moveToNext()) {
                    result[i].rowID = c.getString(iRow);
                    result[i].sensorAddress = c.getString(iAddress);
                    result[i].event = c.getString(iEvent);
                    result[i].eventInformation = 
                        c.getString(iEventInfo);
                    result[i].startTime = c.getString(iStart);
                    result[i].endTime = c.getString(iEnd);
                    i++;
                }
                // Here the null marker is set only when the query gave a cursor; with 0 rows, slot
                // 0 becomes null.
                result[i] = null;
                c.close();
            }
            close();
            return result;
        }
    }
    
    /**
     * Formats a stored time as day/month/year followed by a zero-padded hour:minute:second; values
     * of length 0 or 1, including the empty strings createEntry stores for null, give an empty
     * result.
     */
    public String decodeDateAndTimeStringFromDB(String timeString) {
        String resultString = "";
        if(timeString != null) {
            Time tempTime = new Time();
            if(timeString.length() > 1) {
                // Time.parse fills the fields from the stored string, whose format must be one
                // that Time.parse accepts.
                tempTime.parse(timeString);
                // Time counts months from 0, so 1 is added; the day and month are not zero-padded,
                // so monthDay 5 and month 2 give 5/3/.
                resultString = Integer.toString(tempTime.monthDay) + "/" + 
                    Integer.toString(tempTime.month + 1) + "/" + 
                    Integer.toString(tempTime.year) + " ";
                // Pads single-digit parts so that hour 9, minute 5 and second 2 print as 09:05:02.
                if(tempTime.hour < 10) {
                    resultString += "0";
                }
                resultString += Integer.toString(tempTime.hour) + ":";
                if(tempTime.minute < 10) {
                    resultString += "0";
                }
                resultString += Integer.toString(tempTime.minute) + ":";
                if(tempTime.second < 10) {
                    resultString += "0";
                }
                resultString += Integer.toString(tempTime.second);
            }
        }
        return resultString;
    }
    
    /**
     * Same parsing and padding as decodeDateAndTimeStringFromDB, but only the hour:minute:second
     * part is returned.
     */
    public String decodeOnlyTimeStringFromDB(String timeString) {
        String resultString = "";
        if(timeString != null) {
            Time tempTime = new Time();
            if(timeString.length() > 1) {
                tempTime.parse(timeString);
                if(tempTime.hour < 10) {
                    resultString += "0";
                }
                resultString += Integer.toString(tempTime.hour) + ":";
                if(tempTime.minute < 10) {
                    resultString += "0";
                }
                resultString += Integer.toString(tempTime.minute) + ":";
                if(tempTime.second < 10) {
                    resultString += "0";
                }
                resultString += Integer.toString(tempTime.second);
            }
        }
        return resultString;
    }

}
