/*
 * Bottom bar of the video screen that shows the current video time and the preview state of one
 * channel. It holds the channel through a weak reference and also hands it to the time axis.
 * updateState reads the channel again on each call, so a channel that has been collected simply
 * shows as not previewing.
 */
package com.belsalin.hbydt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.manager.Channel;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class BottomView extends LinearLayout {
	/**
	 * SimpleDateFormat keeps internal state, so this shared static instance should only be used
	 * from one thread, such as the UI thread.
	 */
	static final SimpleDateFormat smDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	public ImageView mDate;	
	public TextView mPreviewPlayback;
	public ImageView mLock;
	public TextView mVideoType;	
	public TextView mVideoTime;
	public TimeAxisView mTimeAxisView;
	
	/**
	 * Starts as an empty reference, so getChannel and updateState work before setChannel is first
	 * called.
	 */
	WeakReference<Channel> mRefChannel = new WeakReference<Channel>(null);
	
	public BottomView(Context context) {
		super(context);
		init(context);
	}

	public BottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BottomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	void init(Context context) {
		// In the layout editor nothing is inflated and every view field stays null.
		if(isInEditMode()) return;
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.widget_bottom_menu, this);
		
		mDate = (ImageView)v.findViewById(R.id.date);
		mPreviewPlayback = (TextView)v.findViewById(R.id.preview_playback);
		mLock = (ImageView)v.findViewById(R.id.lock);
		mVideoType = (TextView)v.findViewById(R.id.video_type);
		mVideoTime = (TextView)v.findViewById(R.id.video_time);		
		mTimeAxisView = (TimeAxisView)v.findViewById(R.id.time_axis);
	}
	
	public void setChannel(Channel channel) {
		mRefChannel = new WeakReference<Channel>(channel);
		// The time axis gets the channel itself, not the weak reference.
		mTimeAxisView.setChannel(channel);
	}
	
	public Channel getChannel() {
		return mRefChannel.get();
	}
	
	public void updateState(Calendar time) {
		// A null time leaves the last shown time in place, but the preview state is still
		// refreshed.
		if(time != null) {
			mVideoTime.setText(smDateTimeFormat.format(time.getTime()));
		}
		Channel channel = mRefChannel.get();
		if(channel == null) {
			mPreviewPlayback.setSelected(false);
		} else {
			int state = channel.getVideoState();
			// Bit 4 of the video state marks the started stream
			mPreviewPlayback.setSelected(channel.isVideoPreviewing() && ((state & 4) != 0));
			// The video type label is hidden only during playback, and it stays visible even when
			// no channel is active.
			if(channel.isVideoPlaybacking()) {
				mVideoType.setVisibility(View.GONE);
			} else {
				mVideoType.setVisibility(View.VISIBLE);			
			}
		}
	}
}
