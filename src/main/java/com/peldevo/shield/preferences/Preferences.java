package com.peldevo.shield.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.peldevo.shield.Consts;

/**
 * Reads and writes the app's values in one private SharedPreferences file.
 */
public class Preferences {

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(Consts.PREFRENCES_FILE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns "" when the key is unset.
	 */
	public static String getPreference(Context context, String key) {
		return getPrefs(context).getString(key, "");
	}

	public static void setPreference(Context context, String key, String value) {
		getPrefs(context).edit().putString(key, value).commit();
	}

	public static void setPreference(Context context, String key, boolean value) {
		getPrefs(context).edit().putBoolean(key, value).commit();
	}

	/**
	 * Returns false when the key is unset.
	 */
	public static boolean getPreference_boolean(Context context, String key) {
		return getPrefs(context).getBoolean(key, false);
	}

	public static void setPreference_long(Context context, String key, long value) {
		getPrefs(context).edit().putLong(key, value).commit();
	}

	/**
	 * Returns 0 when the key is unset.
	 */
	public static long getPreference_long(Context context, String key) {
		return getPrefs(context).getLong(key, 0);
	}
}
