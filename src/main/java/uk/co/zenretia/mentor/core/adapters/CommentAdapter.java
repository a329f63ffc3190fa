/*
 * Feeds a ListView with a mixed list of comments and attached files, and picks one of two row
 * layouts for each item by its runtime type. Each row's child views are looked up once and kept as
 * a holder in the view's tag, so a recycled row only needs its data rebound. A comment that
 * carries a v4 catalogue comment is drawn from it: state changes are reworded, and attachment
 * links are coloured after matching them against the catalogue entry's user attachments and, for
 * external learning items, the external learning service. Other comments have their text read from
 * a JSON value. Attachment rows hand deletes to the listener and hide the delete icon when
 * read-only.
 */
package uk.co.zenretia.mentor.core.adapters;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.TransformerUtils;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.CommentsActivity;
import uk.co.zenretia.mentor.core.entities.config.AppConfiguration;
import uk.co.zenretia.mentor.core.interfaces.IAttachmentItemListener;
import uk.co.zenretia.mentor.core.services.ExternalLearningService;
import uk.co.zenretia.mentor.core.utils.MyTimeUtils;
import uk.co.zenretia.reachlib.Attachments.AttachmentFile;
import uk.co.zenretia.reachlib.Comments.Comment;
import uk.co.zenretia.reachlib.ExternalLearning.ExternalLearningActivity;
import uk.co.zenretia.reachlib.v4Catalogue.CommentTypeEnum;
import uk.co.zenretia.reachlib.v4Catalogue.V4CatalogueEntry;
import uk.co.zenretia.reachlib.v4Catalogue.V4CatalogueEntryAttachment;
import uk.co.zenretia.reachlib.v4Catalogue.V4CatalogueEntryComment;

public class CommentAdapter extends BaseAdapter {
    /**
     * Raw list holding both Comment and AttachmentFile objects; getItemViewType tells them apart
     * with instanceof, and any item that is not a Comment is cast to AttachmentFile when bound.
     */
    public ArrayList comments;
    protected CommentsActivity activity;
    protected IAttachmentItemListener listener;
    /**
     * Set only by the second constructor; setV4CommentCell and setCommentCellLinkText read it
     * whenever a v4 comment has data attached.
     */
    protected V4CatalogueEntry v4CatalogueEntry;
    /**
     * Set only by the second constructor; used to resolve external learning activities named in
     * ELA attachment comments.
     */
    protected ExternalLearningService externalLearningService;
    protected Boolean isReadOnly;

    protected AppConfiguration config;

    /**
     * Leaves the catalogue entry and external learning service unset, so it suits lists whose v4
     * comments carry no data.
     */
    public CommentAdapter(ArrayList items, CommentsActivity activity, IAttachmentItemListener listener, Boolean isReadOnly) {
        this.activity = activity;
        this.comments = items;
        this.listener = listener;
        this.isReadOnly = isReadOnly;
    }

