/*
 * Stand-in for the Play services LocationRequest, for running under Robolectric here: holds the
 * interval that LocationClient asks the platform LocationManager for. The priority is accepted
 * and not kept, since the stand-in always listens to both the GPS and network providers.
 */
package com.google.android.gms.location;

public class LocationRequest {

	// The app also passes 100 as a literal, so the value must stay.
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_LOW_POWER = 104;

	private long interval;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}

	public LocationRequest setInterval(long millis) {
		this.interval = millis;
		return this;
	}

	long getInterval() {
		return interval;
	}
}
