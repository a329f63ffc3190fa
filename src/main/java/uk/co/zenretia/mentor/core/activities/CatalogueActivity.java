/*
 * Shows a list of learning content for one mode (my learning, what's new, all items or one
 * category) and lets the user open, delete or bulk-download it. loadView reads the
 * CatalogueActivitySetup passed in the intent, or builds a default home setup, then fills
 * catalogueItems and the list adapter from catalogueService and registers for catalogue updates.
 * catalogueItems is shared by the list, the download-all button and the installed check, so every
 * rebuild refreshes all three. The download button is dimmed and disabled while entries are
 * downloading or when all are installed, and re-enabled by a download-finished callback or an
 * item-deleted broadcast.
 */
package uk.co.zenretia.mentor.core.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.adapters.CatalogueAdapter;
import uk.co.zenretia.mentor.core.adapters.SectionedCatalogueAdapter;
import uk.co.zenretia.mentor.core.dialogs.LogoutDialogFragment;
import uk.co.zenretia.mentor.core.entities.catalogue.AppCatalogueItem;
import uk.co.zenretia.mentor.core.entities.catalogue.AppCategoryItem;
import uk.co.zenretia.mentor.core.interfaces.ICatalogueAdapterListener;
import uk.co.zenretia.mentor.core.interfaces.ICatalogueObserver;
import uk.co.zenretia.mentor.core.interfaces.IDownloadAllContentListener;
import uk.co.zenretia.mentor.core.services.ContentDownloadService;
import uk.co.zenretia.mentor.core.utils.FlurryHelper;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.mentor.core.views.NonScrollingListView;

public class CatalogueActivity extends BaseActivity implements ICatalogueObserver, ICatalogueAdapterListener, IDownloadAllContentListener {
    /**
     * Scroll offset in pixels, saved in onPause and restored in onResume; loadView resets it to 0.
     */
    private int scrollOffset = 0;
    /**
     * Intent extra key under which callers such as CategoriesActivity pass a serialized
     * CatalogueActivitySetup.
     */
    public static final String CATALOGUE_SETUP = "CatalogueSetup";
    private CatalogueActivitySetup setup = null;
    /**
     * Items currently shown; replaced on every buildAdapter call and also used to decide and start
     * download-all.
     */
    private ArrayList<AppCatalogueItem> catalogueItems = null;
    private ScrollView scrollview;
    private NonScrollingListView listView;
    private TextView noContentTextView;
    private CatalogueAdapter adapter;
    private TextView titleTextView;
    private static final String AboutFileLocation = "about/about.html";
    private ImageButton downloadButton;
    private ContentDownloadService contentDownloadService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Listens for local "item-deleted-event" broadcasts; unregistered in onDestroy to match
        // this registration in onCreate.
        LocalBroadcastManager.getInstance(this).registerReceiver(itemDeletedReciever, new IntentFilter(AppCatalogueItem.ITEM_DELETED_EVENT));
        contentDownloadService = ContentDownloadService.getInstance(this);

