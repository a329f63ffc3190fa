/*
 * Shows a fixed terms-and-conditions web page in a WebView with zoom enabled, under an action bar
 * titled to match whose Up arrow acts like Back.
 */
package uk.co.zenretia.mentor.core.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;

import uk.co.zenretia.mentor.core.R;

public class SimpleWebActivity extends AppCompatActivity {
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.simplewebactivitylayout);

        webView=(WebView)findViewById(R.id.webView);
        // An initial scale of 0 leaves the starting zoom to the WebView's default.
        webView.setInitialScale(0);
        webView.getSettings().setSupportZoom(true);
        webView.loadUrl("http://www.vendor.example/terms-and-conditions");

        setActionBar("Terms and Conditions");
    }

    private void setActionBar(String title) {
        ActionBar bar= getSupportActionBar();
        // Shows the Up arrow; its press arrives in onOptionsItemSelected as android.R.id.home.
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(title);

    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up is routed through onBackPressed, so it closes this screen exactly as the Back
                // key does; other items fall through to the superclass.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
