/*
 * Home screen entry for approvals. When it is tapped, it runs the base class action and then
 * checks for a connection. Online, it opens ApprovalListActivity and passes its title as a string
 * resource id under TITLE_KEY; offline, it opens ApprovalOfflineActivity. Both paths use the same
 * slide animation, built with EnableMultiDex.context.
 */
package uk.co.zenretia.mentor.core.approvals;

import android.app.ActivityOptions;
import android.content.Intent;

import java.io.Serializable;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.HomeActivity;
import uk.co.zenretia.mentor.core.entities.EnableMultiDex;
import uk.co.zenretia.mentor.core.entities.home.HomeScreenEntry;
import uk.co.zenretia.mentor.core.utils.CommonUtils;
import uk.co.zenretia.mentor.core.utils.ResourceHelper;

public class ApprovalEntry extends HomeScreenEntry implements Serializable {

    @Override
    public void performAction(HomeActivity activity) {
        // The base class action runs before any screen is chosen.
        super.performAction(activity);

        if (CommonUtils.isInternetAvailable(activity)) {

            Intent intent = new Intent(activity, ApprovalListActivity.class);
            // The entry's title is turned into a string resource identifier through
            // ResourceHelper, so the list screen receives an id, not the raw title.
            intent.putExtra(ApprovalListActivity.TITLE_KEY, ResourceHelper.getStringResourceIdentifier(title, activity));
            ActivityOptions options = ActivityOptions
                    .makeCustomAnimation(EnableMultiDex.context, R.anim.slide_in_right, R.anim.slide_out_left);
            activity.startActivity(intent,options.toBundle());
        }else{

            Intent intent = new Intent(activity, ApprovalOfflineActivity.class);
            ActivityOptions options = ActivityOptions
                    .makeCustomAnimation(EnableMultiDex.context, R.anim.slide_in_right, R.anim.slide_out_left);
            activity.startActivity(intent,options.toBundle());

        }
    }
}
