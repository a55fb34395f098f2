/*
 * Shows album files as a grid of thumbnails grouped under one header row per calendar day, with a
 * footer row that reports an image or video count. setAlbumFiles passes the list to the inner
 * adapter, which builds the day groups, a flat row list sorted oldest first and the footer, and
 * each view type is drawn by its own holder. An edit flag shared by the holders switches taps from
 * opening a file to toggling selection. Selecting a header or a thumbnail keeps the header flag,
 * the item flags and the selected-file list in step. The OnAlbumListener receives taps, long
 * presses and selection changes.
 */
package com.belsalin.hbydt.activity.me.album;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.util.AlbumFile;
import com.belsalin.hbydt.widget.RatioRelativeLayout;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import junit.framework.Assert;

/**
 * Title: AlbumThumbnailPageView <br>
 * Description: 相册缩略图页 <br>
 */
public class AlbumThumbnailPageView extends RelativeLayout {
    private static final String TAG = AlbumThumbnailPageView.class.getSimpleName();

    /**
     * Width in pixels used to derive the column count in the layout listener set up in initView.
     */
    private static final int MIN_ALBUM_GRID_COLUMN_WIDTH = 256; // 相册每列最小宽度
    private static final int MIN_ALBUM_GRID_COLUMN_COUNT = 3; // 相册每行最小列数量

    private TwinklingRefreshLayout mTwinklingRefreshLayout; // 内容
    private RecyclerView mRecyclerView; // 相册内容
    private View mNoContent; // 无内容
    private GridLayoutManager mGridLayoutManager; // 网格布局管理器

    private static final int VIEW_TYPE_NONE = 0; // 视图类型 - none
    /**
     * The image and video values equal AlbumFile.type codes, because setAlbumFiles copies
     * file.type straight into viewType.
     */
    private static final int VIEW_TYPE_IMAGE = 1; // 视图类型 - 图片
    private static final int VIEW_TYPE_VIDEO = 2; // 视图类型 - 视频
    private static final int VIEW_TYPE_GROUP = 100; // 视图类型 - 时间分组
    private static final int VIEW_TYPE_HEADER = 300; // 视图类型 - 头
    /**
     * Evaluates to 400, distinct from the group value 100 and the header value 300.
     */
    private static final int VIEW_TYPE_FOOTER = VIEW_TYPE_GROUP + VIEW_TYPE_HEADER; // 视图类型 - 尾部

    private AlbumAdapter mAlbumAdapter; // 相册适配器

    private SimpleDateFormat mDateFormat; // 时间格式化 - 短日期
    private SimpleDateFormat mFullDateFormat; // 时间格式化 - 完整日期

    /**
     * Read by the group and image holders when drawing and on each tap; change it through setEdit
     * so visible rows and the selected list are refreshed together.
     */
    boolean mIsEdit = false; // 是否编辑

    // Defines list clicked listener.
    private OnAlbumListener mOnAlbumListener = null; // 相册监听器

    public AlbumThumbnailPageView(Context context) {
        super(context);
        initView(context);
    }

