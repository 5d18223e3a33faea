/*
 * Static device and system queries. They read the app version from PackageManager and the SIM
 * country and number from TelephonyManager. The SIM country ISO is turned into a dialing prefix,
 * with two variants that supply a default. A device identifier comes from the Bluetooth address,
 * which is cached in Preferences. Other helpers read the Wi-Fi address and IP, issue a root
 * reboot, set window brightness, check for Google Play services, and classify the active network.
 */
package com.sollanix.core.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.sollanix.phonetaxi.communication.Parameters;
import com.sollanix.phonetaxi.preferences.Preferences;

public class SystemUtil {
	
	private static final String TAG = "SystemUtil";

	/**
	 * Returns packageInfo.versionName. A null or empty name, or any exception during the lookup,
	 * yields "".
	 */
	public static String getAppVersionName(Context context) 
	{
		String appVersionName = "";
		try
		{
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			appVersionName = packageInfo.versionName;
			if (appVersionName != null && appVersionName.length() > 0) {
				return appVersionName;
			} else {
				appVersionName = "";
			}
		} catch(Exception e)
		{
			Log.e("VersionInfo", "Exception", e);
		}
		return appVersionName;
	}
	
	public static String getAppVersionCode(Context context) 
	{
		String appVersionCode = "";
		try
		{
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			// Concatenating with "" turns the int versionCode into its decimal text, so the result
			// is "" only if the package lookup throws.
			appVersionCode = packageInfo.versionCode + "";
			if (appVersionCode != null && appVersionCode.length() > 0) {
				return appVersionCode;
			} else {
				appVersionCode = "";
			}
		} catch(Exception e)
		{
			Log.e("VersionInfo", "Exception", e);
		}
		return appVersionCode;
	}
	
	public static String getSimCountryIso(Context context) 
	{
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String simCountryIso = telephonyManager.getSimCountryIso();//"mo," "hk," "cn"
		Log.d(TAG, "simCountryIso=" + simCountryIso);
		return simCountryIso;
	}
	
	public static boolean isChinaSim(Context context) 
	{
		// Lowercasing makes "MO", "HK" and "CN" match as well as their lowercase forms.
		String simCountryIso = getSimCountryIso(context).toLowerCase();
		if (simCountryIso != null && (simCountryIso.equals("mo") || simCountryIso.equals("hk") || simCountryIso.equals("cn")))
			return true;
		else
			return false;
	}
	
	public static String getSimCardPhoneNum_US(Context context)
	{
		TelephonyManager telemamanger = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String getSimCardPhoneNum = telemamanger.getLine1Number();
		Log.d(TAG, "getSimCardPhoneNum=" + getSimCardPhoneNum);
		// A line number starting with "1" loses that first character, so "15551234567" becomes
		// "5551234567". Any other number is returned unchanged.
		if (getSimCardPhoneNum == null) // nothing in the SIM card
		{
			getSimCardPhoneNum = "";
		} else if (getSimCardPhoneNum.startsWith("1")) { // remove the leading country code "1"
			getSimCardPhoneNum = getSimCardPhoneNum.substring(1, getSimCardPhoneNum.length());
		}
		return getSimCardPhoneNum;
	}
	
	public static String getSimCountryPlus(Context context)
	{
		String simCountryPlus = "";
		String simCountryIso = getSimCountryIso(context).toLowerCase();
		// Only mo, hk, cn and us map to a prefix. Any other ISO code leaves the result as "".
		if (simCountryIso != null)
		{
			if (simCountryIso.equals("mo"))
			{
				simCountryPlus = "+853";
			} else if (simCountryIso.equals("hk"))
			{
				simCountryPlus = "+852";
			} else if (simCountryIso.equals("cn"))
			{
				simCountryPlus = "+86";
			} else if (simCountryIso.equals("us"))
			{
				simCountryPlus = "+1";
			} 
		}
		return simCountryPlus;
	}
	
	public static String getSimCountryPlusWithUSDefault(Context context)
	{
		String simCountryPlus = getSimCountryPlus(context);
		if (simCountryPlus.equals(""))
		{
			simCountryPlus = "+1";//use the US code as the default
		}
		return simCountryPlus;
	}
	
	public static String getSimCountryPlusWithMacauDefault(Context context)
	{
		String simCountryPlus = getSimCountryPlus(context);
		if (simCountryPlus.equals(""))
		{
			simCountryPlus = "+853";//use the Macau code as the default
		}
		return simCountryPlus;
	}
	
	public static String getMacAddress(Context context)
	{
		// The device identifier comes from the Bluetooth address, not from the Wi-Fi address.
		return getBlueToothMacAddress(context);
	}
	
