/*
 * Attachment kinds; Gson matches "ELAReference" or "FileReference" in an attachment's type and
 * gives null for any other string.
 */
package uk.co.zenretia.reachlib.v4Catalogue;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public enum UserAttachmentTypeEnum implements Serializable {

    @SerializedName("ELAReference")
    ELA_REFERENCE,
    @SerializedName("FileReference")
    FILE_REFERENCE
}
