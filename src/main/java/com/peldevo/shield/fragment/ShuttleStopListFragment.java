/*
 * Shows the next few shuttle pickup times from a list passed in the fragment arguments as
 * checkable rows, and opens a map for the bus when the button is pressed. onCreate sets the
 * dashboard host's title and back control, so the host must be a MainDashBoardActivity.
 * onCreateView styles the button with the host's colors and picks up to three times that follow
 * the current clock time, wrapping past the end. It then binds them through the inner adapter. The
 * rows hold the same model objects as the full list, so ticking a row sets the flag on the shared
 * ShuttleStopModel.
 */
package com.peldevo.shield.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.peldevo.shield.R;
import com.peldevo.shield.model.ShuttleStopModel;
import com.peldevo.shield.ui.BaseActivity;
import com.peldevo.shield.ui.BasicMapDemoActivity;
import com.peldevo.shield.ui.MainDashBoardActivity;
import com.peldevo.shield.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ShuttleStopListFragment extends Fragment {

	public static final String TAG = ShuttleStopListFragment.class.getSimpleName();
	View mView;

	ShuttleStopAdapter mAdapter;
	ListView ShuttleStopListView;
	Button ViewLiveButton;

	/**
	 * mTimeList is the full list from the arguments; mTempTimeList holds the chosen window of
	 * times and is what the adapter reads.
	 */
	ArrayList<ShuttleStopModel> mTimeList = new ArrayList<ShuttleStopModel>();
	ArrayList<ShuttleStopModel> mTempTimeList = new ArrayList<ShuttleStopModel>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((MainDashBoardActivity) getActivity()).tvScreenTitle.setText(
				getString(R.string.shuttle_stop_title));
		((MainDashBoardActivity) getActivity()).tvScreenBack.setVisibility(View.VISIBLE);
		((MainDashBoardActivity) getActivity()).tvScreenBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// getActivity() returns null once the fragment is detached, so a late click does
				// nothing.
				if (getActivity() != null)
					getActivity().onBackPressed();

			}

		});
	}

	@SuppressWarnings({ "deprecation", "unchecked" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.fragment_shuttle_stop, container,
				false);

		ShuttleStopListView = (ListView) mView
				.findViewById(R.id.ShuttleStopListView);
		ViewLiveButton = (Button) mView.findViewById(R.id.ViewLiveButton);
		ViewLiveButton
		.setTextColor(((BaseActivity) getActivity())
				.getTextColor());

		// View.setBackground only exists from API 16, so older devices use the deprecated setter,
		// which is why the method suppresses deprecation warnings.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			ViewLiveButton
			.setBackgroundDrawable(CommonUtils
					.getCustomRoundShapeDrawable(((BaseActivity) getActivity())
							.getBackgroundColor()));
		} else {
			ViewLiveButton
			.setBackground(CommonUtils
					.getCustomRoundShapeDrawable(((BaseActivity) getActivity())
							.getBackgroundColor()));
		}

		if (getArguments() != null) {
			// The cast is unchecked, so the caller must put an ArrayList of ShuttleStopModel under
			// "pickuptime"; if the key is missing, mTimeList becomes null and the selection below
			// is skipped.
			mTimeList = (ArrayList<ShuttleStopModel>) getArguments().getSerializable("pickuptime");
		}

		// Stays -1 when no pickup time has passed yet today.
		int currentTimePosition = -1;
		Date c = null; 
		Calendar currentDate = Calendar.getInstance();
		
		
		// A view made again from the back stack starts from an empty list, not the one shown before.
		mTempTimeList.clear();
		if(mTimeList != null && mTimeList.size() > 0) {
			// Pickup times are 12-hour strings with an English AM/PM marker, as
			// ShuttleItemListFragment writes them whatever the device language.
			SimpleDateFormat displayFormat = new SimpleDateFormat("hh:mm a", Locale.US);
			
			
			try {
				// Find the last pickup time that has already passed today
				for(int i=0; i< mTimeList.size(); i++) {
					// The parsed time falls on the epoch day, so only hour and minute are
					// compared, as minutes since midnight. At 09:40 (580) with 08:00 (480), 09:30
					// (570) and 10:00 (600), the position ends at 1. A time equal to the current
					// minute does not count as passed.
					c = displayFormat.parse(mTimeList.get(i).getPickupTime());
					
					Calendar temp_cal = Calendar.getInstance();  
				    temp_cal.setTime(c); 
				    
				    if(currentDate.get(Calendar.HOUR_OF_DAY) * 60 + currentDate.get(Calendar.MINUTE)
				    		> temp_cal.get(Calendar.HOUR_OF_DAY) * 60 + temp_cal.get(Calendar.MINUTE)) {
				    	currentTimePosition = i; 
				    }
				    
					
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
				
			// Moves from the last passed time to the one after it, or starts at the first entry
			// when none has passed.
			if(currentTimePosition == -1) {
				currentTimePosition = 0;
			}else {
				currentTimePosition++;
			}
			
			
			// Take up to the next three pickup times, wrapping around to the start
			for(int i=0; i< mTimeList.size(); i++) {
				if(currentTimePosition < mTimeList.size()) {
					
				}else {
					currentTimePosition = 0;
				}
				mTempTimeList.add(mTimeList.get(currentTimePosition));
				currentTimePosition++;
				if(i==2) {
					break;
				}
			}
			
			
		}
		
		mAdapter = new ShuttleStopAdapter();

		// The adapter is only attached when at least one time was chosen, so an empty list leaves
		// the ListView without an adapter.
		if (mTempTimeList != null && mTempTimeList.size() > 0) {
			ShuttleStopListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
		}

		ViewLiveButton.setOnClickListener(new View.OnClickListener() {		

			@Override
			public void onClick(View v) {
				
				Intent mIntent = new Intent(getActivity(), BasicMapDemoActivity.class);
				mIntent.putExtra("title", getString(R.string.busroute_map_title));
				// The map screen gets the bus id that the caller put in the fragment arguments
				// under "busid".
				mIntent.putExtra("busid", getArguments().getString("busid"));
				startActivity(mIntent);
				getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
			}
		});
		return mView;
	}

	private void getBusNextStop(String busid) {
		
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Caches a row's views in the row's tag, so a recycled row skips the findViewById lookups.
	 */
	private class ShuttleStopViewHolder {
		LinearLayout llInstituteZone;
		TextView tvInstituteZoneName;
		CheckBox cbCheckStatus;
	}

	private class ShuttleStopAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return mTempTimeList.size();
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ShuttleStopViewHolder shuttleStopViewHolder;

			// A null convertView means no row is free for reuse, so a new row is inflated and its
			// holder is stored as the tag.
			if (convertView == null) {
				shuttleStopViewHolder = new ShuttleStopViewHolder();

				LayoutInflater inflator = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflator.inflate(R.layout.row_zone, null);
				convertView.setTag(shuttleStopViewHolder);

				shuttleStopViewHolder.llInstituteZone = (LinearLayout) convertView
						.findViewById(R.id.ll_institute_zone);
				shuttleStopViewHolder.tvInstituteZoneName = (TextView) convertView
						.findViewById(R.id.tv_zone_name);
				shuttleStopViewHolder.cbCheckStatus = (CheckBox) convertView
						.findViewById(R.id.cb_check_status);

			} else {
				shuttleStopViewHolder = (ShuttleStopViewHolder) convertView
						.getTag();
			}

			ShuttleStopModel data = mTempTimeList.get(position);

			shuttleStopViewHolder.tvInstituteZoneName.setText(data
					.getPickupTime());
			shuttleStopViewHolder.cbCheckStatus.setChecked(data
					.getIsChecked());
			// The listener writes the new state into the model at this position, and getView
			// restores the checkbox from that model, so checks survive scrolling.
			shuttleStopViewHolder.cbCheckStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					
					mTempTimeList.get(position).setIsChecked(isChecked);
				}
			});
			shuttleStopViewHolder.llInstituteZone.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Tapping anywhere on the row flips the checkbox, which fires the listener
					// above and so updates the model too.
					if(shuttleStopViewHolder.cbCheckStatus.isChecked())
						shuttleStopViewHolder.cbCheckStatus.setChecked(false);
					else
						shuttleStopViewHolder.cbCheckStatus.setChecked(true);
				}
			});
			return convertView;
		}

	}

}
