/*
 * Drives an expandable list in which each group is a device and each child row shows live video
 * for that device's preview-enabled channels. A row holds one channel, a pair of channels side by
 * side, or the single zero channel when the device has one. Both adapters rebuild their row data
 * from mAllDevices under mDeviceListLock, and every rendered group records its expanded state by
 * serial number in mGroupState so expandGroupByLastState can reapply it after a rebuild. Each
 * child TextureView owns a VideoSurfaceCallBack that opens a preview on its own single-thread
 * executor after a 500 ms timer, and only while its row lies inside the visible range tracked by
 * onScroll. Broadcasts, preview results and first-frame notices all pass through LoadUIHandler,
 * which refreshes data or toggles the placeholder and failure text. The owner must call
 * unregisterReceiver and shutDownExecutor to undo the receiver registration and the pool made in
 * the constructor.
 */
package com.belsalin.hbydt.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.LoginActivity;
import com.belsalin.hbydt.activity.MainActivity;
import com.belsalin.hbydt.activity.VideoDetailActivity;
import com.belsalin.hbydt.application.CrashApplication;
import com.belsalin.hbydt.device.Channel;
import com.belsalin.hbydt.device.Device;
import com.belsalin.hbydt.service.YDTService;
import com.belsalin.playsdk.PlaySDK;
import com.belsalin.ydtsdk.CommonMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Serves as its own listener for expand, collapse, group click, child click, pull-to-refresh,
 * channel-set and scroll events; the constructor registers this single instance for all of them on
 * the supplied list view.
 */
