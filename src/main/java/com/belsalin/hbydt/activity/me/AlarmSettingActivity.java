/*
 * Shows and edits the push alarm settings: an on/off switch and a no-disturb window given as a
 * start hour and a duration in hours. Values are read from and written to the account config, and
 * every change goes through showAlarmState for the screen and setupPushAgent for the Umeng push
 * service, which reads the config again. Local accounts cannot switch the alarm and are offered
 * logout and login instead. The no-disturb window is edited in the AvoidDisturbMenu popup, which
 * saves only when its OK button is pressed.
 */
package com.belsalin.hbydt.activity.me;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.activity.login.LoginYdtActivity;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.util.Log;
import com.belsalin.hbydt.widget.ConfirmDialog;
import com.belsalin.hbydt.widget.PromptDialog;
import com.umeng.message.IUmengCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

public class AlarmSettingActivity extends BaseActivity {
	final static String TAG = AlarmSettingActivity.class.getSimpleName();

	/**
	 * Labels loaded from resources. getAvoidDisturbTime indexes mStartTimeValues by hour, so it
	 * must have an entry for each hour 0 to 23, and the duration picker index is used directly as
	 * the number of hours.
	 */
	String[] mStartTimeValues, mDurationValues;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both arrays must be loaded before initView, because initView calls showAlarmState, which
		// formats times from mStartTimeValues.
		mStartTimeValues = getResources().getStringArray(R.array.me_setting_alarm_start_time_picker);
		mDurationValues = getResources().getStringArray(R.array.me_setting_alarm_duration_picker);
		setContentView(R.layout.activity_setting_alarm);
		initView();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	private void initView() {
		View menuBack = findViewById(R.id.menu_back);
		menuBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();			
			}
		});
		View alarmSwitch = findViewById(R.id.alarm_switch);
		alarmSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickAlarmSwitch();			
			}
		});
		View avoidDisturb = findViewById(R.id.avoid_disturb);
		avoidDisturb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// A new popup is built on each click, so mResultOk always starts false.
				final AvoidDisturbMenu avoidDisturbMenu = new AvoidDisturbMenu(v.getContext());

				avoidDisturbMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						// Leaving the popup by an outside touch or back press keeps mResultOk
						// false, so the config, the screen and the push settings stay unchanged.
						// The no-disturb row is only visible while the alarm is on, so
						// showAlarmState(true) matches the current state.
						if (avoidDisturbMenu.mResultOk) {
							showAlarmState(true);
							setupPushAgent();
						}
					    Log.i(TAG, "AvoidDisturbMenu onDismiss");
					 }
				});
				avoidDisturbMenu.showAtLocation(AlarmSettingActivity.this.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
			}
		});
		// The initial screen comes from the stored flag; nothing is pushed to the service here.
		showAlarmState(mAccount.getConfig().getEnableAlarm());
	}
	/**
	 * For a local account the dialog offers giving up or logging out. Otherwise the stored flag is
	 * flipped and both the screen and the push service are updated.
	 */
	void onClickAlarmSwitch() {
		if (mAccount.getCurrentAccount().isLocalAccount()) {
			final ConfirmDialog confirmDlg = new ConfirmDialog(this);
			confirmDlg.mButton1.setText(R.string.me_alarm_give_up);
			confirmDlg.mButton2.setText(R.string.me_alarm_to_login);
			confirmDlg.mDatePicker.setVisibility(View.GONE);
			confirmDlg.mTimePicker.setVisibility(View.GONE);
			confirmDlg.mTitle.setText(R.string.me_alarm_reminder);
			confirmDlg.mText1.setText(R.string.me_alarmme_alarm_content);
			confirmDlg.mText2.setVisibility(View.GONE);
			// Neither outside touches nor back close the dialog, so one of its two buttons must be
			// chosen.
			confirmDlg.setCanceledOnTouchOutside(false);
			confirmDlg.setCancelable(false);
			confirmDlg.mButton1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDlg.dismiss();
				}
			});
			confirmDlg.mButton2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDlg.dismiss();
					final PromptDialog dlg = PromptDialog.show(v.getContext(), R.string.logout, false);
					// The callback ignores the error code and always opens the login screen and
					// finishes this one.
					mAccount.logoutAccount(new FinishCallback() {
						@Override
						public void onFinish(int error, Object tag) {
							dlg.dismiss();
							Intent intent = new Intent(AlarmSettingActivity.this, LoginYdtActivity.class);
							startActivity(intent);
							finish();
							overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);							
						}
					}, null);
				}
			});
			confirmDlg.show();
		} else {
			// The flag is saved before setupPushAgent runs, because that method reads it from the
			// config rather than taking a parameter.
			boolean enable = !mAccount.getConfig().getEnableAlarm();
			mAccount.getConfig().setEnableAlarm(enable);
			showAlarmState(enable);
			setupPushAgent();
		}
	}
	
	/**
	 * Updates the switch, its description and the no-disturb row. The time text and its
	 * explanation are refreshed only when enabled, since the row is hidden otherwise.
	 */
	void showAlarmState(boolean enable) {
		View alarmSwitch = findViewById(R.id.alarm_switch);
		alarmSwitch.setSelected(enable);
		
		TextView deviceAlarmDescription = (TextView)findViewById(R.id.device_alarm_description);
		deviceAlarmDescription.setText(enable?R.string.me_setting_alarm_message_on:R.string.me_setting_alarm_message_off);
		
		View avoidDisturb = findViewById(R.id.avoid_disturb);
		avoidDisturb.setVisibility(enable?View.VISIBLE:View.GONE);

		if (enable) {
			int startTime = mAccount.getConfig().getAlarmNoDisturbTime();
			int duration = mAccount.getConfig().getAlarmNoDisturbDuration();

			TextView avoidDisturbTime = (TextView)findViewById(R.id.avoid_disturb_time);
			avoidDisturbTime.setText(getAvoidDisturbTime(startTime, duration));

			TextView avoidDisturbDescription = (TextView)findViewById(R.id.avoid_disturb_description);
			// Duration 0 means no quiet time and 24 means all day, matching the cases in
			// getAvoidDisturbTime.
			if (duration == 0) {
				avoidDisturbDescription.setText(R.string.me_setting_alarm_disturb_explain3);
			} else if (24 == duration) {
				avoidDisturbDescription.setText(R.string.me_setting_alarm_disturb_explain2);
			} else {
				avoidDisturbDescription.setText(R.string.me_setting_alarm_disturb_explain1);
			}
		}
	}

	/**
	 * Builds the no-disturb label. Duration 0 and 24 get fixed strings. Otherwise the end hour
	 * wraps past midnight: start 8 and duration 4 give end 12 with the first formatter, while
	 * start 22 and duration 8 give 30 - 24 = 6 with the second formatter. An end of exactly 24
	 * becomes hour 0 with the second formatter.
	 */
	String getAvoidDisturbTime(int startTime, int duration) {
		int endTime;
		String text, formatter;
		if (duration == 0) {
			text = getResources().getString(R.string.me_setting_off);
		} else if (24 == duration) {
			text = getResources().getString(R.string.me_setting_all_day);
		} else {
			if (startTime + duration < 24) {
				endTime = startTime + duration;
				formatter = getResources().getString(R.string.me_setting_alarm_disturb_time_formatter1);
			} else {
				endTime = startTime + duration - 24;
				formatter = getResources().getString(R.string.me_setting_alarm_disturb_time_formatter2);
			}
			text = String.format(formatter, mStartTimeValues[startTime], mStartTimeValues[endTime]);
		}
		return text;
	}

	/**
	 * When enabled, turns push on, registers the account id as an alias, and sets the quiet hours.
	 * When disabled, removes the alias and then turns push off. The result callbacks are empty,
	 * and exceptions are only printed, so the screen state does not depend on the outcome.
	 */
	void setupPushAgent() {
		PushAgent pushAgent = PushAgent.getInstance(mAccount.getContext());
		boolean enable = mAccount.getConfig().getEnableAlarm();
		if (enable) {
			try {
				pushAgent.enable(new IUmengCallback() {
					@Override
					public void onSuccess() {
					}
					@Override
					public void onFailure(String s, String s2) {
					}
				});
				pushAgent.addAlias(mAccount.getCurrentAccount().accountId, "HB_YDT", new UTrack.ICallBack() {
					@Override
					public void onMessage(boolean b, String s) {
					}
				});
				int startTimeHour = mAccount.getConfig().getAlarmNoDisturbTime();
				int duration = mAccount.getConfig().getAlarmNoDisturbDuration();
				// Same wrap as getAvoidDisturbTime: 22 + 8 = 30 becomes 6. A 24-hour duration
				// gives an end hour equal to the start hour.
				int endHour = startTimeHour + duration;
				if (endHour >= 24) {
					endHour -= 24;
				}
				// Duration 0 is sent as a window from 0:00 to 0:00.
				if (duration == 0) {
					startTimeHour = 0;
					endHour = 0;
				}
				pushAgent.setNoDisturbMode(startTimeHour, 0, endHour, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				pushAgent.removeAlias(mAccount.getCurrentAccount().accountId, "HB_YDT", new UTrack.ICallBack() {
					@Override
					public void onMessage(boolean b, String s) {
					}
				});
				pushAgent.disable(new IUmengCallback() {
					@Override
					public void onSuccess() {
					}
					@Override
					public void onFailure(String s, String s2) {
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Bottom popup with two pickers for the start hour and the duration, plus a live preview of
	 * the resulting window label.
	 */
	class AvoidDisturbMenu extends PopupWindow {
		/**
		 * Set only by the OK button; the dismiss listener in initView reads it to tell OK apart
		 * from other ways of closing.
		 */
		boolean mResultOk = false;
		AvoidDisturbMenu(Context context) {
			super(context);
			View view = LayoutInflater.from(context).inflate(R.layout.item_alarm_avoid_disturb_setting, null);
			setContentView(view);
			initView(view);
			setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			setFocusable(true);
			setOutsideTouchable(true);
			setAnimationStyle(R.style.bottom_menu_anim_style);
			// A background drawable is set so that setOutsideTouchable takes effect and outside
			// touches close the popup.
			setBackgroundDrawable(new ColorDrawable(0));
		}
		
		void initView(View view) {
			int startTime = mAccount.getConfig().getAlarmNoDisturbTime();
			int durationTime = mAccount.getConfig().getAlarmNoDisturbDuration();

			final TextView avoidDisturbTime = (TextView)view.findViewById(R.id.avoid_disturb_time);
			avoidDisturbTime.setText(getAvoidDisturbTime(startTime, durationTime));

			final NumberPicker startTimePicker = (NumberPicker)view.findViewById(R.id.start_time_picker);
			final NumberPicker durationPicker = (NumberPicker)view.findViewById(R.id.duration_picker);
			
			View ok = view.findViewById(R.id.ok);
			ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Picker indices are stored as they are: the start index as the hour, and the
					// duration index as the hour count.
					mAccount.getConfig().setAlarmNoDisturbTime(startTimePicker.getValue());
					mAccount.getConfig().setAlarmNoDisturbDuration(durationPicker.getValue());
					mResultOk = true;
					dismiss();				
				}
			});		
			
			// Blocking descendant focus keeps the pickers' text fields from taking focus and
			// opening the keyboard.
			startTimePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			startTimePicker.setMinValue(0);
			startTimePicker.setMaxValue(mStartTimeValues.length - 1);
			startTimePicker.setDisplayedValues(mStartTimeValues);
			// The range and the displayed values are set before setValue, so the stored hour is
			// applied within the configured range.
			startTimePicker.setValue(startTime);
			startTimePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				@Override
				public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
					// Each picker's listener combines its new value with the other picker's
					// current value, so the preview matches what OK would save.
					String text = getAvoidDisturbTime(newVal, durationPicker.getValue());
					avoidDisturbTime.setText(text);
				}
			});

			durationPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			durationPicker.setMinValue(0);
			durationPicker.setMaxValue(mDurationValues.length - 1);
			durationPicker.setDisplayedValues(mDurationValues);
			durationPicker.setValue(durationTime);
			durationPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				@Override
				public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
					String text = getAvoidDisturbTime(startTimePicker.getValue(), newVal);
					avoidDisturbTime.setText(text);
				}
			});
		}
	}
}
