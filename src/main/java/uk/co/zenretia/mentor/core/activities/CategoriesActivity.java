/*
 * Lists the catalogue's categories and opens a CatalogueActivity for the one tapped. The list is
 * rebuilt in onStart, so catalogue changes show each time the screen becomes visible. It may start
 * with a synthetic "all content" entry holding every visible item. Categories are shown only if
 * they have visible items and are flagged for the catalogue. The list is then sorted by index. The
 * title comes from the intent and is localised.
 */
package uk.co.zenretia.mentor.core.activities;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.adapters.CategoriesAdapter;
import uk.co.zenretia.mentor.core.entities.EnableMultiDex;
import uk.co.zenretia.mentor.core.entities.catalogue.AppCategoryItem;
import uk.co.zenretia.mentor.core.utils.FlurryHelper;
import uk.co.zenretia.reachlib.Catalogue.CategoryItem;

public class CategoriesActivity extends BaseActivity {

    public static final String TITLE_KEY = "Title";
    /**
     * When the extra is absent it defaults to false, so the all-content entry is shown.
     */
    public static final String HIDE_ALL_CONTENT_KEY = "HideAllContent";

    private ListView listView;
    private ArrayList<AppCategoryItem> categories;
    /**
     * Fixed id given to the synthetic all-content entry so the click handler can recognise it.
     */
    private final UUID allContentId = UUID.fromString("11111111-1111-1111-1111-111111111111");
    private boolean hideAllContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideAllContent = getIntent().getBooleanExtra(HIDE_ALL_CONTENT_KEY, false);

        setContentView(R.layout.activity_categories);

        listView = (ListView) findViewById(R.id.frag_categories_listView);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ActionBar ab = getSupportActionBar();
        String title = getIntent().getStringExtra(TITLE_KEY);
        ab.setTitle(getLocalisedTitle(title));
        ab.setDisplayHomeAsUpEnabled(true);

        buildCategories();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /*
    Private methods
   */
    private void buildCategories() {

        categories = new ArrayList<>();

        if (!hideAllContent) {
            CategoryItem allContentItem = new CategoryItem();
            allContentItem.name = getString(R.string.all_content);
            // Index -1 sorts it before any category with a higher index.
            allContentItem.index = -1;
            allContentItem.id = allContentId;

            AppCategoryItem allContent = new AppCategoryItem(allContentItem);
            allContent.setItems(catalogueService.getAllVisibleItems());
            categories.add(allContent);
        }

        for (AppCategoryItem category : catalogueService.getCatalogue().categories()) {
            // Categories with no visible items, or not flagged for the catalogue, are left out.
            if (category.visibleItems().size() > 0) {
                if (category.categoryItem().showContentInCatalogue)
                    categories.add(category);
            }
        }

        // Sorted before the adapter is built, so click positions index the same order the adapter
        // shows.
        Collections.sort(categories, new CategoryComparator());

        setEventHandlers();

        CategoriesAdapter adapter = new CategoriesAdapter(categories, this);

        listView.setAdapter(adapter);
    }

    private void setEventHandlers() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                AppCategoryItem category = categories.get(position);

                FlurryHelper.selectCategory(category.categoryItem().name, category.id());

                CatalogueActivitySetup setup = new CatalogueActivitySetup();
                setup.title = category.categoryItem().name;

                // The all-content entry opens AllItems mode with no category id; others open
                // Category mode with their id. grouped is left false, so the target shows a flat
                // list.
                if (category.id().equals(allContentId)) {
                    setup.mode = CatalogueActivityMode.AllItems;
                } else {
                    setup.mode = CatalogueActivityMode.Category;
                    setup.categoryID = category.id();
                }

                Intent intent = new Intent(CategoriesActivity.this, CatalogueActivity.class);
                intent.putExtra(CatalogueActivity.CATALOGUE_SETUP, setup);
                ActivityOptions options = ActivityOptions.makeCustomAnimation(EnableMultiDex.context, R.anim.slide_in_right, R.anim.slide_out_left);
                startActivity(intent, options.toBundle());
            }
        });
    }

    public class CategoryComparator implements Comparator<AppCategoryItem> {

        @Override
        public int compare(AppCategoryItem o1, AppCategoryItem o2) {
            // Ascending by index. For example, all-content at -1 against a category at 0 gives -1,
            // so all-content comes first.
            return o1.categoryItem().index - o2.categoryItem().index;
        }
    }
}
