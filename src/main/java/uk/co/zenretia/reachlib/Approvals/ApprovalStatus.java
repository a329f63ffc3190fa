/*
 * Maps the capitalised status strings in JSON to constants; Gson gives null for any other string.
 */
package uk.co.zenretia.reachlib.Approvals;

import com.google.gson.annotations.SerializedName;

public enum  ApprovalStatus {
    @SerializedName("Approved")
    APPROVED,

    @SerializedName("Rejected")
    REJECTED,

    @SerializedName("Pending")
    PENDING,

    @SerializedName("Cancelled")
    CANCELLED,
}
