/*
 * A themed dialog that shows a looping frame animation beside a prompt text and can dismiss itself
 * after a set number of milliseconds. The constructor sets the layout and then starts the
 * animation. The static show helpers build, configure and show a dialog in one call, and return it
 * so the caller can dismiss it later.
 */
package com.belsalin.hbydt.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsalin.hbydt.R;

public class PromptDialog extends Dialog {
    TextView mPrompt;
    ImageView mLoadingCloud;

    /**
     * Auto-dismiss delay in milliseconds. A value of 0 or less keeps the dialog open until it is
     * dismissed or cancelled.
     */
    int mDuration = 0;

    public PromptDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.widget_prompt_dialog);

        init();
    }

    public PromptDialog(Context context) {
        this(context, R.style.PromptDialog);
    }

    void init() {
        mLoadingCloud = (ImageView) findViewById(R.id.loading_cloud);

        // The loading image's drawable must be an AnimationDrawable, or this cast throws. It is
        // started once here and keeps running while the dialog lives.
        AnimationDrawable frameAnimation = (AnimationDrawable) mLoadingCloud.getDrawable();
        frameAnimation.start();

        mPrompt = (TextView) findViewById(R.id.prompt_text);
    }

    public void setProgressVisibility(int visibility) {
        mLoadingCloud.setVisibility(visibility);
    }

    public void setTextVisibility(int visibility) {
        mPrompt.setVisibility(visibility);
    }

    public void setPromptText(int resId) {
        mPrompt.setText(resId);
    }

    public void setPromptText(CharSequence text) {
        mPrompt.setText(text);
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    @Override
    public void show() {
        // The dismiss is posted on the loading view, and mDuration is read when show runs, so
        // setDuration must come before show to take effect.
        if (mDuration > 0) {
            mLoadingCloud.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, mDuration);
        }

        super.show();
    }

    public static PromptDialog show(Context context, CharSequence text) {
        return show(context, text, true, 0);
    }

    public static PromptDialog show(Context context, int resId) {
        return show(context, resId, true, 0);
    }

    public static PromptDialog show(Context context, CharSequence text, boolean cancelable) {
        return show(context, text, cancelable, 0);
    }

    public static PromptDialog show(Context context, int resId, boolean cancelable) {
        return show(context, resId, cancelable, 0);
    }

    public static PromptDialog show(Context context, CharSequence text, boolean cancelable, int duration) {
        PromptDialog dlg = new PromptDialog(context);
        dlg.setPromptText(text);
        dlg.setCancelable(cancelable);
        dlg.setDuration(duration);
        dlg.show();
        return dlg;
    }

    public static PromptDialog show(Context context, int resId, boolean cancelable, int duration) {
        // A resId of 0 yields an empty prompt instead of a resource lookup.
        String text = "";
        if (resId != 0)
            text = context.getResources().getString(resId);

        return show(context, text, cancelable, duration);
    }
}
