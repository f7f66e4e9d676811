/*
 * Stand-in for the Maps CameraUpdateFactory, for running under Robolectric here: makes the camera
 * moves the text map stand-in shows.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

	public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
		return new CameraUpdate(target, zoom);
	}
}
