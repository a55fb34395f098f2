/*
 * Builds a filter pop-up for alarm lists with a grid of alarm type codes, a grid of the last seven
 * days, a start and end time row, and reset and confirm buttons. The constructor reads the
 * dimensions, fills both adapters, measures label widths to pick column counts (at most 4), and
 * then initView sizes the grids and wires the buttons. Tapping a grid cell toggles it and adds or
 * removes its string in mCheckedTypes or mCheckedDates. The nested time pop-up writes the hour and
 * minute fields and keeps the start no later than the end. After dismissal, callers read mResultOk
 * and the getters, which turn an empty selection into all items and turn a date label plus the
 * chosen times into epoch milliseconds.
 */
package com.belsalin.hbydt.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class AlarmScreenWindow extends PopupWindow{
	/**
	 * Raw type codes picked in the type grid, in tap order; the reset button empties it.
	 */
	List<String> mCheckedTypes;
	/**
	 * The seven labels shown in the date grid: index 0 is the today label, index 1 the yesterday
	 * label, and indexes 2 to 6 are MM-dd strings for 2 to 6 days ago.
	 */
	List<String> mDates;
	Activity mContext;
	AlarmTypeAdapter mTypeAdapter;
	AlarmTypeAdapter mDateAdapter;
	/**
	 * Used both as the vertical gap added to each grid row and as the horizontal margin subtracted
	 * twice from the screen width when column counts are computed.
	 */
	int maginItemHeight;
	static final int maginItemWidth = 20;
	int mItemHeight;
	int mItemPadding;
	int mTypeColumnCount;
	int mDateColumnCount;
	static final int GRIDVIEW_STANDARD = 300;
	/**
	 * Type codes from the resource array; cells show them through getAlarmTypeMessage but store
	 * the code itself.
	 */
	String []mTypes;
	/**
	 * Holds date labels exactly as shown, so it can contain the today and yesterday strings, which
	 * the start and end time getters convert.
	 */
	List<String> mCheckedDates = new ArrayList<String>();
	TimePopuWindow mTpw;
	
	TextView mTextDate;
	LinearLayout mResetBtn;
	LinearLayout mAlarmOkBtn;
	/**
	 * Set by whichever time row was tapped last; the picker's change listener uses it to choose
	 * which pair of fields to write.
	 */
	boolean isStartTime;
	/**
	 * The defaults 00:00 to 23:59 span a whole day; the reset button restores these four values.
	 */
	int mStartTimeHour = 0;
	int mStartTimeMinute = 0;
	int mEndTimeHour = 23;
	int mEndTimeMunite = 59;
	TextView mTimeStartView;
	TextView mTimeEndView;
	/**
	 * Set to true only by the confirm button; nothing in this class sets it back to false.
	 */
	public boolean mResultOk = false;
	static final int TIME_AXIS_TEXT_SIZE = R.dimen.text_size_13;
	final Rect mTextBounds = new Rect();
	/**
	 * The order of steps matters: the dimensions must be read before the column counts, because
	 * getItemWidth uses mItemPadding and the count formula uses maginItemHeight, and initView must
	 * come after the counts because it divides by them.
	 */
	public AlarmScreenWindow(Activity context) {
		super(context);
		mContext = context;
		View view = LayoutInflater.from(context).inflate(R.layout.alarm_screen_window, null);
		setContentView(view);
		mCheckedTypes = new ArrayList<String>();
		mTypes = context.getResources().getStringArray(
				R.array.device_alarm_types);
		// Copies the codes into a list of their own for the type adapter.
		List<String> types = new ArrayList<String>();
		for (int i = 0; i < mTypes.length; i++) {
			types.add(mTypes[i]);
		}
		mTypeAdapter = new AlarmTypeAdapter(context,true, types);
		mDates = new ArrayList<String>();
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
		for(int i = 0; i <7; i++){
			switch (i) {
			case 0:
				mDates.add(mContext.getResources().getString(R.string.me_setting_today));
				break;
			case 1:
				mDates.add(mContext.getResources().getString(R.string.yesterday));
				break;

			default:
				Date d = new Date();
				// The 1L makes the product a long; for i = 2 it subtracts 172,800,000 ms, which is
				// two days, and then formats that instant as MM-dd.
				String date = sdf.format(d.getTime() - 1L*i*24*60*60*1000);
				mDates.add(date);
				break;
			}
			
		}
		mDateAdapter = new AlarmTypeAdapter(context,false, mDates);
		
		// The height sets the pop-up height below; the width decides how many columns fit.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int height = dm.heightPixels;
		int width = dm.widthPixels;
		maginItemHeight = (int)context.getResources().getDimension(R.dimen.alarm_screen_item_magin);
		mItemHeight = (int)context.getResources().getDimension(R.dimen.alarm_screen_item_height);
		mItemPadding = (int)context.getResources().getDimension(R.dimen.alarm_screen_item_padding);
		
		mTypeColumnCount = getTypeColumnCount(context, width);
		
		mDateColumnCount = getDateColumnCount(context,width);
		
		initView(view);
		
		// 设置弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置弹出窗体的高
		this.setHeight(height *2 /3);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		// 实例化一个ColorDrawable颜色为透明
		ColorDrawable dw = new ColorDrawable(0);
		// 点back键和其他地方使其消失,设置了这个才能触发OnDismisslistener ，设置其他控件变化等操作
		this.setBackgroundDrawable(dw);
		this.setAnimationStyle(R.style.top_menu_anim_style);
		
	}
	
	
	/**
	 * Measures one sample label and divides the usable width by it, capping at 4. For example, a
	 * width of 1080, a margin of 20 and an item width of 200 give (1080 - 40) / 200 = 5, which is
	 * cut to 4.
	 */
	private int getDateColumnCount(Activity context,int width){
		String itemText = "88-88";
		Locale locale=context.getResources().getConfiguration().locale;
		// Only the exact locale string zh_CN keeps the short digit sample; every other locale
		// measures the longer word instead.
		if(!locale.toString().equals("zh_CN")){
			itemText = "Yesterday";
		}
		int itemWidth = getItemWidth(context,itemText); 
		int count = (width - maginItemHeight * 2)  / itemWidth;
		if(count> 4){
			count =4;
		}
		return count;
		
	}
	
	/**
	 * Uses the same formula as the date count, but the item width is the widest of the eight type
	 * labels, so every label fits its cell.
	 */
	private int getTypeColumnCount(Context mContext,int width){
		String highTemText = mContext.getResources().getString(R.string.device_alarm_high_temperature);
		String diskErrorText = mContext.getResources().getString(R.string.device_alarm_disk_err);
		String videoLossText = mContext.getResources().getString(R.string.device_alarm_video_loss);
		String diskFullText = mContext.getResources().getString(R.string.device_alarm_disk_full);
		String shelterText = mContext.getResources().getString(R.string.device_alarm_shelter);
		String detectText = mContext.getResources().getString(R.string.device_alarm_motion_detect);
		String sensorText = mContext.getResources().getString(R.string.device_alarm_sensor_alarm);
		String romoteSensorText = mContext.getResources().getString(R.string.device_alarm_romote_sensor_alarm);
		
		int highTemWidth = getItemWidth(mContext,highTemText); 
		int diskErrorWidth = getItemWidth(mContext,diskErrorText);
		int videoLossWidth = getItemWidth(mContext,videoLossText); 
		int diskFullWidth = getItemWidth(mContext,diskFullText); 
		int shelterWidth = getItemWidth(mContext,shelterText); 
		int detectWidth = getItemWidth(mContext,detectText); 
		int sensorWidth = getItemWidth(mContext,sensorText); 
		int romoteSensorWidth = getItemWidth(mContext,romoteSensorText); 
		
		int itemWidth = highTemWidth;
		if(diskErrorWidth > itemWidth){
			itemWidth = diskErrorWidth;
		}
		if(videoLossWidth > itemWidth){
			itemWidth = videoLossWidth;
		}
		if(diskFullWidth > itemWidth){
			itemWidth = diskFullWidth;
		}
		if(shelterWidth > itemWidth){
			itemWidth = shelterWidth;
		}
		if(detectWidth > itemWidth){
			itemWidth = detectWidth;
		}
		if(sensorWidth > itemWidth){
			itemWidth = sensorWidth;
		}
		if(romoteSensorWidth > itemWidth){
			itemWidth = romoteSensorWidth;
		}
		// Integer division drops any partial column.
		int count = (width - maginItemHeight * 2)  / itemWidth;
		if(count> 4){
			count =4;
		}
		return count;
	}
	
	/**
	 * Returns the summed glyph width of the text at the 13 text size, plus the item padding on
	 * both sides, plus padding_large. For example, 150 + 2 * 10 + 16 = 186 px.
	 */
	private int getItemWidth(Context mContext,String measuredText) {
		Paint p = new Paint();
		float textSize = mContext.getResources().getDimension(R.dimen.text_size_13);
		p.setTextSize(textSize);
		p.setDither(true);
		p.setAntiAlias(true);// 设置画笔的锯齿效果
		p.setStyle(Paint.Style.FILL);
		int maxWidth = 0;
		int padding = mItemPadding*2;
		
		maxWidth =computeMaxStringWidth(measuredText, p) +padding+ (int)mContext.getResources().getDimension(R.dimen.padding_large);
		
		return maxWidth;
	}

	/**
	 * Binds the buttons and both grids, and sets each grid's height explicitly to rows times
	 * (margin + item height).
	 */
	private void initView(View view){
		mTextDate = (TextView)view.findViewById(R.id.text_date);
		mResetBtn = (LinearLayout)view.findViewById(R.id.reset);
		mAlarmOkBtn = (LinearLayout)view.findViewById(R.id.alarm_ok);
		// Created once here; the start-time row reuses this instance.
		mTpw = new TimePopuWindow(view.getContext());
		
		final GridView alarmTypeView = (GridView)view.findViewById(R.id.alarm_type_grid);
		alarmTypeView.setNumColumns(mTypeColumnCount);
		alarmTypeView.setAdapter(mTypeAdapter);
		// Ceiling division: 8 types in 3 columns gives 8 / 3 = 2 with a remainder, so 3 rows.
		int rowCount = mTypes.length /mTypeColumnCount;
		rowCount = mTypes.length %mTypeColumnCount == 0? rowCount:(rowCount +1);
		ViewGroup.LayoutParams typeParam = alarmTypeView.getLayoutParams();
		typeParam.height = (maginItemHeight + mItemHeight )* rowCount;
		alarmTypeView.setLayoutParams(typeParam);
		
		final GridView dateView = (GridView)view.findViewById(R.id.alarm_date_grid);
		dateView.setNumColumns(mDateColumnCount);
		dateView.setAdapter(mDateAdapter);
		// Seven dates in 4 columns gives 1 full row plus a remainder of 3, so 2 rows.
		int rowDateCount = mDates.size() /mDateColumnCount;
		rowDateCount = mDates.size() %mDateColumnCount == 0? rowDateCount:(rowDateCount +1);
		ViewGroup.LayoutParams imgDateParam = dateView.getLayoutParams();
		imgDateParam.height = (maginItemHeight + mItemHeight )* rowDateCount;
		dateView.setLayoutParams(imgDateParam);
		
		// Clears both selections, and setting the adapters again rebuilds the cells so that none
		// is shown as selected. It also empties the time texts back to their hints and restores
		// the full-day range.
		mResetBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCheckedTypes.clear();
				mCheckedDates.clear();
				alarmTypeView.setAdapter(mTypeAdapter);
				dateView.setAdapter(mDateAdapter);
				mTimeStartView.setText("");
				mTimeStartView.setHint("00:00");
				mTimeEndView.setText("");
				mTimeEndView.setHint("23:59");
				mStartTimeHour = 0;
				mStartTimeMinute = 0;
				mEndTimeHour = 23;
				mEndTimeMunite = 59;
			}
		});
		
		mAlarmOkBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mResultOk = true;
				dismiss();
			}
		});
		// These are assigned here, before any click can happen, so the reset listener above can
		// use them safely.
		mTimeStartView = (TextView)view.findViewById(R.id.time_start);
		mTimeEndView = (TextView)view.findViewById(R.id.time_end);
		// Shows the picker at the bottom of the activity's decor view if it is not already open,
		// then loads the stored start time. isStartTime is set first so that changes the picker
		// reports go to the start fields.
		view.findViewById(R.id.time_start_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isStartTime = true;
				if(!mTpw.isShowing()){
					mTpw.showAtLocation(mContext.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
				}
				mTpw.setTimePicker(mStartTimeHour, mStartTimeMinute);
				mTimeStartView.setTextColor(Color.parseColor("#00acee"));
				mTimeEndView.setTextColor(Color.parseColor("#000000"));
			}
		});
		// Unlike the start row, this creates a new picker pop-up whenever none is showing. It then
		// sets the background, focus and outside touch on whichever instance is current before
		// loading the stored end time.
		view.findViewById(R.id.time_end_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isStartTime = false;
				if(!mTpw.isShowing()){
					mTpw = new TimePopuWindow(v.getContext());
					mTpw.showAtLocation(mContext.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
				}
				mTpw.setBackgroundDrawable(new ColorDrawable(0));
				
				mTpw.setFocusable(true);
				mTpw.setOutsideTouchable(true);
				
				mTpw.setTimePicker(mEndTimeHour, mEndTimeMunite);
				mTimeEndView.setTextColor(Color.parseColor("#00acee"));
				mTimeStartView.setTextColor(Color.parseColor("#000000"));
			}
		});
	}
	
	/**
	 * An empty selection means every date. The seven defaults are returned in a new list, so
	 * mCheckedDates stays empty after this call.
	 */
	public List<String > getAlarmScreenDates(){
		if(mCheckedDates.size() == 0){
			// Builds the same seven labels as the constructor, dated from the moment of this call.
			List<String> mDates = new ArrayList<String>();
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
			for(int i = 0; i <7; i++){
				switch (i) {
				case 0:
					mDates.add(mContext.getResources().getString(R.string.me_setting_today));
					break;
				case 1:
					mDates.add(mContext.getResources().getString(R.string.yesterday));
					break;

				default:
					Date d = new Date();
					String date = sdf.format(d.getTime() - 1L*i*24*60*60*1000);
					mDates.add(date);
					break;
				}
				
			}
			return mDates;
		}
		return mCheckedDates;
	}
	
	/**
	 * The "today" and "yesterday" labels are first turned into MM-dd. The current year (the previous
	 * one for a month later than the current month) and the chosen start time are then added, for
	 * example "<year>-03-05 7:5:00". The hour and minute are
	 * not zero-padded, and the numeric fields of SimpleDateFormat still accept them. Returns 0 if
	 * parsing fails.
	 */
	public long getAlarmStartTime(String alarmDate){
		long alarmTime = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		SimpleDateFormat sdfMd = new SimpleDateFormat("MM-dd");
		// Compares against the displayed labels, so a selected today or yesterday cell becomes a
		// real MM-dd string.
		if(alarmDate.equals(mContext.getResources().getString(R.string.me_setting_today))){
			alarmDate = sdfMd.format(new Date());
		}else if(alarmDate.equals(mContext.getResources().getString(R.string.yesterday))){
			// 24*60*60*1000 is 86,400,000, which fits in an int, so no long is needed here.
			alarmDate = sdfMd.format(new Date().getTime()- 24*60*60*1000);
		}
		// A month later than the current one must belong to last year. For example, in March,
		// 12-30 gives 12 > 3, so the year drops by one.
		if(Integer.parseInt(alarmDate.substring(0, 2)) > c.get(Calendar.MONTH) + 1){
			year--;
		}
		String checkedTime = year + "-"+ alarmDate + " "+mStartTimeHour 
				+":" + mStartTimeMinute + ":00";
		Date date = null;
		try {
			date = sdf.parse(checkedTime);
			alarmTime = date.getTime();
			Log.e("alarmTime", alarmTime +"");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return alarmTime;
	}
	
	/**
	 * Works like getAlarmStartTime but uses the end hour and minute with 59 seconds, so 23:59
	 * becomes "<year>-MM-dd 23:59:59". It returns 0 if parsing fails.
	 */
	public long getAlarmEndTime(String alarmDate){
		long alarmEndTime = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		SimpleDateFormat sdfMd = new SimpleDateFormat("MM-dd");
		if(alarmDate.equals(mContext.getResources().getString(R.string.me_setting_today))){
			alarmDate = sdfMd.format(new Date());
		}else if(alarmDate.equals(mContext.getResources().getString(R.string.yesterday))){
			alarmDate = sdfMd.format(new Date().getTime()- 24*60*60*1000);
		}
		
		if(Integer.parseInt(alarmDate.substring(0, 2)) > c.get(Calendar.MONTH) + 1){
			year--;
		}
		int endHour = mEndTimeHour;
		int endMinute = mEndTimeMunite;
		// An end of exactly 00:00 is widened to 23:59 so that the range does not collapse to the
		// first minute of the day.
		if(endHour == 0 && endMinute == 0){
			endHour = 23;
			endMinute = 59;
		}
		
		String checkedTime = year + "-"+ alarmDate + " "+endHour 
				+":" + endMinute + ":59";
		Date date = null;
		try {
			date = sdf.parse(checkedTime);
			alarmEndTime = date.getTime();
			Log.e("alarmTime", alarmEndTime +"");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return alarmEndTime;
	}
	
	
	/**
	 * An empty selection means every type. The full list is returned as a new list, so
	 * mCheckedTypes stays empty.
	 */
	public List<String>  getAlarmScreenType() {
		if(mCheckedTypes.size() == 0){
			List<String> types = new ArrayList<String>();
			for (int i = 0; i < mTypes.length; i++) {
				types.add(mTypes[i]);
			}
			return types;
		}
		return mCheckedTypes;
	}
	
	/**
	 * Always returns a fresh copy of every code, whatever is selected.
	 */
	public List<String>  getAllAlarmTypes(){
		List<String> types = new ArrayList<String>();
		for (int i = 0; i < mTypes.length; i++) {
			types.add(mTypes[i]);
		}
		return types;
	}
	
	/**
	 * Rebuilds the seven date labels from the current time, independent of the selection.
	 */
	public List<String> getAllDates(){
		List<String> mDates = new ArrayList<String>();
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
		for(int i = 0; i <7; i++){
			switch (i) {
			case 0:
				mDates.add(mContext.getResources().getString(R.string.me_setting_today));
				break;
			case 1:
				mDates.add(mContext.getResources().getString(R.string.yesterday));
				break;

			default:
				Date d = new Date();
				String date = sdf.format(d.getTime() - 1L*i*24*60*60*1000);
				mDates.add(date);
				break;
			}
		}
		return mDates;
	}

	/**
	 * One adapter serves both grids; mIsAlarmType picks both the cell text (a label or the raw
	 * string) and the list that taps update.
	 */
	class AlarmTypeAdapter extends BaseAdapter{
		Context mContext;
		List<String> mItems;
		boolean mIsAlarmType;
		public AlarmTypeAdapter(Context context,boolean isAlarmType,List<String> items) {
			mContext = context;
			mItems = items;
			mIsAlarmType = isAlarmType;
		}

		@Override
		public int getCount() {
			return mItems == null? 0: mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems == null? null: mItems;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a cell only when no recycled view is given, and keeps its views in a ViewHolder
		 * tag. A new click listener that captures this position is attached on every bind.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.alarm_type_item, null);
				viewHolder.alarmTypeLayout = (LinearLayout)convertView.findViewById(R.id.alarm_type_layout);
				viewHolder.alarmTypeText = (TextView)convertView.findViewById(R.id.alarm_type_text);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Type cells show the localized label, but taps store the raw code from mItems.
			if(mIsAlarmType){
				viewHolder.alarmTypeText.setText(getAlarmTypeMessage(mContext, mItems.get(position)));
			}else{
				viewHolder.alarmTypeText.setText(mItems.get(position));
			}
			
			final ViewHolder finalViewHolder =  viewHolder;
			viewHolder.alarmTypeLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					boolean isSelected;
					// The view's own selected state is the toggle: tapping an unselected cell
					// selects it, and tapping again clears it.
					if(!finalViewHolder.alarmTypeLayout.isSelected()){
						isSelected = true;
					}else{
						isSelected = false;
					}
					finalViewHolder.alarmTypeLayout.setSelected(isSelected);
					finalViewHolder.alarmTypeText.setSelected(isSelected);
					if(mIsAlarmType){
						if(isSelected){
							mCheckedTypes.add(mItems.get(position));
						}else{
							// Removes every entry equal to this item, not just the first.
							Iterator<String> it = mCheckedTypes.iterator();
							while (it.hasNext()) {
								String type = it.next();
								if (type.equals(mItems.get(position))) {
									it.remove();
								}
							}
						}
					}else{
						if(isSelected){
							mCheckedDates.add(mItems.get(position));
						}else{
							Iterator<String> it = mCheckedDates.iterator();
							while (it.hasNext()) {
								String type = it.next();
								if (type.equals(mItems.get(position))) {
									it.remove();
								}
							}
						}
					}
				}
			});
			return convertView;
		}
		class ViewHolder {
			LinearLayout alarmTypeLayout;
			TextView alarmTypeText;
		}
	}
	
	/**
	 * Maps each of eight code strings to a label resource and any other code to ERR_UNKNOWN; a
	 * null context yields an empty string.
	 */
	String getAlarmTypeMessage(Context context, String alarmType) {
		String s;
		if (context == null) {
			s = "";
		} else {
			int msgId;
			switch (alarmType) {
			case "10001":
				msgId = R.string.device_alarm_disk_err;
				break;
			case "10002":
				msgId = R.string.device_alarm_video_loss;
				break;
			case "10003":
				msgId = R.string.device_alarm_high_temperature;
				break;
			case "10004":
				msgId = R.string.device_alarm_disk_full;
				break;
			case "10005":
				msgId = R.string.device_alarm_shelter;
				break;
			case "10006":
				msgId = R.string.device_alarm_motion_detect;
				break;
			case "10007":
				msgId = R.string.device_alarm_sensor_alarm;
				break;
			case "10008":
				msgId = R.string.device_alarm_romote_sensor_alarm;
				break;
			default:
				msgId = R.string.ERR_UNKNOWN;
				break;
			}
			
			s = context.getResources().getString(msgId);
		}
		return s;
	}
	
	/**
	 * Bottom pop-up with a 24-hour TimePicker whose changes are written straight into the outer
	 * window's time fields.
	 */
	class TimePopuWindow extends PopupWindow {
		TimePicker mTimePicker;
		public TimePopuWindow(Context contextw) {  
	    	  View view = LayoutInflater.from(contextw).inflate(R.layout.alarm_screen_time_picker, null);
				setContentView(view);
				initTimeView(view);
				setWidth(ViewGroup.LayoutParams.MATCH_PARENT);  
				setHeight(ViewGroup.LayoutParams.WRAP_CONTENT); 
				setAnimationStyle(R.style.bottom_menu_anim_style);
				// 实例化一个ColorDrawable颜色为透明
				ColorDrawable dw = new ColorDrawable(0);
				// 点back键和其他地方使其消失,设置了这个才能触发OnDismisslistener ，设置其他控件变化等操作
				this.setBackgroundDrawable(dw);
			}
		
		private void initTimeView(View view){
			mTimePicker = (TimePicker)view.findViewById(R.id.timer_picker);
			// Keeps the picker's child fields from taking focus.
			mTimePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
			mTimePicker.setIs24HourView(true);
			LinearLayout btnOk = (LinearLayout)view.findViewById(R.id.alarm_ok);
			// OK and cancel run the same steps. The times were already stored as the picker
			// changed, so neither button saves or undoes anything; they only restore the text
			// colours and close.
			btnOk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mTimeStartView.setHintTextColor(Color.parseColor("#7a7a7a"));
					mTimeEndView.setHintTextColor(Color.parseColor("#7a7a7a"));
					mTimeStartView.setTextColor(Color.parseColor("#000000"));
					mTimeEndView.setTextColor(Color.parseColor("#000000"));
					dismiss();
				}
			});
			view.findViewById(R.id.cancel_layout).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mTimeStartView.setHintTextColor(Color.parseColor("#7a7a7a"));
					mTimeEndView.setHintTextColor(Color.parseColor("#7a7a7a"));
					mTimeStartView.setTextColor(Color.parseColor("#000000"));
					mTimeEndView.setTextColor(Color.parseColor("#000000"));
					dismiss();
				}
			});
			
			mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
				
				@Override
				public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
					String hourOfDayStr;
					if(hourOfDay <= 9){
						hourOfDayStr = "0" + hourOfDay;
					}else{
						hourOfDayStr = "" + hourOfDay;
					}
					String minuteStr;
					if(minute <= 9){
						minuteStr = "0" + minute;
					}else{
						minuteStr = "" + minute;
					}
					String timeStr = hourOfDayStr + ":" + minuteStr;
					if(isStartTime){
						mStartTimeHour = hourOfDay;
						mStartTimeMinute = minute;
						mTimeStartView.setText(timeStr);
						if(mStartTimeHour > mEndTimeHour || (mStartTimeHour == mEndTimeHour && 
								mStartTimeMinute > mEndTimeMunite)){
							mEndTimeHour = hourOfDay;
							mEndTimeMunite = minute;
							mTimeEndView.setText(timeStr);
						}
					}else{
						mEndTimeHour = hourOfDay;
						mEndTimeMunite = minute;
						mTimeEndView.setText(timeStr);
						if(mEndTimeHour < mStartTimeHour || (mEndTimeHour == mStartTimeHour && 
								mEndTimeMunite < mStartTimeMinute)){
							mStartTimeHour = hourOfDay;
							mStartTimeMinute = minute;
							mTimeStartView.setText(timeStr);
						}
					}
				}
			});
		}
		
		/**
		 * Moves the picker to the given hour and minute, in the 0 to 23 and 0 to 59 ranges.
		 */
		public void setTimePicker(int hour,int minute){
			mTimePicker.setCurrentHour(hour);
			mTimePicker.setCurrentMinute(minute);
		}
			
	}
	 /**
	  * Adding 0.5 before the cast rounds to the nearest pixel. For example, 3 dp at density 1.5
	  * gives 4.5 + 0.5 = 5.0, which is 5 px.
	  */
	 public static int dip2px(Context context, float dpValue) {
	        final float scale = context.getResources().getDisplayMetrics().density;
	        return (int) (dpValue * scale + 0.5f);
	    }
	
	 // 逐字测量并累加宽度
	 private int computeMaxStringWidth(final String string, Paint p) {
	        float maxWidthF = 0.0f;
	        int len = string.length();
	        String itemStr;
	        for (int i = 0; i < len; i++) {
	        	itemStr = String.valueOf(string.charAt(i));
	            // Each character is measured on its own, so the total can differ slightly from
	            // measuring the whole string at once.
	            float width = p.measureText(itemStr);
	            maxWidthF = maxWidthF + width;
	        }
	        // The fractional part of the sum is dropped by the cast.
	        return (int)maxWidthF;
	    }


}
