/*
 * Keeps a Bluetooth RFCOMM link to one paired sensor alive, picking the sensor by its bonded name
 * and address and driving a polled state machine with ticks and system broadcasts. The registered
 * receiver turns ACL connect and disconnect, discovery and adapter-state broadcasts into events
 * for statemachine(). The machine enables the adapter, runs discovery, starts a connect on an
 * AsyncTask and then watches the live link for silence. Once connected, a separate read thread
 * copies incoming bytes into readBytes under myLock, and receiveData() drains them for the caller.
 * Callers must call startListeningBluetoothEvents() first and feed statemachine(TIMER_TICK)
 * regularly, because the timers are only checked when the machine runs.
 */
package dk.dradavik.epicare.free;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.Set;
import java.util.UUID;

/**
 * The public no-op methods below are hooks the receiver and state machine call at fixed points. A
 * subclass can override them to react to link and adapter changes without touching the state
 * logic.
 */
public class BluetoothControl {


    /**
     * All four delays are in milliseconds. The 15 s retry delay is reused as the pause after a
     * failed discovery, as the limit for a connect attempt in CONNECT_WAIT, and as the grace
     * period for discovery to start in START_DEV_DISCOVERY.
     */
    private final int RETRY_CONNECT_DELAY = 15000;
    /**
     * Discovery that has neither found the sensor nor finished after 40 s is abandoned on the next
     * TIMER_TICK.
     */
    private final int DISCOVERY_TIMEOUT = 40000;
    /**
     * After a disconnect, INI waits this long before it turns the adapter back on and restarts the
     * connect cycle.
     */
    private final int DISCONNECT_WAIT_TIMEOUT = 5000;
    /**
     * In CONNECTION_OK, the link counts as dead once lastReadTime is more than 40 s old.
     */
    private final int DATA_RECV_TIMEOUT = 40000;

    /**
     * Static, so every instance shares one lock. A lock is only created while this field is null.
     */
    private static PowerManager.WakeLock lockStatic = null;
    /**
     * Elapsed-realtime timestamp. The receiver sets it when our device's ACL link comes up, and it
     * is public so callers can move it forward. Both the 40 s link watch and the 240 s stall check
     * in the read thread measure against it.
     */
    public long lastReadTime = 0;

    private String TAG = "BluetoothControl Class";


    public final String stateMachineTextID = "BluetoothStatemachine";


    /**
     * Event codes passed to statemachine(). TIMER_TICK is the periodic poll; the others come from
     * the receiver or from read failures.
     */
    public final static int CONNECT_FAILED = 1;
    public final static int CONNECT_SUCCES = 2;
    public final static int TIMER_TICK = 3;
    public final static int DEV_DISCONNECT = 4;
    public final static int DEV_FOUND = 5;
    public final static int DEV_DISC_FINISHED = 6;



    /**
     * Exact bonded device name that sensors_paired() counts and set_new_sensor() looks for.
     */
    public final static String OUR_SENSOR_NAME = "EpiAccellSens";


    /**
     * Gates debug logging. It also gates the event-log entry written when a connect fails.
     */
    private static final Boolean D = true;

    /**
     * Non-null while a connect task is in flight, which makes connect_start() refuse to start
     * another. The task clears it in onPostExecute() or onCancelled().
     */
    private ConnectThread mConThread = null;


    /**
     * Service record UUID used to create the RFCOMM socket in connect_start().
     */
    private UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private Context mContext = null;

    private enum BT_STATES {BT_ON, BT_TURNING_ON, BT_TURNING_OFF, BT_OFF}
    /**
     * Mirrors the adapter state from ACTION_STATE_CHANGED broadcasts and starts out assuming ON.
     * CONNECT_SUCCES is accepted, and INI picks a sensor, only while this is BT_ON.
     */
    private BT_STATES bt_state = BT_STATES.BT_ON;


    private enum STATEMACHINE_STATE {INI, CONNECT_TRY, CONNECT_WAIT, CONNECTION_OK, CONNECT_RETRY_DELAY,
                                    START_DEV_DISCOVERY, DEV_DISCOVERY, ENABLE_BLUETOOTH}
    /**
     * Current step of the connect cycle. Every transition happens inside statemachine().
     */
    private STATEMACHINE_STATE mStatemachineState = STATEMACHINE_STATE.INI;


    /**
     * Becomes true only after CONNECT_SUCCES has opened the input stream. stop_connection() sets
     * it back to false.
     */
    private Boolean mConnected = false;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothDevice mBluetoothDevice = null;
    private BluetoothSocket mBluetoothSocket = null;
    private OutputStream mBluetoothOutputStream = null;
    private InputStream mBluetoothInputStream = null;


    /**
     * Cache of the stored sensor address, filled as a side effect of bluetooth_adress_stored().
     */
    private String mBluetoothAdress = "";

    /**
     * Started when discovery begins and checked only on TIMER_TICK in DEV_DISCOVERY.
     */
    private Timeout mDiscovery_timer = new Timeout(DISCOVERY_TIMEOUT, "Discovery", D);
    /**
     * Shared by three states: the delay after a failed discovery, the wait for a connect attempt,
     * and the grace period for discovery to start.
     */
    private Timeout mRetry_conn_timer = new Timeout(RETRY_CONNECT_DELAY, "RetryConn", D);
    /**
     * Restarted on every disconnect or silent link, so INI holds off re-enabling for 5 s.
     */
    private Timeout mDisc_reconn_timer = new Timeout(DISCONNECT_WAIT_TIMEOUT, "DiscRetryConn", D);

    private final String ACTION_NAME = "dk.dradavik.epicare.free.BluetoothControl";
    private final String LOCK_NAME_STATIC = "dk.dradavik.epicare.free.BluetoothControl.service_wakelock";

