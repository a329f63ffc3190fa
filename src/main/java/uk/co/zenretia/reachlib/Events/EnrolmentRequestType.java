/*
 * Kind of enrolment action: a catalogue entry, an event waiting list, or registering or
 * unregistering for an event session. Each is written under its SerializedName string.
 */
package uk.co.zenretia.reachlib.Events;

import com.google.gson.annotations.SerializedName;

public enum EnrolmentRequestType
{
    @SerializedName("Unknown")
    UNKNOWN,
    @SerializedName("CatalogueEntry")
    CATALOGUEENTRY,
    @SerializedName("EventWaitingList")
    EVENTWAITINGLIST,
    @SerializedName("EventSessionRegister")
    EVENTSESSIONREGISTER,
    @SerializedName("EventSessionUnregister")
    EVENTSESSIONUNREGISTER;
}
