/*
 * Runs the driver sign-in screen. It identifies the phone by its WiFi MAC address, logs in through
 * the UserloginChk_US web service and then opens the main screen. onCreate loads the server's
 * flag-device list and the launch extras off the UI thread, then builds the keypad UI and starts a
 * timed auto-login loop; a successful auto-login shows the map and the login button. A manual
 * login may first need a flag controller, found over WiFi (a TaxiBoxx network) or Bluetooth (saved
 * address, discovery or a typed taxi number), and one shared broadcast receiver finishes those
 * asynchronous searches. accountid, hostname, need_flag_controler and flag_controler_mac_address
 * are shared state read by every login path, and a config check may open the bank-information or
 * agreement dialog once the map is shown.
 */
package com.sollanix.phonetaxi;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.sollanix.core.lazy.LongOperation;
import com.sollanix.core.lazy.LongOperation.Excution;
import com.sollanix.core.util.BluetoothUtil;
import com.sollanix.core.util.CommonUtil;
import com.sollanix.core.util.GPSUtil;
import com.sollanix.core.util.NetworkUtil;
import com.sollanix.core.util.SystemUtil;
import com.sollanix.phonetaxi.bean.CommomBean;
import com.sollanix.phonetaxi.bean.Flag_TaxiNumber;
import com.sollanix.phonetaxi.bean.User;
import com.sollanix.phonetaxi.communication.Parameters;
import com.sollanix.phonetaxi.communication.RequestResult;
import com.sollanix.phonetaxi.helper.WifiUSHelper;
import com.sollanix.phonetaxi.preferences.Preferences;
import com.sollanix.phonetaxi.service.AutoUpdateApkService;
import com.sollanix.phonetaxi.service.BluetoothService;
import com.sollanix.phonetaxi.service.FFZService;
import com.sollanix.phonetaxi.service.NetworkService;
import com.sollanix.phonetaxi.service.RebootService;
import com.sollanix.phonetaxi.service.XMPPService;
import com.sollanix.phonetaxi.util.DialogUtil;
import com.sollanix.phonetaxi.util.HttpClientUtil;
import com.sollanix.phonetaxi.wrapper.CustomDialog;
import com.sollanix.phonetaxi.wrapper.CustomDialog.CloseOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Views exist only after onCreate's background step calls setContentView, so init, setupMap and
 * every click handler depend on that step having run.
 */
public class LoginUSActivity extends ForceCloseExceptionHandalingActivity {
	protected static final String TAG = "LoginUSActivity";
	private static final String KEYGUARD_SERVICE = null;

	private TextView accountid_tv;
	private TextView login_error;
	private LinearLayout ll_conn_error_login;
	private LinearLayout ll_login_error;
	private LinearLayout ll_map;
	private LinearLayout ll_map_baidu;
	private Button num1;
	private Button num2;
	private Button num3;
	private Button num4;
	private Button num5;
	private Button num6;
	private Button num7;
	private Button num8;
	private Button num9;
	private Button num0;
	private Button clear;
	private Button exit;
	private Button login;

	/**
	 * Account id sent on manual logins. It is set to the WiFi MAC when one is read, keypad digits
	 * are appended to it, and the clear key resets it to empty; an empty value disables the login
	 * button.
	 */
	private String accountid = "";
	/**
	 * Account id for automatic logins. It only ever takes the WiFi MAC, and if none was read it
	 * stays empty, so dologin sends no request.
	 */
	private String defaultaccountid = "";
	/**
	 * Read from the launch extras. With no extras bundle it stays true; a bundle without the key
	 * reads false, because getBoolean defaults to false. When true, the first auto-login is
	 * immediate and the update and network services start; when false, init shows the map at once.
	 */
	private boolean autologinwithoutdelay = true;
	/**
	 * Read from the launch extras; when true it also creates the auto-login loop and shows the
	 * force-logout toast.
	 */
	private boolean isforcelogout = false;

	/**
	 * Auto-login loop, null when neither launch flag was set. afterlogin also reads its stop flag
	 * to drop auto-login replies that arrive late.
	 */
	private MyRunnable mr = null;
	/**
	 * While true, MyRunnable skips posting its login message; MyShowAlreadyLoginRunnable clears it
	 * after its countdown.
	 */
	private boolean isshowDialog = false;
	private GoogleMap mMap;

	/**
	 * Mode of the most recent login call, replayed by the already-logged-in countdown.
	 */
	private boolean myisauto = true;
	private CustomDialog alreadylogindia;
	private TextView showaccounttime;

	private MyShowAlreadyLoginRunnable myShowAlreadyLoginRunnable;
	private Marker mypositon;
	private String pwd = "";
	private boolean logout = false;
	private CustomDialog loginfailDia;
	private MyUpdateGPRunnable myUpdateGPRunnable;
	private Thread updateGPSThread;
	private MyReceiver myReceive;
	private CustomDialog cdlg;
	/**
	 * Bank account types from get_driver_account_type; spinner positions in the bank dialog index
	 * this list directly.
	 */
	private List<CommomBean> accounttypelist = new ArrayList<>();
	/**
	 * Values from get_config_info. They start at 1, 1 and 1, so if that request fails, neither
	 * bank dialog opens.
	 */
	private int hasbankinfo = 1;
	private int last_document_version = 1;
	private int read_document_version = 1;
	/**
	 * WiFi MAC sent as hostname on login. dologin replaces it with flag_controler_mac_address when
	 * need_flag_controler is true, and the replaced value stays for later attempts and for error
	 * text.
	 */
	String hostname;
	/**
	 * Id of the chosen account type, preset to the first entry and sent with the bank form.
	 */
	private int typeid;
	private WifiUSHelper wifiUSHelper;
	private BaiduMap mBaiduMap = null;
	private MapView mMapView = null;
	private String flag_controler_mac_address = null;
	/**
	 * Set when an auto-login reply names a flag controller, or when the login button takes the
	 * flag path. Once true, logins send the controller's MAC as hostname.
	 */
	private boolean need_flag_controler = false;
	/**
	 * Flag devices found by the current Bluetooth discovery; discoverFlag resets it at each call.
	 */
	private List<Flag_TaxiNumber> localdevicelist = new ArrayList<>();
	/**
	 * Taxi-number-to-device mappings from get_flag_taxinumber; the list stays empty if that call
	 * fails.
	 */
	private List<Flag_TaxiNumber> serverdevicelist = new ArrayList<>();
	/**
	 * Position sent with each login, converted by GPSUtil.transform from the stored coordinates;
	 * it is computed in onCreate and again when the map is set up.
	 */
	double cur_lat;
	double cur_long;
	private int warningMsgID = R.string.loading;
	/**
	 * One progress dialog shared by the WiFi-connect, Bluetooth-wait and discovery steps. Each new
	 * step replaces it, the receiver dismisses it, and exceptions from a null dialog are
	 * swallowed.
	 */
	private ProgressDialog dialog;
	
	/**
	 * Holds the probe socket only during the connect attempt; the finally block clears the
	 * reference.
	 */
	BluetoothSocket btSocket = null;
	/**
	 * Set while the adapter is off, so that the next STATE_CHANGED broadcast runs
	 * find_flag_controler_mac_address again, once.
	 */
	private boolean waiting_bt_open = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Brightness is first set to a fixed half level and then overridden by the saved
		// preference.
		SystemUtil.changeBrightDim(this, 0.5f);
		SystemUtil.changeBrightDim(this, Preferences.getBrightness(this));
		 Log.e(TAG, "Regist receiver!");
		// Registered before any UI exists, so Bluetooth and connectivity broadcasts are caught for
		// the whole screen lifetime; release unregisters it.
		registerReceiver();
	
