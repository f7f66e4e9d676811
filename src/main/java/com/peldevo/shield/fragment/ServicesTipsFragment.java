/*
 * Shows a services menu of four image buttons and opens what each one stands for. A tap swaps in a
 * pressed image; 100 ms later the normal image returns and the action runs: a direct phone call, a
 * SubmitTipFragment, a server status check, or a ProfileFragment. Navigation stores a fresh
 * transaction in the shared mFragmentManager and mFragmentTransaction fields of
 * MainDashBoardActivity, then replaces the main container and adds to the back stack. The status
 * check posts a Volley request through AppController. A modal progress dialog stays up until
 * either callback dismisses it, and the reply decides which of two fragments opens.
 */
package com.peldevo.shield.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.peldevo.shield.AppController;
import com.peldevo.shield.Consts;
import com.peldevo.shield.R;
import com.peldevo.shield.preferences.PrefEntity;
import com.peldevo.shield.preferences.Preferences;
import com.peldevo.shield.ui.BaseActivity;
import com.peldevo.shield.ui.MainDashBoardActivity;
import com.peldevo.shield.utils.CommonUtils;
import com.peldevo.shield.utils.ToastUtils;

import org.json.JSONObject;

/**
 * The host must extend BaseActivity for the title, colours and back control, and
 * MainDashBoardActivity for navigation; any other host makes these casts throw ClassCastException.
 */
public class ServicesTipsFragment extends Fragment implements View.OnClickListener {
    
    /**
     * Simple class name, in the same form as the TAG constants of the fragments below, which serve
     * as transaction and back-stack tags.
     */
    public final static String TAG = ServicesTipsFragment.class.getSimpleName();
    
    View mView;
    /**
     * onClick tells buttons apart by reference against these fields, so onCreateView must assign
     * them before any tap arrives.
     */
    ImageView iv_define_request_transport,iv_select_submit_a_tip,iv_select_importantnumber,
    iv_select_profile;
    
    /**
     * The single dialog for the status check, shared by checkIsAppActive and both Volley
     * callbacks; its isShowing state also blocks a second request while one is pending.
     */
    private Dialog progressDialog;
    
    @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // The result of super is discarded, because the inflated layout below is what this
            // method returns.
            super.onCreateView(inflater, container, savedInstanceState);
            
            ((BaseActivity) getActivity()).tvScreenTitle.setText(getString(R.string.serviceTips));
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            mView = inflater.inflate(R.layout.fragment_service_tips, container, false);
            
            
            // All four buttons send their clicks to this fragment's onClick.
            iv_define_request_transport = (ImageView) mView.findViewById(R.id.iv_define_request_transport);
            iv_define_request_transport.setOnClickListener(this);
            
            iv_select_submit_a_tip = (ImageView) mView.findViewById(R.id.iv_select_submit_a_tip);
            iv_select_submit_a_tip.setOnClickListener(this);
            
            iv_select_importantnumber = (ImageView) mView.findViewById(R.id.iv_select_importantnumber);
            iv_select_importantnumber.setOnClickListener(this);
            
            iv_select_profile = (ImageView) mView.findViewById(R.id.iv_select_profile);
            iv_select_profile.setOnClickListener(this);
            
            ((TextView) mView.findViewById(R.id.tv1_define_request_transport)).setTextColor(((BaseActivity) getActivity()).getTextColorAsBackground());
            ((TextView) mView.findViewById(R.id.tv1_select_submit_a_tip)).setTextColor(((BaseActivity) getActivity()).getTextColorAsBackground());
            ((TextView) mView.findViewById(R.id.tv1_select_importantnumber)).setTextColor(((BaseActivity) getActivity()).getTextColorAsBackground());
            ((TextView) mView.findViewById(R.id.tv1_select_profile)).setTextColor(((BaseActivity) getActivity()).getTextColorAsBackground());
            
