/*
 * Draws a column of index keys and turns touches on it into key choices. slotHeight() and top()
 * place the keys in the same way for drawing and for hit-testing, so a touch maps to the key drawn
 * under it. mSelected holds the key under the finger and is drawn bold. The listener hears of each
 * new key and of the release.
 */
package com.belsalin.hbydt.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * The letter index beside a list: draws the keys top to bottom, and reports the key under the
 * finger while it touches or slides, and the release.
 */
public class AssortView extends View {

    public interface OnTouchAssortListener {
        void onTouchAssortListener(String str);

        void onTouchAssortUP();
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String[] mAssort = new String[0];
    private OnTouchAssortListener mListener;
    /**
     * Index into mAssort of the key being touched; -1 when none, which also follows every
     * setAssort.
     */
    private int mSelected = -1;

    public AssortView(Context context) {
        this(context, null);
    }

    public AssortView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.GRAY);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    public void setOnTouchAssortListener(OnTouchAssortListener listener) {
        mListener = listener;
    }

    /**
     * Shows these keys, in this order.
     */
    public void setAssort(String[] assort, Context context) {
        mAssort = assort == null ? new String[0] : assort;
        mSelected = -1;
        invalidate();
    }

    /**
     * Each key gets a slot of at most twice the text size; the slots are centred vertically.
     */
    private float slotHeight() {
        // Example with 36 px text: 1000 px high with 27 keys gives min(37.0, 72) = 37.0; with 5
        // keys it gives 72, so the column is 360 px tall and top() is (1000 - 360) / 2 = 320. No
        // keys gives 0, which avoids dividing by zero.
        return mAssort.length == 0 ? 0 : Math.min((float) getHeight() / mAssort.length, mPaint.getTextSize() * 2);
    }

    private float top() {
        return (getHeight() - slotHeight() * mAssort.length) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float slot = slotHeight(), top = top();
        for (int i = 0; i < mAssort.length; i++) {
            mPaint.setFakeBoldText(i == mSelected);
            // The baseline is the slot's middle plus half the text size, raised by half the
            // descent, so the glyphs sit roughly centred in their slot.
            canvas.drawText(mAssort[i], getWidth() / 2f, top + slot * i + (slot + mPaint.getTextSize()) / 2 - mPaint.descent() / 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                float slot = slotHeight();
                // In the 5-key example, y = 400 gives floor((400 - 320) / 72) = 1, the second key;
                // touches above or below the column give an index out of range and are ignored.
                int index = slot > 0 ? (int) Math.floor((event.getY() - top()) / slot) : -1;
                // Only a change of key is reported, so sliding within one key does not repeat the
                // callback.
                if (index >= 0 && index < mAssort.length && index != mSelected) {
                    mSelected = index;
                    invalidate();
                    if (mListener != null) {
                        mListener.onTouchAssortListener(mAssort[index]);
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mSelected = -1;
                invalidate();
                if (mListener != null) {
                    mListener.onTouchAssortUP();
                }
                return true;
            default:
                return true;
        }
    }
}
