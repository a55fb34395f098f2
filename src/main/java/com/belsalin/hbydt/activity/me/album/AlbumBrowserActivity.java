/*
 * Shows the user's album as two swipeable tabs of thumbnails, one for images and one for videos,
 * and lets the user open, select and delete files. The inner adapter builds both page views once,
 * fills them by splitting the account's album list by file type, and refills them after a
 * background scan and after the detail screen returns. The activity and adapter share mIsEdit and
 * the adapter's mCurrentPage: edit mode locks paging, so selection, title updates and deletion all
 * act only on the current page. Deletion goes through a bottom popup whose dismiss listener does
 * the actual removal.
 */
package com.belsalin.hbydt.activity.me.album;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.util.AlbumFile;
import com.belsalin.hbydt.widget.ViewPagerEx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 相册浏览
 */

public class AlbumBrowserActivity extends BaseActivity {

    private static final String TAG = AlbumBrowserActivity.class.getSimpleName();

    /**
     * Request code passed to startActivityForResult in onAlbumClick and matched in
     * onActivityResult to pick up the detail screen's result.
     */
    private static final int REQUEST_ALBUM_DETAIL_ACTIVITY = 10;

    View mMenuBack;
    TextView mMenuTitle;

    TextView mMenuEdit;

    /** 菜单编辑条 */
    View mMenuBottom;
    /** 菜单删除 */
    View mMenuDelete;

    TabLayout mTabLayout;
    ViewPagerEx mViewPager;

    ViewPagerAdapter mViewPagerAdapter;

