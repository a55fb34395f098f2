/*
 * A dialog for picking the date to play back. It opens on the given Calendar's date and cannot go
 * past today. On confirm, it writes the picked year, month and day into that same Calendar object
 * and passes it to VideoDetailActivity.playBackBySelectDate.
 */
package com.belsalin.hbydt.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.VideoDetailActivity;

import java.util.Calendar;

/**   
 * @Title: PlayBackDateSelectorDialog.java  
 * @Package com.belsalin.hbydt.widget   
 * @Description:    回放日期选择器     
 */
public class PlayBackDateSelectorDialog extends Dialog implements
		android.view.View.OnClickListener {

	private DatePicker mDatePicker;
	private Button mCancel;
	private Button mEnsure;
	private VideoDetailActivity mVideoDetailActivity;
	private Calendar mSelectorDate;

	public PlayBackDateSelectorDialog(Context context, Calendar playTime) {
		this(context, R.style.HelpDialog,playTime);
	}

	@SuppressWarnings("deprecation")
	public PlayBackDateSelectorDialog(Context context, int theme, Calendar playTime) {
		super(context, theme);

		setContentView(R.layout.dialog_play_back_date_layout);

		getWindow().getAttributes().gravity = Gravity.CENTER;
		// The cast requires the context to be a VideoDetailActivity.
		mVideoDetailActivity = (VideoDetailActivity)context;
		
		mDatePicker = (DatePicker) findViewById(R.id.date_picker);
		mCancel = (Button) findViewById(R.id.cancel_mofidy);
		mEnsure = (Button) findViewById(R.id.ensure_mofidy);
        
		//取消现在日期以后的回放
		mDatePicker.setMaxDate(Calendar.getInstance().getTimeInMillis());
		mCancel.setOnClickListener(this);
		mEnsure.setOnClickListener(this);
		
		// The caller's Calendar is kept as given, so confirming changes the caller's instance.
		mSelectorDate = playTime;
		// Calendar months and DatePicker months both start at 0, so they pass across unchanged.
		mDatePicker.updateDate(mSelectorDate.get(Calendar.YEAR), mSelectorDate.get(Calendar.MONTH), mSelectorDate.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_mofidy:
			dismiss();
			break;
		case R.id.ensure_mofidy:
			// Only year, month and day are replaced; the Calendar's time of day is left as it was.
			mSelectorDate.set(Calendar.YEAR, mDatePicker.getYear());
			mSelectorDate.set(Calendar.MONTH, mDatePicker.getMonth());
			mSelectorDate.set(Calendar.DAY_OF_MONTH, mDatePicker.getDayOfMonth());
			// The dialog is dismissed before the playback callback runs.
			dismiss();
			if(mVideoDetailActivity != null){
				mVideoDetailActivity.playBackBySelectDate(mSelectorDate);
			}
			break;
		default:
			break;
		}
	}
}
