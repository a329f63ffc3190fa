package uk.co.zenretia.reachlib.Catalogue;

import com.google.gson.annotations.SerializedName;

/**
 * How a catalogue item is targeted at the user.
 */
public enum TargetingMode {
    /**
     * Wire names are PascalCase; anything else deserialises to null.
     */
    @SerializedName("NotDirectlyTargeted")
    NOT_DIRECTLY_TARGETED,

    @SerializedName("IsMandatory")
    IS_MANDATORY,

    @SerializedName("IsOptional")
    IS_OPTIONAL
}
