/*
 * Shows device images in a grid, lets the user pick some, and returns their file paths to the
 * caller. The "type" extra chooses the source: IMAGETYPE1 queries the shared MediaStore image
 * table, and IMAGETYPE2 lists .jpg and .png files in the account's picture directory. The adapter
 * wraps each path in an AdapterData that carries its selected flag. A "maxSelectCount" of 1 routes
 * clicks to SingleImageClickListener, which keeps exactly one pick. Any other value toggles
 * selections up to a cap, keeping mImgNum and mChoicedImgs in step. The OK button returns
 * mChoicedImgs with RESULT_OK, and the back arrow returns RESULT_CANCELED.
 */
package com.belsalin.hbydt.activity.friends;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 选择图片的Activity
 * 
 */
public class ChoiceImgActivity extends BaseActivity
{
    /**
     * Result extra key under which the chosen paths come back as an ArrayList<String>.
     */
    public static final String IMG_PATH = "img_path";
    public static final String IMG_TYPE = "type";
    /**
     * Value of the IMG_TYPE extra that selects the MediaStore gallery. IMAGETYPE2 selects the
     * account picture directory, and any other value leaves the grid empty.
     */
    public static final int IMAGETYPE1 = 0;
    public static final int IMAGETYPE2 = 1;

    /**
     * Hard upper bound for multi-select that applies even when the extra asks for more. For
     * example, maxSelectCount 9 still caps at 6.
     */
    private static final int MAX_IMG_NUM = 6;

    // 获取到的图片路径保存到mImgPaths
    private List<String> mImgPaths = new ArrayList<String>();

    // 用户选择之后的路径保存到mChoicedImgs
    private ArrayList<String> mChoicedImgs = new ArrayList<String>();

    private GridView mImgGrid;
    private ImgChoiceAdapter mImgAdapter;
    private TextView mOk;
    /**
     * Selected count in multi-select mode. The click listener changes it together with
     * mChoicedImgs, and it drives the count shown on the OK label.
     */
    private int mImgNum;

