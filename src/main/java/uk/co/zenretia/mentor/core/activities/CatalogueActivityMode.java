/*
 * Selects which set of catalogue items a CatalogueActivity shows.
 */
package uk.co.zenretia.mentor.core.activities;

public enum CatalogueActivityMode {
    MyLearning,
    WhatsNew,
    Catalogue,
    AllItems,
    MyLearningHome,
    Category
}
