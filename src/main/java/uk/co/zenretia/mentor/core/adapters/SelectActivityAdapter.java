/*
 * Lists external learning activities as rows titled with type and name, with an underlined
 * relative time of when each occurred, and lets the user select several by tapping. Selection is
 * kept as activity ids in the selectedItems list handed in by the caller, so toggles made here
 * change that same list. Each tap toggles the id and redraws the list, and every bind recolours
 * its row from that list.
 */
package uk.co.zenretia.mentor.core.adapters;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.UUID;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.BaseActivity;
import uk.co.zenretia.mentor.core.entities.config.AppConfiguration;
import uk.co.zenretia.mentor.core.utils.MyTimeUtils;
import uk.co.zenretia.reachlib.ExternalLearning.ExternalLearningActivity;

public class SelectActivityAdapter  extends BaseAdapter {

    protected BaseActivity activity;
    protected AppConfiguration config;
    protected ArrayList<ExternalLearningActivity> items;
    /**
     * The same list object the caller passed in; ids are compared with UUID equals.
     */
    public  ArrayList<UUID> selectedItems;

    public SelectActivityAdapter(ArrayList<ExternalLearningActivity> items, ArrayList<UUID> selectedItems, BaseActivity activity) {
        this.activity = activity;
        this.config = AppConfiguration.get(this.activity.getAssets());
        this.items = items;
        this.selectedItems = selectedItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ExternalLearningActivity item = (ExternalLearningActivity) this.getItem(position);
        return getItemView(item, convertView, parent);
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public View getItemView(final ExternalLearningActivity item, View convertView, ViewGroup parent) {
        ExternalLearningCell cell;
        if(convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.listview_select_activity_entry, null);
            cell = new ExternalLearningCell();
            cell.titleTextView = (TextView) convertView.findViewById(R.id.title_textview);
            cell.occurredStringTextView = (TextView) convertView.findViewById(R.id.occurred_textview);
            convertView.setTag(cell);
        } else {
            cell = (ExternalLearningCell) convertView.getTag();
        }
        // Set on every bind so a recycled row toggles the id of the activity it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedItems.contains(item.id)) {
                    selectedItems.remove(item.id);
                } else {
                    selectedItems.add(item.id);
                }
                notifyDataSetChanged();
            }
        });
        // Both colours are set because a recycled row may still show an earlier item's highlight.
        if (selectedItems.contains(item.id)) {
            convertView.setBackgroundColor(Color.parseColor("#CAEAFF"));
        } else {
            convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }
        // The title is the activity type's name, a colon and a space, then the activity name.
        cell.titleTextView.setText(String.format("%s: %s", item.type.name,item.name));
        long occurredOnDateAsLong = item.getOccurredOnDate().getTime();
        String timeAgoString = MyTimeUtils.getTimeAgoString(occurredOnDateAsLong);
        cell.occurredStringTextView.setText(timeAgoString);
        // ORs in the underline flag and keeps the paint's other flags, so repeating it on a
        // recycled row changes nothing further.
        cell.occurredStringTextView.setPaintFlags(cell.occurredStringTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        return convertView;
    }

    protected class ExternalLearningCell {
        public TextView titleTextView;
        public TextView occurredStringTextView;
    }


}
