package uk.co.zenretia.reachlib.Catalogue;

import java.io.Serializable;
import java.util.Collection;
import java.util.UUID;

/**
 * One position in a curriculum: the item, its prerequisites, how many are required and its
 * completion rule.
 */
public class CurriculumEntry implements Serializable
{
    public int index;
    public UUID itemId;
    public Collection<UUID> prerequisiteIDs;
    public int requiredPrereqCount;
    public Boolean isRequiredForCompletion;
    public CompletionMode completionMode;
}
