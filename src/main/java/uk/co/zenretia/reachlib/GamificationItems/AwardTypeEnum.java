/*
 * Award kinds, with UNKNOWN for any type string that AwardType does not match; each constant maps
 * to a lowercase JSON string.
 */
package uk.co.zenretia.reachlib.GamificationItems;

import com.google.gson.annotations.SerializedName;

public enum AwardTypeEnum {

    @SerializedName("unknown") UNKNOWN,
    @SerializedName("trophy") TROPHY,
    @SerializedName("medal") MEDAL,
    @SerializedName("badge") BADGE

}
