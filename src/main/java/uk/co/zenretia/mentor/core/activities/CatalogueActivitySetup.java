/*
 * Serializable so it can travel as an intent extra to CatalogueActivity.
 */
package uk.co.zenretia.mentor.core.activities;

import java.io.Serializable;
import java.util.UUID;

public class CatalogueActivitySetup implements Serializable {
    public CatalogueActivityMode mode;
    public String title;
    /**
     * Used only in Category mode.
     */
    public UUID categoryID;
    /**
     * True gives a sectioned list; false gives a flat one.
     */
    public boolean grouped;
}
