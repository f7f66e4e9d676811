/*
 * Runs an active panic session: it reports status to the institute server, posts high-accuracy
 * location fixes for the panic id, and closes on timeout, a server reply or the correct PIN.
 * onCreate reads the ids from preferences, connects a LocationClient and starts a one-hour
 * CountDownTimer that ticks every three seconds. Three seconds later it requests location updates
 * every two seconds. Ticks post "Live" while the static counter is 1, and onTaskCompleted sets
 * counter from the server's success value. Timer finish posts "Expired", and a matching PIN posts
 * "Deactivated". All requests go through mPanicTask and are routed back by request id.
 */
package com.peldevo.shield.ui;

import android.app.Dialog;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.peldevo.shield.Consts;
import com.peldevo.shield.R;
import com.peldevo.shield.asynctask.CommonAsyncTask;
import com.peldevo.shield.preferences.PrefEntity;
import com.peldevo.shield.preferences.Preferences;
import com.peldevo.shield.utils.CommonUtils;
import com.peldevo.shield.utils.ToastUtils;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Activity_Emergency_Mode extends BaseActivity implements
		LocationListener, GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener,
		CommonAsyncTask.onAsynctaskCompletedListener<String> {
	private EditText edPassword;
	private Button btnDeactivate;
	private LocationClient mLocationClient;
	private LocationRequest mLocationRequest;
	private Dialog mProgressDialog;
	private CountDownTimer countDownTimer;
	/**
	 * The counter is static, so it is shared across instances and reset to 1 only in onDestroy. It
	 * holds the last parsed success value from a status reply.
	 */
	public static int counter = 1;
	CommonAsyncTask mPanicTask;
	/**
	 * This is set before updates start, so onConnected can start them if the client connects after
	 * the three-second delay.
	 */
	boolean mUpdatesRequested;
	String mPanicId;
	String mPanicType;
	String mZoneId;
	String mInstituteId;
	private String mLatitude = "";
	private String mLongitude = "";
	/**
	 * The three request ids let onTaskCompleted tell status, deactivation and location replies
	 * apart.
	 */
	private final int POST_STATUS_ASYNCTASK_ID = 10;
	private final int POST_STATUS_DEACTIVATE_ASYNCTASK_ID = 15;
	private final int POST_LOCATION_ASYNCTASK_ID = 12;
	/**
	 * Set once the PIN matches, so onResume does not restart the timer during deactivation.
	 */
	boolean isStopButtonPressed = false;
	/**
	 * Either "0" or "1", sent as sendmail with every location post.
	 */
	String PanicEmail="0";
	/**
	 * True after mRunnable raises PanicEmail and until the next location post consumes it.
	 */
	boolean isEmailBeingOne=false;
	Handler mHandler =  new Handler();
	// Every five minutes, marks the next location update to be sent with the e-mail flag set.
	Runnable mRunnable = new Runnable() {
		public void run() {
			isEmailBeingOne=true;
			PanicEmail="1";
			if (mHandler != null) {
				// The runnable reschedules itself, so the flag rises every 300000 ms until
				// verifyPassword or onDestroy removes it.
				mHandler.postDelayed(mRunnable, 5 * 60 * 1000);
			}
		}
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emergency_screen);
		mHandler.postDelayed(mRunnable, 5 * 60 * 1000);
		edPassword = (EditText) findViewById(R.id.edEmergencyPin);
		btnDeactivate = (Button) findViewById(R.id.btnDeactiveEmergency);
		mPanicId = Preferences.getPreference(Activity_Emergency_Mode.this,"ID_PANIC");
		mPanicType = Preferences.getPreference(Activity_Emergency_Mode.this,"PANIC_ENTRY");
		mZoneId = Preferences.getPreference(Activity_Emergency_Mode.this,PrefEntity.ZONE_ID);
		mInstituteId = Preferences.getPreference(Activity_Emergency_Mode.this,PrefEntity.INSTITUTE_ID);
		mUpdatesRequested = false;
		mLocationClient = new LocationClient(Activity_Emergency_Mode.this,	this, this);
		mLocationClient.connect();
		// The total is 60*60*1000 = 3600000 ms with a tick every 3000 ms, so about 1200 ticks if
		// the timer is never cancelled.
		countDownTimer = new CountDownTimer(60 * 60 * 1000, 3000) {
			public void onTick(long millisUntilFinished) {
				mUpdatesRequested = true;
				// Any counter value other than 1 ends the session. For example, a status reply
				// with success "0" makes the next tick cancel the timer and finish within three
				// seconds.
				if (counter == 1) {
					if (CommonUtils.isNetworkAvailable(Activity_Emergency_Mode.this)) {
						mPanicTask = new CommonAsyncTask(Activity_Emergency_Mode.this,Activity_Emergency_Mode.this,"key", POST_STATUS_ASYNCTASK_ID);
						LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();
						mParams.put("api_name", "statusapi");
						mParams.put("inst_id", mInstituteId);
						mParams.put("panic_id", mPanicId);
						mParams.put("status_map", "Live");
						if (mPanicTask != null&& mPanicTask.getStatus() != AsyncTask.Status.RUNNING) {
							mPanicTask.execute(Preferences.getPreference(Activity_Emergency_Mode.this,PrefEntity.INSTITUTE_SERVER_URL),mParams, "POST");
						}
					} else {
						new ToastUtils(Activity_Emergency_Mode.this).showToast(getResources().getString(R.string.check_internet_alert));
					}
				}else{
					countDownTimer.cancel();
					Activity_Emergency_Mode.this.finish();
				}
			}

			public void onFinish() {
				try {

					// Updates stop before "Expired" is posted, so no location posts follow the
					// expiry.
					stopPeriodicUpdates();
					Log.e("Location remove called", "on finish called");
					mUpdatesRequested = false;
					if (CommonUtils.isNetworkAvailable(Activity_Emergency_Mode.this)) {
						mPanicTask = new CommonAsyncTask(Activity_Emergency_Mode.this,Activity_Emergency_Mode.this,"key", POST_STATUS_ASYNCTASK_ID);
						LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();
						mParams.put("api_name", "statusapi");
						mParams.put("inst_id", mInstituteId);
						mParams.put("panic_id", mPanicId);
						mParams.put("status_map", "Expired");
						if (mPanicTask != null&& mPanicTask.getStatus() != AsyncTask.Status.RUNNING) {
							mPanicTask.execute(Preferences.getPreference(Activity_Emergency_Mode.this,PrefEntity.INSTITUTE_SERVER_URL),	mParams, "POST");
						}

					} else {
						new ToastUtils(Activity_Emergency_Mode.this).showToast(getResources().getString(R.string.check_internet_alert));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// finish runs even when there is no network or the post throws.
				Activity_Emergency_Mode.this.finish();

			}
		};
		countDownTimer.start();
		// If the client has not connected within three seconds, startPeriodicUpdates does nothing.
		// onConnected then starts the updates, because mUpdatesRequested is already true.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				mUpdatesRequested = true;
				startPeriodicUpdates();
			}
		}, 3000);
		btnDeactivate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				verifyPassword();
			}
		});
		edPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							verifyPassword();
						}
						// Returning false keeps the keyboard's default handling of the action.
						return false;
					}
				});
	}

	private void startPeriodicUpdates() {
		if (mLocationClient != null && mLocationClient.isConnected()) {
			mLocationRequest = LocationRequest.create();
			// Two-second interval at high accuracy; every fix results in one updatePanic post.
			mLocationRequest.setInterval(2000);
			mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			mLocationClient.requestLocationUpdates(mLocationRequest, this);
		} else if (mLocationClient.isConnected()) {
			mLocationClient.removeLocationUpdates(this);
		}
	}

	private void stopPeriodicUpdates() {
		mLocationClient.removeLocationUpdates(this);
	}

	@Override
	public void onPause() {
		// onResume calls start again, which restarts the full hour, so leaving and returning
		// resets the countdown.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!isStopButtonPressed) {
			if (countDownTimer != null) {
				countDownTimer.start();
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.i("", "" + location);
		if (location != null) {
			mLatitude = String.valueOf(location.getLatitude());
			mLongitude = String.valueOf(location.getLongitude());
			try {
				if (CommonUtils.isNetworkAvailable(Activity_Emergency_Mode.this)) {
					mPanicTask = new CommonAsyncTask(Activity_Emergency_Mode.this,Activity_Emergency_Mode.this,"key", POST_LOCATION_ASYNCTASK_ID);
					LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();
					mParams.put("api_name", "updatePanic");
					mParams.put("panicid", mPanicId);
					if (mLatitude.compareTo("") == 0) {
						mLatitude = Preferences.getPreference(Activity_Emergency_Mode.this,"latitude");
					}
					if (mLongitude.compareTo("") == 0) {
						mLongitude = Preferences.getPreference(Activity_Emergency_Mode.this,"longitude");
					}
					mParams.put("latitude", mLatitude);
					// The flag is sent as "1" once and then reset to "0". Only one post per
					// five-minute period carries the mail flag; all others send "0".
					if(isEmailBeingOne){
						mParams.put("sendmail", PanicEmail);
						isEmailBeingOne=false;
						PanicEmail="0";
					}else{
						mParams.put("sendmail", PanicEmail);
					}
					mParams.put("longitude", mLongitude);

					if (mPanicTask != null&& mPanicTask.getStatus() != AsyncTask.Status.RUNNING) {
						mPanicTask.execute(Preferences.getPreference(Activity_Emergency_Mode.this,PrefEntity.INSTITUTE_SERVER_URL),mParams, "POST");
					}
				} else {
					new ToastUtils(Activity_Emergency_Mode.this).showToast(getResources().getString(R.string.check_internet_alert));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onConnected(Bundle bundle) {
		if (mUpdatesRequested) {
			startPeriodicUpdates();
		}
	}

	@Override
	public void onDisconnected() {
	}

	public void verifyPassword() {
		// The stored PIN must match the typed text exactly.
		if (Preferences.getPreference(Activity_Emergency_Mode.this, "PIN_NOS").compareTo(edPassword.getText().toString()) == 0) {
			isStopButtonPressed = true;
			if (mLocationClient.isConnected()) {
				mLocationClient.removeLocationUpdates(Activity_Emergency_Mode.this);
			}
			// The timer and the mail runnable stop before the network call, so no "Live" posts or
			// mail flags follow deactivation.
			countDownTimer.cancel();
			if (mHandler != null) {
				mHandler.removeCallbacks(mRunnable);
			}
			try {
				if (CommonUtils.isNetworkAvailable(Activity_Emergency_Mode.this)) {
					// This non-cancelable dialog stays up until the deactivation reply dismisses
					// it.
					mProgressDialog = CommonUtils.getCustomProgressBar(this,getBackgroundColor(), getTextColor());
					mProgressDialog.show();
					mProgressDialog.setCancelable(false);
					mProgressDialog.setCanceledOnTouchOutside(false);
					mPanicTask = new CommonAsyncTask(Activity_Emergency_Mode.this,Activity_Emergency_Mode.this,"key", POST_STATUS_DEACTIVATE_ASYNCTASK_ID);
					LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();
					mParams.put("api_name", "statusapi");
					mParams.put("inst_id", mInstituteId);
					mParams.put("panic_id", mPanicId);
					mParams.put("status_map", "Deactivated");
					if (mPanicTask != null&& mPanicTask.getStatus() != AsyncTask.Status.RUNNING) {
						mPanicTask.execute(Preferences.getPreference(Activity_Emergency_Mode.this,PrefEntity.INSTITUTE_SERVER_URL),mParams, "POST");
					}
				} else {
					// Without network, timer and updates are already stopped but the screen stays
					// open, since only the deactivation reply calls finish.
					new ToastUtils(Activity_Emergency_Mode.this).showToast(getResources().getString(R.string.check_internet_alert));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			new ToastUtils(Activity_Emergency_Mode.this).showToast("Invalid password");
			edPassword.setText("");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		countDownTimer.cancel();
		// Resetting the static counter lets the next instance post "Live" again.
		counter = 1;
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
		}
		// Updates are removed only while connected; disconnect follows either way.
		if (mLocationClient.isConnected()) {
			stopPeriodicUpdates();
		}
		mLocationClient.disconnect();
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onTaskCompleted(String result, int requestId) {
		if (requestId == POST_STATUS_ASYNCTASK_ID) {
			try {
				JSONObject mainjsonObj = new JSONObject(result);
				JSONArray jsonarray = mainjsonObj.getJSONArray("InsertUpdateStatusmap");
				// The reply is expected to look like {"InsertUpdateStatusmap":[{"success":"1"}]},
				// and the parsed integer becomes counter. A parse failure leaves counter
				// unchanged.
				int success = Integer.parseInt(jsonarray.getJSONObject(0).getString("success"));
				counter =  success;
			} catch (Exception e) {
				try {
					e.printStackTrace();
				} catch (Exception e2) {
					if (Consts.IS_DEBUG) {
						e2.printStackTrace();
						return;
					}
					return;
				}
			}
		}else if (requestId == POST_LOCATION_ASYNCTASK_ID) {

		} else if (requestId == POST_STATUS_DEACTIVATE_ASYNCTASK_ID) {
			try {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				try {
					// Updates were already removed in verifyPassword; this call sits in its own
					// try so a failure there still allows finish.
					stopPeriodicUpdates();
				} catch (Exception e) {
					e.printStackTrace();
				}
				finish();
			} catch (Exception e) {
				if (Consts.IS_DEBUG) {
					e.printStackTrace();
					return;
				}
				return;
			}
		}
	}
	/**
	 * The empty override disables Back, so the screen closes only by PIN, timeout or a status
	 * reply.
	 */
	@Override
	public void onBackPressed() {
	}
}
