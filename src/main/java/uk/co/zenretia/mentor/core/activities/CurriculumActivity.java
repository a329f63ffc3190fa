/*
 * Shows one curriculum: its title, its visible entries in the curriculum's own index order, and a
 * download-all button. onCreate inflates the views and registers for item-deleted broadcasts.
 * Every onStart then looks up the curriculum by the UUID in the launching intent, fills the title
 * and rebuilds the list, so loadView must have run before onStart touches the views. The button's
 * state is recomputed from whether every listed item is installed, both when the list is built and
 * when a download-all pass reports back, and any deletion broadcast simply re-enables it. The
 * list's scroll position is saved in onPause and restored in onResume.
 */
package uk.co.zenretia.mentor.core.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.adapters.CatalogueAdapter;
import uk.co.zenretia.mentor.core.entities.catalogue.AppCatalogueItem;
import uk.co.zenretia.mentor.core.interfaces.ICatalogueAdapterListener;
import uk.co.zenretia.mentor.core.interfaces.IDownloadAllContentListener;
import uk.co.zenretia.mentor.core.services.ContentDownloadService;
import uk.co.zenretia.reachlib.Catalogue.CompletionMode;
import uk.co.zenretia.reachlib.Catalogue.CurriculumEntry;
import uk.co.zenretia.reachlib.Catalogue.CurriculumUserCatalogueItem;

/**
 * Activity to view details of a curriculum
 */
public class CurriculumActivity extends BaseActivity implements ICatalogueAdapterListener, IDownloadAllContentListener {
    /**
     * Intent extra key; its value must be the curriculum's UUID, read with getSerializableExtra in
     * onStart.
     */
    public static final String CURRICULUM_ID_KEY = "CurriculumId";

    /**
     * Visible catalogue items of the curriculum in entry order, rebuilt by buildAdapter; it is the
     * adapter's data, the set handed to the download service and the set checked for installation.
     */
    private ArrayList<AppCatalogueItem> curriculumItems;
    private ImageButton downloadButton;
    private TextView titleTextView;
    private ListView curriculumListView;
    private TextView noContentTextView;

    private ContentDownloadService contentDownloadService;
    private CurriculumUserCatalogueItem curriculum;
    private BaseAdapter adapter;
    /**
     * First visible list row saved in onPause and reapplied in onResume, so returning from a
     * launched item keeps the user's place.
     */
    private int scrollIndex = 0;
    private AppCatalogueItem userCurriculumItem;

    /**
     * Any local broadcast with the action "item-deleted-event" re-enables the download-all button
     * without rechecking which items are installed.
     */
    private BroadcastReceiver itemDeletedReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setDownloadAllButtonEnabled(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered for the whole lifetime of the activity; onDestroy unregisters the same
        // receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(itemDeletedReciever,
                new IntentFilter(AppCatalogueItem.ITEM_DELETED_EVENT));

