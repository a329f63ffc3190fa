package uk.co.zenretia.reachlib.Catalogue;

import java.io.Serializable;
import java.util.Collection;

/**
 * Container object for hosting {@link Collection}s of {@link UserCatalogueItem} and {@link CategoryItem}
 */
public class UserCatalogue implements Serializable
{
    /**
     * Both collections are null when absent from the JSON.
     */
    public Collection<UserCatalogueItem> items;
    public Collection<CategoryItem> categories;
}
