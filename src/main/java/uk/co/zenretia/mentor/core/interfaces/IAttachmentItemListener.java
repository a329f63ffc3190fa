/*
 * Callbacks for attachment work: completion notices for fetching, posting and deleting
 * attachments, and requests to delete or launch a V4 attachment. The fetch delivers a Uri, and a
 * file post delivers an AttachmentResponse.
 */
package uk.co.zenretia.mentor.core.interfaces;

import android.net.Uri;

import uk.co.zenretia.mentor.core.adapters.V4AttachmentAdapter;
import uk.co.zenretia.reachlib.Attachments.AttachmentFile;
import uk.co.zenretia.reachlib.Attachments.AttachmentResponse;
import uk.co.zenretia.reachlib.v4Catalogue.V4CatalogueEntryAttachment;

public interface IAttachmentItemListener {
    public void getAttachmentWithReferenceFinished(Uri result);
    public void postAttachmentFinished();
    public void deleteAttachmentFileFinished();
    public void deleteAttachmentFile(AttachmentFile file);
    /**
     * Passes the adapter cell together with the attachment, so the implementer knows which row the
     * delete came from.
     */
    public void deleteV4AttachmentFile(V4CatalogueEntryAttachment attachment, V4AttachmentAdapter.AttachmentCell cell);
    public void launchFileAttachment(V4CatalogueEntryAttachment attachment);
    public void postFileAttachmentFinished(AttachmentResponse response);
}
