/*
 * Keeps a taxi trip's local record in three tables: trip rows, fare rows and trace points, with
 * fares and traces tied to a trip through a localtripid column holding the trip's row id. addTrip
 * inserts a trip marked N. The update methods then fill in drop-off, return, rating and fare
 * details, and updateTrip alone marks the trip Y, which is what getOKTrips selects on, attaching
 * each trip's fare. addFare deletes any earlier fare of the same trip before inserting, so a trip
 * keeps one fare row. Each method opens the database itself and closes it in a finally block, and
 * delTrip removes a trip together with its fare and trace points.
 */
package com.sollanix.phonetaxi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.sollanix.phonetaxi.bean.FareEntity;
import com.sollanix.phonetaxi.bean.TripEntity;
import com.sollanix.phonetaxi.bean.Trip_Trace;

import java.util.ArrayList;
import java.util.List;

public class Trip_FareDAO extends BaseDAO {
	static final String TAG = "Trip_Fare";
	// column names
	public static final String TABLE_NAME_trip = "trip";
	public static final String TABLE_NAME_trip_trace = "trip_trace";
	public static final String TABLE_NAME_fare = "fare";
	public static final String id = "id";
	public static final String taxinumber = "taxinumber";
	public static final String driveruid = "driveruid";
	public static final String pickup_lat = "pickup_lat";
	public static final String pickup_lng = "pickup_lng";
	public static final String pickup_time = "pickup_time";
	public static final String dropoff_lat = "dropoff_lat";
	public static final String dropoff_lng = "dropoff_lng";
	public static final String dropoff_time = "dropoff_time";
	public static final String return_lat = "return_lat";
	public static final String return_lng = "return_lng";
	public static final String return_time = "return_time";
	public static final String order_id = "order_id";
	public static final String trip_distance = "trip_distance";
	public static final String waiting_time = "waiting_time";
	public static final String rating_for_cust = "rating_for_cust";
	public static final String comment_for_cust = "comment_for_cust";
	/**
	 * On trips, isok is N from addTrip until updateTrip writes Y. On fares, it is always written
	 * as N.
	 */
	public static final String isok = "isok";
	/**
	 * Links fare and trip_trace rows to the id of a trip row.
	 */
	public static final String localtripid="localtripid";
	
	/**
	 * Trace point columns. Coordinates are stored as text and the time in milliseconds;
	 * getTripTraces parses both back to numbers.
	 */
	public static final String lat="lat";
	public static final String lng="lng";
	public static final String trace_time="trace_time";
	
	/**
	 * Fare columns, all read and written as strings.
	 */
	public static final String fare="fare";
	public static final String additionalfee="additionalfee";
	public static final String bookingfee="bookingfee";
	public static final String tippercentage="tippercentage";
	public static final String totalfee="totalfee";
	
	public static final String additional_fee_rid="additional_fee_rid";
	
	

	public Trip_FareDAO(Context ctx) {
		super(ctx);
	}

