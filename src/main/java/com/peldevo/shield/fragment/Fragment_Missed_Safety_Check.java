/*
 * Runs a timed safety check on one screen and lets the user cancel it with a PIN. When the view is
 * built, a duration label stored in preferences becomes a millisecond count; if the one-time start
 * flag is set and no countdown service is running, it sends a SafetyCheckIn request and starts
 * BackgroundCounterService with that count. Broadcasts from the countdown update the timer text,
 * and location updates keep the latest coordinates in mLatitude and mLongitude. A matching PIN
 * stops the service and posts a SaftyCron request; its reply goes to onTaskCompleted, which saves
 * the returned cronid, clears the start flag and leaves the screen.
 */
package com.peldevo.shield.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.peldevo.shield.AppController;
import com.peldevo.shield.R;
import com.peldevo.shield.asynctask.CommonAsyncTask;
import com.peldevo.shield.preferences.PrefEntity;
import com.peldevo.shield.preferences.Preferences;
import com.peldevo.shield.service.BackgroundCounterService;
import com.peldevo.shield.ui.BaseActivity;
import com.peldevo.shield.utils.CommonUtils;
import com.peldevo.shield.utils.ToastUtils;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own location listener and Play services connection callback, so the client built in
 * onCreateView reports back here; onTaskCompleted is called directly from the Volley success
 * listeners with RUN_CRON_ASYNCTASK_ID.
 */
public class Fragment_Missed_Safety_Check extends Fragment implements LocationListener, GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, CommonAsyncTask.onAsynctaskCompletedListener<String> {

	public static final String TAG = Fragment_Missed_Safety_Check.class
			.getSimpleName();
	/**
	 * Shows the remaining time pushed by CountdownBroadcastListener, or "00:00" when nothing is
	 * counting.
	 */
	TextView txtTimer;

	CommonAsyncTask RegisterTask;

	private Button btnStop;
	private EditText edGetPin;
	long milliseconds;
	/**
	 * Countdown length in milliseconds, set in onCreateView and reused by both PIN handlers to
	 * report the duration in minutes; it keeps its prior value, 0 for a new instance, when the
	 * stored label matches none of the known labels.
	 */
	long longDuration;
	String mDuration;
	long Minutes;
	long mint;
	long sec;
	long Seconds;

	/**
	 * One dialog reference shared by both PIN handlers and all network callbacks, which dismiss it
	 * if it is still showing.
	 */
	Dialog mProgressDialog;

	private LocationClient mLocationClient = null;
	private LocationRequest mLocationRequest;
	/**
	 * The only request id onTaskCompleted acts on; any other id falls through without effect.
	 */
	private final int RUN_CRON_ASYNCTASK_ID = 17;
	/**
	 * Latest fix as text; they stay empty until onLocationChanged runs, and the PIN handlers then
	 * fall back to the stored "latitude" and "longitude" preferences.
	 */
	private String mLatitude = "", mLongitude = "";

