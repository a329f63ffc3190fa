package uk.co.zenretia.mentor.core.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.BaseActivity;
import uk.co.zenretia.mentor.core.entities.config.AppConfiguration;
import uk.co.zenretia.mentor.core.interfaces.IAttachmentItemListener;
import uk.co.zenretia.reachlib.Attachments.AttachmentFile;

/**
 * List adapter for attachment files; it reads the caller's list directly, so changes to that list
 * show only after the adapter is told to redraw.
 */
public class AttachmentsAdapter extends BaseAdapter {

    // Activity
    protected BaseActivity activity;
    // App Configuration
    protected AppConfiguration config;
    // Listener
    protected IAttachmentItemListener listener;
    // List of items
    public ArrayList<AttachmentFile> attachments;
    // Properties
    protected Boolean isReadOnly;

    /*
        Constructor
     */

    public AttachmentsAdapter(ArrayList<AttachmentFile> attachments, BaseActivity activity, IAttachmentItemListener listener, Boolean isReadOnly) {
        // Set properties
        this.activity = activity;
        this.listener = listener;
        this.attachments = attachments;
        this.isReadOnly = isReadOnly;
    }

    /*
        Base adapter methods
     */

    // Get view
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Positions come from the list view and must lie between zero and getCount() minus one, or
        // the list get throws.
        AttachmentFile item = (AttachmentFile) getItem(position);
        return getItemView(item, convertView, parent);
    }

    // Get count
    @Override
    public int getCount() {
        return attachments.size();
    }

    // Get item
    @Override
    public Object getItem(int i) {
        return attachments.get(i);
    }

    // Get item id
    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable if the list is reordered.
        return i;
    }

    /*
        Item view
     */

    // Get item view
    public View getItemView(final AttachmentFile item, View convertView, ViewGroup parent) {
        // Establish the current cell
        AttachmentCell cell;

        // If we have a blank convert view then create a new cell
        if(convertView == null) {
            // Build the cell
            LayoutInflater inflater = activity.getLayoutInflater();
            // The layout is inflated without a parent, so layout parameters from the row root are
            // not applied.
            convertView = inflater.inflate(R.layout.listview_attachment_file, null);
            // Instantiate the cell
            cell = new AttachmentCell();
            // Get references to various elements
            cell.fileNameTextView = (TextView) convertView.findViewById(R.id.filename_textview);
            cell.deleteImageView = (ImageView) convertView.findViewById(R.id.delete_imageview);
            // Store the cell as a tag
            convertView.setTag(cell);
        }
        // Otherwise re-use the existing cell
        else { cell = (AttachmentCell) convertView.getTag(); }

        // The listener is set again on every bind because a recycled row may still hold the click
        // target of an earlier item.
        cell.deleteImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item passed on is the one captured at bind time, not whatever the row shows
                // later.
                listener.deleteAttachmentFile(item);
            }
        });

        // Set the filename
        cell.fileNameTextView.setText(item.originalFileName);

        // Hide the delete button when read-only
        cell.deleteImageView.setVisibility(isReadOnly ? View.INVISIBLE : View.VISIBLE);

        // Return the cell view
        return convertView;
    }

    /*
        Cell class
     */

    private class AttachmentCell {
        public TextView fileNameTextView;
        public TextView occurredTextView;
        public ImageView deleteImageView;
    }
}
