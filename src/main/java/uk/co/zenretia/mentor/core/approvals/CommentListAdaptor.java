/*
 * Binds approval comments to list rows showing the comment text, the commenter's name and the date
 * it was made.
 */
package uk.co.zenretia.mentor.core.approvals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.utils.FontEditor;
import uk.co.zenretia.reachlib.Approvals.ApprovalComments;

/**
 * Adaptor for the comments on an approval item.
 */
public class CommentListAdaptor extends BaseAdapter {


    private LayoutInflater mInflater;
    private ArrayList<ApprovalComments> items;
    private Context context;


    //== CONSTRUCTOR


    public CommentListAdaptor(Context context, ArrayList<ApprovalComments> items) {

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

    public long getItemId(int i) {
        return i;
    }


    public View getView(final int i, View convertView, ViewGroup viewGroup) {

        View listItem = convertView;

        if (listItem == null) {

            listItem = mInflater.inflate(R.layout.approval_comment_item, viewGroup, false);

        }

        TextView commentText = (TextView) listItem.findViewById(R.id.approval_comment_txt);
        commentText.setText(items.get(i).value);

        TextView commenterName = (TextView) listItem.findViewById(R.id.approval_commenter_txt);
        commenterName.setText(items.get(i).commenter_name);

        TextView commentDate = (TextView) listItem.findViewById(R.id.approval_comment_date_txt);
        commentDate.setText(FontEditor.formateDateString(items.get(i).date, true));

        TextView[] regularTextViews = {commentText, commentDate};
        TextView[] boldTextViews = {commenterName};

        FontEditor.setTextViewsTypeFace(context, regularTextViews);
        FontEditor.setTextViewsBoldTypeFace(context, boldTextViews);

        return listItem;
    }

}
