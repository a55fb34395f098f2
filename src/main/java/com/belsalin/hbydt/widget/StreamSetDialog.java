/*
 * Offers three stream types as clickable layouts. A click records type 0, 1 or 2, closes the
 * dialog and passes the dialog to VideoDetailActivity.openPreviewBySetStreamType, which can read
 * the choice through getStreamType.
 */
package com.belsalin.hbydt.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.VideoDetailActivity;

public class StreamSetDialog extends Dialog implements View.OnClickListener
{
	/**
	 * Holds the chosen type and stays 0 until a layout is clicked.
	 */
	private int mStreamType;
	private Context mContext;
	public StreamSetDialog(Context context)
	{
		this(context, R.style.StreamSetDialog);
	}
	
	public StreamSetDialog(Context context, int theme)
	{
		super(context, theme);
		this.setContentView(R.layout.dialog_stream_set_layout);
		this.getWindow().getAttributes().gravity = Gravity.CENTER;
		mContext = context;
		
		RelativeLayout stream0 = (RelativeLayout) findViewById(R.id.stream_type_0_layout);
		RelativeLayout stream1 = (RelativeLayout) findViewById(R.id.stream_type_1_layout);
		RelativeLayout stream2 = (RelativeLayout) findViewById(R.id.stream_type_2_layout);
		
		stream0.setOnClickListener(this);
		stream1.setOnClickListener(this);
		stream2.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.stream_type_0_layout:
			mStreamType = 0;
			break;
		case R.id.stream_type_1_layout:
			mStreamType = 1;
			break;
		case R.id.stream_type_2_layout:
			mStreamType = 2;
			break;
		default:
			break;
		}
		// The dialog is dismissed before the activity callback runs. The cast needs the context to
		// be a VideoDetailActivity.
		this.dismiss();
		((VideoDetailActivity)mContext).openPreviewBySetStreamType(this);
	}
	
	public int getStreamType()
	{
		return mStreamType;
	}
}
