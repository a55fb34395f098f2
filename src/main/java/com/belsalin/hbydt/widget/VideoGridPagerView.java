/*
 * Shows device video channels in a horizontally paged grid. The outer layout hosts a ViewPager
 * whose adapter splits one flat channel list into pages of rows × columns cells. Public setters
 * and getters forward to the adapter, which holds the shared state: device list, flattened
 * channels, grid size, current page view and channels, and the playback and gesture flags. That
 * state is reapplied whenever a page is instantiated or becomes primary. Device or grid-size
 * changes go through onDataSetChanged, which rebuilds the channel list and page count and then
 * notifies the pager. Per-cell gesture listeners handle taps, double-tap grid switching and
 * brightness/volume swipes, while snapshot and recording act on the current page's channels.
 */
package com.belsalin.hbydt.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.device.Channel;
import com.belsalin.hbydt.manager.device.Device;
import com.belsalin.hbydt.manager.device.DeviceChannel;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.util.AdjustBrightness;
import com.belsalin.hbydt.util.Log;
import com.belsalin.playsdk.PlaySDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Vector;

import junit.framework.Assert;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

/**
 * 视频播放网格视图组件
 */
public class VideoGridPagerView extends RelativeLayout {
    static final String TAG = VideoGridPagerView.class.getSimpleName();

    /**
     * The single adapter created in initView; almost every public getter and setter here reads or
     * writes its fields directly, so it is the real holder of this view's state.
     */
    protected VideoPagerAdapter mPagerAdapter;
    protected OnVideoGridPageChangeListener mOnVideoGridPageChangeListener = null;
    /**
     * Setting either item listener also reapplies gesture flags to the current page, because a
     * null listener turns off the matching tap or long-press bit in onChangeGesture.
     */
    protected OnItemClickListener mOnItemClickListener = null;
    protected OnItemLongClickListener mOnItemLongClickListener = null;

    /** 其他成员变量 */
    protected VideoViewPager mViewPager;
    /**
     * Created in initView, registered in onResume and unregistered in onPause, so connection
     * changes that arrive while paused are not seen by the pager.
     */
    protected BroadcastReceiver mDeviceConnectionStateReceiver;

    /**
     * 网格视频视图翻页监听器
     */
    public interface OnVideoGridPageChangeListener {
        /**
         * 翻到新的视频网格视图页面回调
         * @param gridVideoView 新的视频网格视图
         * @param page 视频网格页码（0-based），=-1表示无效
         * @param channelList 该页中的通道列表
         */
        public void onPageChanged(GridVideoView gridVideoView, int page, List<Channel> channelList);

        /**
         * 当前正在播放的设备变更回调
         * @param newDevice 新播放的设备
         * @param oldDevice 原来播放的设备
         */
        public void onCurrentDeviceChanged(Device newDevice, Device oldDevice);

        /**
         * 网格大小变更回调
         * @param rowCount 网格行数
         * @param columnCount 网格列数
         * @param showZeroChannel 是否播放零通道（注：仅零通道时该状态才可用）
         */
        public void onGridSizeChanged(int rowCount, int columnCount, boolean showZeroChannel);
    }

    /**
     * 网格按键监听器
     */
    public interface OnItemClickListener {
        /**
         * 网格视频视图被单击回调
         * @param gridVideoView 被点击的网格视频视图
         * @param page 视频网格页码（0-based），=-1表示无效
         * @param channel 点击位置处映射到的通道，可能为null
         */
        public void onItemClick(GridVideoView gridVideoView, int page, Channel channel);
    }

    /**
     * 网格长按监听器
     */
    public interface OnItemLongClickListener {
        /**
         * 网格视频视图被长按回调
         * @param gridVideoView 被长按的网格视频视图
         * @param page 视频网格页码（0-based），=-1表示无效
         * @param channel 长按位置处映射到的通道，可能为null
         */
        public void onItemLongClick(GridVideoView gridVideoView, int page, Channel channel);
    }

    /**
     * All three constructors funnel into initView, so views built in code and views inflated from
     * XML are set up identically.
     */
    public VideoGridPagerView(Context context) {
        super(context);
        initView(context);
    }

