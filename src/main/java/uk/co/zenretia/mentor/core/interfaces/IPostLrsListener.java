/*
 * Callback signalling, without any result, that an LRS sync has finished.
 */
package uk.co.zenretia.mentor.core.interfaces;

public interface IPostLrsListener {

    public void onLRSSyncFinished();
}
