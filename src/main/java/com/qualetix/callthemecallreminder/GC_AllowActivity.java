/*
 * Shows a screen with one button that sends the user to the system notification-listener access
 * settings and then closes itself. onCreate sets GC_Utils.permission_flag, sizes the button to the
 * screen and attaches SettingsClickListener, which opens the settings screen by its action string.
 */
package com.qualetix.callthemecallreminder;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class GC_AllowActivity extends AppCompatActivity {
    ImageView Allow_button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gc_activity_allow);
        getSupportActionBar().hide();
        GC_Utils.permission_flag = true;
        Allow_button = findViewById(R.id.btn_main);
        setlayout();
        Allow_button.setOnClickListener(new SettingsClickListener(this));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    void setlayout() {

        // Sizes the button against a 1080x1920 reference: on a 720x1280 screen it becomes
        // 720*515/1080 = 343 by 1280*135/1920 = 90 pixels.
        LinearLayout.LayoutParams lp_origin = new LinearLayout.LayoutParams((getResources().getDisplayMetrics().widthPixels * 515) / 1080,
                (getResources().getDisplayMetrics().heightPixels * 135) / 1920);

        lp_origin.gravity = Gravity.CENTER;

        lp_origin.topMargin = 60;
        Allow_button.setLayoutParams(lp_origin);
    }

    class SettingsClickListener implements View.OnClickListener {

        final GC_AllowActivity allow;

        SettingsClickListener(GC_AllowActivity allow) {
            this.allow = allow;
        }

        @Override
        public void onClick(View v) {

            try {
                // If no activity handles this action, startActivity throws and the catch swallows
                // it. finish is then skipped, so this screen stays open.
                Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                allow.startActivity(intent);
                finish();
            } catch (Exception e) {
            }
        }

    }
}
