/*
 * Stores the taxi driver app's settings and working data in a single SharedPreferences store that
 * TaxiDriverApplication.getmPrefs() supplies. Most accessors fetch that store through getAppPrefs.
 * Most setters open an editor, put one value and commit() at once, and each getter returns a
 * default while its key is unset. Orders are flattened into keys under a slot prefix ("",
 * "previous_" or "incoming_") that saveOrder chooses, and getOrder rebuilds them. Getting a null
 * from getOrder means the slot is empty or its order is closed. Situation points are kept as
 * ';'-joined "lat,lng,timestamp" strings, one per type, and pruned by isOldMsg, which compares
 * message times against a server clock derived from the stored server/local offset.
 * setupdatetaxiordelist alone works on separate static state: the JSONArray fields and the myPrefs
 * store.
 */
package com.sollanix.phonetaxi.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.util.Log;

import com.sollanix.core.xmpp.ConfigBean;
import com.sollanix.phonetaxi.TaxiDriverApplication;
import com.sollanix.phonetaxi.bean.Order;
import com.sollanix.phonetaxi.bean.Position;
import com.sollanix.phonetaxi.bean.Situation;
import com.sollanix.phonetaxi.bean.User;
import com.sollanix.phonetaxi.communication.Parameters;
import com.sollanix.phonetaxi.util.FunUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Every member is static, so nothing is instantiated. Most accessors resolve the store afresh from
 * the Context, Activity or application they are given.
 */
public class Preferences {
	/**
	 * Each constant's string value is the key actually written on the device, so changing a string
	 * leaves values saved under the old name unreadable.
	 */
	private static final String PREFERENCE_ID = "uid";
	private static final String PREFERENCE_flag_controler_device_name = "flag_controler_device_name";
	private static final String PREFERENCE_car_typeid = "car_typeid";
	private static final String PREFERENCE_jabber_id = "jabber_id";
	private static final String PREFERENCE_mac = "mac";
	private static final String PREFERENCE_status = "status";
	private static final String PREFERENCE_accountID = "accountID";
	private static final String PREFERENCE_compid = "compid";
	private static final String PREFERENCE_regist_compid = "regist_compid";
	private static final String PREFERENCE_driverName = "driverName";
	private static final String PREFERENCE_taxiNumber = "taxiNumber";
	private static final String PREFERENCE_last_taxiNumber = "last_taxiNumber";
	private static final String PREFERENCE_tid = "tid";
	private static final String PREFERENCE_jabber_password = "jabber_password";
	private static final String PREFERENCE_hasPasscode = "hasPasscode";
	private static final String PREFERENCE_last_order_id = "last_order_id";
	private static final String PREFERENCE_flag_ondown = "flag_ondown";
	private static final String map_type = "map_type";
	private static final String google_play_installed = "google_play_installed";
	private static final String TAG = "Preferences";
	private final static String TOKEN = "token";
	private static final String CURLATITUDE = "curLatitude";
	private static final String CURLONGITUDE = "curLongitude";
	private static final String ORDER_FLAG = "orderflag";
	private static final String BRIGHTNESS = "brightness";
	/**
	 * This holds the same string as PREFERENCE_last_order_id, so setLastOrderStatus and
	 * setLast_order_id write one shared key.
	 */
	private static final String LAST_ORDERID = "last_order_id";
	private static final String LAST_ORDERSTATUS = "last_order_status";
	private static final String LAST_ORDERFINISHED = "last_order_finished";
	private static final String TRIPID = "tripid";
	private static final String NEXT_NOTIFICATION_ID = "nextNotificationId";
	private static final String FFZStatus = "FFZStatus";
	private static final String LASTPAUPDATETIME = "lastpaupdatetime";
	private static final String PREFERENCE_server = "server";
	private static final String PREFERENCE_defaultlat = "defaultlat";
	private static final String PREFERENCE_defaultlng = "defaultlng";
	private static final String PREFERENCE_from_district = "from_district";
	private static final String PREFERENCE_to_district = "to_district";
	private static final String PREFERENCE_custphone = "custphone";
	private static final String currency_symbol = "currency_symbol";
	private static final String Audio_File_Path = "audio_file_path";
	private static final String PA_Name_CHT = "pa_name_cht";
	private static final String PREFERENCE_custname = "custname";
	private static final String PREFERENCE_so = "so";
	private static final String taxiboxx_mac = "taxiboxx_mac";
	private static final String taxiboxx_ip = "taxiboxx_ip";
	private static final String flag_type = "Flag_Type";
	private static final String PREFERENCE_REMOTE_IP = "remote_ip";
	private static final String PREFERENCE_avg_rating = "avg_rating";
	private static final String PREFERENCE_LASTFFZUPDATETIME = "LASTFFZUPDATETIME";
	private static final boolean DEBUG = true;
	/**
	 * These two fields are used only by setupdatetaxiordelist. myPrefs must already refer to a
	 * store before that method runs, and it is separate from the getAppPrefs store unless a caller
	 * assigns that same object.
	 */
	public static SharedPreferences myPrefs;
	static SharedPreferences.Editor prefsEditor;
	/**
	 * These are the keys under which setupdatetaxiordelist keeps only the most recent value of
	 * each field, stored as a string.
	 */
	public static String key_taxinumberarray = "taxinumber";
	public static String key_driveridarray = "driverid";
	public static String key_curlatarray = "curlat";
	public static String key_curlongarray = "curlng";
	public static String key_orderidarray = "orderid";
	public static String key_totaldistancearray = "totaldistance";
	public static String key_waitingtimearray = "waitingtime";
	public static String key_rowidarray = "rowid";
	/**
	 * These arrays are filled in parallel by setupdatetaxiordelist, one element per call, so index
	 * i in each array belongs to the same call. They live only in memory and must be assigned
	 * before the first call.
	 */
	static JSONArray taxinumberarray;
	static JSONArray driveridarray;
	static JSONArray cur_latarray;
	static JSONArray cur_longarray;
	static JSONArray orderidarray;
	static JSONArray totaldistancearray;
	static JSONArray waitingtimearray;
	static JSONArray rowidarray;
	


	public static void setCurrency_symbol(Context context, String currency_sym)
	{
		// Like most setters here, this commits synchronously on the calling thread and ignores
		// commit()'s boolean result.
		SharedPreferences.Editor editor = parseAppEditor(context);
		editor.putString(currency_symbol, currency_sym);
		editor.commit();
	}
	
	public static String getCurrency_symbol(Context context)
	{
		SharedPreferences prefs = getAppPrefs(context);
		// When unset, this falls back to "$".
		return prefs.getString(currency_symbol, "$");
	}
 
	public static void setFlag_type(Context context, String flag_type_) {
		Editor editor = parseAppEditor(context);
		editor.putString(flag_type, flag_type_);
		editor.commit();
	}

