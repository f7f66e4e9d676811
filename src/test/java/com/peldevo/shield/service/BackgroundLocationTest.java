/*
 * Follows location tracking from a boot broadcast: the receiver schedules a repeating alarm,
 * firing it starts BackgroundLocationService, and the service writes each GPS fix to the latitude
 * and longitude preferences until it stops itself about 20 seconds later. The fix helper feeds
 * locations through the shadow LocationManager, and main-looper time is advanced to open and close
 * that window. The second test shows that when logged out neither the boot nor the start receiver
 * schedules or starts anything.
 */
package com.peldevo.shield.service;

import static com.peldevo.shield.TestSupport.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.peldevo.shield.preferences.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

/** Boot -> schedule -> alarm -> BackgroundLocationService, which keeps fixes for about 20 s. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundLocationTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test, so these shadows belong to that test's
	 * application.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	@Test
	public void loggedInBootSchedulesTheServiceThatStoresFixesForAbout20Seconds() {
		signedIn();
		// Registration scheduled it once already; only what the boot schedules counts here.
		while (alarms.getNextScheduledAlarm() != null) {
		}
		// The loop above removes every alarm left by sign-in, since getNextScheduledAlarm removes
		// what it returns; clearing started services lets the next check see only this start.
		shadowOf(app).clearStartedServices();

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// 2 * 60 * 1000 is 120000 ms: a repeating wake-up alarm every two minutes.
		assertEquals(2 * 60 * 1000, alarm.getIntervalMs());
		// Firing sends the alarm's PendingIntent; idling delivers it, which starts the service.
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(BackgroundLocationService.class.getName(), start.getComponent().getClassName());

		// Robolectric records a started service without running it, so it is built here and given
		// onStartCommand with flags 0 and start id 1.
		Robolectric.buildService(BackgroundLocationService.class, start).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		fix(44.4812, -93.159);
		assertEquals("44.4812", Preferences.getPreference(app, "latitude"));
		assertEquals("-93.159", Preferences.getPreference(app, "longitude"));
		// After 19 s the window is still open, and a new fix is still stored.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
		assertNull(shadowOf(app).getNextStoppedService());
		fix(44.46, -93.16);
		assertEquals("44.46", Preferences.getPreference(app, "latitude"));

		// The window closes on the 21st tick: the service stops itself and takes no more fixes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(BackgroundLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		fix(10, 20);
		// A fix after the stop changes nothing.
		assertEquals("44.46", Preferences.getPreference(app, "latitude"));
	}

	@Test
	public void notLoggedInNothingIsScheduledNorStarted() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The start receiver is also sent an explicit broadcast; when logged out it too schedules
		// nothing.
		app.sendBroadcast(new Intent(app, BkgStartServiceReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(alarms.peekNextScheduledAlarm());
		assertNull(shadowOf(app).getNextStartedService());
	}

	private void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Both the wall time and the elapsed realtime are set to now, so the fix reads as current.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// simulateLocation hands the fix to the registered listeners; idling runs their callbacks
		// before the caller reads the preferences.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
