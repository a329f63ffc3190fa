/*
 * Outcome of an enrolment call, read by Gson from the JSON key ResultType.
 */
package uk.co.zenretia.reachlib.Events;

import com.google.gson.annotations.SerializedName;

public class EnrolmentResponse
{
    @SerializedName("ResultType")
    public EnrolmentResponseType type;
}
