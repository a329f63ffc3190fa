/*
 * Observer told when a single catalogue item changes, receiving the updated item.
 */
package uk.co.zenretia.mentor.core.interfaces;

import uk.co.zenretia.mentor.core.entities.catalogue.AppCatalogueItem;

public interface IAppCatalogueItemObserver {
    public void itemUpdate(AppCatalogueItem updatedItem);
}
