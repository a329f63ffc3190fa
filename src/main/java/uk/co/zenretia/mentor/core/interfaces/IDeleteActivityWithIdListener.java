/*
 * Callback signalling, without any result, that deleting an activity has finished.
 */
package uk.co.zenretia.mentor.core.interfaces;

public interface IDeleteActivityWithIdListener {
    public void deleteActivityFinished();
}
