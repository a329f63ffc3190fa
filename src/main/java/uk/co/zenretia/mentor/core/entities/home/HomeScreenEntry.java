/*
 * Abstract base for home-screen tiles; its fields are filled from the entry JSON, and
 * performAction holds the tracking that the shown subclasses run through super before opening
 * their own screen.
 */
package uk.co.zenretia.mentor.core.entities.home;

import java.io.Serializable;

import uk.co.zenretia.mentor.core.activities.HomeActivity;
import uk.co.zenretia.mentor.core.services.StoreTinCanMessageAsync;
import uk.co.zenretia.mentor.core.utils.FlurryHelper;

public abstract class HomeScreenEntry implements Serializable
{
    public String imageName, title, description, trackedAsActivityID;

    public void performAction(HomeActivity homeActivity)
    {
        // Only a non-empty ID sends an experienced statement; the Flurry menu log below runs on
        // every call.
        if (trackedAsActivityID != null && !trackedAsActivityID.isEmpty())
        {
            new StoreTinCanMessageAsync(
                    homeActivity, StoreTinCanMessageAsync.ExperiencedVerb, trackedAsActivityID)
                    .execute();
        }

        FlurryHelper.trackMenuItemSelected(title);
    }
}