    /**
     * Changed only through onClickEdit, so the title, edit button, bottom bar, paging lock and
     * page edit state stay in step.
     */
    boolean mIsEdit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_browser);

        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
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
    public void onBackPressed() {
        super.onBackPressed();
        // Reverse of the slide_in_right/slide_out_left transition used when the detail screen is
        // opened.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ALBUM_DETAIL_ACTIVITY:
                if (RESULT_OK == resultCode && data != null) {
                    // 重新读取全部相册
                    mViewPagerAdapter.initAlbumFiles();

                    String currentJSON = data.getStringExtra("request_current_file");
                    AlbumFile currentFile = AlbumFile.fromJSON(currentJSON);
                    // Only scrolls when the returned file decoded to a file and a page is
                    // currently primary, since destroyItem can clear mCurrentPage.
                    if (currentFile.file != null &&
                            mViewPagerAdapter.mCurrentPage != null) {
                        // 滚动到当前文件位置
                        mViewPagerAdapter.mCurrentPage.scrollToPosition(currentFile);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void initView() {
        mMenuTitle = (TextView) findViewById(R.id.menu_title);

        mMenuBack = findViewById(R.id.menu_back);
        mMenuBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mMenuEdit = (TextView) findViewById(R.id.menu_edit);
        mMenuEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The negated flag lets the same button both enter and leave edit mode.
                onClickEdit(!mIsEdit);
            }
        });

        mMenuBottom = findViewById(R.id.menu_bottom);
        // The edit bar stays hidden until edit mode is entered.
        mMenuBottom.setVisibility(View.GONE);

        mMenuDelete = findViewById(R.id.menu_delete);
        mMenuDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickDelete();
            }
        });

        mViewPager = (ViewPagerEx) findViewById(R.id.view_pager);
        mViewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.padding_huge));
        // There are only two pages, so a limit of 2 keeps both attached while the user switches
        // tabs.
        mViewPager.setOffscreenPageLimit(2);
        mViewPagerAdapter = new ViewPagerAdapter(this);
        mViewPager.setAdapter(mViewPagerAdapter);

        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Tabs are created from the adapter's count and getPageTitle.
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Tapping the already-selected tab scrolls its page back to the first item.
                AlbumThumbnailPageView pageView = mViewPagerAdapter.mCurrentPage;
                if (pageView != null) {
                    pageView.scrollToFirstPosition();
                }
            }
        });
    }

    /**
     * 点击编辑
     */
    private void onClickEdit(boolean isEdit) {
        // Asking for the current state does nothing, so the bar animation is not replayed.
        if (mIsEdit != isEdit) {
            mIsEdit = isEdit;
            if (mIsEdit) {
                mMenuTitle.setText(R.string.me_album_select);

                mMenuEdit.setText(R.string.public_cancel);

                Animation bottomAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
                mMenuBottom.startAnimation(bottomAnim);
                mMenuBottom.setVisibility(View.VISIBLE);

                // Paging is locked while editing because selection, the title and deletion all
                // read only mCurrentPage.
                mViewPager.setScrollable(false);
            } else {
                mMenuTitle.setText(R.string.me_pic);

                mMenuEdit.setText(R.string.me_edit);

                Animation bottomAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
                mMenuBottom.startAnimation(bottomAnim);
                mMenuBottom.setVisibility(View.GONE);

                mViewPager.setScrollable(true);
            }
            // Both pages get the new mode, so the hidden page never stays in selection mode after
            // leaving edit mode.
            mViewPagerAdapter.setEditMode(mIsEdit);
        }
    }

    /**
     * 点击删除
     */
    private void onClickDelete() {
        List<AlbumFile> selections = null;
        // Selections come only from the primary page; with no primary page or an empty selection,
        // no menu is shown.
        if (mViewPagerAdapter.mCurrentPage != null) {
            selections = mViewPagerAdapter.mCurrentPage.getSelectedAlbumFiles();
        }
        if (selections != null && !selections.isEmpty()) {
            final List<AlbumFile> selectedFiles = selections;
            // Counts feed the popup label, e.g. three type-1 files and two type-2 files give
            // DeleteMenu(3, 2), whose button uses the combined formatter with 5.
            int selectImageCount = 0;
            int selectVideoCount = 0;
            for (AlbumFile albumFile : selectedFiles) {
                switch (albumFile.type) {
                    case 1:
                        ++selectImageCount;
                        break;
                    case 2:
                        ++selectVideoCount;
                        break;
                }
            }
            final DeleteMenu deleteMenu = new DeleteMenu(this, selectImageCount, selectVideoCount);
            deleteMenu.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
            // The window is dimmed while the popup is up and restored in onDismiss, whichever way
            // the popup closes.
            setBackgroundAlpha(0.4f);
            deleteMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    setBackgroundAlpha(1.0f);
                    // deleteFlag is true only after the delete button; cancel, back or an outside
                    // tap leave it false and nothing is removed.
                    if (deleteMenu.deleteFlag) {
                        for (AlbumFile albumFile : selectedFiles) {
                            // Each file is removed both from the account's store and from the
                            // visible page, and then edit mode is left.
                            mAccount.deleteAlbumFile(albumFile);
                            mViewPagerAdapter.mCurrentPage.removeAlbumFile(albumFile);
                        }

                        onClickEdit(false);
                    }
                }
            });
        }
    }

    /** ViewPager Adapter */
    private class ViewPagerAdapter extends PagerAdapter {

        /**
         * Fixed page count; positions 0 and 1 map to PAGE_IMAGE and PAGE_VIDEO.
         */
        private static final int PAGE_COUNT = 2;
        private static final int PAGE_IMAGE = 0;
        private static final int PAGE_VIDEO = 1;

        /**
         * Both pages are built once in the constructor; instantiateItem re-adds these same
         * instances instead of creating new views.
         */
        final AlbumThumbnailPageView mImagePage;
        final AlbumThumbnailPageView mVideoPage;

        /**
         * Set by setPrimaryItem and cleared by destroyItem, so any reader must handle null.
         */
        AlbumThumbnailPageView mCurrentPage;

        ViewPagerAdapter(Context context) {
            super();
            // 图片页
            {
                mImagePage = new AlbumThumbnailPageView(context);
                mImagePage.setOnAlbumListener(new OnSimpleAlbumListener());
                // The image page is treated as current until the pager first calls setPrimaryItem.
                mCurrentPage = mImagePage;
            }

            // 视频页
            {
                mVideoPage = new AlbumThumbnailPageView(context);
                mVideoPage.setOnAlbumListener(new OnSimpleAlbumListener());
            }

            // 读取相册文件
            initAlbumFiles();

            // 初始滚动到底部
            mImagePage.scrollToLastPosition();
            // Both pages start scrolled to their last item after the first load.
            mVideoPage.scrollToLastPosition();

            // 扫描本地相册文件
            mAccount.scanAlbumFile(new FinishCallback() {
                @Override
                public void onFinish(int result, Object obj) {
                    // When the account's scan of local album files finishes, both pages are
                    // refilled from the updated list.
                    ViewPagerAdapter.this.initAlbumFiles();
                }
            }, null);
        }

        /**
         * Init Album Files
         */
        void initAlbumFiles() {
            // Splits the account's list by type, e.g. [type 1, type 2, type 1, type 3] gives the
            // image page two files and the video page one, and the type-3 file is left out of
            // both.
            List<AlbumFile> albumFiles = mAccount.getAlbumFiles();
            List<AlbumFile> imageFiles = new ArrayList<>();
            List<AlbumFile> videoFiles = new ArrayList<>();
            for (AlbumFile albumFile : albumFiles) {
                switch (albumFile.type) {
                    case 1:
                        imageFiles.add(albumFile);
                        break;
                    case 2:
                        videoFiles.add(albumFile);
                        break;
                }
            }
            // Each call replaces the page lists; it runs from the constructor, the scan callback
            // and the detail result.
            mImagePage.setAlbumFiles(imageFiles);
            mVideoPage.setAlbumFiles(videoFiles);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Only positions 0 and 1 get a title; any other position returns null, and getCount
            // never produces one.
            String title = null;
            switch (position) {
                case PAGE_IMAGE:
                    title = getString(R.string.login_dir_picture);
                    break;
                case PAGE_VIDEO:
                    title = getString(R.string.video);
                    break;
            }
            return title;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object returned by instantiateItem is the page view itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View pageView = null;
            switch (position) {
                case PAGE_IMAGE:
                    container.addView(mImagePage);
                    pageView = mImagePage;
                    break;
                case PAGE_VIDEO:
                    container.addView(mVideoPage);
                    pageView = mVideoPage;
                    break;
            }
            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Clearing here keeps mCurrentPage from pointing at a view that has been removed from
            // the pager.
            if (mCurrentPage == object) {
                mCurrentPage = null;
            }
            container.removeView((View) object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The cast holds because instantiateItem only ever returns the two page views.
            mCurrentPage = (AlbumThumbnailPageView) object;
        }

        /**
         * 设置编辑模式
         */
        void setEditMode(boolean isEdit) {
            mImagePage.setEdit(isEdit);
            mVideoPage.setEdit(isEdit);
        }

        /**
         * Each page gets its own instance, but the callbacks act on mCurrentPage rather than on
         * the page that fired them.
         */
        private class OnSimpleAlbumListener implements AlbumThumbnailPageView.OnAlbumListener {

            @Override
            public void onSelectAlbum(@Nullable AlbumFile clickFile) {
                if (mCurrentPage != null) {
                    // The title is rebuilt from the whole current selection each time, e.g. two
                    // images and no videos use the image formatter with 2, and an empty selection
                    // falls back to the plain select title.
                    int selectImageCount = 0;
                    int selectVideoCount = 0;
                    List<AlbumFile> selectedFiles = mCurrentPage.getSelectedAlbumFiles();
                    for (AlbumFile albumFile : selectedFiles) {
                        switch (albumFile.type) {
                            case 1:
                                ++selectImageCount;
                                break;
                            case 2:
                                ++selectVideoCount;
                                break;
                        }
                    }
                    String title = null;
                    if (selectImageCount > 0 && selectVideoCount > 0) {
                        String format = getString(R.string.me_album_select_image_and_video_formatter);
                        title = String.format(format, selectImageCount + selectVideoCount);
                    } else if (selectImageCount > 0) {
                        String format = getString(R.string.me_album_select_image_formatter);
                        title = String.format(format, selectImageCount);
                    } else if (selectVideoCount > 0) {
                        String format = getString(R.string.me_album_select_video_formatter);
                        title = String.format(format, selectVideoCount);
                    } else {
                        title = getString(R.string.me_album_select);
                    }
                    mMenuTitle.setText(title);
                }
            }

            @Override
            public boolean onAlbumLongClick(@Nullable AlbumFile clickFile) {
                // A long press outside edit mode enters edit mode and is consumed; in edit mode it
                // returns false and the event is left unconsumed.
                boolean consume = true;
                if (!mIsEdit) {
                    // 切换到编辑模式
                    onClickEdit(true);
                } else {
                    consume = false;
                }
                return consume;
            }

            @Override
            public void onAlbumClick(@NonNull AlbumFile clickFile) {
                if (mCurrentPage != null) {
                    // 切换到相册详情页
                    Intent intent = new Intent(AlbumBrowserActivity.this, AlbumDetailActivity.class);

                    // The detail screen receives every file of the current page as JSON in page
                    // order, plus the clicked file under the same key that onActivityResult later
                    // reads back.
                    List<AlbumFile> albumFiles = mCurrentPage.getAlbumFiles();
                    String[] fileJSONs = new String[albumFiles.size()];

                    int index = 0;
                    Iterator<AlbumFile> iterator = albumFiles.iterator();
                    while (iterator.hasNext()) {
                        AlbumFile albumFile = iterator.next();
                        fileJSONs[index] = albumFile.toJSON();
                        ++index;
                    }

                    intent.putExtra("request_files", fileJSONs);
                    intent.putExtra("request_current_file", clickFile.toJSON());

                    startActivityForResult(intent, REQUEST_ALBUM_DETAIL_ACTIVITY);

                    // Slides the detail screen in from the right; onBackPressed uses the reverse
                    // transition.
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        }
    }

    private class DeleteMenu extends PopupWindow {
        /**
         * Set only by the delete button just before dismiss and read by the dismiss listener in
         * onClickDelete.
         */
        boolean deleteFlag = false;

        DeleteMenu(Context context, int imageCount, int videoCount) {
            super(context);

            View view = LayoutInflater.from(context).inflate(R.layout.item_album_menu_delete, null);
            setContentView(view);
            initView(view, imageCount, videoCount);

            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Focusable and outside-touchable with a background drawable lets back or a tap
            // outside close the popup, which leaves deleteFlag false.
            setFocusable(true);
            setOutsideTouchable(true);
            setBackgroundDrawable(new ColorDrawable(0x00000000));
            setAnimationStyle(R.style.bottom_menu_anim_style);
        }

        void initView(View view, int imageCount, int videoCount) {
            Button menuDelete = (Button) view.findViewById(R.id.menu_delete);
            String deleteActionText = null;
            // The label follows the same rules as the selection title in onSelectAlbum; if both
            // counts are zero, for example when no selected file has type 1 or 2, the plain delete
            // text is used.
            if (imageCount > 0 && videoCount > 0) {
                String format = getString(R.string.me_album_delete_image_and_video_formatter);
                deleteActionText = String.format(format, imageCount + videoCount);
            } else if (imageCount > 0) {
                String format = getString(R.string.me_album_delete_image_formatter);
                deleteActionText = String.format(format, imageCount);
            } else if (videoCount > 0) {
                String format = getString(R.string.me_album_delete_video_formatter);
                deleteActionText = String.format(format, videoCount);
            } else {
                deleteActionText = getString(R.string.device_delete);
            }
            menuDelete.setText(deleteActionText);
            menuDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is set before dismiss so that the dismiss listener, which runs when
                    // the popup closes, sees the delete choice.
                    deleteFlag = true;
                    dismiss();
                }
            });

            Button menuCancel = (Button) view.findViewById(R.id.menu_cancel);
            menuCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }
}
