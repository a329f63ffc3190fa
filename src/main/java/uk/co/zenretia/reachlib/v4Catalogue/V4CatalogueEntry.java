package uk.co.zenretia.reachlib.v4Catalogue;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import uk.co.zenretia.reachlib.Attachments.AttachmentFile;
import uk.co.zenretia.reachlib.Catalogue.CompletionStatus;
import uk.co.zenretia.reachlib.Events.EnrolmentStatus;

public class V4CatalogueEntry implements Serializable {

    // The id of the catalogue entry
    @Key("id")
    public UUID Id;

    // The name of the catalogue entry
    @Key
    public String name;

    // A description of the catalogue entry
    @Key("description")
    public String descriptionText;

    // Status information or last activity feed
    @Key
    public ArrayList<V4CatalogueEntryComment> comments;

    // Due date for the task
    @Key
    public Date dueDate;

    // The date on which the entry was created
    @Key
    public Date createdOn;

    // The date on which the entry was started
    @Key
    public Date startedOn;

    // The date on which the entry was completed by the learner
    @Key
    public Date completedOn;

    @Key("thumbnailUrl")
    public String thumbnailUrl;

    @Key
    public EnrolmentStatus enrolment;

    @Key
    public CompletionStatus completion;

    @Key
    public TaskApprovalMode taskCompletionMode;

    @Key
    public String parleyId;

    @Key
    public String externalReference;

    @Key
    public String friendlyType;

    @Key
    public ArrayList<V4CatalogueEntryAttachment> userAttachments;

    @Key
    public String type;

    // A list for storing localised supporting file once downloaded
    public ArrayList<AttachmentFile> supportingFiles;

    /**
     * Returns the first attachment whose id equals attachmentId, or null if none matches. This
     * throws if userAttachments is null or an element has a null id.
     */
    public V4CatalogueEntryAttachment getAttachmentForId(String attachmentId) {

        // Look for an attachment which matches
        for (V4CatalogueEntryAttachment attachment : userAttachments) {
            if (attachment.id.equals(attachmentId)) return attachment;
        }

        // None found so return null
        return null;
    }

    /**
     * This is a superset of isAttachmentsAndCommentsLocked: PENDING_APPROVAL locks the task but
     * still allows attachments and comments.
     */
    public Boolean isReadOnly() {
        // A task is locked (read-only) if it has been completed, failed, passed or is pending approval.
        return (completion == CompletionStatus.COMPLETED || completion == CompletionStatus.FAILED
                || completion == CompletionStatus.PASSED || completion == CompletionStatus.PENDING_APPROVAL);
    }

    /**
     * Attachments and comments stay editable while the completion is PENDING_APPROVAL, unlike
     * isReadOnly.
     */
    public Boolean isAttachmentsAndCommentsLocked() {
        // Attachments and Comments are locked if the completion status is completed, passed or failed
        return (completion == CompletionStatus.COMPLETED || completion == CompletionStatus.FAILED
                || completion == CompletionStatus.PASSED);
    }
}