	public static String getFlag_type(Context context) {
		SharedPreferences prefs = getAppPrefs(context);
		// Unlike most string getters in this class, this returns null rather than "" when unset,
		// so callers must handle null.
		return prefs.getString(flag_type, null);
		
	}
	
	public static void setTaxiboxx_mac(Context context, String taxiboxx_mac_) {
		Editor editor = parseAppEditor(context);
		editor.putString(taxiboxx_mac, taxiboxx_mac_);
		editor.commit();
	}
	
	public static String getTaxiboxx_mac(Context context) {
		SharedPreferences prefs = getAppPrefs(context);
		return prefs.getString(taxiboxx_mac, "");
	}
	
	public static void setTaxiboxxIP(Context context, String taxiboxx_ip_) {
		Editor editor = parseAppEditor(context);
		editor.putString(taxiboxx_ip, taxiboxx_ip_);
		editor.commit();
	}
	
	/**
	 * The TaxiBoxx box address, host or host:port; the box's own 192.168.169.1 when unset.
	 */
	public static String getTaxiboxxIP(Context context) {
		SharedPreferences prefs = getAppPrefs(context);
		// The fallback address is a literal, so a value stored earlier always takes precedence
		// over it.
		return prefs.getString(taxiboxx_ip, "192.168.169.1");
	}
	
	public static void setMap_type(Context context, String maptype)
	{
		SharedPreferences.Editor editor = parseAppEditor(context);
		editor.putString(map_type, maptype);
		editor.commit();
	}
	
	public static String getMap_type(Context context)
	{
		SharedPreferences prefs = getAppPrefs(context);
		// The fallback is worked out at read time: "G" when the Google Play flag is stored as
		// true, otherwise "B". Once setMap_type has stored a value, that flag no longer matters.
		return prefs.getString(map_type, getGoogle_Play_Installed(context) ? "G"
				: "B");
	}
	
	public static void setGoogle_Play_Installed(Context context,boolean install)
	{
		SharedPreferences.Editor editor = parseAppEditor(context);
		editor.putBoolean(google_play_installed, install);
		editor.commit();
	}
	
	public static boolean getGoogle_Play_Installed(Context context) {
		SharedPreferences prefs = getAppPrefs(context);
		// This defaults to false, so until setGoogle_Play_Installed(true) runs, getMap_type falls
		// back to "B".
		return prefs.getBoolean(google_play_installed, false);
	}
	
	/**
	 * The Activity/Context and TaxiDriverApplication overloads of the FFZ accessors reach the same
	 * store and key. One resolves it through getAppPrefs, the other calls app.getmPrefs()
	 * directly. Both getters default to "NOT_UPDATE".
	 */
	public static String getFFZStatus(Activity activity) {
		SharedPreferences prefs = getAppPrefs(activity);
		String ffzstatus = prefs.getString(FFZStatus, "NOT_UPDATE");
		return ffzstatus;
	}

	public static void setFFZStatus(Context activity, String ffzsatus) {
		SharedPreferences prefs = getAppPrefs(activity);
		Editor editor = prefs.edit();
		editor.putString(FFZStatus, ffzsatus);
		editor.commit();
	}
	
	/**
	 * Use this overload where only the application object is at hand; it yields the same value as
	 * the Activity overload.
	 */
	public static String getFFZStatus(TaxiDriverApplication app) {
		String ffzsatus;
		SharedPreferences prefs = app.getmPrefs();
		ffzsatus = prefs.getString(FFZStatus, "NOT_UPDATE");
		return ffzsatus;
	}

	public static void setFFZStatus(TaxiDriverApplication app, String status) {
		SharedPreferences prefs = app.getmPrefs();
		Editor editor = prefs.edit();
		editor.putString(FFZStatus, status);
		editor.commit();
	}
	
	public static long getLastFFZUpdateTime(Activity activity) {
		SharedPreferences prefs = getAppPrefs(activity);
		// Returns 0 when no update time has been stored.
		return prefs.getLong(PREFERENCE_LASTFFZUPDATETIME, 0);
	}

	public static void setLastFFZUpdateTime(Context activity,
			long lastfzupdatetime) {
		SharedPreferences prefs = getAppPrefs(activity);
		Editor editor = prefs.edit();
		editor.putLong(PREFERENCE_LASTFFZUPDATETIME, lastfzupdatetime);
		editor.commit();
	}
	/**
	 * This reads the same key as the Activity overload and also defaults to 0.
	 */
	public static long getLastFFZUpdateTime(TaxiDriverApplication app) {
		SharedPreferences prefs = app.getmPrefs();
		return prefs.getLong(PREFERENCE_LASTFFZUPDATETIME, 0);
	}

	public static void setLastFFZUpdateTime(TaxiDriverApplication app,
			long lastfzupdatetime) {
		SharedPreferences prefs = app.getmPrefs();
		Editor editor = prefs.edit();
		editor.putLong(PREFERENCE_LASTFFZUPDATETIME, lastfzupdatetime);
		editor.commit();
	}
	
	public static void setServer(Context context, String server)
	{
		SharedPreferences.Editor editor = parseAppEditor(context);
		editor.putString(PREFERENCE_server, server);
		editor.commit();
	}
	
	public static String getServer(Context context)
	{
		SharedPreferences prefs = getAppPrefs(context);
		// Returns null until setServer stores a value.
		String server = prefs.getString(PREFERENCE_server,null);
		return server;
		
	}
	
	public static void setDefaultlat(Context context, float defaultlat)
	{
		SharedPreferences.Editor editor = parseAppEditor(context);
		editor.putFloat(PREFERENCE_defaultlat, defaultlat);
		editor.commit();
	}
	
	public static float getDefaultlat(Context context)
	{
		SharedPreferences prefs = getAppPrefs(context);
		// When nothing is stored, the fallback comes from the Parameters constant. getCurLatitude
		// also returns this value when no current position has been stored.
		float defaultlat = prefs.getFloat(PREFERENCE_defaultlat, Parameters.defaultlat_macao);
		return defaultlat;	
	}
	
	public static void setDefaultlng(Context context, float defaultlng)
	{
		SharedPreferences.Editor editor = parseAppEditor(context);
		editor.putFloat(PREFERENCE_defaultlng, defaultlng);
		editor.commit();
	}
	
	public static float getDefaultlng(Context context)
	{
		SharedPreferences prefs = getAppPrefs(context);
		// This is the longitude counterpart of getDefaultlat, and getCurLongitude returns it when
		// no current longitude is stored.
		float defaultlng = prefs.getFloat(PREFERENCE_defaultlng, Parameters.defaultlng_macao);
		return defaultlng;	
	}
	
	public static void setFrom_district(Context context, String district)
	{
		SharedPreferences.Editor editor = parseAppEditor(context);
		editor.putString(PREFERENCE_from_district, district);
		editor.commit();
	}
	
