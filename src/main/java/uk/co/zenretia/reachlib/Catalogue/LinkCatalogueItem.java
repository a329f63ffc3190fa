package uk.co.zenretia.reachlib.Catalogue;

/**
 * This is a class that represents a single catalog item of type {@link ContentType#LINK}.
 */
public class LinkCatalogueItem extends UserCatalogueItem
{
    /**
     * The link text of the catalogue item
     */
    public String linkText;

    /**
     * Constructor populates type as {@link ContentType#LINK}
     */
    public LinkCatalogueItem()
    {
        // Sets the type discriminator to LINK by default.
        type = ContentType.LINK;
    }
}
