/*
 * Shows the pictures and optional recorded video of one device alarm in a full-screen ViewPager,
 * and lets the user share or save them. The alarm is found by device serial number and alarm id,
 * taken from the saved state or the launch intent; every picture becomes one page, and a recording
 * with a nonzero begin time adds one more page for video. The video page downloads an mp4 through
 * the device channel into the cache folder. A timer polls download progress, a local broadcast
 * reports the result, and a second timer drives the seek bar during playback. The timers and the
 * receiver start in onResume and the adapter, and onPause stops them.
 */
package com.belsalin.hbydt.activity.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.device.Channel;
import com.belsalin.hbydt.manager.device.Device;
import com.belsalin.hbydt.widget.AlarmPicturesView;
import com.belsalin.hbydt.widget.DeviceView;
import com.belsalin.hbydt.widget.SharePopMenu;
import com.belsalin.hbydt.widget.VideoProgressBar;
import com.belsalin.ydtsdk.AlarmParam;
import com.belsalin.ydtsdk.PictureParam;
import com.umeng.socialize.UMShareAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class BrowsePicturesActivity extends BaseActivity {

    /**
     * Action of the local broadcast that reports a finished video download; onResume registers the
     * receiver for it.
     */
    public static final String DOWNLOAD_SUCCESS = "download_success";
    /**
     * Float extra of that broadcast, read with 0 as the default; onDownLoadSuccess treats values
     * of at least SUCCESS_PERCET as success.
     */
    public static final String DOWNLOAD_PERCENT = "download_percent";

    ViewPager mViewPager;
    ImagePagerAdapter mPagerAdapter;
    /**
     * Picture URLs in the same order as mPictureParams, so page i of the pager shows entry i; the
     * adapter keeps this same list object.
     */
    ArrayList<String> picPaths = new ArrayList<String>();
    /**
     * Page to show when the pager is rebuilt; onPause saves it and onSaveInstanceState stores it
     * under the key "paperPosition".
     */
    private int pagerPosition = 0;
    ImageView mVideoImg;
    String mAlarmType = "";
    Device mDevice;
    String mChannel;
    /**
     * Pictures of the alarm, plus one extra entry at the end for the video page when the alarm has
     * a recording.
     */
    List<PictureParam> mPictureParams = new ArrayList<PictureParam>();
    VideoView mVideoView;
    RelativeLayout mShowImgLayout;
    String mAlarmId = "";
    File mAlarmVideoFile;
    VideoProgressBar mProgressBar;
    /**
     * Recording window passed to the channel download, shifted into the local time zone by
     * getAlarmParam when the alarm gives a zone offset.
     */
    long mRecBeginTime = 0;
    long mRecEndTime = 0;
    String mFilePath;
    /**
     * Set from the account config for the current video path, and set to true by
     * onDownLoadSuccess; the video thumbnail click plays only when this is true and the file
     * exists.
     */
    boolean isDownloadFinished;
    /**
     * True from a status-0 download callback until onDownloadFinished; onPause uses it to record
     * the alarm id as downloading on the device alarm.
     */
    boolean isDownLoading;
    /**
     * Handle of the 100 ms task that copies channel download progress into the progress bar; it is
     * cancelled on finish, in onPause, and before it is rescheduled.
     */
    ScheduledFuture<?> mDownLoadTimer;
    /**
     * Handle of the 100 ms task that moves the seek bar and time label during playback; it is
     * replaced in onPrepared and cleared on completion and in onPause.
     */
    ScheduledFuture<?> mPlayTimer;
    TextView mDownLoadFail;
    ImageView mAlarmImage;
    SeekBar mVideoSeekBar;
    TextView mVideoTime;
    TextView mVideoTimeText;
    private TextView mImgNumText;
    private ImageView mImageType;
    private ImageView mImageShare;
    ImageView mImagePlay;
    private ImageView mImageSave;
    /**
     * Created once in onCreate, registered in onResume and unregistered in onPause, so broadcasts
     * reach the adapter only while the activity is in the foreground.
     */
    BroadcastReceiver mDownLoadReceiver;
    /**
     * Display size read once in onCreate; initView uses the width for the pager, and the
     * orientation toggle swaps width and height for the layout.
     */
    int width;
    int height;
    /**
     * Video position in milliseconds; playback, pause, seek bar drags and onPause all update it,
     * and a value of 0 makes the play button start a fresh playback.
     */
    int startPosition = 0;
    /**
     * Period in milliseconds of both polling timers.
     */
    static final long TIMER_MILLI_SECEND = 100;
    /**
     * Lowest broadcast percent that counts as a successful download.
     */
    static final float SUCCESS_PERCET = 0.9f;
    String mDeviceSn = "";

    /**
     * Restores the alarm id, serial number and positions before getAlarmParam runs, because
     * getAlarmParam reads the intent extras only while the serial number or alarm id is still the
     * empty string. The URL list must be filled before initView, which builds the adapter on it
     * and calls showView. The receiver only passes the broadcast percent to the current adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_browse_pictures);
        if (savedInstanceState != null) {
            mAlarmId = savedInstanceState.getString("alarmId");
            mDeviceSn = savedInstanceState.getString("deviceSn");
            pagerPosition = savedInstanceState.getInt("paperPosition");
            startPosition = savedInstanceState.getInt("startPosition");
        }
        getAlarmParam();
        for (int i = 0; i < mPictureParams.size(); i++) {
            picPaths.add(mPictureParams.get(i).url);
        }
        WindowManager wm = getWindowManager();
        // Read once here, so the pager size and the orientation toggle use the size the display
        // had when the activity was created.
        width = wm.getDefaultDisplay().getWidth();
        height = wm.getDefaultDisplay().getHeight();
        initView();
        mDownLoadReceiver = new BroadcastReceiver() {//广播方式及时刷新下载进度
            @Override
            public void onReceive(Context context, Intent intent) {
                float percent = intent.getFloatExtra(DOWNLOAD_PERCENT, 0);
                mPagerAdapter.onDownLoadSuccess(percent);
            }
        };
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Saves the page and, if the video is playing, its position, so that onResume and the play
     * button can continue from there. The downloading alarm id is stored on the device alarm so
     * isDownloadingVideo still finds the download after this activity returns or is recreated.
     * Both timers are cancelled and the receiver is unregistered, which pairs with the
     * registration in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        pagerPosition = mViewPager.getCurrentItem();
        if (mVideoView != null && mVideoView.isPlaying()) {
            startPosition = mVideoView.getCurrentPosition();
            mVideoView.pause();
            mImagePlay.setBackgroundResource(R.drawable.img_button_play_selector);
        }
        if (isDownLoading) {
            mDevice.getAlarm().setVideoDownLoadingAlarmId(mAlarmId);
            mProgressBar.setVisibility(View.GONE);
        }
        if (mPlayTimer != null) {
            mPlayTimer.cancel(false);
            mPlayTimer = null;
        }
        if (mDownLoadTimer != null) {
            mDownLoadTimer.cancel(false);
            mDownLoadTimer = null;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(mDownLoadReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Builds a new adapter each time, so the pages are created again and instantiateItem rebinds
     * the shared video views, listeners and download polling to the new pages. The receiver is
     * registered here and removed in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mPagerAdapter = new ImagePagerAdapter(picPaths);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(pagerPosition);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter connectionStateFilter = new IntentFilter(DOWNLOAD_SUCCESS);
        localBroadcastManager.registerReceiver(mDownLoadReceiver, connectionStateFilter);  //注册广播
    }

    /**
     * The keys must match the ones onCreate reads back; the page comes straight from the pager,
     * not from pagerPosition.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("alarmId", mAlarmId);
        outState.putString("deviceSn", mDeviceSn);
        outState.putInt("paperPosition", mViewPager.getCurrentItem());
        outState.putInt("startPosition", startPosition);
    }

    /**
     * Finds the controls, sizes the pager to the screen width at 16:9, and wires the paging, share
     * and orientation listeners; the order matters because showView reads the pager's current item
     * and the controls found here.
     */
    private void initView() {
        mImgNumText = (TextView) findViewById(R.id.img_num_text);
        mImageType = (ImageView) findViewById(R.id.button_img_type);
        mImageShare = (ImageView) findViewById(R.id.button_img_share);
        mImageSave = (ImageView) findViewById(R.id.button_img_save);
        mShowImgLayout = (RelativeLayout) findViewById(R.id.show_img_layout);
        mImagePlay = (ImageView) findViewById(R.id.button_img_play);
        mVideoSeekBar = (SeekBar) findViewById(R.id.video_seekbar);
        mVideoTimeText = (TextView) findViewById(R.id.end_time);
        mVideoTime = (TextView) findViewById(R.id.start_time);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        findViewById(R.id.content_alarm_pic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) mViewPager.getLayoutParams(); //取控件mViewPager当前的布局参数
        linearParams.width = width;// 控件的宽设为屏幕宽度
        // Integer arithmetic, for example a width of 1080 gives 1080 * 9 / 16 = 607.
        linearParams.height = width * 9 / 16;
        mViewPager.setLayoutParams(linearParams);//使设置好的布局参数应用到控件mViewPager
        mPagerAdapter = new ImagePagerAdapter(picPaths);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(pagerPosition);
        // Called directly because setting the first page does not fire onPageSelected, so the page
        // counter and the buttons would otherwise not match the first page.
        showView();
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Any drag of the pager, even a small one, pauses the video. startPosition is not
                // updated here, so a later resume starts from the position the playback timer
                // stored last.
                if (mVideoView != null && mVideoView.isPlaying()) {
                    mVideoView.pause();
                    mImagePlay.setBackgroundResource(R.drawable.img_button_play_selector);
                }
            }

            @Override
            public void onPageSelected(int position) {
                showView();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mImageShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares the URL of the current page together with the alarm type text; while the
                // menu is open the window is dimmed to 0.4, and the dismiss listener sets it back
                // to 1.
                SharePopMenu sharePopMenu = new SharePopMenu(BrowsePicturesActivity.this, picPaths.get(mViewPager.getCurrentItem())
                        , getAlarmTypeMessage(BrowsePicturesActivity.this, mAlarmType));
                sharePopMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        setBackgroundAlpha(1f);
                    }
                });
                sharePopMenu.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
                setBackgroundAlpha(0.4f);
            }
        });
        mImageType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between portrait and landscape and swaps the content size so the layout
                // fills the rotated screen, for example 1080x1920 becomes 1920x1080. A playing
                // video is paused and its position is kept in startPosition.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {//竖屏显示
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//切换为横屏
                    mShowImgLayout.getLayoutParams().width = height;
                    mShowImgLayout.getLayoutParams().height = width;
                } else // 横屏显示
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//切换为竖屏
                    mShowImgLayout.getLayoutParams().width = width;
                    mShowImgLayout.getLayoutParams().height = height;
                }
                mShowImgLayout.requestLayout();
                if (mVideoView != null && mVideoView.isPlaying()) {
                    startPosition = mVideoView.getCurrentPosition();
                    mVideoView.pause();
                    mImagePlay.setBackgroundResource(R.drawable.img_button_play_selector);
                }
            }
        });
    }

    //视频显示
    void showView() {
        // Sets the page counter and which controls show on the current page: a page with a null or
        // empty URL is the video page, any other page is a still picture. The counter adds 1
        // before the string concatenation, so page index 0 of 3 shows "1/3".
        PictureParam pictureParam = mPictureParams.get(mViewPager.getCurrentItem());  //获取此张警情图片的信息
        String picPath = pictureParam.url;
        mImgNumText.setText(mViewPager.getCurrentItem() + 1 + "/" + picPaths.size());    //计算出当前图片所在的位置
        if (picPath == null || picPath.isEmpty()) {   //没有图片地址时为视频
            mImageShare.setVisibility(View.GONE);
            //视频文件名的路径
            String fileName = mDevice.getDeviceSn() + "_" + mAlarmId + "_" + mChannel + ".mp4";
            mAlarmVideoFile = new File(mAccount.getCacheDir(), fileName);
            mFilePath = mAlarmVideoFile.getPath();
            isDownloadFinished = mAccount.getConfig().getVideoDownLoadFinished(mFilePath);   //判断视频是否下载完毕
            // A cached file that is not recorded as finished and is not being downloaded now is an
            // incomplete download, so it is deleted and the user has to download the video again.
            if (!isDownloadingVideo() && !isDownloadFinished && mAlarmVideoFile != null && mAlarmVideoFile.exists()) {  //判断文件存在删除
                mAlarmVideoFile.delete();
            }
            // With no file, all playback and save controls are hidden and only the page's own
            // download thumbnail remains.
            if (mAlarmVideoFile == null || !mAlarmVideoFile.exists()) {   //视频文件不存在
                mImagePlay.setVisibility(View.GONE);
                mVideoSeekBar.setVisibility(View.GONE);
                mVideoTime.setVisibility(View.GONE);
                mVideoTimeText.setVisibility(View.GONE);
                mImageSave.setVisibility(View.GONE);
            } else {
                // While the file is still being written, the controls stay hidden so no one plays
                // or copies a partial file.
                if (isDownloadingVideo()) {
                    mImageSave.setVisibility(View.GONE);
                    mVideoSeekBar.setVisibility(View.GONE);
                    mVideoTime.setVisibility(View.GONE);
                    mVideoTimeText.setVisibility(View.GONE);
                    mImagePlay.setVisibility(View.GONE);
                } else {
                    mImagePlay.setVisibility(View.VISIBLE);
                    mVideoSeekBar.setVisibility(View.VISIBLE);
                    mVideoTime.setVisibility(View.VISIBLE);
                    mVideoTimeText.setVisibility(View.VISIBLE);
                    mImageSave.setVisibility(View.VISIBLE);
                    mImagePlay.setBackgroundResource(R.drawable.img_button_play_selector);
                    // Shows a frame of the downloaded video as the cover of the video view.
                    // getFrameAtTime with no argument lets the retriever pick the frame, and the
                    // retriever is released in finally even when reading fails.
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    try {
                        mmr.setDataSource(mFilePath);
                        Bitmap bitmap = mmr.getFrameAtTime();
                        Drawable drawable = new BitmapDrawable(bitmap);   //获得视频第一帧
                        mVideoView.setBackground(drawable); //获取视频封面
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        try { mmr.release(); } catch (Exception e) { e.printStackTrace(); }
                    }
                }
            }
        } else {
            mImageSave.setVisibility(View.VISIBLE);
            mImageShare.setVisibility(View.VISIBLE);
            mImagePlay.setVisibility(View.GONE);
            mVideoSeekBar.setVisibility(View.GONE);
            mVideoTime.setVisibility(View.GONE);
            mVideoTimeText.setVisibility(View.GONE);
        }
    }

    /**
     * Turns an alarm type code into a localized message for sharing; a null context gives an empty
     * string, and an unlisted code gives the unknown-error string.
     */
    String getAlarmTypeMessage(Context context, String alarmType) {
        if (context == null) {
            return "";
        }

        int msg;
        switch (alarmType) {
            case "10001":
                msg = R.string.device_alarm_disk_err;
                break;
            case "10002":
                msg = R.string.device_alarm_video_loss;
                break;
            case "10003":
                msg = R.string.device_alarm_high_temperature;
                break;
            case "10004":
                msg = R.string.device_alarm_disk_full;
                break;
            case "10005":
                msg = R.string.device_alarm_shelter;
                break;
            case "10006":
                msg = R.string.device_alarm_motion_detect;
                break;
            case "10007":
                msg = R.string.device_alarm_sensor_alarm;
                break;
            case "10008":
                msg = R.string.device_alarm_romote_sensor_alarm;
                break;
            default:
                msg = R.string.ERR_UNKNOWN;
                break;
        }

        return context.getResources().getString(msg);
    }

    //下载图片
    private void downLoadImg(final String url) {
        Account.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    //将网络信息变成图片流
                    Bitmap bitmap = getImageBitmap(url);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument 100 does not change the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] alarmImg = baos.toByteArray();
                    File lastPic = Account.getInstance().getPictureDir();
                    if (lastPic == null || !lastPic.exists() || !lastPic.isDirectory()) {
                        lastPic.mkdirs();
                    }
                    // The nanoTime suffix gives each save its own name, so saving the same alarm
                    // picture twice makes two files.
                    String lastPicPath = mDevice.getDeviceSn() + "_" + mAlarmId + System.nanoTime() + ".jpg";
                    File lastPicFile = new File(lastPic, lastPicPath);  //保存到图片目录下
                    FileOutputStream imageOutput = null;
                    try {
                        imageOutput = new FileOutputStream(lastPicFile);
                        imageOutput.write(alarmImg, 0, alarmImg.length);
                        imageOutput.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        // Rethrown after logging, so the outer catch shows the failure toast and
                        // the scan and success toast are skipped.
                        throw e;
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw e;
                    } finally {
                        if (imageOutput != null) {
                            try {
                                imageOutput.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Tells the media scanner about the new file so it shows up in the gallery.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(lastPicFile)));
                    mAccount.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BrowsePicturesActivity.this, getResources().getString(R.string.device_save_image_success), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    mAccount.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BrowsePicturesActivity.this, getResources().getString(R.string.save_file_failure), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    //下载视频
    void downLoadVideo(ImageView videoImg, final VideoProgressBar progressBar, VideoView videoView) {
        if (mDevice.getConnectionState() != 1) {
            Toast.makeText(this, getResources().getString(R.string.device_device_offline), Toast.LENGTH_SHORT).show();
        } else {
            final List<Channel> channels = mDevice.getChannels();
            videoImg.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // The alarm's channel string is parsed as a list index into the device channels, for
            // example "0" selects the first channel.
            final Channel channel = channels.get(Integer.parseInt(mChannel));
            channel.DownloadVideo(mFilePath, mRecBeginTime, mRecEndTime, new Channel.DownloadVideoCallback() {
                @Override
                public void onDownloadVideo(int status, Object o) {
                    if (status == 0) {
                        isDownLoading = true;
                        mDownLoadTimer = Account.getTimerPool().scheduleWithFixedDelay(new Runnable() {
                            @Override
                            public void run() {
                                mVideoSeekBar.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The progress is scaled from 0..1 to a whole percent, for
                                        // example 0.456 becomes 45.
                                        progressBar.setProgress((int) (channel.getDownloadVideoProgress() * 100));  //下载进度
                                    }
                                });
                            }
                        }, 0, TIMER_MILLI_SECEND, TimeUnit.MILLISECONDS);  //每隔0.1秒刷新一次进度
                    } else {
                        onDownLoadFailView();
                    }
                }

                @Override
                public void onDownloadFinished(float percentage) {  //下载结束
                    isDownLoading = false;
                    if (mDownLoadTimer != null) {
                        mDownLoadTimer.cancel(false);
                        mDownLoadTimer = null;
                    }
                }
            }, null);
        }
    }

    //查看某个视频文件是否在下载
    boolean isDownloadingVideo() {
        boolean isDownLoading = false;
        String downloadId = mDevice.getAlarm().getVideoDownLoadingAlarmId();
        if (downloadId != null && mAlarmId.equals(downloadId)
                && mDevice.getConnectionState() == 1) {
            List<Channel> channels = mDevice.getChannels();
            Channel channel = channels.get(Integer.parseInt(mChannel));
            isDownLoading = channel.isDownloadingVideo();
        }
        return isDownLoading;
    }

    //将毫秒时间转换为分:秒
    String longTimeToString(int time) {
        // The milliseconds are formatted as minutes and seconds of a Date, so minutes wrap at 60.
        // For example, 75000 gives "01:15".
        Date date = new Date(time);
        SimpleDateFormat sd = new SimpleDateFormat("mm:ss");
        sd.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sd.format(date);
    }

    //分享图片
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    //视频下载失败
    void onDownLoadFailView() {
        if (mAlarmVideoFile != null && mAlarmVideoFile.exists()) {
            mAlarmVideoFile.delete();  //文件存在并且失败删除视屏文件
        }
        mProgressBar.setVisibility(View.GONE);
        mVideoImg.setVisibility(View.VISIBLE);
        mDownLoadFail.setVisibility(View.VISIBLE);
        mDownLoadFail.setText(getResources().getString(R.string.device_alarm_download_fail));
    }

    //视频播放
    void onInitVideoView(VideoView videoView, String filepath, int mPosition) {
        Uri videoUri = Uri.parse(filepath);
        videoView.setVideoURI(videoUri);
        videoView.seekTo(mPosition);  //画面跳转到此位置
        videoView.requestFocus();  //获得焦点
    }

    //初始化视频数据
    void getAlarmParam() {
        AlarmParam alarmParam = new AlarmParam();
        // The serial number and alarm id come from the intent only when one of them is still
        // empty, so the values restored in onCreate take priority.
        if ("".equals(mDeviceSn) || "".equals(mAlarmId)) {
            Bundle bundle = getIntent().getExtras();
            mAlarmId = bundle.getString("alarmId");
            mDeviceSn = bundle.getString("deviceSn");
        }
        // The device must be known to the account and must hold an alarm with this id; the rest of
        // the activity uses mDevice without null checks.
        mDevice = mAccount.findDeviceBySn(mDeviceSn);
        List<AlarmParam> mParams = mDevice.getAlarm().getAlarmInfo();
        for (Iterator iterator = mParams.iterator(); iterator.hasNext(); ) {
            AlarmParam ap = (AlarmParam) iterator.next();
            if (ap.alarmId.equals(mAlarmId)) {
                alarmParam = ap;
            }
        }
        mAlarmType = alarmParam.alarmType;
        mRecBeginTime = alarmParam.recBeginTime;
        mRecEndTime = alarmParam.recEndTime;
        // A timezoneOffset of -1 means no shift. Otherwise the times are moved from the alarm's
        // offset into the local raw offset; for example an offset of 3600000 with a local raw
        // offset of 0 moves both times forward by 3600000.
        if (alarmParam.timezoneOffset != -1) {
            mRecBeginTime = mRecBeginTime + alarmParam.timezoneOffset - TimeZone.getDefault().getRawOffset();
            mRecEndTime = mRecEndTime + alarmParam.timezoneOffset - TimeZone.getDefault().getRawOffset();
        }
        mChannel = alarmParam.channel;
        if (alarmParam.pictures != null && alarmParam.pictures.size() > 0) {
            mPictureParams.addAll(alarmParam.pictures);
        }
        // This extra entry, with no URL assigned here, becomes the video page; pages whose URL is
        // null or empty are handled as video everywhere in this class.
        if (mRecBeginTime != 0) {
            PictureParam param = new PictureParam();
            mPictureParams.add(param);
        }
    }

    //文件拷贝
    boolean fileCopy(File fromFile, File toFile) {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            boolean result = false;
            inputStream = new FileInputStream(fromFile);
            outputStream = new FileOutputStream(toFile);
            byte[] b = new byte[8192];
            int len = 0;
            while ((len = inputStream.read(b)) != -1) {
                outputStream.write(b, 0, len);
            }
            result = true;
            return result;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    //将网络图片转换为位图
    public Bitmap getImageBitmap(String url) throws Exception {
        URL imageUri = new URL(url);   //图片的链接地址
        HttpURLConnection conn = (HttpURLConnection) imageUri.openConnection();
        conn.setConnectTimeout(5000);
        conn.setRequestMethod("GET");  //设置连接超时和连接的方式
        Bitmap bitmap = null;
        try {
            if (conn.getResponseCode() == 200) {
                InputStream is = conn.getInputStream();
                try {
                    bitmap = BitmapFactory.decodeStream(is);
                } finally {
                    is.close();
                }
            }
        } finally {
            conn.disconnect();
        }
        return bitmap;
    }

    //警情图片的适配器
    private class ImagePagerAdapter extends PagerAdapter {

        private ArrayList<String> images;
        private LayoutInflater inflater;

        ImagePagerAdapter(ArrayList<String> images) {
            // Keeps the activity's list itself, so getCount follows picPaths and the page count
            // equals the number of picture entries.
            this.images = images;
            inflater = getLayoutInflater();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        /**
         * Runs on the main thread from the download broadcast. A percent of at least 0.9 with an
         * existing file marks the download finished, loads the video at startPosition, shows the
         * playback and save controls, and sets a frame of the video as the cover. A percent of at
         * least 0.9 with no file only shows the failure text. A lower percent, for example 0.5,
         * goes through onDownLoadFailView, which also deletes the partial file.
         */
        void onDownLoadSuccess(float percent) {
            if (percent >= SUCCESS_PERCET) {
                if (mAlarmVideoFile != null && mAlarmVideoFile.exists()) {
                    isDownloadFinished = true;
                    onInitVideoView(mVideoView, mFilePath, startPosition);
                    mProgressBar.setVisibility(View.GONE);
                    mVideoImg.setVisibility(View.VISIBLE);
                    mVideoSeekBar.setVisibility(View.VISIBLE);
                    mVideoTime.setVisibility(View.VISIBLE);
                    mVideoTimeText.setVisibility(View.VISIBLE);
                    mImagePlay.setVisibility(View.VISIBLE);
                    mImageSave.setVisibility(View.VISIBLE);
                    mImagePlay.setBackgroundResource(R.drawable.img_button_play_selector);
                    Toast.makeText(BrowsePicturesActivity.this, getResources().getString(R.string.device_alarm_download_success), Toast.LENGTH_SHORT).show();
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    try {
                        mmr.setDataSource(mFilePath);
                        Bitmap bitmap = mmr.getFrameAtTime();
                        Drawable drawable = new BitmapDrawable(bitmap);
                        mVideoView.setBackground(drawable);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        try { mmr.release(); } catch (Exception e) { e.printStackTrace(); }
                    }
                } else {
                    mProgressBar.setVisibility(View.GONE);
                    mDownLoadFail.setVisibility(View.VISIBLE);
                    mDownLoadFail.setText(getResources().getString(R.string.device_alarm_download_fail));
                }
            } else {
                onDownLoadFailView();
            }
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {
            final AlarmPicturesView alarmPicturesView;
            if (container != null && container instanceof DeviceView) {
                alarmPicturesView = (AlarmPicturesView) container;
            } else {
                alarmPicturesView = new AlarmPicturesView(BrowsePicturesActivity.this);
            }
            String imageUrl = images.get(position);
            // Passes in whether this alarm's video is downloading so the page can choose its first
            // layout.
            alarmPicturesView.showViewByUrl(imageUrl, isDownloadingVideo());
            // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, which halves the
            // memory of the decoded pictures.
            Glide.with(BrowsePicturesActivity.this)
                    .load(imageUrl)
                    .apply(RequestOptions.formatOf(DecodeFormat.PREFER_RGB_565))
                    .into(alarmPicturesView.mAlarmImage);
            if (imageUrl == null || imageUrl.isEmpty()) {
                // Only the video page binds these fields, so the playback, save and broadcast
                // handlers always work on the views of the most recently created video page.
                mAlarmImage = alarmPicturesView.mAlarmImage;
                mVideoView = alarmPicturesView.mVideoView;
                mVideoImg = alarmPicturesView.mVideoImg;
                mProgressBar = alarmPicturesView.mProgressBar;
                mDownLoadFail = alarmPicturesView.mDownLoadFail;
            }
            // On return to a download still running for this alarm, polling of the progress bar
            // starts again and cancels and replaces any earlier handle in mDownLoadTimer.
            if (isDownloadingVideo()) {
                // Only the video page shows the progress bar; picture pages keep it hidden even
                // while the download runs.
                if (imageUrl == null || imageUrl.isEmpty()) {   //在下载视频
                    alarmPicturesView.mProgressBar.setVisibility(View.VISIBLE);
                } else {
                    alarmPicturesView.mProgressBar.setVisibility(View.GONE);
                }
                alarmPicturesView.mVideoImg.setVisibility(View.GONE);
                final List<Channel> channels = mDevice.getChannels();
                final Channel channel = channels.get(Integer.parseInt(mChannel));
                if (mDownLoadTimer != null) {
                    mDownLoadTimer.cancel(false);
                }
                mDownLoadTimer = Account.getTimerPool().scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        mVideoSeekBar.post(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.setProgress((int) (channel.getDownloadVideoProgress() * 100));
                            }
                        });
                    }
                }, 0, TIMER_MILLI_SECEND, TimeUnit.MILLISECONDS);
            }
            //开始播放
            mImagePlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mAlarmImage.setVisibility(View.GONE);
                    mVideoImg.setVisibility(View.GONE);
                    mVideoView.setVisibility(View.VISIBLE);
                    if (startPosition == 0 && mAlarmVideoFile != null && mAlarmVideoFile.exists()) {   //文件路径存在
                        mVideoView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mVideoView.setBackground(null);
                            }
                        }, 400);
                        onInitVideoView(mVideoView, mFilePath, startPosition);
                        mVideoView.start();
                        mImagePlay.setBackgroundResource(R.drawable.img_button_pause_selector);
                    } else if (!mVideoView.isPlaying()) {  //已经暂停
                        mVideoView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mVideoView.setBackground(null);
                            }
                        }, 400);
                        onInitVideoView(mVideoView, mFilePath, startPosition);
                        // The seek bar shows the resume point at once instead of waiting for the
                        // next tick of the playback timer.
                        mVideoSeekBar.setProgress(startPosition);
                        mVideoView.start();
                        mImagePlay.setBackgroundResource(R.drawable.img_button_pause_selector);
                    } else {   //暂停
                        startPosition = mVideoView.getCurrentPosition();
                        mVideoView.pause();
                        mImagePlay.setBackgroundResource(R.drawable.img_button_play_selector);
                    }
                }
            });

            //视频进度监听
            mVideoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        startPosition = progress;
                        mVideoView.seekTo(startPosition);
                        if (mVideoTime != null) {
                            mVideoTime.setText(longTimeToString(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Seeks to the position stored during the drag, in case the seeks made while
                    // dragging were not applied.
                    mVideoView.seekTo(startPosition);
                }
            });
            //点击关闭页面
            alarmPicturesView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            });
            alarmPicturesView.mVideoImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears any earlier failure text, then either plays the finished file from
                    // startPosition or starts a new download.
                    if (alarmPicturesView.mDownLoadFail.getVisibility() == View.VISIBLE) {   //在下载时是否有下载失败
                        alarmPicturesView.mDownLoadFail.setVisibility(View.GONE);
                    }
                    if (isDownloadFinished && mAlarmVideoFile != null && mAlarmVideoFile.exists()) {  //判断单前下载是否完成
                        alarmPicturesView.mAlarmImage.setVisibility(View.GONE);
                        alarmPicturesView.mVideoView.setVisibility(View.VISIBLE);
                        alarmPicturesView.mVideoImg.setVisibility(View.GONE);
                        mVideoView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mVideoView.setBackground(null);
                            }
                        }, 400);
                        onInitVideoView(alarmPicturesView.mVideoView, mFilePath, startPosition);
                        alarmPicturesView.mVideoView.start();
                        mImagePlay.setBackgroundResource(R.drawable.img_button_pause_selector);
                    } else {
                        downLoadVideo(alarmPicturesView.mVideoImg, alarmPicturesView.mProgressBar,
                                alarmPicturesView.mVideoView);
                    }
                }
            });
            alarmPicturesView.mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    String endTimeStr = longTimeToString(alarmPicturesView.mVideoView.getDuration()); //获取视频时长
                    mVideoTimeText.setText(endTimeStr);
                    mVideoSeekBar.setMax(alarmPicturesView.mVideoView.getDuration());   //获取视频的总时间
                    if (mPlayTimer != null) {
                        mPlayTimer.cancel(false);
                    }
                    mPlayTimer = Account.getTimerPool().scheduleWithFixedDelay(new Runnable() {
                        @Override
                        public void run() {
                            mVideoSeekBar.post(new Runnable() {    //播放时每隔0.1秒获取当前的播放位置
                                @Override
                                public void run() {
                                    startPosition = alarmPicturesView.mVideoView.getCurrentPosition();
                                    mVideoSeekBar.setProgress(alarmPicturesView.mVideoView.getCurrentPosition());   //播放时更新进度条
                                    String timeStr = longTimeToString(alarmPicturesView.mVideoView.getCurrentPosition()); //播放当前的位置
                                    mVideoTime.setText(timeStr);//设置时间
                                }
                            });
                        }
                    }, 0, TIMER_MILLI_SECEND, TimeUnit.MILLISECONDS);  //每0.1秒刷新一次
                }
            });
            alarmPicturesView.mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mImagePlay.setBackgroundResource(R.drawable.img_button_play_selector);
                    startPosition = 0;
                    if (mPlayTimer != null) {
                        mPlayTimer.cancel(false);   //播放完毕停止刷新
                        mPlayTimer = null;
                    }
                }
            });
            //保存图片
            mImageSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PictureParam pictureParam = mPictureParams.get(mViewPager.getCurrentItem());
                    String picPath = pictureParam.url;
                    if (picPath != null && !picPath.isEmpty()) {
                        downLoadImg(picPath);  //下载图片
                    } else {
                        String fileName = mDevice.getDeviceSn() + "_" + mAlarmId + "_" + mChannel + ".mp4";
                        File alarmVideoFile = new File(mAccount.getRecordDir(), fileName);
                        if (mAlarmVideoFile != null && mAlarmVideoFile.exists()) {
                            if (fileCopy(mAlarmVideoFile, alarmVideoFile)) { //文件拷贝
                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(alarmVideoFile)));  // 更新一下相册
                                Toast.makeText(BrowsePicturesActivity.this, getResources().getString(R.string.device_save_image_success), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(BrowsePicturesActivity.this, getResources().getString(R.string.save_file_failure), Toast.LENGTH_SHORT).show();
                            }
                        } else {   //文件不存在
                            Toast.makeText(BrowsePicturesActivity.this, getResources().getString(R.string.device_click_download_first), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            // Index 0 places the page first among the container's children; the returned view is
            // also the key that isViewFromObject compares.
            container.addView(alarmPicturesView, 0);
            return alarmPicturesView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }
}
