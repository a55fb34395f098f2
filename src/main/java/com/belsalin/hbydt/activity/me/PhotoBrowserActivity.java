/*
 * Shows the current account's pictures full screen, read from the database and sorted newest
 * first, in a swipeable pager of zoomable PhotoViews, with a horizontal thumbnail strip below it
 * that follows the pager. The activity, the pager adapter and the thumbnail adapter each keep
 * their own copy of the item list, so any removal must be applied to all three. Selection flows
 * both ways: a page change selects the matching thumbnail, and scrolling or tapping the strip
 * moves the pager. Tapping a photo switches between a white background with toolbars and a black
 * one without them. Turning the device to landscape hands over to PhotoBrowserLandActivity, and
 * this screen picks up its state again from the result.
 */
package com.belsalin.hbydt.activity.me;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.github.chrisbanes.photoview.OnOutsidePhotoTapListener;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.OnScaleChangedListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.database.DatabaseManager;
import com.belsalin.hbydt.util.AlbumItem;
import com.belsalin.hbydt.util.Log;
import com.belsalin.hbydt.util.ScreenOrientation;
import com.belsalin.hbydt.widget.CustomShareBoardVertical;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import junit.framework.Assert;

@SuppressWarnings("unchecked")
public class PhotoBrowserActivity extends BaseActivity implements View.OnClickListener{

    static String TAG = PhotoBrowserActivity.class.getSimpleName();

    /**
     * Intent extra keys shared with the landscape browser: PIC_PATH identifies the picture to
     * show, BACKGROUND carries whether the toolbars are visible, and BACK tells onActivityResult
     * whether to stay here or close this screen too.
     */
    public static final String PIC_PATH = "pic_path";
    public static final String BACKGROUND = "background";
    public static final String BACK = "back";

    /**
     * Thumbnail view types come straight from AlbumItem.type through getItemViewType, so real
     * items must carry VIEW_TYPE_IMAGE and the padding items VIEW_TYPE_HEADER; onCreateViewHolder
     * asserts on any other value.
     */
    static final int VIEW_TYPE_IMAGE = 1;
    static final int VIEW_TYPE_VIDEO = 2;
    static final int VIEW_TYPE_HEADER = 300;
    /**
     * Swipe direction recorded by onPageSelected: VIEWPAGER_LEFT means the pager moved to a higher
     * index. postScrollToVerticalCenter reads it to correct the strip's scroll offset.
     */
    static final int VIEWPAGER_RIGHT = 1;
    static final int VIEWPAGER_LEFT = 2;

    View mPhotoViewBackground;  // 背景 View
    View mTitleLayout; // 顶部工具栏
    View mToolLayout;   // 底部工具栏

    TextView mPicPositionText;
    TextView mTitleText;
    View mShare;
    View mDele;
    View mSave;

    ImageView mAnimationImage;
    RecyclerView mRecyclerView;
    ViewPager mPhotoPager;

    PhotoPagerAdapter mPagerAdapter;
    ThumbnailAdapter mThumbnailAdapter;

    ScreenOrientation mScreenOrientation;

    /**
     * mPicItems is the list that clicks, titles and deletion index with mPosition; the two
     * adapters copy it when they are built, so it does not follow later changes to them.
     */
    List<String> mPicPaths = new ArrayList<>();
    List<AlbumItem> mPicItems = new ArrayList<>();
    Map<String, int[]> mImageLocations = new HashMap<>();

    /**
     * Becomes true once a picture is deleted here or reported missing after landscape mode, and is
     * returned to the caller as the "refresh" extra.
     */
    boolean mIsRefresh = false;
    // 当前显示位置
    int mPosition;
    // 当前显示方向
    int mViewPagerChangeDirection = 0;

    private DisplayImageOptions mOptions;
    private DisplayImageOptions mDisplayThumbnailOptions;

