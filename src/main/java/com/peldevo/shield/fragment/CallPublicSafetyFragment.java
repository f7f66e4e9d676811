/*
 * Runs a cancellable countdown before sending a panic report and starting an emergency call.
 * onCreate checks Google Play Services and the location providers, and only when both checks pass
 * does it start location updates and set the flag that makes onActivityCreated start the
 * countdown. Each tick shows the seconds left with an animation and stores the latest fix, and the
 * location callbacks write to the same "latitude"/"longitude" preferences. When the countdown
 * ends, one POST carries the panic type, position, device id and Wi-Fi address, and the reply
 * picks the call to place before EmergencyModeFragment replaces this screen. The cancel button
 * stops the timer, so nothing is sent.
 */
package com.peldevo.shield.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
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
import com.peldevo.shield.Consts;
import com.peldevo.shield.R;
import com.peldevo.shield.asynctask.CommonAsyncTask;
import com.peldevo.shield.preferences.PrefEntity;
import com.peldevo.shield.preferences.Preferences;
import com.peldevo.shield.ui.BaseActivity;
import com.peldevo.shield.ui.MainDashBoardActivity;
import com.peldevo.shield.utils.CommonUtils;
import com.peldevo.shield.utils.ToastUtils;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens for fused location updates and their connection events, clicks on the cancel button, and
 * async task results. The countdown, animations and network callbacks all share the fields below.
 */
