/*
 * Shows one device's video channels in a resizable grid in portrait and hands off to
 * ChannelsLandscapeActivity on landscape rotation or a full-screen tap. A pending selection
 * (device serial, channel index, rows, columns) is held in mVideoIntent. It is filled from the
 * launching intent or from the landscape activity's result, then applied by onResumeVideo once the
 * window has focus. A device picked in the name menu goes through setDeviceVideo, and tab clicks
 * go through onTabGridChanged. Playback is stopped in onPause. On back, the current device, the
 * first channel of the current page and the grid size are returned as the result.
 */
package com.belsalin.hbydt.activity.video;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.Account;
import com.belsalin.hbydt.manager.Channel;
import com.belsalin.hbydt.manager.Device;
import com.belsalin.hbydt.manager.UniformError;
import com.belsalin.hbydt.util.Log;
import com.belsalin.hbydt.util.ScreenOrientation;
import com.belsalin.hbydt.widget.DeviceVideosView;
import com.belsalin.hbydt.widget.DeviceView;
import com.belsalin.hbydt.widget.HorizontalDeviceNameView;
import com.belsalin.hbydt.widget.NetworkStatsView;
import com.belsalin.hbydt.widget.SingleVideoView;
import com.belsalin.hbydt.widget.TabItem;
import com.belsalin.hbydt.widget.TitleView;

import java.util.List;

public class ChannelsPortraitActivity extends BaseActivity {

	/**
	 * Width-to-height ratio the layout listener enforces on the video area; a width of 1080 gives
	 * 1080 / 1.777… = 607.5, truncated to a height of 607.
	 */
	static final float DEFAULT_VIDEO_SCALE = 16.0f / 9;

	/**
	 * Used as the ids passed to mTabGridGroup.check, which onTabGridChanged maps to grid sizes
	 * 1x1, 2x2, 3x3 and 4x4.
	 */
	static final int TAB_GRID_1 = 0;
	static final int TAB_GRID_4 = 1;
	static final int TAB_GRID_9 = 2;
	static final int TAB_GRID_16 = 3;

	/**
	 * Extra keys written into the result intent by onSetResultIntent.
	 */
	public static final String REQUEST_DEVICE_SN = "DeviceSn";
	public static final String REQUEST_CHANNEL_INDEX = "ChannelIndex";
	public static final String REQUEST_ROW_COUNT = "RowCount";
	public static final String REQUEST_COLUMN_COUNT = "ColumnCount";

	/**
	 * Request code for the landscape activity; onActivityResult reacts only to this code.
	 */
	static final int REQUEST_CHANNELS_LANDSCAPE = 40;

	static final String TAG = ChannelsPortraitActivity.class.getSimpleName();

	TitleView mTitleView;
	HorizontalDeviceNameView mDeviceNameMenu;

	ScreenOrientation mScreenOrientation;
	ImageView mFullScreen;
	DeviceVideosView mDeviceVideos;
	DeviceView mDeviceView;

	RadioGroup mTabGridGroup;
	TabItem mTabGrid1;
	TabItem mTabGrid4;
	TabItem mTabGrid9;
	TabItem mTabGrid16;

	NetworkStatsView mNetworkStats;

	/**
	 * Selection still waiting to be applied; null means a resume only re-applies the current page.
	 */
	VideoIntent mVideoIntent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");

		overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
		setContentView(R.layout.activity_channels_portrait);
		init();

		mScreenOrientation = new ScreenOrientation(this);
		// Only the two landscape orientations act; portrait and every other value fall to the
		// default and are ignored.
		mScreenOrientation.setScreenOrientationListener(new ScreenOrientation.OnScreenOrientationListener() {

			@Override
			public void onScreenOrientation(int screenOrientation) {
				switch (screenOrientation) {
				case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
					onScreenOrientationLandscape();
					break;
				default:
					break;
				}
			}
		});

