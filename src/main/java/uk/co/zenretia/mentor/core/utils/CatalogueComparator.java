/*
 * Orders catalogue items by name alphabetically, ignoring case, so "apple" sorts before "Banana".
 */
package uk.co.zenretia.mentor.core.utils;

import java.util.Comparator;

import uk.co.zenretia.reachlib.Catalogue.UserCatalogueItem;

public class CatalogueComparator implements Comparator<UserCatalogueItem> {
    @Override
    public int compare(UserCatalogueItem o1, UserCatalogueItem o2) {
        return o1.name.compareToIgnoreCase(o2.name);
    }
}
