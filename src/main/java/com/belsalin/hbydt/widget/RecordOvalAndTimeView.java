/*
 * Recording indicator that blinks an oval and shows the elapsed minutes and seconds.
 * updateState(true) starts two self-rescheduling loops posted on their views. Each start bumps a
 * generation counter so that runnables left over from an earlier start stop, and
 * updateState(false) ends both loops at their next tick.
 */
package com.belsalin.hbydt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belsalin.hbydt.R;

/**
 * Record oval and time.
 */
public class RecordOvalAndTimeView extends RelativeLayout {
    /**
     * The oval flips visibility every 750 ms, and the time text refreshes every 500 ms.
     */
    static final int UPDATE_OVAL_PERIOD = 750;
    static final int UPDATE_TIME_PERIOD = 500;

    View mRecordOval;
    TextView mRecordDuration;

    /**
     * Pending runnables keep the generation they were posted in and reschedule only while it still
     * matches.
     */
    boolean mUpdateFlag = false;
    int mUpdateGeneration = 0;

    public RecordOvalAndTimeView(Context context) {
        super(context);
        initView(context);
    }

    public RecordOvalAndTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public RecordOvalAndTimeView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    protected void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.widget_record_oval_and_time, this);
        mRecordOval = view.findViewById(R.id.record_oval);
        mRecordDuration = (TextView) view.findViewById(R.id.record_duration);
    }

    /**
     * Passing false only clears the flag, so the oval and text keep whatever state the last tick
     * left.
     */
    public void updateState(boolean update) {
        mUpdateFlag = update;
        if (mUpdateFlag) {
            // Without this increment, calling updateState(true) twice would leave two loops of
            // each kind running.
            mUpdateGeneration++;
            updateRecordOval(true);
            // The start time is taken once here and passed through every rescheduled call.
            updateRecordTime(System.nanoTime());
        }
    }

    protected void updateRecordOval(final boolean showOval) {
        mRecordOval.setVisibility(showOval ? VISIBLE : INVISIBLE);
        // The visibility change is applied before the flag check, so the tick that finds the flag
        // cleared still flips the oval once.
        if (mUpdateFlag) {
            final int generation = mUpdateGeneration;
            mRecordOval.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (generation == mUpdateGeneration) {
                        updateRecordOval(!showOval);
                    }
                }
            }, UPDATE_OVAL_PERIOD);
        }
    }

    protected void updateRecordTime(final long startTime) {
        // nanoTime is monotonic, and integer division drops partial seconds. For example, 125.7 s
        // gives 125 seconds, which is minute 2 and second 5.
        int seconds = (int) ((System.nanoTime() - startTime) / 1000000000l);
        int minute = seconds / 60;
        int second = seconds % 60;
        String recordTimeFormatter = getResources().getString(
                R.string.record_time_formatter);
        // Minutes are not capped at 59; 3725 s formats with 62 and 5.
        String text = String.format(recordTimeFormatter, minute, second);
        mRecordDuration.setText(text);
        if (mUpdateFlag) {
            final int generation = mUpdateGeneration;
            mRecordDuration.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (generation == mUpdateGeneration) {
                        updateRecordTime(startTime);
                    }
                }
            }, UPDATE_TIME_PERIOD);
        }
    }
}
