/*
 * Runs the numeric-keypad driver login screen for a taxi device. In onCreate the background step
 * resolves a device id (the MAC address when the flag type is "B", otherwise a cached or fetched
 * id), asks the server for the device's default driver and reads the intent extras; the UI step
 * then inflates the keypad, creates the auto-login timer and starts background services. A login
 * first calls check_isaccount_login: on success a dialog with a 20-second countdown asks before
 * logging in, otherwise it logs in at once. A successful login stores the user, starts XMPPService
 * and opens the main activity. Typing exactly ten digits checks an exit password instead of
 * logging in.
 */
package com.sollanix.phonetaxi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollanix.core.lazy.LongOperation;
import com.sollanix.core.util.GPSUtil;
import com.sollanix.core.util.SystemUtil;
import com.sollanix.phonetaxi.bean.DefaultDriver;
import com.sollanix.phonetaxi.bean.Pwd;
import com.sollanix.phonetaxi.bean.User;
import com.sollanix.phonetaxi.communication.Parameters;
import com.sollanix.phonetaxi.communication.RequestResult;
import com.sollanix.phonetaxi.preferences.Preferences;
import com.sollanix.phonetaxi.service.AutoUpdateApkService;
import com.sollanix.phonetaxi.service.BluetoothService;
import com.sollanix.phonetaxi.service.NetworkService;
import com.sollanix.phonetaxi.service.RebootService;
import com.sollanix.phonetaxi.service.SocketService;
import com.sollanix.phonetaxi.service.XMPPService;
import com.sollanix.phonetaxi.util.DialogUtil;
import com.sollanix.phonetaxi.util.HttpClientUtil;
import com.sollanix.phonetaxi.wrapper.CustomDialog;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("InlinedApi")
public class LoginActivity extends ForceCloseExceptionHandalingActivity{
	protected static final String TAG = "LoginActivity";
	private static final String KEYGUARD_SERVICE = null;
	private LinearLayout ll_conn_error_login,ll_login_error;
	private Button clear;
	private Button login;
	
	private TextView accountid_tv;
	
	/**
	 * Digits typed on the keypad; cleared by the clear button and used for manual logins.
	 */
	private String accountid="";
	/**
	 * Account used by automatic logins: the server's default driver for this device, replaced by
	 * any non-empty account id saved in Preferences.
	 */
	private String defaultaccountid="";
	
	/**
	 * Chooses whether the timer posts its first auto login at once or after 60 s, and whether
	 * services start in onCreate. It is read from the extras only when extras exist; a missing key
	 * then reads as false, the Bundle default.
	 */
	private boolean autologinwithoutdelay = true;
	
	private boolean isforcelogout=false;
	
	private Button num0;
	private Button num1;
	private Button num2;
	private Button num3;
	private Button num4;
	private Button num5;
	private Button num6;
	private Button num7;
	private Button num8;
	private Button num9;
	private TextView login_error;