        loadView();
    }

    @Override
    protected void onStart() {
        super.onStart();

        FlurryHelper.trackCatalogueViewed();

        // With no stored user name, GetStartedActivity is started on top; this activity is not
        // finished and stays underneath.
        if(MyPreferences.getUserName(this) == null || MyPreferences.getUserName(this).isEmpty()) {
            Intent intent = new Intent(this, GetStartedActivity.class);
            this.startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // setup is null only before loadView has run. An existing adapter is just refreshed, so
        // item state changed elsewhere shows on return.
        if (setup != null) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                buildAdapter();
            }

            // Posted so the scroll runs after the list has been laid out again. For example, an
            // offset of 480 saved in onPause is reapplied as scrollTo(0, 480).
            scrollview.post(new Runnable() {
                @Override
                public void run() {
                    scrollview.scrollTo(0, scrollOffset);
                }
            });

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        scrollOffset = scrollview.getScrollY();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(itemDeletedReciever);
        catalogueService.removeObserver(this);
        super.onDestroy();
    }

    /**
     * A deleted item needs downloading again, so any deletion re-enables download-all without
     * checking the catalogue.
     */
    private BroadcastReceiver itemDeletedReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setDownloadAllButtonEnabled(true);
        }
    };

    @Override
    public void finish() {
        super.finish();
        // Plays the reverse slide of the slide-in-right used when CategoriesActivity opens this
        // screen.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void notifyCatalogueUpdate() {
        // Update callbacks may arrive off the UI thread; the list and views are rebuilt on the UI
        // thread here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                buildAdapter();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only once a setup exists; onPrepareOptionsMenu then decides which
        // items are visible.
        if (setup != null) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_catalogue, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int id = item.getItemId();

        // Settings and refresh return true without calling super; logout, about and unknown items
        // return the super result after their own action.
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_refresh) {
            // Skips the request while an update is already running, so repeated taps start only
            // one.
            if (!catalogueService.isUpdating()) {
                catalogueService.updateAsync(true);
            }
        } else if (id == R.id.action_logout) {
            LogoutDialogFragment newFragment = new LogoutDialogFragment();
            newFragment.show(getSupportFragmentManager(), "LogoutDialog");

            result = super.onOptionsItemSelected(item);
        } else if (id == R.id.action_about) {
            Intent intent = new Intent(this, BrowserActivity.class);
            intent.putExtra("title", "About");
            intent.putExtra("url", "file:///android_asset/" + AboutFileLocation);
            startActivity(intent);

            result = super.onOptionsItemSelected(item);
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_refresh);

        // Each item is made visible only on the home screen. Refresh is also disabled while an
        // update runs.
        if (item != null && setup.mode == CatalogueActivityMode.MyLearningHome) {
            item.setVisible(true);
            item.setEnabled(!catalogueService.isUpdating());
        }

        item = menu.findItem(R.id.action_settings);
        if (item != null && setup.mode == CatalogueActivityMode.MyLearningHome) {
            item.setVisible(true);
        }

        item = menu.findItem(R.id.action_logout);
        if (item != null && setup.mode == CatalogueActivityMode.MyLearningHome) {
            item.setVisible(true);
        }

        item = menu.findItem(R.id.action_about);
        if (item != null && setup.mode == CatalogueActivityMode.MyLearningHome) {
            // About is shown only if the bundled HTML asset can be opened.
            item.setVisible(assetExists(AboutFileLocation));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void itemTapped(AppCatalogueItem item) {
        item.launchItem(this);
    }

    @Override
    public void deleteItem(AppCatalogueItem item) {
        // Items that report they cannot be deleted are silently ignored.
        if (item.canDelete()) {
            item.delete();
        }
    }

    @Override
    public void downloadAllFinished() {
        // Keeps the button enabled only if at least one shown entry is still not installed after
        // the download run.
        Boolean isEnabled = !catalogueService.getCatalogue().isAllEntriesInstalled(catalogueItems);
        setDownloadAllButtonEnabled(isEnabled);
    }

    private void downloadButtonPressed(){
        // Disabled before starting so a second tap cannot launch another download. The activity is
        // passed for both trailing arguments; as IDownloadAllContentListener it receives
        // downloadAllFinished.
        setDownloadAllButtonEnabled(false);
        contentDownloadService.downloadCatalogueEntries(catalogueItems, this, this);
    }

    /*
    Private methods
     */

    private void loadView() {
        setContentView(R.layout.activity_catalogue);

        scrollOffset = 0;

        scrollview = (ScrollView) findViewById(R.id.scroll_view);
        listView = (NonScrollingListView) findViewById(R.id.catalogue_listview);
        noContentTextView = (TextView) findViewById(R.id.no_content_textview);
        titleTextView = (TextView) findViewById(R.id.title_textview);

        downloadButton = (ImageButton) findViewById(R.id.download_image_button);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadButtonPressed();
            }
        });

        TextView[] regularTextViews = new TextView[]{
                noContentTextView,
                titleTextView
        };
        setTextViewsTypeFace(regularTextViews);

        // With no setup extra, this is the home screen: MyLearningHome mode, grouped sections and
        // the configured title.
        setup = (CatalogueActivitySetup)getIntent().getSerializableExtra(CATALOGUE_SETUP);

        if (setup == null) {
            setup = new CatalogueActivitySetup();
            setup.mode = CatalogueActivityMode.MyLearningHome;
            setup.grouped = true;
            setup.title = config.title;
        }

        setup.title = getLocalisedTitle(setup.title);

        titleTextView.setText(setup.title);

        ActionBar ab = getSupportActionBar();
        ab.setTitle(setup.title);
        // Only non-home screens get an up button, since they are opened from another screen.
        if (setup.mode != CatalogueActivityMode.MyLearningHome)
            ab.setDisplayHomeAsUpEnabled(true);

        // Must run before the installed check below, which reads the catalogueItems it fills in.
        buildAdapter();

        catalogueService.addObserver(this);

        Boolean isEnabled = !catalogueService.getCatalogue().isAllEntriesInstalled(catalogueItems);
        setDownloadAllButtonEnabled(isEnabled);
    }

    /**
     * Rebuilds catalogueItems for the current mode and swaps in a new adapter. Grouped setups get
     * section headers. An empty result hides the list (INVISIBLE keeps its space) and shows the
     * no-content text instead.
     */
    private void buildAdapter() {

        getCatalogueItems();

        if (catalogueItems.size() > 0) {

            if(setup.grouped) {
                adapter = new SectionedCatalogueAdapter(catalogueItems, this);
            }else{
                adapter = new CatalogueAdapter(catalogueItems, this);
            }
            noContentTextView.setVisibility(View.GONE);

            listView.setAdapter(adapter);
            listView.setVisibility(View.VISIBLE);

        } else {

            listView.setVisibility(View.INVISIBLE);
            noContentTextView.setVisibility(View.VISIBLE);

        }
    }

    private void getCatalogueItems(){
        // Both home and plain my-learning modes show the same my-learning items. Each branch also
        // records an analytics event for the view.
        if (setup.mode == CatalogueActivityMode.MyLearningHome ||
                setup.mode == CatalogueActivityMode.MyLearning) {

            FlurryHelper.trackMyLearningViewed();
            catalogueItems = catalogueService.getMyLearningItems();

        } else if (setup.mode == CatalogueActivityMode.WhatsNew) {

            FlurryHelper.trackWhatsNewViewed();
            catalogueItems = catalogueService.getWhatsNewItems();

        } else if (setup.mode == CatalogueActivityMode.AllItems) {

            FlurryHelper.trackCatalogueViewed();
            catalogueItems = catalogueService.getAllVisibleItems();

        } else if (setup.mode == CatalogueActivityMode.Category) {
            FlurryHelper.selectCategory(setup.title, setup.categoryID);
            AppCategoryItem categoryItem = catalogueService.getCatalogue().getCategoryWithId(setup.categoryID);

            // An unknown category id yields an empty list, so buildAdapter shows the no-content
            // text rather than failing.
            if(categoryItem != null )
                catalogueItems = categoryItem.visibleItems();
            else
                catalogueItems = new ArrayList<>();
        }
    }

    private void setDownloadAllButtonEnabled(Boolean isEnabled){
        // Disabled state is shown at 40% opacity, enabled at full.
        downloadButton.setAlpha(isEnabled ? 1.0f : 0.4f);
        downloadButton.setEnabled(isEnabled);
    }

    /**
     * Opens the asset only to test that it exists. Any IOException on open means false. A failure
     * while closing is ignored because the open already succeeded.
     */
    private boolean assetExists(String fileName) {
        //Check whether the asset can be opened
        InputStream fin = null;
        try {
            fin = getAssets().open(fileName);
        } catch (IOException e) {
            return false;
        } finally {
            if (fin != null)
                try {
                    fin.close();
                } catch (IOException e) {
                    //do nothing
                }
        }
        return true;
    }
}
