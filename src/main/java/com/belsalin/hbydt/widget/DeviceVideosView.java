/*
 * A FrameLayout that plays a device's video channels in a grid of up to 4×4 cells and pages
 * through them with a two-child ViewSwitcher: the current page stays on screen while the hidden
 * child is loaded with the next page's channels and then shown. The caller sets a device with
 * setDevice, sets a grid with setGridSize, and then shows a page with setCurrentPage. Until a grid
 * is set, getPageCount is 0 and every page call fails. Touches pass through DeviceTouch, which
 * handles pinch-zoom on a single-cell grid, and then through a GestureDetector for fling, double
 * tap and tap. mGuestureAction gates these gestures: a new gesture is accepted only while it is
 * DEFAULT. Recording and snapshots act on the channels of the current page, write files under the
 * app's folder on external storage, and report through OnDeviceListener.
 */
package com.belsalin.hbydt.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.manager.Channel;
import com.belsalin.hbydt.manager.Device;
import com.belsalin.hbydt.util.Log;
import com.belsalin.playsdk.PlaySDK;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 提供可以配置行数和列数的设备的多通道视频框视图。<br/>
 * 能够显示设备的所有多通道。支持多通道视频框控件的手势操作，以及多通道布局的切换和翻页。<br/>
 * 支持长按事件。
 * 
 * @see MultipleVideosView
 */

public class DeviceVideosView extends FrameLayout {

	static final String TAG = DeviceVideosView.class.getSimpleName();

    /**
     * 手势操作
     *
     */
	public static enum GUESTURE_ACTION {
		/**
		 * The action reported to onGuestureActionChanged. Most actions are set, reported, and
		 * reset to DEFAULT within the same handler. ZOOM_AND_DRAG is the exception: it persists
		 * across events until a double tap or a snap back to scale 1 clears it.
		 */
		DEFAULT, ZOOM_AND_DRAG, PREVIOUS_PAGE, NEXT_PAGE, CHANGE_GRID, CLICK
	}

    /**
     * 设备与多通道布局的改变监听器
     *
     */
	public interface OnDeviceListener {

        /**
         * 多通道布局的显示行数与显示列数改变事件
         *
         * @param rows 通道的行数
         * @param columns 通道的列数
         */
		void onGridSizeChanged(int rows, int columns);

        /**
         * 显示设备的改变事件
         *
         * @param device 将要显示的设备
         */
		void onDeviceChanged(Device device);

        /**
         * 设备状态改变事件
         *
         * @param device 设备对象
         * @param state 最新的设备状态值
         */
		void onDeviceStateChanged(Device device, int state);

        /**
         * 通道改变事件。
         *
         * @param device 设备对象
         * @param channels 设备通道列表数组
         */
		void onChannelChanged(Device device, Channel[] channels);

        /**
         * 手势操作改变事件
         *
         * @param action 手势操作
         */
		void onGuestureActionChanged(GUESTURE_ACTION action);

        /**
         * 录像完毕时发出的事件
         *
         * @param fileName 文件路径
         */
		void onRecordFileEnd(String fileName);
	}

	/** 不响应触摸事件 */
	public static final int GUESTURE_FLAG_NONE = 0x0000;
	/** 双指放大、拖动手势，不支持缩小手势 */
	public static final int GUESTURE_FLAG_ZOOM_AND_DRAG = 0x0001;
	/** 手指向右滑动，切换到上一页 */
	public static final int GUESTURE_FLAG_PREVIOUS_PAGE = 0x0002;
	/** 手指向左滑动，切换到下一页 */
	public static final int GUESTURE_FLAG_NEXT_PAGE = 0x0004;
	/** 双击可以切换单画面/窗口模式 */
	public static final int GUESTURE_FLAG_CHANGE_GRID = 0x0008;
	/** 单击手势，可用于弹出菜单等 */
	public static final int GUESTURE_FLAG_CLICK = 0x0010;
	/** 全部 */
	public static final int GUESTURE_FLAG_ALL = 0x001F;

	/**
	 * Grid dimensions of the layout being shown. Both are 0 until setGridSize succeeds, and every
	 * page computation treats 0 as "no layout".
	 */
	int mRowCount;
	int mColumnCount;
	/**
	 * The last multi-cell grid, restored when a double tap leaves single-cell mode. It defaults to
	 * 2×2, so the first toggle out of 1×1 gives a 2×2 grid.
	 */
	int mLastRowCount;
	int mLastColumnCount;

	/**
	 * Quality passed to startVideo, but only when the grid has a single cell. Multi-cell grids
	 * always use 40.
	 */
	int mVideoType;
	/**
	 * Either 0 or 1 after setVideoScale. It is applied to the current cells and to every cell
	 * prepared for later pages.
	 */
	int mVideoScale;
	/**
	 * The wanted sound state. It is applied only in single-cell mode, when a cell's video starts
	 * or through setSound.
	 */
	boolean mEnableSound;

	/**
	 * Held weakly, so this view never keeps the device alive. Each use calls get() and handles
	 * null as "no device".
	 */
	WeakReference<Device> mRefDevice;
	/**
	 * Ordinary channels only, in page order. The zero channel is not in this list; it is placed
	 * right after the last channel.
	 */
	List<Channel> mChannelList;
	/**
	 * Has two MultipleVideosView children. getCurrentView is on screen and getNextView is the one
	 * being prepared.
	 */
	ViewSwitcher mViewSwitcher;
	/**
	 * Zero-based index of the page on screen. It is updated only after a page switch succeeds, and
	 * setDevice resets it to 0.
	 */
	int mPageIndex;
	OnDeviceListener mOnDeviceListener;

	/**
	 * A bitmask of GUESTURE_FLAG_* bits. Each gesture handler tests its own bit before acting.
	 */
	int mGuestureFlag;

	/* 上一次的手势操作，或当前的手势操作。只有手势操作是 DEFAULT 才能响应新的手势操作。 */
	GUESTURE_ACTION mGuestureAction;

	GestureDetector mGestureDetector;
	/**
	 * Minimum horizontal travel in pixels for a page-turning fling. onSizeChanged recomputes it
	 * from the view width.
	 */
	int mFlingThreshold;
	/* 一般不会小于这个阈值，GestureDetector默认速度需大于或等于 ViewConfiguration.getScaledMinimumFlingVelocity() */
	static final float FLING_VELOCITY_THRESHOLD = 100;
	static final int MIN_FLING_THRESHOLD = 50;

	/**
	 * Builds the 15-character time stamp in record and snapshot file names. Locale.US keeps the
	 * digits ASCII whatever the device locale.
	 */
	final SimpleDateFormat mTimeFormat;

	Animation mSlideInLeft;
	Animation mSlideInRight;
	Animation mSlideOutLeft;
	Animation mSlideOutRight;

