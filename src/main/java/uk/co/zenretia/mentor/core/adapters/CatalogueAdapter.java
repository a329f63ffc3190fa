package uk.co.zenretia.mentor.core.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.BaseActivity;
import uk.co.zenretia.mentor.core.entities.catalogue.AppCatalogueItem;
import uk.co.zenretia.mentor.core.entities.config.AppConfiguration;
import uk.co.zenretia.mentor.core.interfaces.IAppCatalogueItemObserver;
import uk.co.zenretia.mentor.core.interfaces.ICatalogueAdapterListener;
import uk.co.zenretia.mentor.core.utils.FontUtils;
import uk.co.zenretia.reachlib.Catalogue.CurriculumUserCatalogueItem;

/**
 * List adapter for catalogue items; it redraws itself whenever an item it is showing reports an
 * update.
 */
@SuppressLint("NewApi")
public class CatalogueAdapter extends BaseAdapter implements IAppCatalogueItemObserver {

    // Activity
    protected BaseActivity activity;
    // Listener into the calling class
    protected ICatalogueAdapterListener listener;
    // App Configuration
    protected AppConfiguration config;

    // Reference to the curriculum
    // If this property is present then we know that the catalogue item is a path item
    // Otherwise we know that it is a top level catalogue item
    protected CurriculumUserCatalogueItem curriculumEntry;

    // List of catalogue entries
    protected ArrayList<AppCatalogueItem> items;

    // Constructor for a top level catalogue item
    public CatalogueAdapter(ArrayList<AppCatalogueItem> items, BaseActivity activity) {
        // Without a curriculum entry, every row is shown as unlocked.
        initAdapter(items, activity);
    }

    // Constructor for a path item
    public CatalogueAdapter(ArrayList<AppCatalogueItem> items, CurriculumUserCatalogueItem curriculum, BaseActivity activity) {
        initAdapter(items, activity);
        // Set after the shared setup so that a path adapter checks each item's locked state
        // against this curriculum.
        this.curriculumEntry = curriculum;
    }

    // Common constructor
    private void initAdapter(ArrayList<AppCatalogueItem> items, BaseActivity activity) {
        this.activity = activity;
        config = AppConfiguration.get(this.activity.getAssets());
        // The activity must implement ICatalogueAdapterListener, or this cast throws when the
        // adapter is built.
        this.listener = (ICatalogueAdapterListener) activity;
        this.items = items;
    }

    /*
        Base adapter methods
     */

    // Get view
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppCatalogueItem item = (AppCatalogueItem) getItem(position);
        return getItemView(item, convertView, parent);
    }

    // Item update - throws a redraw
    @Override
    public void itemUpdate(AppCatalogueItem item) {
        // Any single item changing redraws every row, which also refreshes download progress.
        notifyDataSetChanged();
    }

    // Get count
    @Override
    public int getCount() {
        return items.size();
    }

    // Get item
    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    // Get item id
    @Override
    public long getItemId(int i) {
        return i;
    }

    public void buildSections(ArrayList<AppCatalogueItem> items) {
    }

    /*
        Item view
     */

    // Get item view
    public View getItemView(final AppCatalogueItem item, View convertView, ViewGroup parent) {
        // Establish the current cell
        CatalogueItemCell catalogueCell;

        // If we have a blank convert view then create a new cell
        if(convertView == null) {

            catalogueCell = new CatalogueItemCell();

            // Build the cell
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.listview_catalogue_entry, null);
            // Get references to various elements
            catalogueCell.titleTextView = (TextView) convertView.findViewById(R.id.title_textview);
            catalogueCell.thumbnailImageView = (ImageView) convertView.findViewById(R.id.thumbnail_imageview);
            catalogueCell.descriptionTextView = (TextView) convertView.findViewById(R.id.description_textview);
            catalogueCell.downloadedView = convertView.findViewById(R.id.downloaded_view);
            catalogueCell.lockedView = convertView.findViewById(R.id.locked_view);
            catalogueCell.isLockedTextView = (TextView) convertView.findViewById(R.id.locked_textview);
            catalogueCell.downloadProgressView = (CircularProgressBar) convertView.findViewById(R.id.progress_view);

            convertView.setTag(catalogueCell);

            // Typefaces are set only when a row is first built, since recycled rows keep them.
            catalogueCell.titleTextView.setTypeface(FontUtils.getAppTypeface(activity.getApplicationContext(), "Bold"));
            catalogueCell.descriptionTextView.setTypeface(FontUtils.getAppTypeface(activity.getApplicationContext(), "Light"));
        }
        // Otherwise re-use the existing cell
        else { catalogueCell = (CatalogueItemCell) convertView.getTag(); }

        // Registered on every bind, so an item seen many times may be observed by this adapter
        // more than once.
        item.addObserver(this);

        // Add an on click listener
        convertView.setOnClickListener(new View.OnClickListener() {
            // A fresh listener on each bind keeps a recycled row from opening the item it showed
            // before.
            @Override
            public void onClick(View v) { listener.itemTapped(item); }
        });

        // Store the item in the cell
        catalogueCell.item = item;
        // Title
        catalogueCell.titleTextView.setText(item.item().name);
        // Description
        catalogueCell.descriptionTextView.setText(item.item().description);
        // Image
        Picasso.with(activity).load(item.item().thumbnailUrl).into(catalogueCell.thumbnailImageView);

        // Set the downloaded state of the catalogue item
        catalogueCell.downloadedView.setVisibility(item.isInstalled() ? View.VISIBLE : View.GONE);

        // If we have a curriculum entry then we need to establish if this catalogue item is locked
        if(curriculumEntry!=null) {
            // Determine if the item is locked or unlocked
            Boolean isLocked = activity.catalogueService().isCatalogueItemLocked(item, curriculumEntry);
            // Set the locked state
            catalogueCell.lockedView.setVisibility(isLocked ? View.VISIBLE : View.INVISIBLE);
            // Invisible rather than gone keeps the row height the same whether or not the item is
            // locked.
            catalogueCell.isLockedTextView.setVisibility(isLocked ? View.VISIBLE : View.INVISIBLE);
        }
        else {
            catalogueCell.lockedView.setVisibility(View.INVISIBLE);
            catalogueCell.isLockedTextView.setVisibility(View.INVISIBLE);
        }

        // If we are downloading then set the progress
        if(item.isDownloading()) {
            // Visibility is only changed when needed, so a bar already showing is not reset on
            // each progress redraw.
            if (catalogueCell.downloadProgressView.getVisibility() == View.GONE) {
                catalogueCell.downloadProgressView.setVisibility(View.VISIBLE);
            }
            // The progress is scaled from a fraction to a percentage, for example 0.25 becomes 25.
            catalogueCell.downloadProgressView.setProgress((float) (item.downloadProgress() * 100.0));
        } else {
            // Gone removes the bar from the layout for items that are not downloading.
            catalogueCell.downloadProgressView.setVisibility(View.GONE);
        }

        // Return the cell view
        return convertView;
    }

    /*
        Cell class
     */

    protected class CatalogueItemCell {
        public AppCatalogueItem item;
        public ImageView thumbnailImageView;
        public TextView titleTextView;
        public TextView descriptionTextView;
        public CircularProgressBar downloadProgressView;

        public View downloadedView;

        public View lockedView;
        public TextView isLockedTextView;
    }
}
