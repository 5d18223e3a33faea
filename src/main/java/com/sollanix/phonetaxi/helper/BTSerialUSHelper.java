/*
 * Keeps a Bluetooth serial link to a bonded device and turns its 16-character messages into flag
 * changes on the activity. start and showBTOptions make sure the radio is on; connect then offers
 * a picker of bonded devices when needed and launches one reconnect thread. That thread connects
 * to the saved address and reconnects when no message has arrived for over 10 s or the saved
 * address changes. Each successful connect starts a reader thread that collects messages and
 * passes them to the UI thread, where lastSignalTime and lastStatus are updated. The socket,
 * reader thread and lastSignalTime are shared across the UI, dialog, reconnect and reader threads.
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
import com.sollanix.phonetaxi.MainUSActivity;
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

public class BTSerialUSHelper implements BTSerial {
	
	private static final String  TAG = "BTSerialHelper";
	
	// Standard Bluetooth UUID
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); 
	/**
	 * Address chosen in the picker. It starts as the first bonded device's address and is updated
	 * by the spinner listener before the OK handler reads it.
	 */
	private String btaddress;

	private MainUSActivity activity ;

	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Replaced on each connect attempt. ConnectedThread's constructor reads it, so the reader must
	 * be created only after connect succeeds.
	 */
	private BluetoothSocket btSocket = null;
	
	private ConnectedThread thread = null;
	/**
	 * Created once by connect and then kept, so repeated connect calls never start a second
	 * reconnect loop.
	 */
	private ReConnectThread reConnectThread = null;
	
	/**
	 * Time of the last message, or 0 until the first one. It is written on the UI thread and read
	 * by the reconnect and connecting threads, hence volatile.
	 */
	private volatile long lastSignalTime = 0;
	
	/**
	 * Last status acted on. Starting empty makes the first "0", "1" or "2" count as a change.
	 */
	private String lastStatus = "";
	
	public BTSerialUSHelper(MainUSActivity mActivity) {
		this.activity = mActivity;
	}
	
	public void start(){    
        showBTOptions(true);		
	}  

	public void showBTOptions(boolean auto) {
		//Check if this divice support bluetooth connection?
		//if support, get bluetooth adapter.
		mBluetoothAdapter = BluetoothUtil.getDefaultAdapter();
	
		//If the adapter is null, then Bluetooth is not supported
		if(mBluetoothAdapter == null) {

			// The toast shows on any manual call, and on automatic calls only while the saved
			// count is below 3.
			if (!auto || (auto && Preferences.getBTSettingTimes(activity) < 3)) {
				Toast.makeText(activity, "Bluetooth is not available.", Toast.LENGTH_LONG).show();					
			}

			Preferences.saveBTSettingTimes(activity, Preferences.getBTSettingTimes(activity));
			return;
		} else {

			if(! BluetoothUtil.isEnabled(mBluetoothAdapter)) {
				
				// Enabling is tried on manual calls, on automatic calls while the count is below
				// 3, or whenever an address was saved by an earlier connection.
				if( (!auto || (auto && Preferences.getBTSettingTimes(activity) < 3)) 
						|| !TextUtils.isEmpty(Preferences.getBTAddress(activity))) {
					BluetoothUtil.setBluetoothEnabled(mBluetoothAdapter,true);						
					// The radio comes on a moment later, and only then are its bonded devices known:
					// connect once it is on (waiting up to 10 s).
					new Thread() {
						public void run() {
							// Polls every 500 ms for at most 20 rounds, then connects whether or
							// not the radio came on.
							for (int i = 0; i < 20 && !BluetoothUtil.isEnabled(mBluetoothAdapter); i++)
								SystemClock.sleep(500);
							activity.runOnUiThread(new Runnable() {
								public void run() {
									// Skipped once the activity is finishing, since the wait may
									// outlast it.
									if (!activity.isFinishing())
										connect(auto);
								}
							});
						}
					}.start();
					return;
				} else {
					Preferences.saveBTSettingTimes(activity, Preferences.getBTSettingTimes(activity));
					return;
				}
				
			}
			
			connect(auto);			
		}
				
	}

	public void connect(boolean auto) {
		
		// The picker is for manual calls, or for automatic calls with no saved address.
		if(!auto || Preferences.getBTAddress(activity) == null) {
			// A false auto only reaches this line on manual calls, so the test reduces to auto
			// with a count of 6 or more. That case skips the picker, while a manual call always
			// reaches it.
			if(auto && (!auto || Preferences.getBTSettingTimes(activity) >= 6)) {
				Preferences.saveBTSettingTimes(activity, Preferences.getBTSettingTimes(activity));
			} else {
				Log.d(TAG, "===================enable bt");
				Preferences.saveBTSettingTimes(activity, Preferences.getBTSettingTimes(activity));
				Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
				// With no bonded devices nothing is shown, but the reconnect thread below is still
				// started.
				if(pairedDevices.size() > 0) {    
					showBTDevices(pairedDevices);
				}
			}
		}
		
		if(reConnectThread == null) {
			reConnectThread = new ReConnectThread();
			reConnectThread.start();			
		}
	}
	private String diaBTShow(int titleId, final Set<BluetoothDevice> pairedDevices) {

		View mobileView = LayoutInflater.from(activity).inflate(R.layout.choose_bt, null);
		 
		// Both lists come from iterating the same set, so spinner position i maps to address i.
		// The set must not be empty for get(0); connect checks its size first.
		final List<String> btaddresslist = getStringList("address",pairedDevices);
		btaddress = btaddresslist.get(0);
		Spinner spinner_countrycode = (Spinner) mobileView.findViewById(R.id.spinner_bt);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_item, getStringList("name",pairedDevices));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_countrycode.setAdapter(adapter);
		spinner_countrycode
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parentView,
							View selectedItemView, int position, long id) {
						btaddress = btaddresslist.get(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parentView) {
					}
				});
 
		new CustomDialog(
				activity, 
				mobileView,
				new CustomDialog.DialogOperation() {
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
				}).setFstBtnId(
				R.string.okbutton)
				.setSndBtnId(R.string.cancelbutton)
				.setTitleId(titleId).show();
		// The result is always empty; the choice travels through btaddress to the OK handler.
		return "";
	} 
	
	/**
	 * key selects the field, "name" or "address"; any other key yields an empty list.
	 */
	private List<String> getStringList(String key, Set<BluetoothDevice> pairedDevices){
		List<String> list = new ArrayList<String>();
		for (BluetoothDevice device : pairedDevices) {
			if(key.equals("name")){
				list.add(device.getName());
			}else if(key.equals("address")){
				list.add(device.getAddress());
			}
		}
		return list;
	}
	
	public void showBTDevices(final Set<BluetoothDevice> pairedDevices ) {
		
		diaBTShow(R.string.select_bt, pairedDevices);
	}

	
	/**
	 * Synchronized so the dialog's connect thread and the reconnect thread never connect at once.
	 * A connect is skipped while a message arrived less than 10 s ago, so a live link is kept. Any
	 * failure closes the half-open socket.
	 */
	private synchronized void pairBluetooth(String address) {
		try{
			if(System.currentTimeMillis()-lastSignalTime>=10000) {
				closeBluetoothSocket();
				pairBluetooth(address,1);				
			}
		}catch(Exception e){
			e.printStackTrace();
			closeBluetoothSocket();
		}
	}
	
	private void pairBluetooth(String address, int times) throws Exception{
		if(times>2) return;
        Log.d(TAG, "=====pairBluetooth:"+address);
		if (!BluetoothUtil.isEnabled(mBluetoothAdapter)) {
			  Log.d(TAG,"enable bluetooth adapter");
			  BluetoothUtil.setBluetoothEnabled(mBluetoothAdapter, true);
			}
		
		BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(address);
		Log.d(TAG, "=====pairBluetooth device:"+device);
		btSocket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);		
		Log.d(TAG, "=====pairBluetooth btSocket:"+btSocket);
		// Discovery slows a connection, so it is cancelled before the blocking connect. connect
		// throws on failure, which skips the reader and the save.
		mBluetoothAdapter.cancelDiscovery();
		btSocket.connect();
		Log.d(TAG, "=====pairBluetooth btSocket connect:"+btSocket);
		
		thread = new ConnectedThread();
		thread.start();	
		Log.d(TAG, "=====pairBluetooth start thread:"+btSocket);
		
		// The address connected is saved, so a later pick from the dialog replaces the old one.
		if(!address.equals(Preferences.getBTAddress(activity))) {
			Preferences.saveBTAddress(activity, address);			
		}
		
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
			
			byte[] buffer = new byte[1024];
			int bytes;

			// Keep listening to the InputStream while connected
			while (!isInterrupted()) {
				try {
					// Read from the InputStream until a 16-character signal is collected
					bytes = mmInStream.read(buffer);
					String signal = new String(buffer, 0, bytes);
					// A message is gathered across reads until it has at least 16 characters, and
					// only exactly 16 are delivered. For example, reads of 10 and 6 give 16 and
					// are passed on, while 10 and 10 give 20 and are dropped, including the part
					// of the next message.
					while (signal.length()<16 && !isInterrupted()) {
						bytes = mmInStream.read(buffer);
						signal+=new String(buffer, 0, bytes);
					}
					if(signal.length()==16) onDataReceived(signal);
					
				} catch (IOException e) {
					// An IOException ends the reader, including the one raised when
					// closeBluetoothSocket closes the socket under a blocked read; interrupt alone
					// does not unblock read.
					break;
				}
			}
		}
		
		/* Call this from the main activity to send data to the remote device */
		public void write(byte[] bytes) {
			try {
				mmOutStream.write(bytes);
			} catch (IOException e) { }
		}
	}
	
	/**
	 * Close errors are ignored. Closing also ends a reader blocked on this socket.
	 */
	private void closeBluetoothSocket(){
		try {
			if (btSocket != null) {
				btSocket.close();
			}
		} catch (IOException e2) {
		}
	}
	
	/**
	 * Posts to the UI thread so the reconnect thread can call it. true is passed when a reconnect
	 * starts, and false on each message.
	 */
	private void showFlag(boolean show){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.showFlag(show);
			}
		});
	}
	
	/**
	 * The status is the last character. On a change, "1" calls flag(1), "2" calls flag(0) and "0"
	 * is only recorded; any other character is ignored and leaves lastStatus unchanged. For
	 * example, statuses 1, 1, 2 call flag(1) once, then flag(0).
	 */
	private void onDataReceived(final String signal){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Set on every message, even one with an unchanged status, which keeps the
				// reconnect loop from timing out.
				lastSignalTime = System.currentTimeMillis();				
				
				if(signal.length()==16){
					
					String status = signal.substring(signal.length()-1);					
					if(!lastStatus.equals(status)){
						Log.d(TAG,"status="+status);
						if(status.equals("1")){						
							try {
								activity.flag(1);
							} catch (Exception e) {
								e.printStackTrace();
							}
							lastStatus = status;
						}else if(status.equals("2")){						
							try {
								activity.flag(0);
							} catch (Exception e) {
								e.printStackTrace();
							}
							lastStatus = status;
						}else if(status.equals("0")){
							lastStatus = status;
						}
					}
				}

				showFlag(false);
			}
		});
	}
	
	/* Call this from the main activity to shutdown the connection */
	public void onDestroy() {
		// The reader is usually blocked in read, so the socket close below is what actually stops
		// it.
		if(thread != null) {
			thread.interrupt();
		}
		if(reConnectThread != null) {
			reConnectThread.interrupt();
		}
		closeBluetoothSocket();
	}
	
	private class ReConnectThread extends Thread {

		@Override
		public void run() {
			
			
			
			// Without a saved address nothing connects here; the loop below waits until the picker
			// saves one.
			if(Preferences.getBTAddress(activity) != null) {
				pairBluetooth(Preferences.getBTAddress(activity));
			}
			
			// wait 3 seconds and then restart if BT signal is not received
			Long tagTime = System.currentTimeMillis();
			// Waits up to about 3 s, checking every second, for a first message, and stops early
			// once one arrives.
			while(!isInterrupted() && (System.currentTimeMillis()-tagTime)<=3000 && lastSignalTime==0) {
				SystemClock.sleep(1000);					
			}
			
			// This is null when nothing is saved yet, so the first address saved later fails
			// equalsIgnoreCase and triggers a connect.
			String oldAddress = Preferences.getBTAddress(activity);
			
			// reconnect if no signal is received in 10 seconds or the saved address changes
			while(!isInterrupted()) {
				
				// With polls every second and a last message at t=0, the timeout branch first
				// passes just after t=10 s.
				if(Preferences.getBTAddress(activity) != null
						&& ((System.currentTimeMillis()-lastSignalTime)>10 *1000 && !isInterrupted()
						|| !Preferences.getBTAddress(activity).equalsIgnoreCase(oldAddress) ) ) {
					oldAddress = Preferences.getBTAddress(activity);
					
					Log.d(TAG, "====close bluetooth socket");
					
					showFlag(true);
					
					closeBluetoothSocket();
					// stop bt buffer read thread
					if (thread != null) {
						thread.interrupt();
					}
					
					// wait up to 3 seconds before reconnecting
					tagTime = System.currentTimeMillis();
					// lastSignalTime is not reset above, so once any message has arrived this
					// waits the full span of about 3 to 4 s; before any message it does not wait.
					while (!isInterrupted()
							&& (System.currentTimeMillis() - tagTime) <= 3000
							&& lastSignalTime > 0) {
						SystemClock.sleep(1000);
					}
					
					Log.d(TAG, "mBluetoothAdapter:"+mBluetoothAdapter);
					
					// The adapter may still be null if showBTOptions found none, so it is looked
					// up again on each attempt.
					if(mBluetoothAdapter == null) {
						mBluetoothAdapter = BluetoothUtil.getDefaultAdapter();	
					}

					
					if(!BluetoothUtil.isEnabled(mBluetoothAdapter)) {
						Log.d(TAG,"enable bluetooth adapter..");
						BluetoothUtil.setBluetoothEnabled(mBluetoothAdapter,true);
					}		
					
					Log.d(TAG, "mBluetoothAdapter:"+mBluetoothAdapter);
					
					if(!isInterrupted() && mBluetoothAdapter != null){
						Log.d(TAG, "re pairBluetooth:"+Preferences.getBTAddress(activity));
						pairBluetooth(Preferences.getBTAddress(activity));
						
						// Counts the attempt as a message time, so the next attempt comes at least
						// 10 s later even if this one failed.
						lastSignalTime = System.currentTimeMillis();	
					}
				}
				
				SystemClock.sleep(1000);					
			}
		}
		
	}
	
}
