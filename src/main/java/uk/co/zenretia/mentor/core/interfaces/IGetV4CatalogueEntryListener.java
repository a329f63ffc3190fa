package uk.co.zenretia.mentor.core.interfaces;

import uk.co.zenretia.reachlib.v4Catalogue.V4CatalogueEntry;

/**
 * Delivers a V4 catalogue entry, with a flag saying whether it came from the cache.
 */
public interface IGetV4CatalogueEntryListener {
    public void getV4CatalogueEntryWithIdFinished(V4CatalogueEntry entry, Boolean isFromCache);
}