    public VideoGridPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public VideoGridPagerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * 初始化组件视图
     * @param context 上下文
     */
    void initView(Context context) {
        // 布局时未占用且未配置的部分全部铺黑
        setBackgroundColor(Color.BLACK);

        // Must exist before the pager is given it below, and before the receiver can forward any
        // connection events to it.
        mPagerAdapter = new VideoPagerAdapter();

        // 初始化ViewPager
        mViewPager = new VideoViewPager(context);
        // Adds the over-scroll library's edge effect to the pager, so dragging past the first or
        // last page gives visual feedback instead of a hard stop.
        OverScrollDecoratorHelper.setUpOverScroll(this.mViewPager);
        mViewPager.setAdapter(mPagerAdapter);
        // With a limit of 1 the pager keeps at most the primary page and one neighbour on each
        // side; pages farther away go through destroyItem and into the adapter's recycler queue.
        mViewPager.setOffscreenPageLimit(1);
        this.addView(mViewPager, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // 初始化接收设备连接状态更新广播
        mDeviceConnectionStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Extras are read with defaults: a missing state becomes 0 and a missing changed
                // flag becomes false, so such an intent can only take the restart-playback path,
                // never a rebuild.
                String deviceSn = intent.getStringExtra("extra_device_sn");
                int connectionState = intent.getIntExtra("extra_connection_state", 0);
                boolean channelChanged = intent.getBooleanExtra("extra_channel_changed",
                        false);
                onDeviceConnectionStateChanged(deviceSn, connectionState, channelChanged);
            }
        };
    }

    /**
     * The first channel of the current page is captured before the adapter rebuilds, so that after
     * a channel-list change the pager can jump to wherever that channel now sits.
     */
    void onDeviceConnectionStateChanged(String deviceSn, int connectionState, boolean channelChanged) {
        Channel firstChannel = null;
        // An empty current page leaves firstChannel null; getPageOfChannel then returns -1 and no
        // page change is made.
        if (!mPagerAdapter.mCurrentChannels.isEmpty())
            firstChannel = mPagerAdapter.mCurrentChannels.get(0);

        // True only when the device is in the list and its channel list changed. Example on a 2×2
        // grid: if the captured channel moves from index 4 to 9, it now sits on page 9 / 4 = 2.
        if (mPagerAdapter.onDeviceConnectionStateChanged(deviceSn, connectionState, channelChanged)) {
            int pageIndex = getPageOfChannel(firstChannel);
            // isValidPage filters out -1 and pages beyond the new page count; the pager is not
            // moved when it already shows that page.
            if (isValidPage(pageIndex) && getCurrentPage() != pageIndex)
                setCurrentPage(pageIndex);
        }
    }

    /**
     * 设置页面边框样式
     * @param d 页面边框样式
     * @param pixels 页面边框宽度（单位：像素）
     */
    public void setPageMargin(Drawable d, int pixels) {
        // The drawable is painted in the gap between adjacent pages while swiping; the gap width
        // is in pixels.
        mViewPager.setPageMarginDrawable(d);
        mViewPager.setPageMargin(pixels);
    }

    /**
     * 设置视频窗口间距
     * @param xPixels 横向间距（单位：像素）
     * @param yPixels 纵向间距（单位：像素）
     */
    public void setVideoViewMargin(int xPixels, int yPixels) {
        // Only stored here; prepareView applies the margins when a page view is next prepared, so
        // pages already on screen keep the old spacing until they are prepared again.
        mPagerAdapter.mVideoXMargin = xPixels;
        mPagerAdapter.mVideoYMargin = yPixels;
    }

    /**
     * 设置视频字节流类型（注：仅单网格时生效）
     * @param videoType 码流类型
     */
    public void setVideoType(int videoType) {
        // The adapter keeps only the three named stream types and turns any other value into the
        // speed type, restarting the current page when auto-play is on.
        mPagerAdapter.setVideoType(videoType);
    }

    /**
     * 获取视频字节流类型
     * @return videoType 码流类型
     */
    public int getVideoType() {
        return mPagerAdapter.mVideoType;
    }

    /**
     * 设置视频是否开启声音（注：仅单网格时生效）
     * @param enabled 是否开启声音
     */
    public void setSound(boolean enabled) {
        // The adapter applies the flag at once only to the first channel of a single-cell grid;
        // multi-cell pages are always started with sound off.
        mPagerAdapter.setSound(enabled);
    }

    /**
     * 获取视频是否已开启声音
     * @return 是否开启声音
     */
    public boolean getSound() {
        return mPagerAdapter.mEnableSound;
    }

    /**
     * 设置视频播放速度
     * @param speed 视频播放速度
     */
    public void setSpeed(float speed) {
        // Applied at once to every channel on the current page, and again to each channel when a
        // page is started.
        mPagerAdapter.setSpeed(speed);
    }

    /**
     * 设置视频图像是否填满（注：仅单网格时生效）<br/>
     *
     * @param scaleType 视频填满类型（{@link GesturePlaySurfaceView.ScaleType#FIT_XY}
     *                  {@link GesturePlaySurfaceView.ScaleType#FIT_CENTER}
     *                  {@link GesturePlaySurfaceView.ScaleType#CENTER_CROP}）
     */
    public void setScaleType(GesturePlaySurfaceView.ScaleType scaleType) {
        // A null type makes the adapter throw NullPointerException; a new type is pushed to the
        // current page's cells, but only single-cell grids use it.
        mPagerAdapter.setScaleType(scaleType);
    }

    /**
     * 获取视频播放是否填满图像（注：仅单网格时生效）
     * @return videoType 视频填满类型（{@link GesturePlaySurfaceView.ScaleType#FIT_XY}
     *                   {@link GesturePlaySurfaceView.ScaleType#FIT_CENTER}
     *                   {@link GesturePlaySurfaceView.ScaleType#CENTER_CROP}）
     */
    public GesturePlaySurfaceView.ScaleType getScaleType() {
        return mPagerAdapter.mScaleType;
    }

    /**
     * 设置视频是否开启图像手势（注：仅单网格时生效）
     * @param enabled 是否开启图像手势
     */
    public void setVideoGesture(boolean enabled) {
        // Gesture setters update one adapter flag and rebuild the flags of the current page only;
        // other pages get the new flags when they become primary.
        mPagerAdapter.setVideoGesture(enabled);
    }

    /**
     * 获取视频是否已开启图像手势
     * @return videoGesture 是否开启图像手势
     */
    public boolean getVideoGesture() {
        return mPagerAdapter.mVideoGesture;
    }

    /**
     * 设置视频是否开启网格手势<br/>
     * 网格手势包括：双击切换网格/单窗口
     * @param enabled 是否开启网格手势
     */
    public void setGridGesture(boolean enabled) {
        mPagerAdapter.setGridGesture(enabled);
    }

    /**
     * 获取视频是否已开启网格手势
     * @return videoGesture 是否开启网格手势
     */
    public boolean getGridGesture() {
        return mPagerAdapter.mGridGesture;
    }

    /**
     * 设置视频是否开启滑动调节亮度手势<br/>
     * 调节亮度包括：滑动左半屏且未放大
     * @param enabled 是否开启亮度调节手势
     */
    public void setAdjustBrightnessGesture(boolean enabled) {
        mPagerAdapter.setAdjustBrightnessGesture(enabled);
    }

    /**
     * 获取视频是否已开启滑动调节亮度手势
     * @return videoGesture 是否开启亮度调节手势
     */
    public boolean getAdjustBrightnessGesture() {
        return mPagerAdapter.mAdjustBrightnessGesture;
    }

    /**
     * 设置视频是否开启滑动调节音量手势<br/>
     * 调节音量包括：滑动右半屏且未放大
     * @param enabled 是否开启音量调节手势
     */
    public void setAdjustVolumeGesture(boolean enabled) {
        mPagerAdapter.setAdjustVolumeGesture(enabled);
    }

    /**
     * 获取视频是否已开启滑动调节音量手势
     * @return videoGesture 是否开启音量调节手势
     */
    public boolean getAdjustVolumeGesture() {
        return mPagerAdapter.mAdjustVolumeGesture;
    }

    /**
     * 设置是否开启左右滑动页面手势
     * @param enabled 是否开启左右滑动页面手势
     */
    public void setScrollGesture(boolean enabled) {
        // When false the pager neither intercepts nor consumes touches, so swipes no longer change
        // pages and the touches still reach the cells.
        mViewPager.setScrollGesture(enabled);
    }

    /**
     * 获取左右滑动页面手势开关状态
     * @return 左右滑动页面手势开关状态
     */
    public boolean getScrollGesture() {
        return mViewPager.mScrollGesture;
    }

    /**
     * 表示当页面改变或通道列表改变时，是否自动播放视频（默认为false，该设备、通道上线时也会自动重连视频）
     * @param enabled 是否自动播放视频
     */
    public void setAutoPlayPreviewVideo(boolean enabled) {
        // Only a flag: it takes effect on the next page change, connection event, video-type
        // change or onResume, not immediately.
        mPagerAdapter.mAutoPlayPreviewVideo = enabled;
    }

    /**
     * 查询是否开启视频页码改变时自动播放窗口视频功能
     * @return 是否自动播放视频
     */
    public boolean getAutoPlayPreviewVideo() {
        return mPagerAdapter.mAutoPlayPreviewVideo;
    }

    /**
     * 设置网格视频视图翻页监听器
     * @param l 网格视频视图翻页监听器
     */
    public void setOnVideoGridPageChangeListener(OnVideoGridPageChangeListener l) {
        mOnVideoGridPageChangeListener = l;
    }

    /**
     * 设置网格点击监听器
     * @param l 网格点击监听器
     */
    public void setOnItemClickListener(OnItemClickListener l) {
        mOnItemClickListener = l;
        // If no page is primary yet, onChangeGesture does nothing and the flags are applied when
        // setPrimaryItem first runs.
        mPagerAdapter.onChangeGesture(getCurrentPageView());
    }

    /**
     * 设置网格长按监听器
     * @param l 网格长按监听器
     */
    public void setOnItemLongClickListener(OnItemLongClickListener l) {
        mOnItemLongClickListener = l;
        mPagerAdapter.onChangeGesture(getCurrentPageView());
    }

    /**
     * 设置播放设备通道列表（注：该列表应预先设置），并刷新
     * @param deviceChannels 播放设备通道列表（可为null）
     */
    public void setDeviceChannels(List<DeviceChannel> deviceChannels) {
        // Switches the adapter to multi-device mode, in which channels of all listed devices are
        // laid out one after another.
        mPagerAdapter.setDeviceChannels(deviceChannels);
    }

    /**
     * 设置播放设备列表（注：该列表应预先设置），并刷新
     * @param devices 播放设备列表（可为null）
     */
    public void setDevices(List<Device> devices) {
        // Each device is wrapped in a DeviceChannel with only its device field set; a null list is
        // passed on as null, which clears the grid.
        List<DeviceChannel> deviceChannels = null;
        if (devices != null) {
            deviceChannels = new ArrayList<>();
            for (Device device : devices) {
                DeviceChannel dc = new DeviceChannel();
                dc.device = device;
                deviceChannels.add(dc);
            }
        }
        // Passing the same list content again is ignored by the adapter unless it was in
        // single-device mode.
        setDeviceChannels(deviceChannels);
    }

    /**
     * 设置播放设备通道（注：设备应预先设置），并刷新
     * @param dc 播放设备通道（可为null）
     */
    public void setDeviceChannel(DeviceChannel dc) {
        // Switches the adapter to single-device mode; it returns early if the same device object
        // is already shown in that mode.
        mPagerAdapter.setDeviceChannel(dc);
    }

    /**
     * 设置播放设备（注：该设备应预先设置），并刷新
     * @param device 播放设备（可为null）
     */
    public void setDevice(Device device) {
        // A null device gives a null DeviceChannel, which empties the adapter's list and shows a
        // single empty page.
        DeviceChannel dc = null;
        if (device != null) {
            dc = new DeviceChannel();
            dc.device = device;
        }
        setDeviceChannel(dc);
    }

    /**
     * 查询播放设备通道列表
     * @return 播放设备通道列表（返回值不会为null）
     */
    public List<DeviceChannel> getDeviceChannels() {
        // A copy of the adapter's final, non-null list, so callers cannot change the adapter's
        // contents through it.
        return new ArrayList<>(mPagerAdapter.mDeviceChannels);
    }

    /**
     * 查询是否支持零通道网格
     * @return 是否支持零通道网格
     */
    public boolean isSupportGridSizeZeroChannel() {
        // The zero channel is looked up only by setDeviceChannel; setDeviceChannels resets it to
        // null, so multi-device mode never supports it.
        return (mPagerAdapter.mDeviceZeroChannel != null);
    }

    /**
     * 设置当前播放视频网格大小是零通道（注：仅单一设备、支持零通道时生效）
     */
    public void setGridSizeZeroChannel() {
        // Does nothing when unsupported. The enable flag must be set before setGridSize, which
        // keeps showZeroChannel true only while that flag is on.
        if (isSupportGridSizeZeroChannel()) {
            mPagerAdapter.mEnableZeroChannel = true;
            mPagerAdapter.setGridSize(1, 1, true);
        }
    }

    /**
     * 设置当前播放视频网格大小
     * @param rows 网格行数（小于{@link VideoGridPagerView.VideoPagerAdapter#MIN_ROW_COUNT}时取该值）
     * @param columns 网格列数（小于{@link VideoGridPagerView.VideoPagerAdapter#MIN_COLUMN_COUNT}时取该值）
     */
    public void setGridSize(int rows, int columns) {
        // Clearing the enable flag first makes setGridSize store showZeroChannel as false whatever
        // was shown before.
        mPagerAdapter.mEnableZeroChannel = false;
        mPagerAdapter.setGridSize(rows, columns, false);
    }

    /**
     * 查询视频网格行数
     * @return 视频网格行数
     */
    public int getGridRowCount() {
        return mPagerAdapter.mRowCount;
    }

    /**
     * 查询视频网格列数
     * @return 视频网格列数
     */
    public int getGridColumnCount() {
        return mPagerAdapter.mColumnCount;
    }

    /**
     * 表示当前播放视频网格是否仅为1个
     * @return 为单网格时，返回true
     */
    public boolean isSingleGrid() {
        return (mPagerAdapter.isSingleGrid());
    }

    /**
     * 查询播放视频网格页数总数
     * @return 视频网格页数
     */
    public int getPageCount() {
        // Never below 1, since onDataSetChanged clamps the page count, so an empty grid still has
        // one page.
        return mPagerAdapter.getCount();
    }

    /**
     * 查询指定页码有效性
     * @param page 页码（0-based）
     * @return 该页码是否有效
     */
    public boolean isValidPage(int page) {
        return (mPagerAdapter.isValidPage(page));
    }

    /**
     * 查询指定页码视频网格内的通道
     * @param page 页码（0-based）
     * @return 该页码视频网格内的所有通道
     */
    public List<Channel> getChannelsInPage(int page) {
        // Returns a new list, empty for an invalid page; the last page may hold fewer channels
        // than there are cells.
        return mPagerAdapter.getChannelsInPage(page);
    }

    /**
     * 查询指定通道所在页码
     * @param channel 指定通道
     * @return 通道所在页码（0-based），如果=-1表示找不到
     */
    public int getPageOfChannel(Channel channel) {
        return mPagerAdapter.getPageOfChannel(channel);
    }

    /**
     * 查询指定通道所在页码<br/>
     * （注：同getPageOfChannel(Channel)规则）
     * @param deviceSn 通道所属设备Sn
     * @param channelIndex 通道所属设备序号
     * @return 通道所在页码（0-based），如果=-1表示找不到
     */
    public int getPageOfChannel(String deviceSn, int channelIndex) {
        return mPagerAdapter.getPageOfChannel(deviceSn, channelIndex);
    }

    /**
     * 设置当前页码（0-based）
     * @param page 当前页码
     */
    public void setCurrentPage(int page) {
        // Jumps without animation.
        setCurrentPage(page, false);
    }

    /**
     * 设置当前页码（0-based）
     * @param page 当前页码
     * @param smoothScroll 切换页面时是否带动画效果
     */
    public void setCurrentPage(int page, boolean smoothScroll) {
        // Once the pager settles on the new item, the adapter's setPrimaryItem stops the old page,
        // starts the new one if auto-play is on, and fires the page-change callbacks.
        mViewPager.setCurrentItem(page, smoothScroll);
    }

    /**
     * 查询当前页码
     * @return 当前页码（0-based）
     */
    public int getCurrentPage() {
        return mViewPager.getCurrentItem();
    }

    /**
     * 查询当前页码的视频网格视图
     * @return 当前页码的视频网格视图
     */
    public GridVideoView getCurrentPageView() {
        // May be null before any page has become primary, or right after the primary page was
        // destroyed during a rebuild.
        return mPagerAdapter.mCurrentPageView;
    }

    /**
     * 刷新当前页（仅未播放视频时有效）
     */
    public void refreshCurrentPage() {
        mPagerAdapter.refreshCurrentPage();
    }

    /**
     * 查询当前页码的通道列表
     * @return 当前页码的通道列表（返回值不会为null）
     */
    public List<Channel> getCurrentPageChannels() {
        // Returns the adapter's own list rather than a copy; it is cleared and refilled on every
        // page change and data change.
        return mPagerAdapter.mCurrentChannels;
    }

    /**
     * 查询当前正在播放的设备
     * @return 当前正在播放的设备（可能为null）
     */
    public Device getCurrentDevice() {
        // The parent device of the first channel on the current page, or null when the page is
        // empty.
        return mPagerAdapter.mCurrentDevice;
    }

    /**
     * 开始当前页码的所有网格视频
     * @param startTime 播放的历史视频开始时间
     * @return 视频播放是否成功
     */
    public boolean startVideo(long startTime) {
        // Returns false when no page is primary yet; otherwise true, even if the page has no
        // channels and only shows the empty-page message.
        return mPagerAdapter.startVideo(mPagerAdapter.mCurrentPageView, mPagerAdapter.mCurrentChannels, startTime);
    }

    /**
     * 停止当前页码的所有网格视频
     */
    public void stopVideo() {
        // Stops any recording first, then every cell, keeping each cell's last frame on screen.
        mPagerAdapter.stopVideo(mPagerAdapter.mCurrentPageView, true);
    }

    /**
     * 查询视频是否正在播放
     * @return 视频是否正在播放
     */
    public boolean isPlaying() {
        return mPagerAdapter.mVideoPlaying;
    }

    /**
     * 抓拍当前页码的视频网格图像（注：仅在有实际视频画面时有效）
     * @param account 抓拍所属账户
     * @return 抓拍保存的图片文件列表
     */
    public List<File> snapshot(Account account) {
        // The account is dereferenced at once, so it must not be null; channels that return no
        // picture are skipped and produce no file.
        return (mPagerAdapter.snapshot(account));
    }

    /**
     * 开始录像当前页码的视频网格图像（注：仅在有实际视频画面时有效）
     * @param account 录像所属账户
     * @param l 完成回调监听器（可为null）
     * @return 录像是否成功
     */
    public boolean startRecord(Account account, OnRecordListener l) {
        // Returns false if recording is already running or the account has no record directory.
        return (mPagerAdapter.startRecord(account, l));
    }

    /**
     * 停止录像
     */
    public void stopRecord() {
        mPagerAdapter.stopRecord();
    }

    /**
     * 查询视频是否正在录像
     * @return 正在录像中则返回true
     */
    public boolean isRecording() {
        return (mPagerAdapter.isRecording());
    }

    /**
     * Called once per recording session, posted to the UI thread after every channel's file has
     * been checked; the list holds only files that passed the size and duration checks.
     */
    public interface OnRecordListener {
        /**
         * 录像结束
         * @param recordFiles 录制的视频文件列表
         */
        public void onRecordStopped(List<File> recordFiles);
    }

    /**
     * 暂停组件（可由宿主在onPause时调用）
     */
    public void onPause() {
        // 结束视频播放
        stopVideo();

        // 停止所有设备
        for (DeviceChannel dc : mPagerAdapter.mDeviceChannels) {
            // Stopping the cells alone leaves the devices' connections open; stopAll is called on
            // every listed device so nothing keeps running while paused.
            if (dc.device != null) dc.device.stopAll();
        }

        // 反注册接收设备连接状态更新广播
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getContext());
        // Any exception from unregistering is printed and swallowed so pausing cannot fail here.
        try {
            lbm.unregisterReceiver(mDeviceConnectionStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 重新开启组件（可由宿主在onResume时调用）
     */
    public void onResume() {
        // 注册接收设备连接状态更新广播
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getContext());
        try {
            // The action must match what the connection-state sender broadcasts; the extras it
            // carries are read in initView's receiver.
            IntentFilter filter = new IntentFilter("action.ydt.device_connection_state_changed");
            lbm.registerReceiver(mDeviceConnectionStateReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Auto-play on resume starts only the current page, from start time 0.
        if (mPagerAdapter.mAutoPlayPreviewVideo) {
            // 若设置自动播放视频，开启当前页所有网格的视频
            startVideo(0);
        }
    }

    /**
     * 自定义翻页适配器
     */
    protected class VideoPagerAdapter extends PagerAdapter {
        /** 常量 */
        static final int MIN_PAGE_COUNT = 1;
        /**
         * Grid sizes below these minimums are clamped up to them; 1×1 is the single-grid mode that
         * unlocks stream type, sound, scale type and image gestures.
         */
        static final int MIN_ROW_COUNT = 1;
        static final int MIN_COLUMN_COUNT = 1;
        /**
         * 256 × 1024 = 262144 bytes; recordings larger than this are accepted without reading
         * their duration.
         */
        static final long ENOUGH_RECORD_FILE_LENGTH = 256L * 1024L;
        /**
         * 4 × 1024 = 4096 bytes; recordings smaller than this are rejected and deleted.
         */
        static final long MIN_RECORD_FILE_LENGTH = 4L * 1024L;
        /**
         * 3000 ms; recordings between the two size limits must last at least this long to be kept.
         */
        static final int MIN_RECORD_FILE_DURATION = 3 * 1000;

        /** 成员变量 */
        boolean mGroupByDevice = true;
        /**
         * Source list for the grid. mGroupByDevice is true after setDeviceChannel (this list then
         * holds at most one entry) and false after setDeviceChannels.
         */
        final List<DeviceChannel> mDeviceChannels = new ArrayList<>();

        /**
         * The first zero channel of the single device found by setDeviceChannel; null in
         * multi-device mode or when the device has none.
         */
        Channel mDeviceZeroChannel = null;
        /**
         * Flat ordered list of every channel shown; page p covers indices p × cells up to the next
         * page start.
         */
        final List<Channel> mAllChannels = new ArrayList<>();
        /**
         * Copy of the primary page's slice of mAllChannels, refilled in setPrimaryItem; snapshot,
         * record, speed and sound act on it.
         */
        final List<Channel> mCurrentChannels = new ArrayList<>();

        /**
         * Compared by reference in setPrimaryItem to decide whether onCurrentDeviceChanged fires.
         */
        Device mCurrentDevice = null;
        GridVideoView mCurrentPageView = null;
        /**
         * Destroyed page views are queued here with their channels cleared and reused by
         * instantiateItem before any new view is created.
         */
        final Queue<GridVideoView> mPagerRecycler = new LinkedList<>();
        /**
         * One shared record session: every per-channel record callback adds and removes entries in
         * this object.
         */
        RecordTask mRecordTask = new RecordTask();

        /** 网格内视频 (ViewPager页内容) */
        int mRowCount = MIN_ROW_COUNT;
        /**
         * Current column count; with mRowCount it forms the hashCode that tags page views.
         */
        int mColumnCount = MIN_COLUMN_COUNT;
        /**
         * The last multi-cell size, restored when a double tap leaves single view; starting at 2×2
         * means the first exit from single view goes to a 2×2 grid.
         */
        int mLastRowCount = 2;
        int mLastColumnCount = 2;
        /**
         * Recomputed in onDataSetChanged as the ceiling of channels per cell count, never below 1.
         */
        int mPageCount = MIN_PAGE_COUNT;
        int mVideoXMargin = 0;
        int mVideoYMargin = 0;
        /**
         * Used only for single-cell grids; multi-cell pages are always started with the speed
         * type.
         */
        int mVideoType = Channel.VIDEO_TYPE_SPEED;
        boolean mEnableSound = false;
        /**
         * mEnableZeroChannel records that zero-channel mode was chosen; mShowZeroChannel tells
         * whether the single cell currently shows the zero channel instead of sub-channels.
         */
        boolean mEnableZeroChannel = false;
        boolean mShowZeroChannel = false;
        float mSpeed = 1.0f;
        /**
         * Only single-cell grids use this; multi-cell pages are forced to FIT_XY in prepareView
         * and onChangeScaleType.
         */
        GesturePlaySurfaceView.ScaleType mScaleType = GesturePlaySurfaceView.ScaleType.FIT_XY;
        boolean mVideoGesture = false;
        boolean mGridGesture = false;
        boolean mAdjustVolumeGesture = false;
        boolean mAdjustBrightnessGesture = false;
        boolean mAutoPlayPreviewVideo = false;
        /**
         * Set true once any cell of a non-empty page is started and false by stopVideo;
         * refreshCurrentPage does nothing while it is true.
         */
        boolean mVideoPlaying = false;

        /**
         * A fingerprint of every field that shapes the page layout. prepareView stamps it on each
         * page view, and getItemPosition compares it after a rebuild. One more row changes it by
         * 31^4 = 923521, wrapping on int overflow, so a changed layout means a changed tag.
         */
        @Override
        public int hashCode() {
            int result = mDeviceChannels.hashCode();
            result = 31 * result + mAllChannels.hashCode();
            result = 31 * result + mRowCount;
            result = 31 * result + mColumnCount;
            result = 31 * result + mPageCount;
            result = 31 * result + (mEnableZeroChannel ? 1 : 0);
            result = 31 * result + (mShowZeroChannel ? 1 : 0);
            return result;
        }

        @Override
        public int getItemPosition(Object object) {
            // The tag is the Integer stamped by prepareView, or null after recycleView;
            // POSITION_NONE makes the pager destroy the page and instantiate a fresh one.
            GridVideoView gvv = (GridVideoView)object;
            if (gvv.getTag() == null || hashCode() != ((Integer)gvv.getTag()).intValue()) {
                return POSITION_NONE;
            }
            return POSITION_UNCHANGED;
        }

        @Override
        public int getCount() {
            // Page count from the last onDataSetChanged, so the pager never sees zero pages.
            return mPageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page objects are the GridVideoView instances themselves.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A pooled view is reused when one is available; a new view is created only when the
            // pool is empty.
            GridVideoView gvv = mPagerRecycler.poll();
            if (gvv == null) {
                gvv = new GridVideoView(getContext());
                Log.i(TAG, "instantiateItem new GridVideoView");
            }

            // Added to the pager before prepareView sets the grid size, margins and channels for
            // this position.
            container.addView(gvv);
            // The channels for this page are sliced from mAllChannels; prepareView also stamps the
            // current hashCode as the view's tag.
            prepareView(gvv, getChannelsInPage(position));

            Log.i(TAG, "instantiateItem position=" + position);

            return gvv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            GridVideoView gvv = (GridVideoView)object;
            // Clearing the pointer means setPrimaryItem treats whichever view comes next as a new
            // page and does the full page-switch work.
            if (mCurrentPageView == gvv)
                mCurrentPageView = null;

            // recycle resources
            recycleView(gvv);
            // Channels are cleared and the tag dropped before removal, so a pooled view holds no
            // channel when reused.
            container.removeView(gvv);
            mPagerRecycler.offer(gvv);

            Log.i(TAG, "destroyItem position=" + position);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The pager calls this repeatedly during layout; the identity check limits the
            // stop/start and callback work to real page switches.
            if (mCurrentPageView != object) {
                // Does nothing when there was no previous page; otherwise also ends any recording
                // and keeps the old page's last frame.
                stopVideo(mCurrentPageView, true);

                mCurrentPageView = (GridVideoView) object;
                // Refilled in place, so the current channels always come from the page at this
                // position under the current grid size.
                mCurrentChannels.clear();
                mCurrentChannels.addAll(getChannelsInPage(position));
                // The previous device is kept for the change callback below, which fires only when
                // the new device is a different object.
                Device lastDevice = mCurrentDevice;
                if (mCurrentChannels.isEmpty()) {
                    mCurrentDevice = null;
                } else {
                    // In multi-device mode a page may mix devices; only the first channel's device
                    // is reported.
                    mCurrentDevice = mCurrentChannels.get(0).getParentDevice();
                }

                // 换成页面后根据网格大小刷新页面缩放类型（单窗口才有效）
                onChangeScaleType(mCurrentPageView);

                // 换成页面后自动切换网格手势（视频/网格手势仅在单窗口时有效）
                onChangeGesture(mCurrentPageView);

                // The new page starts from time 0.
                if (mAutoPlayPreviewVideo) {
                    // 若设置自动播放视频，开启当前页所有网格的视频
                    startVideo(mCurrentPageView, mCurrentChannels, 0);
                }

                // 回调页码改变监听器
                if (mOnVideoGridPageChangeListener != null) {
                    // Called on each real page switch, after playback for the new page has been
                    // started.
                    mOnVideoGridPageChangeListener.onPageChanged(mCurrentPageView, position, mCurrentChannels);
                    // 若当前设备发生改变，回调当前设备改变监听器
                    if (mCurrentDevice != lastDevice)
                        mOnVideoGridPageChangeListener.onCurrentDeviceChanged(mCurrentDevice, lastDevice);
                }

                Log.i(TAG, "setPrimaryItem position=" + position);
            }
        }

        /**
         * 设置播放设备通道列表（注：该列表应预先设置），并刷新
         * @param deviceChannels 播放设备通道列表（可为null）
         */
        void setDeviceChannels(List<DeviceChannel> deviceChannels) {
            // A rebuild happens whenever the adapter was in single-device mode, or when the list
            // differs by List.equals; null never equals the current list, so it always triggers a
            // rebuild.
            if (mGroupByDevice || !mDeviceChannels.equals(deviceChannels)) {
                // 停止视频播放
                stopVideo(mCurrentPageView, false);
                // 停止所有设备
                for (DeviceChannel dc : mDeviceChannels) {
                    // Every old device is stopped before the list is replaced, so no device
                    // leaving the grid keeps streaming.
                    if (dc.device != null) dc.device.stopAll();
                }

                // 全新改写
                mDeviceChannels.clear();
                // Entries are copied one by one into the adapter's own list; a null argument
                // leaves it empty.
                if (deviceChannels != null) {
                    Log.i(TAG, "setDeviceChannels: ");
                    int index = 0;
                    for (DeviceChannel dc : deviceChannels) {
                        mDeviceChannels.add(dc);
                        Log.i(TAG, "[" + (index++) + "] " + dc.device);
                    }
                }

                // Multi-device mode has no zero channel, so it is cleared before the rebuild.
                mGroupByDevice = false;
                mDeviceZeroChannel = null;
                // Rebuilds the channel list and page count; this also clears the current channels
                // until a page becomes primary again.
                onDataSetChanged();
            }
        }

        /**
         * 设置播放设备（注：该设备应预先设置），并刷新<br/>
         * （如当前正在播放相同设备，则该操作会被忽略）
         * @param deviceChannel 播放设备（可为null）
         */
        void setDeviceChannel(DeviceChannel deviceChannel) {
            // An early return only when single-device mode already shows the same device object;
            // the other fields of the DeviceChannel are not compared.
            if (mGroupByDevice && deviceChannel != null
                    && 1 == mDeviceChannels.size()) {
                DeviceChannel existedDc = mDeviceChannels.get(0);
                if (existedDc.device == deviceChannel.device)
                    return;
            }

            // 停止视频播放
            stopVideo(mCurrentPageView, false);
            // 停止所有设备
            for (DeviceChannel dc : mDeviceChannels) {
                // The old device is stopped even when the new one is the same device in a
                // different mode.
                if (dc.device != null) dc.device.stopAll();
            }

            // 全新改写
            mDeviceChannels.clear();
            if (deviceChannel != null) {
                mDeviceChannels.add(deviceChannel);
                Log.i(TAG, "setDeviceChannel: " + deviceChannel.device);
            }

            // Single-device mode starts with no zero channel until the search below finds one.
            mGroupByDevice = true;
            mDeviceZeroChannel = null;
            if (deviceChannel != null) {
                // The zero channel is searched for in getChannels(true), while pages in this mode
                // are built from getChannels(false); the first zero channel found is used.
                List<Channel> channels = deviceChannel.getChannels(true);
                for (Channel channel : channels) {
                    if (channel.isZeroChannel()) {
                        mDeviceZeroChannel = channel;
                        break;
                    }
                }
            }
            // Rebuilds pages for the new device with the current grid size.
            onDataSetChanged();
        }

        /**
         * 设备连接状态更新处理
         * @param deviceSn 设备序列号
         * @param connectionState 设备连接状态
         * @param channelChanged 设备通道列表是否有变更
         * @return 是否已按新的通道列表刷新数据
         */
        boolean onDeviceConnectionStateChanged(String deviceSn, int connectionState, boolean channelChanged) {
            // The device is matched by serial number, ignoring case; the first matching entry is
            // used.
            boolean handled = false;
            Device foundDevice = null;
            for (DeviceChannel dc : mDeviceChannels) {
                if (dc.device != null
                        && dc.device.getDeviceSn().equalsIgnoreCase(deviceSn)) {
                    foundDevice = dc.device;
                    break;
                }
            }
            if (foundDevice != null) {
                // A changed channel list means a full rebuild; returning true lets the outer view
                // move back to the page of the first channel.
                if (channelChanged) {
                    onDataSetChanged();
                    handled = true;
                } else {
                    // Otherwise, if any channel on the current page belongs to that device and
                    // auto-play is on, the whole current page is restarted from time 0.
                    for (Channel channel : mCurrentChannels) {
                        Device device = channel.getParentDevice();
                        if (device.getDeviceSn().equalsIgnoreCase(deviceSn)) {
                            if (mAutoPlayPreviewVideo) {
                                startVideo(mCurrentPageView, mCurrentChannels, 0);
                            }
                            break;
                        }
                    }
                }
            }
            // False whenever no rebuild happened, including when the device is not in the list.
            return handled;
        }

        /**
         * 设置播放视频网格大小
         * @param rows 网格行数
         * @param columns 的网格列数
         * @param showZeroChannel 是否播放零通道（注：仅零通道时该状态才可用）
         */
        void setGridSize(int rows, int columns, boolean showZeroChannel) {
            // Clamped to at least 1×1, so a request of (0, 3) becomes 1×3.
            rows = Math.max(rows, MIN_ROW_COUNT);
            columns = Math.max(columns, MIN_COLUMN_COUNT);
            // When nothing changes there is no rebuild and no callback.
            if (rows != mRowCount
                    || columns != mColumnCount
                    || showZeroChannel != mShowZeroChannel) {
                // The old size is saved only if it was multi-cell. Going 2×2 to 1×1 saves 2×2;
                // then going 1×1 to 3×3 keeps 2×2, since leaving 1×1 saves nothing.
                if (mRowCount > MIN_ROW_COUNT
                        || mColumnCount > MIN_COLUMN_COUNT) {
                    mLastRowCount = mRowCount;
                    mLastColumnCount = mColumnCount;
                }
                mRowCount = rows;
                mColumnCount = columns;
                // A zero-channel view is kept only while zero-channel mode is enabled; otherwise
                // it is forced off.
                if (mEnableZeroChannel) {
                    mShowZeroChannel = showZeroChannel;
                } else {
                    mShowZeroChannel = false;
                }

                // The rebuild runs before the callback, so the listener already sees the new page
                // count and pages.
                onDataSetChanged();
                if (mOnVideoGridPageChangeListener != null) {
                    // 若允许零通道，且当前播放零通道，则showZeroChannel为true，否则为false
                    mOnVideoGridPageChangeListener.onGridSizeChanged(mRowCount, mColumnCount,
                            mEnableZeroChannel && mShowZeroChannel);
                }
            }
        }

        /**
         * 视频网格大小变更或网格视频列表数据变化处理
         */
        void onDataSetChanged() {
            // 清空当前通道
            mCurrentChannels.clear();
            // 清空所有通道
            mAllChannels.clear();
            // Single-device mode uses only the first entry; a single-cell grid showing the zero
            // channel gets that one channel and one page, otherwise the device's channels from
            // getChannels(false).
            if (mGroupByDevice) {
                DeviceChannel dc = mDeviceChannels.isEmpty() ? null : mDeviceChannels.get(0);
                if (dc != null) {
                    // A multi-cell grid in single-device mode never shows the zero channel,
                    // whatever mShowZeroChannel holds.
                    if (isSingleGrid()) {   // 单网格模式下的网格通道列表
                        if (mDeviceZeroChannel != null && mEnableZeroChannel && mShowZeroChannel) {
                            mAllChannels.add(mDeviceZeroChannel);
                        } else {
                            mAllChannels.addAll(dc.getChannels(false));
                        }
                    } else {
                        mAllChannels.addAll(dc.getChannels(false));
                    }
                }
            } else {
                // 按设备通道列表的顺序汇总所有视频通道
                for (DeviceChannel dc : mDeviceChannels) {
                    // Multi-device mode concatenates getChannels(true) of each entry in list
                    // order, skipping entries with no device.
                    if (dc.device != null)
                        mAllChannels.addAll(dc.getChannels(true));
                }
            }

            // 重新获取页数
            int channelCount = mAllChannels.size();
            // Page count is the ceiling of channels over cells: 10 channels on 3×3 gives 10 / 9 =
            // 1 plus 1 for the remainder, 2 pages; 0 channels gives 0, clamped to 1.
            int gridSize = mRowCount * mColumnCount;
            mPageCount = (channelCount / gridSize);
            if ((channelCount % gridSize) != 0)
                ++mPageCount;
            mPageCount = Math.max(mPageCount, 1);

            Log.i(TAG, "onDataSetChanged 包含"
                    + mDeviceChannels.size() + "个设备（共" + mAllChannels.size() + "个通道）"
                    + "，网格" + mRowCount + "*" + mColumnCount + "（共有" + mPageCount + "页）");

            // The pager then asks getItemPosition for each live page; pages whose tag no longer
            // matches hashCode are destroyed and rebuilt, and setPrimaryItem refills the current
            // channels for the new primary view.
            this.notifyDataSetChanged();
        }

        /**
         * 表示当前播放视频网格是否仅为1个
         * @return 为单网格时，返回true
         */
        boolean isSingleGrid() {
            // True only for exactly one row and one column.
            return (MIN_ROW_COUNT == mRowCount && MIN_COLUMN_COUNT == mColumnCount);
        }

        /**
         * 查询指定页码有效性
         * @param page 页码（0-based）
         * @return 该页码是否有效
         */
        boolean isValidPage(int page) {
            // mPageCount is at least 1, so page 0 is always valid, even with no channels.
            return (page >= 0 && page < mPageCount);
        }

        /**
         * 查询指定页码视频网格内的通道
         * @param page 页码（0-based）
         * @return 该页码视频网格内的所有通道
         */
        List<Channel> getChannelsInPage(int page) {
            List<Channel> returnedList = new ArrayList<>();
            // Page 1 of a 2×3 grid with 8 channels gives start 6 and end min(12, 8) = 8, so two
            // channels; any exception is printed and an empty list returned.
            if (isValidPage(page)) try {
                int gridSize = mRowCount * mColumnCount;
                int start = page * gridSize;
                int end = Math.min(start + gridSize, mAllChannels.size());
                returnedList.addAll(mAllChannels.subList(start, end));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return returnedList;
        }

        /**
         * 查询指定通道所在页码
         * @param channel 指定通道
         * @return 通道所在页码（0-based），如果=-1表示找不到
         */
        int getPageOfChannel(Channel channel) {
            // indexOf uses equals; the page is index divided by cells, so index 5 on a 2×2 grid is
            // on page 1. A channel not in the flat list gives -1.
            int ret = -1;
            if (channel != null) {
                int index = mAllChannels.indexOf(channel);
                if (index >= 0) {
                    int gridSize = mRowCount * mColumnCount;
                    ret = (index / gridSize);
                }
            }
            return ret;
        }

        /**
         * 查询指定通道所在页码<br/>
         * （注：同getPageOfChannel(Channel)规则）
         * @param deviceSn 所在设备Sn
         * @param channelIndex 所属设备序号
         * @return 通道所在页码（0-based），如果=-1表示找不到
         */
        int getPageOfChannel(String deviceSn, int channelIndex) {
            int ret = -1;
            // A null or empty serial or a negative index gives -1; the first device with a
            // matching serial supplies the channel, which must also be in the flat list to get a
            // page.
            if (deviceSn != null && !deviceSn.isEmpty() && channelIndex >= 0) {
                // 找到指定通道
                for (DeviceChannel dc : mDeviceChannels) {
                    if (dc.device != null && dc.device.getDeviceSn().equalsIgnoreCase(deviceSn)) {
                        Channel channel = dc.device.getChannel(channelIndex);
                        ret = getPageOfChannel(channel);
                        break;
                    }
                }
            }
            return ret;
        }

        /**
         * 预处理GridVideoView显示（设置各子窗口播放的通道）
         * @param gvv 网格视频视图
         * @param channelList 需要播放的通道列表
         * @return 处理结果
         */
        boolean prepareView(GridVideoView gvv, List<Channel> channelList) {
            // Returns false for a null view or list; otherwise true, whatever the cells contain.
            boolean prepared = true;
            if (gvv == null || channelList == null) {
                prepared = false;
            } else {
                // Margins and grid size are applied first, so the loops below walk the new cell
                // layout.
                gvv.setVideoViewMargin(mVideoXMargin, mVideoYMargin);
                gvv.setGridSize(mRowCount, mColumnCount);

                // 单网格窗口才有按画面自适应/手动缩放画面
                GesturePlaySurfaceView.ScaleType scaleType = isSingleGrid()
                        ? mScaleType : GesturePlaySurfaceView.ScaleType.FIT_XY;
                // Cells map to channels in row-major order: cell (r, c) gets index r × columns +
                // c, so row 1, column 0 of a 2×3 grid takes channel 3; cells past the list get
                // null.
                int channelIndex = 0;
                for (int row=0; row<gvv.getRowCount(); row++) {
                    // The index advances even when a cell view is null, so the mapping stays
                    // positional.
                    for (int column=0; column<gvv.getColumnCount(); column++, channelIndex++) {
                        SingleVideoView videoView = gvv.getVideoView(row, column);
                        if (videoView != null) {
                            videoView.setVideoScaleType(scaleType);
                            Channel channel = null;
                            if (channelIndex < channelList.size())
                                channel = channelList.get(channelIndex);
                            videoView.setChannel(channel);
                            // Each cell shows its last picture instead of a blank surface until
                            // playback starts.
                            videoView.showLastPicture(true);
                        }
                    }
                }

                // Stamps the layout fingerprint that getItemPosition checks after later data
                // changes.
                gvv.setTag(hashCode());
            }
            return prepared;
        }

        /**
         * 预处理GridVideoView销毁（设置各子窗口播放的通道为null）
         * @param gvv 网格视频视图
         * @return 处理结果
         */
        boolean recycleView(GridVideoView gvv) {
            // Returns false only for a null view.
            boolean recycled = true;
            if (gvv == null) {
                recycled = false;
            } else {
                for (int row=0; row<gvv.getRowCount(); row++) {
                    for (int column=0; column<gvv.getColumnCount(); column++) {
                        SingleVideoView videoView = gvv.getVideoView(row, column);
                        if (videoView != null) {
                            Channel channel = null;
                            // Every cell drops its channel before the view goes back into the
                            // recycler pool.
                            videoView.setChannel(channel);
                        }
                    }
                }

                // A null tag makes getItemPosition report POSITION_NONE for this view.
                gvv.setTag(null);
            }
            return recycled;
        }

        /**
         * 设置视频流类型
         * @param videoType 视频流类型
         */
        void setVideoType(int videoType) {
            // Unknown values become the speed type, and setting the current value again does
            // nothing.
            if (mVideoType != videoType) {
                int lastVideoType = mVideoType;
                switch (videoType) {
                    case Channel.VIDEO_TYPE_HD: {
                        mVideoType = Channel.VIDEO_TYPE_HD;
                        break;
                    }
                    case Channel.VIDEO_TYPE_BALANCED: {
                        mVideoType = Channel.VIDEO_TYPE_BALANCED;
                        break;
                    }
                    case Channel.VIDEO_TYPE_SMOOTH: {
                        mVideoType = Channel.VIDEO_TYPE_SMOOTH;
                        break;
                    }
                    default: {
                        mVideoType = Channel.VIDEO_TYPE_SPEED;
                        break;
                    }
                }
                // 按新的视频流类型重新播放
                if (mAutoPlayPreviewVideo) {
                    // The page is restarted only when auto-play is on; otherwise the new type
                    // applies at the next startVideo, and only in single-cell grids.
                    stopVideo(mCurrentPageView, false);
                    startVideo(mCurrentPageView, mCurrentChannels, 0);
                }
            }
        }

        /**
         * 设置是否开启声音
         * @param enabled 视频是否开启声音
         */
        void setSound(boolean enabled) {
            // Applied at once only to the first channel of a single-cell grid; otherwise the flag
            // is used at the next start, where multi-cell grids still force sound off.
            if (mEnableSound != enabled) {
                mEnableSound = enabled;
                if (isSingleGrid() && !mCurrentChannels.isEmpty()) {
                    Channel channel = mCurrentChannels.get(0);
                    channel.setSound(mEnableSound);
                }
            }
        }

        /**
         * 设置视频播放速度
         * @param speed 视频播放速度
         */
        void setSpeed(float speed) {
            // An exact float comparison; any change is pushed to every current channel at once.
            if (mSpeed != speed) {
                mSpeed = speed;
                for (Channel channel : mCurrentChannels) {
                    channel.setVideoSpeed(speed);
                }
            }
        }

        /**
         * 设置视频图像缩放显示类型 <br>
         * 缩放显示类型包括FIT_XY/FIT_CENTER/CENTER_CROP
         * @param scaleType 缩放显示类型
         */
        void setScaleType(GesturePlaySurfaceView.ScaleType scaleType) {
            // Null is rejected before the comparison, so mScaleType never becomes null.
            if (scaleType == null)
                throw new NullPointerException();
            if (mScaleType != scaleType) {
                mScaleType = scaleType;
                onChangeScaleType(mCurrentPageView);
            }
        }

        /**
         * 切换图像缩放显示类型
         * @param gridVideoView 网格视频视图
         */
        void onChangeScaleType(GridVideoView gridVideoView) {
            // Does nothing for a null view; multi-cell grids always get FIT_XY regardless of
            // mScaleType.
            if (gridVideoView != null) {
                // 单网格窗口才有按画面自适应/手动缩放画面
                GesturePlaySurfaceView.ScaleType scaleType = isSingleGrid()
                        ? mScaleType : GesturePlaySurfaceView.ScaleType.FIT_XY;
                for (int row=0; row<gridVideoView.getRowCount(); row++) {
                    for (int column=0; column<gridVideoView.getColumnCount(); column++) {
                        SingleVideoView svv = gridVideoView.getVideoView(row, column);
                        if (svv != null) {
                            svv.setVideoScaleType(scaleType);
                        }
                    }
                }
            }
        }

        /**
         * 设置视频手势状态标记 <br>
         * enable=true表示开启视频手势
         * @param enabled 是否开启视频手势
         */
        void setVideoGesture(boolean enabled) {
            if (mVideoGesture != enabled) {
                mVideoGesture = enabled;
                onChangeGesture(mCurrentPageView);
            }
        }

        /**
         * 设置网格手势状态标记 <br>
         * enable=true表示开启网格手势
         * @param enabled 是否开启网格手势
         */
        void setGridGesture(boolean enabled) {
            if (mGridGesture != enabled) {
                mGridGesture = enabled;
                onChangeGesture(mCurrentPageView);
            }
        }

        /**
         * 设置滑动调节亮度手势状态标记 <br>
         * enable=true表示开启滑动调节亮度手势
         * @param enabled 是否开启滑动调节亮度手势
         */
        void setAdjustBrightnessGesture(boolean enabled) {
            if (mAdjustBrightnessGesture != enabled) {
                mAdjustBrightnessGesture = enabled;
                onChangeGesture(mCurrentPageView);
            }
        }

        /**
         * 设置滑动调节音量手势状态标记 <br>
         * enable=true表示开启滑动调节音量手势
         * @param enabled 是否开启滑动调节音量手势
         */
        void setAdjustVolumeGesture(boolean enabled) {
            if (mAdjustVolumeGesture != enabled) {
                mAdjustVolumeGesture = enabled;
                onChangeGesture(mCurrentPageView);
            }
        }

        /**
         * 切换手势处理类
         * @param gridVideoView 网格视频视图
         */
        void onChangeGesture(GridVideoView gridVideoView) {
            // Builds one bitmask for every cell: tap and long-press bits follow the listeners,
            // scroll and down bits follow the brightness and volume switches, and zoom bits need
            // image gestures plus a single-cell grid.
            if (gridVideoView != null) {
                int enableGestureFlag = 0;

                // 网格元素点击/长按事件响应
                if (mOnItemClickListener != null)
                    enableGestureFlag |= GesturePlaySurfaceView.GESTURE_FLAG_SINGLE_TAP;
                if (mOnItemLongClickListener != null)
                    enableGestureFlag |= GesturePlaySurfaceView.GESTURE_FLAG_LONG_PRESS;

                // 滑动调节屏幕亮度/音量
                if (mAdjustBrightnessGesture || mAdjustVolumeGesture)
                    enableGestureFlag |= GesturePlaySurfaceView.GESTURE_FLAG_SCROLL | GesturePlaySurfaceView.GESTURE_FLAG_DOWN;

                // 图像放大、居中平移、恢复默认大小
                if (mVideoGesture && isSingleGrid())
                    enableGestureFlag |= GesturePlaySurfaceView.GESTURE_FLAG_SCALE | GesturePlaySurfaceView.GESTURE_FLAG_SCROLL
                            | GesturePlaySurfaceView.GESTURE_FLAG_FLING | GesturePlaySurfaceView.GESTURE_FLAG_DOUBLE_TAP;

                // 网格和单视频切换
                enableGestureFlag |= GesturePlaySurfaceView.GESTURE_FLAG_DOUBLE_TAP;

                // Double tap is enabled for every page, as it drives the grid/single switch.
                // Example: with a click listener and brightness on in 2×2, the mask is SINGLE_TAP
                // | SCROLL | DOWN | DOUBLE_TAP.
                for (int row=0; row<gridVideoView.getRowCount(); row++) {
                    for (int column=0; column<gridVideoView.getColumnCount(); column++) {
                        SingleVideoView svv = gridVideoView.getVideoView(row, column);
                        if (svv != null) {
                            GesturePlaySurfaceView vp = svv.getVideoViewport();
                            vp.setEnableGestureFlag(enableGestureFlag);
                            // A new VideoGesture bound to this cell's row and column replaces any
                            // earlier listener on each call.
                            vp.setOnGestureChangeListener(new VideoGesture(gridVideoView, row, column));
                        }
                    }
                }
            }
        }

        /**
         * 开始视频播放
         * @param gridVideoView 网格视频视图
         * @param channelList 需要播放的通道列表
         * @param startTime 播放开始时间
         * @return 处理结果
         */
        boolean startVideo(GridVideoView gridVideoView, List<Channel> channelList, long startTime) {
            // Returns false only for a null view or list; true even when nothing was started.
            boolean started = true;
            if (gridVideoView == null || channelList == null) {
                started = false;
            } else {
                // Multi-cell grids always use the speed type with sound off; only a single cell
                // uses the stored type and sound flag.
                int videoType = Channel.VIDEO_TYPE_SPEED;
                boolean enableSound = false;
                if (isSingleGrid()) {
                    // 获取视频流类型
                    videoType = mVideoType;
                    // 获取声音开关状态
                    enableSound = mEnableSound;
                }

                // The same row-major mapping as prepareView, so each cell restarts with the
                // channel it was prepared with.
                int channelIndex = 0;
                for (int row=0; row<gridVideoView.getRowCount(); row++) {
                    for (int column=0; column<gridVideoView.getColumnCount(); column++, channelIndex++) {
                        SingleVideoView videoView = gridVideoView.getVideoView(row, column);
                        if (videoView != null) {
                            Channel channel = null;
                            if (channelIndex < channelList.size())
                                channel = channelList.get((channelIndex));
                            videoView.setChannel(channel);
                            // An empty page shows the message for that error code in every cell
                            // and starts nothing, leaving mVideoPlaying unchanged.
                            if (channelList.isEmpty()) {
                                // 空白页面的消息提示为无数据
                                videoView.showLastPicture(false);
                                videoView.showLoadingAnimation(false);
                                videoView.setMessage(ManagerError.getErrorMessage(getContext(), -320));
                            } else {
                                if (channel != null) {
                                    // 设置通道声音
                                    channel.setSound(enableSound);
                                    channel.setVideoSpeed(mSpeed);
                                }
                                // Each cell starts from the same startTime; mVideoPlaying turns
                                // true once any cell of a non-empty page is started.
                                videoView.startVideo(startTime, videoType);
                                mVideoPlaying = true;
                            }
                        }
                    }
                }
            }
            return started;
        }

        /**
         * 停止视频播放
         * @param gridVideoView 网格视频视图
         * @param showLastPicture 停止后是否显示最后一帧
         * @return 处理结果
         */
        boolean stopVideo(GridVideoView gridVideoView, boolean showLastPicture) {
            // A null view returns false and leaves any recording running; otherwise recording ends
            // first, then every cell is stopped and reset.
            boolean stopped = false;
            if (gridVideoView != null) {
                // 停止视频录像
                stopRecord();

                for (int row=0; row<gridVideoView.getRowCount(); row++) {
                    for (int column=0; column<gridVideoView.getColumnCount(); column++) {
                        SingleVideoView svv = gridVideoView.getVideoView(row, column);
                        if (svv != null) {
                            svv.stopVideo();
                            svv.showLoadingAnimation(false);
                            // Clears any message and loading animation a cell was showing, so the
                            // stopped cell shows only the frame chosen below.
                            svv.setMessage("");
                            svv.showLastPicture(showLastPicture);
                        }
                    }
                }
                // Cleared for the whole adapter, even though only the given page was stopped.
                mVideoPlaying = false;
                stopped = true;
            }
            return stopped;
        }

        /**
         * 抓拍当前页码的视频网格图像（注：仅在有实际视频画面时有效）
         * @param account 抓拍所属账户
         * @return 抓拍保存的图片文件列表
         */
        List<File> snapshot(Account account) {
            // The account must not be null; the start time is only used to log how long saving
            // took.
            File pictureDir = account.getPictureDir();
            long startTime = System.nanoTime();

            List<File> snapshotFiles = new ArrayList<>();
            if (pictureDir != null) {   // 抓拍目录存在
                // The result of mkdirs is not relied on; the check below decides whether any file
                // is written.
                pictureDir.mkdirs();
                if (pictureDir.isDirectory() && pictureDir.exists()) {   // 确认抓拍目录已创建
                    // Names come from the current time to the millisecond and the channel's place
                    // on the page, one file per channel that returns a picture.
                    SimpleDateFormat nameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US);
                    for (Channel channel : mCurrentChannels) {
                        // A null buffer means the channel gave no picture, and no file is made for
                        // it.
                        byte[] pictureBuffer = channel.snapshot();
                        if (pictureBuffer != null) {
                            // 保存图像到目录内
                            String fileName = nameFormat.format(new Date()) + "_" + mCurrentChannels.indexOf(channel) + ".jpg";
                            boolean saved = false;
                            File snapshotFile = null;
                            OutputStream outFile = null;
                            try {
                                snapshotFile = new File(pictureDir, fileName);
                                outFile = new FileOutputStream(snapshotFile);
                                outFile.write(pictureBuffer);

                                // 将抓拍文件的时间与视频时间对齐
                                long timestamp = channel.getVideoTimestamp();
                                // With a positive video timestamp the file's modified time is set
                                // to it; otherwise it keeps the time of writing.
                                if (timestamp > 0)
                                    snapshotFile.setLastModified(timestamp);
                                saved = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // The stream is closed in finally even when writing failed; saved
                                // turns true only after a full write.
                                if (outFile != null) try { outFile.close(); } catch (IOException e) { e.printStackTrace(); }
                            }
                            // Only files that were fully written are returned; a failed write
                            // still leaves the file on disk.
                            if (saved) snapshotFiles.add(snapshotFile);
                        }
                    }
                    Log.i(TAG, "保存" + snapshotFiles.size() + "张图像，用时" + (System.nanoTime() - startTime) / 1000 / 1000 + "ms");
                }
            }

            // 结束抓拍
            return snapshotFiles;
        }

        /**
         * 开始录像当前页码的视频网格图像（注：仅在有实际视频画面时有效）
         * @param account 录像所属账户
         * @param l 完成回调监听器（可为null）
         * @return 录像是否成功
         */
        boolean startRecord(Account account, OnRecordListener l) {
            // The account must not be null; while recording, or with no record directory, nothing
            // starts and false is returned.
            File recordDir = account.getRecordDir();
            boolean started = false;
            if (!isRecording() && recordDir != null) {  // 录像停止且录像目录存在
                recordDir.mkdirs();
                if (recordDir.isDirectory() && recordDir.exists()) {    // 确认录像目录已创建
                    SimpleDateFormat nameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US);
                    for (Channel channel : mCurrentChannels) {
                        // 录像视频开始录制
                        String fileName = nameFormat.format(new Date()) + "_" + mCurrentChannels.indexOf(channel) + ".mp4";
                        String recordPath = recordDir.getAbsolutePath() + File.separator + fileName;
                        Log.i(TAG, "尝试开始录像：" + recordPath);
                        // The timestamp is taken at start and later used as the file's modified
                        // time if the recording is kept.
                        long timestamp = channel.getVideoTimestamp();
                        // Each channel records to its own file with its own callback; only
                        // channels whose start succeeds join the session and arm the notification.
                        if (channel.startRecord(recordPath, new PlaySDKOnRecordFile(account, channel, timestamp, l))) {
                            mRecordTask.channels.add(channel);
                            mRecordTask.needNotified = true;
                        }
                    }
                    // True when at least one channel started recording.
                    started = isRecording();
                }
            }
            return started;
        }

        /**
         * 停止录像
         */
        void stopRecord() {
            if (isRecording()) {
                // A copy is iterated because onRecordFileEnd removes channels from the shared
                // list.
                List<Channel> channels = new ArrayList<>(mRecordTask.channels);
                for (Channel channel : channels)
                    channel.stopRecord();
                // Cleared at once, so isRecording is false from here on even before the files have
                // been checked.
                mRecordTask.channels.clear();
            }
        }

        /**
         * 表示当前页是否正在录像
         * @return 正在录像中时，返回true
         */
        boolean isRecording() {
            // Recording counts as running while any channel remains in the session.
            return !mRecordTask.channels.isEmpty();
        }

        /**
         * 刷新当前页（仅未播放视频时有效）
         */
        void refreshCurrentPage() {
            // Does nothing while video plays or when no page is primary; it only brings back each
            // cell's last picture.
            if (mCurrentPageView != null && !mVideoPlaying) {
                for (int row=0; row<mCurrentPageView.getRowCount(); row++) {
                    for (int column=0; column<mCurrentPageView.getColumnCount(); column++) {
                        SingleVideoView videoView = mCurrentPageView.getVideoView(row, column);
                        if (videoView != null) {
                            videoView.showLastPicture(true);
                        }
                    }
                }
            }
        }

        /**
         * 录像文件回调处理
         */
        class PlaySDKOnRecordFile implements PlaySDK.OnRecordFileListener {
            /**
             * One instance per recording channel; it remembers that channel, its start timestamp,
             * the account and the listener for the end-of-file check.
             */
            Channel mChannel;
            long mTimestamp;
            boolean mRecordOk;
            OnRecordListener mOnRecordListener;
            Account mAccount;

            PlaySDKOnRecordFile(Account account, Channel channel, long timestamp, OnRecordListener l) {
                mChannel = channel;
                mTimestamp = timestamp;
                mOnRecordListener = l;
                mAccount = account;
                // Starts as a success; an error callback or any failed check below turns it into a
                // failure.
                mRecordOk = true;
            }

            @Override
            public void onRecordErrorFile(PlaySDK player, int flag) {
                // Marks the recording as failed and stops the file, so onRecordFileEnd rejects and
                // deletes it.
                mRecordOk = false;
                player.stopRecordFile();
            }

            @Override
            public void onRecordFileEnd(PlaySDK player, String filePath) {
                // A file is kept when it exists and is over 262144 bytes, or when it is 4096 to
                // 262144 bytes and lasts at least 3000 ms; a 100 KB, 2 s file is deleted.
                File recordFile = new File(filePath);
                long duration = -1L;
                // 判断文件是否存在
                if (mRecordOk && !recordFile.exists())
                    mRecordOk = false;
                // 判断录像时间（>=3s）和大小（>=4k）
                if (mRecordOk) {
                    long length = recordFile.length();
                    if (length < MIN_RECORD_FILE_LENGTH)
                        mRecordOk = false;
                    else if (length > ENOUGH_RECORD_FILE_LENGTH)
                        mRecordOk = true;
                    else {
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        try {
                            mmr.setDataSource(filePath);
                            String fileDuration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            // A missing duration makes Long.valueOf throw NumberFormatException,
                            // which is caught and counted as a failure.
                            duration = Long.valueOf(fileDuration);
                            if (duration < MIN_RECORD_FILE_DURATION)
                                mRecordOk = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                            mRecordOk = false;
                        } finally {
                            // The retriever is released in finally whether or not the duration
                            // could be read.
                            try { mmr.release(); } catch (Exception e) { e.printStackTrace(); }
                        }
                    }
                }
                // 处理录像结果
                if (mRecordOk) {
                    // 将视频文件的时间与历史视频时间对齐
                    if (mTimestamp > 0)
                        recordFile.setLastModified(mTimestamp);
                    // Kept files go into the shared session list; rejected ones are deleted.
                    // duration stays -1 in the log when it was never read.
                    mRecordTask.recordFiles.add(recordFile);
                    Log.i(TAG, "保存录像成功：" + filePath
                            + ", length=" + recordFile.length() + "bytes"
                            + ", duration=" + duration + "ms");
                } else {
                    Log.w(TAG, "保存录像失败：" + filePath
                            + ", length=" + recordFile.length() + "bytes"
                            + ", duration=" + duration + "ms");
                    recordFile.delete();
                }
                // This channel leaves the session before the completion check, so only the last
                // channel to finish triggers the notification.
                mRecordTask.channels.remove(mChannel);
                onPostRecordFileEnd();
            }

            /**
             * 录像结束后统一处理
             */
            void onPostRecordFileEnd() {
                // Runs once no channel is recording. The runnable is posted to the UI thread;
                // needNotified makes the listener fire once per session, and the list it gets is
                // cleared right after it returns.
                if (!isRecording()) {
                    VideoGridPagerView.this.post(new Runnable() {
                        @Override
                        public void run() {
                            // 所有子窗口录像已结束，表示录像流程最终完成
                            if (mRecordTask.needNotified) {
                                if (mOnRecordListener != null)
                                    mOnRecordListener.onRecordStopped(mRecordTask.recordFiles);
                                mRecordTask.needNotified = false;
                            }
                            // 清空列表
                            mRecordTask.channels.clear();
                            mRecordTask.recordFiles.clear();
                        }
                    });
                }
            }
        }

        /**
         * 视频手势
         */
        class VideoGesture extends GesturePlaySurfaceView.SimpleOnGestureChangeListener {
            /**
             * Both thresholds are in the pixel units of MotionEvent coordinates, and the vertical
             * one also sets how far a swipe must move per brightness or volume step.
             */
            static final int VERTICAL_SCROLL_THRESHOLD = 16;
            static final int HORIZONTAL_SCROLL_THRESHOLD = 16;
            /**
             * Reused buffer for getLocationOnScreen, so no array is allocated per scroll event.
             */
            int[] mLocation = new int[2];
            /**
             * Vertical distance gathered across scroll events that did not yet reach a step.
             */
            float mLastDeltaY = 0;
            /**
             * Once a swipe counts as vertical it stays vertical until the next touch down.
             */
            boolean mVerticalScrollFlag = false;

            final GridVideoView mGridVideoView;
            final SingleVideoView mVideoView;

            /**
             * Assertions fail at once if the page or its cell is missing, so every later callback
             * has a non-null cell.
             */
            VideoGesture(GridVideoView gridVideoView, int row, int column) {
                Assert.assertNotNull(gridVideoView);
                mGridVideoView = gridVideoView;
                mVideoView = gridVideoView.getVideoView(row, column);
                Assert.assertNotNull(mVideoView);
            }

            /**
             * Reports the pager's current page and the mapped channel, which for a zero channel is
             * the tapped sub-channel.
             */
            @Override
            public void onImageSingleTapConfirmed(GesturePlaySurfaceView v, RectF mappedRect, MotionEvent event) {
                // 网格元素点击事件响应
                if (mOnItemClickListener != null)
                    mOnItemClickListener.onItemClick(mGridVideoView, getCurrentPage(), getMappedChannel(mappedRect, event));
            }

            @Override
            public void onImageDoubleTap(GesturePlaySurfaceView v, RectF mappedRect, MotionEvent event) {
                // Grid switching happens only when the image is not zoomed: mappedRect is empty or
                // roughly matches the original display rectangle.
                if (mVideoView != null && (mappedRect.isEmpty() || GesturePlaySurfaceView.approximatesRectF(mappedRect, v.getOriginalDisplayRect()))) {
                    // 网格/单视频窗口切换
                    onChangeGridByDoubleTap(mVideoView.getChannel(), getMappedChannel(mappedRect, event));
                }
            }

            @Override
            public void onImageLongPress(GesturePlaySurfaceView v, RectF mappedRect, MotionEvent event) {
                // 网格元素长按事件响应
                if (mOnItemLongClickListener != null)
                    mOnItemLongClickListener.onItemLongClick(mGridVideoView, getCurrentPage(), getMappedChannel(mappedRect, event));
            }

            @Override
            public void onImageDown(GesturePlaySurfaceView v, RectF mappedRect, MotionEvent event) {
                // Each new touch clears the step accumulator and the vertical lock.
                mLastDeltaY = 0.0f;
                mVerticalScrollFlag = false;
            }

            @Override
            public void onImageScroll(GesturePlaySurfaceView v, RectF mappedRect, MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The left or right half is decided by where the swipe began (e1), compared with
                // the horizontal center of the whole grid view on screen.
                if (triggerVerticalScroll(v, mappedRect, e1, e2)) {
                    v.getLocationOnScreen(mLocation);
                    // The start x is converted to screen coordinates by adding the surface's
                    // screen x, so it can be compared with the grid's screen center.
                    float mapMotionX = e1.getX() + mLocation[0];

                    mGridVideoView.getLocationOnScreen(mLocation);
                    float centerX = mLocation[0] + mGridVideoView.getWidth()/2;
                    boolean ret = false;
                    if (mapMotionX < centerX) {
                        if (mAdjustBrightnessGesture) {
                            ret = onAdjustBrightness(mLastDeltaY + distanceY);
                        }
                    } else {
                        if (mAdjustVolumeGesture) {
                            ret = onAdjustVolume(mLastDeltaY + distanceY);
                        }
                    }
                    // A step resets the accumulator; otherwise distance builds up. Deltas 6, 7 and
                    // 5 give sums 6 and 13 with no step, then 18 > 16 steps once and resets.
                    if (ret) {
                        mLastDeltaY = 0.0f;
                    } else {
                        mLastDeltaY += distanceY;
                    }
                    mVerticalScrollFlag = true;
                }
            }

            /**
             * Returns the cell's channel, or null when the cell has none. For a zero channel, a
             * hit inside the image is turned into fractions of it: x 150 in a rect at left 100,
             * width 200 gives 0.25.
             */
            Channel getMappedChannel(RectF mappedRect, MotionEvent event) {
                Channel channel = null;
                if (mVideoView != null) {
                    Channel vChannel = mVideoView.getChannel();
                    if (vChannel != null) {
                        channel = vChannel;
                        if (vChannel.isZeroChannel()
                                && mappedRect != null && !mappedRect.isEmpty()
                                && event != null && mappedRect.contains(event.getX(), event.getY())) {
                            float xRatio = (event.getX() - mappedRect.left) / mappedRect.width();
                            float yRatio = (event.getY() - mappedRect.top) / mappedRect.height();
                            int channelIndex = vChannel.hitTest(xRatio, yRatio);
                            Device device = vChannel.getParentDevice();
                            // The sub-channel hit by the touch is looked up on the zero channel's
                            // parent device.
                            channel = device.getChannel(channelIndex);
                        }
                    }
                }
                return channel;
            }

            /**
             * 双击手势导致网格/单视频窗口切换
             * @param channel 双击通道（对应Channel对象，注意与mappedChannel可能不同，现只考虑零通道时会产生不同）
             * @param mappedChannel 双击位置映射的通道（用于双击零通道放大子通道），可能为null
             */
            void onChangeGridByDoubleTap(Channel channel, Channel mappedChannel) {
                // 点击零通道且存在相应零通道，或者点击视频普通通道
                if (channel != null && mappedChannel != null) {
                    // Nothing happens unless both channels are non-null. setGridSize rebuilds
                    // pages before each getPageOfChannel, so the page is found in the new layout;
                    // 2×2 on index 6 goes to 1×1, page 6.
                    int pageIndex = -1;
                    if (mGroupByDevice) {
                        if (isSingleGrid()) {
                            // With zero-channel support the grid stays 1×1 and only the
                            // zero-channel view is toggled: from the zero channel to the tapped
                            // sub-channel's page, or back to the zero channel.
                            if (mDeviceZeroChannel != null && mEnableZeroChannel) { // 支持零通道
                                if (channel == mDeviceZeroChannel && mShowZeroChannel) {
                                    // 当前播放主零通道，到该零通道所在的单网格子通道页
                                    setGridSize(mRowCount, mColumnCount, false);
                                    pageIndex = getPageOfChannel(mappedChannel);
                                } else {
                                    // 放大主零通道
                                    setGridSize(mRowCount, mColumnCount, true);
                                    pageIndex = getPageOfChannel(mDeviceZeroChannel);
                                }
                            } else if (mGridGesture) {  // 不支持零通道
                                // 当前播放单子通道，到该分裂前的多网格子通道页
                                setGridSize(mLastRowCount, mLastColumnCount, false);
                                pageIndex = getPageOfChannel(channel);
                            }
                        } else if (mGridGesture) {  // 当前播放分裂多网格
                            // 在该设备所在的单网格子通道页
                            setGridSize(1, 1, false);
                            pageIndex = getPageOfChannel(channel);
                        }
                    } else {
                        // Multi-device mode has no zero channel, so double tap only toggles
                        // between 1×1 and the last multi-cell size, and only with grid gestures
                        // on.
                        if (isSingleGrid() && mGridGesture) {  // 当前播放单子通道
                            // 到该分裂前的多网格子通道页
                            setGridSize(mLastRowCount, mLastColumnCount, false);
                            pageIndex = getPageOfChannel(channel);
                        } else if (mGridGesture) {  // 当前播放分裂多网格
                            // 在该设备所在的单网格子通道页
                            setGridSize(1, 1, false);
                            pageIndex = getPageOfChannel(channel);
                        }
                    }

                    // A page of -1, or no switch at all, leaves the pager where it is.
                    if (isValidPage(pageIndex))
                        setCurrentPage(pageIndex);

                    // The logged page is 1-based, so a page not found shows as 0.
                    Log.i(TAG, "onChangeGridByDoubleTap"
                            + " mEnableZeroChannel=" + mEnableZeroChannel
                            + ", channel=" + channel + ", mappedChannel=" + mappedChannel
                            + ", page=" + (pageIndex + 1) + "/" + mPageCount);
                }
            }

            /**
             * 检测上下滑动
             * @param v 图像区域父视图
             * @param mappedRect 图像实际像素区域
             * @param e1 第一个ACTION_DOWN MotionEvent
             * @param e2 最后一个ACTION_MOVE MotionEvent
             * @return 上下滑动则返回true，左右滑动则返回false
             */
            boolean triggerVerticalScroll(GesturePlaySurfaceView v, RectF mappedRect, MotionEvent e1, MotionEvent e2) {
                // Requires one pointer and an unzoomed image; then the swipe is vertical if
                // already locked, or if it moved under 16 px sideways and over 16 px vertically,
                // e.g. 10 px across and 20 px down.
                return (e1.getPointerCount() <= 1
                        && e2.getPointerCount() <= 1
                        && (mVerticalScrollFlag
                        || (!(Math.abs(e1.getX() - e2.getX()) >= HORIZONTAL_SCROLL_THRESHOLD)
                        && !(Math.abs(e1.getY() - e2.getY()) <= VERTICAL_SCROLL_THRESHOLD)))
                        && (mappedRect.isEmpty() || GesturePlaySurfaceView.approximatesRectF(mappedRect, v.getOriginalDisplayRect())));
            }

            /**
             * Steps once when the summed distance is beyond 16 in either direction and returns
             * true; otherwise calls with 0, which only refreshes the popup, and returns false.
             */
            boolean onAdjustBrightness(float distanceY) {
                boolean ret = true;

                if (distanceY > VERTICAL_SCROLL_THRESHOLD) {
                    adjustBrightness(1);
                } else if (distanceY < -VERTICAL_SCROLL_THRESHOLD) {
                    adjustBrightness(-1);
                } else {
                    adjustBrightness(0);
                    ret = false;
                }

                return ret;
            }

            /**
             * Same thresholds as brightness: a step returns true and resets the caller's sum, a
             * zero call only shows the popup.
             */
            boolean onAdjustVolume(float distanceY) {
                boolean ret = true;

                if (distanceY > VERTICAL_SCROLL_THRESHOLD) {
                    adjustVolume(1);
                } else if (distanceY < -VERTICAL_SCROLL_THRESHOLD) {
                    adjustVolume(-1);
                } else {
                    adjustVolume(0);
                    ret = false;
                }

                return ret;
            }

            /**
             * Moves system brightness by 16 per step; the popup's progress scales it from 0..255,
             * so brightness 128 with a maximum progress of 100 gives 50. The log shows the value
             * before the change.
             */
            void adjustBrightness(int absFlag) {
                int brightness = AdjustBrightness.getSystemBrightness(getContext());
                if (absFlag > 0) {
                    AdjustBrightness.setSystemBrightness(getContext(), brightness + 16);
                } else if (absFlag < 0) {
                    AdjustBrightness.setSystemBrightness(getContext(), brightness - 16);
                }
                Log.i(TAG, "调节亮度值=" + brightness);

                AdjustVolumeBrightnessPopupWindow popupWindow = AdjustVolumeBrightnessPopupWindow.getInstance(getContext());
                int progress = (int)((float) AdjustBrightness.getSystemBrightness(getContext()) / 255 * popupWindow.getMaxProgress());
                popupWindow.setBrightnessProgress(progress);

                // The popup is anchored at the root view's center, falling back to this view.
                View view = getRootView();
                if (view == null)
                    view = VideoGridPagerView.this;
                popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
            }

            /**
             * Moves the music stream by one volume step with no flags, so no system volume UI is
             * shown; volume 5 of 15 with a maximum progress of 100 shows 33.
             */
            void adjustVolume(int absFlag) {
                AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (absFlag > 0) {
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, volume + 1, 0);
                } else if (absFlag < 0) {
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, volume - 1, 0);
                }
                Log.i(TAG, "调节音量=" + volume);

                AdjustVolumeBrightnessPopupWindow popupWindow = AdjustVolumeBrightnessPopupWindow.getInstance(getContext());
                int progress = (int)((float) am.getStreamVolume(AudioManager.STREAM_MUSIC) / maxVolume * popupWindow.getMaxProgress());
                popupWindow.setVolumeProgress(progress);

                View view = getRootView();
                if (view == null)
                    view = VideoGridPagerView.this;
                popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
            }
        }

        /**
         * 执行录像任务
         */
        class RecordTask {
            /**
             * Vector lists give synchronized access; record callbacks add and remove entries here,
             * and the runnable posted on the UI thread clears them.
             */
            final List<Channel> channels = new Vector<>();
            final List<File> recordFiles = new Vector<>();
            /**
             * Set each time a channel joins the session and cleared after the listener has been
             * called.
             */
            boolean needNotified = false;
        }
    }

    /**
     * 自定义翻页器，可设置是否允许左右滑动
     */
    protected class VideoViewPager extends ViewPager {
        /**
         * True by default, so page swiping starts enabled.
         */
        boolean mScrollGesture = true;

        public VideoViewPager(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Returning false from both touch methods stops the pager from starting or continuing
            // a page swipe.
            return mScrollGesture && super.onTouchEvent(ev);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return mScrollGesture && super.onInterceptTouchEvent(ev);
        }

        void setScrollGesture(boolean enabled) {
            mScrollGesture = enabled;
        }
    }
}
