/*
 * Callbacks a catalogue adapter uses to report that an item was tapped or should be deleted.
 */
package uk.co.zenretia.mentor.core.interfaces;

import uk.co.zenretia.mentor.core.entities.catalogue.AppCatalogueItem;

public interface ICatalogueAdapterListener {
    public void itemTapped(AppCatalogueItem itemInfo);
    public void deleteItem(AppCatalogueItem itemInfo);
}
