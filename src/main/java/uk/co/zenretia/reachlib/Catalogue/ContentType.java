package uk.co.zenretia.reachlib.Catalogue;

import com.google.gson.annotations.SerializedName;

/**
 * Maps the lowercase JSON type names to constants; UserCatalogueItemDeserializer matches them
 * instead by uppercasing the name.
 */
public enum ContentType {
    @SerializedName("scorm") SCORM,
    @SerializedName("file") FILE,
    @SerializedName("link") LINK,
    @SerializedName("curriculum") CURRICULUM,
    @SerializedName("tincan") TINCAN,
    @SerializedName("event") EVENT,
    @SerializedName("task") TASK,
    @SerializedName("unknown") UNKNOWN
    
}
