/*
 * Opens a task screen from the learner's home and drives its submit button, its files screen and
 * its notes screen, checking the status text, the button state and the list contents after each
 * step. Two seeded catalogue tasks are used. APPROVAL_TASK needs approval and already holds one
 * note and two supporting files; MANUAL_TASK is completed by the learner. openTask, openFiles and
 * openNotes chain one into the next, so each test starts from a task that has already loaded. File
 * tests first register picker apps, then answer the chooser through TasksTestBase.pickFile. Rows
 * of the RecyclerView are laid out by hand before they are read.
 */
package uk.co.zenretia.mentor.core.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.util.UUID;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.CommentsActivity;
import uk.co.zenretia.mentor.core.activities.HomeActivity;
import uk.co.zenretia.mentor.core.activities.TaskActivity;
import uk.co.zenretia.mentor.core.activities.TaskFilesActivity;
import uk.co.zenretia.mentor.core.services.AppGatewayService;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.reachlib.Attachments.NewAttachmentRequest;

/** A task, its files and its notes, opened from the catalogue after signing in. */
public class TaskJobsTest extends TasksTestBase
{
    /** Learner's task that needs approval, in progress, with a note and two supporting files. */
    static final UUID APPROVAL_TASK = UUID.fromString("a0000000-0000-4000-8000-000000000008");
    /** Learner's task completed by the learner, not started. */
    static final UUID MANUAL_TASK = UUID.fromString("a0000000-0000-4000-8000-000000000009");

    /**
     * Launches the task with the given id and waits until the completion status is visible, which
     * is the sign that the task has loaded.
     */
    private TaskActivity openTask(UUID id)
    {
        TaskActivity task = launch(home("learner"), id, TaskActivity.class);
        waitFor(() -> status(task).getVisibility() == View.VISIBLE);
        return task;
    }

    private static TextView status(TaskActivity task)
    {
        return (TextView) task.findViewById(R.id.completion_status_textview);
    }

    private static Button submit(TaskActivity task)
    {
        return (Button) task.findViewById(R.id.submit_button);
    }

    /**
     * Waits until the status text equals the given text exactly.
     */
    private static void waitForStatus(TaskActivity task, String text)
    {
        waitFor(() -> status(task).getText().toString().equals(text));
    }

    @Test
    public void viewTask()
    {
        TaskActivity task = openTask(APPROVAL_TASK);
        assertEquals("Workstation Assessment", ((TextView) task.findViewById(R.id.task_name_textview)).getText().toString());
        assertEquals("In progress", status(task).getText().toString());
        assertEquals("Submit", submit(task).getText().toString());
        // The task is in progress, so it can be submitted.
        assertTrue(submit(task).isEnabled());
    }

    @Test
    public void submitManualTaskCompletesIt()
    {
        TaskActivity task = openTask(MANUAL_TASK);
        assertEquals("Not started", status(task).getText().toString());
        submit(task).performClick();
        // A task completed by the learner goes straight to Completed, with no approval step.
        waitForStatus(task, "Completed");
        assertEquals("Cancel", submit(task).getText().toString());
        // Once completed, the button reads Cancel but is disabled, so a completed task cannot be
        // withdrawn.
        assertFalse(submit(task).isEnabled());
    }

    @Test
    public void submitForApprovalThenWithdraw()
    {
        TaskActivity task = openTask(APPROVAL_TASK);
        submit(task).performClick();
        // A task that needs approval moves to Pending approval, and Cancel stays enabled so the
        // submission can be withdrawn.
        waitForStatus(task, "Pending approval");
        assertEquals("Cancel", submit(task).getText().toString());
        assertTrue(submit(task).isEnabled());

        submit(task).performClick();
        // A withdrawal asks for confirmation first; confirm() answers that dialog before the
        // status goes back to In progress.
        confirm();
        waitForStatus(task, "In progress");
        assertEquals("Submit", submit(task).getText().toString());
    }

    @Test
    public void offlineSubmitSendsNothing()
    {
        TaskActivity task = openTask(APPROVAL_TASK);
        setOnline(false);
        submit(task).performClick();
        // The condition is already true; the status is then read to check that the offline tap
        // left it unchanged.
        waitFor(() -> true);
        assertEquals("In progress", status(task).getText().toString());

        setOnline(true);
        task.findViewById(R.id.notes_image_button).performClick();
        CommentsActivity notes = openNext(task, CommentsActivity.class);
        // Back online, the notes still hold only the one seeded note, so the offline submit added
        // none.
        assertEquals(1, ((ListView) notes.findViewById(R.id.comments_listview)).getAdapter().getCount());
    }

    @Test
    public void taskOpensBeforeTheLrsConfigIsStored()
    {
        HomeActivity home = home("learner");
        // With no LRS config stored, the task must still open and show its name.
        MyPreferences.setLrsConfig(home, null); // as when home has still to fetch it
        TaskActivity task = launch(home, MANUAL_TASK, TaskActivity.class);
        assertEquals("Fire Safety Notice", ((TextView) task.findViewById(R.id.task_name_textview)).getText().toString());
    }

    private TaskFilesActivity openFiles()
    {
        TaskActivity task = openTask(APPROVAL_TASK);
        task.findViewById(R.id.files_image_button).performClick();
        return openNext(task, TaskFilesActivity.class);
    }

    private static RecyclerView submissions(TaskFilesActivity files)
    {
        return (RecyclerView) files.findViewById(R.id.user_submissions_recycle_view);
    }

    private void pickFile(TaskFilesActivity files, Intent result)
    {
        // Registers a file manager and a camera app so the chooser has targets, then taps the add
        // button and answers the chooser with the result.
        installPickerApps();
        pickFile(files, files.findViewById(R.id.add_user_submission_file_button), result);
    }

