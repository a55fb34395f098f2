/*
 * Shows one dated group of image resource ids as a four-column grid of square cells, with a title,
 * a count and a marker on the cell whose id matches the hosting PortraitActivity's mPortraitID.
 * initView inflates the layout and caches the title, count and grid views. setImages then rebuilds
 * every cell from scratch, and a click on a cell reports its id to the listener set by
 * setOnImageClickListener. The hosting activity is needed both for that match and as the Glide
 * loading context.
 */
package com.belsalin.hbydt.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.me.PortraitActivity;

import java.util.List;

public class PortraitImageView extends FrameLayout {
    final static String TAG = PortraitImageView.class.getSimpleName();

    /**
     * Gap in pixels between cells. setImages overwrites it from the portrait_image_linespace
     * dimension before laying out, so the initial 4 is only seen before the first call.
     */
    int CELL_MARGIN = 4;

    TextView mTitle, mNum;
    GridLayout mImageGridLayout;

    OnImageClickListener mOnImageClickListener;

    Activity mActivity;

    public interface OnImageClickListener {
        void onImageClick(View v, Integer image);
    }

    /**
     * The activity passed here must be a PortraitActivity, because setImages casts it to read
     * mPortraitID.
     */
    public PortraitImageView(Context context, Activity activity) {
        super(context);
        mActivity = activity;
        initView(context);
    }

    public PortraitImageView(Context context, AttributeSet attrs, Activity activity) {
        super(context, attrs);
        mActivity = activity;
        initView(context);
    }

    public PortraitImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    void initView(Context context) {
        context.getResources().getInteger(android.R.integer.config_mediumAnimTime);

        View view = LayoutInflater.from(context).inflate(R.layout.widgit_portrait_image, this);

        mTitle = (TextView) view.findViewById(R.id.date);
        mNum = (TextView) view.findViewById(R.id.num);
        mImageGridLayout = (GridLayout) view.findViewById(R.id.layout_images);
    }

    /**
     * Old cells are cleared first, so a null list or a non-positive width leaves an empty grid
     * while the previous title and count stay as they were.
     */
    public void setImages(String date,List<Integer> images, int width) {
        mImageGridLayout.removeAllViews();
        if (images == null || width <= 0) {
            return;
        }

        int columnCount = 4;

        mTitle.setText(date);
        mNum.setText(String.valueOf(images.size()));

        // Rounds up: 10 images give 10 / 4 = 2, plus 1 for the remainder, so 3 rows.
        int rowCount = images.size() / columnCount;
        if (images.size() % columnCount != 0)
            rowCount += 1;

        mImageGridLayout.setRowCount(rowCount);
        mImageGridLayout.setColumnCount(columnCount);
        // Four cells share the width with three gaps: width 400 and margin 8 give (400 - 24) / 4 =
        // 94 px per square cell.
        CELL_MARGIN = (int)getResources().getDimension(R.dimen.portrait_image_linespace);
        // calculate width/height dynamically
        int imageWidth = (width - CELL_MARGIN * 3) / columnCount;
        int imageHeight = imageWidth;

        int i = 0;
        for (final Integer image : images) {
            View view = View.inflate(getContext(), R.layout.item_gridlayout, null);

            ImageView iv = (ImageView) view.findViewById(R.id.image);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // The tag carries the image id both for the selected check below and for the click
            // callback, which reads it back from the clicked view.
            view.setTag(image);

            if (((Integer) view.getTag()).intValue() == ((PortraitActivity)mActivity).mPortraitID){
                view.findViewById(R.id.chooes).setVisibility(View.VISIBLE);
            }

            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnImageClickListener != null)
                        mOnImageClickListener.onImageClick(v, (Integer) v.getTag());
                }
            });

            // Cells fill row by row, so index 5 lands in row 1, column 1.
            int col = i % columnCount;
            int row = i / columnCount;

            GridLayout.Spec rowSpec = GridLayout.spec(row);
            GridLayout.Spec colSpec = GridLayout.spec(col);
            GridLayout.LayoutParams linearParams =new GridLayout.LayoutParams(rowSpec, colSpec);

            linearParams.leftMargin = 0;
            linearParams.topMargin = 0;
            // Margins go only between cells, never after the last column or row, so 4 * 94 + 3 * 8
            // fills the 400 px exactly.
            if (col + 1 != columnCount)
            linearParams.rightMargin = CELL_MARGIN;
            if (row + 1 != rowCount)
            linearParams.bottomMargin = CELL_MARGIN;
            linearParams.width = imageWidth;
            linearParams.height = imageHeight;

            Log.i(TAG, "imageId == " + image);
            Glide.with(mActivity).load(image).into(iv);

            ++i;
            mImageGridLayout.addView(view, linearParams);
        }
    }

    public void setOnImageClickListener(OnImageClickListener l) {
        mOnImageClickListener = l;
    }
}
