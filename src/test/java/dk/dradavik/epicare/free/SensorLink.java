package dk.dradavik.epicare.free;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Test helper: the sensor as Robolectric's Bluetooth shadows give it (a bonded device named
 * EpiAccellSens and its RFCOMM socket), and the host's part of the link (the discovery and ACL
 * broadcasts Android itself would send).
 */
class SensorLink {
    static final String ADDRESS = "00:11:22:33:AA:BB";

    final BluetoothDevice device;
    ServiceController<background_service> controller;
    EpiCareFreeActivity main;

    private SensorLink(String... names) {
        Set<BluetoothDevice> bonded = new HashSet<>();
        BluetoothDevice first = null;
        for (int i = 0; i < names.length; i++) {
            BluetoothDevice dev = ShadowBluetoothDevice.newInstance(i == 0 ? ADDRESS : "00:11:22:33:AA:0" + i);
            shadowOf(dev).setName(names[i]);
            bonded.add(dev);
            if (first == null) first = dev;
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        device = first;
    }

    /** Pairs the phone with devices of these names; the first one has ADDRESS. */
    static SensorLink pair(String... names) {
        return new SensorLink(names);
    }

    /** One sensor paired, the app launched from its main screen, and the service it asked for running. */
    static SensorLink launchApp() {
        SensorLink link = pair(BluetoothControl.OUR_SENSOR_NAME);
        link.main = Robolectric.buildActivity(EpiCareFreeActivity.class).setup().get();
        link.startRequestedService();
        return link;
    }

    /** Creates and starts the service the app asked for, as Android would. */
    background_service startRequestedService() {
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue("the app asked for the service", request != null);
        controller = Robolectric.buildService(background_service.class, request).create().startCommand(0, 1);
        return controller.get();
    }

    background_service service() {
        return controller.get();
    }

    /** One 3-second tick of the service's timer. */
    static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    static void ticks(int count) {
        for (int i = 0; i < count; i++) tick();
    }

    /** Ticks while the sensor sends a normal activity level each tick, as a worn sensor does. */
    void liveTicks(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            sendActivity(100);
            tick();
        }
    }

    /** Ticks until the service has found the stored sensor and opened its socket; returns the socket. */
    BluetoothSocket open() throws Exception {
        for (int i = 0; i < 10 && !BluetoothAdapter.getDefaultAdapter().isDiscovering(); i++) tick();
        assertTrue("discovery started", BluetoothAdapter.getDefaultAdapter().isDiscovering());
        broadcast(BluetoothDevice.ACTION_FOUND);
        for (int i = 0; i < 5 && socket() == null; i++) tick();
        assertTrue("socket opened", socket() != null);
        return socket();
    }

    /** Opens the socket as above, then connects it. */
    void connect() throws Exception {
        open();
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
        assertTrue("connected", control().isConnected());
    }

    void broadcast(String action) {
        Screens.app().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sensor sends these bytes; returns once the app's read thread has taken them all. */
    void send(int... bytes) throws Exception {
        BluetoothControl control = control();
        int before = control.readBytes.size();
        for (int b : bytes) {
            shadow().getInputStreamFeeder().write(b);
        }
        shadow().getInputStreamFeeder().flush();
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            if (control.readBytes.size() >= before + bytes.length) return;
            Thread.sleep(5);
        }
        throw new AssertionError("the read thread did not take the bytes");
    }

    /** An activity packet: 253, value high and low byte, exponent 0, checksum. */
    void sendActivity(int level) throws Exception {
        int hi = level / 256, lo = level % 256;
        send(253, hi, lo, 0, (hi + lo) % 256);
    }

    /** What the app has written to the sensor so far. */
    String received() throws Exception {
        InputStream sink = shadow().getOutputStreamSink();
        StringBuilder text = new StringBuilder();
        while (sink.available() > 0) text.append((char) sink.read());
        return text.toString();
    }

    BluetoothControl control() throws Exception {
        return (BluetoothControl) field(background_service.class, "mBluetoothControl").get(service());
    }

    BluetoothSocket socket() throws Exception {
        return (BluetoothSocket) field(BluetoothControl.class, "mBluetoothSocket").get(control());
    }

    private ShadowBluetoothSocket shadow() throws Exception {
        return shadowOf(socket());
    }

    static Field field(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
