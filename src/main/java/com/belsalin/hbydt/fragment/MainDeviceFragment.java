/*
 * Shows the account's devices in a pull-to-refresh list, with enabled devices first and disabled
 * ones after, or a placeholder view when there are none. Showing the fragment (onResume while not
 * hidden, or onHiddenChanged(false)) calls onResumeSettings, which registers two local broadcast
 * receivers and reloads the list; pausing or hiding calls onPauseSettings, which unregisters them.
 * DeviceAdapter keeps its own copy of the devices and a map from each device to the row view bound
 * to it, so a broadcast can update that one row in place instead of rebinding the whole list. The
 * recycler listener and notifyDataSetChanged keep that map limited to rows that are currently
 * bound. Row taps open device details, long presses open video for enabled devices, and the title
 * buttons scroll, sort or add.
 */
package com.belsalin.hbydt.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.device.AddDeviceActivity;
import com.belsalin.hbydt.activity.device.DeviceDetailActivity;
import com.belsalin.hbydt.activity.device.SortDeviceActivity;
import com.belsalin.hbydt.activity.video.VideoIntent;
import com.belsalin.hbydt.activity.video.VideoPortraitActivity;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.device.Channel;
import com.belsalin.hbydt.manager.device.Device;
import com.belsalin.hbydt.util.Log;
import com.belsalin.hbydt.widget.DeviceView;
import com.belsalin.hbydt.widget.LikeIOSVerticalDragLayout;
import com.belsalin.hbydt.widget.NoDeviceView;
import com.belsalin.hbydt.widget.PullListView;
import com.belsalin.hbydt.widget.YdtPopupWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainDeviceFragment extends BaseFragment {
      static final String TAG = MainDeviceFragment.class.getSimpleName();
      PullListView mDeviceListView;
      LikeIOSVerticalDragLayout mWrapDeviceListView;
      NoDeviceView mNoDevice;
      /**
       * Created in initView, so onPauseSettings, onResumeSettings and the receivers all need
       * onCreateView to have run first.
       */
      DeviceAdapter mDeviceAdapter;

      @Override
      public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.v(TAG, "onCreate");
      }

      @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Log.v(TAG, "onCreateView");
            // Inflated without a parent and without attaching; the fragment manager adds the
            // returned view to its container.
            View view = inflater.inflate(R.layout.fragment_device, null);

            initView(view);
            // The receivers are only created here and are registered later, when onResumeSettings
            // runs.
            initBroadcastReceiver();
            return view;
      }

      @Override
      public void onDestroy() {
            super.onDestroy();
            Log.v(TAG, "onDestroy");
      }

      @Override
      public void onPause() {
            super.onPause();
            Log.v(TAG, "onPause");

            // Each unregister call sits in its own try block, so a failure on one receiver still
            // lets the other be removed and the adapter be paused.
            onPauseSettings();
      }

      @Override
      public void onResume() {
            super.onResume();
            Log.v(TAG, "onResume");

            // A hidden fragment still gets onResume when its activity resumes; skipping the setup
            // here keeps the receivers unregistered until onHiddenChanged(false) shows it.
            if (!this.isHidden()) {
                  onResumeSettings();
            }
      }

      @Override
      public void onHiddenChanged(boolean hidden) {
            super.onHiddenChanged(hidden);
            Log.v(TAG, "onHiddenChanged=" + hidden);

            // Hiding and showing mirror pause and resume, so the receivers are registered only
            // while this list can be seen.
            if (hidden) {
                  onPauseSettings();
            } else {
                  onResumeSettings();
            }
      }

      void onPauseSettings() {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());

            try {
                  lbm.unregisterReceiver(mDeviceAlarmReceiver);
            } catch (Exception e) {
                  e.printStackTrace();
            }
            try {
                  lbm.unregisterReceiver(mDeviceConnectionStateReceiver);
            } catch (Exception e) {
                  e.printStackTrace();
            }
            mDeviceAdapter.onPause();
      }

      void onResumeSettings() {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
            try {
                  // The action string must match the one the sender broadcasts exactly, or the
                  // receiver never fires.
                  IntentFilter ifilter = new IntentFilter("action.ydt.device_connection_state_changed");
                  lbm.registerReceiver(mDeviceConnectionStateReceiver, ifilter);
            } catch (Exception e) {
                  e.printStackTrace();
            }
            try {
                  IntentFilter ifilter = new IntentFilter("action.ydt.device_alarm_changed");
                  lbm.registerReceiver(mDeviceAlarmReceiver, ifilter);
            } catch (Exception e) {
                  e.printStackTrace();
            }
            // Reloads the device list each time the fragment is shown, picking up changes made
            // while it was paused, such as those from the sort or add screens.
            onDeviceChanged();
            // setDevices only notifies when the list itself changed; this extra rebind refreshes
            // every row's state even when the devices are the same, but it is skipped when
            // onDeviceChanged has just hidden the list because it is empty.
            if (mDeviceListView.getVisibility() == View.VISIBLE) {
                  mDeviceAdapter.onResume();
            }
      }

      void initView(View view) {
            View v = view.findViewById(R.id.title_device);
            v.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                        // Scrolls to the top only when rows are shown; getCount is 0 while the
                        // fragment is detached, so taps then do nothing.
                        if (mDeviceListView.getVisibility() == View.VISIBLE && mDeviceAdapter.getCount() > 0) {
                              try {
                                    mDeviceListView.smoothScrollToPositionFromTop(0, 0);
                              } catch (Exception e) {
                                    e.printStackTrace();
                              }
                        }
                  }
            });

            v = view.findViewById(R.id.title_sort);
            v.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                        // The sort screen opens only when there is at least one device to sort.
                        if (mDeviceAdapter.getCount() > 0) {
                              Intent intent = new Intent(getActivity(), SortDeviceActivity.class);
                              startActivity(intent);
                              getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                  }
            });

            v = view.findViewById(R.id.title_add);
            v.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                        // A new popup is built on every tap and anchored below the tapped title
                        // button.
                        YdtPopupWindow menuWindow = new YdtPopupWindow(getActivity(), mAccount);
                        //显示窗口
                        menuWindow.showAsDropDown(view);
                  }
            });

            mNoDevice = (NoDeviceView) view.findViewById(R.id.no_device);
            mNoDevice.mDescription.setText(R.string.device_no_device_add);
            mNoDevice.mAction.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), AddDeviceActivity.class);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                  }
            });

            mWrapDeviceListView = (LikeIOSVerticalDragLayout) view.findViewById(R.id.wrap_device_list_view);
            mDeviceListView = (PullListView) view.findViewById(R.id.device_list_view);
            mDeviceAdapter = new DeviceAdapter();
            mDeviceListView.setAdapter(mDeviceAdapter);
            mDeviceListView.setRecyclerListener(new AbsListView.RecyclerListener() {
                  @Override
                  public void onMovedToScrapHeap(View view) {
                        // When a row scrolls out, its map entry is removed and its device is
                        // cleared, so a later broadcast for that device finds no row to update,
                        // rather than changing a view that may be rebound to another device.
                        if (view instanceof DeviceView) {
                              DeviceView deviceView = (DeviceView) view;
                              Device device = deviceView.getDevice();
                              mDeviceAdapter.mDeviceViewMap.remove(device);
                              deviceView.setDevice(null);
                        }
                  }
            });
            mDeviceListView.setOnRefreshListener(new PullListView.OnRefreshListener() {
                  @Override
                  public void onBeginRefresh() {
                        // UI work is posted to the UI thread through the list, which stays
                        // valid after the fragment leaves its activity.
                        Account.RefreshMyDeviceCallback callback = new Account.RefreshMyDeviceCallback() {
                              @Override
                              public void onRefreshMyDevice(final int error, Object tag) {
                                    mDeviceListView.post(new Runnable() {
                                          @Override
                                          public void run() {
                                                // endRefresh gets true only when error is 0, and the
                                                // list is reloaded whether or not the refresh
                                                // succeeded.
                                                mDeviceListView.endRefresh(error == 0);
                                                onDeviceChanged();
                                          }
                                    });
                              }
                        };
                        // The second argument is the tag that is handed back to onRefreshMyDevice;
                        // no tag is needed here.
                        mAccount.refreshMyDevice(callback, null);
                  }
            });
            mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                  @Override
                  public void onItemClick(AdapterView<?> adapterView, View view, int position, long args) {
                        // Only device rows respond; other views, and rows whose device the
                        // recycler listener has cleared, are ignored.
                        if (view instanceof DeviceView) {
                              DeviceView deviceView = (DeviceView) view;
                              Device device = deviceView.getDevice();

                              if (device != null) {
                                    Intent intent = new Intent(getActivity(), DeviceDetailActivity.class);
                                    // The detail screen receives only the serial, under the key
                                    // "DeviceSn", and looks up the device from that.
                                    intent.putExtra("DeviceSn", device.getDeviceSn());
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                              }
                        }
                  }
            });
            mDeviceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                  @Override
                  public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long args) {
                        boolean handled = false;

                        if (view instanceof DeviceView) {
                              DeviceView deviceView = (DeviceView) view;
                              Device device = deviceView.getDevice();

                              // Disabled devices, and rows with no device, do not open video;
                              // handled stays false, so the press is not consumed.
                              if (device != null && device.isEnabled()) {
                                    Intent intent = new Intent(getActivity(), VideoPortraitActivity.class);
                                    // The whole adapter list, including disabled devices, is
                                    // passed along with the chosen channel.
                                    VideoIntent.setDevices(intent, mDeviceAdapter.mDevices);

                                    // Starts on the device's zero channel when it has one, and
                                    // otherwise on the channel at index 0.
                                    Channel channel = device.getZeroChannel();
                                    if (channel != null) {
                                          VideoIntent.setCurrentChannel(intent, channel);
                                    } else {
                                          channel = device.getChannel(0);
                                          VideoIntent.setCurrentChannel(intent, channel);
                                    }
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                    handled = true;
                              }
                        }
                        return handled;
                  }
            });
      }

      /**
       * Both stay null until initBroadcastReceiver runs from onCreateView.
       */
      BroadcastReceiver mDeviceAlarmReceiver = null;
      BroadcastReceiver mDeviceConnectionStateReceiver = null;
      void initBroadcastReceiver() {
            // 侦测设备警报变化的事件
            mDeviceAlarmReceiver = new BroadcastReceiver() {
                  @Override
                  public void onReceive(Context context, Intent intent) {
                        // Broadcasts that arrive after the fragment has left its activity are
                        // dropped, because the adapter and resources are not usable then.
                        if (MainDeviceFragment.this.isAdded()) {
                              String deviceSn = intent.getStringExtra("extra_device_sn");
                              // If the extra is missing, the count defaults to 0.
                              int unreadAlarm = intent.getIntExtra("extra_unread_count", 0);
                              Log.d(TAG, "接收action.ydt.device_alarm_changed广播, sn=" + deviceSn + ", unreadCount=" + unreadAlarm);
                              mDeviceAdapter.onDeviceAlarmChanged(deviceSn, unreadAlarm);
                        }
                  }
            };

            // 侦测设备连接状态变化的事件
            mDeviceConnectionStateReceiver = new BroadcastReceiver() {
                  @Override
                  public void onReceive(Context context, Intent intent) {
                        if (MainDeviceFragment.this.isAdded()) {
                              String deviceSn = intent.getStringExtra("extra_device_sn");
                              int connectionState = intent.getIntExtra("extra_connection_state", 0);
                              boolean channelChanged = intent.getBooleanExtra("extra_channel_changed", false);
                              // connectionState and channelChanged are passed on, but the row then
                              // reads its state from its device.
                              mDeviceAdapter.onDeviceConnectionStateChanged(deviceSn, connectionState, channelChanged);
                        }
                  }
            };
      }

      class DeviceAdapter extends BaseAdapter {
            /**
             * The adapter's own list; setDevices copies the elements in, so later changes to the
             * caller's list do not reach the adapter.
             */
            final List<Device> mDevices = new ArrayList<>();
            /**
             * Maps each device to the row view currently bound to it. getView adds entries, the
             * recycler listener removes them, and notifyDataSetChanged clears them.
             */
            final Map<Device, View> mDeviceViewMap = new HashMap<>();

            void setDevices(List<Device> devices) {
                  // List.equals compares elements in order, so the same devices in the same order
                  // cause no rebind, while a reordered or changed list does. A null argument never
                  // equals the list, so it clears the list and notifies.
                  if (!mDevices.equals(devices)) {
                        mDevices.clear();
                        if (devices != null) {
                              mDevices.addAll(devices);
                        }
                        notifyDataSetChanged();
                  }
            }

            @Override
            public void notifyDataSetChanged() {
                  // Cleared before the rebind because every visible row registers itself again
                  // through getView.
                  mDeviceViewMap.clear();
                  super.notifyDataSetChanged();
            }

            @Override
            public int getCount() {
                  // Reports no rows while detached, so the list never calls getView when there is
                  // no activity or resources to build rows from.
                  return !isAdded() ? 0 : mDevices.size();
            }

            @Override
            public Object getItem(int position) {
                  // Out-of-range positions, including the -1 that getDevicePosition returns when
                  // nothing matches, give null instead of throwing.
                  return position >= 0 && position < getCount() ? mDevices.get(position) : null;
            }

            @Override
            public long getItemId(int position) {
                  Device device = (Device) getItem(position);
                  // The id is the device's hashCode, or 0 when there is no device at that
                  // position.
                  return device != null ? device.hashCode() : 0;
            }

            int getDevicePosition(String deviceSn) {
                  int position = -1;

                  // A linear search that compares serials case-insensitively and returns the first
                  // match. It returns -1 when nothing matches, when deviceSn is null, or when the
                  // fragment is detached and getCount is 0.
                  for (int i = 0; i < mDeviceAdapter.getCount(); i++) {
                        Device device = (Device) mDeviceAdapter.getItem(i);
                        if (device != null && device.getDeviceSn().equalsIgnoreCase(deviceSn)) {
                              position = i;
                              break;
                        }
                  }
                  return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                  DeviceView deviceView;
                  // Only a recycled DeviceView is reused; any other kind of convert view is
                  // replaced with a new row.
                  if (convertView != null && convertView instanceof DeviceView) {
                        deviceView = (DeviceView) convertView;
                  } else {
                        deviceView = new DeviceView(getActivity());
                  }

                  Device device = (Device) getItem(position);
                  deviceView.setDevice(device);
                  if (device != null) {
                        // Records which row shows this device, so the broadcast handlers can
                        // update that row without a full rebind.
                        mDeviceViewMap.put(device, deviceView);
                  }

                  deviceView.setBackgroundResource(R.drawable.device_background);
                  if (position == 0) {
                        deviceView.mTopLine1.setVisibility(View.VISIBLE);
                        deviceView.mTopLine2.setVisibility(View.GONE);
                  } else {
                        deviceView.mTopLine1.setVisibility(View.GONE);
                        deviceView.mTopLine2.setVisibility(View.VISIBLE);
                  }
                  // The last-row test uses the list size directly, not getCount.
                  if (position == mDevices.size() - 1) {
                        deviceView.mBottomLine1.setVisibility(View.VISIBLE);
                  } else {
                        deviceView.mBottomLine1.setVisibility(View.GONE);
                  }

                  deviceView.mAlreadyAdded.setVisibility(View.GONE);
                  deviceView.mBadgeView.setTargetView(deviceView.mLayoutImage);
                  deviceView.mBadgeView.setBackground(15, 0xFFFF0000);
                  deviceView.mBadgeView.setBadgeGravity(53); // 右上角

                  // The account's alarm setting decides whether any badge is shown; when alarms
                  // are off, the badge is hidden whatever the unread count.
                  boolean isAlarmOn = mAccount.getConfig().getEnableAlarm();
                  if (isAlarmOn) {
                        deviceView.mBadgeView.setVisibility(View.VISIBLE);
                        int unreadCnt = device.getAlarm().getUnreadCount();
                        // Counts above 99 show the capped string, so 150 shows that text while 99
                        // shows as 99.
                        if (unreadCnt > 99) {
                              deviceView.mBadgeView.setText(getResources().getString(R.string.device_alarm_num_max));
                        } else {
                              deviceView.mBadgeView.setBadgeCount(unreadCnt);
                        }
                  } else {
                        deviceView.mBadgeView.setVisibility(View.GONE);
                  }

                  // Called last, after the device and badge are set, so the row's state display
                  // reflects the device just bound.
                  deviceView.updateState();
                  return deviceView;
            }

            void onPause() {
            }

            void onResume() {
                  // Rebinds every visible row, so each one picks up state that changed while the
                  // fragment was paused.
                  notifyDataSetChanged();
            }

            /**
             * The row is updated in place only if it is currently bound to this device. Otherwise
             * nothing happens here, and the row shows the new state the next time getView binds
             * it.
             */
            void onDeviceConnectionStateChanged(String deviceSn, int connectionState, boolean channelChanged) {
                  if (isAdded()) {
                        int position = getDevicePosition(deviceSn);
                        Device device = (Device) getItem(position);

                        if (device != null) {
                              View v = mDeviceViewMap.get(device);
                              if (v instanceof DeviceView) {
                                    DeviceView deviceView = (DeviceView) v;
                                    // Checks that the row is still bound to this same device
                                    // object, since a recycled row may have been rebound to
                                    // another device.
                                    if (device == deviceView.getDevice()) {
                                          deviceView.updateState();
                                    }
                              }
                        }
                  }
            }

            /**
             * Uses the count carried by the broadcast rather than reading it from the device, with
             * the same alarm setting check and 99 cap as getView.
             */
            void onDeviceAlarmChanged(String deviceSn, int unreadAlarm) {
                  if (isAdded()) {
                        int position = getDevicePosition(deviceSn);
                        Device device = (Device) getItem(position);

                        if (device != null) {
                              View v = mDeviceViewMap.get(device);
                              if (v instanceof DeviceView) {
                                    DeviceView deviceView = (DeviceView) v;
                                    // The same identity check as for connection changes, so a row
                                    // rebound to another device keeps its own badge.
                                    if (device == deviceView.getDevice()) {
                                          boolean isAlarmOn = mAccount.getConfig().getEnableAlarm();
                                          if (isAlarmOn) {
                                                deviceView.mBadgeView.setVisibility(View.VISIBLE);
                                                if (unreadAlarm > 99) {
                                                      deviceView.mBadgeView.setText(getResources().getString(R.string.device_alarm_num_max));
                                                } else {
                                                      deviceView.mBadgeView.setBadgeCount(unreadAlarm);
                                                }
                                          } else {
                                                deviceView.mBadgeView.setVisibility(View.GONE);
                                          }
                                    }
                              }
                        }
                  }
            }
      }

      void onDeviceChanged() {
            List<Device> devices = mAccount.getMyDevices();
            // Disabled devices are appended after the enabled ones, and this combined order is the
            // one the adapter and the video screen use.
            devices.addAll(mAccount.getMyDisabledDevices());
            mDeviceAdapter.setDevices(devices);
            // An empty list shows the placeholder and hides both the list and its drag wrapper;
            // otherwise the placeholder is hidden and both are shown.
            if (devices.isEmpty()) {
                  mNoDevice.setVisibility(View.VISIBLE);
                  mDeviceListView.setVisibility(View.GONE);
                  mWrapDeviceListView.setVisibility(View.GONE);
            } else {
                  mNoDevice.setVisibility(View.GONE);
                  mWrapDeviceListView.setVisibility(View.VISIBLE);
                  mDeviceListView.setVisibility(View.VISIBLE);
            }

      }
}
