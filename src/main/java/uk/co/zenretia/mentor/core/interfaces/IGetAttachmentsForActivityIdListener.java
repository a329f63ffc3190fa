package uk.co.zenretia.mentor.core.interfaces;

import uk.co.zenretia.reachlib.Attachments.Attachments;

/**
 * Delivers attachments for an activity, with a flag saying whether they came from the cache.
 */
public interface IGetAttachmentsForActivityIdListener {
    public void getAttachmentsForActivityFinished(Attachments result, Boolean isFromCache);
}
