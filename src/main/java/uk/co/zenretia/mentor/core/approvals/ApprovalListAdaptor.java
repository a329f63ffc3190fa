/*
 * Binds approval items to list rows showing the title, user display name, date and a status label,
 * with approved rows tinted green and rejected rows red. A row click calls back into
 * ApprovalListActivity, so the context passed in must be that activity. The filter narrows the
 * list by user name, title or status and then replaces the adaptor's own list with the result.
 */
package uk.co.zenretia.mentor.core.approvals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.utils.FontEditor;
import uk.co.zenretia.reachlib.Approvals.ApprovalItem;
import uk.co.zenretia.reachlib.Approvals.ApprovalStatusType;

/**
 * Adaptor for the approvals list. Shows each approval item with its user, date and status
 * and can filter the items by user name, title or status.
 */
public class ApprovalListAdaptor extends BaseAdapter implements Filterable {


    private LayoutInflater mInflater;
    /**
     * Holds the caller's list by reference, so the caller's changes show after
     * notifyDataSetChanged; publishResults replaces it with the filtered list.
     */
    private ArrayList<ApprovalItem> items;
    /**
     * Holds the last filter output; on an empty query it is the unfiltered list itself.
     */
    private ArrayList<ApprovalItem> itemsFiltered;

    private Context context;


    //== CONSTRUCTOR


    public ApprovalListAdaptor(Context context, ArrayList<ApprovalItem> items) {

        this.context = context;
        this.items = items;
        this.mInflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int i) {
        return items.get(i);
    }

    /**
     * The position doubles as the id, so an item's id changes when filtering moves it.
     */
    public long getItemId(int i) {
        return i;
    }


    /**
     * Reuses convertView when the ListView passes one, and inflates a new row only otherwise.
     */
    public View getView(final int i, View convertView, ViewGroup viewGroup) {

        View listItem = convertView;

        // instantiate the listItem from the nominated layout
        if (listItem == null) {

            listItem = mInflater.inflate(R.layout.approval_list_item, viewGroup, false);

        }

        // === ITEM NAME


        // Get names from the item's view elements
        TextView approvalItemName = (TextView) listItem.findViewById(R.id.approval_item_name);
        TextView[] boldTextViews = {approvalItemName};

        //Set the values of the item's view elements
        approvalItemName.setText(items.get(i).getTitle());

        // === APPROVER
        TextView approvalApprover = (TextView) listItem.findViewById(R.id.approval_user);
        approvalApprover.setText(items.get(i).getUser_display_name());

        // === DATE
        TextView approvalDate= (TextView) listItem.findViewById(R.id.approval_date);
        approvalDate.setText(FontEditor.formateDateString(items.get(i).getDate().toString(), false));

        TextView approvalStatus = (TextView) listItem.findViewById(R.id.approval_status);
        // A status of "pending", in any case, is shown as "New"; other statuses are lowercased
        // before going to capitalizeFirstLetter.
        approvalStatus.setText(FontEditor.capitalizeFirstLetter(items.get(i).getStatus().toLowerCase().equals("pending") ? "New" : items.get(i).getStatus().toLowerCase()));

        TextView[] regularTextViews = {approvalApprover, approvalDate, approvalStatus};

        FontEditor.setTextViewsBoldTypeFace(context, boldTextViews);
        FontEditor.setTextViewsTypeFace(context, regularTextViews);

        // The background follows the status, ignoring case: approved rows get accept_green,
        // rejected rows get reject_red and any other row, recycled or not, none.
        if (items.get(i).getStatus().toLowerCase().equals(ApprovalStatusType.APPROVED.name().toLowerCase()))
            listItem.setBackgroundColor(context.getResources().getColor(R.color.accept_green));
        else if (items.get(i).getStatus().toLowerCase().equals(ApprovalStatusType.REJECTED.name().toLowerCase()))
            listItem.setBackgroundColor(context.getResources().getColor(R.color.reject_red));
        else
            listItem.setBackground(null);

        // The listener captures the position, so a click opens details for the item at that
        // position in the current list.
        listItem.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        ((ApprovalListActivity) context).goToApprovalDetails(items.get(i));

                    }
                });

        return listItem;
    }



    @Override
    public Filter getFilter() {

        // Filter runs performFiltering off the UI thread and publishResults on it. Matching
        // lowercases both sides, so "JO" finds a user name "john".
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                String charString = charSequence.toString();

                if (charString.isEmpty()) {

                    itemsFiltered = items;
                } else {

                    ArrayList<ApprovalItem> filteredList = new ArrayList<>();

                    for (ApprovalItem row : items) {

                        // match on user name, title or status
                        if (row.getUser_name().toLowerCase().contains(charString.toLowerCase()) || row.getTitle().toLowerCase().contains(charString.toLowerCase()) || row.getStatus().toLowerCase().contains(charString.toLowerCase())  ) {

                            filteredList.add(row);
                        }
                    }

                    itemsFiltered = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = itemsFiltered;
                return filterResults;


            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

                // After this swap the adaptor's list is the filtered one, so getCount and getView
                // reflect only the matches.
                items = (ArrayList<ApprovalItem>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

}
