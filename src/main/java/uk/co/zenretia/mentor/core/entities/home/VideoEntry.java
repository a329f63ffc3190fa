/*
 * Tile that plays a video in VideoActivity, handing over the whole entry as the VideoEntry extra.
 */
package uk.co.zenretia.mentor.core.entities.home;

import android.content.Intent;

import java.io.Serializable;

import uk.co.zenretia.mentor.core.activities.HomeActivity;
import uk.co.zenretia.mentor.core.activities.VideoActivity;
import uk.co.zenretia.mentor.core.utils.CommonUtils;

public class VideoEntry extends HomeScreenEntry implements Serializable
{
    public String highBitrateURL, lowBitrateURL;

    @Override
    public void performAction(HomeActivity homeActivity)
    {
        super.performAction(homeActivity);

        // Offline playback is allowed only when highBitrateURL starts with "android"; when online
        // the URL is not examined, because the || stops early. The tracking in super has already
        // run in either case.
        if(CommonUtils.isInternetAvailable(homeActivity) || highBitrateURL.startsWith("android"))
        {
            Intent intent = new Intent(homeActivity, VideoActivity.class);
            intent.putExtra("VideoEntry", this);
            homeActivity.startActivity(intent);
        }
        else
        {
            CommonUtils.showNoInternet(homeActivity);
        }
    }
}
