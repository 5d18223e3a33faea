/*
 * Keeps a Bluetooth serial link to one paired device and turns its 16-character status signals
 * into calls on MainActivity. start or showBTOptions turns the adapter on if needed; connect then
 * shows a picker of bonded devices and starts a single ReConnectThread. The picker's Yes button
 * and ReConnectThread both call the synchronized pairBluetooth. pairBluetooth opens an insecure
 * RFCOMM socket with the SPP UUID and starts a ConnectedThread to read from it. lastSignalTime is
 * shared across threads: each received signal refreshes it, and ReConnectThread reconnects once it
 * is more than 10 s old. onDestroy stops both threads and closes the socket.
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
import com.sollanix.phonetaxi.MainActivity;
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

public class BTSerialHelper implements BTSerial {
	private static final String TAG = "BTSerialHelper";
	
	private MainActivity activity;
	
	public BTSerialHelper(MainActivity mActivity) {
		activity = mActivity;
	}

	// SPP UUID
	private static final UUID MY_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothSocket btSocket = null;
	private String btaddress;
	/**
	 * Reader for the current socket. A successful connect replaces it, and ReConnectThread and
	 * onDestroy interrupt it.
	 */
	private ConnectedThread thread = null;
	private ReConnectThread reConnectThread = null;

	/**
	 * Time of the last signal, 0 until one arrives. It is volatile because the UI thread and
	 * ReConnectThread write it, while other threads read it.
	 */
	private volatile long lastSignalTime = 0;
	/**
	 * Last status character acted on. It starts empty, so a first "1" or "2" sets the flag without
	 * calling wakeSystem.
	 */
	private String lastStatus = "";

	public void start() {
		showBTOptions(true);
	}

	/**
	 * With auto false, the toast and the radio switch-on always happen; with auto true, from
	 * start, they depend on the saved setting count and address.
	 */
	public void showBTOptions(boolean auto) {
		
		mBluetoothAdapter = BluetoothUtil.getDefaultAdapter();

		if (mBluetoothAdapter == null) {
			if (!auto || (auto && Preferences.getBTSettingTimes(activity) < 3)) {
				Toast.makeText(activity, "Bluetooth is not available.",
						Toast.LENGTH_LONG).show();
			}
			Preferences.saveBTSettingTimes(activity,
					Preferences.getBTSettingTimes(activity));
		} else {
			if (!BluetoothUtil.isEnabled(mBluetoothAdapter)) {
				// The radio is turned on for a manual call, for a count below 3, or when an
				// address is saved. Otherwise nothing connects and no ReConnectThread is started
				// here.
				if ((!auto || (auto && Preferences.getBTSettingTimes(activity) < 3))
						|| !TextUtils.isEmpty(Preferences.getBTAddress(activity))) {
					BluetoothUtil.setBluetoothEnabled(mBluetoothAdapter, true);
					// The radio comes on a moment later, and only then are its bonded devices known:
					// connect once it is on (waiting up to 10 s).
					new Thread() {
						public void run() {
							for (int i = 0; i < 20 && !BluetoothUtil.isEnabled(mBluetoothAdapter); i++)
								SystemClock.sleep(500);
							activity.runOnUiThread(new Runnable() {
								public void run() {
									if (!activity.isFinishing())
										connect(auto);
								}
							});
						}
					}.start();
					return;
				} else {
					Preferences.saveBTSettingTimes(activity,
							Preferences.getBTSettingTimes(activity));
					return;
				}				
			}			
			connect(auto);
		}
	}

	public void connect(boolean auto) {		
		// The picker is considered for a manual call or when no address is saved. It opens for a
		// manual call or a count below 6, and only if at least one device is bonded.
		if (!auto || Preferences.getBTAddress(activity) == null) {
			if (auto && (!auto || Preferences.getBTSettingTimes(activity) >= 6)) {
				Preferences.saveBTSettingTimes(activity,
						Preferences.getBTSettingTimes(activity));
			} else {
				Log.d(TAG, "===================enable bt");
				Preferences.saveBTSettingTimes(activity,
						Preferences.getBTSettingTimes(activity));
				Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
						.getBondedDevices();
				if (pairedDevices.size() > 0) {
					showBTDevices(pairedDevices);
				}
			}
		}
		
		// Each helper makes only one ReConnectThread. After that, a picked device is reached
		// through the dialog's own pairBluetooth call and, once saved, through the thread's
		// address-change check.
		if (reConnectThread == null){
			reConnectThread = new ReConnectThread();
			reConnectThread.start();
		}
	}
	
	private String diaBTShow(int titleId, Set<BluetoothDevice> pairedDevices) {

		View mobileView = LayoutInflater.from(activity).inflate(
				R.layout.choose_bt, null);

		// Both lists come from iterating the same set, so spinner position i maps to address i.
		// connect opens this dialog only for a non-empty set, so get(0) always gives a default.
		final List<String> btaddresslist = getStringList("address", pairedDevices);
		btaddress = btaddresslist.get(0);
		
		Spinner spinner_countrycode = (Spinner) mobileView
				.findViewById(R.id.spinner_bt);
		
		final ArrayAdapter<String> countrycodeList = new ArrayAdapter<String>(activity, 
                android.R.layout.simple_spinner_item, getStringList("name", pairedDevices));
		
		countrycodeList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_countrycode.setAdapter(countrycodeList);
		spinner_countrycode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
                    int position, long id) {				
            	btaddress = btaddresslist.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {}

        });
		
		CustomDialog.DialogOperation dialogOpo = new CustomDialog.DialogOperation() {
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
		};
		new CustomDialog(activity, mobileView,
				dialogOpo).setFstBtnId(R.string.yesbutton).setSndBtnId(R.string.cancelbutton)
				.setTitleId(titleId).show();

		return "";
	}
	
	/**
	 * Returns each device's name or address in iteration order; any other key gives an empty list.
	 */
	private List<String> getStringList(String key, Set<BluetoothDevice> pairedDevices){
		List<String> list = new ArrayList<String>();
		for (BluetoothDevice device : pairedDevices) {
			if (key.equals("name")){
				list.add(device.getName());
			} else if (key.equals("address")){
				list.add(device.getAddress());
			}			
		}
		return list;
	}

	public void showBTDevices(Set<BluetoothDevice> pairedDevices) {
		diaBTShow(R.string.select_bt, pairedDevices);
	}

	/**
	 * Serializes the dialog's call and ReConnectThread, which both replace btSocket and
	 * thread.
	 */
	private synchronized void pairBluetooth(String address) {
		try {
			// A signal in the last 10 s means the link is alive, so nothing is done; for example,
			// a signal 4000 ms ago skips the connect. On a first failure the socket is closed and
			// one more attempt is made. A second failure only shows the waiting flag.
			if (System.currentTimeMillis() - lastSignalTime >= 10000){
				closeBluetoothSocket();
				pairBluetooth(address, 1);
			}
		} catch (Exception e1) {
			showFlag(true);
			e1.printStackTrace();
			closeBluetoothSocket();
			try {
				Log.d(TAG, "try the second time");
				pairBluetooth(address, 2);
			} catch (Exception e2) {
				showFlag(true);
				e2.printStackTrace();
				closeBluetoothSocket();
			}

		}

	}

	private void pairBluetooth(String address, int times) throws Exception {
		// A value above 2 does nothing; callers pass only 1 or 2.
		if (times <= 2) {
			Log.d(TAG, "=====pairBluetooth:" + address);
			if (!BluetoothUtil.isEnabled(mBluetoothAdapter)) {
				Log.d(TAG, "enable bluetooth adapter");
				BluetoothUtil.setBluetoothEnabled(mBluetoothAdapter, true);
			}
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);		 
			Log.d(TAG, "=====pairBluetooth device:" + device);
			
			btSocket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
			Log.d(TAG, "=====pairBluetooth btSocket:" + btSocket);
			// Discovery is cancelled because an ongoing scan slows a connect.
			mBluetoothAdapter.cancelDiscovery();
			
			// Blocks until the link is up or throws, which hands control to the retry in
			// pairBluetooth(String).
			btSocket.connect();
			Log.d(TAG, "=====pairBluetooth btSocket connect:" + btSocket);
			
			// The reader takes its streams from btSocket when it is built, so it must be created
			// after connect succeeds.
			thread = new ConnectedThread();
			thread.start();
			Log.d(TAG, "=====pairBluetooth start thread:" + btSocket);
			// The address connected is saved, so a later pick replaces the old one.
			if (!address.equals(Preferences.getBTAddress(activity))){
				Preferences.saveBTAddress(activity, address);
			}
		}
	}

	private void closeBluetoothSocket() {
		try {
			if (btSocket != null) {
				btSocket.close();
			}
		} catch (IOException e) {
		}
	}
		
	
	/**
	 * 
	 * @param show true: waiting for a bluetooth response.
	 *             false: data has been received.
	 */
	private void showFlag(final boolean show){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.showFlag(show);
			}
		});
	}
	
	private void onDataReceived(final String signal) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				lastSignalTime = System.currentTimeMillis();
				// Only 16-character signals are acted on, and the last character is the status.
				// Example: with lastStatus "0", a signal ending "1" calls wakeSystem, then
				// flag(1), and stores "1"; a following "1" is ignored as unchanged. Every signal
				// clears the waiting flag.
				if (signal.length() == 16) {
					String status = signal.substring(signal.length() - 1);
					
					if (lastStatus.equals(status)) {
						// 没有状态变化，忽略
					} else if (status.equals("1")) {
						if (lastStatus.equals("0")){ // Idle -> "1"
							activity.wakeSystem();
						} 
						activity.flag(1);
						lastStatus = status;
					} else if (status.equals("2")) {
						if (lastStatus.equals("0")){ // Idle -> "2"
							activity.wakeSystem();
						} 
						activity.flag(0);
						lastStatus = status;
					} else if (status.equals("0")) {// Idle
						activity.sleepSystem();
						lastStatus = status;
					}
				}
				
				showFlag(false);
			}
		});
	}

	private class ConnectedThread extends Thread {
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		public ConnectedThread() {
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			try {
				tmpIn = btSocket.getInputStream();
				tmpOut = btSocket.getOutputStream();
			} catch (IOException e) {
			}
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			byte[] buffer = new byte[1024]; // buffer store for the stream

			// Keep listening to the InputStream until an exception occurs
			while (!this.isInterrupted()) {
				try {
					// Read until a full 16-character signal is collected
					int size = mmInStream.read(buffer);
					String signal = new String(buffer, 0, size);
					while (signal.length() < 16 ) {
						if (this.isInterrupted()){
							break;
						}						
						size = mmInStream.read(buffer);
						signal += new String(buffer, 0, size);
					}
					if (signal.length() == 16){
						onDataReceived(signal);
					}					
				} catch (IOException e) {
					// ReConnectThread and onDestroy close the socket, which makes a blocked read
					// throw and ends this loop.
					break;
				}
			}
		}

		/* Sends data to the remote device */
		public void write(byte[] bytes) {
			// Write failures are ignored, so callers get no sign that data was not sent.
			try {
				mmOutStream.write(bytes);
			} catch (IOException e) {
			}
		}
	}

	private class ReConnectThread extends Thread{
		@Override
		public void run() {
			// A saved address is tried at once. Then up to about 3 s is allowed for a first signal
			// before the watch loop starts.
			if (Preferences.getBTAddress(activity) != null){
				pairBluetooth(Preferences.getBTAddress(activity));
			}			
			
			Long tagTime = System.currentTimeMillis();
			while (!this.isInterrupted() 
					&& System.currentTimeMillis() - tagTime <= 3000
					&& lastSignalTime == 0){
				SystemClock.sleep(1000);
			}
			
			String oldAddress = Preferences.getBTAddress(activity);
			// Checks once a second. It reconnects when an address is saved and either no signal
			// came for over 10 s or the saved address differs, ignoring case, from the one last
			// used.
			while (!this.isInterrupted()) {
				// Reconnect when the signal is lost or the saved address changed
				if (Preferences.getBTAddress(activity) != null
						&& ((System.currentTimeMillis() - lastSignalTime > 10000
								&& !this.isInterrupted())
								|| !Preferences.getBTAddress(activity).equalsIgnoreCase(oldAddress))) {

					oldAddress = Preferences.getBTAddress(activity);
					Log.d(TAG, "====close bluetooth socket");
					showFlag(true);
					closeBluetoothSocket();
					
					if (thread != null){
						thread.interrupt();
					}
					
					// If a signal was ever seen, this waits about 4 s after closing before
					// reconnecting. With lastSignalTime at 0 it goes straight on.
					tagTime = System.currentTimeMillis();
					while (!this.isInterrupted() 
							&& System.currentTimeMillis() - tagTime <= 3000
							&& lastSignalTime > 0){
						SystemClock.sleep(1000);
					}
					
					Log.d(TAG, "mBluetoothAdapter:"
							+ mBluetoothAdapter);
					if (mBluetoothAdapter == null) {
						mBluetoothAdapter = BluetoothUtil.getDefaultAdapter();
					}

					if (!BluetoothUtil.isEnabled(mBluetoothAdapter)) {
						Log.d(TAG, "enable bluetooth adapter..");
						BluetoothUtil.setBluetoothEnabled(mBluetoothAdapter, true);
					}
					Log.d(TAG, "mBluetoothAdapter:"
							+ mBluetoothAdapter);
					if (!this.isInterrupted() && mBluetoothAdapter != null) {
						Log.d(TAG, "re pairBluetooth:"
								+ Preferences.getBTAddress(activity));
						pairBluetooth(Preferences.getBTAddress(activity));
						// Stamping the time after the attempt stops the 10 s check from firing
						// again at once, so a failed attempt is not retried for at least 10 s.
						lastSignalTime = System.currentTimeMillis();
					}
				}
				SystemClock.sleep(1000);
			}
		}	
	}
	
	
	/**
	 * Interrupting ends both loops at their next check, and closing the socket unblocks the
	 * reader's pending read.
	 */
	public void onDestroy(){
		if (thread != null){
			thread.interrupt();
		}
		if (reConnectThread != null){
			reConnectThread.interrupt();
		}
		
		closeBluetoothSocket();
	}
}
