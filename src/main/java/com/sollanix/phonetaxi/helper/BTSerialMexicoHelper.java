/*
 * Connects to a bonded Bluetooth device over an RFCOMM socket, reads 16-character frames and turns
 * each frame's last character into calls on MainMexicoActivity. start() runs showBTOptions, which
 * may switch the radio on before connect either offers a device-picker dialog or leaves a saved
 * address to ReConnectThread, which is started once. Both paths open btSocket through the
 * synchronized pairBluetooth, which starts a ConnectedThread whose frames reach onDataReceived on
 * the UI thread. lastSignalTime, stamped per frame, is the shared clock: ReConnectThread reopens
 * the link once it is over 10 s old or the saved address changes. onDestroy stops both threads and
 * closes the socket.
 */
package com.sollanix.phonetaxi.helper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.sollanix.core.util.BluetoothUtil;
import com.sollanix.phonetaxi.MainMexicoActivity;
import com.sollanix.phonetaxi.R;
import com.sollanix.phonetaxi.preferences.Preferences;
import com.sollanix.phonetaxi.wrapper.CustomDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BTSerialMexicoHelper implements BTSerial {

    private static final String TAG = "BTSerialMexicoHelper";

    /**
     * Fixed service UUID given to createInsecureRfcommSocketToServiceRecord; the remote device
     * must offer a service under it.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private MainMexicoActivity activity;

    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * The one live socket; each pairing replaces it, and closing it is what stops the reader,
     * whose blocked read then fails with IOException.
     */
    private BluetoothSocket btSocket = null;

    private ConnectedThread thread = null;
    /**
     * Created at most once per helper, on the first connect call, and stopped only by onDestroy.
     */
    private ReConnectThread reConnectThread = null;

    /**
     * volatile because it is written on the UI thread and by ReConnectThread and read by other
     * threads; 0 means no frame yet, so any pairing passes the 10 s check.
     */
    private volatile long lastSignalTime = 0;//receive bytes successfully
    /**
     * Status character last acted on; starting as "" means a first "1" or "2" does not wake the
     * system, only one that follows "0".
     */
    private String lastStatus = "";
    /**
     * Written by the spinner listener on the UI thread, read by the pairing thread started from
     * yes().
     */
    private String btaddress;

    public BTSerialMexicoHelper(MainMexicoActivity mActivity) {
        this.activity = mActivity;
    }

    public void start() {
        showBTOptions(true);
    }

    /**
     * auto marks the call from start(); with it, the toast and the offer to switch Bluetooth on
     * depend on the count from Preferences.getBTSettingTimes.
     */
    public void showBTOptions(boolean auto) {
        mBluetoothAdapter = BluetoothUtil.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            if (!auto || (auto && Preferences.getBTSettingTimes(activity) < 3)) {
                Toast.makeText(activity, "Bluetooth is not available.", Toast.LENGTH_LONG).show();
            }
            Preferences.saveBTSettingTimes(activity, Preferences.getBTSettingTimes(activity));
        } else {
            if (!BluetoothUtil.isEnabled(mBluetoothAdapter)) {
                // Once auto is true the !auto term is false, so this means: automatic call, count
                // at least 3 and no saved address; then the radio stays off and nothing connects.
                if (auto && (!auto || Preferences.getBTSettingTimes(activity) >= 3)
                        && TextUtils.isEmpty(Preferences.getBTAddress(activity))) {
                    Preferences.saveBTSettingTimes(activity, Preferences.getBTSettingTimes(activity));
                    return;
                } else {
                    BluetoothUtil.setBluetoothEnabled(mBluetoothAdapter, true);
                    // The radio comes on a moment later, and only then are its bonded devices known:
                    // connect once it is on (waiting up to 10 s).
                    new Thread() {
                        public void run() {
                            // 20 polls of 500 ms give the 10 s limit; connect then runs whether or
                            // not the radio came on.
                            for (int i = 0; i < 20 && !BluetoothUtil.isEnabled(mBluetoothAdapter); i++)
                                SystemClock.sleep(500);
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // Skipped when the activity is closing, since connect may open
                                    // a dialog on it.
                                    if (!activity.isFinishing())
                                        connect(auto);
                                }
                            });
                        }
                    }.start();
                    return;
                }
            }
            connect(auto);
        }
    }

    public void connect(boolean auto) {
        if (auto && Preferences.getBTAddress(activity) != null) {
            // a saved device is paired by ReConnectThread
        } else if (!auto || (auto && Preferences.getBTSettingTimes(activity) < 6)) {
            Log.d(TAG, "===================enable bt");
            Preferences.saveBTSettingTimes(activity, Preferences.getBTSettingTimes(activity));
            // Only bonded devices are listed; no discovery is run.
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices(); //read paired devices
            // An empty set shows nothing, which also keeps diaBTShow from reading element 0 of an
            // empty list.
            if (pairedDevices.size() > 0) {
                showBTDevices(pairedDevices);
            }
        } else {
            Preferences.saveBTSettingTimes(activity, Preferences.getBTSettingTimes(activity));
        }
        // The null check keeps one reconnect thread per helper however often this runs.
        if (reConnectThread == null) {
            reConnectThread = new ReConnectThread();
            reConnectThread.start();
        }

    }

    /**
     * Both lists come from passes over the same set, so spinner position i and btaddresslist index
     * i name the same device. The choice is delivered through yes(); the returned string is always
     * empty.
     */
    private String diaBTShow(int titleId, Set<BluetoothDevice> pairedDevices) {
        View mobileView = LayoutInflater.from(activity).inflate(R.layout.choose_bt, null);
        final List<String> btaddresslist = getStringList("address", pairedDevices);

        // Preselects the first device, so OK without touching the spinner pairs the first name
        // shown.
        btaddress = btaddresslist.get(0);
        Spinner spinner_countrycode = mobileView.findViewById(R.id.spinner_bt);
        ArrayAdapter<String> btAdapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, getStringList("name", pairedDevices));
        btAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_countrycode.setAdapter(btAdapter);
        spinner_countrycode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView,
                                       View selectedItemView, int position, long id) {
                btaddress = btaddresslist.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        new CustomDialog(activity, mobileView, new CustomDialog.DialogOperation() {

            @Override
            public void yes() {
                System.out.println(btaddress);
                // Connecting blocks, also while the reconnect thread connects: not on the UI thread.
                new Thread() {
                    public void run() {
                        pairBluetooth(btaddress);
                    }
                }.start();
            }

            @Override
            public void no() {

            }

        }).setFstBtnId(R.string.okbutton)
                .setSndBtnId(R.string.cancelbutton).setTitleId(titleId).show();

        return "";
    }

    /**
     * Any key other than "name" or "address" yields an empty list; a device name may be null.
     */
    private List<String> getStringList(String key, Set<BluetoothDevice> pairedDevices) {
        List<String> list = new ArrayList<String>();
        for (BluetoothDevice bt : pairedDevices) {
            if (key.equals("name")) {
                list.add(bt.getName());
            } else if (key.equals("address")) {
                list.add(bt.getAddress());
            }
        }
        return list;
    }

    public void showBTDevices(Set<BluetoothDevice> pairedDevices) {
        diaBTShow(R.string.select_bt, pairedDevices);
    }

    /**
     * synchronized so the picker's thread and ReConnectThread never connect at once. Reconnects
     * only if the last frame is at least 10 s old: lastSignalTime 0 always passes, a frame 4 s ago
     * skips the call. Any failure closes the socket and is otherwise swallowed.
     */
    private synchronized void pairBluetooth(final String address) {
        try {
            if (System.currentTimeMillis() - lastSignalTime >= 10000) {
                closeBluetoothSocket();
                pairBluetooth(address, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            closeBluetoothSocket();
        }
    }

    /**
     * Attempts above 2 do nothing; the only caller passes 1.
     */
    private void pairBluetooth(final String address, final int times) throws Exception {
        if (times <= 2) {
            Log.d(TAG, "=====pairBluetooth:" + address);

            //enable adapter
            if (!BluetoothUtil.isEnabled(mBluetoothAdapter)) {
                Log.d(TAG, "enable bluetooth adapter");
                BluetoothUtil.setBluetoothEnabled(mBluetoothAdapter, true);
            }

            //remote device
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

            Log.d(TAG, "=====pairBluetooth device:" + device);

            //connect using socket
            btSocket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);

            Log.d(TAG, "=====pairBluetooth btSocket:" + btSocket);

            // Discovery is stopped because it slows the blocking connect(); a failed connect
            // throws, so no reader starts and no address is saved.
            mBluetoothAdapter.cancelDiscovery();
            btSocket.connect();

            Log.d(TAG, "=====pairBluetooth btSocket connect:" + btSocket);

            // Must follow connect(): the ConnectedThread constructor takes its streams from
            // btSocket at that moment.
            thread = new ConnectedThread();
            thread.start();

            Log.d(TAG, "=====pairBluetooth start thread:" + btSocket);

            // A newly saved address is also what ReConnectThread detects as a change on its next
            // pass.
            if (!address.equals(Preferences.getBTAddress(activity))) {
                Preferences.saveBTAddress(activity, address);
            }
        }
    }

    /**
     * Close errors are ignored; the field keeps the closed socket until the next pairing.
     */
    private void closeBluetoothSocket() {
        try {
            if (btSocket != null) {
                btSocket.close();
            }
        } catch (IOException e) { }
    }

    private class ConnectedThread extends Thread {
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        public ConnectedThread() {
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the input and output streams, using temp objects because
            // member streams are final
            try {
                tmpIn = btSocket.getInputStream();
                tmpOut = btSocket.getOutputStream();
            } catch (IOException e) { }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() {
            byte[] buffer = new byte[1024];  // buffer store for the stream
            int bytes; // bytes returned from read()
            // Keep listening to the InputStream until an exception occurs

            while(!isInterrupted()) {
                try {
                    // Read from the InputStream
                    // read until 16

                    bytes = mmInStream.read(buffer);
                    // Bytes are decoded with the platform default charset; a single read may hold
                    // only part of a frame.
                    String signal = new String(buffer, 0, bytes);

                    // Reads of 10 and 6 characters give 16 and one frame; reads of 10 and 10 give
                    // 20, which fails the check below and is dropped whole.
                    while(signal.length() < 16 && !isInterrupted()){
                        bytes = mmInStream.read(buffer);
                        signal += new String(buffer, 0, bytes);
                    }

                    if(signal.length() == 16){
                        onDataReceived(signal);
                    }
                } catch (IOException e) {
                    // Socket closed or failed: this reader ends, and ReConnectThread later starts
                    // a new one.
                    break;
                }
            }
        }

        /* Sends data to the remote device */
        public void write(byte[] bytes) {
            try {
                mmOutStream.write(bytes);
            } catch (IOException e) { }
        }
    }

    /**
     * Runs on the UI thread so the activity is only called there; every frame refreshes
     * lastSignalTime, but only a changed last character acts.
     */
    private void onDataReceived(final String signal){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lastSignalTime = System.currentTimeMillis();

                if(signal.length() == 16){
                    // A frame ending in "1" after one ending in "0" wakes the system, then calls
                    // flag(1); a following "1" frame only refreshes the time.
                    String status = signal.substring(signal.length() - 1);
                    if(!lastStatus.equals(status)){
                        Log.d(TAG, "status=" + status);
                        if (status.equals("1")) {
                            if (lastStatus.equals("0")) {
                                activity.wakeSystem();
                            }

                            try {
                                activity.flag(1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            lastStatus = status;
                        } else if (status.equals("2")) {
                            if (lastStatus.equals("0")) {
                                activity.wakeSystem();
                            }

                            try {
                                activity.flag(0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            lastStatus = status;
                        } else if (status.equals("0")) {
                            activity.sleepSystem();
                            lastStatus = status;
                        }
                    }
                }

                // Called for every frame, so once data flows again the true set by ReConnectThread
                // is replaced by false.
                showFlag(false);
            }
        });
    }

    /**
     * From onDataReceived, already on the UI thread, runOnUiThread runs this at once; from
     * ReConnectThread it is posted.
     */
    private void showFlag(final boolean show){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showFlag(show);
            }
        });
    }

    /**
     * Interrupts both threads, then closes the socket, which unblocks a pending read.
     */
    public void onDestroy() {
        if (thread != null) {
            thread.interrupt();
        }
        if (reConnectThread != null) {
            reConnectThread.interrupt();
        }
        closeBluetoothSocket();
    }

    private  class ReConnectThread extends Thread {

        @Override
        public void run() {
            // pairBluetooth blocks this thread until its connect ends.
            if(Preferences.getBTAddress(activity) != null){
                pairBluetooth(Preferences.getBTAddress(activity));
            }
            Long tagTime = System.currentTimeMillis();
            // Gives the first link up to about 3 s, polled once a second, to deliver a frame
            // before supervision begins.
            while (!isInterrupted() && System.currentTimeMillis() - tagTime <= 3000 && lastSignalTime == 0) {
                SystemClock.sleep(1000);
            }
            String oldAddress = Preferences.getBTAddress(activity);
            while (!isInterrupted()) {
                // Acts when an address is saved and either no frame for over 10 s or the address
                // differs (ignoring case) from the last one seen; with no saved address the loop
                // only sleeps.
                if(Preferences.getBTAddress(activity) != null &&
                        (System.currentTimeMillis() - lastSignalTime > 10000 && !isInterrupted() ||
                                !Preferences.getBTAddress(activity).equalsIgnoreCase(oldAddress))){
                    oldAddress = Preferences.getBTAddress(activity);
                    //try again after no signal for 10 seconds
                    Log.d(TAG, "====close bluetooth socket");
                    showFlag(true);

                    // Closing first unblocks the reader's read; the interrupt then ends its loop.
                    closeBluetoothSocket();
                    if(thread != null){
                        thread.interrupt();
                    }
                    //wait for thread finished
                    tagTime = System.currentTimeMillis();
                    // Once any frame has arrived lastSignalTime stays positive, so this waits
                    // about 3 s for the old reader; if none ever arrived it does not wait.
                    while (!isInterrupted() && System.currentTimeMillis() - tagTime <= 3000 && lastSignalTime > 0) {
                        SystemClock.sleep(1000);
                    }
                    Log.d(TAG, "mBluetoothAdapter:" + mBluetoothAdapter);
                    if(mBluetoothAdapter == null){
                        mBluetoothAdapter = BluetoothUtil.getDefaultAdapter();
                    }
                    if (!BluetoothUtil.isEnabled(mBluetoothAdapter)) {
                        Log.d(TAG, "enable bluetooth adapter..");
                        BluetoothUtil.setBluetoothEnabled(mBluetoothAdapter, true);
                    }
                    Log.d(TAG, "mBluetoothAdapter:" + mBluetoothAdapter);
                    if (!isInterrupted() && mBluetoothAdapter != null) {
                        Log.d(TAG, "re pairBluetooth:" + Preferences.getBTAddress(activity));
                        pairBluetooth(Preferences.getBTAddress(activity));
                        // Stamped whether or not the attempt connected, so the next retry comes at
                        // least 10 s later: silent since t=0, the check fires near t=11 s, and the
                        // next no sooner than 10 s after this stamp.
                        lastSignalTime = System.currentTimeMillis();
                    }
                }
                SystemClock.sleep(1000);
            }
        }
    }
}
