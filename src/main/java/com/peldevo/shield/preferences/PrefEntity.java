/*
 * Gathers key strings in one place so callers share identical key text, with no methods and no
 * state beyond these fields. Only the string values matter to whatever reads or writes by them, so
 * renaming a constant changes nothing while editing its text moves every user to a different key.
 * All values are distinct, and case counts, so USER_IMAGE and USER_IMAGE_URI name separate keys.
 */
package com.peldevo.shield.preferences;

public class PrefEntity {

	/**
	 * Fields marked final with a literal are compile-time constants that Java copies into each
	 * class using them, so changing one here needs those classes recompiled too.
	 */
	public static final String PLATFORM = "PLATFORM";
	public static final String CONTACT_NUMBER = "CONTACT_NUMBER";
	public static final String CONTACT_NAME = "CONTACT_NAME";
	public static final String IS_APP_ACTIVE = "is_app_active";
	
	// GCM
	public static final String GCM_REG_ID = "gcm_id";
	public static final String IS_CHAT_ENABLE = "chat_enable";

	/**
	 * This field and the others without final are ordinary mutable statics: any code may reassign
	 * them at run time and every later reader then uses the new text; they also cannot serve as
	 * switch case labels.
	 */
	public static String INSTITUTE_ID = "institute_id";
	public static String INSTITUTE_NAME = "institute_name";
	public static String INSTITUTE_SERVER_URL = "institute_server_URL";
	public static String INSTITUTE_DURATION="institute_duration";
	public static String INSTITUTE_VIDEO_STATUS="institute_video_status";
	/**
	 * A different key from INSTITUTE_SERVER_URL, so values under the two never collide.
	 */
	public static String SERVER_URL = "server_URL";

	public static String ZONE_ID = "zone_id";
	public static String ZONE_NAME = "zone_name";

	public static final String HEIGHTS = "HEIGHTS";
	public static final String WEIGHTS = "WEIGHTS";
	public static final String EYE_COLORS = "EYE_COLORS";
	public static final String BLOOD_TYPES = "BLOOD_TYPES";
	public static final String ALLERGIES = "ALLERGIES";
	public static final String CONDITIONSS = "CONDITIONSS";
	public static final String PRES = "PRES";
	public static final String DR_NAMES = "DR_NAMES";
	public static final String DR_NOS = "DR_NOS";
	public static final String NAME_INSTITUTE = "NAME_INSTITUTE";
	public static final String GENDERS = "GENDERS";
	public static final String DOBS = "DOBS";
	public static final String USER_IMAGE = "USER_IMAGE";
	public static final String INSURANCES = "INSURANCES";
	public static final String POLICYS = "POLICYS";
	public static final String MOBILE_NOS = "MOBILE_NOS";
	public static final String EMAILS = "EMAILS";
	public static final String PIN_NOS = "PIN_NOS";
	public static final String PANIC_ENTRY = "PANIC_ENTRY";
	public static final String DESC_DATA = "desc_data";

	public static String IS_LOGIN = "is_login";
	public static final String IS_POPUP_SHOW = "popup_message";
	public static final String IS_REPORT_POPUP_SHOW = "popup_message_report";
	public static final String IS_START_TIMER_FIRST_TIME = "timer_start_1_time";

	public static final String DESCRIBE_ACTIVITY = "describe_activity";

	public static final String MOBILE_CARRIER_NAME = "mobile_carrier_name";
	public static final String MOBILE_CARRIER_ID = "mobile_carrier_id";

	/**
	 * Several keys differ from their constant names, such as SECOND_REMAINING as "sec_remaining"
	 * and TIMER_DISPLAY_TIME as "time_logs", so searches for a key must use the text here.
	 */
	public static final String MIN_REMAINING = "min_remaining";
	public static final String SECOND_REMAINING = "sec_remaining";
	public static final String TIMER_DISPLAY_TIME = "time_logs";

	public static final String SAFETYCHECK_SELECTED_TIME = "safetycheck_times";
	public static final String SAFETYCHECK_MILISEC_TIME = "safetycheck_mili_times";

	public static final String LATTITUDE = "latitude";
	public static final String LONGITUDE = "longitude";

	public static String POLICE_NUMBER = "police_number";
	public static String FIRE_NUMBER = "fire_number";
	/**
	 * Unlike its neighbours, this value is upper case with the words swapped, so it is not derived
	 * from the constant name.
	 */
	public static String EMS_NUMBER = "NUMBER_EMS";

	public static String USER_ID = "user_id";
	
	public static String CRON_ID = "cron_id";

	public static final String FIRST_NAME = "first_name";
	public static final String LAST_NAME = "last_name";
	public static String CONTACT_ONE_EMAIL_ID = "Contact_one_email_id";
	public static String CONTACT_TWO_EMAIL_ID = "Contact_two_email_id";
	public static String CONTACT_THREE_EMAIL_ID = "Contact_three_email_id";

	public static final String FORGOT_PASSWORD_QUESTION = "forgot_psw_question";
	public static final String FORGOT_PASSWORD_ANSWER = "forgot_psw_ans";
	public static final String BANNER_ID = "banner_id";

	public static final String ZONE_ARRAY_LIST = "zone_array_list";
	
	public static String CUSTOM_TITLE="custom_title";
	public static String CUSTOM_WELCOME="custom_welcome";
	/**
	 * Header and text colours each use three keys ending in r, g and b, one per colour channel.
	 */
	public static String COLOR_HEADER_R="custom_header_r";
	public static String COLOR_HEADER_G="custom_header_g";
	public static String COLOR_HEADER_B="custom_header_b";
	public static String COLOR_TEXT_R="custom_text_r";
	public static String COLOR_TEXT_G="custom_text_g";
	public static String COLOR_TEXT_B="custom_text_b";
	
	public static String USER_IMAGE_URI="user_image";
	
	/**
	 * These keys repeat their constant names in upper case, unlike the lower-case keys earlier, so
	 * both styles coexist and a lookup must match case exactly.
	 */
	public static final String ID_PANIC = "ID_PANIC";
	public static final String CON_NAME1 = "CON_NAME1";
	public static final String CON_NUM1  = "CON_NUM1";
	public static final String CON_NAME2 = "CON_NAME2";
	public static final String CON_NUM2  = "CON_NUM2";
	public static final String CON_NAME3 = "CON_NAME3";
	public static final String CON_NUM3  = "CON_NUM3";
	public static final String EMAIL_USER1 = "EMAIL_USER1";
	public static final String EMAIL_USER2 = "EMAIL_USER2";
	public static final String EMAIL_USER3 = "EMAIL_USER3";
	
}