    /**
     * Thumbnail holders for the newly and previously selected items, captured by
     * setSelectedPosition while the strip is idle and read by postScrollToVerticalCenter; they
     * keep their old values when a lookup finds no image holder.
     */
    ThumbnailImageHolder mNewHolder = null;
    ThumbnailImageHolder mLastHolder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_browser);
        initData(getIntent());
        initView();
    }

    private void initView() {
        mPhotoViewBackground = findViewById(R.id.photoViewBackground);
        mTitleLayout = findViewById(R.id.title_layout);
        mToolLayout = findViewById(R.id.tool_layout);
        mPicPositionText = (TextView) findViewById(R.id.pic_num_text);
        mTitleText = (TextView) findViewById(R.id.title_center);
        mShare = findViewById(R.id.share_pic);
        mDele = findViewById(R.id.delete_pic);
        mSave = findViewById(R.id.save_pic);

        mSave.setOnClickListener(this);
        mShare.setOnClickListener(this);
        mDele.setOnClickListener(this);
        findViewById(R.id.title_left).setOnClickListener(this);

        // 初始化RecyclerView
        initRecyclerView();

        mPhotoPager = (ViewPager) findViewById(R.id.photo_pager);
        mPhotoPager.setPageMargin((int) getResources().getDimension(R.dimen.image_tiny));
        // The tag holds the background state, "White" or "Black", which changeBackGround and the
        // scale listener read to decide which way to animate.
        mPhotoPager.setTag("White");

        mPagerAdapter = new PhotoPagerAdapter(mPicItems);
        // The listener type is an abstract inner class of PhotoPagerAdapter, so it is created
        // through the adapter instance with mPagerAdapter.new.
        mPagerAdapter.setOnBackgroundChangeListener(mPagerAdapter.new OnBackgroundChangeListener() {
            @Override
            void OnRemoveItem() {
                // Runs after the pager adapter drops an item: leave when nothing is left to show,
                // otherwise refresh the date and time for whichever page the pager now shows.
                if (mPicItems.isEmpty()){
                    onBackPressed();
                }else{
                    int position = mPhotoPager.getCurrentItem();
                    changeTitle(position);
                }
            }

            @Override
            void OnBackgroundChangeUpdate(int AlphaValue) {
                // Called on each animation frame with AlphaValue from 0 to 255. The toolbars fade
                // in the opposite direction while the pager goes to black with that alpha: at 128
                // the toolbars are about 0.5 opaque and the background is 0x80000000.
                showMenu();
                Log.v(TAG,"AlphaValue" + (1 - AlphaValue / 255f));
                mToolLayout.setAlpha(1 - AlphaValue / 255f);
                mTitleLayout.setAlpha(1 - AlphaValue / 255f);
                mPhotoPager.setBackgroundColor((AlphaValue << 24) + 0);
            }

            @Override
            void OnBackgroundChanged(String state) {
                switch (state){
                    case "Black":
                        hideMenu();
                        break;
                    case "White":
                        showMenu();
                        break;
                }
            }
        });

        mPhotoPager.setAdapter(mPagerAdapter);
        // Shows the picture found in initData and its date before the page listener is attached,
        // so this first selection does not run onPageSelected.
        mPhotoPager.setCurrentItem(mPosition);
        changeTitle(mPosition);
        mPhotoPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                changeTitle(i);
                // Moving from page 3 to page 4 records VIEWPAGER_LEFT, and moving from 4 to 3
                // records VIEWPAGER_RIGHT. An unchanged index also counts as RIGHT.
                if (mPosition < i){
                    mViewPagerChangeDirection = VIEWPAGER_LEFT;
                }else {
                    mViewPagerChangeDirection = VIEWPAGER_RIGHT;
                }
                mPosition = i;
                Log.i(TAG, "mPosition == " + mPosition);
                // The item is looked up by object identity in the thumbnail list, so its thumbnail
                // position already includes the leading header slot.
                AlbumItem item = mPagerAdapter.getItem(mPosition);

                if (null != item) {
                    Log.i(TAG, "null != item" + mPosition);
                    int thumbnailPosition = mThumbnailAdapter.findItemPosition(item);
                    Log.i(TAG, "thumbnailPosition == " + thumbnailPosition);
                    mThumbnailAdapter.setSelectedPosition(thumbnailPosition);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * 初始化RecyclerView控件
     */
    private void initRecyclerView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // A horizontal, non-reversed strip. Its header and footer spacers let the first and last
        // thumbnails reach the centre.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        mThumbnailAdapter = new ThumbnailAdapter(mPicItems);
        mRecyclerView.setAdapter(mThumbnailAdapter);
        // 当前图片位置
        // 加1是因为更新数据时，会在前面插入头部元素
        mThumbnailAdapter.setSelectedPosition(mPosition + 1);
        // While the user drags or flings the strip, the thumbnail under its centre drives the
        // pager. Rebinding every holder when the strip stops or starts scrolling lets updateView
        // switch between the expanded and the default look, since updateView only expands a
        // thumbnail while the strip is idle.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // With an interval of zero, any scroll event with a later timestamp than the last
            // successful change may change the selection again.
            final static long MIN_CHANGE_TIME = 0;
            int lastState = 0;
            long lastChangeTime = 0;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // 放开时，选中RecyclerView中间位置的图片
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    selectCenterItem();
                }
                // 放开或者停止滚动后，更新图片列表，更新条目效果
                if (newState == RecyclerView.SCROLL_STATE_IDLE || lastState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 更新整个适配器
                    mThumbnailAdapter.notifyDataSetChanged();
                }
                // Keeping the previous state lets the rebind also run on the first transition away
                // from idle, not only on the return to idle.
                lastState = newState;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only scrolls under the user's control, not idle layout passes, are allowed to
                // change the page.
                long startTime = System.nanoTime();
                // 按住滚动列表时，不断选中最近的内容
                if (mRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                    // 切换间隔
                    if (lastChangeTime + MIN_CHANGE_TIME < startTime) {
                        if (selectCenterItem()) {
                            lastChangeTime = startTime;
                        }
                    }
                }
            }

            /**
             * 选中中心位置的图片
             * @return  是否选中了图片
             */
            boolean selectCenterItem() {
                // Looks up the child under the strip's midpoint. Header holders and items the
                // pager no longer contains are ignored, and the pager jumps without animation only
                // when the position differs. The return value tells onScrolled whether to reset
                // its timer.
                boolean changed = false;
                int centerX = mRecyclerView.getWidth() / 2;
                int centerY = mRecyclerView.getHeight() / 2;
                View itemView = mRecyclerView.findChildViewUnder(centerX, centerY);
                if (null != itemView) {
                    ThumbnailHolder holder = (ThumbnailHolder) mRecyclerView.findContainingViewHolder(itemView);

                    if (holder instanceof ThumbnailImageHolder) {
                        AlbumItem item = ((ThumbnailImageHolder) holder).mItem;
                        int position = mPagerAdapter.findItemPosition(item);
                        if (-1 != position && mPhotoPager.getCurrentItem() != position) {
                            mPhotoPager.setCurrentItem(position, false);
                            changed = true;
                        }
                    }
                }
                return changed;
            }

        });
    }

    /**
     * 修改时间
     *
     * @param position
     */
    private void changeTitle(int position) {
        // Shows the file's modification date as the title and its hour and minute as the second
        // label. Nothing changes if the file is gone, and the index must be valid for mPicItems.
        File picFile = new File(mPicItems.get(position).file.getAbsolutePath());
        if (picFile != null && picFile.exists()) {
            //获取当前时间
            Calendar now = Calendar.getInstance();
            int nowYear = now.get(Calendar.YEAR);
            // One Calendar serves twice: first for the current year, then, after being set to the
            // file's time, for the file's year. The two years choose the date pattern.
            now.setTimeInMillis(picFile.lastModified());
            int fileYear = now.get(Calendar.YEAR);
            SimpleDateFormat sdf = CheckSdf(nowYear, fileYear);
            Date dt = new Date(picFile.lastModified());

            mTitleText.setText(sdf.format(dt));

            // A 24-hour pattern, so 14:05 shows as "14:05".
            SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");


            mPicPositionText.setText(sdf2.format(dt));
        }
    }

    /**
     * Chinese locales build the pattern from the app's year and day strings; all other languages
     * use English month names. A file from the current year shows as "Mar 5", and one from an
     * earlier year as "Mar 5, 2019" in English.
     */
    private SimpleDateFormat CheckSdf(int nowYear, int fileYear) {
        SimpleDateFormat sdf;
        //获取中英文
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (nowYear == fileYear) {
            if (TextUtils.equals(language , "zh")) {
                sdf = new SimpleDateFormat("MMMd" + getString(R.string.day), Locale.CHINESE);
            } else {
                sdf = new SimpleDateFormat("MMM d", Locale.ENGLISH);
            }
        } else {
            if (TextUtils.equals(language , "zh")) {
                sdf = new SimpleDateFormat("yyyy" + getString(R.string.year) + "MMMd" + getString(R.string.day), Locale.CHINESE);
            } else {
                sdf = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
            }
        }
        return sdf;
    }

    /**
     * 隐藏工具栏
     */
    private void hideMenu() {
        // INVISIBLE rather than GONE keeps the toolbars' space in the layout, so the pager does
        // not resize when they are toggled.
        mTitleLayout.setVisibility(View.INVISIBLE);
        mToolLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * 展示工具栏
     */
    private void showMenu() {
        // Alpha is reset because OnBackgroundChangeUpdate may have faded the toolbars partway out.
        mTitleLayout.setAlpha(1);
        mToolLayout.setAlpha(1);
        mTitleLayout.setVisibility(View.VISIBLE);
        mToolLayout.setVisibility(View.VISIBLE);
    }

    private void initData(Intent intent) {
        // Options for full-size pages; resetting the view first stops a recycled PhotoView from
        // showing the previous image while it loads.
        mOptions = new DisplayImageOptions
                .Builder()
                .resetViewBeforeLoading(true)
                .build();
        // Options for thumbnails: they are cached in memory, decoded as RGB_565 at half the bytes
        // per pixel of ARGB_8888, downsampled by powers of two, and faded in over 200 ms.
        mDisplayThumbnailOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .resetViewBeforeLoading(true)
                .displayer(new FadeInBitmapDisplayer(200, true, true, false))
                .build();
        // Only landscape orientations react, by opening the landscape browser; portrait ones are
        // ignored. The listener is active only between onResume and onPause.
        mScreenOrientation = new ScreenOrientation(this);
        mScreenOrientation.setScreenOrientationListener(new ScreenOrientation.OnScreenOrientationListener() {
            @Override
            public void onScreenOrientation(int screenOrientation) {
                switch (screenOrientation) {
                    case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                        JumpToLand();
                        break;
                    default:
                        break;
                }
            }
        });

        // Reads the picture list for the current account synchronously on the main thread, timing
        // the query for the log.
        DatabaseManager manager = mAccount.getDatabaseManager();
        long dbStartTime = System.nanoTime();
        List<AlbumItem> list = manager.getPictureInfos(mAccount.getCurrentAccount().accountId, String.valueOf(1));
        long dbEndtTime = System.nanoTime();
        mPicItems.addAll(list);

        long fileStartTime = System.nanoTime();

        android.util.Log.i(TAG, "数据库枚举" + mPicItems.size() + "个文件用时" + ((dbEndtTime - dbStartTime) / 1000000) + "ms");
        android.util.Log.i(TAG, "文件枚举" + mPicItems.size() + "个文件用时" + ((fileStartTime - dbEndtTime) / 1000000) + "ms");
        String picPath = intent.getStringExtra(PIC_PATH);
        // Sorts mPicItems newest first before the adapters copy it, so pager and strip share the
        // same order.
        Collections.sort(mPicItems, sort);
        // Finds the picture passed in PIC_PATH. If no path matches, mPosition keeps its default of
        // 0 and the newest picture is shown.
        for (AlbumItem item : mPicItems) {
            if (item.file.getAbsolutePath().equals(picPath)) {
                mPosition = mPicItems.indexOf(item);
                break;
            }
        }
        Log.i(TAG, "mPosition == " + mPosition);
    }



    /**
     * Sends the current page index and whether the toolbars are visible, using request code 0;
     * onActivityResult handles the reply.
     */
    private void JumpToLand() {
        Intent intent = new Intent(PhotoBrowserActivity.this, PhotoBrowserLandActivity.class);
        intent.putExtra(PIC_PATH, mPhotoPager.getCurrentItem());
        intent.putExtra(BACKGROUND, mTitleLayout.getVisibility() == View.VISIBLE);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other result codes are ignored, and this screen stays as it was.
        if (resultCode == RESULT_OK) {
            // Without BACK the landscape screen means to leave the album, so this activity closes
            // as well and merges both refresh flags into its own result.
            if (!data.getBooleanExtra(BACK, false)){
                Intent intent = new Intent();
                boolean mRefresh = mIsRefresh || data.getBooleanExtra("refresh", false);
                intent.putExtra("refresh", mRefresh);
                setResult(RESULT_CANCELED, intent);
                finish();
            }else{
                String fileName = data.getStringExtra(PIC_PATH);
                if (data.getBooleanExtra("refresh", false)) {
                    // After the landscape screen reports changes, every item whose file no longer
                    // exists is removed from mPicItems, the pager and the strip. The iterator's
                    // remove keeps the loop valid while the list shrinks.
                    Iterator<AlbumItem> it = mPicItems.iterator();
                    while (it.hasNext()) {
                        AlbumItem item = it.next();
                        if (!item.file.exists()) {
                            mThumbnailAdapter.removeItem(item);
                            int delPosition = mPagerAdapter.findItemPosition(item);
                            it.remove();
                            mIsRefresh = true;
                            mPagerAdapter.removeItem(delPosition);
                        }
                    }
                    // getItemPosition returns POSITION_NONE, so this rebuilds every page from the
                    // adapter's trimmed list.
                    mPagerAdapter.notifyDataSetChanged();
                }
                // Matches the path the landscape screen ended on; the last match wins, and with no
                // match mPosition keeps its value.
                for (AlbumItem item : mPicItems){
                    if (item.file.getAbsolutePath().equals(fileName))
                        mPosition = mPicItems.indexOf(item);
                }
                // Adds 1 for the header slot at the front of the strip's list.
                mThumbnailAdapter.setSelectedPosition(mPosition + 1);
                mPhotoPager.setCurrentItem(mPosition);
                // Restores the background state the landscape screen ended in, setting the tag
                // that changeBackGround reads along with the colour and toolbars.
                if (data.getBooleanExtra(BACKGROUND, false)){
                    mPhotoPager.setTag("White");
                    mPhotoPager.setBackgroundColor(0xFFFFFFFF);
                    showMenu();
                }else {
                    mPhotoPager.setTag("Black");
                    mPhotoPager.setBackgroundColor(0xFF000000);
                    hideMenu();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Orientation changes are watched only while the activity is in the foreground; onPause
        // turns this off again.
        mScreenOrientation.enable();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mScreenOrientation.disable();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 返回继续显示相册
     */
    @Override
    public void onBackPressed() {
        // The caller is told through "refresh" whether pictures were deleted, and always gets
        // RESULT_CANCELED.
        Intent intent = new Intent();
        intent.putExtra("refresh", mIsRefresh);
        setResult(RESULT_CANCELED, intent);
        super.onBackPressed();
    }

    /**
     * Moves mAnimationImage from its current left and top toward the values stored in
     * mImageLocations for the current page's path over 200 ms, shows it while running and then
     * finishes the activity.
     */
    private void startAnimation() {
        int[] location = mImageLocations.get(mPicPaths.get(mPhotoPager.getCurrentItem()));
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(mAnimationImage, View.X, mAnimationImage.getLeft(), location[0]),
                ObjectAnimator.ofFloat(mAnimationImage, View.Y, mAnimationImage.getTop(), location[0]));
        animatorSet.setDuration(200);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mAnimationImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
                mPhotoPager.setVisibility(View.VISIBLE);
                mAnimationImage.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.start();
    }


    /**
     * 点击事件响应
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Back, delete, share and save all act on mPosition, which onPageSelected keeps at the
        // pager's current index.
        switch (v.getId()) {
            case R.id.title_left:
                onBackPressed();
                break;
            case R.id.delete_pic:
                onConfirmDeletePhoto();
                break;
            case R.id.share_pic:
                // The full-size file is decoded into a bitmap for the share board; a file that
                // cannot be decoded gives a null bitmap.
                File file = new File(mPicItems.get(mPosition).file.getAbsolutePath());
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                CustomShareBoardVertical shareBoard = new CustomShareBoardVertical(this,bitmap);
                shareBoard.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        setBackgroundAlpha(1f);
                    }
                });
                shareBoard.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
                // The window is dimmed to 0.8 while the share board is open, and the dismiss
                // listener sets it back to 1.
                setBackgroundAlpha(0.8f);
                break;
            case R.id.save_pic:
                // A toast appears only when saving to the media store succeeds; a failure shows
                // nothing.
                if (mAccount.save2MediaStore(new File(mPicItems.get(mPosition).file.getAbsolutePath()))){
                    Toast.makeText(this, R.string.save_file_success, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * 设置遮罩
     * @param bgAlpha
     */
    public void setBackgroundAlpha(float bgAlpha) {
        // Changes the alpha of the whole window, from 0.0 for fully transparent to 1.0 for opaque.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }


    /**
     * 提示弹框
     */
    void onConfirmDeletePhoto(){
        // The dialog cannot be cancelled by touching outside it; only its two buttons close it.
        final RealViewDialog dlg = new RealViewDialog(this);
        dlg.setCancelable(false);
        dlg.mTitle.setVisibility(View.VISIBLE);
        dlg.mTitle.setText(R.string.notice_delete_photo_title);
        dlg.mText1.setVisibility(View.GONE);
        dlg.mText2.setVisibility(View.GONE);
        dlg.mButton2.setText(R.string.confirm);
        dlg.mButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsRefresh = true;
                dlg.dismiss();
                // The item is taken from mPicItems at mPosition, which assumes that list and the
                // pager still have the same order.
                AlbumItem item = mPicItems.get(mPosition);
                File file = item.file;
                if (file != null && file.exists()) {
                    // Deletes the picture from all three lists. The pager removal triggers
                    // OnRemoveItem, which leaves the screen when no pictures are left.
                    mPicItems.remove(item);
                    mAccount.deleteMediaStore(file);
                    mPagerAdapter.removeItem(mPosition);
                    mThumbnailAdapter.removeItem(item);
                    // Reselects the thumbnail for whatever page the pager shows after the removal,
                    // using identity lookup so the header slot is counted.
                    int currentPage = mPhotoPager.getCurrentItem();
                    AlbumItem newItem = mPagerAdapter.getItem(currentPage);
                    int newThumbPosition = mThumbnailAdapter.findItemPosition(newItem);
                    mThumbnailAdapter.setSelectedPosition(newThumbPosition);
                }
            }
        });
        dlg.mButton1.setText(R.string.public_cancel);
        dlg.mButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        dlg.show();
    }

    /**
     * Newer timestamps first; items with equal timestamps are ordered by ascending type. For
     * example, items at 200 and 100 sort as 200 then 100.
     */
    Comparator<AlbumItem> sort = new Comparator<AlbumItem>() {
        @Override
        public int compare(AlbumItem o1, AlbumItem o2) {
            return o1.timeMillis == o2.timeMillis ?
                    o1.type - o2.type :
                    o1.timeMillis < o2.timeMillis ?
                            1 : -1;
        }
    };


    /** ViewPager Adapter */

    class PhotoPagerAdapter extends PagerAdapter {

        /**
         * Receives removal and background-animation callbacks; every call site checks it for null.
         */
        OnBackgroundChangeListener listener;

        List<AlbumItem> mItems = new ArrayList<>();
        /**
         * PhotoViews removed by destroyItem are kept here and reused by instantiateItem, last in,
         * first out.
         */
        List<PhotoView> mScrapHeap = new ArrayList<>();

        /**
         * Copies the list, so later changes to the caller's list do not reach the pager.
         */
        PhotoPagerAdapter(List<AlbumItem> items) {
            if (null != items) {
                mItems.clear();
                mItems.addAll(items);
            }
        }

        @Override
        public int getCount() {
            // A single picture needs no strip, so the strip is hidden whenever the pager asks for
            // its count and exactly one item is left.
            if (mItems.size() == 1){
                mRecyclerView.setVisibility(View.GONE);
            }
            return mItems.size();
        }

        public AlbumItem getItem(int position) {
            // Returns null for any index outside the list instead of throwing.
            return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
        }

        int findItemPosition(AlbumItem item) {
            return item == null ? -1 : mItems.indexOf(item);
        }

        /**
         * Toggles the background according to the pager tag. Black fades from 255 to 0 and ends as
         * White; anything else fades from 0 to 255 and ends as Black. Each runs for 100 ms, and
         * the tag is set when the fade ends.
         */
        void changeBackGround() {
            if (TextUtils.equals((String)mPhotoPager.getTag(),"Black")){
                ValueAnimator animator = ValueAnimator.ofInt(255, 0);
                animator.setDuration(100);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (listener != null)
                            listener.OnBackgroundChangeUpdate((int) animation.getAnimatedValue());
                    }
                });
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (listener != null)
                            listener.OnBackgroundChanged("White");
                        mPhotoPager.setTag("White");
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animator.start();
            } else {
                ValueAnimator animator = ValueAnimator.ofInt( 0,255);
                animator.setDuration(100);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (listener != null)
                            listener.OnBackgroundChangeUpdate((int)animation.getAnimatedValue());
                    }
                });
                animator.start();
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mPhotoPager.setTag("Black");
                        if (listener != null)
                            listener.OnBackgroundChanged("Black");
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Pages are the PhotoViews themselves, as returned by instantiateItem.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A null check precedes the emptiness test, and a new PhotoView is created whenever
            // the scrap list has nothing to reuse.
            PhotoView photoView = mScrapHeap == null || mScrapHeap.isEmpty() ?
                    new PhotoView(container.getContext()) :
                    mScrapHeap.remove(mScrapHeap.size() - 1);

            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Fully transparent, so the pager's own white or black background shows around the
            // photo.
            photoView.setBackgroundColor(0x00FFFFFF);
            photoView.setOnOutsidePhotoTapListener(new OnOutsidePhotoTapListener() {
                @Override
                public void onOutsidePhotoTap(ImageView imageView) {
                    changeBackGround();
                }
            });
            photoView.setOnPhotoTapListener(new OnPhotoTapListener() {
                @Override
                public void onPhotoTap(ImageView view, float x, float y) {
                   changeBackGround();
                }
            });
            photoView.setOnScaleChangeListener(new OnScaleChangedListener() {
                @Override
                public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                    // Zooming on a white background always starts the fade to black, while zooming
                    // that is already on black does nothing.
                    if (!mPhotoPager.getTag().equals("Black")){
                        ValueAnimator animator = ValueAnimator.ofInt(0, 255);
                        animator.setDuration(100);
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                if (listener != null)
                                    listener.OnBackgroundChangeUpdate((int)animation.getAnimatedValue());
                            }
                        });
                        animator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (listener != null)
                                    listener.OnBackgroundChanged("Black");
                                mPhotoPager.setTag("Black");
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        animator.start();
                    }
                }
            });

            // The thumbnail is decoded synchronously and shown first, then the full-size file is
            // loaded asynchronously into the same view with the page options.
            String path = "file://" + mItems.get(position).file.getAbsolutePath();
            Bitmap bp = ImageLoader.getInstance().loadImageSync("file://" + mItems.get(position).thumbnail.getAbsolutePath(),mDisplayThumbnailOptions);
            photoView.setImageBitmap(bp);
            ImageLoader.getInstance().displayImage(path, photoView, mOptions, null);

            container.addView(photoView, -1,-1);
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only a view that really left the container is put back for reuse.
            container.removeView((View) object);
            if (((View) object).getParent() == null) {
                mScrapHeap.add((PhotoView) object);
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged, which
            // is how removals reach the screen.
            return POSITION_NONE;
        }

        public void removeItem(int position) {
            // Only the upper bound is checked, so the position must not be negative
            // (findItemPosition gives -1 for unknown items). The listener is told only after a
            // removal has happened.
            if (position < mItems.size()) {
                mItems.remove(position);
                notifyDataSetChanged();
                if (listener != null)
                    listener.OnRemoveItem();
            }
        }

        /**
         * Callbacks to the activity: OnRemoveItem after a deletion, OnBackgroundChangeUpdate with
         * each alpha value from 0 to 255 during a fade, and OnBackgroundChanged with "White" or
         * "Black" when a fade ends.
         */
        public abstract class OnBackgroundChangeListener {
            abstract void OnRemoveItem();
            abstract void OnBackgroundChangeUpdate(final int AlphaValue);
            abstract void OnBackgroundChanged(String state);
        }

        public void setOnBackgroundChangeListener(OnBackgroundChangeListener listener) {
            this.listener = listener;
        }
    }


    /** Recycler View Adapter */

    private abstract class ThumbnailHolder extends RecyclerView.ViewHolder {

        /**
         * Common base for strip holders, so the adapter can call setItem and updateView without
         * knowing whether a holder is a spacer or an image.
         */
        ThumbnailHolder(View itemView) {
            super(itemView);
        }

        public abstract void setItem(@NonNull AlbumItem item);

        public abstract void updateView();
    }

    /**
     * 图片Holder
     */
    private class ThumbnailImageHolder extends ThumbnailHolder {
        /**
         * Default width-to-height ratio of a thumbnail frame: half as wide as it is tall when not
         * selected.
         */
        static final float DEFAULT_THUMBNAIL_RATIO = 0.5f;

        final RatioRelativeLayout mImageLayout;
        final ImageView mImageView;
        /**
         * A square decode target as tall as the strip, passed to the image loader to limit the
         * thumbnail's decoded size.
         */
        final ImageSize mImageSize;
        AlbumItem mItem;
        ValueAnimator mAnimation;

        ThumbnailImageHolder(@NonNull View itemView, int maxHeight) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a thumbnail jumps the pager to the same item without animation,
                    // which in turn selects the thumbnail through onPageSelected.
                    int position = mPagerAdapter.findItemPosition(mItem);
                    mPhotoPager.setCurrentItem(position, false);
                }
            });

            mImageLayout = (RatioRelativeLayout) itemView.findViewById(R.id.image_layout);
            mImageLayout.setLayoutRatioBasedHeight(DEFAULT_THUMBNAIL_RATIO);
            mImageSize = new ImageSize(maxHeight, maxHeight);
            mImageView = (ImageView) itemView.findViewById(R.id.image_view);
        }

        @Override
        public void setItem(@NonNull AlbumItem item) {
            // The image is reloaded only when the holder gets a different item; rebinding the same
            // item just refreshes the look.
            if (mItem != item) {
                mItem = item;
                onLoadImage();
            }

            updateView();
        }

        /**
         * 加载图片
         */
        void onLoadImage() {
            // An existing thumbnail file is used first. Otherwise the original file is decoded at
            // the strip's size and the result is written as the thumbnail, so later loads take the
            // first branch.
            if (null != mItem.thumbnail && mItem.thumbnail.exists()) {
                Uri fileUri = Uri.fromFile(mItem.thumbnail);
                ImageLoader.getInstance().displayImage(Uri.decode(fileUri.toString()),
                        new ImageViewAware(mImageView),
                        mDisplayThumbnailOptions,
                        mImageSize,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                updateView();
                            }
                        },
                        null);
            } else if (null != mItem.file) {
                Uri fileUri = Uri.fromFile(mItem.file);
                ImageLoader.getInstance().displayImage(Uri.decode(fileUri.toString()),
                        new ImageViewAware(mImageView),
                        mDisplayThumbnailOptions,
                        mImageSize,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                updateView();
                                // Both steps use mItem at completion time, which may already be a
                                // different item if the holder was rebound in the meantime.
                                saveThumbnail(loadedImage, mItem);
                            }
                        },
                        null);
            }
        }

        /**
         * 保存缩略图
         *
         * @param thumbnail
         * @param item
         */
        private void saveThumbnail(@NonNull final Bitmap thumbnail, @NonNull final AlbumItem item) {
            // Writes the file away from the main thread. An unopenable target is only logged, and
            // the stream is closed in finally either way.
            AsyncTask task = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(item.thumbnail);
                        // JPEG at quality 80 overwrites whatever item.thumbnail held before.
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, out);
                        android.util.Log.i(TAG, "保存\"" + item.file + "\"缩略图" + thumbnail.getWidth() + "*" + thumbnail.getHeight());
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return null;
                }
            };
            task.execute();
        }

        @Override
        public void updateView() {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mImageLayout.getLayoutParams();
            if (null != params) {
                Resources resources = mImageLayout.getContext().getResources();
                // Expands only the selected item, and only while the strip is idle. Scrolling and
                // unselected items fall to the branch that resets the default ratio and a 1-pixel
                // margin.
                if (null != mItem && mItem.selected && mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    float imageRatio = DEFAULT_THUMBNAIL_RATIO;
                    Drawable drawable = mImageView.getDrawable();
                    if (null != drawable) {
                        int imageWidth = drawable.getIntrinsicWidth();
                        int imageHeight = drawable.getIntrinsicHeight();
                        if (0 < imageWidth && 0 < imageHeight) {
                            imageRatio = imageWidth / (float) imageHeight;
                        }
                    }

                    final int margin = resources.getDimensionPixelSize(R.dimen.padding_large);
                    // Animates the frame from the default 0.5 to the image's own aspect over 300
                    // ms; without a drawable or with zero size it stays at 0.5.
                    mAnimation = ValueAnimator.ofFloat(DEFAULT_THUMBNAIL_RATIO, imageRatio);
                    mAnimation.setDuration(300);
                    final float finalImageRatio = imageRatio;
                    mAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float mOffsetAll = (float) animation.getAnimatedValue();
                            mImageLayout.setLayoutRatioBasedHeight(mOffsetAll);

                            // The margin grows with the ratio and reaches the full padding at the
                            // end. With an aspect of 1.5 and padding 16, it starts at 16 × 0.5 /
                            // 1.5 = 5.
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
                            // Centering is scheduled when the animation starts, so it uses the
                            // item's position at that moment.
                            postScrollToVerticalCenter();
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    mAnimation.start();
                } else {
                    // Cancels a running expansion so its later frames cannot overwrite the default
                    // ratio set next.
                    if (null != mAnimation && mAnimation.isRunning()) {
                        mAnimation.cancel();
                    }

                    // 默认比例
                    mImageLayout.setLayoutRatioBasedHeight(DEFAULT_THUMBNAIL_RATIO);

                    // The layout is asked again only when the margins actually change.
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
         * Runs after the next layout pass, so the scroll uses updated positions and sizes. It
         * scrolls the strip until the selected thumbnail sits at the middle.
         */
        void postScrollToVerticalCenter() {
            itemView.post(new Runnable() {
                @Override
                public void run() {
                    // Without a drawable, the item's own centre is moved to the strip's centre: a
                    // 100-pixel-wide item at left 300 in a 1000-pixel strip gives dx = 350 − 500 =
                    // −150.
                    int dx = (itemView.getLeft() + itemView.getWidth() / 2) - mRecyclerView.getWidth() / 2;
                    Drawable drawable = mImageView.getDrawable();
                    if (drawable != null) {
                        float imageWidth = drawable.getIntrinsicWidth();
                        float imageHeight = drawable.getIntrinsicHeight();
                        float imageRatio = imageWidth / imageHeight;
                        // With a drawable, the width is taken from the strip height and the image
                        // aspect: height 100 and aspect 1.5 give 150, so left 300 yields dx = 300
                        // − (500 − 75) = −125.
                        float realWidth = itemView.getHeight() * imageRatio;
                        // 按图片实际显示宽度计算，使图片居中于列表中间
                        dx = (int) (itemView.getLeft() - ((mRecyclerView.getWidth() / 2 - realWidth / 2)));
                    }
                    // ViewPager方向左切换
                    if (mLastHolder != null && mNewHolder != null && mViewPagerChangeDirection == VIEWPAGER_LEFT) {
                        // After a move to a higher page, dx is reduced by the last holder's width
                        // minus half the strip's height.
                        int mLastHolderWidth = mLastHolder.itemView.getWidth();
                        int mRecyclerViewWidth = mRecyclerView.getHeight() / 2;
                        dx = dx - (mLastHolderWidth - mRecyclerViewWidth);
                    }

                    mRecyclerView.scrollBy(dx, 0);
                }
            });
        }
    }

    /**
     * 头部View
     */
    private class ThumbnailHeaderHolder extends ThumbnailHolder {

        ThumbnailHeaderHolder(@NonNull View itemView, @NonNull ViewGroup parent) {
            super(itemView);

            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            if (null != params) {
                // Each spacer is one pixel short of half the strip's width, so the first and last
                // real thumbnails can scroll to the centre.
                params.width = parent.getWidth() / 2 - 1;
                itemView.setLayoutParams(params);
            }
        }

        @Override
        public void setItem(@NonNull AlbumItem item) {
            // nothing to do
        }

        @Override
        public void updateView() {
            // nothing to do
        }
    }

    private class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailHolder> {
        /**
         * The adapter's own copy of the items with a spacer at each end, so adapter positions are
         * activity positions plus 1.
         */
        private final List<AlbumItem> mItems = new ArrayList<>();

        /**
         * -1 means nothing is selected; getItem then returns null, so selection flags are left
         * untouched.
         */
        private int mSelectedPosition = -1;

        ThumbnailAdapter(@NonNull List<AlbumItem> items) {
            setItems(items);
        }

        /**
         * Spacers are added only to a non-empty list, so an empty input gives zero rows. Any
         * previous selection is dropped.
         */
        void setItems(@NonNull List<AlbumItem> items) {
            mItems.clear();
            mItems.addAll(items);

            if (!mItems.isEmpty()) {
                // 首尾各添加一个占位头部
                AlbumItem headerItem = new AlbumItem();
                headerItem.type = VIEW_TYPE_HEADER;
                mItems.add(0, headerItem);

                // Added at the end, after the header has already shifted every real item by one.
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
            // Image holders are sized to the strip's current height; spacer holders need the
            // parent to size their width.
            switch (viewType) {
                case VIEW_TYPE_IMAGE: {
                    View view = layoutInflater.inflate(R.layout.item_album_thumbnail, parent, false);
                    holder = new ThumbnailImageHolder(view, parent.getHeight());
                }
                break;
                case VIEW_TYPE_HEADER: {
                    View view = layoutInflater.inflate(R.layout.item_album_thumbnail_header, parent, false);
                    holder = new ThumbnailHeaderHolder(view, parent);
                }
                break;
                default:
                    // Reached for any type other than image or header, including VIEW_TYPE_VIDEO.
                    Assert.assertTrue(false);
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(ThumbnailHolder holder, int position) {
            // setItem may start the expand animation through updateView before the ratio is set
            // back to the default below.
            AlbumItem item = getItem(position);
            if (null != item) {
                holder.setItem(item);
            }

            if (holder instanceof ThumbnailImageHolder) {
                ThumbnailImageHolder imageHolder = (ThumbnailImageHolder) holder;
                imageHolder.mImageLayout.setLayoutRatioBasedHeight(ThumbnailImageHolder.DEFAULT_THUMBNAIL_RATIO);
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Indexes mItems directly, so the position must be in range.
            return mItems.get(position).type;
        }

        @Nullable
        AlbumItem getItem(int position) {
            return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
        }

        int findItemPosition(AlbumItem item) {
            return item == null ? -1 : mItems.indexOf(item);
        }

        /**
         * Case-insensitive path lookup that skips entries without a file, such as the spacers.
         */
        int findItemPosition(String filePath) {
            if (null == filePath) {
                return -1;
            }

            for (int position = 0; position < mItems.size(); ++position) {
                AlbumItem item = mItems.get(position);
                if (null != item.file && item.file.getAbsolutePath().equalsIgnoreCase(filePath)) {
                    return position;
                }
            }

            return -1;
        }

        /**
         * Removes by identity. If the removed row was the selected one, the selection is cleared,
         * and the strip animates just that row out.
         */
        void removeItem(AlbumItem item) {
            int position = findItemPosition(item);
            if (-1 != position && mItems.remove(item)) {
                if (mSelectedPosition == position) {
                    mSelectedPosition = -1;
                }
                notifyItemRemoved(position);
            }
        }

        /**
         * Marks the new item selected and the old one unselected. When the strip is idle, it also
         * captures both holders, scrolls to the new one and cross-animates them; while scrolling,
         * the flags alone change and the rebind on stop applies them.
         */
        void setSelectedPosition(int position) {
            if (mSelectedPosition != position) {
                int lastSelected = mSelectedPosition;
                mSelectedPosition = position;

                // 更新选中状态
                AlbumItem item = getItem(lastSelected);
                if (null != item) {
                    item.selected = false;
                }

                item = getItem(mSelectedPosition);
                if (null != item) {
                    item.selected = true;
                }

                // 非滚动状态下更新，滚动状态 不需要保持两个holder对象
                if (mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    // An off-screen or spacer row has no image holder, so it is rebound instead;
                    // the earlier mLastHolder stays in place.
                    ThumbnailHolder holder = (ThumbnailHolder) mRecyclerView.findViewHolderForAdapterPosition(lastSelected);
                    if (holder instanceof ThumbnailImageHolder) {
                        mLastHolder = (ThumbnailImageHolder) holder;
                    } else {
                        notifyItemChanged(lastSelected);
                    }

                    // Scrolling first gives the new row a chance to have a holder for the lookup
                    // that follows.
                    mRecyclerView.scrollToPosition(mSelectedPosition);
                    holder = (ThumbnailHolder) mRecyclerView.findViewHolderForAdapterPosition(mSelectedPosition);
                    if (holder instanceof ThumbnailImageHolder) {
                        mNewHolder = (ThumbnailImageHolder) holder;
                    } else {
                        notifyItemChanged(mSelectedPosition);
                    }

                    // Both holders are needed for the combined animation, where the new thumbnail
                    // grows while the old one shrinks.
                    if (null != mNewHolder && null != mLastHolder) {
                        final ViewGroup.MarginLayoutParams LastParams = (ViewGroup.MarginLayoutParams) mLastHolder.mImageLayout.getLayoutParams();
                        final ViewGroup.MarginLayoutParams NewParams = (ViewGroup.MarginLayoutParams) mNewHolder.mImageLayout.getLayoutParams();

                        float newImageRatio = ThumbnailImageHolder.DEFAULT_THUMBNAIL_RATIO;
                        float lastImageRatio = ThumbnailImageHolder.DEFAULT_THUMBNAIL_RATIO;

                        Drawable drawable = mNewHolder.mImageView.getDrawable();
                        if (null != drawable) {
                            int imageWidth = drawable.getIntrinsicWidth();
                            int imageHeight = drawable.getIntrinsicHeight();
                            if (0 < imageWidth && 0 < imageHeight) {
                                newImageRatio = (float) imageWidth / (float) imageHeight;
                            }
                        }

                        Drawable drawableLast = mLastHolder.mImageView.getDrawable();
                        if (null != drawableLast) {
                            int imageWidth = drawableLast.getIntrinsicWidth();
                            int imageHeight = drawableLast.getIntrinsicHeight();
                            if (0 < imageWidth && 0 < imageHeight) {
                                lastImageRatio = (float) imageWidth / (float) imageHeight;
                            }
                        }

                        // Only the new thumbnail's ratio is animated from 0.5 to its aspect over
                        // 300 ms; the old one's ratio is derived from the same progress.
                        final ValueAnimator mAnimation = ValueAnimator.ofFloat(ThumbnailImageHolder.DEFAULT_THUMBNAIL_RATIO, newImageRatio);
                        mAnimation.setDuration(300);
                        final float finalLastImageRatio = lastImageRatio;
                        final float finalNewImageRatio = newImageRatio;
                        final ThumbnailImageHolder finalMNewHolder = mNewHolder;
                        final ThumbnailImageHolder finalMLastHolder = mLastHolder;
                        Resources resources = PhotoBrowserActivity.this.getResources();
                        final int newMargin = resources.getDimensionPixelSize(R.dimen.padding_large);
                        // Centering is scheduled once, before the animation starts.
                        mNewHolder.postScrollToVerticalCenter();

                        mAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                float mNewOffsetAll = (float) animation.getAnimatedValue();
                                // Progress is the fraction of the way from 0.5 to the new aspect;
                                // if that aspect is 0.5 itself, the time fraction is used to avoid
                                // dividing by zero. For an aspect of 1.5, a value of 1.0 gives
                                // progress 0.5.
                                float progress = finalNewImageRatio == ThumbnailImageHolder.DEFAULT_THUMBNAIL_RATIO ?
                                        animation.getAnimatedFraction() :
                                        (mNewOffsetAll - ThumbnailImageHolder.DEFAULT_THUMBNAIL_RATIO) / (finalNewImageRatio - ThumbnailImageHolder.DEFAULT_THUMBNAIL_RATIO);
                                // The old thumbnail moves back from its aspect toward 0.5 at the
                                // same rate: with an old aspect of 2.0 and progress 0.5, it is 2.0
                                // − 0.5 × 1.5 = 1.25.
                                float lastOffsetAll = finalLastImageRatio - progress * (finalLastImageRatio - ThumbnailImageHolder.DEFAULT_THUMBNAIL_RATIO);
                                Log.i(TAG, "lastOffsetAll == " + lastOffsetAll + "  mNewOffsetAll == " + mNewOffsetAll);
                                finalMNewHolder.mImageLayout.setLayoutRatioBasedHeight(mNewOffsetAll);
                                finalMLastHolder.mImageLayout.setLayoutRatioBasedHeight(lastOffsetAll);

                                // The new margin scales with the ratio exactly as in updateView,
                                // reaching the full padding when the animation ends.
                                int NewTempMargin = (int) (newMargin * mNewOffsetAll / finalNewImageRatio);
                                if (NewTempMargin != NewParams.leftMargin || NewTempMargin != NewParams.rightMargin) {
                                    NewParams.leftMargin = NewTempMargin;
                                    NewParams.rightMargin = NewTempMargin;
                                }
                                // The old margin is the padding minus the new one, kept at a
                                // minimum of 1.
                                int LastTempMargin = newMargin - NewTempMargin;
                                if (LastTempMargin < 1) {
                                    LastTempMargin = 1;
                                }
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

        /**
         * Returns the adapter position including the header slot, or -1 when nothing is selected.
         */
        int getSelectedPosition() {
            return mSelectedPosition;
        }
    }

}
