/*
 * Lets a user who is not logged in choose an institute and one or more of its zones, then loads
 * that institute's detail and moves on to registration; a logged-in user is sent straight to the
 * dashboard. Three Volley POST requests fetch the institute list, the zones and the detail. Each
 * response goes to onTaskCompleted with a request id, which fills alInstitutes or alInstituteZones
 * and rebuilds an adapter, or writes the detail to Preferences. The zone and detail URLs are built
 * from INSTITUTE_SERVER_URL and INSTITUTE_ID, which only the institute row click stores, so a pick
 * must come before either fetch. All three fetches share one progressDialog field.
 */
package com.peldevo.shield.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gcm.GCMRegistrar;
import com.peldevo.shield.AppController;
import com.peldevo.shield.Consts;
import com.peldevo.shield.R;
import com.peldevo.shield.asynctask.CommonAsyncTask.onAsynctaskCompletedListener;
import com.peldevo.shield.model.InstituteModel;
import com.peldevo.shield.model.InstituteZoneModel;
import com.peldevo.shield.preferences.PrefEntity;
import com.peldevo.shield.preferences.Preferences;
import com.peldevo.shield.utils.CommonUtils;
import com.peldevo.shield.utils.ToastUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * First screen for users not yet logged in. The user picks an institute, then ticks one or more
 * zones, and Continue loads the institute detail and opens RegisterActivity. The FETCH_INSTITUTE_*
 * request ids in onTaskCompleted match the institute list, zone list and detail fetches.
 */
