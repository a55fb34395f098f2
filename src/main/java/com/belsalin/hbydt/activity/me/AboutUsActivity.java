/*
 * Reads the installed version name from the package manager and shows it in a formatted string. It
 * then asks the account's VersionUpdate whether a newer version is known and shows either the new
 * version's description or a fixed message. Nothing is fetched here; the screen shows whatever
 * state VersionUpdate already holds.
 */
package com.belsalin.hbydt.activity.me;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.account.VersionUpdate;

/**
 * Shows the app's version and whether the server offers a newer one.
 */
public class AboutUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        ((TextView) findViewById(R.id.title_center)).setText(R.string.screens_about_us);
        findViewById(R.id.menu_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Starts empty, so the formatter still gets a string if the package lookup throws.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.app_version)).setText(
                String.format(getString(R.string.app_version_name_formatter), versionName));
        VersionUpdate versionUpdate = mAccount.getVersionUpdate();
        TextView state = (TextView) findViewById(R.id.version_state);
        // When this is true, the description of the offered version is appended after the "new
        // version" prefix. Otherwise the fixed message is shown.
        if (versionUpdate.getUpdateStatus()) {
            state.setText(getString(R.string.me_new_version) + versionUpdate.getUpdateInfo().versionDescription);
        } else {
            state.setText(R.string.me_update_toast);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
