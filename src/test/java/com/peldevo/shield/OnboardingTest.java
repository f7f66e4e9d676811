/*
 * Walks the first-run flow against the local InstituteBackend: the launcher's institute and zone
 * lists, the zone picker reached from registration, terms, the tutorial pager and push
 * registration. The helpers build on each other: launcher starts the backend and waits for
 * institutes, zones taps the first institute and waits for its zones, and onboard ticks rows and
 * presses Continue until RegisterActivity starts. Most assertions read stored preferences through
 * pref and rows freshly built by row. Backend replies come back on the main looper, so waits go
 * through idleUntil.
 */
package com.peldevo.shield;

import static com.peldevo.shield.TestSupport.app;
import static com.peldevo.shield.TestSupport.backend;
import static com.peldevo.shield.TestSupport.idleUntil;
import static com.peldevo.shield.TestSupport.started;
import static com.peldevo.shield.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.peldevo.shield.preferences.PrefEntity;
import com.peldevo.shield.preferences.Preferences;
import com.peldevo.shield.ui.MainDashBoardActivity;
import com.peldevo.shield.ui.RegisterActivity;
import com.peldevo.shield.ui.SelectOrganizationActivity;
import com.peldevo.shield.ui.SelectZoneDialogActivity;
import com.peldevo.shield.ui.TermsConditionActivity;
import com.peldevo.shield.ui.TutorialScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Institute and zones, the zone dialog, terms, tutorial, push registration. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

	@Test
	public void chooseInstituteAndZones_listsInstitute4_storesZonesAndBranding_opensRegister() {
		// Rows 0 and 2 are ticked, and ZONE_ID then holds their ids in row order joined by a
		// comma, 41,43 below.
		SelectOrganizationActivity select = onboard(0, 2);

		ListView institutes = (ListView) select.findViewById(R.id.lv_organizations);
		assertEquals(1, institutes.getCount());
		assertEquals("Northfield State University", text(row(institutes, 0), R.id.tv_organization_name));
		assertEquals(3, ((ListView) select.findViewById(R.id.lv_notification_groups)).getCount());
		assertEquals(View.VISIBLE, select.findViewById(R.id.ll_notification_group).getVisibility());
		// The launcher finishes itself once RegisterActivity is started.
		assertTrue(select.isFinishing());
		assertEquals("4", pref(PrefEntity.INSTITUTE_ID));
		assertEquals("https://server.example/api/911_cellular.php?", pref(PrefEntity.INSTITUTE_SERVER_URL));
		assertEquals("41,43", pref(PrefEntity.ZONE_ID));
		assertEquals("North Campus,Residence Halls", pref(PrefEntity.ZONE_NAME));
		assertEquals("Northfield Safe", pref(PrefEntity.CUSTOM_TITLE));
		// The header colour is stored as three component preferences, joined here into 0,59,111,
		// the same colour the tutorial test expects through Color.rgb.
		assertEquals("0,59,111", pref(PrefEntity.COLOR_HEADER_R) + "," + pref(PrefEntity.COLOR_HEADER_G) + ","
				+ pref(PrefEntity.COLOR_HEADER_B));
		assertEquals("255,255,255", pref(PrefEntity.COLOR_TEXT_R) + "," + pref(PrefEntity.COLOR_TEXT_G) + ","
				+ pref(PrefEntity.COLOR_TEXT_B));
		assertEquals("https://server.example/", pref(PrefEntity.SERVER_URL));
	}

	@Test
	public void zoneTickStaysWithItsZoneWhenItsRowIsRecycled() {
		SelectOrganizationActivity select = launcher();
		ListView zones = zones(select);
		// row builds a view with no convertView; the same view is then handed back for position 1,
		// as a ListView reuses rows when scrolling.
		View recycled = row(zones, 0);
		recycled.findViewById(R.id.ll_institute_zone).performClick();
		// Rebinding the view to row 1 must not carry row 0's tick over, so ZONE_ID stays 41 only
		// if the tick is kept per zone rather than per view.
		zones.getAdapter().getView(1, recycled, zones);
		select.findViewById(R.id.btn_continue).performClick();
		assertEquals("41", pref(PrefEntity.ZONE_ID));
		idleUntil("institute detail", () -> shadowOf(select).peekNextStartedActivity() != null);
	}

	@Test
	public void continueWithoutInstituteOrZone_toastsAndFetchesNothing() {
		SelectOrganizationActivity select = launcher();
		View next = select.findViewById(R.id.btn_continue);

		// Nothing chosen yet: a toast appears, and the latest dialog not showing means no detail
		// fetch's progress dialog came up.
		next.performClick();
		assertEquals("Kindly select institute", toast());
		assertFalse("detail fetch's progress dialog", ShadowDialog.getLatestDialog().isShowing());

		// An institute is now chosen, but no zone is ticked.
		zones(select);
		next.performClick();
		assertEquals("Kindly select zone", toast());
		assertFalse("detail fetch's progress dialog", ShadowDialog.getLatestDialog().isShowing());
		assertEquals("", pref(PrefEntity.ZONE_ID));
		// Running the looper delivers anything pending, and still no screen is started.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(select).getNextStartedActivity());
	}

	@Test
	public void instituteAndZoneReplies_keepOnlyInstitute4AfterElement0_zonesOnlyUnderSuccess1() {
		SelectOrganizationActivity select = launcher();
		ListView institutes = (ListView) select.findViewById(R.id.lv_organizations);
		// Replies are fed straight to onTaskCompleted, code 1 for institutes and 2 for zones.
		// Element 0 is skipped even though its inst_id is 4, and inst_id 7 is dropped, which
		// leaves A and C.
		select.onTaskCompleted("{\"AllInstitution_name\":[{\"inst_id\":\"4\",\"inst_name\":\"Status\"},"
				+ "{\"inst_id\":\"4\",\"inst_name\":\"A\"},{\"inst_id\":\"7\",\"inst_name\":\"B\"},"
				+ "{\"inst_id\":\"4\",\"inst_name\":\"C\"}]}", 1);
		assertEquals(2, institutes.getCount());
		assertEquals("A", text(row(institutes, 0), R.id.tv_organization_name));
		assertEquals("C", text(row(institutes, 1), R.id.tv_organization_name));

		ListView zones = (ListView) select.findViewById(R.id.lv_notification_groups);
		// With success 0 in element 0, the zone entry after it is ignored, the list stays empty
		// and its panel is hidden.
		select.onTaskCompleted("{\"ZoneDetail\":[{\"success\":\"0\"},{\"zone_id\":\"41\",\"zone_name\":\"North Campus\"}]}", 2);
		assertEquals(0, zones.getCount());
		assertEquals(View.GONE, select.findViewById(R.id.ll_notification_group).getVisibility());
		// The list fed directly leaves no institute selected, so Continue toasts about the
		// institute first.
		select.findViewById(R.id.btn_continue).performClick();
		assertEquals("Kindly select institute", toast());
	}

	@Test
	public void pickZones_fromRegisterGroupField_preTicksSaved_savesTickedAndShowsNames() {
		// Only zone row 0 is ticked, so North Campus is the saved zone the field shows.
		onboard(0);
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		EditText group = (EditText) register.findViewById(R.id.edt_registration_notification_group);
		assertEquals("North Campus", group.getText().toString());

		// Tapping the field starts SelectZoneDialogActivity for a result, and the test builds that
		// activity from the captured intent.
		group.performClick();
		IntentForResult pick = shadowOf(register).getNextStartedActivityForResult();
		assertEquals(SelectZoneDialogActivity.class.getName(), pick.intent.getComponent().getClassName());
		ActivityController<SelectZoneDialogActivity> dialog = Robolectric.buildActivity(SelectZoneDialogActivity.class,
				pick.intent).setup();
		ListView list = (ListView) dialog.get().findViewById(R.id.lv_select_zone);
		assertEquals(3, list.getCount());
		assertTrue("saved zone pre-ticked", ticked(list, 0));
		assertFalse(ticked(list, 1));

		row(list, 1).findViewById(R.id.ll_institute_zone).performClick();
		// The choice is expected to be saved by the time pause returns, and the dialog to be
		// finishing by then.
		dialog.pause();
		assertTrue(dialog.get().isFinishing());
		assertEquals("41,42", pref(PrefEntity.ZONE_ID));
		assertEquals("North Campus,South Campus", pref(PrefEntity.ZONE_NAME));

		// The result carries null data, so the field can only show the new names from the saved
		// ZONE_NAME.
		shadowOf(register).receiveResult(pick.intent, Activity.RESULT_OK, null);
		assertEquals("North Campus,South Campus", group.getText().toString());
	}

	@Test
	public void zoneDialogWithNoZonesListed_keepsSavedZones() {
		Preferences.setPreference(app(), PrefEntity.ZONE_ID, "41");
		Preferences.setPreference(app(), PrefEntity.ZONE_NAME, "North Campus");
		// Two cached lists with no usable zone: an empty cache, and a reply whose element 0 says
		// success 0.
		for (String cached : new String[] { "", "{\"ZoneDetail\":[{\"success\":\"0\"}]}" }) {
			Preferences.setPreference(app(), "zone_array_list", cached);
			// Pausing with nothing listed must not replace the saved zones with an empty choice.
			Robolectric.buildActivity(SelectZoneDialogActivity.class).setup().pause();
			assertEquals("41", pref(PrefEntity.ZONE_ID));
			assertEquals("North Campus", pref(PrefEntity.ZONE_NAME));
		}
	}

	@Test
	public void acceptTerms_untickedToastsAndStays_labelTicks_acceptOpensDashboard() {
		TermsConditionActivity terms = Robolectric.buildActivity(TermsConditionActivity.class).setup().get();
		View accept = terms.findViewById(R.id.imgIAccept);

		// With the box unticked, Accept toasts and neither starts a screen nor finishes.
		accept.performClick();
		assertEquals("Please Accept Terms & Conditions", toast());
		assertNull(shadowOf(terms).getNextStartedActivity());
		assertFalse(terms.isFinishing());

		// Tapping the label ticks the checkbox.
		terms.findViewById(R.id.lbltermCond).performClick();
		assertTrue(((CheckBox) terms.findViewById(R.id.terms_Condition_checkbox)).isChecked());
		accept.performClick();
		assertEquals(MainDashBoardActivity.class.getName(), started(terms).getComponent().getClassName());
		assertTrue(terms.isFinishing());
	}

	@Test
	public void tutorial_fromRegister_pagesInInstituteColours_continueHeaderCloses() {
		// onboard stores the institute's header and text colours, which the tutorial uses for its
		// page headers.
		onboard(0);
		// With isfromregister true, the last page's header closes the tutorial instead of opening
		// the dashboard.
		Intent fromRegister = new Intent(app(), TutorialScreenActivity.class).putExtra("isfromregister", true);
		TutorialScreenActivity tutorial = Robolectric.buildActivity(TutorialScreenActivity.class, fromRegister).setup().get();
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.awesomepager);
		// Idling lets the pager add its pages as children, so header can find them.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Consts.TUTORIAL_SCREEN.length, pager.getAdapter().getCount());

		// Header texts carry a leading and a trailing space, and header matches the exact string.
		TextView first = header(pager, " Tutorial Screen ");
		assertEquals(Color.rgb(0, 59, 111), ((ColorDrawable) first.getBackground()).getColor());
		assertEquals(Color.WHITE, first.getCurrentTextColor());

		// Jumps to the last page without scrolling. ViewPager keeps only the current page and its
		// neighbours as children, so the Continue header is found only after this jump.
		pager.setCurrentItem(Consts.TUTORIAL_SCREEN.length - 1, false);
		shadowOf(Looper.getMainLooper()).idle();
		TextView last = header(pager, " Continue ");
		// The last page's header is red, unlike the white text on the first page.
		assertEquals(Color.RED, last.getCurrentTextColor());
		last.performClick();
		assertTrue(tutorial.isFinishing());
		// Closing returns to whatever started the tutorial, so nothing new starts.
		assertNull(shadowOf(tutorial).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void tutorial_withoutRegisterFlag_headerOpensDashboard() {
		onboard(0);
		// Built without the extra, so the header leads to the dashboard.
		TutorialScreenActivity tutorial = Robolectric.buildActivity(TutorialScreenActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		TextView header = header((ViewPager) tutorial.findViewById(R.id.awesomepager), " Tutorial Screen ");
		assertEquals(app().getResources().getDimension(R.dimen.font_small), header.getTextSize(), 0.01f);
		header.performClick();
		assertEquals(MainDashBoardActivity.class.getName(), started(tutorial).getComponent().getClassName());
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void pushRegistration_twoSecondsAfterLaunch_storesGcmId_laterLaunchesSkipIt() {
		Application application = (Application) app();
		launcher();
		// Nothing is started at launch, because registration waits.
		assertNull(shadowOf(application).getNextStartedService());
		// idleFor moves the looper clock two seconds and runs the delayed post, which starts the
		// registration service.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent registration = shadowOf(application).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		// Handling the captured intent is expected to store the same ID in GCMRegistrar and in
		// GCM_REG_ID.
		Robolectric.buildService(GCMIntentService.class, registration).create().get().onHandleIntent(registration);
		String id = GCMRegistrar.getRegistrationId(application);
		assertFalse(id.isEmpty());
		assertEquals(id, pref(PrefEntity.GCM_REG_ID));

		// A second launch finds the saved ID and starts no service.
		launcher();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(application).getNextStartedService());
		assertEquals(id, pref(PrefEntity.GCM_REG_ID));
	}

	/** The launcher screen with the backend's institute list shown. */
	private static SelectOrganizationActivity launcher() {
		// The backend is started before the activity so its first request gets an answer.
		backend();
		SelectOrganizationActivity select = Robolectric.buildActivity(SelectOrganizationActivity.class).setup().get();
		ListView institutes = (ListView) select.findViewById(R.id.lv_organizations);
		// The adapter may still be null until the reply arrives, so both checks are needed.
		idleUntil("institutes", () -> institutes.getAdapter() != null && institutes.getCount() > 0);
		return select;
	}

	/** Taps the first institute and waits for its zones. */
	private static ListView zones(SelectOrganizationActivity select) {
		ListView institutes = (ListView) select.findViewById(R.id.lv_organizations);
		// The row passed is newly built, not one laid out in the list, and position 0 with id 0
		// selects the first institute.
		institutes.performItemClick(row(institutes, 0), 0, 0);
		ListView zones = (ListView) select.findViewById(R.id.lv_notification_groups);
		idleUntil("zones", () -> zones.getAdapter() != null && zones.getCount() > 0);
		return zones;
	}

	/** As a user runs it: the first institute, the given zone rows ticked, Continue, until RegisterActivity starts. */
	private static SelectOrganizationActivity onboard(int... zoneRows) {
		SelectOrganizationActivity select = launcher();
		ListView zones = zones(select);
		for (int i : zoneRows) {
			// Ticks go through each row's ll_institute_zone click, as in the other tests.
			row(zones, i).findViewById(R.id.ll_institute_zone).performClick();
		}
		select.findViewById(R.id.btn_continue).performClick();
		// peek leaves the intent queued so that started can take it for the assertion.
		idleUntil("institute detail", () -> shadowOf(select).peekNextStartedActivity() != null);
		assertEquals(RegisterActivity.class.getName(), started(select).getComponent().getClassName());
		return select;
	}

	private static View row(ListView list, int position) {
		// A fresh row from the adapter with no convertView. It is not attached to the list, so
		// clicks act only through the listeners the adapter set on it.
		return list.getAdapter().getView(position, null, list);
	}

	private static boolean ticked(ListView list, int position) {
		return ((CheckBox) row(list, position).findViewById(R.id.cb_check_status)).isChecked();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String pref(String key) {
		return Preferences.getPreference(app(), key);
	}

	/** The header of the tutorial page now laid out in the pager whose text is the given one. */
	private static TextView header(ViewPager pager, String text) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Each page is taken as a ViewGroup whose first child is the header TextView; another
			// layout fails here with a ClassCastException.
			TextView header = (TextView) ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
			if (header.getText().toString().equals(text)) {
				return header;
			}
		}
		// fail throws, so the return after it is only there to satisfy the compiler.
		fail("no page headed " + text);
		return null;
	}
}
