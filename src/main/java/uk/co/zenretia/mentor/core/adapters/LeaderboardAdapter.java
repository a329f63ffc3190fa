/*
 * Shows leaderboard rows with each agent's name and score. The row whose account name equals the
 * current user's name is drawn in bold. Row views are held in a tag holder so that recycled rows
 * are only rebound.
 */
package uk.co.zenretia.mentor.core.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.LeaderboardActivity;
import uk.co.zenretia.mentor.core.entities.config.AppConfiguration;
import uk.co.zenretia.reachlib.GamificationItems.LeaderboardAgent;
import uk.co.zenretia.reachlib.GamificationItems.UserAccount;

public class LeaderboardAdapter extends BaseAdapter {
    protected LeaderboardActivity activity;
    public ArrayList<LeaderboardAgent> items;
    protected AppConfiguration config;
    private UserAccount currentUser;

    public LeaderboardAdapter(ArrayList<LeaderboardAgent> items, LeaderboardActivity activity, UserAccount currentUser) {
        this.activity = activity;
        this.config = AppConfiguration.get(this.activity.getAssets());
        this.items = items;
        this.currentUser = currentUser;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LeaderboardAgent item = (LeaderboardAgent)getItem(position);
        return getItemView(item, view, parent);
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

    public View getItemView(LeaderboardAgent item, View convertView, ViewGroup parent) {
        View view;
        LeaderboardUserCell cell;

        if(convertView==null) {
            // inflate the XML
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.listview_leaderboard_entry, null);

            // create the cell tag
            cell = new LeaderboardUserCell();

            cell.name = (TextView) view.findViewById(R.id.name_textview);
            cell.points = (TextView) view.findViewById(R.id.points_textview);

            view.setTag(cell);
        } else {
            view = convertView;
            cell = (LeaderboardUserCell)view.getTag();
        }

        cell.name.setText(item.agent.name);
        // The score is turned to text with %s, so it prints exactly as its toString gives it.
        cell.points.setText(String.format("%s", item.score));

        // Bold text for current user.
        if (item.agent.account.name.equals(this.currentUser.name)) {
            cell.name.setTypeface(null, Typeface.BOLD);
            cell.points.setTypeface(null, Typeface.BOLD);
        } else {
            cell.name.setTypeface(null, Typeface.NORMAL);
            cell.points.setTypeface(null, Typeface.NORMAL);
        }

        // return the cell's view
        return view;
    }

    /**
     * Holds the name and points views of a row, kept in the row's tag.
     */
    private class LeaderboardUserCell {
        public TextView name;
        public TextView points;
    }
}