	TextView mPages;
	Animation mFadeOut;
	/**
	 * System.nanoTime deadline after which the page indicator may fade out. Each page change
	 * pushes it forward.
	 */
	long mHidePagesTime;
	/**
	 * The hide check runs 2000 ms after a page change, and the deadline is 1.8 s (1,800,000,000
	 * ns). A check from an earlier change finds the deadline pushed past it by a newer change and
	 * does nothing, so only the check from the latest change hides the label.
	 */
	static final int HIDE_PAGES_MESSAGE_DELAY_TIME = 2000;
	static final long HIDE_PAGES_DELAY_TIME = 1800000000L;

	/**
	 * 构造方法
	 *
	 * @param context 上下文
	 */
	public DeviceVideosView(Context context) {
		super(context);
		mTimeFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
		mHidePagesTime = 0;
		mRefDevice = new WeakReference<Device>(null);
		mChannelList = null;
		mRowCount = 0;
		mColumnCount = 0;
		// Gives the double-tap toggle a 2×2 grid to return to before any multi-cell grid has been
		// set.
		mLastRowCount = 2;
		mLastColumnCount = 2;
		mPageIndex = 0;
		mOnDeviceListener = null;
		mVideoType = 40;
		mVideoScale = 0;
		mEnableSound = false;
		mGuestureFlag = GUESTURE_FLAG_NONE;
		mGuestureAction = GUESTURE_ACTION.DEFAULT;
		mGestureDetector = null;
		mFlingThreshold = MIN_FLING_THRESHOLD;
		// Both constructors set identical defaults before init. A change to one must be repeated
		// in the other.
		init(context);
	}

