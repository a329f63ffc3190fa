/*
 * Adds a content-specific status, read from key status, to the inherited ResultType outcome.
 */
package uk.co.zenretia.reachlib.Events;

import com.google.gson.annotations.SerializedName;

public class ContentEnrolmentResponse extends EnrolmentResponse
{
    @SerializedName("status")
    public ContentEnrolmentResponseType status;
}
