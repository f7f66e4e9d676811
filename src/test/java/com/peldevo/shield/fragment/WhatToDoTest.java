/*
 * Covers the what-to-do screens: a category list shown when the institute's response plan is
 * active, a document list per category, and how a tapped document opens. Every test starts signed
 * in on a fresh dashboard from setUp. whatToDoTile taps the services tile and waits for the target
 * screen, category builds a document list for a category of institute 4, listed waits until that
 * list has an adapter, and titles reads each row's text through the adapter. The is_app_active
 * preference is set by some tests as input and checked by others as the status the app stored.
 */
package com.peldevo.shield.fragment;

import static com.peldevo.shield.TestSupport.app;
import static com.peldevo.shield.TestSupport.dashboard;
import static com.peldevo.shield.TestSupport.idleUntil;
import static com.peldevo.shield.TestSupport.show;
import static com.peldevo.shield.TestSupport.signedIn;
import static com.peldevo.shield.TestSupport.started;
import static com.peldevo.shield.TestSupport.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.artifex.mupdf.MuPDFActivity;
import com.peldevo.shield.R;
import com.peldevo.shield.TestSupport;
import com.peldevo.shield.preferences.PrefEntity;
import com.peldevo.shield.preferences.Preferences;
import com.peldevo.shield.ui.MainDashBoardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import example.backend.InstituteBackend;

/** What to do, and the in-app document viewer of the chat screen. */
@RunWith(RobolectricTestRunner.class)
public class WhatToDoTest {

	/**
	 * The image document, expected as the second row of category 1 in two tests.
	 */
	private static final String JPG = "https://server.example/uploads/assembly_points.jpg";

	private MainDashBoardActivity dashboard;

	@Before
	public void setUp() {
		signedIn();
		dashboard = dashboard();
	}

