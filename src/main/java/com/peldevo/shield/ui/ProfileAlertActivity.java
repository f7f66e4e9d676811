/*
 * Asks for a PIN in a title-less window and returns RESULT_OK only when the entry equals the
 * "PIN_NOS" preference, while cancel or back closes it with no result set, which Android reports
 * as RESULT_CANCELED. The static mActivity and isVisible fields expose the live instance and
 * whether it is in the foreground; onDestroy and onPause reset them.
 */
package com.peldevo.shield.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.peldevo.shield.R;
import com.peldevo.shield.preferences.Preferences;
import com.peldevo.shield.utils.ToastUtils;

public class ProfileAlertActivity extends Activity {
    public static Activity mActivity = null;
    public static boolean isVisible = false;
    EditText edt_registration_pin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is set;
        // setFinishOnTouchOutside(false), available from Honeycomb, keeps a touch outside the
        // window from closing it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setFinishOnTouchOutside(false);
        }
        super.onCreate(savedInstanceState);
        mActivity = this;
        setContentView(R.layout.activity_profilealert);
        edt_registration_pin = (EditText) findViewById(R.id.edt_registration_pin);
        Button mContinueButton = (Button) findViewById(R.id.Continue);
        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares the exact text with no trimming, so a leading or trailing space makes
                // the PIN wrong; a wrong PIN only shows a toast and the window stays open.
                if (edt_registration_pin.getText().toString().equals(Preferences.getPreference(ProfileAlertActivity.this, "PIN_NOS"))) {
                    hideKeyboard();
                    setResult(RESULT_OK);
                    finish();
                    // Replaces the default closing animation, and must follow finish() to take
                    // effect.
                    overridePendingTransition(R.anim.stay, R.anim.slide_out_up);
                } else {
                    new ToastUtils(ProfileAlertActivity.this).showToast("Wrong PIN");
                }
            }
        });
        Button mCancelButton = (Button) findViewById(R.id.Cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.stay, R.anim.slide_out_up);
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        View view = getCurrentFocus();
        if (view != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    public void onBackPressed() {
        // The base call already finishes the activity; the custom exit animation then follows, as
        // in the button handlers.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_up);
    }
}
