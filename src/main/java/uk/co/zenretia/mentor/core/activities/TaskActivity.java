/*
 * Shows a single catalogue task and lets the user submit it, withdraw a submission, or open its
 * files and notes. onCreate finds the item by the UUID extra, builds the views, fills the static
 * details from the local catalogue item and asks catalogueService for the v4 entry. The answer
 * arrives through getV4CatalogueEntryWithIdFinished, which stores it in v4CatalogueEntry and
 * drives the button, status text and menu. Submitting or cancelling posts a new completion status,
 * and postCatalogueEntryStatusWithIdFinished writes the returned status into both the entry and
 * the catalogue item, and into preferences, before redrawing. The submit button's text doubles as
 * state: "Submit" means post a completion, and anything else means confirm and revert to in
 * progress.
 */
package uk.co.zenretia.mentor.core.activities;

import android.app.ActivityOptions;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.baoyz.widget.PullRefreshLayout;
import com.squareup.picasso.Picasso;
import com.yydcdut.rxmarkdown.RxMDTextView;

import java.util.UUID;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.entities.EnableMultiDex;
import uk.co.zenretia.mentor.core.entities.catalogue.AppCatalogueItem;
import uk.co.zenretia.mentor.core.interfaces.IGetV4CatalogueEntryListener;
import uk.co.zenretia.mentor.core.interfaces.IV4CatalogueListener;
import uk.co.zenretia.mentor.core.utils.CommonUtils;
import uk.co.zenretia.mentor.core.utils.FontUtils;
import uk.co.zenretia.mentor.core.utils.MarkdownUtil;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.reachlib.Catalogue.CompletionStatus;
import uk.co.zenretia.reachlib.Catalogue.TaskCatalogueItem;
import uk.co.zenretia.reachlib.v4Catalogue.TaskApprovalMode;
import uk.co.zenretia.reachlib.v4Catalogue.V4CatalogueEntry;
import uk.co.zenretia.reachlib.v4Catalogue.V4CatalogueEntryCompletionRequest;
import uk.co.zenretia.reachlib.v4Catalogue.V4CatalogueEntryCompletionResponse;

public class TaskActivity extends BaseActivity implements IV4CatalogueListener, IGetV4CatalogueEntryListener {

