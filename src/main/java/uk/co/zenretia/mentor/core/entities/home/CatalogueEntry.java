/*
 * Home-screen tile parsed from a "catalogue" type entry; performAction first runs the shared
 * tracking in the base class, then starts CategoriesActivity with a sideways slide animation.
 */
package uk.co.zenretia.mentor.core.entities.home;

import android.app.ActivityOptions;
import android.content.Intent;

import java.io.Serializable;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.CategoriesActivity;
import uk.co.zenretia.mentor.core.activities.HomeActivity;
import uk.co.zenretia.mentor.core.entities.EnableMultiDex;

/**
 * Opens the categories list under the tile's title.
 */
public class CatalogueEntry extends HomeScreenEntry implements Serializable
{
    /**
     * Sent as the HideAllContent extra; false unless the entry's JSON sets it.
     */
    public boolean hideAllContent = false;

    @Override
    public void performAction(HomeActivity homeActivity)
    {
        super.performAction(homeActivity);

        Intent intent = new Intent(homeActivity, CategoriesActivity.class);

        intent.putExtra("HideAllContent", hideAllContent);
        // The configured title; CategoriesActivity localises it.
        intent.putExtra("Title", title);

        // The animation bundle is built with the application-wide context held by EnableMultiDex,
        // not with the activity.
        ActivityOptions options = ActivityOptions.makeCustomAnimation(
                EnableMultiDex.context, R.anim.slide_in_right, R.anim.slide_out_left);

        homeActivity.startActivity(intent, options.toBundle());
    }
}
