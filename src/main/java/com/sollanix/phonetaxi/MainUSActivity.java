package com.sollanix.phonetaxi;

import com.sollanix.phonetaxi.bean.CanceledAdvancedOrder;

/**
 * The main screen of the US edition.
 */
public class MainUSActivity extends MainActivity {

	public void incomingCanceledAdvancedOrder(CanceledAdvancedOrder order) {
	}
}
