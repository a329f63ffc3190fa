/*
 * Account status reported for a user; each constant name matches its serialized string exactly.
 */
package uk.co.zenretia.reachlib.Events;

import com.google.gson.annotations.SerializedName;

public enum UserStatusResponseType
{
    @SerializedName("Active")
    Active,
    @SerializedName("Inactive")
    Inactive,
    @SerializedName("NotFound")
    NotFound;
}
