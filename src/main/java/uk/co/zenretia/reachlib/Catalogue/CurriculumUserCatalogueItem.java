package uk.co.zenretia.reachlib.Catalogue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

/**
 * This is a class that represents a single catalog item of type {@link ContentType#CURRICULUM}.
 */
public class CurriculumUserCatalogueItem extends UserCatalogueItem
{
    /**
     * lockedEntries lists item IDs the user cannot start yet.
     */
    public Collection<CurriculumEntry> entries;
    public ArrayList<UUID> lockedEntries;

    public CurriculumUserCatalogueItem()
    {
        type = ContentType.CURRICULUM;
    }
}
