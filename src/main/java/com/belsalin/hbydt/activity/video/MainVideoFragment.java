/*
 * Hosts three child fragments (compact video view, list view and a no-device view) in one
 * container and shows at most one of them, alongside a title bar with a network-speed readout and
 * a connectivity banner. onCreate builds two receivers, and onViewCreated fills mFragmentList
 * through initFragment, which must happen before showFragment or the title listeners index that
 * list. The visible-hint callback registers both receivers, seeds the speed text and calls
 * onDeviceChanged, which picks a child from the device list and the saved view mode. The
 * invisible-hint callback unregisters both receivers and clears the hint of the child recorded in
 * mShownFragmentIndex.
 */
package com.belsalin.hbydt.activity.video;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseFragment;
import com.belsalin.hbydt.manager.device.Device;
import com.belsalin.hbydt.manager.networkStats.NetworkStats;
import com.belsalin.hbydt.util.Log;
import com.belsalin.hbydt.widget.YdtPopupWindow;

import java.util.ArrayList;
import java.util.List;

public class MainVideoFragment extends BaseFragment {

    static final String TAG = MainVideoFragment.class.getSimpleName();
    /**
     * Request code sent when the live-title click launches the portrait activity; onActivityResult
     * switches on it.
     */
    static final int REQUEST_LIVE_VIDEO_PORTRAIT_ACTIVITY = 40;

    /**
     * These indices address mFragmentList, so they must follow the add order in initFragment.
     * FRAGMENT_NONE also serves as a mode: onDeviceChanged passes -1 to changeVideoViewMode, whose
     * default branch then shows index 2.
     */
    static final int FRAGMENT_NONE = -1;
    static final int FRAGMENT_VIDEO_COMPACT_VIEW = 0;
    static final int FRAGMENT_VIDEO_LIST_VIEW = 1;
    static final int FRAGMENT_NO_DEVICE = 2;

    /**
     * Each receiver is created once in onCreate, registered on the visible hint and unregistered
     * on the invisible hint. The stats receiver goes through LocalBroadcastManager and the
     * connectivity receiver through the activity context.
     */
    BroadcastReceiver mNetworkStatsReceiver;
    BroadcastReceiver mConnectivityReceiver;

    /**
     * Stays -1 until showFragment first runs, which is why onUserInvisibleHint bounds-checks it
     * before indexing.
     */
    int mShownFragmentIndex = FRAGMENT_NONE;
    /**
     * Holds exactly the compact, list and no-device children in that order once initFragment has
     * run; it is empty before then.
     */
    final List<Fragment> mFragmentList = new ArrayList<>();

