/*
 * Maps the server's content enrolment strings to shorter constant names, for example
 * EnrollmentPendingUserApproval to PENDING_USER_APPROVAL. With Gson, a string not listed here
 * becomes null, not UNKNOWN.
 */
package uk.co.zenretia.reachlib.Events;

import com.google.gson.annotations.SerializedName;

public enum ContentEnrolmentResponseType
{
    @SerializedName("Unknown")
    UNKNOWN,
    @SerializedName("NotEnrolled")
    NOTENROLLED,
    @SerializedName("EnrollmentPendingUserApproval")
    PENDING_USER_APPROVAL,
    @SerializedName("EnrollmentPendingApproverApproval")
    PENDING_APPROVER_APPROVAL,
    @SerializedName("Enrolled")
    ENROLLED,
    @SerializedName("EnrollmentPendingSecondLevelApproval")
    PENDING_SECOND_LEVEL_APPROVAL;
}
