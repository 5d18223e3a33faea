/*
 * Runs a driver login screen: the driver types a numeric account ID on an on-screen keypad, the
 * activity works out which Bluetooth flag controller the taxi uses, and then logs in through web
 * service calls before opening MainMexicoActivity. At start-up it runs background requests that
 * fetch the company's flag list and the default driver for the stored device address. After they
 * return, it builds the UI and may start a timer thread that repeats automatic logins. The flag
 * address comes from preferences, from a Bluetooth discovery handled by MyReceiver, or from a
 * typed taxi number matched against the server list. login first asks whether the account is
 * already online and, if so, shows a countdown dialog before dologin sends the real login;
 * afterlogin stores the user and finishes the activity.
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
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.sollanix.core.lazy.LongOperation;
import com.sollanix.core.lazy.LongOperation.Excution;
import com.sollanix.core.util.GPSUtil;
import com.sollanix.core.util.SystemUtil;
import com.sollanix.phonetaxi.bean.DefaultDriver;
import com.sollanix.phonetaxi.bean.Flag_TaxiNumber;
import com.sollanix.phonetaxi.bean.Pwd;
import com.sollanix.phonetaxi.bean.User;
import com.sollanix.phonetaxi.communication.RequestResult;
import com.sollanix.phonetaxi.preferences.Preferences;
import com.sollanix.phonetaxi.service.AutoUpdateApkService;
import com.sollanix.phonetaxi.service.BluetoothService;
import com.sollanix.phonetaxi.service.NetworkService;
import com.sollanix.phonetaxi.service.RebootService;
import com.sollanix.phonetaxi.service.XMPPService;
import com.sollanix.phonetaxi.util.DialogUtil;
import com.sollanix.phonetaxi.util.HttpClientUtil;
import com.sollanix.phonetaxi.wrapper.CustomDialog;
import com.sollanix.phonetaxi.wrapper.CustomDialog.DialogOperation;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * All login state lives in fields shared by the UI callbacks, the LongOperation background tasks
 * and the two timer threads, so the order in which these run decides which account and device
 * address a login sends.
 */
public class LoginMexicoActivity extends ForceCloseExceptionHandalingActivity {
    protected static final String TAG = "LoginMexicoActivity";
    private static final String KEYGUARD_SERVICE = null;
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private Button num1, num2, num3, num4, num5, num6, num7, num8, num9, num0, clear, login;
    private TextView accountid_tv, login_error;
    /**
     * accountid holds the digits typed on the keypad; defaultaccountid is the account for
     * automatic logins, taken from the server's default driver for this device and replaced in
     * onCreate by a stored account ID when one exists.
     */
    private String accountid = "", defaultaccountid = "";
    /**
     * Read from the launching intent's extras in onCreate; when extras exist but lack this key,
     * getBoolean yields false, so only a launch without extras keeps the immediate first
     * auto-login and the background services.
     */
    private boolean autologinwithoutdelay = true;
    /**
     * When true, no auto-login timer is created and a toast tells the driver the session was
     * ended.
     */
    private boolean isforcelogout = false;
    /**
     * Auto-login timer; it stays null on a forced logout, and afterlogin treats null as permission
     * to proceed.
     */
    private MyRunnable mr = null;
    /**
     * Set while the already-logged-in dialog is open so the auto-login timer does not post another
     * attempt on top of it.
     */
    private boolean isshowDialog = false;
    /**
     * Remembers the mode of the last login call so the countdown thread, which takes no parameter,
     * can pass it on to dologin.
     */
    private boolean myisauto = true;
    /**
     * Exit password fetched by exit() and compared with the typed digits.
     */
    private String pwd = "";
    private boolean logout = false;
    private LinearLayout ll_conn_error_login, ll_login_error;
    /**
     * MAC address of the chosen flag controller; null until read from preferences, picked from a
     * discovery or matched from a taxi number. Once it is set, the login button skips discovery.
     */
    private String flag_controler_mac_address = null;
    /**
     * Bluetooth name that marks a device as a flag controller during discovery; set in onCreate.
     */
    private String flag_control_name = "";

    private MyReceiver myReceive;
    /**
     * Devices found in the current discovery, each holding only its address until the
     * several-devices branch labels it with a taxi number.
     */
    private List<Flag_TaxiNumber> localdevicelist = new ArrayList<Flag_TaxiNumber>();
    /**
     * The company's flag devices from the server, pairing device addresses with taxi numbers; it
     * stays empty if that request fails.
     */
    private List<Flag_TaxiNumber> serverdevicelist = new ArrayList<Flag_TaxiNumber>();
    /**
     * Progress dialog shown while discovery runs and dismissed when it finishes.
     */
    private ProgressDialog dialog;

    /**
     * Device address sent to the server as deviceid or hostname; login and dologin refresh it from
     * flag_controler_mac_address.
     */
    String hostname;

