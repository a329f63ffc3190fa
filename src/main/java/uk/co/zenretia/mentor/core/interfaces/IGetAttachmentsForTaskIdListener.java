package uk.co.zenretia.mentor.core.interfaces;

import uk.co.zenretia.reachlib.Attachments.Attachments;

/**
 * Delivers attachments for a task, with a flag saying whether the request succeeded.
 */
public interface IGetAttachmentsForTaskIdListener {
    public void getAttachmentsForTaskFinished(Attachments result, Boolean success);
}
