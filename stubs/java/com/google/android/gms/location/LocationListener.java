/*
 * Stand-in for the Play services location LocationListener, for running under Robolectric here:
 * LocationClient forwards platform fixes to it.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
