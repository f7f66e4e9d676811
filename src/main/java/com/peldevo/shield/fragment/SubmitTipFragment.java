/*
 * Lets the user type a tip, optionally attach a picture picked with ACTION_GET_CONTENT, and send
 * both to the institute server as a SubmitTip request. onActivityResult reads the picked picture
 * into mPhotoBytes and shows a preview. The send button later Base64-encodes those bytes into the
 * "image" param, next to the message, the ids and the stored location. CommonAsyncTask runs the
 * POST and calls onTaskCompleted, which dismisses the progress dialog, shows the server's message
 * and leaves the screen on success.
 */
package com.peldevo.shield.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldevo.shield.Consts;
import com.peldevo.shield.R;
import com.peldevo.shield.asynctask.CommonAsyncTask;
import com.peldevo.shield.preferences.PrefEntity;
import com.peldevo.shield.preferences.Preferences;
import com.peldevo.shield.ui.BaseActivity;
import com.peldevo.shield.utils.CommonUtils;
import com.peldevo.shield.utils.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a tip text, with an optional photo picked from the gallery, to the institute server. The
 * photo's bytes are kept from the pick until the next pick and sent Base64-encoded.
 */
public class SubmitTipFragment extends Fragment implements
		CommonAsyncTask.onAsynctaskCompletedListener<String> {

	public static final String TAG = SubmitTipFragment.class.getSimpleName();

	/**
	 * Passed to CommonAsyncTask and matched in onTaskCompleted. Replies under any other id are
	 * ignored.
	 */
	private final int SUBMIT_TIP_ASYNCTASK_ID = 21;

	/** VIEWS **/

	View mView;
	EditText edtTipMessage;
	ImageView ivTipPhoto;
	Button btnTipPhoto, btnTipSend;

	/** VARIABLES **/

	// null until a photo is picked
	private byte[] mPhotoBytes;

	/**
	 * Built and shown on each send, and dismissed in onTaskCompleted.
	 */
	private Dialog mProgressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		((BaseActivity) getActivity()).tvScreenTitle.setText("Submit a Tip");

		mView = inflater.inflate(R.layout.fragment_submit_tip, container,
				false);

		edtTipMessage = (EditText) mView.findViewById(R.id.edtTipMessage);
		ivTipPhoto = (ImageView) mView.findViewById(R.id.ivTipPhoto);
		btnTipPhoto = (Button) mView.findViewById(R.id.btnTipPhoto);
		btnTipSend = (Button) mView.findViewById(R.id.btnTipSend);

		btnTipPhoto.setTextColor(((BaseActivity) getActivity())
				.getTextColor());
		btnTipSend.setTextColor(((BaseActivity) getActivity())
				.getTextColor());

		// Set text color
		((TextView) mView.findViewById(R.id.txtTipMessage))
				.setTextColor(((BaseActivity) getActivity())
						.getTextColorAsBackground());
		((TextView) mView.findViewById(R.id.txtTipPhoto))
				.setTextColor(((BaseActivity) getActivity())
						.getTextColorAsBackground());

		// setBackground exists from API 16 (Jelly Bean), and earlier versions use
		// setBackgroundDrawable. Each button gets its own shape instance.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			btnTipPhoto.setBackgroundDrawable(CommonUtils
					.getCustomRoundShapeDrawable(((BaseActivity) getActivity())
							.getBackgroundColor()));

			btnTipSend.setBackgroundDrawable(CommonUtils
					.getCustomRoundShapeDrawable(((BaseActivity) getActivity())
							.getBackgroundColor()));
		} else {
			btnTipPhoto.setBackground(CommonUtils
					.getCustomRoundShapeDrawable(((BaseActivity) getActivity())
							.getBackgroundColor()));

			btnTipSend.setBackground(CommonUtils
					.getCustomRoundShapeDrawable(((BaseActivity) getActivity())
							.getBackgroundColor()));
		}

		/** LISTENERS **/
		btnTipPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result comes back through the host's onActivityResult, which hands it to
				// this fragment.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				// The MIME filter limits the picker to images of any type.
				intent.setType("image/*");
				startActivityForResult(intent, Consts.PICK_PHOTO_GALLARY_ID);
			}
		});

		btnTipSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed, so a tip of only spaces is refused and the sent message has no outer
				// whitespace.
				String mMessage = edtTipMessage.getText().toString().trim();
				if (mMessage.length() == 0) {
					new ToastUtils(getActivity())
							.showToast("Please enter your tip.");
					return;
				}

				// CHECK INTERNET CONNECTIVITY
				if (CommonUtils.isNetworkAvailable(getActivity())) {
					// The dialog can't be closed by back or an outside touch, which keeps it up
					// until the reply arrives.
					mProgressDialog = CommonUtils.getCustomProgressBar(
							getActivity(),
							((BaseActivity) getActivity())
									.getBackgroundColor(),
							((BaseActivity) getActivity()).getTextColor());
					mProgressDialog.show();
					mProgressDialog.setCancelable(false);
					mProgressDialog.setCanceledOnTouchOutside(false);

					LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();
					mParams.put("api_name", "SubmitTip");
					mParams.put("inst_id", Preferences.getPreference(
							getActivity(), PrefEntity.INSTITUTE_ID));
					mParams.put("zone_id", Preferences.getPreference(
							getActivity(), PrefEntity.ZONE_ID));
					// getDevId may return null. A null, "" or the text "null" sends the fixed udid
					// "00000000".
					if (CommonUtils.getDevId(getActivity()) == null
							|| CommonUtils.getDevId(getActivity()).compareTo("") == 0
							|| CommonUtils.getDevId(getActivity()).compareTo(
									"null") == 0) {
						mParams.put("udid", "00000000");
					} else {
						mParams.put("udid", CommonUtils.getDevId(getActivity()));
					}
					mParams.put("user_id", Preferences.getPreference(
							getActivity(), PrefEntity.USER_ID));
					// Read under the plain keys "latitude" and "longitude". If nothing was stored
					// under them, they go out as "".
					mParams.put("latitude", Preferences.getPreference(
							getActivity(), "latitude"));
					mParams.put("longitude", Preferences.getPreference(
							getActivity(), "longitude"));
					mParams.put("message", mMessage);
					// NO_WRAP keeps the Base64 text on one line. Every 3 bytes become 4
					// characters, so a 3,000,000-byte photo is sent as 4,000,000 characters.
					// RestClient then URL-encodes it along with the other params.
					if (mPhotoBytes != null) {
						mParams.put("image", Base64.encodeToString(mPhotoBytes,
								Base64.NO_WRAP));
					} else {
						// With no photo picked, the image param is sent empty.
						mParams.put("image", "");
					}

					// SubmitTipFragment.this is the listener, since a plain this here would be the
					// anonymous OnClickListener.
					new CommonAsyncTask(getActivity(), SubmitTipFragment.this,
							"key", SUBMIT_TIP_ASYNCTASK_ID).execute(Preferences
							.getPreference(getActivity(),
									PrefEntity.INSTITUTE_SERVER_URL), mParams,
							"POST");
				} else {
					new ToastUtils(getActivity())
							.showToast(getActivity().getString(R.string.check_internet_alert));
				}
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
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful pick for this request code that carries a content Uri is read. A
		// cancelled pick leaves any earlier photo in place.
		if (requestCode == Consts.PICK_PHOTO_GALLARY_ID
				&& resultCode == Activity.RESULT_OK && data != null
				&& data.getData() != null) {
			try {
				InputStream mInputStream = getActivity().getContentResolver()
						.openInputStream(data.getData());
				ByteArrayOutputStream mOutputStream = new ByteArrayOutputStream();
				// Copies the stream in 4096-byte chunks until read returns -1. A 10,000-byte image
				// takes reads of 4096, 4096 and 1808 bytes.
				byte[] buffer = new byte[4096];
				int read;
				while ((read = mInputStream.read(buffer)) != -1) {
					mOutputStream.write(buffer, 0, read);
				}
				mInputStream.close();
				// Replaces any photo picked earlier. The preview is decoded from the same bytes
				// that will be sent.
				mPhotoBytes = mOutputStream.toByteArray();
				ivTipPhoto.setImageBitmap(BitmapFactory.decodeByteArray(
						mPhotoBytes, 0, mPhotoBytes.length));
				ivTipPhoto.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				// If opening or reading the Uri fails, mPhotoBytes keeps its previous value.
				e.printStackTrace();
				new ToastUtils(getActivity())
						.showToast(getString(R.string.something_wrong_alert));
			}
		}
	}

	@Override
	public void onTaskCompleted(String result, int requestId) {
		// Only the tip request is handled here. Other ids leave the dialog as it is.
		if (requestId == SUBMIT_TIP_ASYNCTASK_ID) {
			if (mProgressDialog != null && mProgressDialog.isShowing())
				mProgressDialog.dismiss();

			// A failed request hands over null or "".
			if (result == null || result.length() == 0) {
				new ToastUtils(getActivity())
						.showToast(getString(R.string.something_wrong_alert));
				return;
			}

			try {
				// Trimmed so that whitespace around the body doesn't break parsing.
				JSONObject mJsonObject = new JSONObject(result.trim());
				// The server's message is shown whether or not the tip succeeded. A missing
				// message or success key throws JSONException and ends in the catch.
				new ToastUtils(getActivity()).showToast(mJsonObject
						.getString("message"));
				if (mJsonObject.getString("success").equals("1")) {
					// Only a success leaves the screen. On failure the text and photo stay for
					// another try.
					getActivity().onBackPressed();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				new ToastUtils(getActivity())
						.showToast(getString(R.string.something_wrong_alert));
			}
		}
	}

}
