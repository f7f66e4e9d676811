/*
 * Robolectric tests that drive the friend watch screen and the safety-check timer through the real
 * dashboard activity, against the backend from TestSupport, checking the texts, cron records,
 * notifications and toasts that result. signIn makes a fresh signed-in user before each test and
 * records its udid, which since uses to pick out this user's backend messages; stopTimer clears
 * the service's static timer state afterwards. Timer tests go through startTimer, which presses
 * Start Timer via startService, runs the started BackgroundCounterService under a
 * ServiceController and waits for its cron id and check-in; assertStopped then checks the stop and
 * tears the service down. Time moves only as the paused main looper is idled, so each countdown
 * reading follows from the durations idled.
 */
package com.peldevo.shield.fragment;

import static com.peldevo.shield.TestSupport.app;
import static com.peldevo.shield.TestSupport.idleUntil;
import static com.peldevo.shield.TestSupport.show;
import static com.peldevo.shield.TestSupport.toast;
import static com.peldevo.shield.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldevo.shield.R;
import com.peldevo.shield.TestSupport;
import com.peldevo.shield.preferences.PrefEntity;
import com.peldevo.shield.preferences.Preferences;
import com.peldevo.shield.service.BackgroundCounterService;
import com.peldevo.shield.ui.MainDashBoardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import example.backend.InstituteBackend;
import example.backend.InstituteBackend.Message;

/** Friend watch check-in and the safety-check timer, from the dashboard on. */
@RunWith(RobolectricTestRunner.class)
public class FriendWatchTest {

	/**
	 * The backend the app talks to in these tests; its messages and crons lists are read to see
	 * what the app sent.
	 */
	private InstituteBackend backend;
	private ActivityController<MainDashBoardActivity> screen;
	private MainDashBoardActivity dashboard;
	/**
	 * Device id of the user signIn creates; since matches messages against it.
	 */
	private String udid;

	@Before
	public void signIn() {
		// The running flag is a static, so it is cleared before each test as well as after, so
		// that no test sees a timer it did not start.
		BackgroundCounterService.ISTimerRunning = false;
		backend = TestSupport.backend();
		TestSupport.signedIn();
		// The user signIn just made is taken as the last value in the users map's iteration order.
		udid = newest(backend.getUsers()).get("udid");
		// setup() takes the activity through create, start and resume, so the dashboard's views
		// are ready for clicks.
		screen = Robolectric.buildActivity(MainDashBoardActivity.class).setup();
		dashboard = screen.get();
	}

	@After
	public void stopTimer() {
		BackgroundCounterService.stopTimer();
		BackgroundCounterService.ISTimerRunning = false;
	}

	/** The tile opens friend watch with its intro; Check In texts the emergency contact. */
	@Test
	public void checkInFromTheDashboardTileTextsEachEmergencyContact() {
		dashboard.findViewById(R.id.iv_friend_watch).performClick();
		// 100 ms lets the tile's fragment transaction and the intro dialog it shows run.
		idleFor(Duration.ofMillis(100));
		FriendWatchFragment watch = (FriendWatchFragment) dashboard.getSupportFragmentManager()
				.findFragmentById(R.id.myMainLinearLayout);
		// The intro is found as the most recently shown dialog, not through the fragment.
		Dialog intro = ShadowDialog.getLatestDialog();
		assertTrue(intro.isShowing());
		assertEquals("Friend Watch", ((TextView) intro.findViewById(R.id.TitleTextView)).getText().toString());
		intro.findViewById(R.id.Continue).performClick();
		assertFalse(intro.isShowing());
		// away briefly (another app in front), then back: the fix below still counts
		screen.pause().stop().restart().resume();
		// Idling with zero duration runs only the tasks already due after the lifecycle round
		// trip.
		idleFor(Duration.ZERO);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.5);
		fix.setLongitude(-75.25);
		// The simulated GPS fix goes to the location manager's listeners; its coordinates reappear
		// in the check-in text below.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idleFor(Duration.ZERO);