            return mView;
        }
        
        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            
            ((BaseActivity) getActivity()).tvScreenBack.setVisibility(View.VISIBLE);
            
            ((BaseActivity) getActivity()).tvScreenBack.setOnClickListener(new View.OnClickListener() {
                
                @Override
                    public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }
        
        @Override
        public void onResume() {
            super.onResume();
        }
        
        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }
        
        @Override
        public void onDestroy() {
            super.onDestroy();
        }
        
        @Override
        public void onClick(View v) {
            // Every branch follows one pattern: show the pressed image at once, then restore it
            // and act after 100 ms. The Handler is built on the UI thread that delivers clicks, so
            // the Runnable also runs there and may touch views and fragments.
            if(v == iv_define_request_transport) {
                iv_define_request_transport.setImageResource(R.drawable.emergency_call_hover);
                Handler postHandler = new Handler();
                postHandler.postDelayed(new Runnable() {
                    public void run() {
                        iv_define_request_transport.setImageResource(R.drawable.emergency_call);
                            // ACTION_CALL places the call without showing the dialer, and the app
                            // needs the CALL_PHONE permission; without it startActivity throws
                            // SecurityException.
                            Intent intentCallFire = new Intent(Intent.ACTION_CALL);
                            intentCallFire.setData(Uri.parse("tel:(555)555-0100"));
                        startActivity(intentCallFire);
                    }
                }, 100);
            } else if(v == iv_select_submit_a_tip) {
                iv_select_submit_a_tip.setImageResource(R.drawable.service_submit_hover);
                Handler postHandler = new Handler();
                postHandler.postDelayed(new Runnable() {
                    public void run() {
                      iv_select_submit_a_tip.setImageResource(R.drawable.service_submit);

                       ((MainDashBoardActivity)getActivity()).mFragmentManager = getActivity().getSupportFragmentManager();
              ((MainDashBoardActivity)getActivity()).mFragmentTransaction = ((MainDashBoardActivity)getActivity()).mFragmentManager.beginTransaction();       

          SubmitTipFragment mSubmitTipFragment = new SubmitTipFragment();
              
            ((MainDashBoardActivity)getActivity()).mFragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

              ((MainDashBoardActivity)getActivity()).mFragmentTransaction.replace(R.id.myMainLinearLayout, mSubmitTipFragment, SubmitTipFragment.TAG);

              ((MainDashBoardActivity)getActivity()).mFragmentTransaction.addToBackStack(SubmitTipFragment.TAG);

              ((MainDashBoardActivity)getActivity()).mFragmentTransaction.commit();
                    }
                }, 100);
            } else if(v == iv_select_importantnumber) {
                iv_select_importantnumber.setImageResource(R.drawable.service_importantnumber_hover);
                Handler postHandler = new Handler();
                postHandler.postDelayed(new Runnable() {
                    public void run() {
                         iv_select_importantnumber.setImageResource(R.drawable.service_importantnumber);
                         
                       // ask the server whether the app is active: if the status is Active open
                       // WhatToDoCategoryFragment, else open WhatToDoFragment
                         
                     checkIsAppActive();
         
                    }
                }, 100);
            } else if(v == iv_select_profile) {
                iv_select_profile.setImageResource(R.drawable.service_profile_hover);
                Handler postHandler = new Handler();
                postHandler.postDelayed(new Runnable() {
                    public void run() {
                        iv_select_profile.setImageResource(R.drawable.service_profile);

                        //ProfileFragment

                        Bundle mBundle = new Bundle();
                        // The bundle is set as the new fragment's arguments before commit; only
                        // ProfileFragment gives the "form" entry its meaning.
                        mBundle.putString("form", "profile");

                         ((MainDashBoardActivity)getActivity()).mFragmentManager = getActivity().getSupportFragmentManager();
                ((MainDashBoardActivity)getActivity()).mFragmentTransaction = ((MainDashBoardActivity)getActivity()).mFragmentManager.beginTransaction();       

            ProfileFragment mProfileFragment = new ProfileFragment();

                mProfileFragment.setArguments(mBundle);
              
              ((MainDashBoardActivity)getActivity()).mFragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

                ((MainDashBoardActivity)getActivity()).mFragmentTransaction.replace(R.id.myMainLinearLayout, mProfileFragment, ProfileFragment.TAG);

                ((MainDashBoardActivity)getActivity()).mFragmentTransaction.addToBackStack(ProfileFragment.TAG);

                ((MainDashBoardActivity)getActivity()).mFragmentTransaction.commit();
                    }
                }, 100);
            }
        }
       /**
        * Asks the server for a status and opens the matching screen. For example, "Active" stores
        * true under "is_app_active" and opens WhatToDoCategoryFragment, while "Inactive", or
        * "active" in another case, stores false and opens WhatToDoFragment. A missing status, bad
        * JSON or a network error leaves the user here with a toast.
        */
       public void checkIsAppActive() {
               
              
               
               // A second tap before the reply asks nothing more: its dialog would hide the first
               // one, which then no listener dismisses.
               if (progressDialog != null && progressDialog.isShowing()) {
                   return;
               }
               // The dialog takes the host's background and text colours. It cannot be cancelled
               // by back or by touching outside, so only the callbacks below close it.
               progressDialog = CommonUtils.getCustomProgressBar(getActivity(),((BaseActivity)getActivity()).getBackgroundColor(),((BaseActivity)getActivity()).getTextColor() );
               progressDialog.show();
               progressDialog.setCancelable(false);
               progressDialog.setCanceledOnTouchOutside(false);
               
               
             // The query is appended straight to the stored server URL, so that value must already
             // end where a parameter can follow, such as with a '?'. The parameters travel in the
             // URL even though the method is POST.
             String URLCheckApp = Preferences.getPreference(getActivity(), PrefEntity.INSTITUTE_SERVER_URL) + "api_name=checkEmergencyResponseCatStatus&inst_id=" + Preferences.getPreference(getActivity(), PrefEntity.INSTITUTE_ID);
             
             // Volley delivers both the response and error callbacks on the main thread, so they
             // can use the dialog and the fragment manager directly.
             StringRequest strReqCheckApp = new StringRequest(Request.Method.POST, URLCheckApp, new Response.Listener<String>() {

         @Override
         public void onResponse(String response) {
             // The raw reply is logged only when the debug flag in Consts is set.
             if (Consts.IS_DEBUG) {
               Log.d("Log", "Response : " + response);
             }
           
             // The dialog is dismissed before parsing, so it closes both on a good reply and on
             // one the catch below handles.
             if (progressDialog != null && progressDialog.isShowing()) {
              progressDialog.dismiss();
            }

             try {
               JSONObject jsonObject = new JSONObject(response);
               
               // getString throws if "status" is absent. The catch below then skips both
               // navigation and the preference write, and the user stays on this screen with a
               // message.
               String str_status = jsonObject.getString("status");    
               
               // compareTo returning 0 means exact, case-sensitive equality with "Active".
               if(str_status.compareTo("Active") == 0) {
                 
                 // The outcome is saved under "is_app_active" so other screens can read it without
                 // asking the server again.
                 Preferences.setPreference(getActivity(), "is_app_active", true);
                 
                 ((MainDashBoardActivity)getActivity()).mFragmentManager = getActivity().getSupportFragmentManager();
                   ((MainDashBoardActivity)getActivity()).mFragmentTransaction = ((MainDashBoardActivity)getActivity()).mFragmentManager.beginTransaction();       

                   WhatToDoCategoryFragment whatToDoCategoryFragment = new WhatToDoCategoryFragment();
                   
                     ((MainDashBoardActivity)getActivity()).mFragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

                     ((MainDashBoardActivity)getActivity()).mFragmentTransaction.replace(R.id.myMainLinearLayout, whatToDoCategoryFragment, WhatToDoCategoryFragment.TAG);

                     ((MainDashBoardActivity)getActivity()).mFragmentTransaction.addToBackStack(WhatToDoCategoryFragment.TAG);

                     ((MainDashBoardActivity)getActivity()).mFragmentTransaction.commit();
               } else {
                 
                 // Any status other than exactly "Active" counts as inactive.
                 Preferences.setPreference(getActivity(), "is_app_active", false);
                 
                 ((MainDashBoardActivity)getActivity()).mFragmentManager = getActivity().getSupportFragmentManager();
                   ((MainDashBoardActivity)getActivity()).mFragmentTransaction = ((MainDashBoardActivity)getActivity()).mFragmentManager.beginTransaction();       

                   WhatToDoFragment mWhatToDoFragment = new WhatToDoFragment();
                
                     ((MainDashBoardActivity)getActivity()).mFragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

                     ((MainDashBoardActivity)getActivity()).mFragmentTransaction.replace(R.id.myMainLinearLayout, mWhatToDoFragment, WhatToDoFragment.TAG);

                     ((MainDashBoardActivity)getActivity()).mFragmentTransaction.addToBackStack(WhatToDoFragment.TAG);

                     ((MainDashBoardActivity)getActivity()).mFragmentTransaction.commit();
               }
               
             } catch (Exception e) {
               // The catch covers everything in the try block, so errors raised while building or
               // committing the transaction also end here with only a toast.
               e.printStackTrace();
               // A reply can arrive after the fragment has detached; the check skips the toast
               // then, because getString needs an attached fragment.
               if (getActivity() != null) {
                   new ToastUtils(getActivity()).showToast(getString(R.string.something_wrong_alert));
               }
             }
             
         }
       }, new Response.ErrorListener() {
         
         @Override
         public void onErrorResponse(VolleyError error) {
             // This callback runs on network failures, timeouts and HTTP error statuses; it logs
             // the message without branching on the error type.
             VolleyLog.e("", "Error: " + error.getMessage());
             if (progressDialog != null && progressDialog.isShowing()) {
                 progressDialog.dismiss();
               }

             // As in the success path, the toast is shown only while the fragment is still
             // attached to an activity.
             if (getActivity() != null) {
                 new ToastUtils(getActivity()).showToast(getString(R.string.something_wrong_alert));
             }
         }
       });
        // The request is handed to the application-wide queue held by AppController, together with
        // the string "REGISTER_USER".
        AppController.getInstance().addToRequestQueue(strReqCheckApp, "REGISTER_USER");
   }
    }