	public static String getFrom_district(Context context)
	{
		SharedPreferences prefs = getAppPrefs(context);
		// The district and customer getters below all fall back to "" rather than null.
		String from_district = prefs.getString(PREFERENCE_from_district,"");
		return from_district;
		
	}
	
	public static void setTo_district(Context context, String district)
	{
		SharedPreferences.Editor editor = parseAppEditor(context);
		editor.putString(PREFERENCE_to_district, district);
		editor.commit();
	}
	
	public static String getTo_district(Context context)
	{
		SharedPreferences prefs = getAppPrefs(context);
		String to_district = prefs.getString(PREFERENCE_to_district,"");
		return to_district;
		
	}
	
	public static void setCustphone(Context context, String phone)
	{
		SharedPreferences.Editor editor = parseAppEditor(context);
		editor.putString(PREFERENCE_custphone, phone);
		editor.commit();
	}
	
	public static String getCustphone(Context context)
	{
		SharedPreferences prefs = getAppPrefs(context);
		String custphone = prefs.getString(PREFERENCE_custphone,"");
		return custphone;
		
	}
	
	public static void setCustname(Context context, String name)
	{
		SharedPreferences.Editor editor = parseAppEditor(context);
		editor.putString(PREFERENCE_custname, name);
		editor.commit();
	}
	
	public static String getCustname(Context context)
	{
		SharedPreferences prefs = getAppPrefs(context);
		String custname = prefs.getString(PREFERENCE_custname,"");
		return custname;
		
	}
	
	public static void setBrightness(Context context, float brightness)
	{
		SharedPreferences.Editor editor = parseAppEditor(context);
		editor.putFloat(BRIGHTNESS, brightness);
		editor.commit();
	}
	
	public static float getBrightness(Context context)
	{
		SharedPreferences prefs = getAppPrefs(context);
		// Falls back to 0.5f when no brightness has been saved.
		float brightness = prefs.getFloat(BRIGHTNESS, 0.5f);
		return brightness;	
	}
	
	public static void setOrderflag(Context context, int orderflag)
	{
		SharedPreferences.Editor editor = parseAppEditor(context);
		editor.putInt(ORDER_FLAG, orderflag);
		editor.commit();
	}
	
	public static int getOrderflag(Context context)
	{
		SharedPreferences prefs = getAppPrefs(context);
		// Falls back to 0 when unset.
		int orderflag = prefs.getInt(ORDER_FLAG, 0);
		return orderflag;	
	}

	public static void setTripID(Context context, String tripid)
	{
		SharedPreferences.Editor editor = parseAppEditor(context);
		editor.putString(TRIPID, tripid);
		editor.commit();
	}
	
	public static String getTripID(Context context)
	{
		SharedPreferences prefs = getAppPrefs(context);
		// Returns null until a trip id is stored.
		String tripid = prefs.getString(TRIPID, null);
		return tripid;	
	}
	
	public static void setSO(Context context, int so)
	{
		SharedPreferences.Editor editor = parseAppEditor(context);
		editor.putInt(PREFERENCE_so, so);
		editor.commit();
	}
	
	public static int getSO(Context context)
	{
		SharedPreferences prefs = getAppPrefs(context);
		// The fallback here is 1, not 0.
		int so = prefs.getInt(PREFERENCE_so, 1);
		return so;
	}
	
	/**
	 * Each setter commits on its own, so the user is written as a series of separate commits
	 * rather than one atomic write. status and last_order_id are not written here.
	 */
	public static void setUser(Context context,User user){
		Preferences.setAccountID(context,user.getAccountID());
		Preferences.setDriverName(context,user.getDriverName());
		Preferences.setTaxiNumber(context,user.getTaxiNumber());
		Preferences.setJabber_id(context,user.getJabber_id());
		Preferences.setJabber_password(context,user.getJabber_password());
		Preferences.setJabber_password(context,user.getJabber_password());
		Preferences.setUserId(context,user.getDriverUid());
		Preferences.setTid(context,user.getTid());
		Preferences.setAvg_rating(context, user.getAvg_rating());
		Preferences.setCompid(context, user.getCompid());
		Preferences.setCar_typeid(context, user.getCar_typeid());
	}
	
	/**
	 * This rebuilds a User from the keys setUser writes plus status and last_order_id. Every
	 * missing string becomes "", except avg_rating, which becomes "0.0", and car_typeid, which
	 * becomes "".
	 */
	public static User getUser(Context context){
		SharedPreferences prefs = Preferences.getAppPrefs(context);
		User user = new User();
		user.setAccountID(prefs.getString(PREFERENCE_accountID,""));
		user.setDriverName(prefs.getString(PREFERENCE_driverName, ""));
		user.setDriverUid(prefs.getString(PREFERENCE_ID,""));
		user.setJabber_id(prefs.getString(PREFERENCE_jabber_id, ""));
		user.setJabber_password(prefs.getString(PREFERENCE_jabber_password,""));
		user.setStatus(prefs.getString(PREFERENCE_status,""));
		user.setTaxiNumber(prefs.getString(PREFERENCE_taxiNumber,""));
		user.setTid(prefs.getString(PREFERENCE_tid,""));
		user.setLast_order_id(prefs.getString(PREFERENCE_last_order_id,""));
		user.setAvg_rating(prefs.getString(PREFERENCE_avg_rating,"0.0"));
		user.setCompid(prefs.getString(PREFERENCE_compid,""));
		user.setCar_typeid(prefs.getString(PREFERENCE_car_typeid,""));
		return user;
	}
	
	public static void setFlag_ondown(Context context,String flag_ondown){
		Editor editor = parseAppEditor(context);
		editor.putString(PREFERENCE_flag_ondown, flag_ondown);
		editor.commit();
	}
	
	public static String getFlag_ondown(Context context){
		SharedPreferences prefs = getAppPrefs(context);
		// Falls back to "flagon" when unset.
		return prefs.getString(PREFERENCE_flag_ondown, "flagon");
	}
	
	public static void setLast_order_id(Context context,String last_order_id){
		Editor editor = parseAppEditor(context);
		editor.putString(PREFERENCE_last_order_id, last_order_id);
		editor.commit();
	}
	
	public static String getLast_order_id(Context context){
		SharedPreferences prefs = getAppPrefs(context);
		// setLastOrderStatus also writes this key, storing its int order id as a string, so the
		// latest of the two writes wins.
		return prefs.getString(PREFERENCE_last_order_id, "");
	}
	
	public static void setHasPasscode(Context context,boolean hasPasscode){
		Editor editor = parseAppEditor(context);
		editor.putBoolean(PREFERENCE_hasPasscode, hasPasscode);
		editor.commit();
	}
	
	public static boolean isHasPasscode(Context context){
		SharedPreferences prefs = getAppPrefs(context);
		// Defaults to false.
		return prefs.getBoolean(PREFERENCE_hasPasscode, false);
	}
	
