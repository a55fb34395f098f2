/*
 * Shows a web page in a WebView under a title bar with a back button. The URL and title are read
 * from the HTML_URL and HTML_TITLE intent extras before the layout is built, and either is null if
 * the caller did not supply it.
 */
package com.belsalin.hbydt.activity.me;

import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;

public class ServerAgreeActivity extends BaseActivity {
    /**
     * Intent extra keys that callers use to pass the page URL and the title text.
     */
    public final static String HTML_URL = "html_url";
    public final static String HTML_TITLE = "html_title";
    boolean mGoogleCheck = true;
    String mHtmlUrl;
    String mHtmlTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHtmlUrl = getIntent().getStringExtra(HTML_URL);
        mHtmlTitle = getIntent().getStringExtra(HTML_TITLE);

        setContentView(R.layout.activity_service_agree);
        initView();
    }

    private void initView() {
        View menuBack = findViewById(R.id.menu_back);
        menuBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(mHtmlTitle);

        WebView serviceView = (WebView) findViewById(R.id.service_view);
        // With a WebViewClient set, links opened in the page load inside this WebView and not in
        // an external browser.
        serviceView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            }
        });
        serviceView.loadUrl(mHtmlUrl);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Slide animation for leaving the screen.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
