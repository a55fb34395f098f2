/*
 * Shows a web page in an in-app WebView, taking the URL and header title from the "web_view_url"
 * and "web_view_title" intent extras. OnWebViewClient keeps followed links inside the same view.
 * OnChromeClient drives the progress bar from the page load progress and hides it once loading
 * reaches 100.
 */
package com.belsalin.hbydt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * WebViewActivity class
 * The class for show some information 
 */
public class WebViewActivity extends Activity implements View.OnClickListener {

    private final String TAG = "WebViewActivity";
    
    // The back layout return to last page.
    private LinearLayout mBackLastPage;
    
    // The text of title.
    private TextView mTitleText;
    
    // The web view of show the content.
    private WebView mWebView;
    
    // The ProgressBar that wait for load the web page.
    private ProgressBar mLoadProgressBar;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        PushAgent.getInstance(this).onAppStart();
        
        mBackLastPage = (LinearLayout)findViewById(R.id.back_layout);
        mTitleText = (TextView)findViewById(R.id.title);
        mLoadProgressBar = (ProgressBar)findViewById(R.id.load_progress);
        mWebView = (WebView)findViewById(R.id.web_view);
        
        mBackLastPage.setOnClickListener(this);
        
        Intent intent = getIntent();
        if(null != intent) {
            // The view is configured only when an intent is present; with none, the title stays
            // unset and nothing loads.
            mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            // LOAD_NO_CACHE makes each load fetch fresh content instead of using a cached copy.
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.setWebViewClient(new OnWebViewClient());
            mWebView.setWebChromeClient(new OnChromeClient());
            mWebView.reload();
            mWebView.loadUrl(intent.getStringExtra("web_view_url"));
            
            mTitleText.setText(intent.getStringExtra("web_view_title"));
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
  
    @Override
    public void onClick(View v) {
        // Only the back layout has this listener, so any other id falls through with no action.
        switch(v.getId()) {
            case R.id.back_layout:
                finish(); 
                break;     
        }
    }
    
    /**
     * OnWebViewClient class.
     *
     */
    private class OnWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //To open the link within application.
            view.loadUrl(url);
            // Returning true after loading the URL in the same view tells the WebView the link is
            // handled. Navigation therefore stays inside this activity instead of being passed to
            // another app.
            return true;
        }
    }
    
    /**
     * OnChromeClient class
     * The current page loading progress.
     *
     */
    private class OnChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            mLoadProgressBar.setProgress(newProgress);
            // Values below 100 make the bar visible again, so a new navigation after a finished
            // load shows it once more.
            if(newProgress == 100) {
                mLoadProgressBar.setVisibility(View.GONE);
            } else {
                mLoadProgressBar.setVisibility(View.VISIBLE);
            }
            super.onProgressChanged(view, newProgress);
        }
    }
}
