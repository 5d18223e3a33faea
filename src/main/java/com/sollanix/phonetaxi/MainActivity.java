/*
 * Runs the driver's main screen of a taxi dispatch app. It loads fare and config values from the
 * web service, then wires the panels for incoming order requests, accept and reject, confirmation,
 * voice messages, road situations and the flag buttons that start and end a metered trip. Most
 * server calls go through LongOperation, whose longExcute fills fields that its uiUpdate then
 * reads to change the views. The My*Runnable inner classes run their own threads that post Handler
 * messages on fixed intervals, driving countdowns, blinking buttons, screen dimming and periodic
 * position and flag polling. A trip is metered between startCalculating and stopCalculating, which
 * share totalDistance, waitingtime and the Location fields with two Timers and the GPS listener.
 * flag(0) opens a trip row on the server and flag(1) closes it, with rowid linking the two, and
 * release tears down receivers, helpers and GPS on logout or destroy.
 */
package com.sollanix.phonetaxi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.sollanix.core.date.KDate;
import com.sollanix.core.date.Kalendar;
import com.sollanix.core.lazy.LongOperation;
import com.sollanix.core.lazy.LongOperation.Excution;
import com.sollanix.core.util.CommonUtil;
import com.sollanix.core.util.GPSUtil;
import com.sollanix.core.util.NetworkUtil;
import com.sollanix.core.util.StrUtils;
import com.sollanix.core.util.SystemUtil;
import com.sollanix.phonetaxi.bean.Account_Profile;
import com.sollanix.phonetaxi.bean.Buddy;
import com.sollanix.phonetaxi.bean.ChatEntity;
import com.sollanix.phonetaxi.bean.CommomBean;
import com.sollanix.phonetaxi.bean.CusomerInfo;
import com.sollanix.phonetaxi.bean.Daily_Report;
import com.sollanix.phonetaxi.bean.Order;
import com.sollanix.phonetaxi.bean.Position;
import com.sollanix.phonetaxi.bean.Situation;
import com.sollanix.phonetaxi.bean.TripEntity;
import com.sollanix.phonetaxi.bean.User;
import com.sollanix.phonetaxi.communication.RequestResult;
import com.sollanix.phonetaxi.dao.ChatDAO;
import com.sollanix.phonetaxi.helper.BTSerial;
import com.sollanix.phonetaxi.helper.BTSerialHelper;
import com.sollanix.phonetaxi.helper.DownloadAudio;
import com.sollanix.phonetaxi.helper.DownloadAudioHelper;
import com.sollanix.phonetaxi.helper.SituationHelper;
import com.sollanix.phonetaxi.helper.Situations;
import com.sollanix.phonetaxi.helper.XMPPBridge;
import com.sollanix.phonetaxi.helper.XMPPServiceBridge;
import com.sollanix.phonetaxi.preferences.Preferences;
import com.sollanix.phonetaxi.service.XMPPService;
import com.sollanix.phonetaxi.util.DialogUtil;
import com.sollanix.phonetaxi.util.HttpClientUtil;
import com.sollanix.phonetaxi.wrapper.CustomDialog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ForceCloseExceptionHandalingActivity implements
        OnTouchListener {
    private static final String TAG = "MainActivity";
    public static final boolean test = true;
    /**
     * Menu item ids as offsets from Menu.FIRST; each must differ from the others because
     * onOptionsItemSelected switches on them.
     */
    private static final int MENU_SETIP = Menu.FIRST + 5;
    private static final int MENU_REPORT = Menu.FIRST + 2;
    private static final int MENU_CHANGECOLOR = Menu.FIRST + 3;
    private static final int MENU_CHANGESO = Menu.FIRST + 4;
    private static final int MENU_PAIRING = Menu.FIRST + 1;
    private static final int MENU_W_REPORT = Menu.FIRST + 6;
    /**
     * Recipient tag of the current voice recording, "customer" or "call_center" as passed to
     * driver_start_recording; stopRecord copies it onto the outgoing ChatEntity.
     */
    private String msgFlag = "";
    /**
     * Toggled by changeStyleMode and changeStyleMode_new; it starts true, so the first toggle
     * turns it false and picks the dimmer setting.
     */
    private boolean isAutoBrightness = true;

    /**
     * Wall-clock milliseconds when beginRecording last returned normally; stopRecord subtracts it
     * from the current time to get the clip length.
     */
    private long beginrecordtime = 0;

    private RelativeLayout rootlayout;
    private LinearLayout ll_record;
    private LinearLayout ll_menu;
    private BTSerial btSerialHelper;
    private Situations situationHelper;
    private DownloadAudio downloadAudioHelper;
    public Location mCurrentLocation;
    private TextView showaccounttime;
    private TextView neworder_sec;
    private TextView neworder_address;
    private TextView new_order_address_div_id;
    private TextView neworder_nearest;
    private TextView neworder_servicefee;
    private TextView confirmorder_address;
    private TextView confirmorder_nearest;
    private TextView confirmorder_phone;
    private TextView confirmorder_cust;
    private TextView driveraccount;
    private TextView seconddesc;
    private User user;
    /**
     * Server row id of the open trip, set from a SUCCESS reply of insert_taxi_trip and cleared in
     * the uiUpdate of update_taxi_trip; flag(1) closes a trip only while it is non-null.
     */
    private String rowid = null;
    /**
     * Local record of the trip, built by insert_taxi_trip and completed by update_taxi_trip; its
     * pickup and dropoff times are millisecond strings that calculateFare_uber_new subtracts.
     */
    private TripEntity curTrip;
    /**
     * Position last sent by setGPS; a latitude of 0 means nothing has been sent yet, which makes
     * the next call send unconditionally.
     */
    double last_lat = 0.0;
    double last_long = 0.0;
    private LinearLayout driver_traffic;
    private LinearLayout driver_smoke;
    private LinearLayout driver_speed;
    private LinearLayout driver_business;
    private LinearLayout customer_calling_btn_id;
    private LinearLayout callcenter_calling_btn_id;
    private LinearLayout callcenter_calling_btn_id1;
    private LinearLayout driver_meter;
    private LinearLayout driver_flagon;
    private LinearLayout driver_flagon1;
    private LinearLayout driver_flagon2;
    private LinearLayout driver_flagdown;
    private LinearLayout driver_flagdown1;
    private LinearLayout driver_flagdown2;
    private LinearLayout driver_setting;
    private LinearLayout logout;

    private ImageView star1;
    private ImageView star2;
    private ImageView star3;
    private ImageView star4;
    private ImageView star5;
    private LinearLayout driver_accept;
    private LinearLayout driver_cancel;
    private LinearLayout driver_reject;
    private LinearLayout driver_accept_reject_panel;
    private LinearLayout driver_main_panel;
    private LinearLayout driver_confirm_panel;
    private LinearLayout driver_byother_panel;
    private LinearLayout black_panel;
    private LinearLayout changecolorstyle;
    private Button send;
    private LinearLayout driver_confirm;
    private TextView pa_name_cht;

    private TextView showreplaytime;

    private ChatPlayer mChatMedia;
    /**
     * Together with flagtype "B" this decides whether onCreateOptionsMenu offers the pairing item.
     */
    private boolean isneedshowpairing = true;

    /**
     * Audio file path that a successful accept queues twice when it is non-empty.
     */
    public String nearbypath = "";
    public String des_nearbypath = "";

    /**
     * Trip time counters: completetime counts TimerMethod's minute ticks and waitingtime the ticks
     * in which the car moved less than the accuracy radius; startDistanceTimer and
     * clearCalculating zero them.
     */
    int starttime = 0;
    int completetime = 0;
    int currenttime = 0;
    int waitingtime = 0;
    /**
     * Booking fee in the fare currency; the default 20 is replaced by get_taxifare_details and
     * again by flag(0), which takes it from the accepted order or sets 0 when there is no current
     * order.
     */
    double booking_fee = 20;
    double fare = 0.0;

    /**
     * Sent to Calculatefare as additionalfee together with fare and booking_fee.
     */
    int additional_fee = 0;

    String calculatetype = "hkrules";

    /**
     * Parameters of calculateFare_hkrules: a first 2000 m for the flat 20, then 1.5 per further
     * 200 m and per waiting minute; hkrules_farelimit is compared with the current fare.
     */
    int hkrules_standarddistance = 2000;
    int hkrules_standarddistancecharge = 20;
    double hkrules_farelimit = 72.5;
    double hkrules_uptofarelimit_charge = 1.5;
    double hkrules_afterfarelimit_charge = 1;
    int hkrules_subsequentdistance_tocharge = 200;

    /**
     * Defaults for the distance-or-time fare; onCreate overwrites all four from
     * get_taxifare_details when that call answers SUCCESS.
     */
    double uber_minfare = 8;
    double uber_basefare = 3.5;
    double uber_perunit_charge = 2.75;
    double uber_perminute_charge = 0.55;

    /**
     * Working Location objects of the meter: previousLocation is the point distance is measured
     * from, currentLocation the latest position, and the two time locations bracket each minute
     * for the waiting check. They are reused through setLatitude and setLongitude rather than
     * replaced.
     */
    private Location currentLocation;
    private Location previousLocation;
    private Location previoustimelocation;
    private Location currenttimelocation;
    /**
     * The minute timer and the 6-second distance timer; both are daemon Timers and are created
     * anew on each start because a cancelled java.util.Timer cannot schedule further tasks.
     */
    private Timer myTimer;
    private Timer myDistanceTimer;
    public Location mPreviousLocation;
    public float mCurrentBearing = 0;
    public float mPreviousBearing = 0;
    /**
     * Set by addDistance and cleared by each TimerMethod tick, so a tick calls addDistance itself
     * only when nothing else did during the past minute.
     */
    public boolean checkforupdatedistance = false;
    /**
     * When true, init relabels the six flag buttons with the start-trip and end-trip texts and
     * switchColor reads it.
     */
    public boolean visiblitycheck_drivermeter = false;
    private static SensorManager mSensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private Sensor sensor;
    private LocationManager manager;
    private MyRunnable mr;
    /**
     * Bearing change in degrees above which the GPS listener adds the distance covered so far.
     */
    private static float angletocheck = 5;

    /**
     * Taken from the launching intent's extras; when true the account-id dialog is shown once
     * loading finishes.
     */
    private boolean isautologin = false;
    /**
     * Guards btSerialHelper.start(): onCreate's uiUpdate, the account dialog's close button and
     * its countdown each start it only while this is false, so those three places start it at most
     * once.
     */
    private boolean isbtSerialHelperstarted = false;
    private MyBlinkRunnable mbr;
    private OrderTimeRunnable orderTimeRun;
    private MyReceiver myReceive;
    /**
     * Broadcast action that MyReceiver reacts to; registerReceiver adds it to the filter.
     */
    public static String play_audio_from_translation = "play_audio_from_translation";
    /**
     * Trace text appended by addDistance, TimerMethod and the GPS listener during a trip;
     * clearCalculating empties it and stopCalculating logs it.
     */
    private String logfiletext = "";
    float[] RR = new float[9];
    float[] values = new float[3];
    /**
     * Seconds the dim countdown starts from; MyBeDimRunnable decrements before checking, so the
     * screen dims about 60 seconds after the last reset.
     */
    public static final int timetodim = 61;
    /**
     * True while the translation replay dialog is open; MyReceiver then ignores further broadcasts
     * and incomingNewOrder drops new orders.
     */
    private boolean isShowReplay = false;
    private TextView pay_type_warning;
    private TextView pay_type_warning1;
    /**
     * Seconds the accept countdown of each new request starts from; onCreate replaces the default
     * with the server value.
     */
    public int driver_accept_time = 26;
    /**
     * Flag source type from SystemUtil: "B" uses the Bluetooth serial helper, any other value
     * starts MyGetWiFiFlagRunnable, which polls the flag state from the web service.
     */
    private String flagtype = "B";
    private MyGetWiFiFlagRunnable myGetWiFiFlagRunnable;
    private Thread getwififlagThread;
    /**
     * Last flag status getWiFiFlag acted on; it starts empty, so the first reply of "0", "1" or
     * "2" always counts as a change.
     */
    private String lastStatus = "";
    private Thread updateGPSThread;
    private LinearLayout ll_pay_type_warning;
    private LinearLayout ll_pay_type_warning1;
    private Thread TaxiCoordinateThread;
    private MyTaxiCoordinateRunnable myTaxiCoordinateRunnable;
    private LinearLayout driver_call_translation;
    private CustomDialog setIPdia;
    private CustomDialog fareDia;
    private CustomDialog accountIDdia;
    private CustomDialog replaydia;

    /**
     * Live brightness preview: progress p maps to (p + 1) / 10, e.g. progress 4 gives 0.5. It only
     * applies the value; saving is left to the dialog's yes().
     */
    private SeekBar.OnSeekBarChangeListener sbLis = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            SystemUtil.changeBrightDim(MainActivity.this, (progress + 1) / 10f);
        }
    };
    private MyUpdateGPRunnable myUpdateGPRunnable;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The pairing item calls btSerialHelper, which onCreate creates only when flagtype is "B".
        if (isneedshowpairing && flagtype.equals("B"))
            menu.add(0, MENU_PAIRING, 0, R.string.pairing).setIcon(
                    R.drawable.pairing);
        menu.add(0, MENU_REPORT, 0, R.string.driver_daily_report).setIcon(
                R.drawable.report);
        menu.add(0, MENU_CHANGECOLOR, 0, R.string.bright_dim).setIcon(
                R.drawable.dimmer);
        menu.add(0, MENU_SETIP, 0, R.string.remote_ip_address).setIcon(
                R.drawable.transform);
        menu.add(0, MENU_W_REPORT, 0, R.string.menu_weekly_report).setIcon(
                R.drawable.report);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every handled item except MENU_CHANGESO restarts the dim countdown first; ids not
        // handled return false so the framework's default handling applies.
        switch (item.getItemId()) {
        case MENU_PAIRING:
            resetMyBeDimRunnable();
            pairing();
            break;
        case MENU_REPORT:
            resetMyBeDimRunnable();
            get_daily_report_list();
            break;
        case MENU_CHANGESO:
            changeSO();
            break;
        case MENU_CHANGECOLOR:
            resetMyBeDimRunnable();
            diaBrightnessShow();
            break;
        case MENU_SETIP:
            resetMyBeDimRunnable();
            diaIPShow();
            break;
        case MENU_W_REPORT:
            resetMyBeDimRunnable();
            weekly_reportShow();
            break;
        default:
            return false;
        }
        return true;
    }

    /**
     * Shows the brightness slider at the saved level; moving it previews through sbLis, yes()
     * saves the level shown and no() applies the saved level again, undoing the preview. The
     * returned empty string is not read by the menu handler.
     */
    private String diaBrightnessShow() {
        View view = LayoutInflater.from(this).inflate(
                R.layout.set_brightness, null);
        final SeekBar sbbrightness = (SeekBar) view
                .findViewById(R.id.sbbrightness);
        // Inverse of sbLis's mapping: a saved 0.5 gives (int) 5.0 - 1 = 4.
        sbbrightness.setProgress((int) (Preferences
                .getBrightness(MainActivity.this) * 10) - 1);
        sbbrightness.setOnSeekBarChangeListener(sbLis);

        CustomDialog cdlg = new CustomDialog(MainActivity.this, view,
                new CustomDialog.DialogOperation() {
                    @Override
                    public void yes() {
                        Preferences.setBrightness(MainActivity.this,
                                (sbbrightness.getProgress() + 1) / 10f);
                    }

                    @Override
                    public void no() {
                        SystemUtil.changeBrightDim(MainActivity.this,
                                Preferences.getBrightness(MainActivity.this));
                    }
                });
        cdlg.setFstBtnId(R.string.yesbutton).setSndBtnId(R.string.cancelbutton)
                .setTitleId(R.string.bright_dim).show();
        return "";
    }

    /**
     * Start dates of the current and the eleven previous weeks, newest first, built once by
     * makeWeeklist and then reused, so spinner positions keep matching the dates sent to the
     * server.
     */
    private List<String> weeklist;

    private void makeWeeklist() {
        if (weeklist == null) {
            weeklist = new ArrayList<String>();
            // Takes the day after the first day of the current week as returned by Kalendar; each
            // further entry steps back another 7 days from it, so entry 3 lies 21 days before
            // entry 0.
            KDate firstMonday = Kalendar.getKDateAfterDays(Kalendar
                    .getFirstDayOfWeek(KDate.toKDate(KDate.getCurKDate())), 1);
            for (int i = 0; i < 12; i++) {
                String date = Kalendar.getKDateAfterDays(firstMonday, i * (-7))
                        .toString();
                weeklist.add(date);
            }
        }
    }

    private List<String> getWeeklist() {
        makeWeeklist();
        List<String> list = new ArrayList<String>();
        int i = 0;
        for (String str : weeklist) {
            // Labels drop the first five characters of each date string; positions 0 and 1 get the
            // current-week and last-week texts instead.
            String newstr = getString(R.string.week) + " " + str.substring(5);
            if (i == 0) {
                newstr = getString(R.string.current_week);
            } else if (i == 1) {
                newstr = getString(R.string.last_week);
            }
            list.add(newstr);
            i++;
        }
        return list;
    }

    /**
     * The spinner shows getWeeklist's labels, whose positions match weeklist, so yes() sends the
     * date string of the chosen row as the report's start date.
     */
    private void weekly_reportShow() {
        View view = LayoutInflater.from(this).inflate(
                R.layout.dlg_weekly_report, null);
        final Spinner weekdate = (Spinner) view.findViewById(R.id.weekdate);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, getWeeklist());

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        weekdate.setAdapter(adapter);
        CustomDialog cdlg = new CustomDialog(this, view,
                new CustomDialog.DialogOperation() {
                    @Override
                    public void yes() {
                        get_weekly_report_list(weeklist.get(weekdate
                                .getSelectedItemPosition()));
                    }

                    @Override
                    public void no() {
                    }
                });
        cdlg.setFstBtnId(R.string.okbutton).setSndBtnId(R.string.cancelbutton)
                .setTitleId(R.string.weekly_report).show();
    }

    /**
     * Fetches the driver's weekly totals starting at startdate and opens the list dialog on
     * success.
     */
    private void get_weekly_report_list(final String startdate) {
        LongOperation longOperation = new LongOperation(this,
                new Excution() {
                    RequestResult<List<Daily_Report>> response = null;

                    @Override
                    public void longExcute() {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("driverUid", user.getDriverUid());
                        map.put("startdate", startdate);

                        response = HttpClientUtil
                                .performWEBSERVICEMulti(
                                        "weekly_order_report", map,
                                        Daily_Report.class, MainActivity.this);
                    }

                    @Override
                    public void uiUpdate() {
                        if (response.isSuccess()) {
                            weekly_reportShow(response.getResult());
                        } else {
                            // A failure answered with "FAILURE" shows nothing; any other failure
                            // text is shown as a warning.
                            if (!response.getResponse().equals("FAILURE")) {
                                DialogUtil.showWarningDialog(
                                        MainActivity.this,
                                        response.getResponse());
                            }
                        }
                    }
                });

        longOperation.execute();
    }

    /**
     * Lists one row per Daily_Report with its date and total; with an empty list the list view is
     * hidden and the no-report text shown. The first button reopens the week picker so another
     * week can be chosen.
     */
    private void weekly_reportShow(List<Daily_Report> tmpdailyreportlist) {
        List<Daily_Report> list = new ArrayList<Daily_Report>();
        list.addAll(tmpdailyreportlist);

        View view = LayoutInflater.from(this).inflate(
                R.layout.dlg_daily_report, null);
        ListView daily_report_list = (ListView) view
                .findViewById(R.id.daily_report_list);
        TextView no_report = (TextView) view.findViewById(R.id.no_report);
        if (list.size() == 0) {
            daily_report_list.setVisibility(View.GONE);
            no_report.setVisibility(View.VISIBLE);
        } else {
            no_report.setVisibility(View.GONE);
        }
        System.out.println(list.size());
        daily_report_list.setAdapter(new MyWeekArrayAdapter(this,
                R.layout.row_weekly_report, list));
        CustomDialog cdlg = new CustomDialog(this, view,
                new CustomDialog.DialogOperation() {
                    @Override
                    public void yes() {
                        weekly_reportShow();
                    }

                    @Override
                    public void no() {
                    }
                });
        cdlg.setFstBtnId(R.string.btn_select_week)
                .setSndBtnId(R.string.cancelbutton)
                .setTitleId(R.string.weekly_report).show();
    }

    /**
     * Lets the driver pick portrait or landscape; oslist holds the orientation constants in the
     * same order as the spinner labels, so one row position indexes both.
     */
    private void changeSO() {
        View view = LayoutInflater.from(this).inflate(
                R.layout.choose_bt, null);
        final List<Integer> oslist = new ArrayList<Integer>();
        oslist.add(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        oslist.add(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        List<String> list = new ArrayList<String>();
        list.add(getString(R.string.portrait));
        list.add(getString(R.string.landscape));
        Spinner spinner = (Spinner) view.findViewById(R.id.spinner_bt);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        int currentSO = Preferences.getSO(MainActivity.this);
        // Preset to the saved orientation, so yes() without a new selection changes nothing.
        chooseSO = currentSO;
        if (currentSO == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            spinner.setSelection(1);
        }

        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView,
                    View selectedItemView, int position, long id) {
                chooseSO = oslist.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });
        CustomDialog cdlg = new CustomDialog(this, view,
                new CustomDialog.DialogOperation() {
                    @Override
                    public void yes() {
                        // Saves and applies only an actual change, so confirming the current
                        // orientation requests nothing.
                        if (currentSO != chooseSO) {
                            Preferences.setSO(MainActivity.this, chooseSO);
                            MainActivity.this
                                    .setRequestedOrientation(chooseSO);
                        }
                    }

                    @Override
                    public void no() {

                    }
                });
        cdlg.setFstBtnId(R.string.yesbutton).setSndBtnId(R.string.cancelbutton)
                .setTitleId(R.string.so).show();
    }

    /**
     * The false argument is passed through to showBTOptions unchanged.
     */
    private void pairing() {
        btSerialHelper.showBTOptions(false);
    }

    private int chooseSO;

    /**
     * Sets up the window, audio and location state at once, then loads the user, fare rates and
     * config in one LongOperation and builds the screen in its uiUpdate, because init needs the
     * user that the loading step reads.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // Read first because the loading step's uiUpdate chooses the Bluetooth or web-service flag
        // source from it.
        flagtype = SystemUtil.getFlagType(this);

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Raises the music stream to its maximum and shows the system volume UI while doing so.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                AudioManager.FLAG_SHOW_UI);

        // Window features have to be requested before any content view is set; setContentView only
        // happens later, in setMainContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Starts at half brightness; once loading finishes, the dim countdown's constructor
        // switches to the saved brightness.
        SystemUtil.changeBrightDim(this, 0.5f);
        // Clears the logout mark so the polling threads' Preferences.isLogout checks let them run;
        // logout sets it again.
        Preferences.saveLogoutInfo(this, false);

        // The chat service bridge is bound and GPS updates requested before the network load
        // begins.
        xmppBridge = createXmppBridge();
        xmppBridge.bindChatService();
        startGps();
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = mSensorManager
                .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // The distance anchor sits at 0,0 until startCalculating moves it to the current position.
        previousLocation = new Location("Previous Location");
        previousLocation.setLatitude(0);
        previousLocation.setLongitude(0);
        currentLocation = new Location("Current Location");
        previoustimelocation = new Location("Previous time Location");
        currenttimelocation = new Location("Current time Location");
        mCurrentLocation = new Location("Location for GPS");
        // Created here so the first stoptimer and stopDistanceTimer calls in startCalculating have
        // a Timer to cancel.
        myTimer = new Timer(true);
        myDistanceTimer = new Timer(true);
        MainActivity.this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// keep screen
                                                                // light
        LongOperation longOperation = new LongOperation(this, new Excution() {
            RequestResult<List<Buddy>> buddyresponse = null;

            @Override
            public void longExcute() {
                // init later shows this user's account id, so it must be loaded before uiUpdate
                // calls init.
                user = Preferences.getUser(MainActivity.this);

                Bundle bundle = MainActivity.this.getIntent().getExtras();
                if (bundle != null) {
                    isautologin = bundle.getBoolean("isautologin");
                }

                // The same map is reused for get_config_info below, which therefore receives both
                // id and uid.
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("id", 1);

                String resultnew = HttpClientUtil.getJSONFromUrl(
                        "get_taxifare_details", map, MainActivity.this);

                JSONObject jsonobj;
                try {
                    jsonobj = new JSONObject(resultnew);
                    // Only a SUCCESS reply replaces the defaults; each value arrives as a string
                    // and is parsed to a double, and unit becomes uber_unit.
                    if (((String) jsonobj.get("response"))
                            .equals("SUCCESS")) {
                        uber_minfare = Double
                                .parseDouble((String) jsonobj
                                        .get("minimumdistancecharge"));
                        uber_basefare = Double
                                .parseDouble((String) jsonobj
                                        .get("base_fare"));
                        uber_perunit_charge = Double
                                .parseDouble((String) jsonobj
                                        .get("before_limit_charge_perunit"));
                        uber_perminute_charge = Double
                                .parseDouble((String) jsonobj
                                        .get("before_limit_charge_perminute"));
                        booking_fee = Double.parseDouble((String) jsonobj
                                .get("booking_fee"));
                        uber_unit = (String) jsonobj
                                .get("unit");
                        String s = (String) jsonobj.get("enable_meterbutton");
                        visiblitycheck_drivermeter = false;
                    }
                    System.out
                            .println("visiblitycheck_drivermeter="
                                    + visiblitycheck_drivermeter);

                    Log.e("TAg", "rowid is " + rowid);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    Log.e("TAg", "rowid is " + e1.toString());
                }
                
                map.put("uid", Preferences.getUserId(MainActivity.this));
                RequestResult<CommomBean> response = HttpClientUtil
                        .performWEBSERVICEOneRow("get_config_info",
                                map, CommomBean.class,
                                MainActivity.this);
                if (response.isSuccess()) {
                    // The server's accept time plus one, because OrderTimeRunnable decrements
                    // before showing: a server value of 25 gives 26 and a first display of 25.
                    driver_accept_time = response.getResult().getDriver_accept()
                            .intValue() + 1;
                    Log.e("MainActivity", "driver_accept_time=" + driver_accept_time);
                    // Stored for the service-fee and pay-warning texts built later.
                    Preferences.setCurrency_symbol(MainActivity.this,
                            response.getResult().getCurrency_symbol());
                }
            }

            @Override
            public void uiUpdate() {
                MainActivity.this.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // The layout must exist before init looks up its views by id; initMedia runs
                // before init so the player exists when the screen starts reacting.
                setMainContentView();
                initMedia();
                init();
                situationHelper = createSituationHelper();
                // The Bluetooth helper starts at once only when a device address is saved or
                // getBTSettingTimes returns 0; otherwise it waits for the account-id dialog, which
                // starts it when closed or timed out.
                if (flagtype.equals("B")) {
                    btSerialHelper = createBTSerialHelper();
                    if (!TextUtils.isEmpty(Preferences
                            .getBTAddress(MainActivity.this))
                            || Preferences
                                    .getBTSettingTimes(MainActivity.this) == 0) {
                        System.out.println("Start btSerialHelper");
                        btSerialHelper.start();
                        isbtSerialHelperstarted = true;
                    }
                } else {
                    // Constructing the runnable starts its polling thread.
                    myGetWiFiFlagRunnable = new MyGetWiFiFlagRunnable();
                }
                downloadAudioHelper = createDownloadAudioHelper();
                // Only an auto-login shows the account-id dialog.
                if (MainActivity.this.isautologin) {
                    diaShow(R.string.app_name);
                }
                // The first call creates the dim countdown because myBeDimRunnable is still null.
                resetMyBeDimRunnable();
                registerReceiver();
            }
        });
        longOperation.execute();
    }

    /**
     * Restarts the dim countdown and queues the translation audio whose path is saved in
     * Preferences; an empty path queues nothing.
     */
    public void play_audio_file_from_reanslation() {
        resetMyBeDimRunnable();
        if (!Preferences.getAudio_File_Path(MainActivity.this).equals(
                ""))
            mChatMedia.addOtherToQueque(Preferences.getAudio_File_Path(
                    MainActivity.this));
    }

    /**
     * Removes the saved translation audio file if it exists; the stored path itself stays in
     * Preferences.
     */
    public void delete_audio_file_from_reanslation() {
        File file = new File(Preferences.getAudio_File_Path(
                MainActivity.this));
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Dialog shared by the profile and passcode dialogs; changeProfile closes whichever of them
     * was opened last.
     */
    private CustomDialog cdlg;

    /**
     * Opens the replay dialog with a 30-second countdown, as MyShowReplayRunnable starts at 31 and
     * decrements first. Replay plays the audio again and restarts the countdown; Close stops it,
     * clears isShowReplay and deletes the file.
     */
    private String diaReplayShow() {
        View view = LayoutInflater.from(this).inflate(
                R.layout.replay_audio_file, null);
        showreplaytime = (TextView) view.findViewById(R.id.showreplaytime);

        pa_name_cht = (TextView) view.findViewById(R.id.pa_name_cht);
        pa_name_cht.setText(Preferences.getPA_Name_CHT(MainActivity.this));
        myShowReplayRunnable = new MyShowReplayRunnable();
        replaydia = new CustomDialog(this, view,
                new CustomDialog.DialogOperation() {
                    @Override
                    public void yes() {
                        MainActivity.this.play_audio_file_from_reanslation();
                        pa_name_cht.setText(Preferences.getPA_Name_CHT(MainActivity.this));
                        myShowReplayRunnable.setTime(31);
                    }

                    @Override
                    public void no() {
                        myShowReplayRunnable.setStopThread(true);
                        isShowReplay = false;
                        delete_audio_file_from_reanslation();
                    }
                });
        replaydia.setFstBtnId(R.string.replay).setSndBtnId(R.string.close)
                .setTitleId(R.string.omft).setAutoClose(false).show();
        return "";
    }

    /**
     * Listens for the translation-audio broadcast; release unregisters the receiver and clears
     * myReceive.
     */
    private void registerReceiver() {

        IntentFilter filter = new IntentFilter();
        filter.addAction(MainActivity.play_audio_from_translation);
        myReceive = new MyReceiver();
        registerReceiver(myReceive, filter);
    }

    /**
     * Shows the driver's account id with a 10-second countdown that closes it; both the close
     * button and the timeout start the Bluetooth helper if flagtype is "B" and it has not started
     * yet.
     */
    private String diaShow(int titleId) {
        View view = LayoutInflater.from(this).inflate(
                R.layout.show_account, null);
        TextView showaccount = (TextView) view.findViewById(R.id.showaccount);
        showaccount.setText(Preferences.getUser(MainActivity.this)
                .getAccountID());
        showaccounttime = (TextView) view.findViewById(R.id.showaccounttime);
        myShowAccountIDRunnable = new MyShowAccountIDRunnable();
        accountIDdia = new CustomDialog(this, view,
                new CustomDialog.DialogOperation() {
                    @Override
                    public void yes() {
                        myShowAccountIDRunnable.setStopThread(true);
                        if (flagtype.equals("B") && !isbtSerialHelperstarted) {
                            System.out.println("Start btSerialHelper");
                            btSerialHelper.start();
                            isbtSerialHelperstarted = true;
                        }
                    }

                    @Override
                    public void no() {
                    }
                });
        accountIDdia.setFstBtnId(R.string.close).setTitleId(titleId)
                .onlyshowPositiveButton();
        return "";
    }

    /**
     * The edition's own screens and helpers: the US and Mexico screens override these.
     */
    protected void setMainContentView() {
        setContentView(R.layout.activity_main_phone);
    }

    protected Class<? extends Activity> loginActivity() {
        return LoginActivity.class;
    }

    protected XMPPBridge createXmppBridge() {
        return new XMPPServiceBridge(this);
    }

    protected Situations createSituationHelper() {
        return new SituationHelper(this);
    }

    protected BTSerial createBTSerialHelper() {
        return new BTSerialHelper(this);
    }

    protected DownloadAudio createDownloadAudioHelper() {
        return new DownloadAudioHelper(this);
    }

    protected ChatPlayer createChatMedia() {
        return new ChatMedia(this);
    }

    /** The sound that announces a new order; "" plays the request sound. */
    protected String orderPrompt(Order order) {
        return "";
    }

    /**
     * Creates the player, allows playback and hands it this user's unread chats so they can be
     * played; synchronized on the activity.
     */
    private synchronized void initMedia() {
        mChatMedia = createChatMedia();
        mChatMedia.setCanPlay(true);
        // 获取没有读过的消息
        List<ChatEntity> chats = new ChatDAO(this).getNotHasReadChats(
                Preferences.getUserId(this), 2);
        mChatMedia.setChatList(chats);
    }

    /**
     * Looks up the views of the main layout and wires their click handlers, then starts the
     * GPS-reporting runnable and registers the connectivity receiver; it must run after
     * setContentView and after user is loaded.
     */
    private void init() {
        rootlayout = (RelativeLayout) findViewById(R.id.rootlayout);
        // Any touch on the root layout restarts the dim countdown through onTouch.
        rootlayout.setOnTouchListener(this);
        ll_record = (LinearLayout) findViewById(R.id.ll_record);
        ll_menu = (LinearLayout) findViewById(R.id.ll_menu);
        network = (TextView) findViewById(R.id.network);
        seconddesc = (TextView) findViewById(R.id.seconddesc);
        driver_traffic = (LinearLayout) findViewById(R.id.driver_traffic);
        driver_traffic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The four situation buttons send type codes "1" to "4" to setSituation, which
                // reports them with the current position.
                setSituation("1");
            }
        });
        driver_business = (LinearLayout) findViewById(R.id.driver_business);
        driver_business.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setSituation("4");
            }
        });
        driver_speed = (LinearLayout) findViewById(R.id.driver_speed);
        driver_speed.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSituation("2");
            }
        });
        driver_smoke = (LinearLayout) findViewById(R.id.driver_smoke);
        driver_smoke.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSituation("3");
            }
        });
        customer_calling_btn_id = (LinearLayout) findViewById(R.id.customer_calling_btn_id);

        customer_calling_btn_id.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                driver_start_recording("customer");
            }
        });
        // Stays disabled until MyBlinkRunnable's customer blink or an accepted order enables it.
        customer_calling_btn_id.setEnabled(false);
        callcenter_calling_btn_id = (LinearLayout) findViewById(R.id.callcenter_calling_btn_id);
        callcenter_calling_btn_id.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                driver_start_recording("call_center");
            }
        });
        callcenter_calling_btn_id1 = (LinearLayout) findViewById(R.id.callcenter_calling_btn_id1);
        callcenter_calling_btn_id1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                driver_start_recording("call_center");
            }
        });
        send = (Button) findViewById(R.id.send);
        send.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetMyBeDimRunnable();
                hideRecordLayout();
                stop_record();
            }
        });
        driver_call_translation = (LinearLayout) findViewById(R.id.driver_call_translation);
        // Shown only when a remote IP is saved; diaIPShow toggles it when the address changes.
        if (!Preferences.getRemoteIP(MainActivity.this).equals(""))
            driver_call_translation.setVisibility(View.VISIBLE);
        driver_call_translation.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                resetMyBeDimRunnable();
                // Opens a TCP connection to the saved remote IP on port 51706, writes one
                // OPEN_TRANSLATION line and closes the socket; a failure in that part sets
                // needshowError so uiUpdate shows the toast.
                LongOperation longOperation = new LongOperation(MainActivity.this,
                        new Excution() {

                            boolean needshowError = false;

                            @Override
                            public void longExcute() {
                                try {
                                    InetAddress serverAddr = InetAddress
                                            .getByName(Preferences.getRemoteIP(MainActivity.this));

                                    Log.d("TCP", "C: Connecting..."
                                            + serverAddr + ":51706");

                                    // Connect to the translation server and
                                    // send the open command
                                    Socket socket = new Socket();
                                    try {

                                        socket = new Socket(serverAddr,
                                                51706);

                                        Log.d("TCP",
                                                "C: Sending: 'OPEN_TRANSLATION'");
                                        // Auto-flush is on, so println sends the line before the
                                        // finally block closes the socket.
                                        PrintWriter out = new PrintWriter(
                                                new BufferedWriter(
                                                        new OutputStreamWriter(
                                                                socket.getOutputStream())),
                                                true);
                                        out.println("OPEN_TRANSLATION");
                                    } catch (Exception e) {
                                        Log.e("TCP", "S: Error", e);
                                        needshowError = true;
                                    } finally {
                                        if (socket != null)
                                            socket.close();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void uiUpdate() {
                                if (needshowError)
                                    DialogUtil.showLongToast(MainActivity.this,
                                            R.string.cctrip);
                            }
                        });
                longOperation.setShowDialog(false).execute();
            }
        });
        driver_setting = (LinearLayout) findViewById(R.id.driver_setting);
        driver_setting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("You click setting button!");
                resetMyBeDimRunnable();
                // Opens the same options menu the menu key shows.
                openOptionsMenu();
            }
        });
        logout = (LinearLayout) findViewById(R.id.logout);
        logout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the dim countdown before the logout request is sent.
                stopMyBeDimRunnable();
                logout(false);
            }
        });
        driver_meter = (LinearLayout) findViewById(R.id.driver_meter);
        // The meter button starts hidden.
        driver_meter.setVisibility(View.GONE);
        driver_meter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // check_meter is false until the first clearCalculating or stopCalculating; once
                // set, the fare is recomputed from curTrip and passed with the fees and trip id to
                // Calculatefare.
                if (check_meter) {

                    calculateFare_uber_new();
                    Intent intent = new Intent(MainActivity.this,
                            Calculatefare.class);

                    intent.putExtra("fare", fare);
                    intent.putExtra("additionalfee", additional_fee);
                    intent.putExtra("bookingfee", booking_fee);
                    intent.putExtra("tripid", rowid);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Currently no orders to evaluate",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        star1 = (ImageView) findViewById(R.id.star1);
        star2 = (ImageView) findViewById(R.id.star2);
        star3 = (ImageView) findViewById(R.id.star3);
        star4 = (ImageView) findViewById(R.id.star4);
        star5 = (ImageView) findViewById(R.id.star5);
        driver_accept_reject_panel = (LinearLayout) findViewById(R.id.driver_accept_reject_panel);
        driver_main_panel = (LinearLayout) findViewById(R.id.driver_main_panel);
        driver_confirm_panel = (LinearLayout) findViewById(R.id.driver_confirm_panel);
        driver_byother_panel = (LinearLayout) findViewById(R.id.driver_byother_panel);
        black_panel = (LinearLayout) findViewById(R.id.black_panel);
        driver_accept = (LinearLayout) findViewById(R.id.driver_accept);
        driver_cancel = (LinearLayout) findViewById(R.id.driver_cancel);
        driver_reject = (LinearLayout) findViewById(R.id.driver_reject);
        driver_flagon = (LinearLayout) findViewById(R.id.driver_flagon);
        driver_flagdown = (LinearLayout) findViewById(R.id.driver_flagdown);
        driver_flagon1 = (LinearLayout) findViewById(R.id.driver_flagon1);
        driver_flagdown1 = (LinearLayout) findViewById(R.id.driver_flagdown1);
        driver_flagon2 = (LinearLayout) findViewById(R.id.driver_flagon2);
        driver_flagdown2 = (LinearLayout) findViewById(R.id.driver_flagdown2);
        // visiblitycheck_drivermeter comes from the loading step, which finishes before init runs.
        if (visiblitycheck_drivermeter) {
            TextView tv_driver_flagon = (TextView) findViewById(R.id.tv_driver_flagon);
            TextView tv_driver_flagon1 = (TextView) findViewById(R.id.tv_driver_flagon1);
            TextView tv_driver_flagon2 = (TextView) findViewById(R.id.tv_driver_flagon2);
            tv_driver_flagon.setText(R.string.start_trip);
            tv_driver_flagon1.setText(R.string.start_trip);
            tv_driver_flagon2.setText(R.string.start_trip);
            TextView tv_driver_flagdown = (TextView) findViewById(R.id.tv_driver_flagdown);
            TextView tv_driver_flagdown1 = (TextView) findViewById(R.id.tv_driver_flagdown1);
            TextView tv_driver_flagdown2 = (TextView) findViewById(R.id.tv_driver_flagdown2);
            tv_driver_flagdown.setText(R.string.end_trip);
            tv_driver_flagdown1.setText(R.string.end_trip);
            tv_driver_flagdown2.setText(R.string.end_trip);
        }
        neworder_sec = (TextView) findViewById(R.id.neworder_sec);
        neworder_address = (TextView) findViewById(R.id.neworder_address);
        neworder_nearest = (TextView) findViewById(R.id.neworder_nearest);
        neworder_servicefee = (TextView) findViewById(R.id.neworder_servicefee);
        confirmorder_address = (TextView) findViewById(R.id.confirmorder_address);
        confirmorder_nearest = (TextView) findViewById(R.id.confirmorder_nearest);
        confirmorder_cust = (TextView) findViewById(R.id.confirmorder_cust);
        confirmorder_phone = (TextView) findViewById(R.id.confirmorder_phone);
        pay_type_warning = (TextView) findViewById(R.id.pay_type_warning);
        pay_type_warning1 = (TextView) findViewById(R.id.pay_type_warning1);
        ll_pay_type_warning = (LinearLayout) findViewById(R.id.ll_pay_type_warning);
        ll_pay_type_warning1 = (LinearLayout) findViewById(R.id.ll_pay_type_warning1);
        driveraccount = (TextView) findViewById(R.id.driveraccount);
        // user must already be loaded; onCreate's longExcute sets it.
        driveraccount.setText(user.getAccountID());

        // The flagon buttons call flag(0), which starts the meter and opens a trip, and the
        // flagdown buttons call flag(1), which closes it; resetFlagBtn shows only one group at a
        // time.
        driver_flagon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "click driver_flagon");
                flag(0);
            }
        });
        driver_flagdown.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "click driver_flagdown");
                // Only this first flagdown button also hides both pay-type warnings before ending
                // the trip.
                ll_pay_type_warning.setVisibility(View.GONE);
                ll_pay_type_warning1.setVisibility(View.GONE);
                flag(1);
            }
        });
        driver_flagon1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "click driver_flagon");
                flag(0);
            }
        });
        driver_flagdown1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "click driver_flagdown");
                flag(1);
            }
        });
        driver_flagon2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "click driver_flagon");
                flag(0);
            }
        });
        driver_flagdown2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "click driver_flagdown");
                flag(1);
            }
        });
        driver_accept.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "click driver_accept");
                acceptOrReject(1);
            }
        });
        driver_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "click driver_cancel");
                resetMyBeDimRunnable();
                cancelOrder();
            }
        });
        driver_reject.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "click driver_reject");
                acceptOrReject(0);
            }
        });
        
        // Constructing it starts the 7-second loop that calls setGPS.
        myUpdateGPRunnable = new MyUpdateGPRunnable();
        
        // Registered here rather than in onCreate, so release may find it unregistered when
        // loading never finished; release catches that case.
        registerReceiver(this.connectivity_receiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Recomputes the fare once update_taxi_trip has stored the dropoff time; it shows nothing
     * itself.
     */
    private void showMeterDlg() {
       if (check_meter) {
                calculateFare_uber_new();
        }
    }

    /**
     * Posts the trip's fare to insert_trip_fare with additional fee and tip fixed at "0" and
     * totalfare as fare plus booking_fee; the reply is kept but not examined.
     */
    private void doFare() {
        LongOperation longOperation = new LongOperation(this, new Excution() {String resultnew;
        

        @Override
        public void longExcute() {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("tripid",rowid);
            map.put("fare",fare);
            map.put("additionalfee","0");
            map.put("bookingfee",booking_fee);
            map.put("tippercentage","0");
            // E.g. fare 17.25 and booking_fee 20 send a totalfare of 37.25.
            map.put("totalfare",fare+booking_fee);
            
            
            resultnew = HttpClientUtil.getJSONFromUrl(
                    "insert_trip_fare", map, MainActivity.this);

        }

        @Override
        public void uiUpdate() {
       
        
            
        }
    });
       longOperation.setShowDialog(true).execute();
       

    }

    /**
     * Edits the translation server address. When none is saved, the field is prefilled with the
     * first three dot-separated parts of the device's Wi-Fi address and a trailing dot.
     */
    private String diaIPShow() {
        View view = LayoutInflater.from(this).inflate(R.layout.set_ip,
                null);
        TextView local_ip = (TextView) view.findViewById(R.id.local_ip);
        String strlocal_ip = SystemUtil.getWIFIip(this);
        local_ip.setText(strlocal_ip);
        final EditText remote_ip = (EditText) view.findViewById(R.id.remote_ip);
        if (Preferences.getRemoteIP(MainActivity.this).equals(""))
            {
            String[] ips = CommonUtil.split(strlocal_ip, ".");
            remote_ip.setText(ips[0] + "." + ips[1] + "." + ips[2]
                    + ".");
            } else remote_ip.setText(Preferences.getRemoteIP(MainActivity.this));
        Button btn_clear = (Button) view.findViewById(R.id.btn_clear);
        btn_clear.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "click btn_clear");
                remote_ip.setText("");
            }
        });
        setIPdia = new CustomDialog(MainActivity.this, view,
                new CustomDialog.DialogOperation() {
                    @Override
                    public void yes() {
                        String remoteip = remote_ip.getText().toString().trim();
                        // An empty entry clears the saved address and hides the translation
                        // button; an invalid one shows a toast and, as auto-close is off, leaves
                        // the dialog open; a valid one is saved and shows the button.
                        if (remoteip.equals("")) {
                            Preferences.saveRemoteIP(MainActivity.this,
                                    remoteip);
                            driver_call_translation
                                    .setVisibility(View.GONE);
                            closesetIPdia();
                        } else if (!StrUtils.validIP(remoteip)) {
                            DialogUtil
                                    .showLongToast(
                                            MainActivity.this,
                                            R.string.remote_ip_address_is_not_valid);
                        } else {
                            Preferences.saveRemoteIP(MainActivity.this,
                                    remoteip);
                            driver_call_translation
                                    .setVisibility(View.VISIBLE);
                            closesetIPdia();
                        }
                    }

                    @Override
                    public void no() {
                    }
                });
        setIPdia.setFstBtnId(R.string.yesbutton)
                .setSndBtnId(R.string.cancelbutton)
                .setTitleId(R.string.set_remote_ip_address).setAutoClose(false)
                .show();
        return "";
    }

    private void closesetIPdia() {
        setIPdia.closeDialog();
    }

    /**
     * Stops the taxi position posts first, then asks the server to cancel the current order by
     * order id and request id.
     */
    protected void cancelOrder() {
        stopMyTaxiCoordinateRunnable();
        final Order current_order = Preferences.getCurrentOrder(MainActivity.this);
        LongOperation longOperation = new LongOperation(this, new Excution() {
            RequestResult<String> response = null;

            @Override
            public void longExcute() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("orderID", current_order.getId());
                map.put("order_requestID", current_order.getOrder_request_id() + "");

                response = HttpClientUtil.performWEBSERVICEOneRow("cancel_Order", map, String.class, MainActivity.this);

            }

            @Override
            public void uiUpdate() {
                // On success the order is saved with status "C", the customer call is disabled and
                // the confirm panel gives way to the main panel; failure only shows a toast.
                if (response.isSuccess()) {
                    current_order.setOrderStatus("C");
                    Preferences.saveCurrentOrder(MainActivity.this, current_order);
                    customer_calling_btn_id.setEnabled(false);
                    showConfirm(false);
                }
                else {
                    DialogUtil.showLongToast(MainActivity.this, "Cancel failed!");
                }
                // In both cases the last flag state is applied again through flag(current_onoff),
                // with that method's side effects, e.g. a last value of 1 closes the trip while
                // rowid is still set.
                if (current_onoff != null) {
                    flag(current_onoff);
                }
            }
        });
        longOperation.setShowDialog(true).execute();
    }

    /**
     * Reports a road situation of type stype at the driver's current position, after GPSUtil has
     * had time to refresh it.
     */
    protected void setSituation(final String stype) {
        resetMyBeDimRunnable();
        GPSUtil.startScan(this);
        LongOperation longOperation = new LongOperation(this, new Excution() {
            RequestResult<String> response = null;

            @Override
            public void longExcute() {
                GPSUtil.wait(500, 60 * 1000);// max 1 minute
                Map<String, String> map = new HashMap<String, String>();
                map.put("uid", user.getDriverUid());
                map.put("stype", stype);
                LatLng googleLatlng = GPSUtil.transform(Preferences
                        .getCurLatitude(MainActivity.this), Preferences
                        .getCurLongitude(MainActivity.this));
                map.put("cur_lat", googleLatlng.latitude + "");
                map.put("cur_long", googleLatlng.longitude + "");
                response = HttpClientUtil.performWEBSERVICE(
                        "setSituation", map, String.class, false, "response",
                        false, MainActivity.this, null, false);
            }

            @Override
            public void uiUpdate() {
                if (!response.isSuccess()) {
                    DialogUtil.showLongToast(MainActivity.this,
                            response.getResponse());
                }
            }
        });
        longOperation.execute();
    }

    /**
     * Logs the driver and taxi out on the server. Only on success does it release everything
     * including the chat bridge, mark the logout, clear orders and the stored user, and open the
     * login screen; isforcelogout is passed on to that screen.
     */
    protected void logout(final boolean isforcelogout) {
        LongOperation longOperation = new LongOperation(this, new Excution() {
            RequestResult<String> response = null;

            @Override
            public void longExcute() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("driverUid", user.getDriverUid());
                map.put("taxiNumber", user.getTaxiNumber());
                map.put("mac", Preferences.getMac(MainActivity.this));
                response = HttpClientUtil.performWEBSERVICE("logout",
                        map, String.class, false, "response", false,
                        MainActivity.this, null, false);
            }

            @Override
            public void uiUpdate() {
                if (response.isSuccess()) {

                    Intent intent = new Intent(MainActivity.this,
                            loginActivity());
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("autologinwithoutdelay", false);
                    bundle.putBoolean("isforcelogout", isforcelogout);
                    intent.putExtras(bundle);
                    // The logout mark saved next also ends the polling threads at their next
                    // isLogout check.
                    release(true);
                    Preferences.saveLogoutInfo(MainActivity.this, true);
                    Preferences.clearOldOrders(MainActivity.this);
                    User user = new User();
                    Preferences.setUser(MainActivity.this, user);
                    startActivity(intent);
                    finish();
                } else
                    DialogUtil.showLongToast(MainActivity.this,
                            response.getResponse());

            }
        });
        longOperation.execute();
    }

    /**
     * mChatMedia is null until onCreate's loading completes, hence the null checks here and in
     * onPause and onStop.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();

        // Resumes playing any queued chats once the screen is visible again.
        if (mChatMedia != null) {
            mChatMedia.setCanPlay(true);
            mChatMedia.playChatList();
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();
        if (mChatMedia != null) {
            mChatMedia.StopMediaPlayer();
            mChatMedia.setCanPlay(false);
        }

    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop()");
        super.onStop();
        if (mChatMedia != null) {
            mChatMedia.StopMediaPlayer();
            mChatMedia.setCanPlay(false);
        }

    }

    /**
     * Fetches the driver's daily report rows; as in the weekly report, a "FAILURE" reply shows
     * nothing.
     */
    private void get_daily_report_list() {
        LongOperation longOperation = new LongOperation(this,
                new Excution() {
                    RequestResult<List<Daily_Report>> response = null;

                    @Override
                    public void longExcute() {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("driverUid", user.getDriverUid());
                        response = HttpClientUtil.performWEBSERVICE(
                                "daily_report_ws", map, Daily_Report.class,
                                true, "dailyreport", false, MainActivity.this,
                                null, true);
                    }

                    @Override
                    public void uiUpdate() {
                        if (response.isSuccess()) {
                            setDailyreportlist(response.getResult());
                        } else {
                            if (!response.getResponse().equals("FAILURE")) {
                                DialogUtil.showWarningDialog(
                                        MainActivity.this,
                                        response.getResponse());
                            }
                        }
                    }
                });

        longOperation.execute();
    }

    /**
     * Copies only created time and service fee of each row into new objects before showing them.
     */
    protected void setDailyreportlist(List<Daily_Report> result) {
        List<Daily_Report> tmpdailyreportlist = new ArrayList<Daily_Report>();
        for (Daily_Report dp : result) {
            Daily_Report newdp = new Daily_Report();
            newdp.setTcreatedtime(dp.getTcreatedtime());
            newdp.setTservicefee(dp.getTservicefee());
            tmpdailyreportlist.add(newdp);
        }
        daily_reportShow(tmpdailyreportlist);
    }

    /**
     * Same dialog layout as the weekly report but with daily rows; both buttons only close it.
     */
    private void daily_reportShow(List<Daily_Report> tmpdailyreportlist) {
        List<Daily_Report> list = new ArrayList<Daily_Report>();
        list.addAll(tmpdailyreportlist);

        View view = LayoutInflater.from(this).inflate(
                R.layout.dlg_daily_report, null);
        ListView daily_report_list = (ListView) view
                .findViewById(R.id.daily_report_list);
        TextView no_report = (TextView) view.findViewById(R.id.no_report);
        if (list.size() == 0) {
            daily_report_list.setVisibility(View.GONE);
            no_report.setVisibility(View.VISIBLE);
        } else {
            no_report.setVisibility(View.GONE);
        }
        System.out.println(list.size());
        daily_report_list.setAdapter(new MyArrayAdapter(this,
                R.layout.row_daily_report, list));
        CustomDialog cdlg = new CustomDialog(this, view,
                new CustomDialog.DialogOperation() {
                    @Override
                    public void yes() {
                    }

                    @Override
                    public void no() {
                    }
                });
        cdlg.setFstBtnId(R.string.driver_account_profile_close)
                .setSndBtnId(R.string.cancelbutton)
                .setTitleId(R.string.driver_daily_report_title).show();
    }

    /**
     * Row adapter for daily reports; each getView inflates a new row rather than reusing
     * convertView, and fills fee and formatted time.
     */
    private class MyArrayAdapter extends ArrayAdapter<Daily_Report> {
        private int resourceId;

        public MyArrayAdapter(Context context, int itemResId,
                List<Daily_Report> items) {
            super(context, itemResId, items);
            resourceId = itemResId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Daily_Report bean = getItem(position);
            LayoutInflater vi = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = vi.inflate(resourceId, null);
            TextView Tservicefee = (TextView) view.findViewById(R.id.Tservicefee);
            Tservicefee.setText(bean.getTservicefee());
            TextView Tcreatedtime = (TextView) view
                    .findViewById(R.id.Tcreatedtime);
            Tcreatedtime.setText(bean.getFormattedTcreatedtime());
            return view;
        }
    }

    /**
     * Row adapter for weekly totals, filling date and total in the same way.
     */
    private class MyWeekArrayAdapter extends ArrayAdapter<Daily_Report> {
        private int resourceId;

        public MyWeekArrayAdapter(Context context, int itemResId,
                List<Daily_Report> items) {
            super(context, itemResId, items);
            resourceId = itemResId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Daily_Report bean = getItem(position);
            LayoutInflater vi = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = vi.inflate(resourceId, null);
            TextView date = (TextView) view.findViewById(R.id.date);
            date.setText(bean.getDate());
            TextView total = (TextView) view.findViewById(R.id.total);
            total.setText(bean.getTotal());
            return view;
        }
    }

    /**
     * Runs every 7 seconds from MyUpdateGPRunnable and sends the taxi's position only when it has
     * moved more than 20 m from the last point sent.
     */
    protected void setGPS() {
        GPSUtil.startScan(this);
        LongOperation longOperation = new LongOperation(this, new Excution() {
            double cur_lat;
            double cur_long;
            RequestResult<String> response = null;

            @Override
            public void longExcute() {
                GPSUtil.wait(500, 60 * 1000);// max 1 minute
                LatLng googleLatlng = GPSUtil.transform(Preferences
                        .getCurLatitude(MainActivity.this), Preferences
                        .getCurLongitude(MainActivity.this));
                cur_lat = googleLatlng.latitude;
                cur_long = googleLatlng.longitude;

                // 21 exceeds the 20 m threshold, so with no earlier point (last_lat 0) the first
                // position is always sent; later, readings 15 m apart are skipped and 25 m apart
                // are sent and become the new reference.
                double distance = 21;
                if (last_lat != 0) {
                    distance = getDistance(last_lat, last_long, cur_lat,
                            cur_long);
                }

                if (distance > 20) {
                    last_lat = cur_lat;
                    last_long = cur_long;
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("tid", user.getTid());
                    map.put("current_lat", cur_lat + "");
                    map.put("current_lon", cur_long + "");

                    response = HttpClientUtil
                            .performWEBSERVICE(
                                    "update_driver_curr_lat_long_to_local_tid",
                                    map, String.class, false, "response", false,
                                    MainActivity.this, null, false);
                }

            }

            @Override
            public void uiUpdate() {
                int latE6 = (int) (cur_lat * 1e6);
                int lngE6 = (int) (cur_long * 1e6);
            }
        });
        longOperation.setShowDialog(false).execute();
    }

    /**
     * Posts one position report for the order: the taxi's current point, pickup and, when present,
     * destination coordinates, the saved flag state, whether the order is marked cancelled, and
     * the driver's chat id and taxi number. No reply is read.
     */
    public void taxiCoordinate(final Order order) {
        GPSUtil.startScan(this);
        LongOperation longOperation = new LongOperation(this, new Excution() {
            @Override
            public void longExcute() {
                GPSUtil.wait(500, 60 * 1000);// max 1 minute
                LatLng googleLatlng = GPSUtil.transform(Preferences
                        .getCurLatitude(MainActivity.this), Preferences
                        .getCurLongitude(MainActivity.this));
                double cur_lat = googleLatlng.latitude;
                double cur_long = googleLatlng.longitude;

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("type", "taxicoordinate");
                map.put("orderid", order.getId());
                map.put("lat", cur_lat);
                map.put("lng", cur_long);
                map.put("pickuplat", order.getPickup().getLat());
                map.put("pickuplng", order.getPickup().getLng());
                System.out.println("order.getDestination()=" + order.getDestination());
                if (order.getDestination() != null) {
                    map.put("destlat", order.getDestination().getLat());
                    map.put("destlng", order.getDestination().getLng());
                }
                map.put("flag", Preferences.getFlag_ondown(MainActivity.this));
                // Sends "Y" or "N" according to Preferences.isCancel for this order id.
                map.put("cancel", Preferences.isCancel(MainActivity.this, order.getId()) ? "Y" : "N");
                map.put("jabber_id", Preferences.getUser(MainActivity.this).getJabber_id());
                map.put("taxinumber", Preferences.getUser(MainActivity.this).getTaxiNumber());
                HttpClientUtil.performWEBSERVICEForJavaWithOutReturn(map, MainActivity.this);
            }

            @Override
            public void uiUpdate() {
            }
        });
        longOperation.setShowDialog(false).execute();
    }

    /**
     * Polls the flag state from the web service and acts only on a change: "1" calls flag(1) and
     * "2" calls flag(0), each waking the screen first if the previous state was "0"; "0" puts the
     * system to sleep. Other values leave lastStatus as it was.
     */
    protected void getWiFiFlag() {
        LongOperation longOperation = new LongOperation(this, new Excution() {
            String status = "";

            @Override
            public void longExcute() {
                status = HttpClientUtil
                        .performWEBSERVICEForTaxiboxx_getflag(MainActivity.this);
            }

            @Override
            public void uiUpdate() {
                // E.g. from "" to "1": no wake since lastStatus is not "0", then flag(1) and
                // lastStatus "1"; a repeated "1" then does nothing.
                if (!lastStatus.equals(status)) {
                    if (status.equals("1")) {
                        if (lastStatus.equals("0"))
                            wakeSystem();
                        flag(1);
                        lastStatus = status;
                    } else if (status.equals("2")) {
                        if (lastStatus.equals("0"))
                            wakeSystem();
                        flag(0);
                        lastStatus = status;
                    } else if (status.equals("0")) {
                        sleepSystem();
                        lastStatus = status;
                    }
                }
                // Independently of changes, the flag buttons are enabled with their colours only
                // while the reply is "-1", and greyed out and disabled for any other reply.
                if (status.equals("-1")) {
                    showFlag(true);
                } else
                    showFlag(false);
            }
        });
        longOperation.setShowDialog(false).execute();
    }

    /**
     * Polls getWiFiFlag every 7 seconds. The constructor starts its own thread and stores it in
     * getwififlagThread, so creating a newer instance makes an older loop end at its next check.
     */
    private class MyGetWiFiFlagRunnable implements Runnable {
        private boolean stopThread = false;

        private Handler myHandler = null;
        private final int showtime = 0x1234;
        private int SLEEPTIME = 7000;

        public MyGetWiFiFlagRunnable() {
            super();
            System.out.println("Start MyGetWiFiFlagRunnable");
            // new Handler() binds to the looper of the constructing thread, so showtime and thus
            // getWiFiFlag run there rather than on the polling thread.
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
            getwififlagThread = new Thread(this);
            getwififlagThread.start();
        }

        private void showtime() {
            getWiFiFlag();
        }

        @Override
        public void run() {
            try {
                Thread thisThread = Thread.currentThread();
                while (true) {
                    Message msg = new Message();
                    msg.what = showtime;
                    myHandler.sendMessage(msg);
                    Thread.sleep(SLEEPTIME);
                    // The loop ends on interrupt, stop request, logout, or when getwififlagThread
                    // no longer refers to this thread; an interrupt during the sleep ends it
                    // through the catch.
                    if (Thread.interrupted() || stopThread
                            || Preferences.isLogout(MainActivity.this)
                            || getwififlagThread != thisThread) {
                        return;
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
     * Same loop as MyGetWiFiFlagRunnable but calls setGPS and uses updateGPSThread as its marker;
     * stopXmpp interrupts and clears that thread.
     */
    private class MyUpdateGPRunnable implements Runnable {
        private boolean stopThread = false;

        private Handler myHandler = null;
        private final int showtime = 0x1234;
        private int SLEEPTIME = 7000;

        public MyUpdateGPRunnable() {
            super();
            System.out.println("Start MyUpdateGPRunnable");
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
            updateGPSThread = new Thread(this);
            updateGPSThread.start();
        }

        private void showtime() {
            setGPS();
        }

        @Override
        public void run() {
            try {
                Thread thisThread = Thread.currentThread();
                while (true) {
                    Message msg = new Message();
                    msg.what = showtime;
                    myHandler.sendMessage(msg);
                    Thread.sleep(SLEEPTIME);
                    if (Thread.interrupted() || stopThread
                            || Preferences.isLogout(MainActivity.this)
                            || updateGPSThread != thisThread) {
                        return;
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
     * Posts taxiCoordinate for one order every second, from flag-off of an accepted order until
     * about 60 seconds have passed or it is stopped.
     */
    private class MyTaxiCoordinateRunnable implements Runnable {
        private boolean stopThread = false;
        private Order morder;
        private Handler myHandler = null;
        private final int taxiCoordinate = 0x1234;
        private int SLEEPTIME = 1000;

        public MyTaxiCoordinateRunnable(Order order) {
            super();
            System.out.println("Start MyTaxiCoordinateRunnable");
            morder = order;
            myHandler = new Handler() {
                public void handleMessage(Message msg) {

                    super.handleMessage(msg);
                    switch (msg.what) {
                    case taxiCoordinate:
                        mtaxiCoordinate();
                        break;
                    }
                }
            };
            TaxiCoordinateThread = new Thread(this);
            TaxiCoordinateThread.start();
        }

        private void mtaxiCoordinate() {
            taxiCoordinate(morder);
        }

        private long confirmTimeStamp = 0;
        private long confirmWaitTime = 60 * 1000;

        @Override
        public void run() {
            try {
                Thread thisThread = Thread.currentThread();
                while (true) {
                    // The first pass records the start time; once more than confirmWaitTime (60000
                    // ms) has passed, stopThread is set but that pass still sends its message, so
                    // one post follows the limit before the loop ends.
                    if (confirmTimeStamp == 0) {
                        confirmTimeStamp = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - confirmTimeStamp > confirmWaitTime) {
                        stopThread = true;
                    }
                    Message msg = new Message();
                    msg.what = taxiCoordinate;
                    myHandler.sendMessage(msg);
                    Thread.sleep(SLEEPTIME);
                    if (Thread.interrupted() || stopThread
                            || Preferences.isLogout(MainActivity.this)
                            || TaxiCoordinateThread != thisThread) {
                        return;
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
     * Sets the stop flag and interrupts the thread, which also wakes it from its sleep.
     */
    private void stopMyTaxiCoordinateRunnable() {
        try {
            if (myTaxiCoordinateRunnable != null) {
                myTaxiCoordinateRunnable.setStopThread(true);
            }
            if (TaxiCoordinateThread != null) {
                TaxiCoordinateThread.interrupt();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Slides the menu panel in from, or out to, an offset of 300 minus changecolorstyle's top over
     * one second; e.g. a top of 100 gives a 200-pixel slide. When hiding, the view is set GONE
     * right after the animation starts.
     */
    private void settingShow() {
        if (ll_menu.getVisibility() == View.GONE) {
            ll_menu.setVisibility(View.VISIBLE);
            TranslateAnimation a = new TranslateAnimation(0.0f, 0.0f,
                    300 - changecolorstyle.getTop(), 0.0f);
            a.setDuration(1000);
            ll_menu.startAnimation(a);
        } else {
            TranslateAnimation a = new TranslateAnimation(0.0f, 0.0f, 0.0f,
                    300 - changecolorstyle.getTop());
            a.setDuration(1000);
            ll_menu.startAnimation(a);
            ll_menu.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the account profile and opens it in the profile dialog; failure shows the server's
     * text.
     */
    protected void get_driver_account() {
        LongOperation longOperation = new LongOperation(this, new Excution() {
            RequestResult<Account_Profile> response = null;

            @Override
            public void longExcute() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("driverUid", user.getDriverUid());
                map.put("taxiNumber", user.getTaxiNumber());
                response = HttpClientUtil.performWEBSERVICE(
                        "account_profile_ws", map, Account_Profile.class,
                        false, "acc_info", false, MainActivity.this, null, false);
            }

            @Override
            public void uiUpdate() {
                if (response.isSuccess()) {
                    driver_account_profileShow(response.getResult());
                } else {
                    DialogUtil.showWarningDialog(MainActivity.this,
                            response.getResponse());
                }
            }
        });

        longOperation.execute();
    }

    /**
     * Shows name, address and account id as text and the phone as editable, with " :" appended to
     * each label. Submitting an empty phone warns and focuses the field; otherwise changeProfile
     * sends it, and with auto-close off the dialog closes only when that call succeeds.
     */
    protected String driver_account_profileShow(Account_Profile ap) {
        String enter_phone = getString(R.string.driver_validate_enter_phone);
        View view = LayoutInflater.from(this).inflate(
                R.layout.dlg_account_profile, null);
        TextView tvdprofile_name = (TextView) view
                .findViewById(R.id.tvdprofile_name);
        tvdprofile_name.setText(tvdprofile_name.getText() + " :");
        TextView tvprofile_phone = (TextView) view
                .findViewById(R.id.tvprofile_phone);
        tvprofile_phone.setText(tvprofile_phone.getText() + " :");
        TextView tvprofile_address = (TextView) view
                .findViewById(R.id.tvprofile_address);
        tvprofile_address.setText(tvprofile_address.getText() + " :");
        TextView tvprofile_acc = (TextView) view
                .findViewById(R.id.tvprofile_acc);
        tvprofile_acc.setText(tvprofile_acc.getText() + " :");
        TextView profile_name = (TextView) view.findViewById(R.id.profile_name);
        profile_name.setText(ap.getName());
        TextView profile_address = (TextView) view
                .findViewById(R.id.profile_address);
        profile_address.setText(ap.getAddress());
        TextView profile_acc = (TextView) view.findViewById(R.id.profile_acc);
        profile_acc.setText(ap.getAccountID());
        final EditText profile_phone = (EditText) view
                .findViewById(R.id.profile_phone);
        profile_phone.setText(ap.getPhone());
        cdlg = new CustomDialog(this, view, new CustomDialog.DialogOperation() {
            @Override
            public void yes() {
                String msg = "";
                if (profile_phone.getText().toString().trim().equals("")) {
                    msg = enter_phone;
                    profile_phone.requestFocus();
                }

                if (!msg.equals("")) {
                    DialogUtil.showWarningDialog(MainActivity.this, msg);
                } else {
                    changeProfile(profile_phone);
                }
            }

            @Override
            public void no() {
            }
        });
        cdlg.setFstBtnId(R.string.driver_account_profile_close)
                .setSndBtnId(R.string.cancelbutton)
                .setTitleId(R.string.driver_account_profile_title)
                .setAutoClose(false).show();
        return "";
    }

    /**
     * Sends the trimmed phone as an update and closes cdlg on success; the EditText is read when
     * the request is built, so the text at that moment is what is sent.
     */
    protected void changeProfile(final EditText profile_phone) {
        LongOperation longOperation = new LongOperation(this, new Excution() {
            RequestResult<Account_Profile> response = null;

            @Override
            public void longExcute() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("driverUid", user.getDriverUid());
                map.put("functionality", "update");
                map.put("taxiNumber", user.getTaxiNumber());
                map.put("phone_number", profile_phone.getText().toString()
                        .trim());
                response = HttpClientUtil
                        .performWEBSERVICEOneRowResponseSwithData(
                                "account_profile_ws", map,
                                Account_Profile.class, MainActivity.this);
            }

            @Override
            public void uiUpdate() {
                if (response.isSuccess()) {
                    cdlg.closeDialog();
                } else {
                    DialogUtil.showWarningDialog(MainActivity.this,
                            response.getResponse());
                }
            }
        });

        longOperation.execute();
    }

    /**
     * Checks the passcode fields in order and shows the first problem: empty current, empty new,
     * empty confirmation, either new value shorter than 4 after trimming, or a mismatch; e.g. new
     * and confirmation both "123" give the four-character message.
     */
    protected String change_passcodeShow() {
        String curr_pass = getString(R.string.driver_validate_enter_curr_password);
        String new_pass = getString(R.string.driver_validate_enter_new_password);
        String retype_pass = getString(R.string.driver_validate_enter_retype_password);
        String pass_four_char = getString(R.string.driver_validate_enter_password_four_char);
        String pass_confirm_not_match = getString(R.string.driver_validate_enter_password_conf_pass_not_match);
        View view = LayoutInflater.from(this).inflate(
                R.layout.dlg_change_passcode, null);
        TextView tvpasscode = (TextView) view.findViewById(R.id.tvpasscode);
        tvpasscode.setText(tvpasscode.getText() + " :");
        TextView tvnew_passcode = (TextView) view
                .findViewById(R.id.tvnew_passcode);
        tvnew_passcode.setText(tvnew_passcode.getText() + " :");
        TextView tvconfirm_new_passcode = (TextView) view
                .findViewById(R.id.tvconfirm_new_passcode);
        tvconfirm_new_passcode.setText(tvconfirm_new_passcode.getText() + " :");
        final EditText passcode = (EditText) view.findViewById(R.id.passcode);
        final EditText new_passcode = (EditText) view
                .findViewById(R.id.new_passcode);
        final EditText confirm_new_passcode = (EditText) view
                .findViewById(R.id.confirm_new_passcode);
        cdlg = new CustomDialog(this, view, new CustomDialog.DialogOperation() {
            @Override
            public void yes() {
                String msg = "";
                if (passcode.getText().toString().trim().equals("")) {
                    msg = curr_pass;
                    passcode.requestFocus();
                } else if (new_passcode.getText().toString().trim().equals("")) {
                    msg = new_pass;
                    new_passcode.requestFocus();
                } else if (confirm_new_passcode.getText().toString().trim()
                        .equals("")) {
                    msg = retype_pass;
                    confirm_new_passcode.requestFocus();
                } else if (new_passcode.getText().toString().trim().length() < 4
                        || confirm_new_passcode.getText().toString().trim()
                                .length() < 4) {
                    msg = pass_four_char;
                    new_passcode.requestFocus();
                } else if (!new_passcode.getText().toString().trim()
                        .equals(confirm_new_passcode.getText().toString()
                                .trim())) {
                    msg = pass_confirm_not_match;
                    new_passcode.requestFocus();
                }

                if (!msg.equals("")) {
                    DialogUtil.showWarningDialog(MainActivity.this, msg);
                }
            }

            @Override
            public void no() {
            }
        });
        cdlg.setFstBtnId(R.string.driver_change_passcode_submit)
                .setSndBtnId(R.string.cancelbutton)
                .setTitleId(R.string.driver_change_passcode_title)
                .setAutoClose(false).show();
        return "";
    }

    /**
     * Fades the record panel out over one second; the view is set GONE at once, while the
     * animation runs.
     */
    protected void hideRecordLayout() {
        AlphaAnimation myAnimation_Alpha;
        myAnimation_Alpha = new AlphaAnimation(1.0F, 0.0F);
        myAnimation_Alpha.setDuration(1000);
        ll_record.startAnimation(myAnimation_Alpha);
        ll_record.setVisibility(View.GONE);
    }

    /**
     * Stops the countdown and ends the recording when one is running; called by the send button
     * and when the countdown expires.
     */
    protected void stop_record() {
        if (mr != null)
            mr.setStopThread(true);
        if (mChatMedia.isRecording()) {
            stopRecord();
        }
    }

    /**
     * 停止录音
     */
    public void stopRecord() {
        try {
            mChatMedia.stopRecording();
            mChatMedia.killMediaRecorder();
            mChatMedia.setRecording(false);
            // 录音时间
            long duration = System.currentTimeMillis() - beginrecordtime;
            // Clips shorter than one second are dropped with a toast; longer ones are capped at 20
            // seconds, e.g. 25 000 ms is sent as 20 000.
            if (duration < 1 * 1000) {
                DialogUtil.showShortToast(MainActivity.this,
                        R.string.driver_send_status);
            } else {
                if (duration > 20 * 1000) {
                    duration = 20 * 1000;
                }
                // 创建ChatEntity
                ChatEntity chat = new ChatEntity(duration);
                chat.setMsgFlag(msgFlag);
                chat.setFilePath(mChatMedia.getOUTPUT_FILE());
                Log.d(TAG, "outgoingChat:" + chat);
                xmppBridge.sendMessageToService(chat, XMPPService.MSG_OUTGOING_NEWCHAT);
            }
            // Playback of queued chats resumes after a stop whether or not a chat was sent.
            mChatMedia.playChatList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blinks a call button every 300 ms until stopped: even counts show the blink_over colour, odd
     * counts the button's normal selector. "call_center" blinks both call-centre buttons;
     * "customer" blinks and enables the customer button.
     */
    private class MyBlinkRunnable implements Runnable {
        private boolean stopThread = false;
        private int count = 0;
        private String type;

        private Handler myHandler = null;
        private final int blink = 0x1234;
        private int SLEEPTIME = 300;

        public MyBlinkRunnable(String type) {
            super();
            this.type = type;
            myHandler = new Handler() {
                public void handleMessage(Message msg) {

                    super.handleMessage(msg);
                    switch (msg.what) {
                    case blink:
                        blink();
                        break;
                    }
                }
            };
            // The thread is not kept; stopblinkButton ends it through the stop flag.
            new Thread(this).start();
        }

        private void blink() {
            LinearLayout ll = null, ll1 = null;
            int resid = R.drawable.blue_bg_selector;
            if (type.equals("call_center")) {
                ll = callcenter_calling_btn_id;
                resid = R.drawable.call_bg_selector;
                ll1 = callcenter_calling_btn_id1;
            } else if (type.equals("customer")) {
                ll = customer_calling_btn_id;
                customer_calling_btn_id.setEnabled(true);
                resid = R.drawable.accept_bg_selector;
            }
            if (ll != null) {
                System.out.println("button=" + ll);
                if (count % 2 == 0)
                    ll.setBackgroundResource(R.color.blink_over);
                else
                    ll.setBackgroundResource(resid);
            }
            if (ll1 != null) {
                System.out.println("button=" + ll);
                if (count % 2 == 0)
                    ll1.setBackgroundResource(R.color.blink_over);
                else
                    ll1.setBackgroundResource(resid);
            }
        }

        @Override
        public void run() {
            try {
                while (true) {
                    Message msg = new Message();
                    msg.what = blink;
                    myHandler.sendMessage(msg);
                    count++;
                    Thread.sleep(SLEEPTIME);
                    if (Thread.interrupted() || stopThread) {
                        return;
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
     * mbr keeps only the latest blinker, which is the one stopblinkButton stops.
     */
    public void blinkButton(String flag) {
        mbr = new MyBlinkRunnable(flag);
    }

    /**
     * Does nothing when no blinker was started; otherwise restores the normal backgrounds and
     * disables the customer button when there is no current order or its status is "flagoff".
     */
    public void stopblinkButton() {
        if (mbr != null) {
            mbr.setStopThread(true);
            callcenter_calling_btn_id.setBackgroundResource(R.drawable.call_bg_selector);
            callcenter_calling_btn_id1
                    .setBackgroundResource(R.drawable.call_bg_selector);
            customer_calling_btn_id
                    .setBackgroundResource(R.drawable.accept_bg_selector);
            if (Preferences.getCurrentOrder(MainActivity.this) == null
                    || "flagoff".equals(Preferences.getCurrentOrder(
                            MainActivity.this).getOrderStatus())) {
                customer_calling_btn_id.setEnabled(false);
            }
        }
    }

    /**
     * Starts recording unless one is already running: fades in the record panel, starts the
     * countdown, marks recording and remembers the recipient tag. beginrecordtime is set only if
     * beginRecording returns normally.
     */
    protected void driver_start_recording(String flag) {
        resetMyBeDimRunnable();
        if (!mChatMedia.isRecording()) {
            ll_record.setVisibility(View.VISIBLE);
            AlphaAnimation myAnimation_Alpha = new AlphaAnimation(0.1F, 1.0F);
            myAnimation_Alpha.setDuration(1000);
            ll_record.startAnimation(myAnimation_Alpha);
            mr = new MyRunnable();
            mChatMedia.setRecording(true);
            msgFlag = flag;
            try {
                mChatMedia.beginRecording();
                beginrecordtime = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Recording countdown: starting from 11 and decrementing first, it shows 10 down to 0, hides
     * the record panel at 0 and, one second later at -1, stops and sends the recording and ends.
     */
    private class MyRunnable implements Runnable {
        private boolean stopThread = false;
        private int time = 11;
        private Handler myHandler = null;
        private final int showtime = 0x1234;
        private final int sendmessage = 0x1235;
        private final int mrhideRecordLayout = 0x1236;
        private int SLEEPTIME = 1000;

        public MyRunnable() {
            super();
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
                    case mrhideRecordLayout:
                        mrhideRecordLayout();
                        break;
                    }
                }
            };
            new Thread(this).start();
        }

        private void mrhideRecordLayout() {
            hideRecordLayout();
        }

        private void showtime() {
            seconddesc.setText(time + "");
        }

        private void sendmessage() {
            stop_record();
        }

        @Override
        public void run() {
            try {
                while (true) {

                    time--;
                    Message msg = new Message();
                    msg.what = showtime;
                    myHandler.sendMessage(msg);

                    // At 0 the panel hides; the next pass at -1 triggers stop_record, so a
                    // recording lasts at most about 11 seconds unless sent earlier.
                    if (time == 0) {
                        Message msg3 = new Message();
                        msg3.what = mrhideRecordLayout;
                        myHandler.sendMessage(msg3);
                    }
                    if (time == -1) {
                        Message msg2 = new Message();
                        msg2.what = sendmessage;
                        myHandler.sendMessage(msg2);
                        setStopThread(true);
                    }
                    Thread.sleep(SLEEPTIME);
                    if (Thread.interrupted() || stopThread) {
                        return;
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
     * Replay dialog countdown from 31: shows 30 down to 0, then deletes the audio file, clears
     * isShowReplay and closes the dialog. setTime lets Replay restart it while it runs.
     */
    private class MyShowReplayRunnable implements Runnable {
        private boolean stopThread = false;
        private int time = 31;
        private Handler myHandler = null;
        private final int showtime = 0x1234;
        private final int sendmessage = 0x1235;
        private final int mrhideRecordLayout = 0x1236;
        private int SLEEPTIME = 1000;

        public MyShowReplayRunnable() {
            super();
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

        public int getTime() {
            return time;
        }

        public void setTime(int time) {
            this.time = time;
        }

        private void showtime() {
            showreplaytime.setText(time + "");
        }

        private void sendmessage() {
            delete_audio_file_from_reanslation();
            isShowReplay = false;
            replaydia.closeDialog();
        }

        @Override
        public void run() {
            try {
                while (true) {

                    time--;
                    Message msg = new Message();
                    msg.what = showtime;
                    myHandler.sendMessage(msg);
                    if (time == 0) {
                        Message msg2 = new Message();
                        msg2.what = sendmessage;
                        myHandler.sendMessage(msg2);
                        setStopThread(true);
                    }
                    Thread.sleep(SLEEPTIME);
                    if (Thread.interrupted() || stopThread) {
                        return;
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
     * Account dialog countdown from 11: shows 10 down to 0, then closes the dialog and starts the
     * Bluetooth helper when flagtype is "B" and it has not started.
     */
    private class MyShowAccountIDRunnable implements Runnable {
        private boolean stopThread = false;
        private int time = 11;
        private Handler myHandler = null;
        private final int showtime = 0x1234;
        private final int sendmessage = 0x1235;
        private final int mrhideRecordLayout = 0x1236;
        private int SLEEPTIME = 1000;

        public MyShowAccountIDRunnable() {
            super();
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
            accountIDdia.closeDialog();
            if (flagtype.equals("B") && !isbtSerialHelperstarted) {
                btSerialHelper.start();
                isbtSerialHelperstarted = true;
            }
        }

        @Override
        public void run() {
            try {
                while (true) {

                    time--;
                    Message msg = new Message();
                    msg.what = showtime;
                    myHandler.sendMessage(msg);
                    if (time == 0) {
                        Message msg2 = new Message();
                        msg2.what = sendmessage;
                        myHandler.sendMessage(msg2);
                        setStopThread(true);
                    }

                    Thread.sleep(SLEEPTIME);
                    if (Thread.interrupted() || stopThread) {
                        return;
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
     * Reacts to the translation broadcast only while no replay dialog is open: plays the audio,
     * opens the dialog and sets isShowReplay, which blocks repeats until the dialog closes.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println(intent.getAction());
            if (intent.getAction().equals("play_audio_from_translation")
                    && !isShowReplay) {
                play_audio_file_from_reanslation();
                diaReplayShow();
                isShowReplay = true;
            }
        }
    }

    /**
     * Accept countdown for an incoming order, shown in neworder_sec. At 0 it hides the request
     * panel and returns to the main panel without replying to the server.
     */
    private class OrderTimeRunnable implements Runnable {
        private boolean stopThread = false;
        /**
         * Copied when the runnable is created, so a later change to driver_accept_time affects
         * only later requests.
         */
        private int time = driver_accept_time;
        private Handler myHandler = null;
        private final int showtime = 0x11234;
        private final int sendmessage = 0x11235;
        private int SLEEPTIME = 1000;

        public OrderTimeRunnable() {
            super();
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
            neworder_sec.setText(time + "");
        }

        /**
         * Runs on the Handler's thread; stopping orderTimeRun here normally stops this same
         * instance, which has already set its own flag.
         */
        private void sendmessage() {
            Log.d(TAG, "sendmessage");
            Order current_order = Preferences.getCurrentOrder(MainActivity.this);
            hideRequest();
            driver_main_panel.setVisibility(View.VISIBLE);
            driveraccount.setVisibility(View.VISIBLE);
            if (current_order != null) {
                current_order.getOrderStatus().equals("A");
            }
            if (orderTimeRun != null) {
                orderTimeRun.setStopThread(true);
            }
        }

        @Override
        public void run() {
            try {
                while (true) {

                    time--;
                    Message msg = new Message();
                    msg.what = showtime;
                    myHandler.sendMessage(msg);
                    if (time == 0) {
                        Message msg2 = new Message();
                        msg2.what = sendmessage;
                        myHandler.sendMessage(msg2);
                        setStopThread(true);
                    }
                    Thread.sleep(SLEEPTIME);
                    if (Thread.interrupted() || stopThread) {
                        return;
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

    private TextView network;
    private MyShowAccountIDRunnable myShowAccountIDRunnable;
    private MyShowReplayRunnable myShowReplayRunnable;
    private XMPPBridge xmppBridge;
    private MyBeDimRunnable myBeDimRunnable;

    /**
     * Toggles isAutoBrightness and sets brightness 0.5 when it is now true and 0.1 when false.
     */
    private void changeStyleMode_new() {
        if (isAutoBrightness) {
            this.isAutoBrightness = false;
        } else {
            this.isAutoBrightness = true;
        }
        float brightness = 0.5f;
        if (!isAutoBrightness) {
            brightness = 0.1f;
        }
        SystemUtil.changeBrightDim(this, brightness);
    }

    /**
     * Toggles isAutoBrightness: true hands brightness back to the system setting, false applies
     * getBrightnessLevel.
     */
    private void changeStyleMode() {
        if (isAutoBrightness) {
            this.isAutoBrightness = false;
        } else {
            this.isAutoBrightness = true;
        }
        setAutoBrightness(isAutoBrightness);
    }

    void setAutoBrightness(boolean value) {
        if (value) {
            refreshBrightness(-1.0f);
        } else {
            refreshBrightness(getBrightnessLevel());
        }
    }

    /**
     * A negative value clears the window's override so the system brightness applies; any other
     * value is set as the window brightness.
     */
    private void refreshBrightness(float brightness) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (brightness < 0.0f) {
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        } else {
            lp.screenBrightness = brightness;
        }
        getWindow().setAttributes(lp);
    }

    private String SCREEN_BRIGHTNESS = "0.1";

    /**
     * Reads an integer system setting under the key held in SCREEN_BRIGHTNESS and divides by 255
     * in integer arithmetic, so 255 gives 1 and a lower value such as 128 gives 0; a missing
     * setting also gives 0.
     */
    int getBrightnessLevel() {
        int i = 0;
        try {
            int value = Settings.System.getInt(getContentResolver(),
                    SCREEN_BRIGHTNESS);
            i = value / 255;
        } catch (Settings.SettingNotFoundException e) {
        }
        return i;
    }

    /**
     * release(false) keeps the chat service bridge.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        release(false);
    }

    /**
     * Stops the helpers and GPS, then unregisters both receivers and clears their fields, so a
     * second call, such as onDestroy after logout, skips them. needclosexmpp decides whether the
     * chat bridge is destroyed too.
     */
    private void release(boolean needclosexmpp) {
        Log.d(TAG, "release()");
        stopXmpp(needclosexmpp);
        stopBTSerial();
        stopDownloadAudio();
        stopGps();
        // The connectivity receiver is registered only once init has run, so unregistering may
        // throw; the exception is caught.
        if (connectivity_receiver != null) {
            try {
                this.unregisterReceiver(connectivity_receiver);
            } catch (Exception e) {
                System.out.println("receiver still not register");
            }
            connectivity_receiver = null;
        }
        if (myReceive != null) {
            this.unregisterReceiver(myReceive);
            myReceive = null;
        }

    }

    private void stopBTSerial() {
        if (btSerialHelper != null) {
            btSerialHelper.onDestroy();
        }
    }

    private void stopDownloadAudio() {
        if (downloadAudioHelper != null) {
            downloadAudioHelper.onDestroy();
        }
    }

    /**
     * Besides the optional bridge shutdown it destroys the situation helper and stops the
     * GPS-reporting and flag-polling loops; the flag-poll thread is not interrupted and ends at
     * its next 7-second check.
     */
    private void stopXmpp(boolean needclosexmpp) {
        if (xmppBridge != null) {
            if (needclosexmpp) {
                xmppBridge.destroy();
                xmppBridge = null;
            }
        }

        if (situationHelper != null) {
            situationHelper.destroy();
            situationHelper = null;
        }
        if (myUpdateGPRunnable != null) {
            myUpdateGPRunnable.setStopThread(true);
        }
        if (myGetWiFiFlagRunnable != null) {
            myGetWiFiFlagRunnable.setStopThread(true);
        }

        // Clearing updateGPSThread also makes the loop's own thread check fail.
        if (updateGPSThread != null) {
            updateGPSThread.interrupt();
            updateGPSThread = null;
        }
    }

    /**
     * situationHelper is null after release, so situations arriving later are dropped.
     */
    public void incomingNewSituation(Situation situation) {
        System.out.println("incomingNewSituation");
        if (situationHelper != null) {
            situationHelper.incomingNewSituation(situation);
        }
    }

    /**
     * Shows a new order request unless the replay dialog is open or the player is not yet created.
     * It fills both the request panel and the confirm panel, plays the prompt and voices, and
     * restarts the accept countdown.
     */
    public void incomingNewOrder(Order order) {
        if (!isShowReplay && mChatMedia != null) {
            // A request is taken when there is no current order or fewer than 2 active orders; it
            // is saved as the incoming order that acceptOrReject reads.
            if (Preferences.getCurrentOrder(MainActivity.this) == null
                    || Preferences.getActiveOrders(MainActivity.this) < 2) {
                resetMyBeDimRunnable();
                Preferences.saveIncomingOrder(MainActivity.this, order);
                // An order without a pickup is saved but shown nowhere and starts no countdown.
                if (order.getPickup() != null) {
                    mChatMedia.addOtherToQueque(orderPrompt(order));
                    neworder_address.setText(order.getPickup().getAddress());
                    neworder_nearest.setText(getText(R.string.driver_nearby)
                            + " " + order.getNearby().getAddress());
                    TextView tv_destination_address = (TextView) findViewById(R.id.tv_destination_address);
                    TextView destination_address = (TextView) findViewById(R.id.destination_address);
                    TextView tv_confirmorder_destination = (TextView) findViewById(R.id.tv_confirmorder_destination);
                    TextView confirmorder_destination = (TextView) findViewById(R.id.confirmorder_destination);
                    Log.e("MainActivity", "aaa"
                            + order.getCh_traditional_destination_address());
                    // Destination rows appear in both panels only when
                    // getCh_traditional_destination_address is non-empty.
                    if (!order.getCh_traditional_destination_address().equals(
                            "")) {
                        tv_destination_address.setVisibility(View.VISIBLE);
                        destination_address.setVisibility(View.VISIBLE);
                        destination_address.setText(order
                                .getCh_traditional_destination_address());
                        tv_confirmorder_destination.setVisibility(View.VISIBLE);
                        confirmorder_destination.setVisibility(View.VISIBLE);
                        confirmorder_destination.setText(order
                                .getCh_traditional_destination_address());
                    } else {
                        tv_destination_address.setVisibility(View.GONE);
                        destination_address.setVisibility(View.GONE);
                        tv_confirmorder_destination.setVisibility(View.GONE);
                        confirmorder_destination.setVisibility(View.GONE);
                    }
                    neworder_servicefee.setText(Preferences
                            .getCurrency_symbol(MainActivity.this)
                            + " "
                            + order.getServicefee());
                    confirmorder_address.setText(order.getPickup().getAddress());
                    confirmorder_nearest.setText(getText(R.string.driver_nearby)
                            + " " + order.getNearby().getAddress());
                    driver_accept_reject_panel.setVisibility(View.VISIBLE);
                    driver_main_panel.setVisibility(View.GONE);
                    driveraccount.setVisibility(View.GONE);
                    downloadAudioHelper.playVoices(order);
                    // Starts the accept countdown; it hides the request panel when it reaches
                    // zero. A countdown of an earlier request stops first.
                    if (orderTimeRun != null) {
                        orderTimeRun.setStopThread(true);
                    }
                    orderTimeRun = new OrderTimeRunnable();
                }
            }
        }
    }

    /**
     * ondown 1 shows the three flagon buttons and hides the flagdown ones; any other value does
     * the reverse.
     */
    private void resetFlagBtn(int ondown) {
        driver_flagon.setVisibility((ondown == 1) ? View.VISIBLE : View.GONE);
        driver_flagdown
                .setVisibility((ondown == 1) ? View.GONE : View.VISIBLE);
        driver_flagon1.setVisibility((ondown == 1) ? View.VISIBLE : View.GONE);
        driver_flagdown1.setVisibility((ondown == 1) ? View.GONE
                : View.VISIBLE);
        driver_flagon2.setVisibility((ondown == 1) ? View.VISIBLE : View.GONE);
        driver_flagdown2.setVisibility((ondown == 1) ? View.GONE
                : View.VISIBLE);
    }

    /**
     * true enables all six flag buttons with their colour selectors; false disables them in grey.
     */
    public void showFlag(boolean show) {
        switchColor(driver_flagon, show, false);
        switchColor(driver_flagdown, show, true);
        switchColor(driver_flagon1, show, false);
        switchColor(driver_flagdown1, show, true);
        switchColor(driver_flagon2, show, false);
        switchColor(driver_flagdown2, show, true);
    }

    /**
     * Besides colour and enabled state it sets layout weight: 10 for any enabled button, and when
     * disabled 6 for the first flagon and flagdown pair and 2 for the others.
     */
    private void switchColor(final LinearLayout _flag, boolean show,
            boolean busy) {
        _flag.setEnabled(show);
        if (show) {
            _flag.setBackgroundResource(busy ? R.drawable.flag_bg_selector
                    : R.drawable.flag_d_bg_selector);
            if (_flag == driver_flagon || _flag == driver_flagdown) {
                if (visiblitycheck_drivermeter) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) _flag
                            .getLayoutParams();
                    params.weight = 10;
                    _flag.setLayoutParams(params);
                } else {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) _flag
                            .getLayoutParams();
                    params.weight = 10;
                    _flag.setLayoutParams(params);
                }
            } else {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) _flag
                        .getLayoutParams();
             
                params.weight = 10;
                _flag.setLayoutParams(params);
            }
        } else {
            _flag.setBackgroundColor(Color.GRAY);
            if (_flag == driver_flagon || _flag == driver_flagdown) {
                if (visiblitycheck_drivermeter) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) _flag
                            .getLayoutParams();
                    params.weight = 6;
                    _flag.setLayoutParams(params);
                } else {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) _flag
                            .getLayoutParams();
                    params.weight = 6;
                    _flag.setLayoutParams(params);
                }
            } else {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) _flag
                        .getLayoutParams();
                params.weight = 2;
                _flag.setLayoutParams(params);
            }
        }
    }

    /**
     * Last value passed to flag(); it starts at 1 and is applied again by cancelOrder.
     */
    private Integer current_onoff = 1;
    int wakeCount = 0;

    /**
     * Reverses screenoff, reports the wake to the chat bridge and the server, and restarts the dim
     * countdown; wakeCount counts the calls.
     */
    public void wakeSystem() {
        resetMyBeDimRunnable();
        wakeCount++;
        System.out.println("wakeSystem");
        black_panel.setVisibility(View.GONE);
        driver_main_panel.setVisibility(View.VISIBLE);
        xmppBridge.wakeSystem(true);
        update_ipaddr_for_wake();
    }

    /**
     * Switches between metering and idle. flag(0) saves "flagoff", starts the meter and opens a
     * trip row, handling an accepted order if there is one; flag(1) closes the open trip. Both
     * restart the dim countdown and swap the visible flag buttons.
     */
    public void flag(int ondown) {
        resetMyBeDimRunnable();
        current_onoff = ondown;
        resetFlagBtn(ondown);

        if (ondown == 1) {
            // rowid is set only between a successful insert_taxi_trip and the end of
            // update_taxi_trip. Flagging on with no trip row (its request failed or has not
            // returned) saves the flag and stops the meter that flag off started; with no trip
            // running it only changes the buttons.
            if (rowid != null) {
                // With a trip open, the saved flag becomes "flagon", the confirm panel closes and
                // the server is told the previous order is complete.
                Preferences.setFlag_ondown(MainActivity.this,
                        "flagon");
                final Order previous_order = Preferences
                        .getPreviousOrder(MainActivity.this);
                showConfirm(false);
                LongOperation longOperation = new LongOperation(this,
                        new Excution() {
                            RequestResult<String> response = null;

                            @Override
                            public void longExcute() {
                                Map<String, String> map = new HashMap<String, String>();
                                Log.d(TAG, "previous_order:" + previous_order);
                                map.put(
                                        "current_order_id_local",
                                        previous_order != null ? previous_order.getId()
                                                + "" : "0");
                                map.put("taxi_flag_local", "0");
                                map.put("taxiNumber", Preferences.getUser(MainActivity.this)
                                        .getTaxiNumber());
                                response = HttpClientUtil
                                        .performWEBSERVICEMulti(
                                                "update_order_completion_status_on_server",
                                                map, String.class,
                                                MainActivity.this);

                                Order current_order = Preferences
                                        .getCurrentOrder(MainActivity.this);
                                // For a current order in status "A" or "C" the taxi is also
                                // reported with status "2"; response then holds this second reply,
                                // so uiUpdate tests that one.
                                if (current_order != null) {
                                    if ("A".equals(current_order
                                                    .getOrderStatus())
                                            || "C".equals(current_order
                                                            .getOrderStatus())) {
                                        Map<String, String> map1 = new HashMap<String, String>();
                                        map1.put("taxi_status", "2");
                                        map1.put("taxiNumber",
                                                Preferences
                                                        .getUser(MainActivity.this)
                                                        .getTaxiNumber());

                                        response = HttpClientUtil
                                                .performWEBSERVICEMulti(
                                                        "update_taxi_to_available_on_server",
                                                        map1, String.class,
                                                        MainActivity.this);
                                    }
                                }
                            }

                            @Override
                            public void uiUpdate() {
                                // On success the previous order is marked "F" and saved, and the
                                // current order too when it has the same id.
                                if (response.isSuccess()
                                        && previous_order != null) {
                                    String orderid = previous_order.getId();
                                    previous_order
                                            .setOrderStatus("F");
                                    Preferences.savePreviousOrder(
                                            MainActivity.this,
                                            previous_order);
                                    Order current_order = Preferences
                                            .getCurrentOrder(MainActivity.this);
                                    if (current_order != null
                                            && current_order.getId().equals(
                                                    orderid)) {
                                        Log.d(TAG,
                                                "---------same order."
                                                        + orderid);
                                        current_order
                                                .setOrderStatus("F");
                                        Preferences.saveCurrentOrder(
                                                MainActivity.this,
                                                current_order);
                                    }
                                }
                            }
                        });
                longOperation.setShowDialog(false).execute();

                // The meter stops before update_taxi_trip is queued, so the distance and waiting
                // totals it sends are final; the previous order's id, or "0" when there is none,
                // is the trip's order id.
                stopCalculating();
                update_taxi_trip((previous_order != null ? (previous_order.getId()
                        + "") : "0"));
            } else if ("flagoff".equals(Preferences.getFlag_ondown(MainActivity.this))) {
                Preferences.setFlag_ondown(MainActivity.this, "flagon");
                stopCalculating();
            }
        } else {
            // Flag off: "flagoff" is saved before anything reads it, e.g. the taxiCoordinate posts
            // started just below send it.
            Preferences.setFlag_ondown(MainActivity.this,
                    "flagoff");
            Order current_order = Preferences
                    .getCurrentOrder(MainActivity.this);
            Log.d(TAG, "current_order:" + current_order);
            String orderid = "0";
            // An accepted ("A") current order starts the one-minute position posts, is confirmed
            // with the server, becomes the trip's order and supplies the booking fee, parsed from
            // its string.
            if (current_order != null
                    && "A".equals(current_order.getOrderStatus())) {
                myTaxiCoordinateRunnable = new MyTaxiCoordinateRunnable(
                        current_order);
                confirmOrder();
                orderid = current_order.getId();
                this.booking_fee = Double.parseDouble(current_order.getBooking_fee());
            } else if (current_order == null) {
                this.booking_fee = 0.0;
                LongOperation longOperation = new LongOperation(this,
                        new Excution() {
                            RequestResult<String> response = null;

                            @Override
                            public void longExcute() {
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("taxi_status", "5");
                                map.put("taxiNumber", Preferences.getUser(MainActivity.this)
                                        .getTaxiNumber());
                                response = HttpClientUtil
                                        .performWEBSERVICEMulti(
                                                "update_taxi_to_available_on_server",
                                                map, String.class,
                                                MainActivity.this);
                            }

                            @Override
                            public void uiUpdate() {
                                response.isSuccess();
                            }
                        });
                longOperation.setShowDialog(false).execute();
            }
            startCalculating();
            insert_taxi_trip(orderid);
        }
    }

    /**
     * Waits for a GPS fix, then opens a trip row with the pickup position and order id. rowid
     * takes the row id from a SUCCESS reply and null otherwise; a reply that is not JSON leaves
     * rowid as it was. curTrip is built either way.
     */
    private void insert_taxi_trip(final String orderid) {
        GPSUtil.startScan(this);
        LongOperation longOperation = new LongOperation(this,
                new Excution() {

                    public void longExcute() {
                        GPSUtil.wait(500, 60 * 1000);// max 1
                                                     // minute
                        LatLng googleLatlng = GPSUtil
                                .transform(Preferences.getCurLatitude(MainActivity.this),
                                        Preferences.getCurLongitude(MainActivity.this));
                        double cur_lat = googleLatlng.latitude;
                        double cur_long = googleLatlng.longitude;

                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("taxinumber", Preferences.getUser(MainActivity.this)
                                .getTaxiNumber());
                        map.put("driveruid",
                                Preferences.getUserId(MainActivity.this));
                        map.put("pickup_lat", cur_lat);
                        map.put("pickup_lng", cur_long);
                        map.put("order_id", orderid);
                        String resultnew = HttpClientUtil
                                .getJSONFromUrl("insert_taxi_trip", map, MainActivity.this);
                        JSONObject jsonobj;
                        try {
                            jsonobj = new JSONObject(resultnew);
                            if (((String) jsonobj.get("response"))
                                    .equals("SUCCESS")) {
                                rowid = (String) jsonobj.get("rowid");
                            } else
                                rowid = null;
                            Log.e("TAg", "rowid is " + rowid);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        curTrip = new TripEntity();
                        curTrip.setDriveruid(Preferences.getUserId(MainActivity.this));
                        curTrip.setTaxinumber(Preferences.getUser(MainActivity.this)
                                .getTaxiNumber());
                        curTrip.setOrder_id(orderid);
                        curTrip.setPickup_lat(cur_lat + "");
                        curTrip.setPickup_lng(cur_long + "");
                        // Pickup time is the current time minus the stored server-local
                        // difference, in milliseconds, kept as a string.
                        curTrip.setPickup_time(System.currentTimeMillis()-Preferences.getServerLocalTimeDiff(MainActivity.this)+"");
                    }

                    public void uiUpdate() {

                    }
                });
        longOperation.setShowDialog(false).execute();

    }

    /**
     * Closes the trip row rowid with the dropoff position, the distance in metres and the waiting
     * minutes, then completes curTrip. Its uiUpdate clears rowid, ending the trip for flag(1), and
     * recomputes the fare.
     */
    private void update_taxi_trip(final String orderid) {
        GPSUtil.startScan(this);
        LongOperation longOperation = new LongOperation(this,
                new Excution() {

                    public void longExcute() {
                        GPSUtil.wait(500, 60 * 1000);// max 1
                                                     // minute
                        LatLng googleLatlng = GPSUtil
                                .transform(Preferences.getCurLatitude(MainActivity.this),
                                        Preferences.getCurLongitude(MainActivity.this));
                        double cur_lat = googleLatlng.latitude;
                        double cur_long = googleLatlng.longitude;

                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("taxinumber", Preferences.getUser(MainActivity.this)
                                .getTaxiNumber());
                        map.put("driveruid",
                                Preferences.getUserId(MainActivity.this));
                        map.put("dropoff_lat", cur_lat);
                        map.put("dropoff_lng", cur_long);
                        map.put("order_id", orderid);
                        map.put("trip_distance", totalDistance);
                        map.put("waiting_time", waitingtime);
                        map.put("row_id", rowid);

                        HttpClientUtil.performWEBSERVICEOneRow(
                                "update_taxi_trip", map, String.class, MainActivity.this);
                        // curTrip is completed whatever the server replied; calculateFare_uber_new
                        // depends on its dropoff time.
                        curTrip.setDropoff_lat(cur_lat + "");
                        curTrip.setDropoff_lng(cur_long + "");
                        curTrip.setDropoff_time(System.currentTimeMillis()-Preferences.getServerLocalTimeDiff(MainActivity.this)+"");
                        curTrip.setWaiting_time(waitingtime + "");
                        curTrip.setTrip_distance("" + totalDistance);

                    }

                    public void uiUpdate() {
                        rowid = null;
                        showMeterDlg();
                    }
                });
        longOperation.setShowDialog(false).execute();

    }

    /**
     * Stops the request prompt and countdown, then replies to the incoming order. Accept sends
     * status 1; reject sends status 2 whatever response_status holds.
     */
    private void acceptOrReject(final int response_status) {
        resetMyBeDimRunnable();
        mChatMedia.stopOtherPlayer();
        final Order incoming_order = Preferences
                .getIncomingOrder(MainActivity.this);
        hideRequest();
        if (orderTimeRun != null) {
            orderTimeRun.setStopThread(true);
        }
        if (response_status == 1) {// accept
            LongOperation longOperation = new LongOperation(this,
                    new Excution() {

                        RequestResult<String> response = null;
                        RequestResult<String> responsetaxi_response = null;
                        RequestResult<CusomerInfo> responseCustInfo = null;

                        @Override
                        public void longExcute() {
                            Map<String, Integer> map = new HashMap<String, Integer>();
                            map.put("taxi_response_id",
                                    incoming_order.getTaxi_responseID());
                            map.put("taxi_response_status", response_status);

                            response = HttpClientUtil.performWEBSERVICE(
                                    "webservice",
                                    "order_request_reply",
                                    map,
                                    String.class,
                                    false,
                                    null,
                                    false, false, MainActivity.this, false, null, false);
                            // If the reply fails with anything but "CANCEL", check_taxi_response
                            // is asked whether the acceptance went through anyway; the customer
                            // info is then fetched in every case.
                            if (!response.isSuccess()) {
                                if (!response.getResponse().equals("CANCEL")) {
                                    responsetaxi_response = HttpClientUtil
                                            .performWEBSERVICEOneRow(
                                                    "check_taxi_response",
                                                    map, String.class, MainActivity.this);
                                }
                            }
                            Map<String, Integer> map1 = new HashMap<String, Integer>();
                            map1.put("order_requestid",
                                    incoming_order.getOrder_request_id());
                            map1.put("taxi_response_status", response_status);
                            responseCustInfo = HttpClientUtil
                                    .performWEBSERVICEOneRow(
                                            "getCustomerInfoByOrder_requestID",
                                            map1, CusomerInfo.class, MainActivity.this);

                        }

                        @Override
                        public void uiUpdate() {
                            // The accept counts as failed only when the reply failed and the
                            // fallback check was not made or also failed; then a fail sound plays
                            // and the taken-by-other panel shows for 5 seconds.
                            if (!response.isSuccess()
                                    && (responsetaxi_response == null
                                            || !responsetaxi_response.isSuccess())) {
                                mChatMedia.addOtherToQueque("fail");
                                showAcceptByOther(response.getResponse());
                            } else {
                                System.out.println("________ok");
                                mChatMedia.addOtherToQueque("ok");
                                // On success: the ok sound, the nearby audio twice if set, and
                                // download of the order's customer description audio.
                                if (!nearbypath.equals("")) {
                                    mChatMedia.addOtherToQueque(nearbypath);
                                    mChatMedia.addOtherToQueque(nearbypath);
                                }
                                downloadAudioHelper.download(
                                        incoming_order.getCust_desc(), 1,
                                        "");
                                
                                // Customer name, phone, chat id and order id come from the
                                // customer info; without it the order keeps its earlier values.
                                if (responseCustInfo.isSuccess()) {
                                    CusomerInfo custinfo = responseCustInfo.getResult();
                                    
                                    incoming_order.setCust(custinfo.getLast_name());
                                    incoming_order.setCustphone(custinfo.getMobile());
                                    
                                    
                                    incoming_order.setUserJabberid(custinfo.getJabberid());
                                    incoming_order.setId(custinfo.getOrderid());
                                    confirmorder_cust.setText(getText(R.string.driver_order_confirm_cust)
                                            + " "+incoming_order.getCust());
                                    confirmorder_phone.setText(getText(R.string.driver_order_confirm_phone)+ " "+incoming_order.getCustphone());
                                }
                                // Status "A" marks the order that flag(0) will confirm; it becomes
                                // the current order.
                                incoming_order
                                        .setOrderStatus("A");
                                Preferences.saveCurrentOrder(MainActivity.this,incoming_order);
                                

                                // The customer call button is offered only when getIsfromOP is
                                // "0".
                                if (incoming_order.getIsfromOP().equals("0")) {
                                    customer_calling_btn_id.setVisibility(View.VISIBLE);
                                    customer_calling_btn_id.setEnabled(true);
                                } else {
                                    customer_calling_btn_id.setVisibility(View.GONE);
                                    customer_calling_btn_id.setEnabled(false);
                                }
                                // For pay type "customer" both warnings show the booking fee with
                                // the currency symbol, e.g. the warning text followed by "(" +
                                // symbol + "20)"; the first flagdown button hides them again.
                                if(incoming_order.getPay_type().equals("customer")){
                                    Log.e("MainActivity", "show pay_type_warning");
                                    pay_type_warning.setText(getString(R.string.pay_type_warning)+"("+ Preferences.getCurrency_symbol(MainActivity.this)+incoming_order.getBooking_fee()+")");
                                    pay_type_warning1.setText(getString(R.string.pay_type_warning)+"("+ Preferences.getCurrency_symbol(MainActivity.this)+incoming_order.getBooking_fee()+")");
                                    ll_pay_type_warning.setVisibility(View.VISIBLE);
                                    ll_pay_type_warning1.setVisibility(View.VISIBLE);
                                } else {
                                	ll_pay_type_warning.setVisibility(View.GONE);
                                	ll_pay_type_warning1.setVisibility(View.GONE);
                                }
                                
                                showConfirm(true);
                            }
                        }
                    });
            longOperation.setShowDialog(true).execute();
        } else {

            LongOperation longOperation = new LongOperation(this,
                    new Excution() {

                        RequestResult<String> response = null;

                        @Override
                        public void longExcute() {
                            Map<String, Integer> map = new HashMap<String, Integer>();
                            map.put("taxi_response_id",
                                    incoming_order.getTaxi_responseID());
                            map.put("taxi_response_status", 2);

                            response = HttpClientUtil.performWEBSERVICE(
                                    "webservice",
                                    "order_request_reply",
                                    map,
                                    String.class,
                                    false,
                                    null,
                                    false, false, MainActivity.this, false, null, false);
                        }

                        @Override
                        public void uiUpdate() {
                            // The reply is not examined; the order is saved as "R" and the main
                            // panel returns either way.
                            response.isSuccess();
                            System.out.println("________ok");
                            incoming_order
                                    .setOrderStatus("R");
                            Preferences.saveIncomingOrder(MainActivity.this,
                                    incoming_order);
                            driver_main_panel.setVisibility(View.VISIBLE);

                            driveraccount.setVisibility(View.VISIBLE);
                        }
                    });
            longOperation.setShowDialog(true).execute();
        }
    }

    /**
     * Called from flag(0) for an accepted order: replies with status 5, sets the taxi status to
     * "0" and records the customer's pickup time.
     */
    private void confirmOrder() {
        final Order current_order = Preferences
                .getCurrentOrder(MainActivity.this);
        showConfirmButton(false);
        LongOperation longOperation = new LongOperation(this,
                new Excution() {

                    RequestResult<String> response = null;
                    RequestResult<String> response_status = null;
                    RequestResult<String> response_time = null;

                    @Override
                    public void longExcute() {
                        Map<String, Integer> map = new HashMap<String, Integer>();
                        map.put("taxi_response_id",
                                current_order.getTaxi_responseID());
                        map.put("taxi_response_status", 5);

                        response = HttpClientUtil.performWEBSERVICE(
                                "webservice",
                                "order_request_reply",
                                map,
                                String.class,
                                false,
                                null,
                                false, false, MainActivity.this, false, null, false);
                        Map<String, String> map_status = new HashMap<String, String>();
                        map_status.put("taxi_status", "0");
                        map_status.put("taxiNumber", Preferences.getUser(MainActivity.this)
                                .getTaxiNumber());
                        response_status = HttpClientUtil
                                .performWEBSERVICEMulti(
                                        "update_taxi_to_available_on_server",
                                        map_status, String.class,
                                        MainActivity.this);
                        Map<String, String> map_time = new HashMap<String, String>();

                        map_time.put("last_order_id", current_order.getId());
                        response_time = HttpClientUtil
                                .performWEBSERVICEMulti(
                                        "update_customer_pick_up_time_on_server",
                                        map_time, String.class,
                                        MainActivity.this);
                    }

                    @Override
                    public void uiUpdate() {
                        // All three calls must succeed; then the order becomes "flagoff", is saved
                        // and copied as the previous order, which a later flag(1) completes.
                        // Otherwise a toast shows and the confirm panel closes.
                        if (response.isSuccess() && response_status.isSuccess()
                                && response_time.isSuccess()) {
                            current_order.setOrderStatus("flagoff");
                            Preferences.saveCurrentOrder(MainActivity.this,
                                    current_order);
                            Preferences.copyAsPreviousOrder(MainActivity.this,
                                    current_order);

                            customer_calling_btn_id.setEnabled(false);

                        } else {
                            DialogUtil.showLongToast(MainActivity.this,
                                    "Confirm failed!");
                            showConfirm(false);
                        }
                    }
                });
        longOperation.setShowDialog(false).execute();
    }

    /**
     * Shows the by-other panel with the cancel text for "CANCEL" and the accepted-by-other text
     * otherwise, and hides it after a 5-second sleep run in a LongOperation without its dialog.
     */
    private void showAcceptByOther(String response) {
        Log.d(TAG, "showAcceptByOther");

        TextView acceptbyother = (TextView) findViewById(R.id.acceptbyother);
        if (response.equals("CANCEL")) {
            acceptbyother.setText(R.string.driver_accept_cancel);
        } else {
            acceptbyother.setText(R.string.driver_accept_content);
        }

        driver_main_panel.setVisibility(View.VISIBLE);

        driveraccount.setVisibility(View.VISIBLE);
        driver_byother_panel.setVisibility(View.VISIBLE);
        LongOperation longOperation = new LongOperation(this,
                new Excution() {

                    @Override
                    public void longExcute() {
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void uiUpdate() {
                        driver_byother_panel.setVisibility(View.GONE);
                    }
                });
        longOperation.setShowDialog(false).execute();

    }

    private void hideRequest() {
        driver_accept_reject_panel.setVisibility(View.GONE);
    }

    /**
     * true shows the confirm panel in place of the request panel; false hides it and shows the
     * main panel and account id.
     */
    private void showConfirm(boolean show) {
        driver_confirm_panel.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            driver_accept_reject_panel.setVisibility(View.GONE);
        } else {
            driver_main_panel.setVisibility(View.VISIBLE);

            driveraccount.setVisibility(View.VISIBLE);
        }
    }

    private void showConfirmButton(boolean show) {
    }

    public void drawNewSituation(Situation situation) {
        Log.d(TAG, "drawNewSituation:" + situation);
    }

    public void refreshSituation(List<Position> situations, String stype) {
        Log.d(TAG, "refreshSituation:" + situations);
    }

    /**
     * Incoming chats restart the dim countdown and go to the player's chat queue.
     */
    public void incomingChat(ChatEntity inchat) {
        Log.d(TAG, "inchat:" + inchat);
        resetMyBeDimRunnable();
        mChatMedia.addChatToQueque(inchat);
    }

    public void playPickupVoice(String absolutePath) {
        Log.d(TAG, "playPickupVoice(),absolutePath=" + absolutePath);
        mChatMedia.addOtherToQueque(absolutePath);
    }

    public void cancelOrderByServer(String orderID) {
        Log.d(TAG, "======cancelOrderByServer()");
        DialogUtil.showLongToast(this, R.string.pnob);
    }

    public void confirmOrderByServer(String corderID) {
        Log.d(TAG, "======confirmOrderByServer()");
        DialogUtil.showLongToast(this, R.string.pob);
    }

    /**
     * Returns the metres between two coordinates; Location.distanceBetween writes the distance
     * into results[0].
     */
    public static double getDistance(double lat1, double lng1, double lat2,
            double lng2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return results[0];
    }

    /**
     * Pending reboot timer of connectivity_receiver; null when none is scheduled.
     */
    private Timer timer;

    /**
     * Dims the screen to 0.01 after timetodim seconds without a reset. Its constructor first
     * restores the saved brightness, so creating a new one undoes a dim.
     */
    class MyBeDimRunnable implements Runnable {
        private boolean stopThread = false;
        private int time = timetodim;
        private Handler myHandler = null;
        private int SLEEPTIME = 1000;
        private final int showtime = 0x1234;
        private final int sendmessage = 0x1235;

        public MyBeDimRunnable() {
            super();
            SystemUtil.changeBrightDim(MainActivity.this,
                    Preferences.getBrightness(MainActivity.this));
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

        public int getTime() {
            return time;
        }

        public void setTime(int time) {
            this.time = time;
        }

        private void showtime() {
        }

        /**
         * Runs on the Handler's thread once the countdown reaches 0.
         */
        private void sendmessage() {
            SystemUtil.changeBrightDim(MainActivity.this, 0.01f);
        }

        @Override
        public void run() {
            try {
                while (true) {
                    time--;
                    Message msg = new Message();
                    msg.what = showtime;
                    myHandler.sendMessage(msg);

                    if (time == 0) {
                        Message msg2 = new Message();
                        msg2.what = sendmessage;
                        myHandler.sendMessage(msg2);
                        setStopThread(true);
                    }
                    Thread.sleep(SLEEPTIME);
                    if (Thread.interrupted() || stopThread) {
                        return;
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
     * Reports sleep to the chat bridge, sends "-1" and "0" as this device's chat id and uid to the
     * server, and covers the screen with the black panel.
     */
    public void sleepSystem() {
        System.out.println("sleepSystem");
        xmppBridge.wakeSystem(false);
        update_ipaddr_for_sleep();
        screenoff();
    }

    public void screenoff() {
        black_panel.setVisibility(View.VISIBLE);
        driver_main_panel.setVisibility(View.GONE);
    }

    /**
     * Registers this device, keyed by its MAC address, with the driver's chat id and uid;
     * update_ipaddr_for_sleep sends the same call with "-1" and "0".
     */
    private void update_ipaddr_for_wake() {
        LongOperation longOperation = new LongOperation(this,
                new Excution() {

                    @Override
                    public void longExcute() {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("hostname", SystemUtil.getMacAddress(MainActivity.this));
                        map.put("jabber_id", Preferences.getUser(MainActivity.this)
                                .getJabber_id());
                        map.put("uid", Preferences.getUser(MainActivity.this)
                                .getDriverUid());

                        HttpClientUtil.performWEBSERVICEMulti(
                                "update_ipaddr_for_android", map, String.class, MainActivity.this);

                    }

                    @Override
                    public void uiUpdate() {

                    }
                });
        longOperation.setShowDialog(false).execute();

    }

    private void update_ipaddr_for_sleep() {
        LongOperation longOperation = new LongOperation(this,
                new Excution() {

                    @Override
                    public void longExcute() {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("hostname", SystemUtil.getMacAddress(MainActivity.this));
                        map.put("jabber_id", "-1");
                        map.put("uid", "0");

                        HttpClientUtil.performWEBSERVICEMulti(
                                "update_ipaddr_for_android", map, String.class, MainActivity.this);

                    }

                    @Override
                    public void uiUpdate() {

                    }
                });
        longOperation.setShowDialog(false).execute();

    }

    /**
     * Request code 0 blanks the screen on return; REQUEST_ENABLE_BT connects the Bluetooth helper
     * only when the result is RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult:requestCode=" + requestCode
                + ",resultCode=" + resultCode);
        switch (requestCode) {
        case 0:
            screenoff();
            break;
        case REQUEST_ENABLE_BT:
            if (resultCode == Activity.RESULT_OK) {
                btSerialHelper.connect(false);
            }
            break;
        default:
            break;
        }
    }

    public static final int REQUEST_ENABLE_BT = 2;

    public void forceLogout() {
        Log.d(TAG, "====forceLogout()");
        logout(true);
    }

    /**
     * Empty body: the back key does not leave this screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Only sets the stop flag; the brightness stays as it is.
     */
    public void stopMyBeDimRunnable() {
        if (myBeDimRunnable != null) {
            myBeDimRunnable.setStopThread(true);
        }
    }

    /**
     * Restarts the dim countdown: a finished or stopped runnable is replaced, which restores the
     * saved brightness, and a running one has its time set back to timetodim.
     */
    public void resetMyBeDimRunnable() {
        if (myBeDimRunnable != null) {
            if (myBeDimRunnable.isStopThread()) {
                myBeDimRunnable = new MyBeDimRunnable();
            } else {
                myBeDimRunnable.setTime(timetodim);
            }
        } else {
            myBeDimRunnable = new MyBeDimRunnable();
        }
    }

    /**
     * Returns false so the touch still reaches other handlers.
     */
    @Override
    public boolean onTouch(View arg0, MotionEvent arg1) {
        resetMyBeDimRunnable();
        return false;
    }

    /**
     * Losing the connection schedules a device reboot after 5 minutes (300 000 ms). Regaining it
     * before then cancels the reboot, and the reboot is skipped if the network is back by then.
     * Only one reboot timer is pending at a time.
     */
    private BroadcastReceiver connectivity_receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            // NetworkUtil.isConnected(intent) decides whether the broadcast reports a connection;
            // when it does, a pending reboot is cancelled.
            if (NetworkUtil.isConnected(intent)) {
                if (timer != null) {
                    System.out.println("Newwork is ok!");
                    System.out.println("timer=" + timer);
                    System.out.println("Cancel Timer to reboot the system.");
                    timer.cancel();
                    timer = null;
                }
            } else {
                if (timer == null) {
                    System.out.println("Newwork is down!");
                    System.out
                            .println("Network is down, reboot the whole device now!");

                    timer = new Timer();
                    System.out.println("Set Timer to reboot the system.");
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            System.out.println("Try to reboot!");
                            // Checked again when the 5 minutes pass, now through the context; the
                            // timer field is cleared in both branches so a later loss can schedule
                            // anew.
                            if (!NetworkUtil.isConnected(context)) {
                                timer = null;
                                SystemUtil.rebootSystem();
                            } else {
                                timer = null;
                            }

                        }
                    }, 1000 * 60 * 5);
                    System.out.println("timer=" + timer);
                }
            }
        }

    };
    
    /**
     * Adds the straight-line distance from oldLocation to the current position when it exceeds the
     * accuracy radius, then moves previousLocation there. Synchronized because the 6-second timer,
     * the minute timer and the GPS listener all call it.
     */
    public synchronized void addDistance( Location oldLocation) {
    	LatLng googleLatlng = GPSUtil
				.transform(Preferences.getCurLatitude(MainActivity.this), Preferences
						.getCurLongitude(MainActivity.this));
    	currentLocation.setLatitude(googleLatlng.latitude);
		currentLocation.setLongitude(googleLatlng.longitude);
    	float newdistance = oldLocation.distanceTo(currentLocation);
    	Log.e("TAG", "Total distance traveled new is "+String.valueOf(newdistance)+"current " +String.valueOf(currentLocation.getLatitude())+ "and "+String.valueOf(currentLocation.getLongitude())+ "old"+String.valueOf(oldLocation.getLatitude())+ "and "+String.valueOf(oldLocation.getLongitude()));
    	logfiletext = logfiletext + "Total distance traveled is  "+String.valueOf(totalDistance)+ "called at "+String.valueOf(currentLocation.getLatitude())+ "and "+String.valueOf(currentLocation.getLongitude())+"\n";

    	float dist;
		// currentLocation only ever has latitude and longitude set, so the 20 m fallback is the
		// threshold in use.
		if (currentLocation.hasAccuracy()) {
			dist = currentLocation.getAccuracy();
		} else { 
			dist = 20;
		}
    	// E.g. 35 m adds 35 and moves the anchor; 15 m adds nothing and keeps the anchor, so slow
    	// movement accumulates until the gap passes 20 m. A counted move also restarts the minute
    	// timer, so the waiting check starts afresh from here.
    	if (newdistance > dist)
    	{
    		stoptimer();
    		starttimer();
    		previouscustomerpathlat.add(currentLocation.getLatitude());
			previouscustomerpathlng.add(currentLocation.getLongitude());
    		totalDistance = totalDistance + newdistance;
			previousLocation.setLatitude(currentLocation.getLatitude());
    		previousLocation.setLongitude(currentLocation.getLongitude());
    		logfiletext = logfiletext + "Total distance traveled is  "+String.valueOf(totalDistance)+ "added at "+String.valueOf(currentLocation.getLatitude())+ "and "+String.valueOf(currentLocation.getLongitude())+"\n";

    		Log.e("TAG", "Total distance traveled and added is "+totalDistance);
    	}
    	// Marks that distance was checked, so the next minute tick skips its own call.
    	checkforupdatedistance = true;
    }
    
    /**
     * Zeroes all meter totals, the path lists and the trace text, and sets check_meter so the
     * meter button may compute a fare.
     */
    public void clearCalculating() {
		checkforupdatedistance = false;
		checkforcalculatedistance = false;
		check_meter = true;
		previouscustomerpathlat.clear();
		previouscustomerpathlng.clear();
		totalDistance = 0.0;
		waitingtime = 0;
		completetime = 0;
		logfiletext = "";
		fare = 0.0;
		
	}
    
    /**
     * Resets all meter totals, anchors the distance at the current position, and starts the minute
     * and 6-second timers, stopping those of an earlier start. flag(0) calls this before
     * insert_taxi_trip, so totals start from the moment of flag off. The meter button stays
     * disabled until stopCalculating.
     */
    public void startCalculating() {
		clearCalculating();
		LatLng googleLatlng = GPSUtil
				.transform(Preferences.getCurLatitude(MainActivity.this), Preferences
						.getCurLongitude(MainActivity.this));
		// Anchors previousLocation so the first addDistance measures from here.
		previousLocation.setLatitude(googleLatlng.latitude);
		previousLocation.setLongitude(googleLatlng.longitude);
		checkforcalculatedistance = true;
		checkforupdatedistance = false;
		Log.e("Tag", "startcaculating");
		
		// The stops come first because starttimer and startDistanceTimer each replace their Timer
		// field, and a timer left running would keep ticking with no reference to cancel it.
		stoptimer();
		stopDistanceTimer();
		starttimer();
		startDistanceTimer();
		driver_meter.setEnabled(false);
	}
    
    /**
     * Zeroes the time counters and checks distance every 6 seconds from the current anchor, the
     * first time after 6 seconds.
     */
    public void startDistanceTimer() {
		starttime = 0;
		completetime = 0;
		currenttime = 0;
		waitingtime = 0;
		myDistanceTimer = new Timer(true);
		myDistanceTimer.schedule(new TimerTask() {

			@Override
			public void run() {

				addDistance(previousLocation);
			}
		}, 6000, 6000);
	}
    
    public void stopDistanceTimer() {
		try {
			myDistanceTimer.cancel();
		} catch (Exception e) {
			
		}
	}
    
    /**
     * Anchors the minute check at the current position and ticks TimerMethod every 60 seconds, the
     * first time after one minute. It does not cancel a running timer; callers call stoptimer
     * first.
     */
    public void starttimer() {
    	myTimer = new Timer(true);
    	LatLng googleLatlng = GPSUtil.transform(Preferences.getCurLatitude(MainActivity.this), Preferences
				.getCurLongitude(MainActivity.this));
    	previoustimelocation.setLatitude(googleLatlng.latitude);
    	previoustimelocation.setLongitude(googleLatlng.longitude);
		// A TimerTask runs on the Timer's own thread, so TimerMethod runs alongside the UI thread.
		myTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				TimerMethod();
			}

		}, 1000*60, 1000 * 60);

	}

	public void stoptimer() {
		try {
			myTimer.cancel();
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Each minute: counts a minute, adds distance if nothing did since the last tick, and counts a
	 * waiting minute when the car moved less than the accuracy radius over the minute.
	 */
	public void TimerMethod() {
    	
		LatLng googleLatlng = GPSUtil
				.transform(Preferences.getCurLatitude(MainActivity.this), Preferences
						.getCurLongitude(MainActivity.this));
		
		currentLocation.setLatitude(googleLatlng.latitude);
		currentLocation.setLongitude(googleLatlng.longitude);
		currenttimelocation.setLongitude(googleLatlng.longitude);
		currenttimelocation.setLatitude(googleLatlng.latitude);
		completetime++;
		// addDistance may cancel this Timer and start a new one; the current task still finishes.
		if(!checkforupdatedistance){
			addDistance(previousLocation);
		}
		checkforupdatedistance = false;

		float timeDistance = previoustimelocation.distanceTo(currenttimelocation);
		logfiletext = logfiletext + "Total distance traveled every minute is " +String.valueOf(timeDistance)+" called at "+String.valueOf(currenttimelocation.getLatitude())+ "and "+String.valueOf(currenttimelocation.getLongitude()) + "\n";

		Log.e("TAG", "Total distance time traveled is "+ String.valueOf(timeDistance));
		float dist = 20;
		if (currenttimelocation.hasAccuracy()) {
			dist = currenttimelocation.getAccuracy();
		} 

		// currenttimelocation only gets latitude and longitude, so the radius is 20 m: e.g. 12 m
		// in a minute adds a waiting minute, 50 m does not.
		if (dist > timeDistance) {
			waitingtime = waitingtime + 1;
			logfiletext = logfiletext + "Waiting time increased to " +String.valueOf(waitingtime) + "\n";
			Log.e("TAG", "Waiting time increased to "+ String.valueOf(waitingtime) + "\n"  );
			
		}

		previoustimelocation.setLatitude(currenttimelocation.getLatitude());
		previoustimelocation.setLongitude(currenttimelocation.getLongitude());
		

	}
	
	/**
	 * Stops both timers, adds the last leg, removes the GPS listener and enables the meter button;
	 * flag(1) calls it before update_taxi_trip reads the totals.
	 */
	public void stopCalculating() {
		checkforupdatedistance = false;
		check_meter = true;
		stoptimer();
		stopDistanceTimer();
		addDistance(previousLocation);
		
		stoptimer();
		// stopGps clears mLocMan as well; the listener is requested again only by startGps.
		stopGps();
		Log.e("TAG", logfiletext + " ");
		Log.e("TAG", "Stop calculating");
		driver_meter.setEnabled(true);
	}
	
	/**
	 * Fare from both distance and time: base + minimum + per-mile charge × miles + per-minute
	 * charge × completetime, rounded half-down to two places; e.g. 5 miles and 20 minutes with the
	 * defaults give 3.5 + 8 + 13.75 + 11 = 36.25.
	 */
	public void calculateFare_uber() {
		double totalminutes = completetime ;

		double distance_travel_miles = totalDistance * 0.000621371;

		fare = uber_basefare + uber_minfare
				+ uber_perunit_charge * distance_travel_miles
				+ uber_perminute_charge * totalminutes;

		fare = round(fare, 2, BigDecimal.ROUND_HALF_DOWN);
	}
	
	/**
	 * Prices by distance or by time, chosen by the trip's average speed: above comparemph it is
	 * base + per-unit charge × distance in uber_unit, otherwise base + per-minute charge ×
	 * minutes, and never below uber_minfare.
	 */
	public void calculateFare_uber_new() {
		System.out.println("______calculateFare_uber_new");
		double distance_travel_miles = totalDistance * 0.000621371;

		// Minutes between the pickup and dropoff timestamps; e.g. 1 200 000 ms gives 20.0.
		double totalminutes = (Long.parseLong(curTrip.getDropoff_time())-Long.parseLong(curTrip.getPickup_time()))/1000.0/60;
		System.out.println("totalminutes="+totalminutes);
		totalminutes = Double.parseDouble(CommonUtil.round(totalminutes, 2));
		// E.g. 5 miles in 20 minutes is 15 mph, above 11, so distance pricing: 3.5 + 2.75 × 5 =
		// 17.25. 1000 m in 10 minutes is about 3.7 mph, so time pricing: 3.5 + 0.55 × 10 = 9.0.
		// With 0 minutes and some distance the speed is Infinity and distance pricing applies;
		// with both 0 it is NaN and time pricing applies.
		double avgspeedmph = (distance_travel_miles / totalminutes) * 60;
		boolean isusedistance=false;
		if(avgspeedmph > comparemph){
			isusedistance=true;
		}
		double distance_travel_unit;
		// uber_unit "mile" uses miles; any other value uses kilometres, metres × 0.001.
		if(uber_unit.equals("mile"))
			distance_travel_unit = distance_travel_miles;
		else
			distance_travel_unit = totalDistance * 0.001; 
		distance_travel_unit = Double.parseDouble(CommonUtil.round(distance_travel_unit, 2));
		
		System.out.println("***totalminutes="+totalminutes+"uber basefare"+uber_basefare+"uber_perminute"+uber_perminute_charge+"isusedistance "+isusedistance+"distance_travel"+distance_travel_unit+"perunit_charge"+uber_perunit_charge);

		if(isusedistance){
			fare = uber_basefare
			+ uber_perunit_charge * distance_travel_unit;
		} else {
			fare = uber_basefare
			+ uber_perminute_charge * totalminutes;
		}
		// E.g. with the defaults a computed 6.2 is raised to the minimum of 8.
		fare = fare > uber_minfare? fare:uber_minfare;

		System.out.println("***totalminutes="+totalminutes+"uber basefare"+uber_basefare+"uber_perminute"+uber_perminute_charge+"isusedistance "+isusedistance+"distance_travel"+distance_travel_unit+"perunit_charge"+uber_perunit_charge+"minfare"+uber_minfare+"fare"+fare);
	}
	
	/**
	 * Flat 20 up to 2000 m; beyond that, 1.5 per whole 200 m past 2000 plus 20, plus 1.5 per
	 * waiting minute. E.g. 3000 m and 2 waiting minutes: floor(1000 / 200) = 5, so 5 × 1.5 + 20 +
	 * 2 × 1.5 = 30.5.
	 */
	public void calculateFare_hkrules() {
		if (totalDistance > this.hkrules_standarddistance) {
			if (fare > hkrules_farelimit) {
				fare = Math.floor((totalDistance - hkrules_standarddistance)
						/ hkrules_subsequentdistance_tocharge)
						* hkrules_uptofarelimit_charge + hkrules_standarddistancecharge
						+ waitingtime * hkrules_uptofarelimit_charge;

			} else {
				fare = Math.floor((totalDistance - hkrules_standarddistance)
						/ hkrules_subsequentdistance_tocharge)
						* hkrules_uptofarelimit_charge + hkrules_standarddistancecharge
						+ waitingtime * hkrules_uptofarelimit_charge;
			}
		} else {
			fare = hkrules_standarddistancecharge;
		}
	}
	
	/**
	 * Rounds through a BigDecimal built from the exact binary value of the double; e.g.
	 * round(1.125, 2, ROUND_HALF_DOWN) gives 1.12, where ROUND_HALF_UP would give 1.13.
	 */
	public static double round(double unrounded, int precision, int roundingMode) {
		BigDecimal bd = new BigDecimal(unrounded);
		BigDecimal rounded = bd.setScale(precision, roundingMode);
		return rounded.doubleValue();
	}
	/**
	 * checkforcalculatedistance lets the GPS listener add distance while the meter runs;
	 * check_meter lets the meter button compute a fare; the path lists collect each counted point;
	 * totalDistance is in metres.
	 */
	private boolean checkforcalculatedistance = false;
	private double variable_distance_to_check = 25;
	private boolean check_meter = false;
	List<Double> previouscustomerpathlat = new ArrayList<Double>();
	List<Double> previouscustomerpathlng = new ArrayList<Double>();
	Double totalDistance = 0.0;
	Double totalTime = 0.0;
	public boolean isExternalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	public boolean isExternalStorageReadable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state) ||
	        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Returns the "taxi" folder under the public downloads directory; mkdirs also returns false
	 * when the folder already exists, so the log line appears on later calls too.
	 */
	public File getFileStorageDir() {
	    // "taxi" folder inside the public downloads directory
	    String filename = "taxi";
	    File file = new File(Environment.getExternalStoragePublicDirectory(
	            Environment.DIRECTORY_DOWNLOADS), filename);
	    if (!file.mkdirs()) {
	           Log.e("TAG", "Directory not created");
	        }
	    return file;
	}
	
	/**
	 * Writes string to testfile.txt in that folder, replacing any earlier contents because the
	 * FileWriter is opened without append mode; append only adds to the new writer's output.
	 */
	public void writetoafile(String string) {
		if(isExternalStorageWritable()){
			File logFile = getFileStorageDir();
	    		  try
	    		  {       
	    			    if (!logFile.exists()) {
	    			      logFile.createNewFile();
	    			    }else {
	    			    	Log.e("TAG", "no file");
	    			    }
	    			    
	    			    File gpxfile = new File(logFile, "testfile.txt");
	    			    FileWriter writer = new FileWriter(gpxfile);
	    			    writer.append(string);
	    			   
	    			    writer.flush();
	    			    writer.close();
	    			}
	    			catch(IOException e)
	    			{
	    			     e.printStackTrace(); 
	    			}
		}else {
			Log.e("TAG", "not writable");
		}
		
	}
	
	/**
	 * Creates the location manager if needed and requests GPS updates at most every 1000 ms or 1
	 * m, delivered to a fresh listener.
	 */
	private void startGps ()
	{
	   if (mLocMan == null)
	   {
		   mLocMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);	
		   
	   
	   }
	   if (mGpsProv == null && mLocMan != null)
	   {
		   mGpsProv = mLocMan.getProvider (LocationManager.GPS_PROVIDER);
	   }
	   if (mLocMan != null) {
	   
	   mGpsLocListener = new GpsLocationListener ();
	   mLocMan.requestLocationUpdates (LocationManager.GPS_PROVIDER, 1000, 1, 
			   mGpsLocListener);
	   }
	}
	/**
	 * Removes the listener and clears manager and provider, so a later startGps builds them again.
	 */
	private void stopGps ()
	{
	   if (mLocMan != null) 
	   {
	      if (mGpsLocListener != null)
	      {
	         mLocMan.removeUpdates (mGpsLocListener);
	         mGpsLocListener = null;
	      }
	      mGpsProv = null;
	      mLocMan = null;
		   	      
	   }
	   
	}
	private class GpsLocationListener implements LocationListener
	{
		
	    @Override
	    public void onProviderDisabled (String provider)
	    {
	    	
	    }

		@Override
		public void onProviderEnabled(String provider) {
			
			
		}

		@Override
		public void onStatusChanged(String provider, int status,
				Bundle extras) {
			
		}

		/**
		 * The passed location is not read: the position comes from Preferences through
		 * GPSUtil.transform. While the meter runs, a bearing change above angletocheck adds
		 * distance and becomes the new reference bearing.
		 */
		@Override
		public void onLocationChanged(Location location) {
			
			LatLng googleLatlng = GPSUtil
					.transform(Preferences.getCurLatitude(MainActivity.this), Preferences
							.getCurLongitude(MainActivity.this));
			
			mCurrentLocation.setLatitude(googleLatlng.latitude);
			mCurrentLocation.setLongitude(googleLatlng.longitude);
			
			if(mCurrentLocation.hasBearing()){
				mCurrentBearing = mCurrentLocation.getBearing();
			}
			if(checkforcalculatedistance){
				if (Math.abs(mCurrentBearing - mPreviousBearing) > angletocheck) {
					addDistance(previousLocation);
					mPreviousBearing = mCurrentBearing;	
				    Log.e("TAG", "Angle moved more than 5 degrees");
				    logfiletext = logfiletext + "Angle moved more than 5 degrees \n" ;
				}
				Log.e("TAG", "Location changed");
				logfiletext = logfiletext + "Location changed \n" ;
			}
		}
	}
    private GpsStatus mLastGpsStatus;
    private LocationManager mLocMan;
    private LocationProvider mGpsProv; 
    private GpsLocationListener mGpsLocListener;
    /**
     * Average speed in mph above which calculateFare_uber_new prices by distance rather than by
     * time.
     */
    private double comparemph = 11;
	/**
	 * Distance unit from get_taxifare_details; "mile" selects miles and any other value
	 * kilometres.
	 */
	String uber_unit = "mile";
	
}
