/*
 * Settings hub that opens the video, alarm and Bluetooth screens and shows and clears the cache
 * size. Every value shown comes from the inherited mAccount, through its config flags and its
 * cached-file helpers. The alarm and Bluetooth screens are started for a result, and
 * onActivityResult tells them apart by request code. After the alarm screen it redraws the alarm
 * label. After the system Bluetooth prompt it opens BlueToothActivity only if the user agreed. The
 * cache size is worked out asynchronously, so the label is filled in whenever the callback
 * arrives.
 */
package com.belsalin.hbydt.activity.me;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.account.Account;

public class SettingActivity extends BaseActivity {

    /**
     * Request codes that onActivityResult switches on; they must stay distinct from each other.
     */
    static final int REQUEST_ALARM_SETTING = 60, REQUEST_BLUETOOTH_ENABLE = 61;
    /**
     * Byte thresholds for showCacheSize; ONE_MB is 1024 * 1024 = 1048576 bytes.
     */
    static final long ONE_KB = 1024, ONE_MB = ONE_KB * ONE_KB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);
        initView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Uses the reverse of the slide_in_right/slide_out_left pair that forward navigation uses,
        // so leaving slides the other way.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code is ignored here.
        switch (requestCode) {
            case REQUEST_ALARM_SETTING:
                showAlarmState();
                break;
            case REQUEST_BLUETOOTH_ENABLE:
                // A cancelled Bluetooth prompt leaves the user on this screen without opening the
                // Bluetooth page.
                if(RESULT_OK == resultCode) {
                    Intent intent = new Intent(this, BlueToothActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
                break;
        }
    }

    private void initView() {
        View menuBack = findViewById(R.id.menu_back);
        menuBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        View videoSetting = findViewById(R.id.video_setting);
        videoSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, VideoSettingActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        View alarmSetting = findViewById(R.id.alarm_setting);
        alarmSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, AlarmSettingActivity.class);
                // Started for a result so that returning through onActivityResult re-reads the
                // alarm flag, which that screen may have changed.
                startActivityForResult(intent, REQUEST_ALARM_SETTING);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        // Draws the initial alarm label before the user has visited the alarm screen.
        showAlarmState();

        View secretSetting = findViewById(R.id.secret_setting);
        // The row is hidden below API 18 (JELLY_BEAN_MR2) or when the device reports no Bluetooth
        // adapter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
                || BluetoothAdapter.getDefaultAdapter() == null) {
            secretSetting.setVisibility(View.GONE);
        }
        secretSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If Bluetooth is off, the system is asked to enable it; the outcome comes back as
                // REQUEST_BLUETOOTH_ENABLE.
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableIntent, REQUEST_BLUETOOTH_ENABLE);
                }
                else {
                    Intent intent = new Intent(SettingActivity.this, BlueToothActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        });

        View cacheSetting = findViewById(R.id.cache_setting);
        cacheSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAccount.clearCachedFiles();
                // Shows zero straight after clearing instead of measuring the cache again.
                showCacheSize(0);
                Toast.makeText(v.getContext(), R.string.cache_cleared, Toast.LENGTH_SHORT).show();
            }
        });
        // Measures asynchronously; any nonzero error is displayed as a zero-size cache.
        mAccount.calculateCachedFileSize(new Account.CalculateCachedFileSizeCallback() {
            @Override
            public void onCalculateCachedFileSize(int error, long cachedSize, Object tag) {
                if (error == 0) {
                    showCacheSize(cachedSize);
                }
                else {
                    showCacheSize(0);
                }
            }
        }, null);
    }

    /**
     * Reads the flag from the account config on every call, so it reflects changes saved by the
     * alarm screen.
     */
    void showAlarmState() {
        TextView alarmState = (TextView) findViewById(R.id.alarm_state);
        boolean enableAlarm = mAccount.getConfig().getEnableAlarm();
        if (enableAlarm) {
            alarmState.setText(R.string.me_setting_on);
        }
        else {
            alarmState.setText(R.string.me_setting_off);
        }
    }

    /**
     * Sizes below 1 MB are shown in KB and larger ones in MB; the division by a double keeps
     * fractions. For example, 524288 bytes gives 512.0 for the KB formatter, 3145728 bytes gives
     * 3.0 for the MB formatter, and 0 gives 0.0 KB.
     */
    void showCacheSize(long size) {
        String cacheSizeString;
        if (size < ONE_MB) {
            String formatter = getResources().getString(R.string.cache_kb_size_formatter);
            cacheSizeString = String.format(formatter, size / (double) ONE_KB);
        }
        else {
            String formatter = getResources().getString(R.string.cache_mb_size_formatter);
            cacheSizeString = String.format(formatter, size / (double) ONE_MB);
        }
        TextView cacheSize = (TextView) findViewById(R.id.cache_size);
        cacheSize.setText(cacheSizeString);
    }

}