public class VideoListMananger implements
		ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener,
		PullDownExpandableListView.OnRefreshListener, ExpandableListView.OnGroupClickListener,
		PullDownExpandableListView.ChannelSetListener, ExpandableListView.OnChildClickListener, PullDownExpandableListView.OnDownUpScrollListener{
	
	/**
	 * Action of the channel-set broadcast; the constructor's filter also lists the refresh-finish
	 * and device-disconnect actions as plain literals, and UpdateDeviceReceiver compares against
	 * the same three strings.
	 */
	public final static String MSG_CHANNEL_SET_FINISH = "com.hbydt.message.YDTChannelSetFinish";
	/**
	 * Layout codes compared against mItemType; ONE_VIEW_PORT puts one channel per row,
	 * TWO_VIEW_PORT puts mViewPortCount channels per row.
	 */
	public static int ONE_VIEW_PORT = 1, TWO_VIEW_PORT = 2;
	/**
	 * Channels per row in the two-viewport layout; the constructor sets it to TWO_VIEW_PORT (2)
	 * and it feeds the flat-index arithmetic childPosition * mViewPortCount + index used when rows
	 * are built and when clicks are mapped back to channels.
	 */
	private static int mViewPortCount;
	/**
	 * Delay in milliseconds between openPreviewDelay being called and the preview request being
	 * queued, so quick rebinding while scrolling replaces the pending timer instead of opening
	 * every surface it passes.
	 */
	private static int DELAY_SUBMIT_TASK = 500;
	private final String TAG = "HBVideoListMananger";
	/**
	 * Handler message codes step by 0x100: CHANNEL_SET 0x200, REFRESH_DEVICE 0x300,
	 * DEVICE_STATE_CHANGE 0x400, HIDE 0x500, SHOW 0x600. BUTTON_ID also equals 0x200, but it is
	 * used only as a view id matched in OnClickInItemControlListener, never as a message code.
	 */
	private final int CHANNEL_SET = 0x200, REFRESH_DEVICE = CHANNEL_SET + 0x100, DEVICE_STATE_CHANGE = REFRESH_DEVICE + 0x100,
			HIDE_OPEN_PREVIEW_PROGRESSBAR = DEVICE_STATE_CHANGE + 0x100, SHOW_OPEN_PREVIEW_PROGRESSBAR = HIDE_OPEN_PREVIEW_PROGRESSBAR + 0x100,
			BUTTON_ID = 0x200;
	private YDTService mService;
	private PullDownExpandableListView mVideoListView;
	private MainActivity mParentActivity;
	private LayoutInflater mInflater;
	/**
	 * Private copy of the device list; index i is group i in both adapters, and every read or
	 * replace of it takes mDeviceListLock.
	 */
	private List<Device> mAllDevices;
	private ReentrantLock mDeviceListLock;
	private OneViewPortAdapter mOneViewPortAdapter;
	private TwoViewPortAdapter mTwoViewPortAdapter;
	/**
	 * Whichever of the two adapters is currently attached; expandGroupByLastState casts it
	 * according to mItemType, so the two must be kept in step.
	 */
	private BaseExpandableListAdapter mBaseExpandableListAdapter;
	private int mItemType, mLastItemType;
	private LoadUIHandler mUILoadHandler;
	/**
	 * Flat list positions of the first and last visible rows as last reported by onScroll; both
	 * start at -1, so isInVisiableItems treats every item as hidden until the first scroll
	 * callback arrives.
	 */
	private int mFirstVisible, mLastVisible;
	/**
	 * Screen size in pixels captured once at construction; child surfaces are sized from
	 * mScreenWidth at a 16:9 ratio.
	 */
	private int mScreenHeight, mScreenWidth;
	private ChannelSetDialog mChannelSetDialog;
	/**
	 * Device serial number mapped to whether its group was drawn expanded; filled by getGroupView
	 * and read back after every rebuild and by restoreOpenedPreview.
	 */
	private Map<String, Boolean> mGroupState;
	/**
	 * Every VideoSurfaceCallBack created for a freshly inflated child view; bulk open, close and
	 * scroll checks iterate this list, and setAdapter empties it.
	 */
	private List<VideoSurfaceCallBack> mSurfaceCallBacks;
	/**
	 * One worker thread, so close requests queued by closeChannelPreview run one at a time in
	 * submission order.
	 */
	private ExecutorService mOpenOrCloseVideoPool;
	private UpdateDeviceReceiver mUpdateDeviceReceiver;
	private PromptDialog mPromptDialog;

	public VideoListMananger(PullDownExpandableListView expandableListView, List<Device> devices, Context parent){
		// The service is asked for by the application object with the parent as an Activity, so
		// the Context passed in must be a MainActivity or the casts below fail.
		mService = CrashApplication.getCrashApplicationInstance().getMyYDTService((Activity)parent);
		mViewPortCount = TWO_VIEW_PORT;
		mVideoListView = expandableListView;
		mParentActivity = (MainActivity) parent;
		mInflater = LayoutInflater.from(mParentActivity);
		// The list and the lock are created before the adapters because both adapter constructors
		// immediately rebuild their data from mAllDevices under mDeviceListLock.
		mAllDevices = new ArrayList<Device>(devices);
		mDeviceListLock  = new ReentrantLock();
		mOneViewPortAdapter = new OneViewPortAdapter();
		mTwoViewPortAdapter = new TwoViewPortAdapter();
		// The list starts in the one-viewport layout even though mViewPortCount is set to two;
		// mViewPortCount only matters once the two-viewport adapter is chosen.
		mBaseExpandableListAdapter = mOneViewPortAdapter;
		mItemType = ONE_VIEW_PORT;
		mLastItemType = ONE_VIEW_PORT;
		mUILoadHandler = new LoadUIHandler();
		mFirstVisible = -1;
		mLastVisible = -1;
		Display display = mParentActivity.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);
		mScreenHeight = outMetrics.heightPixels;
		mScreenWidth = outMetrics.widthPixels;
		mGroupState = new HashMap<String, Boolean>();
		mSurfaceCallBacks = new ArrayList<VideoListMananger.VideoSurfaceCallBack>();
		mOpenOrCloseVideoPool = Executors.newSingleThreadExecutor();
		mUpdateDeviceReceiver = new UpdateDeviceReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MSG_CHANNEL_SET_FINISH);
		intentFilter.addAction("com.hbydt.message.YDTRefreshFinish");
		intentFilter.addAction("com.hbydt.message.DeviceDisconnect");
		// Registration happens here and stays active until unregisterReceiver is called; leaving
		// it registered after the activity goes away keeps this manager reachable from the
		// receiver.
		mParentActivity.registerReceiver(mUpdateDeviceReceiver, intentFilter);
		mVideoListView.setonRefreshListener(this);
		mVideoListView.setFastScrollEnabled(false);
		mVideoListView.setDownUpScrollListener(this);
		mVideoListView.setOnGroupExpandListener(this);
		mVideoListView.setOnGroupCollapseListener(this);
		mVideoListView.setOnGroupClickListener(this);
		mVideoListView.setChannelSetListener(this);
		mVideoListView.setOnChildClickListener(this);
		mVideoListView.setAdapter(mBaseExpandableListAdapter);
	}//public VideoListMananger(PullDownExpandableListView expandableListView, List<Device> devices, Context parent)
	
	/** 设置上次使用的布局类型 */
	public void setLastItemType(int itemType) {
		mLastItemType = itemType;
	}//public void setLastItemType(int itemType)
	
	/**
	 * Only stores the layout code; the list switches layout when setAdapter is called afterwards.
	 */
	public void setItemType(int itemType) {
		mItemType = itemType;
	}//public void setItemType(int itemType)
	
	public int getItemType() {
		return mItemType;
	}//public int getItemType()

	/** 注销广播接收器 */
	public void unregisterReceiver() {
		// Android throws IllegalArgumentException if the receiver is not registered, so this
		// should be called once per constructed manager.
		mParentActivity.unregisterReceiver(mUpdateDeviceReceiver);
	}//public void unregisterReceiver()
	
	/** 关闭用于打开或关闭预览的线程 */
	public void shutDownExecutor() {
		// Stops only the shared close pool; each VideoSurfaceCallBack keeps its own executor and
		// timer, which this call does not touch.
		mOpenOrCloseVideoPool.shutdown();
	}//public void shutDownExecutor()
	
	/** 根据布局类型刷新列表框  */
	public void setAdapter() {
		// Forgets all callbacks because attaching an adapter makes the list inflate fresh child
		// views, and each inflation adds its new callbacks back to this list.
		mSurfaceCallBacks.clear();
		if(mItemType == ONE_VIEW_PORT) {
			mOneViewPortAdapter.updateOneViewPortData();
			mBaseExpandableListAdapter = mOneViewPortAdapter;
		} else {
			mTwoViewPortAdapter.updateTwoViewPortData();
			mBaseExpandableListAdapter = mTwoViewPortAdapter;
		}
		mVideoListView.setAdapter(mBaseExpandableListAdapter);
		expandGroupByLastState();
	}//public void setAdapter()
	
	/** 刷新列表框后恢复上次用户设置的组展开状态 */
	public void expandGroupByLastState() {
		// With no recorded state yet, every group is expanded and recorded as true, so the first
		// display shows all devices open. getGroupSerial returns an empty string for a null
		// device, which is then stored as a key like any other serial.
		if(mGroupState.isEmpty()) {
			for(int i = 0; i < mBaseExpandableListAdapter.getGroupCount(); i++) {
				mVideoListView.expandGroup(i);
				String serial = null;
				if(mItemType == ONE_VIEW_PORT) {
					serial = ((OneViewPortAdapter)mBaseExpandableListAdapter).getGroupSerial(i);
				} else {
					serial = ((TwoViewPortAdapter)mBaseExpandableListAdapter).getGroupSerial(i);
				}
				mGroupState.put(serial, true);
			}
		} else {
			// Each remembered serial is mapped to its current position, because a refresh can
			// reorder or drop devices; a serial whose device is gone yields -1 and is skipped, but
			// its entry stays in the map.
			Object[] serials = mGroupState.keySet().toArray();
			for(int i = 0; i < serials.length; i++) {
				int groupPos = -1;
				if(mItemType == ONE_VIEW_PORT) {
					groupPos = ((OneViewPortAdapter)mBaseExpandableListAdapter).getGroupPosition((String)serials[i]);
				} else {
					groupPos = ((TwoViewPortAdapter)mBaseExpandableListAdapter).getGroupPosition((String)serials[i]);
				}
				if(groupPos != -1) {
					if(mGroupState.get(serials[i])) {
						mVideoListView.expandGroup(groupPos);
					} else {
						mVideoListView.collapseGroup(groupPos);
					}
				}
			}
		}
	}//public void expandGroupByLastState()
	
	/** 更新设备和设备通道到列表 */
	public void notifyDataSetChanged(Boolean refrashListFlag, List<Device> devices) {
		// When the flag is set the device list is swapped in one locked step, so an adapter
		// rebuild, which takes the same lock, sees either the old list or the new one, never a
		// half-filled one.
		if(refrashListFlag) {
			/* 刷新设备列表 */
			mDeviceListLock.lock();
			mAllDevices.clear();
			mAllDevices.addAll(devices);
			mDeviceListLock.unlock();
		}
		// The active adapter's data is rebuilt in place and notifyDataSetChanged is used instead
		// of setAdapter, so existing row views and their callbacks are reused rather than
		// recreated.
		if(mItemType == ONE_VIEW_PORT) {
			mOneViewPortAdapter.updateOneViewPortData();
			mBaseExpandableListAdapter = mOneViewPortAdapter;
		} else {
			mTwoViewPortAdapter.updateTwoViewPortData();
			mBaseExpandableListAdapter = mTwoViewPortAdapter;
		}
		mBaseExpandableListAdapter.notifyDataSetChanged();
		expandGroupByLastState();
	}//public void notifyDataSetChanged(Boolean refrashListFlag, List<Device> devices)
	
	/** 关闭当前打开的预览 */
	public void closeOpenedPreview() {
		// Closes every tracked surface, whether visible or not.
		for(int i = 0; i < mSurfaceCallBacks.size(); i++) {
			VideoSurfaceCallBack mycall = mSurfaceCallBacks.get(i);
			mycall.closePreview();
		}
	}//public void closeOpenedPreview()
	
	/**
	 * Detaches the viewport synchronously, then queues the channel's disable request on the shared
	 * single-thread pool; a null channel is ignored.
	 */
	public void closeChannelPreview(Channel closeChannel) {
		if(closeChannel != null) {
			closeChannel.removeViewport(false);
			try {
				mOpenOrCloseVideoPool.submit(new PreviewCloseCallable(closeChannel));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}//public void closeChannelPreview(Channel closeChannel)
	
	/** 根据群组状态打开预览 */
	public void restoreOpenedPreview() {
		// Reopens previews only for callbacks whose channel's group is recorded as expanded and
		// whose row is currently visible; the placeholder and loading text are shown again and the
		// failure text hidden before the delayed open is scheduled.
		for(int i = 0; i < mSurfaceCallBacks.size(); i++) {
			VideoSurfaceCallBack mycall = mSurfaceCallBacks.get(i);
			if(mycall.mChannel != null && mGroupState.get(mycall.mChannel.getDeviceSerialNo())) {
				if(isInVisiableItems(mycall.mGroupPosition, mycall.mChildPosition)) {
					mycall.mPreviewLoadingUI.mDefalutImageView.setVisibility(View.VISIBLE);
					mycall.mPreviewLoadingUI.mLoadingText.setVisibility(View.VISIBLE);
					mycall.mPreviewLoadingUI.mOpenFailDescription.setVisibility(View.GONE);
					mycall.openPreviewDelay();
				}
			}
		}
	}//public void restoreOpenedPreview()
	
	/** 当列表滚动时关闭不在可见界面范围的预览通道 */
	public void scrollStateChangeClosePreview() {
		// Closes any tracked surface whose row has left the visible range; visible rows are left
		// as they are.
		for(int i = 0; i < mSurfaceCallBacks.size(); i++) {
			VideoSurfaceCallBack mycall = mSurfaceCallBacks.get(i);
			if(!isInVisiableItems(mycall.mGroupPosition, mycall.mChildPosition)) {
				mycall.closePreview();
			}
		}
	}//public void scrollStateChangeClosePreview()
	
	
	/**
	 * A group whose device has no preview-enabled channels is collapsed straight back, so such
	 * devices cannot stay open. A device whose channel array is null is left expanded.
	 */
	@Override
	public void onGroupExpand(int groupPosition) {
		Device device = null;
		mDeviceListLock.lock();
		if(groupPosition < mAllDevices.size()) {
			device = mAllDevices.get(groupPosition);
		}
		mDeviceListLock.unlock();
		if(device != null) {
			Channel[] channels = device.getAllChannel();
			if(channels != null) {
				List<Channel> enableVideoChannels = getChannelsForPreview(channels);
				if(enableVideoChannels.isEmpty()) {
					mVideoListView.collapseGroup(groupPosition);
				}
			}
		}
	}//public void onGroupExpand(int groupPosition)
	
	/**
	 * Collapsing stops the previews belonging to the group: the zero channel alone when the device
	 * has one, otherwise each enabled channel, all through closeChannelPreview.
	 */
	@Override
	public void onGroupCollapse(int groupPosition) {
		Device device = null;
		mDeviceListLock.lock();
		if(groupPosition < mAllDevices.size()) {
			device = mAllDevices.get(groupPosition);
		}
		mDeviceListLock.unlock();
		if(device != null) {
			Channel zeroChannel = device.getZeroChannel();
			if(zeroChannel == null) {
				Channel[] channels = device.getAllChannel();
				if(channels != null) {
					List<Channel> enableVideoChannels = getChannelsForPreview(channels);
					for(int j = 0; j < enableVideoChannels.size(); j++) {
						Channel closeChannel = enableVideoChannels.get(j);
						closeChannelPreview(closeChannel);
					}
				}
			} else {
				closeChannelPreview(zeroChannel);
			}
		}
	}//public void onGroupCollapse(int groupPosition)
	
	/**
	 * Toggles the group itself without animation and returns true so the list's default click
	 * handling does not toggle it a second time.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		if(parent.isGroupExpanded(groupPosition)) {
			parent.collapseGroup(groupPosition);
		} else {
			parent.expandGroup(groupPosition, false);
		}
		return true;
	}//public boolean onGroupClick(ExpandableListView parent, View v,
	
	/**
	 * Only the one-viewport layout opens the detail screen from a row click; in the two-viewport
	 * layout each half is handled by its surface click listener. Returning false leaves the event
	 * to the list as well.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		if(mItemType == ONE_VIEW_PORT) {
			Intent intent = new Intent(mParentActivity, VideoDetailActivity.class);
			intent.putExtra("groupPosition", groupPosition);
			intent.putExtra("childPosition", childPosition);
			mParentActivity.startActivity(intent);
		}
		return false;
	}//public boolean onChildClick(ExpandableListView parent, View v,
	
	/**
	 * For example firstVisibleItem 3 with 5 visible items gives the range 3 to 7;
	 * isInVisiableItems compares its computed flat position against this range.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mFirstVisible = firstVisibleItem;
		mLastVisible = mFirstVisible + visibleItemCount - 1;
	}//public void onScroll(AbsListView view, int firstVisibleItem,
	
	/**
	 * Previews are closed only once scrolling stops, not on every scroll frame.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			scrollStateChangeClosePreview();
		}
	}//public void onScrollStateChanged(AbsListView view, int scrollState)
	
	/**
	 * Pull-to-refresh only forwards the request to the service; the pull indicator is cleared when
	 * the REFRESH_DEVICE message is handled.
	 */
	@Override
	public void onRefresh() {
		if(mService != null) {
			mService.handleRefreshDevice();
		}
	}//public void onRefresh()
	
	/**
	 * Positions of -1 are ignored; channelPosition indexes the device's preview-enabled channels,
	 * and an index beyond them shows no dialog.
	 */
	@Override
	public void channelSet(int groupPosition, int channelPosition) {
		if(-1 != groupPosition && -1 != channelPosition) {
			Device device = null;
			mDeviceListLock.lock();
			if(groupPosition < mAllDevices.size()) {
				device = mAllDevices.get(groupPosition);
			}
			mDeviceListLock.unlock();
			if(device != null) {
				Channel[] channels = device.getAllChannel();
				List<Channel> enableVideoChannels = getChannelsForPreview(channels);
				if(channelPosition < enableVideoChannels.size()) {
					ChannelSetDialog dialog = new ChannelSetDialog(mParentActivity,enableVideoChannels.get(channelPosition));
					dialog.show();
				}
			}
		}
	}//public void channelSet(int groupPosition, int channelPosition)
	
	/**
	 * Hides the loading placeholder once the player reports a picture size, which is the sign that
	 * frames are arriving; arg2 is 0 so the handler takes its success branch.
	 */
	private class PictureSizeChangeListener implements PlaySDK.OnPictureSizeChangedListener {

		private VideoSurfaceCallBack mSurfaceCallBack;
		
		public PictureSizeChangeListener(VideoSurfaceCallBack callBack) {
			mSurfaceCallBack = callBack;
		}//public PictureSizeChangeListener(VideoSurfaceCallBack callBack)

		@Override
		public void onPictureSizeChanged(int width, int height) {
			Message msg = mUILoadHandler.obtainMessage();
			msg.what = HIDE_OPEN_PREVIEW_PROGRESSBAR;
			msg.obj = mSurfaceCallBack;
			msg.arg1 = 0;
			msg.arg2 = 0;
			mUILoadHandler.sendMessage(msg);
		}//public void onPictureSizeChanged(int width, int height)
		
	}//private class PictureSizeChangeListener
	
	/**
	 * Translates each of the three registered actions into a handler message so list updates
	 * happen on the handler's thread.
	 */
	private class UpdateDeviceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null) {
				Message message = mUILoadHandler.obtainMessage();
				if(intent.getAction().equals(MSG_CHANNEL_SET_FINISH)) {
					message.what = CHANNEL_SET;
				} else if(intent.getAction().equals("com.hbydt.message.DeviceDisconnect")) {
					message.what = DEVICE_STATE_CHANGE;
				} else if(intent.getAction().equals("com.hbydt.message.YDTRefreshFinish")) {
					message.what = REFRESH_DEVICE;
					// The refresh result defaults to -20 when the intent carries no result extra;
					// any value other than -13 leads to a reload.
					message.arg1 = intent.getIntExtra("result", -20);
				}
				// For an action not listed above the message keeps what 0, which matches no case
				// in LoadUIHandler and is ignored.
				mUILoadHandler.sendMessage(message);
			}
		}//public void onReceive(Context context, Intent intent)
		
	}//private class UpdateDeviceReceiver extends BroadcastReceiver
	
	/**
	 * Created in the constructor without a looper argument, so it is bound to the thread that
	 * built the manager; list rebuilds, loading-UI changes and the visibility check in
	 * PreviewCallable all run there.
	 */
	private class LoadUIHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			case REFRESH_DEVICE :
				// Result -13 shows the invalid-token toast and opens the login screen; any other
				// result reloads the device list from the service.
				if(msg.arg1 == -13) {
					CommonMethod.toast(mParentActivity, R.string.token_is_invalid, -20);
					Intent intent = new Intent(mParentActivity,LoginActivity.class);
					mParentActivity.startActivity(intent);
				} else {
					notifyDataSetChanged(true,getDeviceListInAccount());
				}
				// The pull-to-refresh indicator is cleared on either branch.
				mVideoListView.onRefreshComplete();
				break;
			case CHANNEL_SET :
				// Channel settings and disconnects rebuild rows from the current device list
				// without replacing it, because the flag is false.
				notifyDataSetChanged(false, mAllDevices);
				break;
			case DEVICE_STATE_CHANGE :
				notifyDataSetChanged(false, mAllDevices);
				break;
			case SHOW_OPEN_PREVIEW_PROGRESSBAR :
				break;
			// The callback's lock keeps this check consistent with closePreview: if the surface
			// was closed after the result was sent, the message is dropped.
			case HIDE_OPEN_PREVIEW_PROGRESSBAR :
				VideoSurfaceCallBack callBack = (VideoSurfaceCallBack) msg.obj;
				callBack.mClosePreviewFlagLock.lock();
				if(!callBack.mIsClosePreview) {
					// arg2 0 means the stream is running, so the placeholder and failure text are
					// hidden. A failure is shown only when arg1 still equals the hash code of the
					// callback's current channel, so a late error for a channel the view no longer
					// shows is discarded.
					if(msg.arg2 == 0) {
						callBack.mPreviewLoadingUI.mDefalutImageView.setVisibility(View.GONE);
						callBack.mPreviewLoadingUI.mOpenFailDescription.setVisibility(View.GONE);
					} else if(callBack.mChannel!=null && callBack.mChannel.hashCode() == msg.arg1) {
						int resourecId;
						// Known failure codes pick a specific message string; any other non-zero
						// code shows the generic open-failure text.
						switch (msg.arg2) {
						case -18:
							resourecId = R.string.channel_exception;
							break;
						case -7:
							resourecId = R.string.connect_device_error;
							break;
						case -105:
							resourecId = R.string.ydt_user_is_full;
							break;
						case -15:
							resourecId = R.string.playback_not_support;
							break;
						default:
							resourecId = R.string.open_video_fail;
							break;
						}
						callBack.mPreviewLoadingUI.mOpenFailDescription.setText(resourecId);
						callBack.mPreviewLoadingUI.mDefalutImageView.setVisibility(View.VISIBLE);
						callBack.mPreviewLoadingUI.mOpenFailDescription.setVisibility(View.VISIBLE);
					}
				}
				callBack.mClosePreviewFlagLock.unlock();
				break;
			}
		}//public void handleMessage(Message msg) 
		
	}//private class LoadUIHandler 
	
	/** 检查当前 item 是否在 UI 上可见 */
	private boolean isInVisiableItems(int groupPosition, int childPosition) {
		// A row in a collapsed group is never visible.
		if(!mVideoListView.isGroupExpanded(groupPosition)) {
			return false;
		}
		// Rebuilds the row's flat list position: each earlier group adds one for its header plus
		// its row count when expanded, the target group adds one, then childPosition + 1. Example:
		// group 0 expanded with 3 single-viewport rows, target group 1, child 0: 3, then 4, then
		// 5, then 6.
		int item = 0;
		for(int i = 0; i <= groupPosition; i++) {
			if(i == groupPosition) {
				item++;
				break;
			}
			if(mVideoListView.isGroupExpanded(i)) {
				int itemNum = 0;
				Device device = null;
				mDeviceListLock.lock();
				if(i < mAllDevices.size()) {
					device = mAllDevices.get(i);
				}
				mDeviceListLock.unlock();
				if(device != null) {
					// A device with a zero channel always contributes exactly one row, otherwise
					// one row per preview-enabled channel.
					Channel zeroChannel = device.getZeroChannel();
					if(zeroChannel != null) {
						itemNum = 1;
					} else {
						Channel[] channels = device.getAllChannel();
						if(channels != null) {
							List<Channel> enableVideoChannels =getChannelsForPreview(channels);
							itemNum = enableVideoChannels.size();
						}
					}
				}
				// In the two-viewport layout channels are packed per row, so the row count rounds
				// up: 3 channels with mViewPortCount 2 give 3 / 2 + 1 = 2 rows, 4 give exactly 2.
				if(mItemType == TWO_VIEW_PORT) {
					if(itemNum % mViewPortCount == 0) {
						itemNum = itemNum / mViewPortCount;
					} else {
						itemNum = itemNum / mViewPortCount + 1;
					}
				}
				item = item + itemNum;
			}
			item++;
		}//for 
		item = item + childPosition + 1;
		// Positions outside the last reported range count as hidden; with the initial range of -1
		// to -1 every item does.
		if(item < mFirstVisible || item > mLastVisible) {
			return false;
		}
		return true;
	}//private boolean isInVisiableItems(int groupPosition, int childPosition)
	
	/** 获取帐号下的设备列表  */
	private List<Device> getDeviceListInAccount() {
		// Null devices from the service are skipped, so positions in the returned list can differ
		// from the service's own indexes.
		List<Device> allDeviceList = new ArrayList<Device>();
		if(mService != null) {
			for(int i = 0; i < mService.getDeviceCounts(); i++) {
				Device device = mService.getDevice(i);
				if(device != null) {
					allDeviceList.add(device);
				}
			}
		}
		return allDeviceList;
	}
	
	/** 返回所有可以进行预览的视频通道 */
	private List<Channel> getChannelsForPreview(Channel[] channels) {
		// A null array gives an empty list; null entries and channels with video disabled are
		// skipped and the rest keep their order.
		List<Channel> enableVideoChannels = new ArrayList<Channel>();
		if(channels!= null) {
			for(int i = 0; i < channels.length; i++) {
				if(channels[i] != null && channels[i].isEnableVideo()) {
					enableVideoChannels.add(channels[i]);
				}
			}
		}
		return enableVideoChannels;
	}//private List<Channel> getChannelsForPreview(Channel[] channels)
	
	/** 顶级通道视频预览时显示操作按钮 */
	private void addButtonForZeroChannel(LinearLayout itemVIew, int textureViewBaseNum, int mEachChannelW, int mEachChannelH, int groupPosition, int childPosition, int index) {
		// Old buttons are removed first because a reused row would otherwise accumulate grids from
		// earlier binds.
		itemVIew.removeAllViews();
		itemVIew.setVisibility(View.VISIBLE);
		Log.d("zerochannel", "mEachChannelHeight " + mEachChannelH + " mEachChannelWidth " + mEachChannelW);
		// Builds an n by n grid of transparent buttons over the zero-channel picture; every button
		// gets BUTTON_ID so clicks reach the grid case of OnClickInItemControlListener.
		for(int i = 0; i < textureViewBaseNum; i++) {
			LinearLayout horizontalLayout = new LinearLayout(mParentActivity);
			horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, mEachChannelH);
			horizontalLayout.setLayoutParams(params);
			for(int j = 0; j < textureViewBaseNum; j++) {
				Button button = new Button(mParentActivity);
				LayoutParams params1 = new LayoutParams(mEachChannelW, mEachChannelH);
				button.setLayoutParams(params1);
				button.setBackgroundColor(Color.TRANSPARENT);
				button.setId(BUTTON_ID);
				OnClickListener onClickInItemControlListener = new OnClickInItemControlListener(groupPosition, childPosition, index);
				button.setOnClickListener(onClickInItemControlListener);
				// 按钮在网格中的序号，点击时用于定位通道
				button.setTag(i * textureViewBaseNum + j);
				horizontalLayout.addView(button);
			}
			itemVIew.addView(horizontalLayout);
		}
	}//private void addButtonForZeroChannel(LinearLayout itemVIew, int textureViewBaseNum, int mEachChannelW, int mEachChannelH, int groupPosition, int childPosition, int index)
	
	/** 非顶级通道预览时隐藏操作按钮 */
	private void hideButtonForOtherChannel(LinearLayout itemVIew) {
		itemVIew.setVisibility(View.GONE);
	}//private void hideButtonForOtherChannel(LinearLayout itemVIew)
	
	/** 将快照数据转为位图 */
	private Bitmap getSnapBitmapFromByte(byte[] data, int maskWidth) {
		// The first pass reads only the image size; the second decodes with a subsample that
		// brings the width close to maskWidth.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		// The scale is width / maskWidth rounded to nearest: 1920 / 480 + 0.5 gives 4, 1280 / 480
		// + 0.5 gives 3. Images narrower than half of maskWidth give 0, which BitmapFactory treats
		// like 1.
		int scale = (int) (opts.outWidth / (float) maskWidth + 0.5);
		opts.inSampleSize = scale;
		opts.inJustDecodeBounds = false;
		return  BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}//private Bitmap getSnapBitmapFromByte(byte[] data, int maskWidth)
	
	/**
	 * Single-viewport adapter: one child per preview-enabled channel, or a single child holding
	 * the zero channel when the device has one.
	 */
	private class OneViewPortAdapter extends BaseExpandableListAdapter {
		
		private List<OneViewPortGroupData> mOneViewPortAdapterDatas;

		public OneViewPortAdapter() {
			mOneViewPortAdapterDatas = new ArrayList<OneViewPortGroupData>();
			// Relies on mAllDevices and mDeviceListLock already existing, which the outer
			// constructor ensures by creating them first.
			updateOneViewPortData();
		}//public OneViewPortAdapter()
		
		/** 更新 AdapterDatas 数据 */
		public void updateOneViewPortData() {
			// A group entry is added for every device, including a null one with no children, so
			// group index i always lines up with mAllDevices index i, which the listeners rely on.
			mOneViewPortAdapterDatas.clear();
			mDeviceListLock.lock();

			for(int i = 0; i < mAllDevices.size(); i++) {
				OneViewPortGroupData groupData = new OneViewPortGroupData();
				Device groupDevice = mAllDevices.get(i);
				groupData.mGroupDevice = groupDevice;
				if(groupDevice != null) {
					Channel zeroChannel = groupDevice.getZeroChannel();
					if(zeroChannel == null) {
						Channel[] channels = groupDevice.getAllChannel();
						if(channels != null) {
							List<Channel> enableVideoChannels = getChannelsForPreview(channels);
							for(int j = 0; j < enableVideoChannels.size(); j++) {
								OnewViewPortChildData childData = new OnewViewPortChildData();
								childData.mChannel = enableVideoChannels.get(j);
								groupData.mChildDatas.add(childData);
							}
						}
					} else {
						OnewViewPortChildData childData = new OnewViewPortChildData();
						childData.mChannel = zeroChannel;
						groupData.mChildDatas.add(childData);
					}
				}
				mOneViewPortAdapterDatas.add(groupData);
			}
			mDeviceListLock.unlock();
		}//public void updateOneViewPortData()
		
		@Override
		public boolean hasStableIds() {
			return true;
		}//public boolean hasStableIds()
		
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}//public long getChildId(int groupPosition, int childPosition)
		
		@Override
		public int getGroupCount() {
			return mOneViewPortAdapterDatas.size();
		}//public int getGroupCount()
		
		@Override
		public VideoListSlideView getGroup(int groupPosition) {
			VideoListSlideView SlideView = null;
			if(groupPosition < mOneViewPortAdapterDatas.size()) {
				SlideView = mOneViewPortAdapterDatas.get(groupPosition).mSlideView;
			}
			if(SlideView != null) {
				SlideView.setSlideFlag(false);
				SlideView.setGroupAndChildPosition(groupPosition, -1);
			}
			return SlideView;
		}//public VideoListSlideView getGroup(int groupPosition)
		
		@Override
		public int getChildrenCount(int groupPosition) {
			return groupPosition < mOneViewPortAdapterDatas.size() ? mOneViewPortAdapterDatas.get(groupPosition).mChildDatas.size() : 0;
		}//public int getChildrenCount(int groupPosition)
		
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}//public long getGroupId(int groupPosition)
		
		@Override
		public boolean isChildSelectable(int groupPosition,
				int childPosition) {
			return true;
		}
		
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			OneViewPortGroupData groupData =  null;
			if(groupPosition < mOneViewPortAdapterDatas.size()) {
				groupData = mOneViewPortAdapterDatas.get(groupPosition);
			}
			if(groupData != null && groupData.mGroupDevice != null) {
				// Each time a group is drawn its current expanded state is recorded, which makes
				// mGroupState follow what the user last saw.
				mGroupState.put(groupData.mGroupDevice.mSerialNo, isExpanded);
			}
			GroupViewHolder holder = new GroupViewHolder();
			VideoListSlideView slideView = (VideoListSlideView)convertView;
			// A fresh group view is wrapped in a VideoListSlideView with its holder stored under a
			// layout-specific tag key; a recycled view gets its holder from that key.
			if(slideView == null) {
				View groupView = mInflater.inflate(R.layout.item_group_expandable_listview,null);
				holder.mGroupImage = (ImageView) groupView.findViewById(R.id.group_image);
				holder.mDevName = (TextView) groupView.findViewById(R.id.group_name);
				holder.mChannelNum = (TextView) groupView.findViewById(R.id.channel_num);
				holder.mShowHidedChannelTip = (ImageView) groupView.findViewById(R.id.show_hided_channel_tip);
				slideView = new VideoListSlideView(mParentActivity);
				slideView.setContentView(groupView);
				slideView.setTag(R.id.one_port_group_view_holder, holder);
			} else {
				holder = (GroupViewHolder) slideView.getTag(R.id.one_port_group_view_holder);
			}
			if(holder != null) {
				// A new click listener is attached on every bind so it carries the current group
				// position.
				OnClickListener onClickInItemControlListener = new OnClickInItemControlListener(groupPosition, -1, -1);
				holder.mChannelNum.setOnClickListener(onClickInItemControlListener);
				if(groupData!= null && groupData.mGroupDevice != null) {
					if(groupData.mGroupDevice.isOnline()) {
						holder.mGroupImage.setImageResource(R.drawable.expandable_arrow);
						if(!isExpanded) {
							holder.mGroupImage.setImageResource(R.drawable.closeable_arrow);
						}
						Channel[] channels = groupData.mGroupDevice.getAllChannel();
						if(channels != null) {
							int enableVideoChannelsCount = 0;
							Channel zeroChannel = groupData.mGroupDevice.getZeroChannel();
							// Without a zero channel the children are the enabled channels, so the
							// child count is used; with one there is a single child, so the
							// enabled channels are counted directly.
							if(zeroChannel == null) {
								enableVideoChannelsCount = getChildrenCount(groupPosition);
							} else {
								enableVideoChannelsCount = getChannelsForPreview(channels).size();
							}
							// Shows enabled over total, for example 3 of 4 channels as 3/4, and
							// shows the hidden-channel tip whenever the two differ.
							holder.mChannelNum.setText( enableVideoChannelsCount+ "/" + channels.length);
							if(enableVideoChannelsCount != channels.length) {
								holder.mShowHidedChannelTip.setVisibility(View.VISIBLE);
							} else {
								holder.mShowHidedChannelTip.setVisibility(View.INVISIBLE);
							}
						}
					} else {
						holder.mGroupImage.setImageResource(R.drawable.offline_arrow);
						holder.mChannelNum.setText(mParentActivity.getResources().getString(R.string.device_offline));
						holder.mShowHidedChannelTip.setVisibility(View.INVISIBLE);
						// Offline devices are drawn with the offline arrow and their group is
						// collapsed even if the user had opened it.
						mVideoListView.collapseGroup(groupPosition);
					}
					// Display name falls back from the device name to the YDT device name to the
					// serial number when earlier ones are empty.
					String deviceName = groupData.mGroupDevice.mDeviceName;
					if(deviceName.equals("")) {
						deviceName = groupData.mGroupDevice.mYDTDeviceName;
						if(deviceName.equals("")) {
							deviceName = groupData.mGroupDevice.mSerialNo;
						}
					}
					holder.mDevName.setText(deviceName);
				}
			}
			slideView.setSlideFlag(false);
			slideView.shrink();
			// Caches the view so getGroup can return it later.
			groupData.mSlideView = slideView;
			return slideView;
		}//public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		
		@Override
		public VideoListSlideView getChild(int groupPosition, int childPosition) {
			// Child rows may slide only when the device has no zero channel.
			VideoListSlideView slideView = null;
			if(groupPosition < mOneViewPortAdapterDatas.size() && childPosition < mOneViewPortAdapterDatas.get(groupPosition).mChildDatas.size()) {
				OnewViewPortChildData childData = mOneViewPortAdapterDatas.get(groupPosition).mChildDatas.get(childPosition);
				if(childData != null) {
					slideView = childData.mSlideView;
				}
			}
			if(slideView != null) {
				int serialNum = mOneViewPortAdapterDatas.get(groupPosition).mGroupDevice.getZeroChannel() == null ? -1 : 1;
				if(serialNum == -1) {
					slideView.setSlideFlag(true);
				} else {
					slideView.setSlideFlag(false);
				}
				slideView.setGroupAndChildPosition(groupPosition, childPosition);
			}
			return slideView;
		}//public VideoListSlideView getChild(int groupPosition, int childPosition)
		
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			OnewViewPortChildData childData = null;
			if(groupPosition < mOneViewPortAdapterDatas.size()) {
				OneViewPortGroupData groupData = mOneViewPortAdapterDatas.get(groupPosition);
				if(groupData != null && childPosition < groupData.mChildDatas.size()) {
					childData = groupData.mChildDatas.get(childPosition);
				}
			}
			OneViewPortChildViewHolder channelHolder = new OneViewPortChildViewHolder();
			VideoListSlideView childView = (VideoListSlideView) convertView;
			VideoSurfaceCallBack mycall = null;
			// First use of a row view: inflate it, size the surface and placeholder to the full
			// screen width at 16:9, for example 1080 wide gives 1080 * 9 / 16 = 607 high, and
			// attach a new callback whose preview opens when the surface texture becomes
			// available.
			if(childView == null) {
				RelativeLayout childSlideView = (RelativeLayout)mInflater.inflate(R.layout.item_child_expandable_listview,null);
				channelHolder.mButtonLayout = (LinearLayout) childSlideView.findViewById(R.id.button_layout);
				channelHolder.mChannelName = (TextView) childSlideView.findViewById(R.id.channel_name);
				channelHolder.mVideoSurface = (TextureView) childSlideView.findViewById(R.id.video_surface);
				channelHolder.mPreLoadLayout = (RelativeLayout) childSlideView.findViewById(R.id.open_video_progress);
				channelHolder.mLoadingText = (TextView) childSlideView.findViewById(R.id.loading_description);
				channelHolder.mDefaultImage = (ImageView) childSlideView.findViewById(R.id.default_image);
				channelHolder.mOpenFailDescription = (TextView) childSlideView.findViewById(R.id.open_fail);
				channelHolder.mButtonLayout.setVisibility(View.GONE);
				channelHolder.mDefaultImage.setVisibility(View.VISIBLE);
				channelHolder.mOpenFailDescription.setVisibility(View.GONE);
				LayoutParams viewLayoutParams = channelHolder.mVideoSurface.getLayoutParams();
				viewLayoutParams.width = mScreenWidth;
				viewLayoutParams.height = viewLayoutParams.width * 9 /16;
				channelHolder.mVideoSurface.setLayoutParams(viewLayoutParams);
				channelHolder.mDefaultImage.setLayoutParams(viewLayoutParams);
				PreviewLoadingUI previewLoadingUI = new PreviewLoadingUI( channelHolder.mPreLoadLayout, channelHolder.mLoadingText, channelHolder.mDefaultImage, channelHolder.mOpenFailDescription, channelHolder.mChannelName);
				mycall = new VideoSurfaceCallBack(groupPosition, childPosition, 0, childData.mChannel, previewLoadingUI);
				channelHolder.mVideoSurface.setSurfaceTextureListener(mycall);
				channelHolder.mVideoSurface.setTag(mycall);
				// Only callbacks created here are tracked; a recycled view keeps the callback
				// stored in its surface tag.
				mSurfaceCallBacks.add(mycall);
				childView = new VideoListSlideView(mParentActivity);
				childView.setContentView(childSlideView);
				childView.setTag(R.id.one_port_child_view_holder, channelHolder);
			} else {
				channelHolder = (OneViewPortChildViewHolder) childView.getTag(R.id.one_port_child_view_holder);
				if(channelHolder != null) {
					channelHolder.mOpenFailDescription.setVisibility(View.GONE);
					channelHolder.mButtonLayout.setVisibility(View.GONE);
					// A reused row shows its placeholder again unless the channel is already
					// streaming.
					if(!childData.mChannel.isPreviewing()) {
						channelHolder.mDefaultImage.setVisibility(View.VISIBLE);
					}
					mycall = (VideoSurfaceCallBack) channelHolder.mVideoSurface.getTag();
					// When the recycled view now stands for another position or channel, the old
					// preview is closed before the callback is rebound; either way a delayed open
					// is scheduled for the current channel.
					if(mycall.mGroupPosition!=groupPosition||mycall.mChildPosition!=childPosition||(childData!=null && mycall.mChannel!=childData.mChannel) ) {
						mycall.closePreview();
						mycall.mIndex = 0;
						mycall.mChannel = childData.mChannel;
						mycall.mGroupPosition = groupPosition;
						mycall.mChildPosition = childPosition;
						mycall.mChannelIndex = childPosition;
					}
					mycall.openPreviewDelay();
				}
			}
			if(channelHolder != null) {
				if(childData != null && childData.mChannel != null) {
					String language = CrashApplication.getCrashApplicationInstance().getLanguage(mParentActivity);
					channelHolder.mChannelName.setText(childData.mChannel.getChannelName(language));
				}
				// The placeholder gets the channel's last snapshot decoded at about 480 pixels
				// wide, or the default image when there is none; decode errors are caught so the
				// row still renders.
				if(channelHolder.mDefaultImage.getVisibility() == View.VISIBLE) {
					if(childData != null && childData.mChannel != null) {
						try {
							byte[] imageData = childData.mChannel.getPictureData();
							if(imageData != null) {
								Bitmap bitmap = getSnapBitmapFromByte(imageData, 480);
								channelHolder.mDefaultImage.setImageBitmap(bitmap);
							} else {
								channelHolder.mDefaultImage.setImageDrawable(mParentActivity.getResources().getDrawable(R.drawable.default_preview_image_normal));
							}
						} catch(Exception ex) {
							ex.printStackTrace();
						}
					}
				}
				if(mycall != null) {
					if(mycall.mChannel != null && mycall.mChannel.isZeroChannel()) {
						int trueTextureViewBaseNum = 0;
						Device device = mycall.mChannel.getDevice();
						if(device != null) {
							// The zero channel's grid is the smallest square holding all enabled
							// channels: 5 channels give sqrt(5) = 2.24 rounded up to 3, a 3 by 3
							// grid.
							trueTextureViewBaseNum = (int) Math.ceil(Math.sqrt(getChannelsForPreview(device.getAllChannel()).size()));
						}
						if(trueTextureViewBaseNum != 0) {
							// Cells split the full-width 16:9 picture: on a 1080 pixel screen with
							// a 3 by 3 grid, height 607 / 3 = 202 and width 1080 / 3 = 360.
							int eachChannelH = mScreenWidth * 9 / 16 / trueTextureViewBaseNum;
							int eachChannelW = mScreenWidth / trueTextureViewBaseNum;
							addButtonForZeroChannel(channelHolder.mButtonLayout, trueTextureViewBaseNum, eachChannelW, eachChannelH, mycall.mGroupPosition, mycall.mChildPosition, mycall.mIndex);
						}
					} else {
						hideButtonForOtherChannel(channelHolder.mButtonLayout);
					}
				}
			}
			// Zero-channel rows never slide; any other row may.
			if(mycall.mChannel != null && mycall.mChannel.isZeroChannel()) {
				childView.setSlideFlag(false);
			} else {
				childView.setSlideFlag(true);
			}
			childView.shrink();
			childData.mSlideView = childView;
			return childView;
		}//public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		
		public String getGroupSerial(int groupPo) {
			// Returns an empty string when the position is out of range or the group has no
			// device.
			String groupSerial = "";
			if(groupPo < mOneViewPortAdapterDatas.size()) {
				OneViewPortGroupData groupData = mOneViewPortAdapterDatas.get(groupPo);
				if(groupData != null && groupData.mGroupDevice != null) {
					groupSerial = groupData.mGroupDevice.mSerialNo;
				}
			}
			return groupSerial;
		}//public String getGroupSerial(int groupPo)
		
		public int getGroupPosition(String groupSerial) {
			// Returns the first group whose device serial equals the argument, or -1 when none
			// does.
			int groupPosition = -1;
			for(int i = 0; i < mOneViewPortAdapterDatas.size(); i++) {
				OneViewPortGroupData groupData = mOneViewPortAdapterDatas.get(i);
				if(groupData != null && groupData.mGroupDevice != null && groupData.mGroupDevice.mSerialNo.equals(groupSerial)) {
					groupPosition = i;
					break;
				}
			}
			return groupPosition;
		}//public int getGroupPosition(String groupSerial)
		
		private class OneViewPortGroupData {
			Device mGroupDevice;
			List<OnewViewPortChildData> mChildDatas;
			VideoListSlideView mSlideView;
			
			public OneViewPortGroupData() {
				mChildDatas = new ArrayList<OnewViewPortChildData>();
			}//public OneViewPortGroupData() 
			
		}//private class OneViewPortGroupData
		
		private class OnewViewPortChildData {
			Channel mChannel;
			VideoListSlideView mSlideView;
		}//private class OnewViewPortChildData
		
		private class OneViewPortChildViewHolder {
			LinearLayout mButtonLayout;
			TextView mChannelName;
			TextureView mVideoSurface;
			RelativeLayout mPreLoadLayout;
			TextView mLoadingText;
			TextView mOpenFailDescription;
			ImageView mDefaultImage;
			
		}//private class OneViewPortChildViewHolder
		
	}//private class OneViewPortAdapter extends BaseExpandableListAdapter
	
	/**
	 * Two-viewport adapter: each child row holds up to mViewPortCount channels shown side by side,
	 * or the device's zero channel alone.
	 */
	private class TwoViewPortAdapter extends BaseExpandableListAdapter {

		private List<TwoViewPortGroupData> mTwoViewPortAdapterDatas;
		
		public TwoViewPortAdapter() {
			mTwoViewPortAdapterDatas = new ArrayList<TwoViewPortGroupData>();
			updateTwoViewPortData();
		}//public TwoViewPortAdapter()
		
		/**
		 * Rebuilds rows under the device lock: 5 enabled channels with mViewPortCount 2 give rows
		 * [0,1], [2,3], [4] and mChannelCount 5. A zero-channel device gets one row holding that
		 * channel, and mChannelCount stays 0.
		 */
		public void updateTwoViewPortData() {
			mTwoViewPortAdapterDatas.clear();
			mDeviceListLock.lock();
			for(int i = 0; i < mAllDevices.size(); i++) {
				TwoViewPortGroupData groupData = new TwoViewPortGroupData();
				groupData.mGroupDevice = mAllDevices.get(i);
				if(groupData.mGroupDevice != null) {
					Channel zeroChannel = groupData.mGroupDevice.getZeroChannel();
					if(zeroChannel == null) {
						Channel[] channels = groupData.mGroupDevice.getAllChannel();
						if(channels != null) {
							List<Channel> enableVideoChannels = getChannelsForPreview(channels);
							groupData.mChannelCount = enableVideoChannels.size();
							for(int j = 0; j < groupData.mChannelCount; j = j + mViewPortCount) {
								TwoViewPortChildData childData = new TwoViewPortChildData();
								for(int k = 0; k < mViewPortCount; k++) {
									if(j + k < groupData.mChannelCount) {
										childData.mChannels.add(enableVideoChannels.get(j + k));
									}
								}
								groupData.mChildDatas.add(childData);
							}
						}
					} else {
						TwoViewPortChildData childData = new TwoViewPortChildData();
						childData.mChannels.add(zeroChannel);
						groupData.mChildDatas.add(childData);
					}
				}//if(groupData.mGroupDevice != null)
				mTwoViewPortAdapterDatas.add(groupData);
			}
			mDeviceListLock.unlock();
		}//public void updateTwoViewPortData()
		
		@Override
		public boolean hasStableIds() {
			return true;
		}//public boolean hasStableIds()

		@Override
		public VideoListSlideView getChild(int groupPosition, int childPosition) {
			VideoListSlideView childView = null;
			if(groupPosition < mTwoViewPortAdapterDatas.size() && childPosition < mTwoViewPortAdapterDatas.get(groupPosition).mChildDatas.size()) {
				List<TwoViewPortChildData> childDatas = mTwoViewPortAdapterDatas.get(groupPosition).mChildDatas;
				if(childDatas != null && childPosition < childDatas.size()) {
					childView = childDatas.get(childPosition).mSlideView;
				}
			}
			if(childView != null) {
				childView.setSlideFlag(false);
				childView.setGroupAndChildPosition(groupPosition, childPosition);
			}
			return childView;
		}//public VideoListSlideView getChild(int groupPosition, int childPosition)

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}//public long getChildId(int groupPosition, int childPosition)

		@SuppressLint("NewApi")
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			TwoViewPortChildData childData = null;
			if(groupPosition < mTwoViewPortAdapterDatas.size()) {
				TwoViewPortGroupData groupData = mTwoViewPortAdapterDatas.get(groupPosition);
				if(groupData != null && childPosition < groupData.mChildDatas.size()) {
					childData = groupData.mChildDatas.get(childPosition);
				}
			}
			TwoViewPortChildViewHolder channelHolder = new TwoViewPortChildViewHolder();
			VideoListSlideView childView = (VideoListSlideView) convertView;
			VideoSurfaceCallBack mycall1 = null, mycall2 = null;
			// For a new view, each init method builds its own callback and stores it in the
			// surface tag; the callbacks are read back from the tags because the init methods only
			// assign their parameter copies.
			if(childView == null) {
				View childSlideView = mInflater.inflate(R.layout.item_2_viewport_video_list, null);
				List<Channel> itemdatasList = childData.mChannels;
				initFirstChildOnItem(channelHolder, childSlideView, mycall1, itemdatasList,0, groupPosition, childPosition);
				mycall1 = (VideoSurfaceCallBack) channelHolder.mVideoSurface1.getTag();
				initSecondChildOnItem(channelHolder, childSlideView, mycall2, itemdatasList,1, groupPosition, childPosition);
				mycall2 = (VideoSurfaceCallBack) channelHolder.mVideoSurface2.getTag();
				childView = new VideoListSlideView(mParentActivity);
				childView.setContentView(childSlideView);
				childView.setTag(R.id.two_port_child_view_holder, channelHolder);
			} else {
				// A recycled view is rebound slot by slot; each reuse method closes and rebinds
				// its callback when the position or channel changed.
				channelHolder = (TwoViewPortChildViewHolder) childView.getTag(R.id.two_port_child_view_holder);
				if(channelHolder != null) {
					List<Channel> itemdatasList = childData.mChannels;
					mycall1 = (VideoSurfaceCallBack) channelHolder.mVideoSurface1.getTag();
					reuseFirstChildOnItem(channelHolder, childData, mycall1, itemdatasList, 0, groupPosition, childPosition);
					mycall2 = (VideoSurfaceCallBack) channelHolder.mVideoSurface2.getTag();
					reuseSecondChildOnItem(channelHolder, childData, mycall2, itemdatasList, 1, groupPosition, childPosition);
				}
			}
			if(channelHolder != null && childData != null) {
				
				// Visible placeholders get each channel's snapshot decoded at about 320 pixels
				// wide, half of the single-viewport target, or the small default image.
				if(channelHolder.mDefaultImage1.getVisibility() == View.VISIBLE) {
					if(childData.mChannels.size() > 0) {
						Channel channel = childData.mChannels.get(0);
						if(channel != null) {
							byte[] imageData = channel.getPictureData();
							if(imageData != null) {
								Bitmap bitmap = getSnapBitmapFromByte(imageData, 320);
								channelHolder.mDefaultImage1.setImageBitmap(bitmap);
							} else {
								channelHolder.mDefaultImage1.setImageDrawable(mParentActivity.getResources().getDrawable(R.drawable.default_preview_image_small));
							}
						}
					}
				}
				if(channelHolder.mDefaultImage2.getVisibility() == View.VISIBLE) {
					if(childData.mChannels.size() > 1) {
						Channel channel = childData.mChannels.get(1);
						if(channel != null) {
							byte[] imageData = channel.getPictureData();
							if(imageData != null) {
								Bitmap bitmap = getSnapBitmapFromByte(imageData, 320);
								channelHolder.mDefaultImage2.setImageBitmap(bitmap);
							} else {
								channelHolder.mDefaultImage2.setImageDrawable(mParentActivity.getResources().getDrawable(R.drawable.default_preview_image_small));
							}
						}
					}
				}
				updateButtonForZeroChannel(mycall1, mycall2, channelHolder);
				// Click listeners are replaced on every bind so each half reports the current
				// group, row and slot index.
				OnClickListener itemOnClickListener = new OnClickInItemControlListener(groupPosition, childPosition, 0); 
				OnClickListener itemOnClickListener2 = new OnClickInItemControlListener(groupPosition, childPosition, 1);
				channelHolder.mVideoSurface1.setOnClickListener(itemOnClickListener);
				channelHolder.mVideoSurface2.setOnClickListener(itemOnClickListener2);
			}
			childView.setSlideFlag(false);
			childView.shrink();
			childData.mSlideView = childView;
			return childView;
		}//public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)

		@Override
		public int getChildrenCount(int groupPosition) {
			return groupPosition < mTwoViewPortAdapterDatas.size() ? mTwoViewPortAdapterDatas.get(groupPosition).mChildDatas.size() : 0; 
		}//public int getChildrenCount(int groupPosition)

		@Override
		public VideoListSlideView getGroup(int groupPosition) {
			VideoListSlideView slideView = null;
			if(groupPosition < mTwoViewPortAdapterDatas.size()) {
				slideView = mTwoViewPortAdapterDatas.get(groupPosition).mSlideView;
			}
			if(slideView != null) {
				slideView.setSlideFlag(false);
				slideView.setGroupAndChildPosition(groupPosition, -1);
			}
			return slideView;
		}//public VideoListSlideView getGroup(int groupPosition)

		@Override
		public int getGroupCount() {
			return mTwoViewPortAdapterDatas.size();
		}//public int getGroupCount()

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}//public long getGroupId(int groupPosition)

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			TwoViewPortGroupData groupData = null;
			if(groupPosition < mTwoViewPortAdapterDatas.size()) {
				groupData = mTwoViewPortAdapterDatas.get(groupPosition);
			}
			if(groupData != null && groupData.mGroupDevice != null) {
				mGroupState.put(groupData.mGroupDevice.mSerialNo, isExpanded);
			}
			GroupViewHolder holder = new GroupViewHolder();
			VideoListSlideView slideView = (VideoListSlideView)convertView;
			if(slideView == null) {
				View groupView = mInflater.inflate(R.layout.item_group_expandable_listview,null);
				holder.mGroupImage = (ImageView) groupView.findViewById(R.id.group_image);
				holder.mDevName = (TextView) groupView.findViewById(R.id.group_name);
				holder.mChannelNum = (TextView) groupView.findViewById(R.id.channel_num);
				holder.mShowHidedChannelTip = (ImageView) groupView.findViewById(R.id.show_hided_channel_tip);
				slideView = new VideoListSlideView(mParentActivity);
				slideView.setContentView(groupView);
				slideView.setTag(R.id.two_port_group_view_holder, holder);
			} else {
				holder = (GroupViewHolder) slideView.getTag(R.id.two_port_group_view_holder);
			}
			if(holder != null) {
				OnClickListener onClickInItemControlListener = new OnClickInItemControlListener(groupPosition, -1, -1);
				holder.mChannelNum.setOnClickListener(onClickInItemControlListener);
				if(groupData!= null && groupData.mGroupDevice != null) {
					if(groupData.mGroupDevice.isOnline()) {
						holder.mGroupImage.setImageResource(R.drawable.expandable_arrow);
						if(!isExpanded) {
							holder.mGroupImage.setImageResource(R.drawable.closeable_arrow);
						}
						Channel[] channels = groupData.mGroupDevice.getAllChannel();
						if(channels != null) {
							int enableVideoChannelsCount = 0;
							Channel zeroChannel = groupData.mGroupDevice.getZeroChannel();
							if(zeroChannel == null) {
								// Without a zero channel the stored enabled count is shown; with
								// one it is recounted from the device because mChannelCount is 0
								// in that case.
								enableVideoChannelsCount = groupData.mChannelCount;
							} else {
								enableVideoChannelsCount = getChannelsForPreview(channels).size();
							}
							holder.mChannelNum.setText( enableVideoChannelsCount+ "/" + channels.length);
							if(enableVideoChannelsCount != channels.length) {
								holder.mShowHidedChannelTip.setVisibility(View.VISIBLE);
							} else {
								holder.mShowHidedChannelTip.setVisibility(View.INVISIBLE);
							}
						}
					} else {
						holder.mGroupImage.setImageResource(R.drawable.offline_arrow);
						holder.mChannelNum.setText(mParentActivity.getResources().getString(R.string.device_offline));
						holder.mShowHidedChannelTip.setVisibility(View.INVISIBLE);
						mVideoListView.collapseGroup(groupPosition);
					}
					String deviceName = groupData.mGroupDevice.mDeviceName;
					if(deviceName.equals("")) {
						deviceName = groupData.mGroupDevice.mYDTDeviceName;
						if(deviceName.equals("")) {
							deviceName = groupData.mGroupDevice.mSerialNo;
						}
					}
					holder.mDevName.setText(deviceName);
				}
			}
			slideView.setSlideFlag(false);
			slideView.shrink();
			groupData.mSlideView = slideView;
			return slideView;
		}//public View getGroupView(int groupPosition, boolean isExpanded,
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}//public boolean isChildSelectable(int groupPosition, int childPosition)
		
		/** 初始化 childItemView 的第一个 View  */
		private void initFirstChildOnItem(TwoViewPortChildViewHolder channelHolder, View childSlideView, VideoSurfaceCallBack mycall1, List<Channel> itemdatasList, int indexInitData, int groupPosition, int childPosition) {
			// Finds the first half's views, hides its button grid and failure text, and sizes
			// surface and placeholder to half the screen at 16:9: 1080 wide gives 540 * 9 / 16 =
			// 303 high.
			RelativeLayout viewPort1 = (RelativeLayout) childSlideView.findViewById(R.id.view_port_1);
			channelHolder.mViewPort1 = viewPort1;
			channelHolder.mButtonLayout1 = (LinearLayout) viewPort1.findViewById(R.id.button_layout);
			channelHolder.mChannelName1 = (TextView) viewPort1.findViewById(R.id.channel_name);
			channelHolder.mVideoSurface1 = (TextureView) viewPort1.findViewById(R.id.video_surface);
			channelHolder.mPreLoadLayout1 = (RelativeLayout) viewPort1.findViewById(R.id.open_video_progress);
			channelHolder.mDefaultImage1 = (ImageView) viewPort1.findViewById(R.id.default_image);
			channelHolder.mOpenFailDescription1 = (TextView) viewPort1.findViewById(R.id.open_fail);
			channelHolder.mLoadText1 = (TextView) viewPort1.findViewById(R.id.loading_description);
			channelHolder.mButtonLayout1.setVisibility(View.GONE);
			channelHolder.mOpenFailDescription1.setVisibility(View.GONE);
			channelHolder.mDefaultImage1.setVisibility(View.VISIBLE);
			LayoutParams viewLayoutParams = channelHolder.mVideoSurface1.getLayoutParams();
			viewLayoutParams.width = mScreenWidth;
			viewLayoutParams.height = viewLayoutParams.width/2 * 9 /16;
			channelHolder.mVideoSurface1.setLayoutParams(viewLayoutParams);
			channelHolder.mDefaultImage1.setLayoutParams(viewLayoutParams);
			PreviewLoadingUI previewLoadingUI1 = new PreviewLoadingUI( channelHolder.mPreLoadLayout1, channelHolder.mLoadText1, channelHolder.mDefaultImage1, channelHolder.mOpenFailDescription1, channelHolder.mChannelName1);
			// A row with no channel for this slot still gets a callback with a null channel, which
			// openPreview ignores, and the slot is made invisible so the layout keeps its space.
			if(indexInitData < itemdatasList.size()) {
				channelHolder.mViewPort1.setVisibility(View.VISIBLE);
				Channel channel = itemdatasList.get(indexInitData);
				if(channel != null) {
					String language = CrashApplication.getCrashApplicationInstance().getLanguage(mParentActivity);
					channelHolder.mChannelName1.setText(itemdatasList.get(indexInitData).getChannelName(language));
				}
				mycall1 = new VideoSurfaceCallBack(groupPosition, childPosition, 0, channel, previewLoadingUI1);
			} else {
				mycall1 = new VideoSurfaceCallBack(groupPosition, childPosition, 0, null, previewLoadingUI1);
				channelHolder.mViewPort1.setVisibility(View.INVISIBLE);
				channelHolder.mPreLoadLayout1.setVisibility(View.GONE);
				channelHolder.mDefaultImage1.setVisibility(View.GONE);
				channelHolder.mOpenFailDescription1.setVisibility(View.GONE);
			}
			channelHolder.mVideoSurface1.setSurfaceTextureListener(mycall1);
			// The surface tag is the only way the caller gets this callback, because assigning
			// mycall1 here changes just the parameter.
			channelHolder.mVideoSurface1.setTag(mycall1);
			mSurfaceCallBacks.add(mycall1);
		}//private void initFirstChildOnItem(TwoViewPortChildViewHolder channelHolder, View childSlideView, VideoSurfaceCallBack mycall1, List<Channel> itemdatasList, int indexInitData, int groupPosition, int childPosition)
		
		/** 初始化 childItemView 的第二个 View  */
		private void initSecondChildOnItem(TwoViewPortChildViewHolder channelHolder, View childSlideView, VideoSurfaceCallBack mycall2, List<Channel> itemdatasList, int indexInitData, int groupPosition, int childPosition) {
			// Same setup as the first half but for slot 1, whose callback is created with index 1.
			RelativeLayout viewPort2 = (RelativeLayout) childSlideView.findViewById(R.id.view_port_2);
			channelHolder.mViewPort2 = viewPort2;
			channelHolder.mButtonLayout2 = (LinearLayout) viewPort2.findViewById(R.id.button_layout);
			channelHolder.mChannelName2 = (TextView) viewPort2.findViewById(R.id.channel_name);
			channelHolder.mVideoSurface2 = (TextureView) viewPort2.findViewById(R.id.video_surface);
			channelHolder.mPreLoadLayout2 = (RelativeLayout) viewPort2.findViewById(R.id.open_video_progress);
			channelHolder.mLoadText2 = (TextView) viewPort2.findViewById(R.id.loading_description);
			channelHolder.mDefaultImage2 = (ImageView) viewPort2.findViewById(R.id.default_image);
			channelHolder.mOpenFailDescription2 = (TextView) viewPort2.findViewById(R.id.open_fail);
			channelHolder.mButtonLayout2.setVisibility(View.GONE);
			channelHolder.mOpenFailDescription2.setVisibility(View.GONE);
			channelHolder.mDefaultImage2.setVisibility(View.VISIBLE);
			LayoutParams viewLayoutParams = channelHolder.mVideoSurface1.getLayoutParams();
			viewLayoutParams.width = mScreenWidth;
			viewLayoutParams.height = viewLayoutParams.width/2 * 9 /16;
			channelHolder.mVideoSurface2.setLayoutParams(viewLayoutParams);
			channelHolder.mDefaultImage2.setLayoutParams(viewLayoutParams);
			PreviewLoadingUI previewLoadingUI2 = new PreviewLoadingUI( channelHolder.mPreLoadLayout2, channelHolder.mLoadText2, channelHolder.mDefaultImage2, channelHolder.mOpenFailDescription2, channelHolder.mChannelName2);
			if(indexInitData < itemdatasList.size()) {
				channelHolder.mViewPort2.setVisibility(View.VISIBLE);
				Channel channel = itemdatasList.get(indexInitData);
				if(channel != null) {
					String language = CrashApplication.getCrashApplicationInstance().getLanguage(mParentActivity);
					channelHolder.mChannelName2.setText(channel.getChannelName(language));
				}
				mycall2 = new VideoSurfaceCallBack(groupPosition, childPosition, 1, channel, previewLoadingUI2);
			} else {
				mycall2 = new VideoSurfaceCallBack(groupPosition, childPosition, 1, null, previewLoadingUI2);
				channelHolder.mViewPort2.setVisibility(View.INVISIBLE);
				channelHolder.mPreLoadLayout2.setVisibility(View.GONE);
				channelHolder.mDefaultImage2.setVisibility(View.GONE);
				channelHolder.mOpenFailDescription2.setVisibility(View.GONE);
			}
			channelHolder.mVideoSurface2.setSurfaceTextureListener(mycall2);
			channelHolder.mVideoSurface2.setTag(mycall2);
			mSurfaceCallBacks.add(mycall2);
		}//private void initSecondChildOnItem(TwoViewPortChildViewHolder channelHolder, View childSlideView, VideoSurfaceCallBack mycall2, List<Channel> itemdatasList, int indexInitData, int groupPosition, int childPosition)
		
		/** 复用 childItemView 的第一个 View  */
		private void reuseFirstChildOnItem(TwoViewPortChildViewHolder channelHolder, TwoViewPortChildData childData, VideoSurfaceCallBack mycall1, List<Channel> itemdatasList, int indexChannelListData, int groupPosition, int childPosition) {
			// On reuse the failure text is cleared first; if this slot has a channel the callback
			// is rebound when needed and a delayed open is always scheduled, otherwise the old
			// preview is closed and the slot is blanked.
			channelHolder.mOpenFailDescription1.setVisibility(View.GONE);
			if(indexChannelListData < itemdatasList.size()) {
				channelHolder.mViewPort1.setVisibility(View.VISIBLE);
				Channel channel = childData.mChannels.get(indexChannelListData);
				boolean needOpenPreview = false;
				if(mycall1.mGroupPosition != groupPosition || mycall1.mChildPosition != childPosition || mycall1.mChannel != channel) {
					Log.d("openpreview1", "reuser close name:" + mycall1.mChannel.getChannelName("zh") + " " + mycall1.mChannel.getChannelIndex());
					needOpenPreview = true;
					mycall1.closePreview();
					mycall1.mIndex = 0;
					mycall1.mGroupPosition = groupPosition;
					mycall1.mChildPosition = childPosition;
					mycall1.mChannel = channel;
					// Flat channel index of slot 0 in this row, for example row 2 gives 2 * 2 + 0
					// = 4.
					mycall1.mChannelIndex = mViewPortCount * childPosition + mycall1.mIndex;
				}
				if(channel != null) {
					String language = CrashApplication.getCrashApplicationInstance().getLanguage(mParentActivity);
					channelHolder.mChannelName1.setText(channel.getChannelName(language).trim());
					// The placeholder comes back when the channel is not streaming or has just
					// been bound to this view, so a newly bound slot never shows the previous
					// channel's last frame.
					if(!channel.isPreviewing() || needOpenPreview) {
						channelHolder.mDefaultImage1.setVisibility(View.VISIBLE);
					}
				}
				Log.d("openpreview1", "reuse1 openPreviewDelay name:" + channel.getChannelName("zh") +" " + channel.getChannelIndex() + " " + String.valueOf(mycall1.mSurfaceView));
				mycall1.openPreviewDelay();
			} else {
				Log.d("openpreview1", "reuser1 close");
				mycall1.closePreview();
				channelHolder.mViewPort1.setVisibility(View.INVISIBLE);
				channelHolder.mChannelName1.setText("");
				channelHolder.mPreLoadLayout1.setVisibility(View.GONE);
				channelHolder.mDefaultImage1.setVisibility(View.GONE);
			}
		}//private void reuseFirstChildOnItem(TwoViewPortChildViewHolder channelHolder, TwoViewPortChildData childData, VideoSurfaceCallBack mycall1, List<Channel> itemdatasList, int indexChannelListData, int groupPosition, int childPosition)
		
		/** 复用 childItemView 的第二个 View  */
		private void reuseSecondChildOnItem(TwoViewPortChildViewHolder channelHolder, TwoViewPortChildData childData, VideoSurfaceCallBack mycall2, List<Channel> itemdatasList, int indexChannelListData, int groupPosition, int childPosition) {
			// Mirror of the first-slot reuse for slot 1; here the old channel is null-checked
			// before logging because an odd-sized last row leaves this slot empty.
			channelHolder.mOpenFailDescription2.setVisibility(View.GONE);
			if(indexChannelListData < itemdatasList.size()) {
				channelHolder.mViewPort2.setVisibility(View.VISIBLE);
				Channel channel = childData.mChannels.get(indexChannelListData);
				boolean needOpenPreview = false;
				if(mycall2.mGroupPosition != groupPosition || mycall2.mChildPosition != childPosition || mycall2.mChannel != channel) {
					if(mycall2.mChannel != null) {
						Log.d("openpreview1", "reuser2 close name:" + mycall2.mChannel.getChannelName("zh") + " " + mycall2.mChannel.getChannelIndex());
					}
					needOpenPreview = true;
					mycall2.closePreview();
					mycall2.mIndex = 1;
					mycall2.mGroupPosition = groupPosition;
					mycall2.mChildPosition = childPosition;
					mycall2.mChannel = channel;
					// Flat channel index of slot 1, for example row 2 gives 2 * 2 + 1 = 5.
					mycall2.mChannelIndex = mViewPortCount * childPosition + mycall2.mIndex;
				}
				if(channel != null) {
					String language = CrashApplication.getCrashApplicationInstance().getLanguage(mParentActivity);
					channelHolder.mChannelName2.setText(channel.getChannelName(language).trim());
					if(!channel.isPreviewing() || needOpenPreview) {
						channelHolder.mDefaultImage2.setVisibility(View.VISIBLE);
					}
				}
				Log.d("openpreview1", "reuser2 open name:" + mycall2.mChannel.getChannelName("zh") + " " + mycall2.mChannel.getChannelIndex() + String.valueOf(mycall2.mSurfaceView));
				mycall2.openPreviewDelay();
			} else {
				Log.d("openpreview1", "reuser2 close ");
				mycall2.closePreview();
				channelHolder.mViewPort2.setVisibility(View.INVISIBLE);
				channelHolder.mChannelName2.setText("");
				channelHolder.mPreLoadLayout2.setVisibility(View.GONE);
				channelHolder.mDefaultImage2.setVisibility(View.GONE);
			}
		}//private void reuseSecondChildOnItem(TwoViewPortChildViewHolder channelHolder, TwoViewPortChildData childData, VideoSurfaceCallBack mycall2, List<Channel> itemdatasList, int indexChannelListData, int groupPosition, int childPosition)
		
		/** 顶级通道视频预览时显示操作按钮 */
		private void updateButtonForZeroChannel( VideoSurfaceCallBack mycall1, VideoSurfaceCallBack mycall2, TwoViewPortChildViewHolder channelHolder) {
			// Grid cells are sized from the half-width picture: on a 1080 pixel screen the half is
			// 540 by 303, and 4 enabled channels give a 2 by 2 grid of 270 by 151 cells.
			int parentWidth = mScreenWidth / 2;
			int parentHeight = parentWidth * 9 / 16;
			if(mycall1 != null) {
				if(mycall1.mChannel != null && mycall1.mChannel.isZeroChannel()) {
					int trueTextureViewBaseNum = 0;
					Device device = mycall1.mChannel.getDevice();
					if(device != null) {
						trueTextureViewBaseNum = (int) Math.ceil(Math.sqrt(getChannelsForPreview(device.getAllChannel()).size()));
					}
					if(trueTextureViewBaseNum != 0) {
						int eachChannelH = parentHeight / trueTextureViewBaseNum;
						int eachChannelW = parentWidth / trueTextureViewBaseNum;
						addButtonForZeroChannel(channelHolder.mButtonLayout1, trueTextureViewBaseNum, eachChannelW, eachChannelH, mycall1.mGroupPosition, mycall1.mChildPosition, mycall1.mIndex);
					}
				} else {
					hideButtonForOtherChannel(channelHolder.mButtonLayout1);
				}
			}
			if(mycall2 != null) {
				if(mycall2.mChannel != null && mycall2.mChannel.isZeroChannel()) {
					int trueTextureViewBaseNum = 0;
					Device device = mycall2.mChannel.getDevice();
					if(device != null) {
						trueTextureViewBaseNum = (int) Math.ceil(Math.sqrt(getChannelsForPreview(device.getAllChannel()).size()));
					}
					if(trueTextureViewBaseNum != 0) {
						int eachChannelH = parentHeight / trueTextureViewBaseNum;
						int eachChannelW = parentWidth / trueTextureViewBaseNum;
						addButtonForZeroChannel(channelHolder.mButtonLayout2, trueTextureViewBaseNum, eachChannelW, eachChannelH, mycall2.mGroupPosition, mycall2.mChildPosition, mycall2.mIndex);
					}
				} else {
					hideButtonForOtherChannel(channelHolder.mButtonLayout2);
				}
			}
		}//private void updateButtonForZeroChannel( VideoSurfaceCallBack mycall1, VideoSurfaceCallBack mycall2, TwoViewPortChildViewHolder channelHolder)
		
		public String getGroupSerial(int groupPo) {
			// Same lookups as the single-viewport adapter, over this adapter's rows.
			String groupSerial = "";
			if(groupPo < mTwoViewPortAdapterDatas.size()) {
				TwoViewPortGroupData groupData = mTwoViewPortAdapterDatas.get(groupPo);
				if(groupData != null && groupData.mGroupDevice != null) {
					groupSerial = groupData.mGroupDevice.mSerialNo;
				}
			}
			return groupSerial;
		}//public String getGroupSerial(int groupPo)
		
		public int getGroupPosition(String groupSerial) {
			int groupPosition = -1;
			for(int i = 0; i < mTwoViewPortAdapterDatas.size(); i++) {
				TwoViewPortGroupData groupData = mTwoViewPortAdapterDatas.get(i);
				if(groupData != null && groupData.mGroupDevice != null && groupData.mGroupDevice.mSerialNo.equals(groupSerial)) {
					groupPosition = i;
					break;
				}
			}
			return groupPosition;
		}//public int getGroupPosition(String groupSerial)
		
		private class TwoViewPortGroupData {
			Device mGroupDevice;
			/**
			 * Count of preview-enabled channels for a device without a zero channel; stays 0 for a
			 * device that has one.
			 */
			int mChannelCount;
			VideoListSlideView mSlideView;
			List<TwoViewPortChildData> mChildDatas;
			
			public TwoViewPortGroupData() {
				mChannelCount = 0;
				mChildDatas = new ArrayList<TwoViewPortChildData>();
			}//public TwoViewPortGroupData()
			
		}//private class TwoViewPortGroupData
		
		private class TwoViewPortChildData {
			VideoListSlideView mSlideView;
			List<Channel> mChannels;
			
			public TwoViewPortChildData() {
				mChannels = new ArrayList<Channel>();
			}//public TwoViewPortChildData()
			
		}//private class TwoViewPortChildData 
		
		private class TwoViewPortChildViewHolder {
			RelativeLayout mViewPort1;
			RelativeLayout mViewPort2;
			TextView mChannelName1;
			TextView mChannelName2;
			TextureView mVideoSurface1;
			LinearLayout mButtonLayout1;
			RelativeLayout mPreLoadLayout1;
			ImageView mDefaultImage1;
			TextView mOpenFailDescription1;
			TextView mLoadText1;
			TextView mLoadText2;
			TextureView mVideoSurface2;
			LinearLayout mButtonLayout2;
			RelativeLayout mPreLoadLayout2;
			ImageView mDefaultImage2;
			TextView mOpenFailDescription2;
		}//private class TwoViewPortChildViewHolder
		
	}//private class TwoViewPortAdapter extends BaseExpandableListAdapter
	
	private class GroupViewHolder {
		ImageView mGroupImage;
		ImageView mShowHidedChannelTip;
		TextView mDevName;
		TextView mChannelNum;
	}//private class GroupViewHolder
	
	/**
	 * One listener class handles the channel-count label, the surfaces and the zero-channel grid
	 * buttons, telling them apart by view id.
	 */
	private class OnClickInItemControlListener implements OnClickListener {

		private int groupPosition, childPosition, index; 
		
		public OnClickInItemControlListener(int groupPosition, int childPosition, int index) {
			this.groupPosition = groupPosition;
			this.childPosition = childPosition;
			this.index = index;
		}//public OnClickInItemControlListener(int groupPosition, int childPosition, int index)

		@SuppressLint("NewApi")
		@Override
		public void onClick(View view) {
			// The device is looked up by group position under the lock and may be null if the list
			// shrank since the listener was attached.
			Device device = null;
			mDeviceListLock.lock();
			if(groupPosition < mAllDevices.size()) {
				device = mAllDevices.get(groupPosition);
			}
			mDeviceListLock.unlock();
			switch(view.getId()) {
			case R.id.channel_num :
				if(device != null) {
					Channel[] channels = device.getAllChannel();
					if(channels != null) {
						List<Channel> enableVideoChannels = getChannelsForPreview(channels);
						// The hidden-channel dialog opens only when at least one channel has video
						// disabled.
						if(enableVideoChannels.size() < channels.length) {
							ShowForbidChannelDialog dialog = new ShowForbidChannelDialog(mParentActivity, device);
							dialog.show();
						}
					}
				}
				break;
			case R.id.video_surface :
				Channel zeroChannel = device != null ? device.getZeroChannel() : null;
				// For a zero-channel device only slot 0 opens the detail screen. In two-viewport
				// mode the slot is turned into a flat channel index: row 1, slot 1 gives 1 * 2 + 1
				// = 3, which must be below the enabled-channel count.
				if(zeroChannel == null || index == 0) {
					int temp = childPosition;
					if(mItemType == TWO_VIEW_PORT) {
						temp = temp * mViewPortCount + index;
					}
					int channelCount = 0;
					if(device != null) {
						channelCount = getChannelsForPreview(device.getAllChannel()).size();
					}
					if(temp < channelCount) {
						Intent intent = new Intent(mParentActivity, VideoDetailActivity.class);
						intent.putExtra("groupPosition", groupPosition);
						intent.putExtra("childPosition", temp);
						mParentActivity.startActivity(intent);
					}
				}
				break;
			case BUTTON_ID :
				// The grid cell index comes from the button tag and is passed on plus one, so cell
				// 0 opens child 1, as long as the cell is below the enabled-channel count.
				int childIndex = (Integer) view.getTag();
				int channelCount = 0;
				if(device != null) {
					channelCount = getChannelsForPreview(device.getAllChannel()).size();
				}
				if(childIndex < channelCount) {
					Intent intent = new Intent(mParentActivity, VideoDetailActivity.class);
					intent.putExtra("groupPosition", groupPosition);
					intent.putExtra("childPosition", childIndex + 1);
					mParentActivity.startActivity(intent);
				}
				break;
			}
		}//public void onClick(View view)
		
	}//private class OnClickInItemControlListener implements OnClickListener 
	
	/**
	 * Binds one TextureView to a channel: opens the preview when the surface appears or after a
	 * delayed request, and closes it on destroy or rebind. mIsClosePreview, guarded by
	 * mClosePreviewFlagLock, is also read by LoadUIHandler to drop stale results.
	 */
	private class VideoSurfaceCallBack implements TextureView.SurfaceTextureListener {
		private int mGroupPosition, mChildPosition, mIndex, mChannelIndex;
		private Channel mChannel;
		private Surface mSurfaceView;
		private PreviewLoadingUI mPreviewLoadingUI;
		private Timer mOpenTimer;
		private Lock mClosePreviewFlagLock;
		private boolean mIsClosePreview;
		private ExecutorService mPreviewExecutors;
		
		public VideoSurfaceCallBack(int groupPosition, int childPosition, int index, Channel channel, PreviewLoadingUI previewLoadingUI) {
			mGroupPosition = groupPosition;
			mChildPosition = childPosition;
			mIndex = index;
			// Flat channel index: the row position in the single-viewport layout, row *
			// mViewPortCount + slot in the two-viewport layout.
			mChannelIndex = mChildPosition;
			mPreviewLoadingUI = previewLoadingUI;
			mOpenTimer = new Timer();
			if(mItemType == VideoListMananger.TWO_VIEW_PORT) {
				mChannelIndex = mChildPosition * mViewPortCount + mIndex;
			}
			mChannel = channel;
			mIsClosePreview = false;
			mClosePreviewFlagLock = new ReentrantLock();
			// Each callback has its own worker thread, so the open and close requests for one
			// surface run in the order they were submitted.
			mPreviewExecutors = Executors.newSingleThreadExecutor();
		}//public VideoSurfaceCallBack(int groupPosition, int childPosition, int index, Channel channel, PreviewLoadingUI previewLoadingUI)

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface,int width, int height) {
			// The SurfaceTexture is wrapped in a Surface for the player; the preview opens at
			// once, without the timer, only while the main activity is in its VIDEO function.
			mSurfaceView = new Surface(surface);
			if(MainActivity.getMainFunction()==MainActivity.MAIN_FUNCTION.VIDEO) {
				Log.d("openpreview1", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>surfaceCreated openPreview   " + mSurfaceView);
				openPreview();
			}
		}//public void onSurfaceTextureAvailable(SurfaceTexture surface,int width, int height)

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface,int width, int height) {
			if(mChannel != null) {
				Log.d("openpreview1", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>surfaceCreated openPreview  " + mChannel.getChannelName("zh") + " " + mChannel.getChannelIndex() + " " + mSurfaceView);
			}
		}//public void onSurfaceTextureSizeChanged(SurfaceTexture surface,int width, int height)

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			Log.d("openpreview1", ">>>>>>>>surfaceDestroyed closePreview  " + mSurfaceView);
			closePreview();
			// Returning true lets TextureView release the SurfaceTexture after the preview has
			// been asked to close.
			return true;
		}//public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		}//public void onSurfaceTextureUpdated(SurfaceTexture surface)
		
		/** 建立连接，开始接收视频流数据  */
		private void openPreview() {
			// Nothing is queued without a channel, or after closePreview has set the close flag
			// and no later openPreviewDelay has cleared it.
			if(mChannel != null) {
				mClosePreviewFlagLock.lock();
				if(!mIsClosePreview) {
					Log.d("ydtservice1", ">>>>>>>>>>>>>>>submit openPreview name:" + mChannel.getChannelName("zh") + " " + mSurfaceView);
					mIsClosePreview = false;
					try {
						mPreviewExecutors.submit(new PreviewCallable(mGroupPosition, mChildPosition, mChannel, mSurfaceView, VideoSurfaceCallBack.this));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				mClosePreviewFlagLock.unlock();
			}
		}//private void openPreview()
		
		/** 延时建立连接  */
		private void openPreviewDelay() {
			// Clearing the flag first lets the next open go through after an earlier close. A
			// cancelled Timer cannot schedule again, so a new one is made each time, and repeated
			// calls within 500 ms leave only the last task pending.
			mClosePreviewFlagLock.lock();
			mIsClosePreview = false;
			mClosePreviewFlagLock.unlock();
			mOpenTimer.cancel();
			mOpenTimer = new Timer();
			TimerTask openTimerTask = new TimerTask() {
				
				@Override
				public void run() {
					Log.d("openpreview1", "openTimerTask name: " + String.valueOf(mSurfaceView));
					openPreview();
				}
			};//TimerTask openTimerTask
			mOpenTimer.schedule(openTimerTask, DELAY_SUBMIT_TASK);
		}//private void openPreviewDelay()
		
		/** 断开连接，停止接收视频流数据  */
		private void closePreview() {
			// The pending open is cancelled and the flag set before the close is queued, so a late
			// open or a result already on its way does not undo this close.
			mOpenTimer.cancel();
			if(mChannel != null) {
				Log.d("ydtservice1", "submit closePreview name:" + mChannel.getChannelName("zh") + " " + mChannel.getChannelIndex() + " " + mSurfaceView);
				mClosePreviewFlagLock.lock();
				mIsClosePreview = true;
				mClosePreviewFlagLock.unlock();
				mChannel.removeViewport(false);
				try {
					mPreviewExecutors.submit(new PreviewCloseCallable(mChannel));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}//private void closePreview()
		
	}//private class VideoSurfaceCallBack implements TextureView.SurfaceTextureListener
	
	private class PreviewCloseCallable implements Callable<Integer> {
		private Channel mChannel;

		public PreviewCloseCallable(Channel channel) {
			mChannel = channel;
		}//public PreviewCloseCallable(Channel channel)
		
		@Override
		public Integer call() throws Exception {
			// Returns -20 when there is no channel, otherwise the channel's own result from
			// disabling the preview.
			int ret = -20;
			if(mChannel != null) {
				ret = mChannel.enablePreview(false, 2, null, null);
			}
			return ret;
		}//public Integer call() throws Exception

	}//private class PreviewCloseCallable implements Callable<Integer>
	
	private class PreviewCallable implements Callable<Integer> {
		/**
		 * Captures the channel, surface and positions at submit time, so later rebinding of the
		 * callback does not change what this task opens.
		 */
		private int mGroupPosition = 0, mChildPosition = 0;
		private Channel mChannel = null;
		private VideoSurfaceCallBack mSurfaceCallBack;
		private Surface mSurface;
		
		public PreviewCallable(int groupPosiotion, int childPosition, Channel channel, Surface surface, VideoSurfaceCallBack surfaceCallback) {
			mGroupPosition = groupPosiotion;
			mChildPosition = childPosition;
			mChannel = channel;
			mSurface = surface;
			mSurfaceCallBack = surfaceCallback;
		}//public PreviewCallable(int groupPosiotion, int childPosition, Channel channel, Surface surface, VideoSurfaceCallBack surfaceCallback)

		@Override
		public Integer call() throws Exception {
			int openRet = -20;
			boolean bIsMatch = false, isVisible = false;
			// The request counts only when the channel's device still has the same serial as the
			// channel records.
			if(mChannel != null) {
				Device device = mChannel.getDevice();
				if(device != null && device.mSerialNo.equals(mChannel.getDeviceSerialNo())) {
					bIsMatch = true;
				}
			}
			// The visibility check reads list state, so it is posted to the handler's thread and
			// this worker blocks on get; the task therefore must not run on that thread.
			FutureTask<Boolean> visibleTask = new FutureTask<Boolean>(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					return isInVisiableItems(mGroupPosition, mChildPosition);
				}
			});
			mUILoadHandler.post(visibleTask);
			isVisible = visibleTask.get();
			if(bIsMatch && isVisible && mChannel != null) {
				// A channel that is already streaming is moved onto this surface when it is
				// drawing elsewhere, and success is reported straight away since no new
				// picture-size callback will arrive.
				if(mChannel.isPreviewing()) {
					Log.d("openpreview1", "PreviewCallable previewing name:" + mChannel.getChannelName("zh") + " " + mChannel.getChannelIndex() + " " + mChannel.getPreviewSurface() + " cur surface: " + mSurface);
					if(mChannel.getPreviewSurface() != mSurface && mSurface != null) {
						mChannel.removeViewport(false);
						mChannel.addViewport(mSurface, false);
					}
					openRet = 0;
					Message msg = mUILoadHandler.obtainMessage();
					msg.what = HIDE_OPEN_PREVIEW_PROGRESSBAR;
					msg.obj = mSurfaceCallBack;
					msg.arg1 = 0;
					msg.arg2 = openRet;
					mUILoadHandler.sendMessage(msg);
				} else {
					// Otherwise the preview is started with a size listener; on success the
					// placeholder is hidden later by that listener, on failure the error is sent
					// with the channel's hash code so the handler can match it.
					openRet = mChannel.enablePreview(true, 2, mSurface, new PictureSizeChangeListener(mSurfaceCallBack));
					Log.d("openpreview1", "PreviewCallable open name:" + mChannel.getChannelName("zh") + " " + mChannel.getChannelIndex() + " " + mSurface + " ret: " + openRet);
					if(openRet != 0) {
						Message msg = mUILoadHandler.obtainMessage();
						msg.what = HIDE_OPEN_PREVIEW_PROGRESSBAR;
						msg.obj = mSurfaceCallBack;
						msg.arg1 = mChannel.hashCode();
						msg.arg2 = openRet;
						mUILoadHandler.sendMessage(msg);
					}
				}
			}
			return openRet;
		}//public Integer call() throws Exception
		
	}//private class PreviewCallable implements Callable<Integer>
	
	/**
	 * Groups the per-surface views that LoadUIHandler and restoreOpenedPreview switch between
	 * loading, placeholder and failure states.
	 */
	private class PreviewLoadingUI {
		TextView mLoadingText;
		ImageView mDefalutImageView;
		TextView mOpenFailDescription;
		TextView mChannelName;
		
		public PreviewLoadingUI(RelativeLayout preLoadLayout, TextView loadingText, ImageView imageView, TextView openFail, TextView channelName) {
			mLoadingText = loadingText;
			mDefalutImageView = imageView;
			mOpenFailDescription = openFail;
			mChannelName = channelName;
		}
		
	}//private class PreviewLoadingUI
	
}//public class VideoListMananger