		// Network and preference reads run in longExcute; uiUpdate then builds the UI, so no view
		// is touched before that.
		new LongOperation(this, new Excution() {
			RequestResult<List<Flag_TaxiNumber>> response = null;
			@Override
			public void longExcute() {
				try {
					// Null when no MAC is available; login tries the read again later.
					hostname = SystemUtil.getWiFiMacAddress(LoginUSActivity.this);
					System.out.println("hostname=" + hostname);
					if (hostname != null)
						Preferences.setMac(LoginUSActivity.this, hostname);


					// Stored coordinates are converted here before being sent as latitude and
					// longitude with the login.
					LatLng googleLatlng = GPSUtil.transform(Preferences.getCurLatitude(LoginUSActivity.this),
									Preferences.getCurLongitude(LoginUSActivity.this));
					cur_lat = googleLatlng.latitude;
					cur_long = googleLatlng.longitude;
				
					Map<String, String> map = new HashMap<String, String>();
					map.put("compid", "" + Preferences.getRegistCompid(LoginUSActivity.this));
					// Each entry pairs a taxi number with a flag device id and a device type. The
					// list is used to match typed taxi numbers and discovered Bluetooth devices.
					response = HttpClientUtil.performWEBSERVICEMulti(
									"get_flag_taxinumber", map,
									Flag_TaxiNumber.class,
									LoginUSActivity.this);
					if (response.isSuccess()) {
						// Only a successful reply replaces the list; otherwise it stays empty.
						serverdevicelist = response.getResult();
					}

					Bundle bundle = getIntent().getExtras();
					if (bundle != null) {
						autologinwithoutdelay = bundle.getBoolean("autologinwithoutdelay");
						isforcelogout = bundle.getBoolean("isforcelogout");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void uiUpdate() {
				try {
					// Both ids start as the MAC, so digits typed later are appended after it.
					if (hostname != null) {
						defaultaccountid = hostname;
						accountid = hostname;
					}
					System.out.println("defaultaccountid=" + defaultaccountid);

					 getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					// The layout is inflated only here, after the background step; init must come
					// after it.
					setContentView(R.layout.activity_login_phone_us);
					
					
					init();
					// Either flag starts the loop. Both branches build the same MyRunnable, which
					// starts its own thread in its constructor; only a forced logout adds the
					// toast.
					if (isforcelogout || autologinwithoutdelay) {
						if (!isforcelogout) {
							mr = new MyRunnable();
						} else {
							mr = new MyRunnable();
							DialogUtil.showLongToast(LoginUSActivity.this, R.string.forcelogout);
						}
					}

					// The update and network services start only when auto-login runs without
					// delay.
					if (autologinwithoutdelay) {
						startAutoUpdateService();
						startNetworkService();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			/*********************************************************
			 * 启动重启程序服务
			 ********************************************************/
			private void startRebootService()
			{   System.out.println("start RebootService");
				Intent intent = new Intent();
				intent.setClass(LoginUSActivity.this, RebootService.class);

				Log.d(TAG, "prepare to start RebootService.");
				startService(intent);
				Log.d(TAG, "start RebootService ok!");
			}
			
			// Starts AutoUpdateApkService with an explicit intent; a repeated call delivers
			// another start to the same service.
			private void startAutoUpdateService()
			{
				
				Intent intent = new Intent();
				intent.setClass(LoginUSActivity.this, AutoUpdateApkService.class);

				Log.d(TAG, "prepare to start AutoUpdateApkService.");
				startService(intent);

				Log.d(TAG, "start AutoUpdateApkService ok!");
			}
			
			/*********************************************************
			 * 启动网络监测服务
			 ********************************************************/
			private void startNetworkService() {
				 System.out.println("start NetworkService");
				Intent intent = new Intent();
				intent.setClass(LoginUSActivity.this, NetworkService.class);

				Log.d(TAG, "prepare to start NetworkService.");
				startService(intent);
				Log.d(TAG, "start NetworkService ok!");
			}
			
		}).execute();

	}
	
	public void onResume() {
		super.onResume();
	}
	
	/*********************************************************
	 * 启动蓝牙
	 ********************************************************/
	private void startBluetoothService() {
		 System.out.println("start BluetoothService");
		Intent intent = new Intent();
		intent.setClass(this, BluetoothService.class);

		Log.d(TAG, "prepare to start BluetoothService.");
		startService(intent);
		Log.d(TAG, "start BluetoothService ok!");
	}
	/*********************************************************
	 * 启动ffzservice
	 ********************************************************/
	private void startFFZService() {
		Intent i = new Intent();
		i.setClass(this, FFZService.class);

		Log.d(TAG, "prepare to start ffzservice.");
		startService(i);
		Log.d(TAG, "start ffzservice ok!");
	}

	/**
	 * Shows the map stage, either after an auto-login or straight from init. It starts a GPS scan
	 * and waits for a fix in the background, then shows the login and exit buttons and draws the
	 * position on a Baidu or Google map, depending on the saved map type. Finally it checks bank
	 * info for a known user and starts FFZService.
	 */
	private void setupMap() {
		GPSUtil.startScan(this);
		// The fix is waited for off the UI thread; the map is drawn once it is in (or after a minute).
		new LongOperation(this, new Excution() {
			@Override
			public void longExcute() {
				GPSUtil.wait(500, 60000);
			}

			@Override
			public void uiUpdate() {
				// The activity may have finished during the wait, for example after a manual
				// login, so nothing is drawn. isDestroyed exists only from API 17, hence the
				// version check.
				if (isFinishing() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) return;
				login.setVisibility(View.VISIBLE);
				exit.setVisibility(View.VISIBLE);
				// Recomputed because the stored position may have changed during the wait.
				LatLng googleLatlng = GPSUtil.transform(Preferences.getCurLatitude(LoginUSActivity.this),
								Preferences.getCurLongitude(LoginUSActivity.this));
				cur_lat = googleLatlng.latitude;
				cur_long = googleLatlng.longitude;

				 Log.e(TAG, Preferences.getMap_type(LoginUSActivity.this));

				// Map type "B" selects Baidu and any other value selects Google; only the matching
				// container is made visible.
				if (Preferences.getMap_type(LoginUSActivity.this).equals("B")) {
					ll_map_baidu.setVisibility(View.VISIBLE);
			
					SupportMapFragment mMapView = (SupportMapFragment) getSupportFragmentManager()
							.findFragmentById(R.id.map_baidu);
					mBaiduMap = mMapView.getBaiduMap();
					mBaiduMap.clear();
					// Baidu gets the raw stored GPS position converted by GetBaiduLatLngByGPS, not
					// the transformed cur_lat and cur_long.
					LatLng gpslatlng = new LatLng(Preferences.getCurLatitude(LoginUSActivity.this),
							Preferences.getCurLongitude(LoginUSActivity.this));
					com.baidu.mapapi.model.LatLng gp = GPSUtil.GetBaiduLatLngByGPS(
							gpslatlng.latitude, gpslatlng.longitude);
					mBaiduMap.addOverlay(new MarkerOptions()
							.position(gp)
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.driver_icon_small)));
					// Zoom 17 here, against 15 on the Google map.
					mBaiduMap.setMapStatus(MapStatusUpdateFactory
							.newLatLngZoom(gp, 17));
				} else {
					ll_map.setVisibility(View.VISIBLE);
					mMap = ((com.google.android.gms.maps.SupportMapFragment) getSupportFragmentManager()
									.findFragmentById(R.id.map)).getMap();
					LatLng gp = new LatLng(cur_lat, cur_long);
					System.out.println("_________" + gp);
					// The camera is centred on the transformed position at zoom 15; setDriverToMap
					// then clears the map and drops the car marker there.
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(gp, 15));
					System.out.println("_________" + mMap.getCameraPosition().zoom);
					setDriverToMap(gp);
					// GPS scanning is stopped on this branch only.
					GPSUtil.stopScan(LoginUSActivity.this);

					// A second marker is added at the untransformed stored position, and mypositon
					// keeps this one.
					mypositon = mMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions()
							.position(new LatLng(Preferences.getCurLatitude(LoginUSActivity.this),
									Preferences.getCurLongitude(LoginUSActivity.this))));
					mypositon.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory
							.fromResource(R.drawable.driver_icon_small));
					// Its constructor starts the 7-second refresh thread, which keeps redrawing
					// the driver through setGPS.
					myUpdateGPRunnable = new MyUpdateGPRunnable();
				}

				// An empty stored user id skips the bank and agreement check.
				if (!Preferences.getUserId(LoginUSActivity.this).equals("")) {
					checkbankinfor();
				}
		                                                                              
				 startFFZService();
			}
		}).execute();
	}

