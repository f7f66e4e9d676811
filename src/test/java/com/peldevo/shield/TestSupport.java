package com.peldevo.shield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.peldevo.shield.preferences.PrefEntity;
import com.peldevo.shield.preferences.Preferences;
import com.peldevo.shield.ui.MainDashBoardActivity;
import com.peldevo.shield.ui.RegisterActivity;
import com.peldevo.shield.ui.SelectOrganizationActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import example.backend.InstituteBackend;

/** What the tests share: the backend stand-in, waiting on the main looper, and a signed-in user. */
public final class TestSupport {

	public static final String PIN = "1234";

	private TestSupport() {
	}

	public static InstituteBackend backend() {
		try {
			return InstituteBackend.start();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper (where Volley and AsyncTask answer) until done holds, for up to 15 s. */
	public static void idleUntil(String what, BooleanSupplier done) {
		for (int i = 0; i < 750; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	/** The launcher screen with institute "4" and its first zone ("North Campus") chosen, then the screen it opens. */
	public static RegisterActivity registerScreen() {
		backend();
		SelectOrganizationActivity select = Robolectric.buildActivity(SelectOrganizationActivity.class).setup().get();
		final ListView institutes = (ListView) select.findViewById(R.id.lv_organizations);
		idleUntil("institutes", () -> institutes.getAdapter() != null && institutes.getCount() > 0);
		institutes.performItemClick(institutes.getAdapter().getView(0, null, institutes), 0, 0);
		final ListView zones = (ListView) select.findViewById(R.id.lv_notification_groups);
		idleUntil("zones", () -> zones.getAdapter() != null && zones.getCount() > 0);
		zones.getAdapter().getView(0, null, zones).findViewById(R.id.ll_institute_zone).performClick();
		select.findViewById(R.id.btn_continue).performClick();
		final Intent[] next = new Intent[1];
		idleUntil("institute detail", () -> (next[0] = shadowOf(select).getNextStartedActivity()) != null);
		assertEquals(RegisterActivity.class.getName(), next[0].getComponent().getClassName());
		return Robolectric.buildActivity(RegisterActivity.class, next[0]).setup().get();
	}

	/** A user as onboarding leaves one: the register screen's form sent with PIN 1234 and one emergency contact. */
	public static void signedIn() {
		View form = registerScreen().findViewById(R.id.myMainLinearLayout);
		fill(form, PIN);
		form.findViewById(R.id.btn_registration_submit).performClick();
		idleUntil("registration", () -> Preferences.getPreference_boolean(app(), PrefEntity.IS_LOGIN));
		// The screens onboarding started (terms, tutorial) are left behind, so a test sees only its own.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}

	/** The registration form filled in: Ann Lee, zone "North Campus", the given PIN, contact Bob. */
	public static void fill(View form, String pin) {
		type(form, R.id.edt_registration_first_name, "Ann");
		type(form, R.id.edt_registration_last_name, "Lee");
		type(form, R.id.edt_registration_mobile, "5550101");
		type(form, R.id.edt_registration_email, "ann@example.edu");
		type(form, R.id.edt_registration_pin, pin);
		type(form, R.id.edt_registration_notification_group, "North Campus");
		type(form, R.id.edt_contact_name1, "Bob");
		type(form, R.id.edt_contact_number1, "5550102");
	}

	public static MainDashBoardActivity dashboard() {
		return Robolectric.buildActivity(MainDashBoardActivity.class).setup().get();
	}

	/** Shows a screen in the dashboard the way its tiles do: slide animations, on the back stack. */
	public static <T extends Fragment> T show(MainDashBoardActivity dashboard, T fragment, String tag) {
		commit(dashboard, fragment, tag);
		shadowOf(Looper.getMainLooper()).idle();
		return fragment;
	}

	/** The transaction of show, committed but not yet run. */
	public static void commit(MainDashBoardActivity dashboard, Fragment fragment, String tag) {
		dashboard.mFragmentManager = dashboard.getSupportFragmentManager();
		dashboard.mFragmentTransaction = dashboard.mFragmentManager.beginTransaction();
		dashboard.mFragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
				R.anim.slide_in_left, R.anim.slide_out_right);
		dashboard.mFragmentTransaction.replace(R.id.myMainLinearLayout, fragment, tag);
		dashboard.mFragmentTransaction.addToBackStack(tag);
		dashboard.mFragmentTransaction.commit();
	}

	/** The next activity the given one started, or fails. */
	public static Intent started(android.app.Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		if (intent == null) {
			fail("no activity started");
		}
		return intent;
	}
}