	/**
	 * 构造方法
	 *
	 * @param context 上下文
	 * @param attrs XML属性
	 */
	public DeviceVideosView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTimeFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
		mHidePagesTime = 0;
		mRefDevice = new WeakReference<Device>(null);
		mChannelList = null;
		mRowCount = 0;
		mColumnCount = 0;
		mLastRowCount = 2;
		mLastColumnCount = 2;
		mPageIndex = 0;
		mOnDeviceListener = null;
		mVideoType = 40;
		mVideoScale = 0;
		mEnableSound = false;
		mGuestureFlag = GUESTURE_FLAG_NONE;
		mGuestureAction = GUESTURE_ACTION.DEFAULT;
		mGestureDetector = null;
		mFlingThreshold = MIN_FLING_THRESHOLD;
		init(context);
	}

	void init(Context context) {
		// In the layout editor nothing is inflated, so mViewSwitcher, mPages, the animations and
		// the gesture detector all stay null there.
		if (!isInEditMode()) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View vLayout = inflater.inflate(R.layout.widget_device_videos, this);
			mViewSwitcher = (ViewSwitcher) vLayout.findViewById(R.id.view_switcher);

			mPages = (TextView) vLayout.findViewById(R.id.pages);
			mPages.setVisibility(View.GONE);

			mGestureDetector = new GestureDetector(context, new DeviceGestureListener());
			// Every touch goes to DeviceTouch first. It feeds the GestureDetector unless a pinch
			// move consumes the event.
			setOnTouchListener(new DeviceTouch());

			mSlideInRight = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
			mSlideInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
			mSlideOutLeft = AnimationUtils.loadAnimation(context, R.anim.slide_out_left);
			mSlideOutRight = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);

			mFadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		}
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// One sixteenth of the width, but never under 50 px. For example, 1080 px gives 67 px and
		// 640 px gives 40, raised to 50.
		mFlingThreshold = Math.max(w / 16, MIN_FLING_THRESHOLD);
		Log.v(TAG, "onSizeChanged(" + w + ", " + h + "), mFlingThreshold=" + mFlingThreshold);
		super.onSizeChanged(w, h, oldw, oldh);
	}

    /**
     * 设置所有视频渲染的缩放模式
     *
     * @param videoScale 缩放模式，0 保持为 0，其它值按 1 处理
     */
	public void setVideoScale(int videoScale) {
		// Any nonzero mode collapses to 1, so only two scale modes reach the video cells.
		switch (videoScale) {
		case 0:
			mVideoScale = 0;
			break;
		default:
			mVideoScale = 1;
			break;
		}

		// Updates only the cells on screen. Cells for later pages pick up mVideoScale in
		// onPrepareNextView.
		SingleVideoView[] videoViews = getCurrentPageVideoViews();
		if (videoViews != null) {
			for (SingleVideoView s : videoViews) {
				if (s != null) {
					s.setVideoScale(mVideoScale);
				}
			}
		}
	}

    /**
	 * 设置单画面/窗口模式的视频画质。<br/>
	 * 多画面模式固定使用画质 40。画质改变时重新显示当前页。
	 *
	 * @param videoType 单画面模式的视频画质，取值 10、20、30 或 40，其它值按 40 处理
	 */
	public void setVideoType(int videoType) {
		int oldVideoType = mVideoType;

        switch (videoType) {
            case 10:
                mVideoType = 10;
                break;
            case 20:
                mVideoType = 20;
                break;
            case 30:
                mVideoType = 30;
                break;
            default:
                mVideoType = 40;
                break;
        }

		// Re-showing the current page restarts its streams with the new quality. If no valid page
		// exists yet, this quietly returns false.
		if (oldVideoType != mVideoType) {
			setCurrentPage(getCurrentPage());
		}

	}

    /**
     * 打开或关闭声音。只有单画面时才能生效，默认为关闭。
     *
     * @param enable true为打开声音，false为关闭声音
     */
	public void setSound(boolean enable) {
		mEnableSound = enable;

		int channelPage = getCurrentPage();
		Channel[] channels = getPageChannels(channelPage);
		// Applies immediately only when exactly one channel is on screen in a 1×1 grid. In other
		// cases the value is stored and takes effect in onVideoStarted after a later page switch.
		if (channels == null || 1 != channels.length || channels[0] == null) {
			return;
		}
		if (1 != mRowCount * mColumnCount) {
			return;
		}

		Channel channel = channels[0];
		channel.setSound(mEnableSound);
	}

    /**
     * 显示指定的设备，会重置页索引为0，以及手势操作。旧设备会停止所有通道。
     *
     * @param device 将要显示的设备，可以为null
     */
	public void setDevice(Device device) {
		// Clears listeners and channels from the cells on screen before the old device is stopped,
		// so no cell keeps a channel of a stopped device.
		onRecycleCurrentView();

		Device oldDevice = mRefDevice.get();
		if (oldDevice != null) {
			// Detaching the old device's callback first keeps its state changes from reaching the
			// listener after the switch.
			oldDevice.setConnectionStateCallback(null, null);
			oldDevice.stopAll();
		}

		// Grid size is left unchanged and no page is shown here. The caller must call setGridSize
		// or setCurrentPage to display the new device.
		mRefDevice = new WeakReference<Device>(device);
		if (device == null) {
			mChannelList = null;
			Log.v(TAG, "设置设备为null");
		} else {
			/* 获取设备的所有通道 */
			mChannelList = device.getAllChannels();
			Log.v(TAG, "设置" + device);

			// Connection changes may arrive on another thread. post() moves the listener call onto
			// this view's UI thread, and the device passed is whatever mRefDevice holds when it
			// runs.
			device.setConnectionStateCallback(new Device.OnConnectionStateCallback() {
				@Override
				public void onConnectionStateChanged(final int state, Object tag) {
					post(new Runnable() {
						@Override
						public void run() {
							if (mOnDeviceListener != null) {
								mOnDeviceListener.onDeviceStateChanged(mRefDevice.get(), state);
							}
						}
					});
				}
			}, null);
		}

		if (mOnDeviceListener != null) {
			mOnDeviceListener.onDeviceChanged(device);
		}

		// Only the index is reset. The ViewSwitcher still shows the cells that were just recycled
		// until a page is displayed.
		mPageIndex = 0;
		mGuestureAction = GUESTURE_ACTION.DEFAULT;
	}

    /**
     * 获取目前显示的设备对象
     *
     * @return 设备对象
     */
	public Device getDevice() {
		return mRefDevice.get();
	}

	/**
	 * 设置多通道布局的显示行数与显示列数，取值为1~4。<br/>
	 * 如果设备有0通道，则固定为1行1列。
	 *
	 * @param rows 显示行数
	 * @param columns 显示列数
	 * @return 是否设置成功
	 */
	public boolean setGridSize(int rows, int columns) {
		Device device = mRefDevice.get();
		// Fails until setDevice has given a live device. Rows and columns outside 1..4 are
		// rejected, and the current grid stays as it was.
		if (device == null || mChannelList == null) {
			return false;
		}

		if (rows <= 0 || rows > 4 || columns <= 0 || columns > 4) {
			return false;
		}

		int oldRowCount = mRowCount;
		int oldColumnCount = mColumnCount;

		// A device with a zero channel is always shown 1×1, one channel per page, whatever size
		// was asked for. mLastRowCount and mLastColumnCount are left untouched in that case.
		if (device.getZeroChannel() == null) {
			/* 只记录多画面模式的行列数 */
			if (mRowCount > 1 || mColumnCount > 1) {
				// Only a grid with more than one cell is remembered. Going from 2×3 to 1×1 stores
				// 2×3, and going from 1×1 to 3×3 keeps the old value.
				mLastRowCount = mRowCount;
				mLastColumnCount = mColumnCount;
			}
			mRowCount = rows;
			mColumnCount = columns;
		} else {
			mRowCount = 1;
			mColumnCount = 1;
		}

		if (mOnDeviceListener != null) {
			// The listener is told only about a real change. Setting the same size twice fires
			// once.
			if (oldRowCount != mRowCount || oldColumnCount != mColumnCount) {
				mOnDeviceListener.onGridSizeChanged(mRowCount, mColumnCount);
			}
		}
		// Resizing does not touch the view. The new layout appears only when a page is next
		// prepared through setCurrentPage or a page turn.
		mGuestureAction = GUESTURE_ACTION.DEFAULT;
		return true;
	}

	public void setOnDeviceListener(OnDeviceListener l) {
		mOnDeviceListener = l;
	}

    /**
     * 设置手势操作标志位。
     *
     * @param flag 手势操作标志位，例如：支持双指放大和拖动屏幕、双击切换单画面/窗口模式和手指向左／向右滑动切换到上一页／下一页，则为 {@link #GUESTURE_FLAG_ZOOM_AND_DRAG} |
     *            {@link #GUESTURE_FLAG_CHANGE_GRID} | {@link #GUESTURE_FLAG_PREVIOUS_PAGE} | {@link #GUESTURE_FLAG_NEXT_PAGE}，默认为：
     *            {@link #GUESTURE_FLAG_NONE}
     */
	public void setGuestureFlag(int flag) {
		mGuestureFlag = flag;
		// Only the six defined bits count. A flag with none of them set turns long-click off.
		if ((mGuestureFlag & GUESTURE_FLAG_ALL) == GUESTURE_FLAG_NONE) {
			setLongClickable(false);
		} else {
			setLongClickable(true);
		}
	}

    /**
     * 获取手势操作标志位
     *
     * @return 手势操作标志位
     */
	public int getGuestureFlag() {
		return mGuestureFlag;
	}

    /**
     * 获取目前多通道布局的行数
     *
     * @return 行数，如果没有设置过行列数返回0
     */
	public int getRowCount() {
		return mRowCount;
	}

    /**
     * 获取目前多通道布局的列数
     *
     * @return 列数，如果没有设置过行列数返回0
     */
	public int getColumnCount() {
		return mColumnCount;
	}

    /**
     * 获取目前设备的页数
     *
     * @return 页数
     */
	public int getPageCount() {
		Device device = mRefDevice.get();
		// Returns 0 without a device, a channel list or a grid, which makes every page index
		// invalid.
		if (device == null || mChannelList == null || mRowCount <= 0 || mColumnCount <= 0) {
			return 0;
		}

		/* 普通通道 */
		int channelCount = mChannelList.size();

		// Ceiling division. For example, 5 channels on a 2×2 grid gives 5/4 = 1, and the remainder
		// 1 makes it 2 pages.
		int gridSize = mRowCount * mColumnCount;
		int pages = channelCount / gridSize;
		if (channelCount % (mRowCount * mColumnCount) != 0) {
			pages++;
		}
		/* 加上0通道所占的页 */
		if (device.getZeroChannel() != null) {
			// The zero channel takes one more slot at the end. With the forced 1×1 grid, 5
			// channels plus a zero channel give 6 pages, and page 5 holds the zero channel.
			pages++;
		}
		return pages;
	}

    /**
     * 判断页索引是否存在
     *
     * @param page 页索引
     * @return 是否存在
     */
	public boolean isValidePage(int page) {
		if (page < 0 || page >= getPageCount()) {
			return false;
		}
		return true;
	}

    /**
     * 获取设备指定页的通道数组
     *
     * @param page 页索引
     * @return 通道数组，长度为当前页的格子数量，如果页索引不存在返回null，没有对应通道的元素为null
     */
	public Channel[] getPageChannels(int page) {
		if (!isValidePage(page)) {
			return null;
		}

		int channelCount = mChannelList.size();
		int gridSize = mRowCount * mColumnCount;
		Channel[] channels = new Channel[gridSize];

		Device device = mRefDevice.get();
		// Cells are filled row-major from page × gridSize. Example with 5 channels on 2×2, page 1:
		// index 4 gives channel 4, index 5 equals channelCount and gives getZeroChannel(), which
		// may be null, and index 6 stops the loop, leaving the last two cells null.
		int channelIndex = page * gridSize;
		for (int i = 0; i < gridSize; i++, channelIndex++) {
			// Index channelCount is the virtual slot of the zero channel. Anything past it means
			// the channels have run out.
			if (channelIndex <= channelCount) {
				if (channelIndex < channelCount) {
					channels[i] = mChannelList.get(channelIndex);
				} else if (channelIndex == channelCount) {
					channels[i] = device.getZeroChannel();
				}
			} else {
				break;
			}
		}
		return channels;
	}

	/**
     * 获取当前视频窗口显示视频视图列表。
     *
     * @return 视频视图列表
     */
    public SingleVideoView[] getCurrentPageVideoViews() {
		// Null when no grid has been set. Otherwise the cells of the view on screen are returned
		// row-major, and any of them may be null.
		int gridSize = mRowCount * mColumnCount;
		if (gridSize == 0) {
			return null;
		}

		MultipleVideosView multipleVideosView = (MultipleVideosView) mViewSwitcher.getCurrentView();
		SingleVideoView[] videos = new SingleVideoView[gridSize];
		int index = 0;
		for (int i = 0; i < mRowCount; i++) {
			for (int j = 0; j < mColumnCount; j++) {
				videos[index] = multipleVideosView.getVideoView(i, j);
				index++;
			}
		}
		return videos;
	}

    /**
     * 通道索引转换成页索引
     *
     * @param channelIndex 通道索引
     * @return 页索引
     */
	public int channelToPage(int channelIndex) {
		Device device = mRefDevice.get();
		// Returns -1 for a negative index, no device, no list or no grid. setCurrentPage rejects
		// -1 as an invalid page.
		if (channelIndex < 0 || device == null || mChannelList == null || mRowCount <= 0 || mColumnCount <= 0) {
			return -1;
		}

		int channelCount = mChannelList.size();
		// The zero channel adds one valid index, equal to the number of ordinary channels.
		if (device.getZeroChannel() != null) {
			channelCount++;
		}

		if (channelIndex >= channelCount) {
			return -1;
		}

		int gridSize = mRowCount * mColumnCount;
		// Plain division by cells per page. For example, index 5 on a 2×2 grid is page 1.
		return channelIndex / gridSize;
	}

	/**
	 * 显示指定页索引对应的多通道布局。
	 *
	 * @param page 页索引
	 * @param timestamp 播放视频起始时间戳
	 * @return true为成功，false为失败
	 */
	public boolean setCurrentPage(int page, long timestamp) {
		if (!isValidePage(page)) {
			return false;
		}
		// Order matters: the cells on screen are released first, then the hidden child is loaded.
		// A failure at either step leaves mPageIndex unchanged.
		if (!onRecycleCurrentView()) {
			return false;
		}
		if (!onPrepareNextView(getPageChannels(page), timestamp)) {
			return false;
		}

		// A direct jump fades instead of sliding. showNext simply swaps to the other child that
		// was just prepared.
		mViewSwitcher.setInAnimation(getContext(), R.anim.fade_in);
		mViewSwitcher.setOutAnimation(getContext(), R.anim.fade_out);
		mViewSwitcher.showNext();
		mPageIndex = page;

		String pages = (mPageIndex + 1) + "/" + getPageCount();
		mPages.setText(pages);
		mPages.setVisibility(View.VISIBLE);

		// The "n/total" label is shown at once and hidden by the delayed check described at
		// HIDE_PAGES_DELAY_TIME.
		mHidePagesTime = System.nanoTime() + HIDE_PAGES_DELAY_TIME;
		mPages.postDelayed(new Runnable() {
			@Override
			public void run() {
				// A newer page change moved the deadline forward, so this check leaves the label
				// for the newer one to hide.
				if (mHidePagesTime > System.nanoTime()) {
					return;
				}

				mPages.startAnimation(mFadeOut);
				// The listener is attached after the fade starts. It only has to hide the label
				// when the fade ends.
				mFadeOut.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mPages.setVisibility(View.GONE);
					}
				});
			}
		}, HIDE_PAGES_MESSAGE_DELAY_TIME);

		Log.v(TAG, "setCurrentPage " + mPageIndex);
		return true;
	}

    /**
     * 显示指定页索引对应的多通道布局。
     *
     * @param page 页索引
     * @return true为成功，false为失败
     */
	public boolean setCurrentPage(int page) {
		// Timestamp 0 is passed on to startVideo for every cell.
		return setCurrentPage(page, 0);
	}

    /**
     * 获取目前显示的页索引
     *
     * @return 页索引
     */
	public int getCurrentPage() {
		return mPageIndex;
	}

    /**
     * 显示下一页。
     *
     * @return true为成功，false为失败
     */
	public boolean showNextPage() {
		// Fails on the last page. There is no wrap-around.
		int nextPage = mPageIndex + 1;
		if (!isValidePage(nextPage)) {
			return false;
		}
		if (!onRecycleCurrentView()) {
			return false;
		}
		if (!onPrepareNextView(getPageChannels(nextPage), 0)) {
			return false;
		}

		// Content enters from the right and leaves to the left, following a leftward swipe.
		mViewSwitcher.setInAnimation(mSlideInRight);
		mViewSwitcher.setOutAnimation(mSlideOutLeft);
		mViewSwitcher.showNext();
		mPageIndex = nextPage;

		String pages = (mPageIndex + 1) + "/" + getPageCount();
		mPages.setText(pages);
		mPages.setVisibility(View.VISIBLE);

		mHidePagesTime = System.nanoTime() + HIDE_PAGES_DELAY_TIME;
		mPages.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mHidePagesTime > System.nanoTime()) {
					return;
				}
				mPages.startAnimation(mFadeOut);
				mFadeOut.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						mPages.setVisibility(View.GONE);
					}
				});
			}
		}, HIDE_PAGES_MESSAGE_DELAY_TIME);
		Log.v(TAG, "showNextPage " + mPageIndex);
		return true;
	}

    /**
     * 显示上一页。
     *
     * @return true为成功，false为失败
     */
	public boolean showPreviousPage() {
		int previousPage = mPageIndex - 1;
		if (!isValidePage(previousPage)) {
			return false;
		}
		if (!onRecycleCurrentView()) {
			return false;
		}
		if (!onPrepareNextView(getPageChannels(previousPage), 0)) {
			return false;
		}

        /* 切换视频框的布局 */
		mViewSwitcher.setInAnimation(mSlideInLeft);
		mViewSwitcher.setOutAnimation(mSlideOutRight);
		// With exactly two children, showPrevious also lands on the view that was just prepared.
		mViewSwitcher.showPrevious();
		mPageIndex = previousPage;

		String pages = (mPageIndex + 1) + "/" + getPageCount();
		mPages.setText(pages);
		mPages.setVisibility(View.VISIBLE);

		mHidePagesTime = System.nanoTime() + HIDE_PAGES_DELAY_TIME;
		mPages.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mHidePagesTime > System.nanoTime()) {
					return;
				}
				mPages.startAnimation(mFadeOut);
				mFadeOut.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						mPages.setVisibility(View.GONE);
					}
				});
			}
		}, 2000);
		Log.v(TAG, "showPreviousPage " + mPageIndex);
		return true;
	}

    /**
     * 开始录像，录像文件会自动保存到SDcard。
     *
     * @return 如果请求已提交返回录像文件名称，如果失败返回null
     */
	public String[] startRecord() {
		String name = getResources().getString(R.string.app_name);
		name += "/record";
		// The folder is app_name/record under external storage. If it cannot be created, the call
		// returns null before any channel is touched.
		File folder = new File(Environment.getExternalStorageDirectory(), name);
		if (!folder.exists()) {
			if (!folder.mkdirs()) {
				return null;
			}
		}

		// Only channels of the page on screen are recorded. Empty cells, which are null, are
		// skipped.
		int channelPage = getCurrentPage();
		Channel[] channels = getPageChannels(channelPage);
		if (channels == null || channels.length == 0) {
			return null;
		}

        /* 创建录像文件名称列表 */
		List<String> fileList = new ArrayList<String>();
		for (int i = 0; i < channels.length; i++) {
			Channel channel = channels[i];
			if (channel == null) {
				continue;
			}

			// Names look like <serial>_chNN_<stamp>.mp4, with NN one-based and two digits. For
			// example, channel index 0 gives "ch01".
			String fileName = channel.getParentDevice().getDeviceSn() + "_" + String.format("ch%02d", channel.getIndex() + 1) + "_"
					+ mTimeFormat.format(Calendar.getInstance().getTime()) + ".mp4";
			final String filePath = folder + "/" + fileName;

			// A path is returned only if its recording started. The callbacks report later, when
			// the file is finished.
			boolean success = channel.startRecordVideo(filePath, new PlaySDK.OnRecordFileListener() {
				@Override
				public void onRecordErrorFile(PlaySDK sdk, int ret) {
					// On a recording error the SDK instance stops its own recording.
					sdk.stopRecordFile();
				}

				@Override
				public void onRecordFileEnd(PlaySDK sdk, final String strRecFileName) {
					// Moved to the UI thread before the scan broadcast and listener call. The scan
					// makes the finished file visible to other apps.
					post(new Runnable() {
						@Override
						public void run() {
							File file = new File(strRecFileName);
							Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							Uri localUri = Uri.fromFile(file);
							scanIntent.setData(localUri);
							getContext().sendBroadcast(scanIntent);

							if (mOnDeviceListener != null) {
								mOnDeviceListener.onRecordFileEnd(strRecFileName);
							}
						}
					});
				}
			});

			if (success) {
				fileList.add(filePath);
			}
		}

		// Null when no recording started, not an empty array.
		if (!fileList.isEmpty()) {
			String[] fileArray = new String[fileList.size()];
			fileList.toArray(fileArray);
			return fileArray;
		}
		return null;
	}

    /**
     * 停止录像
     *
     * @return 执行结果
     */
	public boolean stopRecord() {
		Device device = getDevice();
		if (device == null) {
			return false;
		}

		// Stops every channel of the device, not just the ones on the current page, so recordings
		// left on earlier pages are stopped too.
		Channel zeroChannel = device.getZeroChannel();
		if (zeroChannel != null) {
			zeroChannel.stopRecord();
		}
		List<Channel> channelList = device.getAllChannels();
		for (Channel channel : channelList) {
			channel.stopRecord();
		}
		return true;
	}

    /**
     * 返回是否正在录像中
     *
     * @return 是否正在录像中
     */
	public boolean isRecording() {
		Device device = getDevice();
		if (device == null) {
			return false;
		}

		// True if any channel, including the zero channel, is recording, even one not on screen.
		Channel zeroChannel = device.getZeroChannel();
		if (zeroChannel != null && zeroChannel.isRecording()) {
			return true;
		}
		List<Channel> channelList = device.getAllChannels();
		for (Channel channel : channelList) {
			if (channel.isRecording()) {
				return true;
			}
		}

		return false;
	}

    /**
     * 截屏，图片文件会自动保存到SDcard
     *
     * @return 截屏的图片文件名称
     */
	public String[] snapshot() {
		String name = getResources().getString(R.string.app_name);
		name += "/snapshot";
		// The folder is app_name/snapshot, created on demand in the same way as the record folder.
		File folder = new File(Environment.getExternalStorageDirectory(), name);
		if (!folder.exists()) {
			if (!folder.mkdirs()) {
				return null;
			}
		}

		int channelPage = getCurrentPage();
		Channel[] channels = getPageChannels(channelPage);
		if (channels == null || channels.length == 0) {
			return null;
		}

		List<String> fileList = new ArrayList<String>();
		for (int i = 0; i < channels.length; i++) {
			Channel channel = channels[i];
			if (channel == null) {
				continue;
			}

			// A channel that returns no image bytes is skipped. The other cells are still saved.
			byte[] pictureBuffer = channel.snapshot();
			if (pictureBuffer == null) {
				continue;
			}

			// Same naming scheme as recordings, with a .jpg extension.
			String fileName = channel.getParentDevice().getDeviceSn() + "_" + String.format("ch%02d", channel.getIndex() + 1) + "_"
					+ mTimeFormat.format(Calendar.getInstance().getTime()) + ".jpg";
			String filePath = folder + "/" + fileName;

			FileOutputStream fOut = null;
			File file = new File(filePath);
			try {
				fOut = new FileOutputStream(file);
				fOut.write(pictureBuffer);
				fOut.flush();
				fOut.close();
				// A path is added only after the write and flush succeed. A failed write is logged
				// and left out of the result.
				fileList.add(filePath);

                /*需要通知Media Scanner进行扫描，才能在其它手机应用中显示（如Gallery）*/
				Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri localUri = Uri.fromFile(file);
				scanIntent.setData(localUri);
				getContext().sendBroadcast(scanIntent);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fOut != null) {
					try {
						fOut.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Null when no image was saved.
		if (!fileList.isEmpty()) {
			String[] fileArray = new String[fileList.size()];
			fileList.toArray(fileArray);
			return fileArray;
		}
		return null;
	}

	/**
	 * 手势操作时切换多通道布局事件
     *
	 * @param videoView 当前显示的视频视图
	 * @param e 手势触摸事件
	 * @return 处理结果
	 */
	boolean onChangeGrid(SingleVideoView videoView, MotionEvent e) {

		// Works out which page and grid to show after a double tap on videoView, then displays it.
		// Returns false if no layout change or page switch happens.
		if (videoView == null || e == null) {
			return false;
		}
		Channel channel = videoView.getChannel();
		Device device = mRefDevice.get();
		if (channel == null || device == null) {
			return false;
		}

		int channelIndex = channel.getIndex();
		Channel zeroChannel = device.getZeroChannel();
		int gridSize = mRowCount * mColumnCount;
		int switchPage = -1;
		// In single-cell mode the double tap zooms out. Otherwise it zooms into the tapped
		// channel.
		if (1 == gridSize) {
			if (zeroChannel == null) {
				// Without a zero channel, the remembered multi-cell grid is restored and the page
				// holding the tapped channel is shown.
				if (setGridSize(mLastRowCount, mLastColumnCount)) {
					switchPage = channelToPage(channelIndex);
				}
			} else {
				// Tapping the zero channel, which is assumed to show several channels at once,
				// opens the channel under the finger. The tap is turned into 0..1 ratios inside
				// the cell and passed to hitTest to find that channel.
				if (channel == zeroChannel) {
					float xRatio, yRatio;
					float width = videoView.getWidth();
					float heigth = videoView.getHeight();
					if (width > 0 && heigth > 0) {
						xRatio = (e.getX() - videoView.getLeft()) / width;
						yRatio = (e.getY() - videoView.getTop()) / heigth;
						channelIndex = zeroChannel.hitTest(xRatio, yRatio);
						switchPage = channelToPage(channelIndex);
					}
				} else {
					// Tapping an ordinary channel while a zero channel exists goes back to the
					// zero channel's page. The grid stays 1×1.
					switchPage = channelToPage(zeroChannel.getIndex());
				}
			}
		} else {
			// In a 1×1 grid, page number equals channel index, so the tapped channel gets its own
			// page.
			if (setGridSize(1, 1)) {
				switchPage = channelToPage(channelIndex);
			}
		}
		// If nothing above found a page, switchPage stays -1 and setCurrentPage returns false.
		return setCurrentPage(switchPage);
	}

	/* 把多数视频框重置为下一页的视频框，并播放视频 */
	boolean onPrepareNextView(Channel[] channels, long timestamp) {
		// Loads the hidden child with the given channels and starts them. Callers must have
		// released the current child first.
		MultipleVideosView multipleVideosView = (MultipleVideosView) mViewSwitcher.getNextView();
		if (multipleVideosView == null || channels == null) {
			return false;
		}

		int gridSize = mRowCount * mColumnCount;
		// The hidden child may still hold the previous page's grid size, so it is resized to the
		// current one before its cells are used.
		multipleVideosView.setGridSize(mRowCount, mColumnCount);

        /* 配置视频框的视频 */
		int channelIndex = 0;
		for (int i = 0; i < mRowCount; i++) {
			for (int j = 0; j < mColumnCount; j++) {
				SingleVideoView s = multipleVideosView.getVideoView(i, j);
				if (s != null) {
					// Channels map to cells row-major. A cell past the end of the array, or a null
					// entry, gets no channel.
					Channel channel = channelIndex < channels.length ? channels[channelIndex] : null;
					s.setChannel(channel);
					s.setVideoScale(mVideoScale);
					// Clears any pinch-zoom transform left on this cell from an earlier visit.
					s.setVideoTransform(null);
					// Quality mVideoType is used only for a single-cell grid. Every cell of a
					// multi-cell grid uses 40.
					s.startVideo(timestamp, 1 == gridSize ? mVideoType : 40);
					s.setOnSingleVideoListener(new SingleVideoView.OnSingleVideoListener() {
						@Override
						public void onVideoStarted(SingleVideoView videoView, int videoWidth, int videoHeight) {
							Channel channel = videoView.getChannel();
							if (channel == null) {
								return;
							}

							int gridSize = mRowCount * mColumnCount;
							if (1 == gridSize) {
								// Sound is decided when each video starts. Only a single-cell grid
								// may play sound, so multi-cell pages always start muted.
								channel.setSound(mEnableSound);
							} else {
								channel.setSound(false);
							}
						}
					});
				}
				channelIndex++;
			}
		}

		// Fired once the next page is configured and before it is shown. Callers then switch the
		// ViewSwitcher.
		if (mOnDeviceListener != null) {
			mOnDeviceListener.onChannelChanged(mRefDevice.get(), channels);
		}
		return true;
	}

	/* 释放当前页显示的所有视频框 */
	boolean onRecycleCurrentView() {
		// Returns false only when there is no current child. setCurrentPage and the page turns
		// abort in that case.
		MultipleVideosView multipleVideosView = (MultipleVideosView) mViewSwitcher.getCurrentView();
		if (multipleVideosView == null) {
			return false;
		}

		// All 16 possible cells are scanned, not just the current grid, so cells left over from a
		// larger grid are released too.
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				SingleVideoView s = multipleVideosView.getVideoView(i, j);
				if (s != null) {
					s.setOnSingleVideoListener(null);
					s.setChannel(null);
				}
			}
		}
		return true;
	}

	/**
	 * 手势触摸事件
	 *
	 */
	class DeviceGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * 手势滑动操作事件监听函数
         *
         * @param e1 手势移动的起点事件
         * @param e2 手势移动的当前事件
         * @param velocityX 手势在水平方向上的移动速度，单位为每秒多少像素
         * @param velocityY 手势在竖直方向上的移动速度，单位为每秒多少像素
         * @return 事件处理结果
         */
        @Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Page turns happen only when idle, so a fling during zoom is ignored.
			if (GUESTURE_ACTION.DEFAULT == mGuestureAction) {
				if (Math.abs(velocityX) >= FLING_VELOCITY_THRESHOLD) {
					// e1 minus e2 is positive for a leftward swipe, which gives the next page. For
					// example, a 100 px leftward swipe at 300 px/s passes with a 67 px threshold.
					if ((mGuestureFlag & GUESTURE_FLAG_NEXT_PAGE) != 0 && e1.getX() - e2.getX() >= mFlingThreshold) { /* 下一页 */
						if (showNextPage()) {
							mGuestureAction = GUESTURE_ACTION.NEXT_PAGE;
							Log.v(TAG, "手势=" + mGuestureAction);
							if (mOnDeviceListener != null) {
								mOnDeviceListener.onGuestureActionChanged(mGuestureAction);
							}
							// The action is reported and then reset right away, so the next
							// gesture is accepted.
							mGuestureAction = GUESTURE_ACTION.DEFAULT;
							return true;
						}
					} else if ((mGuestureFlag & GUESTURE_FLAG_PREVIOUS_PAGE) != 0 && e1.getX() - e2.getX() <= -mFlingThreshold) { /* 上一页 */
						if (showPreviousPage()) {
							mGuestureAction = GUESTURE_ACTION.PREVIOUS_PAGE;
							Log.v(TAG, "手势=" + mGuestureAction);
							if (mOnDeviceListener != null) {
								mOnDeviceListener.onGuestureActionChanged(mGuestureAction);
							}
							mGuestureAction = GUESTURE_ACTION.DEFAULT;
							return true;
						}
					}
				}
			}
			// Falling through returns the default false when no page turned.
			return super.onFling(e1, e2, velocityX, velocityY);
		}

        /**
         * 手势双击事件监听函数
         *
         * @param e 触摸事件
         * @return 事件处理结果
         */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Finds the cell under the tap by its bounds inside the current MultipleVideosView,
			// then acts on that cell.
			MultipleVideosView multipleVideosView = (MultipleVideosView) mViewSwitcher.getCurrentView();
			for (int i = 0; i < mRowCount; i++) {
				for (int j = 0; j < mColumnCount; j++) {
					SingleVideoView s = multipleVideosView.getVideoView(i, j);
					if (s == null) {
						continue;
					}

					RectF rc = new RectF(s.getLeft(), s.getTop(), s.getRight(), s.getBottom());
					if (rc.contains(e.getX(), e.getY())) {
                        /* 切换单画面/窗口模式 */
						if ((mGuestureFlag & GUESTURE_FLAG_CHANGE_GRID) != 0 && GUESTURE_ACTION.DEFAULT == mGuestureAction) {
							// When the toggle fails, for example on a page with no channel,
							// nothing is reported and the tap falls through to the default.
							if (onChangeGrid(s, e)) {
								mGuestureAction = GUESTURE_ACTION.CHANGE_GRID;
								Log.v(TAG, "手势=" + mGuestureAction);
								if (mOnDeviceListener != null) {
									mOnDeviceListener.onGuestureActionChanged(mGuestureAction);
								}
								mGuestureAction = GUESTURE_ACTION.DEFAULT;
								return true;
							}
						} else if ((mGuestureFlag & GUESTURE_FLAG_ZOOM_AND_DRAG) != 0 && GUESTURE_ACTION.ZOOM_AND_DRAG == mGuestureAction) {
							// A double tap during zoom restores the original framing. The view
							// reports ZOOM_AND_DRAG one last time and then goes back to DEFAULT.
							s.setVideoTransform(null);
							Log.v(TAG, "手势=" + mGuestureAction);
							if (mOnDeviceListener != null) {
								mOnDeviceListener.onGuestureActionChanged(mGuestureAction);
							}
							mGuestureAction = GUESTURE_ACTION.DEFAULT;
							return true;
						}
					}
				}
			}
			// Returns the default false when the tap hits no cell or no branch applies.
			return super.onDoubleTap(e);
		}

        /**
         * 手势单击事件监听函数
         *
         * @param e 触摸事件
         * @return 事件处理结果
         */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Fires only on a tap the detector has confirmed is not part of a double tap. The
			// listener decides what a click means.
			if ((mGuestureFlag & GUESTURE_FLAG_CLICK) != 0 && GUESTURE_ACTION.DEFAULT == mGuestureAction) {
				mGuestureAction = GUESTURE_ACTION.CLICK;
				Log.v(TAG, "手势=" + mGuestureAction);
				if (mOnDeviceListener != null) {
					mOnDeviceListener.onGuestureActionChanged(mGuestureAction);
				}
				mGuestureAction = GUESTURE_ACTION.DEFAULT;
				return true;
			} else {
				return super.onSingleTapConfirmed(e);
			}
		}
	}

    /**
     * 手势触摸事件
     *
     */
    class DeviceTouch implements View.OnTouchListener {
		/**
		 * 0.8 is the lowest scale allowed during a pinch and 10 the highest. When the fingers
		 * lift, the scale is eased back into 1..6.
		 */
		static final float DEFAULT_ZOOM_FACTOR = 1.0f;
		static final float MIN_ZOOM_FACTOR = 0.8f;
		static final float MAX_ZOOM_FACTOR = 6f;
		static final float LIMITED_ZOOM_FACTOR = 10f;
		/**
		 * Integer division gives a 16 ms frame. Each frame closes one eighth of the remaining
		 * correction.
		 */
		static final int ANIMATION_INTERVAL = 1000 / 60;
		static final int ANIMATION_STEP = 8;
		/**
		 * Border gaps under 5 px, and scale gaps under 1%, are closed in a single step and do not
		 * start another frame.
		 */
		static final float BORDER_DELTA_THRESHOLD = 5f;
		static final float ZOOM_DELTA_THRESHOLD = 1e-2f;

		/**
		 * True while any finger is down. onRestoreAnimation does nothing while it is set.
		 */
		boolean mTouching = false;
		/**
		 * Scratch objects reused on every event to avoid allocating on each move.
		 */
		Matrix mVideoMatrix = new Matrix();
		RectF mVideoRect = new RectF();

        /**
         * 手势触摸事件监听函数
         *
         * @param v 动作产生的视图对象
         * @param event 触摸事件对象
         * @return 事件是否处理
         */
        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            // Updates zoom state from the raw touch stream, then passes the event to the
            // GestureDetector.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mTouching = true;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mTouching = false;
                    // mTouching is cleared above first, because onRestoreAnimation returns early
                    // while it is true.
                    if (GUESTURE_ACTION.ZOOM_AND_DRAG == mGuestureAction) {
                        onRestoreAnimation(v);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    mTouching = true;

				// Zoom starts only in a 1×1 grid, when a second finger lands while the view is
				// idle.
				if ((mGuestureFlag & GUESTURE_FLAG_ZOOM_AND_DRAG) != 0 && GUESTURE_ACTION.DEFAULT == mGuestureAction && 1 == mRowCount && 1 == mColumnCount
						&& event.getPointerCount() >= 2) {
					mGuestureAction = GUESTURE_ACTION.ZOOM_AND_DRAG;
					Log.v(TAG, "手势=" + mGuestureAction);
					if (mOnDeviceListener != null) {
						mOnDeviceListener.onGuestureActionChanged(mGuestureAction);
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				mTouching = true;
				// A move used for zoom or drag is consumed here, so the GestureDetector never sees
				// it and cannot report a fling.
				if (onZoomAndDrag(event)) {
					return true;
				}
				break;
			default:
				break;
			}
			return mGestureDetector.onTouchEvent(event);
		}

		boolean onZoomAndDrag(MotionEvent e) {
			// Changes the transform of the single cell from one MOVE event. Returns false, so the
			// event goes on to the detector, when zoom is disabled or not active.
			if ((mGuestureFlag & GUESTURE_FLAG_ZOOM_AND_DRAG) == 0 || GUESTURE_ACTION.ZOOM_AND_DRAG != mGuestureAction) {
				return false;
			}

			MultipleVideosView multipleVideosView = (MultipleVideosView) mViewSwitcher.getCurrentView();
			// Zoom runs only in a 1×1 grid, so cell (0, 0) is the one on screen.
			SingleVideoView videoView = multipleVideosView.getVideoView(0, 0);
			videoView.getVideoTransform(mVideoMatrix);
			PointF currentPivot = new PointF();
			PointF lastPivot = new PointF();
			// Both centroids come from this one event: the earliest batched sample and the current
			// position.
			calcPivot(e, currentPivot, lastPivot);
			float dx = currentPivot.x - lastPivot.x;
			float dy = currentPivot.y - lastPivot.y;
			// Translation is applied first, then scaling about the new centroid, so the video
			// follows the fingers while it grows.
			mVideoMatrix.postTranslate(dx, dy);
			Log.v(TAG, "Translate delta ( " + dx + ", " + dy + " )");

			float factor = calcScale(e);
			float currentScale = mVideoMatrix.mapRadius(DEFAULT_ZOOM_FACTOR);
			float afterScale = currentScale * factor;
			// mapRadius(1) gives the uniform scale. The factor is trimmed so the result stays
			// within 0.8..10. For example, scale 8 with factor 1.5 would reach 12, so the factor
			// becomes 10/8 = 1.25.
			if (afterScale > LIMITED_ZOOM_FACTOR) {
				factor = LIMITED_ZOOM_FACTOR / currentScale;
			} else if (afterScale < MIN_ZOOM_FACTOR) {
				factor = MIN_ZOOM_FACTOR / currentScale;
			}
			mVideoMatrix.postScale(factor, factor, currentPivot.x, currentPivot.y);
			Log.v(TAG, " Scale=" + factor + ", pivot( " + currentPivot.x + ", " + currentPivot.y + " )");

			videoView.setVideoTransform(mVideoMatrix);

			// Reported on every move, so the listener gets a stream of ZOOM_AND_DRAG events during
			// a pinch.
			mGuestureAction = GUESTURE_ACTION.ZOOM_AND_DRAG;
			Log.v(TAG, "手势=" + mGuestureAction);
			if (mOnDeviceListener != null) {
				mOnDeviceListener.onGuestureActionChanged(mGuestureAction);
			}
			return true;
		}

		void onRestoreAnimation(final View v) {
			// Eases the transform back into limits after the fingers lift, calling itself every 16
			// ms until every correction fits in one step.
			if ((mGuestureFlag & GUESTURE_FLAG_ZOOM_AND_DRAG) == 0 || GUESTURE_ACTION.ZOOM_AND_DRAG != mGuestureAction || mTouching) {
				return;
			}

			MultipleVideosView multipleVideosView = (MultipleVideosView) mViewSwitcher.getCurrentView();
			SingleVideoView videoView = multipleVideosView.getVideoView(0, 0);
			// Reads the transform back from the cell each frame, so a double-tap reset in the
			// middle of the animation is picked up.
			videoView.getVideoTransform(mVideoMatrix);
			float width = videoView.getVideoViewWidth();
			float height = videoView.getVideoViewHeight();

			boolean animation = false;
			float currentScale = mVideoMatrix.mapRadius(1f);
			if (currentScale < DEFAULT_ZOOM_FACTOR) {
				// Below scale 1 the step grows the scale toward 1. For example, at 0.8: f = 0.25,
				// divided by 8 gives 0.03125, and scaling by 1.03125 gives 0.825.
				float f = 1 / currentScale - 1;
				if (f < ZOOM_DELTA_THRESHOLD) {
					// Within 1% of scale 1, f is not divided, so the scale becomes exactly 1. Zoom
					// mode ends here, and only here. A view left zoomed in stays in ZOOM_AND_DRAG.
					mGuestureAction = GUESTURE_ACTION.DEFAULT;
					Log.v(TAG, "手势=" + mGuestureAction);
				} else {
					f /= ANIMATION_STEP;
					animation = true;
				}
				f += 1f;
				mVideoMatrix.postScale(f, f, width / 2, height / 2);
			} else if (currentScale > MAX_ZOOM_FACTOR) {
				// Above 6 the step shrinks the scale. For example, at 10: f = 0.4, divided by 8
				// gives 0.05, and scaling by 0.95 gives 9.5. Within 1%, the whole f is used and
				// the scale lands exactly on 6.
				float f = 1 - MAX_ZOOM_FACTOR / currentScale;
				if (f < ZOOM_DELTA_THRESHOLD) {
				} else {
					f /= ANIMATION_STEP;
					animation = true;
				}
				f = 1 - f;
				mVideoMatrix.postScale(f, f, width / 2, height / 2);
			}

			// The view's full rectangle is mapped through the transform to find gaps between the
			// video's edges and the view's edges.
			mVideoRect.left = 0;
			mVideoRect.top = 0;
			mVideoRect.right = width;
			mVideoRect.bottom = height;
			mVideoMatrix.mapRect(mVideoRect);
			// A gap on the left is closed by moving the video left. For example, a 40 px gap moves
			// 5 px this frame, and a 3 px gap closes at once.
			if (mVideoRect.left > 0) {
				float dx = mVideoRect.left;
				if (dx < BORDER_DELTA_THRESHOLD) {
				} else {
					dx /= ANIMATION_STEP;
					animation = true;
				}
				mVideoMatrix.postTranslate(-dx, 0);
			}
			if (mVideoRect.top > 0) {
				float dy = mVideoRect.top;
				if (dy < BORDER_DELTA_THRESHOLD) {
				} else {
					dy /= ANIMATION_STEP;
					animation = true;
				}
				mVideoMatrix.postTranslate(0, -dy);
			}
			// The right and bottom edges are checked the same way. These are gaps at those edges,
			// and the video moves right or down to close them.
			if (mVideoRect.right < width) {
				float dx = width - mVideoRect.right;
				if (dx < BORDER_DELTA_THRESHOLD) {
				} else {
					dx /= ANIMATION_STEP;
					animation = true;
				}
				mVideoMatrix.postTranslate(dx, 0);
			}
			if (mVideoRect.bottom < height) {
				float dy = height - mVideoRect.bottom;
				if (dy < BORDER_DELTA_THRESHOLD) {
				} else {
					dy /= ANIMATION_STEP;
					animation = true;
				}
				mVideoMatrix.postTranslate(0, dy);
			}

			videoView.setVideoTransform(mVideoMatrix);
			// A new frame is scheduled only while some correction was too large for one step. The
			// last pass snaps the small gaps and stops.
			if (animation) {
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						onRestoreAnimation(v);
					}
				}, ANIMATION_INTERVAL);
			}
		}

		float calcScale(MotionEvent e) {
			float factor = 1f;
			// Returns 1 (no scaling) with fewer than two pointers or no batched history in the
			// event.
			int historySize = e.getHistorySize();
			if (e.getPointerCount() < 2 || historySize < 1) {
				return factor;
			}

            /* 只使用前两个触点计算缩放比例 */
            float x0 = e.getHistoricalX(0, 0);
            float y0 = e.getHistoricalY(0, 0);
            float x1 = e.getHistoricalX(1, 0);
            float y1 = e.getHistoricalY(1, 0);
            double lastDistance = Math.sqrt((x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1));
            // When the earlier pointer distance is under 0.1 px, the factor stays 1 rather than
            // dividing by almost zero.
            if (lastDistance < 1e-1) {
                Log.w(TAG, "lastDistance=" + lastDistance);
			} else {
				x0 = e.getX(0);
				y0 = e.getY(0);
				x1 = e.getX(1);
				y1 = e.getY(1);
				double currentDistance = Math.sqrt((x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1));
				// Ratio of the new distance to the old one. For example, fingers moving from 200
				// px apart to 300 px give a factor of 1.5.
				factor = (float) (currentDistance / lastDistance);
			}
			return factor;
		}

		void calcPivot(MotionEvent e, PointF currentPivot, PointF lastPivot) {
			currentPivot.x = 0;
			currentPivot.y = 0;
			// Both pivots are averages over every pointer, so a drag with any number of fingers
			// moves by the centroid.
			int pointerCount = e.getPointerCount();
			for (int i = 0; i < pointerCount; i++) {
				currentPivot.x += e.getX(i);
				currentPivot.y += e.getY(i);
			}
			currentPivot.x /= pointerCount;
			currentPivot.y /= pointerCount;

			// With no batched history, the last pivot equals the current one, so the translation
			// for this event is zero.
			if (e.getHistorySize() < 1) {
				lastPivot.set(currentPivot);
			} else {
				lastPivot.x = 0;
				lastPivot.y = 0;
				for (int i = 0; i < pointerCount; i++) {
					lastPivot.x += e.getHistoricalX(i, 0);
					lastPivot.y += e.getHistoricalY(i, 0);
				}
				lastPivot.x /= pointerCount;
				lastPivot.y /= pointerCount;
			}
		}
	}
}
