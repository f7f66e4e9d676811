/*
 * Drives registration and the PIN-guarded profile editor as a user would, then checks what reached
 * the in-test backend, the stored preferences, the toasts and the activities started. Registration
 * tests fill the register screen's form, tap submit, and wait with idleUntil for the reply before
 * asserting. Profile tests sign in, walk the dashboard tiles with openProfile, answer the PIN
 * prompt activity by hand and pass its result back to the dashboard, because the two activities
 * are built separately. The text and findText helpers read a form field and search a view tree by
 * visible text.
 */
package com.peldevo.shield.fragment;

import static com.peldevo.shield.TestSupport.app;
import static com.peldevo.shield.TestSupport.backend;
import static com.peldevo.shield.TestSupport.fill;
import static com.peldevo.shield.TestSupport.idleUntil;
import static com.peldevo.shield.TestSupport.registerScreen;
import static com.peldevo.shield.TestSupport.signedIn;
import static com.peldevo.shield.TestSupport.started;
import static com.peldevo.shield.TestSupport.toast;
import static com.peldevo.shield.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.peldevo.shield.R;
import com.peldevo.shield.preferences.PrefEntity;
import com.peldevo.shield.preferences.Preferences;
import com.peldevo.shield.ui.MainDashBoardActivity;
import com.peldevo.shield.ui.ProfileAlertActivity;
import com.peldevo.shield.ui.RegisterActivity;
import com.peldevo.shield.ui.TermsConditionActivity;
import com.peldevo.shield.ui.TutorialScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;

