package uk.co.zenretia.mentor.core.entities.catalogue;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.UUID;

import uk.co.zenretia.reachlib.Catalogue.CategoryItem;
import uk.co.zenretia.reachlib.Catalogue.UserCatalogue;
import uk.co.zenretia.reachlib.Catalogue.UserCatalogueItem;

/**
 * The user's catalogue as kept by the app: the items with their local state (installed version,
 * activity id) and the categories. Stored in the preferences by Java serialization.
 */
public class AppUserCatalogue implements Serializable {

    static final long serialVersionUID = 1L;

    private ArrayList<AppCatalogueItem> items = new ArrayList<>();

    private ArrayList<AppCategoryItem> categories = new ArrayList<>();

    public ArrayList<AppCatalogueItem> items() {

        return items;
    }

    public Collection<AppCategoryItem> categories() {

        return categories;
    }

    /**
     * Links each item to its categories and each category to its items.
     */
    public void buildCategoryReferences() {

        HashMap<UUID, AppCategoryItem> byId = new HashMap<>();

        for (AppCategoryItem category : categories) {
            category.setItems(new ArrayList<AppCatalogueItem>());
            byId.put(category.id(), category);
        }

        for (AppCatalogueItem item : items) {

            ArrayList<AppCategoryItem> itemCategories = new ArrayList<>();

            if (item.item().categories != null) {
                for (UUID categoryId : item.item().categories) {

                    AppCategoryItem category = byId.get(categoryId);

                    if (category != null) {
                        itemCategories.add(category);
                        category.items().add(item);
                    }
                }
            }

            item.setCategories(itemCategories);
        }
    }

    /**
     * Merges a catalogue fetched from the server: known items take the server's model and keep
     * their local state, new items are added, items no longer sent are dropped.
     */
    public void updateWithReachCatalogue(UserCatalogue reachCatalogue, Context context) {

        ArrayList<AppCatalogueItem> newItems = new ArrayList<>();

        if (reachCatalogue.items != null) {
            for (UserCatalogueItem model : reachCatalogue.items) {

                // items of an unknown type arrive as null
                if (model == null) continue;

                AppCatalogueItem item = getCatalogueItemWithId(model.id);

                if (item != null) {
                    item.setContext(context);
                    item.updateFromReachModel(model);
                } else {
                    item = new AppCatalogueItem(model, context);
                }

                newItems.add(item);
            }
        }

        ArrayList<AppCategoryItem> newCategories = new ArrayList<>();

        if (reachCatalogue.categories != null) {
            for (CategoryItem category : reachCatalogue.categories) {
                newCategories.add(new AppCategoryItem(category));
            }
        }

        items = newItems;
        categories = newCategories;

        buildCategoryReferences();
    }

    public AppCatalogueItem getCatalogueItemWithId(UUID id) {

        for (AppCatalogueItem item : items) {
            if (item.id().equals(id)) return item;
        }

        return null;
    }

    public AppCategoryItem getCategoryWithId(UUID id) {

        for (AppCategoryItem category : categories) {
            if (category.id().equals(id)) return category;
        }

        return null;
    }

    /**
     * True when none of the given items is left to download.
     */
    public boolean isAllEntriesInstalled(ArrayList<AppCatalogueItem> entries) {

        for (AppCatalogueItem item : entries) {
            if (item.canDownload() && !item.isInstalled()) return false;
        }

        return true;
    }
}