	/**
	 * Asks get_config_info whether this user has bank details and which agreement version was
	 * read. It loads the account types only when a dialog will be needed, then opens the full bank
	 * form or the agreement-only form. Example: has_bank_info 1, last version 3 and read version 2
	 * give showBank_InfoDlg(true); has_bank_info 0 gives the full form whatever the versions.
	 */
	private void checkbankinfor() {
		new LongOperation(this, new Excution() {
			@Override
			public void longExcute() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("uid", Preferences.getUserId(LoginUSActivity.this));
				RequestResult<CommomBean> response = HttpClientUtil
								.performWEBSERVICEOneRow("get_config_info", map,
										CommomBean.class, LoginUSActivity.this);
				if (response.isSuccess()) {
					hasbankinfo = response.getResult().getHas_bank_info();
					last_document_version = response.getResult()
									.getLast_document_version();
					read_document_version = response.getResult()
									.getRead_document_version();
					 Log.e(TAG, "hasbankinfo=" + hasbankinfo);
					 Log.e(TAG, "last_document_version=" + last_document_version);
					 Log.e(TAG, "read_document_version=" + read_document_version);

					// Types are fetched only for the two cases that open a dialog; otherwise
					// accounttypelist keeps its earlier contents.
					if (hasbankinfo == 0
									|| (hasbankinfo == 1 && last_document_version != read_document_version)) {
						Map<String, Object> map1 = new HashMap<String, Object>();
						map1.put("locale", Locale.getDefault());
						RequestResult<List<CommomBean>> typeresponse = HttpClientUtil
										.performWEBSERVICEOneRow(
														"get_driver_account_type",
														map1,
														CommomBean.class,
														LoginUSActivity.this);
						if (typeresponse.isSuccess())
							accounttypelist = typeresponse.getResult();
					}
				}
			}

			@Override
			public void uiUpdate() {
				// A failed config call leaves both tests false, so no dialog opens.
				if (hasbankinfo == 0) {
					showBank_InfoDlg(false);
				} else if (last_document_version != read_document_version) {
					 Log.e(TAG, "Do sign agreement!");
					showBank_InfoDlg(true);
				}
			}
		}).setShowDialog(false).execute();
	}

	/**
	 * Only the key "typename" yields entries; any other key returns an empty list. The order
	 * follows accounttypelist, so spinner positions map back to it.
	 */
	private List<String> getStringList_Type(String key) {
		List<String> list = new ArrayList<String>();

		for (CommomBean bean : accounttypelist) {
			if (key.equals("typename")) {
				list.add(bean.getTypename());
			}
		}

		return list;
	}
	
	/**
	 * Kept as fields so the yes callback can read the checkbox and close the dialog.
	 */
	private CustomDialog bank_InfoDia;
	private TextView checkfont;
	private CheckBox checkgoon;
	/**
	 * Builds the bank dialog. With justshowagreement true, the ll_no_need_show block is hidden,
	 * the title becomes the agreement title, the field checks are skipped and the save calls
	 * update instead of insert. Any exception in here, such as an empty type list or a bad span
	 * offset, is printed and the dialog is not built.
	 */
	private void showBank_InfoDlg(final boolean justshowagreement) {
		LayoutInflater inflater = LayoutInflater.from(LoginUSActivity.this);
		try {
			View view = inflater.inflate(R.layout.set_bank_info, null);
			LinearLayout ll_no_need_show = (LinearLayout) view.findViewById(R.id.ll_no_need_show);
			int titleid = R.string.bank_info;
			if (justshowagreement) {
				ll_no_need_show.setVisibility(View.GONE);
				titleid = R.string.sign_agreement;
			} 

			final EditText bank_name = (EditText) view.findViewById(R.id.bank_name);
			final EditText bank_address = (EditText) view.findViewById(R.id.bank_address);
			final EditText bank_account_number = (EditText) view.findViewById(R.id.bank_account_number);
			final EditText bank_routing_number = (EditText) view.findViewById(R.id.bank_routing_number);
			final EditText email_address = (EditText) view.findViewById(R.id.email_address);
			final List<String> typelist = getStringList_Type("typename");
			checkfont = (TextView) view.findViewById(R.id.checkfont);

			checkgoon = (CheckBox) view.findViewById(R.id.checkgoon);
			SpannableString terms = null;

			// The company id picks the agreement text and its links; the language code picks the
			// localized link targets.
			String language = CommonUtil.getLanguage();
			if (Preferences.getRegistCompid(this) == Parameters.compid_macao) {
				String weburl = "http://www.taxifleet.example/fanti/agreement_driver_macau.html";
				if (language.equals("zh_CN"))
					weburl = "http://www.taxifleet.example/fanti/agreement_driver_macau.html";
				else if (language.equals("zh_TW") || language.equals("zh_HK"))
					weburl = "http://www.taxifleet.example/fanti/agreement_driver_macau.html";
				else
					weburl = "http://www.taxifleet.example/fanti/agreement_driver_macau.html";

				 // Each span's start and end come from numeric string resources, so each
				 // translation of the text carries its own link offsets. A value that is not a
				 // number, or that lies outside the text, throws.
				 terms = new SpannableString(
								getString(R.string.checkgoon_bank_macao));
				terms.setSpan(
								new URLSpan(weburl),
								Integer.parseInt(getString(R.string.checkgoon_ag_s)),
								Integer.parseInt(getString(R.string.checkgoon_ag_e)),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else if (Preferences.getRegistCompid(this) == Parameters.compid_hk) {
				// This branch catches its own span errors, so the text is still set, possibly
				// without links.
				try{
				String weburl = "http://www.taxifleet.example/fanti/agreement_driver_hk_sign.html";
				if (language.equals("zh_CN"))
					weburl = "http://www.taxifleet.example/fanti/agreement_driver_hk_sign.html";
				else if (language.equals("zh_TW") || language.equals("zh_HK"))
					weburl = "http://www.taxifleet.example/fanti/agreement_driver_hk_sign.html";
				else
					weburl = "http://www.taxifleet.example/fanti/agreement_driver_hk_sign.html";

				terms = new SpannableString(
								getString(R.string.checkgoon_bank_hk));
				terms.setSpan(
								new URLSpan(weburl),
								Integer.parseInt(getString(R.string.checkgoon_ag_s)),
								Integer.parseInt(getString(R.string.checkgoon_ag_e)),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				String price_weburl = "http://www.taxifleet.example/hk_fare.pdf";
				if (language.equals("zh_CN"))
					price_weburl = "http://www.taxifleet.example/hk_fare.pdf";
				else if (language.equals("zh_TW") || language.equals("zh_HK"))
					price_weburl = "http://www.taxifleet.example/hk_fare.pdf";
				else
					price_weburl = "http://www.taxifleet.example/hk_fare.pdf";

				// A second link, to a fare document, is laid over the same text.
				terms.setSpan(
								new URLSpan(price_weburl),
								Integer.parseInt(getString(R.string.checkgoon_p_s)),
								Integer.parseInt(getString(R.string.checkgoon_p_e)),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}catch(Exception e){
				e.printStackTrace();
				}
			} else {
				String weburl = "http://www.taxifleet.example/agreement.html";
				if (language.equals("zh_CN"))
					weburl = "http://www.taxifleet.example/cn/agreement.html";
				else if (language.equals("zh_TW") || language.equals("zh_HK"))
					weburl = "http://www.taxifleet.example/fanti/agreement.html";

				// This text carries four links (agreement, driver addendum, city addendum and
				// waiver), each with its own pair of offsets.
				String driveraddendumurl = "http://www.taxifleet.example/driverappendix.html";
				if (language.equals("zh_CN"))
					driveraddendumurl = "http://www.taxifleet.example/cn/driverappendix.html ";
				else if (language.equals("zh_TW") || language.equals("zh_HK"))
					driveraddendumurl = "http://www.taxifleet.example/fanti/driverappendix.html";

				String cityaddendum = "http://www.taxifleet.example/cityaddendum.html";
				if (language.equals("zh_CN"))
					cityaddendum = "http://www.taxifleet.example/cn/cityaddendum.html";
				else if (language.equals("zh_TW") || language.equals("zh_HK"))
					cityaddendum = "http://www.taxifleet.example/fanti/cityaddendum.html";

				String waiverclinforlawurl = "http://www.taxifleet.example/waiversundercalifornialaw.html";
				if (language.equals("zh_CN"))
					waiverclinforlawurl = "http://www.taxifleet.example/cn/waiversundercalifornialaw.html";
				else if (language.equals("zh_TW") || language.equals("zh_HK"))
					waiverclinforlawurl = "http://www.taxifleet.example/fanti/waiversundercalifornialaw.html";

				terms = new SpannableString(
								getString(R.string.checkgoon_bank));
				terms.setSpan(
								new URLSpan(weburl),
								Integer.parseInt(getString(R.string.checkgoon_ag_s)),
								Integer.parseInt(getString(R.string.checkgoon_ag_e)),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				terms.setSpan(
								new URLSpan(driveraddendumurl),
								Integer.parseInt(getString(R.string.checkgoon_da_s)),
								Integer.parseInt(getString(R.string.checkgoon_da_e)),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				terms.setSpan(
								new URLSpan(cityaddendum),
								Integer.parseInt(getString(R.string.checkgoon_ca_s)),
								Integer.parseInt(getString(R.string.checkgoon_ca_e)),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				terms.setSpan(
								new URLSpan(waiverclinforlawurl),
								Integer.parseInt(getString(R.string.checkgoon_wc_s)),
								Integer.parseInt(getString(R.string.checkgoon_wc_e)),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			// LinkMovementMethod makes the URL spans respond to taps.
			try {
				checkfont.setText(terms);
				checkfont.setMovementMethod(LinkMovementMethod
								.getInstance());
			} catch (Exception e) {
				e.printStackTrace();
			}

			Spinner spinner_countrycode = (Spinner) view
							.findViewById(R.id.typeid);
			// 将可选内容与ArrayAdapter连接起来
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
							android.R.layout.simple_spinner_item, typelist);
			// 设置下拉列表的风格
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// 将adapter 添加到spinner中
			spinner_countrycode.setAdapter(adapter);

			// Preselects the first type, so typeid is valid even if the spinner is never touched.
			// An empty list throws here and the outer catch drops the dialog.
			typeid = accounttypelist.get(0).getId();
			spinner_countrycode
							.setOnItemSelectedListener(new OnItemSelectedListener() {
								public void onItemSelected(
												AdapterView<?> parentView,
												View selectedItemView,
												int position, long id) {
									// The position indexes accounttypelist because the adapter was
									// built from it in the same order.
									typeid = accounttypelist.get(position)
													.getId();
								}

								public void onNothingSelected(
												AdapterView<?> arg0) {
								}
							});

			bank_InfoDia = new CustomDialog(LoginUSActivity.this, view,
							new CustomDialog.DialogOperation() {
								// Checks run in order: the agreement box, then, for the full form
								// only, the four bank fields; the email is sent but not checked. A
								// failed check shows a warning and returns with the dialog still
								// open.
								public void yes() {
									if (!checkgoon.isChecked()) {
										DialogUtil.showWarningDialog(
														LoginUSActivity.this,
														R.string.do_agreement);
										return;
									} else {
										if (!justshowagreement) {
										if (TextUtils.isEmpty(bank_name.getText()
														.toString().trim())) {
											DialogUtil.showWarningDialog(
															LoginUSActivity.this,
															R.string.empty_alltaost);
											return;
										}
										if (TextUtils.isEmpty(bank_address
														.getText().toString()
														.trim())) {
											DialogUtil.showWarningDialog(
															LoginUSActivity.this,
															R.string.empty_alltaost);
											return;
										}
										if (TextUtils.isEmpty(bank_account_number
														.getText().toString()
														.trim())) {
											DialogUtil.showWarningDialog(
															LoginUSActivity.this,
															R.string.empty_alltaost);
											return;
										}
										if (TextUtils.isEmpty(bank_routing_number
														.getText().toString()
														.trim())) {
											DialogUtil.showWarningDialog(
															LoginUSActivity.this,
															R.string.empty_alltaost);
											return;
										}
										}
										
										// The save request starts in the background and the dialog
										// closes at once, without waiting for the reply.
										new LongOperation(LoginUSActivity.this,
														new Excution() {
															RequestResult<String> result;

															@Override
															public void longExcute() {
																Map<String, String> map = new HashMap<String, String>();
																map.put("uid",
																				Preferences.getUserId(LoginUSActivity.this));
																map.put("bank_name",
																				bank_name.getText()
																								.toString().trim());
																map.put("bank_address",
																				bank_address
																								.getText()
																								.toString()
																								.trim());
																map.put("bank_account_number",
																				bank_account_number
																								.getText()
																								.toString()
																								.trim());
																map.put("bank_routing_number",
																				bank_routing_number
																								.getText()
																								.toString()
																								.trim());
																map.put("email_address", email_address.getText()
																				.toString().trim());
																map.put("typeid",
																				typeid + "");
																// Sending last_document_version as the read version
																// marks the newest agreement as read.
																map.put("read_document_version",
																				last_document_version
																								+ "");
																// insert_driver_bank_info for the full form,
																// update_driver_bank_info for the agreement-only
																// form.
																if (!justshowagreement) {
																	result = HttpClientUtil
																					.performWEBSERVICEOneRow(
																									"insert_driver_bank_info",
																									map,
																									String.class,
																									LoginUSActivity.this);
																} else {
																	result = HttpClientUtil
																					.performWEBSERVICEOneRow(
																									"update_driver_bank_info",
																									map,
																									String.class,
																									LoginUSActivity.this);
																}
															}

															@Override
															public void uiUpdate() {
																// A success only changes the in-memory flag; a
																// failure shows nothing.
																if (result
																				.isSuccess()) 
																{
																	hasbankinfo = 1;
																}
															}
														}).execute();
										
										bank_InfoDia.closeDialog();
									}
								}

								public void no() {

								}
							});
			// Auto-close is turned off, and closeDialog is called only after validation passes.
			bank_InfoDia.setFstBtnId(R.string.savebutton)
							.setSndBtnId(R.string.cancelbutton)
							.setTitleId(titleid).setAutoClose(false);
				bank_InfoDia.onlyshowPositiveButton();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Called every 7 seconds on the UI thread by MyUpdateGPRunnable. It reads the stored position
	 * in the background and redraws the driver marker, using the raw stored coordinates rather
	 * than setupMap's transformed ones. It needs mMap, which only the Google branch sets.
	 */
	protected void setGPS() {
		System.out.println("_________" + mMap.getCameraPosition().zoom);
		new LongOperation(this, new Excution() {
			// These shadow the outer cur_lat and cur_long, so the login coordinates are not
			// changed here.
			double cur_lat;
			double cur_long;
			RequestResult<String> response = null;

			public void longExcute() {
				cur_lat = Preferences.getCurLatitude(LoginUSActivity.this);
				cur_long = Preferences.getCurLongitude(LoginUSActivity.this);
				
			}

			public void uiUpdate() {
				LatLng gp = new LatLng(cur_lat, cur_long);
				setDriverToMap(gp);
			}

		}).setShowDialog(false).execute();
	}

	/**
	 * Clears every overlay, recentres the camera at the current zoom and adds a fresh car marker,
	 * which replaces mypositon.
	 */
	public void setDriverToMap(LatLng gp) {
		 System.out.println("Set car icon!");
		mMap.clear();
		mMap.moveCamera(CameraUpdateFactory.newLatLng(gp));

		mypositon = mMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(gp));
		mypositon.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory
						.fromResource(R.drawable.driver_icon_small));
	}

	/**
	 * Binds the keypad, login and exit views and their click handlers, and sets the login button's
	 * enabled state. It runs setupMap at once when auto-login is delayed.
	 */
	private void init() {
		ll_conn_error_login = (LinearLayout) findViewById(R.id.ll_conn_error_login);
		ll_login_error = (LinearLayout) findViewById(R.id.ll_login_error);
		ll_map = (LinearLayout) findViewById(R.id.ll_map);
		ll_map_baidu = (LinearLayout) findViewById(R.id.ll_map_baidu);

		accountid_tv = (TextView) findViewById(R.id.accountid);

		login_error = (TextView) findViewById(R.id.login_error);
		num1 = (Button) findViewById(R.id.num1);
		num1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				clicknum("1");
			}
		});
		num2 = (Button) findViewById(R.id.num2);
		num2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clicknum("2");
			}
		});
		num3 = (Button) findViewById(R.id.num3);
		num3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clicknum("3");
			}
		});
		num4 = (Button) findViewById(R.id.num4);
		num4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clicknum("4");
			}
		});
		num5 = (Button) findViewById(R.id.num5);
		num5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clicknum("5");
			}
		});
		num6 = (Button) findViewById(R.id.num6);
		num6.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clicknum("6");
			}
		});
		num7 = (Button) findViewById(R.id.num7);
		num7.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clicknum("7");
			}
		});
		num8 = (Button) findViewById(R.id.num8);
		num8.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clicknum("8");
			}
		});
		num9 = (Button) findViewById(R.id.num9);
		num9.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clicknum("9");
			}
		});
		num0 = (Button) findViewById(R.id.num0);
		num0.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clicknum("0");
			}
		});
		clear = (Button) findViewById(R.id.clear);
		clear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty digit is clicknum's signal to reset the entry.
				clicknum("");
			}
		});

		login = (Button) findViewById(R.id.login);
		exit = (Button) findViewById(R.id.exit);

		login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Login is blocked with a warning until the stored FFZ status reads "UPDATED".
				if (!Preferences.getFFZStatus(LoginUSActivity.this).equals("UPDATED")) {
					DialogUtil.showWarningDialog(LoginUSActivity.this,
							R.string.update_warning);
				} else {
				System.out.println(accountid.length());
				// An entry of exactly ten characters exits instead of logging in.
				if (accountid.length() == 10) {
					 System.out.println("exit");
					exit();
				} else {
					try {
					// A plain login happens only when no flag controller is required and no flag
					// type was saved; otherwise the flag controller must be located first.
					if (!need_flag_controler && TextUtils.isEmpty(Preferences.getFlag_type(LoginUSActivity.this))) {
							 Log.e(TAG, "normal login");
							login(false);
						}else {
						 		Log.e(TAG, "find_flag_controler_mac_address");
								need_flag_controler = true;
								// The saved flag type is cleared, then set again to "W" or "B"
								// from what is found now.
								Preferences.setFlag_type(LoginUSActivity.this, null);

								if (wifiUSHelper == null)
									wifiUSHelper = new WifiUSHelper(LoginUSActivity.this);

								// WiFi path. If the phone is already on a TaxiBoxx network, its
								// BSSID becomes the controller MAC; otherwise connectTaxiboxx
								// starts, and the receiver's connectivity branch finishes the
								// login once connected.
								if (wifiUSHelper.isWiFiflag()) {
									 Log.e(TAG, "is wifi flag");
									Preferences.setFlag_type(LoginUSActivity.this, "W");
									if (wifiUSHelper.isWiFiTaxiBoxx()) {
										 Log.e(TAG, "wifi is TaxiBoxx");
										flag_controler_mac_address = wifiUSHelper.getBSSID();
										Preferences.setTaxiboxx_mac(LoginUSActivity.this, flag_controler_mac_address);
										login(false);
									} else {
										 Log.e(TAG, "wifi is not TaxiBoxx");
										dialog = new ProgressDialog(LoginUSActivity.this);
										dialog.setCancelable(false);
										dialog.setMessage(LoginUSActivity.this.getText(R.string.discover_bluetooth_flag_warning));
										dialog.setTitle(LoginUSActivity.this.getText(R.string.loadinginfo));
										dialog.show();
							
										wifiUSHelper.connectTaxiboxx();
									}
								} else {
									 Log.e(TAG, "is not wifi flag");
									// Bluetooth path: the service is started, then the saved
									// address is probed or a discovery begins.
									Preferences.setFlag_type(LoginUSActivity.this, "B");
									startBluetoothService();
									find_flag_controler_mac_address();
								}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				}
			}
		});

		exit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		});

		// The entry here is either the MAC or empty, so the button starts enabled only when a MAC
		// was read.
		setloginbt();
		// Auto-login without delay reaches setupMap through afterlogin instead.
		if (!autologinwithoutdelay) {
			setupMap();
		}
	}
	
	/**
	 * Starts a fresh Bluetooth scan and covers the screen with a non-cancelable progress dialog.
	 * MyReceiver fills localdevicelist from ACTION_FOUND and acts on DISCOVERY_FINISHED, which
	 * also dismisses the dialog.
	 */
	private void discoverFlag() {
		 Log.d(TAG, "=====discovery bluetooth flag!");
		localdevicelist = new ArrayList<Flag_TaxiNumber>();
		BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
		mAdapter.startDiscovery();
	
		dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		dialog.setMessage(LoginUSActivity.this
						.getText(R.string.discover_bluetooth_flag_warning));
		dialog.setTitle(LoginUSActivity.this.getText(R.string.loadinginfo));
		dialog.show();
	}

	/**
	 * Tries the Bluetooth flag controller at the saved address. With the adapter off it waits for
	 * a state change, and with no saved address it starts a discovery. Otherwise it makes an
	 * RFCOMM probe connection: on success it logs in with that address, and on failure it asks
	 * whether to search again.
	 */
	protected void find_flag_controler_mac_address() {
		boolean enabled = BluetoothUtil.getDefaultAdapter().isEnabled();
		// The receiver calls this method again on the next STATE_CHANGED, which re-checks the
		// adapter and may wait again.
		if (!enabled) {
			waiting_bt_open = true;
			if (dialog != null)
				dialog.cancel();
			dialog = new ProgressDialog(this);
			dialog.setCancelable(false);
			dialog.setMessage(LoginUSActivity.this
					.getText(R.string.discover_bluetooth_flag_warning));
			dialog.setTitle(LoginUSActivity.this.getText(R.string.loadinginfo));
			dialog.show();
		} else {
			try {
				// dialog may be null on the first entry; the exception is ignored.
				dialog.cancel();
			} catch (Exception e) {
			}
			final String address = Preferences.getBTAddress(this);
			if (TextUtils.isEmpty(Preferences.getBTAddress(this))) {
				discoverFlag();
			} else {
				new LongOperation(this, new Excution() {
					boolean canconnect = true;
					@Override
					public void longExcute() {
						Log.d(TAG, "=====pairBluetooth:" + address);
						BluetoothAdapter mBluetoothAdapter = BluetoothUtil.getDefaultAdapter();
						// The adapter was already found enabled above, so this step matters only
						// if it was switched off in between.
						if (!BluetoothUtil.isEnabled(mBluetoothAdapter)) {
							 Log.d(TAG, "enable bluetooth adapter");
							BluetoothUtil.setBluetoothEnabled(mBluetoothAdapter,
									true);
						}
						BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
						Log.d(TAG, "=====pairBluetooth device:" + device);
						Log.d(TAG, "=====pairBluetooth device name:"
								+ device.getName());
						
						try {
							// The connection only tests whether the device can be reached; no data
							// is exchanged over it.
							btSocket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
							Log.d(TAG, "=====pairBluetooth btSocket:" + btSocket);
							btSocket.connect();
						} catch (Exception e) {
							// Any connect failure, including an unreachable device, marks the
							// probe as failed.
							canconnect = false;
						} finally {
							try {
								if (btSocket != null) {
									Log.e(TAG, "=====btSocket isConnected:"+btSocket.isConnected());
								}
								Log.d(TAG, "=====close btSocket:" + btSocket);
								Log.e(TAG, "=====btSocket isConnected:"+btSocket.isConnected());
								btSocket = null;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void uiUpdate() {
						// On failure the driver is asked whether the taxi has changed: yes starts
						// a new scan, and no logs in with the saved address anyway.
						if(canconnect){
							flag_controler_mac_address = address;
							login(false);
						}else{
							String message = getString(R.string.change_taxi_warning) + Preferences.getLast_TaxiNumber(LoginUSActivity.this);
							DialogUtil.showYesNoDialogWithoutForceNoWithButtonResid(
			 								LoginUSActivity.this,
			 								message,
			 								new CustomDialog.DialogOperation() {
			 									public void yes() 
			 									{
			 										discoverFlag();
			 									}
			 									public void no() {
			 										flag_controler_mac_address = address;
												    login(false);
			 									}
			 								}, R.string.yesbutton, R.string.nobutton);
						}
					}
				}).setShowDialog(true).execute();
			}
		}
	}
	
	/**
	 * Service record UUID passed to createInsecureRfcommSocketToServiceRecord for the probe
	 * connection.
	 */
	private final static UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");//SerialPortServiceClass_UUID
	/**
	 * Lets the driver type a taxi number. It is trimmed and matched case-insensitively against
	 * serverdevicelist, and the matching entry's device id and type become the controller.
	 * Example: typing " ab12 " matches a server entry "AB12". It always returns an empty string.
	 */
	private String diaEnterTaxiNumberShow() {
		LayoutInflater inflater = LayoutInflater.from(LoginUSActivity.this);
			final View view = inflater.inflate(R.layout.enter_taxi_number, null);
			final EditText taxi_number = (EditText) view.findViewById(R.id.taxi_number);
			cdlg = new CustomDialog(LoginUSActivity.this,
						view, new CustomDialog.DialogOperation() {
							public void yes() {
								String tmpflagtype = "";
								if (!taxi_number.getText().toString().trim().equals("")) {
									// Reset first, so that an earlier controller MAC does not
									// survive a number with no match.
									flag_controler_mac_address = null;
									for(Flag_TaxiNumber bean : serverdevicelist){
										Log.d("TAG", (taxi_number.getText().toString().trim().toUpperCase()));
										Log.d("TAG", (bean.getTaxinumber().toUpperCase()));
										if(taxi_number.getText().toString().trim().toUpperCase().equals(bean.getTaxinumber().toUpperCase())){
				
											Log.e(TAG, "find flag_controler_mac_address with your regist taxi number");
											flag_controler_mac_address = bean.getDevice_id();
											tmpflagtype = bean.getDevicetype();
											break;
										}
									}
									
									try {
										// With no match, a toast appears and the dialog stays
										// open.
										if (flag_controler_mac_address == null) {
											DialogUtil.showLongToast(LoginUSActivity.this,R.string.can_not_find_flag_warning);
										} else {
											cdlg.closeDialog();
											// Device type "F" is stored as a Bluetooth flag and
											// "T" as a TaxiBoxx WiFi flag; any other type changes
											// no preference before login.
											if(tmpflagtype.equals("F")){
												Preferences.saveBTAddress(LoginUSActivity.this,flag_controler_mac_address);
												Preferences.setFlag_type(LoginUSActivity.this, "B");
											}else if(tmpflagtype.equals("T")){
												Preferences.setTaxiboxx_mac(LoginUSActivity.this, flag_controler_mac_address);
												Preferences.setFlag_type(LoginUSActivity.this, "W");
											}	
											 login(false);
										}
									} catch (Exception e) {
										 e.printStackTrace();
									}
								}else {
									DialogUtil.showLongToast(LoginUSActivity.this,R.string.please_enter_taxi_number);
								}
								
							}

							public void no() {
							}

						});
		cdlg.setFstBtnId(R.string.yesbutton)
				.setSndBtnId(R.string.cancelbutton)
				.setTitleId(R.string.enter_taxi_number).setAutoClose(false);
		cdlg.show();

		return "";
	}
	
	/**
	 * Builds parallel lists from localdevicelist: taxi numbers for "name" and device ids for
	 * "address", so one spinner position indexes both. Any other key gives an empty list.
	 */
	private List<String> getStringList(String key) {
		List<String> list = new ArrayList<String>();

		for (Flag_TaxiNumber bean : localdevicelist) {
			if (key.equals("name")) {
				list.add(bean.getTaxinumber());
			} else if (key.equals("address")) {
				list.add(bean.getDevice_id());
			}
		}

		return list;
	}

	/**
	 * Used when discovery found several flag devices and none matches the saved address. The
	 * spinner lists taxi numbers, a selection stores the matching device id, and OK saves it as
	 * the Bluetooth address and logs in. It always returns an empty string.
	 */
	private String diaBTShow() {
		LayoutInflater inflater = LayoutInflater.from(LoginUSActivity.this);

			final View mobileView = inflater.inflate(R.layout.choose_bt, null);
			final List<String> btaddresslist = getStringList("address");
			Spinner spinner_countrycode = (Spinner) mobileView
					.findViewById(R.id.spinner_bt);
			// 将可选内容与ArrayAdapter连接起来
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, getStringList("name"));
			// 设置下拉列表的风格
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// 将adapter 添加到spinner中
			spinner_countrycode.setAdapter(adapter);

			spinner_countrycode
					.setOnItemSelectedListener(new OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parentView,
								View selectedItemView, int position, long id) {
							// btaddresslist was built in the same order as the adapter's names.
							flag_controler_mac_address = btaddresslist
									.get(position);

						}

						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});

			new CustomDialog(LoginUSActivity.this, mobileView,
					new CustomDialog.DialogOperation() {
						public void yes() {
							System.out.println(flag_controler_mac_address);
							Preferences.saveBTAddress(LoginUSActivity.this,
									flag_controler_mac_address);
							login(false);
						}

						public void no() {
						}

					}).setFstBtnId(R.string.okbutton)
					.setSndBtnId(R.string.cancelbutton)
					.setTitleId(R.string.choose_taxi_number).show();

		return "";
	}

	/**
	 * Unregisters the broadcast receiver. The null check turns later calls into no-ops, so each
	 * exit path can call it.
	 */
	private void release() {
			Log.d(TAG, "release()");

			if (myReceive != null) {
				unregisterReceiver(myReceive);
				myReceive = null;
			}
	}

	/**
	 * Listens for device-found, discovery-finished, adapter-state and connectivity broadcasts, all
	 * handled in MyReceiver.
	 */
	private void registerReceiver() {
		myReceive = new MyReceiver();
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
		filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(myReceive, filter);
	}

	/**
	 * Stops GPS scanning and opens ExitActivity with the logout extra. CLEAR_TOP closes any
	 * activities above an existing ExitActivity instance. This activity is not finished here.
	 */
	protected void exit() {
		GPSUtil.stopScan(LoginUSActivity.this);
		Intent intent = new Intent();
		intent.setClass(this, ExitActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intent.putExtra("logout", true);
		startActivity(intent);
	}

	/**
	 * dologin is started from uiUpdate, so it always runs on the UI thread. hostname is read again
	 * here in case it was null during onCreate, and then gives the account ids onCreate left empty.
	 */
	protected void login(boolean isauto) {
		// Recorded so MyShowAlreadyLoginRunnable can replay the last login mode.
		myisauto = isauto;
		if (hostname == null) {
			hostname = SystemUtil.getWiFiMacAddress(LoginUSActivity.this);
			// This is guarded only by defaultaccountid being empty, so a typed entry in accountid
			// is overwritten by the MAC as well.
			if (hostname != null && defaultaccountid.equals(""))
				defaultaccountid = accountid = hostname;
		}

		 // The background step is empty; it only defers dologin to the next uiUpdate.
		 new LongOperation(this, new Excution() {
		 RequestResult<User> response = null;
		
		 @Override
		 public void longExcute() {
		 }

		 @Override
		 public void uiUpdate() {
		 dologin(isauto);
		 }
		
		 }).execute();

	}

	/**
	 * Sends the login request. Auto logins use defaultaccountid with changetoonline N, and manual
	 * logins use the typed accountid with changetoonline Y. If the account id or hostname is
	 * empty, no request is made, response stays null and the attempt ends silently.
	 */
	protected void dologin(boolean isauto) {
		Preferences.setHasPasscode(LoginUSActivity.this, false);
		new LongOperation(this, new Excution() {
			RequestResult<User> response = null;

			@Override
			public void longExcute() {
				 Log.d(TAG, "isauto=" + isauto);
				String tmpaccount_id = "";
				if (isauto) {
					tmpaccount_id = defaultaccountid;
				} else {
					tmpaccount_id = accountid;
				}
				
				// When a flag controller is required, its MAC replaces hostname for this attempt
				// and every later one.
				hostname = need_flag_controler ? flag_controler_mac_address : hostname;
				
				if( !tmpaccount_id.equals("") &&
						!hostname.equals("")){
					Map<String, String> map = new HashMap<String, String>();
					 if(isauto) {
						 map.put("changetoonline", "N");
					 } else {
						 map.put("changetoonline", "Y");
					 }
					map.put("latitude", cur_lat + "");
					map.put("longitude", cur_long + "");
					map.put("account_id", tmpaccount_id);
					map.put("hostname", hostname);
					map.put("taxi_flag_status", "1");
					 map.put("compid", "" + Preferences.getRegistCompid(LoginUSActivity.this));
					 map.put("last_order_id", Preferences.getLast_order_id(LoginUSActivity.this)); 
					// versioncode is added only when SystemUtil returns a version.
					if (SystemUtil.getAppVersionCode(LoginUSActivity.this) != null)
						map.put("versioncode", SystemUtil.getAppVersionCode(LoginUSActivity.this) + "");
					response = HttpClientUtil.performWEBSERVICEOneRowResponseSwithDataAndErrorname("UserloginChk_US",
									map, User.class, LoginUSActivity.this,
									"login_error");
				}
				
			}

			@Override
			public void uiUpdate() {
				// response is null only when the request was skipped.
				if (response != null) {
					afterlogin(response, isauto);
				}
			}

		}).setShowDialog(true).execute();
	}
	
	/*********************************************************
	 * 启动Xmppservice
	 ********************************************************/
	private void startAppService() {
		 System.out.println("start XMPPService");
		Intent intent = new Intent();
		intent.setClass(this, XMPPService.class);

		Log.d(TAG, "prepare to start XMPPService.");
		startService(intent);

		Log.d(TAG, "start chatservice ok!");
	}

	/**
	 * Handles a login reply. Success stops the auto-login loop and the map refresh thread. A
	 * manual success stores the user and opens MainUSActivity; an auto success stores the user,
	 * notes whether a flag controller is needed and shows the map for the manual login. Failures
	 * go to showhideLoginerror.
	 */
	private synchronized void afterlogin(RequestResult<User> response,
			boolean isauto) {
		// Example: isauto true with mr stopped gives true == false, so the reply is dropped. A
		// manual reply, with isauto false, always passes.
		if ((isauto && ((mr != null) && mr.isStopThread())) == false) {
			if (response.isSuccess()) {
				if (mr != null) {
					mr.setStopThread(true);
				}
				if (myUpdateGPRunnable != null) {
					myUpdateGPRunnable.setStopThread(true);
				}
				if (updateGPSThread != null) {
					// The interrupt wakes the refresh thread from its sleep, which ends it through
					// its catch. Clearing the field also ends it, through its thread identity
					// check.
					updateGPSThread.interrupt();
					updateGPSThread = null;
				}

				Intent intent = new Intent(this,
						com.sollanix.phonetaxi.MainUSActivity.class);
				// Manual login: the user, controller name and taxi number are saved, and
				// MainUSActivity is told this was not an auto login. This screen then unregisters
				// its receiver and finishes.
				if (!isauto) {
					// 正常登录
					Preferences.setUser(LoginUSActivity.this,
							response.getResult());
					Preferences.setFlag_controler(LoginUSActivity.this, response.getResult().getFlag_controler_device_name());
					Preferences.setLast_TaxiNumber(LoginUSActivity.this, response.getResult().getTaxiNumber());
					Bundle bundle = new Bundle();
					bundle.putBoolean("isautologin", isauto);
					intent.putExtras(bundle);
					startActivity(intent);

					release();
					finish();
				}
				// else 自动登录
				else {
					Preferences.setUser(LoginUSActivity.this,
							response.getResult());
					Preferences.setFlag_controler(LoginUSActivity.this, response.getResult().getFlag_controler_device_name());
					// An auto login keeps an existing taxi number and fills it only when none is
					// stored.
					if(Preferences.getLast_TaxiNumber(LoginUSActivity.this).equals("")){
						Preferences.setLast_TaxiNumber(LoginUSActivity.this, response.getResult().getTaxiNumber());
					}
					// A non-empty controller name means the next manual login must go through the
					// flag controller path.
					if (!response.getResult().getFlag_controler_device_name().equals("")) {
						// need second login
						wifiUSHelper = new WifiUSHelper(LoginUSActivity.this);
						need_flag_controler = true;
					}

					if (loginfailDia != null) {
						loginfailDia.closeDialog();
						loginfailDia = null;
					}

					// The auto loop was stopped above, so from here the driver continues with the
					// login button that setupMap shows.
					setupMap();
				}
			} else {
				showhideLoginerror(response.getResponse(), isauto);
			}
		}
	}

	/**
	 * Maps known server error strings to localized messages and actions. For auto logins, an
	 * unrecognized error becomes a retry dialog with only an OK button. For manual logins, the
	 * message is also shown in the inline error bar.
	 */
	protected void showhideLoginerror(String response, boolean isauto) {

		// An empty response hides the error bar.
		if (response.equals("")) {
			login_error.setText("");
			ll_login_error.setVisibility(View.GONE);
		} else {
			String error = response;
			if (response
					.equals("Your taxi does not exist in our database!!")) {
				// hostname here may already be the flag controller MAC if dologin replaced it.
				error = getString(R.string.driver_error_taxi_not_exist) + " "
						+ hostname;

				DialogUtil.showWarningDialog(LoginUSActivity.this, error);
			} else if (response.equals("Your are already logged in!!")) {
				error = getString(R.string.driver_error_already_login);
			} else if (response.equals("VERSION_UPDATE")) {
				error = getString(R.string.version_warn);
				DialogUtil.showWarningDialog(LoginUSActivity.this, error);
			} else if (response.equals("Sorry your register is still not approved.")) {
				// The not-approved, other-city and bad-credential replies all stop the auto-login
				// loop and unregister the receiver before leaving this screen.
				if (mr != null) {
					mr.setStopThread(true);
				}
				error = getString(R.string.driver_error_incorrect_credentials_new);
				release();
				Intent intent = new Intent(this,
						WaitingForVerifyActivity.class);
				startActivity(intent);
				finish();
			} else if (response.equals("Phone has been registed in other city!!")) {
				if (mr != null) {
					mr.setStopThread(true);
				}
				release();
				error = getString(R.string.phone_has_been_regist_in_other_city);
				DialogUtil.showCloseDialog(LoginUSActivity.this, error,
						new CloseOperation() {
							@Override
							public void close() {
								// 如果在不同城市则清除记录的城市id、更新时间，然后退出
								Preferences.setRegistCompid(LoginUSActivity.this, 0);
								Preferences.setLastFFZUpdateTime(LoginUSActivity.this, 0);
								exit();
							}
						});
			} else if (response
					.equals("Incorrect AccountID/Passcode, Please correct!!")) {
				if (mr != null) {
					mr.setStopThread(true);
				}
				release();
				error = getString(R.string.driver_error_incorrect_credentials_new);
				Intent intent = new Intent(this, RegisterActivity.class);
				startActivity(intent);
				finish();
			} else if (response.equals("Sorry we can not get your device ID, please try again later.")) {

			} else if (isauto && loginfailDia == null) {
				LayoutInflater inflater = LayoutInflater.from(this);
				final View view = inflater.inflate(
						R.layout.dlg_login_fail, null);
				TextView login_fail_info = (TextView) view
						.findViewById(R.id.login_fail_info);
				login_fail_info.setText(error);
				loginfailDia = new CustomDialog(this, view,
						new CustomDialog.DialogOperation() {
							public void yes() {
								loginfailDia.closeDialog();
								loginfailDia = null;
								login(true);
							}

							public void no() {

							}
						});
				loginfailDia.setFstBtnId(R.string.okbutton)
						.setSndBtnId(R.string.cancelbutton)
						.setTitleId(R.string.defaultWarningTitle)
						.setAutoClose(false);
				loginfailDia.onlyshowPositiveButton();
			}
			// Auto-login failures never write to the inline error bar.
			if (!isauto) {
				login_error.setText(error);
				ll_login_error.setVisibility(View.VISIBLE);
			}
		}

	}
	

	/**
	 * Appends a digit to both accountid and the display, or resets both when given an empty
	 * string. Example: with accountid "", pressing 5 shows "5" in place of the prompt, and
	 * pressing 3 then shows "53". If accountid started as the MAC, digits go after it while the
	 * display appends to whatever text it already held.
	 */
	private void clicknum(String num) {

		if (num.equals("")) {
			accountid = "";
			accountid_tv.setText(R.string.driver_driver_login_accountID);
		}

		else {
			if (accountid.equals("")) {
				accountid_tv.setText(num);

			} else {
				accountid_tv.setText(accountid_tv.getText() + num);
			}

			accountid = accountid + num;
		}

		setloginbt();

	}

	/**
	 * Enables login only while the entry is non-empty.
	 */
	private void setloginbt() {
		if (accountid != null) {
			if (accountid.equals("")) {
				login.setEnabled(false);
			} else {
				login.setEnabled(true);
			}
		}
	}

	/**
	 * The back key does nothing, so it cannot close the login screen.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Refresh loop for the Google map. The constructor builds a Handler on the calling thread and
	 * starts updateGPSThread, which posts a redraw at once and then every 7000 ms.
	 */
	private class MyUpdateGPRunnable implements Runnable {
		private boolean stopThread = false;
		private int SLEEPTIME = 7000;
		private Handler myHandler = null;
		private final int showtime = 0x1234;

		public MyUpdateGPRunnable() {
			System.out.println("Start MyUpdateGPRunnable");
			// A Handler built with no arguments uses the current thread's looper, so setGPS runs
			// on the thread that created this object: the UI thread, when created from setupMap.
			myHandler = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case showtime:
						showtime();
						break;
					}
				}
			};
			// Storing the thread here lets the loop notice when the field has been replaced or
			// cleared.
			updateGPSThread = new Thread(this);
			updateGPSThread.start();
		}

		private void showtime() {
			setGPS();
		}

		public void run() {

			try {
				Thread thisThread = Thread.currentThread();
				while (true) {
					Message msg = new Message();
					msg.what = showtime;
					myHandler.sendMessage(msg);
					Thread.sleep(SLEEPTIME);

					// The loop ends on an interrupt, on the stop flag, or when updateGPSThread no
					// longer names this thread; an interrupt during the sleep ends it through the
					// catch instead.
					if (Thread.interrupted() || stopThread
							|| updateGPSThread != thisThread) {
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
	 * Finishes the asynchronous flag searches started by the login button; every branch runs on
	 * the UI thread.
	 */
	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println(intent.getAction());
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// Reacts only while find_flag_controler_mac_address is waiting for the adapter;
				// the flag is cleared before calling it again.
				if(waiting_bt_open){
					waiting_bt_open = false;
					find_flag_controler_mac_address();
				}
			}else if (BluetoothDevice.ACTION_FOUND.equals(action)) 
			{
				
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Log.v(TAG, "find device:" + device.getName()+device.getAddress());
			
				// A device whose name equals the stored controller name is taken directly. An
				// unnamed device counts only when its address appears in serverdevicelist, and
				// named devices with other names are ignored.
				if ((device.getName() != null) && (device.getName().equals(Preferences.getFlag_controler(LoginUSActivity.this)))) {
					Flag_TaxiNumber flag_TaxiNumber = new Flag_TaxiNumber();
					flag_TaxiNumber.setDevice_id(device.getAddress());
					localdevicelist.add(flag_TaxiNumber);

				}else if((device.getName()==null)||device.getName().equals("")||device.getName().equals("null")){
					for (Flag_TaxiNumber sbean : serverdevicelist) {
						if (device.getAddress().equals(sbean.getDevice_id())) {
							Log.e(TAG, "This device is flag device");
							Flag_TaxiNumber flag_TaxiNumber = new Flag_TaxiNumber();
							flag_TaxiNumber.setDevice_id(device.getAddress());
							localdevicelist.add(flag_TaxiNumber);
							break;
						}
					}
				}
			} else if (android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED
							.equals(action)) {
				try {
					// The discovery progress dialog is dismissed; a null or already dismissed
					// dialog is ignored.
					dialog.dismiss();
				} catch (Exception e) {
				}
				
				try {
					 Log.e(TAG, "localdevicelist.size()=" + localdevicelist.size());
					// No devices found: the driver can log in with the device of the last stored
					// taxi number from serverdevicelist, or type a taxi number instead.
					if(localdevicelist.size()==0){
						 Log.e(TAG, "Not found flag device");
						String message = getString(R.string.login_taxi_warning) + Preferences.getLast_TaxiNumber(LoginUSActivity.this);
						DialogUtil.showYesNoDialogWithoutForceNoWithButtonResid(
										LoginUSActivity.this,
										message,
										new CustomDialog.DialogOperation() {
											public void yes() 
											{
												String tmpflagtype = "";
												 Log.e(TAG, "find flag mac address from server and login");
												flag_controler_mac_address = null;
												for(Flag_TaxiNumber bean : serverdevicelist){
													Log.d("TAG", (Preferences.getLast_TaxiNumber(LoginUSActivity.this).toUpperCase()));
													Log.d("TAG", (bean.getTaxinumber().toUpperCase()));
													// Matched case-insensitively against the stored last
													// taxi number, without trimming.
													if(Preferences.getLast_TaxiNumber(LoginUSActivity.this).toUpperCase().equals(bean.getTaxinumber().toUpperCase())){
														
														 Log.e(TAG, "find flag_controler_mac_address with your regist taxi number");
														flag_controler_mac_address = bean.getDevice_id();
														tmpflagtype = bean.getDevicetype();
														break;
													}
												}
												
												try {
													if (flag_controler_mac_address == null) {
														DialogUtil.showLongToast(LoginUSActivity.this,R.string.can_not_find_flag_warning);
													} else {
														if(tmpflagtype.equals("F")){
															Preferences.saveBTAddress(LoginUSActivity.this,flag_controler_mac_address);
															Preferences.setFlag_type(LoginUSActivity.this, "B");
														}else if(tmpflagtype.equals("T")){
															Preferences.setTaxiboxx_mac(LoginUSActivity.this, flag_controler_mac_address);
															Preferences.setFlag_type(LoginUSActivity.this, "W");
														}	
														 login(false);
													}
												} catch (Exception e) {
													 e.printStackTrace();
												}
											}
											public void no() 
											{
												 diaEnterTaxiNumberShow();
											}
										}, R.string.yesbutton,R.string.enter_taxi_number);
									}else if(localdevicelist.size()==1){
										 Log.e(TAG, "find 1 flag device do login");
										flag_controler_mac_address = localdevicelist.get(0).getDevice_id();
										Preferences.saveBTAddress(LoginUSActivity.this, flag_controler_mac_address);
										login(false);
									}else{
										// Several devices found: a saved Bluetooth address that
										// also appears in serverdevicelist wins, even if it is not
										// among the devices found now.
										boolean found_mac = false;
										for (Flag_TaxiNumber sbean : serverdevicelist) {
											if(!TextUtils.isEmpty(Preferences.getBTAddress(LoginUSActivity.this))){
											Log.d("TAG", Preferences.getBTAddress(LoginUSActivity.this));
											Log.d("TAG", sbean.getDevice_id());
											if (Preferences.getBTAddress(LoginUSActivity.this).equals(sbean.getDevice_id())) {
												 Log.e(TAG, "find flag_controler_mac_address with your exist mac address");
												flag_controler_mac_address = sbean.getDevice_id();
												found_mac = true;
												break;
											}
										 }
								        }
										if(found_mac){
			                            	Preferences.saveBTAddress(LoginUSActivity.this, flag_controler_mac_address);
			                            	login(false);
										}else{
										
										// Otherwise each found device is labelled with its server
										// taxi number, or the no-taxi-number text, before the
										// choice dialog opens.
										for (Flag_TaxiNumber lbean : localdevicelist) {
											lbean.setTaxinumber(getString(R.string.no_taxi_number));
											for (Flag_TaxiNumber sbean : serverdevicelist) {
												if (lbean.getDevice_id().equals(sbean.getDevice_id())) {
													 Log.e(TAG, "set server Taxinumber to local");
													lbean.setTaxinumber(sbean.getTaxinumber());
													 Log.e(TAG, lbean.getTaxinumber());
													break;
												}
											}
											
										}
										diaBTShow();
										}
									
								}
								} catch (Exception e) {
									e.printStackTrace();
								}		
			}else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) { // 网络连接变化
				if(wifiUSHelper!=null && NetworkUtil.isConnected(LoginUSActivity.this)){
					try {
						dialog.dismiss();
					} catch (Exception e) {
					}
					
				wifiUSHelper.refreshWifiInfo();
				if (wifiUSHelper.isWiFiTaxiBoxx()) {
					 Log.e(TAG, "wifi is TaxiBoxx");
					flag_controler_mac_address = wifiUSHelper.getBSSID();
					Preferences.setTaxiboxx_mac(LoginUSActivity.this, flag_controler_mac_address);
					login(false);
				}
				}
			}
		}
	}
	
	
	/**
	 * Countdown for the already-logged-in dialog. Once a second it shows the remaining seconds in
	 * showaccounttime; at zero it closes alreadylogindia and runs dologin again with the last
	 * login mode. Both of those views must be set before this object is built.
	 */
	private class MyShowAlreadyLoginRunnable implements Runnable {
		private boolean stopThread = false;
		private int time = 21;
		private int SLEEPTIME = 1000;
		private Handler myHandler = null;

		private final int showtime = 0x1234;
		private final int sendmessage = showtime + 1;
		@SuppressWarnings("unused")
		private final int mrhideRecordLayout = 0x1236;

		public MyShowAlreadyLoginRunnable() {
			myHandler = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case showtime:
						showtime();
						break;
					case sendmessage:
						sendmessage();
						break;
					}
				}
			};
			new Thread(this).start();
		}

		private void showtime() {
			showaccounttime.setText(time + "");
		}

		private void sendmessage() {

			alreadylogindia.closeDialog();
			dologin(myisauto);
			isshowDialog = false;

		}

		public void run() {
			try {
				while (true) {
					// Decremented before display, so the screen shows 20 first and 0 last, about
					// 20 seconds in all.
					time--;
					Message msg = new Message();
					msg.what = showtime;
					myHandler.sendMessage(msg);

					if (time == 0) {
						Message msg1 = new Message();
						msg1.what = sendmessage;
						myHandler.sendMessage(msg1);
						// The stop flag is set in the same pass, so the loop ends after one more
						// sleep.
						stopThread = true;
					}

					Thread.sleep(SLEEPTIME);

					if (Thread.interrupted() || stopThread) {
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
	 * Auto-login loop started by onCreate. It posts a login message to a UI-thread Handler about
	 * every 60 seconds until stopped, skipping the post while isshowDialog is true. When
	 * autologinwithoutdelay is true the first post is immediate; otherwise it comes after 60
	 * seconds.
	 */
	private class MyRunnable implements Runnable {
		private boolean stopThread = false;
		private int SLEEPTIME = 60000;
		private Handler myHandler = null;

		/**
		 * Inside this class, this int constant shadows the outer login button.
		 */
		private final int login = 0x1234;

		public MyRunnable() {
			myHandler = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case login:
						// The stop flag is checked again on the UI thread, so a message queued
						// before afterlogin stopped the loop is dropped.
						if (!stopThread)
							dologin();
						break;
					}
				}
			};
			new Thread(this).start();
		}

		/**
		 * Calls the outer login(true); this method's name shadows the outer dologin(boolean)
		 * within the class.
		 */
		private void dologin() {
			login(true);

		}

		public void run() {
			try {
				while (true) {
					System.out.println(stopThread);
					if (!autologinwithoutdelay) {
						Thread.sleep(SLEEPTIME);
					}
					if (!Thread.interrupted() && !stopThread) {
						if (!isshowDialog) {
							Message msg = new Message();
							msg.what = login;
							myHandler.sendMessage(msg);
						}
					}

					if (autologinwithoutdelay) {
						Thread.sleep(SLEEPTIME);
					}
					// afterlogin and the error paths end the loop by calling setStopThread(true).
					if (Thread.interrupted() || stopThread) {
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

}
