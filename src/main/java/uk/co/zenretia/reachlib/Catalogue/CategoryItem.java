package uk.co.zenretia.reachlib.Catalogue;

import java.io.Serializable;
import java.util.UUID;

/**
 * A category of the catalogue, as sent by the server (wire keys Id, Name, Index,
 * ShowContentInCatalogue, ThumbnailUrl).
 */
public class CategoryItem implements Serializable
{
    public UUID id;

    public String name;

    /**
     * Position of the category in the categories list, ascending.
     */
    public int index;

    /**
     * When false, the items of this category are hidden from the catalogue lists.
     */
    public boolean showContentInCatalogue;

    public String thumbnailUrl;
}
