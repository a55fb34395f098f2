/*
 * Lists devices found on the local network and lets the user bind one to the current account by
 * tapping it. handleGetLocalDevice reads the discovered list from the account, copies it into the
 * adapter and switches between the list and the empty-state view. The pull-down and the refresh
 * button both re-run discovery through searchDevice, which calls it again. A tap sends an add
 * request with fixed credentials, and its callback is posted back to the list view's thread. There
 * it stores the result on the tapped row and then either hands off to the SN page through
 * AddDeviceActivity or shows the owner dialog. mPromptDlg is shared by the refresh and add paths,
 * and a tap is ignored while it is set.
 */
package com.belsalin.hbydt.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.device.AddDeviceActivity;
import com.belsalin.hbydt.manager.ManagerError;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.device.LocalDeviceInfo;
import com.belsalin.hbydt.util.Log;
import com.belsalin.hbydt.widget.ConfirmDialog;
import com.belsalin.hbydt.widget.DeviceView;
import com.belsalin.hbydt.widget.LikeIOSVerticalDragLayout;
import com.belsalin.hbydt.widget.NoDeviceView;
import com.belsalin.hbydt.widget.PromptDialog;
import com.belsalin.hbydt.widget.PullListView;

import java.util.ArrayList;
import java.util.List;

public class DeviceLanFragment extends BaseFragment {
	
	final static String TAG = DeviceLanFragment.class.getSimpleName();
	
	private NoDeviceView mNoDevice;
	private PullListView mDeviceListView;
	/**
	 * Created with the fragment and attached to the list in init, so it outlives each rebuild of
	 * the device list.
	 */
	private LanDeviceAdapter mAdapter = new LanDeviceAdapter();
	private LikeIOSVerticalDragLayout mScrollLayout;
	