	@Test
	public void activePlanListsCategoriesThenDocumentsAndPdfOpensDownloaded() throws Exception {
		// Tapped twice before the status check's dialog shows: no dialog is left blocking the screen.
		whatToDoTile(WhatToDoCategoryFragment.TAG, 2);
		ListView categories = listed(WhatToDoCategoryFragment.TAG);
		// Every dialog shown so far, including any opened by the second tap, must be closed.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
		// The active plan status is stored.
		assertTrue(Preferences.getPreference_boolean(app(), "is_app_active"));
		assertArrayEquals(new String[] { "Fire", "Severe Weather" }, titles(categories));

		// A null view at position 0 taps the first category, Fire.
		categories.performItemClick(null, 0, 0);
		ListView documents = listed(WhatToDoFragment.TAG);
		assertArrayEquals(new String[] { "Campus emergency guide", "Assembly points map" }, titles(documents));

		File pdf = new File(Environment.getExternalStorageDirectory(), "mydownload/xyz.pdf");
		// Any earlier download is removed, so the bytes compared below come from this tap.
		pdf.delete();
		documents.performItemClick(null, 0, 0);
		// The download runs in the background; peek leaves the start queued so started can take it
		// next.
		idleUntil("pdf viewer", () -> shadowOf(dashboard).peekNextStartedActivity() != null);
		Intent viewer = started(dashboard);
		assertEquals(MuPDFActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(pdf.getPath(), viewer.getData().getPath());
		// The saved file must match, byte for byte, the guide PDF the backend serves from its
		// resources.
		assertArrayEquals(InstituteBackend.class.getResourceAsStream("/backend/campus_emergency_guide.pdf").readAllBytes(),
				Files.readAllBytes(pdf.toPath()));
	}

	@Test
	public void otherPlanStatusIsStoredAndOpensDocumentList() {
		// Preset to true, so the false read below shows the app rewrote it.
		Preferences.setPreference(app(), "is_app_active", true);
		// Institute "2" has no response plan; nor any document.
		Preferences.setPreference(app(), PrefEntity.INSTITUTE_ID, "2");
		// One tap; with no plan the tile leads straight to the document list, not to categories.
		whatToDoTile(WhatToDoFragment.TAG, 1);
		idleUntil("empty list", () -> "No Data Found".equals(toast()));
		assertFalse(Preferences.getPreference_boolean(app(), "is_app_active"));
	}

	@Test
	public void categoryFilterOnlyWhenPlanActive() {
		Preferences.setPreference(app(), "is_app_active", false);
		// With the plan marked inactive, the list for category 2 is expected to hold three rows.
		show(dashboard, category("2"), WhatToDoFragment.TAG);
		assertEquals(3, titles(listed(WhatToDoFragment.TAG)).length);
	}

	@Test
	public void documentOpensByType() throws Exception {
		Preferences.setPreference(app(), "is_app_active", true);
		show(dashboard, category("1"), WhatToDoFragment.TAG);
		// Position 1 is the second row, the image, which is opened with ACTION_VIEW and an image
		// type.
		listed(WhatToDoFragment.TAG).performItemClick(null, 1, 1);
		Intent image = started(dashboard);
		assertEquals(Intent.ACTION_VIEW, image.getAction());
		assertEquals(JPG, image.getDataString());
		assertEquals("image/*", image.getType());

		// A Word document, which the seed lacks, through the list response handler (request id 17).
		WhatToDoFragment list = (WhatToDoFragment) dashboard.getSupportFragmentManager().findFragmentByTag(WhatToDoFragment.TAG);
		// The reply goes straight to the list's completion handler under request id 17 and
		// replaces its rows; the escaped slashes in the first file are JSON escapes, read back
		// unescaped below.
		list.onTaskCompleted("[{\"id\":\"9\",\"title\":\"Plan\",\"description\":\"\",\"icon\":\"a.png\","
				+ "\"file\":\"https:\\/\\/server.example\\/uploads\\/plan.docx\"},{\"id\":\"8\",\"title\":\"Gone\","
				+ "\"description\":\"\",\"icon\":\"a.png\",\"file\":\"https://server.example/uploads/gone.pdf\"}]", 17);
		listed(WhatToDoFragment.TAG).performItemClick(null, 0, 0);
		Intent other = started(dashboard);
		assertEquals("https://server.example/uploads/plan.docx", other.getDataString());
		// A docx file is opened with the Word document MIME type.
		assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", other.getType());

		// A PDF the server does not have: a message, and no viewer on a missing or stale file.
		listed(WhatToDoFragment.TAG).performItemClick(null, 1, 1);
		// The download's dialog closes once the request fails.
		idleUntil("download", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(dashboard).getNextStartedActivity());
		assertEquals(app().getString(R.string.something_wrong_alert), toast());
	}

	@Test
	public void documentNoAppOpensIsShownInDocumentViewer() {
		// With checkActivities on, starting an intent no activity handles throws, as when no app
		// can open the file.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Preferences.setPreference(app(), "is_app_active", true);
		show(dashboard, category("1"), WhatToDoFragment.TAG);
		listed(WhatToDoFragment.TAG).performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		Fragment chat = dashboard.getSupportFragmentManager().findFragmentByTag(ChatFragment.TAG);
		assertTrue(chat instanceof ChatFragment && chat.isResumed());
		assertEquals("Assembly points map", dashboard.tvScreenTitle.getText().toString());
		// The image URL is appended unencoded to the Google Docs viewer address that the chat
		// screen's web view loads.
		assertEquals("https://docs.google.com/gview?embedded=true&url=" + JPG,
				shadowOf((WebView) chat.getView().findViewById(R.id.wvSupport)).getLastLoadedUrl());
	}

	@Test
	public void listFailingAfterRotationDoesNotCrash() {
		// The server address points at a path the backend does not serve, so the list request
		// fails.
		Preferences.setPreference(app(), PrefEntity.INSTITUTE_SERVER_URL, "https://server.example/missing.php?");
		ActivityController<MainDashBoardActivity> rotating = Robolectric.buildActivity(MainDashBoardActivity.class).setup();
		Dialog first;
		// The backend answers nothing while the screen turns.
		synchronized (TestSupport.backend()) {
			show(rotating.get(), category("1"), WhatToDoFragment.TAG);
			// The list's progress dialog, kept before recreate replaces the activity.
			first = ShadowDialog.getLatestDialog();
			rotating.recreate();
		}
		// The turned-away screen's request fails: its dialog goes, with no crash.
		idleUntil("failed list", () -> !first.isShowing());
	}

	/** The services screen's what-to-do tile tapped taps times, as the dashboard shows it, until the screen under tag is up. */
	private void whatToDoTile(String tag, int taps) {
		// show puts the services screen up under its tag and returns it.
		ServicesTipsFragment services = show(dashboard, new ServicesTipsFragment(), ServicesTipsFragment.TAG);
		// The taps come back to back without idling, so every one lands before the status check
		// answers.
		for (int i = 0; i < taps; i++) {
			services.getView().findViewById(R.id.iv_select_importantnumber).performClick();
		}
		// 100 ms lets delayed work run; idleUntil then waits until the target screen is resumed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		idleUntil(tag, () -> {
			Fragment f = dashboard.getSupportFragmentManager().findFragmentByTag(tag);
			return f != null && f.isResumed();
		});
	}

	/** The document list as a tapped category opens it. */
	private static WhatToDoFragment category(String id) {
		Bundle args = new Bundle();
		args.putString("cat_id", id);
		// Institute 4 is the one whose categories and documents the other tests list.
		args.putString("institute_id", "4");
		WhatToDoFragment fragment = new WhatToDoFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/** The list of the screen under tag, once the backend's rows are in. */
	private ListView listed(String tag) {
		idleUntil(tag + " rows", () -> {
			Fragment f = dashboard.getSupportFragmentManager().findFragmentByTag(tag);
			// The adapter stays null until the backend's rows are in.
			return f != null && f.isResumed() && ((ListView) f.getView().findViewById(R.id.myWhatToDoListView)).getAdapter() != null;
		});
		return (ListView) dashboard.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.myWhatToDoListView);
	}

	private static String[] titles(ListView list) {
		String[] titles = new String[list.getCount()];
		for (int i = 0; i < titles.length; i++) {
			// A null convertView makes the adapter build a fresh row, whose text is read from
			// WhatToDoTextView.
			titles[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.WhatToDoTextView)).getText().toString();
		}
		return titles;
	}
}
