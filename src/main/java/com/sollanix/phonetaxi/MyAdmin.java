/*
 * An empty device administration receiver that keeps DeviceAdminReceiver's default behavior.
 */
package com.sollanix.phonetaxi;

import android.app.admin.DeviceAdminReceiver;

public class MyAdmin extends DeviceAdminReceiver {
	
}
