/*
 * Robolectric tests drive MainDashBoardActivity. They cover the hand-off from
 * SelectOrganizationActivity, the tile label colours, and tiles that either start a call intent or
 * swap in another screen once a 100 ms pressed state has run. They also cover the "chat" and
 * "crime" Identity extras, and the round trip through NewEmergencyArrivedActivity. The tests share
 * the static flags in Consts and the app-wide Preferences, so setUp resets both flags and signs in
 * before each test. The helpers after100ms and arrive supply the timing and the pause/resume order
 * that the tile and emergency checks depend on.
 */
package com.peldevo.shield.ui;

import static com.peldevo.shield.TestSupport.app;
import static com.peldevo.shield.TestSupport.dashboard;
import static com.peldevo.shield.TestSupport.signedIn;
import static com.peldevo.shield.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TextView;

import com.peldevo.shield.Consts;
import com.peldevo.shield.R;
import com.peldevo.shield.fragment.ChatFragment;
import com.peldevo.shield.fragment.ProfileFragment;
import com.peldevo.shield.fragment.ServicesTipsFragment;
import com.peldevo.shield.fragment.SubmitTipFragment;
import com.peldevo.shield.fragment.VikingShieldDashboardFragment;
import com.peldevo.shield.fragment.WhatToDoCategoryFragment;
import com.peldevo.shield.preferences.PrefEntity;
import com.peldevo.shield.preferences.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The dashboard, services & tips, chat and the new emergency prompt. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	/**
	 * The text labels under the five dashboard tiles, checked for their colour both with and
	 * without institute colours.
	 */
	private static final int[] TILE_LABELS = { R.id.tv_iReport, R.id.tv_driving, R.id.tv_service_tips,
			R.id.tvfriend_watch, R.id.tv1_walk };

	@Before
	public void setUp() {
		// These are static fields, so a value left behind by an earlier test would carry into the
		// next one; each test starts with no emergency pending and no open request.
		Consts.IS_EMERGENCY_ARRIVED = false;
		Consts.IS_USER_WANTS_TO_OPEN = false;
		signedIn();
	}

	@Test
	public void launcherOpensDashboardInInstituteColoursAndCarWalkTilesCall() {
		// setup() runs create, start and resume, so the launcher has already chosen its next
		// screen when started() is read.
		SelectOrganizationActivity launcher = Robolectric.buildActivity(SelectOrganizationActivity.class).setup().get();
		Intent next = started(launcher);
		assertEquals(MainDashBoardActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(launcher.isFinishing());

		// The dashboard is built from the launcher's own intent, so it gets exactly the extras the
		// launcher sent.
		MainDashBoardActivity dashboard = Robolectric.buildActivity(MainDashBoardActivity.class, next).setup().get();
		Fragment home = dashboard.getSupportFragmentManager().findFragmentByTag(VikingShieldDashboardFragment.TAG);
		assertTrue(home.isResumed());
		// Institute "4" sends header 0,59,111 and text 255,255,255.
		for (int label : TILE_LABELS) {
			assertEquals(Color.rgb(0, 59, 111), ((TextView) home.getView().findViewById(label)).getCurrentTextColor());
		}
		// The title uses the institute's text colour, while the tile labels above use its header
		// colour.
		assertEquals(Color.WHITE, dashboard.tvScreenTitle.getCurrentTextColor());
		assertEquals(app().getString(R.string.app_name), dashboard.tvScreenTitle.getText().toString());

		for (int tile : new int[] { R.id.iv_car, R.id.iv_walk }) {
			home.getView().findViewById(tile).performClick();
			// Each tile acts only after its 100 ms pressed state, so without this idle no intent
			// would have been started yet.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent call = started(dashboard);
			assertEquals(Intent.ACTION_CALL, call.getAction());
			// The number is compared as an exact string, including the space after the area code.
			assertEquals("tel:(555) 555-0100", call.getDataString());
		}
	}

	/** The dashboard gone (a rotation) within a tile's 100 ms pressed state: the tile opens and calls nothing. */
	@Test
	public void tilesDoNothingOnceTheDashboardIsGone() {
		for (int tile : new int[] { R.id.iv_service_tips, R.id.iv_friend_watch, R.id.iv_ireport, R.id.iv_car, R.id.iv_walk }) {
			// Each tile gets a new activity, because the previous one has been destroyed.
			ActivityController<MainDashBoardActivity> dashboard = Robolectric.buildActivity(MainDashBoardActivity.class).setup();
			dashboard.get().findViewById(tile).performClick();
			// The activity is torn down before the delayed action is allowed to run, which is the
			// order a rotation inside the 100 ms would produce.
			dashboard.pause().stop().destroy();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			assertNull(shadowOf(dashboard.get()).getNextStartedActivity());
		}
	}

	@Test
	public void tilesFallBackToTitleColourWithoutInstituteColours() {
		// With the header colour preference emptied, the labels are expected to use the
		// app_title_background colour resource instead.
		Preferences.setPreference(app(), PrefEntity.COLOR_HEADER_G, "");
		Fragment home = dashboard().getSupportFragmentManager().findFragmentByTag(VikingShieldDashboardFragment.TAG);
		for (int label : TILE_LABELS) {
			assertEquals(app().getResources().getColor(R.color.app_title_background),
					((TextView) home.getView().findViewById(label)).getCurrentTextColor());
		}
	}

	@Test
	public void servicesTilesCallAndOpenTheirScreens() {
		MainDashBoardActivity dashboard = dashboard();
		dashboard.getSupportFragmentManager().findFragmentByTag(VikingShieldDashboardFragment.TAG).getView()
				.findViewById(R.id.iv_service_tips).performClick();
		Fragment services = after100ms(dashboard, ServicesTipsFragment.TAG);
		assertEquals(app().getString(R.string.serviceTips), dashboard.tvScreenTitle.getText().toString());

		services.getView().findViewById(R.id.iv_define_request_transport).performClick();
		// Idling lets the call tile's delayed action run; the services screen must still be the
		// one resumed under its tag.
		after100ms(dashboard, ServicesTipsFragment.TAG);
		Intent call = started(dashboard);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// This number has no space after the area code, unlike the dashboard's car and walk tiles.
		assertEquals("tel:(555)555-0100", call.getDataString());

		services.getView().findViewById(R.id.iv_select_submit_a_tip).performClick();
		after100ms(dashboard, SubmitTipFragment.TAG);
		// Back is expected to pop the submit-tip screen. The services screen is then looked up
		// again by tag instead of reusing the earlier reference.
		dashboard.onBackPressed();
		services = after100ms(dashboard, ServicesTipsFragment.TAG);

		// The profile form opens behind the PIN prompt; what-to-do is in WhatToDoTest.
		services.getView().findViewById(R.id.iv_select_profile).performClick();
		Fragment profile = after100ms(dashboard, ProfileFragment.TAG);
		assertEquals("profile", profile.getArguments().getString("form"));
		// The PIN prompt is a separate activity started on top of the dashboard, while the profile
		// screen resumes underneath it.
		assertEquals(ProfileAlertActivity.class.getName(), started(dashboard).getComponent().getClassName());
	}

	/** Runs the tile's 100 ms pressed state and returns the screen then shown under tag. */
	private static Fragment after100ms(MainDashBoardActivity dashboard, String tag) {
		// Runs main-looper tasks due within the next 100 ms, which covers the tile's delayed
		// action.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Fragment fragment = dashboard.getSupportFragmentManager().findFragmentByTag(tag);
		// Fails with the tag in the message when the screen is missing or not resumed.
		assertTrue(tag + " shown", fragment != null && fragment.isResumed());
		return fragment;
	}

	@Test
	public void chatPushOpensServerPageInWebView() {
		// As the ireport push's notification opens the dashboard.
		String url = Preferences.getPreference(app(), PrefEntity.SERVER_URL) + "ireport_chat_app_view.php?inst_id=4&userid="
				+ Preferences.getPreference(app(), PrefEntity.USER_ID);
		// The "chat" Identity extra together with a URL makes the dashboard open its chat screen
		// directly and load that exact URL.
		MainDashBoardActivity dashboard = Robolectric.buildActivity(MainDashBoardActivity.class,
				new Intent(app(), MainDashBoardActivity.class).putExtra("Identity", "chat").putExtra("URL", url)).setup().get();
		Fragment chat = dashboard.getSupportFragmentManager().findFragmentByTag(ChatFragment.TAG);
		assertTrue(chat instanceof ChatFragment);
		assertEquals(app().getString(R.string.chat), dashboard.tvScreenTitle.getText().toString());
		assertEquals(url, shadowOf((WebView) chat.getView().findViewById(R.id.wvSupport)).getLastLoadedUrl());
	}

	@Test
	public void crimeIdentityShowsNoScreenAndBackLeaves() {
		MainDashBoardActivity dashboard = Robolectric.buildActivity(MainDashBoardActivity.class,
				new Intent(app(), MainDashBoardActivity.class).putExtra("Identity", "crime")).setup().get();
		// With the "crime" identity no screen is pushed, so the first back press finishes the
		// activity.
		dashboard.onBackPressed();
		assertTrue(dashboard.isFinishing());
	}

	@Test
	public void newEmergencyNotNowKeepsScreenAndOpenShowsWhatToDo() {
		// This is set before the dashboard is built, and it stays set for both arrivals below.
		Preferences.setPreference(app(), "is_app_active", true);
		ActivityController<MainDashBoardActivity> dashboard = Robolectric.buildActivity(MainDashBoardActivity.class).setup();

		arrive(dashboard, R.id.btn_alert_dialog_not_now);
		// "Not now" must leave no screen under the chat tag and clear the arrival flag.
		assertNull(dashboard.get().getSupportFragmentManager().findFragmentByTag(ChatFragment.TAG));
		assertFalse(Consts.IS_EMERGENCY_ARRIVED);

		arrive(dashboard, R.id.btn_alert_dialog_open);
		// "Open" puts a WhatToDoCategoryFragment under ChatFragment's tag, and the open request
		// flag is consumed again on resume.
		assertTrue(dashboard.get().getSupportFragmentManager().findFragmentByTag(ChatFragment.TAG) instanceof WhatToDoCategoryFragment);
		assertFalse(Consts.IS_USER_WANTS_TO_OPEN);
	}

	/** An emergency push while the dashboard is in front: the prompt covers it, button is pressed, it returns. */
	private static void arrive(ActivityController<MainDashBoardActivity> dashboard, int button) {
		// The flag is raised before the pause, so the prompt and the resumed dashboard both see
		// the same pending emergency.
		Consts.IS_EMERGENCY_ARRIVED = true;
		dashboard.pause();
		NewEmergencyArrivedActivity prompt = Robolectric.buildActivity(NewEmergencyArrivedActivity.class).setup().get();
		prompt.findViewById(button).performClick();
		assertTrue(prompt.isFinishing());
		// The resume, followed by an idle of the main looper, lets the dashboard act on whatever
		// the prompt button left in Consts.
		dashboard.resume();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
