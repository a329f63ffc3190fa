/*
 * Robolectric tests sign in as the learner and drive the external learning list, detail,
 * attachment and comment screens against the test server. openList opens the list from the home
 * tile and waits for its adapter. openActivity then opens one row's detail and waits until the
 * type spinner has moved past position 0, which the tests take as the activity's lookups and data
 * having loaded. Menu items are clicked through the shadow, and menuShows reads back the options
 * menu the activity built. One test changes the default time zone, and restoreTimeZone puts it
 * back after every test.
 */
package uk.co.zenretia.mentor.core.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.TimeZone;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.CommentsActivity;
import uk.co.zenretia.mentor.core.activities.ELADetailActvity;
import uk.co.zenretia.mentor.core.activities.ELAListingActivity;
import uk.co.zenretia.mentor.core.activities.HomeActivity;
import uk.co.zenretia.mentor.core.entities.home.ExternalLearningEntry;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.reachlib.LrsConfigResponse;

/** External learning, through the home tile after signing in as the learner. */
public class ExternalLearningJobsTest extends TasksTestBase
{
    /**
     * Read once when the class loads, before any test changes it.
     */
    private static final TimeZone DEFAULT_ZONE = TimeZone.getDefault();

    @After
    public void restoreTimeZone()
    {
        // Restored after every test so that later tests in the same JVM see the original zone.
        TimeZone.setDefault(DEFAULT_ZONE);
    }

    private ELAListingActivity openList()
    {
        HomeActivity home = home("learner");
        tapTile(home, ExternalLearningEntry.class);
        ELAListingActivity list = openNext(home, ELAListingActivity.class);
        waitFor(() -> listView(list).getAdapter() != null);
        return list;
    }

    private static ListView listView(ELAListingActivity list)
    {
        return (ListView) list.findViewById(R.id.external_learning_listview);
    }

    /** Opens the activity at the given row of the list (newest first). */
    private ELADetailActvity openActivity(int position)
    {
        ELAListingActivity list = openList();
        listView(list).getAdapter().getView(position, null, listView(list)).performClick();
        ELADetailActvity detail = openNext(list, ELADetailActvity.class);
        // Position 0 counts as no selection, so a later position means the activity's type has
        // been loaded and applied.
        waitFor(() -> spinner(detail, R.id.type_spinner).getSelectedItemPosition() > 0);
        return detail;
    }

    private static Spinner spinner(ELADetailActvity detail, int id)
    {
        return (Spinner) detail.findViewById(id);
    }

