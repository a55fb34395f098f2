/*
 * Title bar widget that inflates a fixed layout with left, center and right areas. It exposes each
 * area and its image and text views as public fields. Callers set text, images and click listeners
 * directly through those fields; the view adds no behavior of its own.
 */
package com.belsalin.hbydt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belsalin.hbydt.R;

public class TitleView extends RelativeLayout{

	public TitleView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		init(context);
	}
	
	public TitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}

	public TitleView(Context context) {
		super(context);
		
		init(context);
	}
	
	void init(Context context) {
		// In the layout editor nothing is inflated and all public fields stay null.
		if (isInEditMode()) {
			return;
		}
		
		LayoutInflater	inflater = LayoutInflater.from(context);
		View root = inflater.inflate(R.layout.widget_title, this);
		
		mLeft = (LinearLayout) root.findViewById(R.id.left);
		mLeftImage = (ImageView) root.findViewById(R.id.left_image);
		mLeftText0 = (TextView) root.findViewById(R.id.left_text0);
		mLeftText1 = (TextView) root.findViewById(R.id.left_text1);
		
		mRight = (LinearLayout) root.findViewById(R.id.right);
		mRightImage = (ImageView) root.findViewById(R.id.right_image);
		mRightText0 = (TextView) root.findViewById(R.id.right_text0);
		mRightText1 = (TextView) root.findViewById(R.id.right_text1);
		
		mCenter = (LinearLayout) root.findViewById(R.id.center);
		mCenterTitle = (TextView) root.findViewById(R.id.center_title);
	}
	
	/**
	 * The left area container holds one image and two text views; the right area below mirrors it.
	 */
	public LinearLayout		mLeft;
	public ImageView		mLeftImage;
	public TextView			mLeftText0;
	public TextView			mLeftText1;
	
	public LinearLayout		mRight;
	public ImageView		mRightImage;
	public TextView			mRightText0;
	public TextView			mRightText1;
	
	public LinearLayout		mCenter;
	public TextView			mCenterTitle;
	
	final static String TAG = TitleView.class.getSimpleName();
}
