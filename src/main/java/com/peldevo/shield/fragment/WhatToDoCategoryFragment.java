/*
 * Fetches an institute's emergency-response categories from its server, lists them, and opens the
 * detail screen for a tapped category. onActivityCreated shows a blocking progress dialog and
 * queues a Volley POST built from the stored institute id and server URL. The success listener
 * passes the body to onTaskCompleted, which parses it into mSEntities and attaches a MyAdapter.
 * onItemClick reads mSEntities by position, so the list and the adapter's copy must keep the same
 * order. The host is cast to BaseActivity for the title and colours, and to MainDashBoardActivity
 * for navigation.
 */
package com.peldevo.shield.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import com.peldevo.shield.AppController;
import com.peldevo.shield.R;
import com.peldevo.shield.preferences.PrefEntity;
import com.peldevo.shield.preferences.Preferences;
import com.peldevo.shield.ui.BaseActivity;
import com.peldevo.shield.ui.MainDashBoardActivity;
import com.peldevo.shield.utils.CommonUtils;
import com.peldevo.shield.utils.ToastUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class WhatToDoCategoryFragment extends Fragment implements
        AdapterView.OnItemClickListener {

    public static final String TAG = WhatToDoCategoryFragment.class
            .getSimpleName();
    /**
     * Root view inflated in onCreateView, kept here and returned to the framework.
     */
    public View viewWhatToDoCategory;
    ListView myWhatToDoListView;
    MyAdapter myAdapter;
    /**
     * Made non-cancelable before the request; every dismissal checks isShowing, so dismissing it
     * both in a listener and in onTaskCompleted is harmless.
     */
    Dialog mProgressDialog;
    /**
     * Replaced by a fresh list on each parse; onItemClick indexes it by list position.
     */
    ArrayList<WhatToDoCategoryEntity> mSEntities = new ArrayList<WhatToDoCategoryFragment.WhatToDoCategoryEntity>();
    /**
     * Request code handed to onTaskCompleted; only a result carrying this value is parsed.
     */
    private final int GET_CAT_LIST_ASYNCTASK_ID = 15;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout_ attributes from XML are not applied
        // against a container.
        viewWhatToDoCategory = inflater.inflate(R.layout.fragment_whattodo,
                null);
        ((BaseActivity) getActivity()).tvScreenTitle.setText(getString(R.string.whattodo));
        myWhatToDoListView = (ListView) viewWhatToDoCategory
                .findViewById(R.id.myWhatToDoListView);
        return viewWhatToDoCategory;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Any exception while building or queueing the request is only printed.
        try {
            if (CommonUtils.isNetworkAvailable(getActivity())) {
                mProgressDialog = CommonUtils.getCustomProgressBar(getActivity(), ((BaseActivity) getActivity()).getBackgroundColor(), ((BaseActivity) getActivity()).getTextColor());
                mProgressDialog.show();
                // Cancel and outside-touch are disabled so the user cannot close the dialog before
                // a response or error arrives.
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                // LinkedHashMap iterates in insertion order: api_name, then inst_id.
                LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();
                mParams.put("api_name", "emergency_response_category");
                mParams.put("inst_id",
                        Preferences.getPreference(getActivity(),
                                PrefEntity.INSTITUTE_ID));
                // The parameters are placed in the URL by CommonUtils; this request overrides no
                // getParams, so the POST carries no form fields of its own.
                String URL = CommonUtils.getParamsToUrl(Preferences
                        .getPreference(getActivity(),
                                PrefEntity.INSTITUTE_SERVER_URL), mParams);
                StringRequest strReq = new StringRequest(Request.Method.POST, URL,
                        new Response.Listener<String>() {

                            @Override
                            public void onResponse(String response) {
                                if (mProgressDialog != null
                                        && mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                                // The raw body is handed over with the request code, which selects
                                // the parsing branch.
                                onTaskCompleted(response,
                                        GET_CAT_LIST_ASYNCTASK_ID);
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.e("", "Error: " + error.getMessage());
                        if (mProgressDialog != null
                                && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        // If the fragment is detached before the error arrives, getActivity is
                        // null and getString would fail, so the toast is skipped.
                        if (getActivity() != null) {
                            new ToastUtils(getActivity())
                                    .showToast(getString(R.string.something_wrong_alert));
                        }
                    }
                });
                AppController.getInstance()
                        .addToRequestQueue(strReq, "REGISTER_USER");
            } else {
                // Without a network only a toast is shown; nothing is requested and the list stays
                // empty.
                new ToastUtils(getActivity()).showToast(getResources()
                        .getString(R.string.check_internet_alert));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a JSON array of objects that each carry id, name, inst_id, icon and created. A body
     * that is not an array, or a missing key, throws and is caught below; in that case no adapter
     * is set and a toast says something went wrong.
     */
    public void onTaskCompleted(String result, int requestId) {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // Results with any other request code are ignored without feedback.
            if (requestId == GET_CAT_LIST_ASYNCTASK_ID) {
                JSONArray jsonArray = new JSONArray(result);
                // A new list each time keeps earlier results from piling up across responses.
                mSEntities = new ArrayList<WhatToDoCategoryFragment.WhatToDoCategoryEntity>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject mJsonObject = jsonArray.getJSONObject(i);
                    WhatToDoCategoryEntity mDoEntity = new WhatToDoCategoryEntity();
                    // getString throws on a missing key, which abandons the whole parse;
                    // categories read so far are never shown.
                    mDoEntity.setCat_id(mJsonObject.getString("id"));
                    mDoEntity.setCat_name(mJsonObject.getString("name"));
                    mDoEntity.setInstitute_id(mJsonObject.getString("inst_id"));
                    mDoEntity.setIcon(mJsonObject.getString("icon"));
                    mDoEntity.setCat_created_date(mJsonObject
                            .getString("created"));
                    mSEntities.add(mDoEntity);
                }
                // An empty array such as [] reaches here with size 0, so only the toast is shown
                // and no adapter is set.
                if (mSEntities.size() > 0) {
                    myAdapter = new MyAdapter(getActivity(),
                            R.layout.row_whatto_do, mSEntities);
                    myWhatToDoListView.setAdapter(myAdapter);
                    // The click listener is attached only once there is data to click.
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
     * Caches a row's two child views in its tag so a recycled row skips findViewById.
     */
    private class ViewHolder {
        ImageView WhatToDoCategoryImageView;
        TextView WhatToDoCategoryTextView;
    }

    /**
     * Renders each row from its own copy of the category list taken at construction, so later
     * changes to the passed list do not reach the rows.
     */
    public class MyAdapter extends ArrayAdapter<WhatToDoCategoryEntity> {
        private final LayoutInflater mInflater;
        private ArrayList<WhatToDoCategoryEntity> original;

        public MyAdapter(Context context, int textViewResourceId,
                         ArrayList<WhatToDoCategoryEntity> objects) {
            super(context, textViewResourceId, objects);
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.original = new ArrayList<WhatToDoCategoryEntity>(objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                try {
                    convertView = mInflater.inflate(R.layout.row_whatto_do,
                            parent, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                holder = new ViewHolder();
                holder.WhatToDoCategoryTextView = (TextView) convertView
                        .findViewById(R.id.WhatToDoTextView);
                holder.WhatToDoCategoryImageView = (ImageView) convertView
                        .findViewById(R.id.WhatToDoImageView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Position indexes the copy, which holds the same order as mSEntities at construction
            // time.
            WhatToDoCategoryEntity o = original.get(position);
            if (o != null) {
                try {
                    // Text colour comes from the host activity, so rows follow its theme.
                    holder.WhatToDoCategoryTextView.setTextColor(((BaseActivity) getActivity()).getTextColorAsBackground());
                    holder.WhatToDoCategoryTextView.setText(o.getCat_name());
                    // The icon is a bundled drawable named after the icon file, minus its extension
                    String fileNameWithoutExtn = o.getIcon().trim()
                            .substring(0, o.getIcon().trim().lastIndexOf('.'));
                    // The drawable is looked up by name; for icon " fire.png " the trimmed name
                    // has its last dot at index 4, giving "fire". A name with no dot makes
                    // substring throw, and a null icon throws too; both are caught below, so the
                    // image view keeps whatever it showed before. getIdentifier returns 0 when no
                    // drawable has that name.
                    int resfrontID = getResources().getIdentifier(
                            fileNameWithoutExtn, "drawable",
                            getActivity().getPackageName());
                    holder.WhatToDoCategoryImageView
                            .setImageResource(resfrontID);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return convertView;
        }

    }

    /**
     * Opens WhatToDoFragment for the tapped category in the main container, passing cat_id and
     * institute_id as arguments.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Position maps straight to mSEntities, which matches the adapter's order because both
        // come from the same parse.
        WhatToDoCategoryEntity entity = mSEntities.get(position);
        Bundle mBundle = new Bundle();
        mBundle.putString("cat_id", entity.getCat_id());
        mBundle.putString("institute_id", entity.getInstitute_id());
        ((MainDashBoardActivity) getActivity()).mFragmentManager = getActivity()
                .getSupportFragmentManager();
        ((MainDashBoardActivity) getActivity()).mFragmentTransaction = ((MainDashBoardActivity) getActivity()).mFragmentManager
                .beginTransaction();
        // The arguments are set before the transaction commits, so the new fragment can read them
        // once it is created.
        WhatToDoFragment mWhatToDoFragment = new WhatToDoFragment();
        mWhatToDoFragment.setArguments(mBundle);
        ((MainDashBoardActivity) getActivity()).mFragmentTransaction
                .setCustomAnimations(R.anim.slide_in_right,
                        R.anim.slide_out_left, R.anim.slide_in_left,
                        R.anim.slide_out_right);
        ((MainDashBoardActivity) getActivity()).mFragmentTransaction
                .replace(R.id.myMainLinearLayout, mWhatToDoFragment,
                        WhatToDoFragment.TAG);
        ((MainDashBoardActivity) getActivity()).mFragmentTransaction
                .addToBackStack(WhatToDoFragment.TAG);
        ((MainDashBoardActivity) getActivity()).mFragmentTransaction.commit();
    }

    /**
     * Holds one parsed category, with every value kept as a string. Being a non-static inner
     * class, each instance keeps a reference to the enclosing fragment.
     */
    public class WhatToDoCategoryEntity {
        /**
         * Public as well as reachable through the accessors below; created is stored exactly as
         * received, not parsed.
         */
        public String cat_id, cat_name, institute_id, icon, cat_created_date;

        public String getCat_id() {
            return cat_id;
        }

        public void setCat_id(String cat_id) {
            this.cat_id = cat_id;
        }

        public String getCat_name() {
            return cat_name;
        }

        public void setCat_name(String cat_name) {
            this.cat_name = cat_name;
        }

        public String getInstitute_id() {
            return institute_id;
        }

        public void setInstitute_id(String institute_id) {
            this.institute_id = institute_id;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getCat_created_date() {
            return cat_created_date;
        }

        public void setCat_created_date(String cat_created_date) {
            this.cat_created_date = cat_created_date;
        }
    }
}
