/*
 * Gson maps the JSON strings "added" and "removed" onto these two comment-status constants.
 */
package uk.co.zenretia.reachlib.v4Catalogue;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public enum CommentStatusEnum implements Serializable {

    @SerializedName("added")
    ADDED,
    @SerializedName("removed")
    REMOVED
}
