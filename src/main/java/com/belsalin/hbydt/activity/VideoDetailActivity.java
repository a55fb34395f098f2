/*
 * Shows one camera channel per ViewPager page in full screen, either as live preview or as
 * recorded playback positioned on a TimeBar, with talkback, snapshot, stream selection, sound,
 * digital zoom and PTZ controls. The page list is built from the service's devices, and each
 * page's TextureView gets a VideoSurfaceCallBack that queues open and close work for its channel
 * on its own single-thread executor. Results come back from SDK listeners, timers and worker
 * threads as Message codes to VideoDetailActivityHandler, which runs on the main thread and
 * updates the loading overlay, the time bar and the menu icons. The current page lives in shared
 * fields (mCurPageChannel, mCurPageSurfaceCallBack, mIsPlayBacking, mCurPlayTime) that clicks,
 * page changes, touches and handler messages all read and rewrite. FindFileThread fetches
 * recording lists for a day range, and TouchListener turns gestures into viewport transforms or
 * repeated PTZ commands.
 */
package com.belsalin.hbydt.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.application.CrashApplication;
import com.belsalin.hbydt.device.Channel;
import com.belsalin.hbydt.device.Device;
import com.belsalin.hbydt.device.Preview;
import com.belsalin.hbydt.service.YDTService;
import com.belsalin.hbydt.widget.PlayBackDateSelectorDialog;
import com.belsalin.hbydt.widget.PromptDialog;
import com.belsalin.hbydt.widget.StreamSetDialog;
import com.belsalin.hbydt.widget.TimeBar;
import com.belsalin.netsdk.ProtRecFile;
import com.belsalin.playsdk.PlaySDK;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as the click listener for every menu button and page surface, as the pager's page listener,
 * and as the TimeBar callback that receives a time the user dragged to.
 */
