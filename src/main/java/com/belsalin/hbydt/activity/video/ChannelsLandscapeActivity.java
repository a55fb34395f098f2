/*
 * Plays a device's camera channels full-screen in landscape, in a grid of 1, 4, 9 or 16 tiles,
 * with overlay menus for device choice, grid size, video type, playback time, talkback, snapshot,
 * recording, sound, scale and PTZ control. Each overlay owns one bit in mMenuFlag: showMenu and
 * hideMenu slide overlays in or out and keep those bits in step, while a repeating timer task
 * hides the first two levels once mHideMenuTime, pushed forward on each interaction, has passed.
 * The launch device, channel, playback time and grid come from VideoIntent and are applied by
 * setDeviceVideo once the window has focus after onResume. Leaving by back press or by turning to
 * portrait sets the current device, first channel and grid as the result. Video type, scale,
 * sound, time-axis scale and a first-run flag live in preferences read through mReadSP and written
 * through mWriteSP.
 */
package com.belsalin.hbydt.activity.video;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.Account;
import com.belsalin.hbydt.manager.Account.NetworkStatsCallback;
import com.belsalin.hbydt.manager.Channel;
import com.belsalin.hbydt.manager.Device;
import com.belsalin.hbydt.manager.Device.StartTalkbackCallback;
import com.belsalin.hbydt.manager.UniformError;
import com.belsalin.hbydt.util.Log;
import com.belsalin.hbydt.util.ScreenOrientation;
import com.belsalin.hbydt.widget.BottomView;
import com.belsalin.hbydt.widget.ConfirmDialog;
import com.belsalin.hbydt.widget.DeviceVideosView;
import com.belsalin.hbydt.widget.DeviceVideosView.GUESTURE_ACTION;
import com.belsalin.hbydt.widget.DeviceVideosView.OnDeviceListener;
import com.belsalin.hbydt.widget.HintDialogView;
import com.belsalin.hbydt.widget.NetworkStatsView;
import com.belsalin.hbydt.widget.OperationView;
import com.belsalin.hbydt.widget.PromptDialog;
import com.belsalin.hbydt.widget.PtzControlView;
import com.belsalin.hbydt.widget.RecordTipView;
import com.belsalin.hbydt.widget.RecordTipView.OnTickListener;
import com.belsalin.hbydt.widget.SingleVideoView;
import com.belsalin.hbydt.widget.TabItem;
import com.belsalin.hbydt.widget.TimeAxisView.TimeAxisListener;
import com.belsalin.hbydt.widget.TitleView;
import com.belsalin.hbydt.widget.VerticalDeviceNameView;
import com.belsalin.hbydt.widget.VerticalDeviceNameView.OnDeviceChangedListener;
import com.belsalin.hbydt.widget.VideoTypeView;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Lifecycle order matters: onCreate builds every overlay hidden and then asks for level 1.
 * onResume starts the hide timer and reloads video after focus. onPause undoes both and stops all
 * streams. onDestroy saves the time-axis scale.
 */
public class ChannelsLandscapeActivity extends BaseActivity {

	static final String TAG = ChannelsLandscapeActivity.class.getSimpleName();
	
	/**
	 * These values are passed to RadioGroup.check by the tab click handlers and come back as
	 * checkedId, which onTabGridChanged maps to 1x1, 2x2, 3x3 and 4x4.
	 */
	static final int TAB_GRID_1 = 0;
	static final int TAB_GRID_4 = 1;
	static final int TAB_GRID_9 = 2;
	static final int TAB_GRID_16 = 3;
	
	/**
	 * One bit per overlay: title 0x1, bottom 0x2, tab grid 0x4 and network stats 0x8, so the bit
	 * order differs from the declaration order.
	 */
	static final int MENU_FLAG_TITLE = 0x0001;
	static final int MENU_FLAG_TAB_GRID = 0x0004;
	static final int MENU_FLAG_BOTTOM = 0x0002;
	static final int MENU_FLAG_NETWORK_STATS = 0x0008;
	/**
	 * Level 1 is 0x000F, the set a plain tap on the video shows.
	 */
	static final int MENU_FLAG_LEVEL_1 = MENU_FLAG_TITLE | MENU_FLAG_BOTTOM | MENU_FLAG_TAB_GRID | MENU_FLAG_NETWORK_STATS;
	static final int MENU_FLAG_OPERATION = 0x0010;
	static final int MENU_FLAG_DEVICE_NAME = 0x0020;
	static final int MENU_FLAG_VIDEO_TYPE = 0x0040;
	/**
	 * Level 2 is 0x0070, the submenus opened from the title and bottom buttons. Taps, zoom
	 * gestures and the hide timer close it together with level 1.
	 */
	static final int MENU_FLAG_LEVEL_2 = MENU_FLAG_OPERATION | MENU_FLAG_DEVICE_NAME | MENU_FLAG_VIDEO_TYPE;
	static final int MENU_FLAG_PTZ_CONTROL = 0x0100;
	/**
	 * Level 3 is only PTZ control. Neither the timer nor a tap hides it; only back press or the
	 * PTZ stop listener does.
	 */
	static final int MENU_FLAG_LEVEL_3 = MENU_FLAG_PTZ_CONTROL;
	/**
	 * Combines all three levels into 0x017F.
	 */
	static final int MENU_FLAG_ALL = MENU_FLAG_LEVEL_1 | MENU_FLAG_LEVEL_2 | MENU_FLAG_LEVEL_3;
	
	/**
	 * 9,000,000,000 ns, or 9 seconds, added to System.nanoTime. The literal needs the L suffix
	 * because it exceeds int range. Because the check runs every 2 seconds, overlays vanish
	 * between about 9 and 11 seconds after the last interaction.
	 */
	static final long HIDE_MENU_DELAY_TIME = 9000000000L;
	/**
	 * Milliseconds, used both as the initial delay and as the fixed delay between runs of
	 * OnHideMenu.
	 */
	static final int HIDE_MENU_PERIOD = 2000;
	
	/**
	 * 60,000 ms, one minute. A chosen time must lie more than this far in the past to start
	 * playback; anything nearer, or in the future, shows live preview instead.
	 */
	static final long PREVIEW_VIDEO_TIME_THRESHOLD = 60000;
	
	/**
	 * Tick counts delivered by RecordTipView: at exactly 170 a warning toast appears, and at 180
	 * or more the recording is stopped.
	 */
	static final int RECORD_DURATION_ALMOST_MAX = 170;
	static final int RECORD_DURATION_MAX = 180;
	
	/**
	 * Enabled in onResume and disabled in onPause, so rotation is only watched while the activity
	 * is in the foreground.
	 */
	ScreenOrientation mScreenOrientation;
	
	DeviceVideosView mDeviceVideos;
	RecordTipView mRecordTipView;
	TitleView mTitleMenu;
	RadioGroup mTabGridGroup;
	TabItem mTabGrid1;
	TabItem mTabGrid4;
	TabItem mTabGrid9;
	TabItem mTabGrid16;
	BottomView mBottomMenu;
	NetworkStatsView mNetworkStats;
	OperationView mOperationMenu;
	VerticalDeviceNameView mDeviceNameMenu;
	VideoTypeView mVideoTypeMenu;
	PtzControlView mPtzControlMenu;
	
	/**
	 * A single stream is enough for the one short snapshot sound. It is released in onDestroy.
	 */
	final SoundPool mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
	/**
	 * Stays 0 until load returns an id. The snapshot handler plays the sound only when the id is
	 * non-zero.
	 */
	int mSnapshotSoundId = 0;
	
	/**
	 * The progress dialog shown while talkback is opening. The talkback callback dismisses it, and
	 * onDestroy dismisses it if it is still open.
	 */
	PromptDialog mPromptDlg;
	
	/**
	 * While true, the grid tabs stay hidden, gesture bits 0xe are cleared, and turning to portrait
	 * does not close the activity.
	 */
	boolean mLockFlag = false;
	
	/**
	 * Bit set of the overlays currently considered shown. showMenu sets a bit even when its
	 * overlay was already visible, and hideMenu clears it even when the overlay was already gone.
	 */
	int mMenuFlag = 0;
	/**
	 * Written on the UI thread but read by OnHideMenu on the timer pool thread; volatile makes
	 * each new deadline visible there.
	 */
	volatile long mHideMenuTime = 0;
	/**
	 * Null whenever no hide task is scheduled, so onResume schedules exactly one and onPause
	 * cancels it.
	 */
	ScheduledFuture<?> mHideMenuFuture;

	/**
	 * Parsed in onCreate and consumed on the first focused resume, then set to null so later
	 * resumes only reload the current page.
	 */
	VideoIntent mVideoIntent = null;

