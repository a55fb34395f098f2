/*
 * Shows a receive speed as a number and a unit, choosing KB or MB from the size of the value.
 */
package com.belsalin.hbydt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsalin.hbydt.R;

public class NetworkStatsView extends LinearLayout {
	static final String TAG = NetworkStatsView.class.getSimpleName();
	static final int ONE_KB = 1024;
	static final int ONE_MB = ONE_KB * ONE_KB;

	TextView mRxSpeed;
	TextView mSpeedUnit;
	
	public NetworkStatsView(Context context) {
		super(context);
		init(context);
	}

	public NetworkStatsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public NetworkStatsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	void init(Context context) {
		// In the layout editor nothing is inflated, so the text fields stay null.
		if(isInEditMode()) return;
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.widget_network_stats, this);
		
		mRxSpeed = (TextView)v.findViewById(R.id.rx_speed);
		mSpeedUnit = (TextView)v.findViewById(R.id.speed_unit);
	}
	
	public void setRxSpeed(double bytesPerSec) {
		// Speeds under 1 MB are shown as whole KB and larger ones as MB with one decimal, so 1536
		// gives "2" KB and 3145728 gives "3.0" MB. String.format uses the default locale, so the
		// decimal separator can be a comma.
		if(bytesPerSec < ONE_MB) {
			mRxSpeed.setText(String.format("%.0f", bytesPerSec/(double)ONE_KB));
			mSpeedUnit.setText(R.string.speed_unit_kb);
		} else {
			mRxSpeed.setText(String.format("%.1f", bytesPerSec/(double)ONE_MB));
			mSpeedUnit.setText(R.string.speed_unit_mb);
		}
	}
}
