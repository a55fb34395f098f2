/*
 * Video preference screen with three on/off rows (zero channel, list auto play and PTZ animation),
 * each backed by a flag in mAccount.getConfig(). A click reads the stored flag, writes back its
 * opposite and redraws that row. initView draws each row's starting state from the config, so the
 * screen always mirrors the stored values. The lan_only row is hidden.
 */
package com.belsalin.hbydt.activity.me;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;

public class VideoSettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_video);
        initView();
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
    public void onBackPressed() {
        super.onBackPressed();

        // Plays the same leftward-return slide as the other settings screens.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void initView() {
        View menuBack = findViewById(R.id.menu_back);
        menuBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        View zeroChannelSwitch = findViewById(R.id.zero_channel_switch);
        zeroChannelSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new value comes from the config, not from the view's selected state, so the
                // stored flag and the screen cannot drift apart. Here enableAlarm holds the
                // zero-channel value.
                boolean enableAlarm = !mAccount.getConfig().getEnableZeroChannel();
                mAccount.getConfig().setEnableZeroChannel(enableAlarm);
                showZeroChannelState(enableAlarm);
            }
        });
        // Draws the stored zero-channel state once before any click.
        showZeroChannelState(mAccount.getConfig().getEnableZeroChannel());

        View autoPlaySwitch = findViewById(R.id.auto_play_switch);
        autoPlaySwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored auto-play flag with the same read, negate, write and redraw
                // sequence.
                boolean enableAutoPlay = !mAccount.getConfig().getEnableVideoListAutoPlay();
                mAccount.getConfig().setEnableVideoListAutoPlay(enableAutoPlay);
                showAutoPlayState(enableAutoPlay);
            }
        });
        showAutoPlayState(mAccount.getConfig().getEnableVideoListAutoPlay());

        View ptzAnimationSwitch = findViewById(R.id.ptz_animation_switch);
        ptzAnimationSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle sequence for the PTZ animation flag.
                boolean enablePtzAnimation = !mAccount.getConfig().getEnablePtzAnimation();
                mAccount.getConfig().setEnablePtzAnimation(enablePtzAnimation);
                showPtzAnimationState(enablePtzAnimation);
            }
        });
        showPtzAnimationState(mAccount.getConfig().getEnablePtzAnimation());

        findViewById(R.id.lan_only).setVisibility(View.GONE);
    }

    /**
     * The switch's selected state drives its on/off look, and the description swaps between the
     * matching on and off strings.
     */
    void showZeroChannelState(boolean state) {
        View zeroChannelSwitch = findViewById(R.id.zero_channel_switch);
        zeroChannelSwitch.setSelected(state);
        TextView zeroChannelDescription = (TextView) findViewById(R.id.zero_channel_description);
        zeroChannelDescription.setText(state ? R.string.me_setting_zero_channel_on
                : R.string.me_setting_zero_channel_off);
    }

    /**
     * Same drawing rule for the auto-play row's switch and description.
     */
    void showAutoPlayState(boolean state) {
        View autoPlaySwitch = findViewById(R.id.auto_play_switch);
        autoPlaySwitch.setSelected(state);
        TextView autoPlayDescription = (TextView) findViewById(R.id.auto_play_description);
        autoPlayDescription.setText(state ? R.string.me_setting_auto_play_on
                : R.string.me_setting_auto_play_off);
    }

    /**
     * Same drawing rule for the PTZ animation row.
     */
    void showPtzAnimationState(boolean state) {
        View ptzAnimationSwitch = findViewById(R.id.ptz_animation_switch);
        ptzAnimationSwitch.setSelected(state);
        TextView ptzAnimationDescription = (TextView) findViewById(R.id.ptz_animation_description);
        ptzAnimationDescription.setText(state ? R.string.me_setting_ptz_animation_on
                : R.string.me_setting_ptz_animation_off);
    }

    /**
     * Same pattern for the LAN-only row, using lan_only_switch and lan_only_description.
     */
    void showLanOnlyState(boolean state) {
        View lanOnlySwitch = findViewById(R.id.lan_only_switch);
        lanOnlySwitch.setSelected(state);
        TextView lanOnlyDescription = (TextView) findViewById(R.id.lan_only_description);
        lanOnlyDescription.setText(state ? R.string.me_setting_lan_only_on
                : R.string.me_setting_lan_only_off);
    }

}
