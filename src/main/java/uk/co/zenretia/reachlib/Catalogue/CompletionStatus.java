package uk.co.zenretia.reachlib.Catalogue;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Maps the capitalised JSON completion strings, such as NotAttempted and PendingApproval, to
 * constants; Gson gives null for any string not listed here.
 */
public enum CompletionStatus implements Serializable {
    @SerializedName("NotAttempted")
    NOT_ATTEMPTED,

    @SerializedName("Attempted")
    ATTEMPTED,
    
    @SerializedName("Completed")
    COMPLETED,
    
    @SerializedName("Passed")
    PASSED,

    @SerializedName("PendingApproval")
    PENDING_APPROVAL,
    
    @SerializedName("Failed")
    FAILED,
    
    @SerializedName("Rejected")
    REJECTED
}
