/*
 * Observer notified, without arguments, that the catalogue has been updated.
 */
package uk.co.zenretia.mentor.core.interfaces;

public interface ICatalogueObserver {
    public void notifyCatalogueUpdate();
}
