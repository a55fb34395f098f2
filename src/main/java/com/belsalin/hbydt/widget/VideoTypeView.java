/*
 * Video quality menu that inflates a layout with three options, HD, balanced and smooth. It
 * exposes each option's view as a public field, so callers can attach listeners and mark the
 * chosen option. In the layout editor nothing is inflated and the fields stay null.
 */
package com.belsalin.hbydt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.belsalin.hbydt.R;

public class VideoTypeView extends LinearLayout{

	public VideoTypeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}
	
	public VideoTypeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}

	public VideoTypeView(Context context) {
		super(context);
		
		init(context);
	}

	void init(Context context) {
		if (isInEditMode()) {
			return;
		}
		
		LayoutInflater	inflater = LayoutInflater.from(context);
		View root = inflater.inflate(R.layout.widget_video_type_menu, this);
		mVideoTypeHD = root.findViewById(R.id.layout_hd);
		mVideoTypeBalanced = root.findViewById(R.id.layout_balanced);
		mVideoTypeSmooth = root.findViewById(R.id.layout_smooth);
	}
	
	public View	mVideoTypeHD;
	public View	mVideoTypeBalanced;
	public View	mVideoTypeSmooth;
}
