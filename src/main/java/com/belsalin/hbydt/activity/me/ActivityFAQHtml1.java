/*
 * Shows the top page of a bundled HTML help section in a WebView and lets that page's script open
 * the next level. onCreate reduces the device locale to zh_hk, zh_tw, zh_cn or en_us, then
 * initView sets up the back button, error panel, progress bar and WebView and loads the asset
 * index page. The page script reads the language and its own id through JsInterface, registered as
 * AndroidWebView, and calls gotoNextPage to start ActivityFAQHtml2 with an index and a title. Load
 * errors swap the WebView for the error panel, and the progress bar runs a timed fill until real
 * page progress overtakes it.
 */
package com.belsalin.hbydt.activity.me;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.widget.NoContentView;

import java.util.Locale;

public class ActivityFAQHtml1 extends BaseActivity{
    WebView mServiceView;
    String TAG = ActivityFAQHtml1.class.getSimpleName();
    /**
     * Fixed start page inside the app's assets; this level loads it unchanged, while the deeper
     * levels put their page index in place of "index".
     */
    String mHtmlUrl = "file:///android_asset/ydtapp/index.html";
    boolean mGoogleCheck = true;
    NoContentView mWebLoadError;
    ProgressBar mProgressBar;
    String mLanguage;
    String mHtmlTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        Locale locale = getResources().getConfiguration().locale;
        // Builds language_COUNTRY, so zh plus TW gives zh_TW; any other pair, such as fr_FR or
        // zh_SG, falls back to en_US, and the result is lowercased (zh_tw, en_us) before the page
        // reads it through getLanguage.
        mLanguage = locale.getLanguage() + "_"
                + locale.getCountry();
        if (!mLanguage.equalsIgnoreCase("zh_HK") && !mLanguage.equalsIgnoreCase("zh_TW") && !mLanguage.equalsIgnoreCase("zh_CN")){
            mLanguage = "en_US";
        }
        mLanguage = mLanguage.toLowerCase();
        initView();
    }

    /**
     * Runs a one-shot 3-second animation that fills the bar before real progress arrives. Values
     * from 0 to 120 are used as they are up to 60 and halved above it, so the fill slows and peaks
     * at 90: 80 maps to (80-60)/2+60 = 70, and 120 maps to 90.
     */
    private void intProgressBar(){
        ValueAnimator mAnimator = ValueAnimator.ofInt(0, 120);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                int animatorValue = (int) animation.getAnimatedValue();
                if (animatorValue > 60){
                    animatorValue = (animatorValue-60)/2+60;
                }
                mProgressBar.setProgress(animatorValue);
            }
        });

        mAnimator.setDuration(3000);
        mAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mAnimator.setTarget(mProgressBar);
        mAnimator.start();
    }

    private void initView(){
        View menuBack = findViewById(R.id.menu_back);
        // Assigned before intProgressBar runs, because its listener writes to this bar on every
        // frame.
        mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
        intProgressBar();
        menuBack.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onBackPressed();
            }
        });
        // The error panel starts hidden with its action text emptied; only the WebView error
        // callbacks make it visible.
        mWebLoadError = (NoContentView) findViewById(R.id.load_error);
        mWebLoadError.mNoContentImage.setImageResource(R.drawable.no_dialogue);
        mWebLoadError.setVisibility(View.GONE);
        mWebLoadError.mNoContentDescription.setText(R.string.web_load_error);
        mWebLoadError.mNoContentAction.setText("");
        mServiceView = (WebView)findViewById(R.id.service_view);
        mServiceView.setVisibility(View.VISIBLE);
        // Script must be on for the page to call AndroidWebView, and the two file-URL settings let
        // script in the asset page load other file URLs and reach any origin from them.
        mServiceView.getSettings().setJavaScriptEnabled(true);
        mServiceView.getSettings().setAllowFileAccessFromFileURLs(true);
        mServiceView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        // Puts JsInterface into the page's script as the global AndroidWebView, which is how the
        // page queries language and id and asks to navigate.
        mServiceView.addJavascriptInterface(new JsInterface(), "AndroidWebView");
        mServiceView.setWebViewClient(new WebViewClient(){
            @Override public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
            }
            @Override public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mProgressBar.setVisibility(View.VISIBLE);
            }
            @Override public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                mProgressBar.setVisibility(View.GONE);
            }
            @Override public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                mServiceView.setVisibility(View.GONE);
                mWebLoadError.setVisibility(View.VISIBLE);
            }
            // This callback also fires for failed subresource requests, not just the page itself,
            // and it reacts exactly like the older callback above.
            @Override public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
                super.onReceivedError(view, request, error);
                mServiceView.setVisibility(View.GONE);
                mWebLoadError.setVisibility(View.VISIBLE);
            }

        });

        mServiceView.setWebChromeClient(new WebChromeClient(){
            // Real page progress only raises the bar, so an early low report does not pull it back
            // below the animated value.
            @Override public void onProgressChanged(final WebView view, final int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (newProgress > mProgressBar.getProgress()){
                    mProgressBar.setProgress(newProgress);
                }
            }
        });

        mServiceView.loadUrl(mHtmlUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }


    /**
     * Page script calls these methods off the UI thread, which is why the navigation below is
     * posted with runOnUiThread.
     */
    class JsInterface {
        @JavascriptInterface public void gotoNextPage(final String index, final String nextPageTitle){
            // Does nothing when either argument is null or empty, so the next level is never
            // started without both an index and a title.
            if (index == null || index.isEmpty() || nextPageTitle == null || nextPageTitle.isEmpty() ) return;
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    Intent topic = new Intent(ActivityFAQHtml1.this,ActivityFAQHtml2.class);
                    topic.putExtra("index",index);
                    topic.putExtra("title",nextPageTitle);
                    startActivity(topic);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });
        }
        @JavascriptInterface public String getLanguage(){ return mLanguage; }
        /**
         * A fixed id tells the shared page script that it is rendering the top index.
         */
        @JavascriptInterface public String getId(){ return "index"; }
    }
}
