/*
 * Shows one form for registering a new user or, when its arguments carry form = "profile", for
 * editing the stored profile behind a PIN check. In profile mode onCreate starts
 * ProfileAlertActivity, and onActivityResult either fills the fields from Preferences or backs
 * out. Tapping the zone field opens SelectZoneDialogActivity and refills the field from the saved
 * zone names on return. Submit checks the fields, posts UserRegistration through CommonAsyncTask
 * to the stored institute server URL, and onTaskCompleted saves the sent values and the returned
 * user id to Preferences. A new user then gets the background schedule and the terms and tutorial
 * screens, and this activity is finished.
 */
package com.peldevo.shield.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.peldevo.shield.Consts;
import com.peldevo.shield.R;
import com.peldevo.shield.asynctask.CommonAsyncTask;
import com.peldevo.shield.preferences.PrefEntity;
import com.peldevo.shield.preferences.Preferences;
import com.peldevo.shield.service.BkgServiceScheduleReceiver;
import com.peldevo.shield.ui.BaseActivity;
import com.peldevo.shield.ui.ProfileAlertActivity;
import com.peldevo.shield.ui.SelectZoneDialogActivity;
import com.peldevo.shield.ui.TermsConditionActivity;
import com.peldevo.shield.ui.TutorialScreenActivity;
import com.peldevo.shield.utils.CommonUtils;
import com.peldevo.shield.utils.ToastUtils;

import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * Registration form. With the argument form = "profile" it edits the stored profile instead, shown
 * only after the PIN is given in ProfileAlertActivity. Both send UserRegistration and keep the
 * fields under their PrefEntity names.
 */
