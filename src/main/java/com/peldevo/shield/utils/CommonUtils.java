package com.peldevo.shield.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldevo.shield.R;

public class CommonUtils {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Appends the params as URL-encoded k=v pairs joined by "&". The url already ends in "?".
	 */
	public static String getParamsToUrl(String url, LinkedHashMap<String, String> params) {
		StringBuilder sb = new StringBuilder(url);
		boolean first = true;
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (!first) {
				sb.append("&");
			}
			first = false;
			sb.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8));
			sb.append("=");
			sb.append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	/**
	 * The device's ANDROID_ID; may be null.
	 */
	public static String getDevId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * A dialog with a spinner and the "loading" text, in the given colours. Not shown yet.
	 */
	public static Dialog getCustomProgressBar(Context context, int backgroundColor, int textColor) {
		Dialog dialog = new Dialog(context, R.style.TransparentProgressDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		layout.setBackground(getCustomRoundShapeDrawable(backgroundColor));

		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);
		layout.addView(progressBar);

		TextView textView = new TextView(context);
		textView.setText(R.string.loading);
		textView.setTextColor(textColor);
		textView.setPadding(padding, 0, 0, 0);
		layout.addView(textView);

		dialog.setContentView(layout);
		return dialog;
	}

	public static GradientDrawable getCustomRoundShapeDrawable(int color) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setCornerRadius(10);
		drawable.setColor(color);
		return drawable;
	}

	/**
	 * The theme's action bar height in px, or 48dp when the theme has none.
	 */
	public static int getActionBarHeight(Context context) {
		TypedValue typedValue = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
			return TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
		}
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
	}

	public static Point getDisplaySize(Display display) {
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	/**
	 * "lat,lng" of the location.
	 */
	public static String getLatLng(Context context, Location location) {
		return location.getLatitude() + "," + location.getLongitude();
	}

	/**
	 * The minutes part of the time left, within the hour (the safety-check timer's "min_remaining").
	 */
	public static long formatTimehour(long millis) {
		return millis % 3600000 / 60000;
	}

	/**
	 * The seconds part of the time left, within the minute (the safety-check timer's "sec_remaining").
	 */
	public static long formatTimemin(long millis) {
		return millis % 3600000 % 60000 / 1000;
	}

	/**
	 * Shows the message in an alert with an OK button; cancelable says whether back or an outside
	 * touch closes it too.
	 */
	public static void displayInternetAlert(Context context, String message, boolean cancelable) {
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setCancelable(cancelable)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
