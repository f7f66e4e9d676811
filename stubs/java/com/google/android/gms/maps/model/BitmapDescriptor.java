/*
 * Stand-in for the Maps BitmapDescriptor, for running under Robolectric here: names the drawable
 * of a marker icon. The text map stand-in draws no icons.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
