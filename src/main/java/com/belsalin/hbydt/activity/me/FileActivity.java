/*
 * Shows the current account's photos and videos on a two-page pager, where each page is a
 * four-column grid of files grouped under date headers, and lets the user select and delete them.
 * initFile reads both media kinds from the account's database and sorts them newest first.
 * grouping cuts each sorted list into runs of equal date labels, and initFile then flattens each
 * run into one header bean followed by its file beans. FilePagerAdapter builds the two pages from
 * those flat lists, and RecyclerViewAdapter binds beans to cells by position, loading cached
 * thumbnails or generating and saving new ones. Edit mode is the shared isEdit flag with
 * mCheckedFile as the selection, and the edit button, long press, header taps, select-all, back
 * and the delete dialog all change them and refresh the visible cells.
 */
package com.belsalin.hbydt.activity.me;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.util.AlbumItem;
import com.belsalin.hbydt.util.Log;
import com.belsalin.hbydt.widget.NoScrollViewPager;
import com.belsalin.hbydt.widget.RealViewDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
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

public class FileActivity extends BaseActivity implements View.OnClickListener {
    String TAG = FileActivity.class.getSimpleName();
    private NoScrollViewPager mViewPager;
    View mShade;
    View mBtnPhoto, mBtnVideo;
    private View mBack;
    TextView mEditBtn;
    View mViewPagerIndictor;
    boolean isEdit;//是否是可编辑模式
    /**
     * Toggled by the select-all button and recomputed from selection counts by content-cell taps;
     * it drives only the selector button's selected state.
     */
    boolean isSelecteAll;
    View mToolLayout;//编辑模式下的工具栏
    View mSelectorBtn;
    TextView mSelectorText;
    View mDeleteBtn;
    /**
     * Set in onCreateViewHolder to the grid's width minus its left and right margins, and
     * overwritten each time a holder is created; cell heights are a quarter of it to match the
     * four columns.
     */
    int mGridWidth; //RecyclerView宽度
    /**
     * Each header bind overwrites the matching field, so it holds the header most recently bound
     * on that page, not necessarily the header above a given cell.
     */
    RecyclerViewAdapter.ItemViewHolder mTempHolder, mTempVideoHolder; //最近绑定的分组标题holder。
    /**
     * Photo files sorted newest first; mPhotoMap maps each date label to that day's files, and
     * mPhotoTime keeps the labels in display order.
     */
    List<File> mPhotoList = new ArrayList<>();
    /**
     * Video counterpart of mPhotoList, filled and grouped the same way into mVideoMap and
     * mVideoTime.
     */
    List<File> mVideoFiles = new ArrayList<>();
    Map<String, List<File>> mPhotoMap = new HashMap<>();
    Map<String, List<File>> mVideoMap = new HashMap<>();
    List<String> mPhotoTime = new ArrayList<>(); //存放分组用的level
    List<String> mVideoTime = new ArrayList<>(); //存放分组用的level
    /**
     * Flat list that the photo grid indexes directly by adapter position: a header bean with a
     * null file for each date label, followed by one bean per file in that group.
     */
    List<RecyclerBean> mPhotoRecyclerList = new ArrayList<>();
    List<RecyclerBean> mVideoRecyclerList = new ArrayList<>();
    /**
     * Shared by both pages, so it is cleared whenever the page is switched with the tab buttons
     * and whenever initFile reloads the data.
     */
    List<File> mCheckedFile = new ArrayList<>(); //已选择的文件
    /**
     * Built once in onCreate and passed to every ImageLoader display call, so each cell gets the
     * same placeholder, failure image and caching behaviour.
     */
    private DisplayImageOptions mOptions;
    //跳转
    static final int RequestPhotoBrowser = 0;//图片浏览界面
    /**
     * Passed to startActivityForResult when opening a viewer; onActivityResult does not check
     * these codes and reacts only to the REFRESH extra.
     */
    static final int RequestVideoPlay = 1;//视频播放界面
    //跳转界面返回的Extra Key
    public static final String REFRESH = "refresh";
    //最小展示的文件大小
    static final long MIN_FILE_SIZE = 1024 * 4;
    /**
     * Upper bound in pixels for a generated thumbnail's width and height; a laid-out image view
     * smaller than this lowers the bound further.
     */
    static final int MAX_THUMBNAIL_SIZE = 256;
    /**
     * Orders files by newer lastModified first, with equal times comparing as 0; files modified at
     * 2000 and 1000 ms sort as [2000, 1000], which keeps files of the same day next to each other
     * for grouping.
     */
    Comparator<File> sort = new Comparator<File>() {
        public int compare(File l, File r) {
            return l.lastModified() == r.lastModified() ? 0 : (l.lastModified() > r.lastModified() ? -1 : 1);
        }
    };

