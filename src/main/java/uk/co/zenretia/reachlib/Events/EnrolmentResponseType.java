/*
 * Outcomes an enrolment call can report, including pending approvals, unenrolment and no free
 * seats. With Gson, a string outside this list deserializes to null rather than UNKNOWN.
 */
package uk.co.zenretia.reachlib.Events;

import com.google.gson.annotations.SerializedName;

public enum EnrolmentResponseType
{
    @SerializedName("Unknown")
    UNKNOWN,
    @SerializedName("Enrolled")
    ENROLLED,
    @SerializedName("PendingAdminApproval")
    PENDING_ADMIN_APPROVAL,
    @SerializedName("PendingSecondLevelApproval")
    PENDING_SECOND_LEVEL_APPROVAL,
    @SerializedName("Unenrolled")
    UNENROLLED,
    @SerializedName("NoSeatsAvailable")
    NO_SEATS_AVAILABLE;
}
