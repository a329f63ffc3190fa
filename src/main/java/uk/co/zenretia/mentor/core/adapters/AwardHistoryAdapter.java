package uk.co.zenretia.mentor.core.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.AwardTypeHistoryActivity;
import uk.co.zenretia.mentor.core.entities.UserAward;
import uk.co.zenretia.mentor.core.entities.config.AppConfiguration;

/**
 * List adapter for a user's award history, reading the caller's list of awards directly.
 */
public class AwardHistoryAdapter extends BaseAdapter {

    // Activity
    protected AwardTypeHistoryActivity activity;
    // App Configuration
    protected AppConfiguration config;

    // List of items
    public ArrayList<UserAward> items;

    /*
        Constructor
     */

    public AwardHistoryAdapter(ArrayList<UserAward> items, AwardTypeHistoryActivity activity) {
        // Set properties
        this.activity = activity;
        // The configuration is loaded from the activity's assets, so the activity must be set
        // first.
        config = AppConfiguration.get(this.activity.getAssets());
        this.items = items;
    }

    /*
        Base adapter methods
     */

    // Get view
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserAward item = (UserAward) getItem(position);
        return getItemView(item, convertView, parent);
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

    /*
        Item view
     */

    // Get item view
    public View getItemView(final UserAward item, View convertView, ViewGroup parent) {
        // Establish the current cell
        UserAwardCell cell;

        // If we have a blank convert view then create a new cell
        if(convertView == null) {
            // Build the cell
            LayoutInflater inflater = activity.getLayoutInflater();
            // The layout is inflated without a parent, so layout parameters from the row root are
            // not applied.
            convertView = inflater.inflate(R.layout.listview_user_award_entry, null);
            // Instantiate the cell
            cell = new UserAwardCell();
            // Get references to various elements
            cell.awardDate = (TextView) convertView.findViewById(R.id.award_date_textview);
            cell.awardTitle = (TextView) convertView.findViewById(R.id.award_title_textview);
            cell.awardDescription = (TextView) convertView.findViewById(R.id.award_description_textview);
            // Store the cell as a tag
            convertView.setTag(cell);
        }
        // Otherwise re-use the existing cell
        else { cell = (UserAwardCell) convertView.getTag(); }

        // Convert the timestamp
        Date awardedDate = new Date();
        // The server sends the timestamp as a US English date; if parsing fails the row shows
        // today's date instead of stopping.
        try { awardedDate = DateFormat.getDateInstance(DateFormat.DEFAULT, Locale.US).parse(item.timestamp); } catch (ParseException e) { e.printStackTrace(); }

        // Set the assigned date
        cell.awardDate.setText(DateFormat.getDateInstance().format(awardedDate));
        // Set the award title
        cell.awardTitle.setText(item.award.name.name);
        // Set the award description
        cell.awardDescription.setText(item.award.description.awardDescription);

        // Return the cell view
        return convertView;
    }

    /*
        Cell class
     */

    private class UserAwardCell {
        public TextView awardDate;
        public TextView awardTitle;
        public TextView awardDescription;
    }
}
