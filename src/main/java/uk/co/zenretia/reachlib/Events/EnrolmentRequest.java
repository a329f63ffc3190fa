/*
 * Names an entry by UUID and the kind of enrolment action requested for it.
 */
package uk.co.zenretia.reachlib.Events;

import java.util.UUID;

public class EnrolmentRequest
{
    public UUID entryID;
    public EnrolmentRequestType requestType;
}