    /**
     * In single-select mode, these hold the holder and data of the current pick so the next pick
     * can clear them.
     */
    private ImgChoiceAdapter.ViewHolder lastSelecetdHolder;
    private AdapterData lastSelectedData;
    private int mMaxSelectCount = MAX_IMG_NUM;
    int mImageType = IMAGETYPE1;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choice_img);

        Intent intent = getIntent();
        // A value of 1 switches getView to single-select mode. A missing extra gives 6.
        mMaxSelectCount = intent.getIntExtra("maxSelectCount", MAX_IMG_NUM);
        mImageType = intent.getIntExtra(IMG_TYPE, IMAGETYPE1);
        
        // initData must run before initView because the adapter copies mImgPaths when it is
        // constructed.
        initData();

        initView();
    }
    

    private void initData()
    {
        if (mImageType == IMAGETYPE1)
        {
            // A null projection returns all columns, and a null sort order leaves ordering to the
            // provider. Only the DATA column (the file path) is read.
            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
            while (cursor.moveToNext())
            {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                mImgPaths.add(path);
            }
            cursor.close();
        }
        else if (mImageType == IMAGETYPE2)
        {
            File photoFile = mAccount.getPictureDir();
            File[] photoList = photoFile.listFiles();
            if (photoList != null) {
                for (File itemFile : photoList) {
                    String fileName = itemFile.getName();

                    // The suffix match is case-sensitive, so names ending in ".JPG" or ".PNG" are
                    // skipped.
                    if (fileName.endsWith(".jpg") || fileName.endsWith(".png")) {
                        mImgPaths.add(itemFile.getAbsolutePath());
                    }
                }
            }
        }
    }

    private void initView()
    {
        TextView titleCenter = (TextView) findViewById(R.id.title_center);
        titleCenter.setText("选择图片");

        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
            }
        });

        mOk = (TextView) findViewById(R.id.title_right);

        mImgGrid = (GridView) findViewById(R.id.img_grid_view);
        // The adapter snapshots the paths here, so later changes to mImgPaths do not reach the
        // grid.
        mImgAdapter = new ImgChoiceAdapter(this, mImgPaths);
        mImgGrid.setAdapter(mImgAdapter);

        mOk.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent();
                // Returns RESULT_OK even when nothing is selected, in which case the list is
                // empty.
                intent.putStringArrayListExtra(IMG_PATH, mChoicedImgs);
                setResult(RESULT_OK, intent);
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
            }
        });
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
    }

    /**
     * Per-image state that outlives recycled views, so the check mark can be redrawn correctly
     * when a cell is rebound.
     */
    private class AdapterData
    {
        String imagePath;
        boolean isSelected;
    }

    public class ImgChoiceAdapter extends BaseAdapter
    {
        private Context mContext;
        private List<AdapterData> mAdapterDatas = new ArrayList<AdapterData>();
        /**
         * Every path starts unselected. A null list gives an empty grid.
         */
        public ImgChoiceAdapter(Context context, List<String> path)
        {
            mContext = context;
            if (path != null)
            {
                for (String str : path)
                {
                    AdapterData data = new AdapterData();
                    data.imagePath = str;
                    data.isSelected = false;
                    mAdapterDatas.add(data);
                }
            }
        }

        @Override
        public int getCount()
        {
            return mAdapterDatas.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mAdapterDatas.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder = null;
            final AdapterData data;
            // Standard view-holder reuse: views are inflated only when no recycled view is
            // offered, and the holder is stored in the view's tag.
            if (convertView == null)
            {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_choice_img_list, null);
                viewHolder.isCheckedImg = (ImageView) convertView.findViewById(R.id.checked_img);
                viewHolder.imgView = (ImageView) convertView.findViewById(R.id.img_view);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final ViewHolder finalViewHolder = viewHolder;
            data = mAdapterDatas.get(position);
            String path = data.imagePath;

            // RGB_565 uses half the memory per pixel of ARGB_8888, which helps when many
            // thumbnails are decoded.
            Glide.with(ChoiceImgActivity.this)
                    .load(path)
                    .apply(RequestOptions.formatOf(DecodeFormat.PREFER_RGB_565))
                    .into(viewHolder.imgView);

            // The check mark is always reset from the data because a recycled view may still show
            // the previous item's state.
            int visiablity = data.isSelected ? View.VISIBLE : View.GONE;
            viewHolder.isCheckedImg.setVisibility(visiablity);

            if (mMaxSelectCount == 1)
            {
                if (data.isSelected)
                {
                    // Rebinding a selected item makes this holder the one cleared on the next
                    // pick.
                    lastSelecetdHolder = viewHolder;
                }
                viewHolder.imgView.setOnClickListener(new SingleImageClickListener(viewHolder, data));
            }
            else
            {
                viewHolder.imgView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Selection is read from the check mark's visibility rather than from
                        // data.isSelected.
                        if (finalViewHolder.isCheckedImg.isShown())
                        {
                            data.isSelected = false;
                            finalViewHolder.isCheckedImg.setVisibility(View.GONE);
                            // Removes every entry equal to this path through the iterator, which
                            // avoids ConcurrentModificationException.
                            for (Iterator<String> it = mChoicedImgs.iterator(); it.hasNext();)
                            {
                                String str = it.next();
                                if (str.equals(data.imagePath))
                                {
                                    it.remove();
                                }
                            }
                            mImgNum--;
                        }
                        else
                        {
                            // For example, with maxSelectCount 3 and three already picked, a
                            // fourth click only shows the toast and changes nothing.
                            if (mImgNum >= Math.min(mMaxSelectCount, MAX_IMG_NUM))
                            {
                                Toast.makeText(ChoiceImgActivity.this,
                                        getResources().getString(R.string.choice_img_num),
                                        Toast.LENGTH_SHORT)
                                        .show();
                            }
                            else
                            {
                                data.isSelected = true;
                                finalViewHolder.isCheckedImg.setVisibility(View.VISIBLE);
                                mChoicedImgs.add(data.imagePath);
                                mImgNum++;
                            }
                        }
                        // The label is the confirm text alone when the count is zero, and
                        // otherwise the confirm text followed by the count in parentheses, e.g.
                        // with 2 picked.
                        String confirm = getResources().getString(R.string.public_ok);
                        if (mImgNum == 0)
                        {
                            mOk.setText(confirm);
                        }
                        else
                        {
                            mOk.setText(confirm + "(" + mImgNum + ")");
                        }
                    }
                });
            }
            return convertView;
        }

        public class ViewHolder
        {
            ImageView isCheckedImg;
            ImageView imgView;
        }
    }

    /**
     * Single-select click handler bound to one cell's holder and data.
     */
    private class SingleImageClickListener implements View.OnClickListener
    {
        private ImgChoiceAdapter.ViewHolder currentHoler;
        private AdapterData currentImageData;

        public SingleImageClickListener(ImgChoiceAdapter.ViewHolder holder, AdapterData data)
        {
            currentHoler = holder;
            currentImageData = data;
        }

        @Override
        public void onClick(View v)
        {
            // Clicking the current pick again does nothing, so this mode offers no way to
            // deselect.
            if (currentImageData != lastSelectedData)
            {
                if (lastSelecetdHolder != null)
                {
                    // Index 0 is removed because in this mode the list holds only the previous
                    // pick.
                    mChoicedImgs.remove(0);
                    lastSelecetdHolder.isCheckedImg.setVisibility(View.GONE);
                    lastSelectedData.isSelected = false;
                }
                currentImageData.isSelected = true;
                currentHoler.isCheckedImg.setVisibility(View.VISIBLE);
                lastSelecetdHolder = currentHoler;
                lastSelectedData = currentImageData;
                mChoicedImgs.add(currentImageData.imagePath);
            }
        }

    }
}
