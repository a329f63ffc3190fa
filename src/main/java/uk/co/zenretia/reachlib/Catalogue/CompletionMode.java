package uk.co.zenretia.reachlib.Catalogue;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Maps the JSON strings MustComplete and MustPass to the two completion rules.
 */
public enum CompletionMode implements Serializable {
    @SerializedName("MustComplete")
    MUST_COMPLETE,

    @SerializedName("MustPass")
    MUST_PASS
}
