/*
 * Shows the devices that YDTService reports in a sliding list, or an empty-state layout when there
 * are none. onCreateView wires the views, registers a broadcast receiver on the parent activity
 * and sets an adapter. onResume re-reads the service's devices and pushes them into the adapter
 * after a short delay. Swipe actions on a row open delete or modify dialogs, and pull-to-refresh
 * asks the service to reload. The service's completion broadcasts become messages for a Handler,
 * which updates the list, dismisses dialogs and, on result code -13, opens the login screen.
 */
package com.belsalin.hbydt.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.DeviceAddActivity;
import com.belsalin.hbydt.activity.LoginActivity;
import com.belsalin.hbydt.activity.MainActivity;
import com.belsalin.hbydt.application.CrashApplication;
import com.belsalin.hbydt.device.Device;
import com.belsalin.hbydt.service.YDTService;
import com.belsalin.hbydt.widget.DeviceDeletePromptDialog;
import com.belsalin.hbydt.widget.DeviceListSlideView;
import com.belsalin.hbydt.widget.DeviceListView;
import com.belsalin.hbydt.widget.ModifyDeviceDialog;
import com.belsalin.hbydt.widget.PromptDialog;
import com.belsalin.ydtsdk.CommonMethod;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for the add and shop buttons and for the list's remove, modify, scroll
 * and refresh callbacks, all attached in initUIControl.
 */