    /**
     * First-run hints shown one after another: the time-axis hint, then the two right-side hints,
     * then the double-click hint.
     */
    HintDialogView mHintDialogViewTimer;
    HintDialogView mHintDialogRightText0;
    HintDialogView mHintDialogRightText1;
    HintDialogView mHintDialogcontent2;
    /**
     * Read from preferences on the first focused resume, with a default of true.
     */
    boolean  isfirstRun;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, and init needs the content view to
		// find its children; that fixes the order of these steps.
		super.onCreate(savedInstanceState);
		
		Log.v(TAG, "onCreate");
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Replaces the default window animation with a fade for entering this activity.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		
		setContentView(R.layout.activity_channels_landscape);
		
		init();
		
		mScreenOrientation = new ScreenOrientation(this);
		// Only the two portrait values act; landscape readings are ignored because the activity is
		// already landscape.
		mScreenOrientation.setScreenOrientationListener(new ScreenOrientation.OnScreenOrientationListener() {
			@Override
			public void onScreenOrientation(int screenOrientation) {
				switch (screenOrientation) {
				case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT: // normal portrait
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT: // reverse portrait
					onScreenOrientationPortrait();
					break;
				default:
					break;
				}
			}
		});
		
		// Loading is asynchronous; until it finishes the id may exist but play can be silent.
		mSnapshotSoundId = mSoundPool.load(this, R.raw.snapshot, 1);
		
