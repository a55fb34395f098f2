/*
 * Draws a day-long time ruler whose red center line marks mMiddleLineTime, with tick marks and
 * labels above it and recording-span rectangles along the bottom edge. A one-finger drag shifts
 * the center time by the pixel offset times mMilliSecondsPerPixel. A two-finger pinch changes
 * mCellWidth, the pixel width of one hour, which also decides whether hourly, half-hour,
 * quarter-hour or five-minute ticks are loaded. After each change, tick X positions are recomputed
 * from the center time's time-of-day and rectangle positions from millisecond offsets, then
 * invalidate lets onDraw paint from the stored positions. onSizeChanged must run before positions
 * mean anything, since cell width, center X and vertical layout all start at zero; touch down and
 * release go to TouchTimeBarListener, and the center time after a drag goes to TimePickedCallBack.
 */
package com.belsalin.hbydt.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.belsalin.netsdk.ProtRecFile;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

/**
 * 自定义时间条控件
 */
public class TimeBar extends View implements Serializable {

    private static final String TAG = "HBTimeBar";
    private static final int mDefaultTotalCellNumber = 24;// 一天24个小时
    /**
     * Eight hours fill the view width by default: onSizeChanged and reset set mCellWidth to mWidth
     * / 8.
     */
    private static final int mShowCellNumber = 8;// 显示的窗口期大小,可调节
    private static final int mMiddleLineColor = Color.RED; // 刻度线中间红线颜色
    private static final int mScaleColor = Color.WHITE;
    private static final Typeface mMiddleTimefont = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * One hour in milliseconds; every time-to-pixel conversion divides a millisecond offset by
     * this and multiplies by mCellWidth.
     */
    private static final float mCellMilliSeconds = 60 * 60 * 1000.0f; // 每个刻度为1小时
    private static final int mMiddleTimeColor = Color.WHITE;

    private TouchTimeBarListener mTouchTimeBarListener;
    /**
     * Vertical gradient over 0..13 dp, mirrored beyond that, used as the shader for every
     * recording rectangle. Field initializers run after the super constructor call, so
     * getContext() already returns the constructor's context here.
     */
    private LinearGradient mFileInfoGradientDrawable = new LinearGradient(0, 0, 0, dip2px(this.getContext(), 13),
            new int[]{0xffcccccc, Color.rgb(70, 117, 156), Color.rgb(70, 117, 156)}, null, Shader.TileMode.MIRROR);

    private final int mMiddleTimeFontSize = dip2px(this.getContext(), 10); // 中间时间字体大小
    /**
     * Top Y of the red center line, below the 10 dp baseline of the center time text.
     */
    private float mMidddleLineY = dip2px(this.getContext(), 13);
    private final int mScaleTimeFontSize = dip2px(this.getContext(), 7); // 刻度文字字体大小, 注意需要根据屏幕大小调整

    private float mCellWidth = 0.0f; // 刻度宽度
    private float mCellMaxWidth = 0.0f;
    private float mCellMinWidth = 0.0f;
    private int mFileRectHeight = dip2px(this.getContext(), 16); // 时间条背景矩形显示高度

    /**
     * Recording spans; their positions are recomputed from their start and stop times whenever the
     * center time or the scale changes.
     */
    private List<FileRect> mFileRectList = new LinkedList<>(); // 时间条背景布局矩形集合
    private float mLastTouchX = 0.0f; // 记录上一次移动点坐标, 用于实时绘制时间轴移动动画
    /**
     * Every tick and rectangle position is computed relative to this time; getCurMiddleLineTime
     * hands out this same instance.
     */
    private GregorianCalendar mMiddleLineTime = new GregorianCalendar(); // 中间红线显示的时间
    private float mMiddleLineTimeY = dip2px(this.getContext(), 10); // 中间文字时间Y坐标
    private float mMiddleLineX = 0.0f; // 中心点坐标
    /**
     * Derived as mCellMilliSeconds / mCellWidth and must be refreshed whenever mCellWidth changes,
     * because drag offsets are converted with it.
     */
    private float mMilliSecondsPerPixel = 0.0f; // 每多少毫秒一个像素
    /**
     * Minimum pixel change, for both the drag offset and the change in pinch spread, before a move
     * step is applied.
     */
    private float mMoveSensitive = 5.0f; // 移动灵敏度

