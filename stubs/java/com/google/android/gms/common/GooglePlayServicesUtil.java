/*
 * Stand-in for the Play services GooglePlayServicesUtil, for running under Robolectric here: the
 * location stand-in works over the platform LocationManager, so the services are always there.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
