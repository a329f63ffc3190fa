/*
 * Reads the JSON key "status" into a UserStatusResponseType value.
 */
package uk.co.zenretia.reachlib;

import com.google.gson.annotations.SerializedName;

import uk.co.zenretia.reachlib.Events.UserStatusResponseType;

public class UserStatusResponse {
    @SerializedName("status")
    public UserStatusResponseType status;
}