		// Messages are counted first so that since looks only at those the click adds.
		int before = backend.getMessages().size();
		ShadowToast.reset();
		watch.getView().findViewById(R.id.CheckInButton).performClick();
		idleUntil("check-in reply", () -> toast() != null);
		assertEquals("Message successfully sent to your emergency contacts.", toast());
		List<Message> sent = since(before, "SafetyCheckIn");
		assertEquals(1, sent.size());
		assertEquals("Bob", sent.get(0).name);
		assertEquals("5550102", sent.get(0).number);
		// The text is built from the user's name and the fix as "lat,lng": 40.5 and -75.25 give
		// "40.5,-75.25".
		assertEquals("Ann Lee checked in at 40.5,-75.25", sent.get(0).text);
	}

	/** Replies to friend watch's Check In and to the timer's own check-in that come after the screen is gone (a rotation) are dropped. */
	@Test
	public void checkInRepliesAfterTheScreenIsGoneAreDropped() {
		// The same scenario runs once for Check In and once for Start Timer, whose own check-in
		// goes through the same reply path.
		for (int button : new int[] { R.id.CheckInButton, R.id.StartTimerButton }) {
			int before = backend.getMessages().size();
			// Holding the backend's monitor keeps its synchronized handler from replying until the
			// activity has been destroyed, so the reply always arrives to a screen that is gone.
			synchronized (backend) {
				showWatch().getView().findViewById(button).performClick();
				idleFor(Duration.ZERO);
				screen.pause().stop().destroy();
			}
			// After the lock is released the backend records the check-in; waiting for it shows
			// the request was handled.
			idleUntil("check-in", () -> since(before, "SafetyCheckIn").size() == 1);
			// A second of wall-clock time is given for the reply to come back and be run against
			// the destroyed screen; the test passes if nothing is thrown.
			long replied = System.currentTimeMillis() + 1000;
			idleUntil("reply", () -> System.currentTimeMillis() > replied);
			// A fresh activity is needed for the next pass because showWatch works on the
			// dashboard field.
			screen = Robolectric.buildActivity(MainDashBoardActivity.class).setup();
			dashboard = screen.get();
		}
	}

	/** Continue stores nothing, so the intro comes back; "don't show again" ends it. */
	@Test
	public void introShowsOnEachVisitUntilDontShowAgain() {
		showWatch();
		Dialog first = ShadowDialog.getLatestDialog();
		first.findViewById(R.id.Continue).performClick();
		// Continue leaves the popup_message preference false, which is why the intro shows again
		// on the next visit.
		assertFalse(Preferences.getPreference_boolean(app(), "popup_message"));

		showWatch();
		Dialog second = ShadowDialog.getLatestDialog();
		// A different dialog object proves the intro was built again, not merely left open.
		assertNotSame(first, second);
		assertTrue(second.isShowing());
		second.findViewById(R.id.DontShowAgain).performClick();
		assertFalse(second.isShowing());
		assertTrue(Preferences.getPreference_boolean(app(), "popup_message"));

		showWatch();
		// No new dialog is shown once popup_message is true, so the latest dialog stays the second
		// one.
		assertSame(second, ShadowDialog.getLatestDialog());
	}

	/** The backend knows no user (so no contacts) for this device id and answers 0. */
	@Test
	public void checkInFromADeviceWithNoRegisteredUserFails() {
		// An ANDROID_ID the backend has never registered makes the check-in go out under an
		// unknown udid.
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "friendwatch-unknown-device");
		FriendWatchFragment watch = showWatch();
		int before = backend.getMessages().size();
		ShadowToast.reset();
		watch.getView().findViewById(R.id.CheckInButton).performClick();
		idleUntil("check-in reply", () -> toast() != null);
		assertEquals("Message failed to sent.", toast());
		// The failed check-in adds no message at all, not even one with an empty number.
		assertEquals(before, backend.getMessages().size());
	}

	/** Start Timer starts the service and cron 1, the screen counts down, the PIN stops it with cron 0. */
	@Test
	public void timerCountsDownAndTheRightPinStopsIt() {
		ServiceController<BackgroundCounterService> service = startTimer(0, "Walking home");
		// CRON_ID is stored by the app from the backend's reply; startTimer has already waited
		// until it is no longer "-1".
		String cronId = Preferences.getPreference(app(), PrefEntity.CRON_ID);
		Map<String, String> cron = backend.getCrons().get(cronId);
		assertEquals("1", cron.get("status"));
		// Spinner item 0 is "5 Minutes", so the cron records a duration of 5.
		assertEquals("5", cron.get("timeduration"));
		assertEquals(udid, cron.get("udid"));
		// The activity typed into the description is carried in brackets in the timer's check-in
		// text.
		assertTrue(newest(backend.getMessages()).text.contains("checked in (Walking home)"));

		idleFor(Duration.ofSeconds(1));
		Fragment_Missed_Safety_Check check = current();
		// Five minutes less the one second idled reads 4:59.
		assertEquals("4:59", ((TextView) check.getView().findViewById(R.id.TimerTextView)).getText().toString());

		ShadowToast.reset();
		type(check.getView(), R.id.edGetPin, TestSupport.PIN);
		check.getView().findViewById(R.id.btnStop).performClick();
		assertStopped(service);
		idleUntil("stop reply", () -> toast() != null);
		assertEquals("Stopped...", toast());
		assertEquals("0", backend.getCrons().get(cronId).get("status"));
		// Stopping returns the container to the friend watch screen.
		assertTrue(dashboard.getSupportFragmentManager().findFragmentById(R.id.myMainLinearLayout) instanceof FriendWatchFragment);

		int before = backend.getMessages().size();
		// Idling six minutes goes past the whole five-minute length, so any alert still pending
		// would have been sent.
		idleFor(Duration.ofMinutes(6));
		assertEquals(0, since(before, "MissSaftyAlert").size());
	}

	/** Left to run out: a notification at 3:00 and a new one at 1:00, cron 2 at 4 minutes, then the contacts are texted. */
	@Test
	public void timerWarnsAt3And1MinutesThenAlertsTheContactsAtZero() {
		// The warnings ring the default notification sound, which a phone has and this host lacks.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Settings.System.DEFAULT_NOTIFICATION_URI),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		// An empty description; only timings and alerts are checked here.
		startTimer(0, "");
		String cronId = Preferences.getPreference(app(), PrefEntity.CRON_ID);
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));

		// At 119 s, 3:01 is left, one second short of the first warning.
		idleFor(Duration.ofSeconds(119));
		assertEquals(0, notifications.size());
		idleFor(Duration.ofSeconds(1));
		// At 120 s of 300, 3:00 is left and the warning is posted with id 215.
		Notification threeMinutes = notifications.getNotification(215);
		assertNotNull(threeMinutes);
		assertEquals("Your safety check timer is running low. Enter your secure PIN to confirm your safe",
				shadowOf(threeMinutes).getContentText().toString());

		idleFor(Duration.ofSeconds(119));
		// Up to 239 s the same notification object is still under id 215, and the cron status is
		// still 1.
		assertSame(threeMinutes, notifications.getNotification(215));
		assertEquals("1", backend.getCrons().get(cronId).get("status"));
		idleFor(Duration.ofSeconds(1));
		// At 240 s (1:00 left) there is still only one notification, but id 215 now holds a new
		// object: the 1:00 warning replaces the 3:00 one.
		assertEquals(1, notifications.size());
		assertNotSame(threeMinutes, notifications.getNotification(215));
		// The status 2 update is sent around the 4-minute mark by a separate request, so it is
		// awaited rather than asserted at once.
		idleUntil("the 4-minute cron update", () -> "2".equals(backend.getCrons().get(cronId).get("status")));

		int before = backend.getMessages().size();
		ShadowToast.reset();
		// The last 60 s bring the count to zero and send the missed-check alert.
		idleFor(Duration.ofSeconds(60));
		idleUntil("missed-check reply", () -> toast() != null);
		assertEquals("Mail Sent", toast());
		List<Message> sent = since(before, "MissSaftyAlert");
		assertEquals(1, sent.size());
		assertEquals("5550102", sent.get(0).number);
		assertTrue(sent.get(0).text, sent.get(0).text.contains("missed a safety check: Safety Alert Activated"));
		assertFalse(BackgroundCounterService.ISTimerRunning);
		// The safety check screen stays, showing the zero reading in the mm:ss form.
		assertEquals("00:00", ((TextView) current().getView().findViewById(R.id.TimerTextView)).getText().toString());
	}

	/** Swiped from the recent apps: the service's own restart, with the time left, comes while it runs; the PIN stops all. */
	@Test
	public void timerRestartedAfterTheTaskIsRemovedCountsOnceAndThePinStopsIt() {
		ServiceController<BackgroundCounterService> service = startTimer(0, "");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		// getNextScheduledAlarm removes each alarm it returns, so this empties the list and the
		// peek below can only see an alarm scheduled by onTaskRemoved.
		while (alarms.getNextScheduledAlarm() != null) {
		}
		idleFor(Duration.ofSeconds(10));
		// onTaskRemoved is called directly, as when the task is swiped from the recent apps; it
		// schedules the restart alarm.
		service.get().onTaskRemoved(null);
		// The restart alarm's saved intent is delivered to the still-running service with start id
		// 2, as the system would redeliver it.
		service.get().onStartCommand(shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent(), 0, 2);
		idleFor(Duration.ofSeconds(1));
		View check = current().getView();
		// 10 s had run before removal, so the restart carries 4:50 left and one more second gives
		// 4:49, showing the time is not counted twice.
		assertEquals("4:49", ((TextView) check.findViewById(R.id.TimerTextView)).getText().toString());

		type(check, R.id.edGetPin, TestSupport.PIN);
		check.findViewById(R.id.btnStop).performClick();
		assertStopped(service);
		int before = backend.getMessages().size();
		idleFor(Duration.ofMinutes(6));
		// No alert within six minutes shows that both the first count and the restarted one
		// stopped.
		assertEquals(0, since(before, "MissSaftyAlert").size());
	}

	/** Run out with no network, the service stays; the next Start Timer counts down in it. */
	@Test
	public void timerRunOutWithoutNetworkStartsAgain() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Settings.System.DEFAULT_NOTIFICATION_URI),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		ServiceController<BackgroundCounterService> service = startTimer(0, "");
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The live network info is kept so it can be put back after the offline run.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		ShadowConnectivityManager network = shadowOf(connectivity);
		// With no active network the zero-time alert cannot be sent; the app toasts instead and
		// clears the running flag.
		network.setActiveNetworkInfo(null);
		idleFor(Duration.ofMinutes(5));
		assertEquals(app().getString(R.string.check_internet_alert), toast());
		assertFalse(BackgroundCounterService.ISTimerRunning);

		network.setActiveNetworkInfo(online);
		// Back leaves the safety check screen for friend watch so Start Timer can be pressed
		// again.
		dashboard.onBackPressed();
		idleFor(Duration.ZERO);
		// The new start intent goes to the service that stayed alive, with start id 2, as a second
		// startService would.
		service.get().onStartCommand(startService(0, ""), 0, 2);
		idleFor(Duration.ofSeconds(1));
		assertTrue(BackgroundCounterService.ISTimerRunning);
		// A full five minutes again after one second shows the new run counts from its own length.
		assertEquals("4:59", ((TextView) current().getView().findViewById(R.id.TimerTextView)).getText().toString());
	}

	/** PIN checks: a short one and a wrong one only toast; the keyboard's Done with the right one stops the timer. */
	@Test
	public void shortAndWrongPinsKeepTheTimerAndDoneWithTheRightPinStopsIt() {
		ServiceController<BackgroundCounterService> service = startTimer(0, "");
		String cronId = Preferences.getPreference(app(), PrefEntity.CRON_ID);
		View check = current().getView();
		EditText pin = (EditText) check.findViewById(R.id.edGetPin);

		pin.setText("12");
		check.findViewById(R.id.btnStop).performClick();
		// Two digits are rejected as invalid before any PIN comparison.
		assertEquals("Invalid PIN", toast());
		// Each rejected PIN clears the field, so the next attempt starts empty.
		assertEquals("", pin.getText().toString());
		pin.setText("9999");
		check.findViewById(R.id.btnStop).performClick();
		assertEquals("Wrong PIN", toast());
		assertEquals("", pin.getText().toString());
		// Neither bad PIN asks for the service to stop.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
		assertTrue(BackgroundCounterService.ISTimerRunning);

		ShadowToast.reset();
		pin.setText(TestSupport.PIN);
		// The keyboard's Done action goes through the field's editor action handling, the same
		// stop path as the button.
		pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertStopped(service);
		idleUntil("stop reply", () -> toast() != null);
		assertEquals("Stopped...", toast());
		assertEquals("0", backend.getCrons().get(cronId).get("status"));
	}

	/** Each spinner label gives the service its length in milliseconds. */
	@Test
	public void eachSpinnerChoiceTimesThatManyMinutes() {
		// No network: only the durations handed to the service are looked at
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// -1: the spinner left as it opens, on "5 Minutes"
		int[] minutes = { 5, 5, 10, 15, 20, 30, 45, 60 };
		// Eight passes: -1 leaves the spinner on its default, 0 to 6 select items; minutes[i + 1]
		// is the expected length, e.g. i = 2 gives 15 minutes, 900000 ms.
		for (int i = -1; i < 7; i++) {
			Intent started = startService(i, "");
			// The stored safetycheck_times preference is put in the failure message to show what
			// label the app read.
			assertEquals(i + ": " + Preferences.getPreference(app(), "safetycheck_times"), minutes[i + 1] * 60000L,
					started.getLongExtra(BackgroundCounterService.START_TIME_KEY, -1));
			// Back leaves the safety check screen so the next pass starts from a new friend watch
			// screen.
			dashboard.onBackPressed();
			idleFor(Duration.ZERO);
		}
	}

	/** Friend watch with the spinner's item (or its untouched default for -1), Start Timer pressed. */
	private Intent startService(int item, String activity) {
		FriendWatchFragment watch = showWatch();
		// A negative item leaves the spinner where it opens.
		if (item >= 0) {
			((Spinner) watch.getView().findViewById(R.id.TimeSpinner)).setSelection(item);
		}
		type(watch.getView(), R.id.DiscribeEditText, activity);
		idleFor(Duration.ZERO);
		watch.getView().findViewById(R.id.StartTimerButton).performClick();
		idleFor(Duration.ZERO);
		// Start Timer must have put the safety check screen in place.
		assertNotNull(current());
		// Other services (the push registration) may have been started meanwhile
		Intent started;
		// Started services are read one at a time, most recent first, until the timer's is found;
		// the assertion fails when they run out without it.
		do {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertNotNull("timer service not started", started);
		} while (!started.getComponent().getClassName().equals(BackgroundCounterService.class.getName()));
		return started;
	}

	/**
	 * Starts the timer as the user does and runs the service the fragment started, until its cron has an id. The
	 * backend's synchronized handler is held meanwhile: as on a phone, the status "1" reply comes after the
	 * 4-minute timer's immediate first tick (cronid "-1").
	 */
	private ServiceController<BackgroundCounterService> startTimer(int item, String activity) {
		int before = backend.getMessages().size();
		Intent started = startService(item, activity);
		ServiceController<BackgroundCounterService> service;
		// create and startCommand run while the backend's monitor is held, so the timer's first
		// tick with cronid "-1" goes out before the status 1 reply can be handled.
		synchronized (backend) {
			service = Robolectric.buildService(BackgroundCounterService.class, started).create().startCommand(0, 1);
		}
		// The app stores "-1" as the cron id until the backend's reply gives the real one.
		idleUntil("cron id", () -> !Preferences.getPreference(app(), PrefEntity.CRON_ID).equals("-1"));
		// Exactly one check-in for this user must come from starting the timer.
		idleUntil("check-in of the timer", () -> since(before, "SafetyCheckIn").size() == 1);
		return service;
	}

	private void assertStopped(ServiceController<BackgroundCounterService> service) {
		// The fragment's stopService is only recorded here, not carried out on the service.
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertNotNull("service not stopped", stopped);
		assertEquals(BackgroundCounterService.class.getName(), stopped.getComponent().getClassName());
		// The controller runs the service's onDestroy itself, after which the static running flag
		// must be false.
		service.destroy();
		assertFalse(BackgroundCounterService.ISTimerRunning);
	}

	private FriendWatchFragment showWatch() {
		return show(dashboard, new FriendWatchFragment(), FriendWatchFragment.TAG);
	}

	private Fragment_Missed_Safety_Check current() {
		return (Fragment_Missed_Safety_Check) dashboard.getSupportFragmentManager().findFragmentByTag(Fragment_Missed_Safety_Check.TAG);
	}

	private List<Message> since(int before, String kind) {
		List<Message> found = new ArrayList<Message>();
		// Only the messages added since before are scanned, in the order the backend recorded
		// them.
		for (Message message : backend.getMessages().subList(before, backend.getMessages().size())) {
			// Both the kind and this test's udid must match, so messages for other users are
			// skipped.
			if (message.kind.equals(kind) && message.udid.equals(udid)) {
				found.add(message);
			}
		}
		return found;
	}

	private static <T> T newest(Map<String, T> map) {
		// The map's values are copied in iteration order and the last is taken; an empty map makes
		// get throw.
		return new ArrayList<T>(map.values()).get(map.size() - 1);
	}

	private static <T> T newest(List<T> list) {
		// Throws on an empty list, like the map form.
		return list.get(list.size() - 1);
	}

	private static void idleFor(Duration duration) {
		// Advances the paused main looper's clock by the duration, running every task that falls
		// due, so timers tick as if that time had passed.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}
}
