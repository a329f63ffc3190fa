/*
 * Shows catalogue entry attachments in a RecyclerView whose rows can be swiped open to reveal a
 * delete icon. Each bind wires the file name area to the listener's launch call and the delete
 * icon to its delete call. It labels the row with the file name or, for other attachment types,
 * with the external learning activity looked up by id. A ViewBinderHelper tracks which row is
 * swiped open, keyed by attachment id, and saveStates and restoreStates carry that state through a
 * Bundle.
 */
package uk.co.zenretia.mentor.core.adapters;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;

import java.util.ArrayList;
import java.util.UUID;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.BaseActivity;
import uk.co.zenretia.mentor.core.entities.config.AppConfiguration;
import uk.co.zenretia.mentor.core.interfaces.IAttachmentItemListener;
import uk.co.zenretia.mentor.core.services.ExternalLearningService;
import uk.co.zenretia.reachlib.ExternalLearning.ExternalLearningActivity;
import uk.co.zenretia.reachlib.v4Catalogue.UserAttachmentTypeEnum;
import uk.co.zenretia.reachlib.v4Catalogue.V4CatalogueEntryAttachment;

public class V4AttachmentAdapter extends RecyclerView.Adapter<V4AttachmentAdapter.AttachmentCell> {

    protected BaseActivity activity;
    protected ExternalLearningService externalLearningService;
    protected AppConfiguration config;
    /**
     * When false, every row hides its delete icon and has its swipe locked.
     */
    protected Boolean isDeletable;
    public ArrayList<V4CatalogueEntryAttachment> attachments;
    protected IAttachmentItemListener listener;

    private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();

    public V4AttachmentAdapter(ArrayList<V4CatalogueEntryAttachment> attachments, BaseActivity activity, IAttachmentItemListener listener, ExternalLearningService externalLearningService, Boolean isDeletable) {
        this.activity = activity;
        this.listener = listener;
        this.attachments = attachments;
        this.isDeletable = isDeletable;
        this.externalLearningService = externalLearningService;
        // Opening one row's swipe closes any other row that is open.
        this.viewBinderHelper.setOpenOnlyOne(true);
    }

    @Override
    public AttachmentCell onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_attachment_file, null);
        return new AttachmentCell(view);
    }

    @Override
    public void onBindViewHolder(final AttachmentCell viewHolder, int i) {
        final V4CatalogueEntryAttachment item = attachments.get(i);
        // Listeners are replaced on each bind so a recycled holder acts on the attachment now at
        // its position.
        viewHolder.filenameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.launchFileAttachment(item);
            }
        });
        viewHolder.deleteImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The holder goes to the listener together with the attachment so it can act on
                // that row.
                listener.deleteV4AttachmentFile(item, viewHolder);
            }
        });
        // INVISIBLE rather than GONE keeps the icon's space in the layout.
        viewHolder.deleteImageView.setVisibility(isDeletable ? View.VISIBLE : View.INVISIBLE);
        if (item.type == UserAttachmentTypeEnum.FILE_REFERENCE) {
            viewHolder.fileNameTextView.setText(item.fileName());
        } else {
            // For non-file attachments the body holds the activity id as text; a body that is not
            // a UUID string makes fromString throw IllegalArgumentException.
            UUID uuid = UUID.fromString(item.body);
            ExternalLearningActivity externalActivity = externalLearningService.getActivityForId(uuid);
            // The label is the activity type's name, a colon and a space, then the attachment's
            // own name.
            viewHolder.fileNameTextView.setText(String.format("%s: %s", externalActivity.type.name, item.name));
        }
        // Binding by attachment id lets the helper restore this row's open or closed state after
        // recycling.
        viewBinderHelper.bind(viewHolder.swipeLayout, item.getId());
        // Dragging is locked exactly when deletion is turned off.
        viewHolder.swipeLayout.setLockDrag(!isDeletable);
    }

    @Override
    public int getItemCount() {
        return attachments != null ? attachments.size() : 0;
    }

    public class AttachmentCell extends RecyclerView.ViewHolder {
      public TextView fileNameTextView;
      public ImageView deleteImageView;
      public RelativeLayout filenameLayout;
      private SwipeRevealLayout swipeLayout;

      public AttachmentCell(View view) {
          super(view);
          swipeLayout = (SwipeRevealLayout) view.findViewById(R.id.swipe_layout);
          filenameLayout = (RelativeLayout) view.findViewById(R.id.filename_layout);
          fileNameTextView = (TextView) view.findViewById(R.id.filename_textview);
          deleteImageView = (ImageView) view.findViewById(R.id.delete_imageview);
      }
    }

    /**
     * Writes each row's open or closed swipe state into the bundle.
     */
    public void saveStates(Bundle outState) {
        viewBinderHelper.saveStates(outState);
    }

    /**
     * Reapplies states written by saveStates; rows bound afterwards pick them up through bind.
     */
    public void restoreStates(Bundle inState) {
        viewBinderHelper.restoreStates(inState);
    }

}
