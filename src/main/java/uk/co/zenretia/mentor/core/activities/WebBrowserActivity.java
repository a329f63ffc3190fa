package uk.co.zenretia.mentor.core.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import uk.co.zenretia.mentor.core.R;

/**
 * In-app browser: shows the "url" extra in a WebView under the "title" extra, which may be text or
 * a string resource id; without a title the app title is shown.
 */
public class WebBrowserActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_browser);

        webView = (WebView) findViewById(R.id.web_browser_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // Links open inside this screen rather than in another browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getTitleExtra());
    }

    private String getTitleExtra() {
        Object title = getIntent().getExtras().get("title");
        if (title instanceof Integer) {
            return getString((Integer) title);
        }
        return title != null ? getLocalisedTitle(title.toString()) : config.title;
    }

    @Override
    public void onBackPressed() {
        // Back steps through the pages visited before it closes the screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