    /**
     * Reused for every pick callback, so listeners receive the same Calendar instance each time.
     */
    private Calendar mPickedTime = new GregorianCalendar(); // 拖动停止时回调给调用者的时间
    /**
     * Ticks currently drawn. In the finer tiers it holds the same objects as the matching prebuilt
     * list, so positions set through it land on those objects too.
     */
    private List<ScaleInfo> mScaleInfoList = new LinkedList<>(); // 刻度点坐标及时间信息
    private float mScaleLineHeight = dip2px(this.getContext(), 5.5f); // 刻度线显示高度
    private float mHalfHourScaleLineHeight = dip2px(this.getContext(), 4.5f); // 小刻度线显示高度
    private float mQuarterHourScaleLineHeight = dip2px(this.getContext(), 3.5f); // 最小刻度线显示高度
    private float mScaleLineY = 0.0f; // 刻度线Y坐标
    private float mHalfHourScaleLineY = 0.0f; // 小刻度线Y坐标
    private float mQuarterHourScaleLineY = 0.0f; // 最小刻度线Y坐标
    private float mScaleTimeY = 0.0f; // 刻度时间Y坐标

    /**
     * Set only by an applied drag step, not by pinching; it decides whether release fires the pick
     * callback.
     */
    private boolean mTouchMoved = false; // 拖动事件
    private boolean mTouchDownFlag = false;

    private int mWidth = 0; // 控件总显示宽度
    private int mHeight = 0; // 控件总显示高度
    /**
     * Also set to the center time in onSizeChanged; getLastMiddleLineTime reports only its day of
     * year.
     */
    private GregorianCalendar mLastMiddleLineTime = new GregorianCalendar(); // 上一次刻度线显示时间
    /**
     * Written only by setCurrentTime.
     */
    private GregorianCalendar mLastPlayTime = new GregorianCalendar(); // 上一次拖动松手后,中间红线所在时间

    /**
     * DRAG is set on ACTION_DOWN, ZOOM when a second pointer goes down.
     */
    private final int DRAG = 0x00001000;
    private final int ZOOM = 0x00002000;

    private int mMoveType = DRAG;
    private float mStartDist = 0; // 开始缩放记录的距离
    private float mEndDist = 0; // 结束缩放时记录的距离

    /**
     * Measured with a default Paint, not with the scale font size used in onDraw; read only by the
     * spacing check in updateScaleIntervaNum.
     */
    private float mScaleTimeWidth = new Paint().measureText("00:00"); // 刻度文字宽度
    /**
     * Step between drawn tick indices in onDraw; 2 draws every other tick.
     */
    private int mScaleIntervalNum = 1; // 一共有24个刻度(秒间距3600秒),除以这个数表示每个刻度有多少个间隔,默认为1

    /**
     * Tier last loaded into mScaleInfoList; starting at 24 means pinch steps in the hourly tier
     * don't rebuild the list until another tier has been used.
     */
    private float mLastScaleCellNum = mDefaultTotalCellNumber;
    /**
     * 48 half-hour marks at i*1800 s run from 00:00 up to 47*1800 s = 23:30, and likewise 96
     * quarter-hour and 288 five-minute marks run up to 23:45 and 23:55.
     */
    private final int mHalfHourIntervalCellNumber = 48;// 30分钟对应的小时刻度值
    private final int mQuarterHourIntervalCellNumber = 96; //15分钟对应是小时刻度值
    private final int mFiveMinIntervalCellNumber = 288; //5分钟对应的小时刻度值

    /**
     * Built once in initView and copied into mScaleInfoList when a pinch reaches their tier.
     */
    private List<ScaleInfo> mHalfHourScaleInfoList = new LinkedList<>(); // 30分钟刻度线信息
    private List<ScaleInfo> mQuarterHourScaleInfoList = new LinkedList<>(); // 15分钟刻度信息
    private List<ScaleInfo> mFiveMinScaleInfoList = new LinkedList<>(); // 5分钟刻度信息

    /**
     * 构造函数
     */
    public TimeBar(Context context) {
        super(context);
        initView();
    }

