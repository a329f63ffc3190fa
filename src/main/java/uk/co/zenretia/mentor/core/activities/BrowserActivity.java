package uk.co.zenretia.mentor.core.activities;

/**
 * Shows a page bundled in the assets (file:///android_asset/...), such as the about and legal
 * pages. The "title" extra is a string resource id from settings and text from the catalogue.
 */
public class BrowserActivity extends WebBrowserActivity {
}
