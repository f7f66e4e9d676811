/*
 * Runs a timed countdown before reporting a panic event to the institute server and placing an
 * emergency call. onCreate checks Google Play services and the location providers, and only when
 * both are usable does it start GPS updates and a LocationClient and set isLoadPanicScreen, which
 * onActivityCreated needs before it starts the CountDownTimer. Each tick shows the seconds left,
 * stores the newest fix in the coordinate fields and the "latitude"/"longitude" preferences, and
 * animates the number. The two location listeners write to those same preferences. On finish, a
 * Volley POST sends the panic type, institute id, device id, coordinates and BSSID; the reply
 * decides which number is dialed before EmergencyModeFragment replaces this screen.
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
 * Acts as its own click listener for the cancel button, as the Play services connection callbacks
 * for mLocationClient, and as the fused LocationListener that receives updates after onConnected.
 * The async-task callback it also implements is empty here.
 */
public class Call911Fragment extends Fragment implements LocationListener, View.OnClickListener, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
        CommonAsyncTask.onAsynctaskCompletedListener<String> {
    public static final String TAG = CallPublicSafetyFragment.class.getSimpleName();
    private Button CounterCancelButton;
    private TextView CountTextView;
    private Dialog mProgressDialog;
    /**
     * Empty means no fix has been read on a tick yet; onFinish tests for "" to fall back to the
     * saved preference and then to a fixed value.
     */
    private String mLatitude = "";
    private String mLongitude = "";
    private LocationClient mLocationClient;
    private LocationRequest mLocationRequest;
    /**
     * Created only in onActivityCreated and only when isLoadPanicScreen is true; it stays null
     * otherwise, which is why onClick and onDestroyView check it before cancelling.
     */
    private CountDownTimer countDownTimer;
    LocationManager locationManager;

    View mView;

    AnimationSet mAnimationSet;
    /**
     * Holds the whole seconds shown, as text. The animation listener branches on "1" and "0", so
     * the starting "100" matches neither and its first animation end only hides the number.
     */
    String mCounter = "100";
    String mPanicType = "";
    /**
     * Limits onFinish to one report attempt; it is set after the attempt whether or not a network
     * was available.
     */
    boolean isTimefinish = false;
    /**
     * True only when Play services are present and at least one location provider is on;
     * onActivityCreated runs the countdown only in that case.
     */
    Boolean isLoadPanicScreen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The panic type comes from the "PANIC_ENTRY" preference; it is sent to the server and
        // later parsed as an int to choose the call.
        mPanicType = Preferences.getPreference(getActivity(), "PANIC_ENTRY");
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        //Check Google Play Service is Installed or not
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

        //Check GPS
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean mob = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Exactly one of three branches runs: missing Play services shows an install dialog, no
        // enabled provider shows a settings dialog, and only the last branch starts location
        // updates and arms the countdown.
        if (result != ConnectionResult.SUCCESS) {
            if (Consts.IS_DEBUG) Log.e("Log", "Google Play Service not installed");

            new AlertDialog.Builder(getActivity())
                    .setTitle("Google Play Services")
                    .setMessage("The Google Plus requires Google Play Services to be installed.")
                    .setCancelable(false)
                    .setPositiveButton("Install", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.dismiss();
                            // Tries the Play Store app with the http link first, then the market
                            // scheme in the same app, and finally the http link with no package
                            // set, so any browser can open it.
                            try {
                                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                intent.setPackage("com.android.vending");
                                startActivity(intent);
                            } catch (ActivityNotFoundException anfe) {
                                try {
                                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                    intent.setPackage("com.android.vending");
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e1) {
                                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                    startActivity(intent);
                                }
                            }
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                            // Declining leaves the screen, since this instance never starts a
                            // countdown.
                            if (getActivity() != null)
                                getActivity().onBackPressed();
                        }
                    })
                    .create()
                    .show();

        } else if (!gps && !mob) {

            if (gps && mob) {
                if (getActivity() != null)
                    getActivity().onBackPressed();
            } else {

                if (Consts.IS_DEBUG) Log.e("Log", "gps : " + gps + " Mob : " + mob);

                // Both buttons leave the screen; after the user turns location on, the screen has
                // to be entered again to run the countdown.
                new AlertDialog.Builder(getActivity())
                        .setTitle("GPS")
                        .setMessage("The GPS is turned off. Please click 'Settings' and turn it on again, to enable proper function of GeoPro App, Thank you.")
                        .setCancelable(false)
                        .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                                final Intent mIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(mIntent);
                                if (getActivity() != null)
                                    getActivity().onBackPressed();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                                if (getActivity() != null)
                                    getActivity().onBackPressed();
                            }
                        })
                        .create()
                        .show();
            }
        } else {

            if (Consts.IS_DEBUG) Log.e("Log", "gps : " + gps + " Mob : " + mob);

            // Asks for GPS fixes at least 1000 ms apart with no minimum distance;
            // myGPSLocationListener saves each fix to preferences, so a position can be recorded
            // even if the LocationClient never connects.
            if (locationManager != null)
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, myGPSLocationListener);

            // This fragment serves as both the connection and the failure callback; onConnected
            // then starts high-accuracy updates.
            mLocationClient = new LocationClient(getActivity(), this, this);
            mLocationClient.connect();
            // Set here because onActivityCreated runs after onCreate and reads this flag to decide
            // whether to start the timer.
            isLoadPanicScreen = true;
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mPanicType = Preferences.getPreference(getActivity(), "PANIC_ENTRY");
        ((BaseActivity) getActivity()).tvScreenBack.setVisibility(View.GONE);

        mView = inflater.inflate(R.layout.fragment_call_safety_panic, container, false);

        CountTextView = (TextView) mView.findViewById(R.id.CountTextView);
        CounterCancelButton = (Button) mView.findViewById(R.id.CounterCancelButton);

        CounterCancelButton.setOnClickListener(this);

        // Label colours and the button's background and text colour come from the host's theme
        // getters, so the screen follows the active colour scheme.
        CountTextView.setTextColor(((BaseActivity) getActivity()).getTextColorAsBackground());
        ((TextView) mView.findViewById(R.id.NoticeTextView)).setTextColor(((BaseActivity) getActivity()).getTextColorAsBackground());
        ((TextView) mView.findViewById(R.id.textView_callsafetytext)).setTextColor(((BaseActivity) getActivity()).getTextColorAsBackground());
        CounterCancelButton.setTextColor(((BaseActivity) getActivity()).getTextColor());

        // View.setBackground exists only from API 16 (Jelly Bean), so older devices use the
        // deprecated setBackgroundDrawable with the same round drawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            CounterCancelButton.setBackgroundDrawable(CommonUtils.getCustomRoundShapeDrawable(((BaseActivity) getActivity()).getBackgroundColor()));
        } else {
            CounterCancelButton.setBackground(CommonUtils.getCustomRoundShapeDrawable(((BaseActivity) getActivity()).getBackgroundColor()));
        }

        // Each tick plays this set: a fade from 0 to 1 alpha while the number slides right by half
        // the display width, both over 1000 ms. On a 1080 px wide display, for example, the slide
        // is 540 px.
        mAnimationSet = new AnimationSet(true);
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(1000);
        mAnimationSet.addAnimation(anim);
        Animation trAnimation = new TranslateAnimation(0, CommonUtils.getDisplaySize(getActivity().getWindowManager().getDefaultDisplay()).x / 2, 0, 0);
        trAnimation.setDuration(1000);
        mAnimationSet.addAnimation(trAnimation);


        // Only this first set carries the listener. The 800 ms set built when the counter reads
        // "1" has none, and since it replaces mAnimationSet, later startAnimation calls play the
        // set without the listener.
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
                // When the pass showing "1" ends, a shorter 800 ms pass shows "0", and mCounter
                // becomes "0" so the next end takes the final branch.
                if (mCounter.equals("1")) {

                    mAnimationSet = new AnimationSet(true);
                    Animation anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setDuration(800);
                    mAnimationSet.addAnimation(anim);
                    Animation trAnimation = new TranslateAnimation(0, CommonUtils.getDisplaySize(getActivity().getWindowManager().getDefaultDisplay()).x / 2, 0, 0);
                    trAnimation.setDuration(800);
                    mAnimationSet.addAnimation(trAnimation);

                    CountTextView.startAnimation(mAnimationSet);

                    mCounter = "0";
                    CountTextView.setText("0");
                } else if (mCounter.equals("0")) {
                    // This is the resting state for "0": the number is centred in the parent,
                    // given a left margin of half the display width, and left visible. The cast
                    // requires the counter's parent to be a RelativeLayout.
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
     * Cancelling stops the timer before onFinish, so no report is sent and no call is placed. If
     * the timer has already finished, the request is already queued and this only shows the
     * dialog.
     */
    public void onClick(View v) {
        if (v == CounterCancelButton) {
            if (countDownTimer != null)
                countDownTimer.cancel();

            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setCancelable(false);
            alert.setTitle("Alert Cancelled");
            // The message appends the CUSTOM_WELCOME preference value as the name of the party
            // that was not notified.
            alert.setMessage("Your incident has not been reported to "
                    + Preferences.getPreference(getActivity(), PrefEntity.CUSTOM_WELCOME));
            alert.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (getActivity() != null)
                        getActivity().onBackPressed();
                }
            });

            final AlertDialog dialog = alert.create();
            dialog.show();
        }
    }

    /**
     * Requires the host to be MainDashBoardActivity and stores a new transaction in that
     * activity's fields. It pops the top back-stack entry, then replaces the main container with
     * EmergencyModeFragment under its TAG, with slide animations. The null check matters because
     * this runs from Volley callbacks that can arrive after the fragment is detached.
     */
    private void emergencyMode() {
        if (getActivity() != null) {
            ((MainDashBoardActivity) getActivity()).mFragmentManager = getActivity().getSupportFragmentManager();
            ((MainDashBoardActivity) getActivity()).mFragmentTransaction = ((MainDashBoardActivity) getActivity()).mFragmentManager.beginTransaction();
            EmergencyModeFragment mEmergencyModeFragment = new EmergencyModeFragment();
            ((MainDashBoardActivity) getActivity()).mFragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            ((MainDashBoardActivity) getActivity()).mFragmentManager.popBackStack();
            ((MainDashBoardActivity) getActivity()).mFragmentTransaction.replace(R.id.myMainLinearLayout, mEmergencyModeFragment, EmergencyModeFragment.TAG);
            ((MainDashBoardActivity) getActivity()).mFragmentTransaction.addToBackStack(EmergencyModeFragment.TAG);
            ((MainDashBoardActivity) getActivity()).mFragmentTransaction.commit();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When onCreate showed one of its dialogs instead, no timer is created and the screen only
        // waits for the dialog buttons.
        if (isLoadPanicScreen) {

            // Total length and tick spacing come from Consts, so how many numbers are shown
            // depends on those two values.
            countDownTimer = new CountDownTimer(Consts.COUNTER_TIME, Consts.COUNTER_INTERVAL) {

                public void onTick(long millisUntilFinished) {
                    // The whole seconds left are shown. For example, 4998 gives "4", and 999
                    // gives "0".
                    mCounter = String.valueOf(millisUntilFinished / 1000);
                    CountTextView.setText(mCounter);
                    // The LocationClient's last fix is preferred while it is connected; otherwise
                    // the GPS provider's last known fix is used, and either can be null.
                    Location currentLocation = null;
                    if (mLocationClient != null && mLocationClient.isConnected()) {
                        currentLocation = mLocationClient.getLastLocation();
                    } else {
                        if (locationManager != null)
                            currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                    if (currentLocation != null) {
                        // CommonUtils.getLatLng is split on a comma, with index 0 taken as
                        // latitude and index 1 as longitude; the pair goes to the fields and to
                        // preferences.
                        final String[] separated = CommonUtils.getLatLng(getActivity(), currentLocation).split(",");
                        mLatitude = separated[0];
                        mLongitude = separated[1];
                        Preferences.setPreference(getActivity(), "latitude", String.valueOf(mLatitude));
                        Preferences.setPreference(getActivity(), "longitude", String.valueOf(mLongitude));
                    }
                    // The animation is restarted on every tick so that each new number fades and
                    // slides in.
                    CountTextView.startAnimation(mAnimationSet);
                }

                public void onFinish() {

                    // Setting "0" here keeps the animation listener's final branch in step with
                    // the end of the countdown.
                    mCounter = "0";
                    try {

                        if (!isTimefinish) {

                            // Without a network, only a toast is shown; no request is made, and
                            // isTimefinish is still set, so there is no retry.
                            if (CommonUtils.isNetworkAvailable(getActivity())) {

                                if (getActivity() != null) {
                                    // The progress dialog cannot be dismissed by the user; only
                                    // the response or error handler closes it.
                                    mProgressDialog = CommonUtils.getCustomProgressBar(getActivity(), ((BaseActivity) getActivity()).getBackgroundColor(), ((BaseActivity) getActivity()).getTextColor());
                                    mProgressDialog.show();
                                    mProgressDialog.setCancelable(false);
                                    mProgressDialog.setCanceledOnTouchOutside(false);

                                    // A LinkedHashMap keeps the parameters in insertion order, so
                                    // they reach getParamsToUrl in the order they are put.
                                    LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();
                                    mParams.put("api_name", "PanicbuttonIns");
                                    mParams.put("inst_id", Preferences.getPreference(getActivity(), PrefEntity.INSTITUTE_ID));


                                    // The device id is used only when it is non-null, non-empty
                                    // and not the text "null"; otherwise the fixed "00000000" id
                                    // is sent.
                                    if (CommonUtils.getDevId(getActivity()) != null && CommonUtils.getDevId(getActivity()).compareTo("") != 0 && CommonUtils.getDevId(getActivity()).compareTo("null") != 0) {
                                        mParams.put("udid", CommonUtils.getDevId(getActivity()));
                                    } else {
                                        mParams.put("udid", "00000000");
                                    }

                                    mParams.put("panictype", mPanicType);


                                    // Coordinates resolve in three steps: the value read on a
                                    // tick, then the preference saved by any listener, then
                                    // "00.0000". For example, if no tick found a fix but the GPS
                                    // listener saved a latitude earlier, that saved latitude is
                                    // sent.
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

                                    String mBssid;
                                    final WifiManager wifi = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
                                    // The BSSID from Consts.CURRENT_MAC_ADRESS is sent only when
                                    // Wi-Fi is on and the value is non-empty; in every other case
                                    // the fixed zero address is sent.
                                    if (wifi.isWifiEnabled()) {
                                        mBssid = Consts.CURRENT_MAC_ADRESS;
                                        if (mBssid == null || mBssid.compareTo("") == 0) {
                                            mBssid = "00:00:00:00:00:00";
                                        }
                                    } else {
                                        mBssid = "00:00:00:00:00:00";
                                    }

                                    mParams.put("macaddress", mBssid);

                                    // The institute server URL preference and the parameters form
                                    // the request URL. The request is POSTed through the app-wide
                                    // queue under the "PANIC_PRESSED" tag.
                                    String URL = CommonUtils.getParamsToUrl(Preferences.getPreference(getActivity(), PrefEntity.INSTITUTE_SERVER_URL), mParams);

                                    StringRequest strReq = new StringRequest(Request.Method.POST,
                                            URL, new Response.Listener<String>() {

                                        @Override
                                        public void onResponse(String response) {
                                            // The screen may have been left (a rotation) before the reply came.
                                            if (getActivity() == null)
                                                return;
                                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                                mProgressDialog.dismiss();
                                            }
                                            try {

                                                if (Consts.IS_DEBUG) Log.d("Log", "Response : " + response);

                                                // The reply must be an object whose "Insert" array
                                                // has a first element with last_insert_id, success
                                                // and contact. The insert id is saved as ID_PANIC
                                                // before success is checked.
                                                JSONObject jsonObject_main = new JSONObject(response);

                                                JSONArray jsonArray = jsonObject_main.getJSONArray("Insert");

                                                Preferences.setPreference(getActivity(), "ID_PANIC", jsonArray.getJSONObject(0).getString("last_insert_id"));

                                                // On success "1", panic types 1, 2 and 3 each dial
                                                // the returned contact and open emergency mode. Any
                                                // other numeric type places no call and stays on
                                                // this screen, and a non-numeric type makes parseInt
                                                // throw, which leads to the catch below.
                                                if (jsonArray.getJSONObject(0).getString("success").equalsIgnoreCase("1")) {
                                                    Log.d("Log", "Response : " + response);
                                                    switch (Integer.parseInt(mPanicType)) {

                                                        case 1:
                                                            Intent intentCallFire = new Intent(Intent.ACTION_CALL);
                                                            intentCallFire.setData(Uri.parse("tel:" + jsonArray.getJSONObject(0).getString("contact")));
                                                            startActivity(intentCallFire);

                                                            emergencyMode();
                                                            break;
                                                        case 2:
                                                            Intent intentCallPolice = new Intent(Intent.ACTION_CALL);
                                                            intentCallPolice.setData(Uri.parse("tel:" + jsonArray.getJSONObject(0).getString("contact")));
                                                            startActivity(intentCallPolice);

                                                            emergencyMode();

                                                            break;
                                                        case 3:
                                                            Intent intentCallEMS = new Intent(Intent.ACTION_CALL);
                                                            intentCallEMS.setData(Uri.parse("tel:" + jsonArray.getJSONObject(0).getString("contact")));
                                                            startActivity(intentCallEMS);

                                                            emergencyMode();
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                } else {

                                                    // A success value other than "1" leaves the screen,
                                                    // dials 911 directly and opens emergency mode.
                                                    if (getActivity() != null)
                                                        getActivity().onBackPressed();

                                                    Intent intentCallFire = new Intent(Intent.ACTION_CALL);
                                                    intentCallFire.setData(Uri.parse("tel:911"));
                                                    startActivity(intentCallFire);

                                                    emergencyMode();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();

                                                if (getActivity() != null)
                                                    getActivity().onBackPressed();

                                                Intent intentCallFire = new Intent(Intent.ACTION_CALL);
                                                intentCallFire.setData(Uri.parse("tel:911"));
                                                startActivity(intentCallFire);

                                                emergencyMode();
                                            }

                                        }
                                    }, new Response.ErrorListener() {

                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            VolleyLog.e("", "Error: " + error.getMessage());
                                            if (getActivity() == null)
                                                return;
                                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                                mProgressDialog.dismiss();
                                            }
                                            new ToastUtils(getActivity()).showToast(getString(R.string.something_wrong_alert));
                                        }
                                    });

                                    AppController.getInstance().addToRequestQueue(strReq, "PANIC_PRESSED");

                                }

                            } else {
                                new ToastUtils(getActivity()).showToast(getResources().getString(R.string.check_internet_alert));
                            }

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
        // Cancelling the timer here keeps onFinish from sending a report after the view is gone.
        // Location updates and the GPS listener are released at the same time.
        super.onDestroyView();
        if (mLocationClient != null && mLocationClient.isConnected()) {
            mLocationClient.removeLocationUpdates(this);
        }
        // A client still connecting is not connected yet, and is stopped too.
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (locationManager != null)
            locationManager.removeUpdates(myGPSLocationListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Repeats the release from onDestroyView for the case where that cleanup did not finish;
        // removing an already removed GPS listener has no further effect.
        if (mLocationClient != null && mLocationClient.isConnected()) {
            mLocationClient.removeLocationUpdates(this);
            mLocationClient.disconnect();
        }
        if (locationManager != null)
            locationManager.removeUpdates(myGPSLocationListener);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onTaskCompleted(String result, int requestId) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        // Requests high-accuracy updates every 1000 ms, delivered to onLocationChanged below.
        if (mLocationClient != null && mLocationClient.isConnected()) {
            mLocationRequest = LocationRequest.create();
            mLocationRequest
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(1000);

            mLocationClient.requestLocationUpdates(mLocationRequest, this);
        }
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the preferences are updated, not mLatitude or mLongitude; onFinish reads these
        // values when no tick found a fix.
        if (location != null) {
            Preferences.setPreference(getActivity(), "latitude",String.valueOf(location.getLatitude()));
            Preferences.setPreference(getActivity(), "longitude",String.valueOf(location.getLongitude()));
        }

    }

    /**
     * Feeds the GPS fixes requested in onCreate into the same "latitude"/"longitude" preferences
     * as the fused listener; the status and provider callbacks do nothing.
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

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                Preferences.setPreference(getActivity(), "latitude",String.valueOf(location.getLatitude()));
                Preferences.setPreference(getActivity(), "longitude",String.valueOf(location.getLongitude()));
            }
        }
    };
}
