/*
 * Lists attachment files by their original file name, one text view per row. getView fetches the
 * attachment at the position, and getItemView fills a recycled or newly inflated row, then widens
 * or narrows the text view to the drawn width of that name.
 */
package uk.co.zenretia.mentor.core.adapters;

import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.BaseActivity;
import uk.co.zenretia.mentor.core.entities.config.AppConfiguration;
import uk.co.zenretia.reachlib.Attachments.AttachmentFile;

public class SupportingFilesAdapter extends BaseAdapter {

    protected BaseActivity activity;
    protected AppConfiguration config;
    public ArrayList<AttachmentFile> attachments;

    public SupportingFilesAdapter(ArrayList<AttachmentFile> attachments, BaseActivity activity) {
        this.activity = activity;
        this.attachments = attachments;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AttachmentFile item = (AttachmentFile)this.getItem(position);
        return getItemView(item, convertView, parent);
    }

    @Override
    public int getCount() {
        // There is no null check here, so the attachment list must be set before the list asks for
        // a count.
        return attachments.size();
    }

    @Override
    public Object getItem(int i) {
        return attachments.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public View getItemView(final AttachmentFile item, View convertView, ViewGroup parent) {
        SupportingFileCell cell;
        if(convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.listview_supporting_file, null);
            cell = new SupportingFileCell();
            cell.fileNameTextView = (TextView) convertView.findViewById(R.id.filename_textview);
            convertView.setTag(cell);
        } else {
            cell = (SupportingFileCell)convertView.getTag();
        }
        cell.fileNameTextView.setText(item.originalFileName);
        // Size the text view to fit the measured width of the file name
        Rect bounds = new Rect();
        Paint textPaint = cell.fileNameTextView.getPaint();
        // Measures with the text view's own paint, so the width reflects its current font and text
        // size.
        textPaint.getTextBounds(item.originalFileName,0,item.originalFileName.length(),bounds);
        // Adds 15 pixels to the measured width; a name 120 pixels wide gives a view 135 wide. This
        // runs on every bind because a recycled row still has the width of its last name.
        int width = bounds.width() + 15;
        ViewGroup.LayoutParams params = cell.fileNameTextView.getLayoutParams();
        params.width = width;
        cell.fileNameTextView.setLayoutParams(params);

        return convertView;
    }

    private class SupportingFileCell {
        public TextView fileNameTextView;
    }
}
