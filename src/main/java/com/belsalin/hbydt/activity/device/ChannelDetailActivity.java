/*
 * Looks up the device by the serial extra and closes at once if it is unknown. Otherwise it lists
 * channel names in a plain string adapter. The names are reloaded in onResume, so a rename made on
 * ModifyChannelNameActivity shows on return. A tap passes the device serial and the row position,
 * which matches the channel's index in getChannels() because the rows are added in that order with
 * no header.
 */
package com.belsalin.hbydt.activity.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.device.Channel;
import com.belsalin.hbydt.manager.device.Device;

/**
 * Lists the channels of the device given by the "DeviceSn" extra. A channel opens
 * ModifyChannelNameActivity with its position; names are read again on every resume.
 */
public class ChannelDetailActivity extends BaseActivity {

    Device mDevice;
    ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_detail);
        // When this is null, finish() returns before mAdapter is set, and onResume relies on that
        // null adapter to skip the reload.
        mDevice = mAccount.findDeviceBySn(getIntent().getStringExtra(DeviceDetailActivity.REQUEST_DEVICE_SN));
        if (mDevice == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.title_center)).setText(R.string.screens_channel_detail);
        findViewById(R.id.menu_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ListView list = (ListView) findViewById(R.id.channel_list);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ChannelDetailActivity.this, ModifyChannelNameActivity.class);
                intent.putExtra(ModifyChannelNameActivity.REQUEST_DEVICE_SN, mDevice.getDeviceSn());
                // The receiving screen gets the channel's index in getChannels(). The list has no
                // header, so the row position and that index are the same.
                intent.putExtra("position", position);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A null adapter means onCreate closed the screen for an unknown device, and mDevice is
        // null too.
        if (mAdapter != null) {
            // Clearing first keeps each resume from appending the names a second time.
            mAdapter.clear();
            for (Channel channel : mDevice.getChannels()) {
                mAdapter.add(channel.getName());
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
