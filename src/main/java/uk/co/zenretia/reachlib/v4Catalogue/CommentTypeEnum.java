/*
 * Comment kinds that Gson reads from "stateUpdate", "fileAttachment" and "elaAttachment";
 * V4CommentData.type holds them.
 */
package uk.co.zenretia.reachlib.v4Catalogue;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public enum CommentTypeEnum implements Serializable {

    @SerializedName("stateUpdate")
    STATE_UPDATE,
    @SerializedName("fileAttachment")
    FILE_ATTACHMENT,
    @SerializedName("elaAttachment")
    ELA_ATTACHMENT
}
