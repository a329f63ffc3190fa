/*
 * Tile for a "category" entry: after the base tracking it opens CatalogueActivity in Category mode
 * for one category, passing a CatalogueActivitySetup under the CatalogueSetup extra.
 */
package uk.co.zenretia.mentor.core.entities.home;

import android.app.ActivityOptions;
import android.content.Intent;

import java.io.Serializable;
import java.util.UUID;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.CatalogueActivity;
import uk.co.zenretia.mentor.core.activities.CatalogueActivityMode;
import uk.co.zenretia.mentor.core.activities.CatalogueActivitySetup;
import uk.co.zenretia.mentor.core.activities.HomeActivity;
import uk.co.zenretia.mentor.core.entities.EnableMultiDex;

public class CategoryEntry extends HomeScreenEntry implements Serializable
{
    /**
     * Parsed by the UUID adapter that HomeScreenEntryDeserializer registers; null if the key is
     * missing, and passed on unchanged.
     */
    public UUID categoryID;

    @Override
    public void performAction(HomeActivity homeActivity)
    {
        super.performAction(homeActivity);

        CatalogueActivitySetup setup = new CatalogueActivitySetup();
        setup.mode = CatalogueActivityMode.Category;
        // The raw configured title, whereas MyLearningEntry and WhatsNewEntry pass theirs through
        // ResourceHelper first.
        setup.title = title;
        setup.categoryID = categoryID;

        Intent intent = new Intent(homeActivity, CatalogueActivity.class);
        intent.putExtra("CatalogueSetup", setup);

        ActivityOptions options = ActivityOptions.makeCustomAnimation(
                EnableMultiDex.context, R.anim.slide_in_right, R.anim.slide_out_left);

        homeActivity.startActivity(intent, options.toBundle());
    }
}
