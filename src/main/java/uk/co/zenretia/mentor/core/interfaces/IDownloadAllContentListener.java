/*
 * Callback signalling, without any result, that downloading all content has finished.
 */
package uk.co.zenretia.mentor.core.interfaces;

public interface IDownloadAllContentListener {

    public void downloadAllFinished();

}
