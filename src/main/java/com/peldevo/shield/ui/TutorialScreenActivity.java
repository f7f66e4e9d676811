/*
 * Shows a swipeable series of tutorial images, one page per entry in Consts.TUTORIAL_SCREEN, each
 * page topped by a header bar built in code. onCreate reads the "isfromregister" extra and
 * attaches TutorialPagerAdapter to the ViewPager. The adapter then builds each page on demand,
 * reading the header colors from Preferences for every page it creates. Tapping the header on any
 * page leaves the tutorial: it returns to the caller when isFromRegister is true, and otherwise
 * goes on to MainDashBoardActivity.
 */
package com.peldevo.shield.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldevo.shield.Consts;
import com.peldevo.shield.R;
import com.peldevo.shield.preferences.PrefEntity;
import com.peldevo.shield.preferences.Preferences;
import com.peldevo.shield.utils.CommonUtils;

public class TutorialScreenActivity extends Activity {

	/**
	 * Fixed when the class loads. Every page position runs from 0 to length minus one and indexes
	 * Consts.TUTORIAL_SCREEN directly.
	 */
	private static int NUM_TUTORIAL_SCREENS = Consts.TUTORIAL_SCREEN.length;

	private TutorialPagerAdapter tutorialAdapter;
	private ViewPager tutorialPager;
	private Context cxt;
	/**
	 * Stays false when there are no extras. getBoolean also returns false when the key is absent.
	 */
	Boolean isFromRegister= false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		cxt = this;

		if (getIntent().getExtras() != null) {
			isFromRegister = getIntent().getExtras().getBoolean(
					"isfromregister");
		}

		tutorialAdapter = new TutorialPagerAdapter();
		tutorialPager = (ViewPager) findViewById(R.id.awesomepager);
		tutorialPager.setAdapter(tutorialAdapter);
	}

	private class TutorialPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return NUM_TUTORIAL_SCREENS;
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position) {

			FrameLayout.LayoutParams mLayoutParamLinearLayouts = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			LinearLayout mLinearLayout = new LinearLayout(cxt);
			mLinearLayout.setLayoutParams(mLayoutParamLinearLayouts);
			mLinearLayout.setOrientation(LinearLayout.VERTICAL);

			TextView tv = new TextView(cxt);
			// The header is as tall as CommonUtils.getActionBarHeight reports. The image added
			// after it receives the remaining height of the vertical layout.
			LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, CommonUtils.getActionBarHeight(cxt));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_small));

			tv.setTypeface(null, Typeface.BOLD);
			tv.setPadding(6, 6, 6, 6);
			// Each color channel is stored as a string preference and parsed with
			// Integer.parseInt. That throws NumberFormatException when a stored value is not a
			// decimal integer, so these six preferences must hold numbers before this screen
			// opens.
			tv.setBackgroundColor(Color.rgb(Integer.parseInt(Preferences.getPreference(TutorialScreenActivity.this, PrefEntity.COLOR_HEADER_R)),
					Integer.parseInt(Preferences.getPreference(TutorialScreenActivity.this, PrefEntity.COLOR_HEADER_G)),
					Integer.parseInt(Preferences.getPreference(TutorialScreenActivity.this, PrefEntity.COLOR_HEADER_B))));
			tv.setTextColor(Color.rgb(Integer.parseInt(Preferences.getPreference(TutorialScreenActivity.this, PrefEntity.COLOR_TEXT_R)),
					Integer.parseInt(Preferences.getPreference(TutorialScreenActivity.this, PrefEntity.COLOR_TEXT_G)),
					Integer.parseInt(Preferences.getPreference(TutorialScreenActivity.this, PrefEntity.COLOR_TEXT_B))));
			tv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Every page's header exits the tutorial, not just the last page's header.
					if (isFromRegister) {
						finish();
						overridePendingTransition(R.anim.stay, R.anim.slide_out_up);

					} else {
						Intent intent = new Intent(TutorialScreenActivity.this,MainDashBoardActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
						finish();
						overridePendingTransition(R.anim.stay, R.anim.slide_out_up);

					}
				}
			});

			// The last page's header says "Continue" in red, aligned to the end. Setting the color
			// here overrides the preference text color set above.
			if(position == Consts.TUTORIAL_SCREEN.length - 1) {
				tv.setTextColor(Color.RED);
				tv.setText(" Continue ");
				tv.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
			} else {
				tv.setText(" Tutorial Screen ");
				tv.setGravity(Gravity.CENTER);
			}

			mLinearLayout.addView(tv, mLayoutParams);

			LinearLayout.LayoutParams mLayoutParamsmImageView = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			ImageView mImageView = new ImageView(cxt);
			mImageView.setScaleType(ScaleType.FIT_XY);
			mImageView.setImageResource(Consts.TUTORIAL_SCREEN[position]);
			mLinearLayout.addView(mImageView, mLayoutParamsmImageView);

			// The page layout itself is returned as the page key. That is why isViewFromObject can
			// compare by identity and destroyItem can cast the key back to a LinearLayout.
			collection.addView(mLinearLayout, 0);
			return mLinearLayout;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			collection.removeView((LinearLayout) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void finishUpdate(ViewGroup container) {}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}

		@Override
		public Parcelable saveState() {
			// Returning null keeps no adapter state across recreation. Pages are rebuilt from
			// their position alone.
			return null;
		}

		@Override
		public void startUpdate(ViewGroup container) {}
	}
}
