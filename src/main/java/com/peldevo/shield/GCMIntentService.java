/*
 * Receives push messages and turns each one into a notification, a screen opened directly, or a
 * follow-up server request. onMessage dispatches on the "type" extra; for chat, crime and
 * background emergency pushes it builds an Intent that GenerateNotification wraps in a
 * PendingIntent and posts with a sound. Pushes that match none of those branches fall through to a
 * background task. That task POSTs to the institute server and stores the parsed JSON fields in
 * this object's string fields. Back on the main thread, it posts a custom-layout notification only
 * when the attachment field is "1".
 */
package com.peldevo.shield;

import java.util.List;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RemoteViews;

import org.json.JSONObject;

import com.google.android.gcm.GCMBaseIntentService;
import com.peldevo.shield.http.RestClient;
import com.peldevo.shield.preferences.PrefEntity;
import com.peldevo.shield.preferences.Preferences;
import com.peldevo.shield.ui.BasicMapDemoActivity;
import com.peldevo.shield.ui.MainDashBoardActivity;
import com.peldevo.shield.ui.NewEmergencyArrivedActivity;
import com.peldevo.shield.utils.ToastUtils;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Written by the background fetch in doInBackground and read in onPostExecute; because they
	 * live on the service object, a later push's fetch overwrites an earlier one's values.
	 */
	String stPushNotificationResponse = null, stMainText = null, stExtraText = null, stImageLink = null, stAttachment = null;

	NotificationManager notifi;
	Notification mNotification;
	MediaPlayer mp;

	/**
	 * Hands the configured sender id to the GCM base class, which uses it for registration.
	 */
	public GCMIntentService() {
		super(Consts.GCM_SENDER_ID);

	}

	@Override
	protected String[] getSenderIds(Context context) {
		return super.getSenderIds(context);

	}

	@Override
	protected void onError(Context context, String errorId) {

	}

	/**
	 * Shared across calls and overwritten by each branch that builds a notification target before
	 * passing it to GenerateNotification.
	 */
	Intent main;

	@SuppressWarnings({ "deprecation" })
	@Override
	protected void onMessage(final Context context, final Intent intent) {
		// Gated by the constant debug switch, which is false, so this block does not run.
		if (Consts.IS_DEBUG) {
			Log.d("Log", "Message:" + intent.getExtras().toString());
			Log.d("Log", "Message:" + intent.getExtras().getString("message"));
		}

		try {
			// With no extras the type checks are skipped and control goes straight to the
			// background fetch below.
			if (intent != null && intent.getExtras() != null) {

				// A missing "type" extra makes compareTo throw; the outer catch only prints it, so
				// neither a notification nor the fetch happens.
				if (intent.getExtras().getString("type").compareTo("ireport") == 0) {
					// Chat values "1" and "2" build the same dashboard intent apart from the
					// "chat" extra; any other value leaves this if-chain and falls through to the
					// fetch.
					if (intent.getExtras().getString("chat").compareTo("1") == 0) {

						main = new Intent(context, MainDashBoardActivity.class);
						main.putExtra("chat", "1");
						main.putExtra("Identity", "chat");
						// The page name is appended to the stored server URL with no separator
						// added, then the institute and user ids are added as query parameters.
						String url = Preferences.getPreference(context, PrefEntity.SERVER_URL)
								+ "ireport_chat_app_view.php?inst_id="
								+ Preferences.getPreference(context, PrefEntity.INSTITUTE_ID)
								+ "&userid=" + Preferences.getPreference(context, PrefEntity.USER_ID);
						main.putExtra("URL", url);
						// NEW_TASK is required to start an activity from a service context;
						// CLEAR_TOP brings an existing dashboard forward instead of stacking
						// another one.
						main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

						// Returning here keeps a handled push from also running the extra-details
						// fetch.
						GenerateNotification(context, (int) System.currentTimeMillis(), intent.getExtras().getString("message"),
								getResources().getString(R.string.app_name), main, intent.getExtras().getString("type"));
						return;
					} else if (intent.getExtras().getString("chat").compareTo("2") == 0) {
						main = new Intent(context, MainDashBoardActivity.class);
						main.putExtra("chat", "2");
						main.putExtra("Identity", "chat");
						String url = Preferences.getPreference(context, PrefEntity.SERVER_URL)
								+ "ireport_chat_app_view.php?inst_id="
								+ Preferences.getPreference(context, PrefEntity.INSTITUTE_ID)
								+ "&userid=" + Preferences.getPreference(context, PrefEntity.USER_ID);
						main.putExtra("URL", url);
						main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

						GenerateNotification(context, (int) System.currentTimeMillis(), intent.getExtras().getString("message"),
								getResources().getString(R.string.app_name), main, intent.getExtras().getString("type"));
						return;
					}
				} else if (intent.getExtras().getString("type").compareTo("emergency") == 0) {
					ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
					// Asks for at most one task, the one on top; newer platforms report only the
					// caller's own tasks, so the list is empty when the app has none (not in front).
					List<ActivityManager.RunningTaskInfo> taskList = mActivityManager.getRunningTasks(1);
					// An empty list yields an empty name that cannot equal the package name, so
					// the app is treated as not in front and the notification path runs.
					String topActivity = taskList.isEmpty() ? "" : taskList.get(0).topActivity.getPackageName();

					// App is in the foreground: open the emergency screen directly
					if (topActivity.compareTo(context.getPackageName()) == 0) {
						// This is a process-wide static, so it stays true until other code clears
						// it.
						Consts.IS_EMERGENCY_ARRIVED = true;
						startActivity(new Intent(context, NewEmergencyArrivedActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						return;
					}
					// When another app is on top, the emergency screen is not forced open; the
					// user reaches the dashboard through a notification tagged "emergency".
					main = new Intent(context, MainDashBoardActivity.class);
					main.putExtra("Identity", "emergency");
					main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |

					Intent.FLAG_ACTIVITY_CLEAR_TOP);

					GenerateNotification(context, (int) System.currentTimeMillis(), intent.getExtras().getString("message"),
							getResources().getString(R.string.app_name), main, intent.getExtras().getString("type"));
					return;
				} else if (intent.getExtras().getString("type").compareTo("crime") == 0) {
					// Crime pushes open the map screen, passing a localized title.
					main = new Intent(context, BasicMapDemoActivity.class);
					main.putExtra("title", getString(R.string.crimeMap));
					main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

					GenerateNotification(context, (int) System.currentTimeMillis(), intent.getExtras().getString("message"),
							getResources().getString(R.string.app_name), main, intent.getExtras().getString("type"));
					return;
				}
			}

			// Fetches extra push details and shows an attachment notification
			AsyncTask<Void, Void, Void> HandleNotificationtask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					try {
						// Uses the institute server URL, which is a different preference from the
						// SERVER_URL used for chat links; the institute and zone ids are sent as
						// POST parameters.
						RestClient mClient = new RestClient(Preferences.getPreference(context, PrefEntity.INSTITUTE_SERVER_URL));
						mClient.addParam("api_name", "push_notification_extra");
						mClient.addParam("inst_id", Preferences.getPreference(context, PrefEntity.INSTITUTE_ID));
						mClient.addParam("zone_id", Preferences.getPreference(context, PrefEntity.ZONE_ID));
						// A network or JSON failure jumps to the catch and leaves the text fields
						// unchanged.
						stPushNotificationResponse = mClient.execute(RestClient.RequestMethod.POST);
						JSONObject mExtra = new JSONObject(stPushNotificationResponse);
						// optString returns an empty string for a missing key instead of throwing,
						// so a partial response still sets every field.
						stMainText = mExtra.optString("main_text");
						stExtraText = mExtra.optString("extra_text");
						stImageLink = mExtra.optString("image_link");
						stAttachment = mExtra.optString("attachment");
					} catch (Exception e1) {
						try {
							e1.printStackTrace();
						} catch (Exception e) {

							e.printStackTrace();
						}

					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {

					try {
						NotificationManager notifi = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

						// Only an attachment value of exactly "1" goes on; a null value, when no
						// fetch has succeeded yet, throws here and the catch shows the "No
						// Additional Details" toast.
						if (!stAttachment.equals("1")) {
							return;
						}

						// Same chat target as the "1" branch above, held in a local that shadows
						// the field.
						Intent main = new Intent(context, MainDashBoardActivity.class);
						main.putExtra("chat", "1");
						main.putExtra("Identity", "chat");
						String url = Preferences.getPreference(context, PrefEntity.SERVER_URL)
								+ "ireport_chat_app_view.php?inst_id="
								+ Preferences.getPreference(context, PrefEntity.INSTITUTE_ID)
								+ "&userid=" + Preferences.getPreference(context, PrefEntity.USER_ID);
						main.putExtra("URL", url);

						// The millisecond clock truncated to int gives a request code that changes
						// from push to push, so separate PendingIntents are not merged;
						// FLAG_ONE_SHOT lets this one fire only once.
						int requestID = (int) System.currentTimeMillis();
						PendingIntent penInt = PendingIntent.getActivity(getApplicationContext(), requestID,
								main, PendingIntent.FLAG_ONE_SHOT);

						// The deprecated constructor is paired with a custom RemoteViews layout,
						// whose icon and text views are filled in below.
						Notification mNotification = new Notification(R.drawable.ic_launcher, getResources().getString(
								R.string.app_name), System.currentTimeMillis());

						// AUTO_CANCEL removes the notification once the user taps it.
						mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
						mNotification.contentView = new RemoteViews(context.getPackageName(),
								R.layout.big_content_view);

						mNotification.contentIntent = penInt;
						mNotification.tickerText = getResources().getString(R.string.app_name) + ": New Notification";
						mNotification.contentView.setImageViewResource(R.id.status_icon, R.drawable.ic_launcher);
						mNotification.contentView.setTextViewText(R.id.status_text, "This is a message from your "
								+ Preferences.getPreference(context, PrefEntity.INSTITUTE_NAME)
								+ " officials. Swipe to read the contents.");

						// Id 99 is shared with GenerateNotification, so this replaces whichever of
						// the app's notifications is currently shown.
						notifi.notify(99, mNotification);
					} catch (Exception e) {
						e.printStackTrace();
						// The toast can be shown here because onPostExecute runs on the main
						// thread; the return also skips the sound.
						new ToastUtils(context).showToast("No Additional Details");
						return;
					}

					// The sound sits in its own try, so a ringtone failure is ignored and cannot
					// affect the notification already posted.
					try {
						Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notificationUri);
						r.play();
					} catch (Exception e) {

					}
				}
			};
			// Starts the fetch; onMessage returns right away while the task finishes on its own.
			HandleNotificationtask.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings({ "deprecation", "unused" })
	public void GenerateNotification(Context context, int notifyid, String textMessage, String title, Intent main, String PushType) {
		// The cast keeps the low 32 bits of the clock, giving a request code that differs between
		// pushes, so FLAG_UPDATE_CURRENT does not overwrite an earlier PendingIntent's extras.
		int requestID = (int) System.currentTimeMillis();

		Log.d("Log", "Title : " + title);
		Log.d("Log", "Message : " + textMessage);
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), requestID, main, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		Resources res = context.getResources();
		Notification.Builder builder = new Notification.Builder(context);

		builder.setContentIntent(pendingIntent).setSmallIcon(R.drawable.ic_launcher)
				.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher)).setTicker(textMessage)
				.setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(title).setContentText(textMessage);
		Notification n = builder.build();
		// Always posted under id 99, so a newer push's notification replaces the older one instead
		// of stacking.
		nm.notify(99, n);
		try {
			// Plays the default notification sound; any failure is swallowed so it cannot undo the
			// post above.
			Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notificationUri);
			r.play();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		Log.v("GCMBaseIntentService", "Device registered: regId = " + regId);
		// Stored under the literal key "gcm_id" rather than a PrefEntity constant.
		Preferences.setPreference(context, "gcm_id", regId);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {

	}

}