    //地图相关
    double cur_lat, cur_long;

    BluetoothSocket btSocket = null;

    /**
     * Collects flag controllers while a Bluetooth discovery runs and, when discovery ends, decides
     * how to pick one and log in.
     */
    private class MyReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            System.out.println(intent.getAction());
            String action = intent.getAction();
            // A found device counts as a flag if its name equals flag_control_name, or if it
            // reports no usable name (null, empty or the text "null") but its address appears in
            // the server list.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.v(TAG, "find device:" + device.getName()
                        + device.getAddress());
                //搜索蓝牙名称为flag_control_name的流动
                if (device.getName() != null && device.getName().equals(flag_control_name)) {
                    Flag_TaxiNumber flag_TaxiNumber = new Flag_TaxiNumber();
                    flag_TaxiNumber.setDevice_id(device.getAddress());
                    localdevicelist.add(flag_TaxiNumber);
                } else if (device.getName() == null || device.getName().equals("") || device.getName().equals("null")) {
                    // Only the first server entry with the same address is needed, so the loop
                    // stops there.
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
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                //执行完查找流后
                try {
                    // When discoverFlag calls this directly after discovery failed to start, no
                    // progress dialog may have been shown, so an exception from dismissing it is
                    // ignored.
                    dialog.dismiss();
                } catch (Exception exception) {
                }
                try {
                    Log.e(TAG, "localdevicelist.size()=" + localdevicelist.size());
                    if (localdevicelist.size() == 0) {
                        Log.e(TAG, "Not found flag device");
                        // With a last taxi number saved, the left button confirms logging in with
                        // that taxi's flag; without one, it becomes a retry of the discovery. The
                        // right button opens taxi number entry in both cases.
                        boolean hastaxinumber = true;
                        if (Preferences.getLast_TaxiNumber(LoginMexicoActivity.this).equals("")) {
                            hastaxinumber = false;
                        }
                        int bt_left_id = hastaxinumber ? R.string.yesbutton : R.string.discover_again;
                        String string = LoginMexicoActivity.this.getString(R.string.login_taxi_warning_without_taxinumber);
                        if (hastaxinumber)
                            string = LoginMexicoActivity.this.getString(R.string.login_taxi_warning) + Preferences.getLast_TaxiNumber(LoginMexicoActivity.this);
                        final boolean haslast = hastaxinumber;

                        DialogUtil.showYesNoDialogWithoutForceNoWithButtonResid(LoginMexicoActivity.this, string, new DialogOperation() {

                            @Override
                            public void yes() {
                                // Looks up the saved taxi number in the server list ignoring case,
                                // e.g. a saved "abc12" matches a server entry "ABC12", and takes
                                // that entry's device address.
                                if (haslast) {
                                    Log.e(TAG, "find flag mac address from server and login");
                                    for (Flag_TaxiNumber sbean : serverdevicelist) {
                                        Log.d("TAG", Preferences.getLast_TaxiNumber(LoginMexicoActivity.this).toUpperCase());
                                        Log.d("TAG", sbean.getTaxinumber().toUpperCase());
                                        if (Preferences.getLast_TaxiNumber(LoginMexicoActivity.this).toUpperCase().equals(sbean.getTaxinumber().toUpperCase())) {
                                            Log.e(TAG, "find flag_controler_mac_address with your regist taxi number");
                                            flag_controler_mac_address = sbean.getDevice_id();
                                            break;
                                        }
                                    }
                                    try {
                                        // No address is known, so the driver is told the flag
                                        // cannot be found and no login is sent.
                                        if (flag_controler_mac_address == null) {
                                            DialogUtil.showLongToast(LoginMexicoActivity.this, R.string.can_not_find_flag_warning);
                                            return;
                                        }
                                        Preferences.saveBTAddress(LoginMexicoActivity.this, flag_controler_mac_address);
                                        // Logs in as a manual attempt, so the typed digits are the
                                        // account.
                                        login(false);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                } else {
                                    discoverFlag();
                                }
                            }

                            @Override
                            public void no() {
                                //输入taxi number
                                diaEnterTaxiNumberShow();
                            }
                        }, bt_left_id, R.string.enter_taxi_number);
                    } else if (localdevicelist.size() == 1) {//找到一个流动 直接登陆
                        // With exactly one flag found, its address is saved for later launches and
                        // used straight away.
                        Log.e(TAG, "find 1 flag device do login");
                        flag_controler_mac_address = localdevicelist.get(0).getDevice_id();
                        Preferences.saveBTAddress(LoginMexicoActivity.this, flag_controler_mac_address);
                        login(false);
                    } else if (!TextUtils.isEmpty(Preferences.getBTAddress(LoginMexicoActivity.this))) {//发现多余1个流动 从本地匹配
                        boolean exist = false;
                        for (Flag_TaxiNumber sbean : serverdevicelist) {
                            Log.d("TAG", Preferences.getBTAddress(LoginMexicoActivity.this));
                            Log.d("TAG", sbean.getDevice_id());
                            if (Preferences.getBTAddress(LoginMexicoActivity.this).equals(sbean.getDevice_id())) {
                                Log.e(TAG, "find flag_controler_mac_address with your exist mac address");
                                flag_controler_mac_address = sbean.getDevice_id();
                                exist = true;
                                break;
                            }
                        }
                        if (exist) {
                            Preferences.saveBTAddress(LoginMexicoActivity.this, flag_controler_mac_address);
                            login(false);
                        } else {
                            // Otherwise each found device is labelled with its server taxi number,
                            // or with the no_taxi_number text when the server does not know it, so
                            // the chooser shows readable entries.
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
                    } else {
                        // The same labelling is done when no address is stored, and then the
                        // chooser opens.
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
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            }
        }

    }

    /**
     * Sets up the screen and the Bluetooth receiver, then waits to build the layout and start
     * logins until the background step has read the stored flag address, the position, the server
     * flag list and the default driver.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets a Spanish locale both as the process default and on the base context's resources,
        // so strings load in Spanish whatever the device setting.
        Locale locale = new Locale("es", "ES");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // GPS状态检测
        SystemUtil.changeBrightDim(LoginMexicoActivity.this, 0.5f);
        GPSUtil.startScan(LoginMexicoActivity.this);
        // The screen is dimmed to half while the GPS scan starts, then set to the brightness saved
        // in preferences.
        SystemUtil.changeBrightDim(LoginMexicoActivity.this, Preferences.getBrightness(this));
        // BlueTooth
        registerReceiver();

        flag_control_name = "linvor";
        // LongOperation runs longExcute and then uiUpdate; uiUpdate reads the fields longExcute
        // wrote, so setting the layout and calling init happen only after the network calls
        // return.
        new LongOperation(this, new Excution() {
            RequestResult<DefaultDriver> response_d = null;
            RequestResult<List<Flag_TaxiNumber>> response = null;

            @Override
            public void longExcute() {
                GPSUtil.wait(500, 60000);
                // A stored address becomes the flag address at once, so a later tap on login goes
                // straight to login without a discovery.
                hostname = Preferences.getBTAddress(LoginMexicoActivity.this);
                System.out.println("hostname=" + hostname);
                if (hostname != null)
                    flag_controler_mac_address = hostname;

                //获得现在位置的坐标
                LatLng googleLatlng = GPSUtil.transform(
                        Preferences.getCurLatitude(LoginMexicoActivity.this),
                        Preferences.getCurLongitude(LoginMexicoActivity.this));
                // The position comes from coordinates saved in preferences and passed through
                // GPSUtil.transform; dologin later sends it with the login.
                cur_lat = googleLatlng.latitude;
                cur_long = googleLatlng.longitude;

                Map<String, String> map = new HashMap<String, String>();
                // The company ID is sent as text; the same map, with deviceid added, is reused for
                // the default-driver request.
                map.put("compid", Preferences.getRegistCompid(LoginMexicoActivity.this) + "");
                response = HttpClientUtil.performWEBSERVICEMulti("get_flag_taxinumber", map, Flag_TaxiNumber.class, LoginMexicoActivity.this);
                if (response.isSuccess())
                    serverdevicelist = response.getResult();
                // 获取设备绑定的默认司机
                map.put("deviceid", hostname);
                // The default driver bound to this device address supplies the account for
                // automatic logins.
                response_d = HttpClientUtil.performWEBSERVICEOneRow("get_default_driver_by_deviceid", map, DefaultDriver.class, LoginMexicoActivity.this);
                // 看是会否是登出的操作
                Bundle bundle = getIntent().getExtras();
                // The launcher's extras decide whether this is a normal start or a logout.
                if (bundle != null) {
                    autologinwithoutdelay = bundle.getBoolean("autologinwithoutdelay");
                    isforcelogout = bundle.getBoolean("isforcelogout");
                }
            }

            @Override
            public void uiUpdate() {
                // The server default is taken first, then a non-empty stored account ID wins, e.g.
                // server "1001" and stored "2002" give "2002".
                if (response_d.isSuccess()) {
                    defaultaccountid = response_d.getResult().getAccountID();
                }

                System.out.println("PreferencesAccountID=" + Preferences.getAccountID(LoginMexicoActivity.this));
                String temp = Preferences.getAccountID(LoginMexicoActivity.this);
                if (temp.equals("") == false)
                    defaultaccountid = temp;
                System.out.println("defaultaccountid=" + defaultaccountid);

                // Keeps the screen on while the login screen waits.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                setContentView(R.layout.activity_login_phone);
                // init looks up every view by id, so it must follow setContentView.
                init();


                // Building MyRunnable starts its thread at once, so auto-login begins here unless
                // the session was force-ended.
                if (!isforcelogout) {
                    mr = new MyRunnable();
                } else {
                    DialogUtil.showLongToast(LoginMexicoActivity.this, R.string.forcelogout);
                }

                // The background services start only on a launch that keeps immediate auto-login,
                // not when the extras turn it off.
                if (autologinwithoutdelay) {
                    startRebootService();
                    startAutoUpdateService();

                    //启动网络异常检测service
                    startNetworkService();
                    //启动蓝牙检测service
                    startBluetoothService();
                }
            }

            @SuppressWarnings("unused")
            private void startRebootService() {
                // 启动RebootService
                System.out.println("start RebootService");
                Intent intent = new Intent();
                intent.setClass(LoginMexicoActivity.this, RebootService.class);
                Log.d(TAG, "prepare to start RebootService.");
                LoginMexicoActivity.this.startService(intent);
                Log.d(TAG, "start RebootService ok!");
            }

            @SuppressWarnings("unused")
            private void startAutoUpdateService() {
                // 启动AutoUpdateApkService
                Intent intent = new Intent();
                intent.setClass(LoginMexicoActivity.this, AutoUpdateApkService.class);
                Log.d(TAG, "prepare to start AutoUpdateApkService.");
                LoginMexicoActivity.this.startService(intent);
                Log.d(TAG, "start AutoUpdateApkService ok!");
            }

            private void startNetworkService() {
                // 启动NetworkService
                System.out.println("start NetworkService");
                Intent intent = new Intent();
                intent.setClass(LoginMexicoActivity.this, NetworkService.class);
                Log.d(TAG, "prepare to start NetworkService.");
                LoginMexicoActivity.this.startService(intent);
                Log.d(TAG, "start NetworkService ok!");
            }

            private void startBluetoothService() {
                System.out.println("start BluetoothService");
                Intent intent = new Intent();
                intent.setClass(LoginMexicoActivity.this, BluetoothService.class);
                Log.d(TAG, "prepare to start BluetoothService.");
                LoginMexicoActivity.this.startService(intent);
                Log.d(TAG, "start BluetoothService ok!");
            }

        }).execute();

    }


    /**
     * 注册监听蓝牙搜索的广播
     */
    private void registerReceiver() {
        // One receiver instance is registered for both actions, so a single onReceive sees each
        // found device and the end of discovery; release() unregisters it.
        myReceive = new MyReceiver();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(myReceive, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(myReceive, filter);
    }


    /**
     * 从本地发现的流动列表中取出流动号或mac地址
     */
    private List<String> getStringList(String str) {
        // "name" gives taxi numbers and "address" gives device addresses in the same order, so one
        // spinner position indexes both lists; any other key gives an empty list.
        List<String> list = new ArrayList<String>();
        for (Flag_TaxiNumber bean : localdevicelist) {
            if (str.equals("name")) {//监听蓝牙广播，返回的是流动号
                list.add(bean.getTaxinumber());
            } else if (str.equals("address")) {
                list.add(bean.getDevice_id());
            }
        }
        return list;
    }

    /**
     * Lets the driver pick one of several found flags by taxi number; the selected position maps
     * back to an address, which yes saves and logs in with. It always returns an empty string.
     */
    private String diaBTShow() {
        final View mobileView = LayoutInflater.from(this).inflate(
                R.layout.choose_bt, null);
        final List<String> btaddresslist = getStringList("address");
        final Spinner spinner_countrycode = (Spinner) mobileView.findViewById(R.id.spinner_bt);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                LoginMexicoActivity.this, android.R.layout.simple_spinner_item,
                getStringList("name"));//监听蓝牙广播，返回的是流动号
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_countrycode.setAdapter(adapter);
        spinner_countrycode
                .setOnItemSelectedListener(new OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parentView,
                                               View selectedItemView, int position, long id) {
                        // position indexes btaddresslist because both lists were built from
                        // localdevicelist in the same order.
                        flag_controler_mac_address = btaddresslist.get(position);//蓝牙流动的mac地址
                    }

                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                });
        CustomDialog cdlg = new CustomDialog(this, mobileView,
                new CustomDialog.DialogOperation() {
                    @Override
                    public void no() {

                    }

                    @Override
                    public void yes() {
                        //flag_controler_mac_address蓝牙流动的mac地址
                        System.out.println(flag_controler_mac_address);
                        Preferences.saveBTAddress(LoginMexicoActivity.this, flag_controler_mac_address);
                        // The chosen address is stored so later launches and the login button can
                        // reuse it without a discovery.
                        login(false);
                    }
                });

        cdlg.setFstBtnId(R.string.okbutton).setSndBtnId(R.string.cancelbutton)
                .setTitleId(R.string.choose_taxi_number).show();
        return "";
    }

    /**
     * Asks for a taxi number and looks it up ignoring case in the server list; the dialog stays
     * open on an empty entry or when no address is known, and closes only just before a login.
     */
    private String diaEnterTaxiNumberShow() {
        final View view = LayoutInflater.from(this).inflate(
                R.layout.enter_taxi_number, null);
        final EditText taxi_number = (EditText) view
                .findViewById(R.id.taxi_number);

        cdlg = new CustomDialog(this, view,
                new CustomDialog.DialogOperation() {
                    @Override
                    public void no() {

                    }

                    @Override
                    public void yes() {
                        // Input is trimmed before comparing, so "  abc12 " is treated like
                        // "ABC12".
                        if (!taxi_number.getText().toString().trim().equals("")) {
                            for (Flag_TaxiNumber sbean : serverdevicelist) {
                                Log.d("TAG", taxi_number.getText().toString().trim().toUpperCase());
                                Log.d("TAG", sbean.getTaxinumber().toUpperCase());
                                if (taxi_number.getText().toString().trim().toUpperCase().equals(sbean.getTaxinumber().toUpperCase())) {
                                    Log.e(TAG, "find flag_controler_mac_address with your regist taxi number");
                                    flag_controler_mac_address = sbean.getDevice_id();
                                    break;
                                }
                            }
                            try {
                                if (flag_controler_mac_address == null) {
                                    DialogUtil.showLongToast(LoginMexicoActivity.this, R.string.can_not_find_flag_warning);
                                    return;
                                }
                                cdlg.closeDialog();
                                Preferences.saveBTAddress(LoginMexicoActivity.this, flag_controler_mac_address);
                                // The flag address is saved before the manual login so the next
                                // launch starts from it.
                                login(false);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            DialogUtil.showLongToast(LoginMexicoActivity.this, R.string.please_enter_taxi_number);
                        }
                    }
                });

        // setAutoClose(false) keeps the dialog up after yes so the driver can correct the number;
        // closeDialog runs only when an address is known.
        cdlg.setFstBtnId(R.string.yesbutton).setSndBtnId(R.string.cancelbutton).setTitleId(R.string.enter_taxi_number).setAutoClose(false);
        cdlg.show();

        return "";
    }

    /**
     * Binds the keypad: each digit button appends through clicknum, clear empties the entry, and
     * login starts either the exit path or a login.
     */
    private void init() {
        ll_conn_error_login = (LinearLayout) findViewById(R.id.ll_conn_error_login);
        ll_login_error = (LinearLayout) findViewById(R.id.ll_login_error);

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
                clicknum("");// 清空
            }
        });

        login = (Button) findViewById(R.id.login);
        login.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showhideLoginerror("");
                System.out.println(accountid.length());
                // A ten-digit entry is treated as the exit password rather than an account, e.g.
                // typing 1234567890 calls exit() instead of logging in.
                if (accountid.length() == 10) {
                    System.out.println("exit");
                    exit();
                } else {
                    // With a known flag address it logs in directly; otherwise it tries the saved
                    // address or a Bluetooth discovery.
                    if (flag_controler_mac_address != null) {
                        login(false);
                    } else {
                        find_flag_controler_mac_address();
                    }
                }
            }
        }); // 登录
        // A stored account ID is filled in both on screen and in accountid, so setloginbt enables
        // the login button at once.
        if (Preferences.getAccountID(this).equals("") == false) {
            accountid_tv.setText(Preferences.getAccountID(this));
            accountid = Preferences.getAccountID(this);
        }

        setloginbt();

    }

    /**
     * Starts a fresh Bluetooth search; results arrive in MyReceiver, which clears the progress
     * dialog and picks a flag when discovery finishes.
     */
    private void discoverFlag() {
        //重新添加流动
        Log.d(TAG, "=====discovery bluetooth flag!");
        // A new list each time keeps devices from an earlier search from counting.
        localdevicelist = new ArrayList<Flag_TaxiNumber>();
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mAdapter.startDiscovery()) {
            // No discovery runs (e.g. Bluetooth is off), so no finished broadcast comes: nothing was found
            myReceive.onReceive(this, new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            return;
        }
        // The progress dialog cannot be cancelled, so the driver waits until the finished
        // broadcast dismisses it.
        dialog = new ProgressDialog(LoginMexicoActivity.this);
        dialog.setCancelable(false);
        dialog.setMessage(getText(R.string.discover_bluetooth_flag_warning));
        dialog.setTitle(getText(R.string.loadinginfo));
        dialog.show();
    }

    /**
     * 使用保存的流动mac地址登录，没有保存时搜索蓝牙流动
     */
    protected void find_flag_controler_mac_address() {
        // Uses the address saved in preferences when there is one; with none, discovery is the
        // only way to find a flag.
        final String address = Preferences.getBTAddress(LoginMexicoActivity.this);
        if (TextUtils.isEmpty(Preferences.getBTAddress(LoginMexicoActivity.this))) {
            discoverFlag();
        } else {
            // Runs without a progress dialog; when canconnect holds, the saved address is used for
            // login, otherwise the driver is asked whether to search for another flag (yes) or
            // keep the saved one (no).
            new LongOperation(this, new Excution() {
                InputStream mmInStream;
                OutputStream mmOutStream;
                boolean canconnect = true;

                @Override
                public void longExcute() {
                }

                @Override
                public void uiUpdate() {
                    if (canconnect) {
                        flag_controler_mac_address = address;
                        // Login uses the saved address as both deviceid and hostname.
                        login(false);
                    } else {
                        String string = LoginMexicoActivity.this.getString(R.string.change_taxi_warning_without_taxinumber);
                        if (Preferences.getLast_TaxiNumber(LoginMexicoActivity.this).equals("") == false)
                            string = LoginMexicoActivity.this.getString(R.string.change_taxi_warning)
                                    + Preferences.getLast_TaxiNumber(LoginMexicoActivity.this);
                        DialogUtil.showYesNoDialogWithoutForceNoWithButtonResid(LoginMexicoActivity.this, string, new DialogOperation() {

                            @Override
                            public void yes() {
                                discoverFlag();
                            }

                            @Override
                            public void no() {
                                flag_controler_mac_address = address;
                                login(false);
                            }
                        }, R.string.yesbutton, R.string.nobutton);
                    }
                }
            }).setShowDialog(false).execute();
        }
    }

    /**
     * Fetches the exit password and, if it is non-empty and equals the typed digits, opens
     * ExitActivity with the logout extra; any other result shows a toast.
     */
    protected void exit() {
        new LongOperation(this, new Excution() {
            RequestResult<Pwd> response = null;

            @Override
            public void longExcute() {
                Map<String, String> map = new HashMap<String, String>();
                response = HttpClientUtil.performWEBSERVICEOneRow("getDriverPSW", map, Pwd.class, LoginMexicoActivity.this);
                if (response.isSuccess()) {
                    pwd = response.getResult().getPwd();
                } else {
                    // A failed request leaves the password empty, which uiUpdate rejects, so
                    // exiting needs a successful fetch.
                    pwd = "";
                }
                System.out.println("pwd =" + pwd);
            }

            @Override
            public void uiUpdate() {
                if (!TextUtils.isEmpty(pwd) && pwd.equals(accountid)) {
                    Intent intent = new Intent();
                    intent.setClass(LoginMexicoActivity.this, ExitActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing
                    // ExitActivity in the task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("logout", true);
                    startActivity(intent);
                } else {
                    DialogUtil.showLongToast(LoginMexicoActivity.this, "Password is invalid!");
                }
            }
        }).execute();
    }

    /**
     * Dialog shown when the account is already online; it is closed by its buttons or by the
     * countdown.
     */
    private CustomDialog alreadylogindia;
    /**
     * Shows the seconds left in that dialog.
     */
    private TextView showaccounttime;
    /**
     * Taxi number dialog, kept in a field so its yes handler can close it.
     */
    private CustomDialog cdlg;

    private MyShowAlreadyLoginRunnable myShowAlreadyLoginRunnable;

    /**
     * Back is ignored, so the driver cannot leave the login screen that way.
     */
    @Override
    public void onBackPressed() {
        // Do Nothing
    }

    /**
     * 先检查账号是否已登录，再执行登录
     */
    protected void login(boolean isauto) {
        // Saved for the countdown thread, whose timeout calls dologin without access to this
        // parameter.
        myisauto = isauto;
        hostname = flag_controler_mac_address;
        // Asks check_isaccount_login whether the account is already online; a success response
        // means it is, and the driver gets a dialog with a countdown before the login is forced,
        // while any other response goes straight to dologin.
        new LongOperation(LoginMexicoActivity.this, new Excution() {
            RequestResult<User> response = null;

            @Override
            public void longExcute() {
                Log.d(TAG, "isauto=" + isauto);
                // 如果是autologin，把flag_controler_mac_address转换成accountid
                if (isauto && TextUtils.isEmpty(defaultaccountid)) {
                    Map<String, String> map1 = new HashMap<String, String>();
                    map1.put("deviceid", hostname);
                    RequestResult<DefaultDriver> response1 = HttpClientUtil.performWEBSERVICEOneRow("get_default_driver_by_deviceid", map1,
                            DefaultDriver.class, LoginMexicoActivity.this);
                    if (response1.isSuccess()) {
                        defaultaccountid = response1.getResult().getAccountID();
                    }
                }
                Map<String, String> map = new HashMap<String, String>();
                // Automatic logins use the default account and manual ones the typed digits.
                map.put("accountid", isauto ? defaultaccountid : accountid);
                map.put("deviceid", hostname);
                response = HttpClientUtil.performWEBSERVICEOneRowResponseSwithDataAndErrorname("check_isaccount_login", map, User.class,
                        LoginMexicoActivity.this, "login_error");
            }

            @Override
            public void uiUpdate() {
                if (response.isSuccess()) {
                    final View view = LayoutInflater.from(LoginMexicoActivity.this).inflate(R.layout.alreadylogin, null);
                    showaccounttime = (TextView) view.findViewById(R.id.showaccounttime);
                    myShowAlreadyLoginRunnable = new MyShowAlreadyLoginRunnable();
                    alreadylogindia = new CustomDialog(LoginMexicoActivity.this, view, new DialogOperation() {
                        @Override
                        public void yes() {
                            System.out.println("Click Yes!");
                            // Stopping the countdown first keeps it from calling dologin a second
                            // time after yes.
                            myShowAlreadyLoginRunnable.setStopThread(true);
                            dologin(isauto);
                            isshowDialog = false;
                        }

                        @Override
                        public void no() {
                            System.out.println("Click No!");
                            myShowAlreadyLoginRunnable.setStopThread(true);
                            isshowDialog = false;
                        }
                    });
                    // isshowDialog pauses the auto-login timer while the dialog is open; both
                    // buttons and the countdown timeout clear it.
                    isshowDialog = true;
                    alreadylogindia.setFstBtnId(R.string.yesbutton).setSndBtnId(R.string.cancelbutton).setTitleId(R.string.app_name)
                            .setAutoClose(true).show();
                } else {
                    // The account is not online elsewhere, so the real login is sent without
                    // asking.
                    dologin(isauto);
                }
            }
        }).execute();
    }

    /**
     * Sends the real login with the account, position, device address, company, flag status and
     * last order id; with an empty account nothing is sent and uiUpdate does nothing.
     */
    protected void dologin(final boolean isauto) {
        // The passcode flag is reset before each login attempt.
        Preferences.setHasPasscode(LoginMexicoActivity.this, false);
        new LongOperation(LoginMexicoActivity.this, new Excution() {
            RequestResult<User> response = null;

            @Override
            public void longExcute() {
                Log.d(TAG, "isauto=" + isauto);
                String tmpaccount_id;
                if (isauto)
                    tmpaccount_id = defaultaccountid;
                else
                    tmpaccount_id = accountid;
                if (tmpaccount_id.equals("") == false) {
                    // The address is read again here because the dialog or the countdown may run
                    // this after the flag was changed.
                    hostname = flag_controler_mac_address;
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("changetoonline", "Y");
                    map.put("latitude", cur_lat + "");
                    map.put("longitude", cur_long + "");
                    map.put("account_id", tmpaccount_id);
                    map.put("hostname", hostname);
                    map.put("compid", Preferences.getRegistCompid(LoginMexicoActivity.this) + "");
                    map.put("taxi_flag_status", "1");
                    map.put("last_order_id", Preferences.getLast_order_id(LoginMexicoActivity.this));
                    response = HttpClientUtil.performWEBSERVICEOneRowResponseSwithDataAndErrorname("UserloginChk_US", map, User.class,
                            LoginMexicoActivity.this, "login_error");
                }
            }

            @Override
            public void uiUpdate() {
                // response stays null when the account was empty, so no result is handled.
                if (response != null) {
                    afterlogin(response, isauto);
                }
            }
        }).execute();
    }

    private void startAppService() {
        // chat service
        System.out.println("start XMPPService");
        Intent intent = new Intent();
        intent.setClass(LoginMexicoActivity.this, XMPPService.class);
        Log.d(TAG, "prepare to start XMPPService.");
        LoginMexicoActivity.this.startService(intent);
        Log.d(TAG, "start chatservice ok!");
    }

    /**
     * Synchronized so two finished logins cannot run it at once; once the auto-login timer has
     * been stopped, later results are ignored, e.g. a timer attempt finishing after a successful
     * manual login does nothing.
     */
    private synchronized void afterlogin(final RequestResult<User> response, boolean isauto) {
        if (mr == null || !mr.isStopThread()) {
            if (response.isSuccess()) {
                Preferences.setUser(LoginMexicoActivity.this, response.getResult());
                // The taxi number from the login is kept as the last taxi number, which the
                // no-flag dialog later offers.
                Preferences.setLast_TaxiNumber(LoginMexicoActivity.this, response.getResult().getTaxiNumber());
                if (mr != null) {
                    mr.setStopThread(true);// 停止线程

                }
                Intent intent = new Intent(LoginMexicoActivity.this, MainMexicoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("isautologin", isauto);
                intent.putExtras(bundle);
                startActivity(intent);
                // The receiver is unregistered before finishing so no discovery broadcast reaches
                // a finished activity.
                release();
                this.finish();
            } else {
                showhideLoginerror(response.getResponse());
            }
        }
    }

    /**
     * Clearing the field keeps a second call from unregistering again.
     */
    private void release() {
        Log.d(TAG, "release()");
        if (myReceive != null) {
            unregisterReceiver(myReceive);// 登陆后，注销接收者
            myReceive = null;
        }
    }

    /**
     * Empty text hides the error area; four known English server messages are replaced by
     * localized strings, and any other text is shown as it is.
     */
    protected void showhideLoginerror(String response) {
        if (response.equals("")) {
            login_error.setText("");
            ll_login_error.setVisibility(LinearLayout.GONE);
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
            ll_login_error.setVisibility(LinearLayout.VISIBLE);
        }
    }

    /**
     * An empty string clears the entry and shows the placeholder; the first digit replaces the
     * placeholder and later digits append to both the shown text and accountid, e.g. 4 then 2
     * gives "42".
     */
    private void clicknum(String string) {
        if (string.equals("")) {
            accountid = "";
            accountid_tv.setText(R.string.driver_driver_login_accountID);

        } else {
            if (accountid.equals("")) {
                accountid_tv.setText(string);
            } else {
                accountid_tv.setText(accountid_tv.getText() + string);
            }
            accountid = accountid + string;
        }
        setloginbt();
    }

    // 如果accountid为空，则设置登录按钮为不可用
    private void setloginbt() {
        // Login is enabled only when digits have been typed.
        if (accountid.equals("")) {
            login.setEnabled(false);
        } else {
            login.setEnabled(true);
        }
    }

    /**
     * Background loop that posts automatic login attempts to a Handler, which calls login(true) on
     * the Handler's thread.
     */
    private class MyRunnable implements Runnable {

        private boolean stopThread = false;
        /**
         * Sixty seconds between attempts.
         */
        private int SLEEPTIME = 60 * 1 * 1000;
        private Handler myHandler = null;
        /**
         * @Description: 准备登陆
         */
        private final int login = 0x1234;

        public MyRunnable() {
            // Handler() binds to the Looper of the thread that builds this object, so login(true)
            // runs there and not on the loop thread.
            this.myHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case login:
                            // Checked again here because stopThread may be set after the message
                            // was posted.
                            if (!stopThread) {
                                dologin();
                            }
                            break;
                    }
                }
            };
            new Thread(this).start();
        }

        private void dologin() {
            login(true);
        }

        @Override
        public void run() {
            try {
                do {
                    System.out.println(stopThread);
                    // Without immediate auto-login, the first attempt waits 60 seconds; with it,
                    // the first attempt is posted at once and later ones every 60 seconds.
                    if (!autologinwithoutdelay) {
                        Thread.sleep(SLEEPTIME);
                    }
                    // No attempt is posted while the already-logged-in dialog is open.
                    if (!Thread.interrupted() && !stopThread && !isshowDialog) {
                        Message msg = new Message();
                        msg.what = login;
                        myHandler.sendMessage(msg);
                    }
                    if (autologinwithoutdelay)
                        Thread.sleep(SLEEPTIME);
                } while (!Thread.interrupted() && !stopThread);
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
     * Counts down in the already-logged-in dialog and forces the login when it reaches zero,
     * unless a dialog button stopped it first.
     */
    private class MyShowAlreadyLoginRunnable implements Runnable {

        private boolean stopThread = false;
        /**
         * Decremented before each display, so the dialog first shows 20 and reaches 0 about 20
         * seconds later.
         */
        private int time = 21;
        private int SLEEPTIME = 1 * 1 * 1000;
        private Handler myHandler = null;
        /**
         * @Description: 显示倒计时
         */
        private final int showtime = 0x1234;
        private final int sendmessage = 0x1235;
        private final int mrhideRecordLayout = 0x1236;

        public MyShowAlreadyLoginRunnable() {
            // Bound to the building thread's Looper like MyRunnable's Handler, so the text updates
            // and dologin run there.
            this.myHandler = new Handler() {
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
                    }
                }

            };
            new Thread(this).start();
        }

        private void showtime() {
            showaccounttime.setText(time + "");
        }

        /**
         * On timeout, closes the dialog, logs in with the mode saved by login and lets the
         * auto-login timer post again.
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
                    time--;
                    Message msg = new Message();
                    msg.what = showtime;
                    myHandler.sendMessage(msg);
                    // At zero the login is posted and the loop ends after one more sleep.
                    if (time == 0) {
                        msg = new Message();
                        msg.what = sendmessage;
                        myHandler.sendMessage(msg);
                        stopThread = true;
                    }
                    Thread.sleep(SLEEPTIME);
                    // A stop from a dialog button is seen only after the current one-second sleep,
                    // so one more tick may be shown.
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