		mVideoIntent = VideoIntent.getParamFromIntent(getIntent());
		Log.v(TAG, mVideoIntent.toString());
		// At this point no device is set, so the title and operation overlays, which need a
		// device, are skipped; the rest follow their own conditions in showMenu.
		showMenu(MENU_FLAG_LEVEL_1);
	}
	
	@Override
	protected void onDestroy() {
		// Dismissed before super.onDestroy so the dialog does not outlive its window.
		if (mPromptDlg != null) {
			mPromptDlg.dismiss();
			mPromptDlg = null;
		}
		
		super.onDestroy();
		
		Log.v(TAG, "onDestroy");
		
		mSoundPool.release();

		mPtzControlMenu.close();
		
		// Read back with a default of 0 in initBottomMenu, so the axis zoom survives restarts.
		// apply writes asynchronously.
		mWriteSP.putInt(getResources().getString(R.string.time_axis_scale), mBottomMenu.mTimeAxisView.getTimeAxisScale());
        mWriteSP.apply();
	}
	
	@Override
	protected void onPause() {
		// Each step undoes one done in onResume or during playback, so nothing keeps running or
		// calling back while paused.
		super.onPause();
		
		Log.v(TAG, "onPause");
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		mScreenOrientation.disable();
		
		mAccount.setNetworkStatsCallback(null);
		
		if (mHideMenuFuture != null) {
			// cancel(false) lets a pass already running finish, but no further passes are
			// scheduled; nulling lets onResume schedule a new one.
			mHideMenuFuture.cancel(false);
			mHideMenuFuture = null;
		}
		
		// Detaches the bottom bar from its channel while streams are stopped; showMenu or
		// onChannelChanged binds it again.
		mBottomMenu.setChannel(null);
		
		Device device = mDeviceVideos.getDevice();
		if (device != null) {
			// Stops every stream of the current device. onResumeVideo restarts them by reloading
			// the current page.
			device.stopAll();
		}
	}
	
	@Override
	protected void onResume() {
		// Mirrors onPause: screen kept on, rotation watched, hide timer started, network stats
		// re-registered and video reloaded after a delay.
		super.onResume();
		
		Log.v(TAG, "onResume");
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		mScreenOrientation.enable();

		// The null check keeps a second resume from stacking another repeating task.
		if (mHideMenuFuture == null) {
			// The task runs on the shared timer pool, not the UI thread, which is why OnHideMenu
			// posts its UI work.
			mHideMenuFuture = Account.getTimerPool().scheduleWithFixedDelay(new OnHideMenu(), HIDE_MENU_PERIOD, HIDE_MENU_PERIOD, TimeUnit.MILLISECONDS);
		}
		
		// The network-stats preference may have changed while paused, so it is read again here.
		onUpdateNetworkStats();
		
		// The first attempt waits this resource-defined delay before touching video.
		int delayedTime = getResources().getInteger(R.integer.device_video_delayed_time);
		onResumeVideo(delayedTime);
	}

	/**
	 * Posts to the video view and reposts itself with the same delay until the window has focus.
	 * The first focused pass applies the launch parameters; any later one restarts the current
	 * page.
	 */
	void onResumeVideo(final long delayMillis) {
		mDeviceVideos.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (hasWindowFocus()) {
					if(mVideoIntent != null) {
						// Opens the requested device, channel, grid and, for a 1x1 grid, playback
						// time.
						setDeviceVideo(mVideoIntent.deviceSn, mVideoIntent.channelIndex, mVideoIntent.playbackTime, mVideoIntent.rowCount, mVideoIntent.columnCount);
						mVideoIntent = null;

						isfirstRun = mReadSP.getBoolean(getResources().getString(R.string.firstRunApp), true);
						if(isfirstRun) {
							// Called again because the device is set now, so the title, which
							// showMenu skips without a device, can appear behind the hints.
							showMenu(MENU_FLAG_LEVEL_1);
							showHintDialogView();
							// Stored false so the hint chain appears only once per installation.
							mWriteSP.putBoolean(getResources().getString(R.string.firstRunApp), false);
							mWriteSP.apply();
						}

					} else {
						// Setting the page to itself reloads its channels, restarting the streams
						// stopped in onPause.
						int pageIndex = mDeviceVideos.getCurrentPage();
						mDeviceVideos.setCurrentPage(pageIndex);
					}
				} else {
					// window has no focus yet, try again later
					onResumeVideo(delayMillis);
				}
			}
		}, delayMillis);
	}
	
	@Override
	public void onBackPressed() {
		// An open PTZ panel is closed first, and the back press stops there without leaving the
		// activity.
		if (mPtzControlMenu.getVisibility() == View.VISIBLE) {
			mPtzControlMenu.close();
			hideMenu(MENU_FLAG_PTZ_CONTROL);
		} else {
			// The result is set before the device is detached, because onSetResultIntent reads the
			// device and page from mDeviceVideos.
			onSetResultIntent();
			
			mDeviceVideos.setDevice(null);
			
			super.onBackPressed();
		}
	}
	
	/**
	 * initTitleMenu also builds the device-name and operation menus, and initBottomMenu builds the
	 * video-type menu. Every init leaves its overlay GONE, so showMenu's visibility checks start
	 * from hidden.
	 */
	void init() {
		
		initDeviceVideos();

		initRecordTip();
		
		initTitleMenu();
		initTabGrid();
		initBottomMenu();
		initNetworkStats();
	}

    /**
     * The first hint of the first-run chain. Dismissing it, by tapping it or tapping outside, runs
     * showOtherDialog, which shows the remaining hints in turn.
     */
    void showHintDialogView() {
        View timerDialogview = View.inflate(this, R.layout.dialog_layout_time_axis, null);
        TextView textView1 = (TextView) timerDialogview.findViewById(R.id.text1);
        TextView textView2 = (TextView) timerDialogview.findViewById(R.id.text2);
        textView1.setText(getString(R.string.Zoom_on_axis));
        textView2.setText(getString(R.string.Easily_adjust_time_interval));
        timerDialogview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHintDialogViewTimer.dismiss();
            }
        });
        // Places the hint 100 px left of the horizontal center and 50 px above the bottom edge; on
        // a 1920x1080 screen the location becomes {860, 1030}.
        int[] location = getScreenSize();
        location[0] = location[0] / 2;
        location[0] = location[0] - 100;
        location[1] = location[1] - 50;
        mHintDialogViewTimer = new HintDialogView(this)
                .setLayout(timerDialogview)
                .setBackgroundColor(0)//设置背景色，这里设置透明
                .setLocation(location)//设置显示位置。不设置将居中显示
                .setGravity(Gravity.NO_GRAVITY).setTouchOutsideDismiss(true)//设置点击空白处dialog消失
                .setMatchParent(false)//不将dialog宽度设置为填满父控件
                .setMarginLeftAndRight(24, 24)//设置dialog左右边距
                .setOutsideColor(0x99000000)//设置dialog外部阴影,这里设置有透明度的黑灰色
                .setmDialogDismissListener(new HintDialogView.DialogDismissListener() {
                    @Override
                    public void DialogDismissed() {
                        // Chains to the next hint only after this one is gone, so two hints are
                        // never shown at once.
                        showOtherDialog();
                    }
                })
                .show();
    }


    /**
     * Builds the three remaining hints, all at {width/2, height/3}, which is {960, 360} on
     * 1920x1080. Only the right-text-1 hint is shown directly; its dismissal shows right-text-0,
     * whose dismissal shows content2. The empty listener on content2 ends the chain.
     */
    void showOtherDialog() {

        View Dialogview;
        TextView text1, text2;

        int[] location = getScreenSize();
        location[0] = location[0] / 2;
        location[1] = location[1] / 3;
        View rightText1Dialogview = View.inflate(this, R.layout.dialog_layout_content_leftright, null);
        TextView textView = (TextView) rightText1Dialogview.findViewById(R.id.text2);
        textView.setText(getString(R.string.Left_and_right));
        rightText1Dialogview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHintDialogRightText1.dismiss();
            }
        });
        // The first right-side hint is built and shown only when it does not exist yet; on a later
        // call the existing one is kept and not shown again.
        if (mHintDialogRightText1 == null) {
            mHintDialogRightText1 = new HintDialogView(this)
                    .setLayout(rightText1Dialogview)
                    .setBackgroundColor(0)//设置背景色，这里设置透明
                    .setLocation(location)//设置显示位置。不设置将居中显示
                    .setGravity(Gravity.CENTER_HORIZONTAL).setTouchOutsideDismiss(true)//设置点击空白处dialog消失
                    .setMatchParent(false)//不将dialog宽度设置为填满父控件
                    .setMarginLeftAndRight(24, 24)//设置dialog左右边距
                    .setOutsideColor(0x99000000)//设置dialog外部阴影,这里设置有透明度的黑灰色
                    .setmDialogDismissListener(new HintDialogView.DialogDismissListener() {
                        @Override
                        public void DialogDismissed() {
                            // mHintDialogRightText0 is assigned further down in this same method,
                            // before any user dismissal can run this listener, so it is set by the
                            // time the listener fires.
                            mHintDialogRightText0.show();
                        }
                    })
                    .show();
        }


        View rightText0Dialogview = View.inflate(this, R.layout.dialog_layout_content, null);
        TextView textView2 = (TextView) rightText0Dialogview.findViewById(R.id.text2);
        textView2.setText(getString(R.string.Single_screen));
        rightText0Dialogview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHintDialogRightText0.dismiss();
            }
        });
        // Built without show(); it appears only through the previous hint's dismiss listener.
        mHintDialogRightText0 = new HintDialogView(this)
                .setLayout(rightText0Dialogview)
                .setBackgroundColor(0)//设置背景色，这里设置透明
                .setLocation(location)//设置显示位置。不设置将居中显示
                .setGravity(Gravity.CENTER_HORIZONTAL).setTouchOutsideDismiss(true)//设置点击空白处dialog消失
                .setMatchParent(false)//不将dialog宽度设置为填满父控件
                .setMarginLeftAndRight(24, 24)//设置dialog左右边距
                .setOutsideColor(0x99000000)//设置dialog外部阴影,这里设置有透明度的黑灰色
                .setmDialogDismissListener(new HintDialogView.DialogDismissListener() {
                    @Override
                    public void DialogDismissed() {
                        mHintDialogcontent2.show();
                    }
                });


        Dialogview = View.inflate(this, R.layout.dialog_layout_content2, null);
        text1 = (TextView) Dialogview.findViewById(R.id.text1);
        text2 = (TextView) Dialogview.findViewById(R.id.text2);
        text1.setText(getString(R.string.Double_click));
        text2.setText(getString(R.string.switching_to_multi));
        Dialogview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHintDialogcontent2.dismiss();
            }
        });
        // Also built without show(). The right-text-0 dismiss listener reveals it as the last
        // hint.
        mHintDialogcontent2 = new HintDialogView(this)
                .setLayout(Dialogview)
                .setBackgroundColor(0)//设置背景色，这里设置透明
                .setLocation(location)//设置显示位置。不设置将居中显示
                .setGravity(Gravity.CENTER_HORIZONTAL).setTouchOutsideDismiss(true)//设置点击空白处dialog消失
                .setMatchParent(false)//不将dialog宽度设置为填满父控件
                .setMarginLeftAndRight(24, 24)//设置dialog左右边距
                .setOutsideColor(0x99000000)//设置dialog外部阴影,这里设置有透明度的黑灰色
                .setmDialogDismissListener(new HintDialogView.DialogDismissListener() {
                    @Override
                    public void DialogDismissed() {
                    }
                });

    }

    /**
     * Returns {widthPixels, heightPixels} of the default display in its current rotation, so in
     * landscape the first value is the longer side. A new array is returned each time, so callers
     * may change it in place.
     */
    private int[] getScreenSize(){
        WindowManager windowManager = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int[] location = {displayMetrics.widthPixels, displayMetrics.heightPixels};
        return location;
    }



	void initDeviceVideos() {
		mDeviceVideos = (DeviceVideosView) findViewById(R.id.device_videos);
		
		// The defaults (scale 1, type 20, sound on) match those used later by the menus, so the UI
		// and the stream agree before anything is saved.
		int videoScale = mReadSP.getInt(getResources().getString(R.string.video_scale), 1);
		mDeviceVideos.setVideoScale(videoScale);
		
		int videoType = mReadSP.getInt(getResources().getString(R.string.video_type), 20);
		mDeviceVideos.setVideoType(videoType);
		
		boolean enableSound = mReadSP.getBoolean(getResources().getString(R.string.enable_sound), true);
		mDeviceVideos.setSound(enableSound);

		// 31 sets gesture bits 0 to 4. The lock button later clears and restores only bits 1 to 3
		// (mask 0xe).
		mDeviceVideos.setGuestureFlag(31);
		
		mDeviceVideos.setOnDeviceListener(new OnDeviceListener() {
			
			@Override
			public void onGridSizeChanged(int newRowCount, int newColumnCount) {
				if((1 == newRowCount) && (1 == newColumnCount)) {
					mTabGrid1.setSelected(true);
					mTabGrid4.setSelected(false);
					mTabGrid9.setSelected(false);
					mTabGrid16.setSelected(false);
				} else if((2 == newRowCount) && (2 == newColumnCount)) {
					mTabGrid1.setSelected(false);
					mTabGrid4.setSelected(true);
					mTabGrid9.setSelected(false);
					mTabGrid16.setSelected(false);
				} else if((3 == newRowCount) && (3 == newColumnCount)) {
					mTabGrid1.setSelected(false);
					mTabGrid4.setSelected(false);
					mTabGrid9.setSelected(true);
					mTabGrid16.setSelected(false);
				} else if((4 == newRowCount) && (4 == newColumnCount)) {
					mTabGrid1.setSelected(false);
					mTabGrid4.setSelected(false);
					mTabGrid9.setSelected(false);
					mTabGrid16.setSelected(true);
				}

				hideMenu(MENU_FLAG_LEVEL_1 | MENU_FLAG_LEVEL_2);
			}
			
			@Override
			public void onDeviceChanged(Device newDevice) {
				// A null device is ignored, so the title keeps the last name shown.
				if (newDevice != null) {
					mTitleMenu.mLeftText0.setText(newDevice.getName());
				}
			}
			
			@Override
			public void onDeviceStateChanged(Device device, int newState) {
				// State 1 reloads the current page and stops recording. State -1 shows the
				// connecting message on every tile. State 0 shows the message for error -101 plus
				// the default picture. Any other state changes nothing.
				switch (newState) {
				case 1:
					int pageIndex = mDeviceVideos.getCurrentPage();
					mDeviceVideos.setCurrentPage(pageIndex);
					mDeviceVideos.stopRecord();
					break;
				case -1:
					SingleVideoView[] videoViews = mDeviceVideos.getCurrentPageVideoViews();
					if (videoViews != null) {
						for (SingleVideoView videoView : videoViews) {
							if (videoView != null) {
								videoView.setVideoMessage(R.string.connecting);
							}
						}
					}
					break;
				case 0:
					videoViews = mDeviceVideos.getCurrentPageVideoViews();
					if (videoViews != null) {
						String errorMessage = UniformError.getErrorMessage(ChannelsLandscapeActivity.this, -101);
						for (SingleVideoView videoView : videoViews) {
							if (videoView != null) {
								videoView.setVideoMessage(errorMessage);

                                videoView.setVideoDefaultPicture(true);
							}
						}
					}
					break;
				}
			}
			
			@Override
			public void onChannelChanged(Device device, Channel[] newChannels) {
				// The bottom bar is bound only when the page holds exactly one channel. A
				// multi-channel page unbinds it, and a null array leaves it as it was. Recording
				// is stopped on every channel change.
				if (newChannels != null) {
					if (1 == newChannels.length) {
						mBottomMenu.setChannel(newChannels[0]);
						mBottomMenu.updateState(null);
					} else {
						mBottomMenu.setChannel(null);
					}
				}
			
				mDeviceVideos.stopRecord();
			}
			
			@Override
			public void onGuestureActionChanged(GUESTURE_ACTION action) {
				// A tap toggles: when no level 1 or level 2 bit is set, level 1 is shown;
				// otherwise both levels are hidden. For example, with only the operation menu
				// open, mMenuFlag is 0x0010, the masked test is non-zero, and the tap hides it.
				switch (action) {
				case CLICK:
					if ((mMenuFlag & (MENU_FLAG_LEVEL_1 | MENU_FLAG_LEVEL_2)) == 0) {
						showMenu(MENU_FLAG_LEVEL_1);
					} else {
						hideMenu(MENU_FLAG_LEVEL_1 | MENU_FLAG_LEVEL_2);
					}
					break;
				case ZOOM_AND_DRAG:
					hideMenu(MENU_FLAG_LEVEL_1 | MENU_FLAG_LEVEL_2);
					break;
				default:
					break;
				}
			}
			
			@Override
			public void onRecordFileEnd(String recordFileName) {
				mOperationMenu.mRecord.setSelected(false);
				mRecordTipView.stop();
				mRecordTipView.setVisibility(View.GONE);
				Toast.makeText(ChannelsLandscapeActivity.this, R.string.save_record_successfully, Toast.LENGTH_SHORT).show();
			}
		});
	}

	void initRecordTip() {
		mRecordTipView = (RecordTipView) findViewById(R.id.record_tip);
		// Hidden until a recording starts successfully in the record button handler.
		mRecordTipView.setVisibility(View.GONE);
	}
	
	void initTitleMenu() {
		Resources res = getResources();

		mTitleMenu = (TitleView) findViewById(R.id.title_view);
		
		mTitleMenu.mLeftImage.setImageResource(R.drawable.title_arrow_left3);
		ColorStateList textColor = res.getColorStateList(R.color.title_text_landscape);
		mTitleMenu.mLeftText0.setTextColor(textColor);
		mTitleMenu.mLeftText1.setVisibility(View.GONE);
		
		mTitleMenu.mCenter.setVisibility(View.GONE);
		
		mTitleMenu.mRightImage.setVisibility(View.GONE);
		mTitleMenu.mRightText0.setText(R.string.device);
		mTitleMenu.mRightText0.setTextColor(textColor);
		mTitleMenu.mRightText1.setText(R.string.operation);
		mTitleMenu.mRightText1.setTextColor(textColor);
		
		mTitleMenu.mLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// Each right-hand title button swaps level 1 for one submenu, so only one level-2 panel is
		// opened from here.
		mTitleMenu.mRightText0.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMenu(MENU_FLAG_LEVEL_1);
				showMenu(MENU_FLAG_DEVICE_NAME);
			}
		});
		
		// The submenus are built here because they are opened from the title buttons wired just
		// above.
		initDeviceNameMenu();
		
		mTitleMenu.mRightText1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMenu(MENU_FLAG_LEVEL_1);
				showMenu(MENU_FLAG_OPERATION);
			}
		});

		initOperationMenu();
		
		mTitleMenu.setOnTouchListener(new OnTouchListener() {
			// Returning true consumes the touch, so it only pushes the hide deadline forward and
			// is not passed on.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
				return true;
			}
		});
		mTitleMenu.setVisibility(View.GONE);
	}
	
	void initTabGrid() {
		mTabGridGroup = (RadioGroup) findViewById(R.id.tab_grid);
		mTabGridGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				onTabGridChanged(checkedId);
				mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
			}
		});
		
		// Both sizes come from the same dimension, giving square tab icons.
		int tabImageWidth = (int) getResources().getDimension(R.dimen.image_large);
		int tabImageHeight = (int) getResources().getDimension(R.dimen.image_large);
		
		mTabGrid1 = (TabItem) findViewById(R.id.grid_1);
		mTabGrid1.mImage.setImageResource(R.drawable.tab_grid_1_landscape);
		ViewGroup.LayoutParams params = mTabGrid1.mImage.getLayoutParams();
		params.width = tabImageWidth;
		params.height = tabImageHeight;
		mTabGrid1.mImage.setLayoutParams(params);
		mTabGrid1.mText.setVisibility(View.GONE);
		mTabGrid1.mRedOval.setVisibility(View.GONE);
		mTabGrid1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// clearCheck first, so tapping the already-checked tab still fires
				// onCheckedChanged. The clear itself arrives as checkedId -1, which matches no
				// case in onTabGridChanged and leaves the grid unchanged.
				mTabGridGroup.clearCheck();
				mTabGridGroup.check(TAB_GRID_1);
			}
		});
		
		mTabGrid4 = (TabItem) findViewById(R.id.grid_4);
		mTabGrid4.mImage.setImageResource(R.drawable.tab_grid_4_landscape);
		params = mTabGrid4.mImage.getLayoutParams();
		params.width = tabImageWidth;
		params.height = tabImageHeight;
		mTabGrid4.mImage.setLayoutParams(params);
		mTabGrid4.mText.setVisibility(View.GONE);
		mTabGrid4.mRedOval.setVisibility(View.GONE);
		mTabGrid4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mTabGridGroup.clearCheck();
				mTabGridGroup.check(TAB_GRID_4);
			}
		});
		
		mTabGrid9 = (TabItem) findViewById(R.id.grid_9);
		mTabGrid9.mImage.setImageResource(R.drawable.tab_grid_9_landscape);
		params = mTabGrid9.mImage.getLayoutParams();
		params.width = tabImageWidth;
		params.height = tabImageHeight;
		mTabGrid9.mImage.setLayoutParams(params);
		mTabGrid9.mText.setVisibility(View.GONE);
		mTabGrid9.mRedOval.setVisibility(View.GONE);
		mTabGrid9.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mTabGridGroup.clearCheck();
				mTabGridGroup.check(TAB_GRID_9);
			}
		});
		
		mTabGrid16 = (TabItem) findViewById(R.id.grid_16);
		mTabGrid16.mImage.setImageResource(R.drawable.tab_grid_16_landscape);
		params = mTabGrid16.mImage.getLayoutParams();
		params.width = tabImageWidth;
		params.height = tabImageHeight;
		mTabGrid16.mImage.setLayoutParams(params);
		mTabGrid16.mText.setVisibility(View.GONE);
		mTabGrid16.mRedOval.setVisibility(View.GONE);
		mTabGrid16.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mTabGridGroup.clearCheck();
				mTabGridGroup.check(TAB_GRID_16);
			}
		});
		
		// Hidden until showMenu reveals it; while locked, showMenu keeps it hidden.
		mTabGridGroup.setVisibility(View.GONE);
	}
	
	void initBottomMenu() {
		mBottomMenu = (BottomView) findViewById(R.id.bottom_menu);
		// Starts the date label from the current time until a channel and time are known.
		mBottomMenu.updateState(Calendar.getInstance());
		
		mBottomMenu.mDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Channel channel = mBottomMenu.getChannel();
				// Without a bound channel, which requires a single-channel 1x1 page, the date
				// button does nothing and the hide deadline is not extended.
				if (channel != null) {
					final ConfirmDialog dlg = new ConfirmDialog(ChannelsLandscapeActivity.this);
					dlg.setCancelable(false);
					dlg.mTitle.setText(R.string.choose_record_date);
					dlg.mText1.setVisibility(View.GONE);
					dlg.mText2.setVisibility(View.GONE);
					
					final Calendar initTime = Calendar.getInstance();
					long timestamp = channel.getVideoTimestamp();
					// A timestamp of 0 means none is known, so the pickers start at the current
					// time.
					if (0 != timestamp) {
						initTime.setTimeInMillis(timestamp);
					}
					
					dlg.mDatePicker.init(initTime.get(Calendar.YEAR), initTime.get(Calendar.MONTH), initTime.get(Calendar.DATE), null);
					// Caps the picker at today, so no future day can be chosen; a later time today
					// can still be picked, and then falls to preview.
					dlg.mDatePicker.setMaxDate(System.currentTimeMillis());
					
					dlg.mTimePicker.setCurrentHour(initTime.get(Calendar.HOUR_OF_DAY));
					dlg.mTimePicker.setCurrentMinute(initTime.get(Calendar.MINUTE));
					
					dlg.mButton1.setText(R.string.cancel);
					dlg.mButton1.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dlg.dismiss();
						}
					});
					
					dlg.mButton2.setText(R.string.ok);
					dlg.mButton2.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							int year = dlg.mDatePicker.getYear();
							int month = dlg.mDatePicker.getMonth();
							int day = dlg.mDatePicker.getDayOfMonth();
							int hourOfDay = dlg.mTimePicker.getCurrentHour();
							int minute = dlg.mTimePicker.getCurrentMinute();
							dlg.dismiss();
							
							Calendar time = Calendar.getInstance();
							// Seconds are set to 0, while milliseconds keep their value from
							// getInstance because this Calendar.set overload does not touch them.
							time.set(year, month, day, hourOfDay, minute, 0);
							
							// play back only if the chosen time lies far enough in the past, else preview
							long currentTime = System.currentTimeMillis();
							// Minute resolution makes the boundary exact: at 10:00:00 choosing
							// 09:58 gives 120,000 ms > 60,000, so playback starts; choosing 09:59
							// gives about 60,000, which is not greater, so live preview is shown.
							if (((time.getTimeInMillis() - currentTime) < 0) && ((currentTime - time.getTimeInMillis()) > PREVIEW_VIDEO_TIME_THRESHOLD)) {
								mDeviceVideos.setCurrentPage(mDeviceVideos.getCurrentPage(), time.getTimeInMillis());
							} else {
								mDeviceVideos.setCurrentPage(mDeviceVideos.getCurrentPage());
							}
							mBottomMenu.updateState(time);
						}
					});
					
					dlg.show();
					// Keeps the menus up while the dialog is open, since the dialog itself does
					// not touch mHideMenuTime.
					mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
				}
			}
		});
		
		mBottomMenu.mPreviewPlayback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Channel channel = mBottomMenu.getChannel();
				if (channel != null) {
					// When the channel is not previewing, reloading the page without a time
					// returns it to live view. While already previewing, the tap only extends the
					// hide deadline.
					if(!channel.isVideoPreviewing()) {
						mDeviceVideos.setCurrentPage(mDeviceVideos.getCurrentPage());
					}
				}

				mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
			}
		});
		
		mBottomMenu.mLock.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Locking hides the grid tabs and clears gesture bits 0xe: 31 & ~0xe = 17 (0x11).
				// Unlocking sets them again: 17 | 0xe = 31. Bits outside the mask stay as they
				// were.
				mLockFlag = !mLockFlag;
				mBottomMenu.mLock.setSelected(mLockFlag);
				
				if (mLockFlag) {
					hideMenu(MENU_FLAG_TAB_GRID);

					int flag = mDeviceVideos.getGuestureFlag();
					flag &= ~0xe;
					mDeviceVideos.setGuestureFlag(flag);
					
					Toast.makeText(ChannelsLandscapeActivity.this, R.string.ui_locked, Toast.LENGTH_SHORT).show();
				} else {
					showMenu(MENU_FLAG_TAB_GRID);
					
					int flag = mDeviceVideos.getGuestureFlag();
					flag |= 0xe;
					mDeviceVideos.setGuestureFlag(flag);
					
					Toast.makeText(ChannelsLandscapeActivity.this, R.string.ui_unlocked, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// Values 10, 20 and 30 get their own labels; any other stored value shows the very-smooth
		// label. The same mapping is repeated in showMenu.
		int videoType = mReadSP.getInt(getResources().getString(R.string.video_type), 20);
		switch (videoType) {
		case 10:
			mBottomMenu.mVideoType.setText(R.string.video_type_hd);
			break;
		case 20:
			mBottomMenu.mVideoType.setText(R.string.video_type_balanced);
			break;
		case 30:
			mBottomMenu.mVideoType.setText(R.string.video_type_smooth);
			break;
		default:
			mBottomMenu.mVideoType.setText(R.string.video_type_very_smooth);
			break;
		}
		
		mBottomMenu.mVideoType.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The video-type panel replaces the whole first two levels.
				hideMenu(MENU_FLAG_LEVEL_1 | MENU_FLAG_LEVEL_2);
				showMenu(MENU_FLAG_VIDEO_TYPE);
			}
		});
		
		initVideoTypeMenu();
		
		// The saved scale is restored before the listener is attached, so restoring it does not
		// count as a user change.
		int timeAxisScale = mReadSP.getInt(getResources().getString(R.string.time_axis_scale), 0);
		mBottomMenu.mTimeAxisView.setTimeAxisScale(timeAxisScale);
		
		mBottomMenu.mTimeAxisView.setTimeAxisListener(new TimeAxisListener() {
			
			@Override
			public void onUpdateVideoTime(Calendar time) {
				mBottomMenu.updateState(time);
			}
			
			@Override
			public void onStartChangeVideoTime(Calendar time) {
				// Dragging only moves the label and keeps the menus visible; the stream switches
				// only in onVideoTimeChanged.
				mBottomMenu.updateState(time);
				mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
			}
			
			@Override
			public void onChangingVideoTime(Calendar time) {
				mBottomMenu.updateState(time);
				mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
			}
			
			@Override
			public void onVideoTimeChanged(Calendar time) {
				Channel channel = mBottomMenu.getChannel();
				if (channel != null) {
					// The current stream is paused before the page is reloaded for the new time.
					channel.pauseVideo();
				}
				long currentTime = System.currentTimeMillis();
				long startTime = time.getTimeInMillis();
				// Same one-minute rule as the date dialog: a start 30,000 ms ago reloads live
				// preview, while one 90,000 ms ago starts playback from that time.
				if (startTime < currentTime && currentTime - startTime > PREVIEW_VIDEO_TIME_THRESHOLD) {
					mDeviceVideos.setCurrentPage(mDeviceVideos.getCurrentPage(), startTime);
				} else {
					mDeviceVideos.setCurrentPage(mDeviceVideos.getCurrentPage());
				}
				mBottomMenu.updateState(time);
			}
		});
		
		mBottomMenu.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consumed so touches on the bar only extend the hide deadline.
				mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
				return true;
			}
		});
		mBottomMenu.setVisibility(View.GONE);
	}
	
	void initVideoTypeMenu() {
		mVideoTypeMenu = (VideoTypeView) findViewById(R.id.video_type_menu);
		
		// Each button applies its type to the stream, moves the highlight, saves the value read
		// later by the bottom label and showMenu, and extends the hide deadline. The three share
		// one key, so the last choice wins.
		mVideoTypeMenu.mVideoTypeHD.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDeviceVideos.setVideoType(10);
				mVideoTypeMenu.mVideoTypeHD.setSelected(true);
				mVideoTypeMenu.mVideoTypeBalanced.setSelected(false);
				mVideoTypeMenu.mVideoTypeSmooth.setSelected(false);
				
				mWriteSP.putInt(getResources().getString(R.string.video_type), 10);
				mWriteSP.apply();
				
				mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
			}
		});
		
		mVideoTypeMenu.mVideoTypeBalanced.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDeviceVideos.setVideoType(20);
				mVideoTypeMenu.mVideoTypeHD.setSelected(false);
				mVideoTypeMenu.mVideoTypeBalanced.setSelected(true);
				mVideoTypeMenu.mVideoTypeSmooth.setSelected(false);
				
				mWriteSP.putInt(getResources().getString(R.string.video_type), 20);
				mWriteSP.apply();
				
				mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
			}
		});
		
		mVideoTypeMenu.mVideoTypeSmooth.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDeviceVideos.setVideoType(30);
				mVideoTypeMenu.mVideoTypeHD.setSelected(false);
				mVideoTypeMenu.mVideoTypeBalanced.setSelected(false);
				mVideoTypeMenu.mVideoTypeSmooth.setSelected(true);
				
				mWriteSP.putInt(getResources().getString(R.string.video_type), 30);
				mWriteSP.apply();
				
				mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
			}
		});
		
		mVideoTypeMenu.setVisibility(View.GONE);
	}
	
	void initDeviceNameMenu() {
		mDeviceNameMenu = (VerticalDeviceNameView) findViewById(R.id.device_name_menu);
		
		// Uses the same getDevices(1) call as setDeviceVideo, so any serial chosen here is found
		// there.
		mDeviceNameMenu.setDeviceList(mAccount.getDevices(1));
		
		mDeviceNameMenu.setDeviceChangedListener(new OnDeviceChangedListener() {
			@Override
			public void OnDeviceChanged(String newDeviceSn) {
				mDeviceNameMenu.setSelectedDevice(newDeviceSn);
				
				// Channel -1 and time 0 ask for live view with the current grid; when -1 maps to
				// no valid page, setDeviceVideo falls back to the zero channel's page or page 0.
				setDeviceVideo(newDeviceSn, -1, 0, mDeviceVideos.getRowCount(), mDeviceVideos.getColumnCount());
				
				mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
			}
		});
		
		mDeviceNameMenu.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
				// Returns false, unlike the other overlays, so the list still receives the touch
				// and can scroll or select.
				return false;
			}
		});
		mDeviceNameMenu.setVisibility(View.GONE);
	}
	
	void initOperationMenu() {
		mOperationMenu = (OperationView) findViewById(R.id.opration_menu);
		
		mOperationMenu.mTalkback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Device device = mDeviceVideos.getDevice();
				// The callback may arrive on another thread, so its UI work is posted to the
				// talkback button and runs on the main thread.
				final StartTalkbackCallback callback = new StartTalkbackCallback() {
					@Override
					public void onStartTalkback(final int error, final Object tag) {
						mOperationMenu.mTalkback.post(new Runnable() {
							@Override
							public void run() {
								if (mPromptDlg != null) {
									mPromptDlg.dismiss();
									mPromptDlg = null;
								}
								
								// Error 0 marks the button as active; any other code is turned
								// into a message by UniformError and shown as a long toast.
								if (error == 0) {
									mOperationMenu.mTalkback.setSelected(true);
									Toast.makeText(ChannelsLandscapeActivity.this, R.string.start_talkback, Toast.LENGTH_SHORT).show();
								} else {
									String message = UniformError.getErrorMessage(ChannelsLandscapeActivity.this, error);
									Toast.makeText(ChannelsLandscapeActivity.this, message, Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				};
				// Stopping is immediate; starting shows the prompt dialog, which the callback
				// closes once the result arrives.
				if (device.isTalkbacking()) {
					device.stopTalkback();
					mOperationMenu.mTalkback.setSelected(false);
					Toast.makeText(ChannelsLandscapeActivity.this, R.string.stop_talkback, Toast.LENGTH_SHORT).show();
				} else {
					mPromptDlg = PromptDialog.show(ChannelsLandscapeActivity.this, R.string.opening_talkback, false);
					device.startTalkback(callback, null);
				}
				
				mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
			}
		});
		
		mPtzControlMenu = (PtzControlView) findViewById(R.id.ptz_control_menu);
		mPtzControlMenu.setVisibility(View.GONE);
		mOperationMenu.mPtzControl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// PTZ starts only when the current page holds exactly one non-null channel and
				// start accepts it. The stop listener then hides the panel, and the operation menu
				// gives way to the PTZ panel.
				Channel[] channels = mDeviceVideos.getPageChannels(mDeviceVideos.getCurrentPage());
				if (channels != null && 1 == channels.length) {
					if (channels[0] != null) {
						if (mPtzControlMenu.start(channels[0])) {
							mPtzControlMenu.setOnStopListener(new PtzControlView.OnStopListener() {
								@Override
								public void onStop(Channel channel) {
									hideMenu(MENU_FLAG_PTZ_CONTROL);
								}
							});
							mOperationMenu.mPtzControl.setSelected(true);
							hideMenu(MENU_FLAG_OPERATION);
							showMenu(MENU_FLAG_PTZ_CONTROL);
						}
					}
				}
			}
		});
		
		mOperationMenu.mSnapshot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Channel[] channels = mDeviceVideos.getPageChannels(mDeviceVideos.getCurrentPage());
				if (channels != null) {
					// A non-null result from snapshot is taken as success. The button stays
					// highlighted for medium_duration, and the shutter sound plays only when it
					// has been loaded.
					if (mDeviceVideos.snapshot() != null) {
						mOperationMenu.mSnapshot.setSelected(true);
						mOperationMenu.mSnapshot.postDelayed(new Runnable() {
							@Override
							public void run() {
								mOperationMenu.mSnapshot.setSelected(false);
							}
						}, getResources().getInteger(R.integer.medium_duration));
						if (mSnapshotSoundId != 0) {
							mSoundPool.play(mSnapshotSoundId, 1, 1, 0, 0, 1);
						}
						Toast.makeText(ChannelsLandscapeActivity.this, R.string.save_snapshot_successfully, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ChannelsLandscapeActivity.this, R.string.save_snapshot_failed, Toast.LENGTH_SHORT).show();
					}
				}
				
				mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
			}
		});
		
		mOperationMenu.mRecord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A second press stops recording and deselects the button; the tip view is reset
				// later in onRecordFileEnd.
				if (mDeviceVideos.isRecording()) {
					mDeviceVideos.stopRecord();
					mOperationMenu.mRecord.setSelected(false);
				} else {
					// A non-null result from startRecord is taken as success. The tip view then
					// counts ticks, warns at 170 and stops the recording from 180 on.
					if (mDeviceVideos.startRecord() != null) {
						mRecordTipView.start(new OnTickListener() {
							
							@Override
							public void onTick(int count) {
								if (RECORD_DURATION_ALMOST_MAX == count) {
									Toast.makeText(ChannelsLandscapeActivity.this, R.string.record_be_end, Toast.LENGTH_SHORT).show();
								} else if (count >= RECORD_DURATION_MAX) {
									mDeviceVideos.stopRecord();
								}
							}
						});
						mRecordTipView.setVisibility(View.VISIBLE);
						mOperationMenu.mRecord.setSelected(true);
						Toast.makeText(ChannelsLandscapeActivity.this, R.string.opening_record, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ChannelsLandscapeActivity.this, R.string.save_record_failed, Toast.LENGTH_SHORT).show();
					}
				}
				
				mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
			}
		});
		
		mOperationMenu.mSound.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new value flips the stored preference rather than the button state, so the
				// stored value is the reference. With the default true, the first press turns
				// sound off.
				boolean enableSound = mReadSP.getBoolean(getResources().getString(R.string.enable_sound), true);
				enableSound = enableSound ? false : true;
				mDeviceVideos.setSound(enableSound);
				mOperationMenu.mSound.setSelected(enableSound);
				
				mWriteSP.putBoolean(getResources().getString(R.string.enable_sound), enableSound);
				mWriteSP.apply();
				
				mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
			}
		});
		
		mOperationMenu.mFullScale.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A stored 1 becomes 0 and selects the button; any other value becomes 1 and
				// deselects it. showMenu uses the same test, selecting the button when the scale
				// is not 1.
				int videoScale = mReadSP.getInt(getResources().getString(R.string.video_scale), 1);
				if (1 == videoScale) {
					videoScale = 0;
					mOperationMenu.mFullScale.setSelected(true);
				} else {
					videoScale = 1;
					mOperationMenu.mFullScale.setSelected(false);
				}
				mDeviceVideos.setVideoScale(videoScale);
				
				mWriteSP.putInt(getResources().getString(R.string.video_scale), videoScale);
				mWriteSP.apply();
				
				mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
			}
		});
		
		mOperationMenu.setVisibility(View.GONE);
	}
	
	void initNetworkStats() {
		mNetworkStats = (NetworkStatsView) findViewById(R.id.network_stats);
		// Shows the account's last known receive speed until the first callback arrives.
		mNetworkStats.setRxSpeed(mAccount.getNetworkRxSpeed());
		
		mNetworkStats.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
				// Consumed so touches only extend the hide deadline.
				return true;
			}
		});
		mNetworkStats.setVisibility(View.GONE);
	}
	/**
	 * Runs every 2 seconds on the timer pool. Once the deadline has passed it posts the hide to
	 * the UI thread, because views may only be changed there. Later passes keep posting until the
	 * deadline moves, but hideMenu then finds the views gone and only clears bits. PTZ, level 3,
	 * is never hidden here.
	 */
	class OnHideMenu implements Runnable {
		@Override
		public void run() {
			if (mHideMenuTime < System.nanoTime()) {
				mTitleMenu.post(new Runnable() {
					@Override
					public void run() {
						hideMenu(MENU_FLAG_LEVEL_1 | MENU_FLAG_LEVEL_2);
					}
				});
			}
		}
	}
	
	void onScreenOrientationPortrait() {
		// While locked, rotation to portrait is ignored; otherwise the activity leaves exactly as
		// on back press.
		if (!mLockFlag) {
			onSetResultIntent();
			
			mDeviceVideos.setDevice(null);
			
			finish();
		}
	}

	void onSetResultIntent() {
		// RESULT_OK is always returned. With no device the intent carries no parameters, and the
		// channel index is added only when the first channel of the page is non-null.
		Intent intent = new Intent();

		Device device = mDeviceVideos.getDevice();
		if (device != null) {
			VideoIntent.setParamToIntent(intent, device.getDeviceSn());

			Channel[] channels = mDeviceVideos.getPageChannels(mDeviceVideos.getCurrentPage());
			if (channels != null && channels.length > 0 && channels[0] != null) {
				VideoIntent.setParamToIntent(intent, channels[0].getIndex());
			}

			VideoIntent.setParamToIntent(intent, mDeviceVideos.getRowCount(), mDeviceVideos.getColumnCount());
		}
		
		setResult(RESULT_OK, intent);
	}
	
	void onTabGridChanged(int checkedId) {
		// An empty or null page returns early, and so does a null first channel, so the grid
		// cannot change without a channel to anchor it.
		int pageIndex = mDeviceVideos.getCurrentPage();
		Channel[] channels = mDeviceVideos.getPageChannels(pageIndex);
		if (channels == null || channels.length == 0) {
			return;
		}
		
		final Channel channel = channels[0];
		if (channel != null) {
			int oldRowCount = mDeviceVideos.getRowCount();
			int oldColumnCount = mDeviceVideos.getColumnCount();
			
			switch (checkedId) {
			case TAB_GRID_1:
				// Each tab gives a square grid. Any other id, such as -1 from clearCheck, leaves
				// the size unchanged, so the page switch below is skipped.
				mDeviceVideos.setGridSize(1, 1);
				break;
			case TAB_GRID_4:
				mDeviceVideos.setGridSize(2, 2);
				break;
			case TAB_GRID_9:
				mDeviceVideos.setGridSize(3, 3);
				break;
			case TAB_GRID_16:
				mDeviceVideos.setGridSize(4, 4);
				break;
			}
			
			// keep the first channel of the old page visible after the grid size changed
			int newRowCount = mDeviceVideos.getRowCount();
			int newColumnCount = mDeviceVideos.getColumnCount();
			if (newRowCount != oldRowCount || newColumnCount != oldColumnCount) {
				pageIndex = mDeviceVideos.channelToPage(channel.getIndex());
				mDeviceVideos.setCurrentPage(pageIndex);
			}
		}
	}
	
	void onUpdateNetworkStats() {
		// Read on every resume with a default of true, so a change made elsewhere takes effect
		// here.
		boolean enableNetworkStats = mReadSP.getBoolean(getResources().getString(R.string.enable_network_stats), true);
		if (enableNetworkStats) {
			mAccount.setNetworkStatsCallback(new NetworkStatsCallback() {
				@Override
				public void onNetworkStats(double txSpeed, final double rxSpeed) {
					mNetworkStats.post(new Runnable() {
						@Override
						public void run() {
							mNetworkStats.setRxSpeed(rxSpeed);
						}
					});
				}
			});
			// Visibility is set directly here, without touching mMenuFlag.
			mNetworkStats.setVisibility(View.VISIBLE);
		} else {
			mAccount.setNetworkStatsCallback(null);
			mNetworkStats.setVisibility(View.GONE);
		}
	}
	
	void setDeviceVideo(String deviceSn, int channelIndex, long playbackTime, int rowCount, int columnCount) {
		// Picks the device whose serial matches case-insensitively, else the first device. A null
		// serial never matches, because equalsIgnoreCase(null) is false. A null or empty list
		// leaves the view unchanged.
		Device selectDevice = null;
		List<Device> devices = mAccount.getDevices(1);
		if (devices != null && !devices.isEmpty()) {
			for (Device device : devices) {
				if (device.getDeviceSn().equalsIgnoreCase(deviceSn)) {
					selectDevice = device;
					break;
				}
			}
			if (selectDevice == null) {
				selectDevice = devices.get(0);
			}
			mDeviceVideos.setDevice(selectDevice);
			
			// The grid is set before channelToPage so the page index is computed for the new grid
			// size.
			mDeviceVideos.setGridSize(rowCount, columnCount);
			int pageIndex = mDeviceVideos.channelToPage(channelIndex);
			// When the channel maps to no valid page, the page holding the zero channel is used,
			// or page 0 when the device has none.
			if (!mDeviceVideos.isValidePage(pageIndex)) {
				pageIndex = selectDevice.getZeroChannel() == null ? 0 : mDeviceVideos.channelToPage(selectDevice.getZeroChannel().getIndex());
			}
			
			// Playback needs both a positive time and a 1x1 grid; a time of 1,000 ms with a 2x2
			// grid still opens live view.
			if (playbackTime > 0 && 1 == rowCount && 1 == columnCount) {
				mDeviceVideos.setCurrentPage(pageIndex, playbackTime);
			} else {
				mDeviceVideos.setCurrentPage(pageIndex);
			}
		}
	}
	
	void showMenu(int flag) {
		// Every call extends the hide deadline by 9 seconds, even when nothing new becomes
		// visible.
		mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
		Device device = mDeviceVideos.getDevice();
		
		boolean singleGridFlag = false;
		int gridRowCount = mDeviceVideos.getRowCount();
		int gridColumnCount = mDeviceVideos.getColumnCount();
		if(1 == gridRowCount && 1 == gridColumnCount) {
			singleGridFlag = true;
		}
		
		boolean singleChannelFlag = false;
		Channel singleChannel = null;
		Channel[] channels = mDeviceVideos.getPageChannels(mDeviceVideos.getCurrentPage());
		if (channels != null && 1 == channels.length) {
			singleChannelFlag = true;
			singleChannel = channels[0];
		}
		
		// Each overlay animates in only when it is GONE. Its bit is set only when its condition
		// holds: the title and operation menus need a device, the grid tabs need the lock off, and
		// the bottom bar needs a 1x1 grid with exactly one non-null channel. For example, level 1
		// on a 2x2 page with a device adds 0x000D: title, tabs and stats, but not the bottom bar.
		if ((flag & MENU_FLAG_TITLE) != 0 && device != null) {
			if (mTitleMenu.getVisibility() == View.GONE) {
				mTitleMenu.mLeftText0.setText(device.getName());
				Animation slideInTop = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
				mTitleMenu.startAnimation(slideInTop);
				mTitleMenu.setVisibility(View.VISIBLE);
			}
			mMenuFlag |= MENU_FLAG_TITLE;
		}
		
		if ((flag & MENU_FLAG_TAB_GRID) != 0 && !mLockFlag) {
			if (mTabGridGroup.getVisibility() == View.GONE) {
				// Re-syncs the tab highlight from the grid each time the tabs appear, since the
				// grid may have changed while they were hidden.
				if ((1 == gridRowCount) && (1 == gridColumnCount)) {
					mTabGrid1.setSelected(true);
					mTabGrid4.setSelected(false);
					mTabGrid9.setSelected(false);
					mTabGrid16.setSelected(false);
				} else if ((2 == gridRowCount) && (2 == gridColumnCount)) {
					mTabGrid1.setSelected(false);
					mTabGrid4.setSelected(true);
					mTabGrid9.setSelected(false);
					mTabGrid16.setSelected(false);
				} else if ((3 == gridRowCount) && (3 == gridColumnCount)) {
					mTabGrid1.setSelected(false);
					mTabGrid4.setSelected(false);
					mTabGrid9.setSelected(true);
					mTabGrid16.setSelected(false);
				} else if ((4 == gridRowCount) && (4 == gridColumnCount)) {
					mTabGrid1.setSelected(false);
					mTabGrid4.setSelected(false);
					mTabGrid9.setSelected(false);
					mTabGrid16.setSelected(true);
				}
				
				Animation slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
				mTabGridGroup.startAnimation(slideInRight);
				mTabGridGroup.setVisibility(View.VISIBLE);
			}
			mMenuFlag |= MENU_FLAG_TAB_GRID;
		}
		
		if ((flag & MENU_FLAG_NETWORK_STATS) != 0) {
			if (mNetworkStats.getVisibility() == View.GONE) {
				Animation slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
				mNetworkStats.startAnimation(slideInLeft);
				mNetworkStats.setVisibility(View.VISIBLE);
			}
			mMenuFlag |= MENU_FLAG_NETWORK_STATS;
		}
		
		if ((flag & MENU_FLAG_BOTTOM) != 0) {
			// When the page is not a single 1x1 channel, the bottom bar stays hidden and its bit
			// is not set.
			if(singleGridFlag && singleChannelFlag && singleChannel != null) {
				if (mBottomMenu.getVisibility() == View.GONE) {
					mBottomMenu.setChannel(singleChannel);
					mBottomMenu.updateState(null);
					
					int videoType = mReadSP.getInt(getResources().getString(R.string.video_type), 20);
					switch (videoType) {
					case 10:
						mBottomMenu.mVideoType.setText(R.string.video_type_hd);
						break;
					case 20:
						mBottomMenu.mVideoType.setText(R.string.video_type_balanced);
						break;
					case 30:
						mBottomMenu.mVideoType.setText(R.string.video_type_smooth);
						break;
					default:
						mBottomMenu.mVideoType.setText(R.string.video_type_very_smooth);
						break;
					}
					Animation slideInBottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
					mBottomMenu.startAnimation(slideInBottom);
					mBottomMenu.setVisibility(View.VISIBLE);
				}
				mMenuFlag |= MENU_FLAG_BOTTOM;
			}
		}
		
		if ((flag & MENU_FLAG_OPERATION) != 0 && device != null) {
			if (mOperationMenu.getVisibility() == View.GONE) {
				mOperationMenu.mTalkback.setSelected(device.isTalkbacking());
				
				// The PTZ button appears only for a single 1x1 channel that is not the zero
				// channel and is previewing.
				if (singleGridFlag && singleChannelFlag && singleChannel != null && !singleChannel.isZeroChannel() && singleChannel.isVideoPreviewing()) {
					mOperationMenu.mPtzControl.setSelected(false);
					mOperationMenu.mPtzControl.setVisibility(View.VISIBLE);
				} else {
					mOperationMenu.mPtzControl.setVisibility(View.GONE);
				}
				
				boolean showSnapshot = false;
				// The snapshot button appears when any channel on the page has bit 4 of its video
				// state set; the record button below needs that bit on the single 1x1 channel.
				if (channels != null) {
					for (Channel channel : channels) {
						if (channel != null && ((channel.getVideoState() & 4) != 0)) {
							showSnapshot = true;
							break;
						}
					}
				}
				if (showSnapshot) {
					mOperationMenu.mSnapshot.setSelected(false);
					mOperationMenu.mSnapshot.setVisibility(View.VISIBLE);
				} else {
					mOperationMenu.mSnapshot.setVisibility(View.GONE);
				}
				
				boolean showRecord = false;
				if (singleGridFlag && singleChannelFlag && singleChannel != null) {
					if((singleChannel.getVideoState() & 4) != 0) {
						showRecord = true;
					}
				}
				if (showRecord) {
					mOperationMenu.mRecord.setSelected(mDeviceVideos.isRecording());
					mOperationMenu.mRecord.setVisibility(View.VISIBLE);
				} else {
					mOperationMenu.mRecord.setVisibility(View.GONE);
				}
				
				// The sound button appears for a single 1x1 channel that is not the zero channel,
				// and reflects the saved preference.
				if (singleGridFlag && singleChannelFlag && singleChannel != null && !singleChannel.isZeroChannel()) {
					boolean enableSound = mReadSP.getBoolean(getResources().getString(R.string.enable_sound), true);
					mOperationMenu.mSound.setSelected(enableSound);
					mOperationMenu.mSound.setVisibility(View.VISIBLE);
				} else {
					mOperationMenu.mSound.setVisibility(View.GONE);
				}
				
				int videoScale = mReadSP.getInt(getResources().getString(R.string.video_scale), 1);
				mOperationMenu.mFullScale.setSelected(1 != videoScale);
				
				Animation slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
				mOperationMenu.startAnimation(slideInRight);
				mOperationMenu.setVisibility(View.VISIBLE);
			}
			mMenuFlag |= MENU_FLAG_OPERATION;
		}
		
		if ((flag & MENU_FLAG_DEVICE_NAME) != 0) {
			if (mDeviceNameMenu.getVisibility() == View.GONE) {
				if (device != null) {
					mDeviceNameMenu.setSelectedDevice(device.getDeviceSn());
					mDeviceNameMenu.scrollToDevice(device.getDeviceSn());
				}
				Animation slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
				mDeviceNameMenu.startAnimation(slideInRight);
				mDeviceNameMenu.setVisibility(View.VISIBLE);
			}
			mMenuFlag |= MENU_FLAG_DEVICE_NAME;
		}
		
		if ((flag & MENU_FLAG_VIDEO_TYPE) != 0) {
			if (mVideoTypeMenu.getVisibility() == View.GONE) {
				int videoType = mReadSP.getInt(getResources().getString(R.string.video_type), 20);
				// Stored values other than 10, 20 and 30 leave all three buttons as they were.
				switch (videoType) {
				case 10:
					mVideoTypeMenu.mVideoTypeHD.setSelected(true);
					mVideoTypeMenu.mVideoTypeBalanced.setSelected(false);
					mVideoTypeMenu.mVideoTypeSmooth.setSelected(false);
					break;
				case 20:
					mVideoTypeMenu.mVideoTypeHD.setSelected(false);
					mVideoTypeMenu.mVideoTypeBalanced.setSelected(true);
					mVideoTypeMenu.mVideoTypeSmooth.setSelected(false);
					break;
				case 30:
					mVideoTypeMenu.mVideoTypeHD.setSelected(false);
					mVideoTypeMenu.mVideoTypeBalanced.setSelected(false);
					mVideoTypeMenu.mVideoTypeSmooth.setSelected(true);
					break;
				}
				Animation slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
				mVideoTypeMenu.startAnimation(slideInRight);
				mVideoTypeMenu.setVisibility(View.VISIBLE);
			}
			mMenuFlag |= MENU_FLAG_VIDEO_TYPE;
		}
		
		if ((flag & MENU_FLAG_PTZ_CONTROL) != 0) {
			if (mPtzControlMenu.getVisibility() == View.GONE) {
				Animation slideInBottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
				mPtzControlMenu.startAnimation(slideInBottom);
				mPtzControlMenu.setVisibility(View.VISIBLE);
			}
			mMenuFlag |= MENU_FLAG_PTZ_CONTROL;
		}
	}
	
	void hideMenu(int flag) {
		// Mirrors showMenu: each overlay animates out only when it is VISIBLE, and its bit is
		// cleared either way. Nothing here depends on the lock, the device or the grid.
		if ((flag & MENU_FLAG_TITLE) != 0) {
			if (mTitleMenu.getVisibility() == View.VISIBLE) {
				Animation slideOutTop = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
				mTitleMenu.startAnimation(slideOutTop);
				mTitleMenu.setVisibility(View.GONE);
			}
			mMenuFlag &= ~MENU_FLAG_TITLE;
		}
		
		if ((flag & MENU_FLAG_TAB_GRID) != 0) {
			if (mTabGridGroup.getVisibility() == View.VISIBLE) {
				Animation slideOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
				mTabGridGroup.startAnimation(slideOutRight);
				mTabGridGroup.setVisibility(View.GONE);
			}
			mMenuFlag &= ~MENU_FLAG_TAB_GRID;
		}
		
		if ((flag & MENU_FLAG_NETWORK_STATS) != 0) {
			if (mNetworkStats.getVisibility() == View.VISIBLE) {
				Animation slideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
				mNetworkStats.startAnimation(slideOutLeft);
				mNetworkStats.setVisibility(View.GONE);
			}
			mMenuFlag &= ~MENU_FLAG_NETWORK_STATS;
		}
		
		if ((flag & MENU_FLAG_BOTTOM) != 0) {
			if (mBottomMenu.getVisibility() == View.VISIBLE) {
				Animation slideOutBottom = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
				mBottomMenu.startAnimation(slideOutBottom);
				mBottomMenu.setVisibility(View.GONE);
			}
			mMenuFlag &= ~MENU_FLAG_BOTTOM;
		}
		
		if ((flag & MENU_FLAG_OPERATION) != 0) {
			if (mOperationMenu.getVisibility() == View.VISIBLE) {
				Animation slideOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
				mOperationMenu.startAnimation(slideOutRight);
				mOperationMenu.setVisibility(View.GONE);
			}
			mMenuFlag &= ~MENU_FLAG_OPERATION;
		}
		
		if ((flag & MENU_FLAG_DEVICE_NAME) != 0) {
			if (mDeviceNameMenu.getVisibility() == View.VISIBLE) {
				Animation slideOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
				mDeviceNameMenu.startAnimation(slideOutRight);
				mDeviceNameMenu.setVisibility(View.GONE);
			}
			mMenuFlag &= ~MENU_FLAG_DEVICE_NAME;
		}
		
		if ((flag & MENU_FLAG_VIDEO_TYPE) != 0) {
			if (mVideoTypeMenu.getVisibility() == View.VISIBLE) {
				Animation slideOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
				mVideoTypeMenu.startAnimation(slideOutRight);
				mVideoTypeMenu.setVisibility(View.GONE);
			}
			mMenuFlag &= ~MENU_FLAG_VIDEO_TYPE;
		}
		
		if ((flag & MENU_FLAG_PTZ_CONTROL) != 0) {
			if (mPtzControlMenu.getVisibility() == View.VISIBLE) {
				Animation slideOutBottom = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
				mPtzControlMenu.startAnimation(slideOutBottom);
				mPtzControlMenu.setVisibility(View.GONE);
			}
			mMenuFlag &= ~MENU_FLAG_PTZ_CONTROL;
		}
	}
}
