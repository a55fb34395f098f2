/*
 * Provides an on-screen pan, tilt and zoom pad for a Channel, with four direction buttons, two
 * zoom buttons and a close button. start() opens PTZ control on the channel and schedules
 * PtzActionTimer on the account timer pool, which every 200 ms resends whatever action the
 * currently held button stored in mPtzAction. Touch listeners set mPtzAction on press and reset it
 * to 0 on release, while click listeners send a single command directly; both paths end in
 * onPtzAction, which uses mPtzStopped to drop repeated stop commands. close() cancels the timer
 * and ends control on the channel, so it belongs after each successful start().
 */
package com.belsalin.hbydt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.manager.Account;
import com.belsalin.hbydt.manager.Channel;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PtzControlView extends RelativeLayout{

	public PtzControlView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	public PtzControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PtzControlView(Context context) {
		super(context);
		init(context);
	}
	
	// consume all touches so they don't reach views below
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Child buttons see their touches first; only touches that no button handles reach this
		// method.
		return true;
	}
	
	void init(Context context) {
		// In the layout editor nothing is inflated, so every button field stays null.
		if (isInEditMode()) {
			return;
		}
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View	root;
		
		root = inflater.inflate(R.layout.widget_ptz_control, this);
		mLeft = (ImageView) root.findViewById(R.id.ptz_left);
		// A tap sends one command at once. The touch listener below resets mPtzAction to 0 on
		// release, before the click is delivered. So a tap gives one move from here and then a
		// single stop on the next timer tick.
		mLeft.setOnClickListener(new ImageView.OnClickListener() {

			@Override
			public void onClick(View v) {
				onPtzAction(3);		// move left
			}
		});
		// Holding the button keeps mPtzAction at 3, so each timer tick resends the move. Returning
		// false leaves the event to the ImageView, so the click listener above still fires.
		mLeft.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					mPtzAction = 3;		// move left
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					mPtzAction = 0;		// stop
					break;
				}
				return false;
			}
		});
		
		mRight = (ImageView) root.findViewById(R.id.ptz_right);
		mRight.setOnClickListener(new ImageView.OnClickListener() {

			@Override
			public void onClick(View v) {
				onPtzAction(4);		// move right
			}
		});
		// Same press-and-hold pattern as the left button, with action 4; up and down below use 1
		// and 2.
		mRight.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					mPtzAction = 4;		// move right
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					mPtzAction = 0;		// stop
					break;
				}
				return false;
			}
		});
		
		mUp = (ImageView) root.findViewById(R.id.ptz_up);
		mUp.setOnClickListener(new ImageView.OnClickListener() {

			@Override
			public void onClick(View v) {
				onPtzAction(1);		// move up
			}
		});
		mUp.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					mPtzAction = 1;		// move up
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					mPtzAction = 0;		// stop
					break;
				}
				return false;
			}
		});
		
		mDown = (ImageView) root.findViewById(R.id.ptz_down);
		mDown.setOnClickListener(new ImageView.OnClickListener() {

			@Override
			public void onClick(View v) {
				onPtzAction(2);		// move down
			}
		});
		mDown.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					mPtzAction = 2;		// move down
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					mPtzAction = 0;		// stop
					break;
				}
				return false;
			}
		});
		
		
		// The zoom buttons follow the same pattern with codes 9 and 10.
		mZoomIn = (ImageView) root.findViewById(R.id.ptz_zoom_in);
		mZoomIn.setOnClickListener(new ImageView.OnClickListener() {

			@Override
			public void onClick(View v) {
				onPtzAction(9);		// zoom in
			}
		});
		mZoomIn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					mPtzAction = 9;		// zoom in
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					mPtzAction = 0;		// stop
					break;
				}
				return false;
			}
		});
		
		mZoomOut = (ImageView) root.findViewById(R.id.ptz_zoom_out);
		mZoomOut.setOnClickListener(new ImageView.OnClickListener() {

			@Override
			public void onClick(View v) {
				onPtzAction(10);		// zoom out
			}
		});
		mZoomOut.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					mPtzAction = 10;	// zoom out
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					mPtzAction = 0;		// stop
					break;
				}
				return false;
			}
		});
		
		mClose = (ImageView) root.findViewById(R.id.ptz_close);
		mClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener gets the channel before close() runs, because close() replaces
				// mRefChannel with an empty reference. If control was never started, onStop
				// receives null.
				if (mOnStopListener != null) {
					mOnStopListener.onStop(mRefChannel.get());
				}
				
				close();
			}
		});
	}

	/**
	 * Returns false and schedules nothing when channel is null or its startPtzControl() fails. On
	 * success the channel is held only weakly, so this view does not keep it alive. The timer
	 * first fires after one 200 ms period, then 200 ms after each run ends.
	 */
	public boolean start(Channel channel) {
		boolean	ret = false;
		if (channel != null && channel.startPtzControl()) {
			mRefChannel = new WeakReference<Channel>(channel);
			// start PTZ action timer
			mPtzActionFuture = Account.getTimerPool().scheduleWithFixedDelay(
					new PtzActionTimer(),
					PTZ_ACTION_PERIOD,
					PTZ_ACTION_PERIOD,
					TimeUnit.MILLISECONDS);
			
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Synchronized because both the click listeners and the timer task call it. After a move,
	 * mPtzStopped is false, so the first 0 is sent and sets it true; later ticks with 0 are
	 * dropped until a nonzero action arrives. Before start() or after close() there is no channel
	 * and nothing is sent.
	 */
	synchronized void onPtzAction(int action) {
		Channel ch = mRefChannel.get();
		// a stop (0) is sent only once after a movement
		if (ch != null && (!mPtzStopped || action != 0)) {
			ch.controlPtz(action);
			mPtzStopped = action == 0;
		}
	}
	
	/**
	 * Nulling the future makes a second close() skip the cancel. Clearing the reference makes
	 * later onPtzAction calls and a repeated close() do nothing.
	 */
	public void close() {
		if (mPtzActionFuture != null) {
			mPtzActionFuture.cancel(false);
			mPtzActionFuture = null;
		}
		Channel ch = mRefChannel.get();
		if (ch != null) {
			ch.stopPtzControl();
			mRefChannel = new WeakReference<Channel>(null);
		}
	}
	
	public void setOnStopListener(OnStopListener l) {
		mOnStopListener = l;
	}
	
	
	ImageView 	mLeft;
	ImageView 	mRight;
	ImageView 	mUp;
	ImageView 	mDown;
	
	ImageView	mZoomIn;
	ImageView	mZoomOut;
	
	ImageView	mClose;
	
	/**
	 * Starts as an empty reference rather than null, so get() can be called safely before start().
	 */
	WeakReference<Channel> 	mRefChannel = new WeakReference<Channel>(null);
	OnStopListener			mOnStopListener = null;
	
	/**
	 * Written by the touch listeners and read by PtzActionTimer, hence volatile; 0 means stop.
	 */
	volatile int				mPtzAction = 0;
	/**
	 * True once a stop has been sent, so idle ticks do not repeat it. It starts true because
	 * nothing is moving yet.
	 */
	boolean						mPtzStopped = true;
	ScheduledFuture<?>			mPtzActionFuture = null;	// PTZ action is repeated every PTZ_ACTION_PERIOD
	
	final static int	PTZ_ACTION_PERIOD = 200; 
	
	final static String TAG = PtzControlView.class.getSimpleName();
	
	/**
	 * Forwards only the currently held action and leaves the removal of repeated stops to
	 * onPtzAction.
	 */
	class PtzActionTimer implements Runnable {

		@Override
		public void run() {
			onPtzAction(mPtzAction);
		}
		
	}
	
	public interface OnStopListener {
		void onStop(Channel ch);
	}
}