    /**
     * Set just before a connect task is started and cleared when it ends or is cancelled.
     * CONNECT_WAIT uses it to decide whether a task needs cancelling.
     */
    private boolean connTread_running = false;


    /**
     * Only stores the context and builds the log tag; extraInfo tells instances apart in the log.
     * No receiver is registered until startListeningBluetoothEvents() is called.
     */
    BluetoothControl(Context context, String extraInfo) {

        mContext = context;

        TAG = "BluetoothControl Class : " + extraInfo;

        //make timer fire immediately on first construction
        mDisc_reconn_timer.reset_timeout(0L);
    }


    /**
     * Creates and acquires a partial wake lock only when none exists. A second call while one is
     * held only logs, so the lock holds a single acquire and one release frees it.
     */
    synchronized private void getWakeLock(Context context) {
        if (lockStatic == null) {
            if (D) Log.d("Wakelock", "wakelock is null, grabbing it");
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_STATIC);
            lockStatic.setReferenceCounted(true);
            lockStatic.acquire();
        } else {
            if (D) Log.d("Wakelock", "wakelock is occupied");
        }
    }

    /**
     * Releases and forgets the lock only while it is held, which lets the next getWakeLock()
     * create a fresh one.
     */
    synchronized private static void releaseWakeLock() {
        if (lockStatic != null) {
            if (D) Log.d("Wakelock", "Releasing wakelock");
            if (lockStatic.isHeld()) {
                lockStatic.release();
                lockStatic = null;
            }
        } else {
            if (D) Log.d("Wakelock", "wakelock is null, cannot release it");
        }

    }

    /**
     * Bridges the discovery-finished broadcast into the state machine. It only matters in
     * DEV_DISCOVERY.
     */
    private void device_discovery_finished_internal() {
        statemachine(DEV_DISC_FINISHED);
    }


    /**
     * The found device itself is not used; the receiver has already checked that its address
     * matches the stored one.
     */
    private void device_found_internal(BluetoothDevice aDev) {
        statemachine(DEV_FOUND);
    }


    public Boolean isConnected() {
        return mConnected;
    }


    /**
     * Hook run by the receiver just before CONNECT_SUCCES is fed to the state machine.
     */
    public void connect_succes() {

    }

    /**
     * Hook run first on DEV_DISCONNECT, before the link is torn down.
     */
    public void disconnect_occured() {

    }


    /**
     * Hook run after the DEV_FOUND event has already been handled.
     */
    public void device_found(BluetoothDevice aDev) {


    }


    /**
     * Hook run after bt_state has been set to BT_OFF.
     */
    public void bluetooth_turned_off() {

    }

    public void bluetooth_turned_on() {

    }


    public void bluetooth_turning_on() {

    }

    public void bluetooth_turning_off() {


    }

    public void discovery_finished() {


    }


    /**
     * Only disables the adapter. Turning it back on happens later, when INI or ENABLE_BLUETOOTH
     * calls enable_bluetooth_adapter() on an adapter that is off.
     */
    void reset_bt_adapter() {

        if (D) Log.e(TAG, "statemachine() : reseting bluetooth stack!");

        if (getBluetoothAdapter() && mBluetoothAdapter.isEnabled()) {
            if (D) Log.v(TAG, "Bluetooth enabled, disabling it");
            mBluetoothAdapter.disable();
        }
    }


    private enum BATT_SAVER_DETECT_STATE {BATT_SAVER_NOT_DETECTED, BATT_SAVER_DETECTED, BATT_SAVER_WARNED};
    /**
     * NOT_DETECTED until the first stall; then DETECTED until battSaverDetected() reports it; then
     * WARNED.
     */
    private BATT_SAVER_DETECT_STATE batt_save_state = BATT_SAVER_DETECT_STATE.BATT_SAVER_NOT_DETECTED;

    /**
     * Returns true once per detection by moving DETECTED to WARNED. Each later stall sets DETECTED
     * again, so the caller is warned again, but the event log entry is written only for the first
     * stall.
     */
    public boolean battSaverDetected() {

        boolean returnValue = false;
        if (batt_save_state == BATT_SAVER_DETECT_STATE.BATT_SAVER_DETECTED) {
            batt_save_state = BATT_SAVER_DETECT_STATE.BATT_SAVER_WARNED;
            returnValue = true;

        }

        return returnValue;
    }

    private boolean readThreadRunning = false;
    /**
     * Guarded by readThreadRunning, so CONNECT_SUCCES and CONNECT_TRY can both call this without
     * starting two readers.
     */
    private void startReadThread() {
        Log.d(TAG, "Started read thread");

        if (!readThreadRunning) {
            readThreadRunning = true;

            new Thread() {
                @Override
                public void run() {
                    // The buffer holds 100 bytes, but each read asks for just one. count is 1, or
                    // -1 at end of stream, in which case the loop below adds nothing.
                    byte buffer[] = new byte[100];

                    while (readThreadRunning) {
                        try {

                            // Blocks until a byte arrives. It throws once stop_connection() closes
                            // the socket or has nulled the stream, which ends the thread through
                            // the catch below.
                            int count = mBluetoothInputStream.read(buffer, 0, 1);
                            Thread.sleep(1);
                            if (D) Log.d(TAG, "Got data on read thread");

                            synchronized (myLock) {
                                // A byte that arrives after more than 240 s without lastReadTime
                                // moving is treated as a battery-saver stall. Example:
                                // lastReadTime = 1,000,000 and now = 1,250,000 gives 1,240,000 <
                                // 1,250,000, so a stall is detected.
                                if ((lastReadTime + 240000) < SystemClock.elapsedRealtime()) {
                                    if (D) Log.d(TAG, "batt saver!");
                                    if (batt_save_state == BATT_SAVER_DETECT_STATE.BATT_SAVER_NOT_DETECTED) {
                                        EventLogging evLog = new EventLogging(mContext);
                                        evLog.logBattSaverDetect();
                                    }
                                    batt_save_state = BATT_SAVER_DETECT_STATE.BATT_SAVER_DETECTED;
                                    readBytes.clear();
                                    // The flag is cleared before stop_connection(), so the loop
                                    // exits instead of reading a closed stream. Because
                                    // lastReadTime is then over 40 s old, the next CONNECTION_OK
                                    // tick sends the machine back to INI.
                                    readThreadRunning = false;
                                    stop_connection();
                                } else {
                                    if (D) Log.d(TAG, "BT got some data.");
                                    for (int i = 0; i < count; i++) {

                                        // Masks to an unsigned value in 0..255; for example, byte
                                        // -1 is stored as 255.
                                        readBytes.add(buffer[i] & 0x00FF);

                                    }


                                }
                            }
                        } catch (Exception e) {
                            // Any failure, including the socket being closed under the read, ends
                            // the thread. Bytes that have not been consumed are dropped so a new
                            // link starts with an empty queue.
                            e.printStackTrace();
                            synchronized (myLock) {
                                readBytes.clear();
                            }
                            if (D) Log.d(TAG, "Ended read thread");
                            readThreadRunning = false;
                        }
                    }
                }
            }.start();
        }
    }


    /**
     * FIFO of unsigned byte values, filled by the read thread and drained by receiveData(). It
     * must only be touched while holding myLock.
     */
    LinkedList<Integer> readBytes = new LinkedList<Integer>();
    /**
     * Monitor shared by the read thread and receiveData(). It guards readBytes and the stall
     * check.
     */
    private Object myLock = 1;

    /**
     * The event is one of CONNECT_FAILED..DEV_DISC_FINISHED, not a state.
     * DEV_DISCONNECT and CONNECT_SUCCES change mStatemachineState first, and then the switch below
     * runs once on the resulting state, so a single call can both react to the event and advance
     * one step.
     */
    void statemachine(int event) {

        // A disconnect calls the hook, restarts the 5 s reconnect wait, closes the link and
        // returns to INI. The switch below then runs INI in this same call.
        if (event == DEV_DISCONNECT) {
            if (D) Log.v(TAG, "Device disconnect received!");
            disconnect_occured();
            mConnected = false;

            mDisc_reconn_timer.reset_timeout();

            stop_connection();

            mStatemachineState = STATEMACHINE_STATE.INI;
        } else if (event == CONNECT_SUCCES) {
            // A connect that completes while the adapter is not known to be ON is closed at once
            // and the state is left unchanged, so CONNECT_WAIT later times out. Either way, the
            // wake lock taken in CONNECT_TRY is released.
            if (bt_state == BT_STATES.BT_ON) {
                try {
                    // Only the input stream is opened here; send_data() opens the output stream
                    // when it is first needed.
                    mBluetoothInputStream = mBluetoothSocket.getInputStream();
                    // The state is set and the reader started before mConnected turns true. If
                    // getInputStream() throws, the machine goes back to INI and mConnected keeps
                    // its old value.
                    mStatemachineState = STATEMACHINE_STATE.CONNECTION_OK;
                    this.startReadThread();
                    mConnected = true;
                    if (D) Log.d(TAG, "Connect succeeded");

                } catch (Exception e) {
                    if (D) Log.v(TAG, "Statemachine(): Could not get input stream!");
                    mStatemachineState = STATEMACHINE_STATE.INI;
                }
                releaseWakeLock();
            } else {
                stop_connection();
                releaseWakeLock();
            }
        }


        // Diagnostic logging only; it does not affect any transition.
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isDiscovering()) {
                if (D) Log.d(TAG, "adapter is discovering");
            } else {
                if (D) Log.d(TAG, "adapter is not discovering");
            }
        } else {
            if (D) Log.d(TAG, "adapter is null");
        }

        switch (mStatemachineState) {

            case INI:
                if (D) Log.d(TAG, "state: INI");

                if (mBluetoothAdapter == null) {
                    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                }

                // With exactly one sensor of our name paired and the adapter on, its address is
                // stored and the machine jumps to ENABLE_BLUETOOTH. With zero, two or more
                // sensors, nothing is picked here.
                if ((mBluetoothAdapter.isEnabled())
                        && bt_state == BT_STATES.BT_ON) {
                    if (sensors_paired() == 1) {
                        if (set_new_sensor()) {
                            mStatemachineState = STATEMACHINE_STATE.ENABLE_BLUETOOTH;
                        }

                        //Announce the paired sensor
                        Intent timerIntent = new Intent(background_service.ACTION_NAME);
                        // Sent whenever exactly one sensor is paired, even if its address did not
                        // change. It carries no extras.
                        mContext.sendBroadcast(timerIntent);
                    }

                }


                // This runs even when the step above already chose ENABLE_BLUETOOTH. Because the
                // constructor set this timer to 0, the first tick gets here at once; after a
                // disconnect it waits 5 s.
                if (mDisc_reconn_timer.has_timed_out()) {
                    //Bluetooth might be turned off.. so if it is enable it
                    if (!mBluetoothAdapter.isEnabled()) {
                        this.enable_bluetooth_adapter();
                    }

                    mStatemachineState = STATEMACHINE_STATE.ENABLE_BLUETOOTH;
                }



                break;

            case ENABLE_BLUETOOTH:
                if (D) Log.d(TAG, "state: ENABLE_BLUETOOTH");

                if (getBluetoothAdapter()) {
                    if (mBluetoothAdapter.isEnabled()) {
                        // If the stored address is no longer bonded, the machine returns to INI so
                        // a newly paired sensor can be picked. Otherwise the retry timer starts
                        // the grace period that START_DEV_DISCOVERY uses.
                        if (device_removed(PreferencesSingleton.retrieve_bluetooth_adr(mContext))) {
                            mStatemachineState = STATEMACHINE_STATE.INI;
                        }
                        else {
                            mStatemachineState = STATEMACHINE_STATE.START_DEV_DISCOVERY;
                            mRetry_conn_timer.reset_timeout();
                        }
                    } else {
                        // enable() only starts the switch-on. The machine goes back to INI and
                        // retries on later ticks until the adapter reports enabled.
                        enable_bluetooth_adapter();
                        mStatemachineState = STATEMACHINE_STATE.INI;
                    }
                } else {
                    mStatemachineState = STATEMACHINE_STATE.INI;
                }

                break;


            case CONNECT_RETRY_DELAY:
                if (D) Log.d(TAG, "state: CONNECT_RETRY_DELAY");


                // Pause of 15 s after a discovery that ended without finding the sensor.
                if (mRetry_conn_timer.has_timed_out()) {
                    mStatemachineState = STATEMACHINE_STATE.ENABLE_BLUETOOTH;
                }

                break;


            case CONNECTION_OK:

                // Example: lastReadTime = 100,000 and now = 140,001 gives 140,000 < 140,001, so
                // the link counts as dead. The reconnect timer is reset and the state set before
                // the link is closed.
                if (lastReadTime + DATA_RECV_TIMEOUT < SystemClock.elapsedRealtime()) {
                    EventLogging eventLog = new EventLogging(mContext);
                    eventLog.logDevString("Read " + Integer.toString(DATA_RECV_TIMEOUT) + " ms of air");
                    if (D) Log.d(TAG, "state: CONNECTION_OK - no data read for 40 seconds, assuming disconnect.");
                    mDisc_reconn_timer.reset_timeout();
                    mStatemachineState = STATEMACHINE_STATE.INI;
                    this.stop_connection();
                } else {
                    if (D) Log.d(TAG, "state: CONNECTION_OK");
                }

                break;


            case CONNECT_WAIT:
                if (D) Log.d(TAG, "state: CONNECT_WAIT");


                // A successful connect never leaves this state here; it arrives as the
                // ACL-connected broadcast and its CONNECT_SUCCES event. This branch only handles
                // an attempt that is still pending after 15 s.
                if (mRetry_conn_timer.has_timed_out()) {
                    if (connTread_running) {
                        if (mConThread != null) {
                            // cancel(true) may interrupt the task. Its onCancelled() then clears
                            // mConThread and connTread_running. If there is no task object, the
                            // flag is cleared directly so the next attempt can start.
                            mConThread.cancel(true);
                        } else {
                            connTread_running = false;
                        }
                        if (D) Log.d(TAG, "CONNECT_WAIT - cancelled connect thread");
                    }
                    releaseWakeLock();
                    mStatemachineState = STATEMACHINE_STATE.ENABLE_BLUETOOTH;
                }

                break;


            case CONNECT_TRY:
                if (D) Log.d(TAG, "state: CONNECT_TRY");

                if (!mConnected) {
                    // std_connect_start() returns false with no stored address, a task already in
                    // flight, no bonded device or a socket that could not be created. On true, the
                    // wake lock and the 15 s wait start.
                    if (this.std_connect_start()) {
                        // The wake lock is taken only when a connect thread was started. It is
                        // released on CONNECT_SUCCES or when the wait runs out.
                        getWakeLock(mContext);
                        mStatemachineState = STATEMACHINE_STATE.CONNECT_WAIT;
                        mRetry_conn_timer.reset_timeout();
                    } else {
                        mStatemachineState = STATEMACHINE_STATE.INI;
                    }
                }
                else {
                    // Already connected: the machine goes straight to watching the link, and the
                    // read thread is started if it is not running.
                    mStatemachineState = STATEMACHINE_STATE.CONNECTION_OK;
                    this.startReadThread();
                }

                break;


            case DEV_DISCOVERY:
                if (D) Log.d(TAG, "state: DEV_DISCOVERY");



                // DEV_FOUND only comes from the receiver when the found address equals the stored
                // one. Discovery is cancelled first, before connecting.
                if (event == DEV_FOUND) {
                    cancelDiscovery();
                    mStatemachineState = STATEMACHINE_STATE.CONNECT_TRY;
                }
                else
                if (event == DEV_DISC_FINISHED) {
                    mStatemachineState = STATEMACHINE_STATE.CONNECT_RETRY_DELAY;
                    mRetry_conn_timer.reset_timeout();
                    if (D) Log.v(TAG, "statemachine() : Dev. not found in discovery, discovery finished!");
                }
                else
                if (event == TIMER_TICK) {
                    if (mDiscovery_timer.has_timed_out()) {
                        if (getBluetoothAdapter()) {
                            if (mBluetoothAdapter.isDiscovering()) {
                                if (D) Log.e(TAG, "statemachine() : Critical error, Discovery not stopped, trying to stop it!");
                                reset_bt_adapter();
                            }
                            mStatemachineState = STATEMACHINE_STATE.INI;
                            mRetry_conn_timer.reset_timeout();
                        }
                    }
                }

                break;


            case START_DEV_DISCOVERY:
                if (D) Log.d(TAG, "state: START_DEV_DISCOVERY");


                // DEV_FOUND can arrive here when a discovery was already running before this state
                // was entered.
                if (event == DEV_FOUND) {
                    cancelDiscovery(); //to be sure
                    mStatemachineState = STATEMACHINE_STATE.CONNECT_TRY;
                }
                else
                if (bluetooth_adress_stored()) {
                    if (mBluetoothAdapter.isEnabled()) {
                        if (startDiscovery()) {
                            // startDiscovery() can return true before the adapter reports
                            // discovering. The state is then retried on each tick until the 15 s
                            // retry timer set in ENABLE_BLUETOOTH runs out, and only then is the
                            // adapter reset.
                            if (mBluetoothAdapter.isDiscovering()) {
                                mDiscovery_timer.reset_timeout();
                                mStatemachineState = STATEMACHINE_STATE.DEV_DISCOVERY;
                            }
                            else {
                                if (mRetry_conn_timer.has_timed_out()) {
                                    if (D) Log.e(TAG, "statemachine() : Critical error, startDiscovery is OK, but discovery not started.");
                                    reset_bt_adapter();
                                    mStatemachineState = STATEMACHINE_STATE.INI;
                                }
                            }
                        }
                        else {
                                if (mRetry_conn_timer.has_timed_out()) {
                                    if (D) Log.e(TAG, "statemachine() : Critical error, Discovery refused to start");
                                    reset_bt_adapter();
                                    mStatemachineState = STATEMACHINE_STATE.INI;
                                }
                        }
                    } else {
                        mStatemachineState = STATEMACHINE_STATE.ENABLE_BLUETOOTH;
                    }
                } else {
                    mStatemachineState = STATEMACHINE_STATE.INI;
                }

                break;


            default:
                if (D) Log.d(TAG, "state: Invalid");

                mStatemachineState = STATEMACHINE_STATE.INI;
        }


    }


    /**
     * Closes the output stream, the input stream and then the socket, logging each failure and
     * nulling each field. Closing the socket makes a blocked read in the read thread throw. It
     * leaves mStatemachineState and any connect task alone; callers set the state.
     */
    public void stop_connection() {

        if (D) Log.v(TAG, "stop_connection() : Connection info nulled");
        mConnected = false;

        if (mBluetoothOutputStream != null) {
            try {
                mBluetoothOutputStream.close();
            } catch (Exception e2) {
                if (D)
                    Log.v(TAG, "stop_connection() : Unable to close stream, possibly already closed" + e2.toString());
            }
            mBluetoothOutputStream = null;
        }
        if (mBluetoothInputStream != null) {
            try {
                mBluetoothInputStream.close();
            } catch (Exception e2) {
                if (D)
                    Log.v(TAG, "stop_connection() : Unable to close stream, possibly already closed" + e2.toString());

            }
            mBluetoothInputStream = null;
        }

        if (mBluetoothSocket != null) {
            try {
                mBluetoothSocket.close();
            } catch (Exception e2) {
                if (D)
                    Log.v(TAG, "stop_connection() : Unable to close socket, possibly already closed" + e2.toString());
            }
            // A null socket makes connect_start() create a new one on the next attempt.
            mBluetoothSocket = null;
        }


    }


    /**
     * Fetches the adapter once and caches it. It returns false only when the device offers no
     * default adapter.
     */
    private Boolean getBluetoothAdapter() {
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                if (D) Log.v(TAG, "getBluetoothAdapter() : Could not get Bluetooth Adapter!");
                return false;
            }
        }

        return true;
    }

    /**
     * Besides answering, it caches the address in mBluetoothAdress, which std_connect_start()
     * reads right after calling it.
     */
    private Boolean bluetooth_adress_stored() {

        String bl_adr = PreferencesSingleton.retrieve_bluetooth_adr(mContext);

        //if no valid bluetooth adress
        if (bl_adr.equals("")) {
            if (D) Log.v(TAG, "No valid bluetooth adress found!");

            return false;
        } else {
            mBluetoothAdress = bl_adr;
            return true;
        }
    }


    /**
     * An inquiry already running is reported as success and not restarted. Otherwise the result is
     * the adapter's answer to the start request, which does not mean discovery is already running.
     */
    public Boolean startDiscovery() {
        if (getBluetoothAdapter()) {
            if (D) Log.v(TAG, "startDiscovery() : Discovery started");

            if (mBluetoothAdapter.isDiscovering()) {
                    return true;
            }
            else
            {
                    return mBluetoothAdapter.startDiscovery();
            }
        } else {
            if (D) Log.v(TAG, "startDiscovery() : Discovery failed to start");
            return false;
        }
    }


    public void cancelDiscovery() {
        if (getBluetoothAdapter()) {
            if (D) Log.v(TAG, "cancelDiscovery() : Discovery stopped");
            mBluetoothAdapter.cancelDiscovery();
        } else {
            if (D) Log.v(TAG, "cancelDiscovery() : Bluetooth adapter not initialised");
        }
    }


    /**
     * enable() is asynchronous; the outcome arrives later as ACTION_STATE_CHANGED and updates
     * bt_state.
     */
    private void enable_bluetooth_adapter() {
        if (getBluetoothAdapter()) {
            if (!mBluetoothAdapter.isEnabled()) {
                if (D) Log.v(TAG, "Bluetooth disabled, enabling it.");
                mBluetoothAdapter.enable();
            }
        }
    }


    //Assumes that only one sensor is paired
    private boolean set_new_sensor() {
        // Takes the first bonded device with our name and a non-null address. Only when that
        // address differs from the stored one is it saved and logged as a new sensor. Returns true
        // whenever such a device exists.
        BluetoothAdapter blAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean returnValue = false;
        Set<BluetoothDevice> pairedDevices = blAdapter.getBondedDevices();

        for (BluetoothDevice device : pairedDevices) {
            String name = device.getName();
            if (name == null) {
                continue;
            }
            if (name.equals(BluetoothControl.OUR_SENSOR_NAME)) {
                if (device.getAddress() == null) {
                    continue;
                }
                returnValue = true;
                if (!(device.getAddress().equals(PreferencesSingleton.retrieve_bluetooth_adr(mContext)))) {
                    PreferencesSingleton.store_bluetooth_adr(device.getAddress(), mContext);
                    EventLogging mEventLog = new EventLogging(mContext);
                    mEventLog.logNewSensor(device.getAddress());
                }
                break;
            } else {
                if (D) Log.d(TAG, device.getName());
            }
        }
        return returnValue;
    }


    /**
     * Counts bonded devices whose name equals OUR_SENSOR_NAME exactly; devices without a name are
     * skipped.
     */
    private int sensors_paired() {
        BluetoothAdapter blAdapter = BluetoothAdapter.getDefaultAdapter();
        int countReturn =  0;
        Set<BluetoothDevice> pairedDevices = blAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            String name = device.getName();
            if (name == null) {
                continue;
            }
            if(name.equals(BluetoothControl.OUR_SENSOR_NAME)) {
                countReturn++;
            }
        }
        if (D) Log.d(TAG, "Sensors paired with this phone:" + Integer.toString(countReturn));
        return countReturn;
    }



    /**
     * True when no bonded device has this address. Example: with the address "A" stored and only
     * "B" bonded, it returns true.
     */
    private boolean device_removed(String device_addr) {
        BluetoothAdapter tempAdapter = BluetoothAdapter.getDefaultAdapter();

        boolean returnValue = true;
        Set<BluetoothDevice> pairedDevices = tempAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            String addr = device.getAddress();
            if (addr == null) {
                continue;
            }
            else
            if (device_addr.equals(addr)) {
                returnValue = false;
            }
        }
        return returnValue;
    }



    /**
     * The checks run in order: address, task already in flight, adapter, device, socket. It
     * returns true once the socket exists, whether a new task was started or connTread_running was
     * already set.
     */
    public boolean connect_start(String bluetooth_adr) {

        Boolean tmpRes = false;

        //if no valid bluetooth adress
        if (bluetooth_adr.equals("")) {
            if (D) Log.v(TAG, "Trying to connect..but no valid adress!");

            return false;
        }

        if (D) Log.v(TAG, "Trying to connect....");

        if (mConThread != null) {
            if (D) Log.v(TAG, " Connect thread already running");
            return false;
        }


        if (!getBluetoothAdapter()) {
            if (D) Log.v(TAG, "Connect_start() : Could not get Bluetooth Adapter!");
            return false;
        }

        //enable BT adapter..
        this.enable_bluetooth_adapter();

        Boolean load_new_bl_dev = false;

        // The cached device is reloaded when there is none, when the address changed, or when it
        // is no longer bonded. Reloading first closes the old link, because its socket belongs to
        // the old device.
        if (mBluetoothDevice == null) {
            load_new_bl_dev = true;
        } else if (!(mBluetoothDevice.getAddress().equals(bluetooth_adr))) {
            load_new_bl_dev = true;
        }
        else
        if (device_removed(bluetooth_adr)) {
            load_new_bl_dev = true;
        }

        if (load_new_bl_dev) {
            if (D) Log.d(TAG, "load_new_bl_dev");
            stop_connection();
            if (D) Log.d(TAG, "stopped connection");
            mBluetoothDevice = null;

            Set<BluetoothDevice> devSet = mBluetoothAdapter.getBondedDevices();
            // Loops over all bonded devices, so the last match wins. If the address is not bonded,
            // the device stays null and the method returns false below.
            for (BluetoothDevice dev : devSet) {
                if (dev.getAddress().equals(bluetooth_adr)) {
                    mBluetoothDevice = dev;
                }

            }
        }


        if (mBluetoothDevice == null) {
            if (D)
                Log.v(TAG, "Connect_start() : No bluetooth device found!");

            return false;

        } else {
            //create socket only once

            if (mBluetoothSocket == null) {

                // VERSION.SDK is a string, so Integer.valueOf parses it. From API 15, an insecure
                // RFCOMM socket is made through a fresh remote-device object; older versions use
                // the secure socket call.
                if (Integer.valueOf(android.os.Build.VERSION.SDK) >= 15) {
                    try {
                        mBluetoothSocket = BluetoothAdapter.getDefaultAdapter()
                                .getRemoteDevice(mBluetoothDevice.getAddress())
                                .createInsecureRfcommSocketToServiceRecord(MY_UUID);
                    } catch (Exception exx) {
                        if (D) Log.d(TAG, exx.toString());
                        return false;
                    }
                } else {
                    try {
                        mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(MY_UUID);
                    } catch (Exception e) {
                        if (D)
                            Log.v(TAG, " ConnectStart() : Bluetooth socket creation failed -" + e.toString());
                        return false;
                    }
                }

            }

            // The lines from here to the bond-state check only log adapter and device details.
            tmpRes = mBluetoothAdapter.isDiscovering();
            if (D) Log.v(TAG, " ConnectStart() : Adapter Discovering? :" + tmpRes.toString());
            tmpRes = mBluetoothAdapter.isEnabled();
            if (D) Log.v(TAG, " ConnectStart() : Adapter enabled? :" + tmpRes.toString());

            String tmpString;
            tmpString = mBluetoothDevice.getAddress();
            if (D) Log.v(TAG, " ConnectStart() : Device adress? :" + tmpString);
            tmpString = mBluetoothDevice.getName();
            if (D) Log.v(TAG, " ConnectStart() : Device name? :" + tmpString);
            int tmpInt = mBluetoothDevice.getBondState();
            if (tmpInt == BluetoothDevice.BOND_BONDED) {
                if (D) Log.v(TAG, " ConnectStart() : Device bond state? : Bonded");
            } else if (tmpInt == BluetoothDevice.BOND_BONDING) {
                if (D) Log.v(TAG, " ConnectStart() : Device bond state? : Bonding");
            } else if (tmpInt == BluetoothDevice.BOND_NONE) {
                if (D) Log.v(TAG, " ConnectStart() : Device bond state? : Bond None");
            } else if (tmpInt == BluetoothDevice.ERROR) {
                if (D) Log.v(TAG, " ConnectStart() : Device bond state? : Bond state Error");
            }


            // The connect runs in the background. Its result is not used here; success reaches the
            // state machine through the ACL-connected broadcast.
            if (!connTread_running) {
                connTread_running = true;
                mConThread = new ConnectThread();
                mConThread.execute(mBluetoothSocket);
            }

            return true;
        }
    }

    /**
     * Connects to the address stored in preferences, and returns false when none is stored.
     */
    public boolean std_connect_start() {

        if (bluetooth_adress_stored()) {
            String bl_adr = mBluetoothAdress;
            return connect_start(bl_adr);
        } else {
            return false;
        }
    }




    /**
     * Returns false when not connected or when the socket or stream is missing. A failure while
     * asking for the available count is treated as a disconnect and runs the state machine on the
     * caller's thread.
     */
    public Boolean data_awailable() {

        if (!mConnected) {
            return false;
        }

        //Safety check
        if (mBluetoothSocket == null) {
            return false;
        }
        if (mBluetoothInputStream == null) {
            return false;
        }

        try {
            if ((mBluetoothInputStream.available() > 0)) {
                return true;
            }

        } catch (Exception e) {
            if (D)
                Log.v(TAG, "class dataReceive.available_data() : - Error reading count from stream -" + e.toString());

            statemachine(DEV_DISCONNECT);
            return false;
        }

        return false;
    }


    /**
     * Returns the count read from the stream: 0 when not connected or missing a handle, 0 after a
     * read error (which also fires DEV_DISCONNECT), or -1 at end of stream.
     */
    public int receive_data(byte[] buffer, int offset, int length) {
        int amount = 0;

        if (!mConnected) {
            return 0;
        }

        if (mBluetoothSocket == null) {
            return 0;
        }

        if (mBluetoothInputStream == null) {
            return 0;
        }

        try {
            amount = mBluetoothInputStream.read(buffer, offset, length);
        } catch (Exception e) {
            if (D)
                Log.v(TAG, "receive_data() : Error reading data from stream -" + e.toString());

            statemachine(DEV_DISCONNECT);

        }

        return amount;
    }

    /**
     * Moves every queued value in one pass under the lock, so the read thread cannot add a value
     * partway through. Returns an empty list when nothing is queued.
     */
    public LinkedList<Integer> receiveData() {
        LinkedList<Integer> returnList = new LinkedList<Integer> ();
        synchronized (myLock) {
            int size = readBytes.size();
            for (int i = 0; i < size; i++) {
                returnList.add(readBytes.removeFirst());
            }
            return returnList;
        }
    }


    /**
     * Writes the first amount bytes and flushes them. The output stream is opened on first use and
     * cached. After a failure it is dropped so the next call reopens it, but no disconnect event
     * is raised.
     */
    public boolean send_data(byte[] data, int amount) {
        boolean success = false;

        if (!mConnected) {
            return success;
        }

        if (mBluetoothSocket == null) {
            return success;
        }

        try {
            if (mBluetoothOutputStream == null) {
                mBluetoothOutputStream = mBluetoothSocket.getOutputStream();
            }
            mBluetoothOutputStream.write(data, 0, amount);
            mBluetoothOutputStream.flush();
            if (D) Log.d(TAG, "Send following data to device: " + data.toString());
            success = true;
        } catch (Exception e) {
            mBluetoothOutputStream = null;
            if (D) Log.d(TAG, e.toString());
        }

        return success;
    }



    /**
     * The socket argument is not read; the task connects the shared mBluetoothSocket. Only its end
     * callbacks clear the single-task guard.
     */
    private class ConnectThread extends AsyncTask<BluetoothSocket, Void, Boolean> {

        @Override
        protected Boolean doInBackground(BluetoothSocket... aSocket) {
            Boolean res = false;
            if ((mBluetoothSocket == null) || (mBluetoothAdapter == null)) {
                return false;
            }

            if (mBluetoothAdapter.isEnabled()) {

                try {
                    if (D) Log.v(TAG, "connect_thread.run() : Attempting bluetooth connect");
                    // Blocks until the link is up or the attempt fails.
                    mBluetoothSocket.connect();
                    if (D) Log.v(TAG, "connect_thread.run() : Bluetooth connect success");
                    res = true;

                } catch (Exception e) {
                    if (D) Log.v(TAG, "connect_thread.run() : Bluetooth connect failed - " + e.toString());
                    // Failures are written to the event log only when D is set, and messages about
                    // a host being down or service discovery failing are skipped.
                    if (D) { //suppress some errors that are not important
                        if (!e.toString().contains("Host is down") && !e.toString().contains("Service discovery failed")) {
                            EventLogging logging = new EventLogging(mContext);
                            logging.logNewSensor(e.toString());
                        }
                    }
                    // A socket that failed to connect cannot be used again; the next try makes a new one.
                    stop_connection();

                }


                if (D) Log.v(TAG, "connect_thread.run() : After try catch connect statement");

            } else {
                if (D) Log.v(TAG, "connect_thread.run() : Bluetoothadapter is off");
            }

            return res;
        }


        @Override
        protected void onCancelled() {
            if (D) Log.v(TAG, "connect_thread.run() : Performing onCancelled");
            // Runs instead of onPostExecute() after cancel(). Clearing both fields lets
            // connect_start() start a new task.
            mConThread = null;
            if (D) Log.v(TAG, "connect_thread.run() : Ended onCancelled");
            connTread_running = false;
        }


        @Override
        protected void onPostExecute(Boolean is_connected) {
            if (D) Log.v(TAG, "connect_thread.run() : Performing PostExecute");
            // The connect result is ignored here; state changes come only from broadcasts.
            mConThread = null;
            if (D) Log.v(TAG, "connect_thread.run() : Ended PostExecute");
            connTread_running = false;

        }
    }


    /**
     * Runs on the thread that handles the registered broadcasts. It maps each action onto
     * statemachine() events and the hook methods.
     */
    private final BroadcastReceiver mReceiverBluetoothState = new BroadcastReceiver() {

        //Bluetooth state is received in this class
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only the device cached by connect_start() counts; a disconnect of any other
                // device is only logged.
                if (dev.equals(mBluetoothDevice)) {
                    if (D) Log.v(TAG, "Broadcast rec : Disconnect : " + dev.getAddress().toString() + " : " + dev.getName());

                    statemachine(DEV_DISCONNECT);
                }
                else {
                    if (D) Log.v(TAG, "Broadcast rec : Disconnect(unknown) : " + dev.getAddress().toString() + " : " + dev.getName());
                }
            }
            else
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (dev.equals(mBluetoothDevice)) {
                    if (D) Log.v(TAG, "Broadcast rec : Connect : " + dev.getAddress().toString() + " : " + dev.getName().toString());

                    connect_succes();
                    // Setting lastReadTime here starts the 40 s silence watch before
                    // CONNECT_SUCCES moves the machine to CONNECTION_OK.
                    lastReadTime = SystemClock.elapsedRealtime();
                    statemachine(CONNECT_SUCCES);
                }
                else {

                    try {
                        if (D) Log.v(TAG, "Broadcast rec : Connect(unknown) : " + dev.getAddress().toString() + " : " + dev.getName().toString());
                    }
                    catch (NullPointerException e) {
                        if (D) Log.v(TAG, "Broadcast rec : Caught a Nullpointer exception!");
                    }
                }
            }
            else
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (D) Log.v(TAG, "Broadcsat rec : Dicovery finished!");
                device_discovery_finished_internal();
                discovery_finished();
            }
            else
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                try {
                    BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (dev.getName() != null) {
                        if (D) Log.v(TAG, "Broadcast rec : Device found : " + dev.getAddress().toString() + " : " + dev.getName().toString());
                    }

                    if (dev.getAddress() != null) {
                        // Compares against the stored address rather than the cached device, so a
                        // match works before connect_start() has loaded the device.
                        if (dev.getAddress().equals(PreferencesSingleton.retrieve_bluetooth_adr(mContext))) {
                            if (D) Log.v(TAG, "Found our device");
                            device_found_internal(dev);
                            device_found(dev);
                        }
                    } else {
                        if (D) Log.v(TAG, "Device address was null");
                    }

                    // Diagnostic only; it does not change state.
                    if (mBluetoothAdapter.isDiscovering() == false) {
                        if (Integer.valueOf(android.os.Build.VERSION.SDK) < 15) {
                            if (D) Log.v(TAG, "Broadcast rec : Device found, but discovery not started!");
                        }
                    }

                } catch (NullPointerException e) {
                    if (D) Log.v(TAG, "Broadcast rec : Caught a Nullpointer exception!");
                }
            }
            else
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra gives ERROR, which matches no case and changes nothing.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        if (D) Log.v(TAG, "Broadcast rec : Bluetooth Adapter turned off");
                        bt_state = BT_STATES.BT_OFF;
                        bluetooth_turned_off();
                        break;

                    case BluetoothAdapter.STATE_ON:
                        if (D) Log.v(TAG, "Broadcast rec : Bluetooth Adapter turned on");
                        bt_state = BT_STATES.BT_ON;
                        bluetooth_turned_on();
                        break;

                    case BluetoothAdapter.STATE_TURNING_ON:
                        if (D) Log.v(TAG, "Broadcast rec : Bluetooth Adapter turning on");
                        bt_state = BT_STATES.BT_TURNING_ON;
                        bluetooth_turning_on();
                        break;

                    case BluetoothAdapter.STATE_TURNING_OFF:
                        if (D) Log.v(TAG, "Broadcast rec : Bluetooth Adapter turning off");
                        bt_state = BT_STATES.BT_TURNING_OFF;
                        // Turning off is handled as a disconnect right away, so the link is closed
                        // before the adapter goes down.
                        statemachine(DEV_DISCONNECT);
                        bluetooth_turning_off();
                }
            }
        }
    };




    /**
     * Registers one receiver with five filters. This must be called before the state machine can
     * see any connect, discovery or adapter events.
     */
    public void startListeningBluetoothEvents() {
        IntentFilter filter_conn = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter filter_disc = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        IntentFilter filter_dev_found = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        IntentFilter filter_discovery_finished = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        IntentFilter filter_adapter_state_changed = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mReceiverBluetoothState, filter_conn);
        mContext.registerReceiver(mReceiverBluetoothState, filter_disc);
        mContext.registerReceiver(mReceiverBluetoothState, filter_dev_found);
        mContext.registerReceiver(mReceiverBluetoothState, filter_discovery_finished);
        mContext.registerReceiver(mReceiverBluetoothState, filter_adapter_state_changed);
    }

    /**
     * One unregister removes all five filters. It must follow startListeningBluetoothEvents(),
     * because Android throws IllegalArgumentException for a receiver that is not registered.
     */
    public void stopListeningBluetoothEvents() {
        mContext.unregisterReceiver(mReceiverBluetoothState);
    }

}
