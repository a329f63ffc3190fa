/*
 * Binds the home screen grid cells, looking up each entry's title and description as string
 * resources named after the entry's title, and loading an optional icon from the app's assets.
 * Fonts are applied on every bind. Missing resources show a placeholder string instead of failing.
 */
package uk.co.zenretia.mentor.core.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.entities.home.HomeScreenEntry;
import uk.co.zenretia.mentor.core.utils.FontUtils;
import uk.co.zenretia.mentor.core.utils.ResourceHelper;

/*
 * Represents an adapter for handling home grid item.
 */
public class HomeGridAdapter extends ArrayAdapter<HomeScreenEntry> {
    /**
     * Must be an Activity, because getView casts it to one to get a layout inflater.
     */
    private Context mContext;
    private int mResourceId;

    public HomeGridAdapter(Context context, int textViewResourceId, ArrayList<HomeScreenEntry> objects) {
        super(context, textViewResourceId, objects);

        this.mContext = context;
        this.mResourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        final HomeScreenEntry entry = getItem(position);

        if (v ==  null) {
            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            v = inflater.inflate(mResourceId, null);
        }

        // Set the fonts.
        TextView titleTextView = (TextView) v.findViewById(R.id.home_cell_title);
        TextView descriptionTextView = (TextView) v.findViewById(R.id.home_cell_desc);
        // Typefaces are set on every bind, whether the row is new or recycled.
        titleTextView.setTypeface(FontUtils.getAppTypeface(getContext(), "Bold"));
        descriptionTextView.setTypeface(FontUtils.getAppTypeface(getContext(), "Light"));

        // When the entry or its title is null, the text and icon are left as they were, so a
        // recycled cell keeps its previous content.
        if (entry != null) {

            if (entry.title != null) {

                // Get the string ids for the entry title and description.
                int titleId = ResourceHelper.getStringResourceIdentifier(entry.title, this.mContext);
                // The description resource is named after the title with a suffix. For example, a
                // title "news" looks up "news" and "news_description".
                int descId = ResourceHelper.getStringResourceIdentifier(entry.title + "_description", this.mContext);

                try {

                    // Retrieve the string from resources.
                    String title = this.mContext.getResources().getString(titleId);
                    String description = this.mContext.getResources().getString(descId);

                    // Set the display text.
                    titleTextView.setText(title);
                    descriptionTextView.setText(description);
                }
                catch(Exception ex) {

                    // Resource not found.
                    ex.printStackTrace();
                    // If either lookup fails, both the title and the description show the same
                    // not-found string.
                    String strResourceNotFound = this.mContext.getResources().getString(R.string.resource_not_found);

                    // Set the display text.
                    titleTextView.setText(strResourceNotFound);
                    descriptionTextView.setText(strResourceNotFound);
                }

                // Set the entry image icon if set.
                if (entry.imageName != null) {
                    ImageView imgIcon = (ImageView) v.findViewById(R.id.home_cell_imgIcon);
                    try {
                        // The icon is read from assets by file name. If opening the file throws
                        // IOException, the icon is left unchanged.
                        InputStream imageStream = this.mContext.getAssets().open(entry.imageName);
                        imgIcon.setImageDrawable(Drawable.createFromStream(imageStream, null));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        return v;
    }

}
