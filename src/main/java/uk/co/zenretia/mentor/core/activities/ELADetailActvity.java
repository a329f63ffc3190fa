/*
 * A form screen for viewing, creating, editing, submitting and deleting one external learning
 * activity, together with its file attachments and its comment count. An activity passed in the
 * launch intent fills the form and picks which menu actions show; with no activity the form starts
 * blank as a new draft. Saves, lookups, attachments and comments all go through asynchronous
 * service calls whose results return through the listener callbacks, and those callbacks refresh
 * the fields, the lists and the upload progress overlay. Scroll position and typed field values
 * are kept across recreation through the saved instance state.
 */
package uk.co.zenretia.mentor.core.activities;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.adapters.AttachmentsAdapter;
import uk.co.zenretia.mentor.core.adapters.V4AttachmentAdapter;
import uk.co.zenretia.mentor.core.entities.EnableMultiDex;
import uk.co.zenretia.mentor.core.interfaces.IAttachmentItemListener;
import uk.co.zenretia.mentor.core.interfaces.ICreateActivityListener;
import uk.co.zenretia.mentor.core.interfaces.IDeleteActivityWithIdListener;
import uk.co.zenretia.mentor.core.interfaces.IGetAttachmentsForActivityIdListener;
import uk.co.zenretia.mentor.core.interfaces.IGetCommentsForEntryIdListener;
import uk.co.zenretia.mentor.core.interfaces.IGetExternalLearningActivitiesListener;
import uk.co.zenretia.mentor.core.interfaces.IGetExternalLearningLookupsListener;
import uk.co.zenretia.mentor.core.interfaces.ISaveActivityWithIdListener;
import uk.co.zenretia.mentor.core.utils.CommonUtils;
import uk.co.zenretia.mentor.core.utils.FilePickerUtil;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.mentor.core.views.ApprovalStatusView;
import uk.co.zenretia.reachlib.Attachments.AttachmentFile;
import uk.co.zenretia.reachlib.Attachments.AttachmentResponse;
import uk.co.zenretia.reachlib.Attachments.Attachments;
import uk.co.zenretia.reachlib.Attachments.NewAttachmentRequest;
import uk.co.zenretia.reachlib.Comments.Comments;
import uk.co.zenretia.reachlib.ExternalLearning.ApprovalStatus;
import uk.co.zenretia.reachlib.ExternalLearning.ApprovalStatusId;
import uk.co.zenretia.reachlib.ExternalLearning.ExternalLearningActivity;
import uk.co.zenretia.reachlib.ExternalLearning.ExternalLearningActivityRequest;
import uk.co.zenretia.reachlib.ExternalLearning.ExternalLearningActivityResponse;
import uk.co.zenretia.reachlib.ExternalLearning.ExternalLearningLookupFields;
import uk.co.zenretia.reachlib.ExternalLearning.LookupField;
import uk.co.zenretia.reachlib.ExternalLearning.UserExternalLearningActivities;
import uk.co.zenretia.reachlib.LrsConfigResponse;
import uk.co.zenretia.reachlib.v4Catalogue.V4CatalogueEntryAttachment;

/**
 * Each implemented listener interface is one of the callbacks that the externalLearningService and
 * gatewayService calls below report back through, so this class is both the caller and the
 * receiver of every network result.
 */
