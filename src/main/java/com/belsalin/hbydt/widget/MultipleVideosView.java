/*
 * Grid of video views that creates 16 SingleVideoView children in init, placed row by row on a 4
 * by 4 scheme. Only the top-left rows by columns cells get space. setGridSize changes that size
 * and asks for a new layout. onMeasure and onLayout split the space into equal cells separated by
 * a margin and collapse the rest to nothing. getVideoView maps a visible cell to child index
 * row*4+column.
 */
package com.belsalin.hbydt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.belsalin.hbydt.R;

public class MultipleVideosView extends ViewGroup {
	@SuppressWarnings("unused")
	static final String TAG = MultipleVideosView.class.getSimpleName();
	
	public static final int MAX_ROW_COUNT = 4;
	public static final int MAX_COLUMN_COUNT = 4;
	
	int mMarginSpace = 0;
	int mRowCount = 1;
	int mColumnCount = 1;
	
	public MultipleVideosView(Context context) {
		super(context);
		init(context);
	}
		
	public MultipleVideosView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public MultipleVideosView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	void init(Context context) {
		if(isInEditMode()) return;
		
		// The margin resource is truncated to whole pixels and is placed only between cells, never
		// at the outer edges.
		mMarginSpace = (int) context.getResources().getDimension(R.dimen.padding_line);
		for(int r = 0; r < MAX_ROW_COUNT; r++){
			for(int c = 0; c < MAX_COLUMN_COUNT; c++){				
				SingleVideoView video = new SingleVideoView(context);
				addView(video, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		// setGridSize never stores out-of-range counts. If they did occur, the children would be
		// left unmeasured.
		if(mRowCount <= 0 || mRowCount > MAX_ROW_COUNT || mColumnCount <= 0 || mColumnCount > MAX_COLUMN_COUNT) return;
		
		// Each cell's width is the space left after the margins, divided evenly, for example (1000
		// - 2*10) / 3 = 326 for 3 columns and a 10 px margin.
		w = (w - (mColumnCount - 1) * mMarginSpace) / mColumnCount;
		h = (h - (mRowCount - 1) * mMarginSpace) / mRowCount;
		int count = 0;
		View v;
		for(int r = 0; r < MAX_ROW_COUNT; r++){
			for(int c = 0; c < MAX_COLUMN_COUNT; c++){
				// The index counts through all 16 slots, not just the visible ones, so it stays
				// equal to row*4+column.
				v = getChildAt(count++);
				if(v == null) continue;
				if(r < mRowCount && c < mColumnCount) {
					v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
				} else {
					// Hidden cells are measured with zero size so they take up no space.
					v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.AT_MOST),MeasureSpec.makeMeasureSpec(0, MeasureSpec.AT_MOST));
				}
			}
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if(mRowCount <= 0 || mRowCount > MAX_ROW_COUNT || mColumnCount <= 0 || mColumnCount > MAX_COLUMN_COUNT) return;
		
		int w = ((right - left) - (mColumnCount - 1) * mMarginSpace) / mColumnCount;
		int h = ((bottom - top) - (mRowCount - 1) * mMarginSpace) / mRowCount;
		int l = left, t = top, r, b;
		int count = 0;
		
		View v;
		for(int i = 0; i < MAX_ROW_COUNT; i++) {
			r = left;
			for(int j = 0; j < MAX_COLUMN_COUNT; j++){
				v = getChildAt(count++);
				if(v == null) continue;
				if(i < mRowCount && j < mColumnCount) {
					l = r;
					t = top;
					r += w;
					b = t + h;
					// The last column and the last row stretch to the edge to absorb what the
					// integer division leaves over, so 1000 px split 3 ways gives 0-326, 336-662
					// and 672-1000.
					if(j == mColumnCount - 1) {
						r = right;
					} 
					if(i == mRowCount - 1) {
						b = bottom;
					}
				} else {
					// Cells outside the grid collapse to an empty rectangle
					l = r = right;
					t = b = bottom;
				}
				v.layout(l, t, r, b);	
				r += mMarginSpace;
			}
			// Each row starts one cell height plus one margin below the row before it.
			top += h + mMarginSpace;
		}
	}
	
	public boolean setGridSize(int row, int column) {
		if(row <= 0 || row > MAX_ROW_COUNT || column <= 0 || column > MAX_COLUMN_COUNT) {
			return false;
		}
		// Setting the same size again skips requestLayout, while an out-of-range size is rejected
		// with false and leaves the grid unchanged.
		if(mRowCount != row || mColumnCount != column) {
			mRowCount = row;
			mColumnCount = column;
			requestLayout();
		}
		return true;
	}

	public SingleVideoView getVideoView(int row, int column) {
		// Cells outside the current grid return null even though a child exists at that slot.
		if(row >= 0 && row < mRowCount && column >= 0 && column < mColumnCount) {
			return (SingleVideoView) getChildAt(row * MAX_COLUMN_COUNT + column);
		}
		return null;
	}
}
