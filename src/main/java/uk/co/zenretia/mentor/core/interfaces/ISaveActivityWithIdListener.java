/*
 * Callback receiving the ExternalLearningActivityResponse once saving an external learning
 * activity has finished.
 */
package uk.co.zenretia.mentor.core.interfaces;

import uk.co.zenretia.reachlib.ExternalLearning.ExternalLearningActivityResponse;

public interface ISaveActivityWithIdListener {
    public void saveActivityFinished(ExternalLearningActivityResponse response);
}
