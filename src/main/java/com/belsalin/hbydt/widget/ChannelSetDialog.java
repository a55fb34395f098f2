/*
 * A dialog for editing a channel's name and its video permission. The constructor fills the name
 * field and shows one of two descriptions from the channel's current flag. The radio buttons only
 * change the pending flag in mEnableVideo and swap the descriptions. Confirming shows a
 * non-cancelable prompt and applies the changes on a worker thread. It then posts back through
 * mHandler to close both dialogs and either broadcast or show a toast. mEnableVideo and
 * mSetChannelNameRet are written by the worker and read by the posted runnable.
 */
package com.belsalin.hbydt.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.application.CrashApplication;
import com.belsalin.hbydt.device.Channel;
import com.belsalin.hbydt.service.YDTService;
import com.belsalin.ydtsdk.CommonMethod;

public class ChannelSetDialog extends Dialog implements View.OnClickListener {
	
	private EditText mChannelName;
	private RadioButton mVideoForbid;
	private RadioButton mVideoPermit;
	private TextView mVideoPermitDescription;
	private TextView mVideoForbidDescription;
	private Button mCancelModify;
	private Button mEnsureModify;
	
	private Channel mChannel;
	
	private Context mContext;
	private YDTService mService;
	
	private Handler mHandler;
	
	private PromptDialog mPromptDialog;
    private ChannelSetDialog mChannelSetDialog;
	
    private boolean mEnableVideo;
    private int mSetChannelNameRet;
    
	/**
	 * Uses the HelpDialog theme by default.
	 */
	public ChannelSetDialog(Context context, Channel modifyChannel) {
		this(context, R.style.HelpDialog, modifyChannel);
		
	}

	public ChannelSetDialog(Context context, int theme, Channel modifyChannel) {
		super(context, theme);
		setContentView(R.layout.dialog_channel_set_layout);
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.gravity = Gravity.CENTER;

		mContext = context;
		// The context is cast to Activity, so passing any other Context throws ClassCastException
		// here.
		mService = CrashApplication.getCrashApplicationInstance()
                   .getMyYDTService((Activity)mContext);     
		mChannel = modifyChannel;
		
		// The no-argument Handler binds to the constructing thread's Looper, so the dialog must be
		// built on a thread with one (normally the main thread) for the posted result runnable to
		// run there.
		mHandler = new Handler();
		mSetChannelNameRet = 0;
		
		mChannelName = (EditText)findViewById(R.id.channel_name);
		
		mVideoForbid = (RadioButton)findViewById(R.id.video_forbid);
		mVideoPermit = (RadioButton)findViewById(R.id.video_permit);
		
		mVideoPermitDescription = (TextView)findViewById(R.id.video_permit_description);
		mVideoForbidDescription = (TextView)findViewById(R.id.video_forbid_description);
		
		mCancelModify = (Button)findViewById(R.id.cancel_mofidy);
		mEnsureModify = (Button)findViewById(R.id.ensure_mofidy);
		
		mVideoForbid.setOnClickListener(this);
		mVideoPermit.setOnClickListener(this);
		
		mCancelModify.setOnClickListener(this);
		mEnsureModify.setOnClickListener(this);
		
		mPromptDialog = new PromptDialog(mContext);
		mPromptDialog.setDialogMessage(mContext.getString(R.string.channel_name_is_editing));
		// Not cancelable, so the user cannot close it while the worker runs; only the posted
		// runnable dismisses it.
		mPromptDialog.setCancelable(false);
		
		// Kept so the nested anonymous runnables can dismiss this dialog.
		mChannelSetDialog = this;
		
		String language = CrashApplication.getCrashApplicationInstance().getLanguage(mContext);
		// Fields are filled only when both the channel and its name exist. Otherwise mEnableVideo
		// still follows the channel and both descriptions keep their layout visibility.
		if (mChannel != null) {
			mEnableVideo = mChannel.isEnableVideo();
		}
		if ((mChannel != null) && (mChannel.getChannelName(language) != null)) {
			mChannelName.setText(mChannel.getChannelName(language).trim());
			
			mEnableVideo = mChannel.isEnableVideo();
			
			if (mEnableVideo) {
				mVideoForbidDescription.setVisibility(View.GONE);
				mVideoPermitDescription.setVisibility(View.VISIBLE);
            } else {
            	mVideoForbidDescription.setVisibility(View.VISIBLE);
            	mVideoPermitDescription.setVisibility(View.GONE);
            }
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.video_permit:
			mEnableVideo = true;
			
			mVideoForbidDescription.setVisibility(View.GONE);
			mVideoPermitDescription.setVisibility(View.VISIBLE);
			break;

		case R.id.video_forbid:
			mEnableVideo = false;
			
			mVideoForbidDescription.setVisibility(View.VISIBLE);
			mVideoPermitDescription.setVisibility(View.GONE);
			break;
			
		case R.id.cancel_mofidy:
			this.dismiss();
			break;

		case R.id.ensure_mofidy:
			// Read and trimmed on the UI thread before the worker starts, and made final so the
			// runnable can capture it.
			final String channelName = mChannelName.getText().toString().trim();
			
			if ((mService != null) && (mChannel != null)) {
				mPromptDialog.show();
				
				new Thread(new Runnable() {

					@Override
					public void run() {
						// The flag is written and broadcast only when it differs from the
						// channel's, so confirming without toggling sends nothing for video.
						if (mChannel.isEnableVideo() != mEnableVideo) {
							mChannel.setEnableVideo(mEnableVideo);
							
							Intent intent = new Intent("com.hbydt.message.YDTChannelSetFinish");
							mContext.sendBroadcast(intent);
						}
						
						// 0: name unchanged, 1: rename succeeded, 2: rename failed
						mSetChannelNameRet = 0;
						String language = CrashApplication.getCrashApplicationInstance().getLanguage(mContext);
						String oldName = mChannel.getChannelName(language);
						// Both sides are trimmed and a null old name counts as "". For example,
						// old " Gate " and field "Gate" are equal, so no rename is attempted. An
						// empty field with a null old name also skips it.
						if (!channelName.equals(oldName == null ? "" : oldName.trim())) {
                            mSetChannelNameRet = mChannel.setChannelName(channelName)?1:2;
						}
						
						// The dialogs and toast are touched only from the handler's thread, not
						// the worker.
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								mPromptDialog.dismiss();
								mChannelSetDialog.dismiss();
								
								// A successful rename broadcasts again, so changing both video and
								// name sends two broadcasts.
								if (0!=mSetChannelNameRet) {
									if (1 == mSetChannelNameRet) {
                                        Intent intent = new Intent("com.hbydt.message.YDTChannelSetFinish");
                                        mContext.sendBroadcast(intent);
									} else {
										CommonMethod.toast(mContext, R.string.channel_name_set_error, -20);
									}	
								}
							}
						});
					}
				}).start();
			} else {
				// With no service or no channel, nothing is changed and both dialogs just close.
				mPromptDialog.dismiss();
				mChannelSetDialog.dismiss();
			}
			break;
		}
	}
}
