/*
 * Looks up a Device from the account by its serial, then fills an ArrayAdapter of AlarmParam from
 * that device's Alarm object. Every path ends in showAlarms, which clears the unread count and
 * rereads getAlarmInfo(): the first fetch started in onCreate, pull-to-refresh, a tap on the
 * footer, and each ACTION_DEVICE_ALARM_CHANGED broadcast. Each of the three fetches reports
 * through an AlarmCallback, which stops the refresh spinner, toasts a non-zero error code and then
 * redraws. The receiver is registered in onResume and unregistered in onPause, so broadcasts
 * redraw the list only while the screen is in front.
 */
package com.belsalin.hbydt.activity.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.device.Alarm;
import com.belsalin.hbydt.manager.device.Device;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.widget.YdtTwinklingHeadView;
import com.belsalin.ydtsdk.AlarmParam;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Lists the alarms of the device given by the "DeviceSn" extra, newest first. Opening the list
 * marks them read; pull down refreshes, the footer loads older ones, an alarm opens its pictures.
 */
public class AlarmListActivity extends BaseActivity {

    /**
     * Names of the alarm types "10001" to "10008", in that order.
     */
    static final int[] TYPE_NAMES = {R.string.device_alarm_disk_err, R.string.device_alarm_video_loss,
            R.string.device_alarm_high_temperature, R.string.device_alarm_disk_full, R.string.device_alarm_shelter,
            R.string.device_alarm_motion_detect, R.string.device_alarm_sensor_alarm, R.string.device_alarm_romote_sensor_alarm};

    /**
     * Null only when the serial is unknown, and in that case the screen finishes inside onCreate.
     */
    Device mDevice;
    List<AlarmParam> mAlarms;
    AlarmAdapter mAdapter;
    TwinklingRefreshLayout mRefreshLayout;
    /**
     * Turns an alarm's alarmTime, read as epoch milliseconds by new Date, into the second line of
     * each row.
     */
    final SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Redraws from the data the Alarm object already holds and starts no new fetch.
     */
    final BroadcastReceiver mAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showAlarms();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_list);
        // An unknown serial gives null here, and the screen closes before any view is wired.
        // onResume checks mDevice for this case.
        mDevice = mAccount.findDeviceBySn(getIntent().getStringExtra(DeviceDetailActivity.REQUEST_DEVICE_SN));
        if (mDevice == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.title_center)).setText(R.string.screens_alarm_list);
        findViewById(R.id.menu_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ListView list = (ListView) findViewById(R.id.alarm_list);
        // The footer is a plain TextView. The ListView counts it as the row after the last alarm,
        // so a tap on it reaches onItemClick like any other row.
        TextView footer = new TextView(this);
        footer.setPadding(0, 24, 0, 24);
        footer.setGravity(android.view.Gravity.CENTER);
        footer.setText(R.string.screens_load_more);
        list.addFooterView(footer);
        mAdapter = new AlarmAdapter();
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer's position is one past the last adapter row. With 20 alarms, rows 0
                // to 19 open pictures and position 20 loads older alarms.
                if (position >= mAdapter.getCount()) {
                    mDevice.getAlarm().loadMoreAlarm(new AlarmCallback(), null);
                    return;
                }
                Intent intent = new Intent(AlarmListActivity.this, BrowsePicturesActivity.class);
                // The picture screen gets the alarm's id and the device serial under these two
                // keys.
                intent.putExtra("alarmId", mAdapter.getItem(position).alarmId);
                intent.putExtra("deviceSn", mDevice.getDeviceSn());
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        mRefreshLayout = (TwinklingRefreshLayout) findViewById(R.id.refresh_alarm_list);
        mRefreshLayout.setHeaderView(new YdtTwinklingHeadView(this));
        // The refresh layout's own load-more gesture is off because the footer row does that job.
        mRefreshLayout.setEnableLoadmore(false);
        mRefreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // A fresh AlarmCallback is made for each fetch, and the null is passed as the
                // fetch's tag.
                mDevice.getAlarm().refreshAlarm(new AlarmCallback(), null);
            }
        });
        // This first fetch runs in the background. Until it finishes, the showAlarms call in
        // onResume displays whatever the device already holds.
        mDevice.getAlarm().refreshAlarm(new AlarmCallback(), null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mDevice != null) {
            // Registered again on every resume because onPause removes it.
            LocalBroadcastManager.getInstance(this).registerReceiver(mAlarmReceiver,
                    new IntentFilter(Alarm.ACTION_DEVICE_ALARM_CHANGED));
            // Alarms can change while another screen is on top and the receiver is off, so the
            // list is redrawn on return.
            showAlarms();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAlarmReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Shows the alarms the device holds now; the ones on screen count as read.
     */
    void showAlarms() {
        // Whatever is about to be shown counts as read, so the count is cleared before the rows
        // are filled.
        mDevice.getAlarm().clearUnreadCount();
        // Clearing first makes the adapter a copy of getAlarmInfo() rather than a list that keeps
        // growing on every redraw.
        mAdapter.clear();
        mAdapter.addAll(mDevice.getAlarm().getAlarmInfo());
    }

    /**
     * The same callback serves the first fetch, pull-to-refresh and load-more. When no refresh is
     * under way, finishRefreshing is simply called anyway.
     */
    class AlarmCallback implements FinishCallback {
        @Override
        public void onFinish(int error, Object tag) {
            mRefreshLayout.finishRefreshing();
            if (error != 0) {
                Toast.makeText(AlarmListActivity.this, ManagerError.getErrorMessage(AlarmListActivity.this, error),
                        Toast.LENGTH_SHORT).show();
            }
            // The list is redrawn even after an error, so the alarms already held stay on screen
            // beside the toast.
            showAlarms();
        }
    }

    class AlarmAdapter extends ArrayAdapter<AlarmParam> {
        AlarmAdapter() {
            // text1 is the field the base adapter fills with the item's toString(). getView then
            // overwrites both lines.
            super(AlarmListActivity.this, android.R.layout.simple_list_item_2, android.R.id.text1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter inflates or reuses the two-line row and fills text1, which the
            // lines below replace.
            View view = super.getView(position, convertView, parent);
            AlarmParam ap = getItem(position);
            int type = -1;
            try {
                // Maps the type code to an index into TYPE_NAMES. For example, "10003" gives 2,
                // the high-temperature name. "10009" gives 8, which is out of range, and a
                // non-numeric code keeps -1; both show ERR_UNKNOWN.
                type = Integer.parseInt(ap.alarmType) - 10001;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            ((TextView) view.findViewById(android.R.id.text1)).setText(
                    type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : R.string.ERR_UNKNOWN);
            ((TextView) view.findViewById(android.R.id.text2)).setText(mTimeFormat.format(new Date(ap.alarmTime)));
            return view;
        }
    }
}
