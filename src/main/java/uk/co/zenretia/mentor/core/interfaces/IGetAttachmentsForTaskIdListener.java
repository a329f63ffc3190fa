package uk.co.zenretia.mentor.core.interfaces;

import uk.co.zenretia.reachlib.Attachments.Attachments;

/**
 * Delivers attachments for a task, with a flag saying whether they came from the cache.
 */
public interface IGetAttachmentsForTaskIdListener {
    public void getAttachmentsForTaskFinished(Attachments result, Boolean isFromCache);
}
