package com.belsalin.hbydt.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.device.MainDeviceFragment;
import com.belsalin.hbydt.activity.friends.MainFriendFragment;
import com.belsalin.hbydt.activity.me.MainMeFragment;
import com.belsalin.hbydt.activity.video.MainVideoFragment;
import com.belsalin.hbydt.manager.account.VersionUpdate;

import java.io.File;

/**
 * The main screen: a bottom tab bar over the device, video, friends and me tabs. Only the shown
 * tab is told it is visible, and only while this screen is resumed. It also checks for a new app
 * version and offers to install a downloaded one.
 */
public class MainActivity extends BaseActivity {

    static final int TAB_DEVICE = 0;
    static final int TAB_VIDEO = 1;
    static final int TAB_FRIENDS = 2;
    static final int TAB_ME = 3;
    static final int[] TAB_IDS = {R.id.tab_device, R.id.tab_video, R.id.tab_friends, R.id.tab_me};

    static int sTabBarHeight;

    final Fragment[] mFragments = new Fragment[TAB_IDS.length];
    int mCurrentTab = TAB_DEVICE;

    final BroadcastReceiver mVersionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainMeFragment me = (MainMeFragment) mFragments[TAB_ME];
            if (VersionUpdate.ACTION_VERSION_UPDATE.equals(intent.getAction())) {
                if (me.getView() != null) {
                    me.showNewVersionRedOval();
                }
            } else {
                // The new APK is ready, downloaded now or found in the cache.
                me.startUpdate(new File(mVersionUpdate.getApkPath()), true);
            }
        }
    };

    /**
     * Height in pixels of the bottom tab bar, for views that keep their content above it.
     */
    public static int getTabBarHeight() {
        return sTabBarHeight;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sTabBarHeight = getResources().getDimensionPixelSize(R.dimen.screens_tab_bar_height);
        if (savedInstanceState != null) {
            mCurrentTab = savedInstanceState.getInt("tab", TAB_DEVICE);
        }

        // Fragments restored by the system are reused; the others are added hidden.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < TAB_IDS.length; i++) {
            mFragments[i] = fm.findFragmentByTag("tab" + i);
            if (mFragments[i] == null) {
                mFragments[i] = i == TAB_DEVICE ? new MainDeviceFragment() : i == TAB_VIDEO ? new MainVideoFragment()
                        : i == TAB_FRIENDS ? new MainFriendFragment() : new MainMeFragment();
                ft.add(R.id.main_fragment_container, mFragments[i], "tab" + i);
            }
            mFragments[i].setUserVisibleHint(false);
            if (i == mCurrentTab) {
                ft.show(mFragments[i]);
            } else {
                ft.hide(mFragments[i]);
            }
            final int tab = i;
            findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(tab);
                }
            });
        }
        ft.commit();
        updateTabBar();

        IntentFilter filter = new IntentFilter(VersionUpdate.ACTION_VERSION_UPDATE);
        filter.addAction(VersionUpdate.ACTION_APP_DOWMLOAD);
        filter.addAction(VersionUpdate.ACTION_APP_INSTALL);
        LocalBroadcastManager.getInstance(this).registerReceiver(mVersionReceiver, filter);
        // Without an initialised account BaseActivity sends this screen back to the launcher.
        if (mAccount.isInited()) {
            mVersionUpdate.queryNewVersion();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mVersionReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isFinishing()) {
            mFragments[mCurrentTab].setUserVisibleHint(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mFragments[mCurrentTab].setUserVisibleHint(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", mCurrentTab);
    }

    /**
     * The tabs report their own analytics pages.
     */
    @Override
    public boolean hasFragment() {
        return true;
    }

    void selectTab(int tab) {
        if (tab == mCurrentTab) {
            return;
        }
        Fragment old = mFragments[mCurrentTab];
        mCurrentTab = tab;
        getFragmentManager().beginTransaction().hide(old).show(mFragments[tab]).commit();
        old.setUserVisibleHint(false);
        mFragments[tab].setUserVisibleHint(true);
        updateTabBar();
    }

    void updateTabBar() {
        for (int i = 0; i < TAB_IDS.length; i++) {
            TextView tab = (TextView) findViewById(TAB_IDS[i]);
            tab.setSelected(i == mCurrentTab);
            tab.setTextColor(getResources().getColor(i == mCurrentTab ? R.color.screens_tab_selected : R.color.screens_tab_normal));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mCurrentTab == TAB_VIDEO) {
            ((MainVideoFragment) mFragments[TAB_VIDEO]).onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back leaves the app to the home screen and keeps this screen, as the login screen does.
     */
    @Override
    public void onBackPressed() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }
}