	public static void setMac(Context context,String mac){
		Editor editor = parseAppEditor(context);
		editor.putString(PREFERENCE_mac, mac);
		editor.commit();
	}
	
	public static String getMac(Context context){
		SharedPreferences prefs = getAppPrefs(context);
		return prefs.getString(PREFERENCE_mac, "");
	}
	
	public static void setAccountID(Context context,String accountID){
		Editor editor = parseAppEditor(context);
		editor.putString(PREFERENCE_accountID, accountID);
		editor.commit();
	}
	
	public static String getAccountID(Context context){
		SharedPreferences prefs = getAppPrefs(context);
		return prefs.getString(PREFERENCE_accountID, "");
	}
	
	public static void setCompid(Context context,String compid){
		Editor editor = parseAppEditor(context);
		editor.putString(PREFERENCE_compid, compid);
		editor.commit();
	}
	
	public static String getCompid(Context context){
		SharedPreferences prefs = getAppPrefs(context);
		return prefs.getString(PREFERENCE_compid, "");
	}
	
	public static void setRegistCompid(Context context,Integer regist_compid){
		Editor editor = parseAppEditor(context);
		// putInt takes an int, so the Integer argument is unboxed, and a null argument throws
		// NullPointerException before anything is written.
		editor.putInt(PREFERENCE_regist_compid, regist_compid);
		editor.commit();
	}
	
	public static int getRegistCompid(Context context){
		SharedPreferences prefs = getAppPrefs(context);
		// Returns 0 when no registration company id is stored.
		return prefs.getInt(PREFERENCE_regist_compid, 0);
	}
	
	public static void setDriverName(Context context,String name){
		Editor editor = parseAppEditor(context);
		editor.putString(PREFERENCE_driverName, name);
		editor.commit();
	}
	
	public static String getDriverName(Context context){
		SharedPreferences prefs = getAppPrefs(context);
		return prefs.getString(PREFERENCE_driverName, "");
	}
	
	public static void setTaxiNumber(Context context,String taxiNumber){
		Editor editor = parseAppEditor(context);
		editor.putString(PREFERENCE_taxiNumber, taxiNumber);
		editor.commit();
	}
	
	public static String getTaxiNumber(Context context){
		SharedPreferences prefs = getAppPrefs(context);
		return prefs.getString(PREFERENCE_taxiNumber, "");
	}
	
	public static void setLast_TaxiNumber(Context context,String last_taxiNumber){
		Editor editor = parseAppEditor(context);
		editor.putString(PREFERENCE_last_taxiNumber, last_taxiNumber);
		editor.commit();
	}
	
	public static String getLast_TaxiNumber(Context context){
		SharedPreferences prefs = getAppPrefs(context);
		return prefs.getString(PREFERENCE_last_taxiNumber, "");
	}

	public static void setTid(Context context,String tid){
		Editor editor = parseAppEditor(context);
		editor.putString(PREFERENCE_tid, tid);
		editor.commit();
	}
	
	public static String getTid(Context context){
		SharedPreferences prefs = getAppPrefs(context);
		return prefs.getString(PREFERENCE_tid, "");
	}
	
	public static void setCar_typeid(Context context,String car_typeid){
		Editor editor = parseAppEditor(context);
		editor.putString(PREFERENCE_car_typeid, car_typeid);
		editor.commit();
	}
	
	public static void setFlag_controler(Context context,String device_name){
		Editor editor = parseAppEditor(context);
		editor.putString(PREFERENCE_flag_controler_device_name, device_name);
		editor.commit();
	}
	
	public static String getCar_typeid(Context context){
		SharedPreferences prefs = getAppPrefs(context);
		// This returns "0" when unset, whereas getUser returns "" for the same key.
		return prefs.getString(PREFERENCE_car_typeid, "0");
	}
	
	public static String getFlag_controler(Context context){
		SharedPreferences prefs = getAppPrefs(context);
		return prefs.getString(PREFERENCE_flag_controler_device_name, "");
	}
	
	public static void setJabber_id(Context context,String jabber_id){
		Editor editor = parseAppEditor(context);
		editor.putString(PREFERENCE_jabber_id, jabber_id);
		editor.commit();
	}
	
	public static void setAvg_rating(Context context,String avg_rating){
		Editor editor = parseAppEditor(context);
		editor.putString(PREFERENCE_avg_rating, avg_rating);
		editor.commit();
	}
	
	public static String getJabber_id(Context context){
		SharedPreferences prefs = getAppPrefs(context);
		return prefs.getString(PREFERENCE_jabber_id, "");
	}
	
	public static String getAvg_rating(Context context){
		SharedPreferences prefs = getAppPrefs(context);
		// The rating is stored and returned as a string, and it defaults to "0.0".
		return prefs.getString(PREFERENCE_avg_rating, "0.0");
	}

	public static void setJabber_password(Context context,String jabber_password){
		Editor editor = parseAppEditor(context);
		editor.putString(PREFERENCE_jabber_password, jabber_password);
		editor.commit();
	}
	
	public static String getJabber_password(Context context){
		SharedPreferences prefs = getAppPrefs(context);
		return prefs.getString(PREFERENCE_jabber_password, "");
	}
	
	public static void setStatus(Context context,String status){
		Editor editor = parseAppEditor(context);
		editor.putString(PREFERENCE_status, status);
		editor.commit();
	}
	
	public static String getStatus(Context context){
		SharedPreferences prefs = getAppPrefs(context);
		return prefs.getString(PREFERENCE_status, "");
	}
	
	/**
	 * Each call returns a new Editor. Its edits take effect only when that editor is committed or
	 * applied.
	 */
	public static Editor parseAppEditor(Activity activity){
		SharedPreferences prefs = getAppPrefs(activity);
		return prefs.edit();
	}
	
	/**
	 * This casts the activity's Application to TaxiDriverApplication, so it throws
	 * ClassCastException in any other application class. Java picks this overload at compile time
	 * whenever the argument's static type is Activity.
	 */
	public static SharedPreferences getAppPrefs(Activity activity){
		TaxiDriverApplication app = (TaxiDriverApplication) activity.getApplication();
		return app.getmPrefs();
	}
	
	public static SharedPreferences getAppPrefs(Context context){
		// Any Context works here because the store comes from getApplicationContext(), which must
		// be a TaxiDriverApplication.
		TaxiDriverApplication app = (TaxiDriverApplication) context.getApplicationContext();
		return app.getmPrefs();
	}

	public static Editor parseAppEditor(Context context){
		SharedPreferences prefs = getAppPrefs(context);
		return prefs.edit();
	}
	
	public static void setToken(Context context,String token){
		Editor editor = parseAppEditor(context);
		editor.putString(TOKEN, token);
		editor.commit();
	}
	
