/*
 * Callback carrying a message and an ok flag, reported through onYesto3g.
 */
package uk.co.zenretia.mentor.core.interfaces;

public interface INetwork3g {
    public void onYesto3g(String message,boolean ok);
}
