/*
 * Gives every subclass screen a custom action bar inflated from R.layout.custom_actionbar. Its
 * title and back TextViews are exposed as public fields, which subclasses fill in after calling
 * super.onCreate. The bar is coloured from header and text RGB channels, each stored as a separate
 * string preference. The three getters read the same preferences so other views can match the bar,
 * and fall back to R.color.app_title_background when a channel is missing or not a number.
 * Subclasses must call super.onCreate before touching tvScreenTitle or tvScreenBack, since those
 * fields are only assigned there.
 */
package com.peldevo.shield.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldevo.shield.R;
import com.peldevo.shield.preferences.PrefEntity;
import com.peldevo.shield.preferences.Preferences;
import com.peldevo.shield.utils.CommonUtils;

/**
 * Base activity which helps to initilize the Screen title bar.
 */
public class BaseActivity extends ActionBarActivity {

	public ActionBar mActionBar;
	/**
	 * Title and back views inside the custom bar; they stay null until onCreate has run.
	 */
	public TextView tvScreenTitle, tvScreenBack;
	public View viewActionBar;
	public LinearLayout mainActionbarLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar mActionBar = getSupportActionBar();
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the root's layout params are replaced by the ones given to
		// setCustomView below.
		viewActionBar = inflater.inflate(R.layout.custom_actionbar, null, false);
		tvScreenTitle = (TextView) viewActionBar.findViewById(R.id.tv_screen_title);
		tvScreenBack = (TextView) viewActionBar.findViewById(R.id.tv_screen_back);
		mainActionbarLayout = (LinearLayout) viewActionBar.findViewById(R.id.mainActionbarLayout);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);
		// Full width, with the height taken from CommonUtils.getActionBarHeight so the custom view
		// fills the bar.
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, CommonUtils.getActionBarHeight(this));
		// SDK_INT above HONEYCOMB (API 11) means API 12 and later take the sized custom view;
		// older devices set the display flags by mask and let the view match the parent in both
		// directions.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			mActionBar.setCustomView(viewActionBar, layout);
		} else {
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
			actionBar.setCustomView(viewActionBar, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		}
		// Replaces every display option with DISPLAY_SHOW_CUSTOM alone, so home and title stay
		// hidden whichever branch ran.
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		// Each channel is parsed from its string preference. A missing or non-numeric value
		// throws, and the empty catch skips the remaining colour steps, while views already
		// coloured keep their new colour. Example: header channels 0, 150, 136 give Color.rgb
		// 0xFF009688 for the layout, the bar, the custom view and the title background.
		try {
			mainActionbarLayout.setBackgroundColor(Color.rgb(Integer.parseInt(Preferences.getPreference(this, PrefEntity.COLOR_HEADER_R)), Integer.parseInt(Preferences.getPreference(this, PrefEntity.COLOR_HEADER_G)), Integer.parseInt(Preferences.getPreference(this, PrefEntity.COLOR_HEADER_B))));
			mActionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(Integer.parseInt(Preferences.getPreference(this, PrefEntity.COLOR_HEADER_R)), Integer.parseInt(Preferences.getPreference(this, PrefEntity.COLOR_HEADER_G)), Integer.parseInt(Preferences.getPreference(this, PrefEntity.COLOR_HEADER_B)))));
			viewActionBar.setBackgroundColor(Color.rgb(Integer.parseInt(Preferences.getPreference(this, PrefEntity.COLOR_HEADER_R)), Integer.parseInt(Preferences.getPreference(this, PrefEntity.COLOR_HEADER_G)), Integer.parseInt(Preferences.getPreference(this, PrefEntity.COLOR_HEADER_B))));
			tvScreenTitle.setBackgroundColor(Color.rgb(Integer.parseInt(Preferences.getPreference(this, PrefEntity.COLOR_HEADER_R)), Integer.parseInt(Preferences.getPreference(this, PrefEntity.COLOR_HEADER_G)), Integer.parseInt(Preferences.getPreference(this, PrefEntity.COLOR_HEADER_B))));
			// Title and back text use the separate text channels rather than the header ones.
			tvScreenTitle.setTextColor(Color.rgb(Integer.parseInt(Preferences.getPreference(this, PrefEntity.COLOR_TEXT_R)), Integer.parseInt(Preferences.getPreference(this, PrefEntity.COLOR_TEXT_G)), Integer.parseInt(Preferences.getPreference(this, PrefEntity.COLOR_TEXT_B))));
			tvScreenBack.setTextColor(Color.rgb(Integer.parseInt(Preferences.getPreference(this, PrefEntity.COLOR_TEXT_R)), Integer.parseInt(Preferences.getPreference(this, PrefEntity.COLOR_TEXT_G)), Integer.parseInt(Preferences.getPreference(this, PrefEntity.COLOR_TEXT_B))));
		} catch (Exception e) {
		}
	}

	/**
	 * Get text color from the stored preference values. If they cannot be
	 * read, the default color value is used (R.color.app_title_background).
	 * 
	 * @return integer value of color
	 */
	public int getTextColor() {
		int colorValue;

		try {
			// Uses the same text channels as the title bar; any parse failure is printed and the
			// method drops to the resource fallback.
			colorValue = Color.rgb(Integer.parseInt(Preferences.getPreference(this, PrefEntity.COLOR_TEXT_R)), Integer.parseInt(Preferences.getPreference(this, PrefEntity.COLOR_TEXT_G)), Integer.parseInt(Preferences.getPreference(this, PrefEntity.COLOR_TEXT_B)));
			return colorValue;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The fallback is the app_title_background resource, the same one the two header getters
		// use.
		return getResources().getColor(R.color.app_title_background);
	}

	/**
	 * Get header color from the stored preference values. If they cannot be
	 * read, the default color value is used (R.color.app_title_background).
	 * 
	 * @return integer value of color
	 */
	public int getTextColorAsBackground() {
		int colorValue;

		try {
			// Reads the header channels, not the text ones, so the result matches the bar
			// background and equals what getBackgroundColor returns.
			colorValue = Color.rgb(Integer.parseInt(Preferences.getPreference(this, PrefEntity.COLOR_HEADER_R)), Integer.parseInt(Preferences.getPreference(this, PrefEntity.COLOR_HEADER_G)), Integer.parseInt(Preferences.getPreference(this, PrefEntity.COLOR_HEADER_B)));
			return colorValue;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getResources().getColor(R.color.app_title_background);
	}

	/**
	 * Get background color from the stored header preference values. If they
	 * cannot be read, the default color value is used
	 * (R.color.app_title_background).
	 * 
	 * @return int value of color
	 */
	public int getBackgroundColor() {
		int colorValue;

		try {
			// Same computation as getTextColorAsBackground: header channels with the same resource
			// fallback.
			colorValue = Color.rgb(Integer.parseInt(Preferences.getPreference(this, PrefEntity.COLOR_HEADER_R)), Integer.parseInt(Preferences.getPreference(this, PrefEntity.COLOR_HEADER_G)), Integer.parseInt(Preferences.getPreference(this, PrefEntity.COLOR_HEADER_B)));
			return colorValue;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getResources().getColor(R.color.app_title_background);
	}
}
