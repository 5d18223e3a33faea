/*
 * Defines the taxi.db SQLite schema. The helper creates seven tables on first open and, when the
 * stored version is older than DATABASE_VERSION, rebuilds the trip, fare and fixed fare tables.
 * DAOs reach it by extending this class and building the inner helper, whose constructor records
 * the context that onUpgrade later passes to Preferences.
 */
package com.sollanix.phonetaxi.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sollanix.phonetaxi.preferences.Preferences;

public class DbAdapter {

	private static final String DATABASE_NAME = "taxi.db";
	/**
	 * Raising this number makes the next open of an existing database run onUpgrade; a fresh
	 * install runs only onCreate.
	 */
	private static final int DATABASE_VERSION = 35;
	private static final String TAG = "DbAdapter";

	/**
	 * Set by the inner helper's constructor; onUpgrade needs it because SQLiteOpenHelper's
	 * callbacks receive no context.
	 */
	private Context mContext;

	public class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createChat(db);
			createOrder(db);
			createTrip(db);
			createFare(db);
			createTrip_trace(db);
			createFFZ(db);
			createFFZ_new(db);
		}

		private void createOrder(SQLiteDatabase db) {
			String CREATE_ORDER_TABLE = "CREATE TABLE orders ("
					+ "_id INTEGER primary key autoincrement, "
					+ "orderid INTEGER, " + "userid text not null, "
					+ "taxilicenceplate text " + ");";
			Log.i(TAG, CREATE_ORDER_TABLE);
			db.execSQL(CREATE_ORDER_TABLE);
		}

		private void createChat(SQLiteDatabase db) {
			// Its key is id rather than _id, which ChatDAO reflects; hasread and status are text,
			// so callers store Y/N and numbers as strings.
			String CREATE_CHAT_TABLE = "CREATE TABLE chats ("
					+ "id INTEGER primary key autoincrement, "
					+ "msgflag text, " + "userid text not null, "
					+ "msgtype text, " + "duration text, " + "ctime text, "
					+ "cdate text, " + "hasread text, " + "status text, "
					+ "filePath text " + ");";
			Log.i(TAG, CREATE_CHAT_TABLE);
			db.execSQL(CREATE_CHAT_TABLE);
		}

		private void createTrip(SQLiteDatabase db) {
			String CREATE_TRIP_TABLE = "CREATE TABLE trip ("
					+ "id INTEGER primary key autoincrement, "
					+ "taxinumber text, " + "driveruid text, "
					+ "pickup_lat text, " + "pickup_lng text, "
					+ "pickup_time text, " + "dropoff_lat text, "
					+ "dropoff_lng text, " + "dropoff_time text, "
					+ "return_lat text, " + "return_lng text, "
					+ "return_time text, " + "order_id text, "
					+ "trip_distance text, " + "waiting_time text, "
					+ "rating_for_cust text, " + "comment_for_cust text, "
					+ "isok text " + ");";
			Log.i(TAG, CREATE_TRIP_TABLE);
			db.execSQL(CREATE_TRIP_TABLE);
		}

		private void createTrip_trace(SQLiteDatabase db) {
			String CREATE_TRIP_TRACE_TABLE = "CREATE TABLE trip_trace ("
					+ "id INTEGER primary key autoincrement, "
					+ "localtripid text, " + "lat text, " + "lng text, "
					+ "trace_time text " + ");";
			Log.i(TAG, CREATE_TRIP_TRACE_TABLE);
			db.execSQL(CREATE_TRIP_TRACE_TABLE);
		}

		private void createFare(SQLiteDatabase db) {
			String CREATE_FARE_TABLE = "CREATE TABLE fare ("
					+ "id INTEGER primary key autoincrement, "
					+ "localtripid text, " + "fare text, "
					+ "additionalfee text, " + "bookingfee text, "
					+ "tippercentage text, " + "totalfee text, "
					+ "additional_fee_rid text, " + "isok text " + ");";
			Log.i(TAG, CREATE_FARE_TABLE);
			db.execSQL(CREATE_FARE_TABLE);
		}

		private void createFFZ(SQLiteDatabase db) {
			// Polygon-based zones, read by FFZDAO.getFFZs and filled by updateFFZ_old.
			String CREATE_FFZ_TABLE = "CREATE TABLE fixed_fare_zone ("
					+ "_id INTEGER primary key autoincrement, "
					+ "start_polygongeo text, " + "fare text, "
					+ "end_polygongeo text, " + "from_description text, "
					+ "to_description text, " + "car_typeid text " + ");";
			Log.i(TAG, CREATE_FFZ_TABLE);
			db.execSQL(CREATE_FFZ_TABLE);
		}
		
		private void createFFZ_new(SQLiteDatabase db) {
			// District price table keyed by car type and start and end location ids;
			// FFZDAO.updateFFZ replaces all its rows and getFFZ looks up one route.
			String CREATE_FFZ_TABLE = "CREATE TABLE fixed_fare_district_price ("
					+ "_id INTEGER primary key autoincrement, "
					+ "start_locid text, " 
					+ "price text, "
					+ "end_locid text, " 
					+ "return_price text, "
					+ "round_trip_price text, " 
					+ "car_typeid text " 
					+ ");";
			Log.i(TAG, CREATE_FFZ_TABLE);
			db.execSQL(CREATE_FFZ_TABLE);
		}

		/**
		 * Upgrades drop and rebuild trip_trace, trip, fare and both fixed fare tables, so their
		 * rows are lost, while chats and orders keep their data. Each drop must come before its
		 * create because the create statements have no IF NOT EXISTS.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.e("DbAdapter", "Change DB");
			dropTrip_trace(db);
			createTrip_trace(db);
			dropTrip(db);
			createTrip(db);
			dropFare(db);
			createFare(db);
			dropFFZ(db);
			createFFZ(db);
			dropFFZ_new(db);
			createFFZ_new(db);
			
			// Zeroing the stored fixed fare time makes FFZDAO.updateFFZ see a local time of 0 and
			// download again, refilling the tables just emptied.
			Preferences.setLastFFZUpdateTime(mContext, 0);
		}

		private void dropChat(SQLiteDatabase db) {
			// IF EXISTS lets the drop run on a database where the table was never created.
			db.execSQL("DROP TABLE IF EXISTS chats;");
		}

		private void dropOrder(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS orders;");
		}

		private void dropTrip(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS trip;");
		}

		private void dropFare(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS fare;");
		}

		private void dropTrip_trace(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS trip_trace;");
		}

		private void dropFFZ(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS fixed_fare_zone;");
		}
		
		private void dropFFZ_new(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS fixed_fare_district_price;");
		}
	}
}
