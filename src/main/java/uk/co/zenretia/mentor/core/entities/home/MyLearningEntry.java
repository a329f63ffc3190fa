/*
 * Tile that opens CatalogueActivity in MyLearning mode after the base tracking, with a sideways
 * slide.
 */
package uk.co.zenretia.mentor.core.entities.home;

import android.app.ActivityOptions;
import android.content.Intent;

import java.io.Serializable;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.CatalogueActivity;
import uk.co.zenretia.mentor.core.activities.CatalogueActivityMode;
import uk.co.zenretia.mentor.core.activities.CatalogueActivitySetup;
import uk.co.zenretia.mentor.core.activities.HomeActivity;
import uk.co.zenretia.mentor.core.entities.EnableMultiDex;
import uk.co.zenretia.mentor.core.utils.ResourceHelper;

public class MyLearningEntry extends HomeScreenEntry implements Serializable
{
    @Override
    public void performAction(HomeActivity homeActivity)
    {
        super.performAction(homeActivity);

        CatalogueActivitySetup setup = new CatalogueActivitySetup();
        setup.mode = CatalogueActivityMode.MyLearning;
        // The configured title is converted by ResourceHelper.getStringFromResourceIdentifier with
        // the activity as context; CategoryEntry passes its title untouched, and WhatsNewEntry
        // does the same conversion with the application context.
        setup.title = ResourceHelper.getStringFromResourceIdentifier(title, homeActivity);

        Intent intent = new Intent(homeActivity, CatalogueActivity.class);
        // The whole setup object travels as the single CatalogueSetup extra; no other extras are
        // set.
        intent.putExtra("CatalogueSetup", setup);
        ActivityOptions options = ActivityOptions.makeCustomAnimation(
                EnableMultiDex.context, R.anim.slide_in_right, R.anim.slide_out_left);

        homeActivity.startActivity(intent, options.toBundle());
    }
}
