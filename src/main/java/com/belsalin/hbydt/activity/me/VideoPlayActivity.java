/*
 * Shows the current account's videos in a swipeable pager, with a horizontal thumbnail strip
 * underneath, and plays the chosen video inline. initData loads the videos from the database and
 * sorts them newest first. Both adapters then copy that list. The thumbnail copy gets a
 * placeholder entry at each end, so when the list is not empty a thumbnail index is the pager
 * index plus one. Page changes, strip scrolling and thumbnail taps keep the two in step through
 * findItemPosition and setSelectedPosition. Playback state is shared through mCurrentVideoView,
 * mCurrentPlay, mPlaying, mShowMenu and the pager adapter's start position, which is in
 * thousandths of the duration. Landscape viewing is handed to VideoPlayLandActivity, and its
 * result restores the page, position, play state and menus.
 */
package com.belsalin.hbydt.activity.me;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.util.AlbumItem;
import com.belsalin.hbydt.util.Log;
import com.belsalin.hbydt.util.ScreenOrientation;
import com.belsalin.hbydt.widget.RatioRelativeLayout;
import com.belsalin.hbydt.widget.RealViewDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import junit.framework.Assert;

/**
 * Also serves as the click listener for the back, delete, save, pause and full-screen controls,
 * which all go through onClick.
 */
public class VideoPlayActivity extends BaseActivity implements View.OnClickListener{
    String TAG = VideoPlayActivity.class.getSimpleName();

    ViewPager         mViewPager;
    RecyclerView      mRecyclerView;
    ThumbnailAdapter  mThumbnailAdapter;
    TextView          mTitleText;
    TextView          mPicPositionText;
    VideoView         mCurrentVideoView;
    View              mCurrentPlay;
    View              mTitleLayout;
    View              mOperationLayout;
    View              mPlayMenuLayout;
    View              mPauseMenuLayout;
    VideoViewPagerAdapter mVideoViewPagerAdapter;
    /**
     * Height-to-width ratio used to size each page's VideoView; 0.5625 is 9/16. instantiateItem
     * overwrites it whenever an item has a nonzero width and height, so an item without dimensions
     * takes the ratio of the page built before it.
     */
    float LWRatio = 0.5625f;
    private DisplayImageOptions mOptions;
    private DisplayImageOptions mDisplayThumbnailOptions;
    /**
     * True from openVideo until closeVideo or playback completion. A tap on a page toggles the
     * play menu while this is true and the white/black paused layout while it is false.
     */
    boolean mPlaying = false;
    /**
     * Whether the overlay menus should be visible. It is sent to the landscape screen as
     * BACKGROUND and read back from its result.
     */
    boolean mShowMenu = true;
    View mPause;
    View mDele;
    View mSave;
    View mFull;
    SeekBar mVideoSeekBar;
    TextView mCurrentTime;
    TextView mMaxTime;

    /**
     * The incoming intent carries a file path string under this key, but JumpToLand puts the pager
     * index under it.
     */
    public final static String VIDEO_PATH = "video_path";
    /**
     * Carries a playback position in thousandths of the duration, stored as a long.
     */
    public final static String VIDEO_POSITION = "video_position";
    public final static String VIDEO_PLAY = "video_play";
    public final static String BACK = "back";
    /**
     * Result key for the pager index the landscape screen ended on; onActivityResult reads it as
     * an int with default 0.
     */
    public final static String VIDEO_PATH_POSITION = "video_path_position";
    public final static String BACKGROUND = "background";
    /**
     * Values for mBackGroundColor, which mirrors the pager background set alongside it.
     */
    final static int COLOR_BLACK = 1;
    final static int COLOR_WITHE = 0;

    /**
     * Type given to the placeholder entries at both ends of the thumbnail list. VIEW_TYPE_VIDEO is
     * both the database type filter and the view type of real thumbnails.
     */
    final static int VIEW_TYPE_HEADER = 300;
    final static int VIEW_TYPE_IMAGE = 1;
    final static int VIEW_TYPE_VIDEO = 2;

    /**
     * Master list of videos. Each adapter keeps its own copy, so a deletion has to be applied to
     * this list and to both adapters.
     */
    List<AlbumItem> mVideoItems = new ArrayList<AlbumItem>();
    /**
     * Index of the current video in mVideoItems and the pager. It stays 0 when the incoming path
     * matches no item.
     */
    int mPosition;
    /**
     * Set once a file has been deleted here or reported deleted by the landscape screen, and
     * returned to the caller as the "refresh" extra.
     */
    boolean mIsRefresh = false;
    /**
     * Set in onPageSelected: VIEWPAGER_LEFT when moving to a higher index, VIEWPAGER_RIGHT
     * otherwise. postScrollToVerticalCenter reads it to offset the strip scroll.
     */
    int mViewPagerChangeDirection = 0;
    final static int VIEWPAGER_RIGHT = 1;
    final static int VIEWPAGER_LEFT = 2;
    int mBackGroundColor = 0;

    /**
     * Holders of the newly and previously selected thumbnails. setSelectedPosition records them
     * only while the strip is idle, and postScrollToVerticalCenter uses them to compensate the
     * scroll.
     */
    ThumbnailImageHolder mNewHolder = null;
    ThumbnailImageHolder mLastHolder = null;

    /** 屏幕方向传感器 */
    ScreenOrientation mScreenOrientation;

    /**
     * 4 << 10 is 4096 bytes.
     */
    static final long MIN_FILE_SIZE = 4 << 10;