public class DeviceListFragment extends Fragment implements
		DeviceListView.RemoveListener, View.OnClickListener,
		DeviceListView.OnDownUpScrollListener,
		DeviceListView.OnRefreshListener,
		DeviceListView.ModifyItemListener {

	private View mRootView;
	private Button mDeviceAdd;
	private View mNoDeviceLayout;
	private LinearLayout mLoadProgress;
	private LinearLayout mTaoshop;

	/**
	 * Also used as the page name for the analytics start and end calls in onResume and onPause.
	 */
	private final String TAG = "DeviceListFragment";
	/**
	 * Message codes carried in msg.what from UpdateDeviceReceiver to UIHandler; none of them is 0,
	 * so a message whose what stays 0 reaches the handler's default case.
	 */
	private final int REFRESH_FINISH = 0x0100;
	private final int DEL_DEVICE = 0x0200;
	/**
	 * Milliseconds onResume waits before pushing the re-read list into the adapter.
	 */
	private final int LOAD_DELAY = 500;
	private final int DEVICE_STATE_CHANGE = 0x0300;
	private final int DEVICE_MODIFY = 0x0400;

	private MainActivity mParentActivity;
	private DeviceListView mDeviceListView;
	/**
	 * Devices as last read from the service; a list-view row position p maps to index p - 1 here.
	 * It is replaced in onResume and on refresh, and shrunk in place after a successful delete.
	 */
	private List<Device> mDevInfoList = new ArrayList<>();
	private DeviceAdapter mDeviceAdapter;
	private PromptDialog mPromptDialog;
	private YDTService mYdtService;
	private UIHandler mToastHandler;
	private DeviceDeletePromptDialog mDeletePromptDialog;

	/**
	 * Set in removeItem; the delete-finished handler removes it from mDevInfoList, matched by
	 * equals, once the service reports success.
	 */
	private Device mCurDelDevice = null;
	private Device mCurModifyDevice = null;
	private ModifyDeviceDialog mModifyDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// The host must be a MainActivity, otherwise this cast throws.
		mParentActivity = (MainActivity) getActivity();
		mYdtService = CrashApplication.getCrashApplicationInstance()
				.getMyYDTService(mParentActivity);

		// Created on the main thread, so the receiver's messages and onResume's delayed runnable
		// both run where views may be touched.
		mToastHandler = new UIHandler();
		// Shared with the delete and modify dialogs and dismissed by UIHandler when a result
		// arrives; because it is not cancelable, the back key cannot close it early.
		mPromptDialog = new PromptDialog(mParentActivity);
		mPromptDialog.setCancelable(false);

		mUpdateDeviceReceiver = new UpdateDeviceReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.hbydt.message.YDTDeleteDeviceFinish");
		filter.addAction("com.hbydt.message.YDTRefreshFinish");
		filter.addAction("com.hbydt.message.DeviceDisconnect");
		filter.addAction("com.hbydt.message.YDTModifyDeviceFinish");
		// Registered on the parent activity, so onDestroyView must unregister through that same
		// activity.
		mParentActivity.registerReceiver(mUpdateDeviceReceiver, filter);

		// Must run before the adapter is attached, because it assigns mDeviceListView.
		mRootView = initUIControl(inflater, container);

		// On the first call mDevInfoList is still empty; real rows arrive from onResume.
		mDeviceAdapter = new DeviceAdapter(mParentActivity, mDevInfoList);
		mDeviceListView.setAdapter(mDeviceAdapter);
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);

		// The shop entry is shown only when the language is exactly zh_CN.
		if (CrashApplication.getCrashApplicationInstance()
				.getLanguage(mParentActivity).equals("zh_CN")) {
			mTaoshop.setVisibility(View.VISIBLE);
		} else {
			mTaoshop.setVisibility(View.GONE);
		}

		// The spinner shows only while the list is hidden, e.g. on first display or after an empty
		// state.
		if (mDeviceListView.getVisibility() != View.VISIBLE) {
			mLoadProgress.setVisibility(View.VISIBLE);
		}

		mParentActivity.setTitle(MainActivity.MAIN_FUNCTION.DEVICE,
				R.string.title_device, true);
		// Replaces the field with a fresh list. The adapter keeps its own entries until the
		// delayed runnable calls updateData, so for about LOAD_DELAY ms the rows on screen and
		// mDevInfoList can differ.
		mDevInfoList = getDeviceListInAccount();
		// With no devices, the spinner and the list are both hidden at once, with no delay.
		if (mDevInfoList.isEmpty()) {
			mLoadProgress.setVisibility(View.GONE);
			mDeviceListView.setVisibility(View.GONE);
			mNoDeviceLayout.setVisibility(View.VISIBLE);
		} else {
			mDeviceListView.setVisibility(View.VISIBLE);
			mNoDeviceLayout.setVisibility(View.GONE);
			// The runnable reads mDevInfoList when it runs, not when it is posted, so a refresh
			// that finishes within the delay is not overwritten by older data.
			mToastHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mLoadProgress.setVisibility(View.GONE);
					mDeviceAdapter.updateData(mDevInfoList);
					mDeviceAdapter.notifyDataSetChanged();
				}
			}, LOAD_DELAY);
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
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Balances the registration in onCreateView, so each view creation registers exactly one
		// receiver.
		mParentActivity.unregisterReceiver(mUpdateDeviceReceiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.add_device: {
				Intent devAddIntent = new Intent(mParentActivity,
						DeviceAddActivity.class);
				startActivity(devAddIntent);
				break;
			}
			case R.id.shop:
				if (mParentActivity != null) {
					mParentActivity
							.startURLUseBrowser(getString(R.string.tao_bao_shop_url));
				}
				break;
			default:
				break;
		}
	}

	/* modify device info */
	@Override
	public void modifyItem(int position) {

		// Position 0 and -1 are ignored, and position p picks index p - 1; with three devices,
		// position 3 picks index 2, while position 4 fails the size check.
		if (position != 0 && (-1 != position)
				&& ((position - 1) < mDevInfoList.size())) {
			mCurModifyDevice = mDevInfoList.get(position - 1);
			// The message is set before the dialog receives mPromptDialog, which the handler
			// dismisses when DEVICE_MODIFY arrives.
			mPromptDialog.setDialogMessage(getString(R.string.modifying_device));
			mModifyDialog = new ModifyDeviceDialog(mParentActivity, mCurModifyDevice,
					mPromptDialog);
			mModifyDialog.show();
		}

	}

	/* delete a device */
	@Override
	public void removeItem(int position) {

		// Same position rules as modifyItem, and the delete dialog opens only while the service is
		// available.
		if (position != 0 && (-1 != position)
				&& ((position - 1) < mDevInfoList.size()) && mYdtService != null) {

			mCurDelDevice = mDevInfoList.get(position - 1);
			mDeletePromptDialog = new DeviceDeletePromptDialog(
					mParentActivity, mCurDelDevice, mPromptDialog);
			mDeletePromptDialog.show();
		}

	}

	/**
	 * Scroll callbacks are required by the listener interface and do nothing here.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onRefresh() {
		// The result comes back later as a YDTRefreshFinish broadcast; REFRESH_FINISH then reloads
		// the rows and ends the refresh indicator.
		if (mYdtService != null) {
			mYdtService.handleRefreshDevice();
		}
	}

	private View initUIControl(LayoutInflater inflater, ViewGroup container) {

		View rootView = inflater.inflate(R.layout.fragment_device_list,
				container, false);

		mLoadProgress = (LinearLayout) rootView
				.findViewById(R.id.loading_prompt);
		// The spinner is visible from the start, and onResume hides it.
		mLoadProgress.setVisibility(View.VISIBLE);
		mNoDeviceLayout = rootView.findViewById(R.id.no_device_layout);
		mDeviceAdd = (Button) rootView.findViewById(R.id.add_device);
		mTaoshop = (LinearLayout) rootView.findViewById(R.id.shop);

		mDeviceListView = (DeviceListView) rootView
				.findViewById(R.id.device_list);

		mDeviceAdd.setOnClickListener(this);
		mTaoshop.setOnClickListener(this);
		mDeviceListView.setRemoveListener(this);
		mDeviceListView.setDownUpScrollListener(this);
		mDeviceListView.setonRefreshListener(this);
		mDeviceListView.setModifyItemListener(this);
		mDeviceListView.removeFooterView();

		return rootView;
	}

	/**
	 * Returns an empty list when the service is unavailable.
	 */
	private List<Device> getDeviceListInAccount() {
		// returns an empty list when the service is unavailable

		List<Device> devices = new ArrayList<>();
		if (mYdtService != null) {
			// The count is read again on each pass, and null entries are skipped, so the result
			// can be shorter than the service's count.
			for (int i = 0; i < mYdtService.getDeviceCounts(); i++) {
				Device device = mYdtService.getDevice(i);
				if (device != null) {
					devices.add(device);
				}
			}
			Log.d("ydtservice1", "reGetDeviceList mAllDevices: "
					+ mYdtService.getDeviceCounts());
			return devices;
		} else {
			return devices;
		}
	}

	/**
	 * Holds its own list of entries, separate from mDevInfoList, that is rebuilt only by
	 * updateData.
	 */
	private class DeviceAdapter extends BaseAdapter {

		/**
		 * Pairs a device with the row view that getView last produced for its position.
		 */
		class ItemData {
			Device device;
			DeviceListSlideView slideView;
		}

		class ViewHolder {
			TextView devName;
			TextView devSerial;
			TextView devState;
			TextView devUserName;
			TextView devPassword;
			TextView devChannel;
			TextView devNameText;
			TextView devSerialText;
			TextView devUserNameText;
			TextView devPasswordText;
			TextView devChannelText;
		}

		/**
		 * getCount returns this; only updateData sets it, so it always equals mDevInfo's size.
		 */
		public int devTotal;
		private List<ItemData> mDevInfo = new ArrayList<>();
		private LayoutInflater mInflater;

		/**
		 * The context must be an Activity, because it is cast to get the inflater.
		 */
		public DeviceAdapter(Context context, List<Device> devList) {
			mInflater = ((Activity) context).getLayoutInflater();
			updateData(devList);
		}

		/**
		 * Copies device references into new entries and drops the remembered row views. A device
		 * removed from devList still shows until this runs again, but changes made inside a Device
		 * show on the next redraw.
		 */
		public void updateData(List<Device> devList) {
			devTotal = devList.size();
			mDevInfo.clear();
			for (int i = 0; i < devList.size(); i++) {
				ItemData itemData = new ItemData();
				itemData.device = devList.get(i);
				mDevInfo.add(itemData);
			}
		}

		@Override
		public int getCount() {
			return devTotal;
		}

		@Override
		public DeviceListSlideView getItem(int position) {
			return mDevInfo.get(position).slideView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Device curDevice = mDevInfo.get(position).device;
			ViewHolder viewHolder;
			// ListView hands back views this adapter created, so the cast holds; a null value
			// means a new row must be built.
			DeviceListSlideView slideView = (DeviceListSlideView) convertView;
			if (slideView == null) {
				slideView = new DeviceListSlideView(mParentActivity);
				viewHolder = new ViewHolder();

				View itemView = mInflater.inflate(R.layout.item_device_list,
						null);
				viewHolder.devName = (TextView) itemView
						.findViewById(R.id.device_name);
				viewHolder.devNameText = (TextView) itemView
						.findViewById(R.id.dev_name);

				viewHolder.devSerial = (TextView) itemView
						.findViewById(R.id.device_serial);
				viewHolder.devSerialText = (TextView) itemView
						.findViewById(R.id.dev_serial);

				viewHolder.devState = (TextView) itemView
						.findViewById(R.id.device_state);

				viewHolder.devUserName = (TextView) itemView
						.findViewById(R.id.device_user_name);
				viewHolder.devUserNameText = (TextView) itemView
						.findViewById(R.id.dev_user_name);

				viewHolder.devPassword = (TextView) itemView
						.findViewById(R.id.device_user_password);
				viewHolder.devPasswordText = (TextView) itemView
						.findViewById(R.id.dev_user_password);

				viewHolder.devChannel = (TextView) itemView
						.findViewById(R.id.device_channel_num);
				viewHolder.devChannelText = (TextView) itemView
						.findViewById(R.id.dev_channel_num);

				slideView.setContentView(itemView);
				// The holder rides on the slide view's tag, so recycled rows skip the findViewById
				// calls.
				slideView.setTag(viewHolder);
				slideView.shrink();
			} else {
				viewHolder = (ViewHolder) slideView.getTag();
			}

			// Stored so that getItem can return the current row view for this position.
			mDevInfo.get(position).slideView = slideView;

			if (curDevice != null) {
				// The name falls back in order: mDeviceName, then mYDTDeviceName, then the serial.
				// For example, an empty mDeviceName with mYDTDeviceName "Cam" shows "Cam", and if
				// both are empty the serial shows.
				if (curDevice.mDeviceName.equals("")) {
					if (curDevice.mYDTDeviceName.equals("")) {
						viewHolder.devName.setText(curDevice.mSerialNo);
					} else {
						viewHolder.devName.setText(curDevice.mYDTDeviceName);
					}
				} else {
					viewHolder.devName.setText(curDevice.mDeviceName);
				}

				viewHolder.devState
						.setText(curDevice.isOnline() ? getResources()
								.getString(R.string.device_online)
								: getResources().getString(
								R.string.device_offline));
				viewHolder.devSerial.setText(curDevice.mSerialNo);
				viewHolder.devUserName.setText(curDevice.mUserName);
				viewHolder.devPassword.setText(curDevice.mPassword);
				// The channel count is an int, so it is turned to text for the TextView.
				viewHolder.devChannel.setText(Integer
						.toString(curDevice.mnChannelNum));

				// Online and offline rows differ only in the background colour of the state and
				// label fields.
				if (curDevice.isOnline()) {
					viewHolder.devState.setBackgroundColor(getResources()
							.getColor(R.color.device_list_bg_color));
					viewHolder.devNameText.setBackgroundColor(getResources()
							.getColor(R.color.device_list_bg_color));
					viewHolder.devSerialText.setBackgroundColor(getResources()
							.getColor(R.color.device_list_bg_color));
					viewHolder.devUserNameText.setBackgroundColor(getResources()
							.getColor(R.color.device_list_bg_color));
					viewHolder.devPasswordText.setBackgroundColor(getResources()
							.getColor(R.color.device_list_bg_color));
					viewHolder.devChannelText.setBackgroundColor(getResources()
							.getColor(R.color.device_list_bg_color));

				} else {
					viewHolder.devState.setBackgroundColor(getResources()
							.getColor(R.color.device_list_offline_bg_color));
					viewHolder.devNameText.setBackgroundColor(getResources()
							.getColor(R.color.device_list_offline_bg_color));
					viewHolder.devSerialText.setBackgroundColor(getResources()
							.getColor(R.color.device_list_offline_bg_color));
					viewHolder.devUserNameText.setBackgroundColor(getResources()
							.getColor(R.color.device_list_offline_bg_color));
					viewHolder.devPasswordText.setBackgroundColor(getResources()
							.getColor(R.color.device_list_offline_bg_color));
					viewHolder.devChannelText.setBackgroundColor(getResources()
							.getColor(R.color.device_list_offline_bg_color));
				}
			}
			return slideView;
		}
	}

	/**
	 * Runs every broadcast result on the main thread; msg.arg1 holds the result code, where 0
	 * means success.
	 */
	private class UIHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case REFRESH_FINISH:
					// Code -13 is answered with the invalid-token toast and the login screen, and
					// the list is not reloaded.
					if (msg.arg1 == -13) {
						CommonMethod.toast(mParentActivity,
								R.string.token_is_invalid, -20);
						Intent intent = new Intent(mParentActivity,
								LoginActivity.class);
						startActivity(intent);
					} else {
						mDevInfoList = getDeviceListInAccount();
						mDeviceAdapter.updateData(mDevInfoList);
						mDeviceAdapter.notifyDataSetChanged();
					}
					// Runs on both paths, so the refresh indicator always ends.
					mDeviceListView.onRefreshComplete();
					break;
				case DEL_DEVICE: {
					// Acts only when the delete dialog opened by removeItem exists; otherwise the
					// message is ignored and the list is left as it is.
					if (mDeletePromptDialog != null && mPromptDialog != null) {
						mDeletePromptDialog.dismiss();
						mPromptDialog.dismiss();

						// Any nonzero code shows the failure toast; -13 also shows the token toast
						// and opens login.
						if (msg.arg1 != 0) {
							CommonMethod.toast(mParentActivity,
									R.string.delete_device_fail, -20);
							if (msg.arg1 == -13) {
								CommonMethod.toast(mParentActivity,
										R.string.token_is_invalid, -20);
								Intent intent = new Intent(mParentActivity,
										LoginActivity.class);
								startActivity(intent);
							}

						} else {
							// On success, the list is only updated if it still holds the device,
							// and the view switches to the empty layout when the last device is
							// gone.
							if (mDevInfoList.contains(mCurDelDevice)) {
								mDevInfoList.remove(mCurDelDevice);
							}

							if (mDevInfoList.isEmpty()) {
								mNoDeviceLayout.setVisibility(View.VISIBLE);
								mDeviceListView.setVisibility(View.GONE);
							} else {
								mNoDeviceLayout.setVisibility(View.GONE);
								mDeviceListView.setVisibility(View.VISIBLE);
								mDeviceAdapter.updateData(mDevInfoList);
								mDeviceAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Only redraws from the Device objects already held and does not re-read the
				// service.
				case DEVICE_STATE_CHANGE:
					mDeviceAdapter.notifyDataSetChanged();
					break;
				case DEVICE_MODIFY:
					// The prompt always closes; on failure the modify dialog stays open for
					// another try.
					mPromptDialog.dismiss();
					if (msg.arg1 != 0) {
						CommonMethod.toast(mParentActivity,
								R.string.device_info_modify_fail, -20);
						if (msg.arg1 == -13) {
							CommonMethod.toast(mParentActivity,
									R.string.token_is_invalid, -20);
							Intent intent = new Intent(mParentActivity,
									LoginActivity.class);
							startActivity(intent);
						}
					} else {
						if (mModifyDialog != null) {
							mModifyDialog.dismiss();
						}
						// Redraws from the same Device references, without calling updateData.
						mDeviceAdapter.notifyDataSetChanged();
					}
					break;
				default:
					break;
			}

		}
	}

	/**
	 * Assigned in onCreateView and unregistered in onDestroyView.
	 */
	private UpdateDeviceReceiver mUpdateDeviceReceiver;

	private class UpdateDeviceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// If the action matches none of the four, what stays 0 and the handler ignores the
				// message.
				Message msg = mToastHandler.obtainMessage();
				// -20 stands in for a missing result extra, which the handler treats as a failure.
				int ret = intent.getIntExtra("result", -20);
				if (intent.getAction().equals(
						"com.hbydt.message.YDTDeleteDeviceFinish")) {
					msg.what = DEL_DEVICE;
					msg.arg1 = ret;
				} else if (intent.getAction().equals(
						"com.hbydt.message.YDTRefreshFinish")) {
					msg.what = REFRESH_FINISH;
					msg.arg1 = ret;
				} else if (intent.getAction().equals(
						"com.hbydt.message.DeviceDisconnect")) {
					msg.what = DEVICE_STATE_CHANGE;
					msg.arg1 = ret;
				} else if (intent.getAction().equals(
						"com.hbydt.message.YDTModifyDeviceFinish")) {
					msg.what = DEVICE_MODIFY;
					msg.arg1 = ret;
				}
				mToastHandler.sendMessage(msg);
			}
		}
	}

}
