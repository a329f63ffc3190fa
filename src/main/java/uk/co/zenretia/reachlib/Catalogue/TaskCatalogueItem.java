package uk.co.zenretia.reachlib.Catalogue;

/**
 * This is a class that represents a single catalog item of type {@link ContentType#TASK}.
 */
public class TaskCatalogueItem extends UserCatalogueItem
{
    /**
     * Retrieve the long description of the catalogue item
     */
    public String longDescription;

    /**
     * Constructor populates type as {@link ContentType#TASK}
     */
    public TaskCatalogueItem()
    {
        // Sets the type discriminator to TASK by default.
        type = ContentType.TASK;
    }
}