    /**
     * Orders by timeMillis descending, and by type ascending when times are equal. For example,
     * items with times 5 and 9 compare to 1, so the item with 9 sorts first.
     */
    Comparator<AlbumItem> sort = new Comparator<AlbumItem>() {
        @Override
        public int compare(AlbumItem o1, AlbumItem o2) {
            return o1.timeMillis == o2.timeMillis ?
                    (o1.type - o2.type) : (o1.timeMillis < o2.timeMillis ? 1 : -1);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be inflated before initView looks up its views.
        setContentView(R.layout.activity_video_play);
        // initData must run first because initView builds both adapters from mVideoItems and
        // selects mPosition.
        initData();
        initView();
    }

    private void initData(){

        // Used for the synchronous poster load in instantiateItem; the no_pic drawable stands in
        // when decoding fails.
        mOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageOnFail(R.drawable.no_pic)
                .cacheOnDisk(true)
                .build();

        // Options for the strip thumbnails. RGB_565 and power-of-two sampling keep the decoded
        // bitmaps small, and the reset clears recycled views before a new load. The 200 ms fade
        // applies to images from network or disk but not to those already in memory.
        mDisplayThumbnailOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .resetViewBeforeLoading(true)
                .displayer(new FadeInBitmapDisplayer(200, true, true, false))
                .build();

        /** 屏幕方向传感器初始化，为了实现传感器支持屏幕由竖屏转向横屏时，屏幕也能切换横屏显示 */
        mScreenOrientation = new ScreenOrientation(this);
        // Opens the landscape screen whenever the sensor reports landscape or reverse landscape;
        // other orientations are ignored. The sensor is enabled in onResume and disabled in
        // onPause.
        mScreenOrientation.setScreenOrientationListener(new ScreenOrientation.OnScreenOrientationListener() {
            @Override
            public void onScreenOrientation(int screenOrientation) {
                switch (screenOrientation) {
                    case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:

                        JumpToLand();

                        break;
                    default:
                        break;
                }
            }
        });

        // Shared by every stringForTime call, which clears the builder before formatting because
        // Formatter appends to it.
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        String videoPath = getIntent().getStringExtra(VIDEO_PATH);
        // Queries the current account's items whose type string is "2", that is VIEW_TYPE_VIDEO.
        List<AlbumItem> list
                = mAccount.getDatabaseManager().getPictureInfos(mAccount.getCurrentAccount().accountId, String.valueOf(VIEW_TYPE_VIDEO));
        mVideoItems.addAll(list);
        // Sorting has to happen before the path search so that mPosition indexes the sorted order
        // the adapters will copy.
        Collections.sort(mVideoItems, sort);
        // Stops at the first item whose absolute path equals the requested one.
        for (AlbumItem item : mVideoItems){
            if (item.file.getAbsolutePath().equals(videoPath)){
                mPosition = mVideoItems.indexOf(item);
                break;
            }
        }
    }

    private void initView(){

        mOperationLayout  = findViewById(R.id.bottom_layout);
        mTitleLayout = findViewById(R.id.title_layout);
        mDele       = findViewById(R.id.delete_pic);
        mSave       = findViewById(R.id.save_video);
        mTitleText  = (TextView) findViewById(R.id.title_center);
        mPicPositionText = (TextView) findViewById(R.id.video_num_text);
        mVideoSeekBar = (SeekBar) findViewById(R.id.video_seekbar);
        // Seek-bar progress is measured in thousandths of the duration. For example, progress 250
        // on a 30000 ms video seeks to 7500 ms.
        mVideoSeekBar.setMax(1000);
        mCurrentTime = (TextView)findViewById(R.id.current_time);
        mMaxTime = (TextView)findViewById(R.id.max_time);
        mPlayMenuLayout = findViewById(R.id.play_menu);
        mPauseMenuLayout = findViewById(R.id.pause_layout);
        mPause = findViewById(R.id.pause_button);
        mFull = findViewById(R.id.full_screen);

        mPause.setOnClickListener(this);
        mFull.setOnClickListener(this);

        mDele.setOnClickListener(this);
        mSave.setOnClickListener(this);
        findViewById(R.id.title_left).setOnClickListener(this);

        mViewPager = (ViewPager) findViewById(R.id.video_ViewPager);
        mViewPager.setPageMargin((int) this.getResources().getDimension(R.dimen.image_tiny));
        mVideoViewPagerAdapter = new VideoViewPagerAdapter(mVideoItems);
        mViewPager.setAdapter(mVideoViewPagerAdapter);
        mViewPager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        initRecyclerView();
        // OnVideoMessageChangeListener is a non-static inner class of the adapter, so it has to be
        // created through the adapter instance.
        mVideoViewPagerAdapter.
                setOnVideoMessageChangeListener(mVideoViewPagerAdapter.
                        new OnVideoMessageChangeListener() {
            @Override
            void onRemoveItem() {
                // When the last video is removed there is nothing left to show, so the screen
                // closes through onBackPressed, which also returns the refresh flag.
                if (mVideoItems.isEmpty()){
                    onBackPressed();
                }else {
                    int position = mViewPager.getCurrentItem();
                    changeTitle(position);
                }
            }

            @Override
            void onCompletion() {
                mPlaying = false;
                mPauseMenuLayout.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.VISIBLE);
                mPlayMenuLayout.setVisibility(View.GONE);
                mViewPager.setBackgroundColor(Color.WHITE);
                mTitleLayout.setVisibility(View.VISIBLE);
                mOperationLayout.setVisibility(View.VISIBLE);
                mBackGroundColor = COLOR_WITHE;
            }

            @Override
            void onStartPlay(int position) {
                openVideo(position);
                mPauseMenuLayout.setVisibility(View.GONE);
                if (mShowMenu){
                    mPlayMenuLayout.setVisibility(View.VISIBLE);
                }else {
                    mPlayMenuLayout.setVisibility(View.GONE);
                }
            }
        });

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {

                // Pauses and rewinds the page being left, and shows its play button again so it is
                // ready if the user swipes back.
                if (null != mCurrentVideoView) {
                    mCurrentVideoView.pause();
                    mCurrentVideoView.seekTo(0);
                }

                if (null != mCurrentPlay) {
                    mCurrentPlay.setVisibility(View.VISIBLE);
                }

                // The newly selected page always starts from zero, and the duration label shows
                // the new item's length.
                mVideoSeekBar.setProgress(0);
                mVideoViewPagerAdapter.setStartPosition(0);
                getPlayTime(mVideoItems.get(i), mMaxTime);
                // Compares against the old mPosition, so the direction has to be computed before
                // mPosition is overwritten.
                if (mPosition < i) {
                    mViewPagerChangeDirection = VIEWPAGER_LEFT;
                }else {
                    mViewPagerChangeDirection = VIEWPAGER_RIGHT;
                }
                mPosition = i;
                changeTitle(mPosition);
                // Restores the paused layout and clears mPlaying when leaving a page that was
                // playing.
                closeVideo();
                AlbumItem item = mVideoViewPagerAdapter.getItem(mPosition);
                if (null != item){
                    Log.i(TAG, "null != item" + mPosition);
                    // The thumbnail index differs from the pager index because of the leading
                    // placeholder, so it is looked up through the item.
                    int thumbnailPosition = mThumbnailAdapter.findItemPosition(item);
                    Log.i(TAG, "thumbnailPosition == " + thumbnailPosition);
                    mThumbnailAdapter.setSelectedPosition(thumbnailPosition);
                }

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // changeTitle is also called directly so the title is filled in whether or not the page
        // listener reports the initial page.
        mViewPager.setCurrentItem(mPosition);
        changeTitle(mPosition);

        mVideoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Seeks only on user drags. Programmatic setProgress calls from the progress
                // runnable report fromUser as false, so they do not feed back into seeking.
                if (b){
                    mVideoViewPagerAdapter.setStartPosition(seekBar.getProgress());
                    long duration = mCurrentVideoView.getDuration();
                    long newPosition = ((long) seekBar.getProgress() * duration) / 1000L;
                    mCurrentVideoView.seekTo((int) newPosition);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                mVideoViewPagerAdapter.setStartPosition(seekBar.getProgress());
                long duration = mCurrentVideoView.getDuration();
                long newPosition = ((long) seekBar.getProgress() * duration) / 1000L;
                mCurrentVideoView.seekTo((int) newPosition);
            }
        });

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Fills the duration label for the initial video once the window is attached.
        getPlayTime(mVideoItems.get(mPosition), mMaxTime);

    }

    private void initRecyclerView() {

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // A single video needs no strip, so it is hidden.
        if (1 == mVideoItems.size()){
            mRecyclerView.setVisibility(View.GONE);
        }
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mThumbnailAdapter = new ThumbnailAdapter(mVideoItems);
        mRecyclerView.setAdapter(mThumbnailAdapter);
        // +1 skips the leading placeholder entry.
        mThumbnailAdapter.setSelectedPosition(mPosition + 1);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // With a gap of 0 ns, any onScrolled event during movement can change the page.
            static final long MIN_CHANGE_TIME = 0;
            int lastState = RecyclerView.SCROLL_STATE_IDLE;
            long lastChangeTime = 0;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // When scrolling stops, the pager snaps to whichever thumbnail sits at the strip's
                // centre.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    selectCenterItem();
                }

                // Rebinds on every transition into or out of the idle state, because updateView
                // enlarges the selected thumbnail only while the strip is idle.
                if (newState == RecyclerView.SCROLL_STATE_IDLE || lastState == RecyclerView.SCROLL_STATE_IDLE) {
                    mThumbnailAdapter.notifyDataSetChanged();
                }
                lastState = newState;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                long startTime = System.nanoTime();
                if (mRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                    // While dragging or flinging, the pager follows the thumbnail under the
                    // centre. lastChangeTime advances only when the page actually changed.
                    if (lastChangeTime + MIN_CHANGE_TIME < startTime && selectCenterItem()) {
                        lastChangeTime = startTime;
                    }
                }
            }

            // Looks up the child under the strip's centre point. Placeholder entries are ignored,
            // and the pager jumps without animation so that onPageSelected updates the selection.
            // Returns true only when the page changed.
            boolean selectCenterItem() {
                boolean changed = false;
                int centerX = mRecyclerView.getWidth() / 2;
                int centerY = mRecyclerView.getHeight() / 2;
                View itemView = mRecyclerView.findChildViewUnder(centerX, centerY);
                if (itemView != null) {
                    ThumbnailHolder holder = (ThumbnailHolder) mRecyclerView.findContainingViewHolder(itemView);
                    if (holder instanceof ThumbnailImageHolder) {
                        AlbumItem item = ((ThumbnailImageHolder) holder).mItem;
                        int position = mVideoViewPagerAdapter.findItemPosition(item);
                        if (-1 != position && mViewPager.getCurrentItem() != position) {
                            mViewPager.setCurrentItem(position, false);
                            changed = true;
                        }
                    }
                }
                return changed;
            }
        });
    }

    /**
     * Puts the file's last-modified date in the title and its HH:mm time in the position label.
     * Returns without changing either when the file no longer exists.
     */
    private void changeTitle(int position){
        File picFile = new File(mVideoItems.get(position).file.getAbsolutePath());
        if (null == picFile || !picFile.exists()){
            return;
        }
        // The current year is compared with the file's year so the year is shown only for files
        // from an earlier year.
        Calendar now = Calendar.getInstance();
        int nowYear = now.get(Calendar.YEAR);
        now.setTimeInMillis(picFile.lastModified());
        int fileYear = now.get(Calendar.YEAR);
        SimpleDateFormat sdf = CheckSdf(nowYear, fileYear);
        Date dt = new Date(picFile.lastModified());
        mTitleText.setText(sdf.format(dt));
        SimpleDateFormat sdf2
                = new SimpleDateFormat("HH:mm");
        mPicPositionText.setText(sdf2.format(dt));

    }

    /**
     * Chooses among four patterns: with or without the year, and Chinese (with the localized year
     * and day suffixes) or English.
     */
    private SimpleDateFormat CheckSdf(int nowYear, int fileYear){
        SimpleDateFormat sdf;
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (nowYear == fileYear){
            if (TextUtils.equals(language, "zh")) {
                sdf = new SimpleDateFormat("MMMd" + getString(R.string.day),
                        Locale.CHINESE);
            } else {
                sdf = new SimpleDateFormat("MMM d", Locale.ENGLISH);
            }
        }else {
            if (TextUtils.equals(language, "zh")) {
                sdf = new SimpleDateFormat("yyyy" + getString(R.string.year) +
                        "MMMd" + getString(R.string.day), Locale.CHINESE);
            } else {
                sdf = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
            }
        }
        return sdf;
    }

    /**
     * Formats an int millisecond value through a Date with the mm:ss pattern. The on-screen labels
     * use stringForTime instead.
     */
    String longTimeToString(int time) {
        String strTime;
        Date date = new Date(time);
        SimpleDateFormat sd = new SimpleDateFormat("mm:ss");
        strTime = sd.format(date);
        return strTime;
    }
    /**
     * Always returns RESULT_CANCELED; the caller learns from the "refresh" extra whether it must
     * reload after deletions.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("refresh", mIsRefresh);
        setResult(RESULT_CANCELED, intent);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * closeVideo saves the playback position before pausing. Disabling the sensor keeps an
     * orientation change from opening the landscape screen while this one is not in front.
     */
    @Override
    protected void onPause() {
        super.onPause();

        closeVideo();
        /** 禁用屏幕方向传感器 */
        mScreenOrientation.disable();
    }

    /**
     * pos is in thousandths of the duration, and a seek happens only when it is above zero. The
     * method hides the overlays, switches to a black background, starts playback and begins the
     * progress updates.
     */
    private void openVideo(int pos){

        mPlaying = true;
        long duration = mCurrentVideoView.getDuration();
        // For example, pos 500 on a 60000 ms video gives 30000 ms.
        long newPosition = ((long) pos * duration) / 1000L;
        if (pos > 0){
            mCurrentVideoView.seekTo((int) newPosition);
        }
        mCurrentVideoView.requestFocus();
        mCurrentPlay.setVisibility(View.GONE);
        mVideoSeekBar.setProgress((int) pos);

        mPauseMenuLayout.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);
        mTitleLayout.setVisibility(View.GONE);
        mViewPager.setBackgroundColor(Color.BLACK);
        mBackGroundColor = COLOR_BLACK;
        mPlaying = true;
        mCurrentVideoView.start();
        // Starts the mShowProgress loop, which reschedules itself while the video is playing.
        mCurrentVideoView.post(mShowProgress);
    }

    /**
     * Does nothing unless both a current VideoView and its play button are set. Otherwise it saves
     * the position as thousandths, pauses, and restores the paused layout.
     */
    private void closeVideo(){

        if (null != mCurrentVideoView && null != mCurrentPlay) {
            int position = mCurrentVideoView.getCurrentPosition();
            int duration = mCurrentVideoView.getDuration();

            // For example, 15000 ms into a 60000 ms video gives 250.
            long pos = 1000L * position / duration;
            mVideoViewPagerAdapter.setStartPosition((int) pos);
            mCurrentVideoView.pause();
            mCurrentPlay.setVisibility(View.VISIBLE);
            // The play menu is hidden only when a video was playing.
            if (mPlaying){
                mPlayMenuLayout.setVisibility(View.GONE);
            }

            mPauseMenuLayout.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mViewPager.setBackgroundColor(Color.WHITE);
            mTitleLayout.setVisibility(View.VISIBLE);
            mPlaying = false;
            mBackGroundColor = COLOR_WITHE;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        /** 启用屏幕方向传感器 */
        mScreenOrientation.enable();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Handles the landscape screen's result. RESULT_OK with BACK false closes this screen as well
     * and merges both refresh flags. With BACK true the state is restored from the extras. Other
     * result codes change nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK == resultCode){
            if (!data.getBooleanExtra(BACK, false)){
                Intent intent = new Intent();
                intent.putExtra("refresh", mIsRefresh || data.getBooleanExtra("refresh", false));
                setResult(RESULT_CANCELED, intent);
                finish();
            }else {
                // The landscape screen returns its position in thousandths, matching the seek-bar
                // scale.
                final long pos = data.getLongExtra(VIDEO_POSITION, 0);
                mVideoSeekBar.setProgress((int) pos);
                mVideoViewPagerAdapter.setStartPosition((int) pos);
                // Drops videos whose files no longer exist from the thumbnail adapter, the pager
                // adapter and the master list. The iterator's own remove keeps the loop valid
                // while the list shrinks.
                if (data.getBooleanExtra("refresh", false)) {
                    Iterator<AlbumItem> items = mVideoItems.iterator();
                    while (items.hasNext()) {
                        AlbumItem item = items.next();
                        if (!item.file.exists()) {
                            mThumbnailAdapter.removeItem(item);
                            int delPosition = mVideoViewPagerAdapter.findItemPosition(item);
                            mVideoViewPagerAdapter.removeItem(delPosition);
                            items.remove();
                            mIsRefresh = true;
                        }
                    }
                    mVideoViewPagerAdapter.notifyDataSetChanged();
                }
                // Returns to the page the landscape screen ended on, or page 0 if the extra is
                // missing.
                mViewPager.setCurrentItem(data.getIntExtra(VIDEO_PATH_POSITION, 0));

                mPlaying = data.getBooleanExtra(VIDEO_PLAY, false);
                // To resume playback, a one-shot prepared listener calls openVideo with the saved
                // position and then clears itself so a later prepare does not restart the video.
                if (mPlaying) {
                    View currentView = mVideoViewPagerAdapter.getCurrentView();
                    // No page has been made primary yet, so this returns early and the title,
                    // selection and menu restoration below are skipped.
                    if (null == currentView) {
                        return;
                    }
                    mCurrentVideoView = (VideoView) currentView.findViewById(R.id.video);
                    mCurrentPlay = currentView.findViewById(R.id.video_play);
                    mCurrentVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            openVideo((int)pos);
                            mCurrentVideoView.setOnPreparedListener(null);
                        }
                    });
                }

                // The path is read from the pager adapter at the returned index and then matched
                // against the master list to reset mPosition.
                String fileName = mVideoViewPagerAdapter.mItems.get(data.getIntExtra(VIDEO_PATH_POSITION, 0)).file.getAbsolutePath();
                for (AlbumItem item : mVideoItems) {
                    if (item.file.getAbsolutePath().equals(fileName)) {
                        mPosition = mVideoItems.indexOf(item);
                    }
                }

                if (1 == mVideoItems.size()) {
                    mRecyclerView.setVisibility(View.GONE);
                }
                // +1 accounts for the leading placeholder in the thumbnail list.
                mThumbnailAdapter.setSelectedPosition(mPosition + 1);

                // Restores the menu visibility chosen in landscape. The pager's tag records the
                // matching background colour name.
                mShowMenu = data.getBooleanExtra(BACKGROUND, false);
                if (mShowMenu) {
                    mViewPager.setTag("White");
                    mViewPager.setBackgroundColor(Color.WHITE);
                    mTitleLayout.setVisibility(View.VISIBLE);
                    if (mPlaying){

                        mPlayMenuLayout.setVisibility(View.VISIBLE);
                    }else{

                        mPauseMenuLayout.setVisibility(View.VISIBLE);
                    }
                } else{
                    mViewPager.setTag("Black");
                    mTitleLayout.setVisibility(View.GONE);
                    mViewPager.setBackgroundColor(Color.BLACK);
                    mPlayMenuLayout.setVisibility(View.GONE);
                    mPauseMenuLayout.setVisibility(View.GONE);
                }

            }

        }
    }

    @Override
    public void onClick(View v) {
        // Each case delegates to a helper, except save, which is handled inline below.
        int id = v.getId();

        switch (id) {
            case R.id.title_left:
                onBackPressed();
                break;
            case R.id.delete_pic:
                onConfirmDeletePhoto();
                break;
            case R.id.pause_button:
                closeVideo();
                break;
            case R.id.full_screen:
             
                JumpToLand();
                break;
            case R.id.save_video:
                // Copies the current video into the media store and shows a toast only when the
                // copy reports success.
                if (mAccount.save2MediaStore(new File(mVideoItems.get(mPosition).file.getAbsolutePath()))){

                    Toast.makeText(this, R.string.save_file_success, Toast.LENGTH_SHORT).show();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Reads the current page's views, sends the page index, the position in thousandths, the play
     * state and the menu flag to the landscape screen, and then pauses here. The position is
     * computed before closeVideo so the value sent matches where playback was.
     */
    private void JumpToLand(){
        View contentView = mVideoViewPagerAdapter.getCurrentView();
        mCurrentPlay = contentView.findViewById(R.id.video_play);
        mCurrentVideoView = (VideoView)contentView.findViewById(R.id.video);

        int position = mCurrentVideoView.getCurrentPosition();
        int duration = mCurrentVideoView.getDuration();

        long pos = 1000L * position / duration;
        int index = mViewPager.getCurrentItem();
        Intent intent = new Intent(this, VideoPlayLandActivity.class);
        intent.putExtra(VIDEO_PATH, index);
        intent.putExtra(VIDEO_POSITION, pos);
        intent.putExtra(VIDEO_PLAY, mPlaying);
        intent.putExtra(BACKGROUND, mShowMenu);
        startActivityForResult(intent, 0);
        closeVideo();
    }

    /**
     * Shows a confirmation dialog that can only be dismissed with its buttons. Confirming deletes
     * the current video's file and media-store entry and removes it from all three lists.
     */
    void onConfirmDeletePhoto() {
        final RealViewDialog dlg = new RealViewDialog(this);
        dlg.setCancelable(false);
        dlg.mTitle.setVisibility(View.VISIBLE);
        dlg.mTitle.setText(R.string.notice_delete_file_title);
        dlg.mText1.setVisibility(View.GONE);
        dlg.mText2.setVisibility(View.GONE);
        dlg.mButton2.setText(R.string.confirm);
        dlg.mButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refresh flag is set even when the file turns out to be missing.
                mIsRefresh = true;
                dlg.dismiss();
                AlbumItem item = mVideoItems.get(mPosition);
                File file = item.file;
                if(null != file && file.exists()) {
                    // The master list shrinks first. The pager adapter's removeItem then notifies
                    // onRemoveItem, which either leaves the screen when no videos remain or
                    // updates the title for the page now shown.
                    mVideoItems.remove(item);
                    file.delete();
                    mAccount.deleteMediaStore(item.file);
                    mVideoViewPagerAdapter.removeItem(mPosition);
                    mThumbnailAdapter.removeItem(item);

                    // After the removal the pager shows a different video, so the thumbnail
                    // selection moves to that video.
                    int currentPage = mViewPager.getCurrentItem();
                    AlbumItem newItem = mVideoViewPagerAdapter.getItem(currentPage);
                    int newThumbPosition = mThumbnailAdapter.findItemPosition(newItem);
                    mThumbnailAdapter.setSelectedPosition(newThumbPosition);

                    if (1 == mVideoItems.size()) {
                        mRecyclerView.setVisibility(View.GONE);
                    }
                }
            }
        });
        dlg.mButton1.setText(R.string.public_cancel);
        dlg.mButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
            }
        });
        dlg.show();
    }

    /**
     * Writes the item's duration (in milliseconds) into the label. A result of "00:00" is shown as
     * "00:01" so a video shorter than a second never reads as zero.
     */
    private void getPlayTime(AlbumItem item, TextView durationText){
        SimpleDateFormat simpleDateFormat
                = new SimpleDateFormat("mm:ss");
        String timeStr = stringForTime((int) item.duration);
        if (TextUtils.equals(timeStr, "00:00")){
            timeStr = "00:01";
        }
        durationText.setText(timeStr);

    }

    /**
     * Common base so the adapter can bind placeholder and video holders in the same way.
     */
    private abstract class ThumbnailHolder extends RecyclerView.ViewHolder {

        ThumbnailHolder(View itemView) {
            super(itemView);
        }

        public abstract void setItem(@NonNull AlbumItem item);

        public abstract void updateView();
    }

    /**
     * Holder for one video thumbnail. Its layout ratio stays at the default while unselected and
     * widens to the image's own width-to-height ratio, with larger margins, when selected.
     */
    private class ThumbnailImageHolder extends ThumbnailHolder {

        /**
         * Default value passed to setLayoutRatioBasedHeight. updateView compares it with image
         * width-to-height ratios.
         */
        static final float DEFAULT_THUMBNAIL_RATIO = 0.5f;
        final RatioRelativeLayout mImageLayout;
        final ImageSize mImageSize;
        final ImageView mImageView;
        ValueAnimator mAnimation;
        AlbumItem mItem;

        ThumbnailImageHolder(@NonNull View itemView, int maxHeight) {
            super(itemView);
            // A tap moves the pager straight to this thumbnail's video, without animation.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = mVideoViewPagerAdapter.findItemPosition(mItem);
                    mViewPager.setCurrentItem(position, false);
                }
            });

            mImageLayout = (RatioRelativeLayout) itemView.findViewById(R.id.image_layout);
            mImageLayout.setLayoutRatioBasedHeight(DEFAULT_THUMBNAIL_RATIO);
            // Decodes into a square target whose sides equal the strip's height at creation time.
            mImageSize = new ImageSize(maxHeight, maxHeight);
            mImageView = (ImageView) itemView.findViewById(R.id.image_view);
        }

        @Override
        public void setItem(@NonNull AlbumItem item) {
            // Reloads the image only when a different item is bound; rebinding the same item just
            // refreshes the size.
            if (mItem != item) {
                mItem = item;
                onLoadImage();
            }

            updateView();
        }

        /**
         * Uses the cached thumbnail file when it exists. Otherwise it decodes from the video file
         * itself and saves the decoded bitmap as the thumbnail for next time.
         */
        void onLoadImage() {
            long startTime = System.nanoTime();
            if (mItem.thumbnail != null && mItem.thumbnail.exists()) {
               Uri fileUri = Uri.fromFile(mItem.thumbnail);
                ImageLoader.getInstance().displayImage(Uri.decode(fileUri.toString()),
                        new ImageViewAware(mImageView), mDisplayThumbnailOptions, mImageSize,
                        new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        updateView();
                    }
                }, null);
            } else if (null != mItem.file){
                Uri fileUri = Uri.fromFile(mItem.file);
                ImageLoader.getInstance().displayImage(Uri.decode(fileUri.toString()),
                        new ImageViewAware(mImageView), mDisplayThumbnailOptions, mImageSize,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap
                                    loadedImage) {
                                updateView();
                                // mItem is read when loading completes, so the thumbnail is saved
                                // for whichever item is bound at that moment.
                                saveThumbnail(loadedImage, mItem);
                            }
                        }, null);
            }
        }

        /**
         * Writes the bitmap as a JPEG at quality 80 to the item's thumbnail path on a background
         * thread. Write errors are only printed.
         */
        private void saveThumbnail(@NonNull final Bitmap thumbnail, @NonNull final AlbumItem item) {
            AsyncTask task = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(item.thumbnail);
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }
            };

            task.execute();
        }

        /**
         * A selected item on an idle strip animates from the default ratio to the drawable's ratio
         * over 300 ms and is centred. Any other item stops its animation and returns to the
         * default ratio with 1-pixel side margins.
         */
        @Override
        public void updateView() {

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mImageLayout.getLayoutParams();
            if (null != params) {
                Resources resources = mImageLayout.getContext().getResources();

                if (mItem != null && mItem.selected && mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {

                    float imageRatio = DEFAULT_THUMBNAIL_RATIO;
                    Drawable drawable = mImageView.getDrawable();
                    if (drawable != null) {
                        int imageWidth = drawable.getIntrinsicWidth();
                        int imageHeight = drawable.getIntrinsicHeight();
                        if (imageWidth > 0 && imageHeight > 0) {
                            // For example, a 320x180 drawable gives about 1.78.
                            imageRatio = ((float) imageWidth) / imageHeight;
                        }
                    }

                    final int margin = resources.getDimensionPixelSize(R.dimen.padding_large);
                    mAnimation = ValueAnimator.ofFloat(DEFAULT_THUMBNAIL_RATIO, imageRatio);
                    mAnimation.setDuration(300);
                    final float finalImageRatio = imageRatio;
                    mAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        private float mOffsetAll;

                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            mOffsetAll = (float) animation.getAnimatedValue();

                            mImageLayout.setLayoutRatioBasedHeight(mOffsetAll);
                            // The margin scales with the animated ratio. With a margin of 20 and a
                            // final ratio of 1.78, it grows from about 5 at the start to 20 at the
                            // end.
                            int tempMargin = (int) (margin * mOffsetAll / finalImageRatio);
                            if (tempMargin != params.leftMargin || tempMargin != params.rightMargin) {
                                params.leftMargin = tempMargin;
                                params.rightMargin = tempMargin;
                            }
                        }
                    });
                    mAnimation.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // Centring is posted when the animation starts, so the scroll runs
                            // after the next layout.
                            postScrollToVerticalCenter();
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {}

                        @Override
                        public void onAnimationCancel(Animator animation) {}

                        @Override
                        public void onAnimationRepeat(Animator animation) {}
                    });
                    mAnimation.start();

                } else {
                    if (mAnimation != null && mAnimation.isRunning()) {
                        mAnimation.cancel();
                    }

                    mImageLayout.setLayoutRatioBasedHeight(DEFAULT_THUMBNAIL_RATIO);
                    // Unselected thumbnails use 1-pixel margins. Layout params are reapplied only
                    // when they differ.
                    int margin = 1;
                    if (margin != params.leftMargin || margin != params.rightMargin) {
                        params.leftMargin = margin;
                        params.rightMargin = margin;
                        mImageLayout.setLayoutParams(params);
                    }
                }
            }
        }

        /**
         * Posted so it runs after layout. dx is the distance between this item's centre and the
         * strip's centre. When a drawable exists, the item's width is estimated as its height
         * times the image's aspect ratio.
         */
        void postScrollToVerticalCenter() {
            itemView.post(new Runnable() {
                @Override
                public void run() {

                    int margin = getResources().getDimensionPixelSize(R.dimen.padding_large);
                    int dx = itemView.getLeft() + itemView.getWidth() / 2 - mRecyclerView.getWidth() / 2;
                    Drawable drawable = mImageView.getDrawable();
                    if (drawable != null) {
                        float imageWidth = drawable.getIntrinsicWidth();
                        float imageHeight = drawable.getIntrinsicHeight();
                        float realWidth = (float) itemView.getHeight() * (imageWidth / imageHeight);
                        dx = (int) (itemView.getLeft() - (mRecyclerView.getWidth() / 2 - realWidth / 2));
                    }
                    // When both holders are known and the pager moved to a higher index, the
                    // scroll is reduced by the previous item's width minus half the strip height,
                    // to allow for that item shrinking.
                    if (null != mLastHolder && null != mNewHolder) {
                        if (VIEWPAGER_LEFT == mViewPagerChangeDirection) {
                            dx -= mLastHolder.itemView.getWidth() - mRecyclerView.getHeight() / 2;
                        }
                    }
                    mRecyclerView.scrollBy(dx, 0);
                }
            });
        }
    }

    /**
     * Placeholder that is half the strip width minus one pixel, so the first and last real
     * thumbnails can be scrolled to the centre.
     */
    private class ThumbnailHeaderHolder extends ThumbnailHolder {

        ThumbnailHeaderHolder(@NonNull View itemView, @NonNull ViewGroup parent) {
            super(itemView);
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            if (params != null) {
                params.width = parent.getWidth() / 2 - 1;
                itemView.setLayoutParams(params);
            }
        }

        @Override
        public void setItem(@NonNull AlbumItem item) {

        }

        @Override
        public void updateView() {}
    }

    /**
     * Adapter for the thumbnail strip. mSelectedPosition indexes the padded list, and -1 means no
     * selection.
     */
    private class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailHolder> {

        private final List<AlbumItem> mItems = new ArrayList<>();
        private int mSelectedPosition = -1;
        ThumbnailAdapter(@NonNull List<AlbumItem> items) {
            setItems(items);
        }

        /**
         * The placeholders are added only to a non-empty list. The selection is cleared and all
         * views are rebound.
         */
        void setItems(@NonNull List<AlbumItem> items) {
            long startTime = System.nanoTime();
            mItems.clear();
            mItems.addAll(items);
            if (!mItems.isEmpty()) {
                AlbumItem headerItem = new AlbumItem();
                headerItem.type = VIEW_TYPE_HEADER;
                mItems.add(0, headerItem);

                AlbumItem footerItem = new AlbumItem();
                footerItem.type = VIEW_TYPE_HEADER;
                mItems.add(mItems.size(), footerItem);
            }
            mSelectedPosition = -1;
            notifyDataSetChanged();
        }

        @Override
        public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            ThumbnailHolder holder = null;
            switch (viewType) {
                case VIEW_TYPE_VIDEO: {
                    View view = layoutInflater.inflate(R.layout.item_album_thumbnail, parent, false);
                    holder = new ThumbnailImageHolder(view, parent.getHeight());
                    break;
                }
                case VIEW_TYPE_HEADER: {
                    View view = layoutInflater.inflate(R.layout.item_album_thumbnail_header, parent, false);
                    holder = new ThumbnailHeaderHolder(view, parent);
                    break;
                }

                // Any other view type fails a JUnit assertion, which throws AssertionFailedError.
                default:
                    Assert.assertTrue(false);
                    break;
            }
            return holder;
        }

        /**
         * Each bind resets the layout ratio to the default after setItem has run.
         */
        @Override
        public void onBindViewHolder(ThumbnailHolder holder, int position) {
            AlbumItem item = getItem(position);
            if (item != null) {
                holder.setItem(item);
            }
            if (holder instanceof ThumbnailImageHolder) {
                ((ThumbnailImageHolder) holder).mImageLayout.setLayoutRatioBasedHeight(ThumbnailImageHolder.DEFAULT_THUMBNAIL_RATIO);
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            return mItems.get(position).type;
        }

        @Nullable
        AlbumItem getItem(int position) {
            return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
        }

        /**
         * Relies on List.indexOf, so matching follows AlbumItem.equals. A null item gives -1.
         */
        int findItemPosition(AlbumItem item) {
            return item == null ? -1 : mItems.indexOf(item);
        }

        /**
         * Compares absolute paths without regard to case and skips entries whose file is null;
         * returns -1 when nothing matches.
         */
        int findItemPosition(String filePath) {
            if (filePath != null) {
                for (int position = 0; position < mItems.size(); ++position) {
                    AlbumItem item = mItems.get(position);
                    if (item.file != null && item.file.getAbsolutePath().equalsIgnoreCase(filePath)) {
                        return position;
                    }
                }
            }
            return -1;
        }

        /**
         * Clears the selection if the removed entry was the selected one, and animates only that
         * row out.
         */
        void removeItem(AlbumItem item) {
            int position = findItemPosition(item);
            if ((-1 != position) && mItems.remove(item)) {
                if (mSelectedPosition == position) {
                    mSelectedPosition = -1;
                }
                notifyItemRemoved(position);
            }
        }

        /**
         * Moves the selected flag from the old item to the new one. While the strip is idle it
         * scrolls the new item into view, records both holders and animates the change. A position
         * that is not bound to a video holder is just rebound.
         */
        void setSelectedPosition(int position) {
            if (mSelectedPosition != position) {
                int lastSelected = mSelectedPosition;
                mSelectedPosition = position;

                AlbumItem item = getItem(lastSelected);
                if (item != null) {
                    item.selected = false;
                }
                item = getItem(mSelectedPosition);
                if (item != null) {
                    item.selected = true;
                }

                if (mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {

                    ThumbnailHolder holder = (ThumbnailHolder) mRecyclerView.findViewHolderForAdapterPosition(lastSelected);
                    if (holder instanceof ThumbnailImageHolder) {
                        mLastHolder = (ThumbnailImageHolder) holder;
                    } else {
                        notifyItemChanged(lastSelected);
                    }

                    // Scrolls the new position into view before its holder is looked up.
                    mRecyclerView.scrollToPosition(mSelectedPosition);

                    holder = (ThumbnailHolder) mRecyclerView.findViewHolderForAdapterPosition(mSelectedPosition);
                    if (holder instanceof ThumbnailImageHolder) {
                        mNewHolder = (ThumbnailImageHolder) holder;
                    } else {
                        notifyItemChanged(mSelectedPosition);
                    }
                    if (null != mNewHolder && null != mLastHolder){

                        final ViewGroup.MarginLayoutParams LastParams
                                = (ViewGroup.MarginLayoutParams) mLastHolder.mImageLayout.getLayoutParams();
                        final ViewGroup.MarginLayoutParams NewParams
                                = (ViewGroup.MarginLayoutParams) mNewHolder.mImageLayout.getLayoutParams();
                        float newImageRatio = ThumbnailImageHolder.DEFAULT_THUMBNAIL_RATIO;
                        float lastImageRatio = ThumbnailImageHolder.DEFAULT_THUMBNAIL_RATIO;
                        Drawable drawable = mNewHolder.mImageView.getDrawable();
                        if (drawable != null) {

                            int imageWidth = drawable.getIntrinsicWidth();
                            int imageHeight = drawable.getIntrinsicHeight();
                            if (imageWidth > 0 && imageHeight > 0) {
                                newImageRatio = ((float) imageWidth) / imageHeight;
                            }
                        }
                        final Drawable drawableLast = mLastHolder.mImageView.getDrawable();
                        if (drawableLast != null) {
                            int imageWidth = drawableLast.getIntrinsicWidth();
                            int imageHeight = drawableLast.getIntrinsicHeight();
                            if (imageWidth > 0 && imageHeight > 0) {
                                lastImageRatio = ((float) imageWidth) / imageHeight;
                            }
                        }

                        // Over 300 ms the new thumbnail grows from the default ratio to its own,
                        // while the old one shrinks linearly by the animated fraction. For
                        // example, an old ratio of 1.78 is at 1.78 - 0.5 * 1.28 = 1.14 halfway
                        // through.
                        ValueAnimator mAnimation = ValueAnimator.ofFloat(ThumbnailImageHolder.DEFAULT_THUMBNAIL_RATIO, newImageRatio);
                        mAnimation.setDuration(300);

                        final ThumbnailImageHolder finalMNewHolder = mNewHolder;
                        final float finalLastImageRatio = lastImageRatio;
                        final ThumbnailImageHolder finalMLastHolder = mLastHolder;
                        final float finalLastImageRatio1 = lastImageRatio;
                        final int newMargin = getResources().getDimensionPixelSize(R.dimen.padding_large);
                        final float finalNewImageRatio = newImageRatio;
                        mNewHolder.postScrollToVerticalCenter();
                        mAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            private float mNewOffsetAll;

                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                mNewOffsetAll = (float) animation.getAnimatedValue();
                                finalMNewHolder.mImageLayout.setLayoutRatioBasedHeight(mNewOffsetAll);

                                float lastOffsetAll = finalLastImageRatio - animation.getAnimatedFraction() * (finalLastImageRatio1 - ThumbnailImageHolder.DEFAULT_THUMBNAIL_RATIO);
                                Log.i(TAG, "lastOffsetAll == " + lastOffsetAll + "  mNewOffsetAll == " + mNewOffsetAll);
                                finalMLastHolder.mImageLayout.setLayoutRatioBasedHeight(lastOffsetAll);

                                int tempMargin = (int) (newMargin * mNewOffsetAll / finalNewImageRatio);
                                if (tempMargin != NewParams.leftMargin || tempMargin != NewParams.rightMargin) {
                                    int NewTempMargin = tempMargin;
                                    NewParams.leftMargin = NewTempMargin;
                                    NewParams.rightMargin = NewTempMargin;
                                }
                                // The old thumbnail's margin is the new one's complement, floored
                                // at 1.
                                int LastTempMargin = newMargin - tempMargin < 1 ? 1 : newMargin - tempMargin;
                                if (LastTempMargin != LastParams.leftMargin || LastTempMargin != LastParams.rightMargin) {
                                    LastParams.leftMargin = 1;
                                    LastParams.rightMargin = 1;
                                }
                            }
                        });
                        mAnimation.start();
                    }

                }
            }
        }

        int getSelectedPosition() {
            return mSelectedPosition;
        }
    }

    /**
     * Updates the seek bar and time label, then reschedules on the next whole-second boundary
     * while the video plays. For example, at 2350 ms the next run is 650 ms later.
     */
    final Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {

            int pos = setVideoProgress();
            if (mCurrentVideoView.isPlaying()) {
                mCurrentTime.postDelayed(mShowProgress, 1000 - (pos % 1000));
            }
        }
    };

    StringBuilder mFormatBuilder;
    Formatter     mFormatter;

    /**
     * Splits milliseconds into h:mm:ss when an hour or more, and mm:ss otherwise. For example,
     * 3725000 gives "1:02:05" and 65000 gives "01:05".
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours   = totalSeconds / 3600;

        mFormatBuilder.setLength(0);
        return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : mFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Returns the playback position in milliseconds, or 0 when nothing is playing. The seek bar
     * and label change only for a non-negative position.
     */
    private int setVideoProgress() {

        int position = 0;
        if (null != mCurrentVideoView && mPlaying) {
            position = mCurrentVideoView.getCurrentPosition();
            int duration = mCurrentVideoView.getDuration();

            if (position >= 0) {
                // Converts to thousandths of the duration for the seek bar. For example, 45000 of
                // 90000 ms gives 500.
                long pos = 1000L * position / duration;
                Log.v(TAG, "position = " + position + "pos" + pos);
                mVideoSeekBar.setProgress((int) pos);
                mCurrentTime.setText(stringForTime(position));
            }
        } else {
            position = 0;
        }

        return position;
    }

    /**
     * Pager adapter with one page per video, each holding a VideoView and a play button. Destroyed
     * page views are kept and reused.
     */
    class VideoViewPagerAdapter extends PagerAdapter{

        List<AlbumItem> mItems = new ArrayList<>();

        /**
         * Page views that have left their container, ready to be reused by instantiateItem.
         */
        List<View>mScrapHeap = new ArrayList<>();

        VideoViewPagerAdapter(List<AlbumItem> items){
            if (null != items) {
                mItems.clear();
                mItems.addAll(items);
            }
        }
        @Nullable
        public AlbumItem getItem(int position) {
            return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
        }
        int findItemPosition(AlbumItem item) {
            return item == null ? -1 : mItems.indexOf(item);
        }
        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
        /**
         * Saved playback position in thousandths of the duration, shared with the seek bar and
         * closeVideo.
         */
        int mStartPosition = 0;

        public void setStartPosition(int startPosition) {
            mStartPosition = startPosition;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            final View contentView;

            if (null != mScrapHeap && !mScrapHeap.isEmpty()) {
                contentView = mScrapHeap.remove(mScrapHeap.size() - 1);
            }else {
                contentView = View.inflate(VideoPlayActivity.this, R.layout.item_video_play_layout, null);

            }

            container.addView(contentView);
            final VideoView mVideoView = (VideoView) contentView.findViewById(R.id.video);
            final View mPlay = (View)contentView.findViewById(R.id.video_play);
            mVideoView.setVideoPath(mItems.get(position).file.getAbsolutePath());

            // The poster is decoded synchronously from the thumbnail file and set as the VideoView
            // background until play is pressed.
            String path = "file://" + mItems.get(position).thumbnail.getAbsolutePath();

            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(path, mOptions);
            int width = mItems.get(position).with;
            int height = mItems.get(position).height;
            if (0 != width && 0 != height) {
                LWRatio = ((float) height / width);
            }
            // The page height follows the container width. For example, a width of 1080 at ratio
            // 0.5625 gives 607.
            int desertWith = container.getMeasuredWidth();
            int desertHeight = (int) (desertWith * LWRatio);

            ViewGroup.LayoutParams params = mVideoView.getLayoutParams();
            if (params.height != desertHeight) {
                params.height = desertHeight;
                mVideoView.setLayoutParams(params);
            }

            Drawable drawable = new BitmapDrawable(getResources(), bitmap);
            mVideoView.setBackground(drawable);
            mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                     
                    // Returning false leaves error handling to the default behaviour.
                    return false;
                }
            });
            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mStartPosition = 0;
                    mPlay.setVisibility(View.VISIBLE);
                    if (null != listener){
                        listener.onCompletion();
                    }
                }
            });

            mPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The poster is cleared after 400 ms, so it keeps covering the view until
                    // playback has begun.
                    mVideoView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mVideoView.setBackground(null);
                        }
                    },400);
                    mCurrentVideoView = mVideoView;
                    mCurrentPlay = mPlay;
                    if (null != listener) {

                        // Starts from 0, so openVideo does not seek.
                        listener.onStartPlay(0);
                    }
                }
            });

            // While paused, a tap toggles between the white background with menus and the black
            // background without them. While playing, it toggles only the play menu. mShowMenu
            // follows both.
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mPlaying){
                        if (mBackGroundColor == COLOR_WITHE){
                            mBackGroundColor = COLOR_BLACK;
                            mViewPager.setBackgroundColor(Color.BLACK);
                            mPauseMenuLayout.setVisibility(View.GONE);
                            mTitleLayout.setVisibility(View.GONE);
                            mShowMenu = false;
                        } else{
                            mBackGroundColor = COLOR_WITHE;
                            mViewPager.setBackgroundColor(Color.WHITE);
                            mPauseMenuLayout.setVisibility(View.VISIBLE);
                            mTitleLayout.setVisibility(View.VISIBLE);
                            // The strip reappears only when more than one video remains.
                            if (mItems.size() > 1) {
                                mRecyclerView.setVisibility(View.VISIBLE);
                            }
                            mShowMenu = true;
                        }

                    }else {
                        if (View.GONE == mPlayMenuLayout.getVisibility()){
                            mPlayMenuLayout.setVisibility(View.VISIBLE);
                            mShowMenu = true;
                        }else {
                            mPlayMenuLayout.setVisibility(View.GONE);
                            mShowMenu = false;
                        }
                    }

                }
            });
            return contentView;
        }

        /**
         * Tracks the page shown now, which JumpToLand and onActivityResult read through
         * getCurrentView.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            mCurrentView = (View)object;
        }

        public View getCurrentView(){
            return mCurrentView;
        }
        View mCurrentView;
        /**
         * A view is recycled only once it has been detached from its parent.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);

            if (null == ((View) object).getParent()){
                mScrapHeap.add((View) object);
            }
        }

        /**
         * POSITION_NONE makes every page be rebuilt on notifyDataSetChanged, which keeps pages
         * aligned after a removal.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Ignores positions at or past the end. A negative position makes List.remove throw. After
         * removing, pages are rebuilt before the listener runs.
         */
        public void removeItem(int position){
            if (position >= mItems.size()){
                return;
            }
            mItems.remove(position);
            notifyDataSetChanged();
            if (null != listener){
                listener.onRemoveItem();
            }
        }

        public void setOnVideoMessageChangeListener(OnVideoMessageChangeListener listener){
            this.listener = listener;
        }
        OnVideoMessageChangeListener listener;

        /**
         * Callbacks through which the pager reports removal, completion and play-button taps to
         * the activity.
         */
        abstract class OnVideoMessageChangeListener {
            abstract void onRemoveItem();
            abstract void onCompletion();
            abstract void onStartPlay(int position);
        }
    }

}
