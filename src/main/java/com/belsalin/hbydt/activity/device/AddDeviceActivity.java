/*
 * Hosts three tabbed fragments (serial number, LAN, domain) in one container and switches between
 * them by hiding and showing, not by replacing. initFragment reuses any fragment the
 * FragmentManager restored under the tag TAG + index, creates the rest, and adds them all hidden.
 * checkTab marks one tab view selected and calls showFragment, which records mShownFragmentIndex;
 * onPause clears that fragment's visible hint and onResume shows it again. An intent extra
 * "fragment" equal to "sn" (any case) makes onPostCreate jump to the serial tab with a prefilled
 * serial, owner and an error toast. Touch events are also passed to registered MyTouchListener
 * objects before normal dispatch.
 */
package com.belsalin.hbydt.activity.device;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.activity.friends.ScanQrActivity;
import com.belsalin.hbydt.activity.me.ActivityFAQHtml2;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AddDeviceActivity extends BaseActivity {
    /**
     * Besides logging, TAG prefixes the fragment tags, so "AddDeviceActivity0" names the serial
     * fragment across recreation.
     */
    final static String TAG = AddDeviceActivity.class.getSimpleName();
    /**
     * FRAGMENT_NONE (-1) means nothing is shown; the other three are positions in mFragmentList
     * and must match the add order in initFragment.
     */
    final static int FRAGMENT_NONE = -1;
    final static int FRAGMENT_SN = 0;
    final static int FRAGMENT_LAN = 1;
    final static int FRAGMENT_DOMAIN = 2;

    /**
     * Starts at FRAGMENT_NONE, but initView's checkTab call sets it to FRAGMENT_SN before the
     * first onResume.
     */
    int mShownFragmentIndex = FRAGMENT_NONE;
    final List<Fragment> mFragmentList = new ArrayList<>();

    View mTabSn;
    View mTabLan;
    View mTabDomain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        initView();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        // This runs after onCreate's initView has already picked the serial tab, so a "sn" extra
        // can override it with device data.
        super.onPostCreate(savedInstanceState);

        Intent intent = getIntent();
        String fragment = intent.getStringExtra("fragment");
        if (fragment != null && fragment.equalsIgnoreCase("sn")) {
            String deviceSn = intent.getStringExtra("deviceSn");
            String owner = intent.getStringExtra("owner");
            // If no "error" extra is present, 0 is passed on and still produces a toast.
            int error = intent.getIntExtra("error", 0);
            switchToSnFragment(deviceSn, owner, error);
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();

        // The range check skips FRAGMENT_NONE (-1), when no fragment was ever shown.
        if (mShownFragmentIndex >= 0 && mShownFragmentIndex < mFragmentList.size()) {
            Fragment fragment = mFragmentList.get(mShownFragmentIndex);
            // Only the hint is cleared here, with no transaction; onResume's showFragment call
            // sets it back to true.
            fragment.setUserVisibleHint(false);
        }
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();

        // Reapplies show/hide for the remembered index, restoring the visible hint that onPause
        // cleared.
        showFragment(mShownFragmentIndex);
    }

    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public boolean hasFragment() {
        // Returns true unconditionally.
        return true;
    }

    void initView() {
        initFragment();

        View view;

        // 返回
        view = findViewById(R.id.menu_back);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
            }
        });


        View scan = findViewById(R.id.scan);
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddDeviceActivity.this, ScanQrActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        View helpImage = findViewById(R.id.title_help);
        helpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AddDeviceActivity.this, ActivityFAQHtml2.class);
                // ActivityFAQHtml2 gets a fixed page key under "index" and the localized help
                // title under "title".
                String url = "guide_me_device";
                intent.putExtra("index", url);
                String title = getString(R.string.device_help);
                intent.putExtra("title", title);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        // 分页卡
        mTabSn = findViewById(R.id.tab_device_sn);
        mTabSn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkTab(R.id.tab_device_sn);
            }
        });
        mTabLan = findViewById(R.id.tab_device_lan);
        mTabLan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkTab(R.id.tab_device_lan);
            }
        });
        mTabDomain = findViewById(R.id.tab_device_domain);
        mTabDomain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkTab(R.id.tab_device_domain);
            }
        });

        // The serial tab is recorded as current even if its show is skipped because the adds from
        // initFragment are still pending; the showFragment call in onResume then shows it once it
        // is added.
        checkTab(R.id.tab_device_sn);
    }

    void initFragment() {
        // Looking fragments up by tag first keeps a recreated activity from adding a second copy
        // of each fragment.
        Fragment sn = getFragmentManager().findFragmentByTag(TAG + FRAGMENT_SN);
        mFragmentList.add(sn != null ? sn : new DeviceSnFragment());
        Fragment lan = getFragmentManager().findFragmentByTag(TAG + FRAGMENT_LAN);
        mFragmentList.add(lan != null ? lan : new DeviceLanFragment());
        Fragment domain = getFragmentManager().findFragmentByTag(TAG + FRAGMENT_DOMAIN);
        mFragmentList.add(domain != null ? domain : new DeviceDomainFragment());

        // Fragments not restored by the fragment manager are added, and all are hidden, in a
        // single transaction. commit() runs asynchronously, so
        // right after this they may not report isAdded() yet. Any exception is printed and
        // otherwise ignored.
        try {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            for (int i = 0; i < mFragmentList.size(); i++) {
                Fragment fragment = mFragmentList.get(i);
                if (!fragment.isAdded()) {
                    ft.add(R.id.add_device_fragment_container, fragment, TAG + i);
                }
                ft.hide(fragment);
                fragment.setUserVisibleHint(false);
            }
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void checkTab(int checkedId) {
        // Each branch shows one fragment and selects exactly one of the three tab views; an
        // unknown id changes nothing.
        switch (checkedId) {
            case R.id.tab_device_sn:
                showFragment(FRAGMENT_SN);
                mTabLan.setSelected(false);
                mTabSn.setSelected(true);
                mTabDomain.setSelected(false);
                break;

            case R.id.tab_device_lan:
                showFragment(FRAGMENT_LAN);
                mTabLan.setSelected(true);
                mTabSn.setSelected(false);
                mTabDomain.setSelected(false);
                break;

            case R.id.tab_device_domain:
                showFragment(FRAGMENT_DOMAIN);
                mTabLan.setSelected(false);
                mTabSn.setSelected(false);
                mTabDomain.setSelected(true);
                break;

            default:
                break;
        }
    }

    /**
     * Any index out of range, such as FRAGMENT_NONE, hides every fragment, shows none, and is
     * still stored as the current index.
     */
    void showFragment(int fragmentIndex) {
        try {
            FragmentTransaction ft = getFragmentManager().beginTransaction();

            // 隐藏其他所有fragment
            for (int i = 0; i < mFragmentList.size(); i++) {
                if (i != fragmentIndex) {
                    Fragment fragment = mFragmentList.get(i);
                    if (fragment.isAdded()) {
                        ft.hide(fragment);
                        fragment.setUserVisibleHint(false);
                    }
                }
            }

            // 显示指定的fragment
            if (fragmentIndex >= 0 && fragmentIndex < mFragmentList.size()) {
                Fragment fragment = mFragmentList.get(fragmentIndex);
                if (fragment.isAdded()) {
                    ft.show(fragment);
                    fragment.setUserVisibleHint(true);
                }
            }

            // Stored before commit, even when the target fragment was not added yet, so a later
            // showFragment call can retry it.
            mShownFragmentIndex = fragmentIndex;

            // commitAllowingStateLoss does not throw when called after the activity state has been
            // saved; the show/hide change may then be lost on restore.
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void switchToSnFragment(String deviceSn, String owner, int error) {
        checkTab(R.id.tab_device_sn);

        // Index 0 is FRAGMENT_SN, and initFragment adds a DeviceSnFragment there, so the cast
        // matches that add order.
        DeviceSnFragment deviceSnFragment = (DeviceSnFragment) mFragmentList.get(0);
        deviceSnFragment.setDeviceInfo(deviceSn, owner);

        // The toast is shown whatever the error code is, including 0.
        String errorMessage = ManagerError.getErrorMessage(this, error);
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }

    //实现触摸事件的监听
    public interface MyTouchListener {
        public void onTouchEvent(MotionEvent event);
    }

    //保存MyTouchListener接口的列表
    private ArrayList<MyTouchListener> myTouchListeners = new ArrayList<MyTouchListener>();

    /**
     * 注册触摸事件的监听
     */
    public void registerMyTouchListener(MyTouchListener listener) {
        myTouchListeners.add(listener);
    }

    /**
     * 取消注册触摸事件的监听
     */
    public void unRegisterMyTouchListener(MyTouchListener listener) {
        myTouchListeners.remove(listener);
    }

    /**
     * 分发触摸事件给所有注册了MyTouchListener的接口
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Listeners return nothing, so they observe every event but cannot consume it; normal
        // dispatch always follows.
        for (MyTouchListener listener : myTouchListeners) {
            listener.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
