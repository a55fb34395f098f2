/*
 * A ViewGroup that always holds nine ImageViews in a 3×3 pool and shows an mRowCount ×
 * mColumnCount corner of them as a grid with mMarginSpace gaps. Cells outside that grid get zero
 * size at the bottom-right corner. setGridSize checks the counts and requests layout. onMeasure
 * and onLayout each work out cell sizes from the current counts. Children are indexed row-major
 * with a fixed stride of three, which getImageView also uses.
 */
package com.belsalin.hbydt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belsalin.hbydt.R;

public class MultipleImagesView extends ViewGroup {

    final static String TAG = MultipleImagesView.class.getSimpleName();

    public final static int MAX_ROW_COUNT = 3;
    public final static int MAX_COLUMN_COUNT = 3;

    /**
     * Gap in pixels between cells; it stays 0 in edit mode.
     */
    int mMarginSpace = 0;

    int mRowCount = 1;
    int mColumnCount = 1;

    public MultipleImagesView(Context context) {

        super(context);

        init(context);
    }

    public MultipleImagesView(Context context, AttributeSet attrs) {

        super(context, attrs);

        init(context);
    }

    public MultipleImagesView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        init(context);
    }

    /**
     * In the layout editor no children are added, so measure and layout find no views.
     */
    void init(Context context) {

        if (isInEditMode()) {
            return;
        }

        // getDimension returns pixels as a float; the cast truncates it.
        mMarginSpace = (int)context.getResources().getDimension(R.dimen.padding_line);

        for (int i = 0; i < MAX_COLUMN_COUNT; ++i) {

            for (int j = 0; j < MAX_ROW_COUNT; ++j) {

                ImageView imageView = new ImageView(context);

                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The default measure sizes this view from the parent's spec alone; the children do not
        // change its size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // setGridSize admits only 1–3, so these checks hold unless the fields are set directly. If
        // a check fails, the children are left unmeasured.
        if (mRowCount <= 0 || mRowCount > MAX_ROW_COUNT) {
            return;
        }

        if (mColumnCount <= 0 || mColumnCount > MAX_COLUMN_COUNT) {
            return;
        }

        // For example, width 300, 3 columns and margin 6 give (300-12)/3 = 96 per cell.
        int itemWidth = (width - (mColumnCount-1)*mMarginSpace) / mColumnCount;
        int itemHeight = (height - (mRowCount-1)*mMarginSpace) / mRowCount;

        for (int i = 0, index = 0; i < MAX_COLUMN_COUNT; ++i) {

            for (int j = 0; j < MAX_ROW_COUNT; ++j, index++) {

                View view = getChildAt(index);

                if (view == null) {
                    continue;
                }

                if (i < mRowCount && j < mColumnCount) {

                    // AT_MOST lets an image measure smaller than its cell; onLayout still gives it
                    // the full cell bounds.
                    int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.AT_MOST);
                    int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.AT_MOST);

                    view.measure(newWidthMeasureSpec, newHeightMeasureSpec);
                }

                else
                {
                    // Cells outside the current grid are measured to zero.
                    int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.AT_MOST);
                    int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.AT_MOST);

                    view.measure(newWidthMeasureSpec, newHeightMeasureSpec);
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        if (mRowCount <= 0 || mRowCount > MAX_ROW_COUNT) {
            return;
        }

        if (mColumnCount <= 0 || mColumnCount > MAX_COLUMN_COUNT) {
            return;
        }

        int itemWidth = (r - l - (mColumnCount-1)*mMarginSpace) / mColumnCount;
        int itemHeight = (b - t - (mRowCount-1)*mMarginSpace) / mRowCount;

        for (int i = 0, y = t, index = 0; i < MAX_COLUMN_COUNT; ++i) {

            for (int j = 0, x = l; j < MAX_ROW_COUNT; ++j, index++) {

                View childView = getChildAt(index);

                if (childView == null) {
                    continue;
                }

                int currLeft = 0;
                int currTop = 0;
                int currRight = 0;
                int currBottom = 0;

                if (i < mRowCount && j < mColumnCount) {
                    currLeft = x;
                    currTop = y;
                    // The last column and row stretch to r and b and take the division remainder.
                    // With l = 0, width 302 and margin 6, cells are 96 wide and the third spans
                    // 204 to 302, which is 98.
                    currRight = (j == mColumnCount-1) ? r : x + itemWidth;
                    currBottom = (i == mRowCount-1) ? b : y + itemHeight;
                }

                else
                {
                    // Hidden cells get zero size at the bottom-right corner, so they take no
                    // space.
                    currLeft = currRight = r;
                    currTop = currBottom = b;
                }

                childView.layout(currLeft, currTop, currRight, currBottom);

                // After the third cell of a pool row, y moves down one row; x starts again at l
                // when the inner loop begins again.
                if (j == MAX_ROW_COUNT-1) {
                    y += (mMarginSpace + itemHeight);
                }

                else
                {
                    x += (mMarginSpace + itemWidth);
                }
            }
        }
    }

    /**
     * Returns false and changes nothing for counts outside 1–3. Otherwise it returns true and
     * requests layout only when the size actually changes.
     */
    public boolean setGridSize(int rowCount, int columnCount) {

        boolean retCode = true;

        if (rowCount <= 0 || rowCount > MAX_ROW_COUNT) {
            return false;
        }

        if (columnCount <= 0 || columnCount > MAX_COLUMN_COUNT) {
            return false;
        }

        if (mRowCount != rowCount || mColumnCount != columnCount) {

            mRowCount = rowCount;
            mColumnCount = columnCount;

            requestLayout();
        }

        return retCode;
    }

    public ImageView getImageView(int rowIndex, int columnIndex) {

        if (rowIndex < 0 || rowIndex >= mRowCount) {
            return null;
        }

        if (columnIndex < 0 || columnIndex >= mColumnCount) {
            return null;
        }

        // The stride is MAX_COLUMN_COUNT, not mColumnCount, so cell (1,0) is child 3 for any
        // column count. Cells outside the current grid return null above.
        int index = rowIndex * MAX_COLUMN_COUNT + columnIndex;

        return (ImageView)getChildAt(index);
    }
}
