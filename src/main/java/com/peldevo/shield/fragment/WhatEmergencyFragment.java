/*
 * Offers three emergency choices as image buttons and routes each to a follow-up screen.
 * onCreateView inflates the layout, sets the title and colours three labels; onActivityCreated
 * then shows the host's back control and ties it to onBackPressed. Each tap shows a pressed image,
 * waits 100 ms on a main-thread Handler and restores it. It may store a PANIC_ENTRY value, then
 * replaces this fragment through the host's shared mFragmentManager and mFragmentTransaction
 * fields, adding a back-stack entry. Only the text choice builds a chat URL from stored
 * preferences and hands it to ChatFragment in its arguments.
 */
package com.peldevo.shield.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldevo.shield.R;
import com.peldevo.shield.preferences.PrefEntity;
import com.peldevo.shield.preferences.Preferences;
import com.peldevo.shield.ui.BaseActivity;
import com.peldevo.shield.ui.MainDashBoardActivity;

public class WhatEmergencyFragment extends Fragment implements
        View.OnClickListener {
    public static final String TAG = WhatEmergencyFragment.class.getSimpleName();
    /**
     * These are kept as fields because onClick matches the clicked view against them by reference;
     * the three labels are only coloured and need no field.
     */
    ImageView iv_define_campuspolice, iv_select_call_911, iv_select_text;
    View mView;

    /**
     * These lifecycle overrides only call through to Fragment and add no behaviour.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The title is set each time the view is built, so it is restored whenever Back pops this
        // screen in again.
        super.onCreateView(inflater, container, savedInstanceState);
        ((BaseActivity) getActivity()).tvScreenTitle.setText(getString(R.string.whatis_emergency));
        mView = inflater.inflate(R.layout.fragment_what_emergency, container,
                false);

        iv_define_campuspolice = (ImageView) mView.findViewById(R.id.iv_define_campuspolice);
        iv_define_campuspolice.setOnClickListener(this);

        iv_select_call_911 = (ImageView) mView.findViewById(R.id.iv_select_call_911);
        iv_select_call_911.setOnClickListener(this);

        iv_select_text = (ImageView) mView.findViewById(R.id.iv_select_text);
        iv_select_text.setOnClickListener(this);

        ((TextView) mView.findViewById(R.id.tv1_define_request_transport))
                .setTextColor(((BaseActivity) getActivity()).getTextColorAsBackground());
        ((TextView) mView.findViewById(R.id.tv1_select_text))
                .setTextColor(((BaseActivity) getActivity()).getTextColorAsBackground());
        ((TextView) mView.findViewById(R.id.tv1_select_call_911))
                .setTextColor(((BaseActivity) getActivity()).getTextColorAsBackground());

        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The back control is set up here rather than in onCreateView. Its listener calls the
        // activity's onBackPressed, which pops the most recent fragment back-stack entry when
        // there is one.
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
        // A view other than the three registered ones matches no branch and nothing happens.
        if (v == iv_define_campuspolice) {
            iv_define_campuspolice.setImageResource(R.drawable.emergency_campuspolice_hover);
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Back, a rotation or another choice may have taken this screen away meanwhile.
                    if (!isAdded())
                        return;
                    iv_define_campuspolice.setImageResource(R.drawable.emergency_campuspolice);
                    // Campus police stores "3" under PANIC_ENTRY and opens
                    // CallPublicSafetyFragment, the same value and screen as the dashboard's help
                    // button. Here both happen only after the 100 ms delay.
                    Preferences.setPreference(getActivity(), "PANIC_ENTRY", "3");
                    ((MainDashBoardActivity) getActivity()).mFragmentManager = getActivity()
                            .getSupportFragmentManager();
                    ((MainDashBoardActivity) getActivity()).mFragmentTransaction = ((MainDashBoardActivity) getActivity()).mFragmentManager
                            .beginTransaction();
                    CallPublicSafetyFragment mCallPublicSafetyFragment = new CallPublicSafetyFragment();
                    ((MainDashBoardActivity) getActivity()).mFragmentTransaction
                            .setCustomAnimations(R.anim.slide_in_right,
                                    R.anim.slide_out_left, R.anim.slide_in_left,
                                    R.anim.slide_out_right);
                    ((MainDashBoardActivity) getActivity()).mFragmentTransaction.replace(R.id.myMainLinearLayout,
                            mCallPublicSafetyFragment, CallPublicSafetyFragment.TAG);
                    ((MainDashBoardActivity) getActivity()).mFragmentTransaction.addToBackStack(CallPublicSafetyFragment.TAG);
                    ((MainDashBoardActivity) getActivity()).mFragmentTransaction.commit();
                }
            }, 100);

        } else if (v == iv_select_text) {
            // Tapping twice within 100 ms posts two runnables, and each commits its own
            // transaction.
            iv_select_text.setImageResource(R.drawable.emergency_text_hover);

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After detaching, getActivity() is null, and the host calls below would
                    // throw.
                    if (!isAdded())
                        return;
                    iv_select_text.setImageResource(R.drawable.emergency_text);
                    // The page name is appended straight after SERVER_URL, so that stored value
                    // decides the separator. The query values are joined as stored, without
                    // encoding. For example, INSTITUTE_ID "7", USER_ID "42", latitude "1.5" and
                    // longitude "2.5" give the query inst_id=7&userid=42&lat=1.5&long=2.5.
                    String url = Preferences
                            .getPreference(getActivity(), PrefEntity.SERVER_URL)
                            + "ireport_chat_app_view.php?"
                            + "inst_id="
                            + Preferences.getPreference(getActivity(), PrefEntity.INSTITUTE_ID)
                            + "&userid="
                            + Preferences.getPreference(getActivity(), PrefEntity.USER_ID)
                            + "&lat="
                            + Preferences.getPreference(getActivity(), "latitude")
                            + "&long="
                            + Preferences.getPreference(getActivity(), "longitude");

                    // The arguments are set before the commit, so ChatFragment can read the "URL"
                    // value and the "Identity" value "chat" from getArguments once it is created.
                    Bundle mBundle = new Bundle();
                    mBundle.putString("URL", url);
                    mBundle.putString("Identity", "chat");

                    ((MainDashBoardActivity) getActivity()).mFragmentManager = getActivity()
                            .getSupportFragmentManager();
                    ((MainDashBoardActivity) getActivity()).mFragmentTransaction = ((MainDashBoardActivity) getActivity()).mFragmentManager
                            .beginTransaction();
                    ChatFragment mChatFragment = new ChatFragment();
                    mChatFragment.setArguments(mBundle);
                    ((MainDashBoardActivity) getActivity()).mFragmentTransaction
                            .setCustomAnimations(R.anim.slide_in_right,
                                    R.anim.slide_out_left, R.anim.slide_in_left,
                                    R.anim.slide_out_right);
                    ((MainDashBoardActivity) getActivity()).mFragmentTransaction.replace(R.id.myMainLinearLayout,
                            mChatFragment, ChatFragment.TAG);
                    ((MainDashBoardActivity) getActivity()).mFragmentTransaction.addToBackStack(ChatFragment.TAG);
                    ((MainDashBoardActivity) getActivity()).mFragmentTransaction.commit();
                }
            }, 100);

        } else if (v == iv_select_call_911) {
            iv_select_call_911.setImageResource(R.drawable.service_call_hover);
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded())
                        return;
                    iv_select_call_911.setImageResource(R.drawable.service_call);
                    // The 911 choice stores "2" under PANIC_ENTRY, written before the transaction
                    // is built and committed.
                    Preferences.setPreference(getActivity(), "PANIC_ENTRY", "2");
                    ((MainDashBoardActivity) getActivity()).mFragmentManager = getActivity()
                            .getSupportFragmentManager();
                    ((MainDashBoardActivity) getActivity()).mFragmentTransaction = ((MainDashBoardActivity) getActivity()).mFragmentManager
                            .beginTransaction();
                    Call911Fragment mCall911Fragment = new Call911Fragment();
                    ((MainDashBoardActivity) getActivity()).mFragmentTransaction
                            .setCustomAnimations(R.anim.slide_in_right,
                                    R.anim.slide_out_left, R.anim.slide_in_left,
                                    R.anim.slide_out_right);
                    ((MainDashBoardActivity) getActivity()).mFragmentTransaction.replace(R.id.myMainLinearLayout,
                            mCall911Fragment, Call911Fragment.TAG);
                    ((MainDashBoardActivity) getActivity()).mFragmentTransaction.addToBackStack(Call911Fragment.TAG);
                    ((MainDashBoardActivity) getActivity()).mFragmentTransaction.commit();
                }
            }, 100);

        }
    }
}
