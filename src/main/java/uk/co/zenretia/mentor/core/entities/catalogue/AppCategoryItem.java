package uk.co.zenretia.mentor.core.entities.catalogue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

import uk.co.zenretia.reachlib.Catalogue.CategoryItem;
import uk.co.zenretia.reachlib.Catalogue.TargetingMode;

/**
 * A category of the catalogue with the catalogue items assigned to it. The items are rebuilt by
 * {@link AppUserCatalogue#buildCategoryReferences()} and are not stored.
 */
public class AppCategoryItem implements Serializable {

    static final long serialVersionUID = 1L;

    private CategoryItem categoryItem;

    private transient ArrayList<AppCatalogueItem> items = new ArrayList<>();

    public AppCategoryItem(CategoryItem categoryItem) {

        this.categoryItem = categoryItem;
    }

    public CategoryItem categoryItem() {

        return categoryItem;
    }

    public UUID id() {

        return categoryItem.id;
    }

    public ArrayList<AppCatalogueItem> items() {

        if (items == null) {
            items = new ArrayList<>();
        }

        return items;
    }

    public void setItems(ArrayList<AppCatalogueItem> items) {

        this.items = items;
    }

    /**
     * The items a user may browse: targeted at the user, not hidden and visible on this device.
     */
    public ArrayList<AppCatalogueItem> visibleItems() {

        ArrayList<AppCatalogueItem> visible = new ArrayList<>();

        for (AppCatalogueItem item : items()) {
            if (item.item().targetingMode != TargetingMode.NOT_DIRECTLY_TARGETED && !item.isHidden() && item.isVisible()) {
                visible.add(item);
            }
        }

        return visible;
    }
}
