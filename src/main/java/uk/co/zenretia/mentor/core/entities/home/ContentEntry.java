/*
 * Tile for a "content" entry that shows its url in the in-app WebBrowserActivity once the base
 * tracking has run.
 */
package uk.co.zenretia.mentor.core.entities.home;

import android.app.ActivityOptions;
import android.content.Intent;

import java.io.Serializable;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.HomeActivity;
import uk.co.zenretia.mentor.core.activities.WebBrowserActivity;
import uk.co.zenretia.mentor.core.entities.EnableMultiDex;

public class ContentEntry extends HomeScreenEntry implements Serializable
{
    public String url;

    @Override
    public void performAction(HomeActivity homeActivity)
    {
        super.performAction(homeActivity);

        Intent intent = new Intent(homeActivity, WebBrowserActivity.class);
        // Only the url is passed, while LinkEntry also sends a title; the screen slides up over a
        // held home screen, where most tiles slide sideways.
        intent.putExtra("url", url);
        ActivityOptions options = ActivityOptions.makeCustomAnimation(
                EnableMultiDex.context, R.anim.slide_in_up, R.anim.hold);
        homeActivity.startActivity(intent, options.toBundle());
    }
}
