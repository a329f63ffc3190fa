/*
 * Callbacks for V4 catalogue posts: the completion response after posting an entry's status, and a
 * notice after posting an attachment.
 */
package uk.co.zenretia.mentor.core.interfaces;

import uk.co.zenretia.reachlib.v4Catalogue.V4CatalogueEntryCompletionResponse;

public interface IV4CatalogueListener {
    public void postCatalogueEntryStatusWithIdFinished(V4CatalogueEntryCompletionResponse response);
    public void postV4CatalogueEntryAttachmentFinished();
}
