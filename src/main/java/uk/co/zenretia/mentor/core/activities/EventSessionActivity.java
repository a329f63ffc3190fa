/*
 * Shows one session of a catalogue event and lets the user enrol on it or cancel an enrolment from
 * the action bar. onStart reads an event id and a session id from the intent and looks them up in
 * the catalogue. The fields item, event and session then feed the text views, the menu state and
 * the enrolment requests. A menu choice goes through submitEnrolmentRequest, which checks
 * connectivity, free seats and the cancellation date before starting an EnrolOnItemAsync task. The
 * IEnrolmentListener callbacks show and then hide a progress dialog, apply the response to the
 * local session, refresh the screen and rebuild the menu.
 */
package uk.co.zenretia.mentor.core.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.dialogs.EnrolmentDialogController;
import uk.co.zenretia.mentor.core.entities.catalogue.AppCatalogueItem;
import uk.co.zenretia.mentor.core.interfaces.IEnrolmentListener;
import uk.co.zenretia.mentor.core.services.EnrolOnItemAsync;
import uk.co.zenretia.mentor.core.utils.CommonUtils;
import uk.co.zenretia.mentor.core.utils.FlurryHelper;
import uk.co.zenretia.reachlib.Events.EnrolmentRequest;
import uk.co.zenretia.reachlib.Events.EnrolmentRequestType;
import uk.co.zenretia.reachlib.Events.EnrolmentResponse;
import uk.co.zenretia.reachlib.Events.EnrolmentResponseType;
import uk.co.zenretia.reachlib.Events.EnrolmentStatus;
import uk.co.zenretia.reachlib.Events.EventSession;
import uk.co.zenretia.reachlib.Events.EventUserCatalogueItem;
import uk.co.zenretia.reachlib.Events.SessionStatus;

public class EventSessionActivity extends BaseActivity implements IEnrolmentListener
{
    /**
     * Both extras must hold UUIDs, since onStart casts the serializable values to UUID.
     */
    public static final String EVENT_ID_EXTRA = "EventId";
    public static final String SESSION_ID_EXTRA = "SessionId";

    private TextView sessionTitleTextView;
    private TextView sessionTimeTextView;
    private TextView sessionLocationTextView;
    private TextView sessionNotesTextView;
    private MenuItem enrolItem;
    private MenuItem cancelEnrolmentItem;
    private AppCatalogueItem item;
    private EventUserCatalogueItem event;
    private EventSession session;

