/*
 * Collects fixed values shared across the app, plus several mutable static flags that act as
 * process-wide state. GCMIntentService reads the sender id and the debug switch from here and
 * raises the emergency flag.
 */
package com.peldevo.shield;

public class Consts {

	public static final String TAG = "VikingShield";

	public static final String TIMER_UPDATE_LISTENER = "com.peldevo.shield.TIMER_UPDATE_LISTENER";

	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static final String PREFRENCES_FILE_NAME = "viking_shield_pref";

	public static final String DESCRIBE_ACTIVITY = "describe_activity";

	/**
	 * With the 1000 interval below, this 6000 counter time spans six ticks.
	 */
	public static final int COUNTER_TIME = 6000;

	public static final int COUNTER_INTERVAL = 1000;

	public static final Boolean IS_DEBUG = false;

	/**
	 * The ids from 1 to 14 below are all distinct, so whichever handler receives a result can tell
	 * which request produced it.
	 */
	public static final int FETCH_INSTITUTE_LIST_ASYNCTASK_ID = 1;

	public static final int FETCH_INSTITUTE_ZONE_ASYNCTASK_ID = 2;

	public static final int FETCH_INSTITUTE_DETAIL_ASYNCTASK_ID = 3;

	public static final int GET_DATEPICKER_DIALOG_ID = 4;

	public static final int CAPTURE_IMAGE_ID = 5;

	public static final int REGISTER_USER_ASYNCTASK_ID = 6;

	public static final int PICK_CONTACT_ONE_ID = 7;

	public static final int PICK_CONTACT_TWO_ID = 8;

	public static final int PICK_CONTACT_THREE_ID = 9;

	public static final int UPLOAD_USER_HEAD_SHOT_ASYNCTASK_ID = 10;

	public static final int PICK_PHOTO_GALLARY_ID = 11;

	public static final int PICK_PHOTO_CAMERA_ID = 12;

	public static final int PICK_VIDEO_GALLARY_ID = 13;

	public static final int PICK_VIDEO_CAMERA_ID = 14;

	/**
	 * The non-final statics from here on hold runtime state for the whole process and return to
	 * these initial values when the process restarts.
	 */
	public static String CURRENT_MAC_ADRESS = "00:00:00:00:00:00";

	public static boolean CAN_GO_BACK_FROM_EMERGENCY_MODE = false;

	public final static int TUTORIAL_SCREEN[] = { R.drawable.tut1,
			R.drawable.tut2, R.drawable.tut3 };
	
	/**
	 * GCMIntentService sets this to true just before it opens the emergency screen for a push that
	 * arrives while the app is in front.
	 */
	public static boolean IS_EMERGENCY_ARRIVED = false;

	public static boolean IS_USER_WANTS_TO_OPEN = false;
}
