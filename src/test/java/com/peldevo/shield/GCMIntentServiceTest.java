/*
 * Drives GCMIntentService directly with receive intents whose type extra picks the outcome, and
 * checks either the notification posted under id 99 and the intent it opens, or the prompt
 * activity started instead. Each push builds a fresh service through push. The emergency test
 * plants the running-task list through frontTask, so the service sees the app as in front or not.
 * Tests that check the chat URL call signedIn first so a user ID is stored for chatUrl to append.
 */
package com.peldevo.shield;

import static com.peldevo.shield.TestSupport.app;
import static com.peldevo.shield.TestSupport.idleUntil;
import static com.peldevo.shield.TestSupport.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.peldevo.shield.preferences.PrefEntity;
import com.peldevo.shield.preferences.Preferences;
import com.peldevo.shield.ui.BasicMapDemoActivity;
import com.peldevo.shield.ui.MainDashBoardActivity;
import com.peldevo.shield.ui.NewEmergencyArrivedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** Pushes by "type": what each push posts or opens. */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

	@Before
	public void setUp() {
		// The flag is a static field and outlives each test, so resetting it keeps the emergency
		// assertions on it independent of test order.
		Consts.IS_EMERGENCY_ARRIVED = false;
	}

	@Test
	public void ireportPushPostsChatNotificationAndCrimePushOneToTheCrimeMap() {
		// signedIn stores the USER_ID preference that chatUrl reads to build the expected URL
		// extra.
		signedIn();
		push("ireport", "An officer answered your report");
		Intent chat = notified("An officer answered your report");
		assertEquals(MainDashBoardActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("chat", chat.getStringExtra("Identity"));
		assertEquals(chatUrl(), chat.getStringExtra("URL"));

		// Both pushes post under id 99, and notified reads only that id, so this sees the newer
		// crime notification.
		push("crime", "Bicycle theft near the library");
		Intent map = notified("Bicycle theft near the library");
		assertEquals(BasicMapDemoActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(app().getString(R.string.crimeMap), map.getStringExtra("title"));
	}

	@Test
	public void emergencyPushOpensThePromptWhenTheAppIsInFrontElseNotifies() {
		// The top activity's package equals the app's own, which the service is expected to read
		// as the app being in front.
		frontTask(app().getPackageName());
		push("emergency", "Shelter in place");
		Intent prompt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NewEmergencyArrivedActivity.class.getName(), prompt.getComponent().getClassName());
		assertTrue((prompt.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(Consts.IS_EMERGENCY_ARRIVED);
		// In front, the push opens the prompt and posts nothing.
		assertNull(notification());

		// The prompt set the static flag, so it is cleared to show the background path leaves it
		// false by itself.
		Consts.IS_EMERGENCY_ARRIVED = false;
		// Another package on top, so the app counts as in the background.
		frontTask("com.android.launcher");
		push("emergency", "Shelter in place");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(Consts.IS_EMERGENCY_ARRIVED);
		Intent open = notified("Shelter in place");
		assertEquals(MainDashBoardActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("emergency", open.getStringExtra("Identity"));

		// The app holds no task: the platform reports none, and the push still notifies.
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
		push("emergency", "Stay indoors");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(Consts.IS_EMERGENCY_ARRIVED);
		open = notified("Stay indoors");
		assertEquals(MainDashBoardActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("emergency", open.getStringExtra("Identity"));
	}

	@Test
	public void otherPushFetchesTheZoneNoticeAndItsNotificationOpensTheChat() {
		signedIn();
		// An unrecognised type with an empty message; the notice is expected to arrive only after
		// a reply, so the test runs the main looper until id 99 appears.
		push("notice", "");
		idleUntil("attachment notification", () -> notification() != null);
		Notification n = notification();
		assertEquals("Campus Shield: New Notification", n.tickerText.toString());
		Intent chat = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainDashBoardActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("chat", chat.getStringExtra("Identity"));
		assertEquals(chatUrl(), chat.getStringExtra("URL"));
	}

	/** A c2dm RECEIVE intent as the push service hands it to the app's GCMIntentService. */
	private static void push(String type, String message) {
		// Built through Robolectric so the service has its Context; onHandleIntent is then called
		// on the test thread, not through the service's own worker.
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
		service.onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", type)
				.putExtra("chat", "1").putExtra("message", message));
	}

	/** The running task list a phone reports: one task, its top activity in the given package. */
	private static void frontTask(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// Only topActivity is filled in, and the class part is arbitrary since only the package is
		// compared.
		task.topActivity = new ComponentName(packageName, packageName + ".Main");
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	private static Notification notification() {
		// Null when nothing is posted under id 99, which the foreground emergency case asserts.
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(99);
	}

	/** The posted notification has the app's name as title and the message as text; returns what it opens. */
	private static Intent notified(String message) {
		Notification n = notification();
		assertEquals(app().getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(message, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// getSavedIntent unwraps the PendingIntent so its component and extras can be asserted.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	private static String chatUrl() {
		// Institute 4 is the one onboarding picks, and the userid parameter ties the URL to the
		// user signedIn registered.
		return "https://server.example/ireport_chat_app_view.php?inst_id=4&userid="
				+ Preferences.getPreference(app(), PrefEntity.USER_ID);
	}
}