	public static String getToken(Context context){
		SharedPreferences prefs = getAppPrefs(context);
		return prefs.getString(TOKEN, "");
	}
	
	/**
	 * Lets callers that already hold a SharedPreferences read the uid without a Context.
	 */
	public static String getUserId(SharedPreferences mPrefs){
		return mPrefs.getString(PREFERENCE_ID, "");
	}
	
	public static String getUserId(Context context){
		return getAppPrefs(context).getString(PREFERENCE_ID, "");
	}
	
	public static Map<String,Object> getUserIdToMap(Context context){
		// The returned map holds exactly one entry, keyed "uid", whose value is the stored uid or
		// "".
		Map<String,Object> userMap= new HashMap<String,Object>();
		userMap.put(PREFERENCE_ID, getUserId(context));
		return userMap;
	}
	
	public static void setUserId(Context context,String uid){
		Editor editor = parseAppEditor(context);
		editor.putString(PREFERENCE_ID, uid);
		System.out.println("uid = "+uid);
		editor.commit();
	}

	/**
	 * Coordinates are kept as Double.toString strings, since SharedPreferences has no double type
	 * and a float would lose precision. A null coordinate is written as null, and the getters
	 * below then treat it as unset.
	 */
	public static void storeCurrentLatLng(Activity activity,Double latitude,Double longitude) {
		Editor editor = parseAppEditor(activity);
		editor.putString(CURLATITUDE, latitude == null?null:latitude.toString());
		editor.putString(CURLONGITUDE, longitude == null?null:longitude.toString());
		editor.commit();
	}
	
	public static Double getCurLatitude(Activity activity){
		String strLatitude = getAppPrefs(activity).getString(CURLATITUDE, null);
		// An absent value falls back to the float default, which is widened to double and boxed.
		return strLatitude == null ? getDefaultlat(activity):Double.parseDouble(strLatitude);
	}
	
	public static Double getCurLongitude(Activity activity){
		String strLongitude = getAppPrefs(activity).getString(CURLONGITUDE, null);
		// This mirrors getCurLatitude: the default longitude is used when nothing is stored, and
		// otherwise the saved string is parsed back to a Double.
		return strLongitude == null ? getDefaultlng(activity):Double.parseDouble(strLongitude);
	}
	
	private static void storeNotificationID(SharedPreferences  pref,int id){
		Editor editor = pref.edit();
		editor.putInt(NEXT_NOTIFICATION_ID, id);
		editor.commit();
	}
	
	/**
	 * The method is synchronized on the class so that two callers cannot read the same counter and
	 * get the same id. The stored value is the last id handed out: it starts at 0, the first call
	 * returns 1 and stores 1, the next returns 2, and so on.
	 */
	public synchronized static int getNextNotificationID(TaxiDriverApplication app){
		SharedPreferences pref = app.getmPrefs();
		int nextId = app.getmPrefs().getInt(NEXT_NOTIFICATION_ID, 0);
		nextId++;
		Preferences.storeNotificationID(pref, nextId);
		return nextId;
	}
	
	
	public static long getLastPAUpdateTime(Activity activity){
		long lastpaupdatetime;
		SharedPreferences prefs = getAppPrefs(activity);
		// Returns 0 when the PA update time has never been stored.
		lastpaupdatetime = prefs.getLong(LASTPAUPDATETIME, 0);
		return lastpaupdatetime;
	}
	
	public static void setLastPAUpdateTime(Activity activity, long lastpaupdatetime){
		SharedPreferences prefs = getAppPrefs(activity);
		Editor editor = prefs.edit();
		editor.putLong(LASTPAUPDATETIME, lastpaupdatetime);
		editor.commit();
	}
	
	public static long getLastPAUpdateTime(TaxiDriverApplication app){
		long lastpaupdatetime;
		SharedPreferences prefs = app.getmPrefs();
		lastpaupdatetime = prefs.getLong(LASTPAUPDATETIME, 0);
		return lastpaupdatetime;
	}
	
	public static void setLastPAUpdateTime(TaxiDriverApplication app, long lastpaupdatetime){
		SharedPreferences prefs = app.getmPrefs();
		Editor editor = prefs.edit();
		editor.putLong(LASTPAUPDATETIME, lastpaupdatetime);
		editor.commit();
	}
	
	/**
	 * All three values go into one commit, so the status, id and finished flag change together.
	 * The int id is stored as its decimal string, for example 42 becomes "42", under the same key
	 * getLast_order_id reads.
	 */
	public static void setLastOrderStatus(TaxiDriverApplication app,
			int order_request_id, boolean isSuccessful, boolean isFinished) {
		SharedPreferences pref = app.getmPrefs();
		Editor editor = pref.edit();
		editor.putBoolean(LAST_ORDERSTATUS, isSuccessful);
		editor.putString(LAST_ORDERID, order_request_id + "");
		editor.putBoolean(LAST_ORDERFINISHED, isFinished);
		editor.commit();
	}
	
	
	public static void saveCurrentOrder(final Context activity, Order order) {
		// This writes to the unprefixed slot, unless the order's status is "I" or "R".
		saveOrder(activity,order,true);
	}
	

	/**
	 * Same path as saveCurrentOrder. Only status "I" (or "R", a rejected offer) routes the order
	 * to the incoming slot.
	 */
	public static void saveIncomingOrder(final Context activity, Order order) {
		saveOrder(activity,order,true);
	}
	
	public static void savePreviousOrder(final Context activity, Order order) {
		// This writes under "previous_" unless the status is "I" or "R". copyAsPreviousOrder below
		// does exactly the same.
		saveOrder(activity,order,false);
	}
	public static void copyAsPreviousOrder(final Context activity, Order order) {
		saveOrder(activity,order,false);
	}
	
