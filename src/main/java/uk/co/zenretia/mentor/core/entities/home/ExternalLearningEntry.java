/*
 * Tile for an "externallearning" entry; after the base tracking it opens ELAListingActivity with a
 * sideways slide.
 */
package uk.co.zenretia.mentor.core.entities.home;

import android.app.ActivityOptions;
import android.content.Intent;

import java.io.Serializable;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.ELAListingActivity;
import uk.co.zenretia.mentor.core.activities.HomeActivity;
import uk.co.zenretia.mentor.core.entities.EnableMultiDex;

public class ExternalLearningEntry extends HomeScreenEntry implements Serializable
{
    @Override
    public void performAction(HomeActivity homeActivity)
    {
        super.performAction(homeActivity);

        Intent intent = new Intent(homeActivity, ELAListingActivity.class);
        // The unchanged title is the only data handed over, under the key "Title" with a capital
        // T, as CatalogueEntry uses, not the lowercase "title" of LinkEntry and RSSFeedEntry.
        intent.putExtra("Title", title);

        ActivityOptions options = ActivityOptions.makeCustomAnimation(
                EnableMultiDex.context, R.anim.slide_in_right, R.anim.slide_out_left);

        homeActivity.startActivity(intent, options.toBundle());
    }
}
