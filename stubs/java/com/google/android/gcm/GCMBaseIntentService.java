/*
 * Stand-in for the GCM client's GCMBaseIntentService, for running under Robolectric here: an
 * IntentService that dispatches c2dm REGISTRATION intents (registration_id, error or unregistered
 * extra) and RECEIVE intents to the app's callbacks. onHandleIntent is public so a test can call
 * it directly.
 */
package com.google.android.gcm;

import java.util.Arrays;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	private final String[] senderIds;

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + Arrays.toString(senderIds));
		this.senderIds = senderIds;
	}

	protected String[] getSenderIds(Context context) {
		return senderIds;
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	public void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			if (intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID) != null) {
				onRegistered(context, intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID));
			} else if (intent.getStringExtra(GCMRegistrar.EXTRA_ERROR) != null) {
				onError(context, intent.getStringExtra(GCMRegistrar.EXTRA_ERROR));
			} else if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
				onUnregistered(context, GCMRegistrar.getRegistrationId(context));
			}
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
			onMessage(context, intent);
		}
	}
}
