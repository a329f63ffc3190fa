package uk.co.zenretia.mentor.core.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.CategoriesActivity;
import uk.co.zenretia.mentor.core.entities.catalogue.AppCategoryItem;
import uk.co.zenretia.mentor.core.utils.FontUtils;

/**
 * Array adapter for catalogue categories, sharing the caller's list with the base adapter.
 */
public class CategoriesAdapter extends ArrayAdapter<AppCategoryItem> {


    protected Activity activity;
    protected ArrayList<AppCategoryItem> items;

    // Constructor with parameters
    public CategoriesAdapter(ArrayList<AppCategoryItem> items, CategoriesActivity activity) {
        super(activity, R.layout.listview_categories_entry, items);
        this.activity = activity;
        this.items = items;
    }

    /*
        ArrayAdapter Methods (override)
     */
    // This method is called whenever a new cell is requested.
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CategoryHolder cell;
        // Get the category at the given index
        AppCategoryItem category = getItem(position);

        // Create a new cell if there is no view to reuse
        if (convertView == null) {
            cell = new CategoryHolder();
            // Inflate the layout
            LayoutInflater inflater = activity.getLayoutInflater();
            // The layout is inflated without a parent, so layout parameters from the row root are
            // not applied.
            convertView = inflater.inflate(R.layout.listview_categories_entry, null);
            cell.txtTitle = (TextView) convertView.findViewById(R.id.categories_list_txtTitle);
            cell.txtCount = (TextView) convertView.findViewById(R.id.categories_list_txtNo);
            cell.thumbnailImageView = (ImageView) convertView.findViewById(R.id.category_thumbnail);
            convertView.setTag(cell);
            // Typefaces are set only when a row is first built, since recycled rows keep them.
            cell.txtTitle.setTypeface(FontUtils.getAppTypeface(activity.getApplicationContext(), "Bold"));
            cell.txtCount.setTypeface(FontUtils.getAppTypeface(activity.getApplicationContext(), "Light"));
        }
        // Otherwise use the existing (reusable) view
        else { cell = (CategoryHolder) convertView.getTag(); }
        // Set the title
        cell.txtTitle.setText(category.categoryItem().name);
        // Set the count

        if (category.visibleItems().size() == 1) cell.txtCount.setText(activity.getString(R.string.one_item));
        else {
            // The string resource must hold one format specifier that takes a whole number.
            String multipleItemText = activity.getString(R.string.category_item_count);
            cell.txtCount.setText(String.format(multipleItemText, category.visibleItems().size()));
        }
        // Get the Image
        if (category.categoryItem().thumbnailUrl != null)
            Picasso.with(activity).load(category.categoryItem().thumbnailUrl).into(cell.thumbnailImageView);
        else cell.thumbnailImageView.setImageResource(R.drawable.category_default);

        // A category with no thumbnail address shows the default category image, so a recycled row
        // never keeps an older picture.
        return convertView;
    }

    // Holder in which to store references to the cell's views
    private static class CategoryHolder {
        TextView txtTitle;
        TextView txtCount;
        ImageView thumbnailImageView;
    }
}
