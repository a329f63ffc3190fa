/*
 * Callback receiving the ExternalLearningActivityResponse once creating an external learning
 * activity has finished.
 */
package uk.co.zenretia.mentor.core.interfaces;

import uk.co.zenretia.reachlib.ExternalLearning.ExternalLearningActivityResponse;

public interface ICreateActivityListener {

    public void createActivityFinished(ExternalLearningActivityResponse response);

}