public class SelectOrganizationActivity extends ActionBarActivity implements
		OnClickListener, onAsynctaskCompletedListener<String> {

	public LinearLayout mainActionbarLayout;
	public ActionBar mActionBar;
	public TextView tvScreenTitle, tvScreenBack;
	private ListView lvOrganizations, lvNotificationGroups;
	/**
	 * Replaced with a new list on every institute-list response. InstituteListAdapter reads this
	 * field, not a copy, so it always sees the latest list.
	 */
	private ArrayList<InstituteModel> alInstitutes = new ArrayList<InstituteModel>();
	/**
	 * Each model's checked flag is the only record of a zone tick, and onClick reads those flags.
	 * Every zone response replaces the list, so earlier ticks are lost.
	 */
	private ArrayList<InstituteZoneModel> alInstituteZones = new ArrayList<InstituteZoneModel>();
	private InstituteListAdapter instituteListAdapter;
	private InstituteZoneAdapter instituteZoneAdapter;
	private LinearLayout llNotificationInformation, llNotificationGroup;
	private Button btnContinue;
	/**
	 * Index into alInstitutes, or -1 while nothing is picked. The row click,
	 * InstituteListAdapter's check mark and the Continue check all read it.
	 */
	private int selectedInstitutePosition = -1;
	/**
	 * Each fetch assigns a new Dialog here, so later dismiss calls reach only the most recently
	 * created dialog.
	 */
	private Dialog progressDialog;
	public View viewActionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// finish() removes this screen from the back stack, so Back from the dashboard does not
		// return here. No views are set up on this path.
		if (Preferences.getPreference_boolean(this, PrefEntity.IS_LOGIN)) {

			Intent intent = new Intent(this, MainDashBoardActivity.class);
			startActivity(intent);
			finish();

		} else {
			// This local hides the public field of the same name, which this class never assigns.
			ActionBar mActionBar = getSupportActionBar();
			viewActionBar = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.custom_actionbar, null, false);
			tvScreenTitle = (TextView) viewActionBar
					.findViewById(R.id.tv_screen_title);
			tvScreenBack = (TextView) viewActionBar
					.findViewById(R.id.tv_screen_back);
			
			mainActionbarLayout = (LinearLayout) viewActionBar.findViewById(R.id.mainActionbarLayout);
			
			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayShowCustomEnabled(true);
			mActionBar.setDisplayShowTitleEnabled(false);

			// The height comes from CommonUtils.getActionBarHeight, so the custom view spans the
			// whole bar on newer platforms.
			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
					LayoutParams.MATCH_PARENT, CommonUtils
							.getActionBarHeight(this));

			// Above API 11 the custom view gets the computed height. Otherwise the custom flag is
			// set explicitly, with title and home in the mask, and the view fills its parent in
			// both directions.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
				mActionBar.setCustomView(viewActionBar, layout);
			} else {
				ActionBar actionBar = getSupportActionBar();
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
						ActionBar.DISPLAY_SHOW_CUSTOM
								| ActionBar.DISPLAY_SHOW_TITLE
								| ActionBar.DISPLAY_SHOW_HOME);

				actionBar.setCustomView(viewActionBar,
						new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT,
								LayoutParams.MATCH_PARENT));
			}

			// Passing only DISPLAY_SHOW_CUSTOM clears every other display flag, so on both paths
			// only the custom view is shown.
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			
			// Any exception while applying colours is swallowed. The bar then keeps its default
			// look and onCreate goes on.
			try {
				
				mainActionbarLayout.setBackgroundColor(getResources().getColor(R.color.app_title_background));
				
				mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.app_title_background)));
				
				tvScreenTitle.setBackgroundColor(getResources().getColor(
						R.color.app_title_background));
				tvScreenTitle.setTextColor(getResources().getColor(R.color.white));
				viewActionBar.setBackgroundColor(getResources().getColor(
						R.color.app_title_background));
			} catch (Exception e) {
			}
			

			// This must run before the findViewById calls below, which search this layout.
			setContentView(R.layout.activity_select_organization);
			
			// This only schedules registration. The GCM work runs about 2 seconds later.
			GCMRegister();
			

			// The list fetch starts before lvOrganizations is assigned below. That works because
			// Volley delivers the response on the main thread, which is after onCreate has
			// returned.
			if (!CommonUtils.isNetworkAvailable(this)) {
				ToastUtils objToastUtils = new ToastUtils(this);
				objToastUtils.showToast(getResources().getString(
						R.string.check_internet_alert));
			} else {
				fetchInstituteList();
			}

			llNotificationInformation = (LinearLayout) findViewById(R.id.ll_notification_information);
			llNotificationGroup = (LinearLayout) findViewById(R.id.ll_notification_group);
			lvOrganizations = (ListView) findViewById(R.id.lv_organizations);
			lvNotificationGroups = (ListView) findViewById(R.id.lv_notification_groups);
			btnContinue = (Button) findViewById(R.id.btn_continue);
			btnContinue.setOnClickListener(this);

			lvOrganizations
					.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Tapping the row that is already selected does nothing, so the zones
							// are not fetched again.
							if (selectedInstitutePosition != position) {
								selectedInstitutePosition = position;
								// Redraws the rows so the check mark moves to the new position.
								instituteListAdapter.notifyDataSetChanged();
								// The zone panels hide while the new institute's zones load. The
								// zone result shows them again only when zones arrive.
								if (llNotificationInformation.getVisibility() == View.VISIBLE) {
									llNotificationInformation
											.setVisibility(View.GONE);
									llNotificationGroup
											.setVisibility(View.GONE);
								}
								// These preferences must be written before fetchInstituteZones,
								// which reads INSTITUTE_SERVER_URL and INSTITUTE_ID to build its
								// URL. The stored server URL ends in "?", so the fetch methods
								// append "api_name=...&inst_id=..." directly.
								InstituteModel model = alInstitutes
										.get(position);
								Preferences.setPreference(
										SelectOrganizationActivity.this,
										PrefEntity.INSTITUTE_ID,
										model.getInstituteId());
								Preferences.setPreference(
										SelectOrganizationActivity.this,
										PrefEntity.INSTITUTE_NAME,
										model.getInstituteName());
								Preferences.setPreference(
										SelectOrganizationActivity.this,
										PrefEntity.INSTITUTE_SERVER_URL, model
												.getServerURL() + "api/911_cellular.php?");
								Preferences.setPreference(
										SelectOrganizationActivity.this,
										PrefEntity.INSTITUTE_DURATION,
										model.getDuration());
								Preferences
										.setPreference(
												SelectOrganizationActivity.this,
												PrefEntity.INSTITUTE_VIDEO_STATUS,
												model.getVideoStatus());

								// Without a network an alert is shown instead. The new selection
								// and the preferences stay changed, while the zone list still
								// holds the previous institute's zones.
								if (!CommonUtils
										.isNetworkAvailable(SelectOrganizationActivity.this)) {
									CommonUtils.displayInternetAlert(SelectOrganizationActivity.this, SelectOrganizationActivity.this.getString(R.string.check_internet_alert), true);
								} else {
									fetchInstituteZones();
								}
							}

						}
					});

			// On a row tap, this attaches a checkbox listener that mirrors the new state into that
			// position's model. It replaces the listener from getView until the row is bound
			// again.
			lvNotificationGroups
					.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								final View view, final int position, long id) {
							// Skips rows whose layout has no checkbox.
							if (view != null
									&& view.findViewById(R.id.cb_check_status) != null) {
								final InstituteZoneModel model = alInstituteZones
										.get(position);
								((CheckBox) view
										.findViewById(R.id.cb_check_status))
										.setOnCheckedChangeListener(new OnCheckedChangeListener() {

											@Override
											public void onCheckedChanged(
													CompoundButton buttonView,
													boolean isChecked) {
												// Calling setChecked with the state the box already
												// has does not fire the listener again, so these
												// calls cause no recursion.
												if (isChecked) {
													model.setIsChecked(isChecked);
													((CheckBox) view
															.findViewById(R.id.cb_check_status))
															.setChecked(true);
												} else {
													model.setIsChecked(isChecked);
													((CheckBox) view
															.findViewById(R.id.cb_check_status))
															.setChecked(false);
												}
											}
										});
							}

						}
					});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		if (v == btnContinue) {
			ArrayList<String> selectedZonesList = null;
			if (alInstituteZones != null) {
				selectedZonesList = new ArrayList<String>();
				ArrayList<String> selectedZoneIds = new ArrayList<String>();
				ArrayList<String> selectedZoneNames = new ArrayList<String>();
				// Collects the ticked zones in list order. The ids and names stay paired by index.
				for (int i = 0; i < alInstituteZones.size(); i++) {
					if (alInstituteZones.get(i).getIsChecked()) {
						selectedZonesList.add(alInstituteZones.get(i)
								.getZoneId());
						
						selectedZoneIds.add(alInstituteZones.get(i).getZoneId());
						selectedZoneNames.add(alInstituteZones.get(i).getZoneName());
					}
				}
				
				// Joins with commas and trims each part. For example, ids " 3" and "7 " become
				// "3,7", and no selection gives "".
				StringBuilder sb = new StringBuilder();
				StringBuilder sbZoneNames = new StringBuilder();
				for (String s : selectedZoneIds)
				{
				    if (sb.length() > 0) sb.append(",");
				    sb.append(s.trim());
				}
				
				for (String s : selectedZoneNames)
				{
					if (sbZoneNames.length() > 0) sbZoneNames.append(",");
					sbZoneNames.append(s.trim());
				}
				
				
				// This is written before the checks below, so pressing Continue with nothing
				// ticked stores empty strings over any earlier zone choice.
				Preferences.setPreference(this, PrefEntity.ZONE_ID, sb.toString());
				Preferences.setPreference(this, PrefEntity.ZONE_NAME, sbZoneNames.toString());
			}

			// The institute is checked first, then the zones. Zones can only be ticked after an
			// institute row has loaded them.
			if (selectedInstitutePosition != -1) {
				if (selectedZonesList != null && selectedZonesList.size() > 0) {
					// The detail response, handled in onTaskCompleted, opens RegisterActivity.
					fetchInstituteDetail();
				} else {
					ToastUtils objToastUtils = new ToastUtils(this);
					objToastUtils.showToast("Kindly select zone");
				}
			} else {
				ToastUtils objToastUtils = new ToastUtils(this);
				objToastUtils.showToast("Kindly select institute");
			}
		}

	}

	/**
	 * Routes a raw response by requestId. Each Volley listener calls this after dismissing the
	 * dialog. The outer finally dismisses again, which the isShowing guard keeps harmless. Any
	 * exception outside the inner blocks is swallowed.
	 */
	@Override
	public void onTaskCompleted(String result, int requestId) {
		try {
			// The full response body is logged only when Consts.IS_DEBUG is set.
			if (Consts.IS_DEBUG) {
				Log.d("Log", "Result : " + result);
			}

			switch (requestId) {
			case Consts.FETCH_INSTITUTE_LIST_ASYNCTASK_ID:
				try {
					
					// If the body is not valid JSON, this throws before alInstitutes is replaced.
					// The old list and adapter then stay in place.
					JSONObject mainObj = new JSONObject(result);
					alInstitutes = new ArrayList<InstituteModel>();
					

					if (mainObj.has("AllInstitution_name")) {
						JSONArray jsonArr = mainObj
								.getJSONArray("AllInstitution_name");

						// Element 0 is skipped and at least two elements are needed. For example,
						// an array of 3 elements has indexes 1 and 2 examined.
						if (jsonArr.length() > 1) {
							for (int i = 1; i < jsonArr.length(); i++) {
								JSONObject objJson = jsonArr.getJSONObject(i);
								// Only entries whose inst_id is "4" are kept. An entry without
								// inst_id throws here, which skips the remaining entries and the
								// adapter rebuild.
								if (objJson.getString("inst_id").equals("4")) {
									InstituteModel objModel = new InstituteModel();
									objModel.setInstituteId(objJson.optString(
											"inst_id", ""));
									objModel.setInstituteName(objJson
											.optString("inst_name"));
									objModel.setServerURL(objJson.optString(
											"server_url", ""));
									objModel.setDuration(objJson.optString(
											"duration", ""));
									objModel.setVideoStatus(objJson.optString(
											"video_status", ""));
									alInstitutes.add(objModel);
								}

							}
						}
					}
					// A new adapter is built for each response. selectedInstitutePosition is left
					// as it was, so an old index can mark a row in the new list.
					instituteListAdapter = new InstituteListAdapter();
					lvOrganizations.setAdapter(instituteListAdapter);
				} catch (Exception e) {
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
				}
				break;
			case Consts.FETCH_INSTITUTE_ZONE_ASYNCTASK_ID:
				try {
					
					JSONObject mainObj = new JSONObject(result);
					// Every zone from a new response starts unticked, and the previous institute's
					// ticks are dropped.
					alInstituteZones = new ArrayList<InstituteZoneModel>();

					if (mainObj.has("ZoneDetail")) {
						JSONArray jsonArr = mainObj.getJSONArray("ZoneDetail");
						// Element 0 is a status object whose success must be "1", and at least one
						// zone must follow it. An empty array throws here. A lone status element
						// leaves the panels hidden.
						if (jsonArr.getJSONObject(0).getString("success")
								.equals("1") && jsonArr.length() > 1) {
							for (int i = 1; i < jsonArr.length(); i++) {
								JSONObject objJson = jsonArr.getJSONObject(i);
								InstituteZoneModel objModel = new InstituteZoneModel();
								objModel.setInstituteId(objJson.optString(
										"inst_id", ""));
								objModel.setZoneId(objJson.optString("zone_id",
										""));
								objModel.setInstituteName(objJson
										.optString("inst_name"));
								objModel.setInstituteStatus(objJson.optString(
										"inst_status", ""));
								objModel.setZoneName(objJson.optString(
										"zone_name", ""));
								objModel.setIsChecked(false);
								alInstituteZones.add(objModel);
							}

							// This is the only place the zone panels become visible again after
							// the row click hid them.
							if (llNotificationInformation.getVisibility() == View.GONE) {
								llNotificationInformation
										.setVisibility(View.VISIBLE);
								llNotificationGroup.setVisibility(View.VISIBLE);
							}

						}
						// The raw body is stored under this literal key whenever ZoneDetail
						// exists, even when success is not "1".
						Preferences.setPreference(
								SelectOrganizationActivity.this,
								"zone_array_list", result);
					}
					// Rebuilt even when ZoneDetail is absent. The zone list then shows empty, and
					// onClick finds nothing ticked.
					instituteZoneAdapter = new InstituteZoneAdapter();
					lvNotificationGroups.setAdapter(instituteZoneAdapter);
				} catch (Exception e) {
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
				}
				break;
			case Consts.FETCH_INSTITUTE_DETAIL_ASYNCTASK_ID:
				try {
					
					JSONObject mainObj = new JSONObject(result);
					// Every value comes from element 0. getString throws on the first missing key,
					// so the keys before it stay written and the ones after it are not.
					if (mainObj.has("InstitutionDetail")) {
						JSONArray jsonArr = mainObj
								.getJSONArray("InstitutionDetail");
						Preferences.setPreference(
								SelectOrganizationActivity.this,
								PrefEntity.CUSTOM_TITLE,
								jsonArr.getJSONObject(0).getString(
										"customtitle_app"));
						Preferences.setPreference(
								SelectOrganizationActivity.this,
								PrefEntity.CUSTOM_WELCOME,
								jsonArr.getJSONObject(0).getString(
										"custom_welcome"));
						Preferences.setPreference(
								SelectOrganizationActivity.this,
								PrefEntity.COLOR_HEADER_R, jsonArr
										.getJSONObject(0).getString("R"));
						Preferences.setPreference(
								SelectOrganizationActivity.this,
								PrefEntity.COLOR_HEADER_G, jsonArr
										.getJSONObject(0).getString("G"));
						Preferences.setPreference(
								SelectOrganizationActivity.this,
								PrefEntity.COLOR_HEADER_B, jsonArr
										.getJSONObject(0).getString("B"));
						Preferences.setPreference(
								SelectOrganizationActivity.this,
								PrefEntity.COLOR_TEXT_R, jsonArr
										.getJSONObject(0).getString("R_text"));
						Preferences.setPreference(
								SelectOrganizationActivity.this,
								PrefEntity.COLOR_TEXT_G, jsonArr
										.getJSONObject(0).getString("G_text"));
						Preferences.setPreference(
								SelectOrganizationActivity.this,
								PrefEntity.COLOR_TEXT_B, jsonArr
										.getJSONObject(0).getString("B_text"));
						Preferences.setPreference(
								SelectOrganizationActivity.this,
								PrefEntity.SERVER_URL, jsonArr.getJSONObject(0)
										.getString("server_url"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// This runs from finally, so RegisterActivity opens even when parsing failed.
					// It may then find only some or none of the detail preferences from this
					// response.
					Intent intent = new Intent(SelectOrganizationActivity.this,
							RegisterActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);
					finish();
				}
				break;
			}
		} catch (Exception e) {
		} finally {
			// Ensures the dialog closes on every path, including a swallowed exception.
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		}

	}

	/**
	 * getItem and getItemId return placeholders. The click handler indexes alInstitutes by
	 * position directly.
	 */
	private class InstituteListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return alInstitutes.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			InstituteViewHolder instituteViewHolder = null;

			// View-holder pattern: a row is inflated once, and its holder rides in the view tag
			// for reuse.
			if (convertView == null) {
				instituteViewHolder = new InstituteViewHolder();

				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				convertView = inflater
						.inflate(R.layout.row_organization, null);

				instituteViewHolder.tvOrganizationName = (TextView) convertView
						.findViewById(R.id.tv_organization_name);

				instituteViewHolder.ivCheck = (ImageView) convertView
						.findViewById(R.id.iv_check);

				convertView.setTag(instituteViewHolder);

			} else {
				instituteViewHolder = (InstituteViewHolder) convertView
						.getTag();
			}

			if (alInstitutes != null && alInstitutes.size() > 0) {

				InstituteModel model = alInstitutes.get(position);
				instituteViewHolder.tvOrganizationName.setText(model
						.getInstituteName());

				// GONE must be set explicitly, because a recycled row may still show the check
				// mark from its former position.
				if (selectedInstitutePosition != -1
						&& selectedInstitutePosition == position) {
					instituteViewHolder.ivCheck
							.setVisibility(View.VISIBLE);
				} else {
					instituteViewHolder.ivCheck
							.setVisibility(View.GONE);
				}

			}

			return convertView;
		}
	}

	private class InstituteViewHolder {
		TextView tvOrganizationName;
		ImageView ivCheck;
	}

	/**
	 * Binds each zone row's checkbox to its model's checked flag, which is where onClick reads the
	 * selection from.
	 */
	private class InstituteZoneAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return alInstituteZones.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			final InstituteZoneViewHolder instituteZoneViewHolder;

			if (convertView == null) {
				instituteZoneViewHolder = new InstituteZoneViewHolder();

				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				convertView = inflater.inflate(R.layout.row_zone, null);

				instituteZoneViewHolder.llInstituteZone = (LinearLayout) convertView
						.findViewById(R.id.ll_institute_zone);
				instituteZoneViewHolder.tvInstituteZoneName = (TextView) convertView
						.findViewById(R.id.tv_zone_name);
				instituteZoneViewHolder.cbCheckStatus = (CheckBox) convertView
						.findViewById(R.id.cb_check_status);

				convertView.setTag(instituteZoneViewHolder);

			} else {
				instituteZoneViewHolder = (InstituteZoneViewHolder) convertView
						.getTag();
			}

			InstituteZoneModel model = alInstituteZones.get(position);
			instituteZoneViewHolder.tvInstituteZoneName
					.setText(model.getZoneName());

			// A recycled row still holds its former position's listener, which must not see this
			// bind.
			instituteZoneViewHolder.cbCheckStatus.setOnCheckedChangeListener(null);
			instituteZoneViewHolder.cbCheckStatus.setChecked(model
					.getIsChecked());

			// Writes the tick back through the captured position, so the model and not the
			// recycled view holds the state.
			instituteZoneViewHolder.cbCheckStatus
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {

							alInstituteZones.get(position).setIsChecked(
									isChecked);

						}
					});

			// A tap anywhere on the row toggles the box. That fires the listener above, which
			// updates the model.
			instituteZoneViewHolder.llInstituteZone
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (instituteZoneViewHolder.cbCheckStatus
									.isChecked()) {
								instituteZoneViewHolder.cbCheckStatus
										.setChecked(false);
							} else {
								instituteZoneViewHolder.cbCheckStatus
										.setChecked(true);
							}

						}
					});

			return convertView;
		}
	}

	private class InstituteZoneViewHolder {
		TextView tvInstituteZoneName;
		CheckBox cbCheckStatus;
		LinearLayout llInstituteZone;
	}

	/**
	 * Shows a non-cancelable progress dialog and POSTs to a fixed URL. Both response paths dismiss
	 * the dialog.
	 */
	private void fetchInstituteList() {
		if (CommonUtils.isNetworkAvailable(this)) {
			
			progressDialog = new Dialog(SelectOrganizationActivity.this, R.style.TransparentProgressDialog);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setContentView(R.layout.dialog_progress);
			progressDialog.show();
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			
			String url = "https://server.example/api/911_cellular.php?api_name=AllInstitution";
			StringRequest strReq = new StringRequest(Method.POST, url,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							
							if (progressDialog != null && progressDialog.isShowing())
								progressDialog.dismiss();
							
							// A parse failure in onTaskCompleted only closes the dialog and shows
							// no toast.
							onTaskCompleted(response, Consts.FETCH_INSTITUTE_LIST_ASYNCTASK_ID);
						}

					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// On failure a generic toast appears and alInstitutes is left
							// unchanged.
							VolleyLog.e("", "Error: " + error.getMessage());
							
							if (progressDialog != null && progressDialog.isShowing())
								progressDialog.dismiss();
							
							ToastUtils objToastUtils = new ToastUtils(
									SelectOrganizationActivity.this);
							objToastUtils.showToast(SelectOrganizationActivity.this.getString(R.string.something_wrong_alert));
						}
					});
			// Adding request to request queue
			AppController.getInstance().addToRequestQueue(strReq,
					"FETCH_INSTITUTE_LIST");

		} else {
			ToastUtils objToastUtils = new ToastUtils(this);
			objToastUtils.showToast(getResources().getString(
					R.string.check_internet_alert));

		}
	}

	/**
	 * Needs INSTITUTE_SERVER_URL and INSTITUTE_ID already stored by the institute row click.
	 * Otherwise the URL is built from whatever those preferences hold.
	 */
	private void fetchInstituteZones() {
		if (CommonUtils.isNetworkAvailable(this)) {
			
			progressDialog = new Dialog(SelectOrganizationActivity.this, R.style.TransparentProgressDialog);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setContentView(R.layout.dialog_progress);
			progressDialog.show();
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			
			// The stored base already ends in "?", so the query goes straight after it: base +
			// "api_name=getZone&inst_id=" + id.
			String url = Preferences.getPreference(
					SelectOrganizationActivity.this,
					PrefEntity.INSTITUTE_SERVER_URL)
					+ "api_name=getZone&inst_id="
					+ Preferences.getPreference(
							SelectOrganizationActivity.this,
							PrefEntity.INSTITUTE_ID);

			StringRequest strReq = new StringRequest(Method.POST, url,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							
							if (progressDialog != null && progressDialog.isShowing())
								progressDialog.dismiss();
							
							onTaskCompleted(response, Consts.FETCH_INSTITUTE_ZONE_ASYNCTASK_ID);
						}

					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// On error the panels stay hidden, because the row click hid them and
							// only a successful parse shows them again.
							VolleyLog.e("", "Error: " + error.getMessage());
							
							if (progressDialog != null && progressDialog.isShowing())
								progressDialog.dismiss();
							
							ToastUtils objToastUtils = new ToastUtils(
									SelectOrganizationActivity.this);
							objToastUtils.showToast(SelectOrganizationActivity.this.getString(R.string.something_wrong_alert));
						}
					});
			// Adding request to request queue
			AppController.getInstance().addToRequestQueue(strReq,
					"FETCH_INSTITUTE_ZONE");

		} else {
			ToastUtils objToastUtils = new ToastUtils(this);
			objToastUtils.showToast(getResources().getString(
					R.string.check_internet_alert));

		}
	}
	
	/**
	 * Uses the same base URL and institute id as the zone fetch. Its response is handled as
	 * FETCH_INSTITUTE_DETAIL_ASYNCTASK_ID.
	 */
	private void fetchInstituteDetail() {
		if (CommonUtils.isNetworkAvailable(this)) {
			
			progressDialog = new Dialog(SelectOrganizationActivity.this, R.style.TransparentProgressDialog);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setContentView(R.layout.dialog_progress);
			progressDialog.show();
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			
			// Same construction as the zone URL, with the api_name changed.
			String url = Preferences.getPreference(SelectOrganizationActivity.this, PrefEntity.INSTITUTE_SERVER_URL) + "api_name=AllInst_id&inst_id="+ 
			Preferences.getPreference(
							SelectOrganizationActivity.this,
							PrefEntity.INSTITUTE_ID);
			StringRequest strReq = new StringRequest(Method.POST, url,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							
							if (progressDialog != null && progressDialog.isShowing())
								progressDialog.dismiss();
							
							onTaskCompleted(response, Consts.FETCH_INSTITUTE_DETAIL_ASYNCTASK_ID);
						}

					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// On error the user stays on this screen and can press Continue again.
							VolleyLog.e("", "Error: " + error.getMessage());
							
							if (progressDialog != null && progressDialog.isShowing())
								progressDialog.dismiss();
							
							ToastUtils objToastUtils = new ToastUtils(
									SelectOrganizationActivity.this);
							objToastUtils.showToast(SelectOrganizationActivity.this.getString(R.string.something_wrong_alert));
						}
					});
			// Adding request to request queue
			AppController.getInstance().addToRequestQueue(strReq,
					"FETCH_INSTITUTE_DETAIL");

		} else {
			ToastUtils objToastUtils = new ToastUtils(this);
			objToastUtils.showToast(getResources().getString(
					R.string.check_internet_alert));

		}
	}
	
	/**
	 * The Handler is created in onCreate on the main thread, so the Runnable runs there about 2000
	 * ms later. The try here only wraps scheduling, so exceptions thrown later by checkDevice or
	 * checkManifest are not caught by it.
	 */
	private String GCMRegister()
	{
		String regId = "";
		try {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					
					GCMRegistrar.checkDevice(SelectOrganizationActivity.this);
					GCMRegistrar.checkManifest(SelectOrganizationActivity.this);
					// Registration is requested only when no id is stored yet.
					// GCMRegistrar.register completes asynchronously, so the getRegistrationId
					// call after it does not wait for the new id, and its result is discarded.
					if(GCMRegistrar.getRegistrationId(SelectOrganizationActivity.this).equals("")){
						GCMRegistrar.register(SelectOrganizationActivity.this, "YOUR_GCM_SENDER_ID");
						GCMRegistrar.getRegistrationId(SelectOrganizationActivity.this);
					}
				}
			}, 2000);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return regId;
	}
}
