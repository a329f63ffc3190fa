/*
 * Fixed set of approval states; the @SerializedName values are the lowercase strings Gson reads
 * and writes, e.g. PENDING_APPROVAL as pendingapproval.
 */
package uk.co.zenretia.reachlib.ExternalLearning;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public enum ApprovalStatusId  implements Serializable {
    @SerializedName("draft") DRAFT,
    @SerializedName("pendingapproval") PENDING_APPROVAL,
    @SerializedName("approved") APPROVED,
    @SerializedName("rejected") REJECTED
}
