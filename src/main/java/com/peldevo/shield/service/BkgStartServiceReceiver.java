/*
 * Starts BackgroundLocationService on each alarm broadcast, but only while the stored login flag
 * is true, so an alarm still armed after logout starts nothing.
 */
package com.peldevo.shield.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peldevo.shield.preferences.PrefEntity;
import com.peldevo.shield.preferences.Preferences;

public class BkgStartServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Preferences.getPreference_boolean(context, PrefEntity.IS_LOGIN)) {
			Intent bkgService = new Intent(context,BackgroundLocationService.class);
			context.startService(bkgService);
		}
	}
}
