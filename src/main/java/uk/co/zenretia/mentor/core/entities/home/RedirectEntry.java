/*
 * Tile that sends the signed-in user through a redirect URL built by ReachService, opening it in
 * the in-app browser or an external app. An empty destination falls back to a forum address
 * derived from the stored host name.
 */
package uk.co.zenretia.mentor.core.entities.home;

import android.app.ActivityOptions;
import android.content.Intent;
import android.net.Uri;

import java.io.Serializable;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.HomeActivity;
import uk.co.zenretia.mentor.core.activities.WebBrowserActivity;
import uk.co.zenretia.mentor.core.entities.EnableMultiDex;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.reachlib.ReachService;

public class RedirectEntry extends HomeScreenEntry implements Serializable
{
    public String destination;
    public boolean useLocalBrowser;

    @Override
    public void performAction(HomeActivity homeActivity)
    {
        super.performAction(homeActivity);

        // ReachService gets the stored host name and secret; buildRedirectUrl below combines the
        // username and target into the final URL.
        ReachService reach = new ReachService(
                MyPreferences.getHostName(homeActivity),
                MyPreferences.getSecret());

        String host = MyPreferences.getHostName(homeActivity);

        String destinationUrl;
        if (destination.length() == 0)
        {
            String subdomain = host.substring(0, host.indexOf("."));
            destinationUrl = String.format("http://%s-forum.portal.example/", subdomain);
        } else {
            destinationUrl = destination;
        }

        String username = MyPreferences.getUserName(homeActivity);
        String url = reach.buildRedirectUrl(username, destinationUrl);

        if (useLocalBrowser)
        {
            Intent intent = new Intent(homeActivity, WebBrowserActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("url", url);

            ActivityOptions options = ActivityOptions.makeCustomAnimation(
                    EnableMultiDex.context, R.anim.slide_in_right, R.anim.slide_out_left);
            homeActivity.startActivity(intent, options.toBundle());
        }
        else
        {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // As in LinkEntry, the external path starts nothing when no app can handle the URL.
            if (webIntent.resolveActivity(homeActivity.getPackageManager()) != null) {
                homeActivity.startActivity(webIntent);
            }
        }
    }
}
