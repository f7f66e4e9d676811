/*
 * Sends tips through the submit-a-tip screen, reached either from the I-report tile or through the
 * services tile, and checks what the in-test backend records. The send helper types the message,
 * taps send, waits for the thank-you toast, checks that exactly one tip was added and the screen
 * closed, and returns the newest tip. One test attaches a photo by answering the gallery pick by
 * hand; the other shows that a blank message is refused before a message without a photo goes
 * through.
 */
package com.peldevo.shield.fragment;

import static com.peldevo.shield.TestSupport.app;
import static com.peldevo.shield.TestSupport.backend;
import static com.peldevo.shield.TestSupport.dashboard;
import static com.peldevo.shield.TestSupport.idleUntil;
import static com.peldevo.shield.TestSupport.signedIn;
import static com.peldevo.shield.TestSupport.toast;
import static com.peldevo.shield.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.peldevo.shield.Consts;
import com.peldevo.shield.R;
import com.peldevo.shield.preferences.PrefEntity;
import com.peldevo.shield.preferences.Preferences;
import com.peldevo.shield.ui.MainDashBoardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Submit a tip. */
@RunWith(RobolectricTestRunner.class)
public class SubmitTipFragmentTest {

	@Test
	public void tipWithPickedPhotoFromIReportTileReachesBackend() {
		signedIn();
		// The last fix the background location service stored.
		Preferences.setPreference(app(), PrefEntity.LATTITUDE, "44.4812");
		Preferences.setPreference(app(), PrefEntity.LONGITUDE, "-93.159");
		MainDashBoardActivity dashboard = dashboard();
		dashboard.findViewById(R.id.iv_ireport).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View screen = shown(dashboard).getView();
		assertEquals("Submit a Tip", dashboard.tvScreenTitle.getText().toString());

		Uri photo = Uri.parse("content://media/external/images/media/7");
		// The resolver serves 5000 zero bytes for the photo's URI, which is why image_size reads
		// 5000 below.
		shadowOf(app().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[5000]));
		screen.findViewById(R.id.btnTipPhoto).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(dashboard).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		// For a request started from a fragment, the support library puts the fragment's index in
		// the upper bits; the low 16 bits hold the code the fragment asked for.
		assertEquals(Consts.PICK_PHOTO_GALLARY_ID, pick.requestCode & 0xffff);
		// The pick result goes to the dashboard, which routes it to the tip screen by the encoded
		// request code.
		shadowOf(dashboard).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
		shadowOf(Looper.getMainLooper()).idle();
		// The host keeps the screen when the result arrives; the photo shows.
		assertNotNull(shown(dashboard));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ivTipPhoto).getVisibility());

		Map<String, String> tip = send(dashboard, screen, "Broken light by the library");
		assertEquals("5000", tip.get("image_size"));
		assertEquals("Broken light by the library", tip.get("message"));
		assertEquals("4", tip.get("inst_id"));
		assertEquals("41", tip.get("zone_id"));
		assertEquals(Preferences.getPreference(app(), PrefEntity.USER_ID), tip.get("user_id"));
		assertEquals("44.4812", tip.get("latitude"));
		assertEquals("-93.159", tip.get("longitude"));
	}

	@Test
	public void emptyTipIsRefusedThenOneWithoutPhotoFromServicesTileIsSent() {
		signedIn();
		MainDashBoardActivity dashboard = dashboard();
		dashboard.findViewById(R.id.iv_service_tips).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		dashboard.findViewById(R.id.iv_select_submit_a_tip).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View screen = shown(dashboard).getView();

		// Counted before the blank try, so the check after the real send proves the refused one
		// added nothing.
		int tips = backend().getTips().size();
		// Three spaces: a message of only whitespace is expected to be refused.
		type(screen, R.id.edtTipMessage, "   ");
		screen.findViewById(R.id.btnTipSend).performClick();
		assertEquals("Please enter your tip.", toast());
		assertNotNull(shown(dashboard));

		// Requests go out one after another, so a refused tip that had been sent would show here too.
		Map<String, String> tip = send(dashboard, screen, "Door propped open at South Hall");
		assertEquals(tips + 1, backend().getTips().size());
		// With no photo picked, image_size is sent as 0.
		assertEquals("0", tip.get("image_size"));
		// Back on the services screen.
		assertNotNull(dashboard.getSupportFragmentManager().findFragmentByTag(ServicesTipsFragment.TAG));
	}

	/**
	 * Returns null once the tip screen is gone, which send uses to check that it closed.
	 */
	private static SubmitTipFragment shown(MainDashBoardActivity dashboard) {
		return (SubmitTipFragment) dashboard.getSupportFragmentManager().findFragmentByTag(SubmitTipFragment.TAG);
	}

	/** Types the tip, sends it, waits for the reply and the way back; returns the backend's newest tip. */
	private static Map<String, String> send(MainDashBoardActivity dashboard, View screen, String text) {
		int tips = backend().getTips().size();
		type(screen, R.id.edtTipMessage, text);
		screen.findViewById(R.id.btnTipSend).performClick();
		idleUntil("tip reply", () -> "Thank you, your tip was sent".equals(toast()));
		assertEquals(tips + 1, backend().getTips().size());
		// After the reply the tip screen is removed.
		assertNull(shown(dashboard));
		List<Map<String, String>> all = backend().getTips();
		// The backend appends tips, so the last entry is the one just sent.
		return all.get(all.size() - 1);
	}
}
