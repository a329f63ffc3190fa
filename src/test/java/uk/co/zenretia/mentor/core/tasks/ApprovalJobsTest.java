/*
 * Robolectric tests drive the approvals screens after a sign-in. The home tile opens the list, a
 * row opens the details with comments, and the next menu item opens the approve screen.
 * Robolectric does not hand results back between activities, so decide passes each result on by
 * hand, from the approve screen to details and then to the list. Some tests change the server's
 * state straight over HTTP to act as another approver, or point the API client at a dead port to
 * force a failed call. The helpers chain these steps, and each one waits for the new screen's
 * adapter before it returns.
 */
package uk.co.zenretia.mentor.core.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.baoyz.widget.PullRefreshLayout;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.HomeActivity;
import uk.co.zenretia.mentor.core.approvals.AddCommentActivity;
import uk.co.zenretia.mentor.core.approvals.ApprovalDetailsActivity;
import uk.co.zenretia.mentor.core.approvals.ApprovalEntry;
import uk.co.zenretia.mentor.core.approvals.ApprovalListActivity;
import uk.co.zenretia.mentor.core.approvals.ApprovalOfflineActivity;
import uk.co.zenretia.mentor.core.approvals.ApproveActivity;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.reachlib.Approvals.ApprovalAPIController;

/** Approvals, through the home tile after signing in as the approver. */
public class ApprovalJobsTest extends TasksTestBase
{
    /**
     * Waiting for an adapter ensures the rows exist before any test counts or reads them.
     */
    private ApprovalListActivity openList()
    {
        HomeActivity home = home("approver");
        tapTile(home, ApprovalEntry.class);
        ApprovalListActivity list = openNext(home, ApprovalListActivity.class);
        waitFor(() -> listView(list).getAdapter() != null);
        return list;
    }

    private static ListView listView(Activity list)
    {
        return (ListView) list.findViewById(R.id.approval_list);
    }

    /**
     * Builds a fresh row with no recycled view, so its texts show the adapter's current data. It
     * is not the view on screen, so a click on it works only through whatever the adapter sets on
     * the row itself.
     */
    private static View row(ListView list, int position)
    {
        return list.getAdapter().getView(position, null, list);
    }

    /** Opens the details of the pending approval at the given row (newest first). */
    private static ApprovalDetailsActivity openDetails(ApprovalListActivity list, int position)
    {
        row(listView(list), position).performClick();
        ApprovalDetailsActivity details = openNext(list, ApprovalDetailsActivity.class);
        ListView comments = (ListView) details.findViewById(R.id.comment_lst);
        // The comments adapter marks the details as loaded, and later asserts and decide's menu
        // click depend on it.
        waitFor(() -> comments.getAdapter() != null);
        return details;
    }

    /** Decides in the approve screen and hands its result back through details to the list. */
    private static void decide(ApprovalListActivity list, int position, String comment, int action)
    {
        ApprovalDetailsActivity details = openDetails(list, position);
        // The next menu item starts the approve screen for a result, which the hand-off below
        // needs to find again.
        shadowOf(details).clickMenuItem(R.id.action_next);
        ApproveActivity approve = openNext(details, ApproveActivity.class);
        ((EditText) approve.findViewById(R.id.approval_message)).setText(comment);
        shadowOf(approve).clickMenuItem(action);
        // The approve or reject item finishes the screen inside the click, so its result code and
        // intent are already set when they are read below.
        assertTrue(approve.isFinishing());
        // Order matters: details must receive the approve screen's result and set its own before
        // the list reads that result. getNextStartedActivityForResult recovers the request each
        // screen started.
        shadowOf(details).receiveResult(shadowOf(details).getNextStartedActivityForResult().intent,
                shadowOf(approve).getResultCode(), shadowOf(approve).getResultIntent());
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent,
                shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
    }

    /** Someone else decides the approval first, straight on the server. */
    private static void decidedElsewhere(String approval) throws Exception
    {
        // Only the approval ref varies; the rest of the body is fixed JSON posted to the local
        // test server.
        String body = "{\"params\":{\"ref\":\"10000000-0000-4000-8000-000000000002\"},\"approval\":{\"ref\":\"" + approval + "\"}}";
        Request request = new Request.Builder().url("https://localhost/approvals/AcceptApproval")
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build();
        // try-with-resources closes the response body, and the assert needs a 2xx status so that a
        // refused call fails the test here.
        try (Response response = new OkHttpClient().newCall(request).execute())
        {
            assertTrue(response.isSuccessful());
        }
    }

