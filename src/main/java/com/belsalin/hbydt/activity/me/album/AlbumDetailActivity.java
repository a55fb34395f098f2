/*
 * Shows a sorted list of album images and videos one page at a time, with a synchronized
 * horizontal thumbnail strip underneath, and lets the user share, save or delete the current file.
 * The file list comes from the launching intent or from saved state as JSON strings; the pager
 * adapter and the thumbnail adapter each sort their own copy by last-modified time, and the
 * thumbnail list adds a spacer entry at each end, so a file at pager index i sits at thumbnail
 * index i + 1. Swiping pages resizes and recentres thumbnails through the page-change listener,
 * while dragging the strip selects whichever thumbnail lies under its centre and moves the pager
 * to match. A single MediaControllView is attached to whichever video page becomes primary, and
 * its play callbacks switch the menus and background between the white menu state and the black
 * playback state. Back returns the current file as JSON in a RESULT_OK intent.
 */
package com.belsalin.hbydt.activity.me.album;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.github.chrisbanes.photoview.OnScaleChangedListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.util.AlbumFile;
import com.belsalin.hbydt.util.Log;
import com.belsalin.hbydt.widget.MediaControllView;
import com.belsalin.hbydt.widget.RatioRelativeLayout;
import com.belsalin.hbydt.widget.SharePopMenu;
import com.belsalin.hbydt.widget.StatusBarUtils;
import com.belsalin.hbydt.widget.ViewPagerEx;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import junit.framework.Assert;

public class AlbumDetailActivity extends BaseActivity {

    private static final String TAG = AlbumDetailActivity.class.getSimpleName();

    /**
     * Extra and saved-state key for the JSON of the file to open on; the same key carries the file
     * that was current when the result intent is built on back.
     */
    public static final String REQUEST_CURRENT_FILE = "request_current_file";
    /**
     * Key for a String array of AlbumFile JSON strings; initData iterates it directly, so the
     * launching intent must supply it, and entries that parse to a null file are dropped.
     */
    public static final String REQUEST_FILES = "request_files";
    /**
     * Private key for menu visibility; when the intent lacks it, initData defaults to showing the
     * menus.
     */
    private static final String REQUEST_SHOW_MENU = "request_show_menu";
    /**
     * Written only when the current file is a video at save time; initData reads it back only when
     * the restored current file is also a video.
     */
    public static final String REQUEST_CURRENT_VIDEO_FILE_PLAY_POSITION = "request_current_video_file_play_position";
    public static final String REQUEST_CURRENT_VIDEO_FILE_PLAY_STATE = "request_current_video_file_play_state";

    /**
     * These values are compared with AlbumFile.type and returned as RecyclerView view types; 300
     * is used only for the spacer entries the thumbnail adapter adds at both ends.
     */
    private static final int VIEW_TYPE_HEADER = 300;
    private static final int VIEW_TYPE_VIDEO = 2;
    private static final int VIEW_TYPE_IMAGE = 1;

    /**
     * Bounds for the 0..1 width factor passed to ThumbnailImageHolder.setWidthByFactor: 0 gives
     * the collapsed thumbnail width, 1 the full aspect-ratio width.
     */
    private static final float MAX_ANIMATOR_FACTOR = 1.0f;
    private static final float MIN_ANIMATOR_FACTOR = 0.0f;

    /**
     * Position in milliseconds that setPrimaryItem seeks the next primary video to; it is reset to
     * 0 right after use, so only the first video page after a restore resumes mid-file.
     */
    int mCurrentPlayPosition = 0;
    /**
     * When true, setPrimaryItem clears it and starts the video 100 ms after that page becomes
     * primary, so playback resumes at most once after recreation.
     */
    boolean mCurrentPlayState = false;//标识是继续播放还是停止播放

    ViewPagerAdapter    mViewPagerAdapter;
    ThumbnailAdapter    mThumbnailAdapter;

    /**
     * Placeholder formats; initMenu replaces both date formats with resource patterns before
     * updateDateTime can run, and recreates the time format.
     */
    SimpleDateFormat mFullDateFormat    = new SimpleDateFormat("yyyy年M月d日", Locale.getDefault());
    SimpleDateFormat mDateFormat        = new SimpleDateFormat("M月d日", Locale.getDefault());
    SimpleDateFormat mTimeFormat        = new SimpleDateFormat("HH:mm", Locale.getDefault());

    ViewPagerEx mViewPager;
    RecyclerView mRecyclerView;

    View mMenuTop;
    View mMenuBack;
    View mMenuBottom;
    TextView mMenuDate;
    TextView mMenuTime;
    View mMenuOperationLand;
    View mMenuOperation;
    View mMenuShareLand;
    View mMenuShare;
    View mMenuSaveLand;
    View mMenuSave;
    View mMenuDeleteLand;
    View mMenuDelete;
    MediaControllView mMediaControllView;//视频显示的bar
    View mBottomMenu;

