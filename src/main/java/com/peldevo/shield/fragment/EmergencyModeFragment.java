/*
 * Runs an emergency screen for up to one hour, reporting status and position to the institute
 * server until the stored PIN is entered. initialization reads the panic, institute and zone ids
 * from preferences and connects a LocationClient. It then starts a one-hour CountDownTimer that
 * ticks every three seconds, and after three seconds it starts high-accuracy location updates.
 * While the static counter is 1, each tick posts a "Live" status; the server's "success" value in
 * onTaskCompleted becomes the new counter, and any other value stops the timer and location
 * updates. Each location fix posts updatePanic with its coordinates and a sendmail flag, which
 * mRunnable raises every five minutes. A correct PIN posts "Deactivated" and leaves the screen
 * once the reply arrives, while timer expiry posts "Expired".
 */
package com.peldevo.shield.fragment;

import android.app.Dialog;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.peldevo.shield.ui.BaseActivity;
import com.peldevo.shield.utils.CommonUtils;
import com.peldevo.shield.utils.ToastUtils;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmergencyModeFragment extends Fragment implements LocationListener, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, CommonAsyncTask.onAsynctaskCompletedListener<String> {

    public static final String TAG = EmergencyModeFragment.class.getSimpleName();

    private View viewEmergencyMode;
    private EditText edPassword;
    private Button btnDeactivate;
    private CountDownTimer countDownTimer;

    private LocationClient mLocationClient;
    private LocationRequest mLocationRequest;
    /**
     * Set true by each tick and by the three-second delayed start; onConnected starts location
     * updates only when it is true.
     */
    boolean mUpdatesRequested = false;
    /**
     * Latest fix as strings, sent with every updatePanic request.
     */
    private String mLatitude = "";
    private String mLongitude = "";
    /**
     * Read once from preferences in initialization and sent as identifiers in each request.
     */
    String mPanicId, mPanicType, mZoneId, mInstituteId;

    /**
     * Replaced with a new task each time any request is sent.
     */
    CommonAsyncTask mPanicTask;

    /**
     * Request ids that onTaskCompleted uses to tell the three kinds of reply apart.
     */
    private final int POST_STATUS_ASYNCTASK_ID = 10;
    private final int POST_STATUS_DEACTIVATE_ASYNCTASK_ID = 15;
    private final int POST_LOCATION_ASYNCTASK_ID = 12;
    /**
     * Together with isTimerFinished, stops onResume from restarting the timer once deactivation or
     * expiry has happened.
     */
    boolean isStopButtonPressed = false;
    boolean isTimerFinished = false;
    /**
     * Value sent as "sendmail"; it becomes "1" when mRunnable fires and goes back to "0" after one
     * location post has carried it.
     */
    String PanicEmail = "0";
    boolean isEmailBeingOne = false;

    /**
     * Shown while the deactivation request runs and dismissed in onTaskCompleted.
     */
    private Dialog mProgressDialog;

    public EmergencyModeFragment() {

    }

    Handler mHandler = new Handler();
    /**
     * Every five minutes this flags that the next location post carries sendmail=1, then
     * reschedules itself. Only removeCallbacks in verifyPassword or onDestroyView stops the cycle.
     */
    Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            isEmailBeingOne = true;
            PanicEmail = "1";
            if (mHandler != null) {
                mHandler.postDelayed(mRunnable, 5 * 60 * 1000);
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Consts.IS_DEBUG)
            Log.d("Log", "Fragment Created");

        ((BaseActivity) getActivity()).tvScreenBack.setVisibility(View.GONE);
        ((BaseActivity) getActivity()).tvScreenTitle.setText(getResources().getString(R.string.emergency_mode_title));
        viewEmergencyMode = inflater.inflate(R.layout.activity_emergency_screen, container, false);

        initialization(viewEmergencyMode);
        return viewEmergencyMode;
    }

    /**
     * Static, so it is shared by every instance; 1 means the server accepted the latest status,
     * and any other value makes the next tick stop the timer.
     */
    public static int counter = 1;

    protected void initialization(View viewEmergencyMode) {
        // Each new emergency screen starts in the live state, as Activity_Emergency_Mode does.
        counter = 1;
        // First mail flag after 5 * 60 * 1000 = 300000 ms.
        mHandler.postDelayed(mRunnable, 5 * 60 * 1000);
        TextView tvTitle = (TextView) viewEmergencyMode.findViewById(R.id.emergency_Title);
        // Title and button colours come from the host BaseActivity's theme values.
        tvTitle.setTextColor(((BaseActivity) getActivity()).getTextColorAsBackground());

        edPassword = (EditText) viewEmergencyMode.findViewById(R.id.edEmergencyPin);
        btnDeactivate = (Button) viewEmergencyMode.findViewById(R.id.btnDeactiveEmergency);
        btnDeactivate.setTextColor(((BaseActivity) getActivity()).getTextColor());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            btnDeactivate.setBackgroundDrawable(CommonUtils.getCustomRoundShapeDrawable(((BaseActivity) getActivity()).getBackgroundColor()));
        } else {
            btnDeactivate.setBackground(CommonUtils.getCustomRoundShapeDrawable(((BaseActivity) getActivity()).getBackgroundColor()));
        }

        mPanicId = Preferences.getPreference(getActivity(), "ID_PANIC");

        mPanicType = Preferences.getPreference(getActivity(), "PANIC_ENTRY");
        mZoneId = Preferences.getPreference(getActivity(), PrefEntity.ZONE_ID);
        mInstituteId = Preferences.getPreference(getActivity(), PrefEntity.INSTITUTE_ID);

        mUpdatesRequested = false;
        // This fragment handles both the connection and the failure callbacks; connect is
        // asynchronous, so onConnected runs later.
        mLocationClient = new LocationClient(getActivity(), this, this);
        mLocationClient.connect();
        // 3600000 ms is one hour with a tick every 3000 ms, so up to about 1200 Live posts are
        // sent while counter stays 1.
        countDownTimer = new CountDownTimer(3600000, 3000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mUpdatesRequested = true;
                if (counter == 1) {
                    if (CommonUtils.isNetworkAvailable(getActivity())) {
                        mPanicTask = new CommonAsyncTask(getActivity(), EmergencyModeFragment.this, "key", POST_STATUS_ASYNCTASK_ID);
                        LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();
                        mParams.put("api_name", "statusapi");
                        mParams.put("inst_id", mInstituteId);
                        mParams.put("panic_id", mPanicId);
                        mParams.put("status_map", "Live");

                        if (mPanicTask != null && mPanicTask.getStatus() != AsyncTask.Status.RUNNING) {
                            mPanicTask.execute(Preferences.getPreference(getActivity(), PrefEntity.INSTITUTE_SERVER_URL), mParams, "POST");
                        }
                    } else {
                        new ToastUtils(getActivity()).showToast(getResources().getString(R.string.check_internet_alert));
                    }

                } else {
                    // The server returned something other than 1, so ticking and location posting
                    // stop; onFinish will not run after cancel.
                    countDownTimer.cancel();
                    // Location updates can only be removed from a connected client.
                    if (mLocationClient.isConnected())
                        stopPeriodicUpdates();
                    mUpdatesRequested = false;
                }

            }

            @Override
            public void onFinish() {
                // Set first so that onResume will not restart the timer after expiry.
                isTimerFinished = true;
                try {
                    // Location updates stop before the Expired status is posted.
                    stopPeriodicUpdates();
                    Log.e("Location remove called", "on finish called");
                    mUpdatesRequested = false;
                    if (CommonUtils.isNetworkAvailable(getActivity())) {
                        mPanicTask = new CommonAsyncTask(getActivity(), EmergencyModeFragment.this, "key", POST_STATUS_ASYNCTASK_ID);
                        LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();
                        mParams.put("api_name", "statusapi");
                        mParams.put("inst_id", mInstituteId);
                        mParams.put("panic_id", mPanicId);
                        mParams.put("status_map", "Expired");

                        if (mPanicTask != null && mPanicTask.getStatus() != AsyncTask.Status.RUNNING) {
                            mPanicTask.execute(Preferences.getPreference(getActivity(), PrefEntity.INSTITUTE_SERVER_URL), mParams, "POST");
                        }
                    } else {
                        new ToastUtils(getActivity()).showToast(getResources().getString(R.string.check_internet_alert));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        countDownTimer.start();
        // By now the first tick has set mUpdatesRequested, so this starts updates if the client is
        // already connected; if it is not, onConnected starts them once it connects.
        new Handler().postDelayed(new Runnable() {

            @Override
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
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action checks the PIN just like the button; returning false
                // leaves the event unconsumed, so the editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    verifyPassword();
                return false;
            }
        });
    }

    /**
     * Asks for a high-accuracy fix every 2000 ms; each fix arrives in onLocationChanged.
     */
    private void startPeriodicUpdates() {
        if (mLocationClient != null && mLocationClient.isConnected()) {
            mLocationRequest = LocationRequest.create();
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
        // onResume calls start() again, which counts a full hour from that moment, so each pause
        // and resume restarts the one-hour window.
        if (countDownTimer != null)
            countDownTimer.cancel();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // initialization in onCreateView posts the mail flag and connects a new client each time.
        if (mHandler != null) {
            // Stops the five-minute mail cycle so the handler stops rescheduling the runnable for
            // this view.
            mHandler.removeCallbacks(mRunnable);
        }
        if (mLocationClient.isConnected()) {
            stopPeriodicUpdates();
        }
        // Disconnects the client created in initialization, whether or not it finished connecting.
        mLocationClient.disconnect();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once the PIN has been accepted or the hour has run out, resuming must not restart the
        // timer.
        if (isStopButtonPressed || isTimerFinished) {
        } else {
            // Restarts the timer unless the PIN was accepted or the hour ran out.
            if (countDownTimer != null)
                countDownTimer.start();
        }

    }

    @Override
    public void onLocationChanged(Location location) {
        Log.i("", "" + location);
        if (location != null) {
            // Coordinates in decimal degrees from the fix.
            mLatitude = String.valueOf(location.getLatitude());
            mLongitude = String.valueOf(location.getLongitude());
            try {
                if (CommonUtils.isNetworkAvailable(getActivity())) {

                    mPanicTask = new CommonAsyncTask(getActivity(), EmergencyModeFragment.this, "key", POST_LOCATION_ASYNCTASK_ID);
                    LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();
                    mParams.put("api_name", "updatePanic");
                    mParams.put("panicid", mPanicId);
                    if (mLatitude.compareTo("") == 0) {
                        mLatitude = Preferences.getPreference(getActivity(), "latitude");
                    }
                    if (mLongitude.compareTo("") == 0) {
                        mLongitude = Preferences.getPreference(getActivity(), "longitude");
                    }
                    mParams.put("latitude", mLatitude);
                    // Both branches send PanicEmail; the flag only decides whether it is reset to
                    // "0" afterwards. For example, if mRunnable fires at five minutes, the next
                    // fix sends sendmail=1, and later fixes send 0 until ten minutes.
                    if (isEmailBeingOne) {
                        mParams.put("sendmail", PanicEmail);
                        isEmailBeingOne = false;
                        PanicEmail = "0";
                    } else {
                        mParams.put("sendmail", PanicEmail);
                    }
                    mParams.put("longitude", mLongitude);

                    if (mPanicTask != null && mPanicTask.getStatus() != AsyncTask.Status.RUNNING) {
                        mPanicTask.execute(Preferences.getPreference(getActivity(), PrefEntity.INSTITUTE_SERVER_URL), mParams, "POST");
                    }
                } else {
                    new ToastUtils(getActivity()).showToast(getResources().getString(R.string.check_internet_alert));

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
        // Updates start here only if a tick or the delayed start has already asked for them;
        // otherwise the delayed runnable starts them.
        if (mUpdatesRequested) {
            // Send a request for location updates
            startPeriodicUpdates();
        }
    }

    @Override
    public void onDisconnected() {

    }

    public void verifyPassword() {
        // The typed text must exactly match the "PIN_NOS" preference.
        if (Preferences.getPreference(getActivity(), "PIN_NOS").compareTo(edPassword.getText().toString()) == 0) {
            // The flag, the removed updates, the cancelled timer and the removed mail callback
            // together stop all periodic work before the Deactivated post.
            isStopButtonPressed = true;
            if (mLocationClient.isConnected()) {
                mLocationClient.removeLocationUpdates(this);
            }
            countDownTimer.cancel();
            if (mHandler != null) {
                mHandler.removeCallbacks(mRunnable);
            }
            try {
                if (CommonUtils.isNetworkAvailable(getActivity())) {
                    // The dialog cannot be cancelled, so the user stays on this screen until the
                    // server reply dismisses it.
                    mProgressDialog = CommonUtils.getCustomProgressBar(getActivity(),
                            ((BaseActivity) getActivity()).getBackgroundColor(),
                            ((BaseActivity) getActivity()).getTextColor());
                    mProgressDialog.show();
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    mPanicTask = new CommonAsyncTask(getActivity(), EmergencyModeFragment.this, "key", POST_STATUS_DEACTIVATE_ASYNCTASK_ID);
                    LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();
                    mParams.put("api_name", "statusapi");
                    mParams.put("inst_id", mInstituteId);
                    mParams.put("panic_id", mPanicId);
                    mParams.put("status_map", "Deactivated");

                    if (mPanicTask != null && mPanicTask.getStatus() != AsyncTask.Status.RUNNING) {
                        mPanicTask.execute(Preferences.getPreference(getActivity(), PrefEntity.INSTITUTE_SERVER_URL), mParams, "POST");
                    }
                } else {
                    new ToastUtils(getActivity()).showToast(getResources().getString(R.string.check_internet_alert));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A wrong PIN only clears the field, and emergency mode keeps running.
            new ToastUtils(getActivity()).showToast("Invalid password");
            edPassword.setText("");
        }
    }

    @Override
    public void onTaskCompleted(String result, int requestId) {
        // The reply is expected as an object whose "InsertUpdateStatusmap" array has a first
        // element with a "success" value. For example, "1" keeps the Live posts going and "0"
        // stops them at the next tick; a parse error leaves counter unchanged.
        if (requestId == POST_STATUS_ASYNCTASK_ID) {
            try {
                JSONObject jsonRootObject = new JSONObject(result);
                JSONArray jsonArray = jsonRootObject.getJSONArray("InsertUpdateStatusmap");

                JSONObject jsonResponse = jsonArray.getJSONObject(0);
                String statusId = jsonResponse.getString("success");
                counter = Integer.parseInt(statusId);
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception es) {
                    if (Consts.IS_DEBUG)
                        es.printStackTrace();
                }
            }
        } else if (requestId == POST_LOCATION_ASYNCTASK_ID) {

        } else if (requestId == POST_STATUS_DEACTIVATE_ASYNCTASK_ID) {
            try {
                if (mProgressDialog != null) {
                    if (mProgressDialog.isShowing())
                        mProgressDialog.dismiss();
                }
                try {
                    // Kept in its own try so that the dialog dismissal and the navigation below
                    // still happen if removing updates throws.
                    stopPeriodicUpdates();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (getActivity() != null) {
                    // The global flag is set before onBackPressed, so it already holds when back
                    // handling runs.
                    Consts.CAN_GO_BACK_FROM_EMERGENCY_MODE = true;
                    getActivity().onBackPressed();
                }
            } catch (Exception e) {
                if (Consts.IS_DEBUG)
                    e.printStackTrace();
            }
        }
    }
}
