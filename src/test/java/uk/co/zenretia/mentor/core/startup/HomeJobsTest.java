/*
 * Signs in as learner through the base helpers, then drives the home screen or a screen it opens.
 * Each test checks the intent started next, the views shown, or Robolectric shadow state such as
 * toasts, notifications, broadcasts and loaded URLs. The jobs covered are home tiles, the search
 * dialog, deep links and scanned codes, settings, storage management, the RSS feed, content and
 * link tiles, video bitrate choice, push messages and catalogue refresh notifications. Catalogue
 * loading, downloads, feed loading and push registration are waited on with waitFor before any
 * assertion relies on them. INTRANET_ITEM ties the search, deep-link and scan tests to the one
 * item each must open.
 */
package uk.co.zenretia.mentor.core.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import uk.co.zenretia.mentor.core.AppTestBase;
import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.BrowserActivity;
import uk.co.zenretia.mentor.core.activities.CatalogueActivity;
import uk.co.zenretia.mentor.core.activities.CategoriesActivity;
import uk.co.zenretia.mentor.core.activities.ContactDetailsActivity;
import uk.co.zenretia.mentor.core.activities.DetailsActivity;
import uk.co.zenretia.mentor.core.activities.ELAListingActivity;
import uk.co.zenretia.mentor.core.activities.GcmIntentService;
import uk.co.zenretia.mentor.core.activities.HomeActivity;
import uk.co.zenretia.mentor.core.activities.LeaderboardActivity;
import uk.co.zenretia.mentor.core.activities.ManageStorageActivity;
import uk.co.zenretia.mentor.core.activities.MessageDialog;
import uk.co.zenretia.mentor.core.activities.RssFeedActivity;
import uk.co.zenretia.mentor.core.activities.SettingsActivity;
import uk.co.zenretia.mentor.core.activities.VideoActivity;
import uk.co.zenretia.mentor.core.activities.WebBrowserActivity;
import uk.co.zenretia.mentor.core.adapters.RssAdapter;
import uk.co.zenretia.mentor.core.approvals.ApprovalListActivity;
import uk.co.zenretia.mentor.core.dialogs.SearchDialog;
import uk.co.zenretia.mentor.core.entities.RssContent;
import uk.co.zenretia.mentor.core.entities.catalogue.AppCatalogueItem;
import uk.co.zenretia.mentor.core.entities.home.ContentEntry;
import uk.co.zenretia.mentor.core.entities.home.LinkEntry;
import uk.co.zenretia.mentor.core.entities.home.RSSFeedEntry;
import uk.co.zenretia.mentor.core.entities.home.VideoEntry;
import uk.co.zenretia.mentor.core.services.CatalogueService;
import uk.co.zenretia.mentor.core.utils.MyPreferences;

/** Home screen, tiles, settings, storage and notification jobs, each from the start after signing in. */
public class HomeJobsTest extends AppTestBase
{
    /**
     * Every deep link and scan below uses this catalogue item id, and the "intranet" search must
     * find this item.
     */
    private static final String INTRANET_ITEM = "a0000000-0000-4000-8000-000000000005";