	private TextView showaccounttime;
	/**
	 * Last position from Preferences, read in onCreate and sent with every login; it stays 0.0
	 * until that step has run.
	 */
	double cur_lat;//纬度
	double cur_long;//经度
	
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 取消title
		Window window = this.getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);// 全屏
		
		// The brightness is first set to 0.5, then to the stored preference.
		SystemUtil.changeBrightDim(this, 0.5f);	
		
		GPSUtil.startScan(this);  
		
		SystemUtil.changeBrightDim(this, Preferences.getBrightness(this));//改变背景亮度
		
		// The flag type decides how the device id is found here and whether the Bluetooth service
		// starts.
		flagtype=SystemUtil.getFlagType(this);
		new LongOperation(this, new LongOperation.Excution() {
			RequestResult<DefaultDriver> response=null;
			@Override
			public void longExcute() {
				GPSUtil.wait(500,60000);
				// Type "B" uses the device MAC address and caches it only when it is not null.
				if(flagtype.equals("B"))
				{
					hostname = SystemUtil.getMacAddress(LoginActivity.this);
					System.out.println("hostname=" + hostname);
					if (hostname != null) {
						Preferences.setMac(LoginActivity.this, hostname);
					}
				}
				else
				{
					// Other types reuse the cached Taxiboxx id and fetch one from the web service
					// only when the cache is empty; an empty reply is not cached, so the next
					// launch asks again.
					hostname = Preferences.getTaxiboxx_mac(LoginActivity.this);
					if(hostname.equals(""))
					{
						hostname=HttpClientUtil.performWEBSERVICEForTaxiboxx_getid(LoginActivity.this);
						if(hostname!=null&&!hostname.equals(""))
						{
							Preferences.setTaxiboxx_mac(LoginActivity.this, hostname);
						}
					}
				}
				
				// The position is read after the wait above and before any login can send it.
				cur_lat=Preferences.getCurLatitude(LoginActivity.this);
				cur_long=Preferences.getCurLongitude(LoginActivity.this);
				
				Map<String,String> map = new HashMap<String, String>();
				map.put("deviceid", hostname);
				response = HttpClientUtil.performWEBSERVICEOneRow("get_default_driver_by_deviceid", map, DefaultDriver.class, LoginActivity.this);
				Bundle b = getIntent().getExtras();
				if(b != null)
				{
					autologinwithoutdelay = b.getBoolean("autologinwithoutdelay");
					isforcelogout = b.getBoolean("isforcelogout");
				}
			}
			
			@Override
			public void uiUpdate() {
				// A saved account takes priority over the server's default. For example, a server
				// reply of "1001" and a saved "2002" leave defaultaccountid as "2002".
				if (response.isSuccess()) {
					defaultaccountid = response.getResult().getAccountID();
					
				}
				System.out.println("PreferencesAccountID="+Preferences.getAccountID(LoginActivity.this));
				String preferencesAccountID = Preferences.getAccountID(LoginActivity.this);
				if(!preferencesAccountID.equals("")){
					defaultaccountid = preferencesAccountID;
				}
				System.out.println("defaultaccountid="+defaultaccountid);
				LoginActivity.this.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				// The layout is set only here, after the network step, so init() and every view
				// field must come after this call.
				setContentView(R.layout.activity_login_phone);
				init();
				// Both branches start the same auto-login timer; a forced logout only adds the
				// toast.
				if(!isforcelogout)
				{
					mr=new MyRunnable();
				}
				else
				{
					mr=new MyRunnable();
					DialogUtil.showLongToast(LoginActivity.this, R.string.forcelogout);
				}
				// Services start only when auto login runs without delay; the Bluetooth service
				// starts only for flag type "B".
				if(autologinwithoutdelay){					
					startRebootService(); 
					startAutoUpdateService();	
					startNetworkService();
					startService(new Intent(LoginActivity.this, SocketService.class));
					if(flagtype.equals("B"))
					{
						startBluetoothService();
					}
				}
			}
						
			private void startRebootService() {
				System.out.println("start RebootService");
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, RebootService.class);
				Log.d(TAG, "prepare to start RebootService.");
				startService(intent);
				Log.d(TAG, "start RebootService ok!");
			}

			private void startAutoUpdateService() {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, AutoUpdateApkService.class);
				Log.d(TAG, "prepare to start AutoUpdateApkService.");
				startService(intent);
				Log.d(TAG, "start AutoUpdateApkService ok!");
			}

			private void startNetworkService() {
				System.out.println("start NetworkService");
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, NetworkService.class);
				Log.d(TAG, "prepare to start NetworkService.");
				startService(intent);
				Log.d(TAG, "start NetworkService ok!");
			}
			private void startBluetoothService() {
				System.out.println("start BluetoothService");
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, BluetoothService.class);
				Log.d(TAG, "prepare to start BluetoothService.");
				startService(intent);
				Log.d(TAG, "start BluetoothService ok!");
			}
		}).execute();		
	}

	/**
	 * The "already logged in" confirmation dialog; the countdown closes it when time runs out.
	 */
	private CustomDialog alreadylogindia ;
	
	/**
	 * Binds the ten digit buttons and the clear button to clicknum, and the login button to either
	 * the exit check or a manual login. It ends by disabling login while nothing has been typed.
	 */
	private void init() {
		ll_conn_error_login=(LinearLayout)findViewById(R.id.ll_conn_error_login);
		ll_login_error=(LinearLayout)findViewById(R.id.ll_login_error);
		accountid_tv = (TextView)findViewById(R.id.accountid);
		
		
		login_error = (TextView)findViewById(R.id.login_error);
		
		num1 = (Button) findViewById(R.id.num1);
		num1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clicknum("1");
			}
		});

		num2 = (Button) findViewById(R.id.num2);
		num2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clicknum("2");
			}
		});

		num3 = (Button) findViewById(R.id.num3);
		num3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clicknum("3");
			}
		});

		num4 = (Button) findViewById(R.id.num4);
		num4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clicknum("4");
			}
		});

		num5 = (Button) findViewById(R.id.num5);
		num5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clicknum("5");
			}
		});

		num6 = (Button) findViewById(R.id.num6);
		num6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clicknum("6");
			}
		});

		num7 = (Button) findViewById(R.id.num7);
		num7.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clicknum("7");
			}
		});

		num8 = (Button) findViewById(R.id.num8);
		num8.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clicknum("8");
			}
		});

		num9 = (Button) findViewById(R.id.num9);
		num9.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clicknum("9");
			}
		});

		num0 = (Button) findViewById(R.id.num0);
		num0.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clicknum("0");
			}
		});

		clear = (Button) findViewById(R.id.clear);
		clear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clicknum("");
			}
		});

		login = (Button) findViewById(R.id.login);
		login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Any old error is hidden before the new attempt.
				showhideLoginerror("");
				// Exactly ten digits, such as "0123456789", go to the exit check; any other
				// length, such as nine digits, is sent as a manual login.
				System.out.println(accountid.length());
				// 输入10位时作为退出密码校验
				if(accountid.length()==10)
				{
					System.out.println("exit");
					exit();
				}
				else
				{
					login(false);
				}
			}
		});
		setloginbt();
	}

	/**
	 * Fetches the exit password from getDriverPSW with no parameters and compares it with the
	 * typed digits. A match opens ExitActivity with CLEAR_TOP and the logout extra; a failed
	 * request sets pwd to "", which can never match because of the emptiness check.
	 */
	protected void exit() {
		new LongOperation(this, new LongOperation.Excution() {
			RequestResult<Pwd> response=null;
			@Override
			public void longExcute() {
				Map<String, String> map = new HashMap<String, String>();
				response = HttpClientUtil.performWEBSERVICEOneRow("getDriverPSW", map, Pwd.class, LoginActivity.this);	
				if(response.isSuccess())
				{
					pwd=response.getResult().getPwd();
				}
				else
				{
					pwd="";
				}
			}
			@Override
			public void uiUpdate() {
				if (!TextUtils.isEmpty(pwd) && pwd.equals(accountid)) {
					Intent intent = new Intent();
					intent.setClass(LoginActivity.this, ExitActivity.class);						
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);						
					intent.putExtra("logout", true);
					startActivity(intent);
				}
				else
				{
					DialogUtil.showLongToast(LoginActivity.this, "Password is invalid!");
				}
			}
		}).execute();
	}
	
	/**
	 * Exit password from the last getDriverPSW call.
	 */
	private String pwd="";
	
	private boolean logout = false;
	/**
	 * Device id sent with every login; set in onCreate, or by login() from the MAC address if it
	 * is still null.
	 */
	String hostname;
	
	private String flagtype="B";
	
	/**
	 * First step of a login. Success from check_isaccount_login shows the confirmation dialog; any
	 * other result goes straight to dologin.
	 */
	protected void login(final boolean isauto) {
		// Remembered so the countdown can finish the same kind of login when it times out.
		myisauto = isauto;
		if (hostname == null) {
			hostname = SystemUtil.getMacAddress(LoginActivity.this);
		}

		new LongOperation(this, new LongOperation.Excution() {
			RequestResult<User> response=null;
			
			@Override
			public void longExcute() {
				Log.d(TAG, "isauto="+isauto);
				RequestResult<DefaultDriver> response0 = null;
				// An automatic login with no default account asks the server again for this
				// device's default driver before checking.
				if(isauto&&TextUtils.isEmpty(defaultaccountid))
				{
					Map<String,String> map = new HashMap<String, String>();
					map.put("deviceid", hostname);
					response0 = HttpClientUtil.performWEBSERVICEOneRow("get_default_driver_by_deviceid", map, DefaultDriver.class, LoginActivity.this);	
					if (response0.isSuccess()) {
						defaultaccountid = response0.getResult().getAccountID();
					} 
				}
				
				Map<String, String> map = new HashMap<String, String>();
				// Automatic logins check the default account, manual ones check the typed digits.
				map.put("accountid", isauto?defaultaccountid:accountid);
				map.put("deviceid", hostname);
				response = HttpClientUtil.performWEBSERVICEOneRowResponseSwithDataAndErrorname("check_isaccount_login",
						map, User.class, LoginActivity.this, "login_error");
			}
			
			@Override
			public void uiUpdate() {
				if (response.isSuccess()) {//prompt
					View customdialogview = LayoutInflater.from(LoginActivity.this).inflate(R.layout.alreadylogin, null);
					showaccounttime = (TextView) customdialogview.findViewById(R.id.showaccounttime);
					
					myShowAlreadyLoginRunnable = new MyShowAlreadyLoginRunnable();		
					
					alreadylogindia = new CustomDialog(LoginActivity.this, customdialogview,
							new CustomDialog.DialogOperation() {
								public void yes() {
									System.out.println("Click Yes!");
									// Each button stops the countdown so it cannot also call
									// dologin; only Yes goes on to log in.
									myShowAlreadyLoginRunnable.setStopThread(true);
									dologin(isauto);			
									isshowDialog = false;
								}
								public void no() {
									System.out.println("Click No!");
									myShowAlreadyLoginRunnable.setStopThread(true);
									isshowDialog = false;
								}
							});
					// While this is true, the auto-login timer posts no further login attempts.
					isshowDialog = true;
					alreadylogindia.setFstBtnId(R.string.yesbutton).setSndBtnId(R.string.cancelbutton)
							.setTitleId(R.string.app_name).setAutoClose(true)
							.show();
				} else {
					dologin(isauto);
				}
			}
		}).execute();
	}
	
	/**
	 * Sends UserloginChk_new with the position, account, device id, a taxi flag status of "1" and
	 * the last order id from Preferences. When the account or device id is empty no request is
	 * made, response stays null and uiUpdate does nothing.
	 */
	protected void dologin(final boolean isauto) {
		Preferences.setHasPasscode(this, false);
		new LongOperation(this, new LongOperation.Excution() {
			RequestResult<User> response=null;
			@Override
			public void longExcute() {
				Log.d(TAG, "isauto="+isauto);
				String tmpaccount_id = "";
				if(isauto)
				{
					tmpaccount_id = defaultaccountid;
				}
				else
				{
					tmpaccount_id = accountid;
				}
				if (!tmpaccount_id.equals("") && !TextUtils.isEmpty(hostname)) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("latitude", String.valueOf(cur_lat));
					map.put("longitude", String.valueOf(cur_long));
					map.put("account_id", tmpaccount_id);
					map.put("hostname", hostname);
					map.put("taxi_flag_status", "1");
					map.put("last_order_id",Preferences.getLast_order_id(LoginActivity.this));
					
					response = HttpClientUtil.performWEBSERVICEOneRowResponseSwithDataAndErrorname("UserloginChk_new",
							map, User.class, LoginActivity.this, "login_error");
				}
			}
			@Override
			public void uiUpdate() {
				if(response!=null)
				{
					afterlogin(response,isauto);
				}
			}
		}).execute();
	}
	
	private void startAppService() {
		System.out.println("start XMPPService");
		Intent intent = new Intent();
		intent.setClass(LoginActivity.this, XMPPService.class);
		Log.d(TAG, "prepare to start XMPPService.");
		startService(intent);
		Log.d(TAG, "start chatservice ok!");
	}
	
	/**
	 * Synchronized, and does nothing once the timer has been stopped, so a result that arrives
	 * after a successful login is dropped.
	 */
	private synchronized void afterlogin(RequestResult<User> response,boolean isauto) {
		if (mr == null || !mr.isStopThread()) {
			if (response.isSuccess()) {
				Preferences.setUser(this, response.getResult());
				// Stopping the timer here keeps it from posting more auto logins after this one
				// succeeds.
				if(mr!=null)
				{
					mr.setStopThread(true);
				}

				startAppService();
				Intent intent=new Intent(this , MainActivity.class);
				// The US version opens MainUSActivity instead of MainActivity; both receive
				// whether this was an automatic login.
				if(Parameters.current_version==Parameters.version_us)
				{
					intent=new Intent(this , MainUSActivity.class);
				}
				Bundle bundle = new Bundle();
				bundle.putBoolean("isautologin", isauto);
				intent.putExtras(bundle);
				startActivity(intent);				
			} else {
				showhideLoginerror(response.getResponse());
			}
		}
	}
	/**
	 * An empty message hides the error row. Four known server messages are replaced by localized
	 * strings; any other text is shown as it came.
	 */
	protected void showhideLoginerror(String response) {
		if (response.equals("")) {
			login_error.setText("");
			ll_login_error.setVisibility(View.GONE);
		} else {
			if (response.equals("Your taxi does not exist in our database!!")) {
				response = getString(R.string.driver_error_taxi_not_exist);
			} else if (response.equals("Your are already logged in!!")) {
				response = getString(R.string.driver_error_already_login);
			} else if (response.equals("Incorrect AccountID/Passcode, Please correct!!")) {
				response = getString(R.string.driver_error_incorrect_credentials_new);
			} else if (response.equals("Sorry we can not get your device ID, please try again later.")) {
				response = getString(R.string.driver_error_not_getting_device);
			} 
			login_error.setText(response);
			ll_login_error.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * An empty argument means clear: the digits are reset and the placeholder string comes back.
	 * The first digit replaces the placeholder, and later digits append. For example, pressing 1
	 * then 2 gives accountid "12" and the text "12".
	 */
	private void clicknum(String num) {
		if (num.equals("")) {
			accountid = "";
			accountid_tv.setText(R.string.driver_driver_login_accountID);
		} else {
			if(accountid.equals("")){
				accountid_tv.setText(num);
			}else{
				accountid_tv.setText(accountid_tv.getText()+num);
			}
			
			accountid = accountid + num;
		}
		setloginbt();
	}

	/**
	 * Login is enabled only while at least one digit has been typed.
	 */
	private void setloginbt() {
		if (accountid.equals("")) {
			login.setEnabled(false);
		} else {
			login.setEnabled(true);
		}
	}

	private MyRunnable mr = null;
	private boolean isshowDialog = false;
	
	
	/**
	 * Left empty so the back key cannot leave the login screen.
	 */
	@Override
	public void onBackPressed(){//屏蔽后退键
		
	}

	
	/**
	 * Auto-login timer thread that posts a login message every 60 s until it is stopped. The
	 * Handler sends the message to the thread that built this object, so login(true) runs there
	 * and not on the worker thread.
	 */
	private class MyRunnable implements Runnable {
		private boolean stopThread = false;
		private int SLEEPTIME=60000;
		private Handler myHandler = null;
		private final int login = 0x1234;

		public MyRunnable() {
			myHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case login:
						if (!stopThread) {
							dologin();
						}
						break;

					default:
						break;
					}

				}

			};
			// The worker starts as soon as the object is built; only the stopThread flag ends its
			// loop.
			new Thread(this).start();
		}

		private void dologin() {
			login(true);

		}

		@Override
		public void run() {
			try {				
				while (true) {
					System.out.println(stopThread);
					// Without autologinwithoutdelay the first attempt waits 60 s; with it the
					// attempt comes first and the wait follows.
					if(!autologinwithoutdelay)
					{
						Thread.sleep(SLEEPTIME);
					}
					// No attempt is posted while the confirmation dialog is open or after the
					// timer is stopped.
					if (!Thread.interrupted() && !stopThread&&!isshowDialog) {						
						Message msg = new Message();
						msg.what = login;
						myHandler.sendMessage(msg);						
					}
					if(autologinwithoutdelay)
					{
						Thread.sleep(SLEEPTIME);
					}
					if(Thread.interrupted())
					{
						break;
					}
					// stopThread is checked only once per pass, so a stop can take up to one 60 s
					// sleep to end the thread.
					if(stopThread)
					{
						break;
					}
					
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public boolean isStopThread() {
			return stopThread;
		}

		public void setStopThread(boolean stopThread) {
			this.stopThread = stopThread;
		}
	}

	
	private MyShowAlreadyLoginRunnable myShowAlreadyLoginRunnable ;
	
	/**
	 * Countdown for the confirmation dialog. Each second it posts the remaining time to
	 * showaccounttime, and at zero it closes the dialog and logs in.
	 */
	private class MyShowAlreadyLoginRunnable implements Runnable {
		private boolean stopThread = false;
		/**
		 * Decremented before the first display, so the dialog shows 20 first and reaches 0 after
		 * about 20 one-second sleeps.
		 */
		private int time=21;
		private int SLEEPTIME=1000;
		private Handler myHandler = null;
		private final int showtime = 0x1234;
		private final int sendmessage=0x1235;
		private final int mrhideRecordLayout=0x1236;
		
		public MyShowAlreadyLoginRunnable() {
			myHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case showtime:
						showtime();
						break;
					case sendmessage:
						sendmessage();
						break;
					default:
						break;
					}

				}

			};
			new Thread(this).start();
		}

		private void showtime() {
			showaccounttime.setText(time+"");
		}
		/**
		 * On timeout the login goes ahead as if Yes were pressed, using the kind of login stored
		 * in myisauto.
		 */
		private void sendmessage() {
			alreadylogindia.closeDialog();
			dologin(myisauto);
			isshowDialog = false;
		}
		@Override
		public void run() {
			try {
				while (true) {
					time=time-1;
					Message msg = new Message();
					msg.what = showtime;
					myHandler.sendMessage(msg);
					
					// At zero the login message is posted and stopThread is set, so the loop ends
					// after one more sleep.
					if(time==0)
					{
						msg = new Message();
						msg.what = sendmessage;
						myHandler.sendMessage(msg);
						
						stopThread=true;
					}
					Thread.sleep(SLEEPTIME);
					if(Thread.interrupted())
					{
						break;
					}
					if(stopThread)
					{
						break;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public boolean isStopThread() {
			return stopThread;
		}

		public void setStopThread(boolean stopThread) {
			this.stopThread = stopThread;
		}
	}
	/**
	 * Kind of the last login() call; the countdown reads it when time runs out.
	 */
	private boolean myisauto=true;
	
	
}
