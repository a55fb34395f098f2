/*
 * Shows the account's devices in a pull-down expandable list, or a placeholder with an add-device
 * button when there are none. onCreateView builds the views and a VideoListMananger bound to the
 * list. Each onResume rereads the devices from YDTService, chooses which view is visible, and
 * hands the new list to the manager after a 500 ms delay on a handler. Preview playback is closed
 * in onPause and restored in onResume, and the manager's receiver and executor are released in
 * onDestroy.
 */
package com.belsalin.hbydt.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.DeviceAddActivity;
import com.belsalin.hbydt.activity.MainActivity;
import com.belsalin.hbydt.application.CrashApplication;
import com.belsalin.hbydt.device.Device;
import com.belsalin.hbydt.service.YDTService;
import com.belsalin.hbydt.widget.PullDownExpandableListView;
import com.belsalin.hbydt.widget.VideoListMananger;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ExpandableVideoListFragment extends Fragment implements View.OnClickListener{
	
	private final String TAG = "ExpandableVideoListFragment";
	private MainActivity mParentActivity;
	private PullDownExpandableListView mVideoListView;
	private VideoListMananger mVideoListMananger;
	private Button mDeviceAdd;
	private View mNoDeviceView;
	private YDTService mYdtService;
	private LinearLayout mChangeItemButton;
	private LinearLayout mTaobaoView;
	/**
	 * Static and public, so all instances and other classes share it; onResume replaces it with a
	 * new list instead of filling the one given to the manager in onCreateView.
	 */
	public static List<Device> mAllDevices;
	public static int mFirstVisible=0;
	public static int mLastVisible=0;
	private LinearLayout mLoadProgress;
	/**
	 * Delay in milliseconds before the manager is refreshed in onResume; the progress view stays
	 * up during it.
	 */
	private final int LOAD_DELAY=500;
	/**
	 * Static, so the handler made by the latest onCreateView replaces any earlier one; it is bound
	 * to the thread calling onCreateView.
	 */
	private static Handler mHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_expandable_video_list, container,false);
		mParentActivity = (MainActivity) getActivity();
		mYdtService = CrashApplication.getCrashApplicationInstance().getMyYDTService(mParentActivity);
		mHandler = new Handler();
		mNoDeviceView = view.findViewById(R.id.no_device_layout);
		mDeviceAdd = (Button) view.findViewById(R.id.add_device);
		mTaobaoView = (LinearLayout) view.findViewById(R.id.shop);
		mLoadProgress = (LinearLayout) view.findViewById(R.id.load_progress);
		mVideoListView = (PullDownExpandableListView) view.findViewById(R.id.video_list);
		mTaobaoView.setOnClickListener(this);
		mDeviceAdd.setOnClickListener(this);
		
		//设置快速滑动不可用
		mVideoListView.setFastScrollEnabled(false);
		
		// Empty at creation, so the manager has no devices until the delayed refresh posted by
		// onResume runs.
		mAllDevices = new ArrayList<Device>();
		mVideoListMananger = new VideoListMananger(mVideoListView, mAllDevices, mParentActivity);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		// The shop entry is shown only when the language string is exactly "zh_CN"; any other
		// value hides it.
		if(CrashApplication.getCrashApplicationInstance().getLanguage(mParentActivity).equals("zh_CN")){
			mTaobaoView.setVisibility(View.VISIBLE);
		}else{
			mTaobaoView.setVisibility(View.GONE);
		}
		// The spinner is shown only while the list is hidden, so returning to an already populated
		// screen does not flash it.
		if(mVideoListView.getVisibility() != View.VISIBLE){
			mLoadProgress.setVisibility(View.VISIBLE);
		}
		mAllDevices = getDeviceListInAccount();
		// The third title argument is false with no devices and true otherwise.
		if(mAllDevices.isEmpty()){
			mParentActivity.setTitle(MainActivity.MAIN_FUNCTION.VIDEO, R.string.title_video, false);
		}else{
			mParentActivity.setTitle(MainActivity.MAIN_FUNCTION.VIDEO, R.string.title_video, true);
		}
		if (mAllDevices.isEmpty()) {
			mLoadProgress.setVisibility(View.GONE);
			mVideoListView.setVisibility(View.GONE);
			mNoDeviceView.setVisibility(View.VISIBLE);
		} else {
			mVideoListView.setVisibility(View.VISIBLE);
			mNoDeviceView.setVisibility(View.GONE);
			// The runnable reads the static mAllDevices when it runs, not when it is posted, so it
			// uses whatever list is current 500 ms later.
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mLoadProgress.setVisibility(View.GONE);
					mVideoListMananger.notifyDataSetChanged(true, mAllDevices);
				}
			}, LOAD_DELAY);
		}
		// Runs in both branches, even when the account has no devices.
		if(mVideoListMananger != null){
			mVideoListMananger.restoreOpenedPreview();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		if(mVideoListMananger != null){
			mVideoListMananger.closeOpenedPreview();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Relies on onCreateView having run, since the manager is created there.
		mVideoListMananger.unregisterReceiver();
		mVideoListMananger.shutDownExecutor();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.forward_layout:
		case R.id.title_forward:
			//改变视频列表显示类型，前进一个界面
			if(mVideoListMananger.getItemType() == VideoListMananger.TWO_VIEW_PORT){
				mVideoListMananger.setLastItemType(VideoListMananger.TWO_VIEW_PORT);
				mVideoListMananger.setItemType(VideoListMananger.ONE_VIEW_PORT);
			} else{
				mVideoListMananger.setLastItemType(VideoListMananger.ONE_VIEW_PORT);
				mVideoListMananger.setItemType(VideoListMananger.TWO_VIEW_PORT);
			}
			mVideoListMananger.setAdapter();
			break;
		case R.id.add_device:
			Intent intent = new Intent(mParentActivity, DeviceAddActivity.class);
			startActivity(intent);
			break;
		case R.id.shop:
			if(mParentActivity!=null){
				mParentActivity.startURLUseBrowser(getString(R.string.tao_bao_shop_url));
			}
			break;
		}
		
	}
	
	public VideoListMananger getVideoListMananger(){
		return mVideoListMananger;
	}
	
	/**
	 * 关闭视预览视频的窗口，需要释放播放资源
	 */
	public void closeOpenedPreview(){
		mVideoListMananger.closeOpenedPreview();
	}
	
	public void restoreOpenedPreview(){
		mVideoListMananger.restoreOpenedPreview();
	}
	
	/**
	 * 获取帐号下所有的视频列表
	 */
	private List<Device> getDeviceListInAccount(){
		// Walks indexes 0 to getDeviceCounts()-1, rereading the count on each pass, and skips null
		// entries, so the result can be shorter than the count. It returns an empty list when the
		// service is null.
		List<Device> allDevices = new ArrayList<Device>();
		if (mYdtService != null) {
			for (int i = 0; i < mYdtService.getDeviceCounts(); i++) {
				Device mDevice = mYdtService.getDevice(i);
				if(mDevice != null){
					allDevices.add(mDevice);
				}
				
			}
			Log.d("ydtservice1", "mAllDevices: "+mYdtService.getDeviceCounts());
		}
		return allDevices;
	}

}
