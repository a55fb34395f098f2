/*
 * Drives a paged 2x2 grid of muted, stretched channel previews for the account's own devices. The
 * grid is configured once when the view is created, but it is filled and resumed only in
 * onUserVisibleHint and paused in onUserInvisibleHint, and that same pair sets and clears the
 * keep-screen-on flag. A tapped channel opens VideoLandscapeActivity with the full device-channel
 * list, and a successful return moves the grid to the page of the channel the player ended on.
 */
package com.belsalin.hbydt.activity.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseFragment;
import com.belsalin.hbydt.manager.device.Channel;
import com.belsalin.hbydt.widget.GesturePlaySurfaceView;
import com.belsalin.hbydt.widget.GridVideoView;
import com.belsalin.hbydt.widget.VideoGridPagerView;

/**
 * Shows the channels of all the user's devices as pages of a 2x2 video grid, muted until a volume
 * key is pressed. A channel opens the landscape player; previews run only while visible.
 */
public class MainVideoCompactViewFragment extends BaseFragment {

    /**
     * Request code that onActivityResult matches to pick out the landscape player's result;
     * results with any other code are passed over.
     */
    static final int REQUEST_VIDEO_LANDSCAPE_ACTIVITY = 30;

    VideoGridPagerView mVideoGridPagerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_compact_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mVideoGridPagerView = (VideoGridPagerView) view.findViewById(R.id.video_grid_pager_view);
        mVideoGridPagerView.setPageMargin(new ColorDrawable(Color.BLACK), getResources().getDimensionPixelSize(R.dimen.padding_huge));
        mVideoGridPagerView.setVideoViewMargin(getResources().getDimensionPixelSize(R.dimen.padding_line), getResources().getDimensionPixelSize(R.dimen.padding_line));
        // Four previews per page here, while the landscape player is launched with a 1x1 grid.
        mVideoGridPagerView.setGridSize(2, 2);
        mVideoGridPagerView.setAutoPlayPreviewVideo(true);
        mVideoGridPagerView.setScaleType(GesturePlaySurfaceView.ScaleType.FIT_XY);
        mVideoGridPagerView.setVideoType(Channel.VIDEO_TYPE_SPEED);
        // Starts muted; only onKeyDown turns sound on, and nothing here mutes it again until a new
        // view runs this setup.
        mVideoGridPagerView.setSound(false);
        mVideoGridPagerView.setScrollGesture(true);
        mVideoGridPagerView.setOnItemClickListener(new VideoGridPagerView.OnItemClickListener() {
            @Override
            public void onItemClick(GridVideoView gridVideoView, int page, Channel channel) {
                // A click that reports a null channel opens nothing.
                if (channel != null) {
                    Intent intent = new Intent(getActivity(), VideoLandscapeActivity.class);
                    // The whole device-channel list goes along with the tapped channel, and
                    // onActivityResult reads the current channel back from the returned intent.
                    VideoIntent.setDeviceChannels(intent, mVideoGridPagerView.getDeviceChannels());
                    VideoIntent.setCurrentChannel(intent, channel);
                    VideoIntent.setGridSize(intent, 1, 1);
                    VideoIntent.setFunctionFlag(intent, VideoIntent.FUNCTION_FLAG_MY_DEVICE_DEFAULT);
                    VideoIntent.setGroupByDevice(intent, true);
                    startActivityForResult(intent, REQUEST_VIDEO_LANDSCAPE_ACTIVITY);
                }
            }
        });
    }

    @Override
    public void onUserVisibleHint() {
        super.onUserVisibleHint();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Reloads the device list each time the page becomes visible, before onResume, so devices
        // changed while hidden are in the resumed grid.
        mVideoGridPagerView.setDevices(mAccount.getMyDevices());
        mVideoGridPagerView.onResume();
        // The title is set only when there is a parent fragment, and the cast assumes that parent
        // is a MainVideoFragment.
        MainVideoFragment parent = (MainVideoFragment) getParentFragment();
        if (parent != null) {
            parent.setTitleText(getString(R.string.video_ydt), null);
        }
    }

    @Override
    public void onUserInvisibleHint() {
        super.onUserInvisibleHint();
        // Pauses previews and drops keep-screen-on, undoing both steps of onUserVisibleHint.
        mVideoGridPagerView.onPause();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Comes back on the page of the channel the landscape player ended on.
        if (REQUEST_VIDEO_LANDSCAPE_ACTIVITY == requestCode && Activity.RESULT_OK == resultCode) {
            Channel channel = VideoIntent.from(data).getCurrentChannel();
            // A channel the grid no longer holds yields a page that isValidPage rejects, and the
            // grid stays where it is.
            int page = mVideoGridPagerView.getPageOfChannel(channel);
            if (mVideoGridPagerView.isValidPage(page)) {
                mVideoGridPagerView.setCurrentPage(page);
            }
        }
    }

    /**
     * Jumps the grid back to its first page, page 0.
     */
    public void onClickMainTitle() {
        mVideoGridPagerView.setCurrentPage(0, true);
    }

    /**
     * A volume key turns the sound of the previews on.
     */
    public void onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                && mVideoGridPagerView != null) {
            mVideoGridPagerView.setSound(true);
        }
    }
}
