/*
 * These tests check the crime map markers and the shuttle flow: route and stop pickers, the
 * next-three-pickups list and the live bus map. Markers are read back from the activity's
 * GoogleMap, which keeps them in the order they were added. clockAt and one test change the JVM's
 * default time zone and locale, so setUp saves both and tearDown restores them for later tests.
 * The map helper builds the activity and waits for a marker count. pick taps a picker field,
 * returns its dialog items and chooses one. stops and times build the stop list from LIBRARY and
 * read its rows back.
 */
package com.peldevo.shield.ui;

import static com.peldevo.shield.TestSupport.app;
import static com.peldevo.shield.TestSupport.dashboard;
import static com.peldevo.shield.TestSupport.idleUntil;
import static com.peldevo.shield.TestSupport.show;
import static com.peldevo.shield.TestSupport.signedIn;
import static com.peldevo.shield.TestSupport.started;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.peldevo.shield.Consts;
import com.peldevo.shield.R;
import com.peldevo.shield.fragment.ShuttleItemListFragment;
import com.peldevo.shield.fragment.ShuttleStopListFragment;
import com.peldevo.shield.model.ShuttleStopModel;
import com.peldevo.shield.preferences.PrefEntity;
import com.peldevo.shield.preferences.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The crime map and the shuttle, both on BasicMapDemoActivity. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	/**
	 * Six pickup times in order through one day, as 12-hour strings with AM/PM, for the Library
	 * stop.
	 */
	private static final String[] LIBRARY = { "07:30 AM", "09:30 AM", "12:00 PM", "03:15 PM", "06:45 PM", "10:00 PM" };

	private TimeZone zone;
	private Locale locale;

	@Before
	public void setUp() {
		// This is a static flag, so a value left set by another test class would otherwise leak
		// into these tests.
		Consts.IS_EMERGENCY_ARRIVED = false;
		zone = TimeZone.getDefault();
		locale = Locale.getDefault();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
		Locale.setDefault(locale);
	}

	@Test
	public void crimeMapShowsCrimesElseTheDevicePosition() {
		signedIn();
		// The count of 2 means the map must end up with exactly two markers: waiting stops at two,
		// and a third would fail the check.
		BasicMapDemoActivity map = map(new Intent().putExtra("title", app().getString(R.string.crimeMap)), 2);
		assertEquals("Crime Map", map.tvScreenTitle.getText().toString());
		assertMarker(markers(map).get(0), "Bicycle theft", "Reported at the library bike rack.", 44.4825, -93.1572);
		assertMarker(markers(map).get(1), "Vandalism", "Windows broken at parking lot C.", 44.4798, -93.1604);

		// Institute "2" has no crimes on record: the map marks the device instead.
		Preferences.setPreference(app(), PrefEntity.INSTITUTE_ID, "2");
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(44.47);
		here.setLongitude(-93.17);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		map = map(new Intent().putExtra("title", app().getString(R.string.crimeMap)), 1);
		assertMarker(markers(map).get(0), "You", "Your current location", 44.47, -93.17);
	}

	@Test
	public void shuttleShowsRoutesStopsNextThreePickupsAndTheBus() {
		signedIn();
		MainDashBoardActivity dashboard = dashboard();
		View list = show(dashboard, new ShuttleItemListFragment(), ShuttleItemListFragment.TAG).getView();
		assertEquals("Shuttle", dashboard.tvScreenTitle.getText().toString());
		// A visible stop field is the sign that the routes have loaded.
		idleUntil("routes", () -> list.findViewById(R.id.SelectBusLocationEditText).getVisibility() == View.VISIBLE);

		assertArrayEquals(new String[] { "Campus Loop", "Downtown Express" }, pick(list, R.id.SelectBusRouteEditText, 0));
		// The latest dialog, the loading one while stops are fetched, must close before the stop
		// picker is read.
		idleUntil("stops", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertArrayEquals(new String[] { "Library", "Student Union" }, pick(list, R.id.SelectBusLocationEditText, 0));
		assertEquals("North entrance", ((TextView) list.findViewById(R.id.RouteDescriptionTextView)).getText().toString());
		// Downtown Express's stops fail to load: the stop field offers none of the Campus Loop's.
		String server = Preferences.getPreference(app(), PrefEntity.INSTITUTE_SERVER_URL);
		// The server URL points at a page that does not exist, so the stop request for the second
		// route fails.
		Preferences.setPreference(app(), PrefEntity.INSTITUTE_SERVER_URL, "https://server.example/missing.php?");
		pick(list, R.id.SelectBusRouteEditText, 1);
		idleUntil("no stops", () -> !ShadowDialog.getLatestDialog().isShowing());
		AlertDialog routes = ShadowAlertDialog.getLatestAlertDialog();
		list.findViewById(R.id.SelectBusLocationEditText).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Tapping the stop field must open no new dialog; the latest one is still the route
		// picker.
		assertSame(routes, ShadowAlertDialog.getLatestAlertDialog());
		Preferences.setPreference(app(), PrefEntity.INSTITUTE_SERVER_URL, server);
		pick(list, R.id.SelectBusRouteEditText, 0);
		idleUntil("stops", () -> !ShadowDialog.getLatestDialog().isShowing());
		pick(list, R.id.SelectBusLocationEditText, 0);
		// At 12:00 the 12:00 pickup is still to come.
		clockAt(12, 0);
		list.findViewById(R.id.SearchButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment stops = dashboard.getSupportFragmentManager().findFragmentByTag(ShuttleStopListFragment.TAG);
		assertEquals("Shuttle Stops", dashboard.tvScreenTitle.getText().toString());
		assertArrayEquals(new String[] { "12:00 PM", "03:15 PM", "06:45 PM" }, times(stops));
		stops.getView().findViewById(R.id.ViewLiveButton).performClick();
		Intent live = started(dashboard);
		assertEquals(BasicMapDemoActivity.class.getName(), live.getComponent().getClassName());
		BasicMapDemoActivity map = map(live, 1);
		assertEquals("Bus Location", map.tvScreenTitle.getText().toString());
		// The bus marker carries no title or snippet, only a position.
		assertMarker(markers(map).get(0), null, null, 44.4812, -93.159);
	}

	@Test
	public void nextThreePickupsWrapPastTheLastOfTheDay() {
		MainDashBoardActivity dashboard = dashboard();
		clockAt(20, 0);
		// At 20:00 only 10:00 PM is left today, so the list wraps to the two earliest pickups. At
		// 23:00 nothing is left, so it shows the first three.
		assertArrayEquals(new String[] { "10:00 PM", "07:30 AM", "09:30 AM" }, times(stops(dashboard)));
		clockAt(23, 0);
		Fragment stops = stops(dashboard);
		assertArrayEquals(new String[] { "07:30 AM", "09:30 AM", "12:00 PM" }, times(stops));
		// Back to it from a later screen: the same three rows, not six.
		stops(dashboard);
		dashboard.getSupportFragmentManager().popBackStackImmediate();
		assertArrayEquals(new String[] { "07:30 AM", "09:30 AM", "12:00 PM" }, times(stops));
		// A device language with other AM/PM markers still reads the schedule.
		Locale.setDefault(Locale.JAPAN);
		clockAt(20, 0);
		assertArrayEquals(new String[] { "10:00 PM", "07:30 AM", "09:30 AM" }, times(stops(dashboard)));
	}

	/** Makes the local time of day hour:minute now, through the default time zone's offset. */
	private static void clockAt(int hour, int minute) {
		long day = 24 * 3600 * 1000L;
		// The code subtracts the UTC time of day (epoch millis mod a day) from the target and
		// wraps the result into [0, day). For example, if UTC is 18:00 (64,800,000 ms) and the
		// target is 12:00 (43,200,000), floorMod(-21,600,000) gives 64,800,000.
		long offset = Math.floorMod((hour * 60 + minute) * 60000L - System.currentTimeMillis() % day, day);
		// Offsets over half a day become negative, so that example gives -6 h, and 18:00 UTC reads
		// as 12:00. The result fits in an int, because it lies within ±12 h.
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "Clock"));
	}

	/** The stop screen as the Search button shows it, for the Library stop of the Campus Loop. */
	private static Fragment stops(MainDashBoardActivity dashboard) {
		ArrayList<ShuttleStopModel> times = new ArrayList<ShuttleStopModel>();
		for (String time : LIBRARY) {
			ShuttleStopModel model = new ShuttleStopModel();
			model.setPickupTime(time);
			times.add(model);
		}
		Bundle arguments = new Bundle();
		// The list is passed as a Serializable under "pickuptime", with "busid" "1", which is the
		// same shape the Search button's screen receives.
		arguments.putSerializable("pickuptime", times);
		arguments.putString("busid", "1");
		ShuttleStopListFragment stops = new ShuttleStopListFragment();
		stops.setArguments(arguments);
		return show(dashboard, stops, ShuttleStopListFragment.TAG);
	}

	private static String[] times(Fragment stops) {
		ListView list = (ListView) stops.getView().findViewById(R.id.ShuttleStopListView);
		String[] times = new String[list.getAdapter().getCount()];
		for (int i = 0; i < times.length; i++) {
			// Each row is rendered through the adapter with no recycled view, and its tv_zone_name
			// text is read.
			times[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_zone_name)).getText().toString();
		}
		return times;
	}

	/** Taps a picker field, returns the items its dialog offers and picks one. */
	private static String[] pick(View root, int field, int item) {
		// The field is tapped with a touch-down event, not performClick, to open its picker
		// dialog.
		root.findViewById(field).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The items are copied out before the click, and idling afterwards lets the pick's work,
		// such as loading stops, start.
		CharSequence[] items = shadowOf(dialog).getItems();
		shadowOf(dialog).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
		String[] names = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			names[i] = items[i].toString();
		}
		return names;
	}

	private static BasicMapDemoActivity map(Intent intent, int markers) {
		BasicMapDemoActivity map = Robolectric.buildActivity(BasicMapDemoActivity.class,
				intent.setClass(app(), BasicMapDemoActivity.class)).setup().get();
		// This waits for at least the expected count, and then the assertion requires exactly that
		// count.
		idleUntil("markers", () -> markers(map).size() >= markers);
		assertEquals(markers, markers(map).size());
		return map;
	}

	private static List<Marker> markers(BasicMapDemoActivity map) {
		return ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers();
	}

	private static void assertMarker(Marker marker, String title, String snippet, double latitude, double longitude) {
		assertEquals(title, marker.getTitle());
		assertEquals(snippet, marker.getSnippet());
		// A 1e-9 tolerance needs the coordinates to match to nine decimal places.
		assertEquals(latitude, marker.getPosition().latitude, 1e-9);
		assertEquals(longitude, marker.getPosition().longitude, 1e-9);
	}
}
