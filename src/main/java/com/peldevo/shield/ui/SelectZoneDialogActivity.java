/*
 * Lets the user tick zones in a list and saves the ticked ones when the window pauses. Nothing is
 * fetched here: onCreate passes the JSON cached in the "zone_array_list" preference straight to
 * onTaskCompleted. That method parses it into alInstituteZones, pre-ticks zones whose ids appear
 * in the saved ZONE_ID and attaches the adapter. Row taps flip each model's flag in place, and
 * onPause reads those flags back, so the list is the only state shared by the adapter and the save
 * step.
 */
package com.peldevo.shield.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.peldevo.shield.R;
import com.peldevo.shield.asynctask.CommonAsyncTask;
import com.peldevo.shield.model.InstituteZoneModel;
import com.peldevo.shield.preferences.PrefEntity;
import com.peldevo.shield.preferences.Preferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectZoneDialogActivity extends Activity implements CommonAsyncTask.onAsynctaskCompletedListener<String> {

    private ListView lvSelectZone;
    private Dialog progressDialog;
    /**
     * Routes results in onTaskCompleted; the cached list is replayed under this same id.
     */
    private final int GET_ZONE_LIST_ASYNCTASK_ID = 20;
    /**
     * Replaced as a whole on each parse; the adapter reads this field directly, so it always sees
     * the latest list.
     */
    private ArrayList<InstituteZoneModel> alInstituteZones = new ArrayList<InstituteZoneModel>();
    private InstituteZoneAdapter instituteZoneAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select_zone);

        lvSelectZone = (ListView) findViewById(R.id.lv_select_zone);
        // An empty cached string skips parsing, leaving the ListView without an adapter.
        if (Preferences.getPreference(this, "zone_array_list").length() > 0) {
            onTaskCompleted(Preferences.getPreference(this, "zone_array_list"), GET_ZONE_LIST_ASYNCTASK_ID);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Saves the checked zones as comma-separated ids and names, then closes the dialog
    @Override
    protected void onPause() {
        super.onPause();
        // finish() runs on every pause, so leaving by any route saves the selection and closes the
        // dialog. With no zones listed (no cached list, or its status entry failed) the saved zones
        // stay. Ids and names are joined in the same order, so the nth id pairs with the nth
        // name. Example: zones ("3", "North ") and ("7", " East") give ZONE_ID "3,7" and ZONE_NAME
        // "North,East".
        if (alInstituteZones != null && alInstituteZones.size() > 0) {
            ArrayList<String> selectedZoneIds = new ArrayList<>();
            ArrayList<String> selectedZoneNames = new ArrayList<>();
            for (int i = 0; i < alInstituteZones.size(); i++) {
                if (alInstituteZones.get(i).getIsChecked()) {
                    selectedZoneIds.add(alInstituteZones.get(i).getZoneId());
                    selectedZoneNames.add(alInstituteZones.get(i).getZoneName());
                }
            }
            StringBuilder sb = new StringBuilder();
            StringBuilder sbZoneNames = new StringBuilder();
            for (String s : selectedZoneIds) {
                if (sb.length() > 0) sb.append(",");
                sb.append(s.trim());
            }

            for (String s : selectedZoneNames) {
                if (sbZoneNames.length() > 0) sbZoneNames.append(",");
                sbZoneNames.append(s.trim());
            }

            Preferences.setPreference(this, PrefEntity.ZONE_ID, sb.toString());
            Preferences.setPreference(this, PrefEntity.ZONE_NAME, sbZoneNames.toString());
        }

        // RESULT_OK is set on every pause, whether or not any zone was listed or changed.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onTaskCompleted(String result, int requestId) {
        JSONArray allInstituteZone;
        try {
            switch (requestId) {
                case GET_ZONE_LIST_ASYNCTASK_ID:
                    // A missing "ZoneDetail" array, or a status other than "1", yields an empty
                    // list that is still bound through a new adapter below.
                    JSONObject mainObject = new JSONObject(result);
                    // The list is replaced before parsing, so a failure midway keeps only the
                    // zones added so far and skips the adapter update.
                    alInstituteZones = new ArrayList<InstituteZoneModel>();
                    // Example: ZONE_ID "3,7" splits into "3" and "7", so a zone with zone_id "7"
                    // starts ticked and one with "5" does not; matching is exact, with no trimming
                    // of zone_id.
                    String zoneIdArray[] = Preferences.getPreference(SelectZoneDialogActivity.this, PrefEntity.ZONE_ID).split(",");
                    if (mainObject.has("ZoneDetail")) {
                        allInstituteZone = mainObject.getJSONArray("ZoneDetail");
                        // The first entry holds the status, the zones follow it
                        if (allInstituteZone.getJSONObject(0).getString("success").equals("1")) {
                            if (allInstituteZone.length() > 1) {
                                for (int i = 1; i < allInstituteZone.length(); i++) {
                                    JSONObject instituteZone = allInstituteZone.getJSONObject(i);
                                    InstituteZoneModel instituteZoneModel = new InstituteZoneModel();
                                    instituteZoneModel.setInstituteId(instituteZone.optString("inst_id", ""));
                                    instituteZoneModel.setZoneId(instituteZone.optString("zone_id", ""));
                                    instituteZoneModel.setInstituteName(instituteZone.optString("inst_name"));
                                    instituteZoneModel.setInstituteStatus(instituteZone.optString("inst_status", ""));
                                    instituteZoneModel.setZoneName(instituteZone.optString("zone_name", ""));
                                    instituteZoneModel.setIsChecked(false);

                                    // Every saved id is tested, so a duplicate in ZONE_ID only
                                    // sets the flag again.
                                    for (int j = 0; j < zoneIdArray.length; j++) {
                                        if (instituteZone.optString("zone_id", "").equals(zoneIdArray[j])) {
                                            instituteZoneModel.setIsChecked(true);
                                        }
                                    }
                                    alInstituteZones.add(instituteZoneModel);
                                }
                            }
                        }
                    }
                    instituteZoneAdapter = new InstituteZoneAdapter();
                    lvSelectZone.setAdapter(instituteZoneAdapter);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds alInstituteZones to rows; getItem and getItemId return null and 0 for every position,
     * so only getCount and getView carry data.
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

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            InstituteZoneViewHolder instituteZoneViewHolder;

            // A new row is inflated once and its views cached in a holder set as its tag; a reused
            // row takes that holder back from the tag.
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
                instituteZoneViewHolder = (InstituteZoneViewHolder) convertView.getTag();
            }

            InstituteZoneModel model = alInstituteZones.get(position);
            instituteZoneViewHolder.tvInstituteZoneName.setText(model.getZoneName());
            instituteZoneViewHolder.cbCheckStatus.setChecked(model.getIsChecked());
            // The listener is set again on every bind with the current position, so a recycled row
            // toggles the zone it now shows, not the one it showed before.
            instituteZoneViewHolder.llInstituteZone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (alInstituteZones.get(position).getIsChecked()) {
                        alInstituteZones.get(position).setIsChecked(false);
                    } else {
                        alInstituteZones.get(position).setIsChecked(true);
                    }
                    // Redraws the visible rows so each checkbox matches its model's flag, because
                    // the checkbox is set from the model only in getView.
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }

    /**
     * Caches a row's views so reused rows skip repeated findViewById calls.
     */
    private class InstituteZoneViewHolder {
        LinearLayout llInstituteZone;
        TextView tvInstituteZoneName;
        CheckBox cbCheckStatus;
    }

}