	/*
	 * query the trip info by trip id.
	 */
	public TripEntity getTripByID(String id) {
		Cursor query_cursor = null;
		// The bean exists before the query, so an id with no matching row yields a TripEntity with
		// unset fields, not null. getFareByLocaltripid returns null in that case instead.
		TripEntity bean = new TripEntity();
		try {
			openReadableDb();

			String[] from = { Trip_FareDAO.id, taxinumber, driveruid,
					pickup_lat, pickup_lng, pickup_time, dropoff_lat,
					dropoff_lng, dropoff_time, order_id, trip_distance,
					waiting_time,isok,return_lat,return_lng,return_time };
			String selection = Trip_FareDAO.id + " = ? ";
			String[] selectionArgs = { id };

			String order_by = Trip_FareDAO.id;
			query_cursor = mDb.query(TABLE_NAME_trip, from, selection,
					selectionArgs, null, null, order_by);
			if (query_cursor.getCount() > 0) {
				
				// Only the first row is read. The rating and comment columns are not selected and
				// no fare is attached, unlike getOKTrips.
				query_cursor.moveToNext();

				// The numeric key is turned into text, so 12 becomes "12", the same form addTrip
				// puts on the bean.
				bean.setId(query_cursor.getLong(query_cursor
						.getColumnIndex(Trip_FareDAO.id))
						+ "");
				bean.setTaxinumber(query_cursor.getString(query_cursor
						.getColumnIndex(taxinumber)));
				bean.setDriveruid(query_cursor.getString(query_cursor
						.getColumnIndex(driveruid)));
				bean.setPickup_lat(query_cursor.getString(query_cursor
						.getColumnIndex(pickup_lat)));
				bean.setPickup_lng(query_cursor.getString(query_cursor
						.getColumnIndex(pickup_lng)));
				bean.setPickup_time(query_cursor.getString(query_cursor
						.getColumnIndex(pickup_time)));
				bean.setDropoff_lat(query_cursor.getString(query_cursor
						.getColumnIndex(dropoff_lat)));
				bean.setDropoff_lng(query_cursor.getString(query_cursor
						.getColumnIndex(dropoff_lng)));
				bean.setDropoff_time(query_cursor.getString(query_cursor
						.getColumnIndex(dropoff_time)));
				bean.setReturn_lat(query_cursor.getString(query_cursor
						.getColumnIndex(return_lat)));
				bean.setReturn_lng(query_cursor.getString(query_cursor
						.getColumnIndex(return_lng)));
				bean.setReturn_time(query_cursor.getString(query_cursor
						.getColumnIndex(return_time)));
				bean.setOrder_id(query_cursor.getString(query_cursor
						.getColumnIndex(order_id)));
				bean.setTrip_distance(query_cursor.getString(query_cursor
						.getColumnIndex(trip_distance)));
				bean.setWaiting_time(query_cursor.getString(query_cursor
						.getColumnIndex(waiting_time)));
				bean.setIsok(query_cursor.getString(query_cursor
						.getColumnIndex(isok)));

			}

		} finally {

			close(query_cursor);
			closeDb();
		}
		System.out.println("orderid = "+bean.getOrder_id());
		return bean;
	}
	
