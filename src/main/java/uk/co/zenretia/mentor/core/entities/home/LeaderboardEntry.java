/*
 * Tile that opens the leaderboard screen when a connection is available and otherwise shows an
 * offline dialog. The base tracking runs only on the online path, so an offline tap records
 * nothing.
 */
package uk.co.zenretia.mentor.core.entities.home;

import android.app.ActivityOptions;
import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.Serializable;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.HomeActivity;
import uk.co.zenretia.mentor.core.activities.LeaderboardActivity;
import uk.co.zenretia.mentor.core.entities.EnableMultiDex;
import uk.co.zenretia.mentor.core.utils.CommonUtils;

public class LeaderboardEntry extends HomeScreenEntry implements Serializable
{
    /**
     * Sent as the LeaderboardSize extra; 11 unless the entry's JSON gives another number.
     */
    public int leaderboardSize = 11;

    @Override
    public void performAction(HomeActivity homeActivity)
    {
        if (CommonUtils.isInternetAvailable(homeActivity))
        {
            super.performAction(homeActivity);

            Intent intent = new Intent(homeActivity, LeaderboardActivity.class);
            intent.putExtra("LeaderboardSize", leaderboardSize);

            ActivityOptions options = ActivityOptions.makeCustomAnimation(
                    EnableMultiDex.context, R.anim.slide_in_right, R.anim.slide_out_left);
            homeActivity.startActivity(intent, options.toBundle());
        }
        else
        {
            // Offline path: a dialog with a title, a message and a close button; no screen is
            // started.
            new MaterialDialog.Builder(homeActivity)
                    .title(R.string.cant_display_leaderboard)
                    .content(homeActivity.getString(R.string.cant_display_leaderboard_offline))
                    .positiveText(R.string.close)
                    .show();
        }
    }
}
