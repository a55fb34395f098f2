/*
 * Lays out a grid of SingleVideoView cells inside a GridLayout and sizes every cell in pixels so
 * that the cells plus the gaps between them fill the view's current width and height exactly.
 * setGridSize drops all children and sets new row and column counts, then onVideoViewChanged
 * creates any missing cells and gives each its row and column spec, margins and size.
 * onSizeChanged runs the same sizing pass whenever the view gets a non-zero size. Margins set
 * through setVideoViewMargin are only applied on the next sizing pass.
 */
package com.belsalin.hbydt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridLayout;

public class GridVideoView extends GridLayout {

    final static String TAG = GridVideoView.class.getSimpleName();

    /**
     * Gaps in pixels, kept at zero or more: X becomes the right margin of every cell except the
     * last column, Y the bottom margin of every cell except the last row.
     */
    int mXMarginPixels = 0;
    int mYMarginPixels = 0;

    public GridVideoView(Context context) {

        super(context);

        initView(context);
    }

    public GridVideoView(Context context, AttributeSet attrs) {

        super(context, attrs);

        initView(context);
    }

    public GridVideoView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        initView(context);
    }

    protected void initView(Context context) {

        setOrientation(GridLayout.HORIZONTAL);

        mXMarginPixels = 0;
        mYMarginPixels = 0;
    }

    public void setVideoViewMargin(int xMarginPixels, int yMarginPixels) {

        mXMarginPixels = Math.max(xMarginPixels, 0);
        mYMarginPixels = Math.max(yMarginPixels, 0);
    }

    public void setGridSize(int rowCount, int columnCount) {

        // Negative counts are ignored. Zero is accepted and gives an empty grid, because the
        // sizing loops then run no times.
        if (rowCount < 0 || columnCount < 0) {
            return;
        }

        // An unchanged size keeps the existing cells and does not run the sizing pass.
        if (rowCount == getRowCount() && columnCount == getColumnCount()) {
            return;
        }

        // Old cells are dropped so that the sizing pass rebuilds every cell in row-major order for
        // the new column count that getVideoView indexes by.
        removeAllViews();

        setRowCount(rowCount);

        setColumnCount(columnCount);

        // when call this function at beginning, if here if not call this function again, there will no view add to grid layout
        onVideoViewChanged(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);

        // A pass with a zero size would give negative cell sizes once margins are subtracted, so
        // it is skipped and the next real size triggers it.
        if (w > 0 && h > 0) {
            onVideoViewChanged(w, h);
        }
    }

    protected void onVideoViewChanged(int with, int height) {

        int rowCount = getRowCount();
        int columnCount = getColumnCount();

        int itemWidth = 0;
        int firstItemWidth = 0;

        if (columnCount > 0) {

            // The first column absorbs what integer division loses. For example, width 1000, 3
            // columns and margin 10 give itemWidth (1000-20)/3 = 326 and firstItemWidth 1000-336*2
            // = 328, and 328+326+326+20 = 1000.
            itemWidth = (with - mXMarginPixels * (columnCount - 1)) / columnCount;
            firstItemWidth = with - (mXMarginPixels+itemWidth) * (columnCount - 1);
        }

        int itemHeight = 0;
        int firstItemHeight = 0;

        if (rowCount > 0) {

            // Rows use the same scheme: the first row takes the leftover pixels.
            itemHeight = (height - mYMarginPixels * (rowCount - 1)) / rowCount;
            firstItemHeight = height - (mYMarginPixels + itemHeight) * (rowCount - 1);
        }

        for (int i = 0; i < rowCount; i++) {

            for (int j = 0; j < columnCount; j++) {

                // Cells are added in this same row-major loop, so index i*columnCount+j finds a
                // cell made on an earlier pass, or returns null when that cell does not exist yet.
                SingleVideoView videoView = getVideoView(i, j);

                if (null == videoView) {

                    videoView = new SingleVideoView(getContext());
                    addView(videoView);
                }

                GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams) videoView.getLayoutParams();

                if (null == layoutParams) {
                    // A child with no params yet gets fresh GridLayout params to fill in.
                    layoutParams = new GridLayout.LayoutParams();
                }

                layoutParams.rowSpec = GridLayout.spec(i, 1, GridLayout.FILL);
                layoutParams.columnSpec = GridLayout.spec(j, 1, GridLayout.FILL);

                layoutParams.leftMargin = 0;
                layoutParams.topMargin = 0;

                layoutParams.rightMargin = 0;

                if (j < (columnCount - 1)) {
                    layoutParams.rightMargin = mXMarginPixels;
                }

                layoutParams.bottomMargin = 0;

                if (i < (rowCount - 1)) {
                    layoutParams.bottomMargin = mYMarginPixels;
                }

                // Row 0 and column 0 take the larger first sizes computed above.
                layoutParams.width = ((0 == j) ? firstItemWidth : itemWidth);
                layoutParams.height = ((0 == i) ? firstItemHeight : itemHeight);

                videoView.setLayoutParams(layoutParams);
            }
        }
    }

    public SingleVideoView getVideoView(int i, int j) {

        // Row-major index using the current column count; getChildAt returns null when the index
        // is past the last child.
        int index = getColumnCount() * i + j;

        return (SingleVideoView)getChildAt(index);
    }
}
