/*
 * Shows an event's title, its sessions in start-date order and whether the user has registered
 * interest, and lets the user register interest from the menu. onCreate binds the views, and each
 * onStart resolves the event from the UUID in the intent and redraws through updateDetails.
 * Registering builds a waiting-list enrolment request and runs it in the background. As
 * IEnrolmentListener, this activity receives enrolmentStarted and enrolmentComplete, which show a
 * progress dialog and then a result dialog. A successful request marks the event pending admin
 * approval locally, which both shows the registered notice and disables the menu action.
 */
package uk.co.zenretia.mentor.core.activities;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.adapters.EventSessionsAdapter;
import uk.co.zenretia.mentor.core.dialogs.EnrolmentDialogController;
import uk.co.zenretia.mentor.core.entities.EnableMultiDex;
import uk.co.zenretia.mentor.core.entities.catalogue.AppCatalogueItem;
import uk.co.zenretia.mentor.core.interfaces.IEnrolmentListener;
import uk.co.zenretia.mentor.core.interfaces.ISessionsAdapterListener;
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

/**
 * Activity to view the details of an event
 */
public class EventActivity extends BaseActivity implements ISessionsAdapterListener, IEnrolmentListener {
    /**
     * Intent extra key whose value must be the event's UUID.
     */
    public static final String EXTRAS_EVENT_ID = "EventActivity_Id";

    private EventUserCatalogueItem event;
    private ListView sessionsListView;
    private transient EnrolOnItemAsync enrolmentRequestAsync;
    private EventSessionsAdapter adapter;
    /**
     * Created on the first enrolmentStarted and reused for later requests.
     */
    private EnrolmentDialogController enrolmentDialogController;

    private TextView titleTextView;
    private TextView registeredForInterestTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        loadView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        final UUID eventId = (UUID) getIntent().getSerializableExtra(EventActivity.EXTRAS_EVENT_ID);

        AppCatalogueItem item = catalogueService.getCatalogue().getCatalogueItemWithId(eventId);
        // The cast assumes the id names an event; the event is read again on every start.
        event = (EventUserCatalogueItem) item.item();
        updateDetails();
    }

    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_event, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem registerForInterest = menu.findItem(R.id.action_register_interest);
        //Menu item may not be present
        if (registerForInterest != null) {
            // Registering interest is offered only for events that need no enrolment; once a
            // request succeeds the status changes and the action is disabled the next time the
            // menu is prepared.
            registerForInterest.setEnabled((event.enrolment == EnrolmentStatus.NOT_REQUIRED));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_register_interest) {
            registerInterest();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showDetails(UUID sessionId) {
        Intent intent = new Intent(this, EventSessionActivity.class);
        // EventSessionActivity receives the event id under "EventId" and the tapped session's id
        // under "SessionId".
        intent.putExtra(EventSessionActivity.EVENT_ID_EXTRA, event.id);
        intent.putExtra(EventSessionActivity.SESSION_ID_EXTRA, sessionId);

        ActivityOptions options = ActivityOptions.makeCustomAnimation(EnableMultiDex.context, R.anim.slide_in_right, R.anim.slide_out_left);
        startActivity(intent, options.toBundle());
    }

    @Override
    public void enrolmentStarted() {
        if (enrolmentDialogController==null){
            enrolmentDialogController= new EnrolmentDialogController(this);
            enrolmentDialogController.createController();
        }
        enrolmentDialogController.showController();
    }

    @Override
    public void enrolmentComplete(final EnrolmentResponse response) {
        // Relies on enrolmentStarted having run first to create the controller.
        enrolmentDialogController.hideController();

        // Dialog and view work is posted to the UI thread so it runs there whichever thread
        // delivers the callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Three outcomes: no response means the request failed, any response type other
                // than PENDING_ADMIN_APPROVAL is shown as a registration error, and only
                // PENDING_ADMIN_APPROVAL counts as success.
                if (response == null) {
                    new MaterialDialog.Builder(EventActivity.this)
                            .title(R.string.error)
                            .content(R.string.error_submitting_enrolment_request)
                            .positiveText(R.string.close)
                            .show();
                } else {
                    if (response.type != EnrolmentResponseType.PENDING_ADMIN_APPROVAL) {
                        new MaterialDialog.Builder(EventActivity.this)
                                .title(R.string.error)
                                .content(R.string.register_interest_error)
                                .positiveText(R.string.close)
                                .show();

                    } else {
                        // Updates the cached event so updateDetails shows the notice and
                        // onPrepareOptionsMenu disables the action, without reloading the
                        // catalogue.
                        event.enrolment = EnrolmentStatus.PENDING_ADMIN_APPROVAL;
                        updateDetails();
                        new MaterialDialog.Builder(EventActivity.this)
                                .title(R.string.success)
                                .content(R.string.you_have_registered_interest)
                                .positiveText(R.string.close)
                                .show();
                    }
                }
            }
        });
    }

    private class SessionComparator implements Comparator<EventSession> {
        @Override
        public int compare(EventSession lhs, EventSession rhs) {
            // Ascending by start date, so the earliest session is listed first.
            return lhs.startDate.compareTo(rhs.startDate);
        }
    }

    private void updateDetails() {
        titleTextView.setText(event.name);

        if (event.enrolment == EnrolmentStatus.PENDING_ADMIN_APPROVAL) {
            registeredForInterestTextView.setVisibility(View.VISIBLE);
        } else {
            registeredForInterestTextView.setVisibility(View.GONE);
        }

        // Sorting a copy leaves event.sessions in its stored order; the adapter then gets a
        // further copy of the sorted list.
        ArrayList<EventSession> sortedSessions = new ArrayList<EventSession>(event.sessions);
        Collections.sort(sortedSessions, new SessionComparator());

        // A new adapter is set on every call, so the list is rebuilt whenever the details are
        // refreshed.
        adapter = new EventSessionsAdapter(new ArrayList<EventSession>(sortedSessions), this);
        sessionsListView.setAdapter(adapter);
    }

    private void loadView() {
        setContentView(R.layout.activity_event);
        titleTextView = (TextView) findViewById(R.id.title_textview);
        sessionsListView = (ListView) findViewById(R.id.event_sessions_listview);
        registeredForInterestTextView = (TextView) findViewById(R.id.event_registered_for_interest_textview);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.back);
    }

    private void registerInterest() {
        // Without a connection no request is made and the no-internet message is shown instead.
        if (CommonUtils.isInternetAvailable(this)) {
            FlurryHelper.trackInterestRegistration(event.name, event.id);

            EnrolmentRequest enrolmentRequest = new EnrolmentRequest();
            enrolmentRequest.entryID = event.id;
            // Interest is sent as a waiting-list request for this event's id.
            enrolmentRequest.requestType = EnrolmentRequestType.EVENTWAITINGLIST;

            enrolmentRequestAsync = new EnrolOnItemAsync(this, this, enrolmentRequest);
            // Runs on the shared thread pool rather than AsyncTask's default serial executor, so
            // it does not queue behind other tasks.
            enrolmentRequestAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            CommonUtils.showNoInternet(this);
        }
    }
}