    /**
     * The display options are built before any cell can bind, and initFile runs before initView
     * because constructing FilePagerAdapter inside initView decides from the already loaded lists
     * whether each page shows a grid or its empty text.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file);
        mOptions = new DisplayImageOptions.Builder()
            .considerExifParams(true)
            .showImageOnLoading(R.drawable.label_img)//在加载图片的时候显示什么在ImageView上
            .showImageForEmptyUri(R.drawable.no_file)//在URI为空的时候显示
            .showImageOnFail(R.drawable.no_file)// 在正式加载失败的时候（ImageLoader没有找到合适的图片）显示
            .cacheInMemory(true)// 是否缓存到内存。
            .cacheOnDisk(true)// 是否缓存到磁盘
            .resetViewBeforeLoading(true)// 是否在图片加载前重置view为初始状态，默认为false
            .bitmapConfig(Bitmap.Config.RGB_565)//生成位图的类型以及存储一个像素占用的内存大小。默认它是 ARGB_8888 ,表示ARGB四个通道各分配8个bit用于存储空间。这个位数越大也意味着更高的色彩。如果你的应用程序不需要处理非常多的色彩,应该尽可能使用RGB_565.
            .build();//构建完成
        initFile();
        initView();
    }

    /**
     * 异步加载数据
     * 这里加载数据不是追加模式
     */
    private void initData() {
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                initFile();
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                mViewPager.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mViewPager.getAdapter().notifyDataSetChanged();
                    }
                }, 1000);
            }
        };
        task.execute();
    }

    /**
     * Rebuilds all list, map and selection state from the database, in order: clear everything,
     * load and sort photos, group them, flatten them, then repeat for videos. It runs
     * synchronously on the caller's thread from onCreate, after a delete and after a viewer
     * returns, and it also reads every video's duration, so its cost grows with the number of
     * files.
     */
    private void initFile() {
        mCheckedFile.clear();
        mPhotoList.clear();
        mPhotoMap.clear();
        mPhotoTime.clear();
        mPhotoRecyclerList.clear();
        mVideoRecyclerList.clear();
        mVideoTime.clear();
        mVideoFiles.clear();
        mVideoMap.clear();

        // Type argument 1 is the query whose results fill the photo list; the later query with 2
        // fills the video list.
        List<AlbumItem> listTemp = mAccount.getDatabaseManager()
                .getPictureInfos(mAccount.getCurrentAccount().accountId, String.valueOf(1));
        for (AlbumItem item : listTemp) {
            mPhotoList.add(item.file);
        }

        // grouping only compares each file with the current run, so the list must already be in
        // date order for same-day files to land in one group.
        Collections.sort(mPhotoList, sort);
        // grouping reads element 0 to seed its first label, so it is only called on a non-empty
        // list.
        if (!mPhotoList.isEmpty()) {
            grouping(true);//分组处理
        }

        // Flattens the groups in label order; labels A with 2 files and B with 1 file become
        // [header A "2", a1, a2, header B "1", b1], five positions, and the span lookup later
        // widens each header to a full row.
        for (String time : mPhotoTime) {
            RecyclerBean bean = new RecyclerBean();
            bean.time = time;
            List<File> list = mPhotoMap.get(time);//以分组的内容获取内容。
            bean.count = String.valueOf(list.size());
            bean.file = null;
            mPhotoRecyclerList.add(bean);
            for (File file : list) {
                RecyclerBean bean1 = new RecyclerBean();
                bean1.file = file;
                bean1.count = "";
                bean1.time = time;
                // Only the cache path is computed here; the thumbnail file itself is written later
                // by saveThumbnail once a cell has decoded the original.
                bean1.thumbnail = getThumbnailFile(file);
                mPhotoRecyclerList.add(bean1);
            }
        }

        listTemp = mAccount.getDatabaseManager()
                .getPictureInfos(mAccount.getCurrentAccount().accountId, String.valueOf(2));
        for (AlbumItem item : listTemp) {
            mVideoFiles.add(item.file);
        }

        Collections.sort(mVideoFiles, sort);
        if (!mVideoFiles.isEmpty()) {
            grouping(false);
        }

        for (String time : mVideoTime) {
            RecyclerBean bean = new RecyclerBean();
            bean.time = time;
            List<File> list = mVideoMap.get(time);//以分组的内容获取内容。
            bean.count = String.valueOf(list.size());
            bean.file = null;
            mVideoRecyclerList.add(bean);
            for (File file : list) {
                RecyclerBean bean1 = new RecyclerBean();
                bean1.file = file;
                bean1.count = "";
                bean1.time = time;
                bean1.thumbnail = getThumbnailFile(file);
                // Probes each video with MediaExtractor up front so the grid can show its length
                // without doing that work while binding.
                bean1.duration = getPlayTime(file.getAbsolutePath());
                mVideoRecyclerList.add(bean1);
            }
        }

    }

    /**
     * Derives the cache file from an MD5 of the file's name, not its path or content, encoded as
     * UTF-8, written as lowercase hex and prefixed with "thumbnail_", inside ImageLoader's disk
     * cache directory. Returns null if hashing throws, and setItem then decodes the original
     * instead of reading a cached thumbnail.
     */
    private File getThumbnailFile(@NonNull File file) {
        File result = null;
        if (file == null) return null;
        String fileHash = null;
        try {
            byte[] b;
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(file.getName().getBytes("UTF-8"));
            b = md5.digest();
            StringBuilder sign = new StringBuilder();
            for (byte bb : b)
                sign.append(String.format("%02x", bb));
            fileHash = sign.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (fileHash != null && !fileHash.isEmpty()) {
            result = new File(ImageLoader.getInstance().getDiskCache().getDirectory(), "thumbnail_" + fileHash);
        }
        return result;
    }

    /**
     * Walks the sorted list and formats each file's time into a label. Consecutive files with an
     * equal label collect in paths; when the label changes, the finished run is stored under its
     * label, and the list's last file flushes the final run. For labels [X, X, Y], the two X files
     * are stored when Y is reached, and Y is stored when the last file is checked.
     */
    private void grouping(boolean isPhoto) {
        mPhotoTime.clear();//分组之前先将前一个的level清除
        Calendar calendar = Calendar.getInstance();
        int nowYear = calendar.get(Calendar.YEAR);
        if (isPhoto) {
            // Seeds nowTime with the first file's own label, so the first iteration matches it and
            // starts the first run rather than storing an empty one.
            calendar.setTimeInMillis(mPhotoList.get(0).lastModified());
        } else {
            calendar.setTimeInMillis(mVideoFiles.get(0).lastModified());
        }
        int fileYear = calendar.get(Calendar.YEAR);
        SimpleDateFormat sdf = CheckSdf(nowYear, fileYear);
        String nowTime = sdf.format(isPhoto ? mPhotoList.get(0).lastModified() : mVideoFiles.get(0).lastModified());
        List<File> paths = new ArrayList<>();
        List<File> list = isPhoto ? mPhotoList : mVideoFiles;
        for (File file : list) {
            calendar.setTimeInMillis(file.lastModified());
            fileYear = calendar.get(Calendar.YEAR);
            // The pattern is picked per file because a file from another year needs the year in
            // its label, which also keeps equal month-and-day labels from different years in
            // separate groups.
            sdf = CheckSdf(nowYear, fileYear);
            String time = sdf.format(file.lastModified());
            if (nowTime.equals(time)) {
                paths.add(file);
            } else {
                List<File> newPaths = new ArrayList<>();
                // A copy is stored because paths is cleared and reused for the next run right
                // after.
                newPaths.addAll(paths);
                if (isPhoto) {
                    mPhotoTime.add(nowTime);
                    mPhotoMap.put(nowTime, newPaths);
                } else {
                    mVideoTime.add(nowTime);
                    mVideoMap.put(nowTime, newPaths);
                }
                nowTime = time;
                paths.clear();
                paths.add(file);
            }
            // Compares by identity with the list's last element, so the final run is stored
            // exactly once whether that file started a new run or extended the current one; a
            // one-file list is stored here too.
            if (file == list.get(list.size() - 1)) {//这里是处理最后一个item
                List<File> newPaths = new ArrayList<>();
                newPaths.addAll(paths);
                if (isPhoto) {
                    mPhotoTime.add(nowTime);
                    mPhotoMap.put(nowTime, newPaths);
                } else {
                    mVideoTime.add(nowTime);
                    mVideoMap.put(nowTime, newPaths);
                }
            }
        }
    }

    /**
     * Chooses a day-level label pattern from the UI language and from whether the file's year
     * equals the current year. Chinese uses the month and day with the day string resource,
     * prefixed by the year and year resource for other years; any other language uses English "MMM
     * d", or "MMM d, yyyy" for other years. Because the labels never include a time of day, each
     * group holds one calendar day.
     */
    @NonNull
    private SimpleDateFormat CheckSdf(int nowYear, int fileYear) {
        SimpleDateFormat sdf;
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (nowYear == fileYear) {
            if (TextUtils.equals(language, "zh")) {
                sdf = new SimpleDateFormat("MMMd" + getString(R.string.day), Locale.CHINESE);
            } else {
                sdf = new SimpleDateFormat("MMM d", Locale.ENGLISH);
            }
        } else {
            if (TextUtils.equals(language, "zh")) {
                sdf = new SimpleDateFormat("yyyy" + getString(R.string.year) + "MMMd" + getString(R.string.day),
                        Locale.CHINESE);
            } else {
                sdf = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
            }
        }
        return sdf;
    }

    /**
     * Looks up the views and wires the listeners, and builds the pager adapter from the lists
     * initFile already filled. The photo tab starts selected, and editing starts disabled when
     * there are no photos.
     */
    private void initView() {
        mViewPager = (NoScrollViewPager) findViewById(R.id.pager);
        mShade = findViewById(R.id.shade);
        mViewPager.setPageMargin((int) getResources().getDimension(R.dimen.image_tiny));
        mBack = findViewById(R.id.menu_back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        FilePagerAdapter filePagerAdapter = new FilePagerAdapter();
        mViewPager.setAdapter(filePagerAdapter);
        mEditBtn = (TextView) findViewById(R.id.file_btn_edit);
        mToolLayout = findViewById(R.id.tool_layout);
        mEditBtn.setOnClickListener(this);
        mDeleteBtn = findViewById(R.id.delete_pic);
        mDeleteBtn.setOnClickListener(this);
        mSelectorBtn = findViewById(R.id.select_all_pic);
        mSelectorText = (TextView) findViewById(R.id.select_all_text);
        mSelectorBtn.setOnClickListener(this);
        mBtnPhoto = findViewById(R.id.btn_photo);
        mBtnPhoto.setOnClickListener(this);
        mBtnPhoto.setSelected(true);
        mBtnVideo = findViewById(R.id.btn_video);
        mBtnVideo.setOnClickListener(this);
        mViewPagerIndictor = findViewById(R.id.viewpagerindictor);
        // Keeps the tab indicator at half the screen width, one half per page; setting new params
        // triggers another layout, and once the width matches, the listener makes no further
        // change.
        mViewPagerIndictor.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            /**
             * Called when the layout bounds of a view changes due to layout processing.
             *
             * @param v        The view whose state has changed.
             * @param left     The new value of the view's left property.
             * @param top      The new value of the view's top property.
             * @param right    The new value of the view's right property.
             * @param bottom   The new value of the view's bottom property.
             * @param oldLeft  The previous value of the view's left property.
             * @param oldTop   The previous value of the view's top property.
             * @param oldRight The previous value of the view's right property.
             * @param oldBottom The previous value of the view's bottom property.
             */
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                WindowManager wm = getWindowManager();
                int screenWith = wm.getDefaultDisplay().getWidth();
                int with = right - left;
                // On a 1080-pixel-wide screen the target width is 540, so any other measured width
                // is replaced.
                if (with != screenWith / 2) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mViewPagerIndictor.getLayoutParams();
                    params.width = screenWith / 2;
                    mViewPagerIndictor.setLayoutParams(params);
                }
            }
        });
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                if (!isEdit) {//编辑模式下指示条不移动。
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mViewPagerIndictor.getLayoutParams();
                    // The margin follows the swipe: with a width of 540, being halfway from page 0
                    // to page 1 (i = 0, v = 0.5) gives a left margin of 270.
                    params.leftMargin = (int) (params.width * (i + v));
                    mViewPagerIndictor.setLayoutParams(params);
                }
            }

            // Syncs the tab buttons with the newly shown page and allows editing only if that
            // page's file list is non-empty.
            @Override
            public void onPageSelected(int i) {
                //根据图片和视频是否为空，决定是否可以编辑。
                if (i == 0) {//如果是photo
                    mBtnVideo.setSelected(false);
                    mBtnPhoto.setSelected(true);
                    if (!mPhotoList.isEmpty()) {//照片集合是否为空
                        mEditBtn.setEnabled(true);
                        mEditBtn.setTextColor(getResources().getColor(R.color.title_text));
                    } else {
                        mEditBtn.setEnabled(false);
                        mEditBtn.setTextColor(0x99ffffff);
                    }
                } else {//如果是视频
                    mBtnVideo.setSelected(true);
                    mBtnPhoto.setSelected(false);
                    if (!mVideoFiles.isEmpty()) {
                        mEditBtn.setEnabled(true);
                        mEditBtn.setTextColor(getResources().getColor(R.color.title_text));
                    } else {
                        mEditBtn.setEnabled(false);
                        mEditBtn.setTextColor(0x99ffffff);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // onPageSelected does not run for the page shown at start, so the initial photo page's
        // empty state is applied here.
        if (mPhotoList.isEmpty()) {
            mEditBtn.setEnabled(false);
            mEditBtn.setTextColor(0x99ffffff);
        }
    }

    /**
     * Dispatches every click this activity registered itself for: the edit toggle, the two tab
     * buttons, select-all and delete.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Toggling edit also locks pager swiping; the current page's RecyclerView is reached
            // through the pager adapter's stored page view.
            case R.id.file_btn_edit:
                //进入可编辑模式
                isEdit = !isEdit;
                mViewPager.setScrollable(!isEdit);//编辑模式下不让滑动。
                RecyclerView recyclerView = (RecyclerView) ((FilePagerAdapter) mViewPager.getAdapter()).getItem(mViewPager.getCurrentItem())
                        .findViewById(R.id.recyclerView);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                List<RecyclerBean> mList = new ArrayList<>();
                // mList points at the flat bean list of the page being edited, so positions found
                // in it are that grid's adapter positions.
                if (mViewPager.getCurrentItem() == 0) {//如果是照片
                    mList = mPhotoRecyclerList;
                } else {//如果视频
                    mList = mVideoRecyclerList;
                }
                if (isEdit) {
                    mShade.setVisibility(View.VISIBLE);
                    mEditBtn.setText(R.string.public_cancel);//cancel是取消视频编辑模式
                    mToolLayout.setVisibility(View.VISIBLE);
                    // Delete starts disabled and only becomes active once a cell, a header group
                    // or select-all adds a file.
                    mDeleteBtn.setEnabled(false);
                    mDeleteBtn.setSelected(true);
                    mSelectorBtn.setSelected(false);
                    mBack.setVisibility(View.INVISIBLE);
                } else {
                    mBack.setVisibility(View.VISIBLE);
                    mShade.setVisibility(View.GONE);
                    mEditBtn.setText(R.string.me_edit);//edit是编辑
                    mToolLayout.setVisibility(View.GONE);
                    // When leaving edit, each checked file's bean is found and its check mark is
                    // hidden. indexOf finds the bean's own position because RecyclerBean keeps
                    // Object's identity equality, and the file is removed from the selection
                    // through the iterator so the loop stays valid.
                    for (Iterator<File> fileIter = mCheckedFile.iterator(); fileIter.hasNext(); ) {
                        //先更新此文件对应的itemview，再移除mCheckedFile中的file对象
                        File file = fileIter.next();
                        for (RecyclerBean bean : mList) {
                            if (bean.file != null) {
                                if (file.getAbsolutePath() == bean.file.getAbsolutePath()) {
                                    int position = mList.indexOf(bean);//此view的position
                                    fileIter.remove();
                                    RecyclerViewAdapter.ItemViewHolder holder = (RecyclerViewAdapter.ItemViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                                    // A null holder means the position is not laid out;
                                    // notifyItemChanged makes it rebind on a later layout pass,
                                    // which runs after the clear below, so it draws without a
                                    // check mark.
                                    if (holder == null) {
                                        adapter.notifyItemChanged(position);
                                    } else {
                                        holder.mCheckView.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    }
                    mCheckedFile.clear();//清空checklist
                }
                // Headers show the "select" text while editing and their file count otherwise;
                // off-screen headers are refreshed through notifyItemChanged so they rebind the
                // same way.
                for (RecyclerBean bean : mList) {//更新刷新标题计数栏的状态
                    if (bean.file == null) {
                        int position = mList.indexOf(bean);
                        RecyclerViewAdapter.ItemViewHolder holder = (RecyclerViewAdapter.ItemViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                        if (holder != null) {
                            if (isEdit) {
                                holder.mCount.setSelected(false);
                                holder.mCount.setText(R.string.me_pic_elect);
                            } else {
                                holder.mCount.setSelected(true);
                                holder.mCount.setText(bean.count);
                            }
                        } else {
                            adapter.notifyItemChanged(position);
                        }
                    }
                }
                break;
            case R.id.btn_photo:
                // Page switching is blocked while editing, and the shared selection is cleared so
                // it never carries files from the other page.
                if (!isEdit) {//只有在非编辑状态下，导航栏图片视频按钮可以使用。
                    mBtnVideo.setSelected(false);
                    mBtnPhoto.setSelected(true);
                    mCheckedFile.clear();
                    mViewPager.setCurrentItem(0);
                }
                break;
            case R.id.btn_video:
                if (!isEdit) {//只有在非编辑状态下，导航栏图片视频按钮可以使用。
                    mBtnVideo.setSelected(true);
                    mBtnPhoto.setSelected(false);
                    mCheckedFile.clear();
                    mViewPager.setCurrentItem(1);
                }
                break;
            case R.id.select_all_pic:
                //选择所有按钮的点击方法。
                isSelecteAll = !isSelecteAll;
                // Select-all replaces the selection with every file on the current page, or
                // empties it, then rebinds the whole grid so each cell's check mark and each
                // header's label follow mCheckedFile.
                mSelectorBtn.setSelected(isSelecteAll);
                mCheckedFile.clear();
                if (isSelecteAll) {
                    if (mViewPager.getCurrentItem() == 0) {//照片模式
                        mCheckedFile.addAll(mPhotoList);
                    } else {
                        mCheckedFile.addAll(mVideoFiles);
                    }
                    mDeleteBtn.setEnabled(true);
                    mDeleteBtn.setSelected(false);
                    mSelectorText.setText(R.string.me_pic_diselect);
                } else {
                    mDeleteBtn.setEnabled(false);
                    mDeleteBtn.setSelected(true);
                    mSelectorText.setText(R.string.me_pic_elect);
                }
                //更新每个item上的选中按钮.
                recyclerView = (RecyclerView) ((FilePagerAdapter) mViewPager.getAdapter()).getItem(mViewPager.getCurrentItem())
                        .findViewById(R.id.recyclerView);
                recyclerView.getAdapter().notifyDataSetChanged();
                break;
            case R.id.delete_pic:
                if (mCheckedFile != null && mCheckedFile.size() > 0) {
                    // The dialog is opened only when at least one file is selected.
                    onConfirmDeletePhoto();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows a non-cancelable confirmation whose title depends on the page and on whether more than
     * one file is selected. On confirm it deletes every existing checked file through the account,
     * reloads with initFile, and then either stays in edit mode with the grid refreshed or, if the
     * page is now empty, hides the grid, shows the empty text and leaves edit mode with the edit
     * button disabled.
     */
    void onConfirmDeletePhoto() {
        final RealViewDialog dlg = new RealViewDialog(FileActivity.this);
        dlg.setCancelable(false);
        dlg.mTitle.setVisibility(View.VISIBLE);
        if (mViewPager.getCurrentItem() == 0) {
            if (mCheckedFile.size() > 1) {
                dlg.mTitle.setText(R.string.notice_delete_photos_title);
            } else {
                dlg.mTitle.setText(R.string.notice_delete_photo_title);
            }
        } else {
            if (mCheckedFile.size() > 1) {
                dlg.mTitle.setText(R.string.notice_delete_files_title);
            } else {
                dlg.mTitle.setText(R.string.notice_delete_file_title);
            }
        }

        dlg.mText1.setVisibility(View.GONE);
        dlg.mText2.setVisibility(View.GONE);
        dlg.mButton2.setText(R.string.confirm);
        dlg.mButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
                // Null entries and files that no longer exist are skipped; the outcome of each
                // deletion is not checked.
                for (File file : mCheckedFile) {
                    if (file != null) {
                        if (file.exists()) {
                            mAccount.deleteMediaStore(file);
                        }
                    }
                }//循环删除，如果是文件不存在就不处理。
                //执行刷新view的逻辑
                initFile();
                RecyclerView recyclerView = (RecyclerView) ((FilePagerAdapter) mViewPager.getAdapter()).getItem(mViewPager.getCurrentItem())
                        .findViewById(R.id.recyclerView);
                if (mViewPager.getCurrentItem() == 0) {
                    // Files remain, so the screen goes back to edit mode with an empty selection,
                    // because initFile cleared mCheckedFile.
                    if (mPhotoList.size() > 0) {
                        recyclerView.getAdapter().notifyDataSetChanged();//刷新那些尾部的项目
                        mEditBtn.setText(R.string.public_cancel);//cancel是取消视频编辑模式
                        isEdit = true;
                        mShade.setVisibility(View.VISIBLE);
                        mViewPager.setScrollable(!isEdit);//编辑模式下不让滑动。
                        mToolLayout.setVisibility(View.VISIBLE);
                    } else {
                        // The page now has no files, so it switches to the same empty layout
                        // FilePagerAdapter.initData uses for a list that starts out empty.
                        recyclerView.setVisibility(View.GONE);
                        ((FilePagerAdapter) mViewPager.getAdapter()).getItem(mViewPager.getCurrentItem())
                                .findViewById(R.id.text).setVisibility(View.VISIBLE);
                        isEdit = false;
                        mBack.setVisibility(View.VISIBLE);
                        mViewPager.setScrollable(!isEdit);
                        mToolLayout.setVisibility(View.GONE);
                        mEditBtn.setText(R.string.me_edit);
                        mEditBtn.setEnabled(false);
                        mEditBtn.setTextColor(0x99ffffff);
                        mShade.setVisibility(View.GONE);
                    }
                } else {
                    if (mVideoFiles.size() > 0) {
                        recyclerView.getAdapter().notifyDataSetChanged();//刷新那些尾部的项目
                        mEditBtn.setText(R.string.public_cancel);//cancel是取消视频编辑模式
                        isEdit = true;
                        mShade.setVisibility(View.VISIBLE);
                        mViewPager.setScrollable(isEdit ? false : true);//编辑模式下不让滑动。
                        mToolLayout.setVisibility(View.VISIBLE);
                    } else {
                        recyclerView.setVisibility(View.GONE);
                        ((FilePagerAdapter) mViewPager.getAdapter()).getItem(mViewPager.getCurrentItem())
                                .findViewById(R.id.text).setVisibility(View.VISIBLE);
                        isEdit = false;
                        mBack.setVisibility(View.VISIBLE);
                        mViewPager.setScrollable(true);
                        mToolLayout.setVisibility(View.GONE);
                        mEditBtn.setText(R.string.me_edit);
                        mEditBtn.setEnabled(false);
                        mEditBtn.setTextColor(0x99ffffff);
                        mShade.setVisibility(View.GONE);
                    }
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

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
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
     * Reloads only when the returned intent carries REFRESH set to true; the request and result
     * codes are not examined. After the grid rebinds, a page that became empty switches to its
     * empty text and leaves edit mode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        //初始化数据，刷新view界面
        super.onActivityResult(requestCode, resultCode, data);
        boolean isRefresh = data != null && data.getBooleanExtra(REFRESH, false);
        if (isRefresh) {
            //执行刷新view的逻辑
            initFile();
            RecyclerView recyclerView = (RecyclerView) ((FilePagerAdapter) mViewPager.getAdapter()).getItem(mViewPager.getCurrentItem())
                    .findViewById(R.id.recyclerView);
            recyclerView.getAdapter().notifyDataSetChanged();
            if (mViewPager.getCurrentItem() == 0) {
                if (mPhotoList.isEmpty()) {
                    recyclerView.setVisibility(View.GONE);
                    ((FilePagerAdapter) mViewPager.getAdapter()).getItem(mViewPager.getCurrentItem())
                            .findViewById(R.id.text).setVisibility(View.VISIBLE);
                    isEdit = false;
                    mViewPager.setScrollable(!isEdit);
                    mToolLayout.setVisibility(View.GONE);
                    mEditBtn.setText(R.string.me_edit);
                    mEditBtn.setEnabled(false);
                    mEditBtn.setTextColor(0x99ffffff);
                    mShade.setVisibility(View.GONE);
                }

            } else {
                if (mVideoFiles.isEmpty()) {
                    recyclerView.setVisibility(View.GONE);
                    ((FilePagerAdapter) mViewPager.getAdapter()).getItem(mViewPager.getCurrentItem())
                            .findViewById(R.id.text).setVisibility(View.VISIBLE);
                    isEdit = false;
                    mViewPager.setScrollable(isEdit ? false : true);
                    mToolLayout.setVisibility(View.GONE);
                    mEditBtn.setText(R.string.me_edit);
                    mEditBtn.setEnabled(false);
                    mEditBtn.setTextColor(0x99ffffff);
                    mShade.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * While editing, back leaves edit mode instead of the screen: it clears the selection and
     * rebinds the current grid so every check mark disappears; otherwise it behaves as normal
     * back.
     */
    @Override
    public void onBackPressed() {
        if (isEdit) {
            isEdit = false;
            mViewPager.setScrollable(true);
            mBack.setVisibility(View.VISIBLE);
            mShade.setVisibility(View.GONE);
            mEditBtn.setText(R.string.me_edit);//edit是编辑
            mToolLayout.setVisibility(View.GONE);
            mCheckedFile.clear();
            RecyclerView recyclerView = (RecyclerView) ((FilePagerAdapter) mViewPager.getAdapter()).getItem(mViewPager.getCurrentItem())
                    .findViewById(R.id.recyclerView);
            recyclerView.getAdapter().notifyDataSetChanged();//刷新那些尾部的项目
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Holds exactly two page views built once by initData, with index 0 for photos and 1 for
     * videos. instantiateItem and destroyItem add and remove the stored views, so the same
     * RecyclerView instances survive page changes and the activity can reach them through getItem.
     */
    class FilePagerAdapter extends PagerAdapter {
        List<View> RecyclerViewList = new ArrayList<>();
        /**
         * Must match the span size of 4 given to headers and the quarter-width cell height set
         * while binding.
         */
        public static final int COLUMNCOUNT = 4;
        public static final int MAGIN_ITEM = 5;

        FilePagerAdapter() {
            initData();
        }

        public View getItem(int position) {
            // Returns null for a position beyond the two pages instead of throwing.
            return position >= getCount() ? null : RecyclerViewList.get(position);
        }

        @Override
        public int getCount() {
            return RecyclerViewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page's key object is its own view, as returned by instantiateItem.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(RecyclerViewList.get(position));
            return RecyclerViewList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(RecyclerViewList.get(position));
        }

        /**
         * Inflates both pages from one layout that holds a grid and an empty-state text, and
         * enables the grid only when that page has files. Each grid gets its layout manager before
         * its adapter, which onAttachedToRecyclerView relies on when it casts the manager.
         */
        void initData() {
            RecyclerViewList.clear();
            View PictureView = View.inflate(FileActivity.this.getApplicationContext(), R.layout.item_no_pic_video_layout, null);
            View videoView = View.inflate(FileActivity.this.getApplicationContext(), R.layout.item_no_pic_video_layout, null);
            if (!mPhotoRecyclerList.isEmpty()) {
                PictureView.findViewById(R.id.recyclerView).setVisibility(View.VISIBLE);
                PictureView.findViewById(R.id.text).setVisibility(View.GONE);
                RecyclerView recyclerView = (RecyclerView) PictureView.findViewById(R.id.recyclerView);
                GridLayoutManager manager = new GridLayoutManager(recyclerView.getContext(), COLUMNCOUNT);
                // Spacing comes from the padding_small dimension and is applied to the left and
                // bottom of every cell.
                recyclerView.addItemDecoration(new SpaceItemDecoration((int) getResources().getDimension(R.dimen.padding_small)));
                recyclerView.setLayoutManager(manager);
                RecyclerViewAdapter adapter = new RecyclerViewAdapter(true);
                recyclerView.setAdapter(adapter);
                PictureView.findViewById(R.id.text).setVisibility(View.GONE);
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                    }
                });
                recyclerView.addOnScrollListener(new MyRecyclerOnScrollListener());
            } else {
                PictureView.findViewById(R.id.recyclerView).setVisibility(View.GONE);
                PictureView.findViewById(R.id.text).setVisibility(View.VISIBLE);
            }

            if (!mVideoFiles.isEmpty()) {
                videoView.findViewById(R.id.recyclerView).setVisibility(View.VISIBLE);
                videoView.findViewById(R.id.text).setVisibility(View.GONE);
                RecyclerView rccyclerView = (RecyclerView) videoView.findViewById(R.id.recyclerView);
                GridLayoutManager manager = new GridLayoutManager(rccyclerView.getContext(), COLUMNCOUNT);
                rccyclerView.addItemDecoration(new SpaceItemDecoration((int) getResources().getDimension(R.dimen.padding_small)));
                rccyclerView.setLayoutManager(manager);
                RecyclerViewAdapter adapter = new RecyclerViewAdapter(false);
                rccyclerView.setAdapter(adapter);
                videoView.findViewById(R.id.text).setVisibility(View.GONE);
                rccyclerView.addOnScrollListener(new MyRecyclerOnScrollListener());
            } else {
                videoView.findViewById(R.id.recyclerView).setVisibility(View.GONE);
                videoView.findViewById(R.id.text).setVisibility(View.VISIBLE);
            }
            // The insertion order fixes photos at index 0 and videos at index 1, which every check
            // of getCurrentItem() == 0 depends on.
            RecyclerViewList.add(PictureView);
            RecyclerViewList.add(videoView);
        }
    }

    /**
     * One instance per page; isPhotoView chooses which flat bean list and which group map it
     * reads, and adapter positions map one-to-one onto that list.
     */
    class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        LayoutInflater mInflater = LayoutInflater.from(FileActivity.this.getApplication());
        boolean isPhotoView;

        public RecyclerViewAdapter(boolean isPhotoView) {
            this.isPhotoView = isPhotoView;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Casts the grid's own layout params to read its margins, so the grid must sit in a
            // parent whose params carry margins.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) parent.getLayoutParams();
            mGridWidth = parent.getWidth() - lp.leftMargin - lp.rightMargin;
            View view = mInflater.inflate(R.layout.item_recycle_myfile, parent, false);
            return new ItemViewHolder(view);
        }

        /**
         * Sets the cell height, binds either the header part or the content part, records the
         * page's last bound header, syncs the select-all text, check mark and duration, and then
         * attaches fresh click listeners that capture this position's bean.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            RecyclerBean bean;
            if (isPhotoView) {
                bean = mPhotoRecyclerList.get(position);
            } else {
                bean = mVideoRecyclerList.get(position);
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemViewHolder.mContentLayout.getLayoutParams();
            // With a grid width of 1080 pixels each cell's content is 270 pixels tall, the same as
            // a column's width before spacing.
            params.height = mGridWidth / 4;
            itemViewHolder.mContentLayout.setLayoutParams(params);
            if (bean.file == null) {//加载头
                itemViewHolder.mContentLayout.setVisibility(View.GONE);
                itemViewHolder.mTitleLayout.setVisibility(View.VISIBLE);
                itemViewHolder.mCount.setText(bean.count);
                itemViewHolder.mTime.setText(bean.time);
                itemViewHolder.mCount.setSelected(true);
                if (isPhotoView) {
                    mTempHolder = itemViewHolder;
                } else {
                    mTempVideoHolder = itemViewHolder;
                }

                // While editing, a header offers "deselect" when every file in its date group is
                // already selected, and "select" otherwise.
                if (isEdit) {//标题设置
                    itemViewHolder.mCount.setSelected(false);
                    List<File> mFiles;
                    if (isPhotoView) {
                        mFiles = mPhotoMap.get(bean.time);
                    } else {
                        mFiles = mVideoMap.get(bean.time);
                    }
                    if (mCheckedFile.containsAll(mFiles)) {//如果是完全选择，显示反选
                        itemViewHolder.mCount.setText(R.string.me_pic_diselect);
                    } else {
                        itemViewHolder.mCount.setText(R.string.me_pic_elect);
                    }
                }
            } else {//加载主体内容
                itemViewHolder.mTitleLayout.setVisibility(View.GONE);
                itemViewHolder.mContentLayout.setVisibility(View.VISIBLE);
                itemViewHolder.setItem(bean);
            }
            // Every cell, headers included, keeps the header holder most recently bound on this
            // page; the tap handlers compare that header's time text with the cell's group label
            // before changing its text.
            if (isPhotoView) {
                itemViewHolder.mTitlebean = mTempHolder;
            } else {
                itemViewHolder.mTitlebean = mTempVideoHolder;
            }
            // Compares sizes only: when the selection holds as many files as the page, the label
            // switches to "deselect all".
            if (isPhotoView && mCheckedFile.size() == mPhotoList.size()
                    || (!isPhotoView && mCheckedFile.size() == mVideoFiles.size())) {
                mSelectorText.setText(R.string.me_pic_diselect_all);
            } else {
                mSelectorText.setText(R.string.me_pic_select_all);
            }
            if (mCheckedFile.contains(bean.file)) {
                itemViewHolder.mCheckView.setVisibility(View.VISIBLE);
            } else {
                itemViewHolder.mCheckView.setVisibility(View.GONE);
            }
            // Photo cells hide the bottom bar, while video cells show it and receive their
            // duration text; header cells of the video page have no file and keep whatever text
            // the view already had.
            if (isPhotoView) {
                itemViewHolder.mShadowView.setVisibility(View.GONE);
            } else {
                itemViewHolder.mPlayDuration.setVisibility(View.VISIBLE);
                if (bean.file != null) {
                    itemViewHolder.mPlayDuration.setText(bean.duration);
                }
            }
            // Copied into a final local so the listeners below can capture the bean bound to this
            // position.
            final RecyclerBean bean1 = bean;

            // Header taps act only in edit mode, where they select or deselect the header's whole
            // date group at once.
            itemViewHolder.mCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isEdit) {//标题反选所有逻辑
                        RecyclerView recyclerView = (RecyclerView) ((FilePagerAdapter) mViewPager.getAdapter())
                                .getItem(mViewPager.getCurrentItem()).findViewById(R.id.recyclerView);
                        List<File> mFiles;
                        List<RecyclerBean> listBean;
                        if (isPhotoView) {//分为照片视频两个集合
                            mFiles = mPhotoMap.get(bean1.time);
                            listBean = mPhotoRecyclerList;
                        } else {
                            mFiles = mVideoMap.get(bean1.time);
                            listBean = mVideoRecyclerList;
                        }
                        //（1）如果全包含，去掉。
                        if (mCheckedFile.containsAll(mFiles)) {
                            // The whole group was already selected, so it is removed; visible
                            // cells lose their check mark immediately and off-screen ones are
                            // rebound later.
                            mCheckedFile.removeAll(mFiles);
                            for (RecyclerBean bean : listBean) {//刷新所有此标题下的view恢复其未选中状态
                                for (File file : mFiles) {//需要更新的文件
                                    if (bean.file != null) {
                                        if (bean.file.getAbsolutePath() == file.getAbsolutePath()) {
                                            int position = listBean.indexOf(bean);//此view的position
                                            ItemViewHolder holder = (ItemViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                                            if (holder == null) {
                                                notifyItemChanged(position);
                                            } else {
                                                holder.mCheckView.setVisibility(View.GONE);
                                            }
                                        }
                                    }
                                }
                                if (bean.file == null) {
                                    itemViewHolder.mCount.setText(R.string.me_pic_elect);
                                }
                            }

                        } else {//如果有不包含，全添加。
                            // Otherwise each missing file of the group is added and marked; with a
                            // group of 3 and 1 already checked, the other 2 are added and all 3
                            // end up checked.
                            for (File file : mFiles) {
                                if (!mCheckedFile.contains(file)) {
                                    //（2）如果没包含加入
                                    mCheckedFile.add(file);
                                    for (RecyclerBean bean : listBean) {//刷新此标题下对应的view为选中状态
                                        if (bean.file != null) {
                                            if (bean.file.getAbsolutePath().equals(file.getAbsolutePath())) {
                                                int position = listBean.indexOf(bean);//此view的position
                                                ItemViewHolder holder = (ItemViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                                                if (holder == null) {
                                                    notifyItemChanged(position);
                                                } else {
                                                    holder.mCheckView.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        }
                                        if (bean.file == null) {
                                            itemViewHolder.mCount.setText(R.string.me_pic_diselect);//反选
                                        }
                                    }
                                }
                            }
                        }

                        // The delete button follows whether anything is selected, and the selector
                        // text follows whether every file on this page is selected.
                        if (mCheckedFile.isEmpty()) {
                            mDeleteBtn.setEnabled(false);
                            mDeleteBtn.setSelected(true);
                        } else {
                            mDeleteBtn.setEnabled(true);
                            mDeleteBtn.setSelected(false);
                        }
                        if (isPhotoView) {
                            if (mCheckedFile.containsAll(mPhotoList)) {
                                mSelectorText.setText(R.string.me_pic_diselect_all);
                            } else {
                                mSelectorText.setText(R.string.me_pic_select_all);
                            }
                        } else {
                            if (mCheckedFile.containsAll(mVideoFiles)) {
                                mSelectorText.setText(R.string.me_pic_diselect_all);
                            } else {
                                mSelectorText.setText(R.string.me_pic_select_all);
                            }
                        }
                    }
                }
            });

            itemViewHolder.mContentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press on any content cell enters edit mode and selects that cell;
                    // notifyDataSetChanged then rebinds every cell so headers switch to their
                    // select labels.
                    mToolLayout.setVisibility(View.VISIBLE);
                    mEditBtn.setText(R.string.public_cancel);
                    isEdit = true;
                    mBack.setVisibility(View.INVISIBLE);
                    mShade.setVisibility(View.VISIBLE);
                    mViewPager.setScrollable(!isEdit);//编辑模式下不让滑动。
                    itemViewHolder.mCheckView.setVisibility(View.VISIBLE);
                    mCheckedFile.add(bean1.file);
                    mDeleteBtn.setEnabled(true);
                    mDeleteBtn.setSelected(false);
                    notifyDataSetChanged();//刷新那些尾部的项目

                    List<File> mFiles;
                    if (isPhotoView) {
                        mFiles = mPhotoMap.get(bean1.time);
                    } else {
                        mFiles = mVideoMap.get(bean1.time);
                    }
                    ItemViewHolder holder;
                    if (isPhotoView) {
                        holder = mTempHolder;
                    } else {
                        holder = mTempVideoHolder;
                    }
                    // If this file completes its group, as with a one-file group, the group's
                    // header reads "deselect"; both the cell's recorded header and the page's last
                    // bound header are tried, and each is changed only if its time text names this
                    // group.
                    if (mCheckedFile.containsAll(mFiles)) {//如果是完全选择，显示反选
                        mSelectorText.setText(R.string.me_pic_diselect);
                        if (bean1.time == itemViewHolder.mTitlebean.mTime.getText().toString()) {
                            itemViewHolder.mTitlebean.mCount.setText(R.string.me_pic_diselect);
                        }
                        if (bean1.time == holder.mTime.getText().toString()) {
                            holder.mCount.setText(R.string.me_pic_diselect);
                        }
                    }
                    // Returning true reports the long press as consumed, so no click follows it.
                    return true;
                }
            });

            itemViewHolder.mContentLayout.setOnClickListener(new View.OnClickListener() {
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onClick(View v) {
                    // In edit mode a tap toggles the cell, using the check mark's visibility as
                    // its state; otherwise it opens the photo browser or video player for this
                    // file.
                    if (isEdit) {
                        if (itemViewHolder.mCheckView.isShown()) {
                            itemViewHolder.mCheckView.setVisibility(View.GONE);
                            for (Iterator<File> it = mCheckedFile.iterator(); it.hasNext(); ) {
                                File file = it.next();
                                // Removal is by reference, matching the File object that long
                                // press, tap, header tap or select-all added from the same lists.
                                if (file == bean1.file) {
                                    it.remove();
                                }
                            }
                        } else {
                            itemViewHolder.mCheckView.setVisibility(View.VISIBLE);
                            mCheckedFile.add(bean1.file);
                        }

                        if (mCheckedFile.size() > 0) {
                            mDeleteBtn.setEnabled(true);
                            mDeleteBtn.setSelected(false);
                        } else {
                            mDeleteBtn.setEnabled(false);
                            mDeleteBtn.setSelected(true);
                        }

                        List<File> list;
                        if (isPhotoView) {
                            list = mPhotoList;
                        } else {
                            list = mVideoFiles;
                        }
                        // Recomputes the select-all flag from counts: 3 of 5 selected gives false,
                        // and 5 of 5 gives true.
                        if (mCheckedFile.size() >= 0 && mCheckedFile.size() < list.size()) {
                            isSelecteAll = false;
                        } else if (list.size() == mCheckedFile.size()) {
                            isSelecteAll = true;
                        }
                        mSelectorBtn.setSelected(isSelecteAll);
                        List<File> mFiles;
                        if (isPhotoView) {
                            mFiles = mPhotoMap.get(bean1.time);
                        } else {
                            mFiles = mVideoMap.get(bean1.time);
                        }
                        ItemViewHolder holder;
                        if (isPhotoView) {
                            holder = mTempHolder;
                        } else {
                            holder = mTempVideoHolder;
                        }
                        // Fully selected groups show "deselect" on their header and partly
                        // selected ones show "select", for whichever of the two header holders
                        // currently shows this group's label.
                        if (mCheckedFile.containsAll(mFiles)) {//完全包含，显示反选
                            if (bean1.time == itemViewHolder.mTitlebean.mTime.getText().toString()) {
                                itemViewHolder.mTitlebean.mCount.setText(R.string.me_pic_diselect);
                            }
                            if (bean1.time == holder.mTime.getText().toString()) {
                                holder.mCount.setText(R.string.me_pic_diselect);
                            }
                        } else {
                            if (bean1.time.equals(itemViewHolder.mTitlebean.mTime.getText().toString())) {
                                itemViewHolder.mTitlebean.mCount.setText(R.string.me_pic_elect);
                            }
                            if (bean1.time.equals(holder.mTime.getText().toString())) {
                                holder.mCount.setText(R.string.me_pic_elect);
                            }
                        }
                        if (isPhotoView) {
                            if (mCheckedFile.containsAll(mPhotoList)) {
                                mSelectorText.setText(R.string.me_pic_diselect_all);
                            } else {
                                mSelectorText.setText(R.string.me_pic_select_all);
                            }
                        } else {
                            if (mCheckedFile.containsAll(mVideoFiles)) {
                                mSelectorText.setText(R.string.me_pic_diselect_all);
                            } else {
                                mSelectorText.setText(R.string.me_pic_select_all);
                            }
                        }
                    } else {
                        // The viewer gets the absolute path as an extra and returns through
                        // onActivityResult, which reloads if the viewer set REFRESH.
                        if (isPhotoView) {
                            Intent intent = new Intent(FileActivity.this, PhotoBrowserActivity.class);
                            intent.putExtra("pic_path", bean1.file.getAbsolutePath());
                            startActivityForResult(intent, RequestPhotoBrowser);//第二个参数只是唯一标识，在返回时再次传入判断
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        } else {
                            Intent intent = new Intent(FileActivity.this, VideoPlayActivity.class);
                            intent.putExtra("video_path", bean1.file.getAbsolutePath());
                            startActivityForResult(intent, RequestVideoPlay);//第二个参数只是唯一标识，在返回时再次传入判断
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }


                    }
                }
            });

        }

        /**
         * Counts header beans as well as files, because both occupy adapter positions.
         */
        @Override
        public int getItemCount() {
            //判断是哪一种view
            return isPhotoView ? mPhotoRecyclerList.size() : mVideoRecyclerList.size();
        }

        /**
         * The span lookup is installed when the adapter attaches, which works because initData
         * sets the GridLayoutManager before calling setAdapter.
         */
        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {//标题占满一行，文件占一格
                    RecyclerBean bean;
                    if (isPhotoView) {
                        bean = mPhotoRecyclerList.get(position);
                    } else {
                        bean = mVideoRecyclerList.get(position);
                    }
                    // A header spans all 4 columns, forcing its group to start on a new row, while
                    // a file takes one column.
                    return bean.file == null ? 4 : 1;
                }
            });
        }

        /**
         * Each cell inflates one layout containing both a header part and a content part, and
         * binding shows one and hides the other.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            View mTitleLayout;
            View mContentLayout;
            ImageView mImageView;
            TextView mTime;
            TextView mCount;
            View mCheckView;
            /**
             * Reference to the header holder most recently bound when this cell was bound, used to
             * update that header's label after a tap.
             */
            ItemViewHolder mTitlebean;
            TextView mPlayDuration;
            View mShadowView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                mTitleLayout = itemView.findViewById(R.id.title);
                mContentLayout = itemView.findViewById(R.id.content);
                mImageView = (ImageView) itemView.findViewById(R.id.alarm_video_img);
                mTime = (TextView) itemView.findViewById(R.id.time_text);
                mCount = (TextView) itemView.findViewById(R.id.count);
                mCheckView = itemView.findViewById(R.id.checked_img);
                mPlayDuration = (TextView) itemView.findViewById(R.id.video_play_btn);
                mShadowView = itemView.findViewById(R.id.bottom);
            }

            /**
             * Uses the cached thumbnail when its file exists; otherwise it decodes the original
             * file at a reduced size and, once loaded, saves the result as the thumbnail, so later
             * binds of the same file take the cached branch.
             */
            public void setItem(@NonNull final RecyclerBean item) {
                // Start time used only for the load-time logs; dividing the nanosecond difference
                // by 1,000,000 gives milliseconds.
                final long loadStart = System.nanoTime();
                if (item.thumbnail != null && item.thumbnail.exists()) {
                    //读取磁盘缓存
                    Uri fileUri = Uri.fromFile(item.thumbnail);
                    ImageLoader.getInstance().displayImage(Uri.decode(fileUri.toString()),
                            mImageView, mOptions, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    android.util.Log.i(TAG, "加载\"" + imageUri + "\" "
                                            + loadedImage.getWidth() + "*" + loadedImage.getHeight()
                                            + ", 用时" + ((System.nanoTime() - loadStart) / 1000000) + "ms");
                                }
                            });
                } else {
                    //初始化生成
                    int w = MAX_THUMBNAIL_SIZE;
                    // The view reports 0 before its first layout, so the 256 cap is kept; a
                    // laid-out 200 by 200 view requests 200 by 200 instead.
                    if (mImageView.getWidth() > 0)
                        w = Math.min(w, mImageView.getWidth());
                    int h = MAX_THUMBNAIL_SIZE;
                    if (mImageView.getHeight() > 0)
                        h = Math.min(h, mImageView.getHeight());
                    Log.i(TAG, "w == " + w + "  h ==" + h);
                    Uri fileUri = Uri.fromFile(item.file);
                    ImageLoader.getInstance().displayImage(Uri.decode(fileUri.toString()),
                            new ImageViewAware(mImageView), mOptions, new ImageSize(w, h),
                            new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    saveThumbnail(loadedImage, item);
                                    android.util.Log.i(TAG, "加载\"" + imageUri + "\" "
                                            + loadedImage.getWidth() + "*" + loadedImage.getHeight()
                                            + ", 用时" + ((System.nanoTime() - loadStart) / 1000000) + "ms");
                                }
                            }, null);
                }
            }

            /**
             * 保存缩略图。
             *
             * @param thumbnail
             * @param item
             */
            private void saveThumbnail(@NonNull final Bitmap thumbnail, @NonNull final RecyclerBean item) {
                // Writes the decoded bitmap to the bean's thumbnail path as JPEG at quality 80 on
                // a background task, so the disk write stays off the main thread; the stream is
                // closed in finally even if writing fails.
                AsyncTask task = new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(item.thumbnail);
                            thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, out);
                            android.util.Log.i(TAG, "保存\"" + item.file + "\"缩略图"
                                    + thumbnail.getWidth() + "*" + thumbnail.getHeight());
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
        }
    }

    /**
     * Describes one grid position: a null file marks a date header, whose count holds the group
     * size as text. File beans carry an empty count, their thumbnail cache path and, for videos,
     * the duration text, and every bean carries its group's date label in time.
     */
    class RecyclerBean {
        File file;
        File thumbnail; //缩略图.
        String duration;
        String count;
        String time;
    }

    /**
     * Gives every cell the same spacing on its left and bottom edges only, with no top or right
     * offset.
     */
    class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        int mSpace;

        public SpaceItemDecoration(int space) {
            this.mSpace = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.left = mSpace;
            outRect.bottom = mSpace;
        }
    }

    private class MyRecyclerOnScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE: {
                    break;
                }
                case RecyclerView.SCROLL_STATE_DRAGGING: {
                    break;
                }
            }
        }
    }

    /**
     * Opens the file with MediaExtractor and takes the KEY_DURATION, in microseconds, of the last
     * track whose MIME type starts with "video/", then formats it as minutes and seconds. For
     * 125,500,000 microseconds: 125,500 ms, 2 minutes and 5 seconds, giving "02:05"; minutes are
     * not wrapped into hours, so 3725 seconds gives "62:05".
     */
    private String getPlayTime(String muri) {
        long videoDuration = 0;
        MediaExtractor mediaExtractor = new MediaExtractor();
        try {
            mediaExtractor.setDataSource(muri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
            //得到MediaFormat;
            MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
            //读取mediaFormat的mime，检测各个音视频轨道（只检测视频）
            if (mediaFormat.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                //得到视频时长
                videoDuration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
            }
        }
        // The extractor is released before formatting, so the native resources are freed whatever
        // the tracks held.
        mediaExtractor.release();
        long durationMs = videoDuration / 1000;
        // Locale.US keeps the digits ASCII whatever the device language.
        String timeStr = String.format(Locale.US, "%02d:%02d", durationMs / 60000, (durationMs / 1000) % 60);
        Log.v(TAG, "timeStr === " + timeStr + "videoDuration = " + videoDuration);
        // A video shorter than one second, or one whose duration could not be read, would show
        // "00:00", so it is reported as "00:01" instead.
        if (TextUtils.equals(timeStr, "00:00")) {
            timeStr = "00:01";
        }
        return timeStr;
    }

}
