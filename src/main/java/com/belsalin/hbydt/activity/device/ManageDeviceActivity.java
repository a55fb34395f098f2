/*
 * Shows the account's devices in a drag-and-drop list so the user can reorder them, then writes
 * the new order onto the Device objects when the screen pauses. onCreate sets up the title bar and
 * list through init. onResume loads mAccount.getDevices(1) into DeviceAdapter. Each drop moves one
 * entry inside the adapter's list, and onPause numbers the devices from the end of that list.
 * onPause and onResume both use mDeviceAdapter, so init must run first.
 */
package com.belsalin.hbydt.activity.device;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.Device;
import com.belsalin.hbydt.util.Log;
import com.belsalin.hbydt.widget.DeviceView;
import com.belsalin.hbydt.widget.TitleView;
import com.mobeta.android.dslv.DragSortListView;

import java.util.List;

public class ManageDeviceActivity extends BaseActivity {
	final static String TAG = ManageDeviceActivity.class.getSimpleName();
	
	TitleView mTitleView;
	DragSortListView mDragSortListView;
	
	DeviceAdapter mDeviceAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		this.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
		setContentView(R.layout.activity_manage_device);
		
		init();
	}
	
	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy");
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();
		
		// 保存设备顺序
		mDeviceAdapter.setAllDevicesOrder();
	}
	
	@Override
	protected void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();
		
		// The adapter's list is replaced on each resume, so the rows shown follow what getDevices
		// returns at that moment.
		onDeviceChanged();
	}
	
	void init() {
		mTitleView = (TitleView) findViewById(R.id.title_view);
		mTitleView.mCenterTitle.setText(R.string.manage);
		mTitleView.mLeftImage.setImageResource(R.drawable.title_arrow_left);
		mTitleView.mLeftText0.setVisibility(View.GONE);
		mTitleView.mLeftText1.setVisibility(View.GONE);
		mTitleView.mRightImage.setVisibility(View.GONE);
		mTitleView.mRight.setVisibility(View.GONE);
		// 返回
		mTitleView.mLeftImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		mDragSortListView = (DragSortListView) findViewById(R.id.drag_sort_listview);
		mDeviceAdapter = new DeviceAdapter();
		mDragSortListView.setAdapter(mDeviceAdapter);
		mDragSortListView.setDropListener(new DragSortListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				// dropItem repeats this check and also rejects out-of-range indices.
				if (from != to) {
					mDeviceAdapter.dropItem(from, to);
				}
			}
		});
	}
	
	void onDeviceChanged() {
		// The adapter keeps this same list object and reorders it in place, so drops change the
		// list returned here.
		List<Device> deviceList = mAccount.getDevices(1);
		mDeviceAdapter.setDeviceList(deviceList);
	}
	
	class DeviceAdapter extends BaseAdapter {
		List<Device> mDeviceList = null;
		
		void setDeviceList(List<Device> deviceList) {
			mDeviceList = deviceList;
			// A null or empty list invalidates the view rather than just refreshing it; getCount
			// treats null as zero rows.
			if (mDeviceList == null || mDeviceList.isEmpty()) {
				notifyDataSetInvalidated();
			} else {
				notifyDataSetChanged();
			}
		}
		
		/**
		 * 拖拽item
		 */
		void dropItem(int from, int to) {
			// Both indices are checked against the size before removal. For 3 devices moved from 0
			// to 2, the remove leaves 2 items, and add(2) appends, so the device ends up last.
			if (   mDeviceList == null
				|| from == to
				|| from < 0 || from >= mDeviceList.size()
				|| to   < 0 || to   >= mDeviceList.size()
			) {
				return;
			}
			Device device = mDeviceList.remove(from);
			mDeviceList.add(to, device);
			Log.v(TAG, "拖拽设备" + device.getDeviceSn() + "从" + from + "到" + to);
			notifyDataSetChanged();
		}
		
		void setAllDevicesOrder() {
			if (mDeviceList == null || mDeviceList.isEmpty()) {
				return;
			}
			// 从后向前排序
			int lastOrder = 1;
			for (int i=mDeviceList.size()-1; i>=0; i--) {
				Device device = mDeviceList.get(i);
				device.setOrder(lastOrder);
				lastOrder ++;
			}
		}
		
		@Override
		public int getCount() {
			return mDeviceList == null ? 0 : mDeviceList.size();
		}
		@Override
		public Object getItem(int position) {
			if (mDeviceList == null || position < 0 || position >= getCount()) {
				return null;
			}
			return mDeviceList.get(position);
		}
		@Override
		public long getItemId(int position) {
			// Ids are positions, so they change whenever a device is dragged.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DeviceView deviceView;
			// A recycled view is reused only if it is a DeviceView; otherwise a new one is built.
			if (convertView != null && convertView instanceof DeviceView) {
				deviceView = (DeviceView) convertView;
				Log.d(TAG, "为[" + position + "]复用" + deviceView);
			} else {
				deviceView = new DeviceView(ManageDeviceActivity.this);
				Log.d(TAG, "为[" + position + "]创建" + deviceView);
			}
			
			final Device device = (Device) getItem(position);
			if (device != null) {
				// Every field is set on each call because a recycled view still carries the
				// previous row's state.
				deviceView.setBackgroundColor(getResources().getColor(R.color.content_backgroud));
				deviceView.mDeviceDiagnosis.setVisibility(View.GONE);
				deviceView.mAlreadyAdded.setVisibility(View.GONE);
				deviceView.mArrawRight.setImageResource(R.drawable.drag);
				
				// The first row shows its own top line and every other row shows the separator
				// line; only the last row shows the bottom line.
				if (position == 0) {
					deviceView.mTopLine1.setVisibility(View.VISIBLE);
					deviceView.mTopLine2.setVisibility(View.GONE);
				} else {
					deviceView.mTopLine1.setVisibility(View.GONE);
					deviceView.mTopLine2.setVisibility(View.VISIBLE);
				}
				if (position == mDeviceList.size()-1) {
					deviceView.mBottomLine1.setVisibility(View.VISIBLE);
				} else {
					deviceView.mBottomLine1.setVisibility(View.GONE);
				}
				
				deviceView.setDevice(device);
				deviceView.setOnDeviceStateListener(new DeviceView.OnDeviceStateListener() {
					@Override
					public void onDeviceStateChanged(DeviceView deviceView, Device device, int changeFlags) {
						
					}
				});
			}
			
			return deviceView;
		}
	}
}