    public AlbumThumbnailPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AlbumThumbnailPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(21)
    public AlbumThumbnailPageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * Date formats are built before inflating. The grid manager starts at the minimum column
     * count, and the layout listener replaces that once the real width is known.
     */
    private void initView(Context context) {
        mFullDateFormat = new SimpleDateFormat(getResources().getString(R.string.me_album_full_date), Locale.getDefault());
        mDateFormat = new SimpleDateFormat(getResources().getString(R.string.me_album_short_date), Locale.getDefault());

        View itemView = LayoutInflater.from(context).inflate(R.layout.item_album_thumbnail_page, this);
        mNoContent = itemView.findViewById(R.id.no_content);
        mTwinklingRefreshLayout = itemView.findViewById(R.id.twinkling_refresh_layout);
        mRecyclerView = itemView.findViewById(R.id.recycler_view);
        // Runs on layout passes, after initView has assigned mGridLayoutManager. The column count
        // is width / 256, but never below 3; for example 1080 px gives 4 columns, while 600 px
        // gives 2, which is raised to 3.
        mRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int layoutWidth = (right - left);
                int columnNum = Math.max((layoutWidth / MIN_ALBUM_GRID_COLUMN_WIDTH), MIN_ALBUM_GRID_COLUMN_COUNT);
                mGridLayoutManager.setSpanCount(columnNum);
            }
        });
        mGridLayoutManager = new GridLayoutManager(context, MIN_ALBUM_GRID_COLUMN_COUNT);
        // Day headers and the footer fill a whole row, so each day starts on a fresh row;
        // thumbnails take one cell.
        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int spanSize;
                switch (mAlbumAdapter.getItemViewType(position)) {
                    case VIEW_TYPE_GROUP:
                    case VIEW_TYPE_FOOTER: {
                        spanSize = mGridLayoutManager.getSpanCount();
                        break;
                    }
                    default: {
                        spanSize = 1;
                        break;
                    }
                }
                return spanSize;
            }
        });
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mAlbumAdapter = new AlbumAdapter();
        // Ids come from AlbumItem.getId, so RecyclerView can keep views matched to items across
        // notifyDataSetChanged.
        mAlbumAdapter.setHasStableIds(true);
        mRecyclerView.setAdapter(mAlbumAdapter);
    }

    /**
     * 加载更多完成
     */
    public void finishLoadMore() {
        mTwinklingRefreshLayout.finishLoadmore();
    }

    /**
     * 设置相册文件
     *
     * @param files 相册文件
     */
    public void setAlbumFiles(List<AlbumFile> files) {
        // A null or empty list only switches to the empty view; the adapter keeps whatever items
        // it already had.
        if (files != null && !files.isEmpty()) {
            mNoContent.setVisibility(GONE);
            mTwinklingRefreshLayout.setVisibility(VISIBLE);
            mAlbumAdapter.setAlbumFiles(files);
        } else {
            mNoContent.setVisibility(VISIBLE);
            mTwinklingRefreshLayout.setVisibility(GONE);
        }
    }

    /**
     * 获取相册文件列表
     *
     * @return 相册文件列表
     */
    public List<AlbumFile> getAlbumFiles() {
        // Returns the adapter's own list, which holds only images and videos and shrinks as items
        // are removed, so callers see later changes.
        return mAlbumAdapter.mFiles;
    }

    /**
     * 获取选中文件列表
     *
     * @return 选择的 - 文件列表
     */
    public List<AlbumFile> getSelectedAlbumFiles() {
        // Live list, updated by the holders' tap handlers and cleared by setEdit and by the
        // adapter's setAlbumFiles.
        return mAlbumAdapter.mSelectedFiles;
    }

    /**
     * 移除相册文件
     *
     * @param file 相册文件
     */
    public void removeAlbumFile(AlbumFile file) {
        // An unknown file yields -1, getItem turns that into null, and removeItem then does
        // nothing.
        int position = mAlbumAdapter.findItemPosition(file);
        AlbumItem albumItem = mAlbumAdapter.getItem(position);
        mAlbumAdapter.removeItem(albumItem);
    }

    /**
     * 滚动到对应的项目
     *
     * @param file 文件
     */
    public void scrollToPosition(AlbumFile file) {
        int position = mAlbumAdapter.findItemPosition(file);
        // Files not in the list are ignored rather than scrolling to -1.
        if (-1 != position) {
            mRecyclerView.scrollToPosition(position);
        }
    }

    /**
     * 滚动到首个项目
     */
    public void scrollToFirstPosition() {
        mRecyclerView.scrollToPosition(0);
    }

    /**
     * 滚动到最后项目
     */
    public void scrollToLastPosition() {
        // After setAlbumFiles, the last row is always the footer.
        mRecyclerView.scrollToPosition(mAlbumAdapter.getItemCount() - 1);
    }

    /**
     * 设置编辑状态
     *
     * @param edit 是否编辑
     */
    public void setEdit(boolean edit) {
        // Passing the current value does nothing, so a repeated setEdit(true) keeps the selection.
        if (mIsEdit != edit) {
            mIsEdit = edit;

            for (int i = 0; i < mAlbumAdapter.getItemCount(); i++) {
                AlbumItem albumItem = mAlbumAdapter.getItem(i);
                if (albumItem != null) {
                    // Leaving edit mode clears every item's flag, headers included.
                    if (!mIsEdit) {
                        albumItem.selected = false;
                    }

                    // Rows on screen are redrawn in place; rows without a bound holder are marked
                    // changed, so they redraw when next bound.
                    AlbumHolder holder = (AlbumHolder) mRecyclerView.findViewHolderForAdapterPosition(i);
                    if (holder != null) {
                        holder.updateView();
                    } else {
                        mAlbumAdapter.notifyItemChanged(i);
                    }
                }
            }

            // Runs on both transitions, so edit mode always starts with an empty selection list.
            mAlbumAdapter.mSelectedFiles.clear();
        }
    }

    /**
     * 设置相册监听器
     *
     * @param listener 相册监听器
     */
    public void setOnAlbumListener(OnAlbumListener listener) {
        mOnAlbumListener = listener;
    }

    /**
     * 相册项目
     */
    private class AlbumItem {
        /**
         * One row of the flat list: a day header (type 100, no file), a thumbnail (type 1 or 2,
         * with file) or the footer (type 400, no file, time 0). key is the day's local-midnight
         * millis as text, shared by a header and its thumbnails.
         */
        int viewType; // 视图类型
        AlbumFile albumFile = null; // 相册文件
        boolean selected = false; // 是否选中
        long timeMillis; // 时间(毫秒)
        String key; // key

        /**
         * 获取唯一id
         *
         * @return id
         */
        long getId() {
            // Computes (viewType * 31 + timeMillis) * 31 + file hash. The footer has time 0 and no
            // file, so its id is 400 * 31 * 31 = 384400; a header's id depends only on its type
            // and midnight time.
            long result = viewType;
            long prime = 31;
            result = result * prime + timeMillis;
            result = result * prime + ((albumFile != null) ? (albumFile.hashCode()) : 0);
            return result;
        }
    }

    /**
     * 相册持有类
     */
    private abstract class AlbumHolder extends RecyclerView.ViewHolder {
        public AlbumHolder(View itemView) {
            super(itemView);
        }

        /**
         * setItem binds a row; updateView redraws it from the bound item and the current edit
         * flag, and setEdit and the tap handlers call it directly on visible rows.
         */
        public abstract void setItem(AlbumItem item);

        public abstract void updateView();
    }

    /**
     * 相册组持有类
     */
    private class AlbumGroupHolder extends AlbumHolder {
        final TextView mDate; // 日期
        final TextView mSelect; // 选择

        /**
         * Header item of the bound day, replaced on each bind.
         */
        AlbumItem mItem; // 视图项目

        public AlbumGroupHolder(final View itemView) {
            super(itemView);
            mDate = itemView.findViewById(R.id.date);
            mSelect = itemView.findViewById(R.id.select);
            // The header's new state is applied to every entry in the day's group list, including
            // the header itself. Files are added only if not already listed, and removed
            // otherwise. The listener receives null because the change covers many files.
            mSelect.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mIsEdit) {
                        mItem.selected = !mItem.selected;
                        updateView();

                        List<AlbumItem> items = mAlbumAdapter.getGroupItems(mItem.key);
                        if (items != null) {
                            for (AlbumItem i : items) {
                                i.selected = mItem.selected;
                                // The header entry has no file, so it always takes the else
                                // branch.
                                if (i.selected && i.albumFile != null) {
                                    if (!mAlbumAdapter.mSelectedFiles.contains(i.albumFile)) {
                                        mAlbumAdapter.mSelectedFiles.add(i.albumFile);
                                    }
                                } else {
                                    mAlbumAdapter.mSelectedFiles.remove(i.albumFile);
                                }
                                int position = mAlbumAdapter.findItemPosition(i);
                                // Rows on screen are redrawn directly; the others are marked
                                // changed.
                                AlbumHolder holder = (AlbumHolder) mRecyclerView.findViewHolderForAdapterPosition(position);
                                if (holder != null) {
                                    holder.updateView();
                                } else {
                                    mAlbumAdapter.notifyItemChanged(position);
                                }
                            }
                        }

                        if (mOnAlbumListener != null) {
                            mOnAlbumListener.onSelectAlbum(null);
                        }
                    }
                }
            });
        }

        @Override
        public void setItem(AlbumItem item) {
            mItem = item;
            updateView();
        }

        @Override
        public void updateView() {
            if (mItem != null) {
                Calendar target = Calendar.getInstance();
                target.setTimeInMillis(mItem.timeMillis);
                Calendar now = Calendar.getInstance();

                String dateTime;
                // Dates in the current calendar year use the short format, otherwise the full one;
                // for example, a header from last December shown in January gets the full date.
                if (now.get(Calendar.YEAR) == target.get(Calendar.YEAR)) {
                    dateTime = mDateFormat.format(target.getTime());
                } else {
                    dateTime = mFullDateFormat.format(target.getTime());
                }
                mDate.setText(dateTime);

                if (mIsEdit) {
                    mSelect.setText(mItem.selected ?
                            R.string.me_pic_diselect :
                            R.string.me_pic_elect);
                    mSelect.setVisibility(VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the button's space in the row.
                    mSelect.setVisibility(INVISIBLE);
                }
            }
        }
    }

    /**
     * 相册图片持有类
     */
    private class AlbumImageHolder extends AlbumHolder {
        final RatioRelativeLayout mLayout; // 布局
        final ImageView mImageView; // 图片
        final TextView mVideoDuration; // 视频时长
        final View mVideoDurationBg; // 视频时长 - 背景
        final ImageView mSelect; // 选中
        final View mCover; // 覆盖

        /**
         * Compared by reference in setItem, so rebinding the same item skips reloading its image.
         */
        AlbumItem mItem; // 项目

        public AlbumImageHolder(View itemView, int gridColumnWidth) {
            super(itemView);
            mLayout = (RatioRelativeLayout) itemView;
            // Height follows width at ratio 1, giving square cells.
            mLayout.setLayoutRatioBasedWidth(1.f);
            mImageView = mLayout.findViewById(R.id.image_view);
            mVideoDuration = mLayout.findViewById(R.id.video_duration);
            mVideoDurationBg = mLayout.findViewById(R.id.video_duration_bg);
            mSelect = mLayout.findViewById(R.id.select);
            mCover = mLayout.findViewById(R.id.cover);
            // In edit mode a tap toggles selection; otherwise it opens the file through the
            // listener.
            mCover.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mIsEdit) {
                        onSelectItem();
                    } else {
                        if (mOnAlbumListener != null) {
                            mOnAlbumListener.onAlbumClick(mItem.albumFile);
                        }
                    }
                }
            });
            // Acts only outside edit mode, and returns true only when the listener consumes the
            // press. onSelectItem changes nothing unless mIsEdit is true, so the item is selected
            // only if the listener has switched edit mode on before returning.
            mCover.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    boolean handled;

                    if (!mIsEdit) {
                        if (mOnAlbumListener != null) {
                            handled = mOnAlbumListener.onAlbumLongClick(mItem.albumFile);
                            if (handled) {
                                onSelectItem();
                            }
                        } else {
                            handled = false;
                        }
                    } else {
                        handled = false;
                    }

                    return handled;
                }
            });
        }

        /**
         * Toggles this item, updates mSelectedFiles, then recomputes the day header. The header
         * ends up selected only if this item is now selected and every other thumbnail of the day
         * has the same flag. For example, with three photos, selecting the third while the other
         * two are selected marks the header, and unselecting any one clears it.
         */
        void onSelectItem() {
            if (mIsEdit) {

                mItem.selected = !mItem.selected;

                if (mItem.selected) {
                    mAlbumAdapter.mSelectedFiles.add(mItem.albumFile);
                } else {
                    mAlbumAdapter.mSelectedFiles.remove(mItem.albumFile);
                }

                updateView();

                boolean parentSelected = true;
                List<AlbumItem> items = mAlbumAdapter.getGroupItems(mItem.key);
                if (items != null) {
                    for (AlbumItem i : items) {
                        // Skips the header's own flag so it does not affect the check.
                        if (VIEW_TYPE_GROUP == i.viewType) {
                            continue;
                        }

                        if (mItem.selected != i.selected) {
                            parentSelected = false;
                            break;
                        }
                    }
                }

                AlbumItem groupItem = mAlbumAdapter.getGroup(mItem.key);
                if (groupItem != null) {
                    groupItem.selected = parentSelected && mItem.selected;
                    int position = mAlbumAdapter.findItemPosition(groupItem);
                    AlbumHolder holder = (AlbumHolder) mRecyclerView.findViewHolderForAdapterPosition(position);
                    if (holder != null) {
                        holder.updateView();
                    } else {
                        mAlbumAdapter.notifyItemChanged(position);
                    }
                }

                if (mOnAlbumListener != null) {
                    // Reports the toggled file whether it was just selected or unselected.
                    mOnAlbumListener.onSelectAlbum(mItem.albumFile);
                }
            }
        }

        void onItemLongClick() {

        }

        @Override
        public void setItem(AlbumItem item) {
            // Sets cell spacing from the grid position: every cell gets bottom padding, and every
            // column but the last gets right padding. With 3 columns, span indexes 0 and 1 get
            // right padding and index 2 gets none.
            Context context = mLayout.getContext();
            final Resources resources = context.getResources();
            int padding = resources.getDimensionPixelSize(R.dimen.padding_tiny);

            int position = getAdapterPosition();
            int columnNum = mGridLayoutManager.getSpanCount();
            // getAdapterPosition is negative while the holder has no adapter position; padding is
            // then left as it was.
            if (position >= 0 && columnNum > 0) {
                int c = mGridLayoutManager.getSpanSizeLookup().getSpanIndex(position, columnNum) % columnNum;
                int right = c < (columnNum - 1) ? padding : 0;
                mLayout.setPadding(0, 0, right, padding);
            }

            // The image loads only when a different item is bound; a rebind of the same item just
            // redraws the overlays.
            if (mItem != item) {
                mItem = item;
                loadImage();
            }

            updateView();
        }

        /**
         * 加载图片
         */
        private void loadImage() {
            File file = (mItem != null && mItem.albumFile != null) ? mItem.albumFile.file : null;
            // Requests RGB_565 decoding, two bytes per pixel instead of four, and a cross-fade
            // into the image view; the file is null when the item has none.
            Glide.with(AlbumThumbnailPageView.this)
                    .load(file)
                    .apply(RequestOptions.formatOf(DecodeFormat.PREFER_RGB_565))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(mImageView);
        }

        @Override
        public void updateView() {
            if (mItem != null) {
                // Duration is in milliseconds and shown as mm:ss: 125000 gives 125 s, printed
                // 02:05. Minutes are not split into hours, so 3700000 prints 61:40.
                if (mItem.albumFile != null && VIEW_TYPE_VIDEO == mItem.albumFile.type && mItem.albumFile.duration > 0) {
                    int totalSeconds = mItem.albumFile.duration / 1000;
                    int minutes = totalSeconds / 60;
                    int seconds = totalSeconds % 60;

                    // 时长
                    String duration = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
                    mVideoDuration.setText(duration);

                    // 背景
                    mVideoDurationBg.setVisibility(VISIBLE);
                } else {
                    mVideoDurationBg.setVisibility(GONE);
                }

                // In edit mode the check mark and the cover's selected state follow the flag;
                // outside edit mode both are cleared whatever the flag holds.
                if (mIsEdit) {
                    mSelect.setVisibility(mItem.selected ? VISIBLE : INVISIBLE);
                    mCover.setSelected(mItem.selected);
                } else {
                    mSelect.setVisibility(INVISIBLE);
                    mCover.setSelected(false);
                }
            }
        }
    }

    /**
     * Footer row; it ignores its item and reads the counts straight from the adapter.
     */
    private class AlbumFooterHolder extends AlbumHolder {
        TextView mStatistics; // 统计

        public AlbumFooterHolder(View itemView) {
            super(itemView);
            mStatistics = itemView.findViewById(R.id.statistics);
        }

        @Override
        public void setItem(AlbumItem item) {
            updateView();
        }

        @Override
        public void updateView() {
            // Shows the image count if there are images, otherwise the video count, otherwise
            // empty text; with 5 images and 2 videos only the image count appears.
            String number = "";
            if (mAlbumAdapter.mImageCount > 0) {
                String formatter = getContext().getResources().getString(R.string.me_album_image_statistics_formatter);
                number = String.format(formatter, mAlbumAdapter.mImageCount);
            } else if (mAlbumAdapter.mVideoCount > 0) {
                String formatter = getContext().getResources().getString(R.string.me_album_video_statistics_formatter);
                number = String.format(formatter, mAlbumAdapter.mVideoCount);
            }

            mStatistics.setText(number);
        }
    }

    /**
     * 相册适配类
     */
    private class AlbumAdapter extends RecyclerView.Adapter<AlbumHolder> {
        /**
         * mGroup maps a day key to that day's header followed by its thumbnails; mItems is the
         * flat list shown, ending with the footer. Both hold the same AlbumItem objects, so a flag
         * set through one is seen through the other.
         */
        final Map<String, List<AlbumItem>> mGroup = new HashMap<>(); // 分组
        final List<AlbumItem> mItems = new ArrayList<>(); // 项目列表
        final List<AlbumFile> mFiles = new ArrayList<>(); // 相册文件列表
        final List<AlbumFile> mSelectedFiles = new ArrayList<>(); // 选中的图片列表
        /**
         * Last index of mItems, refreshed by updateStatistics after each rebuild or removal.
         */
        int mFooterPosition; // 尾部位置
        int mImageCount; // 图片数量
        int mVideoCount; // 视频数量

        /**
         * 设置相册文件
         *
         * @param files 相册文件列表
         */
        void setAlbumFiles(@NonNull List<AlbumFile> files) {
            // Rebuilds everything from scratch, so any earlier selection is dropped.
            mGroup.clear();
            mItems.clear();
            mFiles.clear();
            mSelectedFiles.clear();

            mImageCount = 0;
            mVideoCount = 0;

            Calendar target = Calendar.getInstance();
            for (AlbumFile file : files) {
                // Truncating lastModified to local midnight gives one key per calendar day; files
                // from 09:00 and 21:00 of the same day share a key.
                target.setTimeInMillis(file.file.lastModified());
                target.set(Calendar.HOUR_OF_DAY, 0);
                target.set(Calendar.MINUTE, 0);
                target.set(Calendar.SECOND, 0);
                target.set(Calendar.MILLISECOND, 0);

                String key = String.valueOf(target.getTimeInMillis());
                List<AlbumItem> value;
                // A header is created on a day's first file, even if that file is neither image
                // nor video and adds no thumbnail.
                if (!mGroup.containsKey(key)) {
                    value = new ArrayList<>();
                    {
                        AlbumItem item = new AlbumItem();
                        item.key = key;
                        item.timeMillis = target.getTimeInMillis();
                        item.viewType = VIEW_TYPE_GROUP;
                        value.add(item);
                    }
                    mGroup.put(key, value);
                }

                // Other file types add no row and never reach mFiles.
                if (VIEW_TYPE_IMAGE == file.type || VIEW_TYPE_VIDEO == file.type) {
                    value = mGroup.get(key);
                    AlbumItem albumItem = new AlbumItem();
                    albumItem.albumFile = file;
                    albumItem.viewType = file.type;
                    albumItem.key = key;
                    albumItem.timeMillis = file.file.lastModified();
                    value.add(albumItem);

                    mFiles.add(file);
                }
            }

            // HashMap order is arbitrary; the sort below sets the real order.
            for (Map.Entry<String, List<AlbumItem>> entrySet : mGroup.entrySet()) {
                mItems.addAll(entrySet.getValue());
            }
            // Sorts oldest first by time. On equal times the larger viewType comes first, so a
            // header (100) stamped at midnight precedes a file modified exactly at midnight (1).
            // Each thumbnail's time is at or after its header's midnight, which keeps every header
            // above its day.
            Collections.sort(mItems, new Comparator<AlbumItem>() {
                @Override
                public int compare(AlbumItem o1, AlbumItem o2) {
                    return o1.timeMillis == o2.timeMillis ?
                            (-1) * (o1.viewType - o2.viewType) :
                            (o1.timeMillis > o2.timeMillis ? 1 : -1);
                }
            });
            // Appended after sorting, so the footer always stays last.
            AlbumItem footerItem = new AlbumItem();
            footerItem.viewType = VIEW_TYPE_FOOTER;
            mItems.add(footerItem);

            updateStatistics();

            notifyDataSetChanged();
        }

        /**
         * 更新统计
         */
        private void updateStatistics() {
            // Counts only thumbnail rows; headers and the footer match no case.
            mFooterPosition = mItems.size() - 1;
            mImageCount = 0;
            mVideoCount = 0;
            for (AlbumItem item : mItems) {
                switch (item.viewType) {
                    case VIEW_TYPE_IMAGE: {
                        ++mImageCount;
                        break;
                    }
                    case VIEW_TYPE_VIDEO: {
                        ++mVideoCount;
                        break;
                    }
                }
            }
        }

        @Override
        public AlbumHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View itemView;

            AlbumHolder holder = null;
            switch (viewType) {
                case VIEW_TYPE_IMAGE:
                case VIEW_TYPE_VIDEO: {
                    itemView = layoutInflater.inflate(R.layout.item_album_thumbnail_image, parent, false);
                    // Parent width divided by the span count is the column width passed to the
                    // holder.
                    holder = new AlbumImageHolder(itemView, parent.getWidth() / mGridLayoutManager.getSpanCount());
                    Log.i(TAG, "onCreateViewHolder: VIEW_TYPE_IMAGE, holder=" + holder);
                    break;
                }
                case VIEW_TYPE_GROUP: {
                    itemView = layoutInflater.inflate(R.layout.item_album_thumbnail_group, parent, false);
                    holder = new AlbumGroupHolder(itemView);
                    Log.i(TAG, "onCreateViewHolder: VIEW_TYPE_GROUP, holder=" + holder);
                    break;
                }
                case VIEW_TYPE_FOOTER: {
                    itemView = layoutInflater.inflate(R.layout.item_album_thumbnail_footer, parent, false);
                    holder = new AlbumFooterHolder(itemView);
                    Log.i(TAG, "onCreateViewHolder: VIEW_TYPE_FOOTER, holder=" + holder);
                    break;
                }
                default: {

                    // Any other type fails a JUnit assertion, which throws AssertionFailedError;
                    // setAlbumFiles only creates the four types handled above.
                    Assert.assertTrue(false);
                    break;
                }
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(AlbumHolder holder, int position) {
            AlbumItem albumItem = getItem(position);
            if (albumItem != null) {
                holder.setItem(albumItem);
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // No bounds check here, unlike getItem.
            return mItems.get(position).viewType;
        }

        /**
         * 获取项目
         *
         * @param position 位置
         * @return 项目
         */
        @Nullable
        public AlbumItem getItem(int position) {
            return (position >= 0 && position < mItems.size()) ? mItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            AlbumItem albumItem = getItem(position);
            // Positions out of range get -1 instead of an id.
            return (albumItem != null) ? albumItem.getId() : -1;
        }

        /**
         * 获取分组项目
         *
         * @param key key
         * @return 分组项目列表
         */
        @Nullable
        public List<AlbumItem> getGroupItems(String key) {
            return mGroup.get(key);
        }

        /**
         * get group
         *
         * @param key key
         * @return group
         */
        @Nullable
        public AlbumItem getGroup(String key) {
            // Returns the first header-type entry in the day's list, or null if the key is unknown
            // or its header has been removed.
            List<AlbumItem> items = getGroupItems(key);
            if (items != null) {
                for (AlbumItem item : items) {
                    if (VIEW_TYPE_GROUP == item.viewType) {
                        return item;
                    }
                }
            }

            return null;
        }

        /**
         * 查找项目位置
         *
         * @param albumItem 相册项目
         * @return 项目位置
         */
        public int findItemPosition(AlbumItem albumItem) {
            // Matches by identity, because AlbumItem does not override equals.
            return (albumItem == null) ? -1 : mItems.indexOf(albumItem);
        }

        /**
         * 查找项目位置
         *
         * @param albumFile 相册文件
         * @return 项目位置
         */
        public int findItemPosition(AlbumFile albumFile) {
            if (albumFile != null) {
                final int size = mItems.size();
                for (int i = 0; i < size; ++i) {
                    AlbumItem albumItem = mItems.get(i);
                    // Calling equals on the argument lets rows with no file, such as headers and
                    // the footer, be compared without a null check; the first match wins.
                    if (albumFile.equals(albumItem.albumFile)) {
                        return i;
                    }
                }
            }

            return -1;
        }

        /**
         * 移除项目
         *
         * @param albumItem 项目
         */
        public void removeItem(AlbumItem albumItem) {
            // Removes the item from the flat list, the file list and its day group. When no image or video
            // remains, the header is removed by one recursive call. That call stops because the
            // emptied group no longer has a header. The key stays in mGroup with an empty list.
            int position = findItemPosition(albumItem);
            if (-1 != position) {
                mItems.remove(albumItem);
                mFiles.remove(albumItem.albumFile);

                boolean hasChildItem = false;
                List<AlbumItem> items = getGroupItems(albumItem.key);
                if (items != null) {
                    // Statistics and notifications run only when the item was really in its group;
                    // notifying the footer's new index refreshes its counts.
                    if (items.remove(albumItem)) {
                        updateStatistics();
                        notifyItemRemoved(position);
                        notifyItemChanged(mFooterPosition);
                    }
                }

                // Reads the group again after removal to see whether any thumbnails remain.
                items = getGroupItems(albumItem.key);
                if (items != null) {
                    // 组中没有子项目,则删除；
                    hasChildItem = false;
                    for (AlbumItem item : items) {
                        if (VIEW_TYPE_IMAGE == item.viewType || VIEW_TYPE_VIDEO == item.viewType) {
                            hasChildItem = true;
                            break;
                        }
                    }
                    if (!hasChildItem) {
                        albumItem = getGroup(albumItem.key);
                        if (albumItem != null) {
                            removeItem(albumItem);
                        }
                    }
                }


            }
        }
    }

    /**
     * 相册点击监听器
     */
    public interface OnAlbumListener {
        /**
         * 相册项目点击
         *
         * @param file 被点击的文件
         */
        void onAlbumClick(@NonNull AlbumFile file);

        /**
         * 相册项目长按
         *
         * @param file 被长按文件
         * @return 监听器是否进行了消费
         */
        boolean onAlbumLongClick(@Nullable AlbumFile file);

        /**
         * 选择相册项目
         *
         * @param file 被选文件
         */
        void onSelectAlbum(@Nullable AlbumFile file);
    }

}