	/**
	 * This is static synchronized, as getOrder is, so a save and a load never interleave on the
	 * same slot. Example: current=false with status "A" gives prefix "previous_"; current=false
	 * with status "I" gives "incoming_".
	 */
	private synchronized static void saveOrder(final Context activity, Order order,boolean current) {
			System.out.println("____Order");
			String prefix = "";
	        if (!current)
	        	prefix = "previous_";
	        // This check comes after the current/previous choice, so status "I" or "R" always wins.
	        if ("I".equals(order.getOrderStatus()) || "R".equals(order.getOrderStatus()))
	        	prefix = "incoming_";
		SharedPreferences pref = getAppPrefs(activity);
		// One editor and one commit for every field, so a stored order is never half-updated by
		// this method.
		Editor editor = pref.edit();
		editor.putInt(prefix + "order_requestID",
				order.getOrder_request_id());
		editor.putInt(prefix + "taxi_responseID", order.getTaxi_responseID());
		editor.putString(prefix + "taxi_orderID", order.getId());
		editor.putString(prefix + "cust", order.getCust());
		editor.putString(prefix + "custphone", order.getCustphone());
		// The pickup and nearby positions are dereferenced without a null check, so both must be
		// non-null. Their coordinates are stored as strings by concatenation and parsed back with
		// new Double in getOrder.
		editor.putString(prefix + "pickup_lat",
				order.getPickup().getLat() + "");
		editor.putString(prefix + "pickup_long", order.getPickup().getLng() + "");
		editor.putString(prefix + "pickup_address",
				order.getPickup().getAddress());
		// A missing destination is stored as three empty strings. getOrder uses the empty dest_lat
		// to leave the destination null.
		editor.putString(prefix + "dest_lat", order.getDestination()==null ? "" : order.getDestination().getLat() + "");
		editor.putString(prefix + "dest_long", order.getDestination()==null ? "" : order.getDestination().getLng() + "");
		editor.putString(prefix + "destination_address",
				order.getDestination()==null ? "" :order.getDestination().getAddress() + "");
		editor.putString(prefix + "nearest_popaddr_lat",
				order.getNearby().getLat() + "");
		editor.putString(prefix + "nearest_popaddr_lon",
				order.getNearby().getLng() + "");
		editor.putString(prefix + "nearest_popaddr",
				order.getNearby().getAddress());
		editor.putLong(prefix + "timestamp", order.getTimestamp());
		editor.putString(prefix + "order_from", order.getFrom());
		editor.putString(prefix + "order_uid", order.getUid());
		editor.putString(prefix + "userJabberid", order.getUserJabberid());
		editor.putString(prefix + "orderStatus", order.getOrderStatus());
		editor.putString(prefix + "fileurl", order.getFileurl());
		editor.putString(prefix + "cust_desc", order.getCust_desc());
		editor.putString(prefix + "cust_desc_len", order.getCust_desc_len());
		editor.putString(prefix + "booking_fee", order.getBooking_fee());
		editor.putString(prefix + "service_fee", order.getServicefee());
		editor.putString(prefix + "ch_traditional_destination_address",
				order.getCh_traditional_destination_address());
		editor.putString(prefix + "destination_fileurl",
				order.getDestination_fileurl());
		editor.putString(prefix + "isfromOP", order.getIsfromOP());
		editor.putString(prefix + "pay_type", order.getPay_type());
		editor.putString(prefix + "two_area_flag", order.getTwo_area_flag());
		// A null scheduled pickup time is stored as 0, which is also what getOrder returns when
		// the key is absent.
		editor.putLong(prefix + "set_pickup_time",
				order.getSet_pickup_time() == null ? 0 : order
						.getSet_pickup_time());
		editor.commit();
		
	}
	
	
	public static Order getCurrentOrder(Context activity){
		// The empty prefix means the current order's keys are the bare field names, which isCancel
		// also reads.
		return getOrder(activity,"");
	}
	
	public static Order getPreviousOrder(Context activity){
		return getOrder(activity,"previous_");
	}
	
	
	public static Order getIncomingOrder(Context activity){
		// An order saved with status "R" lands in this slot, but getOrder treats "R" as closed, so
		// this returns null for it.
		return getOrder(activity,"incoming_");
	}
	
	/**
	 * Returns null when the slot has no timestamp (0) or its status is "O", "R", "F" or "C".
	 * Otherwise it builds a new Order from the prefixed keys, using per-field defaults for
	 * anything missing.
	 */
	private synchronized static Order getOrder(Context activity,String prefix){
		SharedPreferences pref = getAppPrefs(activity);
		Order order = null;
		System.out.println("___" + pref.getLong(prefix + "timestamp", 0));
		// An unset status reads as "O", so a slot that was never saved returns null by either
		// test.
		String orderStatus = pref.getString(prefix + "orderStatus",
				"O");
		if (pref.getLong(prefix + "timestamp", 0) == 0
				|| orderStatus.equals("O")
				|| orderStatus.equals("R")|| orderStatus.equals("F")
				|| orderStatus.equals("C"))
			return order;
		order = new Order();
		order.setOrder_request_id(pref.getInt(prefix + "order_requestID", 0));
		order.setTaxi_responseID(pref.getInt(prefix + "taxi_responseID", 0));
		order.setId(pref.getString(prefix + "taxi_orderID", "0"));
		order.setCust(pref.getString(prefix + "cust", ""));
		order.setCustphone(pref.getString(prefix + "custphone", ""));
		order.setPickup(new Position(new Double(pref.getString(prefix
				+ "pickup_lat", "0")), new Double(pref.getString(prefix
				+ "pickup_long", "0")), pref.getString(prefix
				+ "pickup_address", "")));
		// The destination is set only when a non-empty dest_lat was stored, matching how saveOrder
		// writes a null destination.
		if (pref.getString(prefix + "dest_lat", "").length() > 0)
			order.setDestination(new Position(new Double(pref.getString(prefix
					+ "dest_lat", "0")), new Double(pref.getString(prefix
					+ "dest_long", "0")), pref.getString(prefix
					+ "destination_address", "")));
		order.setNearby(new Position(new Double(pref.getString(prefix
				+ "nearest_popaddr_lat", "0")), new Double(pref.getString(
				prefix + "nearest_popaddr_lon", "0")), pref.getString(prefix
				+ "nearest_popaddr", "")));
		order.setTimestamp(pref.getLong(prefix + "timestamp", 0));
		order.setFrom(pref.getString(prefix + "order_from", ""));
		order.setUid(pref.getString(prefix + "order_uid", ""));
		order.setUserJabberid(pref.getString(prefix + "userJabberid", ""));
		order.setOrderStatus(pref.getString(prefix + "orderStatus", ""));
		order.setFileurl(pref.getString(prefix + "fileurl", ""));
		order.setCust_desc(pref.getString(prefix + "cust_desc", ""));
		order.setCust_desc_len(pref.getString(prefix + "cust_desc_len", ""));
		order.setBooking_fee(pref.getString(prefix + "booking_fee", ""));
		order.setServicefee(pref.getString(prefix + "service_fee", ""));
		order.setCh_traditional_destination_address(pref.getString(prefix
				+ "ch_traditional_destination_address", ""));
		order.setDestination_fileurl(pref.getString(prefix
				+ "destination_fileurl", ""));
		order.setIsfromOP(pref.getString(prefix + "isfromOP", "0")); // Indicated whether this is OP Order
		// A missing pay type falls back to "company", and a missing area flag to "N".
		order.setPay_type(pref.getString(prefix + "pay_type", "company"));
		order.setTwo_area_flag(pref.getString(prefix + "two_area_flag", "N"));
		order.setSet_pickup_time(pref.getLong(prefix + "set_pickup_time", 0));
		return order;
	}
	