    /**
     * Selects by displayed text. If no item matches, it throws an AssertionError that names the
     * value, so a missing lookup fails here instead of leaving the spinner unchanged.
     */
    private static void select(Spinner spinner, String name)
    {
        for (int i = 0; i < spinner.getCount(); i++)
        {
            if (name.equals(spinner.getItemAtPosition(i).toString()))
            {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no " + name);
    }

    /** Whether the detail screen's action bar shows the menu item now. */
    private static boolean menuShows(ELADetailActvity detail, int id)
    {
        // Uses the activity's own options menu, so visibility reflects what the screen set, unlike
        // a menu built by hand.
        return shadowOf(detail).getOptionsMenu().findItem(id).isVisible();
    }

    private static void waitForStatus(ELADetailActvity detail, String status)
    {
        waitFor(() -> text(detail.getWindow().getDecorView(), R.id.approval_status_textview).equals(status));
    }

    @Test
    public void listActivities()
    {
        ELAListingActivity list = openList();
        // Two activities, newest first: a draft reading, then an approved course.
        assertEquals(2, listView(list).getAdapter().getCount());
        View first = listView(list).getAdapter().getView(0, null, listView(list));
        assertEquals("Reading: Leadership Podcast Series", text(first, R.id.title_textview));
        assertEquals("Draft", text(first, R.id.approval_status_textview));
        View second = listView(list).getAdapter().getView(1, null, listView(list));
        assertEquals("Course: Manual Handling Course", text(second, R.id.title_textview));
        assertEquals("Approved", text(second, R.id.approval_status_textview));
    }

    @Test
    public void lookupsComeFromServerWhenNoneCached()
    {
        ELAListingActivity list = openList();
        // Clearing the cached lookups before the detail opens makes the detail fetch them from the
        // server.
        list.getSharedPreferences("ExternalLearningLookupFields", Context.MODE_PRIVATE).edit().clear().commit();
        listView(list).getAdapter().getView(0, null, listView(list)).performClick();
        ELADetailActvity detail = openNext(list, ELADetailActvity.class);
        // Five entries arriving marks the fetched lookups as loaded.
        waitFor(() -> spinner(detail, R.id.type_spinner).getCount() == 5);
        // The loaded activity's own type and status are selected from the fetched entries.
        assertEquals("Reading", spinner(detail, R.id.type_spinner).getSelectedItem().toString());
        assertEquals("In progress", spinner(detail, R.id.status_spinner).getSelectedItem().toString());
    }

    @Test
    public void createAndSaveDraft()
    {
        // a device outside UTC: the time of the activity comes back from the server as typed
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        ELAListingActivity list = openList();
        shadowOf(list).clickMenuItem(R.id.action_add_external_learning_activity);
        ELADetailActvity detail = openNext(list, ELADetailActvity.class);
        // More than one entry means the lookups have arrived beyond the first, empty choice.
        waitFor(() -> spinner(detail, R.id.type_spinner).getCount() > 1);
        select(spinner(detail, R.id.type_spinner), "Webinar");
        ((EditText) detail.findViewById(R.id.title_edittext)).setText("Budgeting basics");
        ((EditText) detail.findViewById(R.id.score_edittext)).setText("90");
        ((EditText) detail.findViewById(R.id.time_of_activity_edittext)).setText("10:00");

        shadowOf(detail).clickMenuItem(R.id.action_save_draft);
        // The confirmation dialog is already showing when the click returns.
        assertEquals("Your activity has been saved.", dialog().getContentView().getText().toString());
        // The action bar title changes only once the server's reply to the save is applied.
        waitFor(() -> "Budgeting basics".equals(detail.getSupportActionBar().getTitle().toString()));
        assertEquals("10:00", text(detail.getWindow().getDecorView(), R.id.time_of_activity_edittext));
        assertEquals("Draft", text(detail.getWindow().getDecorView(), R.id.approval_status_textview));
        // Completed is selected after the save although the test never set the status spinner.
        assertEquals("Completed", spinner(detail, R.id.status_spinner).getSelectedItem().toString());
        // Submit appears only once the draft has been saved.
        assertTrue(menuShows(detail, R.id.action_submit));
    }

    @Test
    public void submitDraftThenEditIt()
    {
        ELADetailActvity detail = openActivity(0);
        assertTrue(detail.findViewById(R.id.title_edittext).isEnabled());
        shadowOf(detail).clickMenuItem(R.id.action_submit);
        waitForStatus(detail, "Pending approval");
        // After submission the fields are locked, and edit replaces submit in the menu.
        assertFalse(detail.findViewById(R.id.title_edittext).isEnabled());
        assertTrue(menuShows(detail, R.id.action_edit));
        assertFalse(menuShows(detail, R.id.action_submit));

        // Submitting leaves a dialog open, which is dismissed before the next menu click.
        dismissDialogs();
        shadowOf(detail).clickMenuItem(R.id.action_edit);
        waitForStatus(detail, "Draft");
        assertTrue(detail.findViewById(R.id.title_edittext).isEnabled());

        // the edited draft can be saved on the same screen
        dismissDialogs();
        // Save draft returns only after the edit has been applied, so the test polls for it.
        waitFor(() -> menuShows(detail, R.id.action_save_draft));
        ((EditText) detail.findViewById(R.id.title_edittext)).setText("Podcast notes");
        shadowOf(detail).clickMenuItem(R.id.action_save_draft);
        waitFor(() -> "Podcast notes".equals(detail.getSupportActionBar().getTitle().toString()));
    }

    @Test
    public void saveAfterARotationUpdatesTheSameActivity()
    {
        ELAListingActivity list = openList();
        listView(list).getAdapter().getView(0, null, listView(list)).performClick();
        // Recreating straight after setup checks that the rebuilt screen still refers to the same
        // activity when it saves.
        ActivityController<ELADetailActvity> controller = Robolectric.buildActivity(ELADetailActvity.class, nextStarted(list, ELADetailActvity.class)).setup();
        controller.recreate();
        ELADetailActvity detail = controller.get();
        waitFor(() -> spinner(detail, R.id.type_spinner).getSelectedItemPosition() > 0);
        ((EditText) detail.findViewById(R.id.title_edittext)).setText("Podcast notes");
        shadowOf(detail).clickMenuItem(R.id.action_save_draft);
        // The title updates on the existing row instead of a new activity being made.
        waitFor(() -> "Podcast notes".equals(detail.getSupportActionBar().getTitle().toString()));
    }

    @Test
    public void deleteDraft()
    {
        ELADetailActvity detail = openActivity(0);
        shadowOf(detail).clickMenuItem(R.id.action_delete);
        // Delete asks for confirmation first.
        confirm();
        waitFor(detail::isFinishing);

        // the list shows the cached activities first, then the server's
        ELAListingActivity list = openList();
        // The count is polled because the cached rows may show first, before the server's list
        // replaces them.
        waitFor(() -> listView(list).getAdapter().getCount() == 1);
    }

    @Test
    public void missingMandatoryFieldsAreListed()
    {
        ELAListingActivity list = openList();
        shadowOf(list).clickMenuItem(R.id.action_add_external_learning_activity);
        ELADetailActvity detail = openNext(list, ELADetailActvity.class);
        waitFor(() -> spinner(detail, R.id.type_spinner).getCount() > 1);
        shadowOf(detail).clickMenuItem(R.id.action_save_draft);
        // When both Type and Title are missing, each is named on its own line.
        assertEquals("The following fields are mandatory:\nType, \nTitle", dialog().getContentView().getText().toString());

        dismissDialogs();
        ((EditText) detail.findViewById(R.id.title_edittext)).setText("Budgeting basics");
        shadowOf(detail).clickMenuItem(R.id.action_save_draft);
        // With a single field missing, the message uses a different wording.
        assertEquals("Type is a mandatory field.", dialog().getContentView().getText().toString());
    }

    @Test
    public void offlineSaveSendsNothing()
    {
        ELADetailActvity detail = openActivity(0);
        setOnline(false);
        ((EditText) detail.findViewById(R.id.title_edittext)).setText("Renamed offline");
        shadowOf(detail).clickMenuItem(R.id.action_save_draft);
        waitFor(() -> true);
        // Back online, the list below loads from the server.
        setOnline(true);

        ELAListingActivity list = openList();
        View first = listView(list).getAdapter().getView(0, null, listView(list));
        // The old title shows that the offline rename never reached the server.
        assertEquals("Reading: Leadership Podcast Series", text(first, R.id.title_textview));
    }

    private static ListView attachments(ELADetailActvity detail)
    {
        return (ListView) detail.findViewById(R.id.attachments_listview);
    }

    @Test
    public void addOpenAndDeleteAttachment() throws Exception
    {
        ELADetailActvity detail = openActivity(0);
        View add = detail.findViewById(R.id.add_attachment_imagebutton);
        // The add button becomes visible only once the activity has loaded.
        waitFor(() -> add.getVisibility() == View.VISIBLE);
        installPickerApps();
        // The space in the file name checks that names keep their spaces through attaching and
        // listing.
        File picked = writeFile(new File(detail.getCacheDir(), "my notes.txt"));
        pickFile(detail, add, new Intent().setData(Uri.fromFile(picked)));
        // Both conditions are needed: the list becomes visible, and it holds exactly the new file.
        waitFor(() -> attachments(detail).getVisibility() == View.VISIBLE && attachments(detail).getAdapter().getCount() == 1);

        View row = attachments(detail).getAdapter().getView(0, null, attachments(detail));
        assertEquals("my notes.txt", text(row, R.id.filename_textview));
        // Clicking the row opens the file for viewing, and viewed returns the URI that was opened.
        attachments(detail).performItemClick(row, 0, 0);
        assertTrue(viewed(detail).getPath().endsWith("my notes.txt"));

        // Delete is pressed on the same fresh row view, then confirmed in the dialog.
        row.findViewById(R.id.delete_imageview).performClick();
        confirm();
        waitFor(() -> attachments(detail).getVisibility() != View.VISIBLE);
        // With the last file gone, the list hides and the info text takes its place.
        assertEquals("No files attached", text(detail.getWindow().getDecorView(), R.id.attachments_info_textview));
    }

    @Test
    public void unreadablePickedFileShowsUploadError()
    {
        ELADetailActvity detail = openActivity(0);
        View add = detail.findViewById(R.id.add_attachment_imagebutton);
        waitFor(() -> add.getVisibility() == View.VISIBLE);
        installPickerApps();
        // No app provides this content URI, so reading the picked file fails.
        pickFile(detail, add, new Intent().setData(Uri.parse("content://nowhere/missing.pdf")));
        assertEquals("There was an error uploading the file. Please try again.", dialog().getContentView().getText().toString());
    }

    @Test
    public void readComments()
    {
        // Row 1 is the approved course, which has one comment.
        ELADetailActvity detail = openActivity(1);
        Button comments = (Button) detail.findViewById(R.id.comments_button);
        waitFor(() -> comments.getText().toString().equals("1 comment"));
        comments.performClick();
        CommentsActivity screen = openNext(detail, CommentsActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.comments_listview);
        // The comments screen lists two rows: an attachment, then the text comment.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("certificate.pdf", text(list.getAdapter().getView(0, null, list), R.id.filename_textview));
        assertEquals("Certificate received, thanks.", text(list.getAdapter().getView(1, null, list), R.id.comment_textview));
        // The comment input is hidden for this approved activity.
        assertEquals(View.GONE, screen.findViewById(R.id.comment_input_relativeLayout).getVisibility());
    }

    @Test
    public void postComment() throws Exception
    {
        ELADetailActvity detail = openActivity(0);
        // a learner whose name is not in Latin letters
        LrsConfigResponse config = MyPreferences.getLrsConfig(detail);
        // The name in the stored agent JSON is swapped for one with non-Latin letters, and the
        // poster's name should come back from it unchanged.
        config.AgentJSON = new JSONObject(config.AgentJSON).put("name", "Łucja Żak").toString();
        MyPreferences.setLrsConfig(detail, config);
        Button comments = (Button) detail.findViewById(R.id.comments_button);
        // The draft has no comments yet.
        waitFor(() -> comments.getText().toString().equals("0 comments"));
        comments.performClick();
        CommentsActivity screen = openNext(detail, CommentsActivity.class);
        ((EditText) screen.findViewById(R.id.comment_editText)).setText("Episode 3 was the best.");
        screen.findViewById(R.id.send_button).performClick();
        ListView list = (ListView) screen.findViewById(R.id.comments_listview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("Episode 3 was the best.", text(list.getAdapter().getView(0, null, list), R.id.comment_textview));
        // The new comment shows the changed name exactly, so no character was lost in sending or
        // reading it.
        assertEquals("Łucja Żak", text(list.getAdapter().getView(0, null, list), R.id.commenter_textview));
    }
}
