/*
 * A list row that scrolls its content left to reveal delete and modify buttons. The owning list
 * feeds touch events and the row position into onRequireTouchEvent. That method tracks horizontal
 * drags, scrolls the row directly, and on release snaps it fully open or closed with a Scroller
 * animation driven by computeScroll. The static mLastSlideView is shared by all rows and records
 * the one left open, so a touch on any row closes it. The return value tells the caller whether
 * the gesture was consumed.
 */
package com.belsalin.hbydt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.belsalin.hbydt.R;

public class DeviceListSlideView extends LinearLayout {
	private static final String TAG = "HBSlideView";
	
	private static final int TAN = 2;
	private static final int MOVE_SENSITIVE = 10;
	
	/**
	 * Static, so it is shared across every row; null means no row is open.
	 */
	private static DeviceListSlideView mLastSlideView = null;
	private int mLastPosition = 0;
	
	private TextView mDeleteButton;
	private TextView mModifyButton;
	private TextView mDividerLine;
	private LinearLayout mViewContent;
	private Scroller mScroller;
	
	private Context mContext;

	/**
	 * The maximum scroll offset. It is built from LayoutParams widths, so the three views need
	 * fixed pixel widths, because wrap or match values are negative constants.
	 */
	private int mHolderWidth;

	private int mLastX = 0;
	private int mDownX = 0;
	private int mLastY = 0;
	private boolean mIsActionMove = false;
	private boolean mTouchEventFinish = false;
	private boolean mIsUpDownScroll = false;

	public DeviceListSlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public DeviceListSlideView(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		mContext = getContext();
		mScroller = new Scroller(mContext);
		setOrientation(HORIZONTAL);
		View.inflate(mContext, R.layout.item_device_list_slide_menu, this);

		mViewContent = (LinearLayout) findViewById(R.id.view_content);
		mDeleteButton = (TextView) findViewById(R.id.device_delete);
		mModifyButton = (TextView) findViewById(R.id.device_modify);
		mDividerLine = (TextView) findViewById(R.id.divider_line);
		
		mHolderWidth = mDeleteButton.getLayoutParams().width + mModifyButton.getLayoutParams().width + 
				       mDividerLine.getLayoutParams().width;
	}

	public void setContentView(View view) {
		mViewContent.addView(view);
	}
	
	public void setButtonClickListener(View.OnClickListener clickListener) {
		mDeleteButton.setOnClickListener(clickListener);
		mModifyButton.setOnClickListener(clickListener);
	}
	
	/**
	 * Clears the shared open-row reference and gesture flags, then closes this row.
	 */
	public void restoreInit() {
		mLastSlideView = null;
		mLastPosition = 0;
		mLastX = 0;
		mLastY = 0;
		mIsActionMove = false;
		mTouchEventFinish = false;
		mIsUpDownScroll = false;
		mLastSlideView = null;
		
		shrink();
	}

	public void shrink() {
		if (getScrollX() != 0) {
			this.smoothScrollTo(0, 0);
		}
	}

	/**
	 * Returns true when another row was open at the down, or once a drag has opened this row past
	 * 0.
	 */
	public boolean onRequireTouchEvent(MotionEvent event, int position) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		int curScrollX = this.getScrollX();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mIsActionMove = false;
			mTouchEventFinish = false;
			mIsUpDownScroll = false;
			
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			
			// Any open row makes this gesture consumed. A different open row is animated closed.
			if (mLastSlideView != null) {
				mTouchEventFinish = true;
				if (mLastSlideView != this) {
					mLastSlideView.smoothScrollTo(0, 0);
				}
			}
			break;

		case MotionEvent.ACTION_MOVE:
		    int delta_x = x - mLastX;
		    int delta_y = y - mLastY;
			
		    // Scroll moves opposite to the finger: a 20 px leftward move gives delta_x -20, so
		    // newScrollX is scrollX + 20, which reveals the buttons.
		    int newScrollX = curScrollX - delta_x;
		    
		    // Mostly vertical movement is left to the list. For example, dx 3 and dy 8 skips all
		    // scrolling for this event.
		    if (Math.abs(delta_y) > Math.abs(delta_x)){
		    	mIsUpDownScroll = true;
		    	break;
		    } else {
		    	mIsUpDownScroll = false;
		    }
		    
		    // Dragging the row that is already open releases the shared reference so it can move
		    // again.
		    if (mLastSlideView == this) {
	        	if (delta_x != 0) {
			        mLastSlideView = null;
			    }
		    }	        
		    
			// The threshold applies to the movement since the down.
			if (Math.abs(x - mDownX) > MOVE_SENSITIVE && mLastSlideView == null) {
				if(!mIsUpDownScroll){
					mIsActionMove = true;
					
					// Clamped to the range 0 to mHolderWidth, so the content never scrolls right
					// or past the buttons.
					if (newScrollX < 0) {
						newScrollX = 0;
					} else if (newScrollX > mHolderWidth) {
						newScrollX = mHolderWidth;
					}

					if (newScrollX > 0) {
						mTouchEventFinish = true;
					}
					
					// Position -1 is never allowed to open, so any drag that would reveal buttons
					// is dropped.
					if (-1 == position && newScrollX > 0) {
						break;
					}
					
					this.scrollTo(newScrollX, 0);
				}
			}
			break;
			
		case MotionEvent.ACTION_UP:
			newScrollX = 0;
			
			// Open the menu fully once dragged past 30% of its width, otherwise close it
			if (mIsActionMove) {
				// With a holder width of 200, the threshold is 60. Releasing at scrollX 70 opens
				// to 200, and releasing at 50 closes to 0.
				if (curScrollX - mHolderWidth * 0.3 > 0) {
					newScrollX = mHolderWidth;
				} else {
					newScrollX = 0;
				}
			}

			// On close, the shared reference is cleared only when the previous event came from the
			// same position.
			if(newScrollX == 0 && mLastPosition == position){
				mLastSlideView = null;
			}
			
			if(newScrollX != 0){
				mLastSlideView = this;
			}

			this.smoothScrollTo(newScrollX, 0);
			break;

		default:
			break;
		}
		
		// Saved after every event so the next MOVE computes its delta from here.
		mLastX = x;
		mLastY = y;
		mLastPosition = position;
		
		return mTouchEventFinish;
	}

	private void smoothScrollTo(int destX, int destY) {
		int scrollX = getScrollX();
		int delta = destX - scrollX;
		// The duration is 3 ms per pixel, so a 200 px snap takes 600 ms.
		mScroller.startScroll(scrollX, 0, delta, 0, Math.abs(delta) * 3);
		invalidate();
	}
	
	@Override
	public void computeScroll() {
		
		// Each frame jumps to the scroller's current x and requests another pass until the
		// animation finishes.
		if (mScroller.computeScrollOffset()) {
			this.scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}
}
