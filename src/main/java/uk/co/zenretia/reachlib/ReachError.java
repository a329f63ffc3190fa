/*
 * Error reply pairing a message with a ReachErrorCode.
 */
package uk.co.zenretia.reachlib;

public class ReachError {
    public String message;
    public ReachErrorCode errorCode;
}
