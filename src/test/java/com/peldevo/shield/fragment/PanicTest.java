/*
 * Robolectric tests of the panic countdown screens (call public safety, call 911, text public
 * safety) and the emergency-type chooser, run from the dashboard against the TestSupport backend.
 * Most tests go through report, which clears the started activities, sets an ID_PANIC sentinel,
 * starts a screen, idles seven seconds so its countdown runs out and waits for the reply; launched
 * then lists the calls and activities that followed. open and stepUntil put a screen up without
 * idling, so a countdown can be cancelled, backed out of or watched from its first tick. setUp
 * resets static Consts values and signs in before each test, so values set by one test do not
 * carry into the next.
 */
package com.peldevo.shield.fragment;

import static com.peldevo.shield.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.webkit.WebView;
import android.widget.TextView;

import com.peldevo.shield.Consts;
import com.peldevo.shield.R;
import com.peldevo.shield.preferences.PrefEntity;
import com.peldevo.shield.preferences.Preferences;
import com.peldevo.shield.ui.MainDashBoardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import example.backend.InstituteBackend.Panic;

/** The countdown screens that report a panic, then call and go to emergency mode. */
@RunWith(RobolectricTestRunner.class)
public class PanicTest {

	/**
	 * Lets the loops commit a countdown fragment under its own tag, looked up by its class.
	 */
	private static final Map<Class<?>, String> TAGS = Map.of(CallPublicSafetyFragment.class, CallPublicSafetyFragment.TAG,
			Call911Fragment.class, Call911Fragment.TAG, TextPublicSafetyFragment.class, TextPublicSafetyFragment.TAG);

	private MainDashBoardActivity dash;

	@Before
	public void setUp() {
		// Static fields read by the panic and emergency screens are reset to known values before
		// each test.
		Consts.CURRENT_MAC_ADRESS = "00:00:00:00:00:00";
		Consts.CAN_GO_BACK_FROM_EMERGENCY_MODE = false;
		Consts.IS_EMERGENCY_ARRIVED = false;
		signedIn();
		dash = dashboard();
	}