    /**
     * Starts true, so the showMenu(true, false) call made from initData returns without touching
     * any view; only a false request changes visibility, background and status bar colour.
     */
    boolean mShowMenu = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before initData because initData fills the adapters and menu text
        // views that initView creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_detail);
        initView();
        initData(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onSaveInstanceState nulls the controller field when it detaches a video, so this lookup
        // re-finds the view and reattaches the current video page if there is one.
        if (mMediaControllView == null) {
            mMediaControllView = (MediaControllView) findViewById(R.id.mediacontrollview);
            ViewPagerHolder holder = mViewPagerAdapter.mCurrentHolder;
            if (holder != null && holder.mItem != null && holder.mItem.type == VIEW_TYPE_VIDEO) {
                mMediaControllView.setVideoView(holder.mVideoView);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The result intent is set before super finishes the activity, so the caller receives the
        // file that was on screen.
        onSetResultIntent();
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(REQUEST_SHOW_MENU, mShowMenu);

        List<AlbumFile> album_files = mViewPagerAdapter.mItems;
        String[] album_file_jsons;
        Iterator<AlbumFile> iAlbumFile = album_files.iterator();

        // The array is sized to the list and filled in iteration order, giving oldest-first JSON
        // strings that initData sorts again anyway.
        album_file_jsons = new String[album_files.size()];
        int i = 0;
        while (iAlbumFile.hasNext()) {
            AlbumFile albumFile = iAlbumFile.next();
            album_file_jsons[i] = albumFile.toJSON();
            i++;
        }
        outState.putStringArray(REQUEST_FILES, album_file_jsons);

        int position = mViewPager.getCurrentItem();
        AlbumFile albumFile = mViewPagerAdapter.getItem(position);
        if (null != albumFile) {
            outState.putString(REQUEST_CURRENT_FILE, albumFile.toJSON());
        }
        // For a video, the playing position and state are saved, then the video is paused and the
        // controller detached and nulled so onResume can bind it afresh.
        if (albumFile != null && albumFile.type == VIEW_TYPE_VIDEO && mMediaControllView.getVideoView() != null) {
            outState.putInt(REQUEST_CURRENT_VIDEO_FILE_PLAY_POSITION, mMediaControllView.getVideoView().getCurrentPosition());
            outState.putBoolean(REQUEST_CURRENT_VIDEO_FILE_PLAY_STATE, mMediaControllView.getVideoView().isPlaying());
            mMediaControllView.getVideoView().pause();
            mMediaControllView.setVideoView(null);
            mMediaControllView = null;
        }
    }

    private void initView() {
        initMenu();
        initViewPager();
        initRecyclerView();
    }

    /**
     * Binds the date/time labels, the back button and both portrait and landscape copies of the
     * share, save and delete buttons, then hooks playback callbacks into the shared controller.
     */
    private void initMenu() {
        mMenuTop = findViewById(R.id.menu_top);
        mMenuBottom = findViewById(R.id.menu_bottom);
        mBottomMenu = findViewById(R.id.menu);
        mMenuDate = (TextView) findViewById(R.id.menu_date);
        mMenuTime = (TextView) findViewById(R.id.menu_time);
        mFullDateFormat = new SimpleDateFormat(getString(R.string.me_album_full_date), Locale.getDefault());
        mDateFormat = new SimpleDateFormat(getString(R.string.me_album_short_date), Locale.getDefault());
        mTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        mMenuBack = findViewById(R.id.menu_back);
        mMenuBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mMenuOperationLand = findViewById(R.id.menu_operation_land);
        mMenuOperation = findViewById(R.id.menu_operation);
        // Only one operation bar is visible, chosen by current orientation; landscape also removes
        // the status bar through the fullscreen flag, portrait restores it.
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                mMenuOperationLand.setVisibility(View.VISIBLE);
                mMenuOperation.setVisibility(View.GONE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            default:
                mMenuOperationLand.setVisibility(View.GONE);
                mMenuOperation.setVisibility(View.VISIBLE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
        }
        mMenuShareLand = findViewById(R.id.menu_share_land);
        mMenuShareLand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMenuShare();
            }
        });
        mMenuShare = findViewById(R.id.menu_share);
        mMenuShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMenuShare();
            }
        });
        mMenuSaveLand = findViewById(R.id.menu_save_land);
        mMenuSaveLand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMenuSave();
            }
        });
        mMenuSave = findViewById(R.id.menu_save);
        mMenuSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMenuSave();
            }
        });
        mMenuDeleteLand = findViewById(R.id.menu_delete_land);
        mMenuDeleteLand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMenuDelete();
            }
        });
        mMenuDelete = findViewById(R.id.menu_delete);
        mMenuDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMenuDelete();
            }
        });
        mMediaControllView = (MediaControllView) findViewById(R.id.mediacontrollview);
        // Playback start hides the menus with animation on a black page; pause and stop bring the
        // menus back on white and re-show the play button, which assumes the pager still has a
        // current holder.
        mMediaControllView.setVideoPlayListener(mMediaControllView.new VideoPlayListener() {
            @Override
            public void onPlayStart() {
                mViewPager.setBackgroundColor(getResources().getColor(android.R.color.black));
                showMenu(false,true);
                mMediaControllView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPlayPause() {
                mViewPager.setBackgroundColor(getResources().getColor(android.R.color.white));
                showMenu(true,true);
                mMediaControllView.setVisibility(View.INVISIBLE);
                mViewPagerAdapter.mCurrentHolder.mPlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPlayStop() {
                mViewPager.setBackgroundColor(getResources().getColor(android.R.color.white));
                showMenu(true,true);
                mMediaControllView.setVisibility(View.INVISIBLE);
                mViewPagerAdapter.mCurrentHolder.mPlay.setVisibility(View.VISIBLE);
            }
        });
    }

    private void initViewPager() {
        mViewPager = (ViewPagerEx) findViewById(R.id.view_pager);
        // The page margin separates neighbouring pages by the padding_huge dimension while
        // swiping.
        mViewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.padding_huge));
        mViewPagerAdapter = new ViewPagerAdapter();
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Drag state for one user swipe: start and end page indices (-1 outside a drag), the
            // thumbnail holders of the start page and of the neighbour being swiped toward, and
            // that neighbour's centre x when it was picked.
            int dragStartPosition = -1;
            int dragEndPosition = -1;
            ThumbnailImageHolder draggingHolder = null;
            ThumbnailImageHolder nextHolder = null;
            int nextHolderInitialValue = 0;
            @Override
            public void onPageSelected(int position) {
                // Each page change refreshes the date/time labels and share button; the end index
                // is only recorded while a drag is in progress so programmatic moves do not look
                // like swipes.
                AlbumFile file = mViewPagerAdapter.getItem(position);
                updateDateTime(file);
                showMenuShare();
                if (dragStartPosition >= 0) {
                    dragEndPosition = position;
                }
                Log.i(TAG, "ViewPager onPageSelected " + position + ", dragEndPosition=" + dragEndPosition);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                String log = "";
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE: {
                        log = "SCROLL_STATE_IDLE";
                        // When a drag settles on a different page, the thumbnail selection is
                        // moved without smooth scrolling, since onPageScrolled already resized and
                        // recentred the thumbnails during the swipe; all drag state is then
                        // cleared.
                        if (dragEndPosition >= 0) {
                            if (dragStartPosition != dragEndPosition) {
                                AlbumFile item = mViewPagerAdapter.getItem(dragEndPosition);
                                if (item != null) {
                                    mThumbnailAdapter.setCurrentItem(mThumbnailAdapter.findItemPosition(item), false);
                                }
                            }
                        }
                        dragStartPosition = -1;
                        dragEndPosition = -1;
                        draggingHolder = null;
                        nextHolder = null;
                    }
                    break;
                    case ViewPager.SCROLL_STATE_SETTLING: {
                        log = "SCROLL_STATE_SETTLING";
                    }
                    break;
                    case ViewPager.SCROLL_STATE_DRAGGING: {
                        log = "SCROLL_STATE_DRAGGING";
                        // Remembers the page and, if its thumbnail is currently laid out, its
                        // holder; a header spacer or an off-screen thumbnail leaves draggingHolder
                        // null, which disables the resize animation for this drag.
                        dragStartPosition = mViewPager.getCurrentItem();
                        AlbumFile item = mViewPagerAdapter.getItem(dragStartPosition);
                        RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(mThumbnailAdapter.findItemPosition(item));
                        if (holder instanceof ThumbnailImageHolder) {
                            draggingHolder = (ThumbnailImageHolder) holder;
                        }
                    }
                    break;
                }
                Log.i(TAG, "ViewPager onPageScrollStateChanged state=" + log + ", dragStartPosition=" + dragStartPosition);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.i(TAG, "ViewPager onPageScrolled position=" + position + ", positionOffset=" + positionOffset + ", positionOffsetPixels=" + positionOffsetPixels);
                // ViewPager reports the left of the two visible pages, so a value below the start
                // index means the swipe goes toward the previous file; for a start of 5, position
                // 4 picks page 4 and position 5 picks page 6.
                int pos = position < dragStartPosition ? dragStartPosition - 1 : dragStartPosition + 1;
                AlbumFile item = mViewPagerAdapter.getItem(pos);
                RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(mThumbnailAdapter.findItemPosition(item));
                // A new neighbour is only adopted once the page is actually offset; the previous
                // neighbour is collapsed first so no more than two thumbnails are ever widened,
                // and the new one's starting centre is captured for interpolation.
                if (holder instanceof ThumbnailImageHolder && nextHolder != holder) {
                    if (positionOffsetPixels != 0) {
                        if (nextHolder != null) {
                            nextHolder.setWidthByFactor(MIN_ANIMATOR_FACTOR);
                        }
                        nextHolder = (ThumbnailImageHolder) holder;
                        nextHolderInitialValue = nextHolder.getVerticalCenterPosition();
                        Log.i(TAG, "onPageScrolled nextHolder=" + nextHolder + ", nextHolderInitialValue=" + nextHolderInitialValue);
                    }
                }
                if (dragStartPosition >= 0) {
                    if (draggingHolder != null && nextHolder != null) {
                        if (position < dragStartPosition) {
                            // Factor is the fraction of the way to the neighbour: start 5,
                            // position 4, offset 0.3 gives 0.7, so the outgoing thumbnail gets
                            // factor 0.3 and the incoming 0.7; clamping keeps fast multi-page
                            // flings inside 0..1.
                            float animatorFactor = Math.min(dragStartPosition - position - positionOffset, MAX_ANIMATOR_FACTOR);
                            animatorFactor = Math.max(animatorFactor, MIN_ANIMATOR_FACTOR);
                            draggingHolder.setWidthByFactor(MAX_ANIMATOR_FACTOR - animatorFactor);
                            nextHolder.setWidthByFactor(animatorFactor);
                            nextHolder.scrollToVerticalCenterByFactor(animatorFactor, nextHolderInitialValue);
                        } else {
                            // Swiping forward the fraction is position + offset - start: start 5,
                            // position 5, offset 0.3 gives 0.3 for the incoming thumbnail and 0.7
                            // for the outgoing one.
                            float animatorFactor = Math.min(position + positionOffset - dragStartPosition, MAX_ANIMATOR_FACTOR);
                            animatorFactor = Math.max(animatorFactor, MIN_ANIMATOR_FACTOR);
                            draggingHolder.setWidthByFactor(MAX_ANIMATOR_FACTOR - animatorFactor);
                            nextHolder.setWidthByFactor(animatorFactor);
                            nextHolder.scrollToVerticalCenterByFactor(animatorFactor, nextHolderInitialValue);
                        }
                    }
                }
            }
        });
    }

    private void initRecyclerView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Set when the user starts dragging the strip and cleared at idle, so fling settling
            // still selects thumbnails, while scrollBy calls made by width animations outside a
            // drag do not.
            boolean draggingStart = false;
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                String log = "";
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE: {
                        log = "SCROLL_STATE_IDLE";
                        // At rest the selected thumbnail grows back to full width; when a drag
                        // starts it shrinks to the collapsed width so the strip scrolls past
                        // uniform items.
                        mThumbnailAdapter.currentItemSmoothWidth(true);
                        draggingStart = false;
                    }
                    break;
                    case RecyclerView.SCROLL_STATE_DRAGGING: {
                        log = "SCROLL_STATE_DRAGGING";
                        draggingStart = true;
                        mThumbnailAdapter.currentItemSmoothWidth(false);
                    }
                    break;
                    case RecyclerView.SCROLL_STATE_SETTLING: {
                        log = "SCROLL_STATE_SETTLING";
                    }
                    break;
                }
                Log.i(TAG, "RecyclerView onScrollStateChanged newState=" + log);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                Log.i(TAG, "RecyclerView onScrolled dx=" + dx);
                if (draggingStart) {
                    // The thumbnail under the strip's centre point becomes current; spacer holders
                    // fail the instanceof test, and a file missing from the pager list gives -1
                    // and is ignored.
                    int rcvCenterX = mRecyclerView.getWidth() / 2;
                    int rcvCenterY = mRecyclerView.getHeight() / 2;
                    View childView = mRecyclerView.findChildViewUnder(rcvCenterX, rcvCenterY);
                    if (childView != null) {
                        RecyclerView.ViewHolder holder = mRecyclerView.findContainingViewHolder(childView);
                        if (holder instanceof ThumbnailImageHolder) {
                            AlbumFile item = ((ThumbnailImageHolder) holder).mItem;
                            int position = mViewPagerAdapter.findItemPosition(item);
                            if (position >= 0) {
                                // The pager jumps without animation, which fires onPageSelected
                                // and updates the labels; the thumbnail selection is set without
                                // smooth scrolling because the finger is already moving the strip.
                                mViewPager.setCurrentItem(position, false);
                                position = mThumbnailAdapter.findItemPosition(item);
                                mThumbnailAdapter.setCurrentItem(position, false);
                            }
                        }
                    }
                }
            }
        });
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mThumbnailAdapter = new ThumbnailAdapter();
        mRecyclerView.setAdapter(mThumbnailAdapter);
    }

    private void initData(Bundle savedInstanceState) {
        // The first launch reads the intent, a recreation reads the bundle written by
        // onSaveInstanceState; both use the same keys.
        boolean showMenu;
        String currentAlbumFilePath;

        String[] album_file_jsons;
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            showMenu = intent.getBooleanExtra(REQUEST_SHOW_MENU, true);
            album_file_jsons = intent.getStringArrayExtra(REQUEST_FILES);
            currentAlbumFilePath = intent.getStringExtra(REQUEST_CURRENT_FILE);
        } else {
            showMenu = savedInstanceState.getBoolean(REQUEST_SHOW_MENU, true);
            album_file_jsons = savedInstanceState.getStringArray(REQUEST_FILES);
            currentAlbumFilePath = savedInstanceState.getString(REQUEST_CURRENT_FILE);
        }
        showMenu(showMenu, false);

        List<AlbumFile> album_files = new ArrayList<>();
        for (String album_file_json : album_file_jsons) {
            AlbumFile albumFile = AlbumFile.fromJSON(album_file_json);
            // Entries without a file are dropped here because both adapters' comparators call
            // file.lastModified() on every item.
            if (albumFile.file != null) {
                album_files.add(albumFile);
            }
        }
        mViewPagerAdapter.setItems(album_files);
        mThumbnailAdapter.setItems(album_files);

        // ViewPager only reports a page selection when the index changes, so opening on index 0
        // would leave the labels empty; the first, oldest file's date is shown up front.
        AlbumFile album_fist_file = mViewPagerAdapter.getItem(0);
        updateDateTime(album_fist_file);

        // indexOf matches through AlbumFile.equals, so the freshly parsed object is found only if
        // equals treats it as the list copy; on -1 the pager falls back to page 0 and the
        // thumbnail adapter clamps to index 0, the header spacer.
        AlbumFile currentFile = AlbumFile.fromJSON(currentAlbumFilePath);
        int position = mViewPagerAdapter.findItemPosition(currentFile);
        mViewPager.setCurrentItem(position, false);
        position = mThumbnailAdapter.findItemPosition(currentFile);
        // The thumbnail index is looked up separately because the leading spacer shifts every file
        // one place to the right of its pager index.
        mThumbnailAdapter.setCurrentItem(position, true);
        showMenuShare();
        if(currentFile.type == VIEW_TYPE_VIDEO) {//视频文件设置上次播放并播放的位置
            if (savedInstanceState != null) {
                // The restored values are consumed later by setPrimaryItem when this video page
                // becomes primary.
                mCurrentPlayPosition = savedInstanceState.getInt(REQUEST_CURRENT_VIDEO_FILE_PLAY_POSITION);
                mCurrentPlayState = savedInstanceState.getBoolean(REQUEST_CURRENT_VIDEO_FILE_PLAY_STATE);
            }
        }
    }

    private void updateDateTime(AlbumFile file) {
        if (file != null) {
            if (file.file != null) {
                Calendar fileDate = Calendar.getInstance();
                fileDate.setTimeInMillis(file.file.lastModified());

                Calendar currentDate = Calendar.getInstance();
                String dateText;
                // Files from the current year use the short date format, older ones the full one;
                // a file modified last year therefore shows its year while today's shows only
                // month and day.
                if (currentDate.get(Calendar.YEAR) == fileDate.get(Calendar.YEAR)) {
                    dateText = mDateFormat.format(fileDate.getTime());
                } else {
                    dateText = mFullDateFormat.format(fileDate.getTime());
                }
                mMenuDate.setText(dateText);
                mMenuTime.setText(mTimeFormat.format(fileDate.getTime()));
            }
        }
    }

    private void onClickMenuShare() {
        int position = mViewPager.getCurrentItem();
        AlbumFile albumFile = mViewPagerAdapter.getItem(position);
        if (albumFile != null) {
            // The current file is decoded through Glide; only a bitmap result opens the share
            // menu, and the share buttons are hidden for videos by showMenuShare.
            Glide.with(this).load(albumFile.file).into(new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    if (resource instanceof BitmapDrawable) {
                        SharePopMenu sharePopMenu = new SharePopMenu(AlbumDetailActivity.this, ((BitmapDrawable) resource).getBitmap(), "");
                        // The window is dimmed to 0.4 while the popup is open and restored to full
                        // opacity in the dismiss listener.
                        setBackgroundAlpha(0.4f);
                        sharePopMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                setBackgroundAlpha(1f);
                            }
                        });
                        sharePopMenu.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
                    }
                }
            });
        }
    }

    private void onClickMenuSave() {
        int position = mViewPager.getCurrentItem();
        AlbumFile albumFile = mViewPagerAdapter.getItem(position);
        //保存到系统媒体库
        if (albumFile != null) {
            // The result of saving the file into the system media library chooses between the
            // success and failure toast.
            boolean success = mAccount.save2MediaStore(albumFile.file);
            Toast.makeText(this, success ? R.string.save_file_success : R.string.save_file_failure, Toast.LENGTH_SHORT).show();
        }
    }

    private void onClickMenuDelete() {
        // Position and item are captured as finals because the dismiss listener runs later, after
        // the user chooses in the popup.
        final int position = mViewPager.getCurrentItem();
        final AlbumFile item = mViewPagerAdapter.getItem(position);
        if (item != null) {
            // Exactly one of the two counts is 1 for an image or video, which picks the matching
            // label in DeleteMenu.initView.
            int imageCount = 1 == item.type ? 1 : 0;
            int videoCount = VIEW_TYPE_VIDEO == item.type ? 1 : 0;
            final DeleteMenu deleteMenu = new DeleteMenu(this, imageCount, videoCount);
            setBackgroundAlpha(0.4f);
            deleteMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    setBackgroundAlpha(1f);
                    if (deleteMenu.deleteFlag) {
                        // The neighbour is chosen before removal, preferring the next file and
                        // otherwise the previous; with three files, deleting index 2 selects the
                        // file at index 1.
                        AlbumFile nextItem = null;
                        if (position + 1 < mViewPagerAdapter.getCount()) {
                            nextItem = mViewPagerAdapter.getItem(position + 1);
                        } else if (position - 1 >= 0) {
                            nextItem = mViewPagerAdapter.getItem(position - 1);
                        }

                        // The file is deleted through the account first, then dropped from both
                        // adapters so the pager and thumbnail lists stay in step.
                        mAccount.deleteAlbumFile(item);
                        mViewPagerAdapter.removeItem(item);
                        mThumbnailAdapter.removeItem(item);
                        if (nextItem != null) {
                            // Positions are looked up again after removal because every later
                            // index has shifted down by one.
                            int nextPosition = mViewPagerAdapter.findItemPosition(nextItem);
                            mViewPager.setCurrentItem(nextPosition);
                            nextPosition = mThumbnailAdapter.findItemPosition(nextItem);
                            mThumbnailAdapter.setCurrentItem(nextPosition, true);
                        } else {
                            // With the last file gone there is nothing left to show, so the
                            // activity closes through the normal back path, returning a result
                            // without a current file.
                            AlbumDetailActivity.this.onBackPressed();
                        }
                    }
                }
            });
            deleteMenu.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        }
    }

    private void onSetResultIntent() {
        // The result is always RESULT_OK; the current file's JSON is only added when the pager has
        // an item, so an emptied album returns no extra.
        Intent intent = new Intent();
        int position = mViewPager.getCurrentItem();
        AlbumFile albumFile = mViewPagerAdapter.getItem(position);
        if (albumFile != null) {
            intent.putExtra(REQUEST_CURRENT_FILE, albumFile.toJSON());
        }
        setResult(RESULT_OK, intent);
    }
    private void showMenu(boolean show, boolean mode) {
        // Does nothing when the requested state equals the current one; mode true animates the
        // background colour and fades the menus over the system medium animation time, mode false
        // switches at once.
        if (mShowMenu != show) {
            int ms = getResources().getInteger(android.R.integer.config_mediumAnimTime);
            mShowMenu = show;
            if (mShowMenu) {
                if (mode) {
                    // ObjectAnimator drives the pager's setBackgroundColor through the property
                    // name, with ColorTypeEvaluator blending each ARGB channel from black to
                    // white.
                    ObjectAnimator objectAnimator = ObjectAnimator.ofObject(mViewPager, "BackgroundColor",
                            new ColorTypeEvaluator<Integer>(),
                            getResources().getColor(android.R.color.black),
                            getResources().getColor(android.R.color.white));
                    objectAnimator.setDuration(ms);
                    objectAnimator.start();

                    Animation menuTopAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                    menuTopAnimation.setDuration(ms);
                    mMenuTop.startAnimation(menuTopAnimation);
                    mMenuTop.setVisibility(View.VISIBLE);

                    Animation mMiniAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                    mMiniAnimation.setDuration(ms);
                    mBottomMenu.startAnimation(mMiniAnimation);
                    mBottomMenu.setVisibility(View.VISIBLE);
                } else {
                    mViewPager.setBackgroundColor(getResources().getColor(android.R.color.white));
                    mMenuTop.setVisibility(View.VISIBLE);
                    mBottomMenu.setVisibility(View.VISIBLE);
                }
                // Showing the menus restores the default status bar colour, hiding them turns the
                // status bar black to match the page.
                StatusBarUtils.setWindowStatusBarDefaultColor(this);
            } else {
                if (mode) {
                    ObjectAnimator objectAnimator = ObjectAnimator.ofObject(mViewPager, "BackgroundColor",
                            new ColorTypeEvaluator<Integer>(),
                            getResources().getColor(android.R.color.white),
                            getResources().getColor(android.R.color.black));
                    objectAnimator.setDuration(ms);
                    objectAnimator.start();

                    Animation menuTopAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
                    menuTopAnimation.setDuration(ms);
                    mMenuTop.startAnimation(menuTopAnimation);
                    mMenuTop.setVisibility(View.GONE);

                    Animation mMiniAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
                    mMiniAnimation.setDuration(ms);
                    mBottomMenu.startAnimation(mMiniAnimation);
                    mBottomMenu.setVisibility(View.GONE);
                } else {
                    mViewPager.setBackgroundColor(getResources().getColor(android.R.color.black));
                    mMenuTop.setVisibility(View.GONE);
                    mBottomMenu.setVisibility(View.GONE);
                }
                StatusBarUtils.setWindowStatusBarColor(this, getResources().getColor(android.R.color.black));
            }
        }
    }

    private void showMenuShare() {
        // Only images can be shared; for a video both share buttons are hidden, and other types
        // leave visibility unchanged.
        int position = mViewPager.getCurrentItem();
        AlbumFile albumFile = mViewPagerAdapter.getItem(position);
        if (albumFile != null) {
            switch (albumFile.type) {
                case VIEW_TYPE_IMAGE: {
                    mMenuShare.setVisibility(View.VISIBLE);
                    mMenuShareLand.setVisibility(View.VISIBLE);
                }
                break;
                case VIEW_TYPE_VIDEO: {
                    mMenuShare.setVisibility(View.GONE);
                    mMenuShareLand.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    private class ViewPagerAdapter extends PagerAdapter {
        /**
         * Up to MAX_SCRAP_COUNT detached page holders are kept for reuse; mCurrentHolder is the
         * primary page, or null after it is destroyed.
         */
        final List<ViewPagerHolder> mScrapHeap = new ArrayList<>(MAX_SCRAP_COUNT);
        final List<AlbumFile> mItems = new ArrayList<>();
        ViewPagerHolder mCurrentHolder = null;

        void setItems(@NonNull List<AlbumFile> items) {
            mItems.clear();
            mItems.addAll(items);
            // Files are sorted oldest first by lastModified; the comparator returns 0 for equal
            // times, and the thumbnail adapter uses the same ordering so both lists agree.
            Collections.sort(mItems, new Comparator<AlbumFile>() {
                @Override
                public int compare(AlbumFile o1, AlbumFile o2) {
                    long t1 = o1.file.lastModified();
                    long t2 = o2.file.lastModified();
                    return t1 == t2 ? 0 : t1 > t2 ? 1 : -1;
                }
            });
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Page objects are ViewPagerHolder instances, so a page view belongs to an object when
            // it is that holder's root view.
            ViewPagerHolder hold = (ViewPagerHolder) object;
            return hold.mItemView == view;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewPagerHolder holder;
            // Reuses the most recently scrapped holder when one exists, otherwise inflates a new
            // page; setItem then loads the image and updates visibility for the file at this
            // position.
            if (mScrapHeap.isEmpty()) {
                View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_album_detail_page, container, false);
                holder = new ViewPagerHolder(view);
            } else {
                holder = mScrapHeap.remove(mScrapHeap.size() - 1);
            }
            holder.setItem(getItem(position));
            container.addView(holder.mItemView);
            return holder;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ViewPagerHolder holder = (ViewPagerHolder) object;
            // The holder is emptied and detached, and the current-holder reference cleared if it
            // pointed here; holders beyond MAX_SCRAP_COUNT are left to be collected.
            holder.setItem(null);
            holder.onDestroy();
            container.removeView(holder.mItemView);
            if (mCurrentHolder == holder) {
                mCurrentHolder = null;
            }
            if (mScrapHeap.size() < MAX_SCRAP_COUNT) {
                mScrapHeap.add(holder);
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // ViewPager calls this repeatedly for the same page, so work only happens when the
            // primary holder changes; the outgoing holder is reset by updateView, which pauses its
            // video and resets zoom.
            if (mCurrentHolder != object) {
                if (mCurrentHolder != null) {
                    mCurrentHolder.updateView();
                    mCurrentHolder.onDestroy();
                }
                mCurrentHolder = (ViewPagerHolder) object;
                if (mCurrentHolder != null) {
                    mCurrentHolder.updateView();
                    // For a video page, whatever video the controller was driving is rewound and
                    // paused before the controller is switched to this page's VideoView.
                    if (mCurrentHolder.mItem.type == VIEW_TYPE_VIDEO) {
                        if (mMediaControllView.getVideoView() != null) {
                            mMediaControllView.getVideoView().seekTo(0);
                            mMediaControllView.pauseVideo();
                        }
                        mMediaControllView.setVideoView(mViewPagerAdapter.mCurrentHolder.mVideoView);//设置进度条显示的视图
                        mMediaControllView.setSumTime(getItem(position).duration);//设置进度条的最大进度
                        mMediaControllView.setSeekBarProcess(0);//设置进度条的初始进度
                        mMediaControllView.getVideoView().seekTo(mCurrentPlayPosition);//设置上次退出播放的位置
                        // Consumed once, so later page changes start videos from the beginning.
                        mCurrentPlayPosition = 0;
                        if (mCurrentPlayState) {
                            mCurrentPlayState = false;
                            // The 100 ms delay gives the newly attached VideoView time after the
                            // seek before playback starts and the play button is hidden.
                            mMediaControllView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mMediaControllView.startVideo();
                                    mViewPagerAdapter.mCurrentHolder.mPlay.setVisibility(View.GONE);
                                }
                            },100);
                        }
                    }
                }
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for holders whose file was removed makes
            // notifyDataSetChanged destroy those pages; others report their new index.
            ViewPagerHolder holder = (ViewPagerHolder) object;
            int position = findItemPosition(holder.mItem);
            return -1 == position ? POSITION_NONE : position;
        }

        @Nullable
        public AlbumFile getItem(int position) {
            // Returns null for any index outside the list, including -1 from a failed lookup, so
            // callers check for null instead of catching exceptions.
            return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
        }

        public int findItemPosition(AlbumFile item) {
            // Lookup goes through AlbumFile.equals; -1 means the file is not in the pager list.
            int index = -1;
            try {
                index = mItems.indexOf(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return index;
        }

        public void removeItem(AlbumFile item) {
            // notifyDataSetChanged is only sent when the list actually contained the item.
            if (mItems.remove(item)) {
                notifyDataSetChanged();
            }
        }

        static final int MAX_SCRAP_COUNT = 3;

        void onPause() {
            if (mCurrentHolder != null) {
                mCurrentHolder.onPause();
            }
        }

        void onResume() {
            if (mCurrentHolder != null) {
                mCurrentHolder.onResume();
            }
        }

        void onDestroy() {
            if (mCurrentHolder != null) {
                mCurrentHolder.onDestroy();
            }
        }
    }

    private class ViewPagerHolder {
        static final int IMAGE_DECODE_THRESHOLD = 307200;
        final View mItemView;
        //照片显示视图PhotoView是对图片显示的放大缩小等功能
        PhotoView mImageView;
        //视频显示视图
        VideoView mVideoView;
        //播放按钮
        View mPlay;
        /**
         * Glide target that loads the preview frame behind a video; it is kept so the previous
         * request can be cleared before a new one starts.
         */
        Target<Drawable> mFrameTarget;
        AlbumFile mItem;

        ViewPagerHolder(@NonNull View view) {
            mItemView = view;
            initView();
        }

        //初始化图片ImageView与视频VideoView及点击、缩放的处理
        void initView() {
            // The VideoView stays hidden until updateView sees a video item.
            mVideoView = (VideoView) mItemView.findViewById(R.id.video_view);
            mVideoView.setVisibility(View.GONE);
            mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning false leaves the error unhandled, so VideoView carries on with its
                    // own error handling.
                    return false;
                }
            });
            mImageView = (PhotoView) mItemView.findViewById(R.id.image_view);
            // Double tap steps through 2x and pinch stops at 4x.
            mImageView.setMaximumScale(4.0f);
            mImageView.setMediumScale(2.0f);
            mImageView.setVisibility(View.VISIBLE);
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the image itself always toggles the menus with animation.
                    showMenu(!mShowMenu, true);
                }
            });
            mItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the page toggles the menus for an image or a stopped video; while a
                    // video plays it only toggles the controller bar; mItem must be set when a tap
                    // arrives.
                    if (mItem.type == VIEW_TYPE_IMAGE) {
                        showMenu(!mShowMenu, true);
                    } else {
                        if (mVideoView.isPlaying()) {
                            if (mMediaControllView.getVisibility() == View.VISIBLE) {
                                mMediaControllView.setVisibility(View.GONE);
                            } else {
                                mMediaControllView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            showMenu(!mShowMenu, true);
                        }
                    }
                }
            });
            mImageView.setOnScaleChangeListener(new OnScaleChangedListener() {
                @Override
                public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                    // Any zoom change hides the menus, so a zoomed image is shown without
                    // overlays.
                    showMenu(false, true);
                }
            });
            mPlay = mItemView.findViewById(R.id.play);
            mPlay.setVisibility(View.GONE);
            mPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Playback runs through the controller, which setPrimaryItem attached to this
                    // page's VideoView; a video already playing is paused first, then the still
                    // image is swapped for the video surface.
                    mMediaControllView.setVisibility(View.VISIBLE);//处理播放的视图显示
                    mBottomMenu.setVisibility(View.GONE);
                    if (mMediaControllView.getVideoView().isPlaying()) {
                        mMediaControllView.pauseVideo();
                    }
                    mImageView.setVisibility(View.GONE);
                    mVideoView.setVisibility(View.VISIBLE);
                    mMediaControllView.startVideo();//通过bar来处理视频的播放
                    mPlay.setVisibility(View.GONE);
                }
            });
        }

        void setItem(AlbumFile item) {
            // The image and video path are reloaded only when a different file object arrives;
            // visibility is refreshed every time.
            if (mItem != item) {
                mItem = item;
                loadImage();
            }
            updateView();
        }

        void loadImage() {
            File file = null;
            // With no item the request is made with a null file, which replaces whatever image the
            // recycled holder showed before.
            if (mItem != null && mItem.file != null) {
                file = mItem.file;
            }
            try {
                // The crossfade smooths the swap, and thumbnail(0.2f) shows a fifth-size decode
                // until the full image is ready.
                Glide.with(AlbumDetailActivity.this)
                        .load(file)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .thumbnail(0.2f)
                        .into(mImageView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mItem != null && mItem.type == VIEW_TYPE_VIDEO) {
                // For videos the path is set on the VideoView now, so the controller can seek and
                // play once the page becomes primary.
                mVideoView.setVideoPath(mItem.file.getAbsolutePath());
            }
        }

        void updateView() {

            if (mItem != null) {
                mImageView.setVisibility(View.VISIBLE);
                // A page that was zoomed comes back unzoomed each time it is refreshed, including
                // when it stops being primary.
                if (mImageView.getScale() != mImageView.getMinimumScale()) {
                    mImageView.setScale(mImageView.getMinimumScale());
                }
                if (VIEW_TYPE_VIDEO == mItem.type) {
                    // A video page is reset to its paused state with the play button shown; the
                    // image view is hidden because the preview frame is drawn as the VideoView
                    // background instead.
                    if (mVideoView.isPlaying()) {
                        mVideoView.pause();
                    }
                    mVideoView.setVisibility(View.VISIBLE);
                    mPlay.setVisibility(View.VISIBLE);
                    mImageView.setVisibility(View.GONE);

                    // Clearing the old target first stops an earlier frame request from replacing
                    // this item's background when it completes late.
                    if (mFrameTarget != null) {
                        Glide.with(AlbumDetailActivity.this).clear(mFrameTarget);
                    }
                    // Glide decodes a still frame from the local video file; the listener puts it
                    // on the VideoView background and returns false so the empty target also
                    // receives it, while onLoadCleared swaps in the placeholder.
                    mFrameTarget = Glide.with(AlbumDetailActivity.this)
                            .asDrawable()
                            .load(mItem.file)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    mVideoView.setBackground(resource);
                                    return false;
                                }
                            }).into(new SimpleTarget<Drawable>() {
                                @Override
                                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                    mVideoView.setBackground(placeholder);
                                }
                            });
                } else if (VIEW_TYPE_IMAGE == mItem.type) {
                    // Images hide the video surface and play button and show the zoomable image.
                    mVideoView.setVisibility(View.GONE);
                    mPlay.setVisibility(View.GONE);
                    mImageView.setVisibility(View.VISIBLE);
                }
            }
        }

        void onPause() {
            if (mItem != null) {

            }
        }

        void onResume() {

        }

        void onDestroy() {
            if (mItem != null) {

            }
        }
    }

    private class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailHolder> {

        /**
         * Holds the files plus one spacer entry at each end when non-empty; mCurrentPosition and
         * mLastPosition are indices in this list, -1 meaning none.
         */
        private final List<AlbumFile> mItems = new ArrayList<>();
        private int mCurrentPosition = -1;
        private int mLastPosition = -1;

        void setItems(@NonNull List<AlbumFile> items) {
            mItems.clear();
            mItems.addAll(items);
            // Selection is reset because old indices no longer refer to the same files.
            mCurrentPosition = -1;
            mLastPosition = -1;
            // 先排序
            Collections.sort(mItems, new Comparator<AlbumFile>() {
                @Override
                public int compare(AlbumFile o1, AlbumFile o2) {
                    long t1 = o1.file.lastModified();
                    long t2 = o2.file.lastModified();
                    return t1 == t2 ? 0 : t1 > t2 ? 1 : -1;
                }
            });
            // 再加Header和Footer
            if (!mItems.isEmpty()) {
                // Spacer entries have type 300 and no file; their holders are half the strip wide
                // so the first and last thumbnails can scroll to the strip's centre.
                AlbumFile header = new AlbumFile();
                header.type = VIEW_TYPE_HEADER;
                mItems.add(0, header);
                AlbumFile footer = new AlbumFile();
                footer.type = VIEW_TYPE_HEADER;
                mItems.add(mItems.size(), footer);
            }
            notifyDataSetChanged();
        }

        @Override
        public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            ThumbnailHolder holder = null;
            switch (viewType) {
                // Images and videos share one thumbnail layout; any other view type fails the
                // assertion.
                case VIEW_TYPE_IMAGE:
                case VIEW_TYPE_VIDEO: {
                    View view = layoutInflater.inflate(R.layout.item_album_detail_thumbnail_image, parent, false);
                    holder = new ThumbnailImageHolder(view);
                }
                break;
                case VIEW_TYPE_HEADER: {
                    View view = layoutInflater.inflate(R.layout.item_album_thumbnail_header, parent, false);
                    holder = new ThumbnailHeaderHolder(view, parent);
                }
                break;
                default: {
                    Assert.assertTrue(false);
                }
                break;
            }
            Log.i(TAG, "onCreateViewHolder: holder=" + holder);
            return holder;
        }

        @Override
        public void onBindViewHolder(ThumbnailHolder holder, int position) {
            AlbumFile item = getItem(position);
            // The null check only guards indices outside the list; spacer entries are bound like
            // files and their holders ignore them.
            if (item != null) {
                holder.setItem(item);
            }
            Log.i(TAG, "onBindViewHolder: holder=" + holder + ", position=" + position);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The item's type is the view type itself, so every entry must carry 1, 2 or 300.
            return mItems.get(position).type;
        }

        @Nullable
        AlbumFile getItem(int position) {
            return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
        }

        int findItemPosition(AlbumFile item) {
            int index = -1;
            try {
                // Lookup goes through AlbumFile.equals; the result is a thumbnail index, one
                // higher than the pager index for the same file.
                index = mItems.indexOf(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return index;
        }

        void removeItem(AlbumFile item) {
            // The index is taken before removal so notifyItemRemoved can animate the right slot;
            // the selection is dropped if it pointed at the removed file.
            int index = findItemPosition(item);
            if (-1 != index && mItems.remove(item)) {
                if (mCurrentPosition == index) {
                    mCurrentPosition = -1;
                }
                notifyItemRemoved(index);
            }
        }

        void setCurrentItem(int position, boolean smoothScroll) {
            // Clamps into the list: with 5 entries, -1 becomes 0 and 9 becomes 4, so a failed
            // lookup selects the leading spacer.
            position = Math.min(Math.max(position, 0), getItemCount() - 1);
            if (mCurrentPosition != position) {
                // The previous selection is kept so the smooth path can shrink that thumbnail
                // while the new one grows.
                mLastPosition = mCurrentPosition;
                mCurrentPosition = position;
                Log.i(TAG, "ThumbnailAdapter选中" + mCurrentPosition);
                if (smoothScroll) {
                    currentItemSmoothScrollToVerticalCenter();
                }
            }
        }

        int getCurrentItem() {
            return mCurrentPosition;
        }

        /**
         * Refreshes the previously selected thumbnail, or rebinds it when it is off screen, then
         * animates the new one; if that one has no holder yet it is scrolled into view and this
         * method retries after 40 ms.
         */
        void currentItemSmoothScrollToVerticalCenter() {
            if(-1 != mCurrentPosition){
                RecyclerView.ViewHolder lastHolder = mRecyclerView.findViewHolderForAdapterPosition(mLastPosition);
                if (lastHolder instanceof ThumbnailImageHolder) {
                    lastHolder = (ThumbnailImageHolder) lastHolder;
                } else {
                    lastHolder = null;
                }
                if (lastHolder == null) {
                    notifyItemChanged(mLastPosition);
                } else {
                    ((ThumbnailImageHolder) lastHolder).updateView();
                }
                RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(mCurrentPosition);
                if (holder == null) {
                    mRecyclerView.scrollToPosition(mCurrentPosition);
                    mRecyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            currentItemSmoothScrollToVerticalCenter();
                        }
                    }, 40);
                } else {
                    final RecyclerView.ViewHolder currentHolder;
                    if (holder instanceof ThumbnailImageHolder) {
                        currentHolder = (ThumbnailImageHolder) holder;
                    } else {
                        currentHolder = null;
                    }
                    if (currentHolder != null) {
                        ((ThumbnailImageHolder) currentHolder).updateView();
                        // The starting centre is fixed once, so every frame interpolates from the
                        // same point even though the thumbnail's current centre keeps changing.
                        final int initialValue = ((ThumbnailImageHolder) currentHolder).getVerticalCenterPosition();
                        // The animator's value is unused; only its fraction, 0 to 1 over the
                        // system medium animation time, drives width and scroll.
                        ValueAnimator mAnimator = ValueAnimator.ofInt(0);
                        final RecyclerView.ViewHolder finalLastHolder = lastHolder;
                        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                float animatedValue = animation.getAnimatedFraction();
                                ((ThumbnailImageHolder) currentHolder).setWidthByFactor(animatedValue);
                                if ((ThumbnailImageHolder) finalLastHolder != null) {
                                    ((ThumbnailImageHolder) finalLastHolder).setWidthByFactor(1.0f - animatedValue);
                                }
                                ((ThumbnailImageHolder) currentHolder).scrollToVerticalCenterByFactor(animatedValue, initialValue);
                            }
                        });
                        // Per frame the new thumbnail widens by the fraction, the previous one
                        // narrows by its complement, and the strip scrolls the new one toward its
                        // centre.
                        int ms = getResources().getInteger(android.R.integer.config_mediumAnimTime);
                        mAnimator.setDuration(ms);
                        mAnimator.start();
                    }
                }
            }

        }

        void currentItemSmoothWidth(final boolean toMax) {
            // A thumbnail without a holder is scrolled to and looked up again; when it is still
            // not laid out, notifyItemChanged rebinds it instead of animating.
            RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(mCurrentPosition);
            if (holder == null) {
                mRecyclerView.scrollToPosition(mCurrentPosition);
                holder = mRecyclerView.findViewHolderForAdapterPosition(mCurrentPosition);
            }
            final RecyclerView.ViewHolder currentHolder = ((holder instanceof ThumbnailImageHolder) ? (ThumbnailImageHolder) holder : null);
            if (currentHolder == null) {
                notifyItemChanged(mCurrentPosition);
            } else {
                ((ThumbnailImageHolder) currentHolder).updateView();
                // Over the system short animation time the width moves toward full or collapsed,
                // and factor 1 with any start makes each frame scroll the thumbnail's centre back
                // to the strip's centre.
                ValueAnimator mAnimator = ValueAnimator.ofInt(0);
                mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float animatedValue = animation.getAnimatedFraction();
                        if (toMax) {
                            ((ThumbnailImageHolder) currentHolder).setWidthByFactor(animatedValue);
                        } else {
                            ((ThumbnailImageHolder) currentHolder).setWidthByFactor(1.0f - animatedValue);
                        }
                        ((ThumbnailImageHolder) currentHolder).scrollToVerticalCenterByFactor(1.0f, 0);
                    }
                });
                int ms = getResources().getInteger(android.R.integer.config_shortAnimTime);
                mAnimator.setDuration(ms);
                mAnimator.start();
            }

        }
    }

    /**
     * Common base for spacer and file holders, letting the adapter bind and refresh both the same
     * way.
     */
    private abstract class ThumbnailHolder extends RecyclerView.ViewHolder {
        ThumbnailHolder(View itemView) {
            super(itemView);
        }

        public abstract void setItem(AlbumFile item);

        public abstract void updateView();
    }

    private class ThumbnailHeaderHolder extends ThumbnailHolder {
        ThumbnailHeaderHolder(@NonNull View itemView, @NonNull ViewGroup parent) {
            super(itemView);
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            if (params != null) {
                // Half the strip width minus one pixel, measured when the holder is created: a
                // 1080 px strip gives a 539 px spacer.
                params.width = parent.getWidth() / 2 - 1;
                itemView.setLayoutParams(params);
            }
        }

        @Override
        public void setItem(AlbumFile item) {

        }

        @Override
        public void updateView() {

        }
    }

    private class ThumbnailImageHolder extends ThumbnailHolder {
        /**
         * Collapsed thumbnails are half as wide as they are tall.
         */
        static final float DEFAULT_THUMBNAIL_RATIO = 1.0f / 2.0f;

        final RatioRelativeLayout mImageLayout;
        final ImageView mImageView;
        final Space mLeftMargin;
        final Space mRightMargin;
        AlbumFile mItem;
        /**
         * Width-to-height ratio of the file, 0 when either dimension is unknown, in which case
         * thumbnails stay at the collapsed width.
         */
        float mImageRatio = 0;

        ThumbnailImageHolder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a thumbnail jumps the pager there and smoothly centres the
                    // thumbnail, using separate lookups because the two lists are offset by the
                    // spacer.
                    int position = mViewPagerAdapter.findItemPosition(mItem);
                    mViewPager.setCurrentItem(position, false);
                    position = mThumbnailAdapter.findItemPosition(mItem);
                    mThumbnailAdapter.setCurrentItem(position, true);
                }
            });
            mImageLayout = (RatioRelativeLayout) itemView.findViewById(R.id.image_layout);
            // The thumbnail starts with a ratio-based size; setWidthByFactor later passes -1 and
            // sets the width explicitly.
            mImageLayout.setLayoutRatioBasedHeight(DEFAULT_THUMBNAIL_RATIO);
            mImageView = (ImageView) itemView.findViewById(R.id.image_view);
            mLeftMargin = (Space) itemView.findViewById(R.id.left_margin);
            mRightMargin = (Space) itemView.findViewById(R.id.right_margin);
        }

        @Override
        public void setItem(AlbumFile item) {
            if (mItem != item) {
                mItem = item;
                if (mItem != null && mItem.width > 0 && mItem.height > 0) {
                    // For example 1920 by 1080 gives about 1.78.
                    mImageRatio = (float) mItem.width / mItem.height;
                } else {
                    mImageRatio = 0;
                }
                loadImage();
            }
            updateView();
        }

        void loadImage() {
            File file = null;
            if (mItem != null && mItem.file != null) {
                file = mItem.file;
            }
            // Integer.MIN_VALUE is Glide's original-size value, used when the ratio is unknown;
            // otherwise height comes from the laid-out image or the strip and width follows the
            // ratio, so height 200 at 1.5 asks for 300 by 200.
            int width = Integer.MIN_VALUE;
            int height = Integer.MIN_VALUE;
            if (mImageRatio > 0) {
                if (mImageView.getHeight() > 0) {
                    height = mImageView.getHeight();
                } else {
                    height = mRecyclerView.getHeight();
                }
                width = (int) (height * mImageRatio);
            }
            try {
                Glide.with(AlbumDetailActivity.this)
                        .load(file)
                        .apply(RequestOptions.formatOf(DecodeFormat.PREFER_RGB_565).override(width, height))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(mImageView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void updateView() {

        }

        void setWidthByFactor(float factor) {
            ViewGroup.LayoutParams params = mImageLayout.getLayoutParams();
            if (params != null) {
                // Width runs linearly from height times 0.5 to height times the file ratio, never
                // below the minimum: height 100, ratio 1.78 and factor 0.5 give 50 + 128 × 0.5 =
                // 114 px.
                float minWidth = mImageLayout.getHeight() * DEFAULT_THUMBNAIL_RATIO;
                float maxWidth = mImageLayout.getHeight() * mImageRatio;
                maxWidth = Math.max(maxWidth, minWidth);
                int ltWidth = (int) ((maxWidth - minWidth) * factor + minWidth);

                mImageLayout.setLayoutRatioBasedHeight(-1);
                // Layout params are only reassigned when the width changes, avoiding a relayout on
                // every animation frame with the same value.
                if (ltWidth != params.width) {
                    params.width = ltWidth;
                    mImageLayout.setLayoutParams(params);
                }
            }

            Resources resources = mImageLayout.getContext().getResources();

            float minMarginWidth = resources.getDimension(R.dimen.padding_line);
            float maxMarginWidth = resources.getDimension(R.dimen.padding_large);
            // The side margins grow with the same factor, from the padding_line dimension to
            // padding_large, so a selected thumbnail also gets wider gaps.
            int marginWidth = (int) ((maxMarginWidth - minMarginWidth) * factor + minMarginWidth);

            params = mLeftMargin.getLayoutParams();
            if (params != null && marginWidth != params.width) {
                params.width = marginWidth;
                mLeftMargin.setLayoutParams(params);
            }

            params = mRightMargin.getLayoutParams();
            if (params != null && marginWidth != params.width) {
                params.width = marginWidth;
                mRightMargin.setLayoutParams(params);
            }
        }

        void scrollToVerticalCenterByFactor(float factor, int initialValue) {
            int currentValue = getVerticalCenterPosition();
            int finalValue = mRecyclerView.getWidth() / 2;
            // The target centre moves from the start centre to the strip's centre as the factor
            // goes 0 to 1: strip 1000 px, start 800, factor 0.5 gives 650.
            int destValue = (int) ((finalValue - initialValue) * factor + initialValue);
            // Scrolling by current minus target puts the centre on target: a thumbnail centred at
            // 800 with target 650 scrolls the strip by 150, moving content left.
            int dx = currentValue - destValue;
            mRecyclerView.scrollBy(dx, 0);
        }

        int getVerticalCenterPosition() {
            // Horizontal centre of the item in the strip's coordinates, used as the starting point
            // and the current point of the centring math.
            return itemView.getLeft() + itemView.getWidth() / 2;
        }
    }


    /**
     * Interpolates each ARGB channel linearly; halfway from black to opaque white each colour
     * channel becomes 127. The type parameter is named Integer, so inside this class the boxed
     * type has to be written as java.lang.Integer.
     */
    private class ColorTypeEvaluator<Integer> implements TypeEvaluator<java.lang.Integer> {//过渡渐变的效果算法
        @Override
        public java.lang.Integer evaluate(float fraction, java.lang.Integer startValue, java.lang.Integer endValue) {
            int startInt = startValue;
            int startA = Color.alpha(startInt);
            int startR = Color.red(startInt);
            int startG = Color.green(startInt);
            int startB = Color.blue(startInt);
            int endInt = endValue;
            int endA = Color.alpha(endInt);
            int endR = Color.red(endInt);
            int endG = Color.green(endInt);
            int endB = Color.blue(endInt);
            int currentA = (int) (startA + fraction * (endA - startA));
            int currentR = (int) (startR + fraction * (endR - startR));
            int currentG = (int) (startG + fraction * (endG - startG));
            int currentB = (int) (startB + fraction * (endB - startB));

            return Color.argb(currentA, currentR, currentG, currentB);
        }
    }


    private class DeleteMenu extends PopupWindow {
        /**
         * Set only by the delete button before dismissing; the activity's dismiss listener acts
         * only when it is true, so cancel or a touch outside deletes nothing.
         */
        boolean deleteFlag = false;

        DeleteMenu(Context context, int imageCount, int videoCount) {
            super(context);
            View view = LayoutInflater.from(context).inflate(R.layout.item_album_menu_delete, null);
            setContentView(view);
            initView(view, imageCount, videoCount);
            // Full-width bottom sheet with a transparent background, focusable so it takes the
            // back key and dismissed by touches outside it.
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            setFocusable(true);
            setOutsideTouchable(true);
            setBackgroundDrawable(new ColorDrawable(0x00000000));
            setAnimationStyle(R.style.bottom_menu_anim_style);
        }

        void initView(View view, int imageCount, int videoCount) {
            Button mMenuDelete = (Button) view.findViewById(R.id.menu_delete);
            String description;
            // The label depends on the counts: both gives the combined formatter with their sum,
            // one image or one video gives the matching formatter, and zero of each falls back to
            // the generic delete string.
            if (imageCount > 0 && videoCount > 0) {
                String format = AlbumDetailActivity.this.getString(R.string.me_album_delete_image_and_video_formatter);
                description = String.format(format, imageCount + videoCount);
            } else if (imageCount > 0) {
                String format = AlbumDetailActivity.this.getString(R.string.me_album_delete_image_formatter);
                description = String.format(format, imageCount);
            } else if (videoCount > 0) {
                String format = AlbumDetailActivity.this.getString(R.string.me_album_delete_video_formatter);
                description = String.format(format, videoCount);
            } else {
                description = AlbumDetailActivity.this.getString(R.string.device_delete);
            }
            mMenuDelete.setText(description);
            mMenuDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteFlag = true;
                    dismiss();
                }
            });

            Button mMenuCancel = (Button) view.findViewById(R.id.menu_cancel);
            mMenuCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

        }
    }
}
