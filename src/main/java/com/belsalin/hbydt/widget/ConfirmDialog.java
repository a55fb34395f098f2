/*
 * General prompt dialog whose title, two text lines, date and time pickers and two buttons are
 * public fields. The caller fills them in, shows or hides them, and wires them up.
 */
package com.belsalin.hbydt.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belsalin.hbydt.R;

/**
 * 消息对话框
 */
public class ConfirmDialog extends Dialog {

    public TextView mTitle;
    public View mLayoutDescription;
    public TextView mText1;
    public TextView mText2;
    public DatePicker mDatePicker;
    public TimePicker mTimePicker;
    public View mLayoutButton;
    public TextView mButton1;
    public TextView mButton2;

    public ConfirmDialog(Context context) {
        this(context, R.style.PromptDialog);
    }

    /**
     * setContentView must come before init, because init looks up the child views in that content.
     */
    public ConfirmDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.widget_confirm_dialog);
        init();
    }

    void init() {

        mTitle = (TextView)findViewById(R.id.title);
        mLayoutDescription = findViewById(R.id.layout_description);
        mText1 = (TextView)findViewById(R.id.text_1);
        mText2 = (TextView)findViewById(R.id.text_2);
        mDatePicker = (DatePicker)findViewById(R.id.date_picker);
        // Blocking descendant focus keeps the picker's text fields from taking focus, so values
        // change only through the spinners. The calendar is hidden to keep the picker
        // spinner-only.
        mDatePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        mDatePicker.setSpinnersShown(true);
        mDatePicker.setCalendarViewShown(false);
        mTimePicker = (TimePicker)findViewById(R.id.time_picker);
        mTimePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        // Times are shown in 24-hour form.
        mTimePicker.setIs24HourView(true);
        mLayoutButton = findViewById(R.id.layout_button);
        mButton1 = (TextView)findViewById(R.id.button_1);
        mButton2 = (TextView)findViewById(R.id.button_2);
    }

}
