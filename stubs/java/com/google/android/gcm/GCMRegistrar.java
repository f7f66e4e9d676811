/*
 * Stand-in for the GCM client's GCMRegistrar and the push service behind it, for running under
 * Robolectric here: register() makes a registration id from a UUID, keeps it in shared
 * preferences for getRegistrationId, and delivers it as the service would, in a c2dm REGISTRATION
 * broadcast to this app (GCMBroadcastReceiver hands it to the app's GCMIntentService).
 */
package com.google.android.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_ERROR = "error";
	static final String EXTRA_UNREGISTERED = "unregistered";

	private static final String PREFERENCES = "gcm_stand_in";
	private static final String KEY_REGISTRATION_ID = "registration_id";

	/**
	 * The stand-in push service is always there, so there is nothing to check.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * Nothing to check; the manifest declares GCMBroadcastReceiver for both c2dm actions.
	 */
	public static void checkManifest(Context context) {
	}

	/**
	 * The id kept by register(), or "" before that.
	 */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		String registrationId = UUID.randomUUID().toString();
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(KEY_REGISTRATION_ID, registrationId).commit();
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
		context.sendBroadcast(intent);
	}
}
