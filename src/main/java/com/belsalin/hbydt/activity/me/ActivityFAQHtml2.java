/*
 * Shows the second level of the bundled HTML help, choosing the page from the index extra and the
 * header from the title extra. onCreate puts the index into the asset URL, reduces the locale to
 * zh_hk, zh_tw, zh_cn or en_us and calls initView, which sets up the error panel, progress bar and
 * WebView. The URL is loaded only when isAssetPage confirms it still points inside the ydtapp
 * asset folder; otherwise the error panel shows at once. Page script reads language and index
 * through JsInterface and calls gotoNextPage to open ActivityFAQHtml3 the same way this screen was
 * opened.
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.widget.NoContentView;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public class ActivityFAQHtml2 extends BaseActivity{

    String mHtmlUrl = "file:///android_asset/ydtapp/index.html";
    boolean mGoogleCheck = true;
    NoContentView mWebLoadError;
    ProgressBar mProgressBar;
    String mIndex;
    String mLanguage;
    String mHtmlTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        // Filled by ActivityFAQHtml1.gotoNextPage, which skips the launch when either value is
        // null or empty.
        mIndex = getIntent().getStringExtra("index");
        mHtmlTitle = getIntent().getStringExtra("title");
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(mHtmlTitle);
        mHtmlUrl = mHtmlUrl.replaceAll("index", mIndex);
        Locale locale = getResources().getConfiguration().locale;
        // The same locale reduction as the top level: only zh_HK, zh_TW and zh_CN survive,
        // everything else becomes en_US, and then the value is lowercased.
        mLanguage = locale.getLanguage() + "_"
                + locale.getCountry();
        if (!mLanguage.equalsIgnoreCase("zh_HK") && !mLanguage.equalsIgnoreCase("zh_TW") && !mLanguage.equalsIgnoreCase("zh_CN")){
            mLanguage = "en_US";
        }
        mLanguage = mLanguage.toLowerCase();
        initView();
    }

    /**
     * The same timed fill as the top level: 0 to 120 over 3 seconds, halved above 60 so it peaks
     * at 90, for example 100 becomes 80.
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
        menuBack.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                onBackPressed();
            }
        });
        mWebLoadError = (NoContentView) findViewById(R.id.load_error);
        mWebLoadError.mNoContentImage.setImageResource(R.drawable.no_dialogue);
        mWebLoadError.setVisibility(View.GONE);
        mWebLoadError.mNoContentDescription.setText(R.string.web_load_error);
        mWebLoadError.mNoContentAction.setText("");
        // A final local, because the anonymous WebViewClient below captures it to hide the view on
        // error.
        final WebView serviceView = (WebView)findViewById(R.id.service_view);
        serviceView.setVisibility(View.VISIBLE);
        // Must be assigned before intProgressBar, whose listener writes to it.
        mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
        intProgressBar();
        serviceView.getSettings().setJavaScriptEnabled(true);
        serviceView.getSettings().setAllowFileAccessFromFileURLs(true);
        serviceView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        // Loads the asset page from its source each time instead of from the WebView cache.
        serviceView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        serviceView.addJavascriptInterface(new JsInterface(), "AndroidWebView");
        serviceView.setWebViewClient(new WebViewClient(){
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
                serviceView.setVisibility(View.GONE);
                mWebLoadError.setVisibility(View.VISIBLE);
            }
            // Reacts to every failed request, including subresources, the same way as the older
            // callback.
            @Override public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
                super.onReceivedError(view, request, error);
                serviceView.setVisibility(View.GONE);
                mWebLoadError.setVisibility(View.VISIBLE);
            }

        });

        serviceView.setWebChromeClient(new WebChromeClient(){
            @Override public void onProgressChanged(final WebView view, final int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress reports only ever raise the bar above its animated value.
                if (newProgress > mProgressBar.getProgress()){
                    mProgressBar.setProgress(newProgress);
                }
            }
        });

        // The URL comes from an extra, so it is loaded only after the check passes; otherwise the
        // page is hidden and the error panel is shown without any load.
        if (isAssetPage(mHtmlUrl)) {
            serviceView.loadUrl(mHtmlUrl);
        } else {
            serviceView.setVisibility(View.GONE);
            mWebLoadError.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Parses and normalizes the URL, then accepts it only if the scheme is file, the path starts
     * with /android_asset/ydtapp/ and no .. segment remains. For example, index ../x gives
     * ydtapp/../x.html, which normalizes to /android_asset/x.html and fails the prefix test.
     */
    private static boolean isAssetPage(String url) {
        try {
            URI uri = new URI(url).normalize();
            String path = uri.getPath();
            // Padding the path with slashes lets the /../ test also match a .. segment at the very
            // start or end of the path.
            return "file".equals(uri.getScheme()) && path != null
                    && path.startsWith("/android_asset/ydtapp/")
                    && !("/" + path + "/").contains("/../");
        } catch (URISyntaxException e) {
            // A string that does not parse, such as one with a space from the index, counts as
            // outside the folder.
            return false;
        }
    }

    class JsInterface {
        /**
         * Opens ActivityFAQHtml3 on the UI thread, because page script calls this from another
         * thread; a null or empty argument drops the request.
         */
        @JavascriptInterface public void gotoNextPage(final String index, final String nextPageTitle){
            if (index == null || index.isEmpty() || nextPageTitle == null || nextPageTitle.isEmpty() ) return;
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    Intent topic = new Intent(ActivityFAQHtml2.this,ActivityFAQHtml3.class);
                    topic.putExtra("index",index);
                    topic.putExtra("title",nextPageTitle);
                    startActivity(topic);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });
        }
        @JavascriptInterface public String getLanguage(){ return mLanguage; }
        /**
         * The index this screen was opened with, which tells the shared page script which entry to
         * render.
         */
        @JavascriptInterface public String getId(){ return mIndex; }
    }
}