    @Test
    public void pendingListAndSearch()
    {
        ApprovalListActivity list = openList();
        // Three rows come back, and row 0 is the newest.
        assertEquals(3, listView(list).getAdapter().getCount());
        View first = row(listView(list), 0);
        assertEquals("First Aid Workshop - Morning session", text(first, R.id.approval_item_name));
        assertEquals("Casey Colleague", text(first, R.id.approval_user));
        assertEquals("New", text(first, R.id.approval_status));

        // A menu is built by hand and given to onCreateOptionsMenu, so the test can reach the
        // search view that the screen wires up.
        Menu menu = new MenuBuilder(list);
        list.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.menuSearch).getActionView();
        // false sets the query without submitting it, so the filtering depends on the text change
        // alone.
        search.setQuery("webinar", false);
        // One row matches "webinar", and its status shows the list also holds approvals that were
        // already decided.
        waitFor(() -> listView(list).getAdapter().getCount() == 1);
        assertEquals("Rejected", text(row(listView(list), 0), R.id.approval_status));
        // Clearing the query brings back all three rows.
        search.setQuery("", false);
        waitFor(() -> listView(list).getAdapter().getCount() == 3);
    }

    @Test
    public void nothingPendingSaysSo()
    {
        // The learner has nothing pending, so the list arrives empty.
        HomeActivity home = home("learner");
        tapTile(home, ApprovalEntry.class);
        ApprovalListActivity list = openNext(home, ApprovalListActivity.class);
        // The private field name must match the activity's; if it is renamed, the reflection
        // lookup throws.
        waitFor(() -> ReflectionHelpers.getField(list, "approvalList") != null); // the empty list has come
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_items_container).getVisibility());
        // The holder is INVISIBLE, not GONE, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, list.findViewById(R.id.approval_list_holder).getVisibility());
    }

    @Test
    public void refreshWithNothingLeftPendingSaysSo() throws Exception
    {
        ApprovalListActivity list = openList();
        // The three approvals seen in openList are each decided on the server, so a refresh finds
        // nothing left.
        for (String approval : new String[] {"approval-1", "approval-2", "approval-3"})
        {
            decidedElsewhere(approval);
        }
        PullRefreshLayout refresh = (PullRefreshLayout) list.findViewById(R.id.refresh_frame_layout);
        ((PullRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "listener")).onRefresh();
        waitFor(() -> list.findViewById(R.id.no_items_container).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, list.findViewById(R.id.approval_list_holder).getVisibility());
        // The adapter is emptied as well as hidden, so no stale rows remain behind the empty
        // message.
        assertEquals(0, listView(list).getAdapter().getCount());
    }

    @Test
    public void offlineTileOpensOfflineScreen()
    {
        HomeActivity home = home("approver");
        // Going offline before the tap makes the tile start the offline screen instead of the
        // list.
        setOnline(false);
        tapTile(home, ApprovalEntry.class);
        // Only the started intent is checked; the offline screen itself is never created.
        assertEquals(ApprovalOfflineActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void detailsWithComments()
    {
        // Row 1 is a Task, so the event section is hidden and it has one comment by the same
        // colleague.
        ApprovalDetailsActivity details = openDetails(openList(), 1);
        View screen = details.getWindow().getDecorView();
        assertEquals("Workstation Assessment", text(screen, R.id.approval_title_txt));
        assertEquals("Task", text(screen, R.id.approval_type_txt));
        assertEquals(View.GONE, details.findViewById(R.id.event_section).getVisibility());
        ListView comments = (ListView) details.findViewById(R.id.comment_lst);
        assertEquals(1, comments.getAdapter().getCount());
        View comment = comments.getAdapter().getView(0, null, comments);
        assertEquals("Checklist attached as discussed.", text(comment, R.id.approval_comment_txt));
        assertEquals("Casey Colleague", text(comment, R.id.approval_commenter_txt));
    }

    @Test
    public void approveWithoutComment()
    {
        ApprovalListActivity list = openList();
        // An empty comment is enough to approve.
        decide(list, 1, "", R.id.action_approve);
        // The row shows the decision at once, before any reload.
        assertEquals("Approved", text(row(listView(list), 1), R.id.approval_status));

        // A fresh list from the server holds one row fewer than the three before.
        ApprovalListActivity reloaded = openList();
        assertEquals(2, listView(reloaded).getAdapter().getCount());
    }

    @Test
    public void rejectNeedsComment()
    {
        ApprovalListActivity list = openList();
        ApprovalDetailsActivity details = openDetails(list, 0);
        shadowOf(details).clickMenuItem(R.id.action_next);
        ApproveActivity approve = openNext(details, ApproveActivity.class);
        Menu menu = new MenuBuilder(approve);
        approve.onCreateOptionsMenu(menu);
        // Reject stays disabled while the message is empty, and the same menu item turns enabled
        // once text is typed.
        assertFalse(menu.findItem(R.id.action_reject).isEnabled());
        ((EditText) approve.findViewById(R.id.approval_message)).setText("Fully booked, please pick the afternoon.");
        assertTrue(menu.findItem(R.id.action_reject).isEnabled());

        // decide opens row 0 again from the list with new details and approve screens; the ones
        // opened above are left behind.
        decide(list, 0, "Fully booked, please pick the afternoon.", R.id.action_reject);
        assertEquals("Rejected", text(row(listView(list), 0), R.id.approval_status));
        ApprovalDetailsActivity rejected = openDetails(list, 0);
        ListView comments = (ListView) rejected.findViewById(R.id.comment_lst);
        // The rejection text becomes the approval's first comment.
        assertEquals("Fully booked, please pick the afternoon.", text(comments.getAdapter().getView(0, null, comments), R.id.approval_comment_txt));
    }

    @Test
    public void commentStaysThroughARotation()
    {
        ApprovalDetailsActivity details = openDetails(openList(), 0);
        shadowOf(details).clickMenuItem(R.id.action_next);
        // A controller is built instead of openNext so that the approve screen can be recreated,
        // as a rotation does.
        ActivityController<ApproveActivity> approve = Robolectric.buildActivity(ApproveActivity.class, nextStarted(details, ApproveActivity.class)).setup();
        ((EditText) approve.get().findViewById(R.id.approval_message)).setText("Fully booked, please pick the afternoon.");
        approve.recreate();
        // After recreate, approve.get() is the new instance, so a new menu is built for it.
        Menu menu = new MenuBuilder(approve.get());
        approve.get().onCreateOptionsMenu(menu);
        assertEquals("Fully booked, please pick the afternoon.", text(approve.get(), R.id.approval_message));
        // Reject is enabled because the restored text counts as a typed comment.
        assertTrue(menu.findItem(R.id.action_reject).isEnabled());
    }

    @Test
    public void failedApproveSetsRowBackToPending() throws Exception
    {
        ApprovalListActivity list = openList();
        // Someone else decides approval-2 first, so the server refuses the app's decision.
        decidedElsewhere("approval-2");

        // The app's approve call for row 1 is refused by the server because the approval was
        // already decided.
        decide(list, 1, "", R.id.action_approve);
        View approved = row(listView(list), 1);
        // The row first shows Approved, before the refusal arrives.
        assertEquals("Approved", text(approved, R.id.approval_status));
        // Once the refusal arrives, the row goes back to New.
        waitFor(() -> text(row(listView(list), 1), R.id.approval_status).equals("New"));
        // The list view recycles the green row for the item now pending again.
        assertNull(listView(list).getAdapter().getView(1, approved, listView(list)).getBackground());
    }

    @Test
    public void addComment()
    {
        ApprovalListActivity list = openList();
        row(listView(list), 1).performClick();
        // A controller is used so that the details screen can be paused and resumed below.
        ActivityController<ApprovalDetailsActivity> controller = Robolectric.buildActivity(ApprovalDetailsActivity.class, nextStarted(list)).setup();
        ApprovalDetailsActivity details = controller.get();
        details.findViewById(R.id.add_comment_txt).performClick();
        AddCommentActivity add = openNext(details, AddCommentActivity.class);
        ((EditText) add.findViewById(R.id.approval_message)).setText("Photo received, thanks.");
        shadowOf(add).clickMenuItem(R.id.action_save_comment);
        // Polled, not asserted as in decide, because saving finishes the screen after the click
        // returns.
        waitFor(add::isFinishing);

        // Pause and resume make the details screen load its comments again, which is how the new
        // comment appears.
        controller.pause().resume();
        ListView comments = (ListView) details.findViewById(R.id.comment_lst);
        waitFor(() -> comments.getAdapter().getCount() == 2);
        // The new comment is appended after the existing one, at index 1.
        assertEquals("Photo received, thanks.", text(comments.getAdapter().getView(1, null, comments), R.id.approval_comment_txt));
    }

    @Test
    public void commentThatFailsToSendStaysOnScreen()
    {
        ApprovalDetailsActivity details = openDetails(openList(), 1);
        details.findViewById(R.id.add_comment_txt).performClick();
        AddCommentActivity add = openNext(details, AddCommentActivity.class);
        ((EditText) add.findViewById(R.id.approval_message)).setText("Photo received, thanks.");
        // The connection fails: nothing answers on this port.
        ApprovalAPIController.getInstance().init("https://localhost:1/approvals/", MyPreferences.getSecret());
        shadowOf(add).clickMenuItem(R.id.action_save_comment);
        // Waiting for either outcome lets the test end whichever way the save goes, and the
        // asserts then require the failure path.
        waitFor(() -> add.isFinishing() || ShadowToast.getLatestToast() != null);
        assertFalse(add.isFinishing());
        assertEquals(add.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
    }
}