    @Test
    public void eachHomeTileOpensItsScreen()
    {
        HomeActivity home = home("learner");
        // The browser is installed before the tiles are tapped, so the tile that fires an outside
        // view intent has an activity to resolve to.
        installBrowser();
        // Each position matches the tile at that grid index: a class means an app screen must
        // start, and the one Intent.ACTION_VIEW entry means an outside view intent.
        Object[] expected = {CatalogueActivity.class, CatalogueActivity.class, CategoriesActivity.class,
                CatalogueActivity.class, WebBrowserActivity.class, ELAListingActivity.class, RssFeedActivity.class,
                ContactDetailsActivity.class, WebBrowserActivity.class, Intent.ACTION_VIEW, VideoActivity.class,
                LeaderboardActivity.class, ApprovalListActivity.class};
        GridView grid = (GridView) home.findViewById(R.id.home_gridView);
        // The grid count must equal the list length, so every tile is tapped and no extra tile
        // goes unchecked.
        assertEquals(expected.length, grid.getAdapter().getCount());

        for (int i = 0; i < expected.length; i++)
        {
            // No view is passed; only the position and id, both i, reach the click listener.
            grid.performItemClick(null, i, i);
            Intent next = nextStarted(home);
            if (expected[i] instanceof Class)
            {
                assertStarted((Class<? extends Activity>) expected[i], next);
            }
            else
            {
                assertEquals(expected[i], next.getAction());
                // The outside tile's address is a sign-in URL for learner whose returnUrl is the
                // forum page, URL-encoded. Only the part up to auth= is compared, and the full
                // address is the failure message.
                assertTrue(next.getDataString(), next.getDataString().startsWith(
                        "https://localhost/api/v3/security/learner/login?returnUrl=https%3A%2F%2Flocalhost%2Fpages%2Fforum.html&auth="));
            }
            if (expected[i] == CategoriesActivity.class)
            {
                // The categories tile must pass its title "Catalogue" as the "Title" extra.
                assertEquals("Catalogue", next.getStringExtra("Title"));
            }
        }
    }

    @Test
    public void searchFindsAndOpensAnItem()
    {
        HomeActivity home = home("learner");
        SearchDialog search = search(home, "intranet");
        RecyclerView results = (RecyclerView) search.findViewById(R.id.search_results_recyclerview);
        // Exactly one catalogue item may match "intranet".
        assertEquals(1, results.getAdapter().getItemCount());

        // A RecyclerView has no child rows until it is measured and laid out, so getChildAt(0)
        // would be null without this step.
        layOut(results);
        results.getChildAt(0).performClick();
        // Tapping a result must close the search before the details screen opens.
        assertFalse(search.isShowing());
        assertOpensIntranetItem(nextStarted(home));
    }

