/*
 * Tile that opens CatalogueActivity in WhatsNew mode after the base tracking, sliding in from the
 * right.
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

public class WhatsNewEntry extends HomeScreenEntry implements Serializable
{
    @Override
    public void performAction(HomeActivity homeActivity)
    {
        super.performAction(homeActivity);

        CatalogueActivitySetup setup = new CatalogueActivitySetup();
        setup.mode = CatalogueActivityMode.WhatsNew;
        // Converted through ResourceHelper like MyLearningEntry, but with the application-wide
        // context from EnableMultiDex rather than the activity.
        setup.title = ResourceHelper.getStringFromResourceIdentifier(
                title, EnableMultiDex.context);

        Intent intent = new Intent(homeActivity, CatalogueActivity.class);
        // Only mode and title are set here; categoryID, which CategoryEntry fills, is left at its
        // default.
        intent.putExtra("CatalogueSetup", setup);

        ActivityOptions options = ActivityOptions.makeCustomAnimation(
                EnableMultiDex.context, R.anim.slide_in_right, R.anim.slide_out_left);

        homeActivity.startActivity(intent, options.toBundle());
    }
}