    public CommentAdapter(ArrayList items, V4CatalogueEntry v4CatalogueEntry, ExternalLearningService externalLearningService, CommentsActivity activity, IAttachmentItemListener listener, Boolean isReadOnly) {
        this.activity = activity;
        this.externalLearningService = externalLearningService;
        this.v4CatalogueEntry = v4CatalogueEntry;
        this.comments = items;
        this.listener = listener;
        this.isReadOnly = isReadOnly;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Object item = getItem(position);
        return getItemView(item, view, parent, position);
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        // Type 0 is a comment row and type 1 is an attachment row; getItemView uses the same
        // numbers to choose a layout and a holder class.
        return item instanceof Comment ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        // Declaring two types makes ListView recycle comment rows and attachment rows separately,
        // so the tag cast in getItemView always meets the holder class it expects.
        return 2;
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int i) {
        return comments.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public View getItemView(Object item, View convertView, ViewGroup parent, int position) {
        View view;
        int type;

        type = getItemViewType(position);
        if (type == 0) {
            CommentCell cell;
            if (convertView == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                // When there is no view to reuse, the row is inflated and its child views are
                // found once; later binds of a recycled row fetch them from the tag.
                view = inflater.inflate(R.layout.listview_comment_entry, null);

                cell = new CommentCell();

                cell.commentTextView = (TextView) view.findViewById(R.id.comment_textview);
                cell.commenterTextView = (TextView) view.findViewById(R.id.commenter_textview);
                cell.datestampTextView = (TextView) view.findViewById(R.id.datestamp_textview);

                view.setTag(cell);
            } else {
                view = convertView;
                cell = (CommentCell) view.getTag();
            }

            Comment comment = (Comment) item;
            // Comments backed by a v4 catalogue comment take the v4 path; all others are treated
            // as comments with a JSON value.
            if (comment.v4CatalogueEntryComment != null) {
                setV4CommentCell(comment.v4CatalogueEntryComment, cell);
            } else {
                setCommentCell(comment, cell);
            }
        } else {
            AttachmentCell cell;
            if (convertView == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                view = inflater.inflate(R.layout.listview_attachment_file, null);

                cell = new AttachmentCell();

                cell.fileNameTextView = (TextView) view.findViewById(R.id.filename_textview);
                cell.deleteImageView = (ImageView) view.findViewById(R.id.delete_imageview);

                view.setTag(cell);
            } else {
                view = convertView;
                cell = (AttachmentCell) view.getTag();
            }

            setAttachmentCell((AttachmentFile) item, cell);
        }

        return view;
    }

    /**
     * The click listener is set again on every bind so that a recycled row deletes the file it now
     * shows, not the file it showed before.
     */
    private void setAttachmentCell(final AttachmentFile attachmentFile, AttachmentCell cell) {
        // set delete button listener
        cell.deleteImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.deleteAttachmentFile(attachmentFile);
            }
        });

        // hide the delete image when read-only
        cell.deleteImageView.setVisibility(isReadOnly ? View.INVISIBLE : View.VISIBLE);

        // set file name on cell
        cell.fileNameTextView.setText(attachmentFile.originalFileName);
    }

    /**
     * Chooses between link styling, reworded status text and plain text, then fills in the
     * commenter and time-ago fields. Any exception is printed and stops the binding, so the fields
     * after the failing step keep whatever the row showed before.
     */
    private void setV4CommentCell(V4CatalogueEntryComment comment, CommentCell cell) {
        try {
            if (comment.data != null) {
                // Builds the set of ids of the entry's user attachments by calling getId on each
                // one through reflection.
                Collection<Object> taskAttachments = CollectionUtils.collect(v4CatalogueEntry.userAttachments, TransformerUtils.invokerTransformer("getId"));

                // A comment is shown as a link only when its attachment id belongs to one of this
                // entry's user attachments; any other state update falls through to status
                // wording.
                Boolean isLink = (comment.data.attachmentId != null && taskAttachments.contains(comment.data.attachmentId));
                if (isLink) {
                    setCommentCellLinkText(cell.commentTextView, comment);
                } else if (comment.data.type == CommentTypeEnum.STATE_UPDATE) {
                    setCommentCellStatusText(cell.commentTextView, comment);
                } else {
                    cell.commentTextView.setText(comment.text);
                }
            } else {
                cell.commentTextView.setText(comment.text);
            }

            // Set the commenter name.
            cell.commenterTextView.setText(comment.commenter.name);

            // Set the time-ago text for the date-stamp.
            String timeAgoString = MyTimeUtils.getTimeAgoString(comment.timestamp.getTime());
            cell.datestampTextView.setText(timeAgoString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewords a state-update comment by checking its text for substrings in a fixed order, so a
     * text that contains both "Completed" and "Attempted" is shown as approved.
     */
    private void setCommentCellStatusText(TextView commentTextView, V4CatalogueEntryComment comment) {
        String commentText = comment.text;

        if (comment.text.contains("Completed")) {
            commentText = "Approved the task submission";
        } else if (comment.text.contains("Pending approval")) {
            commentText = "Submitted the task for approval";
        } else if (comment.text.contains("Attempted")) {
            // For an "Attempted" change the previous state decides the wording. For example, a
            // move from "Rejected" reads "started work on the task".
            if (comment.data.from.equals("Completed")) {
                commentText = "Cancelled the task submission";
            } else if (comment.data.from.equals("NotAttempted") || comment.data.from.equals("Rejected")) {
                commentText = "started work on the task";
            } else {
                // For any other previous state the raw text is kept, with "Attempted" replaced.
                // For example, "Status: Attempted" becomes "Status: In progress".
                commentText = comment.text.replace("Attempted", "In progress");
            }
        }

        commentTextView.setText(commentText);
    }

    /**
     * Colours the part of the text from its first quote character to two characters before the
     * end. Double quotes are looked for in external learning comments and single quotes in all
     * others.
     */
    private void setCommentCellLinkText(TextView commentTextView, V4CatalogueEntryComment comment) {
        int startIdx;
        String commentText;
        int endIdx;

        if (comment.data.type == CommentTypeEnum.ELA_ATTACHMENT) {
            V4CatalogueEntryAttachment attachment = v4CatalogueEntry.getAttachmentForId(comment.data.attachmentId);
            // The attachment body is parsed as a UUID to find the external learning activity it
            // refers to.
            ExternalLearningActivity externalActivity = externalLearningService.getActivityForId(UUID.fromString(attachment.body));
            // The activity name is prefixed with its type. For example, a name "Intro" of type
            // "Course" becomes "Course: Intro" wherever it appears in the text.
            commentText = comment.text.replace(externalActivity.name, String.format("%s: %s", externalActivity.type.name, externalActivity.name));
            startIdx = commentText.indexOf("\"");
        } else {
            commentText = comment.text;
            startIdx = commentText.indexOf("'");
        }

        // The coloured span excludes the last two characters of the text.
        endIdx = commentText.length() - 2;

        // The hyperlink blue colour.
        int blueColor = this.activity.getApplicationContext().getResources().getColor(R.color.agylia_brand_light_blue);

        // Create the spannable.
        Spannable spannable = new SpannableString(commentText);
        // Text inserted at either end is not coloured.
        spannable.setSpan(new ForegroundColorSpan(blueColor), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Set the text.
        commentTextView.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    /**
     * Binds a comment whose value is a JSON object; the shown text is its "text" field, or empty
     * if the JSON cannot be parsed.
     */
    private void setCommentCell(Comment comment, CommentCell cell) {
        // set the comment text on the text view
        String commentValue = "";
        try {
            commentValue = new JSONObject(comment.value).getString("text");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        cell.commentTextView.setText(commentValue);

        // set the account name i.e. commenter
        cell.commenterTextView.setText(comment.commenter.name);

        // set the time-ago text for the date-stamp
        long createdOnDateAsLong = Long.valueOf(comment.datestamp);
        // datestamp holds epoch milliseconds as a string. Long.valueOf throws
        // NumberFormatException for anything that is not a number, and nothing in this method
        // catches it.
        String timeAgoString = MyTimeUtils.getTimeAgoString(createdOnDateAsLong);
        cell.datestampTextView.setText(timeAgoString);
    }

    /**
     * Holds the views of a comment row, stored in the row's tag so that recycled rows skip
     * findViewById.
     */
    private class CommentCell {
        public TextView commentTextView;
        public TextView commenterTextView;
        public TextView datestampTextView;
    }

    /**
     * Holds the views of an attachment row, stored in the row's tag.
     */
    private class AttachmentCell {
        public TextView fileNameTextView;
        public ImageView deleteImageView;
    }
}
