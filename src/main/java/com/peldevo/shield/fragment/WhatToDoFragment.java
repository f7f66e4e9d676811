/*
 * Loads an institute's emergency-response list from its server, shows it as a list and opens the
 * file behind whichever row is tapped. onActivityCreated sends a Volley POST, and its listener
 * hands the body to onTaskCompleted, which parses a JSON array into WhatToDoEntity rows and binds
 * them through MyAdapter. onItemClick picks a MIME type from the file URL's extension and starts a
 * viewer. If no viewer exists it shows ChatFragment instead, and PDFs go through DownloadPDFFile
 * and downloadPdfContent to a local copy opened in MuPDFActivity. The request and the download
 * share mProgressDialog.
 */
package com.peldevo.shield.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.artifex.mupdf.MuPDFActivity;
import com.peldevo.shield.AppController;
import com.peldevo.shield.Consts;
import com.peldevo.shield.R;
import com.peldevo.shield.preferences.PrefEntity;
import com.peldevo.shield.preferences.Preferences;
import com.peldevo.shield.ui.BaseActivity;
import com.peldevo.shield.ui.MainDashBoardActivity;
import com.peldevo.shield.utils.CommonUtils;
import com.peldevo.shield.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class WhatToDoFragment extends Fragment implements AdapterView.OnItemClickListener {
	public static final String TAG = WhatToDoFragment.class.getSimpleName();
	View view;
	/**
	 * Starts empty, so onItemClick does nothing until a response has been parsed; onTaskCompleted
	 * then replaces this reference with a fresh list.
	 */
	ArrayList<WhatToDoEntity> mSEntities = new ArrayList<WhatToDoFragment.WhatToDoEntity>();
	MyAdapter myAdapter;
	ListView myWhatToDoListView;
	/**
	 * Shared by the list request and DownloadPDFFile; whichever runs last creates it, and every
	 * completion path dismisses it only if it is still showing.
	 */
	Dialog mProgressDialog;
	/**
	 * The only request id onTaskCompleted acts on; any other id skips parsing entirely.
	 */
	private final int GETLIST_ASYNCTASK_ID = 17;

	public WhatToDoFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Also sets the host activity's title, so the fragment must be hosted by a BaseActivity or
		// the cast throws.
		view = inflater.inflate(R.layout.fragment_whattodo, container, false);
		((BaseActivity) getActivity()).tvScreenTitle
				.setText(getString(R.string.whattodo));

		myWhatToDoListView = (ListView) view
				.findViewById(R.id.myWhatToDoListView);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Any exception while building or queueing the request is only logged, leaving the list
		// empty.
		try {
			// Without a network no dialog is shown and no request is made; only a toast appears.
			if (CommonUtils.isNetworkAvailable(getActivity())) {
				mProgressDialog = CommonUtils
						.getCustomProgressBar(
								getActivity(),
								((BaseActivity) getActivity())
										.getBackgroundColor(),
								((BaseActivity) getActivity()).getTextColor());
				mProgressDialog.show();
				// Made non-cancelable so the spinner stays until the response or error listener
				// dismisses it.
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
				LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();

				// Only an active app with fragment arguments sends the arguments' institute_id and
				// cat_id; both other branches send the stored INSTITUTE_ID and no category.
				if (Preferences.getPreference_boolean(getActivity(),
						"is_app_active")) {
					if (getArguments() != null) {
						mParams.put("api_name", "emergency_response");
						mParams.put("inst_id",
								getArguments().getString("institute_id"));
						mParams.put("category_id",
								getArguments().getString("cat_id"));

					} else {
						mParams.put("api_name", "emergency_response");
						mParams.put("inst_id", Preferences.getPreference(
								getActivity(), PrefEntity.INSTITUTE_ID));
					}

				} else {
					mParams.put("api_name", "emergency_response");
					mParams.put("inst_id", Preferences.getPreference(
							getActivity(), PrefEntity.INSTITUTE_ID));
				}

				// The LinkedHashMap hands the parameters over in insertion order, api_name first.
				String URL = CommonUtils.getParamsToUrl(
						Preferences.getPreference(getActivity(),
								PrefEntity.INSTITUTE_SERVER_URL), mParams);
				StringRequest strReq = new StringRequest(Request.Method.POST, URL,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								if (Consts.IS_DEBUG) {
									Log.d("Log", "Response : " + response);
								}
								if (mProgressDialog != null
										&& mProgressDialog.isShowing()) {
									mProgressDialog.dismiss();
								}
								// onTaskCompleted checks the dialog again, which is harmless
								// because it tests isShowing before dismissing.
								onTaskCompleted(response, GETLIST_ASYNCTASK_ID);
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								VolleyLog.e("", "Error: " + error.getMessage());
								if (mProgressDialog != null
										&& mProgressDialog.isShowing()) {
									mProgressDialog.dismiss();
								}

								// The error may arrive after the fragment is detached, when
								// getString and a toast would need a missing activity.
								if (getActivity() != null) {
									new ToastUtils(getActivity())
											.showToast(getString(R.string.something_wrong_alert));
								}
							}
						});
				// Queued in the app-wide Volley queue under this tag; the listeners above run on
				// the main thread.
				AppController.getInstance().addToRequestQueue(strReq,
						"REGISTER_USER");

			} else {
				new ToastUtils(getActivity())
						.showToast(getResources().getString(
								R.string.check_internet_alert));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes mSEntities directly, which holds the same rows, in the same order, as
		// the adapter was built from.
		if (mSEntities.size() > 0) {
			String url = mSEntities.get(position).getFile();
			Log.i("", "Url "+url);
			try {
				String extension = url.substring(url.lastIndexOf("."));
				Intent intent = new Intent(Intent.ACTION_VIEW);
				if (extension.equalsIgnoreCase(".jpg")
						| extension.equalsIgnoreCase(".jpeg")
						| extension.equalsIgnoreCase(".png")
						| extension.equalsIgnoreCase(".bitmap")) {
					intent.setDataAndType(Uri.parse(url), "image/*");
				} else if (extension.equalsIgnoreCase(".xml")
						| extension.equalsIgnoreCase(".txt")
						| extension.equalsIgnoreCase(".csv")) {
					intent.setDataAndType(Uri.parse(url), "text/*");
				} else if (extension.equalsIgnoreCase(".mp4")
						| extension.equalsIgnoreCase(".3gp")) {
					intent.setDataAndType(Uri.parse(url), "video/*");
				} else if (extension.equalsIgnoreCase(".pdf")) {
					intent.setDataAndType(Uri.parse(url), "application/pdf");
					Log.d("Log", "Url : " + url);
					// PDFs are downloaded and opened in MuPDFActivity by DownloadPDFFile;
					// returning here means this intent is never started.
					new DownloadPDFFile(url).execute();
					return;
				} else if (extension.equalsIgnoreCase(".doc")
						| extension.equalsIgnoreCase(".docx")) {
					// Chooses between the legacy Word type for ".doc" and the Office Open XML type
					// for ".docx".
					intent.setDataAndType(Uri.parse(url), extension.equalsIgnoreCase(".doc") ? "application/msword"
							: "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
				}
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// No app can open the file: show it inside the app instead
					Bundle mBundle = new Bundle();
					// The fallback screen gets the URL, the identity "whattodo" and the tapped
					// row's title as arguments.
					mBundle.putString("URL", url);
					mBundle.putString("Identity", "whattodo");
					mBundle.putString("title", mSEntities.get(position).getTitle());
					((MainDashBoardActivity) getActivity()).mFragmentManager = getActivity()
							.getSupportFragmentManager();
					((MainDashBoardActivity) getActivity()).mFragmentTransaction = ((MainDashBoardActivity) getActivity()).mFragmentManager
							.beginTransaction();
					// The host must be a MainDashBoardActivity: its stored manager and transaction
					// fields are reused, and the transaction is added to the back stack so Back
					// returns to this list.
					ChatFragment mChatFragment = new ChatFragment();
					mChatFragment.setArguments(mBundle);
					((MainDashBoardActivity) getActivity()).mFragmentTransaction
							.setCustomAnimations(R.anim.slide_in_right,
									R.anim.slide_out_left,
									R.anim.slide_in_left,
									R.anim.slide_out_right);
					((MainDashBoardActivity) getActivity()).mFragmentTransaction
							.replace(R.id.myMainLinearLayout, mChatFragment,
									ChatFragment.TAG);
					((MainDashBoardActivity) getActivity()).mFragmentTransaction
							.addToBackStack(ChatFragment.TAG);
					((MainDashBoardActivity) getActivity()).mFragmentTransaction
							.commit();
				}

			} catch (Exception e) {
				// Failures such as a null URL are only logged, so the tap has no visible effect.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on the main thread from the Volley listener and assumes onCreateView already set
	 * myWhatToDoListView.
	 */
	public void onTaskCompleted(String result, int requestId) {
		try {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if (requestId == GETLIST_ASYNCTASK_ID) {
				Log.d("Log", "Response : " + result);

				// The body must be a top-level JSON array; anything else throws, and the catch
				// below shows the error toast.
				JSONArray jsonArray = new JSONArray(result);

				mSEntities = new ArrayList<WhatToDoFragment.WhatToDoEntity>();
				for (int i = 0; i < jsonArray.length(); i++) {
					// getString throws on any missing key, so one incomplete item aborts the whole
					// list rather than skipping that row.
					JSONObject mJsonObject = jsonArray.getJSONObject(i);
					WhatToDoEntity mDoEntity = new WhatToDoEntity();
					mDoEntity.setDescription(mJsonObject
							.getString("description"));
					// Removes every literal backslash and then trims, so " docs\guide.pdf "
					// becomes "docsguide.pdf".
					mDoEntity.setFile(mJsonObject.getString("file")
							.replaceAll("\\\\", "").trim());
					mDoEntity.setIcon(mJsonObject.getString("icon"));
					mDoEntity.setId(mJsonObject.getString("id"));
					mDoEntity.setTitle(mJsonObject.getString("title"));

					mSEntities.add(mDoEntity);
				}
				// An empty array keeps whatever adapter was set before and only shows a toast.
				if (mSEntities.size() > 0) {
					myAdapter = new MyAdapter(getActivity(),
							R.layout.row_whatto_do, mSEntities);
					myWhatToDoListView.setAdapter(myAdapter);
					// Rows only become clickable once data has been bound.
					myWhatToDoListView.setOnItemClickListener(this);
				} else {
					new ToastUtils(getActivity()).showToast("No Data Found");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (getActivity() != null) {
				new ToastUtils(getActivity()).showToast(getString(R.string.something_wrong_alert));
			}
		}
	}

	/**
	 * Stored as each row view's tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		TextView WhatToDoTextView;
		ImageView WhatToDoImageView;
	}

	/**
	 * One list item as the server sent it; every field is kept as a string.
	 */
	public class WhatToDoEntity {
		public String id;
		public String title;
		public String description;
		public String icon;
		public String file;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getIcon() {
			return icon;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}

		public String getFile() {
			return file;
		}

		public void setFile(String file) {
			this.file = file;
		}

	}

	public class MyAdapter extends ArrayAdapter<WhatToDoEntity> {
		private final LayoutInflater mInflater;
		/**
		 * getView reads from this copy, so the rows shown are fixed to the list passed in at
		 * construction.
		 */
		private ArrayList<WhatToDoEntity> original;

		public MyAdapter(Context context, int textViewResourceId,
				ArrayList<WhatToDoEntity> objects) {
			super(context, textViewResourceId, objects);
			this.mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.original = new ArrayList<WhatToDoEntity>(objects);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// A null convertView means no recycled row is available, so a new one is inflated and
			// given a holder.
			if (convertView == null) {
				try {
					convertView = mInflater.inflate(R.layout.row_whatto_do,
							parent, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				holder = new ViewHolder();
				holder.WhatToDoTextView = (TextView) convertView
						.findViewById(R.id.WhatToDoTextView);
				holder.WhatToDoImageView = (ImageView) convertView
						.findViewById(R.id.WhatToDoImageView);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final WhatToDoEntity mWhatToDoEntity = original.get(position);
			if (mWhatToDoEntity != null) {
				try {

					// The row's text color comes from the host BaseActivity on every bind.
					holder.WhatToDoTextView.setTextColor(((BaseActivity) getActivity()).getTextColorAsBackground());
					holder.WhatToDoTextView.setText(mWhatToDoEntity.getTitle());
					// The icon name maps to a bundled drawable of the same name
					String fileNameWithoutExtn = mWhatToDoEntity.getIcon().trim().substring(0, mWhatToDoEntity.getIcon().trim().lastIndexOf('.'));
					// For an icon of "fire_alarm.png" the name looked up is "fire_alarm";
					// getIdentifier returns 0 when no such drawable exists. An icon with no dot
					// throws and is caught, leaving the recycled row's image as it was.
					int res = getResources()
							.getIdentifier(fileNameWithoutExtn, "drawable",
									getActivity().getPackageName());
					holder.WhatToDoImageView.setImageResource(res);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return convertView;

		}
	}

	/**
	 * onPreExecute shows the dialog on the main thread, doInBackground runs the blocking download,
	 * and onPostExecute opens the file back on the main thread.
	 */
	private class DownloadPDFFile extends AsyncTask<Void, Void, Boolean> {
		private String url;

		public DownloadPDFFile(String url) {
			this.url = url;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Replaces the shared mProgressDialog reference with a new dialog for the download.
			mProgressDialog = CommonUtils.getCustomProgressBar(getActivity(),
					((BaseActivity) getActivity()).getBackgroundColor(),
					((BaseActivity) getActivity()).getTextColor());
			mProgressDialog.show();
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return downloadPdfContent(url);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// A screen left meanwhile opens nothing; a failed download only says so.
			if (getActivity() == null) {
				return;
			}
			if (!result) {
				new ToastUtils(getActivity()).showToast(getString(R.string.something_wrong_alert));
				return;
			}
			// Open the downloaded copy in the bundled PDF viewer
			Uri path = Uri.parse(Environment.getExternalStorageDirectory() + "/mydownload/xyz.pdf");
			Intent intent = new Intent(getActivity(), MuPDFActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(path);
			startActivity(intent);
			super.onPostExecute(result);
		}

	}

	/**
	 * Blocking network and file I/O, so it must run off the main thread, as it does from
	 * DownloadPDFFile. Returns whether the whole file was saved.
	 */
	public boolean downloadPdfContent(String urlToDownload) {
		try {
			// The name is fixed, so each download overwrites the previous PDF.
			String fileName = "xyz";
			String fileExtension = ".pdf";
			String logUrl = urlToDownload = urlToDownload.replaceAll(" ", "%20");

			URL url = new URL(urlToDownload);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");
			c.setDoInput(true);
			// An HTTP error status makes getInputStream throw below, which ends in a false result.
			c.connect();

			String PATH = Environment.getExternalStorageDirectory()
					+ "/mydownload/";
			File file = new File(PATH);
			// The mkdirs result is ignored; if the directory still does not exist,
			// FileOutputStream throws and false is returned.
			file.mkdirs();
			File outputFile = new File(file, fileName + fileExtension);
			FileOutputStream fos = new FileOutputStream(outputFile);

			InputStream is = c.getInputStream();

			// The body is copied in chunks of up to 1024 bytes until read returns -1 at the end of
			// the stream.
			byte[] buffer = new byte[1024];

			int bytesRead = 0;

			while ((bytesRead = is.read(buffer)) != -1) {

				fos.write(buffer, 0, bytesRead);
			}

			fos.close();
			is.close();
			System.out.println("--pdf downloaded--ok--" + logUrl);
			// True is returned only after every byte has been written and both streams closed.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Any network or storage failure returns false, so onPostExecute shows the error toast
			// instead of opening the viewer.
			return false;
		}
	}

}
