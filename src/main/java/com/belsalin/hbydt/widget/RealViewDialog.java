/*
 * Dialog with a fixed layout that exposes its title, two description texts, two buttons and their
 * container layouts as public fields, so callers set text and visibility on them directly.
 */
package com.belsalin.hbydt.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belsalin.hbydt.R;

/**
 * Real view dialog.
 */
public class  RealViewDialog extends Dialog {
    /** Layout title. */
    public View mLayoutTitle;
    /** Title. */
    public TextView mTitle;
    /** Layout description. */
    public View mLayoutDescription;
    /** Text 1. */
    public TextView mText1;
    /** Text 2. */
    public TextView mText2;
    /** Layout button. */
    public View mLayoutButton;
    /** Button 1. */
    public TextView mButton1;
    /** Button 2. */
   public  TextView mButton2;

    public RealViewDialog(Context context) {
        // Uses the PromptDialog style when no theme is given.
        this(context, R.style.PromptDialog);
    }

    public RealViewDialog(Context context, int theme) {
        super(context, theme);
        // The content must be set before init, because findViewById finds nothing until then.
        // Since init runs in the constructor, every field is filled when construction returns.
        setContentView(R.layout.widget_realview_dialog);
        init();
    }

    /**
     * Initialize.
     */
    void init() {
        mLayoutTitle = findViewById(R.id.layout_title);
        mTitle = (TextView) findViewById(R.id.title);
        mLayoutDescription = findViewById(R.id.layout_description);
        mText1 = (TextView) findViewById(R.id.text_1);
        mText2 = (TextView) findViewById(R.id.text_2);
        mLayoutButton = findViewById(R.id.layout_button);
        mButton1 = (TextView) findViewById(R.id.button_1);
        mButton2 = (TextView) findViewById(R.id.button_2);
    }
}
