/*
 * Shows a catalogue task's supporting files and the user's own submitted files, and lets the user
 * upload or delete submissions. onCreate takes the entry from the intent, builds the views, asks
 * catalogueService for the entry, and loads the files at once from the intent's copy. Most flows
 * end in getV4CatalogueEntryWithIdFinished, which stores the new entry and calls loadTaskFiles
 * again. An upload takes two steps: gatewayService posts the file, then postFileAttachmentFinished
 * records the returned ID as a FILE_REFERENCE attachment on the entry, and the entry is fetched
 * again. The refresh spinner and the add button are shared busy state: both are set before a
 * network change and released when a non-cached entry arrives while online.
 */
package uk.co.zenretia.mentor.core.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.baoyz.widget.PullRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.adapters.SupportingFilesAdapter;
import uk.co.zenretia.mentor.core.adapters.V4AttachmentAdapter;
import uk.co.zenretia.mentor.core.interfaces.IAttachmentItemListener;
import uk.co.zenretia.mentor.core.interfaces.IGetAttachmentsForTaskIdListener;
import uk.co.zenretia.mentor.core.interfaces.IGetV4CatalogueEntryListener;
import uk.co.zenretia.mentor.core.interfaces.IV4CatalogueListener;
import uk.co.zenretia.mentor.core.utils.CommonUtils;
import uk.co.zenretia.mentor.core.utils.FilePickerUtil;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.reachlib.Attachments.AttachmentFile;
import uk.co.zenretia.reachlib.Attachments.AttachmentResponse;
import uk.co.zenretia.reachlib.Attachments.Attachments;
import uk.co.zenretia.reachlib.Attachments.NewAttachmentRequest;
import uk.co.zenretia.reachlib.LrsConfigResponse;
import uk.co.zenretia.reachlib.v4Catalogue.UserAttachmentTypeEnum;
import uk.co.zenretia.reachlib.v4Catalogue.V4CatalogueEntry;
import uk.co.zenretia.reachlib.v4Catalogue.V4CatalogueEntryAttachment;
import uk.co.zenretia.reachlib.v4Catalogue.V4CatalogueEntryCompletionResponse;

/**
 * Implements four listener interfaces, so the catalogue and gateway services deliver every result
 * back into this activity.
 */
