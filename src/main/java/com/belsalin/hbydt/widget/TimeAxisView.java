/*
 * Draws a horizontal playback timeline whose center is the current play time: a background strip,
 * highlighted spans for recordings the Channel reports, dotted tick marks with time labels, and a
 * ring marking the center. Horizontal drags and flings move mPlayTime, and pinches change the tick
 * spacing and step between scale levels. A 500 ms timer on the account timer pool posts to the UI
 * thread and pulls the channel's playback timestamp whenever no touch is active. mPlayTime,
 * mTimeAxisScaleIndex and mTimeMarkSpace are shared by drawing, gestures and the timer; interval
 * divided by spacing gives milliseconds per pixel. TimeAxisListener hears drag begin and end and
 * every time change.
 */
package com.belsalin.hbydt.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.device.Channel;
import com.belsalin.hbydt.manager.device.RecordFileInfo;
import com.belsalin.hbydt.util.Log;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 时间轴
 */
public class TimeAxisView extends View {
    static final String TAG = TimeAxisView.class.getSimpleName();

    /**
     * 初始同步时间偏移（毫秒）
     */
    static final long INIT_TIME_OFFSET = -5 * 60 * 1000;

    /**
     * 视频时间更新时间间隔（毫秒）
     */
    static final int VIDEO_TIME_PERIOD = 500;

