/*
 * A horizontal row holding caller-supplied content and an action button that sits beyond its right
 * edge. Callers pass every touch event to onRequireTouchEvent along with the row's position.
 * Dragging left scrolls the row by up to the button's width. On release the row snaps fully open
 * or shut through smoothScrollTo, which starts the Scroller that computeScroll then steps on each
 * redraw. One static field, shared by every instance, records the single row left open, so a new
 * press on any row first closes it. Recycled rows need restoreInit before reuse.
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

/**
 * @Description 播放窗口混屏的窗口侧滑视图控件(底部单击侧滑控件：左划出现删除|添加)
 */
public class VideoListSlideView extends LinearLayout {

	private static final String TAG = "HBSlideView";
	// 记录最近触发的侧滑事件，设置只有一个侧滑出现
	private static VideoListSlideView mLastSlideView = null;
	// 按钮父布局内容
	private LinearLayout mViewContent;
	// 存放的按钮删除|添加
	private TextView mChannelSet;
	// 按钮的宽度
	private int mHolderWidth;
	private Context mContext;
	// 滚动的实例
	private Scroller mScroller;
	private int mLastPosition = -1;
	private int mLastX = 0, mLastY = 0;
	private int mDownX = 0; // 按下时的X坐标
	// 此次touch事件是否为移动滑动，true为是，false为为松开
	private boolean mIsActionMove = false;
	private boolean mTouchEventFinish = false; // 消费此次touch事件
	private boolean mIsUpDownScroll = false;

	private int mGroupPosition = -1;// 组位置下标
	private int mChildPosition = -1;// 子项位置下标
	private boolean mIsCanSlide = true; // 是否可以侧滑,ture为可以侧滑，false为不能侧滑
	private static final int MOVE_SENSITIVE = 10; // 移动灵敏度

	public VideoListSlideView(Context context) {
		super(context);
		initView();
	}

