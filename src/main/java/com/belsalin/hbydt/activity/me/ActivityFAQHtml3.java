/*
 * Shows the deepest level of the bundled HTML help, picked by the index and title extras sent from
 * ActivityFAQHtml2. onCreate puts the index into the asset URL when one is present, reduces the
 * locale to zh_hk, zh_tw, zh_cn or en_us and runs initView to set up the error panel, progress bar
 * and WebView. isAssetPage must accept the URL before it is loaded; otherwise the error panel is
 * shown instead. Page script can read the language and index through JsInterface, and
 * request-based load failures replace the page only when they hit the main frame.
 */
package com.belsalin.hbydt.activity.me;

import android.animation.ValueAnimator;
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

public class ActivityFAQHtml3 extends BaseActivity{
    String mHtmlUrl = "file:///android_asset/ydtapp/index.html";
    boolean mGoogleCheck = true;
    NoContentView mWebLoadError;
    ProgressBar mProgressBar;
    String mIndex;
    String mLanguage;
    public static int REQEESTCODE = 1;
    String mHtmlTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        mIndex = getIntent().getStringExtra("index");
        mHtmlTitle = getIntent().getStringExtra("title");
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(mHtmlTitle);
        // Without an index extra the URL keeps its default and the top index page loads; with one,
        // the extra replaces the regex match "index", so faq_2_1 gives ydtapp/faq_2_1.html.
        if (mIndex != null) {
            mHtmlUrl = mHtmlUrl.replaceAll("index", mIndex);
        }
        // Builds language_COUNTRY and keeps only the three Chinese variants; any other locale
        // becomes en_US, and the result is then lowercased.
        Locale locale = getResources().getConfiguration().locale;
        mLanguage = locale.getLanguage() + "_"
                + locale.getCountry();
        if (!mLanguage.equalsIgnoreCase("zh_HK") && !mLanguage.equalsIgnoreCase("zh_TW") && !mLanguage.equalsIgnoreCase("zh_CN")){
            mLanguage = "en_US";
        }
        mLanguage = mLanguage.toLowerCase();
        initView();
    }

    /**
     * A one-shot 3-second fill from 0 to 120, where values above 60 are halved toward 90, so 120
     * shows as (120-60)/2+60 = 90.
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
        // Assigned before intProgressBar starts, since the update listener uses it.
        mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
        intProgressBar();
        // A final local, so the error callbacks below can hide it.
        final WebView serviceView = (WebView)findViewById(R.id.service_view);
        serviceView.setVisibility(View.VISIBLE);
        serviceView.getSettings().setJavaScriptEnabled(true);
        serviceView.getSettings().setAllowFileAccessFromFileURLs(true);
        serviceView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        // Always reads the page from its source rather than from the WebView cache.
        serviceView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        serviceView.addJavascriptInterface(new JsInterface(), "AndroidWebView");
        serviceView.setWebViewClient(new WebViewClient(){
            @Override public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mProgressBar.setVisibility(View.VISIBLE);
            }
            @Override public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                mProgressBar.setVisibility(View.GONE);
            }

            @Override public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failed images, scripts and other subresources leave the page visible; only a
                // failure of the page itself brings up the error panel.
                if (request.isForMainFrame()) {
                    serviceView.setVisibility(View.GONE);
                    mWebLoadError.setVisibility(View.VISIBLE);
                }
            }

            // The older callback hides the page for any error it reports.
            @Override public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                serviceView.setVisibility(View.GONE);
                mWebLoadError.setVisibility(View.VISIBLE);
            }

            @Override public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
            }
        });

        serviceView.setWebChromeClient(new WebChromeClient(){
            @Override public void onProgressChanged(final WebView view, final int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Only raises the bar, so the timed fill is never pulled back by a lower report.
                if (newProgress > mProgressBar.getProgress()){
                    mProgressBar.setProgress(newProgress);
                }
            }
        });
        // The URL is built from an extra and is loaded only if it stays inside the asset folder;
        // otherwise the error panel shows straight away.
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
     * Normalizes first, then requires the file scheme, the /android_asset/ydtapp/ prefix and no
     * leftover .. segment. For example, index a/../../b gives ydtapp/a/../../b.html, which
     * normalizes to /android_asset/b.html and is rejected.
     */
    private static boolean isAssetPage(String url) {
        try {
            URI uri = new URI(url).normalize();
            String path = uri.getPath();
            return "file".equals(uri.getScheme()) && path != null
                    && path.startsWith("/android_asset/ydtapp/")
                    && !("/" + path + "/").contains("/../");
        } catch (URISyntaxException e) {
            // An unparseable URL is treated as outside the asset folder.
            return false;
        }
    }

    /**
     * Exposed to page script as AndroidWebView with the same method names as the other levels, so
     * the shared page script finds them here too.
     */
    class JsInterface{
        @JavascriptInterface public void gotoNextPage(final String index, final String nextPageTitle){

        }

        /**
         * The lowercased code from onCreate, for example zh_hk or en_us.
         */
        @JavascriptInterface public String getLanguage(){ return mLanguage; }
        /**
         * This is null when the screen was opened without an index extra, and in that case the
         * default page is the one showing.
         */
        @JavascriptInterface public String getId(){ return mIndex; }
    }
}
