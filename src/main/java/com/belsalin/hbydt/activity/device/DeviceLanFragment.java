/*
 * Lists the devices found on the local network in a pull-to-refresh list, lets the user add one by
 * tapping it, and shows each add attempt's outcome on its row. onCreateView builds the views
 * through initView and then fills them through handleGetLocalDevice, which reads the account
 * manager's current device list, picks between the empty-state view and the list, and hands the
 * list to the adapter. Both refresh actions ask the manager to refresh and then call
 * handleGetLocalDevice again. Each row's ItemData.addResult is shared between getView, which reads
 * it and may mark a row as added, and the add callback, which writes the result code.
 */
package com.belsalin.hbydt.activity.device;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseFragment;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.device.LocalDeviceInfo;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.util.Log;
import com.belsalin.hbydt.widget.ConfirmDialog;
import com.belsalin.hbydt.widget.DeviceView;
import com.belsalin.hbydt.widget.NoContentView;
import com.belsalin.hbydt.widget.PromptDialog;
import com.belsalin.hbydt.widget.YdtTwinklingHeadView;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class DeviceLanFragment extends BaseFragment {
    final static String TAG = DeviceLanFragment.class.getSimpleName();
    private ListView mDeviceListView;
    private NoContentView mNoDevice;
    /**
     * The adapter is created with the fragment, before any view exists; initView only attaches it
     * to the list view.
     */
    private LanDeviceAdapter mAdapter = new LanDeviceAdapter();
    TwinklingRefreshLayout mTwinklingRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_device_lan, null);
        initView(view);
        // Shows whatever the manager already holds; no refresh is requested here, only the
        // empty-state button and the pull-down gesture call refreshLocalDeviceInfo.
        handleGetLocalDevice();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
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
    }

    @Override
    public void onUserVisibleHint() {
        super.onUserVisibleHint();
        Log.i(TAG, "onUserVisibleHint");
    }

    /**
     * 内部类封装入网的设备信息及添加到本地账户的状态信息
     */
    private class ItemData {
        /**
         * The scanned device this row shows; its lanIp and lanPort are used to add it, and its
         * deviceSn is used for lookups and navigation.
         */
        LocalDeviceInfo deviceInfo;
        // 256 表示尚未添加，0 表示已添加，负数为添加失败的错误码
        int addResult = 256;
    }

    /**
     * 局域网设备适配器
     */
    private class LanDeviceAdapter extends BaseAdapter {
        /**
         * 设置局域网设备列表，把{@link LocalDeviceInfo}封装成{@link com.belsalin.hbydt.activity.device.DeviceLanFragment.ItemData}
         *
         * @param inList 扫描到的局域网设备
         */
        void setDeviceList(List<LocalDeviceInfo> inList) {

            // An empty list, or a fragment no longer attached to its activity, drops the whole
            // list to null, so getCount then reports 0 rows.
            if (null == inList || inList.isEmpty() || !isAdded()) {
                if (null != mLanDeviceList) {
                    mLanDeviceList.clear();
                    mLanDeviceList = null;
                }
                notifyDataSetInvalidated();
                return;
            }

            if (null == mLanDeviceList) {
                mLanDeviceList = new ArrayList<ItemData>();
            } else {
                mLanDeviceList.clear();
            }

            // Each scanned device gets a fresh ItemData with addResult 256, so add results
            // recorded before a refresh are discarded and ownership is looked up again in getView.
            for (int i = 0; i < inList.size(); ++i) {
                ItemData tmpData = new ItemData();
                tmpData.deviceInfo = inList.get(i);
                mLanDeviceList.add(tmpData);
            }

            notifyDataSetChanged();
        }

        /**
         * Null and empty both mean no rows; getCount and getItem check for null before using it.
         */
        List<ItemData> mLanDeviceList;

        @Override
        public int getCount() {
            // A detached fragment reports 0 rows even if the list still holds data.
            return (isAdded() && (null != mLanDeviceList)) ? mLanDeviceList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            Object objRet = null;

            // Positions out of range, or a detached fragment, return null; getView and the item
            // click handler both skip a null item.
            if (isAdded() && (null != mLanDeviceList) && position >= 0 && position < getCount()) {
                objRet = mLanDeviceList.get(position);
            }

            return objRet;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are cast straight to DeviceView, because this adapter only ever
            // creates DeviceView rows.
            DeviceView view = (DeviceView) convertView;
            if (null == view) {
                view = new DeviceView(getActivity());
                // Setup done once per new row: the state text starts hidden and the right arrow
                // shows the add icon.
                view.mDeviceState.setVisibility(View.GONE);
                view.mArrawRight.setImageResource(R.drawable.lan_add);
            }
            ItemData data = (ItemData) getItem(position);
            if (null != data) {
                LocalDeviceInfo deviceInfo = data.deviceInfo;
                view.mDeviceName.setText(deviceInfo.deviceName);
                view.mDeviceSn.setText(deviceInfo.deviceSn);
                // A negative result is a failed add: the error text comes from ManagerError, the
                // offline image is shown, and name and serial get zero margins to make room for
                // the state line.
                if (data.addResult < 0) {
                    view.mDeviceState.setText(ManagerError.getErrorMessage(getActivity(), data.addResult));
                    view.mDeviceState.setVisibility(View.VISIBLE);
                    view.mDeviceImage.setImageResource(R.drawable.device_offline);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 0, 0);
                    view.mDeviceName.setLayoutParams(params);

                    LinearLayout.LayoutParams snParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    snParams.setMargins(0, 0, 0, 0);
                    view.mDeviceSn.setLayoutParams(snParams);
                } else {
                    view.mDeviceState.setVisibility(View.GONE);
                    view.mDeviceImage.setImageResource(R.drawable.device_online);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    // When no state text is shown, the name gets a top margin of 34 and the serial
                    // a bottom margin of 34, which keeps the pair in the row's vertical space.
                    params.setMargins(0, 34, 0, 0);
                    view.mDeviceName.setLayoutParams(params);

                    LinearLayout.LayoutParams snParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    snParams.setMargins(0, 0, 0, 34);
                    view.mDeviceSn.setLayoutParams(snParams);
                }
                // Only the first row shows mTopLine1; every other row shows mTopLine2 instead.
                if (position == 0) {
                    view.mTopLine1.setVisibility(View.VISIBLE);
                    view.mTopLine2.setVisibility(View.GONE);
                } else {
                    view.mTopLine1.setVisibility(View.GONE);
                    view.mTopLine2.setVisibility(View.VISIBLE);
                }

                // With three rows, only position 2 shows the bottom line.
                if (position == mLanDeviceList.size() - 1) {
                    view.mBottomLine1.setVisibility(View.VISIBLE);
                } else {
                    view.mBottomLine1.setVisibility(View.GONE);
                }

                // Resolved lazily: a row still at 256 whose serial is found under the current
                // account is set to 0. Later getView calls then skip the lookup until the next
                // setDeviceList.
                if (256 == data.addResult) {
                    if (null != mAccount.findDeviceBySn(data.deviceInfo.deviceSn, mAccount.getCurrentAccount().accountId)) {
                        data.addResult = 0;
                    }
                }

                // Rows already added hide the arrow and show the added marker. The click handler
                // also ignores them.
                if (0 == data.addResult) {
                    view.mArrawRight.setVisibility(View.GONE);
                    view.mAlreadyAdded.setVisibility(View.VISIBLE);
                } else {
                    view.mArrawRight.setVisibility(View.VISIBLE);
                    view.mAlreadyAdded.setVisibility(View.GONE);
                }

            }

            view.setBackgroundResource(R.drawable.device_background);
            return view;
        }
    }

    /**
     * 初始化界面
     *
     * @param view view
     */
    void initView(View view) {
        mNoDevice = (NoContentView) view.findViewById(R.id.no_device);
        mNoDevice.mNoContentDescription.setText(R.string.device_cannot_search_lan_device);
        mNoDevice.mNoContentAction.setText(R.string.device_refresh);
        mNoDevice.mNoContentImage.setImageResource(R.drawable.cannot_search_device);
        mNoDevice.mNoContentAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The prompt is not cancelable and is dismissed in the callback whatever errorCode
                // is returned.
                final PromptDialog promptDlg = PromptDialog.show(getActivity(),
                        R.string.public_pull_down_refreshing, false);
                mAccount.refreshLocalDeviceInfo(new FinishCallback() {
                    @Override
                    public void onFinish(int errorCode, Object cookie) {
                        promptDlg.dismiss();
                        // errorCode is not checked; the view shows whatever list the manager holds
                        // after the refresh.
                        handleGetLocalDevice();
                    }
                }, null);
            }
        });

        mTwinklingRefreshLayout = (TwinklingRefreshLayout) view.findViewById(R.id.refresh_device_lan_list);
        YdtTwinklingHeadView headView = new YdtTwinklingHeadView(getActivity());
        mTwinklingRefreshLayout.setHeaderView(headView);
        // Only pull-down refresh is used; load-more is turned off.
        mTwinklingRefreshLayout.setEnableLoadmore(false);
        mTwinklingRefreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                mAccount.refreshLocalDeviceInfo(new FinishCallback() {
                    @Override
                    public void onFinish(int errorCode, Object cookie) {
                        // The list is updated before the refresh header is told to finish.
                        handleGetLocalDevice();
                        mTwinklingRefreshLayout.finishRefreshing();
                    }
                }, null);
            }

            // These overrides only call the base class.
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
            }

            @Override
            public void onFinishRefresh() {
                super.onFinishRefresh();
            }

            @Override
            public void onFinishLoadMore() {
                super.onFinishLoadMore();
            }
        });
        mDeviceListView = (ListView) view.findViewById(R.id.lan_device_list_view);
        mDeviceListView.setAdapter(mAdapter);

        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition goes through the adapter's getItem, so it can return null.
                final ItemData deviceItem = (ItemData) parent.getItemAtPosition(position);
                if (null == deviceItem) {
                    return;
                }

                if (0 == deviceItem.addResult) {
                    return;
                }

                final PromptDialog promptDlg = PromptDialog.show(getActivity(), R.string.device_adding, false);
                LocalDeviceInfo addDeviceInfo = deviceItem.deviceInfo;
                // Adds the device by its LAN address and port, with the fixed user and password
                // strings shown and a null context.
                mAccount.addDeviceByLan(addDeviceInfo.lanIp, addDeviceInfo.lanPort, "admin", "888888",
                        new Account.AddDeviceCallback() {
                    @Override
                    public void onAddDevice(final int errorCode, final String bindUser, Object context) {
                        // Posted to the list view so that the dialog, the row state and the
                        // adapter are all changed on the UI thread.
                        mDeviceListView.post(new Runnable() {
                            @Override
                            public void run() {
                                promptDlg.dismiss();
                                // Storing the code drives the row display: 0 shows the added
                                // marker, and a negative value shows the error text on the row.
                                deviceItem.addResult = errorCode;
                                mAdapter.notifyDataSetChanged();
                                // The host activity is cast to AddDeviceActivity; a -1 result
                                // moves on to the serial-number fragment with an empty owner.
                                if (-1 == errorCode) {
                                    AddDeviceActivity activity = (AddDeviceActivity) getActivity();
                                    activity.switchToSnFragment(deviceItem.deviceInfo.deviceSn, "", errorCode);
                                } else if (-2013 == errorCode) {
                                    handleDeviceHasOwner(deviceItem.deviceInfo.deviceSn, bindUser);
                                }
                            }
                        });
                    }
                }, null);
            }
        });
    }

    /**
     * 显示获取到的局域网设备列表
     */
    private void handleGetLocalDevice() {
        // Both the empty-state view and the list contents depend on this one read, which happens
        // on every refresh.
        List<LocalDeviceInfo> inList = mAccount.getLocalDeviceInfos();
        if ((null == inList) || inList.isEmpty()) {
            mNoDevice.setVisibility(View.VISIBLE);
            mTwinklingRefreshLayout.setVisibility(View.GONE);
        } else {
            mNoDevice.setVisibility(View.GONE);
            mTwinklingRefreshLayout.setVisibility(View.VISIBLE);
        }
        // Passed on even when empty, so the adapter drops its old rows.
        mAdapter.setDeviceList(inList);
    }

    /**
     * 设备被别的用户绑定，根据当前账户是否为本地账号区别设备是否支持解绑定
     *
     * @param deviceSn 设备序列号
     * @param owner    设备拥有者
     */
    public void handleDeviceHasOwner(final String deviceSn, final String owner) {
        boolean isSupportUnbound = true;

        // A local account cannot unbind, so it gets neither the unbind hint nor the second button.
        if (mAccount.getCurrentAccount().isLocalAccount()) {
            isSupportUnbound = false;
        }

        // 根据设备拥有者账号是电话号码还是邮箱账号转换显示方式
        String ownerInfo = "";

        // An 11-digit string starting with 1 keeps its first 3 and last 4 digits, e.g.
        // "10000000000" becomes "100****0000".
        if (owner.matches("^1\\d{10}$")) {
            ownerInfo = owner.substring(0, 3) + "****" + owner.substring(7);
        } else if (owner.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
            int i = owner.indexOf("@");
            String excludedDomainName = owner.substring(i);
            if (i > 3) {
                i = 3;
            }

            String tempStr = owner.substring(0, i);
            ownerInfo = tempStr + "****" + excludedDomainName;
        }
        StringBuilder info2Tip = new StringBuilder();
        // An empty ownerInfo means the owner matched neither form, so a generic bound-to-others
        // message is shown instead of the masked account.
        if (ownerInfo.isEmpty()) {
            info2Tip.append(getResources().getString(R.string.device_bound_to_others));
        } else {
            info2Tip.append(getResources().getString(R.string.device_already_bind_to_account));
            info2Tip.append(ownerInfo).append(getResources().getString(R.string.device_bind));
        }
        if (isSupportUnbound) {
            info2Tip.append(getResources().getString(R.string.device_how_to_unbound));
        }

        // A general confirm dialog is reused: its second text line and its date and time pickers
        // are hidden, leaving only the message and buttons.
        final ConfirmDialog delDeviceDialog = new ConfirmDialog(getActivity());
        delDeviceDialog.setCancelable(false);
        delDeviceDialog.mTitle.setText(R.string.me_alarm_reminder);
        delDeviceDialog.mText1.setText(info2Tip.toString());
        delDeviceDialog.mText2.setVisibility(View.GONE);
        delDeviceDialog.mDatePicker.setVisibility(View.GONE);
        delDeviceDialog.mTimePicker.setVisibility(View.GONE);
        delDeviceDialog.mButton1.setText(R.string.me_i_know);
        delDeviceDialog.mButton2.setVisibility(View.GONE);
        // By default the single button only closes the dialog.
        delDeviceDialog.mButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delDeviceDialog.dismiss();
            }
        });

        // When unbinding is possible, button1 keeps its close listener under a new label. button2
        // opens the serial-number fragment with the owner and -2013, the same code that led here.
        if (isSupportUnbound) {
            delDeviceDialog.mButton1.setText(R.string.device_giveup_bind);
            delDeviceDialog.mButton2.setText(R.string.device_input_new_password);
            delDeviceDialog.mButton2.setVisibility(View.VISIBLE);
            delDeviceDialog.mButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    delDeviceDialog.dismiss();
                    AddDeviceActivity activity = (AddDeviceActivity) getActivity();
                    activity.switchToSnFragment(deviceSn, owner, -2013);
                }
            });
        }
        delDeviceDialog.show();
    }
}
