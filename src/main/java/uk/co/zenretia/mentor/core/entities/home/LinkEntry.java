/*
 * Tile that opens its url either in the in-app WebBrowserActivity or in whichever external app
 * handles it, chosen by useLocalBrowser.
 */
package uk.co.zenretia.mentor.core.entities.home;

import android.content.Intent;
import android.net.Uri;

import java.io.Serializable;

import uk.co.zenretia.mentor.core.activities.HomeActivity;
import uk.co.zenretia.mentor.core.activities.WebBrowserActivity;

public class LinkEntry extends HomeScreenEntry implements Serializable
{
    public String url;
    public boolean useLocalBrowser;

    @Override
    public void performAction(HomeActivity homeActivity)
    {
        super.performAction(homeActivity);

        if (useLocalBrowser)
        {
            Intent intent = new Intent(homeActivity, WebBrowserActivity.class);
            // Lowercase "title" and "url" keys, and no custom animation on this path.
            intent.putExtra("title", title);
            intent.putExtra("url", url);
            homeActivity.startActivity(intent);
        }
        else
        {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // When no installed app can handle the URI the tap does nothing more, instead of
            // startActivity throwing ActivityNotFoundException.
            if (webIntent.resolveActivity(homeActivity.getPackageManager()) != null) {
                homeActivity.startActivity(webIntent);
            }
        }
    }
}
