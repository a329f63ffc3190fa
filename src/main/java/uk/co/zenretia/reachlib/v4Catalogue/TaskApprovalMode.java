/*
 * Task completion modes; V4CatalogueEntryDeserializer matches the taskCompletionMode value against
 * these @SerializedName strings.
 */
package uk.co.zenretia.reachlib.v4Catalogue;

import com.google.gson.annotations.SerializedName;

public enum  TaskApprovalMode {
    @SerializedName("Unknown")
    UNKNOWN,
    @SerializedName("ApprovalRequired")
    APPROVAL_REQUIRED,
    @SerializedName("Manual")
    MANUAL
}