public class ELADetailActvity extends BaseActivity implements ISaveActivityWithIdListener, IGetExternalLearningLookupsListener,
        IGetExternalLearningActivitiesListener, ICreateActivityListener, IDeleteActivityWithIdListener, IGetAttachmentsForActivityIdListener,
        IGetCommentsForEntryIdListener, IAttachmentItemListener {

    /**
     * Intent extra key under which the caller puts a serialized ExternalLearningActivity; a launch
     * without it opens a new, empty activity.
     */
    public static final String ACTIVITY_KEY = "Activity";

    // Views
    private ScrollView scrollView;
    private Spinner typeSpinner;
    private View typeBottomView;
    private EditText titleEditText;
    private EditText dateOfActivityEditText;
    private EditText timeOfActivityEditText;
    private Spinner statusSpinner;
    private View statusBottomView;
    private EditText scoreEditText;
    private EditText descriptionEditText;
    private EditText reflectionEditText;
    private TextView approvalStatusTextView;
    private ApprovalStatusView approvalStatusView;
    private LinearLayout attachmentsLayout;
    private LinearLayout commentsLayout;
    private ListView attachmentsListview;
    private TextView attachmentsInfoTextview;
    private ImageButton addAttachmentImagebutton;
    private RelativeLayout uploadingProgressBarLayout;
    private Button commentsButton;

    private SimpleDateFormat dateOfActivityFormatter;
    private SimpleDateFormat timeOfActivityFormatter;
    /**
     * Null means the screen is creating a new activity; it is set from the intent and replaced
     * from the service cache after a save or a list refresh.
     */
    private ExternalLearningActivity activity;
    /**
     * Server id used for saving and for re-reading the activity from the service cache; for a new
     * activity it stays null until createActivityFinished sets it from the response.
     */
    private UUID activityId;
    /**
     * True only when the device is online and the activity is approved or rejected; it hides the
     * add-attachment button and is passed to the attachments adapter.
     */
    private Boolean isReadOnly;
    /**
     * Kept so onSaveInstanceState can restore the action bar title without reloading the activity.
     */
    private String title;
    /**
     * Vertical scroll offset captured in onPause and applied again in onResume.
     */
    private int scrollIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initView must run first because it binds every view, reads the intent's activity and
        // creates the date formatters that the later steps use.
        initView();

        // On recreation the form is rebuilt from the bundle rather than from the activity, so
        // edits the user typed but did not save survive a rotation.
        if (savedInstanceState != null) {
            scrollIndex = savedInstanceState.getInt("scrollViewYPosition");
            typeSpinner.setSelection(savedInstanceState.getInt("typeSpinnerValue"));
            statusSpinner.setSelection(savedInstanceState.getInt("statusSpinnerValue"));
            titleEditText.setText(savedInstanceState.getString("titleEditTextValue"));
            dateOfActivityEditText.setText(savedInstanceState.getString("dateOfActivityEditTextValue"));
            this.timeOfActivityEditText.setText(savedInstanceState.getString("timeOfActivityEditTextValue"));
            this.scoreEditText.setText(savedInstanceState.getString("scoreEditTextValue"));
            this.descriptionEditText.setText(savedInstanceState.getString("descriptionEditTextValue"));
            this.reflectionEditText.setText(savedInstanceState.getString("reflectionEditTextValue"));
            isReadOnly = savedInstanceState.getBoolean("isReadOnly");
            title = savedInstanceState.getString("title");
            // The saved or just-created activity is re-read by its id, so a later save updates it
            // rather than sending no id or creating it again.
            activityId = (UUID) savedInstanceState.getSerializable("activityId");
            if (activityId != null) {
                activity = externalLearningService.getActivityForId(activityId);
            }

            setActionBar(title);
            // Attachments are requested again rather than restored, so the list always comes from
            // a fresh gateway call.
            setAttachments();

            // The activity here is the one re-read by id above, or else the one from the intent in
            // initView; with none, the screen is a new draft that has no comments section yet.
            if (activity != null) {
                setComments();
                setActivityApprovalStatus(activity.approvalStatus);
            } else {
                commentsLayout.setVisibility(View.GONE);
                setActivityApprovalStatus(ApprovalStatus.Draft());
            }
        } else {
            // First launch: fill the form from the intent's activity, or start a blank new one.
            loadActivity();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        // Every key written here must match the one read back in onCreate, otherwise that field
        // quietly restores as empty or zero.
        outState.putInt("scrollViewYPosition", scrollIndex);
        outState.putInt("typeSpinnerValue", typeSpinner.getSelectedItemPosition());
        outState.putInt("statusSpinnerValue", statusSpinner.getSelectedItemPosition());
        outState.putString("titleEditTextValue", titleEditText.getText().toString());
        outState.putString("dateOfActivityEditTextValue", dateOfActivityEditText.getText().toString());
        outState.putString("timeOfActivityEditTextValue", timeOfActivityEditText.getText().toString());
        outState.putString("scoreEditTextValue", scoreEditText.getText().toString());
        outState.putString("descriptionEditTextValue", descriptionEditText.getText().toString());
        outState.putString("reflectionEditTextValue", reflectionEditText.getText().toString());
        outState.putBoolean("isReadOnly", isReadOnly);
        outState.putString("title", title);
        outState.putSerializable("activityId", activityId);
    }

    // View Initialisation

    private void initView() {
        // The layout must be inflated before any findViewById call below, or every lookup returns
        // null.
        setContentView(R.layout.activity_external_learning_detail);

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        typeSpinner = (Spinner) findViewById(R.id.type_spinner);
        typeBottomView = findViewById(R.id.type_bottom_view);
        titleEditText = (EditText) findViewById(R.id.title_edittext);
        dateOfActivityEditText = (EditText) findViewById(R.id.date_of_activity_edittext);
        timeOfActivityEditText = (EditText) findViewById(R.id.time_of_activity_edittext);
        statusSpinner = (Spinner) findViewById(R.id.status_spinner);
        statusBottomView = findViewById(R.id.status_bottom_view);
        scoreEditText = (EditText) findViewById(R.id.score_edittext);
        descriptionEditText = (EditText) findViewById(R.id.description_edittext);
        reflectionEditText = (EditText) findViewById(R.id.reflection_edittext);
        approvalStatusTextView = (TextView) findViewById(R.id.approval_status_textview);
        approvalStatusView = (ApprovalStatusView) findViewById(R.id.approval_status_view);
        attachmentsLayout = (LinearLayout) findViewById(R.id.attachments_layout);
        commentsLayout = (LinearLayout) findViewById(R.id.comments_layout);
        attachmentsListview = (ListView) findViewById(R.id.attachments_listview);
        attachmentsInfoTextview = (TextView) findViewById(R.id.attachments_info_textview);
        addAttachmentImagebutton = (ImageButton) findViewById(R.id.add_attachment_imagebutton);
        uploadingProgressBarLayout = (RelativeLayout) findViewById(R.id.uploading_progress_bar_layout);
        commentsButton = (Button) findViewById(R.id.comments_button);

        // A missing extra yields null, which the rest of the class treats as creating a new
        // activity.
        activity = (ExternalLearningActivity) getIntent().getSerializableExtra(ACTIVITY_KEY);

        // Tapping a row asks the gateway for the file, and getAttachmentWithReferenceFinished then
        // opens it.
        attachmentsListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                AttachmentFile attachmentFile = (AttachmentFile) parent.getAdapter().getItem(position);
                getAttachment(attachmentFile);
            }
        });

        // Kept hidden until the attachment load decides, from isReadOnly, whether adding files is
        // allowed.
        addAttachmentImagebutton.setVisibility(View.INVISIBLE);
        addAttachmentImagebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ELADetailActvity.this.addAttachmentsButtonPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        commentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ELADetailActvity.this.commentButtonPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The lookup request is asynchronous, so the spinners only get their items when
        // getExternalLearningLookupFieldsFinished runs.
        setSpinners();
        // The formatters have to exist before onCreate calls loadActivity, which formats the
        // activity's date and time with them.
        setDateFormattters();
        setDateAndTimeEditTexts();

        // Keeps the keyboard closed when the screen opens, so the form is read first rather than
        // typed into.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        titleEditText.clearFocus();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting defers the scroll until after layout, because a ScrollView without measured
        // content cannot scroll to the saved offset.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.smoothScrollTo(0, scrollIndex);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Captured here so that both onSaveInstanceState and the next onResume see the position
        // the user left.
        scrollIndex = scrollView.getScrollY();
    }

    @Override
    public void finish() {
        super.finish();
        // Custom animation on finish
        overridePendingTransition(R.anim.hold, R.anim.slide_out_down);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 1 is handled as the result of the file picker: the chosen file is
            // resolved, named, typed and uploaded.
            case FilePickerUtil.PICK_FILE_REQUEST_CODE:
                try {
                    File fileToUpload = FilePickerUtil.getFileFromResult(this, requestCode, resultCode, data);
                    // A null file, as when the picker is cancelled, uploads nothing and leaves the
                    // attachment controls unchanged.
                    if (fileToUpload != null) {
                        String filename = FilePickerUtil.getFileName(this, fileToUpload);
                        String mimeType = FilePickerUtil.getMimeType(fileToUpload);
                        this.postAttachment(fileToUpload, filename, mimeType);
                    }
                } catch (Exception e) {
                    // Any failure while resolving or uploading the file is shown as an error
                    // dialog instead of being rethrown.
                    new MaterialDialog.Builder(this)
                            .title(R.string.error)
                            .content(R.string.error_uploading_attachment)
                            .positiveText(R.string.close)
                            .show();
                }
                break;

            // For any other request code the add button comes back and the upload overlay is
            // hidden before the base class handles the result.
            default:
                addAttachmentImagebutton.setVisibility(View.VISIBLE);
                uploadingProgressBarLayout.setVisibility(View.INVISIBLE);
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        switch (permsRequestCode) {

            case 200:
                // The three grant results are read by position, so this relies on the permission
                // request asking for read storage, write storage and camera in that order.
                boolean readExternalStorageAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean writeExternalStorageAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                boolean cameraAccepted = grantResults[2] == PackageManager.PERMISSION_GRANTED;

                // True only when all three permissions were granted; the stored flag is then what
                // later permission checks can read.
                Boolean allPermissionsGranted = readExternalStorageAccepted &&
                        writeExternalStorageAccepted &&
                        cameraAccepted;

                MyPreferences.setIsUserPermissionsGranted(this, allPermissionsGranted);
                // On success the picker opens at once, so the user does not have to tap add again
                // after granting.
                if (allPermissionsGranted) {
                    FilePickerUtil.pickFile(this);
                }
                break;

        }
    }

    // API Interface implementation

    @Override
    public void saveActivityFinished(ExternalLearningActivityResponse externalLearningActivityResponse) {
        // After an update the id from the response is used to re-read the activity from the
        // service cache, so the form shows the server's version, including its new approval
        // status.
        this.showActivitySavedAlert();
        this.activityId = UUID.fromString(externalLearningActivityResponse.id);
        this.activity = externalLearningService.getActivityForId(this.activityId);
        this.loadActivityDetails(this.activity);
        // Forces a refresh of the user's activity list; its callback,
        // getActivitiesForUserFinished, reloads this screen once more.
        externalLearningService.getActivitiesForUser(this, true);
    }

    @Override
    public void getExternalLearningLookupFieldsFinished(ExternalLearningLookupFields lookupFields) {
        // Called with the cached lookups and again with the fetched ones: the selections are kept
        // across the new adapters, or taken from the activity when nothing was shown before.
        LookupField selectedType = (LookupField) typeSpinner.getSelectedItem();
        LookupField selectedStatus = (LookupField) statusSpinner.getSelectedItem();

        // Set Activity Type
        List<LookupField> activityTypes = lookupFields.activityTypes;
        // A blank entry at index 0 lets the spinner start with no choice, and isInputValid rejects
        // a selection whose text is empty.
        activityTypes.add(0, LookupField.emptyLookupField());
        ArrayAdapter<LookupField> typeArrayAdapter = new ArrayAdapter<LookupField>(this, R.layout.simple_spinner_item, activityTypes);
        typeArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeArrayAdapter);

        // Set completion status
        List<LookupField> completionStates = lookupFields.completionStates;
        completionStates.add(0, LookupField.emptyLookupField());
        ArrayAdapter<LookupField> statusArrayAdapter = new ArrayAdapter<LookupField>(this, R.layout.simple_spinner_item, completionStates);
        statusArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        statusSpinner.setAdapter(statusArrayAdapter);

        if (selectedType != null) {
            setSelectSpinnerValue(typeSpinner, selectedType);
            setSelectSpinnerValue(statusSpinner, selectedStatus);
        } else if (activity != null) {
            setSelectSpinnerValue(typeSpinner, externalLearningService.getLookupFieldForActivityType(activity.type));
            setSelectSpinnerValue(statusSpinner, externalLearningService.getLookupFieldForCompletionStatus(activity.completionStatus.id));
        }
    }

    @Override
    public void getActivitiesForUserFinished(UserExternalLearningActivities userExternalLearningActivities) {
        // Response is refresh of activities for background activity refresh
        activity = externalLearningService.getActivityForId(activityId);
        // loadActivity recomputes isReadOnly and the action bar title from the refreshed activity.
        loadActivity();
        hideKeyboard();
    }

    @Override
    public void getAttachmentsForActivityFinished(Attachments attachments, Boolean isFromCache) {
        // Only a non-empty file list takes this branch; a null response, a null file list or zero
        // files all show the no-attachments text.
        if (attachments != null && attachments.files != null && attachments.files.size() > 0) {
            activity.attachments = attachments.files;
            activity.attachmentsCount = attachments.filesTotal;
            // Cached results leave the add button as it was, so it appears only once the fresh
            // server response arrives.
            if (!isFromCache) {
                this.addAttachmentImagebutton.setVisibility(!isReadOnly ? View.VISIBLE : View.INVISIBLE);
            }
            attachmentsListview.setVisibility(View.VISIBLE);
            attachmentsInfoTextview.setVisibility(View.GONE);
            // A new adapter is built on every load, using the files just copied onto activity and
            // the current read-only flag.
            AttachmentsAdapter attachmentsAdapter = new AttachmentsAdapter(activity.attachments, ELADetailActvity.this, this, isReadOnly);
            attachmentsListview.setAdapter(attachmentsAdapter);
            // The list sits inside the ScrollView, so it is sized to show every row rather than
            // scrolling on its own.
            this.setAttachmentsListviewHeightToFitContents(attachmentsAdapter);
        } else {
            // With no files the add button is still offered unless the activity is read-only.
            addAttachmentImagebutton.setVisibility(isReadOnly ? View.INVISIBLE : View.VISIBLE);
            attachmentsListview.setVisibility(View.INVISIBLE);
            attachmentsInfoTextview.setVisibility(View.VISIBLE);
            attachmentsInfoTextview.setText(R.string.no_attachments);
        }
    }

    @Override
    public void createActivityFinished(ExternalLearningActivityResponse externalLearningActivityResponse) {
        // Unlike an update, a create does not reload the form here; it waits for the list refresh
        // to supply the new activity.
        this.showActivitySavedAlert();
        this.activityId = UUID.fromString(externalLearningActivityResponse.id);
        externalLearningService.getActivitiesForUser(this, true);
    }

    @Override
    public void deleteActivityFinished() {
        // Calls the base back handling directly to leave the screen once the server confirms the
        // delete.
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_ela_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        int itemId = item.getItemId();
        // Unhandled items, such as the home-as-up arrow, fall through to the base class.
        if (itemId == R.id.action_save_draft) {
            this.saveDraftPressed();
        } else if (itemId == R.id.action_submit) {
            this.submitPressed();
        } else if (itemId == R.id.action_edit) {
            this.editPressed();
        } else if (itemId == R.id.action_delete) {
            this.deletePressed();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        ApprovalStatus currentStatus;

        // A new activity, with no activity object yet, is treated as a draft so it gets the draft
        // menu.
        if (activity != null) {
            currentStatus = activity.approvalStatus;
        } else {
            currentStatus = ApprovalStatus.Draft();
        }

        item = menu.findItem(R.id.action_save_draft);
        if (item != null) {
            // Drafts show save draft, submit and delete; approved, pending or rejected activities
            // show only edit; any other status shows none of these.
            item.setVisible(currentStatus.id == ApprovalStatusId.DRAFT);
        }

        item = menu.findItem(R.id.action_submit);
        if (item != null) {
            item.setVisible(currentStatus.id == ApprovalStatusId.DRAFT);
        }

        item = menu.findItem(R.id.action_edit);
        if (item != null) {
            item.setVisible(currentStatus.id == ApprovalStatusId.APPROVED || currentStatus.id == ApprovalStatusId.PENDING_APPROVAL || currentStatus.id == ApprovalStatusId.REJECTED);
        }

        item = menu.findItem(R.id.action_delete);
        if (item != null) {
            item.setVisible(currentStatus.id == ApprovalStatusId.DRAFT);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void setCommentsButtonTitle() {
        // For example one comment gives "1" followed by the singular comment string, and three
        // give "3" followed by the plural string.
        if (activity.comments != null) {
            if (activity.comments.size() == 1) {
                commentsButton.setText("1" + getString(R.string.comment));
            } else {
                commentsButton.setText(String.format("%s", activity.comments.size()) + getString(R.string.comments));
            }
        } else if (activity.approvalStatus.id != ApprovalStatusId.APPROVED && activity.approvalStatus.id != ApprovalStatusId.REJECTED) {
            commentsButton.setText(R.string.be_first_to_add_comment);
        } else {
            commentsButton.setText("0" + getString(R.string.comment));
        }
    }

    // Attachments
    private void getAttachment(final AttachmentFile attachmentFile) {
        // The result arrives in getAttachmentWithReferenceFinished as a Uri to open.
        gatewayService.getAttachmentWithReference(attachmentFile.reference, this.activity.id, this);
    }

    @Override
    public void deleteAttachmentFile(final AttachmentFile attachmentFile) {
        // The delete runs only after the user confirms; the file's original name is placed into
        // the confirmation text.
        new MaterialDialog.Builder(this)
                .title(R.string.warning)
                .content(String.format(getString(R.string.confirm_delete), attachmentFile.originalFileName))
                .positiveText(R.string.yes)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog,
                                        @NonNull DialogAction which) {
                        // The add button stays hidden and the progress overlay stays visible until
                        // deleteAttachmentFileFinished restores them.
                        ELADetailActvity.this.addAttachmentImagebutton.setVisibility(View.GONE);
                        ELADetailActvity.this.uploadingProgressBarLayout.setVisibility(View.VISIBLE);
                        gatewayService.deleteAttachmentWithId(activity.id, attachmentFile.reference, ELADetailActvity.this);
                    }
                })
                .negativeText(R.string.no)
                .show();
    }

    @Override
    public void deleteAttachmentFileFinished() {
        // The callback may arrive off the main thread, so the view changes are posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ELADetailActvity.this.uploadingProgressBarLayout.setVisibility(View.GONE);
                ELADetailActvity.this.addAttachmentImagebutton.setVisibility(View.VISIBLE);
            }
        });
        // Reloads the list from the gateway so the deleted file disappears.
        this.setAttachments();
    }

    @Override
    public void deleteV4AttachmentFile(final V4CatalogueEntryAttachment v4AttachmentFile, final V4AttachmentAdapter.AttachmentCell cell) {

    }

    @Override
    public void launchFileAttachment(V4CatalogueEntryAttachment attachment) {

    }

    @Override
    public void postAttachmentFinished() {
        // Undoes the uploading state set in postAttachment, then reloads the list so the new file
        // shows.
        addAttachmentImagebutton.setVisibility(View.VISIBLE);
        uploadingProgressBarLayout.setVisibility(View.INVISIBLE);
        this.setAttachments();
    }

    @Override
    public void postFileAttachmentFinished(AttachmentResponse attachmentResponse) {

    }

    @Override
    public void getAttachmentWithReferenceFinished(Uri launchUrl) {
        // The Uri opens in whichever installed app handles ACTION_VIEW for it.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setData(launchUrl);
        startActivity(viewIntent);
    }

    @Override
    public void getCommentsForEntryIdFinished(Comments comments) {
        // A null response leaves the button text unchanged but still reveals the comments section.
        if (comments != null) {
            activity.comments = comments.comments;
            activity.commentsCount = comments.commentCount;
            this.setCommentsButtonTitle();
        }
        commentsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Expects activity to be non-null, since the upload is keyed on activity.id; the add button is
     * hidden for new activities, which keeps it from being reached before the first save.
     */
    private void postAttachment(File fileToUpload, String filename, String mimeType) {
        NewAttachmentRequest newAttachmentRequest = new NewAttachmentRequest();
        newAttachmentRequest.fileName = filename;
        newAttachmentRequest.mimeType = mimeType;
        newAttachmentRequest.name = "FileUpload";
        // The uploader is the user id from the stored LRS configuration.
        LrsConfigResponse lrsConfig = MyPreferences.getLrsConfig(this);
        newAttachmentRequest.uploader = lrsConfig.UserId;
        newAttachmentRequest.file = fileToUpload;
        // The add button and overlay stay swapped until postAttachmentFinished runs, or until
        // onActivityResult handles another request code.
        addAttachmentImagebutton.setVisibility(View.GONE);
        uploadingProgressBarLayout.setVisibility(View.VISIBLE);
        gatewayService.postAttachmentForActivityId(activity.id, newAttachmentRequest, this);
    }

    private void addAttachmentsButtonPressed() {
        // With permissions already granted the picker opens directly; otherwise the request result
        // arrives in onRequestPermissionsResult.
        if (hasPermissions()) {
            FilePickerUtil.pickFile(this);
        } else {
            requestUserPermissions();
        }
    }

    private void setAttachments() {
        // A saved activity loads its files from the gateway; a new one cannot hold attachments
        // yet, so it only shows a prompt and hides the add button.
        if (activity != null) {
            gatewayService.getAttachmentsForActivityId(activity.id, this);
        } else {
            addAttachmentImagebutton.setVisibility(View.INVISIBLE);
            attachmentsListview.setVisibility(View.INVISIBLE);
            attachmentsInfoTextview.setVisibility(View.VISIBLE);
            attachmentsInfoTextview.setText(R.string.add_file_attachments);
        }
    }

    // Comments
    private void setComments() {
        // The count arrives in getCommentsForEntryIdFinished, which also sets the button text.
        gatewayService.getCommentsForId(activity.id, this);
    }

    /**
     * Launches the comments screen for this activity.
     */
    private void commentButtonPressed() {
        Intent commentActivityIntent = new Intent(this, CommentsActivity.class);
        // The whole activity object is passed so the comments screen can read its id and comments
        // without fetching them again.
        commentActivityIntent.putExtra(CommentsActivity.EXTERNAL_LEARNING_ACTIVITY_KEY, activity);
        ActivityOptions options =
                ActivityOptions.makeCustomAnimation(EnableMultiDex.context, R.anim.slide_in_up, R.anim.hold);
        startActivity(commentActivityIntent, options.toBundle());
    }

    // Private functions
    private void setActionBar(String title) {
        this.title = title;
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(title);
    }

    private void loadActivity() {

        if (this.activity != null) {
            // The id is captured here because the save and refresh paths look the activity up by
            // activityId rather than by the object.
            activityId = activity.id;
            // Offline, even approved or rejected activities are not read-only; field editing is
            // decided separately by loadActivityDetails from draft status alone.
            isReadOnly = (CommonUtils.isInternetAvailable(ELADetailActvity.this) && (activity.approvalStatus.id == ApprovalStatusId.APPROVED || activity.approvalStatus.id == ApprovalStatusId.REJECTED));
            loadActivityDetails(this.activity);
            setActionBar(this.activity.name);
        } else {
            loadNewActivity();
            isReadOnly = false;
            setActionBar(getString(R.string.new_activity));
        }

    }

    /**
     * The spinners are matched by lookup id, so this only selects values once their adapters hold
     * the lookup lists.
     */
    private void loadActivityDetails(ExternalLearningActivity activity) {
        this.setSelectSpinnerValue(typeSpinner, externalLearningService.getLookupFieldForActivityType(this.activity.type));
        this.titleEditText.setText(activity.name);
        // Both fields come from the same occurred-on value, split by the two formatters: the date
        // as a two-digit day, the full English month name and a four-digit year joined by hyphens,
        // and the time as 24-hour HH:mm.
        String dateOfActivityString = dateOfActivityFormatter.format(activity.getOccurredOnDate());
        String timeOfActivityString = timeOfActivityFormatter.format(activity.getOccurredOnDate());
        this.dateOfActivityEditText.setText(dateOfActivityString);
        this.timeOfActivityEditText.setText(timeOfActivityString);
        this.scoreEditText.setText(activity.score != null ? activity.score.toString() : "");
        this.setSelectSpinnerValue(statusSpinner, externalLearningService.getLookupFieldForCompletionStatus(this.activity.completionStatus.id));
        this.descriptionEditText.setText(activity.description);
        this.reflectionEditText.setText(activity.keyLearning);
        setActivityApprovalStatus(activity.approvalStatus);
        this.setAttachments();
        this.setComments();
        // Only drafts are editable; every other status locks all inputs and greys them.
        Boolean isEnabled = (this.activity.approvalStatus.id == ApprovalStatusId.DRAFT);
        setInputEnabledState(isEnabled);
        invalidateOptionsMenu();
    }

    private void loadNewActivity() {
        this.titleEditText.setText("");
        // A new activity defaults to the current date and time.
        String dateOfActivityString = dateOfActivityFormatter.format(new Date());
        String timeOfActivityString = timeOfActivityFormatter.format(new Date());
        this.dateOfActivityEditText.setText(dateOfActivityString);
        this.timeOfActivityEditText.setText(timeOfActivityString);
        this.scoreEditText.setText("");
        setActivityApprovalStatus(ApprovalStatus.Draft());
        this.setAttachments();
        this.commentsLayout.setVisibility(View.GONE);
        // New activities default the status spinner to the completed lookup, when the lookups are
        // already loaded.
        this.setSelectSpinnerValue(statusSpinner, externalLearningService.getLookupFieldForCompletionStatus("completed"));
    }

    private void setActivityApprovalStatus(ApprovalStatus approvalStatus) {
        this.approvalStatusTextView.setText(approvalStatus.name);
        // One fixed colour marks approved, another rejected, and a third every other status
        // including draft.
        if (approvalStatus.id == ApprovalStatusId.APPROVED) {
            this.approvalStatusView.setCircleColor(Color.parseColor("#27C24C"));
        } else if (approvalStatus.id == ApprovalStatusId.REJECTED) {
            this.approvalStatusView.setCircleColor(Color.parseColor("#e50000"));
        } else {
            this.approvalStatusView.setCircleColor(Color.parseColor("#98a6ad"));
        }
    }

    private void saveDraftPressed() {
        ExternalLearningActivityRequest draftRequest = activityRequestWithApprovalStatus(ApprovalStatusId.DRAFT);
        saveActivity(draftRequest);
    }

    private void submitPressed() {
        // Submitting sends the pending approval status id, so the approver is asked and a submitted
        // activity becomes non-editable on reload.
        ExternalLearningActivityRequest submittedRequest = activityRequestWithApprovalStatus(ApprovalStatusId.PENDING_APPROVAL);
        saveActivity(submittedRequest);
    }

    private void editPressed() {
        // Editing a non-draft activity saves it back as a draft, which re-enables the fields once
        // the reload runs.
        ExternalLearningActivityRequest draftRequest = activityRequestWithApprovalStatus(ApprovalStatusId.DRAFT);
        saveActivity(draftRequest);
    }

    private void deletePressed() {
        // Does nothing for a new activity, since there is no server id to delete.
        if (activity != null) {
            new MaterialDialog.Builder(this)
                    .title(R.string.warning)
                    .content(R.string.confirm_activity_delete)
                    .positiveText(R.string.yes)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog,
                                            @NonNull DialogAction which) {
                            externalLearningService.deleteActivityWithId(ELADetailActvity.this, activity.id);
                        }
                    })
                    .negativeText(R.string.no)
                    .show();
        }
    }

    private void saveActivity(ExternalLearningActivityRequest activityRequest) {
        // A null request means validation failed and an error dialog is already showing, so
        // nothing is sent.
        if (activityRequest != null) {
            // Inputs are locked during the request; they are unlocked only when the reload after
            // success finds a draft.
            this.setInputEnabledState(false);
            if (activity != null) {
                // An existing activity is updated by activityId; otherwise a new one is created
                // and its id arrives in createActivityFinished.
                externalLearningService.saveActivityWithId(this, activityId, activityRequest);
            } else {
                externalLearningService.createActivity(this, activityRequest);
            }
        }
    }

    private ExternalLearningActivityRequest activityRequestWithApprovalStatus(ApprovalStatusId approvalStatusId) {
        ExternalLearningActivityRequest activityRequest = null;
        Boolean inputValid = this.isInputValid();

        // Returns null so saveActivity skips the network call.
        if (inputValid == false) {
            return null;
        }
        activityRequest = new ExternalLearningActivityRequest();
        activityRequest.approvalStatusId = approvalStatusId;
        LookupField completionStatusLookup = (LookupField) statusSpinner.getSelectedItem();
        activityRequest.completionStatusId = completionStatusLookup.id;
        LookupField activityTypeLookup = (LookupField) typeSpinner.getSelectedItem();
        activityRequest.typeId = activityTypeLookup.id;
        activityRequest.description = this.descriptionEditText.getText().toString();
        activityRequest.keyLearning = this.reflectionEditText.getText().toString();
        // Can be null when the date or time text fails to parse; the request is still built and
        // sent.
        activityRequest.occurredOn = this.getOccurredOnDate();
        activityRequest.name = this.titleEditText.getText().toString();
        // The score goes as the raw field text, so an empty field is sent as an empty string.
        activityRequest.score = this.scoreEditText.getText().toString();

        return activityRequest;
    }

    private Date getOccurredOnDate() {
        Date time;
        try {
            // Both fields are parsed back with the same formatters that filled them, so text in
            // any other shape throws and lands in the catch.
            Date dateOfActivity = dateOfActivityFormatter.parse(dateOfActivityEditText.getText().toString());
            Calendar dateOfActivityCalendar = Calendar.getInstance();
            dateOfActivityCalendar.setTime(dateOfActivity);

            Date timeOfActivity = timeOfActivityFormatter.parse(timeOfActivityEditText.getText().toString());
            Calendar timeOfActivityCalendar = Calendar.getInstance();
            timeOfActivityCalendar.setTime(timeOfActivity);

            // Year, month and day come from the date field and hour and minute from the time
            // field; for a time of 14:05 the result is that date at 14:05:00 in the default time
            // zone.
            int year = dateOfActivityCalendar.get(Calendar.YEAR);
            int month = dateOfActivityCalendar.get(Calendar.MONTH);
            int day = dateOfActivityCalendar.get(Calendar.DAY_OF_MONTH);
            int hour = timeOfActivityCalendar.get(Calendar.HOUR_OF_DAY);
            int minute = timeOfActivityCalendar.get(Calendar.MINUTE);

            // The five-argument constructor leaves seconds at zero, so any seconds on the
            // original value are dropped.
            GregorianCalendar occurredOnCalendar = new GregorianCalendar(year, month, day, hour, minute);

            time = occurredOnCalendar.getTime();
        } catch (Exception e) {
            e.printStackTrace();
            time = null;
            Log.e("CATS", "Error get parsing occurred on date");
        }

        return time;
    }

    /**
     * Validate fields for correctness.
     *
     * @return boolean indicating if all required fields are set.
     */
    private Boolean isInputValid() {
        Boolean valid = true;
        // Collects the display names of every missing mandatory field so one dialog can list them
        // all; score, description and reflection are optional.
        ArrayList<String> mandatoryFields = new ArrayList<String>();

        if (typeSpinner.getSelectedItem().toString().length() == 0) {
            mandatoryFields.add("Type");
        }

        if (titleEditText.getText().toString().length() == 0) {
            mandatoryFields.add("Title");
        }

        if (dateOfActivityEditText.getText().toString().length() == 0) {
            mandatoryFields.add("Date of activity");
        }

        if (timeOfActivityEditText.getText().toString().length() == 0) {
            mandatoryFields.add("Time of activity");
        }

        if (statusSpinner.getSelectedItem().toString().length() == 0) {
            mandatoryFields.add("Status");
        }

        if (mandatoryFields.size() > 0) {
            this.buildValidationErrorMessage(mandatoryFields);
            valid = false;
        }

        return valid;
    }

    private void buildValidationErrorMessage(ArrayList fieldNames) {
        // Several names are joined with a comma and a line break, e.g. Title and Status become
        // "Title, " then "Status" on the next line; a single name uses the singular message, and
        // an empty list shows nothing.
        if (fieldNames.size() > 1) {
            this.showValidationError(String.format(getString(R.string.activity_mandatory_fields_text), TextUtils.join(", \n", fieldNames)));
        } else if (fieldNames.size() == 1) {
            this.showValidationError(String.format(getString(R.string.activity_mandatory_field_text), fieldNames.get(0)));
        }
    }

    private void showValidationError(String errorMessage) {
        new MaterialDialog.Builder(this)
                .title(R.string.error)
                .content(errorMessage)
                .positiveText(R.string.close)
                .show();
    }

    private void showActivitySavedAlert() {
        new MaterialDialog.Builder(this)
                .title(R.string.success)
                .content(R.string.activity_saved)
                .positiveText(R.string.close)
                .show();
    }

    private void setSpinners() {
        externalLearningService.getExternalLearningLookupFields(this);
    }

    private void setDateFormattters() {
        // Locale.US keeps month names and digits fixed regardless of the device language, so
        // parsing in getOccurredOnDate matches what was formatted.
        dateOfActivityFormatter = new SimpleDateFormat("dd-MMMM-yyyy", Locale.US);
        timeOfActivityFormatter = new SimpleDateFormat("HH:mm", Locale.US);
    }

    private void setDateAndTimeEditTexts() {
        // Open the picker on the first tap, even before the field has focus.
        for (EditText editText : new EditText[]{dateOfActivityEditText, timeOfActivityEditText}) {
            editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (!v.hasFocus()) {
                            v.performClick();
                        }
                    }
                    // Returning false lets the EditText still handle the touch normally after the
                    // click is triggered.
                    return false;
                }
            });
        }

        dateOfActivityEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar calendar = Calendar.getInstance();
                // The picker opens at the saved activity's date, or today for a new one, not at
                // the date currently typed in the field.
                if (activity != null) {
                    calendar.setTime(activity.getOccurredOnDate());
                }
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePicker = new DatePickerDialog(ELADetailActvity.this, AlertDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Only year, month and day are set, so the current time of day stays on
                        // newDate, but the date formatter prints only the date part.
                        Calendar newDate = Calendar.getInstance();
                        newDate.set(year, monthOfYear, dayOfMonth);
                        dateOfActivityEditText.setText(dateOfActivityFormatter.format(newDate.getTime()));
                    }
                }, year, month, day);

                datePicker.show();
            }
        });

        timeOfActivityEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                // As with the date picker, the starting time comes from the saved activity or from
                // now, not from the field text.
                if (activity != null) {
                    calendar.setTime(activity.getOccurredOnDate());
                }
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);

                TimePickerDialog mTimePicker = new TimePickerDialog(ELADetailActvity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        // The time is written without zero padding, e.g. hour 9 and minute 5 give
                        // "9:5", which the HH:mm formatter parses back as 09:05.
                        ELADetailActvity.this.timeOfActivityEditText.setText(selectedHour + ":" + selectedMinute);
                    }
                }, hour, minute, false);
                mTimePicker.setTitle(R.string.select_time);
                mTimePicker.show();
            }
        });
    }

    /**
     * Selects the first item whose lookup id equals value.id; with no match the current selection
     * stays, and value must be non-null.
     */
    private void setSelectSpinnerValue(Spinner spinner, LookupField value) {
        for (int i = 0; i < spinner.getCount(); i++) {
            LookupField currentLookupField = (LookupField) spinner.getItemAtPosition(i);
            if (currentLookupField.id.equals(value.id)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * The colour and alpha changes make locked fields look disabled, since disabling alone does
     * not change how the spinners' underline views look.
     */
    private void setInputEnabledState(Boolean isEnabled) {
        typeSpinner.setEnabled(isEnabled);
        statusSpinner.setEnabled(isEnabled);
        titleEditText.setEnabled(isEnabled);
        dateOfActivityEditText.setEnabled(isEnabled);
        timeOfActivityEditText.setEnabled(isEnabled);
        scoreEditText.setEnabled(isEnabled);
        descriptionEditText.setEnabled(isEnabled);
        reflectionEditText.setEnabled(isEnabled);

        descriptionEditText.setAlpha(isEnabled ? 1.0f : 0.3f);
        reflectionEditText.setAlpha(isEnabled ? 1.0f : 0.3f);

        typeSpinner.setAlpha(isEnabled ? 1.0f : 0.4f);
        statusSpinner.setAlpha(isEnabled ? 1.0f : 0.4f);
        typeBottomView.setBackgroundColor(getResources().getColor(isEnabled ? R.color.black : R.color.disabled_grey));
        statusBottomView.setBackgroundColor(getResources().getColor(isEnabled ? R.color.black : R.color.disabled_grey));
        typeBottomView.setAlpha(isEnabled ? 1.0f : 0.1f);
        statusBottomView.setAlpha(isEnabled ? 1.0f : 0.1f);

        // When locked, the two long text fields switch to wrap-content height so all their text
        // shows; enabling again does not restore the earlier layout parameters.
        if (isEnabled == false) {
            descriptionEditText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            reflectionEditText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    private void setAttachmentsListviewHeightToFitContents(AttachmentsAdapter adapter) {
        int totalHeight = 0;

        try {
            for (int i = 0; i < adapter.getCount(); i++) {
                // Each row is built and measured off-screen with unspecified size so its natural
                // height can be summed.
                View listItem = adapter.getView(i, null, attachmentsListview);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If measuring any row throws, the height falls back to 60 pixels per row, e.g. 3 rows
            // give 180.
            totalHeight = adapter.getCount() * 60; // Estimate each row height is 60px if an exception is raised
        }

        ViewGroup.LayoutParams params = attachmentsListview.getLayoutParams();
        params.height = totalHeight;
        attachmentsListview.setLayoutParams(params);
        // requestLayout makes the new fixed height take effect inside the surrounding scroll view.
        attachmentsListview.requestLayout();
    }
}
