/*
 * Scrollable vertical list of device names, with one inflated row per Device, each row tagged with
 * its serial number. setDeviceList rebuilds the rows, setSelectedDevice marks the matching row and
 * scrollToDevice moves to it. Tapping an unselected row reports its serial to the registered
 * listener, while tapping a selected row does nothing.
 */
package com.belsalin.hbydt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.manager.Device;

import java.util.List;

public class VerticalDeviceNameView extends ScrollView{

	public VerticalDeviceNameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}
	
	public VerticalDeviceNameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}

	public VerticalDeviceNameView(Context context) {
		super(context);
		
		init(context);
	}

	void init(Context context) {
		if (isInEditMode()) {
			return;
		}
		
		LayoutInflater	inflater = LayoutInflater.from(context);
		View root;
		root = inflater.inflate(R.layout.widget_vertical_device_name, this);
		mLayoutContent = (LinearLayout) root.findViewById(R.id.layout_content);
	}
	
	public void setDeviceList(List<Device> list) {
		// All old rows are removed first, so null or an empty list leaves the view empty. New rows
		// start unselected, so setSelectedDevice must be called again after each rebuild.
		mLayoutContent.removeAllViews();
		
		if (list == null) {
			return;
		}
		
		Context		context = getContext();
		LayoutInflater	inflater = LayoutInflater.from(context);
		for (Device d : list) {
			View	itemView = inflater.inflate(R.layout.item_device_name, null);
			itemView.setTag(d.getDeviceSn());
			
			itemView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The serial is read from the row's tag. isSelected() reflects what
					// setSelectedDevice set, which keeps a tap on the current device from
					// reporting it again.
					String sn = (String)v.getTag();
					if (!v.isSelected() && sn != null && mOnDeviceChangedListener != null) {
						mOnDeviceChangedListener.OnDeviceChanged(sn);
					}
				}
			});
			
			TextView name = (TextView) itemView.findViewById(R.id.device_name);
			name.setText(d.getName());
			
			mLayoutContent.addView(itemView);
		}
	}
	
	public void setSelectedDevice(String sn) {
		int childSize = mLayoutContent.getChildCount();
		for (int i = 0; i < childSize; ++i) {
			View	v = mLayoutContent.getChildAt(i);
			String	theSn = (String)v.getTag();
			// Serials match ignoring case. Each non-matching row is deselected, so a null or
			// unknown sn clears every selection.
			if (theSn != null && theSn.equalsIgnoreCase(sn)) {
				v.setSelected(true);
			} else {
				v.setSelected(false);
			}
		}
	}
	
	public void scrollToDevice(String sn) {
		int childSize = mLayoutContent.getChildCount();
		for (int i = 0; i < childSize; ++i) {
			View	v = mLayoutContent.getChildAt(i);
			String	theSn = (String)v.getTag();
			// Stops at the first matching row and scrolls to its position within the content
			// layout. An unknown or null serial leaves the scroll position unchanged.
			if (theSn != null && theSn.equalsIgnoreCase(sn)) {
				scrollTo((int)v.getX(), (int)v.getY());
				break;
			}
		}
	}
	
	public void setDeviceChangedListener(OnDeviceChangedListener l) {
		mOnDeviceChangedListener = l;
	}
	
	LinearLayout		mLayoutContent;
	OnDeviceChangedListener	mOnDeviceChangedListener = null;
	
	final static String	TAG = VerticalDeviceNameView.class.getSimpleName();
	
	public interface OnDeviceChangedListener {
		void OnDeviceChanged(String sn);
	}
}