	/*
	 * query the fare information by local trip id.
	 */
	public FareEntity getFareByLocaltripid(String tripid) {
		Cursor query_cursor = null;
		// Stays null unless a fare row exists, so getOKTrips can hand out trips whose fare is
		// null.
		FareEntity bean = null;
		try {
			openReadableDb();

			String[] from = { Trip_FareDAO.id, localtripid,fare,additionalfee,bookingfee,tippercentage,totalfee,isok,additional_fee_rid };
			String selection =localtripid + " = ? ";
			String[] selectionArgs = { tripid };

			String order_by = Trip_FareDAO.id;
			query_cursor = mDb.query(TABLE_NAME_fare, from, selection,
					selectionArgs, null, null, order_by);
			if (query_cursor.getCount() > 0) {
				// Only the first row in id order is read. addFare deletes earlier rows of the same
				// trip before inserting, so that row is the one it wrote last.
				query_cursor.moveToNext();
				bean = new FareEntity();
				bean.setId(query_cursor.getLong(query_cursor
						.getColumnIndex(Trip_FareDAO.id))
						+ "");
				bean.setLocaltripid(query_cursor.getString(query_cursor
						.getColumnIndex(localtripid)));
				bean.setBookingfee(query_cursor.getString(query_cursor
						.getColumnIndex(bookingfee)));
				bean.setAdditionalfee(query_cursor.getString(query_cursor
						.getColumnIndex(additionalfee)));
				bean.setFare(query_cursor.getString(query_cursor
						.getColumnIndex(fare)));
				bean.setTippercentage(query_cursor.getString(query_cursor
						.getColumnIndex(tippercentage)));
				bean.setTotalfee(query_cursor.getString(query_cursor
						.getColumnIndex(totalfee)));
				bean.setIsok(query_cursor.getString(query_cursor
						.getColumnIndex(isok)));
				bean.setAdditional_fee_rid(query_cursor.getString(query_cursor
						.getColumnIndex(additional_fee_rid)));

			} 
		} finally {

			close(query_cursor);
			closeDb();
		}
		System.out.println("fare id = " + (bean != null ? bean.getId() : null));
		return bean;
	}
	/*
	 * query trip information including fare information by driver uid.
	 */
	public List<TripEntity> getOKTrips(String uid) {
		Cursor query_cursor = null;
		List<TripEntity> list = new ArrayList<TripEntity>();
		try {
			openReadableDb();
			String[] from = { id, taxinumber, driveruid,
					pickup_lat, pickup_lng, pickup_time, dropoff_lat,
					dropoff_lng, dropoff_time, order_id, trip_distance,
					waiting_time, rating_for_cust,comment_for_cust,isok,return_lat,return_lng,return_time };
			// The Y literal limits the list to trips completed through updateTrip, and the driver
			// id is bound as an argument.
			String selection = Trip_FareDAO.isok + " = 'Y' and  driveruid = ?";
			String[] selectionArgs = { uid };

			String order_by = Trip_FareDAO.id;
			query_cursor = mDb.query(TABLE_NAME_trip, from, selection, selectionArgs,
					null, null, order_by);
			if (query_cursor.getCount() > 0) {
				while(query_cursor.moveToNext()){

				TripEntity bean = new TripEntity();
				
				bean.setId(query_cursor.getLong(query_cursor
						.getColumnIndex(Trip_FareDAO.id))
						+ "");
				bean.setTaxinumber(query_cursor.getString(query_cursor
						.getColumnIndex(taxinumber)));
				bean.setDriveruid(query_cursor.getString(query_cursor
						.getColumnIndex(driveruid)));
				bean.setPickup_lat(query_cursor.getString(query_cursor
						.getColumnIndex(pickup_lat)));
				bean.setPickup_lng(query_cursor.getString(query_cursor
						.getColumnIndex(pickup_lng)));
				bean.setPickup_time(query_cursor.getString(query_cursor
						.getColumnIndex(pickup_time)));
				bean.setDropoff_lat(query_cursor.getString(query_cursor
						.getColumnIndex(dropoff_lat)));
				bean.setDropoff_lng(query_cursor.getString(query_cursor
						.getColumnIndex(dropoff_lng)));
				bean.setDropoff_time(query_cursor.getString(query_cursor
						.getColumnIndex(dropoff_time)));
				bean.setReturn_lat(query_cursor.getString(query_cursor
						.getColumnIndex(return_lat)));
				bean.setReturn_lng(query_cursor.getString(query_cursor
						.getColumnIndex(return_lng)));
				bean.setReturn_time(query_cursor.getString(query_cursor
						.getColumnIndex(return_time)));
				bean.setOrder_id(query_cursor.getString(query_cursor
						.getColumnIndex(order_id)));
				bean.setTrip_distance(query_cursor.getString(query_cursor
						.getColumnIndex(trip_distance)));
				bean.setWaiting_time(query_cursor.getString(query_cursor
						.getColumnIndex(waiting_time)));
				bean.setRating_for_cust(query_cursor.getString(query_cursor
						.getColumnIndex(rating_for_cust)));
				bean.setComment_for_cust(query_cursor.getString(query_cursor
						.getColumnIndex(comment_for_cust)));
				bean.setIsok(query_cursor.getString(query_cursor
						.getColumnIndex(isok)));
				// The fare is looked up with this trip's row id as localtripid. The nested call
				// opens and closes the database on its own while this cursor is still being read.
				bean.setFare(getFareByLocaltripid(query_cursor.getLong(query_cursor
						.getColumnIndex(Trip_FareDAO.id))+""));
				
				list.add(bean);
				
				}

			}
		} catch (Exception e) {
			// Any exception in the loop is printed and swallowed, so the caller gets the trips
			// read so far, possibly none, instead of an error.
			e.printStackTrace();
		} finally {

			close(query_cursor);
			closeDb();
		}
		System.out.println("trip list size="+list.size());
		return list;
	}
	/*
	 * get trip trace list by trip id
	 */
	public List<Trip_Trace> getTripTraces(String tripid) {
		Cursor query_cursor = null;
		List<Trip_Trace> list = new ArrayList<Trip_Trace>();
		try {
			openReadableDb();
			// Only the point columns are selected, so the returned beans carry no row id or trip
			// id.
			String[] from = { lat, lng,
					trace_time};
			String selection = Trip_FareDAO.localtripid + " = ?";
			String[] selectionArgs = { tripid };

			// Points come back ordered by their row id.
			String order_by = Trip_FareDAO.id;
			query_cursor = mDb.query(TABLE_NAME_trip_trace, from, selection, selectionArgs,
					null, null, order_by);
			if (query_cursor.getCount() > 0) {
				while(query_cursor.moveToNext()){

				String strlat = query_cursor.getString(query_cursor.getColumnIndex(lat));
				String strlng = query_cursor.getString(query_cursor.getColumnIndex(lng));
				String strtrace_time = query_cursor.getString(query_cursor.getColumnIndex(trace_time));
				
				Trip_Trace bean = new Trip_Trace();
				// A null or malformed stored value throws here. The catch below then ends the
				// loop, so the list holds only the points before it.
				bean.setLat(Double.parseDouble(strlat));
				bean.setLng(Double.parseDouble(strlng));
				bean.setTrace_time(Long.parseLong(strtrace_time));
				list.add(bean);
			}}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			close(query_cursor);
			closeDb();
		}
		System.out.println("trip_trace list size="+list.size());
		return list;
	}
	/*
	 * add trip information to database
	 */
	public TripEntity addTrip(TripEntity trip) {
		Log.d(TAG, "create Trip.");
		try {
			openWritableDb();
			ContentValues initialValues = new ContentValues();
			initialValues.put(driveruid, trip.getDriveruid());
			initialValues.put(taxinumber, trip.getTaxinumber());
			initialValues.put(pickup_lat, trip.getPickup_lat());
			initialValues.put(pickup_lng, trip.getPickup_lng());
			initialValues.put(pickup_time, trip.getPickup_time());
			initialValues.put(order_id, trip.getOrder_id());
			// Every new trip starts as N. It is listed by getOKTrips only after updateTrip sets Y.
			initialValues.put(isok, "N");
			long id = mDb.insert(TABLE_NAME_trip, null, initialValues);
		
			// The new row id becomes the trip's id, which is the value delTrip and getOKTrips use
			// as localtripid for its traces and fare.
			trip.setId(id+"");
			System.out.println("Add trip id="+id+" and orderid="+trip.getId()+" OK!");
		} finally {
			closeDb();
		}
		return trip;
	}
	/*
	 * add trip trace information to database
	 */
	public void addTrip_trace(String strlat,String strlng,String tripid){
		Log.d(TAG, "create Trip_trace.");
		try {
			openWritableDb();
			ContentValues initialValues = new ContentValues();
			initialValues.put(Trip_FareDAO.lat, strlat);
			initialValues.put(Trip_FareDAO.lng, strlng);
			// The time is taken here in epoch milliseconds rather than passed in, and
			// getTripTraces parses it back with Long.parseLong.
			initialValues.put(Trip_FareDAO.trace_time, System.currentTimeMillis());
			initialValues.put(Trip_FareDAO.localtripid, tripid);
			
			long id = mDb.insert(TABLE_NAME_trip_trace, null, initialValues);
			System.out.println("Add trip_trace id="+id+" and tripid="+tripid+" OK!");
		} catch (Exception e) {
			// Failures are printed and swallowed, so the caller is not told when a trace point was
			// not stored.
			e.printStackTrace();
		} finally {
			closeDb();
		}
	}
	/*
	 * add the fare information to database, in place of any fare stored for its trip before
	 */
	public FareEntity addFare(FareEntity bean) {
		Log.d(TAG, "create Fare.");
		try {
			openWritableDb();
			ContentValues initialValues = new ContentValues();
			initialValues.put(Trip_FareDAO.localtripid, bean.getLocaltripid());
			initialValues.put(Trip_FareDAO.fare, bean.getFare());
			initialValues.put(Trip_FareDAO.additionalfee, bean.getAdditionalfee());
			initialValues.put(Trip_FareDAO.bookingfee, bean.getBookingfee());
			initialValues.put(Trip_FareDAO.tippercentage, bean.getTippercentage());
			initialValues.put(Trip_FareDAO.totalfee, bean.getTotalfee());
			// Fares are always stored as N, and no method here changes that.
			initialValues.put(isok, "N");
			initialValues.put(Trip_FareDAO.additional_fee_rid, bean.getAdditional_fee_rid());
			// Deleting before inserting keeps one fare per trip. Saving a fare for trip 7 whose
			// old fare row is 3 removes row 3 and inserts a new row, whose id then replaces the
			// bean's id.
			mDb.delete(TABLE_NAME_fare, localtripid + " = ?", new String[] { bean.getLocaltripid() });
			long id = mDb.insert(TABLE_NAME_fare, null, initialValues);
		
			bean.setId(id+"");
			System.out.println("Add Fare id="+id+" OK!");
		} finally {
			closeDb();
		}
		return bean;
	}
	/*
	 * update trip information to database
	 */
	public TripEntity updateTrip(TripEntity trip) {
		Log.d(TAG, "update Trip");
		try {
			openWritableDb();
			
			ContentValues initialValues = new ContentValues();
			// All completion columns are written from the bean, so any value left null on it is
			// stored as null, overwriting whatever the earlier partial updates saved.
			initialValues.put(dropoff_lat, trip.getDropoff_lat());
			initialValues.put(dropoff_lng, trip.getDropoff_lng());
			initialValues.put(dropoff_time, trip.getDropoff_time());
			initialValues.put(return_lat, trip.getReturn_lat());
			initialValues.put(return_lng, trip.getReturn_lng());
			initialValues.put(return_time, trip.getReturn_time());
			initialValues.put(trip_distance, trip.getTrip_distance());
			initialValues.put(waiting_time, trip.getWaiting_time());
			initialValues.put(rating_for_cust, trip.getRating_for_cust());
			initialValues.put(comment_for_cust, trip.getComment_for_cust());
			// Writing Y here is what makes the trip appear in getOKTrips.
			initialValues.put(isok, "Y");
			String whereClause = id + " = ?";
			// The trip is matched by its row id as text. An id matching no row updates nothing and
			// raises no error.
			String[] whereArgs = { trip.getId() };
			mDb.update(TABLE_NAME_trip, initialValues, whereClause, whereArgs);
			// The fare replaces the trip's fare row and its new id is set on the trip's fare, so
			// each trip keeps one fare row.
			FareEntity farebean=trip.getFare();
			if(farebean!=null){
				farebean=addFare(farebean);
				trip.setFare(farebean);
			}
			System.out.println("update trip , trip id="+trip.getId()+" OK!");
		} finally {
			closeDb();
		}
		return trip;
		
	}
	/*
	 * update trip destination information to database
	 */
	public TripEntity updateTrip_destination(TripEntity trip) {
		Log.d(TAG, "update Trip destination");
		try {
			openWritableDb();
			
			// Only the drop-off columns change and isok is left as it was, so the trip stays out
			// of getOKTrips until updateTrip runs.
			ContentValues initialValues = new ContentValues();
			initialValues.put(dropoff_lat, trip.getDropoff_lat());
			initialValues.put(dropoff_lng, trip.getDropoff_lng());
			initialValues.put(dropoff_time, trip.getDropoff_time());
			String whereClause = id + " = ?";
			String[] whereArgs = { trip.getId() };
			mDb.update(TABLE_NAME_trip, initialValues, whereClause, whereArgs);
			FareEntity farebean=trip.getFare();
			// As in updateTrip, a fare on the bean replaces the trip's stored fare and the bean
			// gets back the fare with its new id.
			if(farebean!=null){
				farebean=addFare(farebean);
				trip.setFare(farebean);
			}
			System.out.println("update trip destination, trip id="+trip.getId()+" OK!");
		} finally {
			closeDb();
		}
		return trip;
		
	}
	/*
	 * update trip return information to database
	 */
	public TripEntity updateTrip_return(TripEntity trip) {
		Log.d(TAG, "update Trip return");
		try {
			openWritableDb();
			
			// Only the return columns change. Drop-off, rating and isok keep their stored values.
			ContentValues initialValues = new ContentValues();
			initialValues.put(return_lat, trip.getReturn_lat());
			initialValues.put(return_lng, trip.getReturn_lng());
			initialValues.put(return_time, trip.getReturn_time());
			String whereClause = id + " = ?";
			String[] whereArgs = { trip.getId() };
			mDb.update(TABLE_NAME_trip, initialValues, whereClause, whereArgs);
			FareEntity farebean=trip.getFare();
			if(farebean!=null){
				farebean=addFare(farebean);
				trip.setFare(farebean);
			}
			System.out.println("update trip return, trip id="+trip.getId()+" OK!");
		} finally {
			closeDb();
		}
		return trip;
		
	}
	/*
	 * update trip rate information to database
	 */
	public TripEntity updateTrip_rate(TripEntity trip) {
		Log.d(TAG, "update Trip");
		try {
			openWritableDb();
			
			// Only the rating and comment change, and unlike the other update methods, no fare is
			// written.
			ContentValues initialValues = new ContentValues();
			initialValues.put(rating_for_cust, trip.getRating_for_cust());
			initialValues.put(comment_for_cust, trip.getComment_for_cust());
			String whereClause = id + " = ?";
			String[] whereArgs = { trip.getId() };
			mDb.update(TABLE_NAME_trip, initialValues, whereClause, whereArgs);
			
			System.out.println("update trip rate, trip id="+trip.getId()+" OK!");
		} finally {
			closeDb();
		}
		return trip;
		
	}
	/*
	 * delete trip information from database
	 */
	public void delTrip(TripEntity trip){
		
		try {
			openWritableDb();
			String whereClause = id + " = ?";
			String[] whereArgs = { trip.getId() };
			// Removes the trip row itself. Its fare and trace points are handled by the steps that
			// follow.
			mDb.delete(TABLE_NAME_trip, whereClause, whereArgs);
			System.out.println("delete trip id="+trip.getId());
			if(trip.getFare()!=null){
				whereClause = id + " = ?";
				// The fare is deleted by its own row id, not by localtripid, so it goes only when
				// the bean carries a fare whose id is set.
				String[] whereArgs2 = { trip.getFare().getId() };
				mDb.delete(TABLE_NAME_fare, whereClause, whereArgs2);
				System.out.println("delete fare tripid="+trip.getId());
			}
			// Trace points are removed with the trip id as localtripid through delTrip_trace,
			// which opens and closes the database itself.
			delTrip_trace(trip.getId());
		} finally {
			closeDb();
		}
		
	}
	/*
	 * delete trip trace information from database
	 */
	public void delTrip_trace(String tripid){
		
		try {
			openWritableDb();
			String whereClause = localtripid + " = ?";
			String[] whereArgs = { tripid };
			// Removes every trace point of the trip, and a trip without points leaves the table
			// unchanged.
			mDb.delete(TABLE_NAME_trip_trace, whereClause, whereArgs);
			System.out.println("delete trip_trace tripid="+tripid);
		} finally {
			closeDb();
		}
		
	}
	/*
	 * delete fare information from database
	 */
	public void delFare(FareEntity bean){
		
		try {
			openWritableDb();
			String whereClause = id + " = ?";
			// Deletes by the fare's own row id, so the bean must carry the id set by addFare or
			// read by getFareByLocaltripid.
			String[] whereArgs = { bean.getId() };
			mDb.delete(TABLE_NAME_fare, whereClause, whereArgs);
		} finally {
			closeDb();
		}
		
	}
}
