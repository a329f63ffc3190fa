/*
 * Shows catalogue items as list rows with a thumbnail, name, friendly type with its icon and file
 * size, and lets the user pick several of them by tapping. Each tap toggles the item in the public
 * selectedItems list, asks the activity to refresh its action bar buttons, and redraws the list so
 * row backgrounds follow the selection. getView looks the item up by position and hands it to
 * getItemView, which reuses a tagged holder of child views when Android passes a recycled row.
 */
package uk.co.zenretia.mentor.core.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.ManageStorageActivity;
import uk.co.zenretia.mentor.core.entities.catalogue.AppCatalogueItem;
import uk.co.zenretia.mentor.core.entities.config.AppConfiguration;
import uk.co.zenretia.mentor.core.utils.FileUtils;
import uk.co.zenretia.mentor.core.utils.FontUtils;

public class ManageStorageAdapter extends BaseAdapter {

    protected ManageStorageActivity activity;
    protected AppConfiguration config;
    /**
     * Items the user has tapped, matched with equals through contains and remove; it starts empty
     * for each new adapter.
     */
    public ArrayList<AppCatalogueItem> items;
    public ArrayList<AppCatalogueItem> selectedItems;

    public ManageStorageAdapter(ArrayList<AppCatalogueItem> items, ManageStorageActivity activity) {
        this.activity = activity;
        this.config = AppConfiguration.get(this.activity.getAssets());
        this.selectedItems = new ArrayList<>();
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppCatalogueItem item = (AppCatalogueItem)this.getItem(position);
        return getItemView(item, convertView, parent);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public View getItemView(final AppCatalogueItem item, View convertView, final ViewGroup parent) {
        final ManageStorageCell cell;
        if(convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.listview_manage_storage_entry, null);
            cell = new ManageStorageCell();
            cell.title = (TextView) convertView.findViewById(R.id.item_title);
            cell.itemTypeText = (TextView) convertView.findViewById(R.id.item_type_text);
            cell.thumbnailImageview = (ImageView) convertView.findViewById(R.id.item_thumbnail);
            cell.fileSize = (TextView) convertView.findViewById(R.id.item_file_size);
            convertView.setTag(cell);

            // Fonts are set only when a row is first inflated, so recycled rows keep the Regular
            // type line and the Bold title and size set here.
            TextView[] textViews = {cell.title, cell.fileSize};
            cell.itemTypeText.setTypeface(FontUtils.getAppTypeface(activity.getApplicationContext(), "Regular"));
            for (TextView textView : textViews) {
                textView.setTypeface(FontUtils.getAppTypeface(activity.getApplicationContext(), "Bold"));
            }
        } else {
            cell = (ManageStorageCell)convertView.getTag();
        }
        // A new listener is set on every bind, recycled or not, so the row toggles the item it now
        // shows rather than the one it was inflated for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( ! selectedItems.contains(item)) {
                    selectedItems.add(item);
                } else {
                    selectedItems.remove(item);
                }
                // Tells the activity the selection changed, then redraws every row so the
                // highlight below is recomputed.
                activity.setActionBarButtons();
                notifyDataSetChanged();
            }
        });
        // Both branches set a colour because a recycled row may still carry the highlight of an
        // item it showed earlier.
        if(selectedItems.contains(item)) {
            convertView.setBackgroundColor(Color.parseColor("#CAEAFF"));
        } else {
            convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }
        // Loading into the reused image view replaces any Picasso request the row still had for
        // its earlier item.
        Picasso.with(activity).load(item.item().thumbnailUrl).into(cell.thumbnailImageview);
        cell.title.setText(item.item().name);
        cell.itemTypeText.setText(item.getFriendlyType(activity));
        cell.itemTypeText.setCompoundDrawablesWithIntrinsicBounds(item.getAppropriateIcon(), 0, 0, 0);
        cell.fileSize.setText(FileUtils.fileSizeString(activity, item.fileSizeValue()));

        return convertView;
    }

    private class ManageStorageCell {
        public TextView title;
        public ImageView thumbnailImageview;
        public TextView itemTypeText;
        public TextView fileSize;
    }

}