    /**
     * 构造函数(从xml文件中布局文件, 不过使用的属性为默认参数)
     */
    public TimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * 初始化
     */
    private void initView() {
        // Runs before onSizeChanged, so mCellWidth is still 0 and every range set by these
        // builders is 0..0; updateScalePos sets the real range once ticks are positioned.
        initVectorScale(mDefaultTotalCellNumber);
        initHalfHourIntervalVectorScale(mHalfHourIntervalCellNumber);
        initQuarterHourIntervalVectorScale(mQuarterHourIntervalCellNumber);
        initFiveMinIntervalVectorScale(mFiveMinIntervalCellNumber);
    }

    /**
     * 初始化24个小时制刻度,等间距形式的矢量刻度
     */
    private void initVectorScale(int totalCellNumber) {
        for (int i = 0; i < totalCellNumber; ++i) {
            // The second argument is the tick's offset into the day in seconds, 0 to 23 * 3600, so
            // the list covers 00:00 to 23:00.
            final ScaleInfo negativeScale = new ScaleInfo(Color.WHITE, i * 60 * 60);
            negativeScale.setPosRange(0, mDefaultTotalCellNumber * mCellWidth);
            mScaleInfoList.add(negativeScale);
        }
    }

    /**
     * 初始化48个30分钟表示的刻度,等间距形式的矢量刻度.
     */
    private void initHalfHourIntervalVectorScale(int totalCellNumber) {
        for (int i = 0; i < totalCellNumber; ++i) {
            final ScaleInfo negativeScale = new ScaleInfo(Color.WHITE, i * 60 * 30);
            negativeScale.setPosRange(0, mDefaultTotalCellNumber * mCellWidth);
            mHalfHourScaleInfoList.add(negativeScale);
        }
    }

    /**
     * 初始化96个15分钟表示的刻度,等间距形式的矢量刻度.
     */
    private void initQuarterHourIntervalVectorScale(int totalCellNumber) {
        for (int i = 0; i < totalCellNumber; ++i) {
            final ScaleInfo negativeScale = new ScaleInfo(Color.WHITE, i * 60 * 15);
            negativeScale.setPosRange(0, mDefaultTotalCellNumber * mCellWidth);
            mQuarterHourScaleInfoList.add(negativeScale);
        }
    }

    /**
     * 初始化288个5分钟表示的刻度,等间距形式的矢量刻度.
     */
    private void initFiveMinIntervalVectorScale(int totalCellNumber) {
        for (int i = 0; i < totalCellNumber; ++i) {
            final ScaleInfo negativeScale = new ScaleInfo(Color.WHITE, i * 60 * 5);
            negativeScale.setPosRange(0, mDefaultTotalCellNumber * mCellWidth);
            mFiveMinScaleInfoList.add(negativeScale);
        }
    }

    /**
     * 更新时间条的显示坐标
     */
    private void UpdateDataPos(float x) {
        // The center time must move first, because both following steps place everything relative
        // to it. The hourly count is passed whatever tier is loaded.
        updateMiddleLineTime(x); // 更新中间线对应的时间
        updateScalePos(mDefaultTotalCellNumber); // 更新刻度线和刻度时间的位置
        updateFileListPos(); // 更新矩形区域位置
    }

    /**
     * 更新背景节目位置
     */
    private void updateFileListPos() {
        for (FileRect rect : mFileRectList) {
            final long startTime = rect.getStartTimeInMillis();
            final long stopTime = rect.getStopTimeInMillis();
            final long currentTime = mMiddleLineTime.getTimeInMillis();
            final long timeOffset = startTime - currentTime;
            // Start offset in hours times hour width. Example: a file starting 2 h after the
            // center time, with center X 500 and 125 px per hour, lands at 500 + 2 * 125 = 750.
            final float posx = mMiddleLineX + (timeOffset / mCellMilliSeconds) * mCellWidth;
            final float posy = mHeight - mFileRectHeight;
            // A 30-minute file at 125 px per hour gives 62.5, truncated to 62; spans under one
            // pixel are raised to 1 so they still draw.
            int width = (int) (((stopTime - startTime) / mCellMilliSeconds) * mCellWidth);
            if (width == 0) {
                width = 1;
            }
            rect.setPos(posx, posy, width, mFileRectHeight);
        }
    }

    /**
     * 更新当前时间轴中间点红线对应的时间
     */
    private void updateMiddleLineTime(float timeOffset) {
        // Dragging right moves the center time earlier. Example: at 28800 ms per pixel a 30 px
        // drag subtracts 864000 ms, 14 min 24 s.
        final long milliOffset = (long) (mMilliSecondsPerPixel * timeOffset);
        final long currentMilliSeconds = mMiddleLineTime.getTimeInMillis() - milliOffset;
        mMiddleLineTime.setTimeInMillis(currentMilliSeconds);
    }

