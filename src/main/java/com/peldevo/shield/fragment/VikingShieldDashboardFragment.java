/*
 * Shows the main dashboard: a help button and five image tiles, all handled by this fragment's
 * onClick. onCreateView inflates the layout, resets the host's title bar and colours the tile
 * labels. onClick then decides by view identity what to do. The help button swaps in the
 * public-safety screen at once. Each tile first shows a pressed image, waits 100 ms on a Handler
 * and restores it. It then either replaces this fragment through the host's shared
 * mFragmentManager and mFragmentTransaction fields or starts a phone call. Every path casts the
 * host to BaseActivity or MainDashBoardActivity, so it must be one of those classes or the cast
 * throws.
 */
package com.peldevo.shield.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldevo.shield.R;
import com.peldevo.shield.preferences.Preferences;
import com.peldevo.shield.ui.BaseActivity;
import com.peldevo.shield.ui.MainDashBoardActivity;

public class VikingShieldDashboardFragment extends Fragment implements
        View.OnClickListener {
    public static final String TAG = VikingShieldDashboardFragment.class.getSimpleName();
    /**
     * Views found in onCreateView; onClick compares the clicked view against these by reference,
     * so they always belong to the view currently shown.
     */
    Button getHelpButton;
    View mView;
    ImageView iviReport, ivCar, ivServiceTips, ivFriendWatch, ivWalk;
    TextView tvServiceTipsValue, tvFriendWatch, tviReport, tvDriving, tvWalk;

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
        // This runs each time the view is built, including when Back pops this fragment in again,
        // so the title and hidden back control are reset on every return.
        super.onCreateView(inflater, container, savedInstanceState);
        ((BaseActivity) getActivity()).tvScreenTitle.setText(getString(R.string.app_name));
        ((BaseActivity) getActivity()).tvScreenBack.setVisibility(View.GONE);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_studentshield_dashboard,
                container, false);

        getHelpButton = (Button) mView.findViewById(R.id.getHelpButton);
        getHelpButton.setOnClickListener(this);

        tviReport = (TextView) mView.findViewById(R.id.tv_iReport);
        tvDriving = (TextView) mView.findViewById(R.id.tv_driving);
        tvServiceTipsValue = (TextView) mView.findViewById(R.id.tv_service_tips);
        tvFriendWatch = (TextView) mView.findViewById(R.id.tvfriend_watch);
        tvWalk = (TextView) mView.findViewById(R.id.tv1_walk);

        iviReport = (ImageView) mView.findViewById(R.id.iv_ireport);
        iviReport.setOnClickListener(this);

        ivCar = (ImageView) mView.findViewById(R.id.iv_car);
        ivCar.setOnClickListener(this);

        ivServiceTips = (ImageView) mView.findViewById(R.id.iv_service_tips);
        ivServiceTips.setOnClickListener(this);

        ivFriendWatch = (ImageView) mView.findViewById(R.id.iv_friend_watch);
        ivFriendWatch.setOnClickListener(this);

        ivWalk = (ImageView) mView.findViewById(R.id.iv_walk);
        ivWalk.setOnClickListener(this);

        // All five labels take the colour returned by the host's getTextColorAsBackground, read
        // from the activity again for each label.
        tviReport.setTextColor(((BaseActivity) getActivity()).getTextColorAsBackground());
        tvDriving.setTextColor(((BaseActivity) getActivity()).getTextColorAsBackground());
        tvServiceTipsValue.setTextColor(((BaseActivity) getActivity()).getTextColorAsBackground());
        tvFriendWatch.setTextColor(((BaseActivity) getActivity()).getTextColorAsBackground());
        tvWalk.setTextColor(((BaseActivity) getActivity()).getTextColorAsBackground());

        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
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

    /**
     * Clicks arrive on the main thread, so each new Handler() below binds to the main looper and
     * its delayed runnable runs there too. A view other than the six registered ones matches no
     * branch and nothing happens.
     */
    @Override
    public void onClick(View v) {
        if (v == getHelpButton) {
            // The preference is written before the transaction is built and committed.
            Preferences.setPreference(getActivity(), "PANIC_ENTRY", "3");
            ((MainDashBoardActivity) getActivity()).mFragmentManager = getActivity()
                    .getSupportFragmentManager();
            ((MainDashBoardActivity) getActivity()).mFragmentTransaction = ((MainDashBoardActivity) getActivity()).mFragmentManager
                    .beginTransaction();
            // The transaction lives on the host's mFragmentManager and mFragmentTransaction
            // fields, which every branch overwrites. The four animations are enter, exit,
            // pop-enter and pop-exit, and addToBackStack lets Back bring the dashboard back with
            // the reverse slide.
            CallPublicSafetyFragment mCallPublicSafetyFragment = new CallPublicSafetyFragment();
            ((MainDashBoardActivity) getActivity()).mFragmentTransaction
                    .setCustomAnimations(R.anim.slide_in_right,
                            R.anim.slide_out_left, R.anim.slide_in_left,
                            R.anim.slide_out_right);
            ((MainDashBoardActivity) getActivity()).mFragmentTransaction.replace(R.id.myMainLinearLayout,
                    mCallPublicSafetyFragment, CallPublicSafetyFragment.TAG);
            ((MainDashBoardActivity) getActivity()).mFragmentTransaction.addToBackStack(CallPublicSafetyFragment.TAG);
            ((MainDashBoardActivity) getActivity()).mFragmentTransaction.commit();
        } else if (v == ivServiceTips) {
            // The pressed image stays for 100 ms, then the runnable restores the normal one before
            // navigating. Tapping twice inside that window posts two runnables, and each commits
            // its own transaction.
            ivServiceTips.setImageResource(R.drawable.service_tips_hover);
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Back, a rotation or another tile may have taken this screen away meanwhile.
                    if (!isAdded())
                        return;
                    ivServiceTips.setImageResource(R.drawable.appdesign_service);

                    ((MainDashBoardActivity) getActivity()).mFragmentManager = getActivity()
                            .getSupportFragmentManager();
                    ((MainDashBoardActivity) getActivity()).mFragmentTransaction = ((MainDashBoardActivity) getActivity()).mFragmentManager
                            .beginTransaction();
                    ServicesTipsFragment mServicesTipsFragment = new ServicesTipsFragment();
                    ((MainDashBoardActivity) getActivity()).mFragmentTransaction
                            .setCustomAnimations(R.anim.slide_in_right,
                                    R.anim.slide_out_left, R.anim.slide_in_left,
                                    R.anim.slide_out_right);
                    ((MainDashBoardActivity) getActivity()).mFragmentTransaction.replace(R.id.myMainLinearLayout,
                            mServicesTipsFragment, ServicesTipsFragment.TAG);
                    ((MainDashBoardActivity) getActivity()).mFragmentTransaction.addToBackStack(ServicesTipsFragment.TAG);
                    ((MainDashBoardActivity) getActivity()).mFragmentTransaction.commit();
                }
            }, 100);
        } else if (v == ivFriendWatch) {
            // The friend-watch tile uses the ireport_hover and ireport images for its pressed and
            // normal states.
            ivFriendWatch.setImageResource(R.drawable.ireport_hover);
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Once the fragment is detached, getActivity() returns null, and the calls
                    // through it below would throw a NullPointerException.
                    if (!isAdded())
                        return;
                    ivFriendWatch.setImageResource(R.drawable.ireport);

                    ((MainDashBoardActivity) getActivity()).mFragmentManager = getActivity()
                            .getSupportFragmentManager();
                    ((MainDashBoardActivity) getActivity()).mFragmentTransaction = ((MainDashBoardActivity) getActivity()).mFragmentManager
                            .beginTransaction();
                    FriendWatchFragment mFriendWatchFragment = new FriendWatchFragment();
                    ((MainDashBoardActivity) getActivity()).mFragmentTransaction
                            .setCustomAnimations(R.anim.slide_in_right,
                                    R.anim.slide_out_left, R.anim.slide_in_left,
                                    R.anim.slide_out_right);
                    ((MainDashBoardActivity) getActivity()).mFragmentTransaction.replace(R.id.myMainLinearLayout,
                            mFriendWatchFragment, FriendWatchFragment.TAG);
                    ((MainDashBoardActivity) getActivity()).mFragmentTransaction.addToBackStack(FriendWatchFragment.TAG);
                    ((MainDashBoardActivity) getActivity()).mFragmentTransaction.commit();
                }
            }, 100);
        } else if (v == ivCar) {
            // The car tile places a call instead of switching fragments.
            ivCar.setImageResource(R.drawable.car_hover);
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded())
                        return;
                    ivCar.setImageResource(R.drawable.car);

                    // ACTION_CALL dials straight away instead of opening the dialler, which the
                    // platform allows only with the CALL_PHONE permission granted.
                    Intent intentCallFire = new Intent(Intent.ACTION_CALL);
                    intentCallFire.setData(Uri.parse("tel:" + "(555) 555-0100"));
                    // startActivity needs the fragment to have a host, which the isAdded check
                    // above guarantees at this point.
                    startActivity(intentCallFire);
                }
            }, 100);
        } else if (v == ivWalk) {
            ivWalk.setImageResource(R.drawable.walk_hover);
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded())
                        return;
                    ivWalk.setImageResource(R.drawable.walk);

                    Intent intentCallFire = new Intent(Intent.ACTION_CALL);
                    // The walk tile dials the same number as the car tile.
                    intentCallFire.setData(Uri.parse("tel:" + "(555) 555-0100"));
                    startActivity(intentCallFire);
                }
            }, 100);
        } else if (v == iviReport) {
            // The order of images here is the reverse of the other tiles: ireport is set on tap
            // and ireport_hover when the runnable runs.
            iviReport.setImageResource(R.drawable.ireport);
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded())
                        return;
                    iviReport.setImageResource(R.drawable.ireport_hover);

                    ((MainDashBoardActivity) getActivity()).mFragmentManager = getActivity()
                            .getSupportFragmentManager();
                    ((MainDashBoardActivity) getActivity()).mFragmentTransaction = ((MainDashBoardActivity) getActivity()).mFragmentManager
                            .beginTransaction();
                    // This branch calls no setCustomAnimations, so the replacement plays no custom
                    // slide in either direction.
                    SubmitTipFragment mSubmitTipFragment = new SubmitTipFragment();
                    ((MainDashBoardActivity) getActivity()).mFragmentTransaction.replace(R.id.myMainLinearLayout,
                            mSubmitTipFragment, SubmitTipFragment.TAG);
                    ((MainDashBoardActivity) getActivity()).mFragmentTransaction.addToBackStack(SubmitTipFragment.TAG);
                    ((MainDashBoardActivity) getActivity()).mFragmentTransaction.commit();
                }
            }, 100);
        }
    }
}