    public MainVideoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        // The receivers must exist before any visible hint registers them; otherwise a null
        // receiver would be registered.
        initBroadcastReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        return inflater.inflate(R.layout.fragment_video, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG, "onViewCreated");
        initView(view);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
    }

    @Override
    public void onUserInvisibleHint() {
        super.onUserInvisibleHint();
        Log.i(TAG, "onUserInvisibleHint");

        // Each unregister sits in its own try, so an exception from the first, such as
        // unregistering a receiver that is not registered, does not stop the second from running.
        Context context = getActivity();
        try {
            context.unregisterReceiver(mConnectivityReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        try {
            lbm.unregisterReceiver(mNetworkStatsReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The range check covers -1, which is the value before any child has been shown.
        if (mShownFragmentIndex >= 0 && mShownFragmentIndex < mFragmentList.size()) {
            mFragmentList.get(mShownFragmentIndex).setUserVisibleHint(false);
        }
    }

    @Override
    public void onUserVisibleHint() {
        super.onUserVisibleHint();
        Log.i(TAG, "onUserVisibleHint");

        Context context = getActivity();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        try {
            IntentFilter networkStatsFilter = new IntentFilter("action.ydt.network_stats");
            lbm.registerReceiver(mNetworkStatsReceiver, networkStatsFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            IntentFilter networkConnectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            context.registerReceiver(mConnectivityReceiver, networkConnectivityFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Fills the speed label from the account's current rx plus tx totals instead of waiting
        // for the next stats broadcast, then re-evaluates which child to show.
        NetworkStats ns = mAccount.getNetworkStats();
        updateNetworkStats(ns.getRxSpeed() + ns.getTxSpeed());
        onDeviceChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult requestCode=" + requestCode);

        switch(requestCode) {
        case REQUEST_LIVE_VIDEO_PORTRAIT_ACTIVITY:
            break;
        default:
            break;
        }
    }

    void initView(View contentView) {
        // The title listeners below cast entries of mFragmentList, so the list has to be populated
        // first.
        initFragment();

        View titleVideo = contentView.findViewById(R.id.title_video);
        titleVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the title click by the stored view mode: 1 goes to the list child, and
                // any other value, including 0, goes to the compact child.
                switch (mAccount.getConfig().getVideoViewMode()) {
                case 1: {
                    MainVideoListViewFragment videoListViewFragment
                            = (MainVideoListViewFragment) mFragmentList.get(FRAGMENT_VIDEO_LIST_VIEW);
                    videoListViewFragment.onClickMainTitle();
                    break;
                }

                default: {
                    MainVideoCompactViewFragment videoCompactViewFragment
                            = (MainVideoCompactViewFragment) mFragmentList.get(FRAGMENT_VIDEO_COMPACT_VIEW);
                    videoCompactViewFragment.onClickMainTitle();
                    break;
                }
                }
            }
        });

        View titleLive = contentView.findViewById(R.id.title_live);
        titleLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LiveVideoPortraitActivity.class);
                startActivityForResult(intent, REQUEST_LIVE_VIDEO_PORTRAIT_ACTIVITY);
                // Replaces the default transition with a slide, and must run right after the start
                // call for the override to apply.
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        View videoViewMode = contentView.findViewById(R.id.title_video_view_mode);
        videoViewMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int mode = mAccount.getConfig().getVideoViewMode();
                // Flips between the two view modes: 0 becomes (0+1)%2=1 and 1 becomes (1+1)%2=0.
                // The UI switches before the new mode is saved to the config.
                mode = (mode + 1) % 2;
                changeVideoViewMode(mode);
                mAccount.getConfig().setVideoViewMode(mode);
            }
        });

        View titleAdd = contentView.findViewById(R.id.title_add);
        titleAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YdtPopupWindow menuWindow = new YdtPopupWindow(getActivity(), mAccount);
                menuWindow.showAsDropDown(v);
            }
        });

        final View networkState = contentView.findViewById(R.id.network_state);
        // The banner starts hidden. The connectivity receiver shows it when the network drops, and
        // the close button slides it away.
        networkState.setVisibility(View.GONE);

        View networkStateClose = contentView.findViewById(R.id.network_state_close);
        networkStateClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                networkState.setVisibility(View.GONE);
                Animation animation = AnimationUtils.loadAnimation(v.getContext(), R.anim.slide_out_top);
                networkState.startAnimation(animation);
            }
        });
    }

    void initFragment() {
        // The add order must match FRAGMENT_VIDEO_COMPACT_VIEW, FRAGMENT_VIDEO_LIST_VIEW and
        // FRAGMENT_NO_DEVICE, because every lookup goes by those indices.
        // Children restored by the child fragment manager are reused so they are not duplicated.
        mFragmentList.clear();
        Fragment compact = getChildFragmentManager().findFragmentByTag(fragmentTag(FRAGMENT_VIDEO_COMPACT_VIEW));
        mFragmentList.add(compact != null ? compact : new MainVideoCompactViewFragment());
        Fragment list = getChildFragmentManager().findFragmentByTag(fragmentTag(FRAGMENT_VIDEO_LIST_VIEW));
        mFragmentList.add(list != null ? list : new MainVideoListViewFragment());
        Fragment noDevice = getChildFragmentManager().findFragmentByTag(fragmentTag(FRAGMENT_NO_DEVICE));
        mFragmentList.add(noDevice != null ? noDevice : new MainVideoNoDeviceFragment());

        try {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            // Children not yet added are added, and all are hidden, in one transaction; showFragment
            // later only toggles visibility and skips fragments that are not yet added.
            for (int i = 0; i < mFragmentList.size(); ++i) {
                Fragment fragment = mFragmentList.get(i);
                if (!fragment.isAdded()) {
                    ft.add(R.id.video_fragment_container, fragment, fragmentTag(i));
                }
                ft.hide(fragment);

                // Every child starts hidden with its hint cleared, so none acts as visible until
                // showFragment picks one.
                fragment.setUserVisibleHint(false);
            }
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds tags such as "MainVideoFragment:1" for the list child. These tags are stable across
     * recreation, so initFragment can look up the restored children by them.
     */
    private static String fragmentTag(int index) {
        return TAG + ":" + index;
    }

    void initBroadcastReceiver() {
        mNetworkStatsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts can arrive while the fragment is detached, when updateNetworkStats
                // would have no resources to use, so they are ignored then.
                if (isAdded()) {
                    double txSpeed = intent.getDoubleExtra("extra_tx_speed", 0);
                    double rxSpeed = intent.getDoubleExtra("extra_rx_speed", 0);
                    updateNetworkStats(txSpeed + rxSpeed);
                }
            }
        };

        mConnectivityReceiver = new BroadcastReceiver() {
            // Each receiver instance keeps its own copy of this flag, starting false. The first
            // connected broadcast therefore triggers onDeviceChanged, and later ones trigger it
            // only on a false-to-true change, for example after the network drops and returns.
            boolean lastConnected = false;
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isAdded()) {
                    View contentView = getView();
                    if (contentView != null) {
                        ConnectivityManager cm
                                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
                        boolean connected = false;
                        if (activeNetworkInfo != null) {
                            connected = activeNetworkInfo.isConnected();
                        }
                        Log.i(TAG, "接收android.net.conn.CONNECTIVITY_CHANGE广播，connected=" + connected);

                        View networkState = contentView.findViewById(R.id.network_state);
                        if (connected) {
                            // The banner is hidden and animated only if it is showing, so repeated
                            // connected broadcasts do not replay the slide-out.
                            if (networkState.getVisibility() == View.VISIBLE) {
                                networkState.setVisibility(View.GONE);
                                Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_out_top);
                                networkState.startAnimation(animation);
                            }

                            if (lastConnected != connected) {
                                onDeviceChanged();
                            }
                        } else {
                            // While the network stays disconnected, the slide-in plays once only,
                            // because later broadcasts see the banner already visible.
                            if (networkState.getVisibility() != View.VISIBLE) {
                                networkState.setVisibility(View.VISIBLE);
                                Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top);
                                networkState.startAnimation(animation);
                            }
                        }
                        lastConnected = connected;
                    }
                }
            }
        };
    }

    /**
     * Modes 0 and 1 pick the matching child and icon. Any other value, such as -1 from
     * onDeviceChanged, shows the no-device child and hides the mode button, so the mode cannot be
     * toggled with no devices. With no view the call does nothing.
     */
    void changeVideoViewMode(int mode) {
        View contentView = getView();
        if (contentView != null) {
            View videoViewMode = contentView.findViewById(R.id.title_video_view_mode);
            ImageView videoViewModeIcon = (ImageView) contentView.findViewById(R.id.title_video_view_mode_icon);
            switch (mode) {
            case 0:
                showFragment(FRAGMENT_VIDEO_COMPACT_VIEW);
                videoViewModeIcon.setImageResource(R.drawable.video_view_mode_0_selector);
                videoViewMode.setVisibility(View.VISIBLE);
                break;
            case 1:
                showFragment(FRAGMENT_VIDEO_LIST_VIEW);
                videoViewModeIcon.setImageResource(R.drawable.video_view_mode_1_selector);
                videoViewMode.setVisibility(View.VISIBLE);
                break;
            default:
                showFragment(FRAGMENT_NO_DEVICE);
                videoViewMode.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * Hides every added child other than the target and clears its hint, then shows the target if
     * it is added. An out-of-range index such as -1 hides all of them. The index is recorded even
     * when the target was not shown.
     */
    void showFragment(int fragmentIndex) {
        try {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            for (int i = 0; i < mFragmentList.size(); ++i) {
                if (i != fragmentIndex) {
                    Fragment fragment = mFragmentList.get(i);
                    if (fragment.isAdded()) {
                        ft.hide(fragment);

                        fragment.setUserVisibleHint(false);
                    }
                }
            }

            if (fragmentIndex >= 0 && fragmentIndex < mFragmentList.size()) {
                Fragment fragment = mFragmentList.get(fragmentIndex);
                if (fragment.isAdded()) {
                    ft.show(fragment);
                    fragment.setUserVisibleHint(true);
                }
            }

            mShownFragmentIndex = fragmentIndex;

            // Uses the state-loss variant because this also runs from broadcast receivers, which
            // can fire after the activity has saved its state.
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void onDeviceChanged() {
        List<Device> devices = mAccount.getMyDevices();
        // An empty device list always leads to the no-device child, whatever view mode is saved.
        if (devices.isEmpty()) {
            changeVideoViewMode(FRAGMENT_NONE);
        } else {
            int mode = mAccount.getConfig().getVideoViewMode();
            changeVideoViewMode(mode);
        }
    }

    void updateNetworkStats(double speed) {
        View contentView = getView();
        if (contentView != null) {
            String text;
            // The threshold is 1024*1024. For example, 524288 gives 512.0 through the kb format,
            // and 3145728 gives 3.0 through the mb format. The description string is prefixed in
            // both cases.
            if (speed < 1024 * 1024) {
                String format = getResources().getString(R.string.network_stats_format_kb);
                text = getResources().getString(R.string.network_stats_description)
                        + String.format(format, speed / 1024);
            } else {
                String format = getResources().getString(R.string.network_stats_format_mb);
                text = getResources().getString(R.string.network_stats_description)
                        + String.format(format, speed / (1024 * 1024));
            }
            TextView networkStats = (TextView) contentView.findViewById(R.id.title_network_stats);
            networkStats.setText(text);
        }
    }

    public void setTitleText(String text, String state) {
        View contentView = getView();
        if (contentView != null) {
            TextView titleVideoYdt = (TextView) contentView.findViewById(R.id.title_video_ydt);
            titleVideoYdt.setText(text);

            TextView titleVideoState = (TextView) contentView.findViewById(R.id.title_video_state);
            // A null state hides the second title line; any other value, including an empty
            // string, is shown.
            if (state == null) {
                titleVideoState.setVisibility(View.GONE);
            } else {
                titleVideoState.setText(state);
                titleVideoState.setVisibility(View.VISIBLE);
            }
        }
    }

    public void onKeyDown(int keyCode, KeyEvent event) {
        // Always forwards key events to the compact child, whichever child is showing. It depends
        // on initFragment having filled mFragmentList.
        MainVideoCompactViewFragment videoCompactViewFragment
                = (MainVideoCompactViewFragment) mFragmentList.get(FRAGMENT_VIDEO_COMPACT_VIEW);
        videoCompactViewFragment.onKeyDown(keyCode, event);
    }
}
