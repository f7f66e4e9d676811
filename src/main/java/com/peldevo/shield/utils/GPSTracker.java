package com.peldevo.shield.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the platform's last known fix once, from GPS or else the network provider. Latitude and
 * longitude stay 0 when neither has a fix.
 */
public class GPSTracker {

	private double latitude;
	private double longitude;

	public GPSTracker(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
