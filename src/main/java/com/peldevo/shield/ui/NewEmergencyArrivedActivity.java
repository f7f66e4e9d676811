/*
 * Shows a title-less prompt about a newly arrived emergency: Open sets the static
 * Consts.IS_USER_WANTS_TO_OPEN flag and closes, while Not now closes without touching it.
 */
package com.peldevo.shield.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.peldevo.shield.Consts;
import com.peldevo.shield.R;

public class NewEmergencyArrivedActivity extends Activity {

    private Button btnAlertDialogOpen, btnAlertDialogNotNow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_alert_new_emergency);

        btnAlertDialogOpen = (Button) findViewById(R.id.btn_alert_dialog_open);
        btnAlertDialogNotNow = (Button) findViewById(R.id.btn_alert_dialog_not_now);

        btnAlertDialogOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MainDashBoardActivity reads and clears this flag in onResume and then shows a
                // what-to-do screen.
                Consts.IS_USER_WANTS_TO_OPEN = true;
                finish();
            }
        });

        btnAlertDialogNotNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
