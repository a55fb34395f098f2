/*
 * List row for choosing devices to share. It inflates a row with a selection image, device name,
 * channel grid, container layout and top line, all exposed as public fields. The row holds its
 * device weakly, and it keeps a checked flag separate from the image shown.
 */
package com.belsalin.hbydt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.manager.device.Device;

import java.lang.ref.WeakReference;

public class ShareDeviceView extends RelativeLayout {

    public ImageView isSelectedImg;
    public TextView deviceNameView;
    public GridView channelView;
    public LinearLayout mShareDeviceLayout;
    public ImageView mTopLine;
    /**
     * Stored only through setIsChecked. updateView neither reads nor writes it.
     */
    private boolean isChecked;
    /**
     * A weak reference keeps the row from holding a device alive, so getDevice returns null once
     * the device has been collected.
     */
    WeakReference<Device> mRefDevice = new WeakReference<Device>(null);

    public ShareDeviceView(Context context) {
        super(context);
        init(context);
    }

    public ShareDeviceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ShareDeviceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // In the layout editor preview nothing is inflated, so every view field stays null.
        if (!isInEditMode()) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_share_device_list, this);
            isSelectedImg = (ImageView) view.findViewById(R.id.select_img);
            deviceNameView = (TextView) view.findViewById(R.id.share_device_name);
            channelView = (GridView) view.findViewById(R.id.share_channel);
            mShareDeviceLayout = (LinearLayout) view.findViewById(R.id.share_device_layout);
            mTopLine = (ImageView) view.findViewById(R.id.top_line);
        }
    }

    public void setDevice(Device device) {
        mRefDevice = new WeakReference<Device>(device);
    }

    public Device getDevice() {
        return mRefDevice.get();
    }

    /**
     * The image changes only while the device is still referenced. The argument is not stored, so
     * callers must also call setIsChecked to keep the flag in step.
     */
    public void updateView(boolean isChecked) {
        Device device = mRefDevice.get();
        if (device != null) {
            if (isChecked) {
                isSelectedImg.setImageResource(R.drawable.buttn_chooseall);
            } else {
                isSelectedImg.setImageResource(R.drawable.buttn_notchooseall);
            }
        }
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public boolean isChecked() {
        return isChecked;
    }
}
