/*
 * Hosts the main screen in one container, R.id.myMainLinearLayout, and onCreate fills it with a
 * first fragment chosen by the launching intent's "Identity" extra. "chat" gets a chat fragment,
 * "emergency" gets one of two what-to-do fragments depending on the "is_app_active" preference,
 * and no extra gets the dashboard. onResume later swaps in a what-to-do fragment when static
 * Consts flags show an emergency arrived and the user chose to open it. A Wi-Fi receiver keeps the
 * current access point's BSSID in Consts from onCreate until onDestroy, and back handling holds
 * the user on the emergency-mode screen until a Consts flag allows leaving.
 */
package com.peldevo.shield.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.inputmethod.InputMethodManager;

import com.peldevo.shield.Consts;
import com.peldevo.shield.R;
import com.peldevo.shield.fragment.ChatFragment;
import com.peldevo.shield.fragment.EmergencyModeFragment;
import com.peldevo.shield.fragment.ProfileFragment;
import com.peldevo.shield.fragment.SubmitTipFragment;
import com.peldevo.shield.fragment.VikingShieldDashboardFragment;
import com.peldevo.shield.fragment.WhatToDoCategoryFragment;
import com.peldevo.shield.fragment.WhatToDoFragment;
import com.peldevo.shield.preferences.PrefEntity;
import com.peldevo.shield.preferences.Preferences;

public class MainDashBoardActivity extends BaseActivity {

