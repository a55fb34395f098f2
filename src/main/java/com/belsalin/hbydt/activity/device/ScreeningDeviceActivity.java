/*
 * Shows a screen that turns a group filter on or off for the device list. init wires up the
 * title-bar back arrow and the filter switch. The switch's selected state decides whether the
 * group container and the matching description text are shown. Each group row stores its name in
 * its switch's tag, and clicking the switch moves that name in or out of mGroupFilter.
 */
package com.belsalin.hbydt.activity.device;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.util.Log;

import java.util.HashSet;
import java.util.Set;

public class ScreeningDeviceActivity extends BaseActivity {
	static final String TAG = ScreeningDeviceActivity.class.getSimpleName();

	LinearLayout mLayoutGroup;
	TextView mFilterDescription;
	ImageView mEnableFilter;
	/**
	 * Holds the names of groups whose row switch is deselected: a row click adds the name when it
	 * turns the switch off and removes it when it turns the switch back on.
	 */
	Set<String> mGroupFilter;
	/**
	 * Set to true in init when mGroupFilter holds no names; it is the first-use case, in which
	 * every group row starts selected.
	 */
	private boolean isInitial;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screening_device);

		init();
	};

	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy");
		super.onDestroy();
		
	}

	@Override
	protected void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();
		mAccount.getCurrentAccount();
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
	}
	
	void init(){
		((TextView)findViewById(R.id.title_center)).setText(R.string.screening);//选择要显示的列表
		
		ImageView titleLeft = (ImageView)findViewById(R.id.title_left);
		titleLeft.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ScreeningDeviceActivity.this.onBackPressed();
				ScreeningDeviceActivity.this.overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
			}
		});
		
		//按钮
		View layoutGroupAll = findViewById(R.id.layout_group_all);
		((TextView)layoutGroupAll.findViewById(R.id.group_name)).setText(R.string.filter_switch);
		// The selected state of this image is the filter's on/off flag; the click listener below
		// reads it and flips it.
		mEnableFilter = (ImageView)layoutGroupAll.findViewById(R.id.group_switch);
		
		mFilterDescription = ((TextView)findViewById(R.id.filter_description));
		boolean isFilterEnable = false;
		if(!isFilterEnable){
			mEnableFilter.setSelected(false);
			mFilterDescription.setText(R.string.disable_filter_description);
		}else{
			mEnableFilter.setSelected(true);
			mFilterDescription.setText(R.string.enable_filter_description);
		}
		// mLayoutGroup is assigned later in init, but this listener only runs on a click after
		// init has returned, so the field is set by then.
		mEnableFilter.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean enable = !v.isSelected();
				if(enable){
					mLayoutGroup.setVisibility(View.VISIBLE);
					mFilterDescription.setText(R.string.enable_filter_description);
				}else{
					mLayoutGroup.setVisibility(View.GONE);
					mFilterDescription.setText(R.string.disable_filter_description);
				}	
				v.setSelected(enable);
			}
		});
		
		
		// The set is created only when it is null, so names already held by this instance are
		// kept.
		if(mGroupFilter == null){
			mGroupFilter = new HashSet<String>();
		}
		mLayoutGroup = (LinearLayout)findViewById(R.id.layout_group);
		
		
		// The switch starts deselected, so the group container stays hidden until the user turns
		// the filter on.
		if(!mEnableFilter.isSelected()){
			mLayoutGroup.setVisibility(View.GONE);
		}
		Set<String> groupList = null;
		//没有任何已保存的组过滤时，isInitial 认定为真
		if(mGroupFilter == null || mGroupFilter.isEmpty()){
			isInitial = true;
		}
		//初始化之后
		if(groupList != null && !groupList.isEmpty()){
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			for(String groupName: groupList){
				View child = layoutInflater.inflate(R.layout.item_screening, null);
				TextView textView = (TextView) child.findViewById(R.id.group_name);
				textView.setText(groupName);
				ImageView imageView = (ImageView)child.findViewById(R.id.group_switch);
				imageView.setTag(groupName);
				//如果当前设备第一次选择，没有任何选择的缓存，默认所有组为显示,也就是初始化的时候所有组选中
				if(isInitial){
					imageView.setSelected(true);
				}
				//缓存里面保存的组，那么这个组就是不显示的，也就是初始化的时候没有被选中
				else{
					if(mGroupFilter.contains(groupName)){
						imageView.setSelected(false);
					} else{
						imageView.setSelected(true);
					}
				}
				imageView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String groupName = (String)v.getTag();
						// Rows whose tag is null or empty are ignored, so the set never gains a
						// blank name.
						if(groupName == null || groupName.isEmpty()){
							return;
						}
						boolean enable = !v.isSelected();
						if(enable){
							mGroupFilter.remove(groupName);
						}else{
							mGroupFilter.add(groupName);
						}
						v.setSelected(enable);
					}
				});
				mLayoutGroup.addView(child);
			}
		}
		
		
	}
	
}
