/*
 * Callbacks that deliver a user's external learning activities and ask for one activity's details
 * to be shown.
 */
package uk.co.zenretia.mentor.core.interfaces;

import uk.co.zenretia.reachlib.ExternalLearning.ExternalLearningActivity;
import uk.co.zenretia.reachlib.ExternalLearning.UserExternalLearningActivities;

public interface IExternalLearningListener {
    public void getActivitiesForUserListener(UserExternalLearningActivities result);
    public void showActivityDetails(ExternalLearningActivity activity);
}
