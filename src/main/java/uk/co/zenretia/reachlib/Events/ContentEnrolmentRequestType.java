/*
 * The only status a content enrolment request can carry, serialized as Enrolled.
 */
package uk.co.zenretia.reachlib.Events;

import com.google.gson.annotations.SerializedName;

public enum ContentEnrolmentRequestType
{
    @SerializedName("Enrolled")
    Enrolled
}
