/*
 * Runs a panic countdown screen. While a timer ticks it collects the device location, then it
 * posts a panic record to the institute server and, depending on the reply, places a phone call.
 * onCreate checks Google Play Services and the location providers. Only when services are
 * available and at least one provider is on does it start GPS updates, connect the fused
 * LocationClient and set isLoadPanicScreen, which onActivityCreated needs before it creates the
 * CountDownTimer. Each tick shows the remaining seconds with an animation and stores the latest
 * location in preferences under "latitude" and "longitude", keys that both location listeners also
 * write. When the timer finishes, one POST request is sent; the cancel button stops the timer
 * first, and onDestroyView and onDestroy release the location updates.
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
import com.peldevo.shield.ui.Activity_Emergency_Mode;
import com.peldevo.shield.ui.BaseActivity;
import com.peldevo.shield.utils.CommonUtils;
import com.peldevo.shield.utils.ToastUtils;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment itself is the listener for fused location updates, LocationClient connection
 * callbacks, button clicks and async task results, so each of these arrives through a method of
 * this class.
 */
public class TextPublicSafetyFragment extends Fragment implements LocationListener
        , View.OnClickListener
        , GooglePlayServicesClient.ConnectionCallbacks
        , GooglePlayServicesClient.OnConnectionFailedListener
        , CommonAsyncTask.onAsynctaskCompletedListener<String> {

    public static final String TAG = CallPublicSafetyFragment.class.getSimpleName();

    private TextView CountTextView;
    private Button CounterCancelButton;

    /**
     * Created and connected only in onCreate's branch where a provider is on; otherwise it stays
     * null, and every use checks for that.
     */
    private LocationClient mLocationClient;
    LocationManager locationManager;

    /**
     * An empty string means no coordinate has been captured yet. onFinish treats it that way and
     * falls back first to preferences, then to a default.
     */
    private String mLatitude = "";
    private String mLongitude = "";
    private LocationRequest mLocationRequest;
    private CountDownTimer countDownTimer;
    private Dialog mProgressDialog;
    AnimationSet mAnimationSet;
    View mView;

    /**
     * Starts as a value that is neither "1" nor "0", so the animation end handler does nothing
     * special until onTick has written a real count.
     */
    String mCounter = "100";
    String mPanicType = "";

    /**
     * Set after the first pass through onFinish, whether or not a request was sent, so the panic
     * request is attempted at most once per fragment instance.
     */
    boolean isTimefinish = false;
    /**
     * Becomes true only when the location setup in onCreate ran; onActivityCreated reads it to
     * decide whether to start the countdown at all.
     */
    Boolean isLoadPanicScreen = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored panic type is sent as "panictype" and later parsed as an integer to choose
        // which number to call. A non-numeric value makes parseInt throw inside the response
        // handler, which leads to the 911 path.
        mPanicType = Preferences.getPreference(getActivity(), "PANIC_ENTRY");

        locationManager = (LocationManager) getActivity()
                .getSystemService(Context.LOCATION_SERVICE);


        // getting GPS status
        boolean isGpsEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);


        // getting network status
        boolean isMobEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);


        // Any status other than SUCCESS, such as services missing or out of date, takes the
        // install-dialog branch below.
        int mGooglePlayServiceAvailable = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(getActivity());


        // Start code for Google Play Service Available
        if (mGooglePlayServiceAvailable != ConnectionResult.SUCCESS) {

            if (Consts.IS_DEBUG) {
                Log.e("Log", "Google Play Service not installed");
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Google Play Services");
            builder.setMessage("The Google Plus requires Google Play Services to be installed.");
            builder.setCancelable(false);
            builder.setPositiveButton("Install", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // Tries three launches in turn: the web store link limited to the Play Store
                    // package, then the market scheme limited to the same package, and finally the
                    // web link with no package, so any browser can open it. Each fallback runs
                    // only when the previous launch threw ActivityNotFoundException.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        intent.setPackage("com.android.vending");
                        startActivity(intent);

                    } catch (ActivityNotFoundException e) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.google.android.gms"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            intent.setPackage("com.android.vending");
                            startActivity(intent);

                        } catch (android.content.ActivityNotFoundException anfe) {

                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            startActivity(intent);
                        }
                    }
                }
            });
            // Declining leaves the screen through the host activity's back handling. The null
            // check covers a fragment that has already been detached when the button is pressed.
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
            // Returning here skips the provider checks and leaves isLoadPanicScreen false, so no
            // countdown is started for this entry.
            return;
        }
        // End Code for Google Play Service Available

        // Start code for GPS and Mobile Network is off
        else if (!isGpsEnabled && !isMobEnabled) {
            if (isGpsEnabled && isMobEnabled) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            } else {

                if (Consts.IS_DEBUG) {
                    Log.e("Log", "gps : " + isGpsEnabled + " Mob : " +isMobEnabled);
                }
                // The dialog cannot be dismissed by touching outside it, so the user must pick
                // Settings or Cancel, and both choices close this screen.
                AlertDialog.Builder mNetwork = new AlertDialog.Builder(getActivity());
                mNetwork.setTitle("GPS");
                mNetwork.setMessage("The GPS is turned off. Please click 'Settings' and turn it on again, to enable proper function of GeoPro App, Thank you.");
                mNetwork.setCancelable(false);

                mNetwork.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Opens the system location settings in a fresh task. This screen is
                        // closed right after, so the countdown does not start after the user
                        // returns from settings; the panic screen must be opened again.
                        Intent mIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mIntent);

                        if (getActivity() != null) {
                            getActivity().onBackPressed();
                        }
                    }
                });
                mNetwork.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (getActivity() != null) {
                            getActivity().onBackPressed();
                        }
                    }
                });

                AlertDialog alert = mNetwork.create();
                alert.show();
            }
        }
        // End Code for GPS and Mobile Network is off

        // At least one location provider is on
        else {
            if (Consts.IS_DEBUG) {
                Log.e("Log", "gps : " + isGpsEnabled + " Mob : " +isMobEnabled);
            }
            // Asks the GPS provider for a fix at most every 1000 ms with no minimum distance.
            // Fixes go to myGPSLocationListener, which only writes them to preferences.
            if (locationManager != null) {
                locationManager
                        .requestLocationUpdates(
                                LocationManager.GPS_PROVIDER, 1000, 0,
                                myGPSLocationListener);
            }
            // Passes this fragment as both the connection callback and the failure listener.
            // connect() completes later, and onConnected then requests the fused updates.
            mLocationClient = new LocationClient(getActivity(), this,
                    this);
            mLocationClient.connect();
            isLoadPanicScreen = true;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The same layout and view ids are used for the panic countdown whichever panic type was
        // chosen.
        mView = inflater.inflate(R.layout.fragment_call_safety_panic, container, false);

        CountTextView = (TextView) mView.findViewById(R.id.CountTextView);
        CounterCancelButton = (Button) mView.findViewById(R.id.CounterCancelButton);
        CounterCancelButton.setOnClickListener(this);

        // The host activity must be a BaseActivity; the cast supplies the theme colours, and any
        // other host would throw ClassCastException here.
        CountTextView.setTextColor(((BaseActivity) getActivity()).getTextColorAsBackground());
        ((TextView) mView.findViewById(R.id.NoticeTextView)).setTextColor(((BaseActivity) getActivity()).getTextColorAsBackground());
        ((TextView) mView.findViewById(R.id.textView_callsafetytext)).setTextColor(((BaseActivity) getActivity()).getTextColorAsBackground());

        CounterCancelButton.setTextColor(((BaseActivity) getActivity()).getTextColor());
        // setBackground exists only from API 16 (Jelly Bean), so older devices use the deprecated
        // setBackgroundDrawable with the same round drawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            CounterCancelButton.setBackgroundDrawable(CommonUtils.getCustomRoundShapeDrawable(((BaseActivity) getActivity()).getBackgroundColor()));
        } else {
            CounterCancelButton.setBackground(CommonUtils.getCustomRoundShapeDrawable(((BaseActivity) getActivity()).getBackgroundColor()));
        }


        // Each tick's number fades in from transparent while sliding right by half the screen
        // width over one second. For example, on a 1080-pixel-wide display it moves 540 pixels.
        // Passing true makes both animations share one interpolator.
        mAnimationSet = new AnimationSet(true);
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(1000);
        mAnimationSet.addAnimation(anim);
        Animation trAnimation = new TranslateAnimation(0, CommonUtils.getDisplaySize(getActivity().getWindowManager().getDefaultDisplay()).x / 2, 0, 0f);
        trAnimation.setDuration(1000);
        mAnimationSet.addAnimation(trAnimation);

        mAnimationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Showing the view at the start and hiding it at the end makes each number flash
                // across once per tick instead of staying on screen.
                CountTextView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                CountTextView.setVisibility(View.GONE);

                // When the "1" animation ends, a shorter 800 ms set is built and "0" is shown at
                // once, without waiting for another tick. The replacement set is stored in
                // mAnimationSet with no listener attached, so the remaining ticks start it without
                // reaching this handler.
                if (mCounter.equals("1")) {
                    mAnimationSet = new AnimationSet(true);
                    Animation anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setDuration(800);
                    mAnimationSet.addAnimation(anim);
                    Animation trAnimation = new TranslateAnimation(0,
                            CommonUtils.getDisplaySize(getActivity().getWindowManager().getDefaultDisplay()).x / 2, 0, 0f);
                    trAnimation.setDuration(800);
                    mAnimationSet.addAnimation(trAnimation);
                    CountTextView.startAnimation(mAnimationSet);
                    // mCounter is set before setText, so the field and the displayed text both
                    // read "0".
                    mCounter = "0";
                    CountTextView.setText(mCounter);

                } else if (mCounter.equals("0")) {

                    // For "0" the number is pinned in the centre of the parent, offset by half the
                    // display width, and left visible instead of being hidden.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) CountTextView.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    layoutParams.leftMargin = CommonUtils.getDisplaySize(getActivity().getWindowManager().getDefaultDisplay()).x / 2;
                    CountTextView.setLayoutParams(layoutParams);
                    CountTextView.setVisibility(View.VISIBLE);
                }
            }
        });
        return mView;
    }

    @Override
    public void onClick(View v) {
        if (v == CounterCancelButton) {
            // Cancelling the timer before showing the dialog keeps onFinish from sending the panic
            // request while the user reads the message.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setCancelable(false);
            alert.setTitle("Alert Cancelled");
            // The message names the value stored under the CUSTOM_WELCOME preference.
            alert.setMessage("Your incident has not been reported to " + Preferences.getPreference(getActivity(), PrefEntity.CUSTOM_WELCOME));
            alert.setPositiveButton("Continue",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (getActivity() != null) {
                                // Continue simply leaves the screen; nothing is reported for a
                                // cancelled alert.
                                getActivity().onBackPressed();
                            }
                        }
                    });
            AlertDialog dialog = alert.create();
            dialog.show();
        }

    }


    /**
     * open emergency screen and leave this one
     */
    private void emergencyMode() {
        // Each step checks getActivity separately because the fragment can be detached between
        // starting the new activity and going back.
        if (getActivity() != null) {
            startActivity(new Intent(getActivity(), Activity_Emergency_Mode.class));
        }
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }

    }

    /**
     * this listener is used to get current location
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
            // Stores the raw double values as strings under the same keys onTick and
            // onLocationChanged use, so whichever writes last is what onFinish falls back to.
            if (location != null) {
                Preferences.setPreference(getActivity(), "latitude", String.valueOf(location.getLatitude()));
                Preferences.setPreference(getActivity(), "longitude", String.valueOf(location.getLongitude()));
            }

        }
    };

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //after view created start 6 sec countdown timer
        if (isLoadPanicScreen) {

            //CountDownTimer is used to set timer for CALL for SAFETY
            countDownTimer = new CountDownTimer(Consts.COUNTER_TIME, Consts.COUNTER_INTERVAL) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Shows the whole seconds left, so 4991 ms left displays "4" and 999 ms "0".
                    // The "1" and "0" checks in the animation listener depend on this
                    // one-character form.
                    mCounter = String.valueOf(millisUntilFinished / 1000);

                    CountTextView.setText(mCounter);
                    //get Current Location
                    Location currentLocation = null;
                    // Prefers the fused client's last location when it is connected. Otherwise,
                    // for example after a failed connection, it uses the GPS provider's last known
                    // fix, which may be null if no fix was ever recorded.
                    if (mLocationClient != null && mLocationClient.isConnected()) {
                        currentLocation = mLocationClient.getLastLocation();
                    } else if (locationManager != null) {
                        currentLocation = locationManager.getLastKnownLocation("gps");
                    }
                    if (currentLocation != null) {
                        // getLatLng is expected to return "latitude,longitude"; index 0 becomes
                        // the latitude and index 1 the longitude. A string without a comma would
                        // make separated[1] throw.
                        String[] separated = CommonUtils.getLatLng(getActivity(), currentLocation).split(",");
                        mLatitude = separated[0];
                        mLongitude = separated[1];
                        //set Current Location in PREF
                        Preferences.setPreference(getActivity(), "latitude", String.valueOf(mLatitude));
                        Preferences.setPreference(getActivity(), "longitude", String.valueOf(mLongitude));
                    }
                    // Starting the animation on every tick shows the new number with the fade and
                    // slide; the end handler then hides it again.
                    CountTextView.startAnimation(mAnimationSet);
                }

                @Override
                public void onFinish() {
                    // Setting "0" here also covers a final tick that never displayed zero, so the
                    // animation handler sees the finished state.
                    mCounter = "0";
                    try {
                        if (!isTimefinish) {
                            // Without a network connection the user only gets a toast.
                            // isTimefinish is still set below, so the request is not retried
                            // later.
                            if (CommonUtils.isNetworkAvailable(getActivity())) {

                                if (getActivity() != null) {
                                    // The progress dialog cannot be cancelled by back or by an
                                    // outside touch, so it stays until the response or error
                                    // listener dismisses it.
                                    mProgressDialog = CommonUtils.getCustomProgressBar(getActivity(), ((BaseActivity) getActivity()).getBackgroundColor(), ((BaseActivity) getActivity()).getTextColor());
                                    mProgressDialog.show();
                                    mProgressDialog.setCancelable(false);
                                    mProgressDialog.setCanceledOnTouchOutside(false);

                                    //create parameter list to call panic service
                                    final LinkedHashMap<String, String> mParams = new LinkedHashMap<>();
                                    mParams.put("api_name", "PanicbuttonIns");
                                    mParams.put("inst_id", Preferences.getPreference(getActivity(), PrefEntity.INSTITUTE_ID));

                                    //check for device ID
                                    if (CommonUtils.getDevId(getActivity()) != null && CommonUtils.getDevId(getActivity()).compareTo("") != 0 && CommonUtils.getDevId(getActivity()).compareTo("null") != 0) {
                                        mParams.put("udid", CommonUtils.getDevId(getActivity()));
                                    } else {
                                        mParams.put("udid", "00000000");
                                    }

                                    mParams.put("panictype", mPanicType);


                                    //fall back to the location in PREF, then to a default
                                    if (mLatitude.compareTo("") == 0)
                                        mLatitude = Preferences.getPreference(getActivity(), "latitude");
                                    // Fallback order for each coordinate: the value captured
                                    // during the ticks, then the stored preference, then
                                    // "00.0000". For example, with no fix captured and no
                                    // preference stored, both coordinates are sent as "00.0000".
                                    if (mLongitude.compareTo("") == 0)
                                        mLongitude = Preferences.getPreference(getActivity(), "longitude");

                                    if (mLatitude.compareTo("") == 0)
                                        mLatitude = "00.0000";
                                    if (mLongitude.compareTo("") == 0)
                                        mLongitude = "00.0000";

                                    mParams.put("latitude", mLatitude);
                                    mParams.put("longitude", mLongitude);

                                    //check for MAC Address
                                    String mBssid = "00:00:00:00:00:00";
                                    WifiManager wifi = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
                                    if (wifi.isWifiEnabled()) {
                                        mBssid = Consts.CURRENT_MAC_ADRESS;
                                        if (mBssid == null || mBssid.compareTo("") == 0) {
                                            mBssid = "00:00:00:00:00:00";
                                        }
                                    }
                                    mParams.put("macaddress", mBssid);

                                    // The parameters are carried in the URL built from the
                                    // institute server address preference. LinkedHashMap keeps
                                    // them in the order they were put.
                                    String URL = CommonUtils.getParamsToUrl(Preferences.getPreference(getActivity(), PrefEntity.INSTITUTE_SERVER_URL), mParams);
                                    //send panic request to the service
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
                                                // The reply must be a JSON object whose "Insert"
                                                // array has a first element holding
                                                // "last_insert_id", "success" and "contact".
                                                // ID_PANIC is stored before success is checked, so
                                                // it is saved even for a failed insert.
                                                JSONArray jsonArray = new JSONObject(response).getJSONArray("Insert");
                                                Preferences.setPreference(getActivity(), "ID_PANIC", jsonArray.getJSONObject(0).getString("last_insert_id"));

                                                if (jsonArray.getJSONObject(0).getString("success").equalsIgnoreCase("1")) // success
                                                {
                                                    // Types 1, 2 and 3 each dial the contact number
                                                    // returned by the server and then open the emergency
                                                    // screen. Any other type does nothing further, and
                                                    // the screen stays open with the progress dialog
                                                    // already dismissed.
                                                    switch (Integer.parseInt(mPanicType)) {
                                                        case 1: //fire button

                                                            // ACTION_CALL starts the call directly rather than
                                                            // opening the dialer with the number filled in.
                                                            Intent intentCallFire = new Intent(Intent.ACTION_CALL);
                                                            intentCallFire.setData(Uri.parse("tel:" + jsonArray.getJSONObject(0).getString("contact")));
                                                            startActivity(intentCallFire);
                                                            emergencyMode();
                                                            break;
                                                        case 2: //police button

                                                            Intent intentCallPolice = new Intent(Intent.ACTION_CALL);
                                                            intentCallPolice.setData(Uri.parse("tel:" + jsonArray.getJSONObject(0).getString("contact")));
                                                            startActivity(intentCallPolice);
                                                            emergencyMode();
                                                            break;
                                                        case 3: //ems button

                                                            Intent intentCallEMS = new Intent(Intent.ACTION_CALL);
                                                            intentCallEMS.setData(Uri.parse("tel:" + jsonArray.getJSONObject(0).getString("contact")));
                                                            startActivity(intentCallEMS);
                                                            emergencyMode();
                                                            break;

                                                        default:
                                                            break;
                                                    }

                                                } else // fail
                                                {
                                                    // A reply whose "success" is not "1" leaves this
                                                    // screen and dials 911 directly instead of the
                                                    // server's contact.
                                                    if (getActivity() != null) {
                                                        getActivity().onBackPressed();
                                                    }

                                                    //service failed, call 911
                                                    Intent intentCallFire = new Intent(Intent.ACTION_CALL);
                                                    intentCallFire.setData(Uri.parse("tel:911"));
                                                    startActivity(intentCallFire);
                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();

                                                if (getActivity() != null) {
                                                    getActivity().onBackPressed();
                                                }

                                                //response could not be handled, call 911
                                                Intent intentCallFire = new Intent(Intent.ACTION_CALL);
                                                intentCallFire.setData(Uri.parse("tel:911"));
                                                startActivity(intentCallFire);
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // A network or server error only logs, dismisses the
                                            // dialog and shows a toast. No call is placed, and
                                            // isTimefinish is already true, so the request is not
                                            // sent again.
                                            VolleyLog.e("", "Error: " + error.getMessage());
                                            if (getActivity() == null)
                                                return;
                                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                                mProgressDialog.dismiss();
                                            }
                                            new ToastUtils(getActivity()).showToast(getString(R.string.something_wrong_alert));
                                        }
                                    });
                                    // The request runs on the app-wide Volley queue under the tag
                                    // "PANIC_PRESSED"; the response and error listeners run later,
                                    // possibly after the screen has changed.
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
            // The timer starts only after the view exists, because onTick writes to CountTextView.
            countDownTimer.start();
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The same teardown also runs in onDestroy. The isConnected check makes the second pass
        // skip the client once it has been disconnected. A client still connecting is not
        // connected yet, so it is disconnected here either way.
        if (mLocationClient != null) {
            if (mLocationClient.isConnected()) {
                mLocationClient.removeLocationUpdates(this);
            }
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

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unlike onDestroyView, this disconnects the client only when it is still connected, so a
        // client already disconnected in onDestroyView is left alone.
        if (mLocationClient != null) {
            if (mLocationClient.isConnected()) {
                mLocationClient.removeLocationUpdates(this);
                mLocationClient.disconnect();
            }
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
     * Listener for all Async class
     *
     * @param result     responce from server
     * @param requestId id of the request
     */
    @Override
    public void onTaskCompleted(String result, int requestId) {

    }

    /**
     * A failed connection leaves the client unconnected, so onTick's isConnected check falls back
     * to the GPS provider's last known location.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


    /**
     * High accuracy with a one-second interval keeps the fused location fresh during the
     * countdown. Updates arrive in onLocationChanged of this fragment.
     */
    @Override
    public void onConnected(Bundle bundle) {
        //once the Location Client is connected, request location updates
        if (mLocationClient != null) {
            if (mLocationClient.isConnected()) {
                mLocationRequest = LocationRequest.create();
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                mLocationRequest.setInterval(1000); // Update location every second
                mLocationClient.requestLocationUpdates(mLocationRequest, this);
            }
        }
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Writes raw coordinates to the same preference keys as the GPS listener and onTick, so
        // the latest fix from any source is what onFinish can fall back to.
        if (location != null) {
            Preferences.setPreference(getActivity(), "latitude", String.valueOf(location.getLatitude()));
            Preferences.setPreference(getActivity(), "longitude", String.valueOf(location.getLongitude()));
        }
    }
}
