/*
 * Collects a short burst of low-power location fixes in the background and stores the latest
 * latitude and longitude as preferences. onCreate connects a LocationClient only when Play
 * services reports success, and onConnected then requests updates every second. Each
 * onStartCommand resets counter and schedules Task one second later. Task reschedules itself once
 * per second until counter reaches GPS_PING_TOTAL_TIME, then removes the updates, disconnects and
 * stops the service. counter and serviceHandler are shared state between onStartCommand and Task.
 */
package com.peldevo.shield.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.peldevo.shield.preferences.Preferences;

public class BackgroundLocationService extends Service implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {
	/**
	 * Tick limit for Task. counter starts at 0, so Task increments on ticks 1 to 20 and stops on
	 * tick 21, roughly 21 seconds after a start command.
	 */
	public static final int GPS_PING_TOTAL_TIME = 20;
	private LocationClient locationclient;
	private LocationRequest locationrequest;
	private Handler serviceHandler;
	private int counter;
	private Task myTask = new Task();

	@Override
	public void onCreate() {
		super.onCreate();
		int resp = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(BackgroundLocationService.this);
		if (resp == ConnectionResult.SUCCESS) {
			// The service acts as its own connection callback and failure listener, so onConnected
			// runs once connect completes.
			locationclient = new LocationClient(this, this, this);
			locationclient.connect();
		} else {
			// No client is created on this path, so locationclient stays null and onDestroy's null
			// check skips disconnect.
			stopService(new Intent(BackgroundLocationService.this,
					BackgroundLocationService.class));
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, startId, startId);
		// Each start command restarts the full window. For example, a new start arriving when
		// counter is 15 pushes the stop back by another 20 ticks.
		counter = 0;
		if (serviceHandler != null) {
			// Removing the pending tick before replacing the handler keeps a single Task chain.
			// With two chains, both would increment counter and the window would be about half as
			// long.
			serviceHandler.removeCallbacks(myTask);
		}
		serviceHandler = new Handler();
		serviceHandler.postDelayed(myTask, 1 * 1000);
		// START_STICKY asks the system to recreate the service if it is killed while started.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// locationclient is null when Play services was unavailable in onCreate.
		if (null != locationclient) {
			locationclient.disconnect();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		if (locationclient != null && locationclient.isConnected()) {
			locationrequest = LocationRequest.create();
			locationrequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
			// The interval is one second at low-power priority, so fixes may arrive less often
			// than requested.
			locationrequest.setInterval(1 * 1000);
			locationclient.requestLocationUpdates(locationrequest,
					BackgroundLocationService.this);
		}
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onLocationChanged(Location location) {
		// Null fixes are skipped, so the stored preferences keep the last good position.
		if (location != null) {
			Preferences.setPreference(BackgroundLocationService.this,
					"latitude", String.valueOf(location.getLatitude()));
			Preferences.setPreference(BackgroundLocationService.this,
					"longitude", String.valueOf(location.getLongitude()));
		}
	}

	// Ticks once per second; after GPS_PING_TOTAL_TIME ticks the updates are stopped and the service ends.
	class Task implements Runnable {
		public void run() {
			if (counter >= GPS_PING_TOTAL_TIME) {
				if (serviceHandler != null) {
					serviceHandler.removeCallbacks(myTask);
				}
				// Updates are removed and the client disconnected only while it is connected;
				// otherwise the service is simply stopped.
				if (locationclient != null && locationclient.isConnected()) {
					locationclient.removeLocationUpdates(BackgroundLocationService.this);
					locationclient.disconnect();
				}
				Intent mIntent = new Intent(BackgroundLocationService.this,BackgroundLocationService.class);
				stopService(mIntent);

			} else {
				counter++;
				if (serviceHandler != null) {
					serviceHandler.postDelayed(this, 1 * 1000);
				}
			}
		}
	}
}
