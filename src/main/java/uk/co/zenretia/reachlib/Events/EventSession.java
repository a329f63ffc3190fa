/*
 * One session of an event, with its dates, location, free seats, attendance and enrolment state,
 * plus two checks against the current time.
 */
package uk.co.zenretia.reachlib.Events;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class EventSession implements Serializable
{
    public UUID id;
    public String name;
    public Date startDate;
    public Date endDate;
    public Date cancellationDeadline;
    public String location;
    public int availableSeats;
    public String description;
    public SessionStatus status; //'Attended','NotAttended','Attending','NotAttending'
    public EnrolmentStatus enrolment;

    /**
     * Both checks compare against the clock at call time, so a session starting in one minute
     * reports false now and true later. A null startDate or cancellationDeadline throws
     * NullPointerException.
     */
    public Boolean hasSessionDatePassed()
    {
        return startDate.before(new Date());
    }

    public Boolean hasCancellationDatePassed()
    {
        return cancellationDeadline.before(new Date());
    }
}