	String stMessage = "Safety Alert Activated";
	/**
	 * Gates onConnected: set true once the client is created and false in onDestroy so a late
	 * connection cannot restart updates.
	 */
	boolean mUpdatesRequested = false;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_missed_safety_check, container, false);
		btnStop = (Button) view.findViewById(R.id.btnStop);
		txtTimer = (TextView) view.findViewById(R.id.TimerTextView);
		edGetPin = (EditText) view.findViewById(R.id.edGetPin);

		// The host activity must be a BaseActivity; the text and button colours come from its
		// theme methods.
		btnStop.setTextColor(((BaseActivity) getActivity()).getTextColor());
		((TextView)view.findViewById(R.id.txtSecureCheck)).setTextColor(((BaseActivity) getActivity()).getTextColorAsBackground());
		txtTimer.setTextColor(((BaseActivity) getActivity()).getTextColorAsBackground());
		((TextView)view.findViewById(R.id.lblCheckIn)).setTextColor(((BaseActivity) getActivity()).getTextColorAsBackground());

		// View.setBackground exists only from API 16, so older devices use the deprecated
		// setBackgroundDrawable with the same rounded drawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			btnStop.setBackgroundDrawable(CommonUtils.getCustomRoundShapeDrawable(((BaseActivity) getActivity()).getBackgroundColor()));
		} else {
			btnStop.setBackground(CommonUtils.getCustomRoundShapeDrawable(((BaseActivity) getActivity()).getBackgroundColor()));

		}

		// The match ignores case, so "20 Minutes" also matches. Example: "15 Minutes" gives 15 ×
		// 60 × 1000 = 900000 ms.
		mDuration = Preferences.getPreference(this.getActivity(), "safetycheck_times");
		if (mDuration.equalsIgnoreCase("5 Minutes")) {
			longDuration = 300000;
		} else if (mDuration.equalsIgnoreCase("10 Minutes")) {
			longDuration = 600000;
		} else if (mDuration.equalsIgnoreCase("30 Minutes")) {
			longDuration = 1800000;
		} else if (mDuration.equalsIgnoreCase("1 Hour")) {
			longDuration = 3600000;

		} else if (mDuration.equalsIgnoreCase("15 Minutes")) {
			longDuration = 900000;

		} else if (mDuration.equalsIgnoreCase("20 minutes")) {
			longDuration = 1200000;

		} else if (mDuration.equalsIgnoreCase("45 Minutes")) {
			longDuration = 2700000;

		}

		// Saved so CallSafetyCheckInApi can read the duration back from preferences instead of
		// this field.
		Preferences.setPreference_long(getActivity(), "safetycheck_mili_times", longDuration);

		// The service receives start_time with the millisecond count and first_time set to true.
		try {
			Intent mIntent = new Intent();
			mIntent.putExtra("start_time", longDuration);
			mIntent.putExtra("first_time", true);

			// Starts only when no countdown is running and the one-time flag is set, so coming
			// back to this screen mid-countdown neither restarts the timer nor repeats the
			// check-in request.
			if (!BackgroundCounterService.ISTimerRunning && Preferences.getPreference_boolean(getActivity(), "timer_start_1_time")) {
				CallSafetyCheckInApi();
				Intent i = new Intent(getActivity(), BackgroundCounterService.class);
				i.putExtras(mIntent.getExtras());
				getActivity().startService(i);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationClient = new LocationClient(getActivity(), this, this);// (context,Listner,Listner)
		// connect() returns before the client is connected, so the startPeriodicUpdates call below
		// normally finds it unconnected, and updates actually begin in onConnected because
		// mUpdatesRequested is already true.
		mLocationClient.connect();
		mUpdatesRequested = true;
		if (servicesConnected()) {
			startPeriodicUpdates();
		}

		btnStop.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				
				// The typed text must equal the stored PIN_NOS exactly; any difference counts as a
				// wrong PIN.
				final String password = edGetPin.getText().toString();

				if (password.equals(Preferences.getPreference(getActivity(), "PIN_NOS"))) {
					try {
						// The countdown service is stopped before the server call, so the timer
						// halts even if the request later fails or there is no network.
						if (BackgroundCounterService.ISTimerRunning) {
							Intent i = new Intent(getActivity(), BackgroundCounterService.class);
							getActivity().stopService(i);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}


					try {
						if (CommonUtils.isNetworkAvailable(getActivity())) {

							// The dialog cannot be cancelled, so it stays up until the Volley
							// success or error listener dismisses it.
							mProgressDialog = CommonUtils.getCustomProgressBar(getActivity(), ((BaseActivity) getActivity()).getBackgroundColor(), ((BaseActivity) getActivity()).getTextColor());
							mProgressDialog.show();
							mProgressDialog.setCancelable(false);
							mProgressDialog.setCanceledOnTouchOutside(false);

							LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();
							mParams.put("api_name", "SaftyCron");
							// Falls back to the fixed udid "00000000" when the device id is null,
							// empty or the literal text "null".
							if (CommonUtils.getDevId(getActivity()) != null && CommonUtils.getDevId(getActivity()).compareTo("") != 0 && CommonUtils.getDevId(getActivity()).compareTo("null") != 0)
								mParams.put("udid", CommonUtils.getDevId(getActivity()));
							else
								mParams.put("udid", "00000000");

							// Sent in whole minutes: 900000 ms / 1000 / 60 = 15.
							mParams.put("timeduration", String.valueOf(longDuration / 1000 / 60));
							mParams.put("status", "0");
							// The preference fallback is copied into the field, so later sends
							// reuse it until a real fix replaces it.
							if (mLatitude.compareTo("") == 0) {
								mLatitude = Preferences.getPreference(getActivity(), "latitude");
							}
							if (mLongitude.compareTo("") == 0) {
								mLongitude = Preferences.getPreference(getActivity(), "longitude");
							}

							mParams.put("latitude", mLatitude);
							mParams.put("longitude", mLongitude);
							// Sends back the cronid that an earlier SaftyCron reply stored in
							// preferences.
							mParams.put("cronid", Preferences.getPreference(getActivity(), PrefEntity.CRON_ID));
							// Every parameter travels in the query string built by getParamsToUrl;
							// the POST itself defines no body parameters here.
							final String URL = CommonUtils.getParamsToUrl(Preferences.getPreference(getActivity(), PrefEntity.INSTITUTE_SERVER_URL), mParams);

							final StringRequest strReq = new StringRequest(Method.POST, URL, new Response.Listener<String>() {

								@Override
								public void onResponse(final String response) {
									if (mProgressDialog != null && mProgressDialog.isShowing()) {
										mProgressDialog.dismiss();
									}
									// onTaskCompleted parses the reply, stores the new cronid and
									// navigates back.
									onTaskCompleted(response, RUN_CRON_ASYNCTASK_ID);

								}
							}, new Response.ErrorListener() {

								@Override
								public void onErrorResponse(final VolleyError error) {
									VolleyLog.e("", "Error: " + error.getMessage());
									// Skips the dialog and toast work when the fragment is no
									// longer attached.
									if (getActivity() == null)
										return;
									if (mProgressDialog != null && mProgressDialog.isShowing()) {
										mProgressDialog.dismiss();
									}
									new ToastUtils(getActivity()).showToast(getString(R.string.something_wrong_alert));

								}
							});

							// Adding request to request queue
							AppController.getInstance().addToRequestQueue(strReq, "RUN_CRON");

						} else {
							new ToastUtils(getActivity()).showToast(getResources().getString(R.string.check_internet_alert));

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// The keyboard is hidden after a correct PIN whether or not the request was
					// sent.
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edGetPin.getWindowToken(), 0);

				} else {
					// A PIN that is not four characters long gets "Invalid PIN" and a
					// four-character mismatch gets "Wrong PIN"; for example "12" is invalid and a
					// wrong "1234" is wrong. The field is cleared either way.
					if (password.length() != 4) {
						new ToastUtils(getActivity()).showToast("Invalid PIN");
						edGetPin.setText("");
					} else {
						new ToastUtils(getActivity()).showToast("Wrong PIN");
						edGetPin.setText("");
					}

				}

			}
		});

		// The keyboard's Done action runs the same stop flow as the button, but shows the platform
		// ProgressDialog with the loading text.
		edGetPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				// Other editor actions are ignored, and only Done checks the PIN.
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					final String password = edGetPin.getText().toString();

					if (password.equals(Preferences.getPreference(getActivity(), "PIN_NOS"))) {
						try {
							if (BackgroundCounterService.ISTimerRunning) {
								Intent i = new Intent(getActivity(), BackgroundCounterService.class);
								getActivity().stopService(i);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}


						try {
							if (CommonUtils.isNetworkAvailable(getActivity())) {

								mProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.loading), true);
								mProgressDialog.setCancelable(false);
								mProgressDialog.setCanceledOnTouchOutside(false);

								LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();
								mParams.put("api_name", "SaftyCron");
								if (CommonUtils.getDevId(getActivity()) != null && CommonUtils.getDevId(getActivity()).compareTo("") != 0 && CommonUtils.getDevId(getActivity())
										.compareTo("null") != 0)
									mParams.put("udid", CommonUtils.getDevId(getActivity()));
								else
									mParams.put("udid", "00000000");

								mParams.put("timeduration", String.valueOf(longDuration / 1000 / 60));
								mParams.put("status", "0");
								if (mLatitude.compareTo("") == 0) {
									mLatitude = Preferences.getPreference(getActivity(), "latitude");
								}
								if (mLongitude.compareTo("") == 0) {
									mLongitude = Preferences.getPreference(getActivity(), "longitude");
								}

								mParams.put("latitude", mLatitude);
								mParams.put("longitude", mLongitude);
								mParams.put("cronid", Preferences.getPreference(getActivity(), PrefEntity.CRON_ID));
								final String URL = CommonUtils.getParamsToUrl(Preferences.getPreference(getActivity(), PrefEntity.INSTITUTE_SERVER_URL), mParams);

								final StringRequest strReq = new StringRequest(Method.POST, URL, new Response.Listener<String>() {

									@Override
									public void onResponse(final String response) {
										if (mProgressDialog != null && mProgressDialog.isShowing()) {
											mProgressDialog.dismiss();
										}
										onTaskCompleted(response, RUN_CRON_ASYNCTASK_ID);

									}
								}, new Response.ErrorListener() {

									@Override
									public void onErrorResponse(final VolleyError error) {
										VolleyLog.e("", "Error: " + error.getMessage());
										if (getActivity() == null)
											return;
										if (mProgressDialog != null && mProgressDialog.isShowing()) {
											mProgressDialog.dismiss();
										}
										new ToastUtils(getActivity()).showToast(getString(R.string.something_wrong_alert));

									}
								});

								// Adding request to request queue
								AppController.getInstance().addToRequestQueue(strReq, "RUN_CRON");

							} else {
								new ToastUtils(getActivity()).showToast(getResources().getString(R.string.check_internet_alert));

							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(edGetPin.getWindowToken(), 0);

					} else {
						if (password.length() != 4) {
							new ToastUtils(getActivity()).showToast("Invalid PIN");
							edGetPin.setText("");
						} else {
							new ToastUtils(getActivity()).showToast("Wrong PIN");
							edGetPin.setText("");
						}

					}

				}
				// Always returns false, so the action is never marked as consumed.
				return false;
			}
		});

		return view;
	}
	
	/**
	 * Reports that a check has started, using only stored values: the preference coordinates
	 * rather than the live fix, and the stored duration in minutes, for example 1800000 ms gives
	 * 30.
	 */
	public void CallSafetyCheckInApi() {

		if (CommonUtils.isNetworkAvailable(getActivity())) {

			LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();
			mParams.put("api_name", "SafetyCheckIn");

			String mLatitude = Preferences.getPreference(getActivity(), "latitude");
			String mLongitude = Preferences.getPreference(getActivity(), "longitude");

			mParams.put("latitude", mLatitude);
			mParams.put("longitude", mLongitude);
			mParams.put("timeduration", String.valueOf(Preferences.getPreference_long(getActivity(), "safetycheck_mili_times") / 1000 / 60));
			mParams.put("describe_activity", Preferences.getPreference(getActivity(), "describe_activity"));

			if (CommonUtils.getDevId(getActivity()) != null && CommonUtils.getDevId(getActivity()).compareTo("") != 0 && CommonUtils.getDevId(getActivity()).compareTo("null") != 0)
				mParams.put("udid", CommonUtils.getDevId(getActivity()));
			else
				mParams.put("udid", "00000000");

			final String URL = CommonUtils.getParamsToUrl(Preferences.getPreference(getActivity(), PrefEntity.INSTITUTE_SERVER_URL), mParams);
			// The full request URL, with its query parameters, is logged at error level.
			Log.e("SafetyCheckIn Url is::", URL);
			final StringRequest strReq = new StringRequest(Method.POST, URL, new Response.Listener<String>() {

				@Override
				public void onResponse(final String response) {
					// The screen may have been left before the reply came.
					if (getActivity() == null)
						return;
					try {


						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}

						// Parse and show messages
						final JSONObject Jobj = new JSONObject(response.trim());
						final String SuccessStatus = Jobj.getString("success");

						// Only the text "1" counts as success; org.json's getString also turns a
						// numeric 1 into "1".
						if (SuccessStatus.equals("1")) {
							new ToastUtils(getActivity()).showToast("Message successfully sent to your emergency contacts.");
						}else{
							new ToastUtils(getActivity()).showToast("Message failed to sent.");
						}
					} catch (final JSONException e) {
						e.printStackTrace();
						new ToastUtils(getActivity()).showToast(getString(R.string.something_wrong_alert));

					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(final VolleyError error) {
					VolleyLog.e("", "Error: " + error.getMessage());
					if (getActivity() == null)
						return;
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					new ToastUtils(getActivity()).showToast(getString(R.string.something_wrong_alert));
				}
			});

			// Adding request to request queue
			AppController.getInstance().addToRequestQueue(strReq, "SAFETY_CHECK_IN");
		} else {
			// Without a network no request is queued and nothing is retried later.
			new ToastUtils(getActivity()).showToast(getActivity().getString(R.string.check_internet_alert));
		}
	}

	/**
	 * The display is reset only when neither the start flag is set nor the service is running, so
	 * a running countdown keeps its text. The receiver is registered on every resume and removed
	 * in onPause.
	 */
	@Override
	public void onResume() {
		super.onResume();
		try {
			
			if(!Preferences.getPreference_boolean(getActivity(), "timer_start_1_time") && !BackgroundCounterService.ISTimerRunning)
			{
				edGetPin.setText("");
				txtTimer.setText("00:00");
			}

			// Ticks arrive on this action; the receiver stays registered only between onResume and
			// onPause.
			getActivity().registerReceiver(CountdownBroadcastListener, new IntentFilter("com.peldevo.shield.TIMER_UPDATE_LISTENER"));

		} catch (Exception e) {
		}


	}

	/**
	 * Exceptions are swallowed here, such as the IllegalArgumentException Android throws when
	 * unregistering a receiver that is not registered.
	 */
	@Override
	public void onPause() {
		super.onPause();
		try {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			if (CountdownBroadcastListener != null) {
				getActivity().unregisterReceiver(CountdownBroadcastListener);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Connection failures are ignored, so location simply never updates and the preference
	 * fallback is used.
	 */
	@Override
	public void onConnectionFailed(final ConnectionResult connectionResult) {

	}

	/**
	 * Updates start here only while mUpdatesRequested is true, which covers the first connect from
	 * onCreateView and each reconnect from onStart.
	 */
	@Override
	public void onConnected(final Bundle bundle) {

		if (mUpdatesRequested) {
			startPeriodicUpdates();
		}

	}

	@Override
	public void onDisconnected() {

	}

	/**
	 * Reconnects the client created in onCreateView after the screen returns from the background;
	 * onStop disconnected it.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (mLocationClient != null) {
			// Connect the client.
			mLocationClient.connect();
		}
	}

	/**
	 * Updates are removed only while connected, then the client is disconnected; errors are
	 * swallowed.
	 */
	@Override
	public void onStop() {
		super.onStop();
		try {
			if (mLocationClient.isConnected()) {
				stopPeriodicUpdates();
			}
			// Disconnect the client.
			mLocationClient.disconnect();
		} catch (Exception e) {
		}

	}

	/**
	 * mUpdatesRequested is cleared first so no pending onConnected can start updates after the
	 * fragment is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			mUpdatesRequested = false;
			if (servicesConnected()) {
				stopPeriodicUpdates();
			}
			mLocationClient.disconnect();

		} catch (Exception e) {
		}

	}

	/**
	 * Reports whether Google Play services is available on the device, not whether the client is
	 * connected; the result stays true if the check throws.
	 */
	private boolean servicesConnected() {
		// Check that Google Play services is available
		boolean isconnect = true;
		try {
			final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

			// If Google Play services is available
			if (ConnectionResult.SUCCESS == resultCode) {
				isconnect = true;
			} else {
				isconnect = false;
			}
		} catch (final Exception e) {
		}
		return isconnect;

	}

	/**
	 * Requests high-accuracy fixes every 2000 ms, replacing the request built in onCreateView; an
	 * unconnected client instead has its updates removed.
	 */
	private void startPeriodicUpdates() {
		try {
			if (mLocationClient != null && mLocationClient.isConnected()) {
				mLocationRequest = LocationRequest.create();
				mLocationRequest.setInterval(2000);
				mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
				mLocationClient.requestLocationUpdates(mLocationRequest, this);
			} else {
				mLocationClient.removeLocationUpdates(this);
			}
		} catch (final Exception e) {
		}
	}

	/**
	 * Removing updates needs a connected client; otherwise it does nothing.
	 */
	private void stopPeriodicUpdates() {
		try {
			if (mLocationClient != null && mLocationClient.isConnected()) {
				mLocationClient.removeLocationUpdates(this);
			}
		} catch (final Exception e) {
		}

	}

	/**
	 * A null location is ignored, so the previous coordinates remain.
	 */
	@Override
	public void onLocationChanged(final Location location) {

		if (location != null) {

			mLatitude = String.valueOf(location.getLatitude());
			mLongitude = String.valueOf(location.getLongitude());
		}

	}

	/**
	 * Handles each countdown tick. tic_tic_time is the remaining time in milliseconds and defaults
	 * to 0 when absent, which the receiver treats as finished.
	 */
	BroadcastReceiver CountdownBroadcastListener = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			try {
				Bundle data = intent.getExtras();

				if (data != null && getActivity() != null) {
					long mTime = data.getLong("tic_tic_time", 0);

					// Stores the formatted remaining time in preferences on every tick.
					Preferences.setPreference(getActivity(), "min_remaining", String.valueOf(CommonUtils.formatTimehour(mTime)));
					Preferences.setPreference(getActivity(), "sec_remaining", String.valueOf(CommonUtils.formatTimemin(mTime)));

					// While time remains, the text comes from the "time_logs" preference rather
					// than from mTime itself.
					if (mTime > 0)
					{
						txtTimer.setText(Preferences.getPreference(getActivity(), "time_logs"));
					} else {
						// At zero the countdown service is stopped if it is still running and the
						// display shows "00:00".
						if (BackgroundCounterService.ISTimerRunning)
						{
							Intent i = new Intent(getActivity(), BackgroundCounterService.class);
							getActivity().stopService(i);
						}
						txtTimer.setText(Preferences.getPreference(getActivity(), "time_logs"));
						txtTimer.setText("00:00");
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs in finally, so the result code is set even when the update above throws.
				setResultCode(Activity.RESULT_OK);
			}
		}

	};

	/**
	 * Handles the SaftyCron reply. The reply must be JSON with a "cronid" field; if parsing fails,
	 * the exception skips the remaining steps, so the start flag stays set, the screen stays open,
	 * and a generic error toast appears.
	 */
	@Override
	public void onTaskCompleted(final String result, final int requestId) {
		Log.e("Result", result);
		try {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			if (requestId == RUN_CRON_ASYNCTASK_ID) {
				JSONObject jsonObject = new JSONObject(result);
				// Stores the new cronid, which the next SaftyCron request sends back.
				Preferences.setPreference(getActivity(), PrefEntity.CRON_ID, jsonObject.getString("cronid"));
				new ToastUtils(getActivity()).showToast("Stopped...");
				edGetPin.setText("");

				// Clearing the flag stops onCreateView from sending a new check-in and starting a
				// new countdown the next time the screen opens.
				Preferences.setPreference(getActivity(), "timer_start_1_time", false);
				// Leaves the screen through the host's back handling, only while the fragment is
				// still attached.
				if (getActivity() != null) {
					getActivity().onBackPressed();
				}
				
				
			}

		} catch (final Exception e1) {
			e1.printStackTrace();
			if (getActivity() != null)
				new ToastUtils(getActivity()).showToast(getString(R.string.something_wrong_alert));
		}

	}

}