	public static String getWiFiMacAddress(Context context)
	{
		String macAddress = null;
		 WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		 WifiInfo wifiInfo = (null == wifiMgr ? null : wifiMgr.getConnectionInfo());
		 if (null != wifiInfo)
		 {
			 String wifiMacAddress = wifiInfo.getMacAddress();
			 Log.d(TAG, "macAddress=" + wifiMacAddress);
			 if (wifiMacAddress != null && !wifiMacAddress.equals(""))
			 {
				 macAddress = wifiMacAddress;
				 Log.d(TAG, "set mac address =" + macAddress);
			 }
		 }
		 return macAddress;
	}
	
	public static String getBlueToothMacAddress(Context context)
	{
		String macAddress = null;
		// Once a non-empty adapter address has been saved to Preferences, every later call returns
		// the saved value without touching the adapter. If the adapter is missing, disabled or
		// reports an empty address, nothing is saved and the method returns null, so the next call
		// tries again.
		if (Preferences.getBlueToothMacAddress(context) != null)
		{
			macAddress = Preferences.getBlueToothMacAddress(context);
		} else {
			 BluetoothAdapter blueAdapter = BluetoothAdapter.getDefaultAdapter();
			 if (blueAdapter != null && blueAdapter.isEnabled())
			 {
				 macAddress = BluetoothAdapter.getDefaultAdapter().getAddress();
				 if (macAddress != null && !macAddress.equals(""))
				 {
					 Log.d(TAG, "blue tooth mac address=" + macAddress);
					 Preferences.saveBlueToothMacAddress(context, macAddress);
				 } else {
					 Log.d(TAG, "!!!!! No blue tooth mac address");
					 macAddress = null;
				 }
			 } else {
				 Log.d(TAG, "!!!!! No blue tooth mac address");
				 macAddress = null;
			 }
		}
		 return macAddress;
	}
	public static void rebootSystem() {	
		try {
			// Nothing happens unless the build is the Macao version. The manufacturer must match
			// "samsung" or "HUAWEI" exactly, including case, and any other manufacturer gets no
			// reboot. The command is run through su, and any exception is only printed.
			if(Parameters.current_version==Parameters.version_macao)
			{
				System.out.println("reboot");
				String manufacturer = android.os.Build.MANUFACTURER;
				System.out.println(manufacturer);
				
					if (manufacturer.equals("samsung")) {
						System.out.println("try to reboot "+manufacturer);
						Runtime.getRuntime().exec(  new String[] { "/system/xbin/su", "-c", "reboot now"});
					}else if (manufacturer.equals("HUAWEI")) {
						System.out.println("try to reboot "+manufacturer);
						Runtime.getRuntime().exec(  new String[] { "/system/xbin/su", "-c", "reboot"});
					}
				
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}


	}

	public static void changeBrightDim(Activity activity, float brightness) {

		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		// Changing the copied LayoutParams has no effect until setAttributes hands them back to
		// the window. screenBrightness is read as 0 to 1, and a negative value means the system
		// default.
		lp.screenBrightness = brightness;
		activity.getWindow().setAttributes(lp);
	}
	
	public static String getWIFIip(Context context)
	{

	 WifiManager wifimanage=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);//获取WifiManager
	 // 检查wifi是否开启
	        if (!wifimanage.isWifiEnabled()) {
	        	// Wi-Fi is switched on if it is off, and the connection info is read right away
	        	// afterwards.
	        	wifimanage.setWifiEnabled(true);  
	        }  
	        WifiInfo wifiinfo= wifimanage.getConnectionInfo();
	        return intToIp(wifiinfo.getIpAddress());
	}
	
	private static String intToIp(int i) {  
	  		     return (i & 0xFF) + "." +  ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
	}
	
	public static boolean  check_google_play_installed(Context context)
	{
		int val;
		val=GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if(val == ConnectionResult.SUCCESS)
			return true;
		else
			return false;
		
	}
	
	 public static String getFlagType(Context context)
	    {
			 String flagtype = "B";
			 ConnectivityManager cmanager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	         NetworkInfo info = cmanager.getActiveNetworkInfo();
	          if(info!=null&&info.isConnected())
	          {
	        	  // The result is "W" only when the active, connected network is Wi-Fi and its
	        	  // SSID matches the fixed name in the code, ignoring case. Every other case
	        	  // returns "B".
	        	  if(info.getTypeName().equalsIgnoreCase("WIFI"))
		          {
		        	  WifiManager wifi_manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);  
		              WifiInfo wifiinfo= wifi_manager.getConnectionInfo();
		             	// Quotes are stripped because getSSID can return the name wrapped in
		             	// double quotes, which would never equal the bare name.
		             	String wifissid=wifiinfo.getSSID().replace("\"","");
		             	Log.e(TAG, wifissid);
		             	if(wifissid.equalsIgnoreCase("TaxiBoxxDriver"))
		             	{
		             		flagtype = "W";
		             	}
		          }
	          }
	          Log.e(TAG, "flagtype="+flagtype);
	          return flagtype;
	    }

}
