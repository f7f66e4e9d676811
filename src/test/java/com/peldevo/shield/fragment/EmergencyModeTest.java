/*
 * Checks that emergency mode, both as a dashboard fragment and as the Activity_Emergency_Mode
 * screen, keeps reporting while the server says Live and sends each location fix. It also checks
 * that mode stops when the server or the hour ends the alert, and that it is left only through the
 * stored PIN. Every AsyncTask the app runs goes through a counting executor, so tests measure
 * posts as the change in posts over an idleFor span. Panic state is read back from the backend by
 * the ID_PANIC preference.
 */
package com.peldevo.shield.fragment;

import static com.peldevo.shield.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.peldevo.shield.Consts;
import com.peldevo.shield.R;
import com.peldevo.shield.preferences.Preferences;
import com.peldevo.shield.ui.Activity_Emergency_Mode;
import com.peldevo.shield.ui.MainDashBoardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import example.backend.InstituteBackend.Panic;

/** Emergency mode (fragment and screen) reports the alert Live and each fix until the PIN deactivates it. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyModeTest {

	/**
	 * The dashboard built in setUp, whose main container current reads.
	 */
	private MainDashBoardActivity dash;
	/** Requests the app sends through its AsyncTasks (statusapi, updatePanic). */
	private final AtomicInteger posts = new AtomicInteger();

	@Before
	public void setUp() {
		// These statics outlive each test in one run, so every test starts from the same values.
		Consts.CAN_GO_BACK_FROM_EMERGENCY_MODE = false;
		Consts.IS_EMERGENCY_ARRIVED = false;
		// The test for the server ending the alert waits for counter to reach 0, so starting at 1
		// makes that change visible.
		Activity_Emergency_Mode.counter = 1;
		// Each AsyncTask run is counted and then handed to the real thread pool, so its network
		// call runs off the main looper.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			posts.incrementAndGet();
			AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
		});
		signedIn();
		dash = dashboard();
	}

	@Test
	public void emergencyModeAfterHelpLeavesOnlyWithTheRightPin() {
		dash.findViewById(R.id.getHelpButton).performClick();
		// Advances the looper clock 7 s so the delayed steps after the help press run without real
		// waiting.
		idleFor(7000);
		idleUntil("emergency mode", () -> current() instanceof EmergencyModeFragment);
		// Here open means the emergency fragment is still the current one.
		checkEmergency(current().getView(), dash::onBackPressed, () -> current() instanceof EmergencyModeFragment);
		assertTrue(current() instanceof VikingShieldDashboardFragment);
	}

	@Test
	public void emergencyScreenAfterTextPublicSafetyClosesOnlyWithTheRightPin() {
		Preferences.setPreference(app(), "PANIC_ENTRY", "3");
		show(dash, new TextPublicSafetyFragment(), TextPublicSafetyFragment.TAG);
		idleFor(7000);
		// The wait ignores a started intent with no component and holds out for an explicit one.
		idleUntil("emergency screen", () -> shadowOf(dash).peekNextStartedActivity() != null
				&& shadowOf(dash).peekNextStartedActivity().getComponent() != null);
		Intent intent = shadowOf(dash).getNextStartedActivity();
		// The test builds the screen itself from the captured intent.
		Activity_Emergency_Mode screen = Robolectric.buildActivity(Activity_Emergency_Mode.class, intent).setup().get();
		// Here open means not finishing, since the screen closes itself on the right PIN.
		checkEmergency(screen.getWindow().getDecorView(), screen::onBackPressed, () -> !screen.isFinishing());
	}

	/** A success 0 from statusapi (no live panic: a failed report leaves ID_PANIC "0") stops the Live posts. */
	@Test
	public void serverSayingTheAlertIsOverStopsTheLivePosts() {
		Preferences.setPreference(app(), "PANIC_ENTRY", "3");
		Preferences.setPreference(app(), "ID_PANIC", "0");
		show(dash, new EmergencyModeFragment(), EmergencyModeFragment.TAG);
		idleUntil("fragment told", () -> EmergencyModeFragment.counter == 0);
		// The baseline: any later post would lift posts above it.
		int sent = posts.get();
		idleFor(9000);
		assertEquals(sent, posts.get());
		// nor are fixes posted any more
		simulateFix();
		// simulateLocation hands the fix to listeners, and idling runs any handler it queued.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(sent, posts.get());

		// The screen reads the same preferences and is expected to stop as well and close itself
		// within 3 s.
		Activity_Emergency_Mode screen = Robolectric.buildActivity(Activity_Emergency_Mode.class).setup().get();
		idleUntil("screen told", () -> Activity_Emergency_Mode.counter == 0);
		sent = posts.get();
		idleFor(3000);
		assertTrue(screen.isFinishing());
		idleFor(6000);
		assertEquals(sent, posts.get());
	}

	/** The hour on the screen over, it reports Expired; pausing and resuming then posts nothing. */
	@Test
	public void anExpiredAlertStaysExpiredWhenTheScreenResumes() {
		ActivityController<MainDashBoardActivity> screen = helpRaised();
		String id = Preferences.getPreference(app(), "ID_PANIC");
		// Moves the clock an hour, past the alert's limit, until the backend reports Expired.
		ShadowSystemClock.advanceBy(Duration.ofHours(1));
		idleUntil("expired", () -> panic(id).status.equals("Expired"));
		int sent = posts.get();
		// Pausing and resuming must not start the Live posts again.
		screen.pause().resume();
		idleFor(6000);
		assertEquals(sent, posts.get());
	}

	/** The screen destroyed (a rotation) without the PIN lets go of the location updates it asked for. */
	@Test
	public void emergencyModeDestroyedWithoutThePinStopsItsLocationUpdates() {
		// The baseline count of NETWORK_PROVIDER requests, which may include listeners registered
		// elsewhere.
		int before = locationRequests();
		ActivityController<MainDashBoardActivity> screen = helpRaised();
		idleFor(6000);
		assertTrue(locationRequests() > before);
		screen.pause().stop().destroy();
		// Destroying without the PIN must remove exactly the requests emergency mode added.
		assertEquals(before, locationRequests());
	}

	/** A dashboard of its own whose help button raised a live alert, now in emergency mode. */
	private ActivityController<MainDashBoardActivity> helpRaised() {
		ActivityController<MainDashBoardActivity> screen = Robolectric.buildActivity(MainDashBoardActivity.class).setup();
		screen.get().findViewById(R.id.getHelpButton).performClick();
		idleFor(7000);
		// Looks up the fragment by tag on this controller's own dashboard, not on dash.
		idleUntil("emergency mode", () -> screen.get().getSupportFragmentManager().findFragmentByTag(EmergencyModeFragment.TAG) != null);
		return screen;
	}

	private static int locationRequests() {
		// Counts NETWORK_PROVIDER requests only.
		return shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).getLocationRequests(LocationManager.NETWORK_PROVIDER).size();
	}

	private static void simulateFix() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(44.51);
		fix.setLongitude(-93.2);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	/** Live posts while the server says 1, a fix reaches the panic's trail, back and a wrong PIN leave it Live, the PIN deactivates it. */
	private void checkEmergency(View screen, Runnable back, BooleanSupplier open) {
		String id = Preferences.getPreference(app(), "ID_PANIC");
		int sent = posts.get();
		idleFor(6000);
		// At least two posts in 6 s shows the reports repeat rather than going out once.
		assertTrue("Live posts", posts.get() >= sent + 2);
		simulateFix();
		// A trail entry already exists before the fix, so the simulated fix becomes entry 1,
		// asserted as the strings 44.51 and -93.2.
		idleUntil("fix posted", () -> panic(id).trail.size() == 2);
		assertArrayEquals(new String[] { "44.51", "-93.2" }, panic(id).trail.get(1));

		// Back must not leave emergency mode.
		back.run();
		type(screen, R.id.edEmergencyPin, "4321");
		screen.findViewById(R.id.btnDeactiveEmergency).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Invalid password", toast());
		// A wrong PIN clears the field, and the alert stays Live.
		assertEquals("", ((EditText) screen.findViewById(R.id.edEmergencyPin)).getText().toString());
		assertTrue(open.getAsBoolean());
		assertEquals("Live", panic(id).status);

		type(screen, R.id.edEmergencyPin, PIN);
		screen.findViewById(R.id.btnDeactiveEmergency).performClick();
		// Deactivation needs both the server status changing and the screen leaving emergency
		// mode.
		idleUntil("deactivated", () -> panic(id).status.equals("Deactivated") && !open.getAsBoolean());
	}

	private static Panic panic(String id) {
		// get throws NoSuchElementException when the backend holds no panic with this id.
		return backend().getPanics().stream().filter(p -> p.id.equals(id)).findFirst().get();
	}

	private Fragment current() {
		return dash.getSupportFragmentManager().findFragmentById(R.id.myMainLinearLayout);
	}

	private static void idleFor(long ms) {
		// Advances the main looper's clock and runs whatever falls due, so timed posts happen
		// without real sleeping.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
