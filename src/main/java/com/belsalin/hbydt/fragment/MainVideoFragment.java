/*
 * Drives a video home screen that lists the user's devices as expandable groups, with each group's
 * channels laid out in one- or two-column rows of live or still previews. The fragment's lifecycle
 * and hide/show callbacks pair onResumeSettings with onPauseSettings: broadcast receivers, the
 * screen-on flag and the orientation listener are attached together and released together.
 * Receivers forward network speed, connectivity, alarm and connection-state changes to the title
 * bar, the tip view or the adapter. The adapter keeps device-to-view and channel-to-view maps so
 * those updates can touch only bound rows, and the maps are cleared on every refresh and recycle.
 * Tapping a preview or turning to landscape opens a full video screen, and its result scrolls the
 * list back to the returned channel.
 */
package com.belsalin.hbydt.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.device.AddDeviceActivity;
import com.belsalin.hbydt.activity.device.DeviceDetailActivity;
import com.belsalin.hbydt.activity.video.LiveVideoPortraitActivity;
import com.belsalin.hbydt.activity.video.VideoIntent;
import com.belsalin.hbydt.activity.video.VideoLandscapeActivity;
import com.belsalin.hbydt.activity.video.VideoPortraitActivity;
import com.belsalin.hbydt.manager.ManagerError;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.device.Channel;
import com.belsalin.hbydt.manager.device.Device;
import com.belsalin.hbydt.manager.networkStats.NetworkStats;
import com.belsalin.hbydt.util.Log;
import com.belsalin.hbydt.util.ScreenOrientation;
import com.belsalin.hbydt.widget.ChildVideoView;
import com.belsalin.hbydt.widget.GridVideoView;
import com.belsalin.hbydt.widget.GroupDeviceView;
import com.belsalin.hbydt.widget.LikeIOSVerticalDragLayout2;
import com.belsalin.hbydt.widget.NoDeviceView;
import com.belsalin.hbydt.widget.PullExpandableListView;
import com.belsalin.hbydt.widget.SingleVideoView;
import com.belsalin.hbydt.widget.StateTipView;
import com.belsalin.hbydt.widget.YdtPopupWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainVideoFragment extends BaseFragment {
	static final String TAG = MainVideoFragment.class.getSimpleName();
	
	/**
	 * Width-to-height ratio of a preview. A row's height is the list width divided by this value
	 * and then by the column count.
	 */
	static final float DEFAULT_VIDEO_SCALE = 1.7777778F;
	
	/**
	 * Request codes for the two video screens. onActivityResult treats both the same way.
	 */
	static final int REQUEST_VIDEO_LANDSCAPE_ACTIVITY = 30;
	static final int REQUEST_VIDEO_PORTRAIT_ACTIVITY = 31;
	
	StateTipView mStateTipView;
	NoDeviceView mNoDevice;
	LikeIOSVerticalDragLayout2 mWrapVideoListView;
	PullExpandableListView mVideoListView;
	VideoAdapter mVideoAdapter;
	
	/**
	 * Created in onCreateView and only enabled while the fragment is resumed and shown; its
	 * landscape callback opens VideoLandscapeActivity.
	 */
	ScreenOrientation mScreenOrientation = null; 
	/**
	 * All four receivers are built once in initBroadcastReceiver, registered in onResumeSettings
	 * and unregistered in onPauseSettings.
	 */
	BroadcastReceiver mNetworkStatsReceiver = null;
	BroadcastReceiver mConnectivityReceiver = null;
	BroadcastReceiver mDeviceConnectionStateReceiver = null;
	BroadcastReceiver mDeviceAlarmReceiver = null;
	
	@Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
    }
	
	@Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView");
		
		View view = inflater.inflate(R.layout.fragment_video, null);
		initView(view);
		
		initBroadcastReceiver();
		
		mScreenOrientation = new ScreenOrientation(getActivity());
		// Only the two landscape values are handled; portrait or unknown orientations are ignored.
		mScreenOrientation.setScreenOrientationListener(new ScreenOrientation.OnScreenOrientationListener() {
			@Override
			public void onScreenOrientation(int screenOrientation) {
				switch (screenOrientation) {
				case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
	                onScreenOrientationLandscape();
					break;
				}
			}
		});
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
		onPauseSettings();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.v(TAG, "onResume");
		
		// Fills in the speed label at once instead of waiting for the next network_stats
		// broadcast. Here getView() is non-null because onCreateView has already run.
		NetworkStats ns = mAccount.getNetworkStats();
		updateNetworkStats(ns.getRxSpeed() + ns.getTxSpeed());
		
		// A fragment that is resumed but hidden skips registration; onHiddenChanged(false)
		// performs it later.
		if (isVisible()) {
			onResumeSettings();
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		Log.v(TAG, "onHiddenChanged=" + hidden);
		// Hiding and showing a fragment does not call onPause/onResume, so the same settings are
		// toggled here.
		if (hidden) {
			onPauseSettings();
		} else {
			onResumeSettings();
		}
	}
	
	/**
	 * Undoes onResumeSettings. It runs from both onPause and hide, so a receiver may already be
	 * unregistered; each call has its own try block so one failure does not stop the rest.
	 */
	void onPauseSettings() {
		try {
			// Context.unregisterReceiver throws IllegalArgumentException for a receiver that is
			// not registered; the catch absorbs that case.
			getActivity().unregisterReceiver(mConnectivityReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		try {
			localBroadcastManager.unregisterReceiver(mDeviceConnectionStateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			localBroadcastManager.unregisterReceiver(mNetworkStatsReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			localBroadcastManager.unregisterReceiver(mDeviceAlarmReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Stops the devices' streams through the adapter after the receivers are gone, so no
		// broadcast restarts a preview afterwards.
		mScreenOrientation.disable();
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mVideoAdapter.onPause();
	}
	
	void onResumeSettings() {
		// Keeps the screen on only while the list is shown; onPauseSettings clears the flag.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mScreenOrientation.enable();
		
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		try {
			IntentFilter deviceAlarmFilter = new IntentFilter("action.ydt.device_alarm_changed");
			localBroadcastManager.registerReceiver(mDeviceAlarmReceiver, deviceAlarmFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			IntentFilter networkStatsFilter = new IntentFilter("action.ydt.network_stats");
			localBroadcastManager.registerReceiver(mNetworkStatsReceiver, networkStatsFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			IntentFilter connectionStateFilter = new IntentFilter("action.ydt.device_connection_state_changed");
			localBroadcastManager.registerReceiver(mDeviceConnectionStateReceiver, connectionStateFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			IntentFilter networkConnectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			getActivity().registerReceiver(mConnectivityReceiver, networkConnectivityFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The device list is re-read before previews resume, so rows bind to the account's current
		// devices.
		onDeviceChanged();
		// When the account has no devices, onDeviceChanged hides the list and no previews are
		// started.
		if (mVideoListView.getVisibility() == View.VISIBLE) {
			mVideoAdapter.onResume();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_VIDEO_LANDSCAPE_ACTIVITY:
		case REQUEST_VIDEO_PORTRAIT_ACTIVITY:
			if (Activity.RESULT_OK == resultCode) {
				VideoIntent vi = VideoIntent.from(data);
				Channel currentChannel = vi.getCurrentChannel();
				if (currentChannel != null) {
					Device currentDevice = currentChannel.getParentDevice();
					// Both lookups return -1 when not found. A missing device skips scrolling, and
					// a missing channel is clamped below to the group's first row.
					int groupPos = mVideoAdapter.getGroupPosition(currentDevice.getDeviceSn());
					int childPos = mVideoAdapter.getChildPosition(groupPos, currentChannel.getIndex());
					if (groupPos >= 0) {
						// For example, groupPos 2 with childPos -1 scrolls to group 2's first row,
						// (2, 0).
						childPos = Math.max(childPos, 0);
						
						try {
							long packedPos = ExpandableListView.getPackedPositionForChild(groupPos, childPos);
							int flatPos = mVideoListView.getFlatListPosition(packedPos);
							mVideoListView.smoothScrollToPosition(flatPos);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			break;
		}
	}
	
	/**
	 * Opens a single-cell landscape player that starts at whatever the top of the list currently
	 * shows.
	 */
	void onScreenOrientationLandscape() {
		// 如果ListView已显示
		if (mVideoListView.getVisibility() == View.VISIBLE && isAdded()) {
			Intent intent = new Intent(getActivity(), VideoLandscapeActivity.class);
			
			// 设置设备集合
			VideoIntent.setDevices(intent, mVideoAdapter.mDevices);
			
			// 获取当前展示的列表
			int flatPos = mVideoListView.getFirstVisiblePosition();
			// The first visible flat position is converted to a group/child pair. Any other type,
			// such as a header or footer, leaves the intent without a current channel.
			long packedPos = mVideoListView.getExpandableListPosition(flatPos);
			int packedType = ExpandableListView.getPackedPositionType(packedPos);
			if (packedType == ExpandableListView.PACKED_POSITION_TYPE_GROUP 
					|| ExpandableListView.PACKED_POSITION_TYPE_CHILD == packedType) {
				int groupPos = ExpandableListView.getPackedPositionGroup(packedPos);
				Device device = (Device)mVideoAdapter.getGroup(groupPos);
				if (device != null) {
					if (ExpandableListView.PACKED_POSITION_TYPE_CHILD == packedType) {
						// 设置孩子通道
						int childPos = ExpandableListView.getPackedPositionChild(packedPos);
						// getChild returns the channels of one grid row; the row's first channel
						// becomes the starting channel.
						List<Channel> channelList = (List<Channel>)mVideoAdapter.getChild(groupPos, childPos);
						if (!channelList.isEmpty()) {
							Channel channel = channelList.get(0);
							VideoIntent.setCurrentChannel(intent, channel);
						}
					} else {
						// 设置分组通道
						Channel zeroChannel = device.getZeroChannel();
						// A device with a zero channel shows only that channel, otherwise its
						// first channel is used, matching how getChildrenCount/getChild build
						// rows.
						if (zeroChannel != null) {
							VideoIntent.setCurrentChannel(intent, zeroChannel);
						} else {
							VideoIntent.setCurrentChannel(intent, device.getChannel(0));
						}
					}
				}
			}
			
			// A 1×1 grid grouped by device. The function flag is passed through as given.
			VideoIntent.setGridSize(intent, 1, 1);
			VideoIntent.setFunctionFlag(intent, 2039);
			VideoIntent.setGroupByDevice(intent, true);
			startActivityForResult(intent, REQUEST_VIDEO_LANDSCAPE_ACTIVITY);
		}
	}
	
	/**
	 * Binds the title bar actions, the empty-state view and the expandable list with its
	 * recycling, pull-to-refresh and group-click handlers.
	 */
	void initView(View view) {
		View titleVideo = view.findViewById(R.id.title_video);
		titleVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no groups there is nothing to scroll to, so the tap is ignored.
				if (mVideoListView.getVisibility() == View.VISIBLE
						&& mVideoAdapter.getGroupCount() > 0) {
					try {
						mVideoListView.smoothScrollToPosition(0, 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		View titleLive = view.findViewById(R.id.title_live);
		titleLive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), LiveVideoPortraitActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		
		View titleAdd = view.findViewById(R.id.title_add);
		titleAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YdtPopupWindow menuWindow = new YdtPopupWindow(getActivity(), mAccount);
				menuWindow.showAsDropDown(v);
			}
		});
		
		mStateTipView = (StateTipView)view.findViewById(R.id.state_tip_view);
		mStateTipView.setVisibility(View.GONE);
		
		mNoDevice = (NoDeviceView)view.findViewById(R.id.no_device);
		mNoDevice.mDescription.setText(R.string.device_no_device_add);
		mNoDevice.mAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AddDeviceActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		
		mWrapVideoListView = (LikeIOSVerticalDragLayout2)view.findViewById(R.id.wrap_video_list_view);
		
		mVideoListView = (PullExpandableListView)view.findViewById(R.id.video_list_view);
		mVideoAdapter = new VideoAdapter();
		mVideoListView.setAdapter(mVideoAdapter);
		// Keeps the adapter maps consistent with recycling. A view moved to the scrap heap loses
		// its mapping and its bound device or channel, so later updates do not reach it.
		mVideoListView.setRecyclerListener(new AbsListView.RecyclerListener() {  
            @Override
            public void onMovedToScrapHeap(View view) {
            	// 当移动到回收站时回调
				if (view instanceof GroupDeviceView) {
					// Device is used as a map key through its own equals/hashCode; a null device
					// is passed to HashMap.remove, which accepts null.
					GroupDeviceView groupView = (GroupDeviceView)view;
					Device device = groupView.getDevice();
					mVideoAdapter.mDeviceViewMap.remove(device);
					groupView.setDevice(null);
				} else if (view instanceof ChildVideoView) {
					ChildVideoView childView = (ChildVideoView)view;
					GridVideoView gvv = childView.mGridVideoView;
					// Unbinds every cell of the recycled row, not only the cells that held a
					// channel; empty cells return null from getChannel.
					for (int i = 0; i < gvv.getRowCount(); ++i) {
						for (int j = 0; j < gvv.getColumnCount(); ++j) {
							SingleVideoView videoView = gvv.getVideoView(i, j);
							if (videoView != null) {
								Channel channel = videoView.getChannel();
								mVideoAdapter.mChannelViewMap.remove(channel);
								videoView.setChannel(null);
							}
						}
					}
				}
            }
        });
		// Pull-to-refresh asks the account to reload devices. The list is rebuilt only when the
		// callback comes back.
		mVideoListView.setOnRefreshListener(new PullExpandableListView.OnRefreshListener() {
			@Override
			public void onBeginRefresh() {
				mAccount.refreshMyDevice(new Account.RefreshMyDeviceCallback() {
					@Override
					public void onRefreshMyDevice(final int error, Object tag) {
						// When the fragment has been detached by the time the callback runs,
						// getActivity() is null and the result is dropped.
						Activity activity = getActivity();
						if (null == activity) {
							return;
						}
						// runOnUiThread ensures the view updates below run on the main thread. A
						// non-zero error still rebuilds from the devices the account already
						// holds.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								mVideoListView.endRefresh(0 == error);
								onDeviceChanged();
							}
						});
					}
				}, null);
			}
		});
		// Opens the device detail screen keyed by serial number. Returning true consumes the
		// click, so the list never collapses a group on tap, and getGroupView keeps groups
		// expanded.
		mVideoListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				Device device = (Device)mVideoAdapter.getGroup(groupPosition);
				if (device != null) {
					Intent intent = new Intent(getActivity(), DeviceDetailActivity.class);
					intent.putExtra("DeviceSn", device.getDeviceSn());
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
				return true;
			}
		});
	}
	
	void initBroadcastReceiver() {
		// Builds all four receivers. Each one checks isAdded() first, because a broadcast can
		// arrive just as the fragment detaches.
		mNetworkStatsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Speed updates are skipped while the wrapping layout is being dragged. Missing
				// extras count as 0.
				if (isAdded() && !mWrapVideoListView.getDraging()) {
					double txSpeed = intent.getDoubleExtra("extra_tx_speed", 0);
					double rxSpeed = intent.getDoubleExtra("extra_rx_speed", 0);
					updateNetworkStats(txSpeed + rxSpeed);
				}
			}
		};
		
		mConnectivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, Intent intent) {
				if (isAdded()) {
					ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
					NetworkInfo ni = cm.getActiveNetworkInfo();
					// A null active network means no connection. A disconnect shows the tip view
					// with the disconnected message, and a connect hides it.
					boolean connected = (null == ni ? false : ni.isConnected());
					Log.d(TAG, "接收" + ConnectivityManager.CONNECTIVITY_ACTION + "广播，connected=" + connected);
					
					if (connected) {
						mStateTipView.setVisibility(View.GONE);
					} else {
						String text = context.getResources().getString(R.string.public_network_disconnected);
						mStateTipView.setMessage(text);
						mStateTipView.setVisibility(View.VISIBLE);
					}
				}
			}
		};
		
		// Forwards a device's unread alarm count to the adapter, which refreshes only that
		// device's header if it is bound.
		mDeviceAlarmReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (isAdded()) {
					String deviceSn = intent.getStringExtra("extra_device_sn");
					int unreadCount = intent.getIntExtra("extra_unread_count", 0);
					Log.d(TAG, "接收action.ydt.device_alarm_changed广播, sn=" + deviceSn + ", unreadCount=" + unreadCount);
					mVideoAdapter.onDeviceAlarmChanged(deviceSn, unreadCount);
				}
			}	
		};
		
		// A changed channel set causes a full adapter refresh. Otherwise only the device's header
		// and channel previews are updated.
		mDeviceConnectionStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (isAdded()) {
					String deviceSn = intent.getStringExtra("extra_device_sn");
					int connectionState = intent.getIntExtra("extra_connection_state", 0);
					boolean channelChanged = intent.getBooleanExtra("extra_channel_changed", false);
					mVideoAdapter.onDeviceConnectionStateChanged(deviceSn, connectionState, channelChanged);
				}
			}
		};
	}
	
	/**
	 * Copies the account's devices and column setting into the adapter and switches between the
	 * empty-state view and the list. The list is shown only when at least one device exists.
	 */
	void onDeviceChanged() {
		List<Device> devices = mAccount.getMyDevices();
		mVideoAdapter.setDevices(devices);
		mVideoAdapter.setGridColumnCount(mAccount.getConfig().getVideoListColumns());
		
		if (devices.isEmpty()) {
			mNoDevice.setVisibility(View.VISIBLE);
			mVideoListView.setVisibility(View.GONE);
			mWrapVideoListView.setVisibility(View.GONE);
		} else {
			mNoDevice.setVisibility(View.GONE);
			mVideoListView.setVisibility(View.VISIBLE);
			mWrapVideoListView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Below 1048576 the speed is divided by 1024 and shown with the KB format, otherwise it is
	 * divided by 1048576 and shown with the MB format. For example, 524288 becomes 512.0 (KB) and
	 * 3145728 becomes 3.0 (MB).
	 */
	void updateNetworkStats(double speed) {
		String text = null;
		if (speed < 1048576) {
			String format = getResources().getString(R.string.network_stats_format_kb);
			text = getResources().getString(R.string.network_stats_description) + String.format(format, speed / 1024);
		} else {
			String format = getResources().getString(R.string.network_stats_format_mb);
			text = getResources().getString(R.string.network_stats_description) + String.format(format, speed / 1048576);
		}
			
		TextView networkStats = (TextView)getView().findViewById(R.id.title_network_stats);
		networkStats.setText(text);
	}
	
	/**
	 * Presents each device as a group and each grid row of its channels as a child. A device with
	 * a zero channel has a single row holding that channel. Channel rows are built again on each
	 * call rather than cached.
	 */
	class VideoAdapter extends BaseExpandableListAdapter {
		final static int GRID_COLUMN_1 = 1;
		final static int GRID_COLUMN_2 = 2;
		final static int GRID_ROW_COUNT = 1;
		
		/**
		 * A private copy of the account's list, replaced only through setDevices.
		 */
		final List<Device> mDevices;
		/**
		 * These maps hold only the views bound since the last notifyDataSetChanged; recycling and
		 * refreshes remove entries.
		 */
		final Map<Device, View> mDeviceViewMap;		// 设备视图映射
		final Map<Channel, View> mChannelViewMap;	// 通道视图映射
		/**
		 * Always 1 or 2 after setGridColumnCount.
		 */
		int mGridColumnCount;
		
		VideoAdapter() {
			mDevices = new ArrayList<Device>();
			mDeviceViewMap = new HashMap<Device, View>();
			mChannelViewMap = new HashMap<Channel, View>();
			mGridColumnCount = GRID_COLUMN_1;
		}
		
		/**
		 * List.equals compares element by element, so an unchanged list skips the refresh. A null
		 * argument is never equal to the list, so it clears all devices.
		 */
		void setDevices(List<Device> devices) {
			if (!mDevices.equals(devices)) {
				mDevices.clear();
				if (devices != null) {
					mDevices.addAll(devices);
				}
				notifyDataSetChanged();
			}
		}
		
		void setGridColumnCount(int columnCount) {
			// Clamps to 1..2. For example, 0 becomes 1 and 3 becomes 2.
			columnCount = Math.min(Math.max(columnCount, GRID_COLUMN_1), GRID_COLUMN_2);
			if (mGridColumnCount != columnCount) {
				mGridColumnCount = columnCount;
				notifyDataSetChanged();
			}
		}
		
		@Override
		public void notifyDataSetChanged() {
			// Every row is re-bound after a refresh, so stale mappings are dropped and
			// getGroupView/getChildView add fresh ones.
			mDeviceViewMap.clear();
			mChannelViewMap.clear();
			super.notifyDataSetChanged();
		}
		
		/**
		 * Scans a device's rows for the channel with the given index and returns the first row
		 * that holds it, or -1.
		 */
		int getChildPosition(int groupPosition, int channelIndex) {
			int childrenCount = getChildrenCount(groupPosition);
			for (int childPosition=0; childPosition<childrenCount; ++childPosition) {
				List<Channel> channelList = (List<Channel>)getChild(groupPosition, childPosition);
				for (Channel c : channelList) {
					if (c.getIndex() == channelIndex) {
						return childPosition;
					}
				}
			}
			return -1;
		}
		
		@Override
		public int getChildrenCount(int groupPosition) {
			int childrenCount = 0;
			if (isAdded()) {
				Device device = (Device)getGroup(groupPosition);
				if (device != null) {
					Channel zeroChannel = device.getZeroChannel();
					if (zeroChannel == null) {
						int channelCount = device.getChannels().size();
						// With columns limited to 1 or 2 this is the number of rows. For example,
						// 5 channels in 2 columns give 5/2 + 5%2 = 3 rows, and in 1 column give 5
						// + 0 = 5.
						childrenCount = (channelCount / mGridColumnCount) + (channelCount % mGridColumnCount);
					} else {
						// A zero channel replaces all other channels with a single full row.
						childrenCount = 1;
					}
				}
			}
			return childrenCount;
		}

		/**
		 * Returns a new list on every call. An out-of-range group gives an empty list.
		 */
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			List<Channel> channelList = new ArrayList<Channel>();
			Device device = (Device)getGroup(groupPosition);
			if (device != null) {
				Channel zeroChannel = device.getZeroChannel();
				if (zeroChannel == null) {
					try {
						// Row 2 of 5 channels in 2 columns: start 4, end min(6, 5) = 5, so only
						// the fifth channel is returned.
						int start = childPosition * mGridColumnCount;
						int end = Math.min(start + mGridColumnCount, device.getChannels().size());
						channelList.addAll(device.getChannels().subList(start, end));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					channelList.add(zeroChannel);
				}
			}
			return channelList;
		}
		
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			List<Channel> channelList = (List<Channel>)getChild(groupPosition, childPosition);
			// ArrayList.hashCode is derived from its elements, so the same channels in the same
			// order give the same id across calls, which hasStableIds relies on.
			return channelList.hashCode();
		}
		
		/**
		 * Sizes the row, fills a 1×columnCount grid with the row's channels, maps each channel to
		 * its cell and starts or stills each preview.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			ChildVideoView childView = null;
			
			GridVideoView gvv = null;
			// A recycled view of another type, such as a group header, is not reused.
			if (null == convertView || !(convertView instanceof ChildVideoView)) {
				childView = new ChildVideoView(getActivity());
				gvv = childView.mGridVideoView;
			} else {
				childView = (ChildVideoView)convertView;
				gvv = childView.mGridVideoView;
			}
			int margin = getActivity().getResources().getDimensionPixelSize(R.dimen.padding_line);
			gvv.setVideoViewMargin(margin, margin);
			
			// 底部margin
			if (isLastChild) {
				// The last row of a group hides its bottom spacing view.
				childView.mBottomMargin.setVisibility(View.GONE);
			} else {
				childView.mBottomMargin.setVisibility(View.VISIBLE);
			}
			
			// 计算视频布局参数
			int columnCount = mGridColumnCount;
			int childrenCount = getChildrenCount(groupPosition);
			// A group with exactly one row holding a single channel is laid out as a single column,
			// in both height and grid size.
			if (GRID_ROW_COUNT == childrenCount
					&& ((List<Channel>)getChild(groupPosition, childPosition)).size() <= GRID_COLUMN_1) {
				columnCount = GRID_ROW_COUNT;
			}
			
			int width = parent.getWidth();
			// For width 1080: 1080/1.7777778 = 607.5, so height 607 in one column; in two columns
			// 303.75 gives 303.
			int height = (int)(((float)width / DEFAULT_VIDEO_SCALE) / columnCount);
			
			// Layout params are set only when missing or when their size differs.
			ViewGroup.LayoutParams params = childView.getLayoutParams();
			if (params != null) {
				if (params.width != width || params.height != height) {
					params.width = width;
					params.height = height;
					childView.setLayoutParams(params);
				}
			} else {
				params = new AbsListView.LayoutParams(width, height);
				childView.setLayoutParams(params);
			}
			
			// 同步视频行列值
			gvv.setGridSize(1, columnCount);
			
			// Reading the channels again here gives a fresh list; its order decides which cell
			// gets which channel.
			List<Channel> channelList = (List<Channel>)getChild(groupPosition, childPosition);
			// k counts cells across the grid. Cells past the end of the list get a null channel,
			// for example the second cell of the last row when there is an odd number of channels.
			for (int i = 0, k = 0; i < gvv.getRowCount(); ++i) {
				for (int j = 0; j < gvv.getColumnCount(); ++j) {
					Channel channel = null;
					if (k < channelList.size()) {
						channel = channelList.get(k);
					}
					
					SingleVideoView videoView = gvv.getVideoView(i, j);
					videoView.setChannel(channel);
					
					if (channel != null) {
						// 视图映射
						mChannelViewMap.put(channel, videoView);
						
						// 单击事件
						videoView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The channel is read from the view at click time, so a recycled
								// cell opens the channel it currently holds.
								SingleVideoView singleVideoView = (SingleVideoView)v;
								Channel associatedChannel = singleVideoView.getChannel();
								if (associatedChannel != null) {
									Intent intent = new Intent(v.getContext(), VideoPortraitActivity.class);
									VideoIntent.setDevices(intent, mDevices);
									VideoIntent.setCurrentChannel(intent, associatedChannel);
									VideoIntent.setGridSize(intent, 1, 1);
									startActivityForResult(intent, REQUEST_VIDEO_PORTRAIT_ACTIVITY);
									getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
								}
							}
						});
						
						// Runs on every bind, so a refresh through notifyDataSetChanged restarts
						// previews for all visible rows.
						startPreviewVideo(videoView);
					}
					
					k += 1;
				}
			}
			return childView;
		}

		@Override
		public int getGroupCount() {
			// A detached fragment reports no groups. getGroup, getChildrenCount and the lookups
			// then treat every position as empty.
			return !isAdded() ? 0 : mDevices.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			// Out-of-range positions, including -1 from getGroupPosition, give null, which callers
			// test before use.
			return (groupPosition >= 0 && groupPosition < getGroupCount() ? mDevices.get(groupPosition) : null);
		}

		@Override
		public long getGroupId(int groupPosition) {
			Device device = (Device)getGroup(groupPosition);
			return (null == device ? 0 : device.hashCode());
		}
		
		/**
		 * Matches serial numbers ignoring case and returns the first match, or -1 when no device
		 * matches.
		 */
		int getGroupPosition(String deviceSn) {
			int groupPos = 0;
			for (; groupPos < mVideoAdapter.getGroupCount(); ++groupPos) {
				Device device = (Device)mVideoAdapter.getGroup(groupPos);
				if (device != null) {
					if (device.getDeviceSn().equalsIgnoreCase(deviceSn)) {
						return groupPos;
					}
				}
			}
			return -1;
		}
		
		/**
		 * Binds the header to its device, records the mapping and expands any group that has rows,
		 * so groups stay open.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupDeviceView groupView;
			if (null == convertView || !(convertView instanceof GroupDeviceView)) {
				groupView = new GroupDeviceView(getActivity());
			} else {
				groupView = (GroupDeviceView)convertView;
			}
			
			Device device = (Device)getGroup(groupPosition);
			groupView.setDevice(device);
			if (device != null) {
				// A null device is not mapped, so alarm and state updates never target this view.
				mDeviceViewMap.put(device, groupView);
			}
			groupView.updateState();
			
			// Groups with no rows, such as a device with no channels, are left collapsed.
			if (!isExpanded && getChildrenCount(groupPosition) > 0) {
				mVideoListView.expandGroup(groupPosition);
			}
			return groupView;
		}
		
		@Override
		public boolean hasStableIds() {
			// Ids come from Device.hashCode and from the row's channel list hash.
			return true;
		}
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
		
		/**
		 * With auto-play enabled the stream is started; otherwise the cell shows the last picture
		 * with no loading animation and no message.
		 */
		void startPreviewVideo(SingleVideoView videoView) {
			if (videoView != null) {
				// A null view is ignored.
				if (mAccount.getConfig().getEnableVideoListAutoPlay()) {
					videoView.startVideo(0, 40);
				} else {
					videoView.showLoadingAnimation(false);
					videoView.setMessage("");
					videoView.showLastPicture(true);
				}
			}
		}
		
		/**
		 * Updates only views still bound to this device's objects. An unknown serial number gives
		 * a null device and nothing changes.
		 */
		void onDeviceConnectionStateChanged(String deviceSn, int connectionState, boolean channelChanged) {
			if (isAdded()) {
				int groupPosition = getGroupPosition(deviceSn);
				Device device = (Device)getGroup(groupPosition);
				if (device != null) {
					// The channel layout may have changed, so all rows are rebuilt instead of
					// patched.
					if (channelChanged) {
						// 刷新适配器
						notifyDataSetChanged();
					} else {
						// 展开分组
						int childCount = getChildrenCount(groupPosition);
						// A device can gain rows after reconnecting, so a collapsed group with
						// rows is expanded here.
						if (!mVideoListView.isGroupExpanded(groupPosition) && childCount > 0) {
							mVideoListView.expandGroup(groupPosition);
						}
						
						// 更新设备显示
						View v = mDeviceViewMap.get(device);
						// The mapped view can have been rebound to another device; the identity
						// check skips it then.
						if (v instanceof GroupDeviceView) {
							GroupDeviceView groupView = (GroupDeviceView)v;
							if (device == groupView.getDevice()) {
								groupView.updateState();
								Log.v(MainVideoFragment.TAG, "更新" + device + "视图");
							}
						}
						
						// 更新子项显示
						for (int childPosition=0; childPosition<childCount; ++childPosition) {
							List<Channel> channelList = (List<Channel>)getChild(groupPosition, childPosition);
							for (Channel channel : channelList) {
								View w = mChannelViewMap.get(channel);
								if (w instanceof SingleVideoView) {
									SingleVideoView videoView = (SingleVideoView)w;
									if (channel == videoView.getChannel()) {
										// States -1 and 0 show the connection error message over
										// the last picture, and state 1 starts or stills the
										// preview again. Any other state leaves the cell as it is.
										switch (connectionState) {
										case -1:
										case 0:
											videoView.showLoadingAnimation(false);
											videoView.setMessage(ManagerError.getErrorMessage(getActivity(), -320));
											videoView.showLastPicture(true);
											break;
										case 1:
											startPreviewVideo(videoView);
											break;
										}
										Log.v(MainVideoFragment.TAG, "更新" + channel + "视图");
									}
								}
							}
						}
					}
				}
			}
		}
		
		/**
		 * Refreshes only the device header, whose updateState shows the alarm state. The unread
		 * count is not used here.
		 */
		void onDeviceAlarmChanged(String deviceSn, int unreadCount) {
			if (isAdded()) {
				int groupPos = getGroupPosition(deviceSn);
				Device device = (Device)getGroup(groupPos);
				if (device != null) {
					// 更新报警图标显示
					View v = mDeviceViewMap.get(device);
					if (v instanceof GroupDeviceView) {
						GroupDeviceView groupView = (GroupDeviceView)v;
						// A view recycled to another device is skipped.
						if (device == groupView.getDevice()) {
							groupView.updateState();
							Log.v(MainVideoFragment.TAG, "更新" + device + "视图");
						}
					}
				}
			}
		}
		
		/**
		 * Stops every device's streams, including devices whose rows are not on screen.
		 */
		void onPause() {
			for (Device device : mDevices) {
				device.stopAll();
			}
		}
		
		/**
		 * Restarts previews by rebinding every visible row, because getChildView calls
		 * startPreviewVideo for each channel.
		 */
		void onResume() {
			notifyDataSetChanged();
		}
	}
}
