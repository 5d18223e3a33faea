/*
 * Collects a taxi driver's details, either to register a new account or to edit an existing one,
 * and sends them to web services. On creation, a LongOperation fetches the country-code list. If
 * that succeeds and a user id is stored, it loads the account info, which switches the screen into
 * modify mode and caches its two images, and it then loads the car types for the registration
 * company. Its uiUpdate inflates the layout and calls initUI to wire the form. Images come from
 * the album or camera, are cropped into one scratch file and are then copied to a timestamped file
 * whose path is kept per upload type. The next button uploads any local images, then either
 * updates the account or registers a new one.
 */
package com.sollanix.phonetaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.camera.CropImageIntentBuilder;
import com.markupartist.android.widget.ActionBar;
import com.sollanix.core.lazy.LongOperation;
import com.sollanix.core.util.CommonUtil;
import com.sollanix.core.util.SystemUtil;
import com.sollanix.core.xmpp.WebServicesUtil;
import com.sollanix.phonetaxi.bean.CarType;
import com.sollanix.phonetaxi.bean.CountryCode;
import com.sollanix.phonetaxi.bean.Driver_Account_Info;
import com.sollanix.phonetaxi.communication.Parameters;
import com.sollanix.phonetaxi.communication.RequestResult;
import com.sollanix.phonetaxi.preferences.Preferences;
import com.sollanix.phonetaxi.service.CheckApprovedService;
import com.sollanix.phonetaxi.util.DialogUtil;
import com.sollanix.phonetaxi.util.HttpClientUtil;
import com.sollanix.phonetaxi.wrapper.CustomDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RegisterActivity extends Activity {

	public static final String TAG = "RegisterActivity";

	/**
	 * Shows the driver photo (upload type "P"); tapping it opens the picker for that type.
	 */
	ImageView imgView;

	/**
	 * Shows the working-id image (upload type "W"); tapping it opens the picker for that type.
	 */
	ImageView iv_workingid;

	private Button upload_photo;

	private Button upload_workingid;

	private Button next_button;

	private EditText driver_name;

	private EditText driver_taxi_number;

	private EditText driver_email;

	private EditText manager_email;

	private EditText mobile_edit;

	private EditText driver_employee_card;
	
	private EditText driver_handover_location;
	
	private EditText driver_manager;

	private EditText driver_manager_phone;
	
	private Spinner spinner_countrycode;
	
	private Spinner spinner_car_type;
	
	/**
	 * Car type id sent as car_typeid on registration; set from ctlist in initUI and on each
	 * spinner selection, and stays 0 when ctlist is empty.
	 */
	private int car_typeid;
	
	/**
	 * Second taxi number used when registering; modify mode uses the _edit field instead.
	 */
	private EditText secondary_driver_taxi_number;
	
	/**
	 * Second taxi number sent by the account update in modify mode.
	 */
	private EditText secondary_driver_taxi_number_edit;

	private TextView tv_secondary_driver_taxi_number;

	private TextView tv_secondary_driver_taxi_number_edit;
	
	/**
	 * Terms checkbox; in register mode the next button is enabled only while it is checked.
	 */
	private CheckBox checkgoon;

	private TextView checkfont;

	/**
	 * The album request uses the literal 0, so any code other than 0 and REQUEST_CAMERA is treated
	 * as a crop result.
	 */
	private static final int REQUEST_CAMERA = 1;

	private static final int REQUEST_CROP = 2;

	/**
	 * Server URL of the driver photo: empty at first, taken from the account info in modify mode,
	 * and replaced by the upload result on submit.
	 */
	private String file_url = "";

	/**
	 * Local file of the driver photo; an empty string means there is none, so none is shown or
	 * uploaded.
	 */
	private String file_path = "";

	/**
	 * Scratch file shared by both upload types: the camera writes to it and every crop writes into
	 * it. initUI deletes it and camera() recreates it.
	 */
	private File savedFile;
	
	/**
	 * Server URL of the working-id image, handled like file_url.
	 */
	private String workingid_url = "";

	/**
	 * Local file of the working-id image; submitting needs it to be non-empty.
	 */
	private String workingid_path = "";
	
	/**
	 * "P" for photo or "W" for working id; it picks the dialog title and which path and image
	 * getImageToView fills.
	 */
	private String uploadtype = "P";
	
	/**
	 * Country codes from the server, in the same order as the country spinner entries, so spinner
	 * positions index this list.
	 */
	private List<CountryCode>cclist;
	
	private int country_id;
	
	/**
	 * Dialling prefix that both submit requests put in front of the mobile number.
	 */
	private String country_code;
	
	private TextView countrycode;
	
	/**
	 * Crop size for album picks, whatever the upload type; camera picks use the working-id size.
	 */
	private int outputX_photo = 300;
	
	private int outputY_photo = 300;
	
	private int outputX_working_id = 300;
	
	private int outputY_working_id = 300;
	
	/**
	 * Selected index into cclist. A value of 0 makes initUI choose a default by company.
	 */
	private int position = 0;
	
	/**
	 * Selected car-type index, reselected by initUI.
	 */
	private int ctposition = 0;
	
	/**
	 * Set once get_driver_account_info succeeds. In modify mode the terms row is hidden, cancel
	 * and back work, and next sends an update instead of a registration.
	 */
	private boolean isModify=false;
	
	/**
	 * Never null: an empty list when the car-type request fails, so the spinner is empty.
	 */
	private List<CarType> ctlist = new ArrayList<CarType>();
	
	/**
	 * The loaded account, set only in modify mode.
	 */
	private Driver_Account_Info driver_Account_Info;
	
	/**
	 * The window is made fullscreen and untitled, then the data is loaded; the layout is set only
	 * after the country request succeeds.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The Wi-Fi MAC address is only logged here; registration sends the stored Mac preference
		// instead.
		String hostname = SystemUtil.getWiFiMacAddress(this);
		Log.e(TAG,hostname);
		super.onCreate(savedInstanceState);
		// requestWindowFeature must precede setContentView, which runs later in uiUpdate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The network calls sit in longExcute and the view work in uiUpdate; execute() starts
		// both.
		new LongOperation(this, new LongOperation.Excution() {

			// Only this country request decides whether the form is shown.
			RequestResult<List<CountryCode>> response;

			@Override
			public void longExcute() {
				Map<String, String> map = new HashMap<String, String>();
				// Locale.equals needs an exact match: zh_CN gives simplified, zh_TW or zh_HK gives
				// traditional, and anything else, zh_SG for example, gives english.
				String lang_type = "english";
				if(Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE)){
					lang_type = "chinese_simplified";
				}
				else if(Locale.getDefault().equals(Locale.TRADITIONAL_CHINESE)|| Locale.getDefault().equals(new Locale("zh", "HK"))) {
					lang_type = "chinese_traditional";
				}
				map.put("lang_type", lang_type);
				response = HttpClientUtil.performWEBSERVICEMulti(
						"get_country_code", map,
						CountryCode.class, RegisterActivity.this);
				// Account info and car types are fetched only after the country list succeeds.
				if(response.isSuccess()){

					System.out.println(response.getResult().size());
					cclist = response.getResult();
					// A non-empty stored user id means an existing account, so its details are
					// loaded for editing.
					if(!Preferences.getUserId(RegisterActivity.this).equals("")){
						Map<String, String> map1 = new HashMap<String, String>();
						map1.put("uid", Preferences.getUserId(RegisterActivity.this));
						RequestResult<Driver_Account_Info> response_dri = HttpClientUtil
								.performWEBSERVICEOneRow(
										"get_driver_account_info", map1,
										Driver_Account_Info.class, RegisterActivity.this);
						if(response_dri.isSuccess()){
							// Set before parsing, so modify mode holds even if the code below
							// throws.
							isModify = true;
							try {
								driver_Account_Info = response_dri.getResult();
								file_url = driver_Account_Info.getFile_url();
								// The check for a slash makes sure the file name can be taken
								// after the last one, for example ".../img/abc.jpg" gives
								// "abc.jpg". A cached copy is reused, otherwise one is downloaded.
								// If the URL is null, has no slash or fails to download, file_path
								// stays empty and file_url keeps the server URL for the update.
								if(file_url!=null&&file_url.indexOf("/")!=-1){
									FileCache fc = new FileCache(RegisterActivity.this);
									String filename = file_url.substring(file_url.lastIndexOf("/") + 1);
									File incomeFile = fc.getFile(filename);
									if (incomeFile.exists()) {							
										file_path = incomeFile.getAbsolutePath();
									}
									else {
										if (WebServicesUtil.downloadFile(file_url, incomeFile.getAbsolutePath(), RegisterActivity.this)) {
											file_path = incomeFile.getAbsolutePath();
										}
									}
								}
								workingid_url = driver_Account_Info.getWorkingid_url();
								// Same caching steps as for the photo, applied to the working-id
								// image.
								if(workingid_url!=null&&workingid_url.indexOf("/")!=-1){
									FileCache fc = new FileCache(RegisterActivity.this);
									String filename = workingid_url.substring(workingid_url.lastIndexOf("/") + 1);
									File incomeFile = fc.getFile(filename);
									if (incomeFile.exists()) {							
										workingid_path = incomeFile.getAbsolutePath();
									}
									else {
										if (WebServicesUtil.downloadFile(workingid_url, incomeFile.getAbsolutePath(), RegisterActivity.this)) {
											workingid_path = incomeFile.getAbsolutePath();
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
					}
					Map<String, String> map1 = new HashMap<String, String>();
					// Car types are requested for the registration company id, with flag_controler
					// set to "Y".
					map1.put("compid", String.valueOf(Preferences.getRegistCompid(RegisterActivity.this)));
					map1.put("flag_controler", "Y");
					RequestResult<List<CarType>> response_ct = HttpClientUtil
							.performWEBSERVICEOneRow(
									"get_car_type_by_compid", map1,
									CarType.class, RegisterActivity.this);
					if(response_ct.isSuccess()){
						ctlist = response_ct.getResult();
					}else{
						// On failure car_typeid stays 0 and the car-type spinner has no entries.
						ctlist = new ArrayList<CarType>();
					}
				}
			}

			@Override
			public void uiUpdate() {
				if(response.isSuccess()){
					// The layout must be set before initUI, since initUI looks up every view.
					setContentView(R.layout.activity_register);
					initUI();
				}
				else{
					// The activity closes when the error dialog closes.
					DialogUtil.showCloseDialog(RegisterActivity.this,
							response.parseResponseCode2MsgId(), new CustomDialog.CloseOperation() {

								@Override
								public void close() {
									finish();
								}
							});
				}
			}

		}).execute();

	}
	

	/**
	 * Asks whether the car needs a two-area licence. Yes shows the second-number field: the _edit
	 * variant in modify mode, the plain one otherwise. No hides only the register-mode field.
	 */
	private void showTwo_license_warning(){
		
		DialogUtil.showYesNoDialogWithoutForceNoWithButtonResid(RegisterActivity.this,
				R.string.two_license_warning, new CustomDialog.DialogOperation() {

					@Override
					public void yes() {
						if (isModify){
							tv_secondary_driver_taxi_number_edit
									.setVisibility(View.VISIBLE);
							secondary_driver_taxi_number_edit
									.setVisibility(View.VISIBLE);
						}else{
							tv_secondary_driver_taxi_number
							.setVisibility(View.VISIBLE);
							secondary_driver_taxi_number
							.setVisibility(View.VISIBLE);
						}							
					}

					@Override
					public void no() {
						if (!isModify) {
							tv_secondary_driver_taxi_number
									.setVisibility(View.GONE);
							secondary_driver_taxi_number
									.setVisibility(View.GONE);
						}
					}

				}, R.string.yesbutton, R.string.nobutton);
	}
	
	/**
	 * Returns the index of the first entry whose code matches, or -1. initUI passes the result
	 * straight to cclist.get, where -1 would throw IndexOutOfBoundsException.
	 */
	private int getPositionByCountryCode(String countrycode){
		int j = -1;
		for (int i = 0; i< cclist.size(); i++) {
			CountryCode cc = cclist.get(i);
			if(cc.getCountrycode().equals(countrycode)){
				j=i;
				break;
			}
		}
		return j;
	}
	
	/**
	 * A non-empty English name is matched alone and the code is ignored; only an empty name falls
	 * back to matching the code. For example, passing "USA" picks the first entry named "USA",
	 * whatever the SIM country is.
	 */
	private int getPositionByCountryCodeandEnglishName(String countrycode, String countryenglishname){
		int j = -1;
		for (int i = 0; i< cclist.size(); i++) {
			CountryCode cc = cclist.get(i);
			if(countryenglishname.equals("")){
				if(cc.getCountrycode().equals(countrycode)){
					j=i;
					break;
				}
			}
			else{
				if(cc.getCountry_name_eng().equals(countryenglishname)){
					j=i;
					break; 
				}
			}
			
		}
		return j;
	}
	
	/**
	 * Builds values in ctlist order, so spinner positions equal ctlist indexes; an unknown key
	 * gives an empty list.
	 */
	private List<String> getStringCTList(String key) {
		List<String> list = new ArrayList<String>();
		for (CarType bean : ctlist) {
			if(key.equals("car_typeid")){
				list.add(bean.getId()+"");
			}else if(key.equals("name")){
				list.add(bean.getName());
			}
		}
		return list;
	}

	
	/**
	 * Builds values in cclist order, so spinner positions equal cclist indexes; an unknown key
	 * gives an empty list.
	 */
	private List<String> getStringList(String key) {
		List<String> list = new ArrayList<String>();
		for (CountryCode cc : cclist) {
			if(key.equals("country_id")){
				list.add(cc.getCountry_id()+"");
			}else if(key.equals("country_name")){
				list.add(cc.getCountry_name());
			}else if(key.equals("countrycode")){
				list.add(cc.getCountrycode());
			}
		}
		return list;
	}

	/**
	 * Runs once the layout is set. It finds the views, fills the spinners and mobile number with
	 * defaults, builds the terms links and shows any cached images.
	 */
	public void initUI() {
		if(isModify){
			RelativeLayout rl_checkgoon = (RelativeLayout)findViewById(R.id.rl_checkgoon);
			rl_checkgoon.setVisibility(View.GONE);
			LinearLayout ll_no_need_change = (LinearLayout)findViewById(R.id.ll_no_need_change);
			ll_no_need_change.setVisibility(View.GONE);
			// In modify mode, with no second number stored and a current car type (from the stored
			// car_typeid) that needs two areas, the licence question is asked.
			if(driver_Account_Info.getSecondtaxinumber().equals("")){
				CarType CurrentCartype = null ;
				for(CarType bean:ctlist ){
					if(bean.getId()==Integer.parseInt(Preferences.getCar_typeid(this))){
						CurrentCartype = bean;
						break;
					}
				}
				if(CurrentCartype!=null&&CurrentCartype.getTwo_area_license().equals("Y")){
				//show dialog
					Log.e(TAG,"2");
					showTwo_license_warning();
				}
			}
		}

		// Removes a leftover scratch file so an earlier capture is never cropped again.
		FileCache fc = new FileCache(this);
		savedFile = fc.getFile("xiaoma.jpg");
		if (savedFile.exists()){
			savedFile.delete();
		}
		
		final ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle(R.string.your_info);
		actionBar.setCenterText(R.string.defaultWarningTitle);

		driver_name = (EditText) findViewById(R.id.driver_name);
		driver_taxi_number = (EditText) findViewById(R.id.driver_taxi_number);
		// Trims and upper-cases the taxi number whenever focus changes, so " ab12 " becomes
		// "AB12".
		driver_taxi_number.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				System.out.println("onFocusChange");
				driver_taxi_number.setText(driver_taxi_number.getText().toString().trim().toUpperCase());
			}
		});
		driver_email = (EditText) findViewById(R.id.driver_email);
		manager_email = (EditText) findViewById(R.id.manager_email);
		secondary_driver_taxi_number = (EditText) findViewById(R.id.secondary_driver_taxi_number);
		secondary_driver_taxi_number
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						System.out.println("onFocusChange");
						secondary_driver_taxi_number
								.setText(secondary_driver_taxi_number.getText()
										.toString().trim().toUpperCase());
					}
				});
		tv_secondary_driver_taxi_number = (TextView) findViewById(R.id.tv_secondary_driver_taxi_number);
		secondary_driver_taxi_number_edit = (EditText) findViewById(R.id.secondary_driver_taxi_number_edit);
		secondary_driver_taxi_number_edit
		.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				System.out.println("onFocusChange");
				secondary_driver_taxi_number_edit
						.setText(secondary_driver_taxi_number_edit.getText()
								.toString().trim().toUpperCase());
			}
		});
		tv_secondary_driver_taxi_number_edit = (TextView) findViewById(R.id.tv_secondary_driver_taxi_number_edit);

		spinner_car_type = (Spinner) findViewById(R.id.spinner_car_type);
		ArrayAdapter<String> ctadapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getStringCTList("name"));
		
		// car_typeid is set here because the selection listener may not have fired yet; the size
		// check stops an empty list from being indexed.
		int ctIndex = ctposition;
		if(ctlist.size()>0){
			car_typeid=ctlist.get(ctIndex).getId();
		}
		// Attached before setAdapter and setSelection; the Spinner usually reports its first
		// selection too, so a two-area type can ask the question as soon as the form opens.
		spinner_car_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, 
                                              int tposition, long id) {
            	car_typeid=ctlist.get(tposition).getId();
            	// A type that is not two-area hides and clears the register-mode second number.
            	if (ctlist.get(tposition).getTwo_area_license().equals("Y")){
            		Log.e(TAG, "3");
            		showTwo_license_warning();
            	}
            	else{
            		tv_secondary_driver_taxi_number.setVisibility(View.GONE);
					secondary_driver_taxi_number.setVisibility(View.GONE);
					secondary_driver_taxi_number.setText("");
            	}
            	ctposition = tposition; 
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                
            }
        });
		ctadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_car_type.setAdapter(ctadapter);
		spinner_car_type.setSelection(ctIndex);
		
		spinner_countrycode = (Spinner) findViewById(R.id.spinner_countrycode);
		mobile_edit = (EditText) findViewById(R.id.mobile_edit);	
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getStringList("country_name"));
		int compid = Preferences.getRegistCompid(this);
		TelephonyManager telemamanger = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);   
		String cardnumber = "";
		// getLine1Number may return null or an empty string; each branch below checks for null.
		String getSimCardPhoneNum = telemamanger.getLine1Number();
		if(isModify){
			try {
				// Modify mode uses the stored phone with "+" and "-" removed, so "+852-9123-4567"
				// becomes "85291234567". A null phone throws, which is caught, and the SIM number
				// is kept.
				getSimCardPhoneNum = driver_Account_Info.getPhone().replace("+", "").replace("-", "");
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		}
		
		// Only on first display is a default country chosen by company, and the matching prefix is
		// cut from the number. For Macao, "85361234567" becomes "61234567", while a number without
		// the prefix is kept whole. Other companies keep index 0 and an empty mobile field.
		if (position==0){
			if(compid==Parameters.compid_sf){
				// The SIM-country argument is ignored because a non-empty name ("USA") is given; a
				// leading "1" is cut from the number.
				position = getPositionByCountryCodeandEnglishName(SystemUtil.getSimCountryPlusWithUSDefault(this), "USA");
				if(getSimCardPhoneNum!=null){
					if(getSimCardPhoneNum.startsWith("1")){
						cardnumber = getSimCardPhoneNum.substring(1, getSimCardPhoneNum.length());
					}else{
						cardnumber = getSimCardPhoneNum;
					}
				}
			}else if(compid==Parameters.compid_macao){
				position = getPositionByCountryCode("+853");
				if(getSimCardPhoneNum!=null){
					if(getSimCardPhoneNum.startsWith("853")){
						cardnumber = getSimCardPhoneNum.substring(3, getSimCardPhoneNum.length());
					}else{
						cardnumber = getSimCardPhoneNum;
					}
				}
			}else if(compid==Parameters.compid_hk){
				position = getPositionByCountryCode("+852");
				if(getSimCardPhoneNum!=null){
					if(getSimCardPhoneNum.startsWith("852")){
						cardnumber = getSimCardPhoneNum.substring(3, getSimCardPhoneNum.length());
					}else{
						cardnumber = getSimCardPhoneNum;
					}
				}
			}else if(compid==Parameters.compid_shanghai){
				position = getPositionByCountryCode("+86");
				if(getSimCardPhoneNum!=null){
					if(getSimCardPhoneNum.startsWith("86")){
						cardnumber = getSimCardPhoneNum.substring(2, getSimCardPhoneNum.length());
					}else{
						cardnumber = getSimCardPhoneNum;
					}
				}
			}
		}
		mobile_edit.setText(cardnumber);
		int countryIndex = position;
		// Needs a valid index into a non-empty cclist, otherwise IndexOutOfBoundsException.
		country_id = cclist.get(countryIndex).getCountry_id();
		country_code = cclist.get(countryIndex).getCountrycode();
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_countrycode.setAdapter(adapter);
		spinner_countrycode.setSelection(countryIndex);
		countrycode = (TextView) findViewById(R.id.countrycode);
		// Keeps the code label, country id, dialling prefix and position in step with the spinner.
		spinner_countrycode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, 
                                              int tposition, long id) {
                countrycode.setText(cclist.get(tposition).getCountrycode());
                country_id = cclist.get(tposition).getCountry_id();
                country_code = cclist.get(tposition).getCountrycode();
                position = tposition;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                
            }
        });
		
		next_button = (Button) findViewById(R.id.next_button);
		next_button.setOnClickListener(new MyclickListener());
		Button cancel_button = (Button) findViewById(R.id.cancel_button);
		cancel_button.setOnClickListener(new MyclickListener());
		// Register mode needs the terms ticked before next works; modify mode shows cancel
		// instead.
		if(!isModify){
			next_button.setEnabled(false);
		}else{
			cancel_button.setVisibility(View.VISIBLE);
		}
		
		upload_photo = (Button) findViewById(R.id.upload_photo);
		upload_photo.setOnClickListener(new MyclickListener());
		upload_workingid = (Button) findViewById(R.id.upload_workingid);
		upload_workingid.setOnClickListener(new MyclickListener());	
		imgView = (ImageView) findViewById(R.id.imgView);
		imgView.setOnClickListener(new MyclickListener());	
		iv_workingid = (ImageView) findViewById(R.id.iv_workingid);
		iv_workingid.setOnClickListener(new MyclickListener());
		checkgoon = (CheckBox) findViewById(R.id.checkgoon);
		checkgoon.setChecked(false);
		checkgoon
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						if (isChecked) {
							next_button.setEnabled(true);
						} else {
							next_button.setEnabled(false);
						}

					}
				});

		

		checkfont = (TextView) findViewById(R.id.checkfont);
		
		// The terms page depends on the language. For the Hong Kong company every branch picks the
		// same agreement page.
		String weburl = "";
		String language = CommonUtil.getLanguage();
		if (language.equals("zh_CN")) {
			weburl = "http://www.taxiservice.example/cn/termsofservice.html";
		}else if (language.equals("zh_TW") || language.equals("zh_HK")) {
			weburl = "http://www.taxiservice.example/fanti/termsofservice.html";
		}else{
			weburl = "http://www.taxiservice.example/termsofservice.html";
		}
		if(Preferences.getRegistCompid(this)==Parameters.compid_hk ){
			if(language.equals("zh_CN")){
				weburl = "http://www.taxiservice.example/fanti/agreement_driver_hk_regist.html";
			}else if(language.equals("zh_TW") || language.equals("zh_HK")){
				weburl = "http://www.taxiservice.example/fanti/agreement_driver_hk_regist.html";
			}else{
				weburl = "http://www.taxiservice.example/fanti/agreement_driver_hk_regist.html";
			}
		}
		String privacyurl = "";
		if (language.equals("zh_CN")) {
			privacyurl = "http://www.taxiservice.example/cn/privacy.html";
		}else if (language.equals("zh_TW") || language.equals("zh_HK")) {
			privacyurl = "http://www.taxiservice.example/fanti/privacy.html";
		}else{
			privacyurl = "http://www.taxiservice.example/privacy.html";
		}
		SpannableString terms = new SpannableString(getString(R.string.checkgoon));
		URLSpan	urlspan_terms = new URLSpan(weburl);
		URLSpan urlspan_privacy = new URLSpan(privacyurl); 
		// The link ranges come from string resources parsed as integers, so each translation of
		// checkgoon needs matching offsets. A non-numeric value throws NumberFormatException, and
		// an offset past the text makes setSpan throw.
		terms.setSpan(urlspan_terms,Integer.parseInt(getString(R.string.checkgoon_tc_s)), Integer.parseInt(getString(R.string.checkgoon_tc_e)), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		terms.setSpan(urlspan_privacy,Integer.parseInt(getString(R.string.checkgoon_pp_s)), Integer.parseInt(getString(R.string.checkgoon_pp_e)), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		checkfont.setText(terms);
		// Without LinkMovementMethod the URL spans would not react to taps.
		checkfont.setMovementMethod(LinkMovementMethod.getInstance());
		
		// Shows the images cached in modify mode.
		if (!file_path.equals("")){
			Bitmap bm = BitmapFactory.decodeFile(file_path);
			imgView.setImageBitmap(bm);
		}
		if (!workingid_path.equals("")){
			Bitmap bm = BitmapFactory.decodeFile(workingid_path);
			iv_workingid.setImageBitmap(bm);
		}
	}
	/**
	 * One listener class for all buttons and images, dispatching on view id.
	 */
	class MyclickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Normalized on every click, because a click may come before the focus listener has
			// run.
			driver_taxi_number.setText(driver_taxi_number.getText().toString().trim().toUpperCase());
			switch (v.getId()) {
			case R.id.imgView:
				uploadtype="P";
				camera();
				break;
			case R.id.iv_workingid:
				uploadtype="W";
				camera();
				break;
			case R.id.upload_photo:
				uploadtype="P";
				camera();
				break;
			case R.id.upload_workingid:
				uploadtype="W";
				camera();
				break;
				// Calls onBackPressed, which finishes only in modify mode, the only mode that
				// shows cancel.
				case R.id.cancel_button:
					onBackPressed();
					break;
				case R.id.next_button:
					// In modify mode only the mobile number and working id are required.
					if(isModify){
						if(TextUtils.isEmpty(mobile_edit.getText().toString().trim())){
							DialogUtil.showWarningDialog(RegisterActivity.this, R.string.empty_alltaost);
							return;
						}
						if(TextUtils.isEmpty(workingid_path)){
							DialogUtil.showWarningDialog(RegisterActivity.this, R.string.pulwid);
							return;
						}
						
						
						// Disabled to stop a double submit; re-enabled only on failure.
						next_button.setEnabled(false);
					
						new LongOperation(RegisterActivity.this, new LongOperation.Excution() {

							RequestResult<String> result;

							@Override
							public void longExcute() {
								// Each local image is uploaded first and its URL replaces the
								// stored one. The local file is then deleted once uploaded, so a
								// retry keeps that URL and uploads only what failed.
								if(new File(file_path).exists()){
									file_url = WebServicesUtil.uploadFile(file_path, RegisterActivity.this);
									File file = new File(file_path);
									if(file.exists() && !file_url.equals("")){
										file.delete();
									}
								}
								if(new File(workingid_path).exists()){
									workingid_url = WebServicesUtil.uploadFile(workingid_path, RegisterActivity.this);
									File file = new File(workingid_path);
									if(file.exists() && !workingid_url.equals("")){
										file.delete();
									}
								}
								Map<String, String> map = new HashMap<String, String>();
								// The prefix and number are joined, for example "+852" and
								// "91234567" give "+85291234567".
								map.put("phone", country_code+mobile_edit.getText().toString().trim());
								map.put("uid", Preferences.getUserId(RegisterActivity.this));
								map.put("secondtaxinumber",secondary_driver_taxi_number_edit.getText().toString().trim());
								try {
									// UTF-8 is always supported, so this catch is not reached in
									// practice; if it were, both URL keys would be missing.
									map.put("file_url", URLEncoder.encode(file_url, "utf-8"));
									map.put("workingid_url", URLEncoder.encode(workingid_url, "utf-8"));
								} catch (Exception e) {
									e.printStackTrace();
								}
								result = HttpClientUtil.performWEBSERVICEOneRow(
										"update_driver_account_info", map,
										String.class, RegisterActivity.this);
								
							}

							public void uiUpdate() {
								// On success the screen closes; on failure the server response is
								// shown and next can be pressed again.
								if (result.isSuccess()) {
									finish();
								} else {
									result.getResponse().equals("FAILURE");
									DialogUtil.showOtherError(result.getResponse(),RegisterActivity.this);
									next_button.setEnabled(true);
								}
							}

						}).execute();
					}else{
						
						// Checks in order email, name, taxi number, mobile and working id; the
						// photo is optional. Each failure shows a warning and stops.
						if(TextUtils.isEmpty(driver_email.getText().toString().trim())){
							DialogUtil.showWarningDialog(RegisterActivity.this, R.string.empty_alltaost);
							return;
						}
						if(TextUtils.isEmpty(driver_name.getText().toString().trim())){
							DialogUtil.showWarningDialog(RegisterActivity.this, R.string.empty_alltaost);
							return;
						}
						if(TextUtils.isEmpty(driver_taxi_number.getText().toString().trim())){
							DialogUtil.showWarningDialog(RegisterActivity.this, R.string.empty_alltaost);
							return;
						}
						if(TextUtils.isEmpty(mobile_edit.getText().toString().trim())){
							DialogUtil.showWarningDialog(RegisterActivity.this, R.string.empty_alltaost);
							return;
						}
						if(TextUtils.isEmpty(workingid_path)){
							DialogUtil.showWarningDialog(RegisterActivity.this, R.string.pulwid);
							return;
						}
						
						
						next_button.setEnabled(false);
					
						new LongOperation(RegisterActivity.this, new LongOperation.Excution() {

							RequestResult<String> result;

							@Override
							public void longExcute() {
								// Same upload-then-delete steps as the update path.
								if(new File(file_path).exists()){
									file_url = WebServicesUtil.uploadFile(file_path, RegisterActivity.this);
									File file = new File(file_path);
									if(file.exists() && !file_url.equals("")){
										file.delete();
									}
								}
								if(new File(workingid_path).exists()){
									workingid_url = WebServicesUtil.uploadFile(workingid_path, RegisterActivity.this);
									File file = new File(workingid_path);
									if(file.exists() && !workingid_url.equals("")){
										file.delete();
									}
								}
								Map<String, String> map = new HashMap<String, String>();
								// account_id and hostname both take the stored Mac preference.
								map.put("account_id", Preferences.getMac(RegisterActivity.this));
								map.put("hostname", Preferences.getMac(RegisterActivity.this));
								map.put("phone", country_code+mobile_edit.getText().toString().trim());
								map.put("name", driver_name.getText().toString().trim());
								map.put("registtaxinumber", driver_taxi_number.getText().toString().trim());
								map.put("driver_email", driver_email.getText().toString().trim());
								map.put("compid", String.valueOf(Preferences.getRegistCompid(RegisterActivity.this)));
								map.put("car_typeid", String.valueOf(car_typeid));
								map.put("manager_email", manager_email.getText().toString().trim());
								map.put("secondtaxinumber",secondary_driver_taxi_number.getText().toString().trim());
								try {
									map.put("file_url", URLEncoder.encode(file_url, "utf-8"));
									map.put("workingid_url", URLEncoder.encode(workingid_url, "utf-8"));
								} catch (Exception e) {
									e.printStackTrace();
								}
								// "regist_US" is called for every company.
								result = HttpClientUtil.performWEBSERVICEOneRow(
										 "regist_US", map,
										 String.class, RegisterActivity.this);
								
							}

							public void uiUpdate() {
								if (result.isSuccess()) {
									// Starts the approval-check service, then opens the login
									// screen; this activity is not finished.
									startService();
									Intent intent = new Intent(RegisterActivity.this, LoginUSActivity.class);
									startActivity(intent);
								} else {
									result.getResponse().equals("FAILURE");
									DialogUtil.showOtherError(result.getResponse(),RegisterActivity.this);
									next_button.setEnabled(true);
								}
							}

						}).execute();
					}	
					break;

			}
		}
	}


	// =========================================================
	// Camera Upload
	// =========================================================

	public void camera() {
		// Item 0 opens the album and item 1 the camera; the title follows uploadtype.
		CharSequence[] items = { getString(R.string.album), getString(R.string.camera)};
		int id;
		if(uploadtype.equals("P")){
			id=R.string.upload_photo;
		}
		else{
			id=R.string.upload_workingid;
		}
		AlertDialog dlg = new AlertDialog.Builder(this)
				.setTitle(id)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {							
						try {					
							// Creates the scratch file so the camera and crop have a target; if it
							// already exists nothing changes.
							savedFile.createNewFile();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// 这样就将文件的存储方式和uri指定到了Camera应用中
						if (item == 1) { 
							// EXTRA_OUTPUT makes the camera write the full image to savedFile
							// instead of returning a thumbnail.
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(savedFile));
							startActivityForResult(intent, REQUEST_CAMERA);
						} else { // 选择相册
							// Album request code 0, limited to JPEG images.
							Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
							getImage.addCategory(Intent.CATEGORY_OPENABLE);
							getImage.setType("image/jpeg");						
							startActivityForResult(getImage, 0);																							
						}
					}
				}).create();
		dlg.show();

	}

	/**
	 * Chains the pickers: album or camera leads to a crop into savedFile, and an OK crop result
	 * leads to getImageToView. Any result that is not OK is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("requestCode=" + requestCode);
		System.out.println("resultCode=" + resultCode);


		getContentResolver();
		// Album results are cropped into savedFile, and camera results are cropped in place in
		// savedFile. Any other code, REQUEST_CROP being the one used for cropping, loads the
		// cropped image.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				// 用户选择图片后的操作
				try {
					Uri originalUri = data.getData();
					// A null path, when the query finds nothing, makes new File throw inside this
					// try, and the error is only logged.
					String path = getPath(originalUri);
					Uri uri = Uri.fromFile(savedFile);
					System.out.println("path=" + path);
					File file1 = new File(path);
					Uri url1 = Uri.fromFile(file1);
					System.out.println("url1=" + url1);
					CropImageIntentBuilder cropImage = new CropImageIntentBuilder(outputX_photo, outputY_photo, uri);
					cropImage.setSourceImage(url1);
					startActivityForResult(cropImage.getIntent(this), REQUEST_CROP);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (requestCode == REQUEST_CAMERA) {
			if (resultCode == RESULT_OK) {
				try {
					// The camera output is both the crop source and the crop target.
					Uri url = Uri.fromFile(savedFile);
					CropImageIntentBuilder cropImage = new CropImageIntentBuilder(outputX_working_id, outputY_working_id, url);
					cropImage.setSourceImage(url);
					startActivityForResult(cropImage.getIntent(this), REQUEST_CROP);

				} catch (Exception e) {
					DialogUtil.showShortToast(this, e.getMessage());
					e.printStackTrace();
				}
			}
		} else {
			// 剪切画面后返回的操作
			if (resultCode == RESULT_OK) {
				getImageToView();
			}

		}

	}

	/**
	 * Requests a square crop (1:1) of 320 x 320 pixels for both upload types, with the result
	 * delivered under REQUEST_CROP.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		// 文件类型
		intent.setDataAndType(uri, "image/*");
		// 下面这个crop=true是设置在开启的Intent中设置显示的VIEW可裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX,outputY 是剪裁图片的宽高
		if (uploadtype.equals("P")) {
			intent.putExtra("outputX", 320);
			intent.putExtra("outputY", 320);
		} else {
			intent.putExtra("outputX", 320);
			intent.putExtra("outputY", 320);
		}
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_CROP);
	}

	/**
	 * Copies the crop out of the shared scratch file into its own file, named with the current
	 * milliseconds plus ".jpg". A second pick therefore cannot overwrite the path kept for the
	 * other upload type.
	 */
	private void getImageToView() {
		System.out.println("getImageToView");

		Bitmap photo = BitmapFactory.decodeFile(savedFile.getAbsolutePath());

		FileCache fc = new FileCache(RegisterActivity.this);
		File file = fc.getFile(String.valueOf(System.currentTimeMillis())
				+ ".jpg");
		try {
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			// Saves as JPEG at quality 70.
			photo.compress(Bitmap.CompressFormat.JPEG, 70, fos);
		} catch (IOException e) {
			Toast.makeText(this, "Sorry, Camera Crashed-Please Report as Crash A.",
					Toast.LENGTH_LONG).show();
		}
		String selectedImagePath = file.getAbsolutePath();
		Log.i("TAG", "After File Created  " + selectedImagePath);
		// The saved copy is decoded again for display, so the view shows exactly what will be
		// uploaded.
		Bitmap bm = BitmapFactory.decodeFile(selectedImagePath);
		
		// The copied path goes to the upload type that started the pick.
		if (uploadtype.equals("P")) {
			file_path = selectedImagePath;
			imgView.setImageBitmap(bm);
			imgView.setVisibility(View.VISIBLE);
			
		} else {
			workingid_path = selectedImagePath;
			iv_workingid.setImageBitmap(bm);
			iv_workingid.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Turns a content Uri into a file path through the MediaStore DATA column. It returns null
	 * when the query gives no cursor. managedQuery ties the cursor to the activity's lifecycle.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			String filePath = cursor.getString(column_index);
			return filePath;
		}
		return null;
	}
	
	/**
	 * Back does nothing in register mode, so the form cannot be left that way.
	 */
	@Override
	public void onBackPressed() {
		if(isModify){
			super.onBackPressed();
		}
	}
	
	/**
	 * This no-argument method calls Context.startService(Intent), a different overload, to start
	 * CheckApprovedService.
	 */
	private void startService(){
		System.out.println("start Approved Service");
		Intent intent = new Intent();
		intent.setClass(this, CheckApprovedService.class);
		Log.d(TAG, "prepare to start CheckApprovedService.");
		startService(intent);
		Log.d(TAG, "start CheckApprovedService ok!");
	}
	
	/**
	 * Image folder named TaxiDriverImage in the app's external files directory, or in the internal
	 * cache when external storage is unavailable and getExternalFilesDir returns null. The folder
	 * is created if missing.
	 */
	class FileCache {

			private File cacheDir;

			public FileCache(Context context) {
				cacheDir = context.getExternalFilesDir("TaxiDriverImage");
				if (cacheDir == null) {
					cacheDir = new File(context.getCacheDir(), "TaxiDriverImage");
				}
				Log.d("FileCache", "cacheDir:" + cacheDir);
				if (!cacheDir.exists()) {
					cacheDir.mkdirs();
				}
			}

			/**
			 * Only builds the File; the file itself is not created.
			 */
			public File getFile(String filename) {
				File f = new File(cacheDir, filename);
				return f;
			}

			/**
			 * Deletes only entries directly inside the folder; File.delete fails on a folder that
			 * is not empty.
			 */
			public void clear() {
				File[] files = cacheDir.listFiles();
				for (File f : files) {
					f.delete();
				}
			}

		}

}
