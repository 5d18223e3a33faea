/*
 * Supplies current orders: getCurrentOrders builds a new, empty ArrayList on each call, so each
 * caller gets its own list to fill.
 */
package com.sollanix.phonetaxi.helper;

import android.content.Context;

import com.sollanix.phonetaxi.bean.Order;

import java.util.ArrayList;
import java.util.List;

public class OrderHelper {
	
	public static List<Order> getCurrentOrders(Context context) {
		List<Order> currentOrders = new ArrayList<Order>();
		return currentOrders;
	}

}
