/*
 * Wraps a single CompletionStatus value as a serializable request object.
 */
package uk.co.zenretia.reachlib.v4Catalogue;

import java.io.Serializable;

import uk.co.zenretia.reachlib.Catalogue.CompletionStatus;

public class V4CatalogueEntryCompletionRequest implements Serializable {
    public CompletionStatus completion;
}
