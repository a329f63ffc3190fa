/*
 * Enrolment state held per session in EventSession.enrolment. Unlike EnrolmentResponseType, it
 * adds NotRequired, NotEnrolled and PendingUserApproval, and lacks Unenrolled and
 * NoSeatsAvailable.
 */
package uk.co.zenretia.reachlib.Events;

import com.google.gson.annotations.SerializedName;

public enum EnrolmentStatus
{
    @SerializedName("Unknown")
    UNKNOWN,
    @SerializedName("NotRequired")
    NOT_REQUIRED,
    @SerializedName("NotEnrolled")
    NOT_ENROLLED,
    @SerializedName("PendingAdminApproval")
    PENDING_ADMIN_APPROVAL,
    @SerializedName("PendingSecondLevelApproval")
    PENDING_SECOND_LEVEL_APPROVAL,
    @SerializedName("PendingUserApproval")
    PENDING_USER_APPROVAL,
    @SerializedName("Enrolled")
    ENROLLED;
}