	public static boolean isCancel(Context activity,String orderID){
		SharedPreferences pref = getAppPrefs(activity);
		String pref_orderID = pref.getString("taxi_orderID", "");
		// This reads only the unprefixed keys, so it checks the current slot alone. It is true
		// only if that slot's order id equals orderID and its status is "C".
		return (pref_orderID.equals(orderID) && pref.getString("orderStatus","O").equals("C"));
	}
	
	/**
	 * Marks the stored previous and current orders as finished.
	 * */
	public static void clearOldOrders(Context activity){
		// Only orders that getOrder returns as non-null (that is, open ones) are rewritten. Once
		// status "F" is stored, both getters return null for those slots.
		Order order = getPreviousOrder(activity);
		if (order != null){
			order.setOrderStatus("F");
			savePreviousOrder(activity,order);
		}
		order = getCurrentOrder(activity);
		if (order != null){
			order.setOrderStatus("F");
			saveCurrentOrder(activity,order);
		}
	}
	
	/**
	 * This is a read-append-write, synchronized so that concurrent appends to one type do not lose
	 * entries. Example: stored "1,2,100" plus a point (3,4,200) becomes "1,2,100;3,4,200"; an
	 * empty key gets just "3,4,200".
	 */
	public synchronized static void saveSituation(Context activity,Situation situation){
		SharedPreferences pref = getAppPrefs(activity);
		String stype = situation.getType();
		String key = "situation"+stype;
		Editor editor = pref.edit();
		String appendStr = situation.getLat()+","+situation.getLng()+","+situation.getTimestamp();
		String oldContent = pref.getString("situation"+stype, "");
		if(oldContent.equals("")){
			editor.putString(key, appendStr);
		}else{
			editor.putString(key,oldContent+";"+appendStr );
		}
		editor.commit();
	}
	
	public synchronized static void clearAllSituation(Context activity){
		SharedPreferences pref = getAppPrefs(activity);
		Editor editor = pref.edit();
		// Only types "1" to "4" are cleared. Each is set to "", which the readers treat as having
		// no entries.
		for(int i =1;i<=4;i++){
			String key = "situation"+i;
			editor.putString(key, "");
		}
		editor.commit();
	}
	
	/**
	 * Appends a batch in the same format as saveSituation. Example: old "a,b,1" and two points
	 * give "a,b,1;c,d,2;e,f,3". An empty list leaves the stored string unchanged.
	 */
	public synchronized static void saveSituations(Context activity,List<Situation> situations,String stype){
		SharedPreferences pref = getAppPrefs(activity);
		String key = "situation"+stype;
		Editor editor = pref.edit();
		String oldContent = pref.getString("situation"+stype, "");
		StringBuffer buff = new StringBuffer();
		for(Situation situation : situations){
			buff.append(situation.getLat()).append(",").append(situation.getLng()).append(",").append(situation.getTimestamp()).append(";");
		}
		String appendStr = buff.toString();
		// Drops the trailing ';' that the loop adds after the last entry.
		if(appendStr.length()>0)
			appendStr = appendStr.substring(0, appendStr.length()-1);
		// A joining ';' is added only when both old and new content are non-empty, so no empty
		// entries are created.
		if(oldContent.length()>0 &&appendStr.length()>0){
			appendStr = ";" + appendStr;
		}
		Log.d(TAG,"oldContent+appendStr="+oldContent+appendStr);
		editor.putString(key, oldContent + appendStr);
		editor.commit();
	}
	
	/**
	 * Returns the stored points in insertion order as Positions with an empty address. The
	 * timestamp field is read past and dropped, and an empty or missing key gives an empty list.
	 */
	public static List<Position> getSituations(Context activity,String stype){
		List<Position> positions = new ArrayList<Position>();
		SharedPreferences pref = getAppPrefs(activity);
		String key = "situation"+stype;
		String infor_all = pref.getString(key, "");
		if(infor_all.length()==0)
			return positions;
		String[] infors = FunUtils.split(infor_all,";");
		for(String s : infors){
			String[] latlong = FunUtils.split(s,",");
			positions.add(new Position(new Double(latlong[0]),new Double(latlong[1]),""));
		}
		return positions;
	}
	
	/**
	 * Rewrites the type's string, keeping only entries that isOldMsg does not treat as old for
	 * that type. Type "4" keeps 15 minutes of entries and other types keep 30, and the order of
	 * what is kept is preserved.
	 */
	public synchronized static void resetSituation(Context activity,String stype){
		SharedPreferences pref = getAppPrefs(activity);
		String key = "situation" + stype;
		String infor_all = pref.getString(key, "");
		if(infor_all.length()==0)
		{
			return;
		}
		String[] infors = FunUtils.split(infor_all,";");
		StringBuffer buff = new StringBuffer();
		long now  = System.currentTimeMillis();
		for(String infor : infors){
			String[] latlongTime = FunUtils.split(infor,",");
			// The third field is the timestamp written by saveSituation(s). It is compared on the
			// server clock inside isOldMsg.
			long stime = new Long(latlongTime[2]);
			if(!isOldMsg(activity,stype,stime))
			{
				buff.append(latlongTime[0]).append(",").append(latlongTime[1]).append(",").append(latlongTime[2]).append(";");
			}
		}
		// Trims the final ';'. When every entry has expired, the key is stored as "".
		String s=buff.length()>0?buff.substring(0, buff.length()-1):"";
		Editor editor = pref.edit();
		editor.putString(key, s);
		editor.commit();
	}
	
	/**
	 * Always returns 0.
	 */
	public static int getActiveOrders(Context mainActivity){
		return 0;
	}
	
	public static void saveServerLocalTimeDiff(Context activity,Long timeDiff){
		SharedPreferences pref = getAppPrefs(activity);
		Editor editor = pref.edit();
		// timeDiff is subtracted from local time in isOldMsg, so store it as local minus server in
		// milliseconds.
		editor.putLong("ServerLocalTimeDiff", timeDiff);
		editor.commit();
	}
	
	public static Long getServerLocalTimeDiff(Context activity){
		SharedPreferences pref = getAppPrefs(activity);
		// Returns 0 when unset, which makes isOldMsg use the local clock unchanged.
		return pref.getLong("ServerLocalTimeDiff", 0);
		
	}
	
	public static boolean isOldMsg(Context activity,String type,long msgTime){
		// The window is 15 minutes (900000 ms) for type "4" and 30 minutes (1800000 ms) for any
		// other type, including "".
		return isOldMsg(activity, msgTime,("4".equals(type) ? 15:30)*60*1000);
	}
	
	/**
	 * Example: local 10000000 minus a diff of 200000 gives server time 9800000. A message at
	 * 8000000 is 1800000 ms old, which meets the 30-minute window, so it counts as old. The
	 * comparison is >=, so reaching the window exactly already counts.
	 */
	public static boolean isOldMsg(Context activity,long msgTime,long howlong){
		Long localTime = System.currentTimeMillis();
		Long timeDiff = getServerLocalTimeDiff(activity);
		Long serverTime = localTime - timeDiff;
		return serverTime -msgTime >= howlong;
	}
	
