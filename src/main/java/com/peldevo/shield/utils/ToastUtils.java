/*
 * Holds one Context so callers can show a short toast by passing just the message text.
 */
package com.peldevo.shield.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

	private Context mContext;

	public ToastUtils(Context context) {
		mContext = context;
	}

	public void showToast(String message) {
		Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
	}
}