public class CallPublicSafetyFragment extends Fragment implements LocationListener,
        View.OnClickListener, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, CommonAsyncTask.onAsynctaskCompletedListener<String> {
    public static final String TAG = CallPublicSafetyFragment.class.getSimpleName();

    /**
     * Root view inflated in onCreateView; the countdown widgets are looked up from it.
     */
    View mView;
    private TextView CountTextView;
    private Button CounterCancelButton;
    private String mLatitude = "";
    private String mLongitude = "";
    private Dialog mProgressDialog;
    private CountDownTimer countDownTimer;
    AnimationSet mAnimationSet;
    // Define an object that holds accuracy and frequency parameters
    private LocationRequest mLocationRequest;
    /**
     * Created and connected in onCreate only when the pre-checks pass, so it stays null otherwise;
     * the tick and teardown code check for null before using it.
     */
    private LocationClient mLocationClient;
    Location currentLocation;

    /**
     * Seconds left, as text, shown by the counter view and read by the animation listener. It
     * starts at "100", which matches neither "1" nor "0", so the listener's special cases wait for
     * real ticks.
     */
    String mCounter = "100";

    LocationManager locationManager;

    /**
     * Panic type from the "PANIC_ENTRY" preference; it is sent as "panictype" and parsed as an int
     * to choose the call branch.
     */
    String mPanicType = "";

    /**
     * Set once onFinish has run its report step, so a repeated onFinish cannot send a second
     * report.
     */
    boolean isTimefinish = false;

    /**
     * True only when Play Services is available and at least one location provider is on;
     * onActivityCreated starts the countdown only then.
     */
    Boolean isLoadPanicScreen = false;

    /**
     * Runs before onActivityCreated, so isLoadPanicScreen is already decided when the countdown
     * code reads it. Three cases: a Play Services prompt, a location-settings prompt, or starting
     * location updates and arming the countdown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPanicType = Preferences.getPreference(getActivity(), "PANIC_ENTRY");

        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isMobEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Anything other than ConnectionResult.SUCCESS means the fused location client cannot be
        // used, so this screen offers an install and never starts the countdown.
        int resp = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

        if (resp != ConnectionResult.SUCCESS) {
            if (Consts.IS_DEBUG) {
                Log.e("Log", "Google Play Service not installed");
            }
            // Not cancelable, so the user must pick Install or No; No leaves the screen through
            // the activity's back handling.
            new AlertDialog.Builder(getActivity())
                    .setTitle("Google Play Services")
                    .setMessage("The Google Plus requires Google Play Services to be installed.")
                    .setCancelable(false)
                    .setPositiveButton("Install", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // First asks the Play Store app to open the web listing of the Play
                            // Services package; if no activity handles that, the next tries
                            // follow.
                            try {
                                Intent intent = new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                intent.setPackage("com.android.vending");
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // Second try: the market: scheme, still pinned to the Play Store
                                // package.
                                try {
                                    Intent intent = new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=com.google.android.gms"));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                    intent.setPackage("com.android.vending");
                                    startActivity(intent);
                                } catch (ActivityNotFoundException exec) {
                                    // Last try: the same web URL without a package, so any app
                                    // that handles http links can open it.
                                    Intent intent = new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                    startActivity(intent);
                                }
                            }
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            if (getActivity() != null) {
                                getActivity().onBackPressed();
                            }
                        }
                    })
                    .create().show();
        } else if (!isGpsEnabled && !isMobEnabled) {
            // Reached only when both GPS and network providers are off.
            if (isGpsEnabled && isMobEnabled) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            } else {
                if (Consts.IS_DEBUG) {
                    Log.e("Log", "gps : " + isGpsEnabled + " Mob : " + isMobEnabled);
                }

                // Both buttons leave the screen after closing the dialog, so the countdown never
                // starts here; Settings also opens the location source settings first.
                new AlertDialog.Builder(getActivity())
                        .setTitle("GPS")
                        .setMessage(
                                "The GPS is turned off. Please click 'Settings' and turn it on again, to enable proper function of Guardian App, Thank you.")
                        .setCancelable(false)
                        .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Starts the settings screen as a new, cleared task, and the
                                // fragment is then backed out of, so turning GPS on means entering
                                // the panic screen again.
                                Intent mIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(mIntent);
                                if (getActivity() != null) {
                                    getActivity().onBackPressed();
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                if (getActivity() != null) {
                                    getActivity().onBackPressed();
                                }
                            }
                        })
                        .create().show();
            }
        } else {
            // At least one provider is on and Play Services is present: start both location
            // sources and allow the countdown.
            if (Consts.IS_DEBUG) {
                Log.e("Log", "gps : " + isGpsEnabled + " Mob : " + isMobEnabled);
            }

            if (locationManager != null) {
                // Raw GPS updates every 1000 ms with no minimum distance; myGPSLocationListener
                // writes each fix to preferences. They are removed in onDestroyView and onDestroy.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, myGPSLocationListener);
            }

            // This fragment is both connection and failure callback; onConnected requests fused
            // updates once the client connects.
            mLocationClient = new LocationClient(getActivity(), this, this);
            mLocationClient.connect();
            isLoadPanicScreen = true;
        }

    }

    /**
     * Does nothing; no CommonAsyncTask is started in this class.
     */
    @Override
    public void onTaskCompleted(String responce, int actionType) {

    }

    /**
     * Builds the countdown screen, colours it from the hosting BaseActivity's theme, and prepares
     * the animation each tick replays.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Reads the panic type again, so the report in onFinish uses the value stored when the
        // view is built.
        mPanicType = Preferences.getPreference(getActivity(), "PANIC_ENTRY");
        ((BaseActivity) getActivity()).tvScreenBack.setVisibility(View.GONE);

        mView = inflater.inflate(R.layout.fragment_call_safety_panic, container, false);

        CountTextView = (TextView) mView.findViewById(R.id.CountTextView);
        CounterCancelButton = (Button) mView.findViewById(R.id.CounterCancelButton);
        CounterCancelButton.setOnClickListener(this);

        // The counter and both notice texts use getTextColorAsBackground; the cancel button uses
        // getTextColor on a round shape in getBackgroundColor.
        CountTextView.setTextColor(((BaseActivity) getActivity()).getTextColorAsBackground());
        ((TextView)mView.findViewById(R.id.NoticeTextView)).setTextColor(((BaseActivity) getActivity()).getTextColorAsBackground());
        ((TextView)mView.findViewById(R.id.textView_callsafetytext)).setTextColor(((BaseActivity) getActivity()).getTextColorAsBackground());

        CounterCancelButton.setTextColor(((BaseActivity) getActivity()).getTextColor());
        // View.setBackground exists only from API 16 (Jelly Bean); older devices need the
        // deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            CounterCancelButton.setBackgroundDrawable(CommonUtils.getCustomRoundShapeDrawable(((BaseActivity) getActivity()).getBackgroundColor()));
        } else {
            CounterCancelButton.setBackground(CommonUtils.getCustomRoundShapeDrawable(((BaseActivity) getActivity()).getBackgroundColor()));
        }
        // One-second animation: fade in from 0 to 1 alpha while sliding right by half the display
        // width. For a 1080 px wide display the counter moves from offset 0 to 540 px. onTick
        // restarts it on every tick.
        mAnimationSet = new AnimationSet(true);
        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(1000);
        mAnimationSet.addAnimation(fadeIn);

        Animation trAnimation = new TranslateAnimation(0f, CommonUtils.getDisplaySize(getActivity().getWindowManager().getDefaultDisplay()).x / 2, 0, 0);
        trAnimation.setDuration(1000);
        mAnimationSet.addAnimation(trAnimation);

        // Shows the counter while the animation runs and hides it when it ends, so each number
        // flashes and slides away.
        mAnimationSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                CountTextView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                CountTextView.setVisibility(View.GONE);

                // After the tick that shows "1", starts a shorter 800 ms copy of the animation
                // showing "0", because the timer itself may not tick at zero seconds. Setting
                // mCounter to "0" makes the next end take the branch below.
                if (mCounter.equals("1")) {
                    mAnimationSet = new AnimationSet(true);
                    Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                    fadeIn.setDuration(800);
                    mAnimationSet.addAnimation(fadeIn);

                    Animation trAnimation = new TranslateAnimation(0f, CommonUtils.getDisplaySize(getActivity().getWindowManager().getDefaultDisplay()).x / 2, 0, 0);
                    trAnimation.setDuration(800);
                    mAnimationSet.addAnimation(trAnimation);
                    CountTextView.startAnimation(mAnimationSet);
                    mCounter = "0";
                    CountTextView.setText("0");
                } else if (mCounter.equals("0")) {
                    // After the "0" animation ends, the counter is centred with a left margin of
                    // half the display width and left visible as the final state.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                            CountTextView.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    layoutParams.leftMargin = CommonUtils.getDisplaySize(getActivity().getWindowManager().getDefaultDisplay()).x / 2;
                    CountTextView.setLayoutParams(layoutParams);
                    CountTextView.setVisibility(View.VISIBLE);
                }
            }
        });


        return mView;
    }

    /**
     * Only the cancel button is handled. Cancelling the timer stops both ticks and onFinish, so no
     * report is sent and no call is placed.
     */
    @Override
    public void onClick(View v) {
        if (v == CounterCancelButton) {

            if (countDownTimer != null) {
                countDownTimer.cancel();
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setCancelable(false);
            alert.setTitle("Alert Cancelled");
            // The message names the recipient using the CUSTOM_WELCOME preference. Continue leaves
            // the screen through the activity's back handling.
            alert.setMessage("Your incident has not been reported to "+ Preferences.getPreference(getActivity(), PrefEntity.CUSTOM_WELCOME));
            alert.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            });
            AlertDialog dialog = alert.create();
            dialog.show();
        }
    }

    /**
     * Swaps this screen for EmergencyModeFragment through the hosting MainDashBoardActivity, which
     * must be that type for the casts to hold. The manager and transaction are kept in that
     * activity's fields.
     */
    private void emergencyMode() {
        if (getActivity() != null) {
            ((MainDashBoardActivity) getActivity()).mFragmentManager = getActivity().getSupportFragmentManager();
            ((MainDashBoardActivity) getActivity()).mFragmentTransaction = ((MainDashBoardActivity) getActivity()).mFragmentManager.beginTransaction();

            // The transaction slides the new fragment in from the right and uses the reverse
            // slides on back. It pops the top back stack entry, then replaces the main container
            // and adds the new fragment to the back stack under its TAG.
            EmergencyModeFragment mEmergencyModeFragment = new EmergencyModeFragment();

            ((MainDashBoardActivity) getActivity()).mFragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            ((MainDashBoardActivity) getActivity()).mFragmentManager.popBackStack();
            ((MainDashBoardActivity) getActivity()).mFragmentTransaction.replace(R.id.myMainLinearLayout, mEmergencyModeFragment, EmergencyModeFragment.TAG);
            ((MainDashBoardActivity) getActivity()).mFragmentTransaction.addToBackStack(EmergencyModeFragment.TAG);
            ((MainDashBoardActivity) getActivity()).mFragmentTransaction.commit();
        }
    }

    /**
     * The countdown is built here, after onCreateView, because its callbacks write to
     * CountTextView and start mAnimationSet.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (isLoadPanicScreen) {

            // Consts.COUNTER_TIME and Consts.COUNTER_INTERVAL set the total length and tick
            // spacing in milliseconds. Ticks refresh the number and position, and onFinish sends
            // the report.
            countDownTimer = new CountDownTimer(Consts.COUNTER_TIME, Consts.COUNTER_INTERVAL) {

                public void onTick(long millisUntilFinished) {
                    // The whole seconds left; below one second that is "0", not a "9" from 999 ms
                    mCounter = String.valueOf(millisUntilFinished / 1000);
                    CountTextView.setText(mCounter);
                    String[] separated;
                    // Cleared each tick so a stale fix from an earlier tick is never reused. The
                    // fused client is preferred while connected; otherwise the GPS provider's last
                    // known fix is used.
                    currentLocation = null;
                    if (mLocationClient != null && mLocationClient.isConnected()) {
                        currentLocation = mLocationClient.getLastLocation();
                    } else if (locationManager != null) {
                        currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }

                    if (currentLocation != null) {
                        // CommonUtils.getLatLng returns text that is split on commas; the first
                        // two parts become latitude and longitude. They are also saved to
                        // preferences for the fallback in onFinish.
                        separated = CommonUtils.getLatLng(getActivity(), currentLocation).split(",");
                        mLatitude = separated[0];
                        mLongitude = separated[1];
                        Preferences.setPreference(getActivity(), "latitude", String.valueOf(mLatitude));
                        Preferences.setPreference(getActivity(), "longitude", String.valueOf(mLongitude));
                    }
                    // Restarts the slide-and-fade on every tick, so the listener runs once per
                    // second shown.
                    CountTextView.startAnimation(mAnimationSet);
                }

                // Sends the panic report once. It needs a network connection and an attached
                // activity; otherwise it only shows a toast or does nothing. Any exception thrown
                // here is printed and dropped.
                public void onFinish() {
                    mCounter = "0";
                    try {
                        // isTimefinish is set at the end whether or not a request was queued, so a
                        // second onFinish does nothing.
                        if (!isTimefinish) {
                            if (CommonUtils.isNetworkAvailable(getActivity())) {
                                if (getActivity() != null) {
                                    // Non-cancelable progress dialog that keeps the user on the
                                    // screen until one of the request listeners dismisses it.
                                    mProgressDialog = CommonUtils.getCustomProgressBar(getActivity(), ((BaseActivity) getActivity()).getBackgroundColor(), ((BaseActivity) getActivity()).getTextColor());
                                    mProgressDialog.show();
                                    mProgressDialog.setCancelable(false);
                                    mProgressDialog.setCanceledOnTouchOutside(false);

                                    LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();
                                    mParams.put("api_name", "PanicbuttonIns");
                                    mParams.put("inst_id", Preferences.getPreference(getActivity(), PrefEntity.INSTITUTE_ID));
                                    // The device id is sent only when it is non-null, not empty
                                    // and not the text "null". Otherwise the fixed "00000000" udid
                                    // is sent.
                                    if ((CommonUtils.getDevId(getActivity()) != null) && (CommonUtils.getDevId(getActivity()).compareTo("") != 0) && (CommonUtils.getDevId(getActivity()).compareTo("null")

                                            != 0)) {
                                        mParams.put("udid", CommonUtils.getDevId(getActivity()));
                                    } else {
                                        mParams.put("udid", "00000000");
                                    }

                                    mParams.put("panictype", mPanicType);

                                    // Position fallback order: the fix from the last tick, then
                                    // the stored "latitude"/"longitude" preferences written by
                                    // either location listener, and last the fixed "00.0000". With
                                    // no fix ever received both values are sent as "00.0000".
                                    if (mLatitude.compareTo("") == 0) {

                                        mLatitude = Preferences.getPreference(getActivity(), "latitude");
                                    }

                                    if (mLongitude.compareTo("") == 0) {
                                        mLongitude = Preferences.getPreference(getActivity(), "longitude");
                                    }

                                    if (mLatitude.compareTo("") == 0) {

                                        mLatitude = "00.0000";
                                    }

                                    if (mLongitude.compareTo("") == 0) {
                                        mLongitude = "00.0000";
                                    }

                                    mParams.put("latitude", mLatitude);
                                    mParams.put("longitude", mLongitude);

                                    // The hardware address stays at all zeros unless Wi-Fi is
                                    // enabled and Consts.CURRENT_MAC_ADRESS holds a non-empty
                                    // value.
                                    String mBssid = "00:00:00:00:00:00";
                                    WifiManager wifi = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
                                    if (wifi.isWifiEnabled()) {
                                        mBssid = Consts.CURRENT_MAC_ADRESS;
                                        if (mBssid == null) {
                                            mBssid = "00:00:00:00:00:00";
                                        } else if (mBssid.compareTo("") == 0) {
                                            mBssid = "00:00:00:00:00:00";
                                        }
                                    }

                                    mParams.put("macaddress", mBssid);

                                    // The parameters, in insertion order because of LinkedHashMap,
                                    // are joined onto the institute server URL by
                                    // CommonUtils.getParamsToUrl. The same URL is sent as a POST.
                                    String URL = CommonUtils.getParamsToUrl(Preferences.getPreference(getActivity(), PrefEntity.INSTITUTE_SERVER_URL), mParams);

                                    StringRequest strReq = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {

                                        @Override
                                        public void onResponse(String Response) {
                                            // The screen may have been left (a rotation) before the reply came.
                                            if (getActivity() == null)
                                                return;

                                            // The progress dialog is dismissed before parsing, so
                                            // it closes on every reply that reaches here, valid or
                                            // not.
                                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                                mProgressDialog.dismiss();
                                            }
                                            try {

                                                if (Consts.IS_DEBUG) {
                                                    Log.d("Log", "Responce : " + Response);
                                                }

                                                // The expected reply is an object whose "Insert"
                                                // array's first item has "last_insert_id" and
                                                // "success". A missing key or bad JSON throws into
                                                // the catch below.
                                                JSONObject mJsnArray = new JSONObject(Response);
                                                JSONArray jsarray = mJsnArray.getJSONArray("Insert");

                                                // Stores the new record's id under "ID_PANIC" before
                                                // checking success.
                                                Preferences.setPreference(
                                                        getActivity(),
                                                        "ID_PANIC",
                                                        jsarray.getJSONObject(
                                                                0).getString(
                                                                "last_insert_id"));
                                                // On success the panic type picks the branch: 1, 2
                                                // and 3 each dial the fixed number in their tel: URI
                                                // with ACTION_CALL and then open emergency mode. Any
                                                // other integer matches no case, so nothing more
                                                // happens. A non-numeric type makes parseInt throw
                                                // into the catch.
                                                if (jsarray.getJSONObject(0).getInt("success") == 1) {
                                                    switch (Integer.parseInt(mPanicType)) {
                                                        case 1:
                                                            // FIRE
                                                            Intent intentCallFire = new Intent(Intent.ACTION_CALL);
                                                            intentCallFire.setData(Uri.parse("tel:(555) 555\u00c2\u00ad0100"));
                                                            startActivity(intentCallFire);
                                                            // Called after startActivity, so the fragment swap
                                                            // happens while the call screen is being opened.
                                                            emergencyMode();
                                                            break;
                                                        case 2:
                                                            // POLICE
                                                            Intent intentCallPolice = new Intent(Intent.ACTION_CALL);
                                                            intentCallPolice.setData(Uri.parse("tel:(555) 555\u00c2\u00ad0100"));
                                                            startActivity(intentCallPolice);
                                                            emergencyMode();
                                                            break;
                                                        case 3:
                                                            // EMERGENCY
                                                            Intent intentCallEMS = new Intent(Intent.ACTION_CALL);
                                                            intentCallEMS.setData(Uri.parse("tel:(555) 555\u00c2\u00ad0100"));
                                                            startActivity(intentCallEMS);
                                                            emergencyMode();
                                                            break;
                                                    }
                                                } else {
                                                    // When "success" is not 1, the screen is backed out
                                                    // of, then the same call and emergency mode switch
                                                    // run anyway.
                                                    if (getActivity() != null) {
                                                        getActivity().onBackPressed();
                                                    }

                                                    Intent intentCallFire = new Intent(Intent.ACTION_CALL);
                                                    intentCallFire.setData(Uri.parse("tel:(555) 555\u00c2\u00ad0100"));
                                                    startActivity(intentCallFire);
                                                    emergencyMode();
                                                }

                                            } catch (Exception e) {
                                                // Any parse or dialing error still tries the back
                                                // press, the call and the fragment swap. A second
                                                // failure is printed and ignored.
                                                e.printStackTrace();

                                                try {
                                                    if (getActivity() != null) {
                                                        getActivity().onBackPressed();
                                                    }
                                                    Intent intentCallFire = new Intent(Intent.ACTION_CALL);
                                                    intentCallFire.setData(Uri.parse("tel:(555) 555\u00c2\u00ad0100"));
                                                    startActivity(intentCallFire);
                                                    emergencyMode();

                                                } catch (Exception tE) {
                                                    tE.printStackTrace();
                                                }
                                            }
                                        }
                                    }, new Response.ErrorListener() {

                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // Logged before the activity check, so errors are
                                            // recorded even after the screen is gone. The user
                                            // then sees a generic toast and stays on the screen
                                            // with no call placed.
                                            VolleyLog.e("", "Error: " + error.getMessage());
                                            if (getActivity() == null)
                                                return;
                                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                                mProgressDialog.dismiss();
                                            }
                                            new ToastUtils(getActivity()).showToast(getString(R.string.something_wrong_alert));
                                        }
                                    });
                                    // Queued through the app-wide AppController with the tag
                                    // "PANIC_PRESSED"; both listeners run later, once the reply or
                                    // error arrives.
                                    AppController.getInstance().addToRequestQueue(strReq, "PANIC_PRESSED");
                                }
                            } else {
                                new ToastUtils(getActivity()).showToast(getResources().getString(R.string.check_internet_alert));
                            }
                            // Marks the report step as done even when no network was found, so the
                            // countdown never retries.
                            isTimefinish = true;

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };

            countDownTimer.start();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mLocationClient != null && mLocationClient.isConnected()) {
            mLocationClient.removeLocationUpdates(this);
        }
        // A client still connecting is not connected yet, and is stopped too.
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
        // The countdown must not tick or report once the screen is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        if (locationManager != null) {
            locationManager.removeUpdates(myGPSLocationListener);
        }
    }

    /**
     * Repeats the location teardown for the case where onDestroyView did not reach it. Here the
     * client is disconnected only when it is connected.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLocationClient != null && mLocationClient.isConnected()) {
            mLocationClient.removeLocationUpdates(this);
            mLocationClient.disconnect();
        }

        if (locationManager != null) {
            locationManager.removeUpdates(myGPSLocationListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Once connected, asks for high-accuracy fused updates every 1000 ms delivered to
     * onLocationChanged. They are removed in onDestroyView and onDestroy.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (mLocationClient != null && mLocationClient.isConnected()) {
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(1000);
            mLocationClient.requestLocationUpdates(mLocationRequest, this);
        }
    }

    @Override
    public void onDisconnected() {

    }

    /**
     * Fused updates store the fix in the same preferences the GPS listener and onTick use, so
     * onFinish can fall back to the newest value from any source.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            Preferences.setPreference(getActivity(), "latitude", String.valueOf(location.getLatitude()));
            Preferences.setPreference(getActivity(), "longitude", String.valueOf(location.getLongitude()));
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Listener for the raw GPS updates requested in onCreate; only onLocationChanged has any
     * effect.
     */
    android.location.LocationListener myGPSLocationListener = new android.location.LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        // Writes each GPS fix as text to the shared "latitude"/"longitude" preferences and ignores
        // null fixes.
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                Preferences.setPreference(getActivity(), "latitude", String.valueOf(location.getLatitude()));
                Preferences.setPreference(getActivity(), "longitude", String.valueOf(location.getLongitude()));
            }
        }
    };

}
