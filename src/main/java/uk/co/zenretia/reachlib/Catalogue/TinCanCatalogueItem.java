package uk.co.zenretia.reachlib.Catalogue;

/**
 * This is a class that represents a single catalog item of type {@link ContentType#TINCAN}.
 */
public class TinCanCatalogueItem extends UserCatalogueItem
{
    /**
     * Constructor populates type as {@link ContentType#TINCAN}
     */
    public TinCanCatalogueItem()
    {
        // Sets the type discriminator to TINCAN by default.
        type = ContentType.TINCAN;
    }
}