public class VideoDetailActivity extends Activity implements View.OnClickListener,
		ViewPager.OnPageChangeListener, TimeBar.TimePickedCallBack {
	private final String TAG = "VideoDetailActivity";
	/**
	 * Milliseconds before the header and footer menus hide themselves; each reveal by tap and each
	 * time-bar touch removes the pending hide and restarts this countdown.
	 */
	private final int DELAY_HIDE_TITLE_TIME = 10000;
	/**
	 * Message codes for VideoDetailActivityHandler; worker threads, timers and SDK listeners post
	 * these so all view changes happen on the main thread.
	 */
	private final int HIDE_OPEN_PREVIEW_PROGRESSBAR = 0x100;
	private final int SHOW_OPEN_PREVIEW_PROGRESSBAR = 0x200;
	private final int SURFACE_SIZE_CHANGE = 0x300;
	private final int HIDE_TITLE_AND_TIME_BAR = 0x400;
	private final int DEVICE_STATE_CHANGE = 0x500;
	private final int INIT_TIME_BAR = 0x600;
	private final int PLAY_UPDATE_TIME_BAR = 0x700;
	private final int MOVE_LEFT_UPDATE_TIME_BAR = 0x800;
	private final int MOVE_RIGHT_UPDATE_TIME_BAR = 0x900;
	private final int SELECT_DATE_UPDATE_TIME_BAR = 0x1000;
	private final int OPEN_TALK_ABOUT = 0x1100;
	private final int CLOSE_TALK_ABOUT = 0x1200;
	/**
	 * Period in milliseconds at which PTZControlTimerTask resends the current PTZ command while a
	 * gesture is held.
	 */
	private final int PTZ_CONTROL_TIME_NORMAL = 150;
	/**
	 * Milliseconds the zoom-in or zoom-out arrow animation keeps running after a PTZ pinch ends
	 * before it is stopped and hidden.
	 */
	private final int STOP_ANIMATION_DELAY = 1000;
	/**
	 * Delay before a talkback result is delivered to the handler, so the prompt dialog stays
	 * visible at least this long.
	 */
	private final int TALKBACK_DELAY_PROMPT = 1000;

	/**
	 * Display size in pixels; each page's TextureView is fitted inside it while keeping the
	 * picture's aspect ratio.
	 */
	private int mScreenWidth;
	private int mScreenHeight;
	/**
	 * Size of the most recently available surface texture; the zero-channel grid cells are cut
	 * from it.
	 */
	private int mSurfaceWidth;
	private int mSurfaceHeight;
	private LayoutInflater mInflater;
	private Handler mHandler;
	/**
	 * Whether video sound is on; loaded from the service at start and written back to it on every
	 * toggle.
	 */
	private boolean mIsOpenAudio;
	/**
	 * Stream used when opening preview: 0 and 1 pick their own icon and toast, any other value
	 * picks the third one.
	 */
	private int mStreamType;
	private YDTService mYdtService;
	private DeviceStateReceiver mDeviceStateReceiver;
	/**
	 * The channel, surface callback and online state of the page now shown; most buttons act only
	 * through these three, and they are replaced in onPageSelected and when the current page's
	 * surface becomes available.
	 */
	private Channel mCurPageChannel;
	private VideoSurfaceCallBack mCurPageSurfaceCallBack;
	private boolean mCurChannelIsOnline;
	private PromptDialog mPromptDialog;
	private StreamSetDialog mStreamDialog;
	private MediaPlayer mCameraMediaPlayer;
	private Preview.PTZCtrlCmd mPTZControlCMD;
	private PreLoadUI mPreLoadUI;
	private RelativeLayout mFooterMenuLayout;
	private RelativeLayout mHeaderMenuLayout;
	private LinearLayout mSelectDate;
	private LinearLayout mOpenRealPreview;
	private LinearLayout mBack;
	private LinearLayout mVoiceLayout;
	private LinearLayout mPtzLayout;
	private LinearLayout mStreamLayout;
	private LinearLayout mSnapShotLayout;
	private LinearLayout mAudioOpenOrCloseLayout;
	private TextView mActivityTitle;
	private ImageView mVoice;
	private ImageView mSnapShot;
	private ImageView mStreamChange;
	private ImageView mPTZControl;
	private ImageView mAudioOpenOrClose;
	private ImageView mRealPreviewImg;
	private ImageView mPTZGestureImg;
	/**
	 * Inverted meaning: true when the header and footer menus are hidden, false while they are
	 * shown.
	 */
	private boolean mTitleisVisiable = false;
	/**
	 * Set on ACTION_UP of a plain tap (no pinch, picture not enlarged); onClick runs after that
	 * and toggles the menus only when it is set.
	 */
	private boolean mControlShowTitleOnTouchSurface = false;
	/**
	 * Static, so these are shared by every instance of the activity: whether the picture is zoomed
	 * in, whether PTZ mode is on, and whether single-finger moves may transform the viewport.
	 */
	private static boolean mIsEnlarging = false;
	private static boolean mIsPTZControl = false;
	private static boolean mIsCanEnlarge = true;
	/**
	 * Callbacks of pages whose surface texture is currently available; each adds itself when its
	 * texture appears and removes itself when destroyed, so onPageSelected reaches only pages with
	 * a live surface.
	 */
	private List<VideoSurfaceCallBack> mCallBacks = new ArrayList<VideoSurfaceCallBack>();
	/**
	 * Frame animations taken from the current page's arrow views when a PTZ gesture starts; the
	 * four AddOrSub fields are reused for whichever of the zoom-in or zoom-out sets was loaded
	 * last.
	 */
	private AnimationDrawable mLeftAnimation;
	private AnimationDrawable mUpAnimation;
	private AnimationDrawable mRightAnimation;
	private AnimationDrawable mDownAnimation;
	private AnimationDrawable mLeftUpAddOrSubAnimation;
	private AnimationDrawable mLeftDownAddOrSubAnimation;
	private AnimationDrawable mRightUpAddOrSubAnimation;
	private AnimationDrawable mRightDownAddOrSubAnimation;
	/**
	 * One entry per pager page, in order: for each device its zero channel when it has one, then
	 * its video-enabled channels.
	 */
	private List<Channel> mVideoDeatailData;
	private VideoDetailPagerAdapter mPagerAdapter;
	private ViewPager mViewPager;
	private int mChannelNum;
	/**
	 * Index of the page shown; also the key that lets handler messages tagged with a page position
	 * be ignored when they belong to another page.
	 */
	private int mCurrentPager;
	/**
	 * True while the current page plays a recording rather than live video; set by openPlayBack
	 * and cleared by openPreview.
	 */
	private boolean mIsPlayBacking = false;
	/**
	 * Gate for PLAY_UPDATE_TIME_BAR; cleared whenever the update timer is cancelled so a tick
	 * already queued does not move the bar.
	 */
	private boolean mIsCanUpdateTimeBar = true;
	/**
	 * True while a finger holds the time bar; UpdateTimeBarTask then posts nothing, so the bar
	 * does not jump under the finger.
	 */
	private boolean mIsClickTimeBarFlag = false;
	/**
	 * Time the bar is centred on: the playback start, the latest playback timestamp, or now during
	 * preview.
	 */
	private Calendar mCurPlayTime;
	private ViewGroup view;
	private TimeBar mPlayTimeBar = null;
	private UpdateTimeBarTask mUpdateTimeBarTask = null;
	private Timer mUpdateTimer = null;
	/**
	 * Middle-line time of the bar saved when the device goes offline; playback resumes from it
	 * when the device comes back.
	 */
	private Calendar mLastPlayTimeCalendar = null;
	/**
	 * Allows a tap to toggle the menus in PTZ mode; cleared once a PTZ drag or pinch moves more
	 * than 10 pixels and reset on the next ACTION_DOWN.
	 */
	private boolean mIsShowTitleAndMenuInPtz = true;

	/**
	 * Registers for device state broadcasts, builds the page list and views, and schedules the
	 * first menu hide. initParameterAndUIControl must come before setContentView because it
	 * inflates the root view that is then set.
	 */
	@Override
	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 友盟推送统计应用启动
		PushAgent.getInstance(this).onAppStart();

		// 添加当前Activity到Activitys管理集合中
		CrashApplication.getCrashApplicationInstance().addActivity(this);

		// 获取YDTService对象
		mYdtService = CrashApplication.getCrashApplicationInstance()
				.getMyYDTService(this);

		// 注册设备在线离线状态变化广播接收器
		mDeviceStateReceiver = new DeviceStateReceiver();
		// Only the disconnect action is registered; its "result" extra decides in the handler
		// whether video is reopened or the offline notice is shown.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.hbydt.message.DeviceDisconnect");
		registerReceiver(mDeviceStateReceiver, intentFilter);

		// 设置屏幕常亮
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 设置全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// 初始化当前Activity参数和UI控件
		initParameterAndUIControl(savedInstanceState);

		// 初始化快照音效
		initCameraMediaPlayer();

		// 设置当前屏幕为VideoDetailActivity界面
		setContentView(view);

		// 延迟隐藏标题栏
		Message message = mHandler.obtainMessage();
		// Menus start visible and hide after the delay unless a tap or time-bar touch restarts the
		// countdown.
		message.what = HIDE_TITLE_AND_TIME_BAR;
		mHandler.sendMessageDelayed(message, DELAY_HIDE_TITLE_TIME);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Reopens video for the current page, since onPause closed it. On first start the callback is
	 * still null, so nothing happens here and the surface callback opens the page once its texture
	 * appears.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// 友盟统计页面进入时间
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);

		if (mCurPageSurfaceCallBack != null && mCurChannelIsOnline) {
			showPreLoadView();
			// Playback loads today's recordings and resumes at the bar's last play time; preview
			// loads recordings for the day of mCurPlayTime.
			if (mIsPlayBacking) {
				new FindFileThread(mCurPageChannel, GregorianCalendar
						.getInstance(), INIT_TIME_BAR).start();
				mCurPageSurfaceCallBack.openPlayBack(mPlayTimeBar
						.getLastPlayTime());
			} else {
				new FindFileThread(mCurPageChannel, mCurPlayTime,
						INIT_TIME_BAR).start();
				mCurPageSurfaceCallBack.openPreview();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The same keys are read back in initParameterAndUIControl to restore page, mode and play
		// time.
		outState.putInt("cur_pager_num", mCurrentPager);
		outState.putBoolean("play_back_flag", mIsPlayBacking);
		outState.putLong("cur_play_time", mPlayTimeBar.getLastPlayTime()
				.getTimeInMillis());
	}

	/**
	 * Closes the current video and stops the time-bar ticks; a cancelled Timer cannot be reused,
	 * so the handler builds a new one when buffering next ends.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// 友盟统计页面离开时间
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);

		if (mCurPageSurfaceCallBack != null) {
			mCurPageSurfaceCallBack.closePreviewOrPlayback();
		}
		if (mUpdateTimer != null) {
			mUpdateTimer.cancel();
			mIsCanUpdateTimeBar = false;
		}
		if (mPlayTimeBar != null) {
			mPlayTimeBar.clearTimeBar();
		}
	}

	/**
	 * Unregisters the receiver registered in onCreate and releases the shutter sound player.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// 移除当前Activity到Activitys管理集合中
		CrashApplication.getCrashApplicationInstance().deleteActivity(this);

		// 注销设备在线离线状态变化广播接收器
		unregisterReceiver(mDeviceStateReceiver);

		if (mCameraMediaPlayer != null) {
			mCameraMediaPlayer.release();
			mCameraMediaPlayer = null;
		}
	}

	/**
	 * Handles every menu button and tap on the page surface; the video actions run only when the
	 * current channel is online and open.
	 */
	@Override
	public void onClick(View v) {
		// Snapshot of the mode taken before any case changes it.
		boolean isPlayBackling = mIsPlayBacking;
		switch (v.getId()) {
		// A tap toggles the menus only after TouchListener marked it as a plain tap, and in PTZ
		// mode only if the gesture did not move the camera. Showing the menus restarts the hide
		// countdown; hiding cancels nothing.
		case R.id.video_detail_item:
		case R.id.surface:
			if (mControlShowTitleOnTouchSurface && (mIsShowTitleAndMenuInPtz || !mIsPTZControl)) {
				if (mTitleisVisiable) {
					mHeaderMenuLayout.setVisibility(View.VISIBLE);
					mFooterMenuLayout.setVisibility(View.VISIBLE);
					mTitleisVisiable = false;
					mHandler.removeMessages(HIDE_TITLE_AND_TIME_BAR);
					Message message = mHandler.obtainMessage();
					message.what = HIDE_TITLE_AND_TIME_BAR;
					mHandler.sendMessageDelayed(message, DELAY_HIDE_TITLE_TIME);
				} else {
					mHeaderMenuLayout.setVisibility(View.INVISIBLE);
					mFooterMenuLayout.setVisibility(View.INVISIBLE);
					mTitleisVisiable = true;
				}
			}
			break;
		// Retry after an open failure: reopens in the same mode, playback at the bar's last play
		// time.
		case R.id.reopen_video:
			if (mCurPageSurfaceCallBack != null && mCurChannelIsOnline) {
				showPreLoadView();
				if (isPlayBackling) {
					mCurPageSurfaceCallBack.openPlayBack(mPlayTimeBar
							.getLastPlayTime());
				} else {
					Log.d("openpreview", "reopen: "+mCurPageSurfaceCallBack.mChannel.getChannelName("zh"));
					mCurPageSurfaceCallBack.openPreview();
				}
			}
			break;
		// Back from a channel page first returns to its device's zero-channel page when there is
		// one, otherwise finishes.
		case R.id.back_layout:
			boolean isFinish = true;
			// Steps back by the channel index plus one, e.g. page 7 with channel index 2 gives 7 -
			// 3 = 4; only if page 4 holds a zero channel does the pager move there instead of
			// finishing.
			int index = mCurrentPager - (mCurPageChannel.getChannelIndex() + 1);
			if (index >= 0 && index < mVideoDeatailData.size()) {
				Channel channel = mVideoDeatailData.get(index);
				if (channel != null && channel.isZeroChannel()) {
					mCurrentPager = index;
					isFinish = false;
				}
			}
			if (isFinish) {
				finish();
			} else {
				showPreLoadView();
				mViewPager.setCurrentItem(mCurrentPager);
			}
			break;
		// Opens the date dialog seeded with the current play time.
		case R.id.date_picker:
			PlayBackDateSelectorDialog dialog = new PlayBackDateSelectorDialog(
					this, mCurPlayTime);
			dialog.show();
			break;
		// Leaves playback for live video; MOVE_LEFT loads recordings from the start of yesterday
		// up to now into the bar.
		case R.id.real_preview:
			if (mCurPageSurfaceCallBack != null && isPlayBackling && mCurChannelIsOnline) {
				mCurPageSurfaceCallBack.closePreviewOrPlayback();
				mCurPlayTime = Calendar.getInstance();
				new FindFileThread(mCurPageChannel, mCurPlayTime,
						MOVE_LEFT_UPDATE_TIME_BAR).start();
				showPreLoadView();
				mCurPageSurfaceCallBack.openPreview();
				setRealPreviewImageButtonIcon(mIsPlayBacking);
			}
			break;
		case R.id.ptz_gesture_img:
			mPTZGestureImg.setVisibility(View.GONE);
			break;
		// Talkback can be toggled only while video is open.
		case R.id.talk_back:
		case R.id.talk_back_layout:
			if (mCurChannelIsOnline && mCurPageChannel != null
					&& (mCurPageChannel.isPreviewing() || mCurPageChannel.isPlaybacking())) {
				onTalkBack();
			}
			break;
		// Toggling PTZ is refused while the picture is zoomed in. Entering PTZ mode blocks
		// viewport drag and zoom, hides the menus and shows the gesture hint; leaving it clears
		// the PTZ flag before restoreEnlargeParameter so that call takes effect.
		case R.id.ptz_control:
		case R.id.ptz_control_layout:
			if (mCurChannelIsOnline && mCurPageChannel != null
					&& (mCurPageChannel.isPreviewing() || mCurPageChannel.isPlaybacking()) && !mIsEnlarging) {
				if (mIsPTZControl) {
					Toast.makeText(
							this,
							getResources().getString(
									R.string.ptz_control_finish),
							Toast.LENGTH_SHORT).show();
					// The channel buffer mode is switched to 2 when leaving PTZ mode and to 1 when
					// entering it.
					mCurPageChannel.setBufferMode(2);
					mIsPTZControl = false;

					restoreEnlargeParameter();
					restorePTZControlParameter();
				} else {
					Toast.makeText(this,
							getResources().getString(R.string.ptz_control),
							Toast.LENGTH_SHORT).show();
					mCurPageChannel.setBufferMode(1);
					mTitleisVisiable = true;
					mIsPTZControl = true;
					mIsCanEnlarge = false;
					mPTZGestureImg.setVisibility(View.VISIBLE);
					mHeaderMenuLayout.setVisibility(View.INVISIBLE);
					mFooterMenuLayout.setVisibility(View.INVISIBLE);
				}

				setPTZControlImageButtonIcon();
			}
			break;
		// onSnapPicture returns the saved file path or an empty string on any failure; only a
		// success shows a toast.
		case R.id.snapshot_layout:
		case R.id.snapshot:
			if (mCurChannelIsOnline && mCurPageChannel != null &&
					(mCurPageChannel.isPreviewing() || mCurPageChannel.isPlaybacking())) {
				String tmpStr = onSnapPicture();
				if (!tmpStr.equals("")) {
					// Keeps the folder part of the path, e.g. ".../dir/name.jpeg" becomes
					// ".../dir".
					tmpStr = tmpStr.substring(0, tmpStr.lastIndexOf('/'));
					Toast.makeText(
							this,
							getResources().getString(R.string.picture_save)
									+ tmpStr, Toast.LENGTH_LONG).show();
				}
			}
			break;
		// The stream dialog is offered only in live preview.
		case R.id.stream_change_layout:
		case R.id.stream_change:
			if (mCurPageSurfaceCallBack != null && mCurChannelIsOnline && mCurPageChannel != null && !mIsPlayBacking) {
				mStreamDialog.show();
			}
			break;
		// Sound cannot be toggled during talkback; the new state goes to the channel and is
		// persisted in the service.
		case R.id.audio_open_or_close:
		case R.id.audio_layout:
			if (mCurChannelIsOnline && mCurPageChannel != null &&
					!mCurPageChannel.isTalkbacking() &&
					(mCurPageChannel.isPreviewing() || mCurPageChannel.isPlaybacking())) {
				mIsOpenAudio = !mIsOpenAudio ? true : false;
				if (mCurPageChannel != null) {
					mCurPageChannel.openVideoSound(mIsOpenAudio, mIsPlayBacking);
					if (null != mYdtService) {
						mYdtService.setSoundState(mIsOpenAudio);
					}
				}
				setOpenAudioImageButtonIcon(mIsOpenAudio);
			}
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Switches the active page: the title follows the new page, the page whose callback matches is
	 * opened in live preview with a fresh time bar, and every other page with a live surface has
	 * its talkback and video closed.
	 */
	@Override
	public void onPageSelected(int pageNum) {
		if (pageNum < mVideoDeatailData.size()) {
			String languageStr = CrashApplication
					.getCrashApplicationInstance().getLanguage(this);
			mCurrentPager = pageNum;
			mActivityTitle.setText(mVideoDeatailData.get(pageNum)
					.getChannelName(languageStr));
		}

		// If the new page's surface is not available yet no callback matches here, and
		// onSurfaceTextureAvailable opens it later.
		for (VideoSurfaceCallBack callBack : mCallBacks) {
			if (callBack.mPosition == mCurrentPager) {
				// Playback on the page being left is closed through the old callback before the
				// current fields are replaced.
				if (mIsPlayBacking && mCurPageSurfaceCallBack != null) {
					mCurPageSurfaceCallBack.closePlayBack();
				}
				mPlayTimeBar.reset();
				mCurPageChannel = callBack.mChannel;
				mCurPageSurfaceCallBack = callBack;
				restoreEnlargeParameter();
				restorePTZControlParameter();
				restoreMenuButtonBackground();
				mCurChannelIsOnline = getChannelState();
				// An offline device shows the offline notice over the default image instead of the
				// loading overlay.
				if (mCurChannelIsOnline) {
					showPreLoadView();
					callBack.openPreview();
					mCurPlayTime = GregorianCalendar.getInstance();
					new FindFileThread(mCurPageChannel, mCurPlayTime,
							INIT_TIME_BAR).start();
				} else {
					mPreLoadUI.mPreLoadLayout.setVisibility(View.GONE);
					mPreLoadUI.mOpenFailLayout.setVisibility(View.GONE);
					mPreLoadUI.mDeviceOffline.setVisibility(View.VISIBLE);
					mPreLoadUI.mDefaultImage.setVisibility(View.VISIBLE);
				}
			} else {
				callBack.closeTalkBack();
				callBack.closePreviewOrPlayback();
				mPTZGestureImg.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Receives the time the user dragged the bar to. A time before now reopens as playback at that
	 * time; now or later returns to live preview and recentres the bar on now.
	 */
	@Override
	public void onTimePickedCallback(Calendar pickedTime) {
		GregorianCalendar curSystemTime = new GregorianCalendar();
		if (pickedTime.getTimeInMillis() < curSystemTime.getTimeInMillis()) {
			if (mCurPageSurfaceCallBack != null) {
				mCurPageSurfaceCallBack.closePreviewOrPlayback();
				showPreLoadView();
				mCurPageSurfaceCallBack.openPlayBack(pickedTime);
				setRealPreviewImageButtonIcon(mIsPlayBacking);
			}
		} else {
			// Playback is closed first, and preview is opened only if the channel is not already
			// previewing.
			if (mCurPageSurfaceCallBack != null && mIsPlayBacking) {
				mCurPageSurfaceCallBack.closePlayBack();
			}
			if (!mCurPageSurfaceCallBack.mChannel.isPreviewing()) {
				showPreLoadView();
				mCurPageSurfaceCallBack.openPreview();
				setRealPreviewImageButtonIcon(mIsPlayBacking);
			}

			mCurPlayTime = curSystemTime;
			mPlayTimeBar.setCurrentTime(mCurPlayTime);
		}

		// When the picked day differs from the bar's middle-line day, recordings are reloaded
		// around the picked day and the middle line is moved to it.
		if (pickedTime.get(Calendar.DAY_OF_YEAR) != mPlayTimeBar
				.getLastMiddleLineTime()) {
			// End of the range keeps the current clock time with the picked date, since
			// FindFileThread uses its hour, minute and second as the range end.
			Calendar endDay = GregorianCalendar.getInstance();
			endDay.set(Calendar.YEAR, pickedTime.get(Calendar.YEAR));
			endDay.set(Calendar.MONTH, pickedTime.get(Calendar.MONTH));
			endDay.set(Calendar.DAY_OF_YEAR,
					pickedTime.get(Calendar.DAY_OF_YEAR));
			mCurPlayTime = endDay;
			// An earlier day loads the day before through the picked day; a later day loads the
			// picked day through the day after.
			if (pickedTime.get(Calendar.DAY_OF_YEAR) < mPlayTimeBar
					.getLastMiddleLineTime()) {
				new FindFileThread(mCurPageChannel, mCurPlayTime,
						MOVE_LEFT_UPDATE_TIME_BAR).start();
			} else {
				new FindFileThread(mCurPageChannel, mCurPlayTime,
						MOVE_RIGHT_UPDATE_TIME_BAR).start();
			}
			mPlayTimeBar.setLastMiddleLineTime(pickedTime);
		}
	}

	/**
	 * Moves to a chosen date while keeping the time of day of mCurPlayTime, loads recordings from
	 * the day before to the day after, and reopens video. E.g. with mCurPlayTime at 14:30,
	 * choosing an earlier day plays from 14:30 that day; choosing today when it is 09:00 gives a
	 * future instant, so live preview opens instead.
	 */
	public void playBackBySelectDate(Calendar selectDate) {
		if (mUpdateTimer != null) {
			mUpdateTimer.cancel();
			mIsCanUpdateTimeBar = false;
		}

		// Ticks stop before the date fields are changed so a running tick cannot overwrite
		// mCurPlayTime.
		mCurPlayTime.set(Calendar.YEAR, selectDate.get(Calendar.YEAR));
		mCurPlayTime.set(Calendar.MONTH, selectDate.get(Calendar.MONTH));
		mCurPlayTime.set(Calendar.DAY_OF_YEAR,
				selectDate.get(Calendar.DAY_OF_YEAR));
		new FindFileThread(mCurPageChannel, mCurPlayTime, SELECT_DATE_UPDATE_TIME_BAR).start();
		if (mCurPageSurfaceCallBack != null) {
			mCurPageSurfaceCallBack.closePreviewOrPlayback();
			showPreLoadView();
			if (mCurPlayTime.getTimeInMillis() > GregorianCalendar
					.getInstance().getTimeInMillis()) {
				mCurPlayTime = GregorianCalendar.getInstance();
				mCurPageSurfaceCallBack.openPreview();
			} else {
				mCurPageSurfaceCallBack.openPlayBack(mCurPlayTime);
			}
			setRealPreviewImageButtonIcon(mIsPlayBacking);

			mPlayTimeBar.setCurrentTime(mCurPlayTime);
		}
	}

	/**
	 * Acts only when the dialog's stream differs from the current one. mStreamType is assigned
	 * before openPreview because the open callable copies it when built.
	 */
	public void openPreviewBySetStreamType(StreamSetDialog dialog) {
		if (dialog.getStreamType() != mStreamType) {
			mStreamType = dialog.getStreamType();
			mCurPageSurfaceCallBack.closePreviewOrPlayback();
			showPreLoadView();
			mCurPageSurfaceCallBack.openPreview();

			if (null != mYdtService) {
				mYdtService.setPreviewStreamType(mStreamType);
			}

			if (mStreamType == 0) {
				Toast.makeText(this,
						getResources().getString(R.string.stream_0_preview),
						Toast.LENGTH_SHORT).show();
			} else if (1 == mStreamType) {
				Toast.makeText(this,
						getResources().getString(R.string.stream_1_preview),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this,
						getResources().getString(R.string.stream_2_preview),
						Toast.LENGTH_SHORT).show();
			}
			setStreamChangeImageButtonIcon();
		}
	}

	/**
	 * Does nothing while PTZ mode is on, so callers clear mIsPTZControl first when they want zoom
	 * reset.
	 */
	private void restoreEnlargeParameter() {
		if (!mIsPTZControl) {
			mIsCanEnlarge = true;
			mIsEnlarging = false;
		}
	}

	/**
	 * Leaves PTZ mode and lets taps show the menus again.
	 */
	private void restorePTZControlParameter() {
		mIsPTZControl = false;
		mIsShowTitleAndMenuInPtz = true;
	}

	/**
	 * Brings every menu icon back in line with the channel's talkback state, stream type, sound
	 * flag and mode; PTZ and snapshot icons go to their unchecked form.
	 */
	private void restoreMenuButtonBackground() {
		if (mCurPageChannel != null) {
			if (mCurPageChannel.isTalkbacking()) {
				mVoice.setImageDrawable(getResources().getDrawable(
						R.drawable.voice));
			} else {
				mVoice.setImageDrawable(getResources().getDrawable(
						R.drawable.voice_unchecked));
			}
		}
		mPTZControl.setImageDrawable(getResources().getDrawable(
				R.drawable.ptz_unchecked));
		mSnapShot.setImageDrawable(getResources().getDrawable(
				R.drawable.snapshot_unchecked));
		if (mStreamType == 0) {
			mStreamChange.setImageDrawable(getResources().getDrawable(
					R.drawable.stream_0));
		} else if (mStreamType == 1) {
			mStreamChange.setImageDrawable(getResources().getDrawable(
					R.drawable.stream_1));
		} else {
			mStreamChange.setImageDrawable(getResources().getDrawable(
					R.drawable.stream_2));
		}

		if (mIsOpenAudio) {
			mAudioOpenOrClose.setImageDrawable(getResources().getDrawable(
					R.drawable.audio_checked));
		} else {
			mAudioOpenOrClose.setImageDrawable(getResources().getDrawable(
					R.drawable.audio_unchecked));
		}

		if (mIsPlayBacking) {
			mRealPreviewImg.setImageDrawable(getResources().getDrawable(
					R.drawable.real_preview_unchecked));
		} else {
			mRealPreviewImg.setImageDrawable(getResources().getDrawable(
					R.drawable.real_preview));
		}
	}

	/**
	 * Reads screen size, saved state and service settings, builds the page list and works out the
	 * starting page, then creates the handler and dialogs and inflates the views.
	 */
	private void initParameterAndUIControl(Bundle savedInstanceState) {
		// 获取屏幕分辨率宽高
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		mScreenWidth = outMetrics.widthPixels;
		mScreenHeight = outMetrics.heightPixels;

		// Surface size stays 0 until the first surface texture becomes available.
		mSurfaceWidth = 0;
		mSurfaceHeight = 0;
		if (mYdtService != null) {
			mIsOpenAudio = mYdtService.getSoundState();
			mStreamType = mYdtService.getPreviewStreamType();
		}
		mTitleisVisiable = false;
		mIsClickTimeBarFlag = false;
		// After a restart the mode and play time come from the saved bundle; otherwise the
		// activity starts in live preview at now.
		if (savedInstanceState != null) {
			mIsPlayBacking = savedInstanceState.getBoolean("play_back_flag");
		} else {
			mIsPlayBacking = false;
		}
		mIsCanUpdateTimeBar = true;
		mCurPlayTime = GregorianCalendar.getInstance();
		if (savedInstanceState != null) {
			mCurPlayTime.setTimeInMillis(savedInstanceState
					.getLong("cur_play_time"));
		}
		// Created here so cancel calls in onPause and the close methods have a timer even before
		// the first buffering end.
		mUpdateTimer = new Timer();
		mUpdateTimeBarTask = new UpdateTimeBarTask();

		// Pages are listed device by device in service order; this order must match the counting
		// loop below.
		mVideoDeatailData = new ArrayList<Channel>();
		// 检索所有可以预览的通道，并加入集合中
		if (mYdtService != null) {
			for (int i = 0; i < mYdtService.getDeviceCounts(); i++) {
				Device device = mYdtService.getDevice(i);
				if (null != device) {
					Channel channel = device.getZeroChannel();
					if (channel != null) {
						mVideoDeatailData.add(channel);
					}
					List<Channel> channelList = getChannelsForPreview(device
							.getAllChannel());
					mVideoDeatailData.addAll(channelList);
				}
			}
		}
		mCurChannelIsOnline = false;

		mChannelNum = mVideoDeatailData.size();
		mPagerAdapter = new VideoDetailPagerAdapter();
		// Starting page is the number of pages of all devices before groupPosition plus
		// childPosition, e.g. device 0 with a zero channel and 3 enabled channels has 4 pages, so
		// group 1, child 2 gives page 6.
		int devPos = getIntent().getIntExtra("groupPosition", 0);
		int channlePos = getIntent().getIntExtra("childPosition", 0);
		if (mYdtService != null) {
			for (int i = 0; i < devPos; i++) {
				Device device = mYdtService.getDevice(i);
				if (null != device) {
					Channel channel = device.getZeroChannel();
					if (channel != null) {
						mCurrentPager++;
					}
					List<Channel> channelList = getChannelsForPreview(device
							.getAllChannel());
					mCurrentPager += channelList.size();
				}
			}
		}
		// A saved page index replaces the computed one.
		if (savedInstanceState != null) {
			mCurrentPager = savedInstanceState.getInt("cur_pager_num");
		} else {
			mCurrentPager = mCurrentPager + channlePos;
		}

		mHandler = new VideoDetailActivityHandler();

		mPromptDialog = new PromptDialog(this);
		mPromptDialog.setCancelable(false);
		mStreamDialog = new StreamSetDialog(this);
		mInflater = getLayoutInflater();
		initUIControl();
	}

	/**
	 * Keeps only non-null channels with video enabled, in array order; returns an empty list for a
	 * null array and never null.
	 */
	private List<Channel> getChannelsForPreview(Channel[] allChannels) {
		List<Channel> channels = new ArrayList<Channel>();
		if (null != allChannels) {
			for (int i = 0; i < allChannels.length; i++) {
				if (allChannels[i] != null
						&& allChannels[i].isEnableVideo()) {
					channels.add(allChannels[i]);
				}
			}
			return channels;
		} else {
			return channels;
		}
	}

	/**
	 * Inflates the landscape layout into the root view later passed to setContentView, binds the
	 * overlay, time bar and menu views, and attaches the pager adapter.
	 */
	private void initUIControl() {
		view = (ViewGroup) mInflater.inflate(
				R.layout.activity_video_detail_landscape, null);

		mViewPager = (ViewPager) view.findViewById(R.id.viewPager);
		mBack = (LinearLayout) view.findViewById(R.id.back_layout);
		mActivityTitle = (TextView) view.findViewById(R.id.title);
		mHeaderMenuLayout = (RelativeLayout) view.findViewById(R.id.titlebox);

		mPreLoadUI = new PreLoadUI();
		mPreLoadUI.mPreLoadLayout = (RelativeLayout) view
				.findViewById(R.id.open_video_progress);
		mPreLoadUI.mLoadingText = (TextView) view.findViewById(R.id.loading_description);
		mPreLoadUI.mOpenFailLayout = (RelativeLayout) view
				.findViewById(R.id.open_fail_layout);
		mPreLoadUI.mDefaultImage = (ImageView) view
				.findViewById(R.id.default_image);
		mPreLoadUI.mDeviceOffline = (TextView) view
				.findViewById(R.id.device_offline);
		mPreLoadUI.mReopenPreviewImage = (ImageView) view.findViewById(R.id.reopen_video);
		mPTZGestureImg = (ImageView) view.findViewById(R.id.ptz_gesture_img);
		mPreLoadUI.mPreLoadLayout.setVisibility(View.VISIBLE);
		mPreLoadUI.mDefaultImage.setVisibility(View.VISIBLE);

		try {
			mPTZGestureImg.setImageDrawable(getResources().getDrawable(
					R.drawable.ptz_gesture));
		} catch (Exception e) {
			e.printStackTrace();
		}

		mFooterMenuLayout = (RelativeLayout) view
				.findViewById(R.id.playback_controlbar);
		mPlayTimeBar = (TimeBar) view.findViewById(R.id.timebar_control);
		mSelectDate = (LinearLayout) view.findViewById(R.id.date_picker);
		mOpenRealPreview = (LinearLayout) view.findViewById(R.id.real_preview);
		mRealPreviewImg = (ImageView) view.findViewById(R.id.real_preview_img);

		mBack.setOnClickListener(this);
		mPreLoadUI.mReopenPreviewImage.setOnClickListener(this);
		mSelectDate.setOnClickListener(this);
		mOpenRealPreview.setOnClickListener(this);
		mPTZGestureImg.setOnClickListener(this);
		mViewPager.setOnPageChangeListener(this);
		// Any touch on the bar records whether it is held down and restarts the menu hide
		// countdown.
		mPlayTimeBar.setTouchTimeBarListener(new TimeBar.TouchTimeBarListener() {

			@Override
			public void onTouch(boolean downFlag) {
				mIsClickTimeBarFlag = downFlag;
				mHandler.removeMessages(HIDE_TITLE_AND_TIME_BAR);
				Message message = mHandler.obtainMessage();
				message.what = HIDE_TITLE_AND_TIME_BAR;
				mHandler.sendMessageDelayed(message, DELAY_HIDE_TITLE_TIME);
			}
		});
		mPlayTimeBar.setTimeBarCallback(this);
		// Initial value for the resume time used after a reconnect.
		mLastPlayTimeCalendar = mPlayTimeBar.getCurMiddleLineTime();

		initHeaderMenu(view);
		if (mCurrentPager < mVideoDeatailData.size()) {
			String languageStr = CrashApplication
					.getCrashApplicationInstance().getLanguage(this);
			mActivityTitle.setText(mVideoDeatailData.get(mCurrentPager)
					.getChannelName(languageStr));
		}
		// Adapter must be set before setCurrentItem, otherwise the starting page would not be
		// selected.
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setCurrentItem(mCurrentPager);
	}

	/**
	 * Binds the header buttons and sets the sound and stream icons from the state loaded from the
	 * service.
	 */
	private void initHeaderMenu(View view) {
		mVoiceLayout = (LinearLayout) view.findViewById(R.id.talk_back_layout);
		mPtzLayout = (LinearLayout) view
				.findViewById(R.id.ptz_control_layout);
		mSnapShotLayout = (LinearLayout) view
				.findViewById(R.id.snapshot_layout);
		mStreamLayout = (LinearLayout) view
				.findViewById(R.id.stream_change_layout);
		mAudioOpenOrCloseLayout = (LinearLayout) view
				.findViewById(R.id.audio_layout);
		mVoice = (ImageView) view.findViewById(R.id.talk_back);
		mPTZControl = (ImageView) view.findViewById(R.id.ptz_control);
		mSnapShot = (ImageView) view.findViewById(R.id.snapshot);
		mStreamChange = (ImageView) view.findViewById(R.id.stream_change);
		mAudioOpenOrClose = (ImageView) view
				.findViewById(R.id.audio_open_or_close);
		if (mIsOpenAudio) {
			mAudioOpenOrClose.setImageDrawable(getResources().getDrawable(
					R.drawable.audio_checked));
		}
		if (mStreamType == 0) {
			mStreamChange.setImageDrawable(getResources().getDrawable(
					R.drawable.stream_0));
		} else if (mStreamType == 1) {
			mStreamChange.setImageDrawable(getResources().getDrawable(
					R.drawable.stream_1));
		} else {
			mStreamChange.setImageDrawable(getResources().getDrawable(
					R.drawable.stream_2));
		}

		mVoiceLayout.setOnClickListener(this);
		mPtzLayout.setOnClickListener(this);
		mSnapShotLayout.setOnClickListener(this);
		mStreamLayout.setOnClickListener(this);
		mAudioOpenOrCloseLayout.setOnClickListener(this);
	}

	/**
	 * Shows the loading overlay over the channel's last picture, or the default image when it has
	 * none; decoding errors are only logged.
	 */
	private void showPreLoadView() {
		mPreLoadUI.mPreLoadLayout.setVisibility(View.VISIBLE);
		mPreLoadUI.mLoadingText.setVisibility(View.VISIBLE);
		if (mCurPageChannel != null) {
			try {
				byte[] picData = mCurPageChannel.getPictureData();
				if (picData != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// First pass reads only the bounds so the sample size can be chosen before the
					// full decode.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(picData, 0, picData.length,
							options);
					// Rounds width / 640 to pick the sample size: 1920 gives 3.5, so 3; 1280 gives
					// 2.5, so 2; 300 gives 0.97, so 0, which BitmapFactory treats as 1.
					options.inSampleSize = (int) (options.outWidth / 640.0f + 0.5);
					options.inJustDecodeBounds = false;
					Bitmap bitmap = BitmapFactory.decodeByteArray(picData, 0,
							picData.length, options);
					mPreLoadUI.mDefaultImage.setImageBitmap(bitmap);
				}
				else {
					mPreLoadUI.mDefaultImage.setImageResource(R.drawable.default_preview_image_large);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mPreLoadUI.mDefaultImage.setVisibility(View.VISIBLE);
		mPreLoadUI.mOpenFailLayout.setVisibility(View.GONE);
		mPreLoadUI.mDeviceOffline.setVisibility(View.GONE);
	}
	
	/**
	 * False when there is no current channel or it has no device; otherwise the device's own
	 * online flag.
	 */
	private boolean getChannelState() {
		boolean isOnLine = false;
		Device device = null;
		if (mCurPageChannel != null) {
			device = mCurPageChannel.getDevice();
			if (device != null) {
				isOnLine = device.isOnline();
			}
		}
		return isOnLine;
	}

	/**
	 * Voice icon follows the channel's talkback state; off when there is no channel.
	 */
	private void setTalkImageButtonIcon() {
		boolean talkBackIsOpen = false;
		if (mCurPageChannel != null) {
			talkBackIsOpen = mCurPageChannel.isTalkbacking();
		}
		if (talkBackIsOpen) {
			mVoice.setImageDrawable(getResources().getDrawable(
					R.drawable.voice));
		} else {
			mVoice.setImageDrawable(getResources().getDrawable(
					R.drawable.voice_unchecked));
		}
	}
	
	/**
	 * PTZ icon follows mIsPTZControl.
	 */
	private void setPTZControlImageButtonIcon() {
		if (mIsPTZControl) {
			mPTZControl.setImageDrawable(getResources().getDrawable(
					R.drawable.ptz));
		} else {
			mPTZControl.setImageDrawable(getResources().getDrawable(
					R.drawable.ptz_unchecked));
		}
	}

	private void setSnapshotImageButtonIcon() {
		
	}
	
	/**
	 * Stream icon: 0 and 1 have their own drawables, any other value uses the third.
	 */
	private void setStreamChangeImageButtonIcon() {
		if (mStreamType == 0) {
			mStreamChange.setImageDrawable(getResources().getDrawable(
					R.drawable.stream_0));
		} else if (mStreamType == 1) {
			mStreamChange.setImageDrawable(getResources().getDrawable(
					R.drawable.stream_1));
		} else {
			mStreamChange.setImageDrawable(getResources().getDrawable(
					R.drawable.stream_2));
		}
	}
	
	/**
	 * Sound icon follows the given flag rather than mIsOpenAudio, so it can show muted during
	 * talkback.
	 */
	private void setOpenAudioImageButtonIcon(boolean isOpenAudio) {
		if (isOpenAudio) {
			mAudioOpenOrClose.setImageDrawable(getResources().getDrawable(
					R.drawable.audio_checked));
		} else {
			mAudioOpenOrClose.setImageDrawable(getResources().getDrawable(
					R.drawable.audio_unchecked));
		}
	}
	
	/**
	 * Live-view button shows unchecked during playback and checked during preview.
	 */
	private void setRealPreviewImageButtonIcon(boolean isPlayBacking) {
		if (isPlayBacking) {
			mRealPreviewImg.setImageDrawable(getResources().getDrawable(
					R.drawable.real_preview_unchecked));
		} else {
			mRealPreviewImg.setImageDrawable(getResources().getDrawable(
					R.drawable.real_preview));
		}
	}
	
	/**
	 * Toggles talkback on a background thread behind a prompt dialog; the result reaches the
	 * handler after TALKBACK_DELAY_PROMPT with arg1 1 on success and 0 on failure, and the handler
	 * dismisses the dialog.
	 */
	private void onTalkBack() {
		if (mCurPageChannel != null) {
			// Direction is fixed from the state at the moment of the click, not re-read in the
			// thread.
			final boolean bTalking = mCurPageChannel.isTalkbacking();
			if (bTalking) {
				mPromptDialog.setDialogMessage(getString(R.string.talk_back_closeing));
			} else {
				mPromptDialog.setDialogMessage(getString(R.string.talk_back_opening));
				// Video sound is muted before talkback opens; the handler restores it if opening
				// fails or when talkback closes.
				mCurPageChannel.openVideoSound(false, mIsPlayBacking);
			}
			mPromptDialog.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (mCurPageChannel != null) {
						if (bTalking) {
							if (mCurPageChannel.enableTalkback(false)) {
								Message message = mHandler.obtainMessage();
								message.what = CLOSE_TALK_ABOUT;
								message.arg1 = 1;
								mHandler.sendMessageDelayed(message, TALKBACK_DELAY_PROMPT);
							} else {
								Message message = mHandler.obtainMessage();
								message.what = CLOSE_TALK_ABOUT;
								message.arg1 = 0;
								mHandler.sendMessageDelayed(message, TALKBACK_DELAY_PROMPT);
							}
						} else {
							if (mCurPageChannel.enableTalkback(true)) {
								Message message = mHandler.obtainMessage();
								message.what = OPEN_TALK_ABOUT;
								message.arg1 = 1;
								mHandler.sendMessageDelayed(message, TALKBACK_DELAY_PROMPT);
							} else {
								Message message = mHandler.obtainMessage();
								message.what = OPEN_TALK_ABOUT;
								message.arg1 = 0;
								mHandler.sendMessageDelayed(message, TALKBACK_DELAY_PROMPT);
							}
						}
					}
				}
			}).start();
		}
	}

	/**
	 * Prepares the shutter sound once so a snapshot can start it without delay; failures are only
	 * logged.
	 */
	private void initCameraMediaPlayer() {
		if (mCameraMediaPlayer == null) {
			mCameraMediaPlayer = new MediaPlayer();
			mCameraMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			AssetFileDescriptor captureSoundFile = getResources()
					.openRawResourceFd(R.raw.paizhao);
			try {
				mCameraMediaPlayer.setDataSource(
						captureSoundFile.getFileDescriptor(),
						captureSoundFile.getStartOffset(),
						captureSoundFile.getLength());
				captureSoundFile.close();
				mCameraMediaPlayer.setVolume(1.0f, 1.0f);
				mCameraMediaPlayer.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Saves a snapshot of the current channel as a JPEG named after the current second and returns
	 * its path, or an empty string when storage is not mounted, the snapshot is empty or writing
	 * fails.
	 */
	private String onSnapPicture() {
		String snapFileName = "";
		// Without mounted external storage nothing is taken and no message is shown.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File hbydtdir = new File(Environment.getExternalStorageDirectory()
					+ "/HBYDT");
			if (!hbydtdir.exists()) {
				hbydtdir.mkdirs();
			}

			if (mCurPageChannel != null) {
				byte[] PictureData = mCurPageChannel.snapToMemory();
				// A snapshot of one byte or less counts as failure and shows the failure toast.
				if (null != PictureData && PictureData.length > 1) {
					mCameraMediaPlayer.start();
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyy-MM-dd-HH-mm-ss");
					snapFileName = hbydtdir
							+ "/"
							+ formatter.format(GregorianCalendar.getInstance()
									.getTime()) + ".jpeg";
					FileOutputStream fout = null;
					try {
						fout = new FileOutputStream(
								snapFileName);
						fout.write(PictureData);
						fout.close();
						// Asks the media scanner to index the file so other apps can see it.
						MediaScannerConnection.scanFile(this,
								new String[] { snapFileName }, null, null);
					} catch (Exception e) {
						e.printStackTrace();
						// Write errors return an empty path, so onClick shows no saved message.
						snapFileName = "";
					} finally {
						if (fout != null) {
							try {
								fout.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					Toast.makeText(this,
							getResources().getString(R.string.snap_fail),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
		return snapFileName;
	}

	/**
	 * Forwards drag offsets and the incremental zoom factor to the current channel, if any.
	 */
	private void transformViewport(float offsetX, float offsetY, float addtionZoom) {
		if (mCurPageChannel != null) {
			mCurPageChannel.transformViewport(offsetX, offsetY, addtionZoom);
		}
	}

	/**
	 * Builds one page per entry of mVideoDeatailData; each page gets its own TextureView, surface
	 * callback and touch listener.
	 */
	private class VideoDetailPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return mVideoDeatailData.size();
		}

		/**
		 * POSITION_NONE makes the pager rebuild every page when the data set changes.
		 */
		@Override
		public int getItemPosition(Object object) {
			return PagerAdapter.POSITION_NONE;
		}

		/**
		 * Inflates the page, fits its surface to the channel's snapshot aspect ratio and wires its
		 * listeners and surface callback.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			FrameLayout viewLayout = (FrameLayout) mInflater.inflate(
					R.layout.item_video_detail_view_pager, null);
			FrameLayout viewItem = (FrameLayout) viewLayout
					.findViewById(R.id.video_detail_item);
			TextureView surfaceView = (TextureView) viewLayout.findViewById(R.id.surface);
			RelativeLayout arrow = (RelativeLayout) viewLayout
					.findViewById(R.id.arrow);

			ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
			int width = 0;
			int height = 0;
			if (position < mVideoDeatailData.size()) {
				Channel channel = mVideoDeatailData.get(position);
				if (channel != null) {
					width = channel.getSnapPictureWidth();
					height = channel.getSnapPicutreHeight();
				}
			}
			Log.d("openpreview", "width: "+width+" height: "+height);
			// Fits inside the screen keeping aspect, e.g. screen 1920x1080 and picture 704x576:
			// 1920*576 >= 1080*704, so height 1080 and width 1080*704/576 = 1320. With no size
			// known the layout params are left unchanged.
			if (width != 0 && height != 0) {
				if (mScreenWidth * height >= mScreenHeight * width) {
					lp.height = mScreenHeight;
					lp.width = mScreenHeight * width / height;
				} else {
					lp.height = mScreenWidth * height / width;
					lp.width = mScreenWidth;
				}
			}
			// Arrow overlays and the gesture hint take the same size as the surface so they line
			// up with the picture.
			surfaceView.setLayoutParams(lp);
			arrow.setLayoutParams(lp);
			mPTZGestureImg.setLayoutParams(lp);

			// One listener serves both the surface and its container so its gesture state covers
			// touches on either.
			TouchListener touchListener = new TouchListener();
			viewItem.setOnClickListener(VideoDetailActivity.this);
			surfaceView.setOnClickListener(VideoDetailActivity.this);
			surfaceView.setOnTouchListener(touchListener);
			viewItem.setOnTouchListener(touchListener);
			VideoSurfaceCallBack videoSurfaceCallBack = new VideoSurfaceCallBack(
					position, surfaceView);
			initPTZControlArrowImage(viewLayout, videoSurfaceCallBack, lp);
			surfaceView.setSurfaceTextureListener(videoSurfaceCallBack);
			((ViewPager) container).addView(viewLayout, 0);
			return viewLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	/**
	 * Per-page link between a TextureView and its channel: opens or closes preview and playback,
	 * owns a single-thread executor so this channel's opens and closes run in submission order,
	 * and holds the zero-channel grid used to jump to a channel by tapping its cell.
	 */
	private class VideoSurfaceCallBack implements
			TextureView.SurfaceTextureListener {
		private float mEachChannelWidth = 0;
		private float mEachChannelHeight = 0;
		private Channel mChannel = null;
		private int mPosition;
		private TextureView mTextureView;
		private int mChannelCount;
		private int mChannelBase;
		private List<RectF> mChannelRectR;
		private RelativeLayout mArrowAdd;
		private RelativeLayout mArrowSub;
		private ImageView mUp;
		private ImageView mDown;
		private ImageView mLeft;
		private ImageView mRight;
		/**
		 * Single worker for this page's open and close calls; replaced when the texture comes back
		 * after a shutdown.
		 */
		private ExecutorService mExecutorService;
		/**
		 * Delays playback opens; cancelled and replaced on each openPlayBack so only the latest
		 * request runs.
		 */
		private Timer mOpenPlayBackTimer;
		private Surface mSurface;

		/**
		 * Grid size is the smallest square that holds the device's enabled channels, e.g. 5
		 * channels give ceil(sqrt 5) = 3, a 3x3 grid.
		 */
		public VideoSurfaceCallBack(int position, TextureView surfaceView) {
			mPosition = position;
			if (position < mVideoDeatailData.size()) {
				mChannel = mVideoDeatailData.get(position);
			}
			
			mTextureView = surfaceView;
			if (mChannel != null) {
				Device device = mChannel.getDevice();
				if (device != null) {
					mChannelCount = getChannelsForPreview(device.getAllChannel()).size();
					mChannelBase = (int) Math.ceil(Math.sqrt(mChannelCount));
				}
			}
			mChannelRectR = new ArrayList<RectF>();
			mExecutorService = Executors.newSingleThreadExecutor();
			mOpenPlayBackTimer = new Timer();
		}

		/**
		 * Wraps the texture in a Surface for the SDK, builds the zero-channel grid, and if this
		 * page is current takes over the current-page fields and opens video.
		 */
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			mSurface = new Surface(surface);
			// A shut-down executor cannot accept work, so a new one is made when the texture
			// returns.
			if (mExecutorService.isShutdown()) {
				mExecutorService = Executors.newSingleThreadExecutor();
			}
			if (mPosition < mVideoDeatailData.size()) {
				mChannel = mVideoDeatailData.get(mPosition);
			}
			mSurfaceWidth = width;
			mSurfaceHeight = height;
			Log.d("ydtservice1", "surfacecreate width:"+width+" height:"+height+mChannel.getChannelName("zh"));
			// Cell sizes come from integer division, e.g. 1080 / 3 = 360 pixels per row.
			mEachChannelHeight = mSurfaceHeight / mChannelBase;
			mEachChannelWidth = mSurfaceWidth / mChannelBase;
			if (mChannel != null && mChannel.isZeroChannel()) {
				mChannelRectR.clear();
				// Cells are offset by the view's top and left because TouchListener tests them
				// against raw screen coordinates; in the first base*base entries cell (row,
				// column) sits at index row*base + column, and the tap lookup stops at the first
				// hit.
				for (int i = 0; i < mChannelBase * mChannelBase; i++) {
					float top = i % mChannelBase * mEachChannelHeight + mTextureView.getTop();
					float bootom = top + mEachChannelHeight;
					for (int j = 0; j < mChannelBase; j++) {
						float left = j % mChannelBase * mEachChannelWidth + mTextureView.getLeft();
						float right = left + mEachChannelWidth;
						RectF rectF = new RectF(left, top, right, bootom);
						mChannelRectR.add(rectF);
					}
				}
			}
			// Only the current page opens video; other pages wait for onPageSelected.
			if (mPosition == mCurrentPager) {
				mCurPageChannel = mChannel;
				mCurChannelIsOnline = getChannelState();
				if (!mCurChannelIsOnline) {
					mPreLoadUI.mDeviceOffline.setVisibility(View.VISIBLE);
					mPreLoadUI.mPreLoadLayout.setVisibility(View.GONE);
				}
				
				mCurPageSurfaceCallBack = this;
				if (mCurChannelIsOnline) {
					showPreLoadView();
					if (mIsPlayBacking) {
						new FindFileThread(mCurPageChannel, GregorianCalendar
								.getInstance(), INIT_TIME_BAR).start();
						openPlayBack(mPlayTimeBar.getLastPlayTime());
					} else {
						// 默认初始打开第一个通道的时候，必须加载录像时间线信息
						new FindFileThread(mCurPageChannel, mCurPlayTime,
								INIT_TIME_BAR).start();
						openPreview();
					}
				}
			}
			// Registration lets onPageSelected open or close this page.
			mCallBacks.add(this);
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			
		}

		/**
		 * Closes video and talkback, stops the pending playback open and shuts the worker. The
		 * close is queued before shutdown, and shutdown still runs tasks already submitted;
		 * returning true lets the view release the texture.
		 */
		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			if (mChannel != null) {
				Log.d("ydtservice1", "surfaceDestroyed " + mChannel.getChannelName("zh"));
			}
			closePreviewOrPlayback();
			closeTalkBack();
			mOpenPlayBackTimer.cancel();
			mExecutorService.shutdown();
			mCallBacks.remove(this);
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			
		}

		/**
		 * Opens live preview on the worker and at once switches the shared state to preview with
		 * the bar centred on now, before the open has finished.
		 */
		private void openPreview() {
			showMenu();
			if (mChannel != null) {
				// Drops any playback open still waiting on the timer so it cannot replace this
				// preview.
				mOpenPlayBackTimer.cancel();
				try {
					mExecutorService.submit(new OpenVideoCallable(mChannel, mSurface,
									mPosition, mStreamType, this, true, null));
				} catch (Exception e) {
					e.printStackTrace();
				}

				mIsPlayBacking = false;
				mCurPlayTime = Calendar.getInstance();
				mPlayTimeBar.setCurrentTime(mCurPlayTime);
			}
		}

		/**
		 * Opens playback at the given time after 500 ms and sets the mode and bar time at once; a
		 * second call within 500 ms cancels the first, so only the latest time is opened.
		 */
		private void openPlayBack(final Calendar playTime) {
			hideMenu();
			if (mChannel != null) {
				closeTalkBack();
				mOpenPlayBackTimer.cancel();
				// A cancelled Timer cannot schedule again, so each request needs a new one.
				mOpenPlayBackTimer = new Timer();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						try {
							mExecutorService.submit(new OpenVideoCallable(mChannel, mSurface,
											mPosition, mStreamType,
											VideoSurfaceCallBack.this, false,
											playTime));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				mOpenPlayBackTimer.schedule(task, 500);
				
				mIsPlayBacking = true;
				mCurPlayTime = playTime;
				mPlayTimeBar.setCurrentTime(mCurPlayTime);
			}
		}

		/**
		 * Stops time-bar ticks, detaches the playback viewport and queues a playback close, then
		 * resets zoom, PTZ and menu icons.
		 */
		private void closePlayBack() {
			if (mChannel != null) {
				mIsCanUpdateTimeBar = false;
				if (null != mUpdateTimer) {
					mUpdateTimer.cancel();
				}
				// Viewport is removed on the calling thread before the close is queued on the
				// worker.
				mChannel.removeViewport(true);
				try {
					mExecutorService.submit(new PreviewCloseCallable(mChannel, false));
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				restoreEnlargeParameter();
				restorePTZControlParameter();
				restoreMenuButtonBackground();
			}
		}

		/**
		 * Stops the bar, any pending playback open and the open stream, choosing the close by
		 * mIsPlayBacking; the zoom, PTZ and icon resets run even when nothing was closed.
		 */
		private void closePreviewOrPlayback() {
			// After the surface is destroyed its worker is shut down and the channel already closed.
			if (mChannel != null && !mExecutorService.isShutdown()) {
				mIsCanUpdateTimeBar = false;
				if (null != mUpdateTimer) {
					mUpdateTimer.cancel();
				}
				mOpenPlayBackTimer.cancel();
				// The viewport of the current mode is detached before the matching close is
				// queued.
				mChannel.removeViewport(mIsPlayBacking);
				if (mIsPlayBacking) {
					mExecutorService.submit(new PreviewCloseCallable(mChannel, false));
				} else {
					mExecutorService.submit(new PreviewCloseCallable(mChannel, true));
					mIsPlayBacking = false;
				}
			}
			restoreEnlargeParameter();
			restorePTZControlParameter();
			restoreMenuButtonBackground();
		}

		/**
		 * Turns talkback off on a separate thread if it is on, then posts CLOSE_TALK_ABOUT at once
		 * with arg1 1 on success and 0 on failure.
		 */
		private void closeTalkBack() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (mChannel != null && mChannel.isTalkbacking()) {
						if (mChannel.enableTalkback(false)) {
							Message message = mHandler.obtainMessage();
							message.what = CLOSE_TALK_ABOUT;
							message.arg1 = 1;
							mHandler.sendMessage(message);
						} else {
							Message message = mHandler.obtainMessage();
							message.what = CLOSE_TALK_ABOUT;
							message.arg1 = 0;
							mHandler.sendMessage(message);
						}
					}
				}
			}).start();
		}
	}

	/**
	 * Main-thread dispatcher for all message codes; created in initParameterAndUIControl on the UI
	 * thread.
	 */
	@SuppressLint("HandlerLeak")
	private class VideoDetailActivityHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Every message first refreshes the online flag so each case sees the device's current
			// state.
			mCurChannelIsOnline = getChannelState();
			switch (msg.what) {
			// Hides the menus and any open stream dialog.
			case HIDE_TITLE_AND_TIME_BAR:
				mHeaderMenuLayout.setVisibility(View.INVISIBLE);
				mFooterMenuLayout.setVisibility(View.INVISIBLE);
				mStreamDialog.dismiss();
				mTitleisVisiable = true;
				break;
			// While the current page buffers, the time-bar ticks stop; messages for other pages or
			// offline devices are ignored.
			case SHOW_OPEN_PREVIEW_PROGRESSBAR:
				if (msg.arg1 == mCurrentPager && mPreLoadUI != null && mCurChannelIsOnline) {
					if (mUpdateTimer != null) {
						mUpdateTimer.cancel();
						mIsCanUpdateTimeBar = false;
					}
				}
				break;
			// Ends the loading state for the current page: arg2 0 means buffering finished and
			// starts a one-second tick with a fresh Timer and task, any other arg2 is the open
			// result code and shows the failure panel.
			case HIDE_OPEN_PREVIEW_PROGRESSBAR:
				if (msg.arg1 == mCurrentPager && mCurChannelIsOnline) {
					mPreLoadUI.mPreLoadLayout.setVisibility(View.GONE);
					if (msg.arg2 == 0) {
						boolean bBuffed = (Boolean) msg.obj;
						if (bBuffed) {
							mIsCanUpdateTimeBar = true;
							if (mUpdateTimer != null) {
								mUpdateTimer.cancel();
							}
							mUpdateTimeBarTask = new UpdateTimeBarTask();
							mUpdateTimer = new Timer();
							mUpdateTimer.schedule(mUpdateTimeBarTask, 0, 1000);
						}
					} else {
						// Codes -7, -15, -18 and -105 pick their own message resource; any other
						// code keeps the generic open failure text.
						int resId = R.string.open_video_fail;
						switch (msg.arg2) {
						case -7:
							resId = R.string.connect_device_error;
							break;
						case -15:
							resId = R.string.playback_not_support;
							break;
						case -18:
							resId = R.string.channel_exception;
							break;
						case -105:
							resId = R.string.ydt_user_is_full;
							break;
						}
						TextView tv = (TextView) mPreLoadUI.mOpenFailLayout.findViewById(R.id.open_fail);
						tv.setText(resId);
						mPreLoadUI.mDefaultImage.setVisibility(View.VISIBLE);
						mPreLoadUI.mOpenFailLayout.setVisibility(View.VISIBLE);
					}
				}
				break;
			// The SDK reported the picture size (arg1 width, arg2 height): the surface is refitted
			// with the same rule as in instantiateItem, then attached as viewport with the current
			// sound setting, and the overlay is removed 100 ms later.
			case SURFACE_SIZE_CHANGE:
				VideoSurfaceCallBack videoSurfaceCallBack = (VideoSurfaceCallBack)msg.obj;
				
				ViewGroup.LayoutParams lParams = videoSurfaceCallBack.mTextureView.getLayoutParams();
				if (mScreenWidth * msg.arg2 >= msg.arg1 * mScreenHeight) {
					lParams.height = mScreenHeight;
					lParams.width = msg.arg1 * mScreenHeight / msg.arg2;
				} else {
					lParams.height = mScreenWidth * msg.arg2 / msg.arg1;
					lParams.width = mScreenWidth;
				}
				videoSurfaceCallBack.mTextureView.setLayoutParams(lParams);
				mPTZGestureImg.setLayoutParams(lParams);
				if (mCurPageChannel != null && videoSurfaceCallBack != null) {
					mCurPageChannel.addViewport(videoSurfaceCallBack.mSurface, mIsPlayBacking);
					mCurPageChannel.openVideoSound(mIsOpenAudio, mIsPlayBacking);
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mPreLoadUI.mDefaultImage.setVisibility(View.GONE);
							mPreLoadUI.mPreLoadLayout.setVisibility(View.GONE);
							mPreLoadUI.mOpenFailLayout.setVisibility(View.GONE);
						}
					}, 100);
				}
				break;
			// arg1 is the broadcast's "result" extra, -20 when missing. 0 reopens video and
			// reloads recordings if the device is online and this app's task is on top; any other
			// value shows the offline notice when offline and saves the bar's middle-line time to
			// resume from.
			case DEVICE_STATE_CHANGE:
				if (msg.arg1 == 0) {
					boolean isActivityRunning = isActivityRunning();
					if (mCurChannelIsOnline && isActivityRunning) {
						showPreLoadView();
						if (mCurPageSurfaceCallBack != null) {
							if (mIsPlayBacking) {
								mCurPageSurfaceCallBack.openPlayBack(mLastPlayTimeCalendar);
							}
							else {
								mCurPageSurfaceCallBack.openPreview();
							}
						}
						new FindFileThread(mCurPageChannel,	mCurPlayTime, INIT_TIME_BAR).start();
					}
				}
				else {
					if (!mCurChannelIsOnline) {
						mPreLoadUI.mDeviceOffline.setVisibility(View.VISIBLE);
						mPreLoadUI.mDefaultImage.setVisibility(View.VISIBLE);
						mPreLoadUI.mPreLoadLayout.setVisibility(View.GONE);
						mPreLoadUI.mOpenFailLayout.setVisibility(View.GONE);
						mLastPlayTimeCalendar = mPlayTimeBar.getCurMiddleLineTime();
					}
				}
				break;
			// Fills the bar with the found recordings, but only if they belong to the channel
			// still shown, since the search can finish after a page change.
			case INIT_TIME_BAR:
				List<? extends ProtRecFile> recordFileList = msg.getData().getParcelableArrayList("record_file_list");
				Channel curFindFileChannel = (Channel) msg.obj;
				if (curFindFileChannel == mCurPageChannel) {
					// Playback adds to the existing bar and returns to the saved resume time;
					// preview clears the bar first.
					if (mIsPlayBacking) {
						mPlayTimeBar.addFileInfoList(recordFileList);
						if (mLastPlayTimeCalendar != null) {
							mCurPlayTime = mLastPlayTimeCalendar;
						}
					} else {
						mPlayTimeBar.reset();
						mPlayTimeBar.addFileInfoList(recordFileList);
					}
					mPlayTimeBar.setCurrentTime(mCurPlayTime);
				}
				break;
			// Replaces the bar's contents with the recordings of the new day range, again only for
			// the channel still shown.
			case MOVE_LEFT_UPDATE_TIME_BAR:
			case MOVE_RIGHT_UPDATE_TIME_BAR:
			case SELECT_DATE_UPDATE_TIME_BAR:
				List<? extends ProtRecFile> recordFileList2 = msg.getData().getParcelableArrayList("record_file_list");
				Channel curFindFileChannel2 = (Channel) msg.obj;
				if (curFindFileChannel2 == mCurPageChannel) {
					mPlayTimeBar.clearTimeBar();
					mPlayTimeBar.addFileInfoList(recordFileList2);
				}
				break;
			// One-second tick: moves the bar to the channel's current play timestamp.
			case PLAY_UPDATE_TIME_BAR:
				if (mCurPageChannel != null && mIsCanUpdateTimeBar) {
					Calendar playCalendar = GregorianCalendar.getInstance();
					long playTime = mCurPageChannel.getPlayVideoTimestamp();
					// A timestamp of 0 leaves the bar where it is.
					if (0 != playTime) {
						// Subtracts the default zone's raw offset, e.g. 28,800,000 ms at UTC+8,
						// before using the value as epoch time.
						playTime -= TimeZone.getDefault().getRawOffset();
						playCalendar.setTimeInMillis(playTime);
						mCurPlayTime = playCalendar;
						mPlayTimeBar.setCurrentTime(mCurPlayTime);
					}
				}
				break;
			// Success updates the voice icon and shows sound off, since it was muted before
			// opening; failure turns video sound back on and shows a toast.
			case OPEN_TALK_ABOUT:
				if (msg.arg1 == 1) {
					setTalkImageButtonIcon();
					setOpenAudioImageButtonIcon(false);
				} else {
					mCurPageChannel.openVideoSound(mIsOpenAudio, mIsPlayBacking);
					Toast.makeText(VideoDetailActivity.this,
							getResources().getString(R.string.talk_about_open_fail),
							Toast.LENGTH_LONG).show();
				}
				mPromptDialog.dismiss();
				break;
			// Success updates the voice icon and restores video sound to mIsOpenAudio; failure
			// only shows a toast. Both paths dismiss the prompt.
			case CLOSE_TALK_ABOUT:
				if (msg.arg1 == 1) {
					setTalkImageButtonIcon();
					mCurPageChannel.openVideoSound(mIsOpenAudio, mIsPlayBacking);
					setOpenAudioImageButtonIcon(mIsOpenAudio);
				} else {
					Toast.makeText(VideoDetailActivity.this,
							getResources().getString(R.string.talk_about_close_fail),
							Toast.LENGTH_LONG).show();
				}
				mPromptDialog.dismiss();
				break;
			}
		}
	}

	/**
	 * Stores the page's direction arrows and zoom overlays on its callback; the zoom overlays are
	 * sized like the surface.
	 */
	private void initPTZControlArrowImage(FrameLayout frameLayout,
			VideoSurfaceCallBack videoSurfaceCallBack, ViewGroup.LayoutParams lp) {
		videoSurfaceCallBack.mUp = (ImageView) frameLayout
				.findViewById(R.id.arrow_up);
		videoSurfaceCallBack.mDown = (ImageView) frameLayout
				.findViewById(R.id.arrow_down);
		videoSurfaceCallBack.mLeft = (ImageView) frameLayout
				.findViewById(R.id.arrow_left);
		videoSurfaceCallBack.mRight = (ImageView) frameLayout
				.findViewById(R.id.arrow_right);
		videoSurfaceCallBack.mArrowAdd = (RelativeLayout) frameLayout
				.findViewById(R.id.arrow_add);
		videoSurfaceCallBack.mArrowSub = (RelativeLayout) frameLayout
				.findViewById(R.id.arrow_sub);
		
		videoSurfaceCallBack.mArrowAdd.setLayoutParams(lp);
		videoSurfaceCallBack.mArrowSub.setLayoutParams(lp);
	}

	/**
	 * Per-page gesture handler. Outside PTZ mode one-finger drags and two-finger pinches transform
	 * the viewport; in PTZ mode the first drag direction or pinch sense is sent to the camera
	 * repeatedly until the fingers lift, with matching arrow animations.
	 */
	private class TouchListener implements View.OnTouchListener {
		/**
		 * DRAG and ZOOM classify the gesture; UP, DOWN, LEFT and RIGHT are direction codes from
		 * getMoveDirection.
		 */
		private final int DRAG = 1001;
		private final int ZOOM = 1002;
		private final int UP = 1003;
		private final int DOWN = 1004;
		private final int LEFT = 1005;
		private final int RIGHT = 1006;
		/**
		 * Distance between two fingers: mStartDist is updated as zoom is applied, mInitDist stays
		 * at the value when the second finger landed.
		 */
		private float mStartDist = 0;
		private float mInitDist = 0;
		private PointF mStartPoint = new PointF();
		private PointF mEndPoint = new PointF();
		private int mTouchType = 0;
		/**
		 * Each is set on ACTION_DOWN so a drag or pinch starts its PTZ command only once per
		 * gesture.
		 */
		private boolean mIsSingleFingerTouchStart = false;
		private boolean mIsTwoFingerTouchStart = false;
		private PTZControlTimerTask mPtzTimerTask = null;
		private Timer mPtzTimer = null;
		private List<AnimationDrawable> animationDrawables = new ArrayList<AnimationDrawable>();
		private List<ImageView> directionImage = new ArrayList<ImageView>();

		/**
		 * Always returns false so the view's own click handling still runs after ACTION_UP, which
		 * is what lets onClick see the tap flag set here.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			// A new gesture starts as a drag and clears the tap flag; in PTZ mode it gets a fresh
			// timer and loads the arrow animations.
			case MotionEvent.ACTION_DOWN:
				mTouchType = DRAG;
				mIsSingleFingerTouchStart = true;
				mIsTwoFingerTouchStart = true;
				mStartPoint.set(event.getX(), event.getY());
				mControlShowTitleOnTouchSurface = false;

				if (mIsPTZControl) {
					mIsCanEnlarge = false;
					mIsShowTitleAndMenuInPtz = true;
					mPtzTimer = new Timer();
					initPTZContorlArrowAnimation();
				}
				else {
					mIsCanEnlarge = true;
				}
				break;
			// A second finger more than 10 pixels away turns the gesture into a pinch; in PTZ mode
			// the drag arrows are stopped.
			case MotionEvent.ACTION_POINTER_DOWN:
				mStartDist = distance(event);
				mInitDist = mStartDist;
				if (mStartDist > 10f) {
					mTouchType = ZOOM;
				}
				if (mIsPTZControl && ZOOM == mTouchType) {
					stopSingleFingerAnimationAndHideImage();
				}
				break;
			// A release that was not a pinch and not on an enlarged picture counts as a tap for
			// onClick.
			case MotionEvent.ACTION_UP:
				if (ZOOM != mTouchType && !mIsEnlarging) {
					mControlShowTitleOnTouchSurface = true;
				}

				// In PTZ mode drag arrows are hidden, a pinch shows the zoom arrows for one
				// second, and ALL_STOP is sent once on a fresh timer, which also ends the
				// repeating command.
				if (mIsPTZControl) {
					if (mTouchType == DRAG) {
						stopSingleFingerAnimationAndHideImage();
					} else if (mTouchType == ZOOM) {
						if (mPTZControlCMD == Preview.PTZCtrlCmd.FOCUS_NEAR) {
							initPTZContorlAddArrowAnimation();
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									stopPTZContorlAddArrowAnimation();
								}
							}, STOP_ANIMATION_DELAY);
						}
						if (mPTZControlCMD == Preview.PTZCtrlCmd.FOCUS_FAR) {
							initPTZContorlSubArrowAnimation();
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									stopPTZContorlSubArrowAnimation();
								}
							}, STOP_ANIMATION_DELAY);
						}
					}
					mPtzTimer.cancel();
					mPtzTimer = new Timer();
					mPTZControlCMD = Preview.PTZCtrlCmd.ALL_STOP;
					mPtzTimerTask = new PTZControlTimerTask();
					mPtzTimer.schedule(mPtzTimerTask, 0);
				}

				mTouchType = 0;
				// On a zero-channel page that is not zoomed in, a tap inside a grid cell opens
				// that channel's page.
				if (v.getId() == R.id.surface && mCurPageSurfaceCallBack != null && mCurPageChannel != null
							&& !mIsEnlarging && mCurPageChannel.isZeroChannel()) {
					for (int i = 0; i < mCurPageSurfaceCallBack.mChannelRectR.size(); i++) {
						RectF rectF = mCurPageSurfaceCallBack.mChannelRectR
								.get(i);
						if (rectF.contains(event.getRawX(), event.getRawY())) {
							if (i < mCurPageSurfaceCallBack.mChannelCount) {
								// Cell i maps to the i-th page after the zero channel, e.g. zero
								// channel on page 4 and cell 2 give page 7; cells beyond the
								// channel count do nothing.
								mCurrentPager = mCurrentPager + (i + 1);
								showPreLoadView();
								mViewPager.setCurrentItem(mCurrentPager);
							}
							break;
						}
					}
				}
				break;
			// Computes the pinch ratio and drag offset since the last applied point, then either
			// transforms the viewport or drives PTZ.
			case MotionEvent.ACTION_MOVE:
				float scaletor = 1.0f;
				float offsetX = 0;
				float offsetY = 0;
				mEndPoint.set(event.getX(), event.getY());
				float dist = distance(event);
				if (event.getPointerCount() > 1) {
					// Ratio to the last applied distance, e.g. 300 / 200 = 1.5; one finger leaves
					// it at 1.
					scaletor = dist / mStartDist;
				}
				if (DRAG == mTouchType) {
					offsetX = mEndPoint.x - mStartPoint.x;
					offsetY = mEndPoint.y - mStartPoint.y;
				}

				// Start point and distance are reset after each applied step, so offsets and scale
				// are incremental; moves of 10 pixels or less are not applied.
				if (mIsCanEnlarge) {
					mStartPoint.set(event.getX(), event.getY());
					if (dist > 10f || Math.abs(offsetX) > 10f || Math.abs(offsetY) > 10f) {
						mStartDist = dist;
						transformViewport(offsetX, offsetY, scaletor);
						Log.d("transformViewport", "transformViewport " + scaletor);
					}
					// A zoom factor above 1 marks the picture as enlarged, which blocks taps, grid
					// jumps and pager swipes.
					if (mCurPageChannel != null) {
						scaletor = mCurPageChannel.getPictureZoomFactor();
						Log.d("transformViewport", "scaletor:" + scaletor);
						if (scaletor > 1.0f) {
							mIsEnlarging = true;
						} else {
							mIsEnlarging = false;
						}
					}
				} else {
					// After more than 10 pixels of movement the menus stop reacting to the tap,
					// and the first move picks the command.
					if (mIsPTZControl) {
						double moveDist = Math.sqrt(offsetX * offsetX + offsetY * offsetY);
						if (moveDist > 10 || dist > 10f) {
							mIsShowTitleAndMenuInPtz = false;
							if (mTouchType == DRAG) {
								int direction = getMoveDirection(mStartPoint, mEndPoint);
								if (mIsSingleFingerTouchStart) {
									mIsSingleFingerTouchStart = false;
									mPtzTimerTask = new PTZControlTimerTask();
									startAnimationAndPTZControlForCurDirection(direction);
								}
								mStartPoint.set(event.getX(), event.getY());
							}
							// Fingers farther apart than at the start mean FOCUS_NEAR, closer mean
							// FOCUS_FAR; the command can flip on later moves because the repeating
							// task reads the field each time.
							if (mTouchType == ZOOM && event.getPointerCount() > 1) {
								if (dist > mInitDist) {
									mPTZControlCMD = Preview.PTZCtrlCmd.FOCUS_NEAR;
								} else {
									mPTZControlCMD = Preview.PTZCtrlCmd.FOCUS_FAR;
								}
								if (mIsTwoFingerTouchStart){
									mIsTwoFingerTouchStart = false;
									mPtzTimer.cancel();
									mPtzTimer = new Timer();
									mPtzTimerTask = new PTZControlTimerTask();
									mPtzTimer.schedule(mPtzTimerTask, 0, PTZ_CONTROL_TIME_NORMAL);
								}
							}
						}
					}
				}
				break;
			}
			// Stops the pager from taking over the gesture while the picture is enlarged or PTZ
			// mode is on.
			if ((mIsEnlarging && v.getId() == R.id.surface) || mIsPTZControl) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
			}
			return false;
		}

		/**
		 * Distance between the first two pointers, or 0 with a single pointer.
		 */
		private float distance(MotionEvent event) {
			float x = 0;
			float y = 0;
			float dist = 0;
			if (event.getPointerCount() > 1) {
				x = event.getX(1) - event.getX(0);
				y = event.getY(1) - event.getY(0);
				dist = FloatMath.sqrt(x * x + y * y);
			}

			return dist;
		}

		/**
		 * Midpoint of the first two pointers, or (0, 0) with a single pointer.
		 */
		private PointF midPoint(MotionEvent event) {
			PointF point = new PointF();
			float x = 0;
			float y = 0;
			if (event.getPointerCount() > 1) {
				x = (event.getX(1) + event.getX(0)) / 2;
				y = (event.getY(1) + event.getY(0)) / 2;
				point = new PointF(x, y);
			}
			return point;
		}

		/**
		 * Maps a move to UP, DOWN, LEFT or RIGHT; screen y grows downward, so a smaller end y
		 * means up. Diagonal moves compare the horizontal to vertical ratio with tan 45 degrees,
		 * about 1.
		 */
		private int getMoveDirection(PointF startPoint, PointF endPoint) {
			int direction = -1;
			if (startPoint.x == endPoint.x) {
				if (startPoint.y > endPoint.y) {
					direction = UP;
				} else {
					direction = DOWN;
				}
			} else if (startPoint.y == endPoint.y) {
				if (startPoint.x > endPoint.x) {
					direction = LEFT;
				} else {
					direction = RIGHT;
				}
			} else if (startPoint.x > endPoint.x && startPoint.y > endPoint.y) {
				// E.g. start (100, 100) to end (70, 90): both coordinates fall, ratio 30 / 10 = 3,
				// above 1, so LEFT.
				float v = (startPoint.x - endPoint.x)
						/ (startPoint.y - endPoint.y);
				if (v <= Math.tan(Math.toRadians(45.0))) {
					direction = UP;
				} else if (v >= Math.tan(Math.toRadians(45.0))) {
					direction = LEFT;
				}
			} else if (startPoint.x > endPoint.x && startPoint.y < endPoint.y) {
				float v = (startPoint.x - endPoint.x)
						/ (endPoint.y - startPoint.y);
				if (v >= Math.tan(Math.toRadians(45.0))) {
					direction = LEFT;
				} else if (v <= Math.tan(Math.toRadians(45.0))) {
					direction = DOWN;
				}
			} else if (startPoint.x < endPoint.x && startPoint.y < endPoint.y) {
				float v = (endPoint.x - startPoint.x)
						/ (endPoint.y - startPoint.y);
				if (v >= Math.tan(Math.toRadians(45.0))) {
					direction = RIGHT;
				} else if (v <= Math.tan(Math.toRadians(45.0))) {
					direction = DOWN;
				}
			} else if (startPoint.x < endPoint.x && startPoint.y > endPoint.y) {
				float v = (endPoint.x - startPoint.x)
						/ (startPoint.y - endPoint.y);
				if (v >= Math.tan(Math.toRadians(45.0))) {
					direction = RIGHT;
				} else if (v <= Math.tan(Math.toRadians(45.0))) {
					direction = UP;
				}
			}
			return direction;
		}

		/**
		 * Replaces any running arrow with the one for the direction, sets the matching turn
		 * command and starts resending it every PTZ_CONTROL_TIME_NORMAL milliseconds on the timer
		 * made at ACTION_DOWN.
		 */
		private void startAnimationAndPTZControlForCurDirection(int direction) {
			if (mCurPageSurfaceCallBack != null && mCurPageChannel != null) {
				stopSingleFingerAnimationAndHideImage();
				switch (direction) {
				case UP:
					mCurPageSurfaceCallBack.mUp.setVisibility(View.VISIBLE);
					mUpAnimation.start();
					animationDrawables.add(mUpAnimation);
					directionImage.add(mCurPageSurfaceCallBack.mUp);
					mPTZControlCMD = Preview.PTZCtrlCmd.TURN_UP;
					break;
				case DOWN:
					mCurPageSurfaceCallBack.mDown.setVisibility(View.VISIBLE);
					mDownAnimation.start();
					animationDrawables.add(mDownAnimation);
					directionImage.add(mCurPageSurfaceCallBack.mDown);
					mPTZControlCMD = Preview.PTZCtrlCmd.TURN_DOWN;
					break;
				case LEFT:
					mCurPageSurfaceCallBack.mLeft.setVisibility(View.VISIBLE);
					mLeftAnimation.start();
					animationDrawables.add(mLeftAnimation);
					directionImage.add(mCurPageSurfaceCallBack.mLeft);
					mPTZControlCMD = Preview.PTZCtrlCmd.TURN_LEFT;
					break;
				case RIGHT:
					mCurPageSurfaceCallBack.mRight.setVisibility(View.VISIBLE);
					mRightAnimation.start();
					animationDrawables.add(mRightAnimation);
					directionImage.add(mCurPageSurfaceCallBack.mRight);
					mPTZControlCMD = Preview.PTZCtrlCmd.TURN_RIGHT;
					break;
				default:
					break;
				}
				mPtzTimer.schedule(mPtzTimerTask, 0, PTZ_CONTROL_TIME_NORMAL);
			}
		}

		/**
		 * Stops every started arrow animation and hides its image, then forgets both lists.
		 */
		private void stopSingleFingerAnimationAndHideImage() {
			for (int i = 0; i < animationDrawables.size(); i++) {
				animationDrawables.get(i).stop();
			}
			animationDrawables.clear();
			for (int i = 0; i < directionImage.size(); i++) {
				directionImage.get(i).setVisibility(View.INVISIBLE);
			}
			directionImage.clear();
		}
	}

	/**
	 * Arrow backgrounds are expected to be AnimationDrawable; they are read from the current
	 * page's callback on each PTZ touch.
	 */
	private void initPTZContorlArrowAnimation() {
		if (mCurPageSurfaceCallBack != null) {
			mUpAnimation = (AnimationDrawable) mCurPageSurfaceCallBack.mUp.getBackground();
			mDownAnimation = (AnimationDrawable) mCurPageSurfaceCallBack.mDown.getBackground();
			mLeftAnimation = (AnimationDrawable) mCurPageSurfaceCallBack.mLeft.getBackground();
			mRightAnimation = (AnimationDrawable) mCurPageSurfaceCallBack.mRight.getBackground();
		}
	}

	/**
	 * Loads the four zoom-in arrow animations into the shared AddOrSub fields, shows the overlay
	 * and starts them.
	 */
	private void initPTZContorlAddArrowAnimation() {
		if (mCurPageSurfaceCallBack != null) {
			mLeftUpAddOrSubAnimation = (AnimationDrawable) mCurPageSurfaceCallBack.mArrowAdd
					.findViewById(R.id.arrow_add_left_up).getBackground();
			mLeftDownAddOrSubAnimation = (AnimationDrawable) mCurPageSurfaceCallBack.mArrowAdd
					.findViewById(R.id.arrow_add_left_down).getBackground();
			mRightUpAddOrSubAnimation = (AnimationDrawable) mCurPageSurfaceCallBack.mArrowAdd
					.findViewById(R.id.arrow_add_right_up).getBackground();
			mRightDownAddOrSubAnimation = (AnimationDrawable) mCurPageSurfaceCallBack.mArrowAdd
					.findViewById(R.id.arrow_add_right_down).getBackground();

			mCurPageSurfaceCallBack.mArrowAdd.setVisibility(View.VISIBLE);
			mLeftUpAddOrSubAnimation.start();
			mLeftDownAddOrSubAnimation.start();
			mRightUpAddOrSubAnimation.start();
			mRightDownAddOrSubAnimation.start();
		}
	}

	/**
	 * Same as the zoom-in version but for the zoom-out overlay; it overwrites the same four
	 * fields.
	 */
	private void initPTZContorlSubArrowAnimation() {
		if (mCurPageSurfaceCallBack != null) {
			mLeftUpAddOrSubAnimation = (AnimationDrawable) mCurPageSurfaceCallBack.mArrowSub
					.findViewById(R.id.arrow_sub_left_up).getBackground();
			mLeftDownAddOrSubAnimation = (AnimationDrawable) mCurPageSurfaceCallBack.mArrowSub
					.findViewById(R.id.arrow_sub_left_down).getBackground();
			mRightUpAddOrSubAnimation = (AnimationDrawable) mCurPageSurfaceCallBack.mArrowSub
					.findViewById(R.id.arrow_sub_right_up).getBackground();
			mRightDownAddOrSubAnimation = (AnimationDrawable) mCurPageSurfaceCallBack.mArrowSub
					.findViewById(R.id.arrow_sub_right_down).getBackground();

			mCurPageSurfaceCallBack.mArrowSub.setVisibility(View.VISIBLE);
			mLeftUpAddOrSubAnimation.start();
			mLeftDownAddOrSubAnimation.start();
			mRightUpAddOrSubAnimation.start();
			mRightDownAddOrSubAnimation.start();
		}
	}

	/**
	 * Hides the zoom-in overlay and stops whichever set the shared fields hold.
	 */
	private void stopPTZContorlAddArrowAnimation() {
		mCurPageSurfaceCallBack.mArrowAdd.setVisibility(View.GONE);
		mLeftUpAddOrSubAnimation.stop();
		mLeftDownAddOrSubAnimation.stop();
		mRightUpAddOrSubAnimation.stop();
		mRightDownAddOrSubAnimation.stop();
	}

	/**
	 * Hides the zoom-out overlay and stops whichever set the shared fields hold.
	 */
	private void stopPTZContorlSubArrowAnimation() {
		mCurPageSurfaceCallBack.mArrowSub.setVisibility(View.GONE);
		mLeftUpAddOrSubAnimation.stop();
		mLeftDownAddOrSubAnimation.stop();
		mRightUpAddOrSubAnimation.stop();
		mRightDownAddOrSubAnimation.stop();
	}

	/**
	 * Playback hides the talkback, PTZ and stream buttons.
	 */
	private void hideMenu() {
		mVoiceLayout.setVisibility(View.INVISIBLE);
		mPtzLayout.setVisibility(View.INVISIBLE);
		mStreamLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Live preview shows the talkback, PTZ and stream buttons again.
	 */
	private void showMenu() {
		mVoiceLayout.setVisibility(View.VISIBLE);
		mPtzLayout.setVisibility(View.VISIBLE);
		mStreamLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Channel buffering listener that reports start and end of buffering for one page position to
	 * the handler.
	 */
	private class PreviewBufferLister implements
			Channel.OnBufferingListener {
		private int mPosition;

		public PreviewBufferLister(int position) {
			mPosition = position;
		}

		/**
		 * End of buffering is sent with arg2 0 and obj true, which the handler treats as a
		 * successful open.
		 */
		@Override
		public void OnBufferingState(boolean bBuffering) {
			if (bBuffering) {
				Log.d("openpreview", "bBuffering");
				Message message = mHandler.obtainMessage();
				message.what = SHOW_OPEN_PREVIEW_PROGRESSBAR;
				message.arg1 = mPosition;
				message.arg2 = 0;
				mHandler.sendMessage(message);
			} else {
				Log.d("openpreview", "bBuffed>>>>>>>>>>>>>>>>>>");
				Message message = mHandler.obtainMessage();
				message.what = HIDE_OPEN_PREVIEW_PROGRESSBAR;
				message.arg1 = mPosition;
				message.arg2 = 0;
				message.obj = true;
				mHandler.sendMessage(message);
			}
		}
	}

	/**
	 * Forwards the decoded picture size from the play SDK, with the page's callback, to the
	 * handler's SURFACE_SIZE_CHANGE case.
	 */
	private class PictureSizeChangeListener implements PlaySDK.OnPictureSizeChangedListener {
		private VideoSurfaceCallBack mSurfaceCallBack;

		public PictureSizeChangeListener(VideoSurfaceCallBack surfaceCallBack) {
			mSurfaceCallBack = surfaceCallBack;
		}

		@Override
		public void onPictureSizeChanged(int width, int height) {
			Message message = mHandler.obtainMessage();
			message.what = SURFACE_SIZE_CHANGE;
			message.obj = mSurfaceCallBack;
			message.arg1 = width;
			message.arg2 = height;
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Views of the loading, failure and offline overlay shared by all pages.
	 */
	private class PreLoadUI {
		private RelativeLayout mPreLoadLayout;
		private RelativeLayout mOpenFailLayout;
		private ImageView mDefaultImage;
		private TextView mDeviceOffline;
		private ImageView mReopenPreviewImage;
		private TextView mLoadingText;
	}

	/**
	 * Turns the disconnect broadcast into a DEVICE_STATE_CHANGE message on the handler.
	 */
	private class DeviceStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Message message = mHandler.obtainMessage();
			if (intent.getAction().equals(
					"com.hbydt.message.DeviceDisconnect")) {
				message.what = DEVICE_STATE_CHANGE;
				// -20 when the extra is absent, which the handler treats as not reconnected.
				message.arg1 = intent.getIntExtra("result", -20);
			}
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Sends the current PTZ command; it reads mPTZControlCMD on every run, so a changed command
	 * takes effect without rescheduling.
	 */
	private class PTZControlTimerTask extends TimerTask {

		@Override
		public void run() {
			if (null != mCurPageChannel) {
				mCurPageChannel.controlPTZ(mPTZControlCMD);
			}
		}
	}
	
	/**
	 * Closes preview or playback of a channel on the page's worker; returns the SDK result, or -20
	 * without a channel.
	 */
	private class PreviewCloseCallable implements Callable<Integer> {
		private Channel mChannel;
		private boolean mIsPreview;
		
		public PreviewCloseCallable(Channel channel, boolean isPreview) {
			mChannel = channel;
			mIsPreview = isPreview;
		}
		
		@Override
		public Integer call() throws Exception {
			int ret = -20;
			if (mChannel != null) {
				if (mIsPreview) {
					ret = mChannel.enablePreview(false, 0, null, null);
		        } else {
		        	ret = mChannel.enablePlayback(false, null, null, null);
		        }
			}
			return ret;
		}
	}
	
	/**
	 * Opens preview or playback on the page's worker and wires the size and buffering listeners;
	 * returns the SDK result or -20.
	 */
	private class OpenVideoCallable implements Callable<Integer> {
		private Channel mChannel;
		private Surface mSurface;
		private int mPosition;
		private int mStreamType;
		private VideoSurfaceCallBack mSurfaceCallBack;
		private boolean mIsPreview;
		private Calendar mStartPlayBackTime;
		
		public OpenVideoCallable(Channel channel, Surface surface, int position, int streamType, 
										VideoSurfaceCallBack surfaceCallBack, boolean isPreviewFlag, Calendar playBackTime) {
			mChannel = channel;
			mSurface = surface;
			mPosition = position;
			mStreamType = streamType;
			mSurfaceCallBack = surfaceCallBack;
			mIsPreview = isPreviewFlag;
			mStartPlayBackTime = playBackTime;
		}
		
		@Override
		public Integer call() throws Exception {
			Integer openRet = -20;
			// Skips the open when the page changed while the task waited in the queue.
			if (null != mChannel && mChannel == mCurPageChannel) {
				if (mIsPreview) {
					openRet = mChannel.enablePreview(true, mStreamType, null, new PictureSizeChangeListener(mSurfaceCallBack));
				} else {
					openRet = mChannel.enablePlayback(true, null, mStartPlayBackTime, new PictureSizeChangeListener(mSurfaceCallBack));
				}
				if (openRet == 0) {
					// On success a buffering listener is attached; the second argument is true for
					// playback.
					mChannel.setOnBufferingListener(new PreviewBufferLister(mPosition), mIsPreview?false:true);
				}
				else {
					// On failure the result code is sent as arg2 so the handler can pick the
					// failure message.
					Message message = mHandler.obtainMessage();
					message.what = HIDE_OPEN_PREVIEW_PROGRESSBAR;
					message.arg1 = mPosition;
					message.arg2 = openRet;
					message.obj = false;
					mHandler.sendMessage(message);
				}
			}
			return openRet;
		}
	}

	/**
	 * Runs on the timer thread and only posts a tick; the handler reads the timestamp on the main
	 * thread.
	 */
	private class UpdateTimeBarTask extends TimerTask {
		@Override
		public void run() {
			Thread.currentThread().setName("UpdateTimeBarTask");
			if (mCurPageChannel != null && !mIsClickTimeBarFlag) {
				Message message = mHandler.obtainMessage();
				message.what = PLAY_UPDATE_TIME_BAR;
				mHandler.sendMessage(message);
			}
		}
	}

	/**
	 * Searches a channel's recordings for a day range built from a reference time and posts the
	 * list to the handler with the given message code.
	 */
	private class FindFileThread extends Thread {
		private Channel mChannel = null;
		private int updateTimeBarMessage = 0;
		private Calendar mStartDay = GregorianCalendar.getInstance();
		private Calendar mEndDay = GregorianCalendar.getInstance();

		/**
		 * Range by code, for a reference time of 14:30: INIT is that day 00:00:00 to 14:30:00;
		 * MOVE_LEFT starts the day before; MOVE_RIGHT ends the day after at 14:30:00; SELECT_DATE
		 * runs from the day before to the day after.
		 */
		public FindFileThread(Channel findFileChannel,
				Calendar endDay, int updateMessage) {
			mChannel = findFileChannel;
			updateTimeBarMessage = updateMessage;
			if (updateTimeBarMessage == INIT_TIME_BAR) {
				mStartDay.set(Calendar.DAY_OF_YEAR,
						endDay.get(Calendar.DAY_OF_YEAR));
				mEndDay.set(Calendar.DAY_OF_YEAR,
						endDay.get(Calendar.DAY_OF_YEAR));
			}
			if (updateTimeBarMessage == MOVE_LEFT_UPDATE_TIME_BAR) {
				mStartDay.set(Calendar.DAY_OF_YEAR,
						endDay.get(Calendar.DAY_OF_YEAR) - 1);
				mEndDay.set(Calendar.DAY_OF_YEAR,
						endDay.get(Calendar.DAY_OF_YEAR));
			}
			if (updateTimeBarMessage == MOVE_RIGHT_UPDATE_TIME_BAR) {
				mStartDay.set(Calendar.DAY_OF_YEAR,
						endDay.get(Calendar.DAY_OF_YEAR));
				mEndDay.set(Calendar.DAY_OF_YEAR,
						endDay.get(Calendar.DAY_OF_YEAR) + 1);
			}
			if (updateTimeBarMessage == SELECT_DATE_UPDATE_TIME_BAR) {
				mStartDay.set(Calendar.DAY_OF_YEAR,
						endDay.get(Calendar.DAY_OF_YEAR) - 1);
				mEndDay.set(Calendar.DAY_OF_YEAR,
						endDay.get(Calendar.DAY_OF_YEAR) + 1);
			}
			// Start is midnight and end takes the reference clock time.
			mStartDay.set(Calendar.YEAR, endDay.get(Calendar.YEAR));
			mStartDay.set(Calendar.MONTH, endDay.get(Calendar.MONTH));
			mStartDay.set(Calendar.HOUR_OF_DAY, 0);
			mStartDay.set(Calendar.MINUTE, 0);
			mStartDay.set(Calendar.SECOND, 0);
			mEndDay.set(Calendar.YEAR, endDay.get(Calendar.YEAR));
			mEndDay.set(Calendar.MONTH, endDay.get(Calendar.MONTH));
			mEndDay.set(Calendar.HOUR_OF_DAY, endDay.get(Calendar.HOUR_OF_DAY));
			mEndDay.set(Calendar.MINUTE, endDay.get(Calendar.MINUTE));
			mEndDay.set(Calendar.SECOND, endDay.get(Calendar.SECOND));
		}

		/**
		 * Blocking search off the main thread; nothing is posted without a channel.
		 */
		@Override
		public void run() {
			Thread.currentThread().setName("FindFileThread");
			super.run();
			if (mChannel != null) {
				List<ProtRecFile> recordFileList = mChannel.findRecordFile(mStartDay, mEndDay);
				Bundle bundle = new Bundle();
				bundle.putParcelableArrayList("record_file_list", (ArrayList<? extends Parcelable>) recordFileList);
				Log.d("playback", "startday: "+mStartDay.get(Calendar.DAY_OF_MONTH)+"  endday: "+ mEndDay.get(Calendar.DAY_OF_MONTH));
				Message message = mHandler.obtainMessage();
				message.setData(bundle);
				// The channel goes with the result so the handler can drop lists for a page no
				// longer shown.
				message.obj = mChannel;
				message.what = updateTimeBarMessage;
				mHandler.sendMessage(message);
			}
		}
	}

	/**
	 * True when the top task's top activity belongs to this app's package, so a reconnect reopens
	 * video only while the app is in front.
	 */
	private boolean isActivityRunning() {
		boolean isRunning = false;
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
		if (list.size() > 0 && list.get(0).topActivity.getPackageName().equals("com.belsalin.hbydt")) {
			isRunning = true;
		}
		return isRunning;
	}
}
