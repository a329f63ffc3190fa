/*
 * Lists event sessions, showing each one's schedule, location, description, available seats and
 * enrolment state. Tapping a row passes the session id to the activity, which must implement
 * ISessionsAdapterListener. Schedule text uses a single-day format or a multi-day format depending
 * on whether start and end fall on the same calendar day. Enrolment text depends on whether the
 * session has already ended.
 */
package uk.co.zenretia.mentor.core.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.interfaces.ISessionsAdapterListener;
import uk.co.zenretia.reachlib.Events.EnrolmentStatus;
import uk.co.zenretia.reachlib.Events.EventSession;

public class EventSessionsAdapter extends ArrayAdapter<EventSession> {
    Activity activity;

    ISessionsAdapterListener listener;

    /**
     * The activity is cast to the listener here, so an activity that does not implement
     * ISessionsAdapterListener fails with ClassCastException at construction.
     */
    public EventSessionsAdapter(List<EventSession> items, Activity activity) {
        super(activity, R.layout.listview_session_entry, items);

        this.activity = activity;
        this.listener = (ISessionsAdapterListener)activity;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        final EventSession session = getItem(position);

        SessionCell cell;

        // Child views are found only for a freshly inflated row; recycled rows reuse the holder
        // kept in their tag.
        if(view == null) {

            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.listview_session_entry, null);

            cell = new SessionCell();
            cell.titleView = (TextView)view.findViewById(R.id.session_title);
            cell.locationView = (TextView)view.findViewById(R.id.session_address);
            cell.descriptionView = (TextView)view.findViewById(R.id.session_description);
            cell.seatsView = (TextView)view.findViewById(R.id.session_seats);
            cell.enrolmentView = (TextView)view.findViewById(R.id.session_enrolment);

            view.setTag(cell);
        }
        else {
            cell = (SessionCell)view.getTag();
        }

        // Set the onclick action for showing details.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Captures the session bound at this position. Because the listener is replaced on
                // every bind, a recycled row reports its current session.
                listener.showDetails(session.id);

            }
        });

        // Update the session data.
        cell.titleView.setText(formattedScheduleForEventSession(session));
        cell.seatsView.setText(String.valueOf(session.availableSeats));
        cell.locationView.setText(session.location);
        cell.descriptionView.setText(session.description);
        cell.enrolmentView.setText(enrolmentTextForEventSession(session));


        return view;
    }

    /**
     * Once a session's end date has passed, the only outcomes are enrolled or not enrolled, so
     * pending approvals read as not enrolled. Sessions that have not ended also show the two
     * pending approval states.
     */
    public String enrolmentTextForEventSession(EventSession eventSession) {

        // Determine the state and appropriate display text based on the session state and current date.
        if (eventSession.endDate.before(new Date())) {

            // If the user is enrolled then let them know.
            if ( eventSession.enrolment == EnrolmentStatus.ENROLLED ) {
                return activity.getString(R.string.enrolled);
            }
            else {
                return activity.getString(R.string.not_enrolled);
            }
        }
        else {

            // If the user is enrolled then let them know.
            if ( eventSession.enrolment == EnrolmentStatus.ENROLLED ) {
                return activity.getString(R.string.enrolled);
            }
            else if ( eventSession.enrolment == EnrolmentStatus.PENDING_ADMIN_APPROVAL ) {
                return activity.getString(R.string.awaiting_approval);
            }
            else if ( eventSession.enrolment == EnrolmentStatus.PENDING_SECOND_LEVEL_APPROVAL ) {
                return activity.getString(R.string.pending_2nd_level_approval);
            }
            else {
                return activity.getString(R.string.not_enrolled);
            }
        }
    }

    private class SessionCell {

        public TextView titleView;
        public TextView locationView;
        public TextView descriptionView;
        public TextView seatsView;
        public TextView enrolmentView;
    }

    /**
     * Formats the session's time span with a medium date style and a short time style, following
     * the default locale.
     */
    public String formattedScheduleForEventSession(EventSession eventSession) {

        // Date formatter.
        DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);

        // Time formatter.
        DateFormat timeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);

        // Calendars to compare the date elements of the session.
        Calendar startCalendar = Calendar.getInstance();
        Calendar endCalendar = Calendar.getInstance();
        startCalendar.setTime(eventSession.startDate);
        endCalendar.setTime(eventSession.endDate);

        // Bool indicating if the session is a multiday event.
        boolean isMultiDayEvent = (startCalendar.get(Calendar.YEAR) != endCalendar.get(Calendar.YEAR) ||
                startCalendar.get(Calendar.DAY_OF_YEAR) != endCalendar.get(Calendar.DAY_OF_YEAR));

        // A single-day session fills a three-argument pattern with date, start time and end time.
        // A multi-day session fills a four-argument pattern that also carries the end date. Both
        // the year and the day of year must match to count as one day, so the same day of year in
        // different years is multi-day.
        return !isMultiDayEvent ?
                String.format(activity.getString(R.string.date_from_time_to_time), dateFormat.format(eventSession.startDate), timeFormat.format(eventSession.startDate), timeFormat.format(eventSession.endDate)) :
                String.format(activity.getString(R.string.date_time_to_date_time), dateFormat.format(eventSession.startDate), timeFormat.format(eventSession.startDate), dateFormat.format(eventSession.endDate), timeFormat.format(eventSession.endDate));

    }
}