    @Test
    public void searchWithNoMatchSaysSo()
    {
        SearchDialog search = search(home("learner"), "no such course");
        assertEquals(0, ((RecyclerView) search.findViewById(R.id.search_results_recyclerview)).getAdapter().getItemCount());
        // An empty result must show the no-results view.
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_no_results).getVisibility());
    }

    @Test
    public void searchOpensAfterARotation()
    {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, signIn("learner")).setup();
        CatalogueService catalogue = home.get().catalogueService();
        // The test waits for the catalogue to finish updating and hold items, so any search after
        // this point has data.
        waitFor(() -> !catalogue.isUpdating() && catalogue.getCatalogue().items().size() > 0);
        // One empty search is opened and dismissed before the recreate, so the search after the
        // rotation runs on a fresh activity instance and must still find the item.
        search(home.get(), "").dismiss();
        home.recreate();
        SearchDialog search = search(home.get(), "intranet");
        assertEquals(1, ((RecyclerView) search.findViewById(R.id.search_results_recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void deepLinkAndScannedCodeOpenTheItem() throws Exception
    {
        Intent homeIntent = signIn("learner");
        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup();
        // The catalogue must hold items before the link is opened, because the link is resolved
        // against it.
        waitFor(() -> first.get().catalogueService().getCatalogue().items().size() > 0);

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mentor://item/" + INTRANET_ITEM + "?action=view"));
        HomeActivity linked = Robolectric.buildActivity(HomeActivity.class, link).setup().get();
        assertOpensIntranetItem(nextStarted(linked));

        HomeActivity home = first.get();
        // One camera is registered with the shadow, so the scan menu item has a camera to use.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(home).clickMenuItem(R.id.action_scan);
        Intent scan = nextStarted(home);
        Intent scanned = new Intent().putExtra("SCAN_RESULT", "mentor://item/" + INTRANET_ITEM + "?action=view");
        // The scanner's reply carries the same mentor link in the SCAN_RESULT extra.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, scanned);
        // The item is checked only after a pause and resume of home following the scan result.
        first.pause().resume();
        assertOpensIntranetItem(nextStarted(home));

        // A link while home runs: a singleTask home would get it in onNewIntent, any other starts a new home.
        boolean singleTask = home.getPackageManager().getActivityInfo(home.getComponentName(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        // Both branches deliver the same link to a running home, and either way the intranet item
        // must open.
        HomeActivity again = singleTask ? first.newIntent(link).get() : Robolectric.buildActivity(HomeActivity.class, link).setup().get();
        assertOpensIntranetItem(nextStarted(again));
    }

    @Test
    public void unknownCodeIsReported()
    {
        home("learner");
        // A random id is not in the catalogue, so the link must end in a toast instead of a
        // details screen.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mentor://item/" + UUID.randomUUID() + "?action=view"));
        Robolectric.buildActivity(HomeActivity.class, link).setup();
        assertEquals("Unable to locate item in catalogue", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsShowUserVersionStorageAndPages()
    {
        HomeActivity home = home("learner");
        shadowOf(home).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = openNext(home, SettingsActivity.class);
        assertEquals("learner", text(settings, R.id.setting_edtUsername));
        assertEquals("1.0", text(settings, R.id.setting_btnVersion));
        assertEquals("Manage storage", text(settings, R.id.setting_btnManageStorage));

        settings.findViewById(R.id.setting_btnAbout).performClick();
        BrowserActivity about = openNext(settings, BrowserActivity.class);
        assertEquals("About", about.getSupportActionBar().getTitle());
        // The About page is a packaged asset loaded in the in-app browser, with "About" as its bar
        // title.
        assertEquals("file:///android_asset/about/about.html", shadowOf((WebView) about.findViewById(R.id.web_browser_webview)).getLastLoadedUrl());

        settings.findViewById(R.id.setting_btnLegalNotices).performClick();
        // For legal notices only the url extra of the started intent is checked; no activity is
        // built.
        assertEquals("file:///android_asset/legal/legal.html", nextStarted(settings).getStringExtra("url"));

        settings.findViewById(R.id.setting_btnContact).performClick();
        ContactDetailsActivity contact = openNext(settings, ContactDetailsActivity.class);
        assertEquals("learning@localhost", text(contact, R.id.email_textview));
        assertEquals("+44 20 7946 0000", text(contact, R.id.phone_textview));
    }

    @Test
    public void manageStorageDeletesTickedThenAllContent()
    {
        HomeActivity home = home("learner");
        List<AppCatalogueItem> files = new ArrayList<>();
        // Two items are downloaded so that deleting one ticked item can be told apart from
        // deleting all.
        for (String id : new String[] {"a0000000-0000-4000-8000-000000000003", "a0000000-0000-4000-8000-000000000012"})
        {
            AppCatalogueItem item = home.catalogueService().getCatalogue().getCatalogueItemWithId(UUID.fromString(id));
            item.downloadItem(home);
            files.add(item);
        }
        // The storage screen is opened only after both downloads report installed.
        waitFor(() -> files.get(0).isInstalled() && files.get(1).isInstalled());

        shadowOf(home).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = openNext(home, SettingsActivity.class);
        // With content installed, the button label must gain a size in parentheses after "Manage
        // storage".
        assertTrue(text(settings, R.id.setting_btnManageStorage).startsWith("Manage storage ("));
        settings.findViewById(R.id.setting_btnManageStorage).performClick();
        ManageStorageActivity storage = openNext(settings, ManageStorageActivity.class);
        ListView list = (ListView) storage.findViewById(R.id.content_listview);
        assertEquals(2, list.getAdapter().getCount());

        // getView with no convertView builds a new row for position 0, and clicking it ticks that
        // item.
        list.getAdapter().getView(0, null, list).performClick();
        // Only the ticked item is deleted, leaving one row and one installed item.
        shadowOf(storage).clickMenuItem(R.id.action_delete);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, home.catalogueService().getAllInstalledItems().size());

        shadowOf(storage).clickMenuItem(R.id.action_delete_all);
        // Delete all asks for confirmation, and confirm accepts it before the counts are checked.
        confirm();
        assertEquals(0, home.catalogueService().getAllInstalledItems().size());
        assertEquals(View.VISIBLE, storage.findViewById(R.id.no_installed_content).getVisibility());
    }

    @Test
    public void rssTileListsTheFeedAndOpensAnItem()
    {
        HomeActivity home = home("learner");
        tapTile(home, RSSFeedEntry.class);
        RssFeedActivity feed = openNext(home, RssFeedActivity.class);
        assertEquals("News", feed.getSupportActionBar().getTitle());
        ListView list = (ListView) feed.findViewById(R.id.rss_Feed_ListView);
        // The feed loads in the background, so the test waits until the adapter exists and has
        // rows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        list.performItemClick(null, 0, 0);
        Intent page = nextStarted(feed);
        assertStarted(WebBrowserActivity.class, page);
        // The tapped story must open in the in-app browser with an address on localhost.
        assertTrue(page.getStringExtra("url").startsWith("https://localhost/"));
    }

    @Test
    public void rssRowsShowAnImageAndTheWholeDescription()
    {
        HomeActivity home = home("learner");
        tapTile(home, RSSFeedEntry.class);
        RssFeedActivity feed = openNext(home, RssFeedActivity.class);
        ListView list = (ListView) feed.findViewById(R.id.rss_Feed_ListView);
        // The test feed must have exactly two entries, so position 1 exists and the entry added
        // below lands at position 2.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        RssAdapter adapter = (RssAdapter) list.getAdapter();

        // A row recycled from an entry with an image: the next entry's own image replaces it.
        View row = adapter.getView(0, null, list);
        ImageView image = (ImageView) row.findViewById(R.id.rss_item_imgIcon);
        // A red drawable stands in for an image left on the row by entry 0.
        image.setImageDrawable(new ColorDrawable(Color.RED));
        // Entry 1 is bound into the same row, and right after binding its image view must hold no
        // drawable.
        adapter.getView(1, row, list);
        assertNull(image.getDrawable());

        // An entry whose HTML has a single-quoted image and a line break later on.
        RssContent html = new RssContent();
        // The image uses single quotes and the break comes after the first sentence, so both the
        // img tag and the br must be stripped.
        html.Description = "<img src='https://localhost/pages/thumbnail.png'/>Three new courses.<br/>See the catalogue.";
        adapter.add(html);
        // The br is dropped without adding a space, so the two sentences run together: "Three new
        // courses." + "See the catalogue.".
        assertEquals("Three new courses.See the catalogue.", text(adapter.getView(2, null, list), R.id.rss_item_txtDesc));
    }

    @Test
    public void rssFeedRotatedWhileLoadingLeavesNoDialogBehind()
    {
        HomeActivity home = home("learner");
        // The paused executor holds back AsyncTask work, so the feed is still loading when the
        // activity is recreated.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        tapTile(home, RSSFeedEntry.class);
        ActivityController<RssFeedActivity> feed = Robolectric.buildActivity(RssFeedActivity.class, nextStarted(home)).setup();
        // The latest dialog right after setup is the loading dialog the feed shows while fetching.
        Dialog loading = ShadowDialog.getLatestDialog();
        feed.recreate();
        // Recreating mid-load must close the old instance's loading dialog.
        assertFalse(loading.isShowing());

        // The held tasks run now, and the recreated instance's list must still fill.
        background.runAll();
        ListView list = (ListView) feed.get().findViewById(R.id.rss_Feed_ListView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
    }

    @Test
    public void contentAndLinkTilesShowTheirPageInTheApp()
    {
        HomeActivity home = home("learner");
        tapTile(home, ContentEntry.class);
        WebBrowserActivity content = openNext(home, WebBrowserActivity.class);
        // The content tile opens the intranet page in the app with "Mentor" as its title, and the
        // link tile below opens the help page titled "Help".
        assertEquals("https://localhost/pages/intranet.html", shadowOf((WebView) content.findViewById(R.id.web_browser_webview)).getLastLoadedUrl());
        assertEquals("Mentor", content.getSupportActionBar().getTitle());

        tapTile(home, LinkEntry.class);
        WebBrowserActivity link = openNext(home, WebBrowserActivity.class);
        assertEquals("https://localhost/pages/help.html", shadowOf((WebView) link.findViewById(R.id.web_browser_webview)).getLastLoadedUrl());
        assertEquals("Help", link.getSupportActionBar().getTitle());
    }

    @Test
    public void videoTilePlaysHighBitrateOnWifiAndLowOnMobile()
    {
        HomeActivity home = home("learner");
        tapTile(home, VideoEntry.class);
        Intent video = nextStarted(home);

        // Each call to playing builds a new VideoActivity, so the network type set just before it
        // decides which address is played.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        assertEquals("https://localhost/pages/welcome-high.mp4", playing(video));
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertEquals("https://localhost/pages/welcome-low.mp4", playing(video));
    }

    @Test
    public void pushRegistersWithGatewayAndShowsReceivedMessage()
    {
        home("learner");
        // Push registration finishes in the background; the test waits until it is recorded in
        // preferences.
        waitFor(() -> MyPreferences.isUserRegisteredForNotifications(context()));

        Bundle data = new Bundle();
        data.putString("default", "Team meeting at 3pm");
        GoogleCloudMessaging.deliver(context(), data);
        waitFor(() -> true);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The intent service is run by hand on the intent that delivery started.
        Robolectric.buildIntentService(GcmIntentService.class, service).handleIntent();
        // the message is passed on within the app only
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(sent -> "Mentor_Receiver".equals(sent.getAction())).findFirst().get();
        // The broadcast must be limited to this app's own package.
        assertEquals(context().getPackageName(), broadcast.getPackage());

        // The first posted notification must open MessageDialog with the received text.
        Notification notification = notifications().get(0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertStarted(MessageDialog.class, open);
        MessageDialog message = Robolectric.buildActivity(MessageDialog.class, open).setup().get();
        // Window focus is given by hand before the message text is read.
        message.onWindowFocusChanged(true);
        assertEquals("Team meeting at 3pm", text(message, R.id.message_txtMsg));
    }

    @Test
    public void catalogueRefreshNotifiesNewItems()
    {
        home("learner");
        // Signing in starts a catalogue refresh, and the test waits for its notification.
        waitFor(() -> !notifications().isEmpty());
        Notification notification = notifications().get(0);
        // The regex accepts any count, such as "You have 3 new item(s)", with the parentheses
        // escaped.
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).matches("You have \\d+ new item\\(s\\)"));
        assertStarted(CatalogueActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
    }

    // ---- helpers ----

    /** Opens the search from the home menu and types the text into it. */
    private static SearchDialog search(HomeActivity home, String text)
    {
        shadowOf(home).clickMenuItem(R.id.action_search);
        // The search dialog is taken as the latest dialog shown after the menu click.
        SearchDialog search = (SearchDialog) ShadowDialog.getLatestDialog();
        // Callers read the results right after this call, with no wait.
        search.searchBox.setText(text);
        return search;
    }

    /** An item opens on its details screen. */
    private static void assertOpensIntranetItem(Intent next)
    {
        assertStarted(DetailsActivity.class, next);
        // The details screen gets the item id as a UUID in the "DetailsActivity_ItemId" extra.
        assertEquals(UUID.fromString(INTRANET_ITEM), next.getSerializableExtra("DetailsActivity_ItemId"));
    }

    /** The address the video screen plays for the tile's intent. */
    private static String playing(Intent video)
    {
        // A new VideoActivity is built on every call, so each call picks up the current network
        // type.
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
        return shadowOf((VideoView) activity.findViewById(R.id.video_view)).getVideoURIString();
    }

    private List<Notification> notifications()
    {
        // All notifications posted so far are returned, not only the latest.
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static void layOut(View view)
    {
        // An exact 480 by 800 size gives the list room for at least its first row.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /** An outside browser that takes https links. */
    private void installBrowser()
    {
        // The browser's package and class exist only as a package-manager entry for this test.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(browser);
        // The filter accepts ACTION_VIEW with the default category for https data, the form of the
        // outside tile's intent.
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(browser, filter);
    }
}
