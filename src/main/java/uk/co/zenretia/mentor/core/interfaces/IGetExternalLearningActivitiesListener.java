/*
 * Callback receiving a user's external learning activities once the request for them has finished.
 */
package uk.co.zenretia.mentor.core.interfaces;

import uk.co.zenretia.reachlib.ExternalLearning.UserExternalLearningActivities;

public interface IGetExternalLearningActivitiesListener {
    public void getActivitiesForUserFinished(UserExternalLearningActivities result);
}
