/*
 * Lets the user pick a shuttle route and then one of its stops, and opens that stop's pickup times
 * in another fragment. Creating the view posts a request for the institute's routes. Picking a
 * route from a dialog clears any earlier stop choice and posts a second request for that route's
 * stops. Both requests share one progress dialog field and fill the lists that the pickers and the
 * search button read, and the picker arrays are rebuilt from those lists on each touch. The search
 * button goes on only when both fields hold a pick and both lists are loaded, and then hands the
 * stop's pickup times and bus id to ShuttleStopListFragment.
 */
package com.peldevo.shield.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.peldevo.shield.AppController;
import com.peldevo.shield.Consts;
import com.peldevo.shield.R;
import com.peldevo.shield.model.BusLocationListModel;
import com.peldevo.shield.model.BusRouteListModel;
import com.peldevo.shield.model.ShuttleStopModel;
import com.peldevo.shield.preferences.PrefEntity;
import com.peldevo.shield.preferences.Preferences;
import com.peldevo.shield.ui.BaseActivity;
import com.peldevo.shield.ui.MainDashBoardActivity;
import com.peldevo.shield.utils.CommonUtils;
import com.peldevo.shield.utils.ToastUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShuttleItemListFragment extends Fragment {
	public static final String TAG = ShuttleItemListFragment.class.getSimpleName();
	/**
	 * Shared by both requests. Each call replaces it with a new dialog, and each response or error
	 * dismisses whatever dialog it holds at that moment.
	 */
	private Dialog progressDialog;
	/**
	 * Routes from the last non-empty route response, in server order. Picker positions index
	 * straight into it.
	 */
	ArrayList<BusRouteListModel> mBusRouteList = new ArrayList<BusRouteListModel>();
	/**
	 * Stops of the chosen route. The location response appends to it, and picker positions and
	 * LocationIndex index into it.
	 */
	ArrayList<BusLocationListModel> mBusLocationList = new ArrayList<BusLocationListModel>();
	EditText SelectBusRouteEditText,SelectBusLocationEditText;
	TextView RouteDescriptionTextView;
	Button SearchButton;	
	/**
	 * Names shown in the two pickers, rebuilt from the lists on each touch. While one is null, its
	 * picker does not open.
	 */
	String[] busRouteString = null;
	String[] busLocationString = null;
	/**
	 * Position of the last picked stop in mBusLocationList. Search reads it only when the stop
	 * field is non-empty, and after a route change that means a stop of the new route was picked.
	 */
	int LocationIndex=0;
	View mView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The route request starts before the layout is inflated. Its response touches
		// SelectBusLocationEditText, which is looked up further down in this method.
		getBusRouteApi();
		mView = inflater.inflate(R.layout.fragment_shuttlelist, container, false);
		SelectBusRouteEditText = (EditText) mView.findViewById(R.id.SelectBusRouteEditText);
		RouteDescriptionTextView = (TextView) mView.findViewById(R.id.RouteDescriptionTextView);
		// Not focusable, so it takes no typed input; its text is set only by the picker below.
		SelectBusRouteEditText.setFocusable(false);
		((MainDashBoardActivity) getActivity()).tvScreenTitle.setText(getString(R.string.shuttle_title));
		((MainDashBoardActivity) getActivity()).tvScreenBack.setVisibility(View.VISIBLE);
		((MainDashBoardActivity) getActivity()).tvScreenBack.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View v) {
				// getActivity() is null once the fragment is detached, so a late tap does nothing.
				if (getActivity() != null) {
					getActivity().onBackPressed();
				}
			}
		});
		
		SelectBusRouteEditText.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN opens the picker, so one tap opens a single dialog rather than
				// one for each move and up event.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					
					// The names are rebuilt from the current list on every tap, so a route
					// response that arrived after an earlier tap is picked up.
					if (mBusRouteList.size() > 0) {
						busRouteString = new String[mBusRouteList.size()];
						for (int i=0; i<mBusRouteList.size(); i++) {
							busRouteString[i] = mBusRouteList.get(i).getName();
						}
					}
					
					// Still null until the first route response has filled the list, so an early
					// tap opens nothing.
					if (busRouteString != null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AnimatedDialog);
						builder.setTitle(getString(R.string.select_route));
						builder.setItems(busRouteString, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									dialog.dismiss();
									// Dialog items follow the list order, so which selects the
									// same route here and at getId below. For example, which 2
									// shows busRouteString[2] and fetches the stops of
									// mBusRouteList.get(2).
									SelectBusRouteEditText.setText(busRouteString[which]);
									SelectBusLocationEditText.setText("");
									// Location responses append to mBusLocationList, so it is
									// reset here, with the stop names offered. Otherwise the stops of
									// the previous route would mix with those of the new one, or be
									// offered when the new one has none.
									mBusLocationList = new ArrayList<BusLocationListModel>();
									busLocationString = null;
									// The description belonged to the previous stop, so it is
									// cleared and hidden.
									if (RouteDescriptionTextView.getVisibility() == View.VISIBLE) {
										RouteDescriptionTextView.setText("");
										RouteDescriptionTextView.setVisibility(View.GONE);
									}
									getBusLocationApi(mBusRouteList.get(which).getId());									
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						AlertDialog mAlertDialog  = builder.create();
						mAlertDialog.show();
					}
				}
				// Returning false lets the EditText handle the touch itself as well.
				return false;
			}
		});
		
		SelectBusLocationEditText = (EditText) mView.findViewById(R.id.SelectBusLocationEditText);
		SelectBusLocationEditText.setFocusable(false);
		SelectBusLocationEditText.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// With an empty list busLocationString keeps its value, which a route pick has
					// just set to null. So no picker opens until that route's stops have arrived.
					if (mBusLocationList.size() > 0) {
						busLocationString = new String[mBusLocationList.size()];
						for (int i=0; i<mBusLocationList.size(); i++) {
							busLocationString[i] = mBusLocationList.get(i).getLocation_name();
						}
						
					}
					
					if (busLocationString != null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AnimatedDialog);
						builder.setTitle(getString(R.string.select_location));
						builder.setItems(busLocationString, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									dialog.dismiss();
									SelectBusLocationEditText.setText(busLocationString[which]);
									// Remembered so that search sends the pickup times and bus id
									// of exactly this stop.
									LocationIndex = which;
									// Shows the chosen stop's location_info below the fields; a
									// later route pick hides it again.
									RouteDescriptionTextView.setVisibility(View.VISIBLE);
									RouteDescriptionTextView.setText(mBusLocationList.get(which).getLocation_info());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						AlertDialog mAlertDialog  = builder.create();
						mAlertDialog.show();
					}
				}
				return false;
			}
		});
		
		
		SearchButton = (Button) mView.findViewById(R.id.SearchButton);
		SearchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both the lists and the field texts are checked: the text shows a pick was made,
				// and the list shows its data is loaded. A route pick clears the stop text, so a
				// stop picked for an earlier route can't pass.
				if (mBusRouteList.size() > 0 && SelectBusRouteEditText.getText().toString().trim().length() > 0) {
					if (mBusLocationList.size() > 0 && SelectBusLocationEditText.getText().toString().trim().length() > 0) {
						((MainDashBoardActivity) getActivity()).mFragmentManager = getActivity().getSupportFragmentManager();
						((MainDashBoardActivity) getActivity()).mFragmentTransaction = ((MainDashBoardActivity) getActivity()).mFragmentManager.beginTransaction();
						
						// The stop list fragment receives the picked stop's pickup times under
						// "pickuptime" and its bus id under "busid". It replaces this one with a
						// slide animation and is added to the back stack, so Back returns here.
						ShuttleStopListFragment mShuttleStopListFragment = new ShuttleStopListFragment();
						Bundle mBundle = new Bundle();
						mBundle.putSerializable("pickuptime", mBusLocationList.get(LocationIndex).getPickupTimeList());
						mBundle.putString("busid", mBusLocationList.get(LocationIndex).getBus_id());
						mShuttleStopListFragment.setArguments(mBundle);
						((MainDashBoardActivity) getActivity()).mFragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
						((MainDashBoardActivity) getActivity()).mFragmentTransaction.replace(R.id.myMainLinearLayout, mShuttleStopListFragment, ShuttleStopListFragment.TAG);
						((MainDashBoardActivity) getActivity()).mFragmentTransaction.addToBackStack(ShuttleStopListFragment.TAG);
						((MainDashBoardActivity) getActivity()).mFragmentTransaction.commit();
					} else {
						new ToastUtils(getActivity()).showToast("Plaease select bus route");
					}
				} else {
					new ToastUtils(getActivity()).showToast("Plaease select bus");
				}
				
			}
		});
		
		// The button takes the host's theme colours. The host must be a BaseActivity, and the code
		// above also casts it to MainDashBoardActivity; if it is not, these casts throw
		// ClassCastException.
		SearchButton.setTextColor(((BaseActivity) getActivity()).getTextColor());
		// setBackground exists only from API 16 (Jelly Bean), so older devices use
		// setBackgroundDrawable with the same rounded drawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			SearchButton.setBackgroundDrawable(CommonUtils.getCustomRoundShapeDrawable(((BaseActivity) getActivity()).getBackgroundColor()));
		} 
		else {
			SearchButton.setBackground(CommonUtils.getCustomRoundShapeDrawable(((BaseActivity) getActivity()).getBackgroundColor()));
		}
		
		return mView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	
	/**
	 * Fetches the institute's routes and shows a non-cancelable progress dialog while the request
	 * runs. Without a network connection it only shows a toast and leaves mBusRouteList unchanged.
	 */
	private void getBusRouteApi() {
		if (CommonUtils.isNetworkAvailable(getActivity())) {
			progressDialog=CommonUtils.getCustomProgressBar(getActivity(), ((BaseActivity) getActivity()).getBackgroundColor(), ((BaseActivity) getActivity()).getTextColor());
			progressDialog.show();
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			String tag_json_obj = "FETCH_BUS_ROUTE";
			// The query is appended to the stored server URL as it is, so that URL must already
			// end where a parameter can follow. The parameters go in the URL even though the
			// request is a POST.
			String url = new StringBuilder().append(Preferences.getPreference(getActivity(), PrefEntity.INSTITUTE_SERVER_URL))
					.append("api_name=getBusRoute&inst_id=").append(Preferences.getPreference(getActivity(), PrefEntity.INSTITUTE_ID)).toString();
			StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
				public void onResponse(String response) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					try {
						JSONArray mainJSONArray = new JSONArray(response);
						// An empty array keeps the previous routes; a non-empty one replaces them.
						if (mainJSONArray.length() > 0) {
							mBusRouteList = new ArrayList<BusRouteListModel>();
							for (int i=0; i<mainJSONArray.length(); i++) {
								// Each element must be an object with string id and name. A
								// missing key or non-object element throws, and the routes parsed
								// before it stay in the new list.
								JSONObject mJsonObject = (JSONObject) mainJSONArray.get(i);
								BusRouteListModel model = new BusRouteListModel();
								model.setId(mJsonObject.getString("id"));
								model.setName(mJsonObject.getString("name"));
								mBusRouteList.add(model);								
							}
						}
						// The stop field is shown only once at least one route exists. A parse
						// failure skips this step even when some routes were added.
						if (mBusRouteList.size() > 0) {
							SelectBusLocationEditText.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			},
				new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
						VolleyLog.e("", "Error: " + error.getMessage());
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						// getString throws on a detached fragment, so the toast is skipped when
						// the error arrives after detachment.
						if (getActivity() != null) {
							new ToastUtils(getActivity()).showToast(getString(R.string.something_wrong_alert));
						}
					}
				}
			);
			AppController.getInstance().addToRequestQueue(strReq, tag_json_obj);
		} else {
			new ToastUtils(getActivity()).showToast(getResources().getString(R.string.check_internet_alert));
		}
	}
	
	/**
	 * Fetches the stops of one route, given the id of a BusRouteListModel, which the query sends
	 * as bus_id. The network check and dialog handling match getBusRouteApi.
	 */
	private void getBusLocationApi(String busid) {
		if (CommonUtils.isNetworkAvailable(getActivity())) {
			progressDialog=CommonUtils.getCustomProgressBar(getActivity(), ((BaseActivity) getActivity()).getBackgroundColor(), ((BaseActivity) getActivity()).getTextColor());
			progressDialog.show();
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			String tag_json_obj = "FETCH_BUS_LOCATION";
			String url = new StringBuilder().append(Preferences.getPreference(getActivity(), PrefEntity.INSTITUTE_SERVER_URL))
					.append("api_name=getBusLocations&bus_id=")
					.append(busid)
					.toString();
			StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
				public void onResponse(String response) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// The raw response is logged only when Consts.IS_DEBUG is set.
					if (Consts.IS_DEBUG) {
						Log.d("Log", "Result : "+response);
					}
					try {
						JSONArray mainJSONArray = new JSONArray(response);
						if (mainJSONArray.length() > 0) {
							// Unlike routes, stops are appended rather than replacing the list. A
							// missing key or non-object element ends the loop, and the stops added
							// before it stay.
							for (int i=0; i<mainJSONArray.length(); i++) {
								JSONObject mJsonObject = (JSONObject) mainJSONArray.get(i);
								BusLocationListModel model = new BusLocationListModel();
								model.setId(mJsonObject.getString("id"));
								model.setBus_id(mJsonObject.getString("bus_id"));
								model.setLocation_name(mJsonObject.getString("location_name"));
								model.setLocation_info(mJsonObject.getString("location_info"));
								ArrayList<ShuttleStopModel> mTimeList = new ArrayList<ShuttleStopModel>();
								// pickup_time must be an array. Each entry becomes a
								// ShuttleStopModel that starts unchecked.
								JSONArray mJsonArray = mJsonObject.getJSONArray("pickup_time");
								for (int z=0; z<mJsonArray.length(); z++) {
									ShuttleStopModel mModels = new ShuttleStopModel();
									mModels.setIsChecked(false);
									try {
										// parseFormat reads the server's 24-hour value and
										// displayFormat renders the 12-hour display, e.g. "14:05"
										// becomes "02:05 PM" (the AM/PM text is English whatever
										// the device language, as ShuttleStopListFragment parses
										// it). If parsing fails, the stop is still added, just
										// without a pickup time.
										SimpleDateFormat parseFormat = new SimpleDateFormat("HH:mm");
										SimpleDateFormat displayFormat = new SimpleDateFormat("hh:mm a", Locale.US);
										Date date = parseFormat.parse(mJsonArray.optString(z));
										mModels.setPickupTime(displayFormat.format(date));
									} catch (ParseException e) {
										e.printStackTrace();
									}
									mTimeList.add(mModels);
								}
								model.setPickupTimeList(mTimeList);
								mBusLocationList.add(model) ;								
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			},
				new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
						VolleyLog.e("", "Error: " + error.getMessage());
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						if (getActivity() != null) {
							new ToastUtils(getActivity()).showToast(getString(R.string.something_wrong_alert));
						}
					}
				}
			);
			AppController.getInstance().addToRequestQueue(strReq, tag_json_obj);
		} else {
			// No request is made without a network connection, so mBusLocationList stays empty
			// after the route picker's reset and the stop picker will not open.
			new ToastUtils(getActivity()).showToast(getResources().getString(R.string.check_internet_alert));
		}
	}
}