	private PromptDialog mPromptDlg;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.fragment_device_lan, null);
		init(view);
		
		// Fills the page from whatever the account already holds, before any search has run.
		this.handleGetLocalDevice();
		return view;
	}
	
	@Override
	public void onDestroy() {
		// Closes a progress dialog still showing because an add or refresh callback has not come
		// back yet.
		if(mPromptDlg != null){
			mPromptDlg.dismiss();
			mPromptDlg = null;
		}
		super.onDestroy();
		Log.v(TAG, "onDestroy");
	}
	
	void init(View view){
		mNoDevice = (NoDeviceView)view.findViewById(R.id.no_device);
		mNoDevice.mDescription.setText(R.string.device_cannot_search_lan_device);
		mNoDevice.mAction.setText(R.string.device_refresh);
		mNoDevice.mAction.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Passing true makes searchDevice dismiss this dialog when discovery finishes.
				mPromptDlg = PromptDialog.show(getActivity(), getString(R.string.public_pull_down_refreshing), false);
				searchDevice(true);
			}
		});
		
		mScrollLayout = (LikeIOSVerticalDragLayout)view.findViewById(R.id.scroll);
		mDeviceListView = (PullListView)view.findViewById(R.id.listview_lan_device);
		mDeviceListView.setAdapter(mAdapter);
		mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final ItemData deviceItem = (ItemData)parent.getItemAtPosition(position);
				// A row at 0 is already added, so tapping it does nothing; the null check keeps a
				// second add from starting while an add or a refresh-button search is still
				// showing its dialog.
				if((deviceItem != null) && (deviceItem.addResult != 0)){
					if(mPromptDlg == null){
						mPromptDlg = PromptDialog.show(getActivity(), getString(R.string.device_adding), false);
						final LocalDeviceInfo addDeviceInfo = deviceItem.deviceInfo;
						// Uses the fixed user name and password shown; the SN page treats that
						// same password as a sign to re-show the owner dialog.
						mAccount.addDeviceByLan(addDeviceInfo.lanIp, addDeviceInfo.lanPort, "admin", "888888", new Account.AddDeviceCallback(){
							@Override
							public void onAddDevice(final int result, final String owner, Object tag) {
								// The callback is not assumed to be on the UI thread, so the
								// dialog and row updates are posted to the list view.
								mDeviceListView.post(new Runnable(){
									@Override
									public void run() {
										if(mPromptDlg != null){
											mPromptDlg.dismiss();
											mPromptDlg = null;
										}
										
										//更新添加状态
										deviceItem.addResult = result;
										// Redraws the row, so a negative result shows its error
										// text and offline icon through getView.
										mAdapter.notifyDataSetChanged();
										// -1 hands the serial to the SN page with an empty owner,
										// and -2013 opens the owner dialog; any other result only
										// changes how the row looks.
										if((-1) == result){
											//切换到设备SN页，输入密码绑定
											AddDeviceActivity activity = (AddDeviceActivity)getActivity();
											activity.switchToSnFragment(deviceItem.deviceInfo.deviceSn, "", result);
										}
										else if(-2013 == result){
											handleDeviceHasOwner(deviceItem.deviceInfo.deviceSn, owner);
										}
									}
								});
							}
						}, null);
					}
				}
			}
		});
		
		mDeviceListView.setOnRefreshListener(new PullListView.OnRefreshListener(){
			@Override
			public void onBeginRefresh() {
				// The pull-down has its own indicator, so no prompt dialog is shown or dismissed
				// on this path.
				searchDevice(false);
			}

		});
	}
	
	/**
	 * Asks the account to rediscover devices. The pull indicator is told it succeeded only when
	 * the result is 0, and the list is re-read whether or not the search worked.
	 */
	void searchDevice(final boolean bHasDlg){
		mAccount.refreshLocalDeviceInfo(new Account.RefreshLocalDeviceCallback(){
			@Override
			public void onRefreshLocalDevice(final int result, Object tag) {
				mDeviceListView.post(new Runnable() {
					@Override
					public void run() {
						if(bHasDlg && mPromptDlg != null){
							mPromptDlg.dismiss();
							mPromptDlg = null;
						}
						mDeviceListView.endRefresh(result == 0);
						handleGetLocalDevice();
					}});
			}}, null);
	}
	
	/**
	 * A null or empty list shows the empty-state view and hides the list; the adapter always gets
	 * the list, and a null or empty one clears its rows.
	 */
	private void handleGetLocalDevice(){
		List<LocalDeviceInfo> deviceInfoList = mAccount.getLocalDeviceInfos();
		if((deviceInfoList != null) && !deviceInfoList.isEmpty()){
			mNoDevice.setVisibility(View.GONE);
			mDeviceListView.setVisibility(View.VISIBLE);
			mScrollLayout.setVisibility(View.VISIBLE);
		}
		else{
			mNoDevice.setVisibility(View.VISIBLE);
			mDeviceListView.setVisibility(View.GONE);
			mScrollLayout.setVisibility(View.GONE);
		}
		mAdapter.setDeviceList(deviceInfoList);
	}
	
	/**
	 * Builds the message naming the masked owner. The option to bind anyway is offered only when
	 * the current account is not a local one.
	 */
	public void handleDeviceHasOwner(final String deviceSn, final String owner){
		boolean isSupportUnbound = false;
		//如果是本地账号，那么就不能解除设备绑定
		if(mAccount.getCurrentAccount().isLocalAccount() == false)
			isSupportUnbound = true;
		
		//手机号隐藏中间四位，邮箱只保留前三位
		String ownerInfo = "";
		// A matching 11-digit phone keeps its first 3 and last 4 digits, so 13812345678 becomes
		// 138****5678.
		if(owner.matches("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$")){
			//获取手机用户信息
			ownerInfo = owner.substring(0, 3) + "****" + owner.substring(7);
		}
		else if (owner.matches("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*")) {  
			//获取邮箱用户信息
			int index = owner.indexOf("@");
			String suffix = owner.substring(index);
			if(index > 3)
				index = 3;
			String prefix = owner.substring(0, index);
			ownerInfo = prefix + "****" + suffix;
		}
		
		final StringBuilder dialogTip = new StringBuilder();
		// An owner that matches neither pattern is not shown, and only the generic bound-to-others
		// text is used.
		if(ownerInfo.isEmpty())
			dialogTip.append(getResources().getString(R.string.device_bound_to_others));
		else{
			dialogTip.append(getResources().getString(R.string.device_already_bind_to_account));
			dialogTip.append(ownerInfo).append(getResources().getString(R.string.device_bind));
		}
		if(isSupportUnbound)
			dialogTip.append(getResources().getString(R.string.device_how_to_unbound));
		
		// 弹出绑定提示
		final ConfirmDialog dialog = new ConfirmDialog(getActivity());
		dialog.setCancelable(false);
		dialog.mTitle.setText(R.string.me_alarm_reminder);
		dialog.mText1.setText(dialogTip.toString());
		dialog.mText2.setVisibility(View.GONE);
		dialog.mDatePicker.setVisibility(View.GONE);
		dialog.mTimePicker.setVisibility(View.GONE);
		dialog.mButton1.setText(R.string.me_i_know);
		dialog.mButton2.setVisibility(View.GONE);
		
		// In the default single-button form the button only closes the dialog.
		dialog.mButton1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		// The second button sends the serial, the owner and -2013 to the SN page so a new password
		// can be typed there.
		if(isSupportUnbound){
			dialog.mButton1.setText(R.string.device_giveup_bind);
			dialog.mButton2.setText(R.string.device_input_new_password);
			dialog.mButton2.setVisibility(View.VISIBLE);
			dialog.mButton2.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					//切换到设备SN页，输入新密码
					AddDeviceActivity activity = (AddDeviceActivity)getActivity();
					activity.switchToSnFragment(deviceSn, owner, -2013);
				}
			});
		}
		
		dialog.show();
	}
	
	/**
	 * Wraps each LocalDeviceInfo in an ItemData that carries its add state; it reports no rows
	 * while the fragment is not attached.
	 */
	private class LanDeviceAdapter extends BaseAdapter {
		List<ItemData> mLanDeviceList;
		
		void setDeviceList(List<LocalDeviceInfo> deviceList){
			// Every non-empty call builds fresh ItemData, so each refresh resets all rows to 256
			// and drops earlier add results.
			if((deviceList != null) && !deviceList.isEmpty() && isAdded()){
				if(mLanDeviceList == null)
					mLanDeviceList = new ArrayList<ItemData>();
				else
					mLanDeviceList.clear();
				for (int i = 0; i < deviceList.size(); ++i) {
					ItemData data = new ItemData();
					data.deviceInfo = deviceList.get(i);
					mLanDeviceList.add(data);
				}
				notifyDataSetChanged();
			}
			else{
				if(mLanDeviceList != null){
					mLanDeviceList.clear();
					mLanDeviceList = null;
				}
				// A null or empty list, or a detached fragment, drops the rows and invalidates the
				// list rather than just signalling a change.
				notifyDataSetInvalidated();
			}
		}
		
		@Override
		public int getCount() {
			return ((mLanDeviceList != null) && isAdded()) ? mLanDeviceList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns null when out of range or detached, and both the click handler and getView
			// skip a null item.
			return (isAdded() && (mLanDeviceList != null) && (position >= 0) && (position < getCount())) ? mLanDeviceList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused as is; hiding the state text and setting the add icon
			// happen only when a new view is built, and every other field is set below on each
			// call.
			DeviceView deviceView = (DeviceView)convertView;
			if(deviceView == null){
				deviceView = new DeviceView(getActivity());
				deviceView.mDeviceState.setVisibility(View.GONE);
				deviceView.mArrawRight.setImageResource(R.drawable.lan_add);
			}
			
			ItemData deviceData = (ItemData)getItem(position);
			if(deviceData != null){
				final LocalDeviceInfo addDeviceInfo = deviceData.deviceInfo;
				
				//设备名
				deviceView.mDeviceName.setText(addDeviceInfo.deviceName);
				
				//设备序列号
				deviceView.mDeviceSn.setText(addDeviceInfo.deviceSn);
				
				//通过添加结果判断图标
				if(deviceData.addResult < 0){
					// Negative results show the message from ManagerError above the serial, with
					// the offline icon.
					deviceView.mDeviceState.setText(ManagerError.getErrorMessage(getActivity(), deviceData.addResult));
					deviceView.mDeviceState.setVisibility(View.VISIBLE);
					deviceView.mDeviceImage.setImageResource(R.drawable.device_offline);
					
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(0, 0, 0, 0);
					deviceView.mDeviceName.setLayoutParams(params);
					
					LinearLayout.LayoutParams snParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					snParams.setMargins(0, 0, 0, 0);
					deviceView.mDeviceSn.setLayoutParams(snParams);
				}
				else{
					deviceView.mDeviceState.setVisibility(View.GONE);
					deviceView.mDeviceImage.setImageResource(R.drawable.device_online);
					
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// With no state line, the name gets a 34-pixel top margin and the serial a
					// 34-pixel bottom margin; the error branch sets both to zero to make room for
					// the message.
					params.setMargins(0, 34, 0, 0);
					deviceView.mDeviceName.setLayoutParams(params);
					
					LinearLayout.LayoutParams snParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					snParams.setMargins(0, 0, 0, 34);
					deviceView.mDeviceSn.setLayoutParams(snParams);
				}
				
				//分割线
				if(position == 0){
					deviceView.mTopLine1.setVisibility(View.VISIBLE);
					deviceView.mTopLine2.setVisibility(View.GONE);
				}
				else{
					deviceView.mTopLine1.setVisibility(View.GONE);
					deviceView.mTopLine2.setVisibility(View.VISIBLE);
				}
				
				// Reached only when getItem returned a row, so mLanDeviceList is non-null here.
				if(position == (mLanDeviceList.size() - 1))
					deviceView.mBottomLine1.setVisibility(View.VISIBLE);
				else
					deviceView.mBottomLine1.setVisibility(View.GONE);
				
				//当前账户中已经绑定过该设备了
				if((256 == deviceData.addResult) && 
					(mAccount.findDeviceBySn(deviceData.deviceInfo.deviceSn, mAccount.getCurrentAccount().accountId) != null))
					deviceData.addResult = 0;
				
				// A row still at 256 whose serial the current account already holds is set to 0
				// just above, so it shows as already added and taps on it are ignored.
				if(deviceData.addResult == 0){
					deviceView.mArrawRight.setVisibility(View.GONE);
					deviceView.mAlreadyAdded.setVisibility(View.VISIBLE);
				}
				else{
					deviceView.mArrawRight.setVisibility(View.VISIBLE);
					deviceView.mAlreadyAdded.setVisibility(View.GONE);
				}
			}
			
			deviceView.setBackgroundResource(R.drawable.device_background);
			return deviceView;
		}
	}
	
	/**
	 * Row state: addResult keeps the last add result for its device, where 0 is shown as already
	 * added and a negative value as an error.
	 */
	private class ItemData{
		LocalDeviceInfo deviceInfo;
		//256表示尚未添加
		int addResult = 256;
	}
	
	private boolean mbFirstSearch = true;

}