		// Only parsed here; onResumeVideo applies it later, after the view has had its delayed
		// resume.
		mVideoIntent = VideoIntent.getParamFromIntent(getIntent());
		Log.v(TAG, mVideoIntent.toString());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "onDestroy");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG, "onPause");

		// Undoes the keep-screen-on flag added in onResume, so it is held only while the activity
		// is in the foreground.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mScreenOrientation.disable();

		// The device is null after onBackPressed or the landscape hand-off cleared it, or before
		// any device was set; then there is nothing to stop.
		Device device = mDeviceVideos.getDevice();
		if (device != null) {
			device.stopAll();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume");

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mScreenOrientation.enable();
		// Re-read on every resume, so a change to the network-stats preference takes effect when
		// the user returns here.
		onUpdateNetworkStats();

		int resumeVideoDelayedTime = getResources().getInteger(R.integer.device_video_delayed_time);
		onResumeVideo(resumeVideoDelayedTime);
	}

	/**
	 * If the window has no focus when the runnable fires, it reschedules itself with the same
	 * delay, so it keeps retrying until focus arrives. The pending selection is consumed once and
	 * then cleared. Later resumes only re-apply the current page, which brings the grid back after
	 * onPause stopped the device.
	 */
	void onResumeVideo(final long delayMillis) {
		mDeviceVideos.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (hasWindowFocus()) {
					if (mVideoIntent != null) {
						mDeviceNameMenu.setSelectedDevice(mVideoIntent.deviceSn);
						mDeviceNameMenu.scrollToDevice(mVideoIntent.deviceSn);
						setDeviceVideo(mVideoIntent.deviceSn, mVideoIntent.channelIndex, mVideoIntent.rowCount, mVideoIntent.columnCount);
						mVideoIntent = null;
					} else {
						mDeviceVideos.setCurrentPage(mDeviceVideos.getCurrentPage());
					}
				} else {
					onResumeVideo(delayMillis);
				}
			}
		}, delayMillis);
	}

	@Override
	public void onBackPressed() {
		// Must run before setDevice(null): onSetResultIntent reads the device, and in the other
		// order it would return an intent with no extras.
		onSetResultIntent();
		mDeviceVideos.setDevice(null);
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only an OK result that carries data replaces the pending selection; onResume runs after
		// this and applies it.
		if (REQUEST_CHANNELS_LANDSCAPE == requestCode) {
			if (RESULT_OK == resultCode) {
				if (data != null) {
					mVideoIntent = VideoIntent.getParamFromIntent(data);
					Log.v(TAG, mVideoIntent.toString());
				}
			}
		}
	}

	void init() {
		mTitleView = (TitleView) findViewById(R.id.title_view);
		mTitleView.mLeftImage.setImageResource(R.drawable.title_arrow_left2);
		mTitleView.mLeftText0.setVisibility(View.GONE);
		mTitleView.mLeftText1.setVisibility(View.GONE);
		mTitleView.mCenter.setVisibility(View.GONE);
		mTitleView.mRight.setVisibility(View.GONE);
		mTitleView.mLeftImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mDeviceVideos = (DeviceVideosView) findViewById(R.id.device_videos);
		mDeviceVideos.setVideoScale(0);
		mDeviceVideos.setVideoType(40);
		mDeviceVideos.setSound(false);
		mDeviceVideos.setGuestureFlag(31);
		// Keeps the view's height at width / DEFAULT_VIDEO_SCALE. Setting the params triggers
		// another layout pass, which finds the heights equal and stops, so there is no loop. A
		// zero width before the first measure is skipped.
		mDeviceVideos.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				int width = right - left;
				int height = bottom - top;
				int desiredHeght = (int) (width / DEFAULT_VIDEO_SCALE);
				if (width > 0 && desiredHeght != height) {
					ViewGroup.LayoutParams params = v.getLayoutParams();
					params.height = desiredHeght;
					v.setLayoutParams(params);
				}
			}
		});
		mDeviceVideos.setOnDeviceListener(new DeviceVideosView.OnDeviceListener() {
			@Override
			public void onDeviceChanged(Device newDevice) {
				// A null device leaves the device view showing its previous device.
				if (newDevice != null) {
					mDeviceView.setDevice(newDevice);
					mDeviceView.updateState(newDevice.getConnectionState());
				}
			}

			@Override
			public void onGridSizeChanged(int newRowCount, int newColumnCount) {
				// Mirrors the grid size into the tab highlight; any size other than 1x1, 2x2, 3x3
				// or 4x4 leaves the tabs as they were.
				if (1 == newRowCount && 1 == newColumnCount) {
					mTabGrid1.setSelected(true);
					mTabGrid4.setSelected(false);
					mTabGrid9.setSelected(false);
					mTabGrid16.setSelected(false);
				} else if (2 == newRowCount && 2 == newColumnCount) {
					mTabGrid1.setSelected(false);
					mTabGrid4.setSelected(true);
					mTabGrid9.setSelected(false);
					mTabGrid16.setSelected(false);
				} else if (3 == newRowCount && 3 == newColumnCount) {
					mTabGrid1.setSelected(false);
					mTabGrid4.setSelected(false);
					mTabGrid9.setSelected(true);
					mTabGrid16.setSelected(false);
				} else if (4 == newRowCount && 4 == newColumnCount) {
					mTabGrid1.setSelected(false);
					mTabGrid4.setSelected(false);
					mTabGrid9.setSelected(false);
					mTabGrid16.setSelected(true);
				}
			}

			@Override
			public void onGuestureActionChanged(DeviceVideosView.GUESTURE_ACTION devStatus) {
			}

			@Override
			public void onDeviceStateChanged(Device device, int newState) {
				// State -1 shows the connecting text on each video of the current page. State 0
				// shows the message for error -101 with the default picture. State 1 re-applies
				// the current page. Every state, including unlisted ones, is then passed to the
				// device view.
				switch (newState) {
				case -1:
					SingleVideoView[] videos;
					videos = mDeviceVideos.getCurrentPageVideoViews();
					if (videos != null) {
						for (SingleVideoView video : videos) {
							if (video != null) {
								video.setVideoMessage(R.string.connecting);
							}
						}
					}
					break;
				case 0:
					videos = mDeviceVideos.getCurrentPageVideoViews();
					if (videos != null) {
						String message = UniformError.getErrorMessage(ChannelsPortraitActivity.this, -101);
						for (SingleVideoView video : videos) {
							if (video != null) {
								video.setVideoMessage(message);
								video.setVideoDefaultPicture(true);
							}
						}
					}
					break;
				case 1:
					int pageIndex = mDeviceVideos.getCurrentPage();
					mDeviceVideos.setCurrentPage(pageIndex);
					break;
				default:
					break;
				}

				mDeviceView.updateState(newState);
			}

			@Override
			public void onChannelChanged(Device device, Channel[] newChannels) {
			}

			@Override
			public void onRecordFileEnd(String filePath) {
			}
		});

		mDeviceView = (DeviceView) findViewById(R.id.device_view);
		mDeviceView.mRelativeLayout.setBackgroundResource(R.color.content_backgroud);
		mDeviceView.mDeviceSn.setVisibility(View.GONE);
		mDeviceView.mDeviceDiagnosis.setVisibility(View.GONE);
		mDeviceView.mArrawRight.setVisibility(View.GONE);
		mDeviceView.mAlreadyAdded.setVisibility(View.GONE);

		mFullScreen = (ImageView) findViewById(R.id.full_screen);
		mFullScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onScreenOrientationLandscape();
			}
		});

		mTabGridGroup = (RadioGroup) findViewById(R.id.tab_grid);
		mTabGridGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				onTabGridChanged(checkedId);
			}
		});

		// One dimension sets both width and height, so every tab image is square and the same
		// size.
		ViewGroup.LayoutParams params;
		int tabImageWidth = (int) getResources().getDimension(R.dimen.image_large);
		int tabImageHeight = (int) getResources().getDimension(R.dimen.image_large);

		mTabGrid1 = (TabItem) findViewById(R.id.grid_1);
		mTabGrid1.mImage.setImageResource(R.drawable.tab_grid_1_portrait);
		params = mTabGrid1.mImage.getLayoutParams();
		params.width = tabImageWidth;
		params.height = tabImageHeight;
		mTabGrid1.mImage.setLayoutParams(params);
		mTabGrid1.mText.setVisibility(View.GONE);
		mTabGrid1.mRedOval.setVisibility(View.GONE);
		mTabGrid1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing first makes re-tapping the checked tab fire onCheckedChanged again. The
				// clear itself fires with -1, which onTabGridChanged ignores through its default
				// branch, leaving the grid unchanged.
				mTabGridGroup.clearCheck();
				mTabGridGroup.check(TAB_GRID_1);
			}
		});

		mTabGrid4 = (TabItem) findViewById(R.id.grid_4);
		mTabGrid4.mImage.setImageResource(R.drawable.tab_grid_4_portrait);
		params = mTabGrid4.mImage.getLayoutParams();
		params.width = tabImageWidth;
		params.height = tabImageHeight;
		mTabGrid4.mImage.setLayoutParams(params);
		mTabGrid4.mText.setVisibility(View.GONE);
		mTabGrid4.mRedOval.setVisibility(View.GONE);
		mTabGrid4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTabGridGroup.clearCheck();
				mTabGridGroup.check(TAB_GRID_4);
			}
		});

		mTabGrid9 = (TabItem) findViewById(R.id.grid_9);
		mTabGrid9.mImage.setImageResource(R.drawable.tab_grid_9_portrait);
		params = mTabGrid9.mImage.getLayoutParams();
		params.width = tabImageWidth;
		params.height = tabImageHeight;
		mTabGrid9.mImage.setLayoutParams(params);
		mTabGrid9.mText.setVisibility(View.GONE);
		mTabGrid9.mRedOval.setVisibility(View.GONE);
		mTabGrid9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTabGridGroup.clearCheck();
				mTabGridGroup.check(TAB_GRID_9);
			}
		});

		mTabGrid16 = (TabItem) findViewById(R.id.grid_16);
		mTabGrid16.mImage.setImageResource(R.drawable.tab_grid_16_portrait);
		params = mTabGrid16.mImage.getLayoutParams();
		params.width = tabImageWidth;
		params.height = tabImageHeight;
		mTabGrid16.mImage.setLayoutParams(params);
		mTabGrid16.mText.setVisibility(View.GONE);
		mTabGrid16.mRedOval.setVisibility(View.GONE);
		mTabGrid16.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTabGridGroup.clearCheck();
				mTabGridGroup.check(TAB_GRID_16);
			}
		});

		mNetworkStats = (NetworkStatsView) findViewById(R.id.network_stats);
		// Shows the account's last known receive speed until the first stats callback arrives.
		mNetworkStats.setRxSpeed(mAccount.getNetworkRxSpeed());

		mDeviceNameMenu = (HorizontalDeviceNameView) findViewById(R.id.device_name_menu);
		// Uses the same device list argument as setDeviceVideo, so the menu's serials match the
		// devices it looks up.
		mDeviceNameMenu.setDeviceList(mAccount.getDevices(1));
		mDeviceNameMenu.setDeviceChangedListener(new HorizontalDeviceNameView.OnDeviceChangedListener() {
			@Override
			public void OnDeviceChanged(String deviceSn) {
				mDeviceNameMenu.setSelectedDevice(deviceSn);
				// Passes -1 as the channel and keeps the current grid size; setDeviceVideo falls
				// back to the zero-channel page when the page this maps to is not valid.
				setDeviceVideo(deviceSn, -1, mDeviceVideos.getRowCount(), mDeviceVideos.getColumnCount());
			}
		});
	}

	/**
	 * With no device the intent carries no extras but is still returned with RESULT_OK.
	 */
	void onSetResultIntent() {
		int rowCount;
		int columnCount;

		Intent intent = new Intent();

		Device device = mDeviceVideos.getDevice();
		if (device != null) {
			intent.putExtra(REQUEST_DEVICE_SN, device.getDeviceSn());
			Channel[] channels = mDeviceVideos.getPageChannels(mDeviceVideos.getCurrentPage());
			// The first channel of the current page stands for the page, so the caller can reopen
			// the page that contains it.
			if (channels != null && channels.length > 0 && channels[0] != null) {
				intent.putExtra(REQUEST_CHANNEL_INDEX, channels[0].getIndex());
			}

			rowCount = mDeviceVideos.getRowCount();
			columnCount = mDeviceVideos.getColumnCount();
			intent.putExtra(REQUEST_ROW_COUNT, rowCount);
			intent.putExtra(REQUEST_COLUMN_COUNT, columnCount);
		}

		setResult(RESULT_OK, intent);
	}

	/**
	 * Packs the same device, first-channel and grid values as the back result, using VideoIntent
	 * so the landscape activity can parse them.
	 */
	void onScreenOrientationLandscape() {
		Intent intent = new Intent(this, ChannelsLandscapeActivity.class);

		int pageIndex;

		Device device = mDeviceVideos.getDevice();
		if (device != null) {
			VideoIntent.setParamToIntent(intent, device.getDeviceSn());
			pageIndex = mDeviceVideos.getCurrentPage();
			Channel[] channels = mDeviceVideos.getPageChannels(pageIndex);
			if (channels != null && channels.length > 0 && channels[0] != null) {
				VideoIntent.setParamToIntent(intent, channels[0].getIndex());
			}

			VideoIntent.setParamToIntent(intent, mDeviceVideos.getRowCount(), mDeviceVideos.getColumnCount());
		}

		/**
		 * release video resources: the landscape activity does not use this view's videos,
		 * but they would otherwise keep playing.
		 */
		mDeviceVideos.setDevice(null);

		// The landscape result comes back through onActivityResult under this request code.
		startActivityForResult(intent, REQUEST_CHANNELS_LANDSCAPE);
	}

	/**
	 * Remembers the first channel of the current page so that the page holding that channel stays
	 * in view after the grid size changes. A page with no channels returns before any resize. The
	 * page is recomputed only when rows or columns actually changed, so choosing the current size
	 * again keeps the page as it is.
	 */
	void onTabGridChanged(int checkedId) {
		int pageIndex;

		pageIndex = mDeviceVideos.getCurrentPage();
		Channel[] channels = mDeviceVideos.getPageChannels(pageIndex);
		if (channels == null || channels.length == 0 || channels[0] == null) {
			return;
		}
		int index = channels[0].getIndex();

		int oldRowCount = mDeviceVideos.getRowCount();
		int oldColumnCount = mDeviceVideos.getColumnCount();

		switch (checkedId) {
		case TAB_GRID_1:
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
		default:
			break;
		}

		int newRowCount = mDeviceVideos.getRowCount();
		int newColumnCount = mDeviceVideos.getColumnCount();
		if (newRowCount != oldRowCount || newColumnCount != oldColumnCount) {
			pageIndex = mDeviceVideos.channelToPage(index);
			mDeviceVideos.setCurrentPage(pageIndex);
		}
	}

	/**
	 * The serial is matched case-insensitively, and the first device is used when none matches; an
	 * empty or null list does nothing. The grid size is set before channelToPage because the page
	 * a channel maps to depends on the device and the grid size.
	 */
	void setDeviceVideo(String deviceSn, int channelIndex, int rowCount, int columnCount) {
		Device device = null;

		int pageIndex;

		List<Device> devices = mAccount.getDevices(1);
		if (devices == null || devices.isEmpty()) {
			return;
		}

		for (Device item : devices) {
			if (item.getDeviceSn().equalsIgnoreCase(deviceSn)) {
				device = item;
				break;
			}
		}
		if (device == null) {
			device = devices.get(0);
		}

		// Must come before setGridSize and channelToPage, which work on the device's channels.
		mDeviceVideos.setDevice(device);
		mDeviceVideos.setGridSize(rowCount, columnCount);
		pageIndex = mDeviceVideos.channelToPage(channelIndex);
		if (!mDeviceVideos.isValidePage(pageIndex)) {
			// An invalid page falls back to the page holding the zero channel, or to page 0 when
			// the device has none.
			pageIndex = device.getZeroChannel() == null ? 0 : mDeviceVideos.channelToPage(device.getZeroChannel().getIndex());
		}
		mDeviceVideos.setCurrentPage(pageIndex);
	}

	/**
	 * The preference defaults to enabled. Disabling it removes the callback as well as hiding the
	 * view, so no further speed updates arrive.
	 */
	void onUpdateNetworkStats() {
		boolean enableNetworkStats = mReadSP.getBoolean(getResources().getString(R.string.enable_network_stats), true);
		if (enableNetworkStats) {
			mAccount.setNetworkStatsCallback(new Account.NetworkStatsCallback() {
				@Override
				public void onNetworkStats(double txSpeed, final double rxSpeed) {
					// Posted to the view so the text is updated on the UI thread whatever thread
					// delivers the callback; the transmit speed is not shown.
					mNetworkStats.post(new Runnable() {
						@Override
						public void run() {
							mNetworkStats.setRxSpeed(rxSpeed);
						}
					});
				}
			});
			mNetworkStats.setVisibility(View.VISIBLE);
		} else {
			mAccount.setNetworkStatsCallback(null);
			mNetworkStats.setVisibility(View.GONE);
		}
	}
}
