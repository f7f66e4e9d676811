/*
 * Stand-in for the Maps SupportMapFragment, for running under Robolectric here: a support Fragment
 * whose view is a scrollable TextView listing the markers and camera target of its GoogleMap.
 * getMap() returns that map even before the view exists.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	public GoogleMap getMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView textView = new TextView(getActivity());
		ScrollView scrollView = new ScrollView(getActivity());
		scrollView.addView(textView);
		map.setTextView(textView);
		return scrollView;
	}
}
