/*
 * Serializable intent payload naming the catalogue item for CourseActivity.
 */
package uk.co.zenretia.mentor.core.activities;

import java.io.Serializable;
import java.util.UUID;

public class CourseActivitySetup implements Serializable {
    public UUID CatalogueEntryId;
}
