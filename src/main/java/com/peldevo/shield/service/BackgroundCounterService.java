/*
 * Runs a safety-check countdown inside a started service. startTimer starts a one-second
 * CountDownTimer. On each tick it saves the minutes and seconds left to preferences and broadcasts
 * the value, and it posts a notification at three minutes and at one minute left. startTimer also
 * starts a second timer that sends a status-2 cron request to the server about every four minutes.
 * A Play Services location client asks for high-accuracy updates every minute, and the listener
 * saves latitude and longitude to preferences, where every server request reads them. When the
 * countdown ends, a missed-safety-alert request is posted and its handlers tear the timers down.
 * All state lives in static fields, so the static context must be set in onCreate or
 * onStartCommand before any timer callback runs.
 */
package com.peldevo.shield.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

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
import com.peldevo.shield.preferences.PrefEntity;
import com.peldevo.shield.preferences.Preferences;
import com.peldevo.shield.ui.MainDashBoardActivity;
import com.peldevo.shield.utils.CommonUtils;
import com.peldevo.shield.utils.ToastUtils;

import java.util.Calendar;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackgroundCounterService extends Service implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener{

public static final String TAG = "BackgroundDownloadService";
	public static final String START_TIME_KEY = "start_time";
	private static final int RUN_CRON_ASYNCTASK_ID = 17;
	private static final int LOCATION_UPDATES_RUN_CRON_ASYNCTASK_ID = 20;
	static int notifyID = 215;
	public static final String IS_FIRST_TIME = "first_time";
	/**
	 * Holds the last millisUntilFinished seen by onTick, and stays 0 until the first tick.
	 * onTaskRemoved uses it as the length of the restarted countdown.
	 */
	public static long CurrentTimeInMilisec = 0;
	/**
	 * The visible countdown. startTimer cancels any earlier instance before it replaces it, so
	 * only one runs at a time.
	 */
	public  static  MyCounts counter;
	public static final String TIC_TIC_TIME_KEY = "tic_tic_time";
	/**
	 * Context used by every static helper and timer callback. It is set in onCreate and
	 * onStartCommand and cleared by stopTimer and onDestroy.
	 */
	public static Context mServiceContext = null;
	/**
	 * The intent that last started the timers. Its extras decide whether onFinish sends the missed
	 * alert and whether onTaskRemoved schedules a restart.
	 */
	static Intent mIntent = null;
	/**
	 * Sent as the message parameter of the missed-safety-alert request.
	 */
	public static String stMessage = "Safety Alert Activated";
    /**
     * The four-minute reporting timer, created and replaced alongside counter.
     */
    public static MyLocationsUpdateCounts mMyLocationsUpdateCounts;
    String output;
    private LocationRequest locationrequest;
    long seconds;
    /**
     * Static so that the static stopTimer and onTaskRemoved can reach it. Each onStartCommand
     * replaces it with a new client.
     */
    private static LocationClient locationclient;
    /**
     * Set to true by startTimer. stopTimer sets it to false only when a counter exists. The
     * missed-alert success handler stops the service only while this is true.
     */
    public static boolean ISTimerRunning = false;
	@Override
	public void onCreate() {
		super.onCreate();
		// Storing the context here means startTimer's network check and preference calls have a
		// context on the very first onStartCommand.
		mServiceContext = getBaseContext();
	}

	/**
	 * A sticky restart delivers a null intent, so the timers only start when an intent carries
	 * extras. Every call disconnects the earlier LocationClient and builds and connects a new one.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		mServiceContext = getBaseContext();
		if (intent != null) {
			// The timers start before the location client reconnects, so the first cron request
			// sends whatever coordinates were last saved in preferences.
			startTimer(intent);
		}
		
		final int resp = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if(resp == ConnectionResult.SUCCESS){
        	if (locationclient != null) {
        		locationclient.disconnect();
        	}
        	// The service acts as both connection callback and failure listener. onConnected then
        	// requests the location updates.
        	locationclient = new LocationClient(this, this, this);
            locationclient.connect();
        }
		
		// After a sticky restart the intent is null. Only the location client reconnects then, and
		// no timer is started.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding returns no interface; the service is used only through startService.
		return null;
	}

	/**
	 * Location updates are removed from a connected client before disconnecting. The context is
	 * cleared in finally even if cancelling throws.
	 */
	public static void stopTimer() {
		try {
			
			if (locationclient != null) {
				if (locationclient.isConnected()) {
					// Updates are removed only while connected, because the client accepts that
					// call only when connected.
					locationclient.removeLocationUpdates(mLocationListener);
				}
	            locationclient.disconnect();
	            
	        }

			if (counter != null) {
				counter.cancel();
				ISTimerRunning = false;
			}

			if (mMyLocationsUpdateCounts != null) {
				mMyLocationsUpdateCounts.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			mServiceContext = null;
		}
	}

	/**
	 * An intent without extras does nothing. With extras, a network connection and IS_FIRST_TIME
	 * true, it first posts a status-1 cron request. Whether or not that request goes out, it then
	 * cancels both timers and starts new ones for START_TIME_KEY milliseconds.
	 */
	public static void startTimer(Intent time) {
		if (time.getExtras() != null) {
			if (CommonUtils.isNetworkAvailable(mServiceContext)) {
				if (time.getExtras().getBoolean(IS_FIRST_TIME)) {
					// run cron when timer starts for first time
					LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();
					mParams.put("api_name", "SaftyCron");
					// The device id counts as missing when it is null, empty or the literal string
					// "null". In that case the fixed fallback udid is sent.
					if (CommonUtils.getDevId(mServiceContext) != null
							&& CommonUtils.getDevId(mServiceContext)
									.compareTo("") != 0
							&& CommonUtils.getDevId(mServiceContext)
									.compareTo("null") != 0) {
						mParams.put("udid", CommonUtils
								.getDevId(mServiceContext));
					} else {
						mParams.put("udid", "00000000");
					}
					// Converts milliseconds to whole minutes, e.g. 900000 ms gives 900 s, then 15.
					mParams.put("timeduration", String
							.valueOf(Preferences
									.getPreference_long(
											mServiceContext,
											"safetycheck_mili_times") / 1000 / 60));
					mParams.put("status", "1");
					// latitude and longitude stored in preferences by mLocationListener
					String mLatitude = Preferences.getPreference(mServiceContext, "latitude");
					String mLongitude = Preferences.getPreference(mServiceContext, "longitude");
					mParams.put("latitude", mLatitude);
					mParams.put("longitude", mLongitude);
					// The cronid comes from preferences. It may be unset before the first response
					// stores one.
					mParams.put("cronid", Preferences
							.getPreference(mServiceContext,
									PrefEntity.CRON_ID));
					// Builds the parameters into the preference-stored server URL. StringRequest
					// sends no body parameters here because getParams is not overridden.
					String URL = CommonUtils.getParamsToUrl(Preferences
							.getPreference(mServiceContext,
									PrefEntity.INSTITUTE_SERVER_URL), mParams);
					StringRequest strReq = new StringRequest(Method.POST, URL,
							new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									try {
										JSONObject jsonObject = new JSONObject(response); 
										// The saved cronid is sent by every later status-2
										// request, which ties those reports to this server run. A
										// parse failure is only printed.
										Preferences.setPreference(mServiceContext, PrefEntity.CRON_ID, jsonObject.getString("cronid"));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									VolleyLog.e("", "Error: " + error.getMessage());
									// A failed start request shows a toast but does not stop the
									// timers from starting below.
									new ToastUtils(mServiceContext).showToast(mServiceContext.getString(R.string.something_wrong_alert));
								}
							});
					AppController.getInstance().addToRequestQueue(strReq,"RUN_CRONE_ID_SERVICE");
				}
			}
			if (counter != null) {
				counter.cancel();
			}
			if (mMyLocationsUpdateCounts != null) {
				mMyLocationsUpdateCounts.cancel();
			}
			// Ticks every 1000 ms. If START_TIME_KEY is missing the length is 0, and
			// CountDownTimer then calls onFinish right away, which sends the missed alert.
			counter = new MyCounts(time.getLongExtra(BackgroundCounterService.START_TIME_KEY, 0), 1000);
			counter.start();
			// The 240000 ms interval is four minutes. CountDownTimer skips a tick when less than
			// one interval remains, so a 900000 ms run reports at about 15, 11, 7 and 3 minutes
			// left.
			mMyLocationsUpdateCounts = new MyLocationsUpdateCounts(time.getLongExtra(BackgroundCounterService.START_TIME_KEY, 0), 240000);
			mMyLocationsUpdateCounts.start();
			// Saved only after both timers start, so onFinish and onTaskRemoved read the extras of
			// this run.
			mIntent = time;
			ISTimerRunning = true;
			
		
		}
	}

	/**
	 * Drives the visible countdown. Each tick saves the state to preferences for the UI and
	 * broadcasts it, and the finish handles a safety check that was never confirmed.
	 */
	public static class MyCounts extends CountDownTimer {

		public MyCounts(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			try{
			// The zeroed display and the broadcast of 0 go out before the network call, so
			// listeners see the end even when the request fails.
			Preferences.setPreference(mServiceContext,
					"time_logs", "00:00");
			Preferences.setPreference(mServiceContext,
					"min_remaining", String.valueOf(CommonUtils.formatTimehour(0)));
			Preferences.setPreference(mServiceContext,
					"sec_remaining", String.valueOf(CommonUtils.formatTimemin(0)));
			Intent i = new Intent();
			i.setAction("com.peldevo.shield.TIMER_UPDATE_LISTENER");
			i.putExtra(TIC_TIC_TIME_KEY, 0L);
			// An ordered broadcast with sendTimeReceiver as the final receiver and 0 as the
			// starting result code.
			mServiceContext.sendOrderedBroadcast(i, null,
					sendTimeReceiver, null, 0, null, null);
			// With no network, the else branch shows a toast, clears timer_start_1_time and stops
			// the timers without sending anything.
			if(CommonUtils.isNetworkAvailable(mServiceContext)){
					if (mIntent.getExtras() != null) {
						// send missed safety alert email by network call through
						// api
						LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();
						mParams.put("api_name", "MissSaftyAlert");
						// latitude and longitude stored in preferences by mLocationListener
						String mLatitude = Preferences.getPreference(mServiceContext, "latitude");
						String mLongitude = Preferences.getPreference(mServiceContext, "longitude");
						mParams.put("lat", mLatitude);
						mParams.put("longi", mLongitude);

						if (CommonUtils.getDevId(mServiceContext) != null
								&& CommonUtils.getDevId(mServiceContext)
										.compareTo("") != 0
								&& CommonUtils.getDevId(mServiceContext)
										.compareTo("null") != 0) {
							mParams.put("udid", CommonUtils
									.getDevId(mServiceContext));
						} else {
							mParams.put("udid", "00000000");
						}
						// mail id is sent empty
						mParams.put("mailid", "");
						mParams.put("message",
								stMessage);
						String URL = CommonUtils.getParamsToUrl(Preferences
								.getPreference(mServiceContext,
										PrefEntity.INSTITUTE_SERVER_URL), mParams);
						StringRequest strReq = new StringRequest(Method.POST, URL,
								new Response.Listener<String>() {
									@Override
									public void onResponse(String response) {
										try {
										// Expects an object with a "Miss Safty Alert" array whose
										// first element has success "1". Any other value shows the
										// generic error toast.
										JSONObject jObj = new JSONObject(response.trim());
									    JSONArray subArray = jObj.getJSONArray("Miss Safty Alert");
									    String success= subArray.getJSONObject(0).getString("success");
									    if(success.equals("1"))
									    {
									       new ToastUtils(mServiceContext).showToast("Mail Sent");
									    }
									    else
									    {
									    	new ToastUtils(mServiceContext).showToast(mServiceContext.getString(R.string.something_wrong_alert));
									    }
									    
										// On success the service is stopped first and then
										// stopTimer runs. onDestroy, which the stop leads to, runs
										// stopTimer again.
										if (ISTimerRunning) {
											Preferences.setPreference(
													mServiceContext,
													"timer_start_1_time", false);
											Intent i = new Intent(
													mServiceContext,
													BackgroundCounterService.class);
											mServiceContext.stopService(i);
											stopTimer();
										}
										} catch (Exception e) {
											// A response that cannot be parsed still clears the
											// flag and stops the timers while they are running,
											// but it leaves the service itself running.
											e.printStackTrace();
											if (ISTimerRunning) {
												Preferences.setPreference(mServiceContext, "timer_start_1_time", false);
												stopTimer();
											}
										}
									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										VolleyLog.e("",
												"Error: " + error.getMessage());
										new ToastUtils(mServiceContext).showToast(mServiceContext.getString(R.string.something_wrong_alert));
										// A network error clears the flag and stops the timers
										// whether or not ISTimerRunning is set.
										Preferences.setPreference(mServiceContext, "timer_start_1_time", false);
										stopTimer();
									}
								});

						AppController.getInstance().addToRequestQueue(strReq, "MISS_SAFETY_ALERT");
					}
				}else {
				new ToastUtils(mServiceContext).showToast(mServiceContext.getResources().getString(R.string.check_internet_alert));
				Preferences.setPreference(mServiceContext,"timer_start_1_time", false);
				stopTimer();
				}

			}catch(Exception e){e.printStackTrace();} 
			
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Saved so onTaskRemoved can restart with what is left instead of the full length.
			CurrentTimeInMilisec = millisUntilFinished;
			Preferences.setPreference(mServiceContext,
					"min_remaining", String.valueOf(CommonUtils.formatTimehour(millisUntilFinished)));
			Preferences.setPreference(mServiceContext,
					"sec_remaining", String.valueOf(CommonUtils.formatTimemin(millisUntilFinished)));
			
			// Whole minutes, hours included, e.g. 3723000 ms gives 62 minutes and 3 seconds.
			long Minutes = millisUntilFinished/60000;
			// The seconds within the current minute. For example, 185000 ms gives 3 minutes and 5
			// seconds.
			long Seconds=millisUntilFinished%60000/1000;
			
			// The match is exact, so it fires only on a tick that falls between 180000 and 180999
			// ms. For example, 180400 gives "3:0".
			if((Minutes+":"+Seconds).equals("3:0"))//if safety check time comes to 3 minutes
			{
				Log.e("inside","NOTIFICATION 3");
				notifyWhenStartTimer();
			}
			if((Minutes+":"+Seconds).equals("1:0"))//if safety check left 1 minute
			{
				NotificationManager mNotificationManager = (NotificationManager) mServiceContext.getSystemService(
						Context.NOTIFICATION_SERVICE);
				// The three-minute notification is cancelled first, so the one-minute warning
				// replaces it under the same id.
				mNotificationManager.cancel(notifyID);
				notifyWhenStartTimer();
			}
		    // Pads single-digit seconds. For example, 62 minutes and 3 seconds is stored as
		    // "62:03".
		    if(Seconds <10)
		    {
		    	String strSeconds = "0"+String.valueOf(Seconds);
		    	Preferences.setPreference(mServiceContext, "time_logs", Minutes + ":" + strSeconds);
		    }
		    else{
		    Preferences.setPreference(mServiceContext, "time_logs", Minutes + ":" + Seconds);
		    }

			try {
				Intent i = new Intent();
				i.setAction("com.peldevo.shield.TIMER_UPDATE_LISTENER");
				i.putExtra(TIC_TIC_TIME_KEY, millisUntilFinished);
				mServiceContext.sendOrderedBroadcast(i, null,
						sendTimeReceiver, null, 0, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Plays the default notification sound and posts a notification under notifyID. Tapping it
	 * opens the dashboard with notification_key set to safetycheck, and auto-cancel removes it.
	 */
	private static void notifyWhenStartTimer() {
		NotificationManager mNotificationManager = (NotificationManager) mServiceContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent = new Intent(mServiceContext,
				MainDashBoardActivity.class);
		notificationIntent.putExtra("notification_key",
				"safetycheck");
		notificationIntent
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// With FLAG_CANCEL_CURRENT, a pending intent already made with the same request code is
		// replaced, so the newest extras are used.
		PendingIntent contentIntent = PendingIntent.getActivity(
				mServiceContext, 49, notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		Uri notificationUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone r = RingtoneManager.getRingtone(mServiceContext,
				notificationUri);
		// The sound plays apart from the notification, which sets no sound of its own.
		r.play();// play ringtone

		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = "Safety Check";
		CharSequence contentText = "Your safety check timer is running low. Enter your secure PIN to confirm your safe";
		NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(
				mServiceContext);
		mNotifyBuilder.setContentTitle(
				mServiceContext.getString(R.string.app_name))
				.setContentIntent(contentIntent);
		
		mNotifyBuilder.setSmallIcon(icon);
		mNotifyBuilder.setTicker(tickerText);

		mNotifyBuilder.setContentText(contentText);

		mNotifyBuilder.setAutoCancel(true);// Automatically delete the
											// notification
		Notification notification = mNotifyBuilder.build();
		mNotificationManager.notify(
				notifyID,
				notification);

	}

	/**
	 * Reports to the server while the countdown runs. It has nothing to do when it finishes.
	 */
	public static class MyLocationsUpdateCounts extends CountDownTimer {

		public MyLocationsUpdateCounts(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);

		}
		@Override
		public void onFinish() {
		}
		@Override
		public void onTick(long millisUntilFinished) {
			try {
				// send cron update for timer value check during when timer running
				if (CommonUtils.isNetworkAvailable(mServiceContext)) {
					LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();
					mParams.put("api_name", "SaftyCron");
					if (CommonUtils.getDevId(mServiceContext) != null
							&& CommonUtils.getDevId(mServiceContext)
									.compareTo("") != 0
							&& CommonUtils.getDevId(mServiceContext)
									.compareTo("null") != 0) {
						mParams.put("udid", CommonUtils
								.getDevId(mServiceContext));
					} else {
						mParams.put("udid", "00000000");
					}
					mParams.put("timeduration", String
							.valueOf(Preferences
									.getPreference_long(
											mServiceContext,
											"safetycheck_mili_times") / 1000 / 60));
					// Status 2 marks an in-progress report, unlike the status 1 sent when the
					// timer starts. The response is ignored.
					mParams.put("status", "2");
					// latitude and longitude stored in preferences by mLocationListener
					String mLatitude = Preferences.getPreference(mServiceContext, "latitude");
					String mLongitude = Preferences.getPreference(mServiceContext, "longitude");
					mParams.put("latitude", mLatitude);
					mParams.put("longitude", mLongitude);
					mParams.put("cronid", Preferences
							.getPreference(mServiceContext,
									PrefEntity.CRON_ID));
					String URL = CommonUtils.getParamsToUrl(Preferences
							.getPreference(mServiceContext,
									PrefEntity.INSTITUTE_SERVER_URL), mParams);
					StringRequest strReq = new StringRequest(Method.POST, URL,
							new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									// response is not used
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									VolleyLog.e("", "Error: " + error.getMessage());
									new ToastUtils(mServiceContext).showToast(mServiceContext.getString(R.string.something_wrong_alert));
								}
							});
					AppController.getInstance().addToRequestQueue(strReq,
							"LOCATION_UPDATES_RUN_CRON");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The final receiver of every timer broadcast. It reads the result code and discards it.
	 */
	static BroadcastReceiver sendTimeReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			try {
				getResultCode();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		try {
			Log.v(TAG, "onTaskRemoved "+mIntent);
			if (mIntent.getExtras() != null) {
				long TotalTime = Preferences.getPreference_long(mServiceContext,
						"safetycheck_mili_times");
				// For example, a 900000 ms check with 300000 ms left gives 600000. The value is
				// only logged.
				long ElapsedTime = TotalTime - CurrentTimeInMilisec;
				Log.i(TAG, "Total time : "+TotalTime+" Remaining Time : "+ElapsedTime+" CurrentTime "+CurrentTimeInMilisec);
		    if (locationclient != null) {
		        if (locationclient.isConnected()) {
		            locationclient.removeLocationUpdates(mLocationListener);
		        }
		        locationclient.disconnect();
		        
		    }

				// restart the service shortly with the remaining time
				Intent mIntent = new Intent();
				// IS_FIRST_TIME false means the restarted run skips the status-1 start request and
				// just resumes the countdown.
				mIntent.putExtra(BackgroundCounterService.START_TIME_KEY, CurrentTimeInMilisec);
				mIntent.putExtra(BackgroundCounterService.IS_FIRST_TIME, false);
				Intent intent = new Intent(mServiceContext,
						BackgroundCounterService.class);
				intent.putExtras(mIntent.getExtras());
				final Calendar cur_cal = Calendar.getInstance();
				final int _ID = 30;
				// Request code 30 with FLAG_UPDATE_CURRENT reuses one pending intent and updates
				// its extras, so repeated removals keep a single pending restart.
				PendingIntent pintent = PendingIntent.getService(mServiceContext,
						_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

				AlarmManager alarm = (AlarmManager) (getSystemService(Context.ALARM_SERVICE));
				// Fires two seconds from now even if the device is asleep. The delivered intent
				// reaches onStartCommand, which calls startTimer with the saved remaining time.
				alarm.set(AlarmManager.RTC_WAKEUP, cur_cal.getTimeInMillis()
						+ (1000 * 2), pintent);
			}
		} catch (Exception e) {
			e.printStackTrace();
			}
			}

			@Override
			public void onDestroy() {
				super.onDestroy();
				try {
					// Cancels both timers and the location client. stopTimer already clears the
					// context in finally.
					stopTimer();
					mServiceContext = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public boolean onUnbind(Intent intent) {
				return true;
			}
           //For Location using Google API
			  @Override
		        public void onConnected(Bundle dataBundle)
		        {
		        	// Runs after connect() succeeds. It asks for a high-accuracy fix every 60000
		        	// ms, delivered to the static listener.
		        	if(locationclient != null)
		        	{
		        	if(locationclient.isConnected())
		        	{
		        		locationrequest = LocationRequest.create();
		                //For every one minute update Location
		        		locationrequest.setInterval(60000);
		                //using high power Accuracy
		        		locationrequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		        		locationclient.requestLocationUpdates(locationrequest,mLocationListener);
		        	}
		        	}
		        }

		        @Override
		        public void onDisconnected()
		        {
		        
		        }

		        @Override
		        public void onConnectionFailed(ConnectionResult paramConnectionResult)
		        {
		        
		        }
		        /**
		         * Static so that stopTimer and onTaskRemoved can remove it from the client. Null
		         * locations are ignored, and coordinates are saved as strings that each request
		         * reads back.
		         */
		        public static LocationListener mLocationListener = new LocationListener(){

					@Override
					public void onLocationChanged(Location location) {
						if (location != null) {
							Preferences.setPreference(mServiceContext, "latitude", String.valueOf(location.getLatitude()));
							Preferences.setPreference(mServiceContext, "longitude", String.valueOf(location.getLongitude()));
						}
					}
		        	
		        };

}