    /**
     * 更新刻度线和刻度时间坐标
     */
    private void updateScalePos(int scaleCellNum) {
        for (ScaleInfo info : mScaleInfoList) {
            // Seconds from the center time's time-of-day to the tick's; the date is ignored, so
            // ticks never wrap past midnight. Example: tick 14:00 with the center at 12:30:00
            // gives 2 * 3600 - 30 * 60 = 5400 s.
            final long posTime = (info.getHour() - mMiddleLineTime.get(Calendar.HOUR_OF_DAY)) * 60 * 60 +
                    (info.getMinute() - mMiddleLineTime.get(Calendar.MINUTE)) * 60 +
                    (info.getSecond() - mMiddleLineTime.get(Calendar.SECOND));
            // Seconds become milliseconds, then hours, then pixels: with center X 500 and 125 px
            // per hour, 5400 s gives 500 + (int) 187.5 = 687.
            final int x = (int) mMiddleLineX + (int) (((1000 * posTime) / mCellMilliSeconds) * mCellWidth);
            info.setPosRange(0, scaleCellNum * mCellWidth);
            info.setPos(x);
        }
    }

    /**
     * 创建文件矩形框
     */
    private FileRect createFileRectInfo(int type, Calendar startTime, Calendar stopTime) {
        final long tempStartTime = startTime.getTimeInMillis();
        final long tempStopTime = stopTime.getTimeInMillis();
        final long tempCurrentTime = mMiddleLineTime.getTimeInMillis();
        // Same placement as updateFileListPos, but a zero width is not raised to 1 here; that
        // happens when positions are next recomputed. Before onSizeChanged mHeight is 0, so Y
        // starts negative.
        final float posx = mMiddleLineX + (tempStartTime - tempCurrentTime) / mCellMilliSeconds * mCellWidth;
        final int width = (int) ((tempStopTime - tempStartTime) / mCellMilliSeconds * mCellWidth);
        return new FileRect(posx, mHeight - mFileRectHeight, width, mFileRectHeight, type, startTime, stopTime);
    }

    /**
     * 拖动时间条时触发回调
     */
    private void onTouchTimeBar() {
        if (mTouchTimeBarListener != null) {
            mTouchTimeBarListener.onTouch(mTouchDownFlag);
        }
    }

    /**
     * 添加文件信息
     */
    public void addFileInfo(int type, Calendar startTime, Calendar stopTime) {
        // Null times are ignored without adding anything or redrawing.
        if (null == startTime || null == stopTime) {
            return;
        }

        // Placed with the current center time and scale; invalidate schedules a redraw.
        mFileRectList.add(createFileRectInfo(type, startTime, stopTime));
        invalidate();
    }

    /**
     * 添加文件信息列表
     */
    public void addFileInfoList(List<ProtRecFile> list) {
        if (null == list) {
            return;
        }

        // Null entries are skipped, and one invalidate covers the whole batch.
        for (ProtRecFile info : list) {
            if (null != info) {
                mFileRectList.add(createFileRectInfo(info.getType(), info.getStartTime(), info.getStopTime()));
            }
        }
        invalidate();
    }

    /**
     * 根据手机的分辨率从 dp 的单位转成为 px(像素)
     */
    private static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds positive values to nearest. Example: 13 dp at
        // density 1.5 gives 19.5 + 0.5 = 20 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位转成为 dp
     */
    private static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 尺寸改变回调函数
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mWidth = w;
        mHeight = h;
        mMiddleLineX = mWidth / 2;

        // Integer division before conversion: for w = 1000, center X is 500, cell width 125,
        // minimum 1000 / 24 = 41 with the fraction dropped, maximum 1000, so zoom spans from a
        // whole day to one hour across the view.
        mCellWidth = mWidth / mShowCellNumber;
        mCellMaxWidth = mWidth;
        mCellMinWidth = mWidth / mDefaultTotalCellNumber;
        // Example: 3600000 / 125 = 28800 ms, so each pixel is 28.8 s.
        mMilliSecondsPerPixel = mCellMilliSeconds / mCellWidth;

