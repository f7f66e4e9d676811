/*
 * Shows the profile screen by adding a ProfileFragment under ProfileFragment.TAG to the same
 * container layout the dashboard uses; onDestroy and onBackPressed only delegate to the base
 * class.
 */
package com.peldevo.shield.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.peldevo.shield.R;
import com.peldevo.shield.fragment.ProfileFragment;

public class RegisterActivity extends BaseActivity {

	public FragmentTransaction mFragmentTransaction;
	public FragmentManager mFragmentManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard);

		mFragmentManager = getSupportFragmentManager();
		// A recreated screen (e.g. after rotation) already has its restored ProfileFragment.
		if (savedInstanceState != null) {
			return;
		}
		// No back stack entry is added, so back leaves the activity rather than emptying the
		// container.
		mFragmentTransaction = mFragmentManager.beginTransaction();

		ProfileFragment mProfileFragment = new ProfileFragment();
		mFragmentTransaction
				.add(R.id.myMainLinearLayout, mProfileFragment, ProfileFragment.TAG);
		mFragmentTransaction.commit();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
