/*
 * Stand-in for the Play services location client, for running under Robolectric here: it works
 * over Android's LocationManager. connect() reports onConnected on the main looper (posted), and
 * updates come from the GPS and network providers, so a fix fed with
 * shadowOf(locationManager).simulateLocation(location) reaches the listener.
 */
package com.google.android.gms.location;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {

	private final GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;
	private final LocationManager locationManager;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	// The platform listener registered for each app listener.
	private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<LocationListener, android.location.LocationListener>();
	private boolean connected;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
			GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
		this.connectionCallbacks = connectionCallbacks;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Connecting again while connected does nothing. onConnected runs later on the main looper,
	 * unless disconnect() came first.
	 */
	public void connect() {
		if (connected) {
			return;
		}
		connected = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (connected) {
					connectionCallbacks.onConnected(null);
				}
			}
		});
	}

	/**
	 * Also stops every update this client requested.
	 */
	public void disconnect() {
		for (android.location.LocationListener forwarder : forwarders.values()) {
			locationManager.removeUpdates(forwarder);
		}
		forwarders.clear();
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * The newest last known fix of the platform providers, or null when none has one.
	 */
	public Location getLastLocation() {
		Location best = null;
		for (String provider : locationManager.getAllProviders()) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		return best;
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		removeLocationUpdates(listener);
		android.location.LocationListener forwarder = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		forwarders.put(listener, forwarder);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, forwarder,
				Looper.getMainLooper());
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.getInterval(), 0, forwarder,
				Looper.getMainLooper());
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener forwarder = forwarders.remove(listener);
		if (forwarder != null) {
			locationManager.removeUpdates(forwarder);
		}
	}
}
