/*
 * Horizontally scrolling strip with one name button per device, each tagged with the device
 * serial. setDeviceList rebuilds the strip, and setSelectedDevice and scrollToDevice find buttons
 * by comparing that tag while ignoring case. Clicking a button never changes the selection itself:
 * it only reports the serial to the listener, and the highlight moves only when setSelectedDevice
 * is called.
 */
package com.belsalin.hbydt.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.manager.Device;

import java.util.List;

public class HorizontalDeviceNameView extends HorizontalScrollView {
	@SuppressWarnings("unused")
	static final String TAG = VerticalDeviceNameView.class.getSimpleName();

	public interface OnDeviceChangedListener{
		public void OnDeviceChanged(String deviceSn);
	}
	
	LinearLayout mLayoutContent;
	OnDeviceChangedListener mOnDeviceChangedListener = null;
	
	public HorizontalDeviceNameView(Context context) {
		super(context);
		init(context);
	}

	public HorizontalDeviceNameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HorizontalDeviceNameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	void init(Context context) {
		if(isInEditMode()) return;
		
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.widget_horizontal_device_name, this);
        mLayoutContent = (LinearLayout)v.findViewById(R.id.layout_content);
	}

	public void setDeviceList(List<Device> list) {
		// Old buttons are removed first, so a null list leaves the strip empty.
		mLayoutContent.removeAllViews();
		if(list != null) {
			Context context = getContext();
			Resources res = context.getResources();
			LayoutInflater inflater = LayoutInflater.from(context);
			String deviceName;
			for(Device obj : list) {
				// The item is inflated without a parent, so its root gets its layout params only
				// when addView adds it to the content layout.
				View v = inflater.inflate(R.layout.item_device_name, null);
				v.setTag(obj.getDeviceSn());
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String deviceSn = (String) v.getTag();
						// Clicks on the button that is already selected, or made while no listener
						// is set, are ignored.
						if(!v.isSelected() && deviceSn != null && mOnDeviceChangedListener != null) {
							mOnDeviceChangedListener.OnDeviceChanged(deviceSn);
						} 
					}
				});
				TextView text = (TextView) v.findViewById(R.id.device_name);
				deviceName = obj.getName();
				text.setText(deviceName);
				text.setGravity(Gravity.CENTER);
				text.setTextColor(res.getColorStateList(R.color.horizontal_device_name_text));
				// These params belong to the text inside the item, so the width and height set
				// here override the sizes from the item layout, truncated to whole pixels.
				ViewGroup.LayoutParams params = text.getLayoutParams();
				params.width = (int) res.getDimension(R.dimen.horizontal_device_name_width);
				params.height = (int) res.getDimension(R.dimen.horizontal_device_name_height);
				text.setLayoutParams(params);
				text.setBackgroundResource(R.drawable.horizontal_device_name_background);
				mLayoutContent.addView(v);
			}
		}
	}

	public void setSelectedDevice(String deviceSn) {
		int count = mLayoutContent.getChildCount();
		View v;
		String tag;
		for(int i = 0; i < count; i++) {
			v = mLayoutContent.getChildAt(i);
			tag = (String) v.getTag();
			// equalsIgnoreCase returns false for a null argument, so passing null clears the
			// selection on every button.
			if(tag != null && tag.equalsIgnoreCase(deviceSn)) {
				v.setSelected(true);
			} else {
				v.setSelected(false);
			}
		}
	}
	
	public void scrollToDevice(String deviceSn) {
		int count = mLayoutContent.getChildCount();
		View v;
		String tag;
		for(int i = 0; i < count; i++) {
			v = mLayoutContent.getChildAt(i);
			tag = (String) v.getTag();
			if(tag != null && tag.equalsIgnoreCase(deviceSn)) {				
				// The child's position is relative to the content layout, so this scrolls the
				// strip until the matching button's left edge is at the start of the view. When
				// nothing matches, the scroll position is unchanged.
				scrollTo((int)v.getX(), (int)v.getY());
				break;
			} 
		}
	}
	public void setDeviceChangedListener(OnDeviceChangedListener listener) {
		// Only one listener is kept, and passing null stops click reports.
		mOnDeviceChangedListener = listener;
	}

}