    /**
     * Replaced on every accepted request, because an AsyncTask instance can be executed only once.
     */
    private transient EnrolOnItemAsync enrolmentRequestAsync;
    /**
     * Built lazily in enrolmentStarted and reused for later requests; enrolmentComplete hides it,
     * so it expects enrolmentStarted to have run first.
     */
    private EnrolmentDialogController enrolmentDialogController;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_session);
        // These views are looked up once here, and updateDisplay writes to them, so it can only
        // run after onCreate.
        sessionTitleTextView = (TextView)findViewById(R.id.session_title);
        sessionTimeTextView = (TextView)findViewById(R.id.session_time);
        sessionLocationTextView = (TextView)findViewById(R.id.session_address);
        sessionNotesTextView = (TextView)findViewById(R.id.session_description);

        ActionBar actionBar = getSupportActionBar();
        // This needs the activity theme to supply a support action bar, since the result is used
        // without a null check.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getText(R.string.session));
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The lookup is in onStart rather than onCreate, so item, event and session are read from
        // the catalogue again each time the activity becomes visible.
        UUID eventId = (UUID)getIntent().getSerializableExtra(EVENT_ID_EXTRA);
        UUID sessionId = (UUID)getIntent().getSerializableExtra(SESSION_ID_EXTRA);

        item = catalogueService.getCatalogue().getCatalogueItemWithId(eventId);
        // The cast requires the catalogue entry with this id to wrap an EventUserCatalogueItem,
        // and onPrepareOptionsMenu and updateDisplay require sessionById to return the session.
        event = (EventUserCatalogueItem)item.item();
        session = event.sessionById(sessionId);

        updateDisplay();
    }

    @Override
    public void finish()
    {
        super.finish();
        // Set after finish so closing plays the slide-to-the-right animation instead of the
        // default one.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        //Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_event_session, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        //Show the cancel option instead of the Enrol option once enrolled or pending approval
        enrolItem = menu.findItem(R.id.action_enrol);
        cancelEnrolmentItem = menu.findItem(R.id.action_cancel_enrolment);

        if (session.enrolment == EnrolmentStatus.PENDING_ADMIN_APPROVAL || session.enrolment == EnrolmentStatus.PENDING_SECOND_LEVEL_APPROVAL || session.enrolment == EnrolmentStatus.ENROLLED)
        {
            enrolItem.setEnabled(false);
            enrolItem.setVisible(false);

            // Once the cancellation date has passed, Cancel stays visible but disabled, so the
            // user still sees that they are enrolled.
            cancelEnrolmentItem.setEnabled(!session.hasCancellationDatePassed());
            cancelEnrolmentItem.setVisible(true);
        }
        else
        {
            // Re-enabling here also undoes any disabling done in submitEnrolmentRequest whenever
            // the menu is prepared again.
            enrolItem.setEnabled(true);
            enrolItem.setVisible(true);

            cancelEnrolmentItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only Enrol and Cancel are handled here; any other id, such as the home/up button, goes
        // to the superclass.
        boolean handled = true;

        if (item.getItemId() == R.id.action_enrol)
        {
            submitEnrolmentRequest(true);
        }
        else if (item.getItemId() == R.id.action_cancel_enrolment)
        {
            submitEnrolmentRequest(false);
        }
        else
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void enrolmentStarted()
    {
        if (enrolmentDialogController == null)
        {
            enrolmentDialogController = new EnrolmentDialogController(this);
            enrolmentDialogController.createController();
        }

        enrolmentDialogController.showController();
    }

    @Override
    public void enrolmentComplete(EnrolmentResponse response)
    {
        enrolmentDialogController.hideController();

        // A null response counts as a failure: the session is left as it was and the menu is not
        // rebuilt.
        if (response == null)
        {
            new MaterialDialog.Builder(this)
                .title(R.string.error)
                .content(R.string.error_submitting_enrolment_request)
                .positiveText(R.string.close)
                .show();
        }
        else
        {
            if (response.type == EnrolmentResponseType.ENROLLED)
            {
                session.enrolment = EnrolmentStatus.ENROLLED;
                session.status = SessionStatus.ATTENDING;
                // Seat counts are adjusted locally so the check in submitEnrolmentRequest sees the
                // change. For example, with 1 seat left an ENROLLED reply makes it 0, and a later
                // Enrol is refused without contacting the service.
                session.availableSeats--;
                new MaterialDialog.Builder(this)
                        .title(R.string.enrolled)
                        .content(R.string.enrolled_on_session)
                        .positiveText(R.string.close)
                        .show();
            }
            else if (response.type == EnrolmentResponseType.PENDING_ADMIN_APPROVAL)
            {
                session.enrolment = EnrolmentStatus.PENDING_ADMIN_APPROVAL;
                // A request that is pending approval also takes a seat, so its later cancellation
                // gives the seat back through the UNENROLLED branch.
                session.availableSeats--;
                new MaterialDialog.Builder(this)
                        .title(R.string.pending_enrolment)
                        .content(R.string.enrolment_request_submitted)
                        .positiveText(R.string.close)
                        .show();
            }
            else if (response.type == EnrolmentResponseType.UNENROLLED)
            {
                session.enrolment = EnrolmentStatus.NOT_ENROLLED;
                session.availableSeats++;
                new MaterialDialog.Builder(this)
                        .title(R.string.enrolment_cancelled)
                        .content(R.string.cancelled_enrolment_on_session)
                        .positiveText(R.string.close)
                        .show();
            }
            else if (response.type == EnrolmentResponseType.NO_SEATS_AVAILABLE)
            {
                // The seat count is left unchanged here. Any response type not listed changes
                // nothing, but it still refreshes the display and the menu below.
                session.enrolment = EnrolmentStatus.NOT_ENROLLED;
                new MaterialDialog.Builder(this)
                        .title(R.string.no_seats_available)
                        .content(R.string.no_seats_available_message)
                        .positiveText(R.string.close)
                        .show();
            }

            // The menu is prepared again so it offers Enrol or Cancel for the new state.
            updateDisplay();
            invalidateOptionsMenu();
        }
    }

    private void updateDisplay()
    {
        // The title comes from the parent event, and the other fields come from the session.
        sessionTitleTextView.setText(event.name);
        sessionTimeTextView.setText(formattedScheduleForEventSession(session));
        sessionLocationTextView.setText(session.location);
        sessionNotesTextView.setText(session.description);
    }

    /**
     * Formats dates and times with the default locale's MEDIUM date and SHORT time styles. A
     * session on one day fills the three placeholders of date_from_time_to_time. A session that
     * spans days fills the four placeholders of date_time_to_date_time.
     */
    public String formattedScheduleForEventSession(EventSession eventSession)
    {
        DateFormat dateFormatter = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
        DateFormat timeFormatter = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        startDate.setTime(eventSession.startDate);
        endDate.setTime(eventSession.endDate);
        String schedule;

        // Both YEAR and DAY_OF_YEAR are compared, because 1 January of two different years has the
        // same DAY_OF_YEAR of 1; the comparison uses the default time zone.
        boolean sameDay = startDate.get(Calendar.YEAR) == endDate.get(Calendar.YEAR) && startDate.get(Calendar.DAY_OF_YEAR) == endDate.get(Calendar.DAY_OF_YEAR);

        if (sameDay)
        {
            schedule = String.format(getString(R.string.date_from_time_to_time), dateFormatter.format(eventSession.startDate), timeFormatter.format(eventSession.startDate), timeFormatter.format(eventSession.endDate));
        }
        else
        {
            schedule = String.format(getString(R.string.date_time_to_date_time), dateFormatter.format(eventSession.startDate), timeFormatter.format(eventSession.startDate), dateFormatter.format(eventSession.endDate), timeFormatter.format(eventSession.endDate));
        }

        return schedule;
    }

    private void submitEnrolmentRequest(boolean enrol)
    {
        //Check we have an internet connection
        if (CommonUtils.isInternetAvailable(this))
        {
            EnrolmentRequest enrolmentRequest = new EnrolmentRequest();
            // The request names the session id, not the event id.
            enrolmentRequest.entryID = session.id;

            if (enrol)
            {
                enrolmentRequest.requestType = EnrolmentRequestType.EVENTSESSIONREGISTER;
                // Analytics are recorded as soon as the user asks, before the local checks below,
                // so a request stopped by those checks is still counted.
                FlurryHelper.trackSessionEnrolment(session.name, session.id);
            }
            else
            {
                enrolmentRequest.requestType = EnrolmentRequestType.EVENTSESSIONUNREGISTER;
                FlurryHelper.trackSessionUnenrolment(session.name, session.id);
            }

            //The current available seats could be out of date, so at this point, check the user isn't trying to enrol and we have seats available
            if (enrolmentRequest.requestType == EnrolmentRequestType.EVENTSESSIONREGISTER && session.availableSeats == 0)
            {
                new MaterialDialog.Builder(this)
                    .title(R.string.error)
                    .content(R.string.no_seats_available_message)
                    .positiveText(R.string.close)
                    .show();

                // Stays disabled only until the menu is next prepared, since onPrepareOptionsMenu
                // re-enables Enrol for a session that is not enrolled.
                enrolItem.setEnabled(false);
            }
            //The current cancellation date could be out of date, so at this point, check the user isn't trying to cancel their enrolment and the cancellation date has passed
            else if (enrolmentRequest.requestType == EnrolmentRequestType.EVENTSESSIONUNREGISTER && session.hasCancellationDatePassed())
            {
                new MaterialDialog.Builder(this)
                    .title(R.string.error)
                    .content(R.string.cancellation_date_passed)
                    .positiveText(R.string.close)
                    .show();

                // The next onPrepareOptionsMenu call also keeps this item disabled, because it
                // checks hasCancellationDatePassed too.
                cancelEnrolmentItem.setEnabled(false);
            }
            //All OK
            else
            {
                //Create an asynchronous thread to contact the enrolment service
                enrolmentRequestAsync = new EnrolOnItemAsync(this, this, enrolmentRequest);
                // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of
                // queuing behind them on the default serial executor.
                enrolmentRequestAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        else
        {
            // Without a connection nothing is tracked and no request is built.
            CommonUtils.showNoInternet(this);
        }
    }
}
