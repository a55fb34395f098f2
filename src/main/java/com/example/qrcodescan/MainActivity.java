/*
 * Shows a screen with a button that opens ZXing's CaptureActivity to scan a code, and inflates an
 * options menu into the action bar.
 */
package com.example.qrcodescan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.ant.liao.R;
import com.google.zxing.client.android.CaptureActivity;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.string.hello);
		Button btnScan = (Button)findViewById(com.belsalin.hbydt.R.string.logo_content_descrption);
		btnScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap opens a new scan screen with startActivity, so no scan result is
				// returned here.
				Intent intentCal = new Intent(MainActivity.this, CaptureActivity.class);
				startActivity(intentCal);
			}
       });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(2131492867, menu);
		return true;
	}
}
