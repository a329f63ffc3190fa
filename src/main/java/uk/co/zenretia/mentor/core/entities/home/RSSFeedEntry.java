/*
 * Tile that, after the base tracking, opens RssFeedActivity with the feed address, title and
 * fallback thumbnail taken from the entry JSON.
 */
package uk.co.zenretia.mentor.core.entities.home;

import android.app.ActivityOptions;
import android.content.Intent;

import java.io.Serializable;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.HomeActivity;
import uk.co.zenretia.mentor.core.activities.RssFeedActivity;
import uk.co.zenretia.mentor.core.entities.EnableMultiDex;

public class RSSFeedEntry extends HomeScreenEntry implements Serializable
{
    /**
     * Gson matches JSON keys to these names exactly, so the entry must spell feedURL in capitals
     * even though the extra below is named feedUrl.
     */
    public String defaultThumbnail, feedURL;

    @Override
    public void performAction(HomeActivity homeActivity)
    {
        super.performAction(homeActivity);

        Intent intent = new Intent(homeActivity, RssFeedActivity.class);

        intent.putExtra("feedUrl", feedURL);
        intent.putExtra("title", title);
        intent.putExtra("defaultThumbnail", defaultThumbnail);

        ActivityOptions options = ActivityOptions.makeCustomAnimation(
                EnableMultiDex.context, R.anim.slide_in_right, R.anim.slide_out_left);

        homeActivity.startActivity(intent, options.toBundle());
    }
}