/** Register, and edit the profile behind the PIN. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

	@Test
	public void registrationFromLauncherLeadsThroughTutorialAndTermsToDashboard() {
		RegisterActivity register = registerScreen();
		View form = register.findViewById(R.id.myMainLinearLayout);
		assertEquals("Register", register.tvScreenTitle.getText().toString());
		// The notification group is already filled when the screen opens, before fill supplies the
		// other fields with PIN 1234.
		assertEquals("North Campus", text(form, R.id.edt_registration_notification_group));
		int users = backend().getUsers().size();
		fill(form, "1234");
		form.findViewById(R.id.btn_registration_submit).performClick();
		// The reply arrives off the main thread, so idleUntil keeps idling until the login flag
		// flips; everything below sees the finished response.
		idleUntil("registration", () -> Preferences.getPreference_boolean(app(), PrefEntity.IS_LOGIN));

		assertEquals(users + 1, backend().getUsers().size());
		// The new record is looked up by the user id the app stored, so the server's fields and
		// the local preferences below must describe the same registration.
		Map<String, String> user = backend().getUsers().get(Preferences.getPreference(app(), PrefEntity.USER_ID));
		assertEquals("4", user.get("inst_id"));
		assertEquals("41", user.get("zone_id"));
		assertEquals("1234", user.get("pin"));
		assertEquals("5550102", user.get("con_num1"));
		assertEquals("1234", Preferences.getPreference(app(), PrefEntity.PIN_NOS));
		assertEquals("Bob", Preferences.getPreference(app(), PrefEntity.CON_NAME1));
		assertEquals("Registration successful", toast());
		// The background location schedule started: its alarm is set.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

		// Newest first: the tutorial was started after the terms, so it shows over them.
		Intent tutorial = started(register);
		Intent terms = started(register);
		assertEquals(TermsConditionActivity.class.getName(), terms.getComponent().getClassName());
		assertEquals(TutorialScreenActivity.class.getName(), tutorial.getComponent().getClassName());
		// The extra's default here is false, so a tutorial started without isfromregister fails
		// this check.
		assertTrue(tutorial.getBooleanExtra("isfromregister", false));
		// The form finishes itself, so back from the next screens cannot return to it.
		assertTrue(register.isFinishing());

		// The tutorial's header leaves it, back to the terms under it.
		TutorialScreenActivity tutorialScreen = Robolectric.buildActivity(TutorialScreenActivity.class, tutorial).setup().get();
		// Idling runs what the tutorial posted during setup before its views are searched.
		shadowOf(Looper.getMainLooper()).idle();
		// findText compares the whole text exactly, so the leading and trailing spaces of the
		// header are required.
		findText(tutorialScreen.getWindow().getDecorView(), " Tutorial Screen ").performClick();
		assertTrue(tutorialScreen.isFinishing());
		// Leaving the tutorial starts nothing; the terms screen already under it is what shows
		// next.
		assertNull(shadowOf(tutorialScreen).getNextStartedActivity());

		// The terms activity is built from the intent captured above, as Android would bring it up
		// once the tutorial closes.
		TermsConditionActivity termsScreen = Robolectric.buildActivity(TermsConditionActivity.class, terms).setup().get();
		((CheckBox) termsScreen.findViewById(R.id.terms_Condition_checkbox)).setChecked(true);
		termsScreen.findViewById(R.id.imgIAccept).performClick();
		Intent dashboard = started(termsScreen);
		assertEquals(MainDashBoardActivity.class.getName(), dashboard.getComponent().getClassName());
		MainDashBoardActivity dashboardScreen = Robolectric.buildActivity(MainDashBoardActivity.class, dashboard).setup().get();
		// A set-up dashboard holds its main screen under VikingShieldDashboardFragment.TAG.
		assertNotNull(dashboardScreen.getSupportFragmentManager().findFragmentByTag(VikingShieldDashboardFragment.TAG));
	}

	@Test
	public void rotatedRegisterScreenKeepsOneForm() {
		// setup runs the activity through create, start and resume; recreate then tears it down
		// and rebuilds it as a rotation does.
		ActivityController<RegisterActivity> register = Robolectric.buildActivity(RegisterActivity.class).setup();
		register.recreate();
		// One fragment after recreate means no second form was added on top of the one the
		// fragment manager restored.
		assertEquals(1, register.get().getSupportFragmentManager().getFragments().size());
		assertTrue(register.get().getSupportFragmentManager().findFragmentByTag(ProfileFragment.TAG).isResumed());
	}

	@Test
	public void badFieldsAreRefusedWithToastAndNothingSent() {
		View form = registerScreen().findViewById(R.id.myMainLinearLayout);
		int users = backend().getUsers().size();
		// The field itself keeps at most four characters.
		for (String pin : new String[] { "123", "12a4", "" }) {
			fill(form, pin);
			form.findViewById(R.id.btn_registration_submit).performClick();
			// The PIN is the assertion message, so a failure names which input slipped through.
			assertEquals(pin, "PIN must be 4 digits", toast());
		}
		int[] required = { R.id.edt_registration_first_name, R.id.edt_registration_last_name, R.id.edt_registration_mobile,
				R.id.edt_registration_email, R.id.edt_registration_notification_group, R.id.edt_contact_name1,
				R.id.edt_contact_number1 };
		for (int id : required) {
			fill(form, "1234");
			// Each required field in turn gets a lone space while the rest stay valid; the test
			// expects whitespace to count as missing.
			type(form, id, " ");
			form.findViewById(R.id.btn_registration_submit).performClick();
			assertEquals("Please fill in all required fields", toast());
		}
		// None of the refused taps logged the user in.
		assertFalse(Preferences.getPreference_boolean(app(), PrefEntity.IS_LOGIN));

		// Requests go out one after another, so a refused form that had been sent would show here too.
		fill(form, "1234");
		form.findViewById(R.id.btn_registration_submit).performClick();
		idleUntil("registration", () -> Preferences.getPreference_boolean(app(), PrefEntity.IS_LOGIN));
		// The ten refused taps (three PINs, seven blank fields) added no user, so only this submit
		// counts.
		assertEquals(users + 1, backend().getUsers().size());
	}

	@Test
	public void serverRefusalStoresNothingAndStaysLoggedOut() {
		RegisterActivity register = registerScreen();
		View form = register.findViewById(R.id.myMainLinearLayout);
		// A user id the server does not know: it answers success 0.
		Preferences.setPreference(app(), PrefEntity.USER_ID, "999");
		fill(form, "1234");
		form.findViewById(R.id.btn_registration_submit).performClick();
		// The login flag never flips on a refusal, so the wait is on the server's message toast
		// instead.
		idleUntil("refusal", () -> "Unknown user".equals(toast()));

		assertFalse(Preferences.getPreference_boolean(app(), PrefEntity.IS_LOGIN));
		// PIN and first name still read as unset, so a refused reply writes none of the form to
		// preferences.
		assertEquals("", Preferences.getPreference(app(), PrefEntity.PIN_NOS));
		assertEquals("", Preferences.getPreference(app(), PrefEntity.FIRST_NAME));
		// The register screen stays open: nothing is started and it does not finish.
		assertNull(shadowOf(register).getNextStartedActivity());
		assertFalse(register.isFinishing());
	}

	@Test
	public void profileBehindRightPinShowsStoredValuesAndSendsChanges() {
		signedIn();
		String userId = Preferences.getPreference(app(), PrefEntity.USER_ID);
		MainDashBoardActivity dashboard = openProfile();
		ProfileFragment profile = (ProfileFragment) dashboard.getSupportFragmentManager().findFragmentByTag(ProfileFragment.TAG);
		View form = profile.getView();
		// Before the PIN is accepted the form shows none of the stored profile.
		assertEquals("", text(form, R.id.edt_registration_first_name));

		// Opening the profile starts the PIN prompt for a result; its intent is taken so the
		// prompt can be built and answered here.
		Intent ask = shadowOf(dashboard).getNextStartedActivityForResult().intent;
		ProfileAlertActivity alert = Robolectric.buildActivity(ProfileAlertActivity.class, ask).setup().get();
		type(alert.getWindow().getDecorView(), R.id.edt_registration_pin, "1234");
		alert.findViewById(R.id.Continue).performClick();
		assertTrue(alert.isFinishing());
		// Robolectric does not pass results between separately built activities; receiveResult
		// hands the prompt's code and data to the dashboard, and idle runs what it posts.
		shadowOf(dashboard).receiveResult(ask, shadowOf(alert).getResultCode(), shadowOf(alert).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Profile", dashboard.tvScreenTitle.getText().toString());
		assertEquals("Ann", text(form, R.id.edt_registration_first_name));
		assertEquals("1234", text(form, R.id.edt_registration_pin));
		assertEquals("North Campus", text(form, R.id.edt_registration_notification_group));
		assertEquals("Bob", text(form, R.id.edt_contact_name1));
		assertEquals("5550102", text(form, R.id.edt_contact_number1));

		type(form, R.id.edt_registration_mobile, "5550199");
		type(form, R.id.edt_contact_name2, "Cy");
		type(form, R.id.edt_contact_number2, "5550103");
		// Counted before sending, so the check below proves an edit updates the existing user
		// rather than creating one.
		int users = backend().getUsers().size();
		form.findViewById(R.id.btn_registration_submit).performClick();
		idleUntil("profile update", () -> "Profile updated".equals(toast()));

		assertEquals(users, backend().getUsers().size());
		assertEquals("5550199", backend().getUsers().get(userId).get("mobile_no"));
		assertEquals("5550103", backend().getUsers().get(userId).get("con_num2"));
		// The user id is unchanged by the update, and the edited values are written locally as
		// well as on the server.
		assertEquals(userId, Preferences.getPreference(app(), PrefEntity.USER_ID));
		assertEquals("5550199", Preferences.getPreference(app(), PrefEntity.MOBILE_NOS));
		assertEquals("Cy", Preferences.getPreference(app(), PrefEntity.CON_NAME2));
		// A successful update closes the profile and returns to the services screen.
		assertNull(dashboard.getSupportFragmentManager().findFragmentByTag(ProfileFragment.TAG));
		assertNotNull(dashboard.getSupportFragmentManager().findFragmentByTag(ServicesTipsFragment.TAG));
	}

	@Test
	public void wrongPinIsRefusedAndCancelGoesBack() {
		signedIn();
		MainDashBoardActivity dashboard = openProfile();
		Intent ask = shadowOf(dashboard).getNextStartedActivityForResult().intent;
		ProfileAlertActivity alert = Robolectric.buildActivity(ProfileAlertActivity.class, ask).setup().get();
		type(alert.getWindow().getDecorView(), R.id.edt_registration_pin, "4321");
		alert.findViewById(R.id.Continue).performClick();
		assertEquals("Wrong PIN", toast());
		// A wrong PIN keeps the prompt open for another try.
		assertFalse(alert.isFinishing());

		alert.findViewById(R.id.Cancel).performClick();
		assertTrue(alert.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(alert).getResultCode());
		// The cancelled result is delivered the same way as a success, so the dashboard decides
		// what to show.
		shadowOf(dashboard).receiveResult(ask, shadowOf(alert).getResultCode(), shadowOf(alert).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();

		// Cancelling drops the profile and shows services, without closing the dashboard itself.
		assertNull(dashboard.getSupportFragmentManager().findFragmentByTag(ProfileFragment.TAG));
		assertNotNull(dashboard.getSupportFragmentManager().findFragmentByTag(ServicesTipsFragment.TAG));
		assertFalse(dashboard.isFinishing());
	}

	/** Dashboard -> services tile -> profile tile, as a user taps them. */
	private static MainDashBoardActivity openProfile() {
		MainDashBoardActivity dashboard = Robolectric.buildActivity(MainDashBoardActivity.class).setup().get();
		dashboard.findViewById(R.id.iv_service_tips).performClick();
		// Each tap's screen change gets 100 ms of main-looper time before the next tap, so the
		// profile tile exists when it is clicked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		dashboard.findViewById(R.id.iv_select_profile).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertNotNull(dashboard.getSupportFragmentManager().findFragmentByTag(ProfileFragment.TAG));
		return dashboard;
	}

	private static String text(View root, int id) {
		// The cast requires the id to name an EditText; a missing id fails with a
		// NullPointerException.
		return ((EditText) root.findViewById(id)).getText().toString();
	}

	/**
	 * Depth-first over the view tree: the first TextView whose whole text equals text wins;
	 * returns null when none matches.
	 */
	private static View findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		// The instanceof test sits in the loop condition, so views that are not groups skip the
		// loop and fall through to null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