        // Labels sit on a baseline at 40% of the height, and tick lines start 3 px below it.
        mScaleTimeY = (int) (mHeight * 0.4);
        mScaleLineY = mScaleTimeY + 3;
        // The shorter lines start lower by their height difference, so every tick ends on the same
        // bottom Y.
        mHalfHourScaleLineY = mScaleLineY + mScaleLineHeight - mHalfHourScaleLineHeight;
        mQuarterHourScaleLineY = mScaleLineY + mScaleLineHeight - mQuarterHourScaleLineHeight;

        mLastMiddleLineTime.setTime(mMiddleLineTime.getTime());

        // Positions depend on width and center X, so they are recomputed for the new size.
        updateScalePos(mDefaultTotalCellNumber);
        updateFileListPos();
    }

    /**
     * 绘制回调函数
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A new Paint each frame; reset before each section clears the previous section's
        // settings.
        Paint paint = new Paint();

        //绘画中间时间
        paint.reset();
        paint.setColor(mMiddleTimeColor);
        paint.setTextSize(mMiddleTimeFontSize);
        paint.setTypeface(mMiddleTimefont);
        String timeString = mTimeFormat.format(mMiddleLineTime.getTime());
        // Half the text width plus 2 px, so the text is centered on the red line, nudged 2 px
        // left.
        float width = 2f + paint.measureText(timeString) / 2f;
        canvas.drawText(timeString, mMiddleLineX - width, mMiddleLineTimeY, paint);

        /**绘制刻度线和刻度时间*/
        paint.reset();
        paint.setColor(mScaleColor);
        paint.setTextSize(mScaleTimeFontSize);
        paint.setTypeface(mMiddleTimefont);
        // Steps by mScaleIntervalNum to thin crowded labels; ticks outside 0..mWidth are skipped.
        for (int i = 0; i < mScaleInfoList.size(); i += mScaleIntervalNum) {
            ScaleInfo info = mScaleInfoList.get(i);

            if (!info.isInRange(0, mWidth)) {
                continue;
            }

            String text = info.getTime();
            // Centered with the width of "00:00" as a fixed label width rather than the actual
            // label's width.
            float timeWidth = paint.measureText("00:00");
            canvas.drawText(text, info.getX() - timeWidth / 2, mScaleTimeY, paint);

            float drawLineHourY = mScaleLineY;
            float drawScaleHeight = mScaleLineHeight;
            //半小时刻画
            if (text.contains(":30")) {
                drawLineHourY = mHalfHourScaleLineY;
                drawScaleHeight = mHalfHourScaleLineHeight;
            }
            //15分钟的刻度画
            else if (text.contains(":15") || text.contains(":45")) {
                drawLineHourY = mQuarterHourScaleLineY;
                drawScaleHeight = mQuarterHourScaleLineHeight;
            }
            canvas.drawLine(info.getX(), drawLineHourY, info.getX(), drawLineHourY + drawScaleHeight, paint);
        }

        /**绘制事件背景*/
        paint.reset();
        // Every rectangle is drawn with the same gradient and given the visible range 0..mWidth.
        paint.setShader(mFileInfoGradientDrawable);
        for (FileRect rect : mFileRectList) {
            rect.draw(canvas, paint, 0, mWidth);
        }

        /**中间刻度线*/
        Paint mPaintLine = new Paint();
        mPaintLine.setColor(mMiddleLineColor);
        // Drawn last, so it sits above ticks and rectangles.
        canvas.drawLine(mMiddleLineX, mMidddleLineY, mMiddleLineX, mHeight, mPaintLine);
    }

    /**
     * Returning true for every event keeps the rest of the gesture coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking strips the pointer index bits, so ACTION_POINTER_DOWN matches whichever finger
        // goes down.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // 单点触屏
            case MotionEvent.ACTION_DOWN:
                OnActionDown(event);
                break;
            // 多点触屏
            case MotionEvent.ACTION_POINTER_DOWN:
                OnActionPointerDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                OnActionMove(event);
                break;
            case MotionEvent.ACTION_CANCEL:
            // CANCEL and UP share the release handling. ACTION_POINTER_UP is not handled, so after
            // one finger of a pinch lifts the mode stays ZOOM, distance returns 0 and moves do
            // nothing until the next ACTION_DOWN.
            case MotionEvent.ACTION_UP:
                OnActionUp(event);
            default:
                break;
        }
        return true;
    }

    private void OnActionDown(MotionEvent event) {
        // Each new gesture starts as a drag, even if the previous one ended zooming.
        mMoveType = DRAG;
        mLastTouchX = event.getX();
        mTouchDownFlag = true;

        //callback
        if (mTouchTimeBarListener != null) {
            mTouchTimeBarListener.onTouch(mTouchDownFlag);
        }
    }

    private void OnActionPointerDown(MotionEvent event) {
        mMoveType = ZOOM;
        // Baseline finger spread for the pinch steps.
        mStartDist = distance(event);
    }

    /**
     * 根据当前刻度宽度更新总刻度展示的间隔数量, 以防止刻度值显示太拥挤
     */
    private void updateScaleIntervaNum() {
        mScaleIntervalNum = 1;
        // Finds the smallest n with n * mCellWidth at least twice the label width. Example: label
        // width 30 and cell width 25 give 25 and 50, both under 60, then 75, so n = 3.
        while ((float) mScaleIntervalNum * mCellWidth < 2 * mScaleTimeWidth) {
            ++mScaleIntervalNum;
        }
    }

    /**
     * 拖动时间条的事件
     */
    private void OnActionMove(MotionEvent event) {
        if (mMoveType == DRAG) {
            // 一个手指的拖动
            final float offset = event.getX() - mLastTouchX;

            //灵敏度判断
            if (Math.abs(offset) < mMoveSensitive)
                return;

            // Updated only after the sensitivity check passes, so moves under 5 px add up until
            // they cross it.
            mLastTouchX = event.getX();
            mTouchMoved = true; // 触摸滑动标志
            UpdateDataPos(offset);
        } else {
            mEndDist = distance(event);
            // A spread of 0 means fewer than two pointers, so the step is skipped.
            if (0 != mEndDist) {
                // mStartDist is moved to the current spread after each applied step, so each step
                // adds a tenth of the change in finger spread since the last step: fingers 100 px
                // farther apart grow the cell by 10 px once.
                final float stepTemp = mEndDist - mStartDist;

                if (Math.abs(stepTemp) > mMoveSensitive) {
                    mCellWidth += stepTemp / 10;
                    mStartDist = mEndDist;
                    int scaleCellNum;
                    // Tiers for w = 1000: below 41 clamps to 41 with hourly ticks; above 1000
                    // clamps to 1000 with five-minute ticks; from 666.7 up to 1000 quarter hours;
                    // from 500 up to 666.7 half hours; anything else hourly.
                    if (mCellWidth < mCellMinWidth) {
                        mCellWidth = mCellMinWidth;
                        scaleCellNum = mDefaultTotalCellNumber;
                    } else if (mCellWidth > mCellMaxWidth) {
                        mCellWidth = mCellMaxWidth;
                        scaleCellNum = mFiveMinIntervalCellNumber;
                    } else if ((mCellWidth < mCellMaxWidth) && (mCellWidth >= (mWidth / 1.5))) {
                        scaleCellNum = mQuarterHourIntervalCellNumber;
                    } else if ((mCellWidth < mCellMaxWidth) && (mCellWidth >= mWidth / 2)) {
                        scaleCellNum = mHalfHourIntervalCellNumber;
                    } else {
                        scaleCellNum = mDefaultTotalCellNumber;
                    }
                    // Keeps drag conversion in step with the new zoom.
                    mMilliSecondsPerPixel = mCellMilliSeconds / mCellWidth;

                    // The list is swapped only on a tier change. The hourly tier gets freshly
                    // built ticks from initVectorScale instead of a prebuilt list.
                    if (scaleCellNum != mLastScaleCellNum) {
                        mLastScaleCellNum = scaleCellNum;
                        if (scaleCellNum == mHalfHourIntervalCellNumber) { //采用30分钟间刻度绘画
                            mScaleInfoList.clear();
                            mScaleInfoList.addAll(mHalfHourScaleInfoList);
                        } else if (scaleCellNum == mQuarterHourIntervalCellNumber) {//采用15分钟间刻度绘画
                            mScaleInfoList.clear();
                            mScaleInfoList.addAll(mQuarterHourScaleInfoList);
                        } else if (scaleCellNum == mFiveMinIntervalCellNumber) {//采用5分钟间刻度绘画
                            mScaleInfoList.clear();
                            mScaleInfoList.addAll(mFiveMinScaleInfoList);
                        } else {
                            mScaleInfoList.clear();
                            initVectorScale(mDefaultTotalCellNumber);
                        }
                    }
                    // Label spacing is rechecked after each zoom step, then ticks and rectangles
                    // are placed at the new scale.
                    updateScaleIntervaNum();
                    updateScalePos(scaleCellNum); // 更新刻度线和刻度时间的位置
                    updateFileListPos(); // 更新矩形区域位置
                }
            }
        }
        // Redraws on every move event, including ones the sensitivity checks skipped.
        invalidate();
    }

    /**
     * 拖动停止的事件
     */
    private void OnActionUp(MotionEvent event) {
        // Only a drag that actually moved the time fires the pick callback; a tap or a pinch does
        // not.
        if (mTouchMoved && mTimePickCallback != null) {
            mPickedTime.setTime(mMiddleLineTime.getTime());
            mTimePickCallback.onTimePickedCallback(mPickedTime);
        }

        // Cleared on every release so the next gesture starts fresh.
        mTouchMoved = false;
        mTouchDownFlag = false;

        //callback
        if (mTouchTimeBarListener != null) {
            mTouchTimeBarListener.onTouch(mTouchDownFlag);
        }
    }

    /**
     * 两点的距离
     */
    private float distance(MotionEvent event) {
        float result = 0;
        // Uses pointers 0 and 1 only; with a single pointer the result stays 0.
        if (event.getPointerCount() > 1) {
            float x = event.getX(1) - event.getX(0);
            float y = event.getY(1) - event.getY(0);
            result = FloatMath.sqrt(x * x + y * y);
        }
        return result;
    }

    /**
     * 重置时间条
     */
    public void reset() {
        // Returns the scale to the onSizeChanged default and rebuilds hourly ticks before
        // setCurrentTime repositions everything on the current time.
        mCellWidth = mWidth / mShowCellNumber;
        mMilliSecondsPerPixel = mCellMilliSeconds / mCellWidth;
        mScaleIntervalNum = 1;
        mFileRectList.clear();
        mScaleInfoList.clear();
        initVectorScale(mDefaultTotalCellNumber);
        setCurrentTime(Calendar.getInstance());

        invalidate();
    }

    /**
     * 清空时间条
     */
    public void clearTimeBar() {
        // Only recording spans are removed; center time and zoom stay.
        mFileRectList.clear();
        invalidate();
    }

    /**
     * 设置当前时间,时间条会自动滚动到相应的时间处
     */
    public void setCurrentTime(Calendar time) {
        if (null == time) {
            return;
        }

        // Only the time value is copied, so later changes to the caller's Calendar don't move the
        // bar.
        mMiddleLineTime.setTime(time.getTime());
        mLastPlayTime.setTime(time.getTime());
        // Uses the hourly count for ranges even when a finer tier is loaded.
        updateScalePos(mDefaultTotalCellNumber);
        updateFileListPos();

        invalidate();
    }

    /**
     * 获取当前中间红色刻度线对应的时间
     */
    public Calendar getCurMiddleLineTime() {
        // Returns the live instance; changing it shifts the bar at the next position update.
        return mMiddleLineTime;
    }

    /**
     * Also the live instance; it holds the last time given to setCurrentTime.
     */
    public Calendar getLastPlayTime() {
        return mLastPlayTime;
    }

    /**
     * Called from OnActionUp with the center time after a drag.
     */
    public interface TimePickedCallBack {
        public void onTimePickedCallback(Calendar time);
    }

    public void setFrozen(boolean isFrozen) {
    }

    /**
     * Receives true on ACTION_DOWN and false on release, for both UP and CANCEL.
     */
    public interface TouchTimeBarListener {
        public void onTouch(boolean isTouch);
    }

    public void setTouchTimeBarListener(TouchTimeBarListener listener) {
        this.mTouchTimeBarListener = listener;
    }

    private TimePickedCallBack mTimePickCallback;

    public void setTimeBarCallback(TimePickedCallBack callback) {
        this.mTimePickCallback = callback;
    }

    public void setLastMiddleLineTime(Calendar mCalendar) {
        // The argument must not be null; only its time is copied.
        this.mLastMiddleLineTime.setTime(mCalendar.getTime());
    }

    public int getLastMiddleLineTime() {
        // Returns the day of year, 1 to 366, not a time.
        return mLastMiddleLineTime.get(Calendar.DAY_OF_YEAR);
    }
}
