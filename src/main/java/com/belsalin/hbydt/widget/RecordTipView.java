/*
 * Shows a recording indicator: a blinking oval and an mm:ss elapsed-time label, driven by an
 * updateTime() call that reposts itself every 250 ms on the view. start() records the start time
 * and makes the first call, and the loop keeps running until stop() zeroes mStartTime. The
 * optional listener hears about each new whole second.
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

public class RecordTipView extends LinearLayout{

	public RecordTipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}

	public RecordTipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}

	public RecordTipView(Context context) {
		super(context);
		
		init(context);
	}

	void init(Context context) {
		if (isInEditMode()) {
			return;
		}
		
		LayoutInflater	inflater = LayoutInflater.from(context);
		View root;
		root = inflater.inflate(R.layout.widget_record_tip, this);
		mRecordOval = (ImageView) root.findViewById(R.id.record_oval);
		mRecordDuration = (TextView) root.findViewById(R.id.record_duration);
		
		// Initially hide it
		mRecordOval.setVisibility(View.INVISIBLE);
	}

	public void start(OnTickListener l) {
		mOnTickListener = l;
		
		mStartTime = System.nanoTime();	// in nano-second
		// Resetting to -1 makes the first tick show 00:00 and report 0 to the listener.
		mLastSeconds = -1;
		mTickCount = 0;
		updateTime();
	}
	
	public void stop() {
		// No pending callback is removed. The next scheduled updateTime() sees 0 and stops
		// reposting, so the oval keeps whatever visibility it had.
		mStartTime = 0;
		mOnTickListener = null;
	}
	
	void updateTime() {
		if (mStartTime <= 0) {
			return;
		}
		
		// oval flashing
		if ((mTickCount % 3) == 0) {
			if ((mTickCount % 2) == 0) {
				mRecordOval.setVisibility(View.VISIBLE);
			} else {
				mRecordOval.setVisibility(View.INVISIBLE);
			}
		}
		++mTickCount;
		
		// time update
		long curTime = System.nanoTime();
		// Whole seconds since start. For example, 125 s gives 2 minutes and 5 seconds, shown as
		// 02:05. The label and listener update only when this value grows, not on every 250 ms
		// tick.
		int	recSeconds = (int)((curTime - mStartTime) / 1000 / 1000 / 1000);
		if (recSeconds > mLastSeconds) {
			int recMinutes = recSeconds / 60;
			int seconds = recSeconds % 60;
			
			String	s = String.format("%02d:%02d", recMinutes, seconds);
			mRecordDuration.setText(s);
			
			if (mOnTickListener != null) {
				mOnTickListener.onTick(recSeconds);
			}
			
			mLastSeconds = recSeconds;
		}
		
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				updateTime();
			}
		}, TICK_PEROID);
	}
	
	
	ImageView	mRecordOval;
	TextView	mRecordDuration;
	
	long		mStartTime = 0;
	int			mLastSeconds = -1;
	int			mTickCount = 0;		// every TICK_PEROID increase this one
	
	OnTickListener	mOnTickListener;
	
	final static int	TICK_PEROID = 250; // in millisecond
	
	
	final static String	TAG = RecordTipView.class.getSimpleName();
	
	public interface OnTickListener {
		void onTick(int duration);
	}
}