public class ProfileFragment extends Fragment implements View.OnClickListener,
		CommonAsyncTask.onAsynctaskCompletedListener<String> {

	public static final String TAG = ProfileFragment.class.getSimpleName();

	/**
	 * Request codes for startActivityForResult. onActivityResult tells the PIN screen's result
	 * from the zone picker's by these, so the two values must differ.
	 */
	private static final int ASK_PIN_REQUEST_ID = 1;
	private static final int SELECT_ZONE_REQUEST_ID = 2;

	View mView;
	EditText edtRegistrationFirstName, edtRegistrationLastName, edtRegistrationMobile,
			edtRegistrationEmail, edtRegistrationPin, edtContactName1, edtContactNumber1,
			edtContactName2, edtContactNumber2, edtContactName3, edtContactNumber3;
	/** MainDashBoardActivity writes the chosen zone names into it. */
	public EditText edtRegistrationNotificationGroup;
	Button btnRegistrationSubmit;

	/** True when opened from the services screen to edit the stored profile. */
	private boolean isProfileForm;
	private Dialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read in onCreate so that onCreateView, which runs later, can choose the title and
		// whether to prefill the zone. Missing arguments or any other form value mean
		// registration.
		isProfileForm = getArguments() != null && "profile".equals(getArguments().getString("form"));
		if (isProfileForm) {
			// The PIN screen is started before the view exists, and its result writes into the
			// EditTexts bound in onCreateView, so those fields must be bound by the time it
			// returns.
			startActivityForResult(new Intent(getActivity(), ProfileAlertActivity.class), ASK_PIN_REQUEST_ID);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		((BaseActivity) getActivity()).tvScreenTitle.setText(isProfileForm ? "Profile" : "Register");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		mView = inflater.inflate(R.layout.fragment_profile, container, false);

		edtRegistrationFirstName = (EditText) mView.findViewById(R.id.edt_registration_first_name);
		edtRegistrationLastName = (EditText) mView.findViewById(R.id.edt_registration_last_name);
		edtRegistrationMobile = (EditText) mView.findViewById(R.id.edt_registration_mobile);
		edtRegistrationEmail = (EditText) mView.findViewById(R.id.edt_registration_email);
		edtRegistrationPin = (EditText) mView.findViewById(R.id.edt_registration_pin);
		edtRegistrationNotificationGroup = (EditText) mView.findViewById(R.id.edt_registration_notification_group);
		edtContactName1 = (EditText) mView.findViewById(R.id.edt_contact_name1);
		edtContactNumber1 = (EditText) mView.findViewById(R.id.edt_contact_number1);
		edtContactName2 = (EditText) mView.findViewById(R.id.edt_contact_name2);
		edtContactNumber2 = (EditText) mView.findViewById(R.id.edt_contact_number2);
		edtContactName3 = (EditText) mView.findViewById(R.id.edt_contact_name3);
		edtContactNumber3 = (EditText) mView.findViewById(R.id.edt_contact_number3);
		btnRegistrationSubmit = (Button) mView.findViewById(R.id.btn_registration_submit);

		// Only these two views get this fragment as their listener, and onClick tells them apart
		// by identity.
		edtRegistrationNotificationGroup.setOnClickListener(this);
		btnRegistrationSubmit.setOnClickListener(this);

		btnRegistrationSubmit.setTextColor(((BaseActivity) getActivity()).getTextColor());
		// setBackground exists from API 16 (Jelly Bean). Older devices use setBackgroundDrawable
		// for the same rounded shape in the screen's background colour.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			btnRegistrationSubmit.setBackgroundDrawable(CommonUtils.getCustomRoundShapeDrawable(((BaseActivity) getActivity()).getBackgroundColor()));
		} else {
			btnRegistrationSubmit.setBackground(CommonUtils.getCustomRoundShapeDrawable(((BaseActivity) getActivity()).getBackgroundColor()));
		}

		// A new user has already picked zones on the institute screen. The profile form stays
		// empty until the PIN is given.
		if (!isProfileForm) {
			// Preferences returns "" when no zone was saved. That leaves the field empty and makes
			// submit reject the form.
			edtRegistrationNotificationGroup.setText(Preferences.getPreference(getActivity(), PrefEntity.ZONE_NAME));
		}

		return mView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Registration is the first screen of its activity, so it has nowhere to go back to.
		if (isProfileForm) {
			((BaseActivity) getActivity()).tvScreenBack.setVisibility(View.VISIBLE);
			((BaseActivity) getActivity()).tvScreenBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});
		} else {
			((BaseActivity) getActivity()).tvScreenBack.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ASK_PIN_REQUEST_ID) {
			// RESULT_OK means the PIN was accepted. The stored values go into the fields, with ""
			// for any unset key. This includes the stored PIN, which is sent again unchanged
			// unless the user edits it.
			if (resultCode == Activity.RESULT_OK) {
				edtRegistrationFirstName.setText(Preferences.getPreference(getActivity(), PrefEntity.FIRST_NAME));
				edtRegistrationLastName.setText(Preferences.getPreference(getActivity(), PrefEntity.LAST_NAME));
				edtRegistrationMobile.setText(Preferences.getPreference(getActivity(), PrefEntity.MOBILE_NOS));
				edtRegistrationEmail.setText(Preferences.getPreference(getActivity(), PrefEntity.EMAILS));
				edtRegistrationPin.setText(Preferences.getPreference(getActivity(), PrefEntity.PIN_NOS));
				edtRegistrationNotificationGroup.setText(Preferences.getPreference(getActivity(), PrefEntity.ZONE_NAME));
				edtContactName1.setText(Preferences.getPreference(getActivity(), PrefEntity.CON_NAME1));
				edtContactNumber1.setText(Preferences.getPreference(getActivity(), PrefEntity.CON_NUM1));
				edtContactName2.setText(Preferences.getPreference(getActivity(), PrefEntity.CON_NAME2));
				edtContactNumber2.setText(Preferences.getPreference(getActivity(), PrefEntity.CON_NUM2));
				edtContactName3.setText(Preferences.getPreference(getActivity(), PrefEntity.CON_NAME3));
				edtContactNumber3.setText(Preferences.getPreference(getActivity(), PrefEntity.CON_NUM3));
			} else {
				// Any other result, such as backing out of the PIN screen, leaves the profile form
				// without showing the stored values.
				getActivity().onBackPressed();
			}
		} else if (requestCode == SELECT_ZONE_REQUEST_ID) {
			// SelectZoneDialogActivity has saved the ticked zones when it closed.
			edtRegistrationNotificationGroup.setText(Preferences.getPreference(getActivity(), PrefEntity.ZONE_NAME));
		}
	}

	@Override
	public void onClick(View v) {
		if (v == edtRegistrationNotificationGroup) {
			// The result comes back under SELECT_ZONE_REQUEST_ID whatever its result code, so the
			// zone field is refilled even when the picker is cancelled.
			startActivityForResult(new Intent(getActivity(), SelectZoneDialogActivity.class), SELECT_ZONE_REQUEST_ID);
		} else if (v == btnRegistrationSubmit) {
			submit();
		}
	}

	/**
	 * Names, mobile, email, PIN, zone and the first emergency contact are required: the server
	 * needs the email, check-ins and missed-check alerts go to the contacts, and every PIN check
	 * expects four digits.
	 */
	private void submit() {
		// Each field is trimmed first, so a field holding only spaces counts as empty. Contacts 2
		// and 3 are optional, and the PIN is checked next.
		if (edtRegistrationFirstName.getText().toString().trim().length() == 0
				|| edtRegistrationLastName.getText().toString().trim().length() == 0
				|| edtRegistrationMobile.getText().toString().trim().length() == 0
				|| edtRegistrationEmail.getText().toString().trim().length() == 0
				|| edtRegistrationNotificationGroup.getText().toString().trim().length() == 0
				|| edtContactName1.getText().toString().trim().length() == 0
				|| edtContactNumber1.getText().toString().trim().length() == 0) {
			new ToastUtils(getActivity()).showToast("Please fill in all required fields");
			return;
		}
		// matches needs the whole untrimmed text to be four ASCII digits. "0427" passes, while
		// "427", "12345" and " 1234" fail. The PIN is also sent and stored untrimmed, so it
		// matches what was checked.
		if (!edtRegistrationPin.getText().toString().matches("[0-9]{4}")) {
			new ToastUtils(getActivity()).showToast("PIN must be 4 digits");
			return;
		}
		// Checked before the progress dialog is built, so a missing connection leaves no dialog to
		// dismiss.
		if (!CommonUtils.isNetworkAvailable(getActivity())) {
			new ToastUtils(getActivity()).showToast(getString(R.string.check_internet_alert));
			return;
		}

		// The dialog cannot be closed by back or an outside touch, so it stays up until
		// onTaskCompleted dismisses it when the reply arrives.
		mProgressDialog = CommonUtils.getCustomProgressBar(getActivity(), ((BaseActivity) getActivity()).getBackgroundColor(), ((BaseActivity) getActivity()).getTextColor());
		mProgressDialog.show();
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);

		// A LinkedHashMap keeps the put order, and CommonAsyncTask copies it into RestClient entry
		// by entry, so the params go out in this order.
		LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();
		mParams.put("api_name", "UserRegistration");
		// Institute and zone ids come from preferences saved by earlier screens. An unset key
		// sends "".
		mParams.put("inst_id", Preferences.getPreference(getActivity(), PrefEntity.INSTITUTE_ID));
		mParams.put("zone_id", Preferences.getPreference(getActivity(), PrefEntity.ZONE_ID));
		// getDevId may return null. A null, "" or the text "null" are all replaced by the fixed
		// udid "00000000".
		if (CommonUtils.getDevId(getActivity()) == null || CommonUtils.getDevId(getActivity()).compareTo("") == 0
				|| CommonUtils.getDevId(getActivity()).compareTo("null") == 0) {
			mParams.put("udid", "00000000");
		} else {
			mParams.put("udid", CommonUtils.getDevId(getActivity()));
		}
		// The push registration id as stored, or "" if none has been saved yet.
		mParams.put("gcm_id", Preferences.getPreference(getActivity(), PrefEntity.GCM_REG_ID));
		mParams.put("platform", "android");
		mParams.put("first_name", edtRegistrationFirstName.getText().toString().trim());
		mParams.put("last_name", edtRegistrationLastName.getText().toString().trim());
		mParams.put("mobile_no", edtRegistrationMobile.getText().toString().trim());
		mParams.put("email", edtRegistrationEmail.getText().toString().trim());
		mParams.put("pin", edtRegistrationPin.getText().toString());
		mParams.put("con_name1", edtContactName1.getText().toString().trim());
		mParams.put("con_num1", edtContactNumber1.getText().toString().trim());
		mParams.put("con_name2", edtContactName2.getText().toString().trim());
		mParams.put("con_num2", edtContactNumber2.getText().toString().trim());
		mParams.put("con_name3", edtContactName3.getText().toString().trim());
		mParams.put("con_num3", edtContactNumber3.getText().toString().trim());
		// Empty for a new user; the profile form updates the stored one.
		mParams.put("user_id", Preferences.getPreference(getActivity(), PrefEntity.USER_ID));

		// The execute arguments must be the url, the params map and "POST", in this order.
		// doInBackground casts params[0], params[1] and params[2] to exactly these types. The
		// request id is handed back to onTaskCompleted.
		new CommonAsyncTask(getActivity(), this, "key", Consts.REGISTER_USER_ASYNCTASK_ID)
				.execute(Preferences.getPreference(getActivity(), PrefEntity.INSTITUTE_SERVER_URL), mParams, "POST");
	}

	/**
	 * Called on the main thread from CommonAsyncTask.onPostExecute, so the fields and the dialog
	 * can be touched here.
	 */
	@Override
	public void onTaskCompleted(String result, int requestId) {
		// Dismissed before parsing, so the dialog closes whatever the reply holds.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		try {
			// A reply that isn't a JSON object, including "", throws here and ends in the catch
			// below.
			JSONObject mJsonObject = new JSONObject(result);
			// success is compared as the string "1". A missing success key throws JSONException,
			// while optString turns a missing message into "".
			if (!mJsonObject.getString("success").equals("1")) {
				new ToastUtils(getActivity()).showToast(mJsonObject.optString("message"));
				return;
			}

			// The server's user_id is stored first, and the next submit sends it back as user_id.
			Preferences.setPreference(getActivity(), PrefEntity.USER_ID, mJsonObject.getString("user_id"));
			// The saved values are read from the fields again and trimmed the same way as when
			// sent, so the stored profile matches what the server accepted. The zone name is not
			// written here; it keeps the value SelectZoneDialogActivity saved.
			Preferences.setPreference(getActivity(), PrefEntity.FIRST_NAME, edtRegistrationFirstName.getText().toString().trim());
			Preferences.setPreference(getActivity(), PrefEntity.LAST_NAME, edtRegistrationLastName.getText().toString().trim());
			Preferences.setPreference(getActivity(), PrefEntity.MOBILE_NOS, edtRegistrationMobile.getText().toString().trim());
			Preferences.setPreference(getActivity(), PrefEntity.EMAILS, edtRegistrationEmail.getText().toString().trim());
			Preferences.setPreference(getActivity(), PrefEntity.PIN_NOS, edtRegistrationPin.getText().toString());
			Preferences.setPreference(getActivity(), PrefEntity.CON_NAME1, edtContactName1.getText().toString().trim());
			Preferences.setPreference(getActivity(), PrefEntity.CON_NUM1, edtContactNumber1.getText().toString().trim());
			Preferences.setPreference(getActivity(), PrefEntity.CON_NAME2, edtContactName2.getText().toString().trim());
			Preferences.setPreference(getActivity(), PrefEntity.CON_NUM2, edtContactNumber2.getText().toString().trim());
			Preferences.setPreference(getActivity(), PrefEntity.CON_NAME3, edtContactName3.getText().toString().trim());
			Preferences.setPreference(getActivity(), PrefEntity.CON_NUM3, edtContactNumber3.getText().toString().trim());
			// Stored with the boolean overload, so it must be read back with
			// getPreference_boolean, which gives false when the key is unset.
			Preferences.setPreference(getActivity(), PrefEntity.IS_LOGIN, true);

			new ToastUtils(getActivity()).showToast(mJsonObject.optString("message"));

			if (isProfileForm) {
				// The profile form returns to the screen that opened it.
				getActivity().onBackPressed();
			} else {
				// Starts the background location schedule, which runs only while logged in.
				getActivity().sendBroadcast(new Intent(getActivity(), BkgServiceScheduleReceiver.class));
				// The tutorial opens over the terms; leaving it returns to them, and accepting
				// them opens the dashboard.
				startActivity(new Intent(getActivity(), TermsConditionActivity.class));
				Intent mIntent = new Intent(getActivity(), TutorialScreenActivity.class);
				mIntent.putExtra("isfromregister", true);
				startActivity(mIntent);
				// Finishing removes the registration screen, so going back from the terms does not
				// reopen the form.
				getActivity().finish();
			}
		} catch (Exception e) {
			// A failed request hands over null or an empty reply.
			e.printStackTrace();
			// Shown for any parse failure or missing key. The dialog has already been dismissed
			// above.
			new ToastUtils(getActivity()).showToast(getString(R.string.something_wrong_alert));
		}
	}
}
