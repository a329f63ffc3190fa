/*
 * Groups visible catalogue items into Overdue, Current and Completed sections and shows each
 * section as a header row followed by its items. buildSections sorts the items and records the
 * total row count, and then getCount, getView and getItemViewType walk the same section list to
 * map a flat position to a header or an item. All three must agree with the order that
 * buildSections produces. Item rows come from the inherited getItemView and headers from
 * getHeaderView, and itemUpdate redraws the list when an observed item changes.
 */
package uk.co.zenretia.mentor.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.BaseActivity;
import uk.co.zenretia.mentor.core.entities.catalogue.AppCatalogueItem;
import uk.co.zenretia.mentor.core.interfaces.IAppCatalogueItemObserver;
import uk.co.zenretia.reachlib.Catalogue.CompletionStatus;
import uk.co.zenretia.reachlib.Catalogue.UserCatalogueItem;

public class SectionedCatalogueAdapter extends CatalogueAdapter implements IAppCatalogueItemObserver {

    public static final int TYPE_SECTION = 0;
    public static final int TYPE_ITEM = 1;
    private static final int TYPE_MAX_COUNT = 2;

    /**
     * Replaced by each buildSections call; holds only non-empty sections, in overdue, current,
     * completed order.
     */
    private ArrayList<Section> sections;
    /**
     * Sum over the kept sections of their items plus one header each.
     */
    private int totalItemCount;
    private LayoutInflater inflater;

    public SectionedCatalogueAdapter(ArrayList<AppCatalogueItem> items, BaseActivity activity) {
        super(items, activity);

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sections = new ArrayList<>();

        buildSections(items);
    }

    @Override
    public int getCount() {
        // Each section adds one header row to the visible items it holds, e.g. 5 items in 2
        // sections give a count of 7.
        return (this.items != null && this.items.size() > 0) ? totalItemCount : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Subtracts each header and its items until the position falls inside a section. With
        // overdue holding 2 items and current 3, position 4 becomes 3 after the first header, 1
        // after overdue's items, then 0 after current's header, giving current's first item.
        // Positions past the end return null.
        for (Section s : sections) {
            if (position == 0) {
                return getHeaderView(s, convertView, parent);
            }

            position--; // remove the section from contention

            if (position < s.items.size()) {
                AppCatalogueItem item = s.items.get(position);

                return super.getItemView(item, convertView, parent);
            }
            position -= s.items.size();
        }

        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types make the list recycle headers only into headers and items only into
        // items, which the tag casts in getHeaderView and getItemView rely on.
        return TYPE_MAX_COUNT;
    }

    @Override
    public void itemUpdate(AppCatalogueItem item) {
        // Redraws every row but does not re-sort; an item moves between sections only when
        // buildSections runs again.
        notifyDataSetChanged();
    }

    @Override
    public void buildSections(ArrayList<AppCatalogueItem> items) {
        // A null list leaves the previous sections and count as they were.
        if (items != null) {
            sections = new ArrayList<>();
            totalItemCount = 0;
            Section overdue = new Section(activity.getString(R.string.overdue));
            Section current = new Section(activity.getString(R.string.current));
            Section completed = new Section(activity.getString(R.string.completed));

            for (AppCatalogueItem item : items) {
                UserCatalogueItem userItem = item.item();
                // Hidden items are left out of every section and of the count.
                if (item.isVisible()) {
                    // Finished items, whether completed, passed or failed, go to Completed even
                    // when overdue; the rest split on isOverdue.
                    if (userItem.completion == CompletionStatus.COMPLETED || userItem.completion == CompletionStatus.FAILED || userItem.completion == CompletionStatus.PASSED) {
                        completed.items.add(item);
                    } else if ( ! item.isOverdue()) {
                        current.items.add(item);
                    } else {
                        overdue.items.add(item);
                    }
                }
            }

            // Empty sections are dropped so no header appears without items.
            if ( ! overdue.items.isEmpty()) {
                sections.add(overdue);
                totalItemCount += overdue.items.size() + 1;
            }
            if (! current.items.isEmpty()) {
                sections.add(current);
                totalItemCount += current.items.size() + 1;
            }
            if (!completed.items.isEmpty()) {
                sections.add(completed);
                totalItemCount += completed.items.size() + 1;
            }
        }
    }

    private View getHeaderView(Section section, View convertView, ViewGroup parent) {
        SectionHolder holder;

        if (convertView == null) {
            holder = new SectionHolder();
            convertView = inflater.inflate(R.layout.listview_sectioned_section_divider, null);

            holder.title = (TextView) convertView.findViewById(R.id.title);

            convertView.setTag(holder);
        } else {
            holder = (SectionHolder) convertView.getTag();
        }

        holder.title.setText(section.title);

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        for (Section s : sections) {
            if (position == 0) {
                return TYPE_SECTION;
            }

            position--; // remove the section from contention

            if (position < s.items.size()) {
                return TYPE_ITEM;
            }
            position -= s.items.size();
        }
        // Positions beyond the last section give -1, which matches neither view type.
        return -1;
    }

    private class SectionHolder {
        public TextView title;
    }

    private class Section {
        public String title;
        public ArrayList<AppCatalogueItem> items;
        public Section(String title) {
            this.title = title;
            this.items = new ArrayList<>();
        }
    }
}
