package com.sollanix.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stands in for the taxi meter that reports its flag over Bluetooth serial (SPP). Under
 * Robolectric it makes a bonded device with the given name and MAC known to
 * BluetoothAdapter.getDefaultAdapter() (enabled), and streams 16-character frames, the last
 * character the status ('0' idle, '1' vacant / flag up, '2' hired / flag down), once a second and
 * at once on a change, into every RFCOMM socket the app opens to that MAC. The app opens insecure
 * RFCOMM sockets, which Robolectric does not shadow, so tests that use a meter register {@link
 * DeviceShadow}: {@code @Config(shadows = BtMeter.DeviceShadow.class)} or, in
 * robolectric.properties, {@code shadows=com.sollanix.stubs.BtMeter$DeviceShadow}.
 * For tests and the start only.
 */
public class BtMeter {
    private static final Map<String, BtMeter> METERS = new ConcurrentHashMap<String, BtMeter>();

    private final String name, address;
    private final List<BluetoothSocket> sockets = new ArrayList<BluetoothSocket>();
    private final Set<BluetoothSocket> connected = new HashSet<BluetoothSocket>();
    private volatile char status = '1';
    private volatile long fareCents;
    private volatile boolean reachable = true;
    private int opened;
    private Thread feeder;

    /** A meter named e.g. "linvor" at a MAC like "00:11:22:33:44:55". */
    public BtMeter(String name, String address) {
        this.name = name;
        this.address = address.toUpperCase(Locale.US);
    }

    /** Pairs the meter with the device's adapter (turned on) and starts streaming. Call under Robolectric. */
    public BtMeter install() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter sa = Shadow.extract(adapter);
        sa.setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice sd = Shadow.extract(device);
        sd.setName(name);
        sd.setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
        bonded.add(device);
        sa.setBondedDevices(bonded);
        METERS.put(address, this);
        feeder = new Thread(this::feed, "bt-meter-" + name);
        feeder.setDaemon(true);
        feeder.start();
        return this;
    }

    /** Stops streaming and forgets the meter (its sockets then fail to connect). */
    public void stop() {
        METERS.remove(address);
        if (feeder != null) {
            feeder.interrupt();
        }
    }

    /** Sets the status the frames carry: '0' idle, '1' vacant, '2' hired; sent at once. */
    public void sendStatus(char status) {
        this.status = status;
        synchronized (sockets) {
            sockets.notifyAll();
        }
    }

    public char getStatus() {
        return status;
    }

    /** The fare the frames carry in their first 15 digits, in cents. */
    public void setFareCents(long cents) {
        fareCents = cents;
    }

    /** When false, the meter is out of range: new connections fail. */
    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    /** How many sockets the app has opened to the meter. */
    public synchronized int getConnections() {
        return opened;
    }

    public String getAddress() {
        return address;
    }

    /** One frame: 15 digits of fare and the status. */
    public String frame() {
        return String.format(Locale.US, "%015d%c", fareCents % 1000000000000000L, status);
    }

    /**
     * Writes the current frame to every connected socket once a second, or at once on a change,
     * and answers the phone's discovery (inquiry scan) while it is in range.
     */
    private void feed() {
        boolean announced = false;
        while (true) {
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (!adapter.isDiscovering()) {
                announced = false;
            } else if (!announced && reachable) {
                announced = true;
                final Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
                found.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(address));
                found.putExtra(BluetoothDevice.EXTRA_NAME, name);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        RuntimeEnvironment.getApplication().sendBroadcast(found);
                    }
                });
            }
            byte[] frame = frame().getBytes(StandardCharsets.US_ASCII);
            synchronized (sockets) {
                for (BluetoothSocket s : new ArrayList<BluetoothSocket>(sockets)) {
                    try {
                        if (!s.isConnected()) {
                            if (connected.remove(s)) { // it was connected, so the app closed it
                                sockets.remove(s);
                            }
                            continue;
                        }
                        connected.add(s);
                        // a socket the app stopped reading is skipped rather than blocking the pipe
                        if (s.getInputStream().available() < 512) {
                            ShadowBluetoothSocket ss = Shadow.extract(s);
                            ss.getInputStreamFeeder().write(frame);
                            ss.getInputStreamFeeder().flush();
                        }
                    } catch (IOException e) {
                        sockets.remove(s);
                    }
                }
                try {
                    sockets.wait(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private synchronized BluetoothSocket open() {
        BluetoothSocket s = Shadow.newInstanceOf(BluetoothSocket.class);
        opened++;
        if (!reachable) {
            failing(s, "meter " + address + " out of range");
        }
        synchronized (sockets) {
            sockets.add(s);
        }
        return s;
    }

    static BluetoothSocket socketTo(String address) {
        BtMeter meter = METERS.get(address.toUpperCase(Locale.US));
        if (meter != null) {
            return meter.open();
        }
        return failing(Shadow.newInstanceOf(BluetoothSocket.class), "no device at " + address);
    }

    /** The shadow throws the connect exception only for a closed socket, so the socket starts closed. */
    private static BluetoothSocket failing(BluetoothSocket s, String why) {
        ShadowBluetoothSocket ss = Shadow.extract(s);
        ss.setConnectException(new IOException(why));
        try {
            s.close();
        } catch (IOException e) {
            // the shadow's close does not throw
        }
        return s;
    }

    /** Gives the app's RFCOMM sockets (insecure and secure) to the meter at the device's address. */
    @Implements(BluetoothDevice.class)
    public static class DeviceShadow extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice realDevice;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return socketTo(realDevice.getAddress());
        }

        @Override
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return socketTo(realDevice.getAddress());
        }
    }
}
