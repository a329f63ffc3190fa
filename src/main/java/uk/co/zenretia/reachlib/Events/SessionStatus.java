/*
 * Attendance state of an event session, read and written by Gson using the strings shown rather
 * than the constant names.
 */
package uk.co.zenretia.reachlib.Events;

import com.google.gson.annotations.SerializedName;

public enum SessionStatus
{
    @SerializedName("NotAttending")
    NOT_ATTENDING,
    @SerializedName("Attending")
    ATTENDING,
    @SerializedName("Attended")
    ATTENDED,
    @SerializedName("NotAttended")
    NOT_ATTENDED;
}
