/*
 * Request body whose field Gson writes under the capitalised key Status.
 */
package uk.co.zenretia.reachlib.Events;

public class ContentEnrolmentRequest
{
    public ContentEnrolmentRequestType Status;
}
