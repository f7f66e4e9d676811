/*
 * Shows a web page chosen by the fragment's arguments inside a WebView, with a thin progress bar
 * that follows each load. onCreateView sets up the WebView and attaches two clients: a chrome
 * client passes load progress to the bar, and a view client keeps link clicks inside the WebView
 * and shows or hides the bar. If the network is available, it reads "URL" and "Identity" from the
 * arguments. An Identity of "chat" loads the URL directly, and "whattodo" loads it through an
 * embedding viewer; each case also sets the host activity's title. With no network, only a toast
 * appears and nothing is loaded.
 */
package com.peldevo.shield.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peldevo.shield.Consts;
import com.peldevo.shield.R;
import com.peldevo.shield.smoothprogressbar.SmoothProgressBar;
import com.peldevo.shield.ui.BaseActivity;
import com.peldevo.shield.utils.CommonUtils;
import com.peldevo.shield.utils.ToastUtils;

public class ChatFragment extends Fragment {

    /**
     * Replaces the WebView's default user agent string in onCreateView.
     */
    private static final String MOBILE_USER_AGENT = "Mozilla/5.0 (Linux; <Android Version>; <Build Tag etc.>)" +
            "AppleWebKit/<WebKit Rev> " +
            "(KHTML, like Gecko) Chrome/<Chrome Rev> Mobile" +
            "Safari/<WebKit Rev>";
    private WebView wvSupport;
    private SmoothProgressBar progressBarSupport;
    public static final String TAG = ChatFragment.class.getSimpleName();
    public View viewSupport;
    /**
     * Filled from the "URL" argument; it stays empty when the fragment has no arguments or there
     * is no network.
     */
    String url = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated without a parent; the fragment manager attaches the returned view.
        viewSupport = inflater.inflate(R.layout.fragment_chat, null, false);
        progressBarSupport = (SmoothProgressBar) viewSupport.findViewById(R.id.progressBarSupport);
        // WebChromeClient reports progress from 0 to 100, so a max of 100 lets onProgressChanged
        // pass the value straight through.
        progressBarSupport.setMax(100);
        wvSupport = (WebView) viewSupport.findViewById(R.id.wvSupport);
        wvSupport.getSettings().setJavaScriptEnabled(true);
        wvSupport.getSettings().setLoadWithOverviewMode(true);
        wvSupport.getSettings().setBuiltInZoomControls(true);
        wvSupport.getSettings().setUserAgentString(MOBILE_USER_AGENT);
        wvSupport.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        wvSupport.setFocusable(true);
        // Gives the WebView focus so key input goes to the loaded page rather than to other views.
        wvSupport.requestFocus(View.FOCUS_DOWN);
        wvSupport.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                progressBarSupport.setProgress(newProgress);
            }
        });


        wvSupport.setWebViewClient(new WebViewClient() {
            // Loading the URL here and returning true keeps every followed link inside this
            // WebView instead of handing it to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each new load shows the bar again from 0, because onPageFinished hid it after
                // the previous page.
                progressBarSupport.setVisibility(View.VISIBLE);
                progressBarSupport.setProgress(0);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBarSupport.setVisibility(View.GONE);
                progressBarSupport.setProgress(100);

                // Focus is requested again after each load so the new content can take key input.
                wvSupport.requestFocus(View.FOCUS_DOWN);
                super.onPageFinished(view, url);
            }
        });

        // The arguments are read only when the network is up; otherwise the WebView stays blank.
        if (CommonUtils.isNetworkAvailable(getActivity())) {
            progressBarSupport.setProgress(0);
            if (getArguments() != null) {
                url = (String) getArguments().get("URL");
                String Identity = (String) getArguments().get("Identity");
                if (Consts.IS_DEBUG)
                    Log.d("Log", "Agr : " + getArguments().get("URL"));
                if (Consts.IS_DEBUG)
                    Log.d("Log", "Agr : " + getArguments().get("Identity"));

                // compareTo returning 0 means exact string equality; any Identity other than
                // "chat" or "whattodo" loads nothing and leaves the title unchanged.
                if (Identity.compareTo("chat") == 0) {
                    //setting screen title
                    ((BaseActivity) getActivity()).tvScreenTitle.setText(getString(R.string.chat));
                    wvSupport.loadUrl(url);

                } else if (Identity.compareTo("whattodo") == 0) {
                    // The passed URL is appended to the viewer's embed address, so the viewer
                    // renders the document instead of the WebView loading it directly.
                    wvSupport.loadUrl("https://docs.google.com/gview?embedded=true&url=" + url);
                    //setting screen title from the passed title
                    ((BaseActivity) getActivity()).tvScreenTitle.setText((String) getArguments().get("title"));
                }
            }
        } else {
            new ToastUtils(getActivity()).showToast(getResources().getString(R.string.check_internet_alert));
        }
        return viewSupport;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
