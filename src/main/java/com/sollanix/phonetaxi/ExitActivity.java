/*
 * Acts as the launch screen that picks where the app goes next. onCreate closes this instance if
 * it was only brought to the front; otherwise it sets full-screen mode and stores whether Google
 * Play is installed. Each onResume either shuts the app down (when launched with the logout extra)
 * or chooses a login screen from the build's version constant. For the US build with no stored
 * company id, it waits off the UI thread for a GPS fix, tests the position against hard-coded
 * polygons to preselect a city, and shows a dialog whose choice is saved as company id, server and
 * default coordinates. The fields cur_lat, cur_long and regist_compid carry that state between the
 * async callback, the spinner listener and the confirm handler.
 */
package com.sollanix.phonetaxi;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.sollanix.core.lazy.LongOperation;
import com.sollanix.core.util.GPSUtil;
import com.sollanix.core.util.SystemUtil;
import com.sollanix.phonetaxi.bean.City;
import com.sollanix.phonetaxi.bean.Plocation;
import com.sollanix.phonetaxi.communication.Parameters;
import com.sollanix.phonetaxi.preferences.Preferences;
import com.sollanix.phonetaxi.service.FFZService;
import com.sollanix.phonetaxi.wrapper.CustomDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ExitActivity extends Activity{
	private static String TAG="ExitActivity";
	private List<City> clist;
	private CustomDialog city_Dia;
	double cur_lat;
    double cur_long;
    /**
     * Read from the launching intent in onCreate and cleared in onResume just before the process
     * is killed, so the logout path runs on that first resume only.
     */
    private boolean logout=false;
    /**
     * Company id picked in the city dialog: first the first spinner entry, then the detected city,
     * then each spinner selection; it is saved only when the dialog is confirmed.
     */
    private int regist_compid=0;
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
		    Log.e(TAG,"app begin");
		    super.onCreate(savedInstanceState);
		    logout=getIntent().getBooleanExtra("logout", false);
		    // FLAG_ACTIVITY_BROUGHT_TO_FRONT means an existing task was reused, so this instance
		    // closes without setting up the window or preferences.
		    if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0){ 
		    	System.out.println("__________aaa");
				finish(); 
			}
		    else{
		    	// Window features must be requested before any content is set, which is why this
		    	// comes straight after super.onCreate.
		    	requestWindowFeature(Window.FEATURE_NO_TITLE);  
		        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    	Preferences.setGoogle_Play_Installed(this, SystemUtil.check_google_play_installed(this));
		    	Preferences.setFlag_type(this, null);
		    }
		}
	 @Override
	 public void onResume() {
		 super.onResume();
		 if(logout){
			System.out.println("__________bbb");
			logout=false;
		    // The service is looked up by class name and stopped first, because killProcess ends
		    // this process at once and nothing after it runs.
		    stopService("com.sollanix.phonetaxi.service.SocketService");
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		 }
		 else{
		 // An UPDATING status is reset on every non-logout resume; getFFZStatus must not return
		 // null here, since equals is called on its result.
		 if(Preferences.getFFZStatus(this).equals("UPDATING"))
		 Preferences.setFFZStatus(this,"NOT_UPDATE");
		 // LoginActivity is the default target; the US and Mexico branches replace it.
		 Intent it=new Intent(this,LoginActivity.class);
		 if(Parameters.current_version==Parameters.version_macao){
			 // The server and coordinates are written only when no server is stored yet, so values
			 // saved earlier are kept.
			 if(Preferences.getServer(this)==null){
				Preferences.setServer(this, "server-a.example");
				Preferences.setDefaultlat(this, 22.187107f);
				Preferences.setDefaultlng(this, 113.548515f);
			 }
		 }else if(Parameters.current_version==Parameters.version_us){
			 // A company id of 0 means none has been chosen. selectCity shows the dialog
			 // asynchronously and its confirm handler starts LoginUSActivity, so this resume
			 // returns without starting an activity.
			 if(Preferences.getRegistCompid(this)==0){
				selectCity();
				return;
			 }
			 System.out.println("Set company!");
			 if(Preferences.getServer(this)==null)
			 setCompany_Preferences();
			 int compid=Preferences.getRegistCompid(this);	
			 // Map type B is stored for the hk, macao and shanghai ids; other ids leave the stored
			 // map type as it was.
			 if(compid==Parameters.compid_hk||compid==Parameters.compid_macao||compid==Parameters.compid_shanghai)
				 Preferences.setMap_type(this, "B");
			 it=new Intent(this,LoginUSActivity.class);
		 }else if(Parameters.current_version==Parameters.version_mexico){
			 // The Mexico build forces a Spanish locale onto the base context's resources and
			 // fixes the company id before the server check.
			 Locale locale = new Locale("es", "ES");
		        Locale.setDefault(locale);
		        Configuration config = new Configuration();
		        config.locale = locale;
		        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		        Preferences.setRegistCompid(this, Parameters.compid_mexico);
		        
		        if(Preferences.getServer(this)==null){
		        	Preferences.setServer(this, "server-b.example");
		        	Preferences.setDefaultlat(this, 32.503390f);
		        	Preferences.setDefaultlng(this,-116.961937f);
		        }
		        it=new Intent(this,LoginMexicoActivity.class);
		 }
		 System.out.println(Preferences.getServer(this));
		 startActivity(it);
	 }}
	 
	 /**
	  * Maps the stored company id to a server host and default coordinates; an id outside the four
	  * listed leaves all three preferences untouched.
	  */
	 private void setCompany_Preferences(){
		 int compid=Preferences.getRegistCompid(this);	
		 
		 System.out.println("companyid="+String.valueOf(compid));
		  if(compid==Parameters.compid_macao){
			 Preferences.setServer(this, "server-a.example");
			 Preferences.setDefaultlat(this, 22.187107f);
			 Preferences.setDefaultlng(this, 113.548515f);
		  }else if(compid==Parameters.compid_sf){
			 Preferences.setServer(this, "server-b.example");
			 Preferences.setDefaultlat(this, 37.775000f);
			 Preferences.setDefaultlng(this, -122.418335f);
		  }else if(compid==Parameters.compid_shanghai){
			 Preferences.setServer(this, "server-a.example");
			 Preferences.setDefaultlat(this, 31.120000f);
			 Preferences.setDefaultlng(this, 121.300000f);
		  }else if(compid==Parameters.compid_hk){
			 Preferences.setServer(this, "server-a.example");
			 Preferences.setDefaultlat(this, 22.253672f);
			 Preferences.setDefaultlng(this, 114.158580f);
		  }	 
	 }
	 /**
	  * Steps run in order: start GPS scanning, run GPSUtil.wait(500, 60000) in longExcute, then on
	  * the UI thread read the stored position, stop scanning, build the city list and open the
	  * dialog.
	  */
	 private void selectCity(){
				GPSUtil.startScan(this);
			// The fix is waited for off the UI thread; the city is worked out once it is in (or after a minute).
			new LongOperation(this, new LongOperation.Excution() {
				@Override
				public void longExcute() {
					GPSUtil.wait(500, 60000);
				}

				@Override
				public void uiUpdate() {
							// The position is taken from the values stored in preferences at this
							// point.
							ExitActivity.this.cur_lat=Preferences.getCurLatitude(ExitActivity.this);
							ExitActivity.this.cur_long=Preferences.getCurLongitude(ExitActivity.this);
						GPSUtil.stopScan(ExitActivity.this);
					// Each region is a closed ring of "lng lat" pairs, longitude first, in the
					// format changeStrToLocationlist parses. List order decides the winner when
					// regions overlap, since getcompid returns the first match.
					clist=new ArrayList<City>();
					City city_macao=new City();
					city_macao.setCompid(Parameters.compid_macao);
					city_macao.setRegion("113.550732 22.216967,113.550861 22.215656,113.559015 22.212636,113.560688 22.21065," +
							"113.561203 22.205763,113.563478 22.199246," +
							"113.564115 22.165945,113.572955 22.169999,113.574843 22.168966," +
							"113.573384 22.165548,113.587117 22.165707,113.598533 22.134942," +
							"113.592782 22.133033,113.589692 22.126832,113.58583 22.127547," +
							"113.579736 22.122936,113.575273 22.125083,113.570466 22.116813," +
							"113.573985 22.11578,113.57347 22.113076,113.554673 22.109498," +
							"113.549008 22.113871,113.551497 22.144243,113.540769 22.15577," +
							"113.538966 22.164753,113.531585 22.180093,113.528581 22.183988," +
							"113.535361 22.188518,113.536477 22.201074,113.53313 22.212199," +
							"113.538194 22.213709,113.541198 22.213232,113.543687 22.216808," +
							"113.549008 22.216887,113.550732 22.216967");
					clist.add(city_macao);
					City city_sf=new City();
					city_sf.setCompid(Parameters.compid_sf);
					city_sf.setRegion("-127.441406 49.267805,-52.207031 49.037868,-94.042969 13.410994," +
							"-124.980469 27.527758," +
							"-124.980469 -20.0,79 49,79 10,-127 -25");
					clist.add(city_sf);
					City city_hongkong=new City();
					city_hongkong.setCompid(Parameters.compid_hk);
					city_hongkong.setRegion("113.768921 22.573438,114.397888 22.583583,114.419861 22.151796,113.829346 22.146708,113.768921 22.573438");
					clist.add(city_hongkong);
					City city_shanghai=new City();
					city_shanghai.setCompid(Parameters.compid_shanghai);
					city_shanghai.setRegion("121.154029 31.403855,121.846168 31.415576,122.008216 30.851345,121.291624 30.701797,121.154029 31.403855");
					clist.add(city_shanghai);
			
					// getcompid returns 0 when the position lies outside every region, and the
					// dialog then keeps its first entry.
					int current_compid=getcompid(cur_lat,cur_long,clist);
					showCity_Dlg(current_compid);
				}
			}).execute();
	 }
	private void showCity_Dlg(int current_compid){
		// citylist and compidlist are parallel lists indexed by the spinner position, so entries
		// must be added to both in the same order.
		View view = LayoutInflater.from(this).inflate(R.layout.set_city, null);
	   	final List<String> citylist=new ArrayList<String>();
		citylist.add(getString(R.string.sf));
		citylist.add(getString(R.string.hk));
		citylist.add(getString(R.string.macao));
		final List<Integer> compidlist=new ArrayList<Integer>();
		compidlist.add(Parameters.compid_sf);
		compidlist.add(Parameters.compid_hk);
		compidlist.add(Parameters.compid_macao);
		Spinner spinner_compid=(Spinner)view.findViewById(R.id.compid);
		ArrayAdapter<String> aa_compid = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,citylist);
		aa_compid.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_compid.setAdapter(aa_compid);
		// Defaults to the first company, so confirming without touching the spinner still saves a
		// real id.
		regist_compid=compidlist.get(0);
		spinner_compid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){    
	        @Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
	           regist_compid=compidlist.get(position);    
	        }
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {   
	        }  
	  	});
		// Only hk and macao move the preselection; any other detected id keeps index 0.
		int index=0;
		if(current_compid==Parameters.compid_hk){
			index=1;
			regist_compid=Parameters.compid_hk;
		}
		else if(current_compid==Parameters.compid_macao){
			index=2;
			regist_compid=Parameters.compid_macao;
		}
		spinner_compid.setSelection(index);
		
		// setAutoClose(false) keeps the dialog open after a button press, so yes() closes it
		// itself once the login screen has been started.
		city_Dia = new CustomDialog(this, view,
				new CustomDialog.DialogOperation() {
					@Override
					public void yes() {
						// The id is saved before setCompany_Preferences, which reads it back from
						// preferences.
						Preferences.setRegistCompid(ExitActivity.this, regist_compid);
						setCompany_Preferences();
						if(regist_compid==Parameters.compid_hk||regist_compid==Parameters.compid_macao||regist_compid==Parameters.compid_shanghai)
							Preferences.setMap_type(ExitActivity.this, "B");
						 
						Intent i = new Intent();		
						i.setClass(ExitActivity.this, FFZService.class);
						Log.d(TAG, "prepare to start ffzservice.");
						startService(i);
						Log.d(TAG, "start ffzservice ok!");
						Intent it=new Intent(ExitActivity.this,LoginUSActivity.class);
						startActivity(it);
						city_Dia.closeDialog();
					}
					@Override
					public void no() {}
				}).setFstBtnId(R.string.okbutton).setSndBtnId(R.string.cancelbutton).setTitleId(R.string.select_city).setAutoClose(false);
		// Only the confirm button is shown; no() has an empty body.
		city_Dia.onlyshowPositiveButton();
   }  
	
	// Parses "lng lat,lng lat,..." into a list of points
	private List<Plocation> changeStrToLocationlist(String polygon){
		List<Plocation> list=new ArrayList<Plocation>();
		Log.e(TAG,polygon);
    	// The string is split on commas, then each piece on a single space. A piece that does not
    	// give exactly two parts is skipped, while a non-numeric part makes parseDouble throw
    	// NumberFormatException. Example: "113.5 22.2" gives lng 113.5, lat 22.2.
    	String[] beans=polygon.split(",");
    	for(int i=0;i<beans.length;i++){
    		String[] subbean=beans[i].split(" ");
    		if(subbean.length==2){
    			Plocation lo=new Plocation();
        		lo.setLat(Double.parseDouble(subbean[1]));
        		lo.setLng(Double.parseDouble(subbean[0]));
        		list.add(lo);
    		}
    		
    	}
		return list;
	}
	// Point-in-polygon test (ray casting)
	private boolean contains(Plocation geocode,List<Plocation> list){	    
	    // Each edge runs from vertex j to vertex i, with j starting at the last vertex so the ring
	    // wraps. An edge counts when it straddles the point's longitude and the point's latitude
	    // is below the edge at that longitude; result flips on each count, so an odd count means
	    // inside. Because the edge must straddle, its two longitudes differ and the division never
	    // divides by zero.
	    boolean result = false;  
	    double lat = geocode.getLat();  
	    double lng = geocode.getLng();  
	    System.out.println("lat = geocode.getLat()="+geocode.getLat());
	    System.out.println("lng = geocode.getLng()="+geocode.getLng());
	    // Example: square (0,0),(0,2),(2,2),(2,0) as lng lat, point lng 1 lat 1. Edge 3→0
	    // straddles, but its latitude at lng 1 is 0 and 1<0 fails. Edge 1→2 straddles with
	    // latitude 2, and 1<2 flips result to true. The other two edges do not straddle, so the
	    // result is true.
	    for (int i = 0, j = list.size() - 1; i < list.size(); j = i++) {  
	      if ((list.get(i).getLng() > lng) != (list.get(j).getLng() > lng)  
	          && (lat < (list.get(j).getLat() - list.get(i).getLat())  
	              * (lng - list.get(i).getLng())  
	              / (list.get(j).getLng() - list.get(i).getLng()) + list.get(i)  
	              .getLat())) {  
	    	  if(result){result=false;}else{result=true;}
	      }  
	    }  
	    
	    System.out.println("result="+result);
	    return result;  
	  }
	
	 /**
	  * Regions are tested in list order and the loop stops at the first one containing the point.
	  * Each region string is parsed again on every call.
	  */
	 private int getcompid(double cur_lat,double cur_long,List<City> clist){
		int compid=0;
		for(City bean:clist){
			List<Plocation> list=changeStrToLocationlist(bean.getRegion());
			Plocation lo=new Plocation();
			lo.setLat(cur_lat);
			lo.setLng(cur_long);
			if(contains(lo,list)){compid=bean.getCompid();break;}
		}
		Log.e("TAG",compid+""); 
	    return compid;
	  }
	 
	 /**
	  * Compares the exact class name against every running service that ActivityManager reports.
	  */
	 private boolean isMyServiceRunning(String servicename) {
		    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		        if (service.service.getClassName().equals(servicename)) {
		            return true;
		        }
		    }
		    return false;
		}
	 /**
	  * Overloads Context.stopService(Intent). It stops the first running service whose class name
	  * equals the string, using an intent aimed at that component, and returns true; it returns
	  * false when none matches.
	  */
	 private boolean stopService(String servicename) {
		    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		        if (service.service.getClassName().equals(servicename)) {
		        	System.out.println("stop service "+servicename);
		        	stopService(new Intent().setComponent(service.service));
		            return true;
		        }
		    }
		    return false;
		}
}