    /**
     * Bundle key under which onSaveInstanceState keeps isSyncing across recreation.
     */
    private static final String isSyncingKey = "isSyncing";
    /**
     * Intent extra key; callers must put the task's UUID as a Serializable, since onCreate casts
     * it straight to UUID.
     */
    public static final String EXTRAS_ITEM_ID = "TaskActivity_ItemId";
    private TextView titleTextView;
    private TextView summaryTextview;
    private RxMDTextView taskDetailsTextview;
    private ImageView thumbnailImageView;
    private Button submissionButton;
    private PullRefreshLayout refreshFrameLayout;
    private TextView completionStatusTextView;
    private ImageButton filesImageButton, notesImageButton, actionItemsButton;
    private ScrollView scrollView;
    private AppCatalogueItem catalogueItem;
    /**
     * Null until the first getV4CatalogueEntryWithIdFinished callback; the menu titles, submit and
     * cancel all dereference it, so they need that callback to have run.
     */
    private V4CatalogueEntry v4CatalogueEntry;
    /**
     * True only when the device is online and the entry itself is not read-only; written in
     * loadV4CatalogueEntryDetails.
     */
    private Boolean isEditable;
    private Boolean isSyncing = false;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The catalogue item is resolved synchronously from the already loaded catalogue, so the
        // static details can be drawn before the network entry arrives.
        UUID itemId = (UUID) getIntent().getSerializableExtra(EXTRAS_ITEM_ID);
        catalogueItem = catalogueService.getCatalogue().getCatalogueItemWithId(itemId);
        // loadView must run first: it assigns refreshFrameLayout and every view field used by the
        // lines below.
        loadView();
        refreshFrameLayout.setRefreshing(true);
        // The spinner started above is stopped only by a non-cache result in
        // getV4CatalogueEntryWithIdFinished.
        catalogueService.getV4CatalogueEntryWithId(this, catalogueItem.id(), false);
        loadTaskDetails();
    }

    @Override
    public void finish() {
        super.finish();
        // close the activity with a different animation
        overridePendingTransition(R.anim.hold, R.anim.slide_out_down);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // loadView calls setContentView again, so every view field and click handler is replaced;
        // the entry is then re-requested and the details redrawn into the fresh views.
        loadView();
        catalogueService.getV4CatalogueEntryWithId(this, catalogueItem.id(), false);
        loadTaskDetails();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(isSyncingKey, isSyncing);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The spinner is shown again only if a sync was running and the device is still online, so
        // an offline restore does not leave it spinning.
        isSyncing = savedInstanceState.getBoolean(isSyncingKey);
        refreshFrameLayout.setRefreshing(isSyncing && CommonUtils.isInternetAvailable(getApplicationContext()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_task_item, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == R.id.action_close) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Drawable close = menu.findItem(R.id.action_close).getIcon();
        // Tints the close icon each time the menu is prepared, including after
        // supportInvalidateOptionsMenu in loadV4CatalogueEntryDetails.
        close.setColorFilter(getResources().getColor(R.color.action_bar_icon_color), PorterDuff.Mode.SRC_IN);
        return super.onPrepareOptionsMenu(menu);
    }

    private void loadView() {
        // Inflates a fresh layout each call; callers such as onConfigurationChanged rely on this
        // to rebuild the whole screen.
        setContentView(R.layout.activity_task);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        thumbnailImageView = (ImageView) findViewById(R.id.thumbnail_imageview);
        titleTextView = (TextView) findViewById(R.id.task_name_textview);
        summaryTextview = (TextView) findViewById(R.id.summary_textview);
        taskDetailsTextview = (RxMDTextView) findViewById(R.id.task_details_textview);
        completionStatusTextView = (TextView) findViewById(R.id.completion_status_textview);
        filesImageButton = (ImageButton) findViewById(R.id.files_image_button);
        notesImageButton = (ImageButton) findViewById(R.id.notes_image_button);
        actionItemsButton = (ImageButton) findViewById(R.id.action_items_image_button);
        submissionButton = (Button) findViewById(R.id.submit_button);

        setRefreshFrame();
        TextView[] boldTextViews = {titleTextView, completionStatusTextView};
        TextView[] regularTextViews = {summaryTextview, taskDetailsTextview};

        setTextViewsBoldTypeFace(boldTextViews);
        setTextViewsTypeFace(regularTextViews);
        submissionButton.setTypeface(FontUtils.getAppTypeface(getApplicationContext(), "Regular"));
        setEventHandlers();

        // Inflate the custom action bar layout
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.actionbar_item_details, null);

        // Set up the ActionBar
        ActionBar actionBar = getSupportActionBar();
        // Hides the default title and home icon so only the inflated custom layout shows in the
        // action bar.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarLayout);
    }

    private void setRefreshFrame() {
        refreshFrameLayout = (PullRefreshLayout) findViewById(R.id.refresh_frame_layout);
        // Pulling to refresh re-requests the entry; the spinner stops when a non-cache result
        // reaches getV4CatalogueEntryWithIdFinished.
        refreshFrameLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                catalogueService.getV4CatalogueEntryWithId(TaskActivity.this, catalogueItem.id(), false);
            }
        });
        refreshFrameLayout.setRefreshStyle(0);
        refreshFrameLayout.setColor(R.color.dialog_button_color);
    }

    private void setEventHandlers() {
        // Each handler catches and prints any exception, so a failure in an action is logged
        // instead of propagating out of the click.
        filesImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    filesImageButtonPressed();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        notesImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    notesImageButtonPressed();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        actionItemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    actionItemsButtonPressed();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        submissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    submissionButtonPressed();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

    }

    private void filesImageButtonPressed() {
        filesActionPressed();
    }

    private void notesImageButtonPressed() {
        notesActionPressed();
    }

    private void actionItemsButtonPressed() {
        // The action items button opens a popup that offers the same three actions as the separate
        // buttons.
        showPopupMenu(actionItemsButton);
    }

    private String getSubmissionActionMenuItemTitle() {
        // Mirrors the submit button: text "Submit" gives "Submit", any other text such as "Cancel"
        // gives "Cancel submission".
        return submissionButton.getText().equals("Submit") ? "Submit" : "Cancel submission";
    }

    private String getNotesActionMenuItemTitle() {
        // When attachments and comments are locked the wording switches to view-only;
        // getFilesActionMenuItemTitle follows the same rule.
        return v4CatalogueEntry.isAttachmentsAndCommentsLocked() ? "View notes" : "Add a note";
    }

    private String getFilesActionMenuItemTitle() {
        return v4CatalogueEntry.isAttachmentsAndCommentsLocked() ? "View files" : "Attach a file";
    }

    private void showPopupMenu(View view) {
        // creating a popup menu
        PopupMenu popupMenu = new PopupMenu(TaskActivity.this, view);
        // adding the menu items
        popupMenu.getMenu().add(Menu.FIRST, R.id.submission_action, 1, getSubmissionActionMenuItemTitle());
        // Order values 1 to 3 keep the items as submission, notes, files, which is why index 0
        // below is the submission item.
        popupMenu.getMenu().add(Menu.FIRST, R.id.notes_action, 2, getNotesActionMenuItemTitle());
        popupMenu.getMenu().add(Menu.FIRST, R.id.files_action, 3, getFilesActionMenuItemTitle());

        // Keeps the popup consistent with the button, for example while a submit is in flight or
        // once the task is completed or passed.
        if (!submissionButton.isEnabled()) {
            MenuItem submissionMenuItem = popupMenu.getMenu().getItem(0);
            submissionMenuItem.setEnabled(false);
        }

        // adding click listener
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.submission_action) {
                    // Routed through submissionButtonPressed so the popup follows the same
                    // text-based choice between submit and cancel as the button.
                    submissionButtonPressed();
                } else if (item.getItemId() == R.id.notes_action) {
                    notesActionPressed();
                } else if (item.getItemId() == R.id.files_action) {
                    filesActionPressed();
                }
                // Returning true marks every click as handled, including any id not matched above.
                return true;
            }
        });
        // displaying popup menu
        popupMenu.show();
    }

    private void submissionButtonPressed() {
        // The button text set by setSubmitButtonTitle selects the branch: "Submit" posts a
        // completion, anything else asks to cancel.
        if (submissionButton.getText().equals("Submit")) {
            submitPressed();
        } else {
            cancelPressed();
        }
    }

    private void submitPressed() {
        refreshFrameLayout.setRefreshing(true);
        // Disabled until the response redraws the button, so a second tap cannot post twice.
        setSubmitButtonEnabled(false);
        V4CatalogueEntryCompletionRequest completionStatusRequest = new V4CatalogueEntryCompletionRequest();
        // Example: a MANUAL approval mode marks the task COMPLETED at once; every other mode sends
        // PENDING_APPROVAL for someone to review.
        if (v4CatalogueEntry.taskCompletionMode == TaskApprovalMode.MANUAL) {
            completionStatusRequest.completion = CompletionStatus.COMPLETED;
        } else {
            completionStatusRequest.completion = CompletionStatus.PENDING_APPROVAL;
        }
        // The result returns through postCatalogueEntryStatusWithIdFinished, which stops the
        // spinner and resets the button.
        catalogueService.postCatalogueEntryStatusWithId(TaskActivity.this, v4CatalogueEntry.Id, completionStatusRequest);
    }

    private void cancelPressed() {
        // Only the positive button calls cancelTaskSubmission; the negative one just closes the
        // dialog and changes nothing.
        new MaterialDialog.Builder(TaskActivity.this)
                .title(R.string.warning)
                .content(R.string.confirm_task_cancellation)
                .positiveText(R.string.yes)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        cancelTaskSubmission();
                    }
                })
                .negativeText(R.string.no)
                .show();
    }

    private void filesActionPressed() {
        Intent taskFilesintent = new Intent(this, TaskFilesActivity.class);
        // The whole entry is handed over under "TaskEntry", the same key notesActionPressed uses
        // for the comments screen.
        taskFilesintent.putExtra(TaskFilesActivity.TASK_ENTRY_KEY, v4CatalogueEntry);
        ActivityOptions options = ActivityOptions.makeCustomAnimation(EnableMultiDex.context, R.anim.slide_in_right, R.anim.slide_out_left);
        startActivity(taskFilesintent, options.toBundle());
    }

    private void notesActionPressed() {
        Intent commentActivityIntent = new Intent(this, CommentsActivity.class);
        commentActivityIntent.putExtra(CommentsActivity.TASK_ENTRY_KEY, v4CatalogueEntry);
        ActivityOptions options = ActivityOptions.makeCustomAnimation(EnableMultiDex.context, R.anim.slide_in_right, R.anim.slide_out_left);
        startActivity(commentActivityIntent, options.toBundle());
    }

    private void loadTaskDetails() {
        try {
            // Draws only what the local catalogue item holds, so it works before the v4 entry is
            // known.
            if (catalogueItem != null) {
                Picasso.with(this).load(catalogueItem.item().thumbnailUrl).into(thumbnailImageView);
                titleTextView.setText(catalogueItem.item().name);
                if (catalogueItem.item().description != null) {
                    summaryTextview.setText(catalogueItem.item().description);
                } else {
                    // With no description the summary view is removed from the layout rather than
                    // shown empty.
                    summaryTextview.setVisibility(View.GONE);
                }
                // The cast assumes the item is a task; any exception here, including a failed
                // cast, is caught below and also stops the spinner.
                TaskCatalogueItem taskItem = (TaskCatalogueItem) catalogueItem.item();
                // Windows line endings are turned into plain newlines before the markdown is
                // parsed, e.g. "a\r\nb" becomes "a\nb".
                String taskDetailsString = taskItem.longDescription.replaceAll("\\r\\n", "\n");
                MarkdownUtil markdownUtil = new MarkdownUtil(EnableMultiDex.context);
                markdownUtil.parseMarkdownText(taskDetailsTextview, taskDetailsString);
            }
        } catch (Exception e) {
            refreshFrameLayout.setRefreshing(false);
            e.printStackTrace();
        }
    }

    private void loadV4CatalogueEntryDetails() {
        try {
            if (v4CatalogueEntry != null) {
                // Example: online with an entry that is not read-only gives true; offline gives
                // false whatever the entry says.
                isEditable = CommonUtils.isInternetAvailable(this) && !v4CatalogueEntry.isReadOnly();
                setSubmitButtonTitle();
                setTaskCompletionStatus();
                // Rebuilds the options menu so onPrepareOptionsMenu runs again against the new
                // entry state.
                supportInvalidateOptionsMenu();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setSubmitButtonTitle() {
        // A read-only entry shows "Cancel", enabled so the submission can be withdrawn, except
        // when the task is COMPLETED or PASSED, where the button stays disabled.
        if (v4CatalogueEntry.isReadOnly()) {
            submissionButton.setText("Cancel");
            setSubmitButtonEnabled(true);
            if (v4CatalogueEntry.completion == CompletionStatus.COMPLETED || v4CatalogueEntry.completion == CompletionStatus.PASSED) {
                setSubmitButtonEnabled(false);
            }
        } else {
            // An entry that is not read-only can always be submitted.
            submissionButton.setText("Submit");
            setSubmitButtonEnabled(true);
        }
    }

    private void setSubmitButtonEnabled(Boolean enabled) {
        submissionButton.setEnabled(enabled);
        // Disabled buttons are drawn at half opacity as a visual cue alongside setEnabled.
        submissionButton.setAlpha(enabled ? 1.0f : 0.5f);
    }

    private void cancelTaskSubmission() {
        refreshFrameLayout.setRefreshing(true);
        V4CatalogueEntryCompletionRequest completionStatusRequest = new V4CatalogueEntryCompletionRequest();
        // ATTEMPTED puts the task back to the in-progress state shown by
        // getTaskCompletionStatusText.
        completionStatusRequest.completion = CompletionStatus.ATTEMPTED;
        catalogueService.postCatalogueEntryStatusWithId(TaskActivity.this, v4CatalogueEntry.Id, completionStatusRequest);
    }

    private void setTaskCompletionStatus() {
        // runOnUiThread runs at once when already on the UI thread and otherwise posts, so this is
        // usable from service callbacks.
        TaskActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                completionStatusTextView.setVisibility(View.VISIBLE);
                completionStatusTextView.setText(getTaskCompletionStatusText(v4CatalogueEntry));
            }
        });
    }

    private void setTaskCompletionResponse(V4CatalogueEntryCompletionResponse response) {
        // Both the entry and the catalogue item are updated so this screen and anything reading
        // the catalogue agree on the status.
        v4CatalogueEntry.completion = response.completion;
        catalogueItem.item().completion = response.completion;
        // The updated entry is stored under its Id.
        MyPreferences.setV4CatalogueEntryForId(EnableMultiDex.context, v4CatalogueEntry.Id, v4CatalogueEntry);
    }

    private String getTaskCompletionStatusText(V4CatalogueEntry task) {
        // Checks each status in turn; any status not listed, COMPLETED among them, falls through
        // to the completed text.
        return task.completion == CompletionStatus.NOT_ATTEMPTED ? getString(R.string.not_started) :
                task.completion == CompletionStatus.ATTEMPTED ? getString(R.string.in_progress) :
                        task.completion == CompletionStatus.FAILED ? getString(R.string.failed) :
                                task.completion == CompletionStatus.REJECTED ? getString(R.string.rejected) :
                                        task.completion == CompletionStatus.PASSED ? getString(R.string.pass) :
                                                task.completion == CompletionStatus.PENDING_APPROVAL ? getString(R.string.pending_approval) :
                                                        getString(R.string.completed);
    }

    @Override
    public void postV4CatalogueEntryAttachmentFinished() {

    }

    @Override
    public void getV4CatalogueEntryWithIdFinished(V4CatalogueEntry v4CatalogueEntry, Boolean isFromCache) {
        // A cached result fills the screen but leaves the spinner running; only a fresh result
        // stops it.
        if (!isFromCache) {
            TaskActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    refreshFrameLayout.setRefreshing(false);
                }
            });
        }
        // The parameter shadows the field, so this.v4CatalogueEntry is needed to store it.
        this.v4CatalogueEntry = v4CatalogueEntry;
        // The network result arrives on a background thread; the views are updated on the UI
        // thread.
        TaskActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                loadV4CatalogueEntryDetails();
            }
        });
    }

    @Override
    public void postCatalogueEntryStatusWithIdFinished(V4CatalogueEntryCompletionResponse response) {
        // State is updated before redrawing so loadV4CatalogueEntryDetails reads the new
        // completion value.
        setTaskCompletionResponse(response);
        TaskActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                // Stopping the spinner and reloading resets the button text and enabled state for
                // the new status.
                refreshFrameLayout.setRefreshing(false);
                loadV4CatalogueEntryDetails();
            }
        });
    }
}
