/*
 * Stores the link between a user id and an order request id in the orders table, and reads it
 * back. Each method opens the database through the base class, runs one insert, delete or query
 * with bound arguments, and closes the database in a finally block, so callers need no open or
 * close step of their own. addOrder writes a row and puts the generated row id on the same Order
 * it returns. getOrders rebuilds Order objects for one user, and delOrder removes rows by order
 * request id.
 */
package com.sollanix.phonetaxi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import com.sollanix.phonetaxi.bean.Order;
import com.sollanix.phonetaxi.bean.OrderStatus;

import java.util.ArrayList;
import java.util.List;

public class OrderDAO extends BaseDAO {
	private static final String TAG = OrderDAO.class.getSimpleName();
	// column names
	public static final String USERID = "userid";
	public static final String ORDERID = "orderid";
	/**
	 * Table read and written by every method here. The column constants above and
	 * TAXI_LICENCE_PLATE below name its columns, and getOrders also reads the BaseColumns._ID key.
	 */
	public static final String TABLE_NAME = "orders";
	public static final String TAXI_LICENCE_PLATE = "taxilicenceplate";
	  
	public OrderDAO(Context ctx) {
		super(ctx);
	}
	
	public Order addOrder(Order order) {
		Log.d(TAG, "create Bookmark.");
		try {
			openWritableDb();
			ContentValues initialValues = new ContentValues();
			initialValues.put(USERID, order.getUid());
			initialValues.put(ORDERID, order.getOrder_request_id());
			long id = mDb.insert(TABLE_NAME, null, initialValues);
			// The new row id is stored on the Order as text, so row 5 becomes "5", and the caller
			// gets the same object back with its id filled.
			order.setId(id+"");
		} finally {
			closeDb();
		}
		return order;
	}

	public int delOrder(String orderid) {

		try {
			openWritableDb();
			String whereClause = ORDERID + " = ?";
			String[] whereArgs = { orderid };
			// Every row carrying this order id is removed, and the count from the delete call is
			// returned, so 0 means nothing matched.
			return mDb.delete(TABLE_NAME, whereClause, whereArgs);
		} finally {
			closeDb();
		}

	}

	public List<Order> getOrders(String userid) {
		Cursor query_cursor = null;
		List<Order> OrderList = new ArrayList<Order>();
		try {
			openReadableDb();

			String[] from = { BaseColumns._ID, USERID, ORDERID, TAXI_LICENCE_PLATE };

			String selection = USERID + " = ? ";
			String[] selectionArgs = { userid };

			
			query_cursor = mDb.query(OrderDAO.TABLE_NAME, from, selection, selectionArgs, null, null,
					null);
			// An empty result skips the loop, and the empty list is returned rather than null.
			if (query_cursor.getCount() > 0) {
				while (query_cursor.moveToNext()) {
					Order order = new Order();
					order.setId(query_cursor.getLong(query_cursor.getColumnIndex(BaseColumns._ID))+"");
					// The user id comes from the argument, not from the row, because the selection
					// only lets rows with that user id through.
					order.setUid(userid);
					order.setOrder_request_id(query_cursor.getInt(query_cursor
							.getColumnIndex(ORDERID)));
					OrderStatus status = new OrderStatus();
					status.setTaxi_license_plate(query_cursor.getString(query_cursor.getColumnIndex(TAXI_LICENCE_PLATE)));
					OrderList.add(order);
				}
			}
			return OrderList;
		} finally {
			close(query_cursor);
			closeDb();
		}
	}
}
