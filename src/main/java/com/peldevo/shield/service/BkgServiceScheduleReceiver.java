/*
 * When the stored login flag is true, schedules a repeating wakeup alarm that broadcasts to
 * BkgStartServiceReceiver. The alarm starts now and repeats at the interval from the intent's
 * "repeate_time" extra. FLAG_CANCEL_CURRENT with request code 1 replaces any earlier pending
 * intent, so later broadcasts re-arm the same single alarm.
 */
package com.peldevo.shield.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peldevo.shield.preferences.PrefEntity;
import com.peldevo.shield.preferences.Preferences;

import java.util.Calendar;

public class BkgServiceScheduleReceiver extends BroadcastReceiver {
	/**
	 * Default interval is 2*60*1000 = 120000 ms; it is overwritten on each accepted receive.
	 */
	private static long REPEAT_TIME = 2 * 60 * 1000;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Preferences.getPreference_boolean(context, PrefEntity.IS_LOGIN)) {
			AlarmManager service = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent i = new Intent(context, BkgStartServiceReceiver.class);
			PendingIntent pending = PendingIntent.getBroadcast(context, 1, i,PendingIntent.FLAG_CANCEL_CURRENT);
			Calendar cal = Calendar.getInstance();
			intent.getIntExtra("starttime", 1);
			cal.add(Calendar.MILLISECOND, (int) System.currentTimeMillis() + 1000);
			REPEAT_TIME = intent.getLongExtra("repeate_time", 2 * 60 * 1000);
			// The trigger time is the current time, so the first broadcast fires right away and
			// then every REPEAT_TIME ms.
			service.setRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis(), REPEAT_TIME, pending);
		}
	}
}
