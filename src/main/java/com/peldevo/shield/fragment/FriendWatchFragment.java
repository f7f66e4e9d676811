/*
 * Runs a screen that offers a timed safety check or a one-time check-in that sends the user's
 * location. When Play services are available, a location client connects on creation and stores
 * each fix as latitude and longitude strings in preferences. The check-in button later reads those
 * strings back and posts them, with a device id, to the server URL held in preferences. Starting
 * the timer saves the description and chosen interval to preferences, then replaces this screen
 * with Fragment_Missed_Safety_Check. Location updates stop in onPause and resume in onResume
 * through a fresh onConnected. A "popup_message" preference decides whether the intro dialog
 * appears after the view is built.
 */
package com.peldevo.shield.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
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
import com.peldevo.shield.preferences.PrefEntity;
import com.peldevo.shield.preferences.Preferences;
import com.peldevo.shield.service.BackgroundCounterService;
import com.peldevo.shield.ui.BaseActivity;
import com.peldevo.shield.ui.MainDashBoardActivity;
import com.peldevo.shield.utils.CommonUtils;
import com.peldevo.shield.utils.ToastUtils;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment acts as its own location listener and as both Play services callbacks, so one
 * object gets connection events and location fixes.
 */
public class FriendWatchFragment extends Fragment implements
		LocationListener, GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	/**
	 * Stays null when Play services are missing, and every use checks for null first.
	 */
	private LocationClient mLocationClient;
	/**
	 * Rebuilt on every onConnected, which runs again after each reconnect from onResume.
	 */
	private LocationRequest mLocationRequest;

	public static final String TAG = FriendWatchFragment.class.getSimpleName();

	/** VIEWS **/

	View mView;
	private Spinner TimeSpinner;
	Button StartTimerButton, CheckInButton;
	EditText DiscribeEditText;
	ImageButton ibChooseFrequQuestionMark;

	/** VARIABLES **/

	private String[] mTime = new String[] { "5 Minutes", "10 Minutes",
			"15 Minutes", "20 Minutes", "30 Minutes", "45 Minutes", "1 Hour" };

	private ArrayAdapter<String> adapterTime;
	/**
	 * Null until the spinner listener first fires, and it is saved as-is under "safetycheck_times"
	 * when the timer starts.
	 */
	private String mSelectedTime;
	/**
	 * Overwritten by every showAlertMessage call, so the OK button always closes the newest
	 * dialog.
	 */
	private Dialog alertDialog;

	/**
	 * Shared between the check-in click and its Volley callbacks, which dismiss it when a reply or
	 * an error arrives.
	 */
	private Dialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Check if Google Play services is available
		int resp = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getActivity());
		// Without Play services mLocationClient stays null. The null checks in onConnected,
		// onResume, onPause and onDestroy rely on this.
		if (resp == ConnectionResult.SUCCESS) {
			// connect() is asynchronous, so location updates are requested only later in
			// onConnected, not here.
			mLocationClient = new LocationClient(getActivity(), this, this);
			mLocationClient.connect();

		} else {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					getActivity());
			// set title
			alertDialogBuilder.setTitle("Google service is missing ");
			// set dialog message
			alertDialogBuilder.setMessage("Kindly click ok to download ");
			// Tries the Play Store app's market URI first, and opens the web store page if
			// starting that intent throws, for example when nothing handles the market scheme.
			alertDialogBuilder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								Intent intent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("market://details?id=com.google.android.gms"));
								startActivity(intent);
							} catch (Exception e) {
								Intent intent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms"));
								startActivity(intent);
							}
						}
					});
			alertDialogBuilder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			// create alert dialog
			alertDialogBuilder.create();
			// show it
			alertDialogBuilder.show();
		}
	}

	@Override
	public void onConnected(Bundle dataBundle) {
		if (mLocationClient != null && mLocationClient.isConnected()) {

			// High accuracy with a 1000 ms interval means a fix may arrive about every second
			// while connected, and each one rewrites both preferences.
			mLocationRequest = LocationRequest.create();
			mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			// Use high accuracy
			mLocationRequest.setInterval(1000);
			// Set the update interval to 1 second

			mLocationClient.requestLocationUpdates(mLocationRequest, this);

		}
	}

	@Override
	public void onDisconnected() {

	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

	}

	@Override
	public void onLocationChanged(Location location) {
		// Only the latest fix is kept, because each call overwrites the same two keys that the
		// check-in button reads.
		if (location != null) {
			Preferences.setPreference(getActivity(), "latitude",
					String.valueOf(location.getLatitude()));
			Preferences.setPreference(getActivity(), "longitude",
					String.valueOf(location.getLongitude()));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops updates while the screen is paused, so the stored location is not refreshed until
		// onResume reconnects.
		if (mLocationClient != null && mLocationClient.isConnected()) {
			// unregister the listener
			mLocationClient.removeLocationUpdates(this);
			// disconnect the client
			mLocationClient.disconnect();
		}
	}

	@Override
    public void onDestroy() {
        super.onDestroy();
        // onPause normally runs first and has already disconnected, so this check usually fails
        // and nothing happens here.
        if (mLocationClient != null && mLocationClient.isConnected()) {
          // unregister the listener
          mLocationClient.removeLocationUpdates(this);
          // disconnect the client
          mLocationClient.disconnect();
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		((BaseActivity) getActivity()).tvScreenTitle
				.setText(getString(R.string.friendWatch));

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		mView = inflater.inflate(R.layout.fragment_friendwatch, container,
				false);

		DiscribeEditText = (EditText) mView
				.findViewById(R.id.DiscribeEditText);

		// Restores the description that the Start Timer button saved the last time it was pressed.
		DiscribeEditText.setText(Preferences.getPreference(getActivity(),
				"describe_activity"));

		StartTimerButton = (Button) mView.findViewById(R.id.StartTimerButton);
		CheckInButton = (Button) mView.findViewById(R.id.CheckInButton);
		ibChooseFrequQuestionMark = (ImageButton) mView
				.findViewById(R.id.ibChooseFrequQuestionMark);
		/** GET SPINNER **/
		TimeSpinner = (Spinner) mView.findViewById(R.id.TimeSpinner);

		/** SETUP ADAPTERS **/
		adapterTime = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, mTime);

		StartTimerButton.setTextColor(((BaseActivity) getActivity())
				.getTextColor());
		CheckInButton.setTextColor(((BaseActivity) getActivity())
				.getTextColor());

		// Set text color
		((TextView) mView.findViewById(R.id.txtFriendWatchBasicInfo))
				.setTextColor(((BaseActivity) getActivity())
						.getTextColorAsBackground());
		((TextView) mView.findViewById(R.id.txtChoose))
				.setTextColor(((BaseActivity) getActivity())
						.getTextColorAsBackground());
		((TextView) mView.findViewById(R.id.txtChooseFrequency))
				.setTextColor(((BaseActivity) getActivity())
						.getTextColorAsBackground());
		((TextView) mView.findViewById(R.id.txtChoosesOr))
				.setTextColor(((BaseActivity) getActivity())
						.getTextColorAsBackground());
		((TextView) mView.findViewById(R.id.txtChooseFrequ))
				.setTextColor(((BaseActivity) getActivity())
						.getTextColorAsBackground());

		// View.setBackground exists only from API 16 (Jelly Bean), so older devices use the
		// deprecated setBackgroundDrawable with the same rounded drawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			CheckInButton.setBackgroundDrawable(CommonUtils
					.getCustomRoundShapeDrawable(((BaseActivity) getActivity())
							.getBackgroundColor()));

			StartTimerButton.setBackgroundDrawable(CommonUtils
					.getCustomRoundShapeDrawable(((BaseActivity) getActivity())
							.getBackgroundColor()));
		} else {
			CheckInButton.setBackground(CommonUtils
					.getCustomRoundShapeDrawable(((BaseActivity) getActivity())
							.getBackgroundColor()));

			StartTimerButton.setBackground(CommonUtils
					.getCustomRoundShapeDrawable(((BaseActivity) getActivity())
							.getBackgroundColor()));
		}

		// onCreateView runs before onActivityCreated, so setting the flag here hides the intro
		// dialog while a timer runs. The flag stays true in preferences afterwards.
		if (BackgroundCounterService.ISTimerRunning) {
			Preferences.setPreference(getActivity(), "popup_message", true);
		}
		adapterTime
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		TimeSpinner.setAdapter(adapterTime);

		/** LISTENERS **/
		TimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Takes the label text, such as "10 Minutes", rather than the position, so the
				// saved value is the display string.
				mSelectedTime = (String) TimeSpinner.getSelectedItem();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

		StartTimerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// These preferences are written before the fragment swap, so they are already
				// stored when Fragment_Missed_Safety_Check is created.
				Preferences
						.setPreference(getActivity(), "describe_activity",
								DiscribeEditText.getText().toString());

				Preferences.setPreference(getActivity(), "safetycheck_times",
						mSelectedTime);
				Preferences.setPreference(getActivity(), PrefEntity.CRON_ID,
						"-1");
				Preferences.setPreference(getActivity(), "timer_start_1_time",
						true);

				((MainDashBoardActivity) getActivity()).mFragmentManager = getActivity()
						.getSupportFragmentManager();
				((MainDashBoardActivity) getActivity()).mFragmentTransaction = ((MainDashBoardActivity) getActivity()).mFragmentManager
						.beginTransaction();
				// The back-stack entry is named with ServicesTipsFragment.TAG, not this fragment's
				// TAG, so popping by name has to use that tag. Pressing back slides this screen in
				// again.
				Fragment_Missed_Safety_Check mFragment_Missed_Safety_Check = new Fragment_Missed_Safety_Check();
				((MainDashBoardActivity) getActivity()).mFragmentTransaction
						.setCustomAnimations(R.anim.slide_in_right,
								R.anim.slide_out_left, R.anim.slide_in_left,
								R.anim.slide_out_right);
				((MainDashBoardActivity) getActivity()).mFragmentTransaction
						.replace(R.id.myMainLinearLayout,
								mFragment_Missed_Safety_Check,
								Fragment_Missed_Safety_Check.TAG);

				((MainDashBoardActivity) getActivity()).mFragmentTransaction
						.addToBackStack(ServicesTipsFragment.TAG);
				((MainDashBoardActivity) getActivity()).mFragmentTransaction
						.commit();

			}
		});

		CheckInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// CHECK INTERNET CONNECTIVITY
				if (CommonUtils.isNetworkAvailable(getActivity())) {
					// The dialog cannot be cancelled by the user, so only the success or error
					// callback below dismisses it.
					mProgressDialog = CommonUtils.getCustomProgressBar(
							getActivity(),
							((BaseActivity) getActivity())
									.getBackgroundColor(),
							((BaseActivity) getActivity()).getTextColor());
					mProgressDialog.show();
					mProgressDialog.setCancelable(false);
					mProgressDialog.setCanceledOnTouchOutside(false);

					// LinkedHashMap keeps insertion order, so getParamsToUrl receives api_name,
					// latitude, longitude and udid in that order.
					LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();
					mParams.put("api_name", "SafetyCheckIn");
					String mLatitude = Preferences.getPreference(getActivity(),
							"latitude");
					String mLongitude = Preferences.getPreference(getActivity(),
							"longitude");

					mParams.put("latitude", mLatitude);
					mParams.put("longitude", mLongitude);
					// getDevId is called up to three times in the check and once more in the else
					// branch. A null, empty or literal "null" id is sent as "00000000".
					if (CommonUtils.getDevId(getActivity()) == null
							|| CommonUtils.getDevId(getActivity()).compareTo("") == 0
							|| CommonUtils.getDevId(getActivity()).compareTo(
									"null") == 0) {
						mParams.put("udid", "00000000");
					} else {
						mParams.put("udid", CommonUtils.getDevId(getActivity()));
					}

					// The parameters travel in the URL itself, even though the request below uses
					// POST.
					String URL = CommonUtils.getParamsToUrl(Preferences
							.getPreference(getActivity(),
									PrefEntity.INSTITUTE_SERVER_URL), mParams);

					final StringRequest strReq = new StringRequest(
							Request.Method.POST, URL,
							new Response.Listener<String>() {

								@Override
								public void onResponse(String response) {
									// The screen may have been left before the reply came.
									if (getActivity() == null)
										return;
									try {

										if (mProgressDialog != null
												&& mProgressDialog.isShowing())
											mProgressDialog.dismiss();

										// The reply is trimmed before parsing. A missing "success"
										// key makes getString throw JSONException, which leads to
										// the generic alert below.
										JSONObject mJsonObject = new JSONObject(
												response.trim());

										// Only the string "1" counts as success. Any other value,
										// such as "0", shows the failure toast.
										if (mJsonObject.getString("success")
												.equals("1")) {
											new ToastUtils(getActivity())
													.showToast("Message successfully sent to your emergency contacts.");
										} else {
											new ToastUtils(getActivity())
													.showToast("Message failed to sent.");
										}

									} catch (JSONException e) {
										e.printStackTrace();
										new ToastUtils(getActivity())
												.showToast(getString(R.string.something_wrong_alert));
									}
								}
							}, new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									// The error is logged before the activity check, so it is
									// recorded even after the screen has gone.
									VolleyLog.e("", "Error: "
											+ error.getMessage());
									if (getActivity() == null)
										return;

									if (mProgressDialog != null
											&& mProgressDialog.isShowing())
										mProgressDialog.dismiss();

									new ToastUtils(getActivity())
											.showToast(getString(R.string.something_wrong_alert));
								}
							});

					// Adding request to request queue
					AppController.getInstance().addToRequestQueue(strReq,
							"SAFETY_CHECK_IN");

				} else {
					// Without a network no dialog is shown and no request is queued, only this
					// toast.
					new ToastUtils(getActivity())
							.showToast(getActivity().getString(R.string.check_internet_alert));
				}
			}
		});

		ibChooseFrequQuestionMark.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAlertMessage("Safety check-in allows you to broadcast your current location to emergency contacts through SMS. There is no tracking, just a one-time location ping");
			}

		});

		return mView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		((BaseActivity) getActivity()).tvScreenBack.setVisibility(View.VISIBLE);

		((BaseActivity) getActivity()).tvScreenBack
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getActivity().onBackPressed();
					}
				});
		// This runs after onCreateView, so the flag set there for a running timer is already
		// visible here.
		if (!Preferences.getPreference_boolean(getActivity(), "popup_message")) {
			final Dialog dialog = new Dialog(getActivity());
			dialog.setCancelable(false);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// setting custom layout to dialog
			dialog.setContentView(R.layout.activity_myalert);
			TextView TitleTextView = (TextView) dialog
					.findViewById(R.id.TitleTextView);
			TitleTextView.setText(getString(R.string.friendwatch_title));
			TextView mTextView = (TextView) dialog.findViewById(R.id.intro);
			mTextView.setText(getString(R.string.friendwatch_alert));

			// This branch runs only when the flag is false, so the box always starts unchecked.
			CheckBox mCheckBox = (CheckBox) dialog.findViewById(R.id.checkBox1);
			mCheckBox.setChecked(Preferences.getPreference_boolean(
					getActivity(), "popup_message"));

			// Continue closes the dialog without saving anything, so the dialog appears again the
			// next time this screen's activity is created.
			Button Continue = (Button) dialog.findViewById(R.id.Continue);
			Continue.setTypeface(null, Typeface.BOLD);
			Continue.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			Button DontShowAgain = (Button) dialog
					.findViewById(R.id.DontShowAgain);
			DontShowAgain.setTypeface(null, Typeface.BOLD);
			DontShowAgain.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Storing true makes the check above skip the dialog on every later visit.
					Preferences.setPreference(getActivity(), "popup_message",
							true);
					dialog.dismiss();
				}
			});

			dialog.show();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// onPause disconnected the client; connecting again while connected does nothing.
		if (mLocationClient != null)
			mLocationClient.connect();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private void showAlertMessage(String msg) {
		// A new dialog is built on every call and replaces the field, so earlier dialogs are no
		// longer referenced.
		alertDialog = new Dialog(getActivity(), R.style.DialogThemeWithCorners);
		alertDialog.setContentView(R.layout.dialog_alert);
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);

		Button btnOk = (Button) alertDialog
				.findViewById(R.id.btn_alert_dialog_positive);
		TextView tvAlertDialogMessage = (TextView) alertDialog
				.findViewById(R.id.tv_alert_dialog_message);

		tvAlertDialogMessage.setText(msg);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});

		alertDialog.show();
	}

}