	public static boolean isOldMsg(Context activity,long msgTime){
		// The empty type selects the 30-minute window.
		return isOldMsg(activity,"",msgTime);
	}
	
	public static void saveLogoutInfo(Context activity,boolean isLogout){
		SharedPreferences pref = getAppPrefs(activity);
		Editor editor = pref.edit();
		editor.putBoolean("isLogout", isLogout);
		editor.commit();
	}
	
	public static boolean isLogout(Context activity){
		// Defaults to false, so an install that has never logged out reads as logged in.
		return getAppPrefs(activity).getBoolean("isLogout", false);
	}
	
	/**
	 * This always stores the same fixed serial device path and baud rate; no caller-supplied
	 * values are involved.
	 */
	public static void saveUSBSetting(Context activity){
		SharedPreferences pref = getAppPrefs(activity);
		Editor editor = pref.edit();
		editor.putString("DEVICE", "/dev/ttyUSB0");
		editor.putString("BAUDRATE", "9600");
		editor.commit();
	}
	
	public static String getBTAddress(Context activity){
		// Returns null until saveBTAddress stores an address.
		return getAppPrefs(activity).getString("BTAddress", null);
	}
	
	public static void saveBTAddress(Context activity,String address){
		SharedPreferences pref = getAppPrefs(activity);
		Editor editor = pref.edit();
		editor.putString("BTAddress", address);
		editor.commit();
	}
	
	public static int getBTSettingTimes(Context activity){
		return getAppPrefs(activity).getInt("BTSettingTimes", 0);
	}
	
	public static void saveBTSettingTimes(Context activity,int btSettingTimes){
		SharedPreferences pref = getAppPrefs(activity);
		Editor editor = pref.edit();
		// This stores one more than the value passed in, so callers pass the count read from
		// getBTSettingTimes to record another attempt.
		editor.putInt("BTSettingTimes", btSettingTimes+1);
		editor.commit();
	}
	
	public static void saveBlueToothMacAddress(Context context,String blueMac){
		SharedPreferences pref = getAppPrefs(context);
		Editor editor = pref.edit();
		editor.putString("BTMacAddress", blueMac);
		editor.commit();
	}
	
	public static String getBlueToothMacAddress(Context context){
		return getAppPrefs(context).getString("BTMacAddress", null);
	}
	
	/**
	 * True when a Bluetooth address is saved, or when fewer than 3 setting attempts are recorded.
	 * Example: no address and 2 attempts gives true; no address and 3 attempts gives false.
	 */
	public static boolean needStartBluetooth(Context context){
		return !TextUtils.isEmpty(Preferences.getBTAddress(context)) ||
				Preferences.getBTSettingTimes(context) < 3;
	}
	
	public static void saveRemoteIP(Context context,String value){
		SharedPreferences pref = getAppPrefs(context);
		Editor editor = pref.edit();
		editor.putString(PREFERENCE_REMOTE_IP, value);
		editor.commit();
	}
	
	public static String getRemoteIP(Context context){
		return getAppPrefs(context).getString(PREFERENCE_REMOTE_IP, "");
	}
	
	/**
	 * These setters take the application object and write through app.getmPrefs(), while the
	 * matching getters resolve the same store from any Context.
	 */
	public static void setAudio_File_Path(TaxiDriverApplication app, String audio_file_path)
	{
		SharedPreferences prefs = app.getmPrefs();
		Editor editor = prefs.edit();
		editor.putString(Audio_File_Path, audio_file_path);
		editor.commit();
	}
	
	public static String getAudio_File_Path(Context context)
	{
		SharedPreferences prefs = getAppPrefs(context);
		return prefs.getString(Audio_File_Path, "");
	}
	
	public static void setPA_Name_CHT(TaxiDriverApplication app, String pa_name_cht)
	{
		SharedPreferences prefs = app.getmPrefs();
		Editor editor = prefs.edit();
		editor.putString(PA_Name_CHT, pa_name_cht);
		editor.commit();
	}
	
	public static String getPA_Name_CHT(Context context)
	{
		SharedPreferences prefs = getAppPrefs(context);
		return prefs.getString(PA_Name_CHT, "");
	}
        
        /**
         * Appends every argument to its in-memory JSONArray, then writes each argument to myPrefs
         * as a string under its key_* name, replacing the previous call's values. String.valueOf
         * turns a null Double or driverid into the text "null".
         */
        public static void setupdatetaxiordelist( String taxinumber,
            String driverid, Double cur_lat,
            Double cur_long, String orderid,
            Double totalDistance,	int waitingtime,
            String rowid ){
        taxinumberarray.put(taxinumber);
        driveridarray.put(driverid);
        cur_latarray.put(cur_lat);
        cur_longarray.put(cur_long);
        orderidarray.put(orderid);
        totaldistancearray.put(totalDistance);
        waitingtimearray.put(waitingtime);
        rowidarray.put(rowid);
	
	// A new editor is created on each call and kept in the shared static field until the next call
	// replaces it.
	prefsEditor = myPrefs.edit();
        prefsEditor.putString(key_curlatarray, String.valueOf(cur_lat));
        prefsEditor.putString(key_curlongarray, String.valueOf(cur_long));
        prefsEditor.putString(key_driveridarray, String.valueOf(driverid));
        prefsEditor.putString(key_orderidarray, orderid);
        prefsEditor.putString(key_rowidarray, rowid);	
        prefsEditor.putString(key_taxinumberarray, taxinumber);
        prefsEditor.putString(key_totaldistancearray, String.valueOf(totalDistance));
        prefsEditor.putString(key_waitingtimearray, String.valueOf(waitingtime));
	
	prefsEditor.commit();
    }
        
    public static void setConfigBean(Context context,ConfigBean config){
		SharedPreferences pref = getAppPrefs(context);
		Editor editor = pref.edit();
		// Writing the host is what makes getConfigBean return a bean. A null host is stored as
		// null, so the config then reads as absent.
		editor.putString("xmpp_host",config.getHost());
		editor.putInt("xmpp_port",config.getPort());
		editor.putString("xmpp_service_provider", config.getService_provider());
		editor.commit();
    }
        
    /**
     * Returns null until setConfigBean has stored a host. After that, a missing port reads as 5222
     * and a missing provider as "".
     */
    public static ConfigBean getConfigBean(Context context){
		ConfigBean config = null;
		SharedPreferences pref = getAppPrefs(context);
		if(pref.getString("xmpp_host", null) != null){
			config = new ConfigBean(context);
			config.setHost(pref.getString("xmpp_host", ""));
			config.setPort(pref.getInt("xmpp_port", 5222));
			config.setService_provider(pref.getString("xmpp_service_provider", ""));
		}
		return config;
    }
}
