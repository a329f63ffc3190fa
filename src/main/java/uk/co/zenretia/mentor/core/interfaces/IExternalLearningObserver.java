/*
 * Observer notified, without arguments, that the external learning activities have changed.
 */
package uk.co.zenretia.mentor.core.interfaces;

public interface IExternalLearningObserver {
    public void notifyActivitiesUpdate();
}
