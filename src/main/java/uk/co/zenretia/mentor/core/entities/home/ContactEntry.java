/*
 * Home-screen entry that runs the base entry action and then opens the contact details screen with
 * a slide-in-from-the-right transition.
 */
package uk.co.zenretia.mentor.core.entities.home;

import android.app.ActivityOptions;
import android.content.Intent;

import java.io.Serializable;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.ContactDetailsActivity;
import uk.co.zenretia.mentor.core.activities.HomeActivity;
import uk.co.zenretia.mentor.core.entities.EnableMultiDex;

/**
 * Opens the contact details from config.json's contactInfo.
 */
public class ContactEntry extends HomeScreenEntry implements Serializable
{
    @Override
    public void performAction(HomeActivity homeActivity)
    {
        // The base action runs first, before the new screen is started.
        super.performAction(homeActivity);

        Intent intent = new Intent(homeActivity, ContactDetailsActivity.class);

        // The animation uses the application context kept by EnableMultiDex, so the application's
        // onCreate must have run before this.
        ActivityOptions options = ActivityOptions.makeCustomAnimation(
                EnableMultiDex.context, R.anim.slide_in_right, R.anim.slide_out_left);

        homeActivity.startActivity(intent, options.toBundle());
    }
}