	@Test
	public void helpButtonCountsDownThenReportsCallsAndOpensEmergencyMode() {
		// A known ANDROID_ID, checked below as the panic's udid.
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setBSSID("0a:1b:2c:3d:4e:5f");
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// The broadcast lets the app pick up the BSSID set on the Wi-Fi connection; it comes back
		// below as the panic's MAC address.
		app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		fix(44.5, -93.25);
		int before = backend().getPanics().size();

		// Drains any activities started during setup so that the later launched call sees only
		// those this test causes.
		launched();
		dash.findViewById(R.id.getHelpButton).performClick();
		// Stepping task by task stops as soon as the screen's view exists, before its first tick,
		// so the watcher below sees every value.
		stepUntil(() -> shown(CallPublicSafetyFragment.TAG) != null && shown(CallPublicSafetyFragment.TAG).getView() != null);
		final StringBuilder digits = new StringBuilder();
		((TextView) shown(CallPublicSafetyFragment.TAG).getView().findViewById(R.id.CountTextView)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Each value the counter shows is appended in turn, giving a string like "543210".
				digits.append(s);
			}
		});
		// 7000 ms is enough for the countdown to run out and the report to be sent.
		idleFor(7000);
		idleUntil("panic", () -> backend().getPanics().size() > before);
		Panic panic = newest();
		assertEquals("3", panic.panicType);
		assertEquals("a1b2c3d4", panic.udid);
		assertEquals("0a:1b:2c:3d:4e:5f", panic.macAddress);
		// The first trail point is the fix given above, sent as strings.
		assertArrayEquals(new String[] { "44.5", "-93.25" }, panic.trail.get(0));
		idleUntil("emergency mode", () -> shown(EmergencyModeFragment.TAG) != null);
		// The id from the backend's reply is stored in the ID_PANIC preference.
		assertEquals(panic.id, Preferences.getPreference(app(), "ID_PANIC"));
		assertEquals("[call 5555550100]", launched().toString());
		// The pattern allows a leading 6 and a trailing 0 to be seen or not, depending on how the
		// first and last ticks fall; the middle digits 5 to 1 must all appear in order.
		assertTrue("countdown shown: " + digits, digits.toString().matches("6?543210?"));
	}

	@Test
	public void cancelDuringCountdownReportsNothingAndLeaves() {
		Preferences.setPreference(app(), "PANIC_ENTRY", "3");
		Fragment[] screens = { new CallPublicSafetyFragment(), new Call911Fragment(), new TextPublicSafetyFragment() };
		for (Fragment screen : screens) {
			int before = backend().getPanics().size();
			// open stops before the first tick, so Cancel is pressed while the countdown is still
			// running.
			open(screen, TAGS.get(screen.getClass())).getView().findViewById(R.id.CounterCancelButton).performClick();
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Alert Cancelled", shadowOf(alert).getTitle().toString());
			// The alert names the institution stored in the CUSTOM_WELCOME preference.
			assertEquals("Your incident has not been reported to "
					+ Preferences.getPreference(app(), PrefEntity.CUSTOM_WELCOME), shadowOf(alert).getMessage().toString());
			idleFor(7000);
			// Seven seconds later the cancel alert is still the latest dialog: nothing else was
			// shown after the cancel.
			assertSame(alert, ShadowDialog.getLatestDialog());
			alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Runs the fragment removal that the alert's button posts.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(screen.isAdded());
			assertEquals(before, backend().getPanics().size());
		}
	}

	/** Back during the countdown leaves it: nothing ticks on or is reported. */
	@Test
	public void backDuringCountdownReportsNothing() {
		Preferences.setPreference(app(), "PANIC_ENTRY", "3");
		fix(44.5, -93.25);
		for (Fragment screen : new Fragment[] { new CallPublicSafetyFragment(), new Call911Fragment(), new TextPublicSafetyFragment() }) {
			int before = backend().getPanics().size();
			open(screen, TAGS.get(screen.getClass()));
			// Back is pressed right after the view is up, while the countdown is still running.
			dash.onBackPressed();
			// Idling past the whole countdown would send a report if any tick were still
			// scheduled.
			idleFor(7000);
			assertFalse(screen.isAdded());
			assertEquals(before, backend().getPanics().size());
		}
	}

	/** The screen gone (a rotation) within a choice's 100 ms pressed state, or before the panic's reply: nothing follows. */
	@Test
	public void screensGoneBeforeTheirNextStepDoNothing() {
		// Each choice is clicked and the activity destroyed at once, then 200 ms run the delayed
		// step that follows the click, against a screen that is gone.
		for (int choice : new int[] { R.id.iv_define_campuspolice, R.id.iv_select_text, R.id.iv_select_call_911 }) {
			ActivityController<MainDashBoardActivity> screen = Robolectric.buildActivity(MainDashBoardActivity.class).setup();
			show(screen.get(), new WhatEmergencyFragment(), WhatEmergencyFragment.TAG).getView().findViewById(choice).performClick();
			screen.pause().stop().destroy();
			idleFor(200);
		}
		Preferences.setPreference(app(), "PANIC_ENTRY", "2");
		ActivityController<MainDashBoardActivity> screen = Robolectric.buildActivity(MainDashBoardActivity.class).setup();
		int before = backend().getPanics().size();
		// Holding the backend's monitor keeps the panic reply back until the activity is
		// destroyed.
		synchronized (backend()) {
			show(screen.get(), new Call911Fragment(), Call911Fragment.TAG);
			idleFor(7000);
			screen.pause().stop().destroy();
		}
		// Once the lock is released the backend records the panic; a second of wall-clock time
		// then lets its reply come back to the gone screen.
		idleUntil("panic", () -> backend().getPanics().size() > before);
		long replied = System.currentTimeMillis() + 1000;
		idleUntil("reply", () -> System.currentTimeMillis() > replied);
		// The destroyed screen must not have started a call or any other activity.
		assertNull(shadowOf(screen.get()).getNextStartedActivity());
	}

	@Test
	public void whatEmergencyTextOpensTheChatAndCampusPoliceReportsTypeThree() {
		// Stored coordinates, which the chat page's address carries as lat and long.
		Preferences.setPreference(app(), "latitude", "44.5");
		Preferences.setPreference(app(), "longitude", "-93.25");
		WhatEmergencyFragment what = show(dash, new WhatEmergencyFragment(), WhatEmergencyFragment.TAG);
		what.getView().findViewById(R.id.iv_select_text).performClick();
		idleFor(200);
		WebView page = (WebView) shown(ChatFragment.TAG).getView().findViewById(R.id.wvSupport);
		// The chat URL holds the institution id, the user id from preferences and the stored
		// coordinates.
		assertEquals("https://server.example/ireport_chat_app_view.php?inst_id=4&userid="
				+ Preferences.getPreference(app(), PrefEntity.USER_ID) + "&lat=44.5&long=-93.25", shadowOf(page).getLastLoadedUrl());

		// Back returns to the chooser so its campus police choice can be clicked.
		dash.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// report wraps the click so the countdown it starts runs out and the reply is awaited.
		Panic panic = report(() -> what.getView().findViewById(R.id.iv_define_campuspolice).performClick());
		assertEquals("3", panic.panicType);
		assertEquals("[call 5555550100]", launched().toString());
	}

	@Test
	public void call911ReportsTypeTwoThenCallsTheReplyContact() {
		WhatEmergencyFragment what = show(dash, new WhatEmergencyFragment(), WhatEmergencyFragment.TAG);
		Panic panic = report(() -> what.getView().findViewById(R.id.iv_select_call_911).performClick());
		assertEquals("2", panic.panicType);
		// Call 911 calls the contact number from the reply, not the literal 911.
		assertEquals("[call 5555550102]", launched().toString());
		idleUntil("emergency mode", () -> shown(EmergencyModeFragment.TAG) != null);
	}

	@Test
	public void textPublicSafetyCallsTheReplyContactThenOpensEmergencyScreen() {
		Preferences.setPreference(app(), "PANIC_ENTRY", "3");
		Fragment screen = new TextPublicSafetyFragment();
		assertEquals("3", report(screen, TextPublicSafetyFragment.TAG).panicType);
		// The text screen first calls the contact, then starts the emergency mode activity.
		assertEquals("[call 5555550103, Activity_Emergency_Mode]", launched().toString());
		// The text screen removes itself after its report.
		assertFalse(screen.isAdded());
	}

	/** A reply with success 0 or a non-numeric type calls 911 (Call911, Text) or the fixed number; types past 3 do nothing. */
	@Test
	public void badRepliesAndOddPanicTypesFallBack() {
		// Each row: the screen, the PANIC_ENTRY value set before it, the expected launches and the
		// simple name of the fragment expected in the container afterwards; "5" is a type past 3,
		// so nothing is called and Call911Fragment stays.
		Object[][] cases = { { new Call911Fragment(), "", "[call 911]", "EmergencyModeFragment" },
				{ new Call911Fragment(), "police", "[call 911]", "EmergencyModeFragment" },
				{ new TextPublicSafetyFragment(), "", "[call 911]", "VikingShieldDashboardFragment" },
				{ new TextPublicSafetyFragment(), "police", "[call 911]", "VikingShieldDashboardFragment" },
				{ new CallPublicSafetyFragment(), "", "[call 5555550100]", "EmergencyModeFragment" },
				{ new CallPublicSafetyFragment(), "police", "[call 5555550100]", "EmergencyModeFragment" },
				{ new Call911Fragment(), "5", "[]", "Call911Fragment" } };
		for (Object[] c : cases) {
			// A fresh dashboard each case, so launched and the container reflect only this case.
			dash = dashboard();
			Preferences.setPreference(app(), "PANIC_ENTRY", (String) c[1]);
			report((Fragment) c[0], TAGS.get(c[0].getClass()));
			// The entry and the screen are put in the failure message to tell the cases apart.
			assertEquals(c[1] + " " + c[0], c[2], launched().toString());
			// The container's fragment may change after the reply, so it is awaited, not read at
			// once.
			idleUntil(c[3] + " for " + c[1], () -> c[3].equals(dash.getSupportFragmentManager()
					.findFragmentById(R.id.myMainLinearLayout).getClass().getSimpleName()));
		}
	}

	/** With no fix the stored coordinates are sent, then "00.0000"; no device id sends "00000000". */
	@Test
	public void reportFallsBackToStoredCoordinatesThenPlaceholders() {
		Preferences.setPreference(app(), "PANIC_ENTRY", "3");
		Preferences.setPreference(app(), "latitude", "44.47");
		Preferences.setPreference(app(), "longitude", "-93.16");
		Panic stored = report(new CallPublicSafetyFragment(), CallPublicSafetyFragment.TAG);
		// Without any simulated fix in this test, the stored coordinates are sent.
		assertArrayEquals(new String[] { "44.47", "-93.16" }, stored.trail.get(0));
		assertEquals("00000000", stored.udid);

		Preferences.setPreference(app(), "latitude", "");
		Preferences.setPreference(app(), "longitude", "");
		// With the stored coordinates emptied, the placeholders are sent instead.
		Panic none = report(new CallPublicSafetyFragment(), CallPublicSafetyFragment.TAG);
		assertArrayEquals(new String[] { "00.0000", "00.0000" }, none.trail.get(0));
	}

	private static void fix(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		// The fix carries the current time, so it reads as a recent one.
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	private static void idleFor(long ms) {
		// Advances the paused main looper by ms milliseconds, running the countdown ticks due in
		// that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static Panic newest() {
		// The last panic the backend recorded; an empty list makes get throw.
		List<Panic> panics = backend().getPanics();
		return panics.get(panics.size() - 1);
	}

	private Fragment shown(String tag) {
		return dash.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private Panic report(Fragment screen, String tag) {
		// Shows the screen with TestSupport.show, whose idling starts the countdown.
		return report(() -> show(dash, screen, tag));
	}

	/** Starts a countdown screen, lets it run out and waits until the reply (which sets ID_PANIC) is handled; the new panic or null. */
	private Panic report(Runnable start) {
		// Drains earlier started activities, so those after the report can be read alone.
		launched();
		int before = backend().getPanics().size();
		// "none" is a sentinel: the wait below ends only when handling the reply has overwritten
		// it.
		Preferences.setPreference(app(), "ID_PANIC", "none");
		start.run();
		idleFor(7000);
		idleUntil("panic reply", () -> !Preferences.getPreference(app(), "ID_PANIC").equals("none"));
		// If the backend recorded nothing new, null is returned, so callers that read fields of
		// the result need a panic to have been made.
		return backend().getPanics().size() > before ? newest() : null;
	}

	/** Commits the screen as TestSupport.show does, but stops once its view is up: idling would run the countdown out. */
	private <T extends Fragment> T open(T screen, String tag) {
		// commit only begins the transaction; nothing is idled.
		commit(dash, screen, tag);
		stepUntil(() -> screen.getView() != null);
		return screen;
	}

	/** Runs the main looper's tasks one by one until up holds, so a countdown can be watched from its start. */
	private static void stepUntil(BooleanSupplier up) {
		while (!up.getAsBoolean()) {
			// runOneTask runs just the next queued task; if up never holds, this loops for good.
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/** The activities started since the last look, oldest first: "call DIGITS" or the class's simple name. */
	private List<String> launched() {
		List<String> all = new ArrayList<String>();
		// getNextStartedActivity hands back the most recent intent first, so adding each at index
		// 0 puts the list in start order.
		for (Intent i; (i = shadowOf(dash).getNextStartedActivity()) != null;) {
			// Call intents keep only the digits of their number, so "tel:911" gives "call 911";
			// other intents keep only what follows the last dot of their short class name.
			all.add(0, Intent.ACTION_CALL.equals(i.getAction()) ? "call " + i.getData().getSchemeSpecificPart().replaceAll("\\D", "")
					: i.getComponent().getShortClassName().replaceAll(".*\\.", ""));
		}
		return all;
	}
}
