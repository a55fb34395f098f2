/*
 * Feedback form screen. The title-bar arrow and the system back button both close it with a slide
 * animation. Submit closes it with a thank-you toast only when the text box holds text; otherwise
 * it shows a failure toast and stays open. Touching the text box turns on its cursor and blanks
 * its hint.
 */
package com.belsalin.hbydt.activity.me;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;

/**
 *自定义用户反馈实现
 */
public class CustomFeedBackActivity extends BaseActivity {

	private ImageView mTitleLeft;
	private EditText editText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom);
		initView();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
	}
	private void initView() {
		mTitleLeft = (ImageView)findViewById(R.id.title_left);
		mTitleLeft.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CustomFeedBackActivity.this.finish();
				CustomFeedBackActivity.this.overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
				
			}
		});
		final Button submitBtn = (Button)findViewById(R.id.submit_btn);
		editText = (EditText)findViewById(R.id.feedback_text);
		submitBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only a fully empty string counts as a failure; whitespace-only text such as " "
				// passes and closes the screen.
				if(!( "".equals(editText.getText().toString()))){
					Toast.makeText(CustomFeedBackActivity.this, getString(R.string.me_feed_back_toast), Toast.LENGTH_LONG).show();
					CustomFeedBackActivity.this.finish();
					// The transition override has to come after finish() so that it replaces the
					// default closing animation.
					CustomFeedBackActivity.this.overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
				}else{
					Toast.makeText(CustomFeedBackActivity.this, getString(R.string.me_feed_back_fail_toast), Toast.LENGTH_LONG).show();
				}
			}
		});
		
        editText.setOnTouchListener(new View.OnTouchListener() {  
             
            @Override  
                public boolean onTouch(View v, MotionEvent event) {  
                    EditText et = (EditText) v;  
                    et.setCursorVisible(true);// 再次点击显示光标  
                    et.setHint("");// 设置不显示HINT
                    // Returning false leaves the touch unconsumed, so the EditText still handles
                    // it itself for focus and cursor placement.
                    return false;  
                }  
        });
	}
}
