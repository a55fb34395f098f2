/*
 * A ListView whose header row is hidden and can be pulled down to start a refresh. At setup the
 * header is measured and given a negative top padding equal to its own height, which hides it.
 * Touch events go to onActionDown, onActionMove and onActionUp. These drive a four-state machine
 * held in mRefreshState, and changeHeaderViewByState redraws the header for each state. Releasing
 * in RELEASE_To_REFRESH calls the OnRefreshListener, and the header stays open until the owner
 * calls onRefreshComplete. Scroll callbacks are passed on to an optional OnDownUpScrollListener.
 */
package com.belsalin.hbydt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsalin.hbydt.R;

import java.util.Date;

/**   
 * @Title:  LanDeviceListView.java   
 * @Package com.belsalin.hbydt.widget   
 * @Description:    局域网设备列表,支持下拉刷新   
 */
public class LanDeviceListView extends ListView implements
		AbsListView.OnScrollListener {
	private static final String TAG = "HBLanDeviceListView";

	/**
	 * Y of the gesture's baseline; onActionMove resets it when the list reaches the top partway
	 * through a drag.
	 */
	private int mStartY;
	/**
	 * Index of the first visible row, updated in onScroll; 0 means the header row is at the top.
	 */
	private int mFirstItemIndex;
	private boolean mIsPush;
	private boolean mIsRefresh;
	/**
	 * True once the current gesture has been recorded as starting with the list at the top;
	 * cleared on ACTION_UP.
	 */
	private boolean mIsRecored;
	private int mStartX;
	/**
	 * Measured height of the header; its negative is the top padding that hides the header.
	 */
	private int mHeadContentHeight;
	/**
	 * Header bottom needed to switch from PULL_To_REFRESH to RELEASE_To_REFRESH; equal to the
	 * header height.
	 */
	private int mPullDownHeight;
	private int mCurrentViewPos;
	/**
	 * Set on entering RELEASE_To_REFRESH so that the next PULL_To_REFRESH plays the reverse arrow
	 * animation.
	 */
	private boolean mIsBack;
	/**
	 * Reset on every ACTION_DOWN; while true, onActionMove ignores the move.
	 */
	private boolean mIsTranslation;

	private TextView mRefreshPromptTextView;
	private ProgressBar mProgressBar;
	private LinearLayout mFooterView;

	private LayoutInflater mInflater;
	private LinearLayout mHeadView;
	private TextView mLastUpdatedTextView;
	private ImageView mArrowImageView;
	private RotateAnimation mAnimation;
	private RotateAnimation mReverseAnimation;

	private OnRefreshListener mRefreshListener;

	private DeviceListSlideView mFocusedItemView;

	private RemoveListener mDeleteListener;

	private OnDownUpScrollListener mScrollListener;

	private int mLastY;
	/**
	 * One of RELEASE_To_REFRESH, PULL_To_REFRESH, REFRESHING or DONE; starts as DONE.
	 */
	private int mRefreshState;

	public final static int RELEASE_To_REFRESH = 0;
	public final static int PULL_To_REFRESH = 1;
	public final static int REFRESHING = 2;
	public final static int DONE = 3;

	public LanDeviceListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LanDeviceListView(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		mInflater = LayoutInflater.from(context);
		mHeadView = (LinearLayout) mInflater.inflate(R.layout.header_list_view,
				null);

		mArrowImageView = (ImageView) mHeadView
				.findViewById(R.id.head_arrowImageView);
		mArrowImageView.setMinimumWidth(50);
		mArrowImageView.setMinimumHeight(50);
		mProgressBar = (ProgressBar) mHeadView
				.findViewById(R.id.head_progressBar);
		mRefreshPromptTextView = (TextView) mHeadView
				.findViewById(R.id.head_tipsTextView);
		mLastUpdatedTextView = (TextView) mHeadView
				.findViewById(R.id.head_lastUpdatedTextView);

		// The header is not laid out yet, so it is measured by hand to learn its height before it
		// is hidden.
		measureView(mHeadView);
		mHeadContentHeight = mHeadView.getMeasuredHeight();
		mHeadView.getMeasuredWidth();

		mPullDownHeight = mHeadContentHeight;

		// A top padding of minus the full height pushes all of the header's content out of view.
		mHeadView.setPadding(0, -1 * mHeadContentHeight, 0, 0);
		mHeadView.invalidate();

		// Passing false makes the header row not selectable.
		this.addHeaderView(mHeadView, null, false);
		this.setOnScrollListener(this);

		mRefreshState = DONE;
		mIsPush = true;
		mIsRefresh = false;
		mIsRecored = false;
		mIsBack = false;
		mIsTranslation = false;

		// Turns the arrow from 0 to -180 degrees about its center in 250 ms; fillAfter keeps it at
		// the final angle.
		mAnimation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mAnimation.setInterpolator(new LinearInterpolator());
		mAnimation.setDuration(250);
		mAnimation.setFillAfter(true);

		mReverseAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mReverseAnimation.setInterpolator(new LinearInterpolator());
		mReverseAnimation.setDuration(250);
		mReverseAnimation.setFillAfter(true);
	}

	public void removeFooterView() {
		this.removeFooterView(mFooterView);
	}

	public int getRefreshState() {
		return mRefreshState;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mFirstItemIndex = firstVisibleItem;
		// When the first data row is on top and mIsPush is false, the list snaps back so the
		// header row is first.
		if (mFirstItemIndex == 1 && !mIsPush) {
			this.setSelection(0);
		}
		if (mScrollListener != null)
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mScrollListener != null)
			mScrollListener.onScrollStateChanged(view, scrollState);
	}

	/**
	 * Starts a gesture by storing the press point as the baseline for the horizontal and vertical
	 * checks in onActionMove.
	 */
	private void onActionDown(MotionEvent event) {
		// 重置平移状态并记录按下位置
		mIsTranslation = false;
		mStartX = (int) event.getX();
		mStartY = (int) event.getY();
		mLastY = mStartY;

		// Finds the row under the finger; INVALID_POSITION means no row, and then the focused item
		// is not changed.
		mCurrentViewPos = pointToPosition(mStartX, mStartY);

		if (mCurrentViewPos != AdapterView.INVALID_POSITION) {
			mFocusedItemView = (DeviceListSlideView) getItemAtPosition(mCurrentViewPos);
		}

		// Recording only happens if the list is already at its top when the finger goes down.
		if (mFirstItemIndex == 0 && !mIsRecored) {
			mIsRecored = true;
			mIsPush = true;
		}
	}

	/**
	 * Ends a gesture. In PULL_To_REFRESH the header collapses to DONE; in RELEASE_To_REFRESH it
	 * becomes REFRESHING and the listener is called. Nothing changes while REFRESHING or if the
	 * move was not vertical.
	 */
	private void onActionUp(MotionEvent event) {
		if (mRefreshState != REFRESHING) {
			if (mIsRefresh) {
				if (mRefreshState == PULL_To_REFRESH) {
					mRefreshState = DONE;
					changeHeaderViewByState();
				}
				if (mRefreshState == RELEASE_To_REFRESH) {
					mRefreshState = REFRESHING;
					changeHeaderViewByState();
					onRefresh();
				}
			}
		}
		// Flags are cleared in every state so the next gesture starts fresh.
		mIsRecored = false;
		mIsBack = false;
		mIsRefresh = false;
	}

	/**
	 * Updates the refresh state and the header padding as the finger moves. Only moves that are
	 * more vertical than horizontal count.
	 */
	private void onActionMove(MotionEvent event) {
		int tempY = (int) event.getY();
		int tempX = (int) event.getX();

		// 横向滑动时不处理下拉刷新
		if (mIsTranslation
				|| Math.abs(tempX - mStartX) > Math.abs(tempY - mStartY)) {
			// This early return also skips the mLastY update at the end of the method.
			return;
		}

		if (!mIsTranslation && Math.abs(tempY - mStartY) > Math.abs(tempX - mStartX)) {
			mIsRefresh = true;
		}

		// If the drag began below the top and the list has just reached it, the baseline moves
		// here, so the pull distance counts from this point.
		if (!mIsRecored && mFirstItemIndex == 0) {
			mIsRecored = true;
			mIsPush = true;
			mStartY = tempY;
			mLastY = mStartY;
		}

		if (mRefreshState != REFRESHING) {
			if (mIsRecored && mIsRefresh) {
				// The header's bottom edge shows how much of it is visible; a value of 0 or less
				// means fully hidden.
				int distance = mHeadView.getBottom();

				// Example with a header height of 120. A bottom of 60 in RELEASE_To_REFRESH drops
				// back to PULL_To_REFRESH, and a bottom of 0 collapses to DONE.
				if (mRefreshState == RELEASE_To_REFRESH) {
					setSelection(0);

					if (distance < mPullDownHeight && distance > 0) {
						mRefreshState = PULL_To_REFRESH;
						changeHeaderViewByState();

					} else if (distance <= 0) {
						mRefreshState = DONE;
						mIsPush = false;
						changeHeaderViewByState();
					}
				}
				// Still with a height of 120: a bottom of 130 in PULL_To_REFRESH crosses the
				// threshold and switches to RELEASE_To_REFRESH.
				if (mRefreshState == PULL_To_REFRESH) {
					setSelection(0);

					if (distance >= mPullDownHeight) {
						mRefreshState = RELEASE_To_REFRESH;
						mIsBack = true;
						changeHeaderViewByState();
					} else if (distance <= 0) {
						mRefreshState = DONE;
						mIsPush = false;
						changeHeaderViewByState();
					}
				}
				// From DONE, any net downward move since the baseline begins a pull.
				if (mRefreshState == DONE) {
					if (tempY - mStartY > 0) {
						mRefreshState = PULL_To_REFRESH;
						changeHeaderViewByState();
					}
				}

				// Change since the previous move event; it is added to the header's top padding,
				// so the header follows the finger.
				int offset = tempY - mLastY;

				if (mRefreshState == PULL_To_REFRESH) {
					mHeadView.setPadding(mHeadView.getPaddingLeft(),
							mHeadView.getPaddingTop() + offset,
							mHeadView.getPaddingRight(),
							mHeadView.getPaddingBottom());
					mHeadView.invalidate();
				}

				// RELEASE_To_REFRESH时拉回的效果
				if (mRefreshState == RELEASE_To_REFRESH) {
					// Downward moves past the threshold count for a third, using integer division.
					// A 30 px move adds 10, and a 2 px move adds 0. Upward moves count in full.
					offset = offset >= 0 ? offset * 1 / 3 : offset;
					mHeadView.setPadding(mHeadView.getPaddingLeft(),
							mHeadView.getPaddingTop() + offset,
							mHeadView.getPaddingRight(),
							mHeadView.getPaddingBottom());
					mHeadView.invalidate();
				}

			}
		}
		mLastY = tempY;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onActionDown(event);
			break;
		case MotionEvent.ACTION_UP:
			onActionUp(event);
			break;
		case MotionEvent.ACTION_MOVE:
			onActionMove(event);
			break;
		default:
			break;
		}

		// While refreshing, every event is consumed without reaching ListView, so the list cannot
		// be scrolled.
		if (mRefreshState == REFRESHING) {
			return true;
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Applies the visuals for mRefreshState. REFRESHING sets the top padding to 0, which shows the
	 * header at its natural height. DONE sets it back to minus the height, which hides the header.
	 */
	private void changeHeaderViewByState() {
		switch (mRefreshState) {
		case RELEASE_To_REFRESH:
			mArrowImageView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
			mRefreshPromptTextView.setVisibility(View.VISIBLE);
			mLastUpdatedTextView.setVisibility(View.VISIBLE);

			mArrowImageView.clearAnimation();
			mArrowImageView.startAnimation(mAnimation);

			mRefreshPromptTextView.setText(getResources().getString(
					R.string.release_refresh));

			Log.v(TAG, "当前状态，松开刷新");
			break;
		case PULL_To_REFRESH:
			mProgressBar.setVisibility(View.GONE);
			mRefreshPromptTextView.setVisibility(View.VISIBLE);
			mLastUpdatedTextView.setVisibility(View.VISIBLE);
			mArrowImageView.clearAnimation();
			mArrowImageView.setVisibility(View.VISIBLE);

			// The reverse rotation plays only when coming back from RELEASE_To_REFRESH, so the
			// arrow returns to its start angle.
			if (mIsBack) {
				mIsBack = false;
				mArrowImageView.clearAnimation();
				mArrowImageView.startAnimation(mReverseAnimation);
				mRefreshPromptTextView.setText(getResources().getString(
						R.string.pull_refresh));
			} else {
				mRefreshPromptTextView.setText(getResources().getString(
						R.string.pull_refresh));
			}

			Log.v(TAG, "当前状态，下拉刷新");
			break;
		case REFRESHING:
			mHeadView.setPadding(0, 0, 0, 0);
			mHeadView.invalidate();

			mProgressBar.setVisibility(View.VISIBLE);
			mArrowImageView.clearAnimation();
			mArrowImageView.setVisibility(View.GONE);
			mRefreshPromptTextView.setText(getResources().getString(
					R.string.refreshing));
			mLastUpdatedTextView.setVisibility(View.VISIBLE);

			Log.v(TAG, "当前状态,正在刷新...");
			break;
		case DONE:
			mHeadView.setPadding(0, -1 * mHeadContentHeight, 0, 0);
			mHeadView.invalidate();

			mProgressBar.setVisibility(View.GONE);
			mArrowImageView.clearAnimation();
			mArrowImageView.setImageResource(R.drawable.arrow_down);
			mRefreshPromptTextView.setText(getResources().getString(
					R.string.pull_refresh));
			mLastUpdatedTextView.setVisibility(View.VISIBLE);

			Log.v(TAG, "当前状态，done");
			break;
		}
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		mRefreshListener = refreshListener;
	}

	/**
	 * Called once each time a pull is released past the threshold.
	 */
	public interface OnRefreshListener {
		public void onRefresh();
	}

	/**
	 * The owner calls this when its refresh work is done. It stamps the current time into the
	 * header and returns to DONE, which hides the header.
	 */
	public void onRefreshComplete() {
		mRefreshState = DONE;
		mLastUpdatedTextView.setText(getResources().getString(
				R.string.last_update) + ":" + new Date().toLocaleString());
		changeHeaderViewByState();
	}

	private void onRefresh() {
		if (mRefreshListener != null) {
			mRefreshListener.onRefresh();
		}
	}

	// 计算headView width及height值
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * @Title: setRemoveListener
	 * @Description: set the remove listener.
	 * @param: @param deleteListener
	 * @return: void
	 */
	public void setRemoveListener(RemoveListener deleteListener) {
		mDeleteListener = deleteListener;
	}

	public interface RemoveListener {
		public void removeItem(int id);
	}

	/**
	 * Receives the scroll callbacks that this view forwards from its own OnScrollListener.
	 */
	public interface OnDownUpScrollListener {
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount);

		public void onScrollStateChanged(AbsListView view, int scrollState);
	}

	public void setDownUpScrollListener(OnDownUpScrollListener scrollListener) {
		mScrollListener = scrollListener;
	}
}