	public VideoListSlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		mContext = getContext();
		mScroller = new Scroller(mContext);
		setOrientation(LinearLayout.HORIZONTAL);
		View.inflate(mContext, R.layout.item_video_list_slide_menu, this); // 滑动删除按钮布局的配置文件
		// 添加到第一个孩子中
		mViewContent = (LinearLayout) findViewById(R.id.view_content);
		mChannelSet = (TextView) findViewById(R.id.device_delete);
		// Layout-param width is in pixels only when the button has a fixed width in the layout;
		// wrap_content or match_parent would give a negative constant here, and all drag clamping
		// and snapping uses this value.
		mHolderWidth = mChannelSet.getLayoutParams().width; // 得到控件的宽度
	}

	/**
	 * 设置控件的内容显示，把数据填充到内容显示区
	 */
	public void setContentView(View view) {
		mViewContent.addView(view);
	}

	/**
	 * 设置组和子项的位置下标
	 * 
	 * @param groupPosition
	 *            组位置下标
	 * @param childPosition
	 *            子项位置下标
	 */
	public void setGroupAndChildPosition(int groupPosition, int childPosition) {
		this.mGroupPosition = groupPosition;
		this.mChildPosition = childPosition;
	}

	/**
	 * 获取组位置下标
	 * 
	 * @return 返回组位置下标
	 */
	public int getGroupPosition() {
		return mGroupPosition;
	}

	/**
	 * 获取子项位置下标
	 * 
	 * @return 返回子项位置下标
	 */
	public int getChildPosition() {
		return mChildPosition;
	}

	/**
	 * 得到侧滑标志,判断是否需要进行侧滑
	 * 
	 * @return true 可以侧滑,false 不能侧滑
	 */
	public boolean getSlideFlag() {
		return mIsCanSlide;
	}

	/**
	 * 设置是否可以侧滑
	 * 
	 * @param flag
	 *            true为可以侧滑，false为不能侧滑
	 */
	public void setSlideFlag(boolean flag) {
		this.mIsCanSlide = flag;
	}

	/**
	 * 设置添加或删除按钮的点击事件
	 */
	public void setButtonClickListener(OnClickListener listener) {
		mChannelSet.setOnClickListener(listener);
	}

	/**
	 * 恢复侧滑控件初始化(带侧滑控件回收利用),需要在放回到xml之前进行调用
	 */
	public void restoreInit() {
		mLastPosition = -1;
		mLastX = 0;
		mLastY = 0;
		mIsActionMove = false;
		mTouchEventFinish = false;
		mIsUpDownScroll = false;
		mGroupPosition = -1;
		mChildPosition = -1;
		// Clears the static open-row record for every instance, not just this one, so after this
		// no row counts as open.
		mLastSlideView = null;
		shrink();
		mIsCanSlide = true;
	}

	/**
	 * 设置控件处于屏幕上的视图默认状态
	 */
	public void shrink() {
		if (getScrollX() != 0) {
			this.smoothScrollTo(0, 0);
		}
	}

	/**
	 * Returns whether the caller should consume the event. It returns true from a press made while
	 * any row was open until the next press, and true once a drag has scrolled this row past zero.
	 * mLastX, mLastY and mLastPosition are updated after every action, so MOVE deltas are measured
	 * from the previous event.
	 */
	public boolean onRequireTouchEvent(MotionEvent event, int position) {
		int mX = (int) event.getX();
		int mY = (int) event.getY();
		int scrollX = getScrollX(); // 在开始位置的时候为0
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: // 按下时，初始化为数据
			mDownX = mX;
			mIsActionMove = false;
			mTouchEventFinish = false;
			mIsUpDownScroll = false;
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			// A press while some row is open only closes that row, or leaves this open row for the
			// MOVE branch, and swallows the gesture.
			if (mLastSlideView != null) {
				mTouchEventFinish = true; // 消费此次Touch事件，到UP事件再释放
				if (mLastSlideView != this) {
					mLastSlideView.smoothScrollTo(0, 0);
				}
			}
			break;
		case MotionEvent.ACTION_UP: // 当手指抬起时，松开时
			int mTargetScrollX = 0;
			// 滑过按钮宽度一半时展开
			if (mIsActionMove) {
				// Snaps open only past half the button width: with a width of 160, a release at
				// scrollX 90 gives 90 - 80 > 0 and opens to 160, while scrollX 70 closes to 0.
				mTargetScrollX = (scrollX - mHolderWidth * 0.5 > 0) ? mHolderWidth : 0;
			}
			// 同一行，控件关闭
			if (mTargetScrollX == 0 && mLastPosition == position) {
				mLastSlideView = null;
			}
			// 松开有关闭按钮时才记录，记录最后滑动的控件
			if (mTargetScrollX != 0) {
				mLastSlideView = this;
			}
			smoothScrollTo(mTargetScrollX, 0); // 运动到目标位置
			break;
		case MotionEvent.ACTION_MOVE: // 当滑动时
			if (mIsCanSlide) { // 可以侧滑
				int dx = mX - mLastX;
				int dy = mY - mLastY;
				int mNewScrollX = scrollX - dx; // 移动的实际距离
				if (Math.abs(dy) > Math.abs(dx)) {
					mIsUpDownScroll = true;
				} else {
					mIsUpDownScroll = false;
					// 同一控件再次向右滑动
					if (mLastSlideView == this && dx != 0) {
						// A mostly horizontal move on the row that is already open clears the
						// record, which lets the check below drag it again.
						mLastSlideView = null;
					}
					// 移动位置大于一定量时才有效
					if ((Math.abs(mX - mDownX) > MOVE_SENSITIVE) && (mLastSlideView == null) && (mIsUpDownScroll != true)) {
						// Reached only once the finger is more than 10 px from its press point and
						// while no other row is recorded open.
						mIsActionMove = true;
						if (mNewScrollX < 0) {
							mNewScrollX = 0;
						} else if (mNewScrollX > mHolderWidth) {
							mNewScrollX = mHolderWidth;
						}

						if (mNewScrollX > 0) {
							mTouchEventFinish = true;
						}
						// A row given position -1 never scrolls open, though the event is still
						// reported as consumed.
						if (-1 == position && mNewScrollX > 0) {
							// 位置为-1时不向左展开
						} else {
							scrollTo(mNewScrollX, 0); // 滑动使用scrollTo
						}
					}
				}
			}
			break;
		default:
			break;
		}
		mLastX = mX;
		mLastY = mY;
		mLastPosition = position;
		return mTouchEventFinish;
	}

	/**
	 * 平滑的滚动到某处
	 * 
	 * @param destX
	 *            目的是destX距离
	 * @param destY
	 *            本控件不用
	 */
	private void smoothScrollTo(int destX, int destY) {
		// 缓慢滚动到指定位置
		int scrollX = getScrollX();
		int delta = destX - scrollX;
		// Three milliseconds per pixel moved, so closing from a 160 px offset takes 480 ms.
		int duration = Math.abs(delta) * 3;
		mScroller.startScroll(scrollX, 0, delta, 0, duration); // 开始滑动
		invalidate(); // 这句是导致滑动自动滚动的
	}

	@Override
	public void computeScroll() {
		// 重写computeScroll()方法，并在其内部完成平滑滚动的逻辑
		if (mScroller.computeScrollOffset()) { // 还没运行到目的地时，返回为true
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}
}
