/*
 * Response holding one completion status, which Gson reads from the key "completion" whatever
 * field-naming policy is set.
 */
package uk.co.zenretia.reachlib.v4Catalogue;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import uk.co.zenretia.reachlib.Catalogue.CompletionStatus;

public class V4CatalogueEntryCompletionResponse implements Serializable {
    @SerializedName("completion")
    public CompletionStatus completion;
}