	/**
	 * Each branch begins its own transaction and commits it once, since a committed
	 * FragmentTransaction cannot be committed again.
	 */
	public FragmentTransaction mFragmentTransaction;
	public FragmentManager mFragmentManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard);
		mFragmentManager = getSupportFragmentManager();
		// With no "Identity" extra the dashboard is shown; a value other than the ones tested
		// falls through with no fragment added.
		if (getIntent() != null && getIntent().getStringExtra("Identity") != null) {
            if (getIntent().getStringExtra("Identity").compareTo("chat") == 0) {
                Bundle mBundle = new Bundle();
                // Copies the intent's "URL" extra, which is null when the intent carries none.
                mBundle.putString("URL", getIntent().getStringExtra("URL"));
                mBundle.putString("Identity", "chat");
                mFragmentManager = getSupportFragmentManager();
                mFragmentTransaction = mFragmentManager.beginTransaction();

                ChatFragment chatFragment = new ChatFragment();
                chatFragment.setArguments(mBundle);

                // Arguments are enter, exit, pop-enter and pop-exit animations, in that order.
                mFragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right);
                mFragmentTransaction
                        .add(R.id.myMainLinearLayout, chatFragment, ChatFragment.TAG);
                mFragmentTransaction.commit();
            }else if (getIntent().getStringExtra("Identity").compareTo("emergency") == 0) {
                // Both emergency choices are added under ChatFragment.TAG, so a lookup by that tag
                // returns them.
                if (Preferences.getPreference_boolean(this, "is_app_active")) {
                    mFragmentManager = getSupportFragmentManager();
                    mFragmentTransaction = mFragmentManager.beginTransaction();
                    WhatToDoCategoryFragment mWhatToDoCategoryFragment = new WhatToDoCategoryFragment();
                    mFragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                            R.anim.slide_in_left, R.anim.slide_out_right);
                    mFragmentTransaction.add(R.id.myMainLinearLayout, mWhatToDoCategoryFragment, ChatFragment.TAG);
                    mFragmentTransaction.commit();
                } else {
                    mFragmentManager = getSupportFragmentManager();
                    mFragmentTransaction = mFragmentManager.beginTransaction();
                    WhatToDoFragment mWhatToDoFragment = new WhatToDoFragment();
                    mFragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                            R.anim.slide_in_left, R.anim.slide_out_right);
                    mFragmentTransaction.add(R.id.myMainLinearLayout, mWhatToDoFragment, ChatFragment.TAG);
                    mFragmentTransaction.commit();
                }
            } else if (getIntent().getStringExtra("Identity").compareTo("crime") == 0) {

            }
        } else {
            // Added without a back stack entry, so back from this first screen leaves the
            // activity.
            mFragmentManager = getSupportFragmentManager();
            mFragmentTransaction = mFragmentManager.beginTransaction();

            VikingShieldDashboardFragment mDashboardFragment = new VikingShieldDashboardFragment();
            mFragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
            mFragmentTransaction.add(R.id.myMainLinearLayout, mDashboardFragment, VikingShieldDashboardFragment.TAG);
            mFragmentTransaction.commit();
        }
		// Runs on every create path, which pairs the registration with the unregister in
		// onDestroy.
		initializeWiFiListener(MainDashBoardActivity.this);
	}

	private void initializeWiFiListener(Context context) {
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		mIntentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		mIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		// Scan results, signal strength changes and Wi-Fi on/off changes all trigger the same
		// BSSID refresh.
		registerReceiver(mWifiBroadcastReceiver, mIntentFilter);
	}

	// Keeps the BSSID of the connected access point up to date
	BroadcastReceiver mWifiBroadcastReceiver = new BroadcastReceiver() {
		// Acts only while Wi-Fi is enabled, otherwise the last stored value remains;
		// String.valueOf turns a null BSSID into the text "null", and any exception is printed
		// while the old value is kept.
		@Override
		public void onReceive(Context context, Intent intent) {
			WifiManager wifi = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
				try {
					WifiInfo wifiInfo = wifi.getConnectionInfo();
					Consts.CURRENT_MAC_ADRESS = String.valueOf(wifiInfo
							.getBSSID());
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(mWifiBroadcastReceiver);
	}

	/**
	 * Writes nothing to outState and does not call the base implementation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onBackPressed() {
		// While the emergency-mode fragment exists, back is ignored unless
		// CAN_GO_BACK_FROM_EMERGENCY_MODE is set, and the flag is cleared after one use, so each
		// later back needs it set again.
		Fragment mEmergencyModeFragment = mFragmentManager.findFragmentByTag(EmergencyModeFragment.TAG);
		if (mEmergencyModeFragment != null) {
			if (Consts.CAN_GO_BACK_FROM_EMERGENCY_MODE) {
				super.onBackPressed();
				Consts.CAN_GO_BACK_FROM_EMERGENCY_MODE = false;
			}
		} else {
			super.onBackPressed();
		}
		// The keyboard is hidden after every back press, using the window token of tvScreenTitle,
		// a view inherited from BaseActivity.
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(tvScreenTitle.getWindowToken(), 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The profile field is refilled from ZONE_NAME, which SelectZoneDialogActivity saves when
		// it pauses; with neither profile nor submit-tip fragment present, any returned result
		// acts as a back press.
		Fragment mProfileFragment = mFragmentManager.findFragmentByTag(ProfileFragment.TAG);
		Fragment mSubmitTipFragment = mFragmentManager.findFragmentByTag(SubmitTipFragment.TAG);

		if (mProfileFragment != null) {
			((ProfileFragment) mProfileFragment).edtRegistrationNotificationGroup.setText(Preferences.getPreference(this, PrefEntity.ZONE_NAME));
		} else if (mSubmitTipFragment == null) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// IS_USER_WANTS_TO_OPEN is set by NewEmergencyArrivedActivity; IS_EMERGENCY_ARRIVED is
		// cleared even when the user declined, so a later resume does not show the screen again.
		if (Consts.IS_EMERGENCY_ARRIVED) {
			if (Consts.IS_USER_WANTS_TO_OPEN) {
				if (Preferences.getPreference_boolean(this, "is_app_active")) {
					mFragmentManager = getSupportFragmentManager();
					mFragmentTransaction = mFragmentManager.beginTransaction();
					WhatToDoCategoryFragment mWhatToDoCategoryFragment = new WhatToDoCategoryFragment();
					mFragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
							R.anim.slide_in_left, R.anim.slide_out_right);
					// Unlike onCreate, this replaces the current fragment and records a back stack
					// entry, so back restores the screen that was showing.
					mFragmentTransaction.replace(R.id.myMainLinearLayout, mWhatToDoCategoryFragment, ChatFragment.TAG);
					mFragmentTransaction.addToBackStack(WhatToDoCategoryFragment.TAG);
					mFragmentTransaction.commit();
				}else {
					mFragmentManager = getSupportFragmentManager();
					mFragmentTransaction = mFragmentManager.beginTransaction();
					WhatToDoFragment mWhatToDoFragment = new WhatToDoFragment();
					mFragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
							R.anim.slide_in_left, R.anim.slide_out_right);
					mFragmentTransaction.replace(R.id.myMainLinearLayout, mWhatToDoFragment, ChatFragment.TAG);
					mFragmentTransaction.addToBackStack(WhatToDoFragment.TAG);
					mFragmentTransaction.commit();
				}

				Consts.IS_USER_WANTS_TO_OPEN = false;
			}
			Consts.IS_EMERGENCY_ARRIVED = false;
		}
	}


}
