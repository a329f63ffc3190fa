package uk.co.zenretia.reachlib.Catalogue;

/**
 * This is class represents a single catalog item of type {@link ContentType#SCORM}. 
 */
public class ScormUserCatalogueItem extends LaunchableUserCatalogueItem
{
    public ScormUserCatalogueItem()
    {
        // Sets the type discriminator to SCORM by default.
        type = ContentType.SCORM;
    }
}