public class TaskFilesActivity extends BaseActivity implements IV4CatalogueListener, IGetAttachmentsForTaskIdListener,
        IAttachmentItemListener, IGetV4CatalogueEntryListener {
    /**
     * Intent extra that must hold a serializable V4CatalogueEntry, because onCreate reads its Id
     * straight away.
     */
    public static final String TASK_ENTRY_KEY = "TaskEntry";

    /**
     * Bundle key under which isSyncing survives the activity being recreated.
     */
    private static final String isSyncingKey = "isSyncing";

    //local
    private ArrayList<V4CatalogueEntryAttachment> userSubmission;
    /**
     * Current task entry, first taken from the intent and then replaced by each non-null entry the
     * service delivers.
     */
    private V4CatalogueEntry v4CatalogueEntry;
    /**
     * Stays null until a non-empty submission list has been shown, which is why saving and
     * restoring check it first.
     */
    private V4AttachmentAdapter v4AttachmentsAdapter;
    private ArrayList<V4CatalogueEntryAttachment> supportingFiles;
    /**
     * Saved and restored with the instance state, and on restore it decides whether the spinner
     * comes back.
     */
    private Boolean isSyncing = false;
    /**
     * Recomputed on each loadTaskFiles call; it drives both the add button and whether the
     * submissions adapter allows deleting.
     */
    private Boolean isReadOnly;


    //view components
    private PullRefreshLayout refreshFrameLayout;
    private ListView supportingFilesListview;
    private TextView supportingFilesInfoTextview;
    private TextView userSubmissionInfoTextview;
    private RecyclerView userSubmissionRecycleView;
    private Button addFilebutton;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The entry passed in by the caller, shown before any fresh copy arrives.
        v4CatalogueEntry = (V4CatalogueEntry)getIntent().getSerializableExtra(TASK_ENTRY_KEY);

       loadView();


        // The spinner is shown only when a network is available, and a later non-cached result
        // clears it.
        refreshFrameLayout.setRefreshing(CommonUtils.isInternetAvailable(this));

        // The result arrives in getV4CatalogueEntryWithIdFinished, which loads the files again
        // with the returned entry.
        catalogueService.getV4CatalogueEntryWithId(this, v4CatalogueEntry.Id, false);



        // Fills the lists from the intent's copy now, so the screen isn't empty while the request
        // is running.
        loadTaskFiles();


    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void finish() {
        super.finish();
        // Plays the slide-out animation when the screen closes.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored so that onRestoreInstanceState can bring the spinner back after the activity is
        // recreated.
        savedInstanceState.putBoolean(isSyncingKey, isSyncing);
        if(v4AttachmentsAdapter != null) {

            v4AttachmentsAdapter.saveStates(savedInstanceState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        isSyncing = savedInstanceState.getBoolean(isSyncingKey);
        if(v4AttachmentsAdapter != null) {
            v4AttachmentsAdapter.restoreStates(savedInstanceState);
        }

        // The spinner comes back only if a sync was running and a network is still available.
        refreshFrameLayout.setRefreshing(isSyncing && CommonUtils.isInternetAvailable(getApplicationContext()));
    }

    @Override
    public void deleteAttachmentFile(final AttachmentFile attachmentFile) {

    }

    @Override
    public void deleteV4AttachmentFile(final V4CatalogueEntryAttachment v4CatalogueEntryAttachment,
                                       final V4AttachmentAdapter.AttachmentCell attachmentCell) {

        // Asks first, naming the file by the text its cell already shows; choosing no does
        // nothing.
        new MaterialDialog.Builder(this)
                .title(R.string.warning)
                .content(String.format(getString(R.string.confirm_delete),
                        attachmentCell.fileNameTextView.getText()))
                .positiveText(R.string.yes)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        // Marks the screen busy; deleteAttachmentFileFinished then fetches the
                        // entry again, and the fresh result releases the button.
                        refreshFrameLayout.setRefreshing(true);
                        setAddButtonEnabled(false); //blocks button until finished
                        catalogueService.deleteCatalogueEntryAttachment(v4CatalogueEntry.Id, v4CatalogueEntryAttachment.id,
                                TaskFilesActivity.this);
                    }
                })
                .negativeText(R.string.no).show();
    }

    @Override
    public void deleteAttachmentFileFinished() {
        // Fetches the entry after a delete so the submission list no longer shows the removed
        // file.
        catalogueService.getV4CatalogueEntryWithId(this, v4CatalogueEntry.Id, true);
    }

    @Override
    public void getAttachmentsForTaskFinished(Attachments attachments, Boolean isFromCache) {
        // A cached result leaves the entry's supportingFiles as they were, and the list is redrawn
        // from them.
        if(!isFromCache) {
            v4CatalogueEntry.supportingFiles = attachments.files;
        }

        setSupportingFilesView();
    }

    @Override
    public void getAttachmentWithReferenceFinished(Uri launchUrl) {
        //This is the requested attachment URI

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The URI goes to whichever app handles ACTION_VIEW for it.
        intent.setData(launchUrl);
        startActivity(intent);
    }

    private void addFileButtonPressed() {
        // Opens the picker at once if access is already granted; otherwise
        // onRequestPermissionsResult opens it after a grant.
        if (hasPermissions()) {
            FilePickerUtil.pickFile(this);
        } else {
            requestUserPermissions();
        }
    }

    private void setAddButtonEnabled(Boolean enabled) {
        addFilebutton.setEnabled(enabled);

        // The colour follows the state, so a disabled button also looks disabled.
        addFilebutton.setTextColor(enabled? getResources().getColor(R.color.dialog_button_color) :
                getResources().getColor(R.color.gray));
    }


    @Override
    public void postAttachmentFinished() {
    }

    @Override
    public void postFileAttachmentFinished(AttachmentResponse attachmentResponse) {
        // Second step of an upload: links the gateway's new attachment ID to this catalogue entry.
        postEntryUserAttachment(attachmentResponse.ID, UserAttachmentTypeEnum.FILE_REFERENCE);
    }

    @Override
    public void postV4CatalogueEntryAttachmentFinished() {
        // Fetches the entry again so the new submission appears in the list.
        catalogueService.getV4CatalogueEntryWithId(this, v4CatalogueEntry.Id, true);
    }

    @Override
    public void getV4CatalogueEntryWithIdFinished(V4CatalogueEntry v4CatalogueEntry, Boolean isFromCache) {
        // A null result keeps the previous entry, so loadTaskFiles below still has data to show.
        if (v4CatalogueEntry != null) {
            this.v4CatalogueEntry = v4CatalogueEntry;
        }

        // Only a fresh result received while online ends the busy state; a cached result leaves
        // the spinner running until the network result arrives.
        if (!isFromCache && CommonUtils.isInternetAvailable(this)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setAddButtonEnabled(true);
                    refreshFrameLayout.setRefreshing(false);
                }
            });
        }

        // Runs for cached and fresh results alike, so the lists update twice when both arrive.
        loadTaskFiles();
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {

        boolean permissionsGranted;

        switch (permsRequestCode) {

            case 200:
                // an interrupted request delivers an empty result array
                permissionsGranted = (grantResults.length >= 3 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[2] == PackageManager.PERMISSION_GRANTED);

                // The outcome is saved whether it is true or false.
                MyPreferences.setIsUserPermissionsGranted(this, permissionsGranted);

                if (permissionsGranted) {
                    FilePickerUtil.pickFile(this);
                    return;
                }

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 1 is handled as a file picker result, and other codes go to the base
            // class.
            case FilePickerUtil.PICK_FILE_REQUEST_CODE:
                try {
                    File fileToUpload = FilePickerUtil.getFileFromResult(this, requestCode, resultCode, data);
                    // A null file means there is nothing to upload, and no error dialog is shown.
                    if (fileToUpload != null) {
                        String filename = FilePickerUtil.getFileName(this, fileToUpload);
                        String mimeType = FilePickerUtil.getMimeType(fileToUpload);
                        postAttachment(fileToUpload, filename, mimeType);
                    }
                }
                catch (Exception e) {
                    // postAttachment catches its own exceptions, so this dialog covers failures
                    // while getting the file, its name or its MIME type.
                    e.printStackTrace();

                    new MaterialDialog.Builder(this)
                            .title(R.string.error)
                            .content(R.string.error_uploading_attachment)
                            .positiveText(R.string.close)
                            .show();
                }

                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void postCatalogueEntryStatusWithIdFinished(V4CatalogueEntryCompletionResponse response) {

    }

    @Override
    public void launchFileAttachment(V4CatalogueEntryAttachment fileAttachment) {
        // The body field holds the gateway attachment ID stored by postEntryUserAttachment, looked
        // up together with the entry's externalReference.
        gatewayService.getTaskAttachmentWithReference(fileAttachment.body, v4CatalogueEntry.externalReference, this);
    }


    private void loadView() {
        // The layout must be set before the findViewById calls below can find their views.
        setContentView(R.layout.activity_task_files);

        supportingFilesListview = (ListView)findViewById(R.id.supporting_files_listview);
        supportingFilesInfoTextview = (TextView)findViewById(R.id.supporting_files_info_textview);

        userSubmissionRecycleView = (RecyclerView)findViewById(R.id.user_submissions_recycle_view);
        userSubmissionInfoTextview = (TextView)findViewById(R.id.user_submissions_info_textview);
        addFilebutton = (Button)findViewById(R.id.add_user_submission_file_button);



        setRefreshFrame();

        // The action bar shows a back title with an up arrow.
        ActionBar bar = getSupportActionBar();
        bar.setTitle(getString(R.string.back));
        bar.setDisplayHomeAsUpEnabled(true);



        supportingFilesListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are cast to AttachmentFile because this list's adapter is the
                // SupportingFilesAdapter built in setSupportingFilesView.
                final AttachmentFile supportingFileAttachment = (AttachmentFile)parent.getAdapter().getItem(position);
                getAttachment(supportingFileAttachment);
            }
        });

        addFilebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A failure when starting the picker or the permission request is only logged.
                    addFileButtonPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }


    private void setRefreshFrame() {
        refreshFrameLayout = (PullRefreshLayout)findViewById(R.id.refresh_frame_layout);
        refreshFrameLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull repeats the same two loads that onCreate starts.
                catalogueService.getV4CatalogueEntryWithId(TaskFilesActivity.this, v4CatalogueEntry.Id, false);

                loadTaskFiles();
            }
        });

        refreshFrameLayout.setRefreshStyle(0);

        refreshFrameLayout.setColor(R.color.dialog_button_color);
    }

    private void loadTaskFiles() {
        try {
            if (v4CatalogueEntry != null) {
                // Being offline counts as read-only, so uploads and deletes are blocked without a
                // connection.
                isReadOnly = !CommonUtils.isInternetAvailable(this) || v4CatalogueEntry.isReadOnly();

                // Supporting files arrive later through getAttachmentsForTaskFinished; submissions
                // are built from the entry already held.
                loadSupportingFiles();
                loadUserSubmissions();

                // Posted to the UI thread because this method is also reached from service
                // callbacks.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setAddButtonEnabled(!isReadOnly);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadSupportingFiles() {
        gatewayService.getAttachmentsForTaskId(v4CatalogueEntry.Id, this);
    }


    private void loadUserSubmissions() {
        try {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rebuilt from the entry on every load, keeping only FILE_REFERENCE
                    // attachments; other attachment types are never listed here.
                    userSubmission = new ArrayList<>();
                    for (V4CatalogueEntryAttachment attachment : v4CatalogueEntry.userAttachments) {
                        if (attachment.type == UserAttachmentTypeEnum.FILE_REFERENCE) {
                            userSubmission.add(attachment);
                        }
                    }


                    if (userSubmission.size() > 0) {
                        userSubmissionRecycleView.setVisibility(View.VISIBLE);
                        userSubmissionInfoTextview.setVisibility(View.GONE);

                        // A new adapter is made on each load, with deleting allowed only when
                        // isReadOnly was false at that moment.
                        v4AttachmentsAdapter = new V4AttachmentAdapter(userSubmission, TaskFilesActivity.this,
                                TaskFilesActivity.this, externalLearningService,
                                !isReadOnly);

                        userSubmissionRecycleView.setLayoutManager(new LinearLayoutManager(TaskFilesActivity.this));
                        userSubmissionRecycleView.setAdapter(v4AttachmentsAdapter);

                    } else {
                        // INVISIBLE keeps the list's layout space, while the info text uses GONE
                        // when hidden.
                        userSubmissionRecycleView.setVisibility(View.INVISIBLE);

                        userSubmissionInfoTextview.setVisibility(View.VISIBLE);
                        userSubmissionInfoTextview.setText(R.string.no_attachments);
                    }

                }
            });



        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setSupportingFilesView() {
        // The list is changed only when there are files; with none, its adapter and visibility
        // stay as they were.
        if(v4CatalogueEntry.supportingFiles != null && v4CatalogueEntry.supportingFiles.size() > 0) {
            SupportingFilesAdapter supportingFilesAdapter = new SupportingFilesAdapter(v4CatalogueEntry.supportingFiles, this);

            supportingFilesListview.setAdapter(supportingFilesAdapter);

            supportingFilesListview.setVisibility(View.VISIBLE);

        }
    }


    private void postEntryUserAttachment(String newAttachmentId, UserAttachmentTypeEnum type) {
        V4CatalogueEntryAttachment newAttachment = new V4CatalogueEntryAttachment();
        // The body carries the gateway attachment ID, which is how the catalogue record points to
        // the uploaded file.
        newAttachment.body = newAttachmentId;
        newAttachment.type = type;
        // Timestamped with the device's current time.
        newAttachment.setTimestampDate(new Date());

        catalogueService.postCatalogueEntryAttachment(this, v4CatalogueEntry.Id, newAttachment);
    }

    private void postAttachment(File fileToUpload, String filename, String mimeType) {
        try {
            NewAttachmentRequest newAttachmentRequest = new NewAttachmentRequest();
            // Spaces become underscores, so "my report.pdf" is sent as "my_report.pdf".
            newAttachmentRequest.fileName = filename.replace(" ", "_");
            newAttachmentRequest.mimeType = mimeType;
            newAttachmentRequest.name = "FileUpload";

            LrsConfigResponse lrsConfig = MyPreferences.getLrsConfig(this);

            // The uploader is the user ID from the LRS configuration kept in preferences.
            newAttachmentRequest.uploader = lrsConfig.UserId;
            newAttachmentRequest.file =  fileToUpload;

            // Stays busy until the upload chain ends in a fresh entry being delivered.
            refreshFrameLayout.setRefreshing(true);
            setAddButtonEnabled(false); //blocks button until finished

            // The upload is addressed by the entry's externalReference, while the catalogue calls
            // use its Id.
            gatewayService.postTaskAttachmentForCatalogueId(v4CatalogueEntry.externalReference, newAttachmentRequest, this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getAttachment(AttachmentFile attachmentFile) {
        // Looks up the supporting file by its reference within this entry's Id.
        gatewayService.getAttachmentWithReference(attachmentFile.reference, v4CatalogueEntry.Id, this);
    }


}
