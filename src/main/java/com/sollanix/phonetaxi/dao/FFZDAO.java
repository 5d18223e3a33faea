/*
 * Keeps the company's fixed fares in two local tables and answers fare lookups from them.
 * updateFFZ asks the server for the company's last fixed fare update time and compares it with the
 * one saved in Preferences. When they differ it downloads the district prices and rewrites
 * fixed_fare_district_price, while a Preferences status string guards against overlapping runs;
 * updateFFZ_old does the same for the polygon zone table. The decision, the downloaded list and
 * the server time are cached in fields, so a failed step is retried by calling updateFFZ again
 * without repeating the steps that succeeded.
 */
package com.sollanix.phonetaxi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.sollanix.phonetaxi.TaxiDriverApplication;
import com.sollanix.phonetaxi.bean.CommomBean;
import com.sollanix.phonetaxi.bean.Fixed_Fare_Zone;
import com.sollanix.phonetaxi.communication.RequestResult;
import com.sollanix.phonetaxi.preferences.Preferences;
import com.sollanix.phonetaxi.util.HttpClientUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FFZDAO extends BaseDAO {
	private static final String TAG = "FFDDAO";
	public static final String TABLE_NAME = "fixed_fare_zone";
	public static final String start_polygongeo = "start_polygongeo";
	public static final String fare = "fare";
	public static final String end_polygongeo = "end_polygongeo";
	public static final String from_description = "from_description";
	public static final String to_description = "to_description";
	public static final String car_typeid = "car_typeid";

	public static final String TABLE_NAME_NEW = "fixed_fare_district_price";
	public static final String price = "price";
	public static final String return_price = "return_price";
	public static final String round_trip_price = "round_trip_price";
	public static final String start_locid = "start_locid";
	public static final String end_locid = "end_locid";

	/**
	 * Null until the server time has been compared; after that it is true to download or false to
	 * skip, and it keeps that value for the life of this instance.
	 */
	private Boolean needupdateffz = null;
	/**
	 * Counts calls that pass the UPDATING check and is never reset, so at most eleven calls per
	 * instance do any work: the call that sees 10 runs and raises it to 11, and every later call
	 * returns at once.
	 */
	private int updatetimes = 0;

	/**
	 * Downloaded district prices, kept so a retry after a database failure inserts them again
	 * without a new request.
	 */
	private List<Fixed_Fare_Zone> ffzlist = null;
	/**
	 * The server time fetched with needupdateffz, kept for the retries that skip that request.
	 */
	private long serverlastipdate = 0;

	public FFZDAO(Context ctx) {
		super(ctx);
	}

	/**
	 * Needs mDb already open; exceptions are caught per row, so one failing bean doesn't stop the
	 * loop in updateFFZ_old.
	 */
	private void addFFZ(Fixed_Fare_Zone bean) {
		System.out.println("Add FFZ");
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put(fare, bean.getFare());
			initialValues.put(start_polygongeo, bean.getStart_polygongeo());
			initialValues.put(end_polygongeo, bean.getEnd_polygongeo());
			initialValues.put(from_description, bean.getFrom_description());
			initialValues.put(to_description, bean.getTo_description());
			initialValues.put(car_typeid, bean.getCar_typeid());

			long id = mDb.insert(TABLE_NAME, null, initialValues);
			System.out.println("long id=" + id);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Unlike addFFZ it doesn't catch, so an exception reaches updateFFZ's catch, which marks the
	 * update failed and retries.
	 */
	private void addFFZ_new(Fixed_Fare_Zone bean) {
		System.out.println("Add FFZ NEW");
		ContentValues initialValues = new ContentValues();
		initialValues.put(price, bean.getPrice());
		initialValues.put(return_price, bean.getReturn_price());
		initialValues.put(round_trip_price, bean.getRound_trip_price());
		initialValues.put(start_locid, bean.getStart_locid());
		initialValues.put(end_locid, bean.getEnd_locid());
		initialValues.put(car_typeid, bean.getCar_typeid());
		long id = mDb.insert(TABLE_NAME_NEW, null, initialValues);
		System.out.println("long id=" + id);
	}

	public void updateFFZ_old(Context context, TaxiDriverApplication app) {
		long locallastipdate = Preferences.getLastFFZUpdateTime(app);
		Map<String, String> map = new HashMap<String, String>();
		map.put("compid", Preferences.getRegistCompid(context) + "");
		RequestResult<CommomBean> response = HttpClientUtil
				.performWEBSERVICEOneRow("get_company_info", map,
						CommomBean.class, context);
		if (response.isSuccess()) {
			long serverlastipdate = response.getResult()
					.getLast_fixed_fare_update_time();
			// Skips only when a local time exists and equals the server's.
			if (locallastipdate != 0 && serverlastipdate == locallastipdate) {
				Log.e(TAG, "don't need download ffz");
			} else {
				Log.e(TAG, "need download ffz");
				// Saved before the download and put back if it fails; a successful but empty
				// download keeps the new time with the old rows.
				Preferences.setLastFFZUpdateTime(app, serverlastipdate);
				RequestResult<List<Fixed_Fare_Zone>> response_ffz = HttpClientUtil
						.performWEBSERVICEMulti(
								"get_fixed_fare_zone_by_compid", map,
								Fixed_Fare_Zone.class, context);
				if (response_ffz.isSuccess()) {
					if (response_ffz.getResult().size() > 0) {
						try {
							openReadableDb();
							delFFZ();
							for (Fixed_Fare_Zone bean : response_ffz.getResult()) {
								addFFZ(bean);
							}
						} finally {
							closeDb();
						}
					}
				} else {
					Preferences.setLastFFZUpdateTime(app, locallastipdate);
				}

			}

		}

	}

	private void insertffztolocal() {
		// Deletes every row before inserting, so the table holds only the latest download; needs
		// mDb open.
		delFFZ_new();
		for (Fixed_Fare_Zone bean : ffzlist) {
			addFFZ_new(bean);
		}
	}

	public void updateFFZ(Context context, TaxiDriverApplication app) {
		// Compares the server's fixed fare update time with the local one and,
		// when they differ, replaces the local table. Failures retry by
		// calling this method again, limited by updatetimes.
		if (Preferences.getFFZStatus(app).equals("UPDATING")) {
			Log.e(TAG, "already updating ffz");
			return;
		}
		if(updatetimes>10){
			return;
		}
		updatetimes++;
		long locallastipdate = Preferences.getLastFFZUpdateTime(app);
		Map<String, String> map = new HashMap<String, String>();
		map.put("compid", Preferences.getRegistCompid(context) + "");
		if (needupdateffz == null) {
			RequestResult<CommomBean> response = HttpClientUtil
					.performWEBSERVICEOneRow("get_company_info", map,
							CommomBean.class, context);
			if (!response.isSuccess()) {
				// Retries by recursion; each attempt counts toward updatetimes, which ends the
				// chain.
				updateFFZ(context, app);
				return;
			}
			serverlastipdate = response.getResult().getLast_fixed_fare_update_time();

			// Downloading is skipped only when a local time exists, matches the server's and the
			// stored status isn't NOT_UPDATE; for example, a local 0 after a schema upgrade forces
			// a download.
			if (locallastipdate != 0 && serverlastipdate == locallastipdate && !Preferences.getFFZStatus(app).equals("NOT_UPDATE")) {
				needupdateffz = false;
			} else {
				needupdateffz = true;
			}
		}
		if (needupdateffz == null) {

		} else if (!needupdateffz) {
			Log.e(TAG, "don't need download ffz");
		} else {
			Log.e(TAG, "need download ffz");
			if (ffzlist == null) {
				RequestResult<List<Fixed_Fare_Zone>> response_ffz = HttpClientUtil
						.performWEBSERVICEMulti(
								"get_fixed_district_price_by_compid", map,
								Fixed_Fare_Zone.class, context);
				if (!response_ffz.isSuccess()) {
					updateFFZ(context, app);
					return;
				}
				ffzlist = response_ffz.getResult();
			}

			if (ffzlist == null) {

			} else {
				// Set before the database is opened, so a concurrent call stops at the guard
				// above.
				Preferences.setFFZStatus(app, "UPDATING");
				Log.e(TAG, Preferences.getLastFFZUpdateTime(app) + "");
				Log.e(TAG, "change FFZStatus to UPDATING");
				try {
					openWritableDb();
					insertffztolocal();
					// The server time is stored only after every insert has returned.
					Preferences.setLastFFZUpdateTime(app, serverlastipdate);
					Preferences.setFFZStatus(app, "UPDATED");
					needupdateffz = false;
					Log.e(TAG, "change FFZStatus to UPDATED");
				} catch (Exception e) {
					e.printStackTrace();
					// Closes now and sets NOT_UPDATE so the recursive call can open its own
					// connection and pass the UPDATING guard; needupdateffz and ffzlist stay set,
					// so the retry repeats only the insert.
					closeDb();
					Preferences.setLastFFZUpdateTime(app, locallastipdate);
					Preferences.setFFZStatus(app, "NOT_UPDATE");
					updateFFZ(context, app);
					return;

				} finally {
					closeDb();
				}
			}
		}
	}

	public void delFFZ() {
		System.out.println("Delete FFZ");
		// A null where clause removes every row; mDb must already be open.
		mDb.delete(TABLE_NAME, null, null);
	}

	public void delFFZ_new() {
		mDb.delete(TABLE_NAME_NEW, null, null);
	}

	public List<Fixed_Fare_Zone> getFFZs(String s_car_typeid) {
		Log.e(TAG, "car_typeid=" + s_car_typeid);
		Cursor cursor = null;
		List<Fixed_Fare_Zone> list = new ArrayList<Fixed_Fare_Zone>();
		try {
			openReadableDb();
			String[] from = new String[] { fare, start_polygongeo,
					end_polygongeo, from_description, to_description,
					car_typeid };
			String selection = car_typeid + " = ? ";
			String[] selectionArgs = { s_car_typeid };

			cursor = mDb.query(TABLE_NAME, from, selection, selectionArgs,
					null, null, null);
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					Fixed_Fare_Zone bean = new Fixed_Fare_Zone();
					bean.setFare(cursor.getString(cursor
							.getColumnIndex(fare)));
					bean.setFrom_description(cursor.getString(cursor
							.getColumnIndex(from_description)));
					bean.setTo_description(cursor.getString(cursor
							.getColumnIndex(to_description)));
					bean.setStart_polygongeo(cursor.getString(cursor
							.getColumnIndex(start_polygongeo)));
					bean.setEnd_polygongeo(cursor.getString(cursor
							.getColumnIndex(end_polygongeo)));
					bean.setCar_typeid(cursor.getString(cursor
							.getColumnIndex(car_typeid)));
					list.add(bean);
				}
				return list;
			}
		} finally {
			close(cursor);
			closeDb();
		}
		return list;
	}

	/**
	 * Location ids are bound as strings; when several rows match, the loop keeps the last one, and
	 * no match returns null.
	 */
	public Fixed_Fare_Zone getFFZ(String s_car_typeid, int slocid, int elocid) {
		Log.e(TAG, "car_typeid=" + s_car_typeid);
		Log.e(TAG, "slocid=" + slocid);
		Log.e(TAG, "elocid=" + elocid);
		Cursor cursor = null;
		Fixed_Fare_Zone bean = null;
		try {
			openReadableDb();
			String[] from = new String[] { price, return_price,
					round_trip_price };
			String selection = car_typeid + " = ? and " + start_locid
					+ " = ? and " + end_locid + " = ? ";
			String[] selectionArgs = { s_car_typeid, slocid + "", elocid + "" };

			cursor = mDb.query(TABLE_NAME_NEW, from, selection, selectionArgs,
					null, null, null);
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					bean = new Fixed_Fare_Zone();
					bean.setPrice(cursor.getString(cursor
							.getColumnIndex(price)));
					bean.setReturn_price(cursor.getString(cursor
							.getColumnIndex(return_price)));
					bean.setRound_trip_price(cursor.getString(cursor
							.getColumnIndex(round_trip_price)));
				}
				return bean;
			}
		} finally {
			close(cursor);
			closeDb();
		}
		return bean;

	}

	public void testdb() {

		try {
			// Opening and closing once runs the helper's onCreate or onUpgrade when needed,
			// without reading any data.
			openReadableDb();
		} finally {
			closeDb();
		}
	}
}