    /**
     * Static formatters shared by every instance; in this class they are only used from onDraw on
     * the UI thread, and SimpleDateFormat must not be used from several threads at once. This one
     * gives plain time labels; the next adds month and day when a tick falls on a new day.
     */
    static final SimpleDateFormat smTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    static final SimpleDateFormat smDayTimeFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.US);

    /**
     * 缩放级别
     */
    public static final int TIME_AXIS_SCALE_2_HOURS = 0;
    /**
     * Each level is an index into TIME_AXIS_SCALE and mMaxTimeMarkSpace; a higher index means a
     * shorter interval per tick, that is, more zoomed in. onScale and setTimeAxisScale rely on
     * this ascending order from 0 to 7.
     */
    public static final int TIME_AXIS_SCALE_1_HOUR = 1;
    public static final int TIME_AXIS_SCALE_30_MINUTES = 2;
    public static final int TIME_AXIS_SCALE_15_MINUTES = 3;
    public static final int TIME_AXIS_SCALE_10_MINUTES = 4;
    public static final int TIME_AXIS_SCALE_5_MINUTES = 5;
    public static final int TIME_AXIS_SCALE_2_MINUTES = 6;
    public static final int TIME_AXIS_SCALE_1_MINUTE = 7;

    /**
     * 缩放级别对应的的时间范围
     */
    static final long[] TIME_AXIS_SCALE = {
            2 * 60 * 60 * 1000,
            1 * 60 * 60 * 1000,
            30 * 60 * 1000,
            15 * 60 * 1000,
            10 * 60 * 1000,
            5 * 60 * 1000,
            2 * 60 * 1000,
            1 * 60 * 1000,
    };

    /**
     * 时间栏颜色
     */
    static final int TIME_AXIS_COLOR_BACKGROUND = 0x66A9AAAA;

    /**
     * 时间栏可用区域颜色
     */
    static final int TIME_AXIS_COLOR_FOREGROUND = 0xFF34A2F6;

    /**
     * 时间轴刻度颜色
     */
    static final int TIME_AXIS_COLOR_MARK = 0xFFA9AAAA;

    /**
     * 时间轴刻度文字颜色
     */
    static final int TIME_AXIS_COLOR_TEXT = 0xFFFFFFFF;

    /**
     * 时间轴头部播放指示符圆弧颜色
     */
    static final int TIME_AXIS_COLOR_PLAYING_OVAL_STROKE = 0xFF34A2F6;

    /**
     * 时间轴头部播放指示符圆颜色
     */
    static final int TIME_AXIS_COLOR_PLAYING_OVAL = 0xFFFFFFFF;

    /**
     * 时间栏高度
     */
    static final int TIME_AXIS_HEIGHT = 6;

    /**
     * 时间轴刻度小圆半径
     */
    static final int TIME_AXIS_OVAL_RADIUS = 3;

    /**
     * 时间轴刻度文字大小
     */
    static final int TIME_AXIS_TEXT_SIZE = R.dimen.text_size_10;

    /**
     * 时间轴刻度文字间距
     */
    static final int TIME_AXIS_SPACE = 12;

    /**
     * 时间轴头部播放指示符小圆半径
     */
    static final int TIME_AXIS_PLAYING_OVAL_RADIUS = 6;

    /**
     * 时间轴头部播放指示符圆弧半径
     */
    static final int TIME_AXIS_PLAYING_OVAL_STROKE_RADIUS = 9;

    /**
     * onBeginDrag fires on ACTION_DOWN. onEndGrag fires on up or cancel, or, when a fling
     * animation is running, once it ends or is cancelled. onUpdateVideoTime receives the center
     * time in epoch milliseconds after a pinch, a scroll, each fling frame and each timer tick.
     */
    public interface TimeAxisListener {
        void onBeginDrag(TimeAxisView v);

        void onEndGrag(TimeAxisView v);

        void onUpdateVideoTime(TimeAxisView v, long time);
    }

    /**
     * 引用通道
     */
    WeakReference<Channel> mRefChannel = new WeakReference<>(null);

    /**
     * 事件监听器
     */
    TimeAxisListener mTimeAxisListener = null;

    /**
     * 视频时间更新定时器
     */
    ScheduledFuture<?> mVideoTimeFuture = null;

    /**
     * 当前播放时间
     */
    final Calendar mPlayTime = Calendar.getInstance();

    /**
     * 是否正在拖动
     */
    boolean mIsTouching = false;

    /**
     * 是否正在滑动
     */
    boolean mIsFling = false;

    /**
     * 滑动动画
     */
    ValueAnimator mFlingAnimator = null;

    /**
     * 缩放级别
     */
    int mTimeAxisScaleIndex = TIME_AXIS_SCALE_30_MINUTES;

    /**
     * 最小刻度标记间距
     */
    float mMinTimeMarkSpace;

    /**
     * 最大刻度标记间距
     */
    float[] mMaxTimeMarkSpace = new float[TIME_AXIS_SCALE.length];

    /**
     * 刻度标记间距
     */
    float mTimeMarkSpace;

    /**
     * 画笔
     */
    final Paint mPaint = new Paint();

    /**
     * 文本矩形框
     */
    final Rect mTextBounds = new Rect();

    /**
     * 时间轴矩形框
     */
    final Rect mClipBounds = new Rect();

    /**
     * 矩形框
     */
    final RectF mRect = new RectF();

    /**
     * 缩放手势
     */
    protected ScaleGestureDetector mScaleGestureDetector;

    /**
     * 缩放手势监听
     */
    protected class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

        /**
         * Scales the tick spacing by the pinch factor and changes level at the limits. Above the
         * level's maximum it moves to the next finer level at minimum spacing; below the minimum
         * it moves to the next coarser level at that level's maximum. Because max[i] = min ×
         * interval[i] / interval[i+1], milliseconds per pixel stay continuous across the switch.
         * For example, with min 90 px at 30 minutes, max is 180 px: 1,800,000/180 equals
         * 900,000/90 after switching to 15 minutes.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();

            // The factor is per event and relative to the previous one, so repeated events
            // compound into the total pinch.
            mTimeMarkSpace *= scaleFactor;
            switch (mTimeAxisScaleIndex) {
                // Coarsest level: it cannot zoom out further, so spacing is only held at the
                // minimum.
                case TIME_AXIS_SCALE_2_HOURS:
                    if (mTimeMarkSpace > mMaxTimeMarkSpace[TIME_AXIS_SCALE_2_HOURS]) {
                        mTimeAxisScaleIndex = TIME_AXIS_SCALE_1_HOUR;
                        mTimeMarkSpace = mMinTimeMarkSpace;
                    } else {
                        mTimeMarkSpace = Math.max(mTimeMarkSpace, mMinTimeMarkSpace);
                    }
                    break;

                case TIME_AXIS_SCALE_1_HOUR:
                    if (mTimeMarkSpace > mMaxTimeMarkSpace[TIME_AXIS_SCALE_1_HOUR]) {
                        mTimeAxisScaleIndex = TIME_AXIS_SCALE_30_MINUTES;
                        mTimeMarkSpace = mMinTimeMarkSpace;
                    } else if (mTimeMarkSpace < mMinTimeMarkSpace) {
                        mTimeAxisScaleIndex = TIME_AXIS_SCALE_2_HOURS;
                        mTimeMarkSpace = mMaxTimeMarkSpace[mTimeAxisScaleIndex];
                    }
                    break;

                case TIME_AXIS_SCALE_30_MINUTES:
                    if (mTimeMarkSpace > mMaxTimeMarkSpace[TIME_AXIS_SCALE_30_MINUTES]) {
                        mTimeAxisScaleIndex = TIME_AXIS_SCALE_15_MINUTES;
                        mTimeMarkSpace = mMinTimeMarkSpace;
                    } else if (mTimeMarkSpace < mMinTimeMarkSpace) {
                        mTimeAxisScaleIndex = TIME_AXIS_SCALE_1_HOUR;
                        mTimeMarkSpace = mMaxTimeMarkSpace[mTimeAxisScaleIndex];
                    }
                    break;

                case TIME_AXIS_SCALE_15_MINUTES:
                    if (mTimeMarkSpace > mMaxTimeMarkSpace[TIME_AXIS_SCALE_15_MINUTES]) {
                        mTimeAxisScaleIndex = TIME_AXIS_SCALE_10_MINUTES;
                        mTimeMarkSpace = mMinTimeMarkSpace;
                    } else if (mTimeMarkSpace < mMinTimeMarkSpace) {
                        mTimeAxisScaleIndex = TIME_AXIS_SCALE_30_MINUTES;
                        mTimeMarkSpace = mMaxTimeMarkSpace[mTimeAxisScaleIndex];
                    }
                    break;

                case TIME_AXIS_SCALE_10_MINUTES:
                    if (mTimeMarkSpace > mMaxTimeMarkSpace[TIME_AXIS_SCALE_10_MINUTES]) {
                        mTimeAxisScaleIndex = TIME_AXIS_SCALE_5_MINUTES;
                        mTimeMarkSpace = mMinTimeMarkSpace;
                    } else if (mTimeMarkSpace < mMinTimeMarkSpace) {
                        mTimeAxisScaleIndex = TIME_AXIS_SCALE_15_MINUTES;
                        mTimeMarkSpace = mMaxTimeMarkSpace[mTimeAxisScaleIndex];
                    }
                    break;

                case TIME_AXIS_SCALE_5_MINUTES:
                    if (mTimeMarkSpace > mMaxTimeMarkSpace[TIME_AXIS_SCALE_5_MINUTES]) {
                        mTimeAxisScaleIndex = TIME_AXIS_SCALE_2_MINUTES;
                        mTimeMarkSpace = mMinTimeMarkSpace;
                    } else if (mTimeMarkSpace < mMinTimeMarkSpace) {
                        mTimeAxisScaleIndex = TIME_AXIS_SCALE_10_MINUTES;
                        mTimeMarkSpace = mMaxTimeMarkSpace[mTimeAxisScaleIndex];
                    }
                    break;

                case TIME_AXIS_SCALE_2_MINUTES:
                    if (mTimeMarkSpace > mMaxTimeMarkSpace[TIME_AXIS_SCALE_2_MINUTES]) {
                        mTimeAxisScaleIndex = TIME_AXIS_SCALE_1_MINUTE;
                        mTimeMarkSpace = mMinTimeMarkSpace;
                    } else if (mTimeMarkSpace < mMinTimeMarkSpace) {
                        mTimeAxisScaleIndex = TIME_AXIS_SCALE_5_MINUTES;
                        mTimeMarkSpace = mMaxTimeMarkSpace[mTimeAxisScaleIndex];
                    }
                    break;

                // Finest level: it cannot zoom in further, so spacing is capped at its own maximum
                // of 1.5 × min.
                case TIME_AXIS_SCALE_1_MINUTE:
                    if (mTimeMarkSpace < mMinTimeMarkSpace) {
                        mTimeAxisScaleIndex = TIME_AXIS_SCALE_2_MINUTES;
                        mTimeMarkSpace = mMaxTimeMarkSpace[mTimeAxisScaleIndex];
                    } else {
                        mTimeMarkSpace = Math.min(mTimeMarkSpace, mMaxTimeMarkSpace[TIME_AXIS_SCALE_1_MINUTE]);
                    }
                    break;

                // Reached only if the index is outside 0..7; it leaves the index alone and resets
                // the spacing.
                default:
                    mTimeMarkSpace = mMinTimeMarkSpace;
                    break;
            }
            invalidate();
            // The play time does not change here, but the listener is still told, since the
            // visible span around it did change.
            if (null != mTimeAxisListener) {
                mTimeAxisListener.onUpdateVideoTime(TimeAxisView.this, mPlayTime.getTimeInMillis());
            }

            Log.i(TAG, "onScale factor=" + scaleFactor + ", mTimeMarkSpace=" + mTimeMarkSpace + ", mTimeAxisScaleIndex=" + mTimeAxisScaleIndex);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            Log.i(TAG, "onScaleBegin");
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            Log.i(TAG, "onScaleEnd");
        }

    }

    /**
     * 滑动手势
     */
    protected GestureDetector mGestureDetector;

    protected class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * distanceX is the previous x minus the current x, so dragging the finger left gives a
         * positive delta and moves time forward. With a 30-minute interval and 150 px spacing, fv
         * is 12,000 ms per pixel, so 10 px moves 120,000 ms, which is 2 minutes.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            float fv = TIME_AXIS_SCALE[mTimeAxisScaleIndex] / mTimeMarkSpace;
            long deltaTime = (long) (distanceX * fv);

            long ms = mPlayTime.getTimeInMillis() + deltaTime;
            // The play time is capped at the current wall-clock time, so scrolling cannot move
            // into the future.
            ms = Math.min(ms, System.currentTimeMillis());
            // At the cap, further forward scrolls change nothing, so no redraw or callback
            // happens.
            if (mPlayTime.getTimeInMillis() != ms) {
                mPlayTime.setTimeInMillis(ms);
                invalidate();
                if (null != mTimeAxisListener) {
                    mTimeAxisListener.onUpdateVideoTime(TimeAxisView.this, mPlayTime.getTimeInMillis());
                }
            }

            Log.i(TAG, "onScroll distanceX=" + distanceX + ", deltaTime=" + (deltaTime / 1000f) + "s");
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The Scroller is used only to turn the fling velocity into a travel distance and
            // duration. Nothing is drawn from it, and x is bounded to ±100000 px.
            Scroller scroller = new Scroller(getContext(), null, false);
            scroller.fling((int) e2.getX(), (int) e2.getY(), (int) velocityX, 0, -100000, 100000, 0, 0);

            float dx = scroller.getFinalX() - scroller.getStartX();
            int duration = scroller.getDuration();

            float fv = TIME_AXIS_SCALE[mTimeAxisScaleIndex] / mTimeMarkSpace;
            // Negated for the same reason as in onScroll: a positive (rightward) velocity moves
            // time backward.
            long deltaTime = (long) (-dx * fv);

            long endTime = mPlayTime.getTimeInMillis() + deltaTime;
            long currentTime = System.currentTimeMillis();
            // If the fling would pass now, it stops at now and the duration keeps only the share
            // of travel before now. For example, a delta of 60,000 ms that overshoots by 15,000 ms
            // scales the duration by 0.75.
            if (endTime > currentTime) {
                // This avoids dividing by zero when the play time is already past now and the
                // fling adds nothing.
                if (0 != deltaTime) {
                    duration *= (1.0 - Math.abs(((double) (endTime - currentTime) / deltaTime)));
                }
                endTime = currentTime;
            }

            // A zero duration, for example when already at now, starts no animation. mIsFling then
            // stays false, so the ACTION_UP branch ends the drag itself.
            if (duration > 0) {
                Log.i(TAG, "onFling velocityX=" + velocityX + ", dx=" + dx + ", duration=" + duration + "ms");
                // 动画值为相对起始时间的偏移，避免绝对毫秒数在 float 中丢失精度
                final long startTime = mPlayTime.getTimeInMillis();
                ValueAnimator animator = ValueAnimator.ofFloat(0, endTime - startTime);
                animator.setDuration(duration);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Each frame rebuilds the absolute time from the captured start plus the
                        // animated offset. The frame callbacks keep the listener in step during
                        // the glide.
                        long time = startTime + (long) ((Float) animation.getAnimatedValue()).floatValue();
                        mPlayTime.setTimeInMillis(time);
                        invalidate();
                        if (null != mTimeAxisListener) {
                            mTimeAxisListener.onUpdateVideoTime(TimeAxisView.this, mPlayTime.getTimeInMillis());
                        }
                    }
                });
                // The start listener sets mIsFling, so the ACTION_UP branch of onTouchEvent, which
                // runs after the detectors on the same event, leaves mIsTouching set. The
                // end-of-drag callback is then deferred to these end and cancel handlers.
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        mIsFling = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mIsFling = false;
                        // The mIsTouching check makes sure the drag is ended only once. When a new
                        // ACTION_DOWN cancels the fling, cancel ends the drag, the end callback
                        // that follows finds mIsTouching false, and then the new drag begins.
                        if (mIsTouching) {
                            mIsTouching = false;
                            if (null != mTimeAxisListener) {
                                mTimeAxisListener.onEndGrag(TimeAxisView.this);
                            }
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        mIsFling = false;
                        if (mIsTouching) {
                            mIsTouching = false;
                            if (null != mTimeAxisListener) {
                                mTimeAxisListener.onEndGrag(TimeAxisView.this);
                            }
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                // Kept so the next ACTION_DOWN can stop the glide before a new drag starts.
                mFlingAnimator = animator;
                animator.start();
            }

            return true;
        }
    }

    /**
     * Every constructor finishes with initView, which must run before any measure, draw or touch.
     */
    public TimeAxisView(Context context) {
        super(context);
        initView(context);
    }

    public TimeAxisView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TimeAxisView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * 初始化
     */
    void initView(Context context) {
        // The first position is INIT_TIME_OFFSET from now, that is, five minutes back.
        mPlayTime.setTimeInMillis(System.currentTimeMillis() + INIT_TIME_OFFSET);
        mPaint.setDither(true);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        // The text size must be set before measureTimeMarkSpace, because label width and height
        // come from this paint.
        mPaint.setTextSize(getContext().getResources().getDimension(TIME_AXIS_TEXT_SIZE));
        // The sample has the shape of the longest label, "MM-dd HH:mm", with wide digits, so
        // spacing fits every label.
        measureTimeMarkSpace("88-88 88:88");

        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
        mGestureDetector = new GestureDetector(context, new GestureListener());
    }

    /**
     * 测量刻度标记间距
     */
    void measureTimeMarkSpace(String strMeasure) {
        // Minimum spacing is 1.5 × the sample label width, which keeps adjacent labels apart. Each
        // level's maximum is min × its interval / the next finer interval: ×2, ×2, ×2, ×1.5, ×2,
        // ×2.5, ×2, and a fixed 1.5 for the finest. With a 60 px label, min is 90 and the
        // 10-minute maximum is 180.
        if (null != strMeasure) {
            mPaint.getTextBounds(strMeasure, 0, strMeasure.length(), mTextBounds);
            mMinTimeMarkSpace = ((float) mTextBounds.width()) * 1.5f;

            mMaxTimeMarkSpace[TIME_AXIS_SCALE_2_HOURS] = mMinTimeMarkSpace * TIME_AXIS_SCALE[TIME_AXIS_SCALE_2_HOURS] / TIME_AXIS_SCALE[TIME_AXIS_SCALE_1_HOUR];
            mMaxTimeMarkSpace[TIME_AXIS_SCALE_1_HOUR] = mMinTimeMarkSpace * TIME_AXIS_SCALE[TIME_AXIS_SCALE_1_HOUR] / TIME_AXIS_SCALE[TIME_AXIS_SCALE_30_MINUTES];
            mMaxTimeMarkSpace[TIME_AXIS_SCALE_30_MINUTES] = mMinTimeMarkSpace * TIME_AXIS_SCALE[TIME_AXIS_SCALE_30_MINUTES] / TIME_AXIS_SCALE[TIME_AXIS_SCALE_15_MINUTES];
            mMaxTimeMarkSpace[TIME_AXIS_SCALE_15_MINUTES] = mMinTimeMarkSpace * TIME_AXIS_SCALE[TIME_AXIS_SCALE_15_MINUTES] / TIME_AXIS_SCALE[TIME_AXIS_SCALE_10_MINUTES];
            mMaxTimeMarkSpace[TIME_AXIS_SCALE_10_MINUTES] = mMinTimeMarkSpace * TIME_AXIS_SCALE[TIME_AXIS_SCALE_10_MINUTES] / TIME_AXIS_SCALE[TIME_AXIS_SCALE_5_MINUTES];
            mMaxTimeMarkSpace[TIME_AXIS_SCALE_5_MINUTES] = mMinTimeMarkSpace * TIME_AXIS_SCALE[TIME_AXIS_SCALE_5_MINUTES] / TIME_AXIS_SCALE[TIME_AXIS_SCALE_2_MINUTES];
            mMaxTimeMarkSpace[TIME_AXIS_SCALE_2_MINUTES] = mMinTimeMarkSpace * TIME_AXIS_SCALE[TIME_AXIS_SCALE_2_MINUTES] / TIME_AXIS_SCALE[TIME_AXIS_SCALE_1_MINUTE];
            mMaxTimeMarkSpace[TIME_AXIS_SCALE_1_MINUTE] = mMinTimeMarkSpace * 1.5f;
            // Spacing goes back to the minimum, but the current level is kept.
            mTimeMarkSpace = mMinTimeMarkSpace;
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-measures on configuration change, which also resets the zoom within the current
        // level.
        measureTimeMarkSpace("88-88 88:88");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only a wrap-content style AT_MOST height is computed. It adds text height, the indicator
        // ring's diameter, the spacing, 1 px and vertical padding, is capped by the parent's
        // limit, and is raised to the suggested minimum.
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        switch (modeHeight) {
            case MeasureSpec.AT_MOST: {
                int height = mTextBounds.height() + TIME_AXIS_PLAYING_OVAL_STROKE_RADIUS * 2 + TIME_AXIS_SPACE + 1 + getPaddingTop() + getPaddingBottom();
                height = Math.min(MeasureSpec.getSize(heightMeasureSpec), height);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.max(height, getSuggestedMinimumHeight()), MeasureSpec.AT_MOST);
            }
            break;

            default:
                break;
        }

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The drawable area is the canvas clip minus padding. Every position below is measured
        // from mClipBounds.left.
        canvas.getClipBounds(mClipBounds);
        mClipBounds.left += getPaddingLeft();
        mClipBounds.top += getPaddingTop();
        mClipBounds.right -= getPaddingRight();
        mClipBounds.bottom -= getPaddingBottom();

        if (!mClipBounds.isEmpty()) {
            // 画背景
            mRect.set(mClipBounds);
            // The strip starts one TIME_AXIS_HEIGHT below the top and is TIME_AXIS_HEIGHT tall.
            mRect.top += TIME_AXIS_HEIGHT;
            mRect.bottom = mRect.top + TIME_AXIS_HEIGHT;
            mPaint.setColor(TIME_AXIS_COLOR_BACKGROUND);
            canvas.drawRect(mRect, mPaint);

            // 时间轴时间范围
            float fv = TIME_AXIS_SCALE[mTimeAxisScaleIndex] / mTimeMarkSpace;
            long ms = mPlayTime.getTimeInMillis();
            // The play time sits at the horizontal center, with half the width on each side. For
            // example, 1080 px at 12,000 ms per pixel spans ±6,480,000 ms, which is ±108 minutes.
            long timeBegin = ms - (long) (((mClipBounds.width() / 2) * fv));
            long timeEnd = ms + (long) (((mClipBounds.width() / 2) * fv));
            Calendar calendarEnd = Calendar.getInstance();
            calendarEnd.setTimeInMillis(timeEnd);
            // Moving the end to 23:59:59 of its own day makes the day-stepping loop below also
            // reach the day that contains timeEnd.
            calendarEnd.set(Calendar.HOUR_OF_DAY, 23);
            calendarEnd.set(Calendar.MINUTE, 59);
            calendarEnd.set(Calendar.SECOND, 59);

            // 画前景
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeBegin);
            mPaint.setColor(TIME_AXIS_COLOR_FOREGROUND);
            Channel channel = mRefChannel.get();
            // One lookup per step of a calendar day, starting at timeBegin. A window that crosses
            // midnight asks the channel for each day step it touches. Nothing is drawn when there
            // is no channel.
            while (calendar.before(calendarEnd) && null != channel) {
                List<RecordFileInfo> recordFiles = channel.findRecordFiles(calendar.getTimeInMillis());
                if (null != recordFiles) {
                    for (RecordFileInfo recordFile : recordFiles) {
                        // Each file is clipped to the visible window and then turned into pixels.
                        // A file from 10:00 to 10:30 with timeBegin at 10:10 and 12,000 ms per
                        // pixel starts at the left edge and is 100 px wide.
                        long t1 = Math.max(recordFile.startTime, timeBegin);
                        mRect.left = mClipBounds.left + ((t1 - timeBegin) / fv);
                        mRect.left = Math.max(mRect.left, mClipBounds.left);
                        long t2 = Math.min(recordFile.stopTime, timeEnd);
                        mRect.right = mClipBounds.left + ((t2 - timeBegin) / fv);
                        mRect.right = Math.min(mRect.right, mClipBounds.right);
                        // A file wholly outside the window clips to a non-positive width and is
                        // skipped.
                        if (!mRect.isEmpty()) {
                            canvas.drawRect(mRect, mPaint);
                        }
                    }
                }
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }

            // 刻度标记
            long tbegin = (timeBegin / TIME_AXIS_SCALE[mTimeAxisScaleIndex] * TIME_AXIS_SCALE[mTimeAxisScaleIndex]);
            // Rounds timeBegin up to the first multiple of the interval. Alignment is on epoch
            // milliseconds, so ticks land on round local times only where the zone offset is a
            // multiple of the interval.
            if (timeBegin % TIME_AXIS_SCALE[mTimeAxisScaleIndex] != 0) {
                tbegin += TIME_AXIS_SCALE[mTimeAxisScaleIndex];
            }
            ms = tbegin;
            calendar.setTimeInMillis(ms);
            // Starting lastDay at the first tick's day makes that tick show a time only. Later
            // ticks show month and day when their day differs from the previous tick's.
            int lastDay = calendar.get(Calendar.DAY_OF_MONTH);
            mRect.set(mClipBounds);
            mRect.bottom = mRect.top + TIME_AXIS_HEIGHT + TIME_AXIS_SPACE;
            // The first tick sits (tbegin − timeBegin) / fv pixels in from the left edge.
            float left = mClipBounds.left + ((tbegin - timeBegin) / fv);
            float top = mRect.centerY();
            // x steps by mTimeMarkSpace while ms steps by one interval, which agrees with fv =
            // interval / spacing.
            for (; left <= mClipBounds.right; left += mTimeMarkSpace) {
                mPaint.setColor(TIME_AXIS_COLOR_MARK);
                canvas.drawCircle(left, top, TIME_AXIS_OVAL_RADIUS, mPaint);
                mPaint.setColor(TIME_AXIS_COLOR_TEXT);
                calendar.setTimeInMillis(ms);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                String strTime;
                if (lastDay != day) {
                    strTime = smDayTimeFormat.format(calendar.getTime());
                    lastDay = day;
                } else {
                    strTime = smTimeFormat.format(calendar.getTime());
                }
                // The label is centered on the dot horizontally, with its baseline below the dot
                // by three dot radii, the spacing and one text height.
                canvas.drawText(strTime, left - mPaint.measureText(strTime) / 2, top + TIME_AXIS_OVAL_RADIUS * 3 + TIME_AXIS_SPACE + mTextBounds.height(), mPaint);
                ms += TIME_AXIS_SCALE[mTimeAxisScaleIndex];
            }

            // 当前时间
            mRect.set(mClipBounds);
            mRect.bottom = mRect.top + TIME_AXIS_HEIGHT + TIME_AXIS_SPACE;
            // The indicator is always at the horizontal center, which is where mPlayTime maps.
            left = mRect.centerX();
            top = mRect.centerY();
            mPaint.setColor(TIME_AXIS_COLOR_PLAYING_OVAL_STROKE);
            // A larger circle in the accent color with a smaller one on top of it forms the ring.
            canvas.drawCircle(left, top, TIME_AXIS_PLAYING_OVAL_STROKE_RADIUS, mPaint);
            mPaint.setColor(TIME_AXIS_COLOR_PLAYING_OVAL);
            canvas.drawCircle(left, top, TIME_AXIS_PLAYING_OVAL_RADIUS, mPaint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching may start the update timer if a channel is set and the view is shown.
        onSetVideoTimeTimer();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching always stops the timer. cancel(false) does not interrupt a tick that is
        // already running.
        if (null != mVideoTimeFuture) {
            Log.i(TAG, "取消定时器" + mVideoTimeFuture);
            mVideoTimeFuture.cancel(false);
            mVideoTimeFuture = null;
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Showing or hiding this view or an ancestor starts or stops the timer through isShown.
        onSetVideoTimeTimer();
    }

    /**
     * 视频时间定时器
     */
    class VideoTimeTimer implements Runnable {

        @Override
        public void run() {
            // run is called on a pool thread, so the work is posted to the UI thread, where
            // mPlayTime and drawing are used.
            post(new Runnable() {
                @Override
                public void run() {
                    onUpdateVideoTime();
                }
            });
        }

        /**
         * Returns early while a touch or fling holds mIsTouching, so the timer does not fight the
         * gesture. It also returns early once the weakly held channel is gone.
         */
        void onUpdateVideoTime() {
            Channel channel = mRefChannel.get();
            if (null == channel || mIsTouching) {
                return;
            }

            // The channel's timestamp is adopted only during playback with the PLAYING bit set.
            // Non-positive timestamps are ignored and the last time is kept.
            if (channel.isVideoPlaybacking() && (channel.getVideoState() & Channel.VIDEO_STATE_PLAYING) != 0L) {
                long ms = channel.getVideoTimestamp();
                if (ms > 0L) {
                    mPlayTime.setTimeInMillis(ms);
                }
            }

            // Redraws and notifies on every tick, even when the time did not change.
            invalidate();
            if (null != mTimeAxisListener) {
                mTimeAxisListener.onUpdateVideoTime(TimeAxisView.this, mPlayTime.getTimeInMillis());
            }
        }

    }

    /**
     * 设置视频时间定时器
     */
    void onSetVideoTimeTimer() {
        // Calling this again does no harm: the timer runs only while a channel is set and the view
        // is shown, and at most one future exists. The first tick has no delay, then ticks repeat
        // every VIDEO_TIME_PERIOD.
        if (null != mRefChannel.get() && isShown()) {
            if (null == mVideoTimeFuture) {
                mVideoTimeFuture = Account.getTimerPool().scheduleAtFixedRate(new VideoTimeTimer(), 0, VIDEO_TIME_PERIOD, TimeUnit.MILLISECONDS);
                Log.i(TAG, "创建定时器" + mVideoTimeFuture);
            }
        } else {
            if (null != mVideoTimeFuture) {
                Log.i(TAG, "取消定时器" + mVideoTimeFuture);
                mVideoTimeFuture.cancel(false);
                mVideoTimeFuture = null;
            }
        }
    }

    public void setTimeAxisListener(TimeAxisListener listener) {
        mTimeAxisListener = listener;
        // Making the view long-clickable makes View.onTouchEvent return true on ACTION_DOWN. The
        // view then keeps getting the moves and up events its gesture detectors need.
        if (null != mTimeAxisListener && !isLongClickable()) {
            setLongClickable(true);
        }
    }

    /**
     * 设置缩放
     */
    public void setTimeAxisScale(int scale) {
        // Out-of-range levels are clamped to 0..7, and the spacing starts at that level's minimum.
        mTimeAxisScaleIndex = Math.min(Math.max(scale, TIME_AXIS_SCALE_2_HOURS), TIME_AXIS_SCALE_1_MINUTE);
        mTimeMarkSpace = mMinTimeMarkSpace;
        invalidate();
    }

    /**
     * 获取缩放级别
     */
    public int getTimeAxisScale() {
        return mTimeAxisScaleIndex;
    }

    /**
     * 设置通道
     */
    public void setChannel(Channel channel) {
        // Compared by identity, so setting the same channel again does nothing. The reference is
        // weak, so this view does not keep the channel alive.
        if (mRefChannel.get() != channel) {
            mRefChannel = new WeakReference<>(channel);
            onSetVideoTimeTimer();
            invalidate();
        }
    }

    /**
     * 获取通道
     */
    public Channel getChannel() {
        return mRefChannel.get();
    }

    /**
     * 获取播放时间（毫秒）
     */
    public long getVideoTime() {
        // Returns the time at the center indicator, which scroll, fling or the timer may have
        // updated.
        return mPlayTime.getTimeInMillis();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event before the switch below, so onFling runs on ACTION_UP
        // before the up branch checks mIsFling.
        mScaleGestureDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // A new touch stops a running fling. The animator's cancel handler ends the
                // previous drag before the new one begins.
                if (null != mFlingAnimator) {
                    mFlingAnimator.cancel();
                    mFlingAnimator = null;
                }
                mIsTouching = true;
                mIsFling = false;
                if (null != mTimeAxisListener) {
                    mTimeAxisListener.onBeginDrag(this);
                }
            }
            break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // While a fling is animating, the drag stays open and the animator's end handler
                // closes it.
                if (!mIsFling) {
                    mIsTouching = false;
                    if (null != mTimeAxisListener) {
                        mTimeAxisListener.onEndGrag(this);
                    }
                }
            }
            break;
        }

        // The return value comes from View, and it is true only when the view is clickable or
        // long-clickable.
        return super.onTouchEvent(event);
    }
}