    @Test
    public void supportingFilesListAndOpen()
    {
        TaskFilesActivity files = openFiles();
        ListView supporting = (ListView) files.findViewById(R.id.supporting_files_listview);
        waitFor(() -> supporting.getVisibility() == View.VISIBLE);
        assertEquals(2, supporting.getAdapter().getCount());

        supporting.performItemClick(null, 0, 0);
        assertTrue(viewed(files).getPath().endsWith("/checklist.txt"));
    }

    @Test
    public void uploadFromPickerThenOpenAndDelete() throws Exception
    {
        TaskFilesActivity files = openFiles();
        // The picked name contains a space; the list then shows it with an underscore, because
        // this app replaces spaces in uploaded names.
        File picked = writeFile(new File(files.getCacheDir(), "my checklist.txt"));
        pickFile(files, new Intent().setData(Uri.fromFile(picked)));
        waitFor(() -> submissions(files).getAdapter() != null && submissions(files).getAdapter().getItemCount() == 1);
        // A RecyclerView creates its child rows only when measured and laid out, so without these
        // two calls getChildAt(0) would be null; a 1000 by 1000 area leaves room for the row.
        submissions(files).measure(0, 0);
        submissions(files).layout(0, 0, 1000, 1000);
        View row = submissions(files).getChildAt(0);
        assertEquals("my_checklist.txt", ((TextView) row.findViewById(R.id.filename_textview)).getText().toString());

        row.findViewById(R.id.filename_layout).performClick();
        // Tapping the name starts an ACTION_VIEW whose path ends with the stored name, underscore
        // included.
        assertTrue(viewed(files).getPath().endsWith("my_checklist.txt"));

        row.findViewById(R.id.delete_imageview).performClick();
        // Deleting asks for confirmation. Once the only file is gone, the info text reports that
        // no files are attached.
        confirm();
        TextView info = (TextView) files.findViewById(R.id.user_submissions_info_textview);
        waitFor(() -> info.getVisibility() == View.VISIBLE);
        assertEquals("No files attached", info.getText().toString());
    }

    @Test
    public void openAFileWhoseNameHasASpace() throws Exception
    {
        TaskFilesActivity files = openFiles();
        // uploaded as from another client: this app puts underscores for spaces
        NewAttachmentRequest upload = new NewAttachmentRequest();
        upload.fileName = "my checklist.txt";
        upload.mimeType = "text/plain";
        upload.uploader = MyPreferences.getLrsConfig(files).UserId;
        upload.file = writeFile(new File(files.getCacheDir(), "upload.txt"));
        // The attachment is posted under the id formed from the user id, an underscore and the
        // task id, as another client would post it, so the stored name keeps its space.
        AppGatewayService.getInstance(files).postTaskAttachmentForCatalogueId(upload.uploader + "_" + APPROVAL_TASK, upload, files);
        waitFor(() -> submissions(files).getAdapter() != null && submissions(files).getAdapter().getItemCount() == 1);
        submissions(files).measure(0, 0);
        submissions(files).layout(0, 0, 1000, 1000);
        submissions(files).getChildAt(0).findViewById(R.id.filename_layout).performClick();
        // Opening it must keep the space in the viewed path and not replace it with an underscore.
        assertTrue(viewed(files).getPath().endsWith("my checklist.txt"));
    }

    @Test
    public void uploadFromCamera() throws Exception
    {
        TaskFilesActivity files = openFiles();
        // The file named tempFile is written to the external cache, and the picker answers with no
        // data, as a camera capture does; one submission must still appear.
        writeFile(new File(files.getExternalCacheDir(), "tempFile"));
        pickFile(files, null);
        waitFor(() -> submissions(files).getAdapter() != null && submissions(files).getAdapter().getItemCount() == 1);
    }

    @Test
    public void unreadablePickedFileShowsUploadError()
    {
        TaskFilesActivity files = openFiles();
        // A content URI that cannot be read makes the upload fail with an error dialog.
        pickFile(files, new Intent().setData(Uri.parse("content://nowhere/missing.pdf")));
        assertEquals("There was an error uploading the file. Please try again.", dialog().getContentView().getText().toString());
    }

    private CommentsActivity openNotes()
    {
        TaskActivity task = openTask(APPROVAL_TASK);
        task.findViewById(R.id.notes_image_button).performClick();
        return openNext(task, CommentsActivity.class);
    }

    private static ListView notesList(CommentsActivity notes)
    {
        ListView list = (ListView) notes.findViewById(R.id.comments_listview);
        // Returns the list only once it has an adapter, so callers can count and read its rows.
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private static String noteText(ListView list, int position)
    {
        // A null convertView makes the adapter build a new row for the position.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.comment_textview)).getText().toString();
    }

    @Test
    public void readAndPostNote()
    {
        CommentsActivity notes = openNotes();
        ListView list = notesList(notes);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Please attach a photo of your workstation and the completed checklist.", noteText(list, 0));

        EditText input = (EditText) notes.findViewById(R.id.comment_editText);
        input.setText("Photo to follow.");
        notes.findViewById(R.id.send_button).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The new note appears at position 0, above the seeded note, and the input box is cleared
        // after sending.
        assertEquals("Photo to follow.", noteText(list, 0));
        assertEquals("", input.getText().toString());
    }

    @Test
    public void blankNoteCannotBeSent()
    {
        CommentsActivity notes = openNotes();
        notesList(notes);
        EditText input = (EditText) notes.findViewById(R.id.comment_editText);
        Button send = (Button) notes.findViewById(R.id.send_button);
        input.setText("x");
        assertTrue(send.isEnabled());
        input.setText("   ");
        // Sending is enabled only when the text has something other than spaces; "   " disables it
        // again.
        assertFalse(send.isEnabled());
    }
}