        contentDownloadService = ContentDownloadService.getInstance(this);
        loadView();
    }

    @Override
    protected void onStart() {
        super.onStart();

        UUID curriculumId = (UUID) getIntent().getSerializableExtra(CurriculumActivity.CURRICULUM_ID_KEY);
        // Looked up again on every start, so catalogue changes made elsewhere show after
        // returning; the cast assumes the id names a curriculum item.
        userCurriculumItem = catalogueService.getCatalogue().getCatalogueItemWithId(curriculumId);
        curriculum = (CurriculumUserCatalogueItem) userCurriculumItem.item();

        updateDetails();
        buildAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // adapter stays null when buildAdapter found no visible items, so there is no list to
        // reposition then; notifyDataSetChanged redraws rows whose state may have changed while
        // paused.
        if (adapter!=null){
            curriculumListView.setSelectionFromTop(scrollIndex, 0);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        scrollIndex=curriculumListView.getFirstVisiblePosition();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver((itemDeletedReciever));
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void itemTapped(AppCatalogueItem item) {
        // Locked state is judged against this curriculum's prerequisites. When the item is locked,
        // each prerequisite is labelled with the pass string for MUST_PASS entries and with the
        // complete string otherwise.
        if (!catalogueService().isCatalogueItemLocked(item, curriculum)) {
            item.launchItem(this);
        } else {

            ArrayList<AppCatalogueItem> prerequisitesItems = catalogueService().getPrerequitItemsForCatalogueItem(item, curriculum);

            ArrayList<String> prereqNames = new ArrayList<String>();
            for (AppCatalogueItem currentItem : prerequisitesItems) {
                CurriculumEntry entry = catalogueService().getCurriculumEntryForId(currentItem, curriculum);

                prereqNames.add(String.format("%s '%s'",
                        (entry.completionMode == CompletionMode.MUST_PASS)
                                ? getString(R.string.pass)
                                : getString(R.string.complete), currentItem.item().name));
            }

            String itemsText;

            // With one prerequisite its label is used alone; otherwise all but the last are
            // comma-joined and passed with the last to a format string, e.g. labels A, B, C give
            // csv "A, B" and last "C".
            if (prerequisitesItems.size() == 1) {
                itemsText = prereqNames.get(0);
            } else {
                String csv = TextUtils.join(", ", prereqNames.subList(0, prereqNames.size() - 1));
                itemsText = String.format(getString(R.string.multiple_locked_items_string_format), csv, prereqNames.get(prereqNames.size() - 1));
            }

            new MaterialDialog.Builder(this)
                    .title(R.string.item_locked)
                    .content(String.format(getString(R.string.unable_to_launch_item), itemsText))
                    .positiveText(R.string.close)
                    .show();
        }
    }

    @Override
    public void deleteItem(AppCatalogueItem item) {
        // Items that cannot be deleted are ignored without any message.
        if (item.canDelete()) {
            item.delete();
        }
    }

    @Override
    public void downloadAllFinished() {
        // Called after a download-all pass: the button stays enabled only if something in
        // curriculumItems is still not installed.
        Boolean isEnabled = !(catalogueService.getCatalogue().isAllEntriesInstalled(curriculumItems));
        setDownloadAllButtonEnabled(isEnabled);
    }

    private void downloadButtonPressed() {
        // Disabled before the download starts so it cannot be started twice while running;
        // downloadAllFinished decides whether it comes back.
        setDownloadAllButtonEnabled(false);
        contentDownloadService.downloadCatalogueEntries(curriculumItems, this, this);
    }

    private class CurriculumEntryComparator implements Comparator<CurriculumEntry> {
        @Override
        public int compare(CurriculumEntry o1, CurriculumEntry o2) {
            // Orders entries by ascending index, e.g. indexes 3, 1, 2 sort to 1, 2, 3.
            return o1.index - o2.index;
        }
    }

    private void buildAdapter() {
        // Sorts a copy so the curriculum's own entries list keeps its stored order.
        ArrayList<CurriculumEntry> sortedEntries = new ArrayList<CurriculumEntry>(curriculum.entries);
        Collections.sort(sortedEntries, new CurriculumEntryComparator());

        curriculumItems = new ArrayList<AppCatalogueItem>();

        for (CurriculumEntry entry : sortedEntries) {
            AppCatalogueItem entryItem = catalogueService.getCatalogue().getCatalogueItemWithId(entry.itemId);
            // Entries whose item is missing from the catalogue or hidden are skipped, so list
            // positions need not match entry indexes.
            if ((entryItem != null) && (entryItem.isVisible())) {
                curriculumItems.add(entryItem);
            }
        }

        if (curriculumItems.size() > 0) {
            noContentTextView.setVisibility(View.GONE);
            adapter = new CatalogueAdapter(curriculumItems, curriculum, this);
            curriculumListView.setAdapter(adapter);
        } else {
            // With nothing visible no adapter is set, which leaves adapter null, and the
            // empty-state text is shown instead.
            curriculumListView.setVisibility(View.INVISIBLE);
            noContentTextView.setVisibility(View.VISIBLE);
        }
        // Enabled exactly when at least one listed item is not installed; otherwise false.
        Boolean isEnabled = !(catalogueService.getCatalogue().isAllEntriesInstalled(curriculumItems));
        setDownloadAllButtonEnabled(isEnabled);
    }

    private void loadView() {
        setContentView(R.layout.activity_curriculum);
        curriculumListView = (ListView) findViewById(R.id.curriculum_listview);
        titleTextView = (TextView) findViewById(R.id.title_textview);
        noContentTextView = (TextView) findViewById(R.id.no_content_textview);
        downloadButton = (ImageButton) findViewById(R.id.download_image_button);
        TextView[] regularTextViews = new TextView[]{noContentTextView, titleTextView};

        setTextViewsTypeFace(regularTextViews);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.back);

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadButtonPressed();
            }
        });
    }

    private void updateDetails() {
        titleTextView.setText(curriculum.name);
    }

    private void setDownloadAllButtonEnabled(Boolean isEnabled) {
        // The disabled state is shown by dimming the button to 40% opacity as well as by blocking
        // clicks.
        downloadButton.setAlpha(isEnabled ? 1.0f : 0.4f);
        downloadButton.setEnabled(isEnabled);
    }
}
