/*
 * Shows and posts the comment thread for one of three kinds of item: a catalogue entry, an
 * external learning activity, or a task entry (whose thread is titled notes). onCreate reads
 * whichever item the launching Intent carried, and loadComments picks a load path from it.
 * Catalogue and activity threads are fetched from the gateway service and arrive in
 * getCommentsForEntryIdFinished; a task entry's comments are already on the entry and are listed
 * at once. Posting goes to the catalogue service for task entries and to the gateway otherwise,
 * and each "finished" callback clears the input and reloads the list, so the shared
 * commentsArrayList, adapter and entryId are rebuilt on every load.
 */
package uk.co.zenretia.mentor.core.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.adapters.CommentAdapter;
import uk.co.zenretia.mentor.core.adapters.V4AttachmentAdapter;
import uk.co.zenretia.mentor.core.entities.catalogue.AppCatalogueItem;
import uk.co.zenretia.mentor.core.interfaces.IAttachmentItemListener;
import uk.co.zenretia.mentor.core.interfaces.IGetAttachmentsForActivityIdListener;
import uk.co.zenretia.mentor.core.interfaces.IGetCommentsForEntryIdListener;
import uk.co.zenretia.mentor.core.interfaces.IGetV4CatalogueEntryListener;
import uk.co.zenretia.mentor.core.interfaces.IPostCommentForEntryIdListener;
import uk.co.zenretia.mentor.core.utils.CommonUtils;
import uk.co.zenretia.mentor.core.utils.FlurryHelper;
import uk.co.zenretia.reachlib.Attachments.AttachmentFile;
import uk.co.zenretia.reachlib.Attachments.AttachmentResponse;
import uk.co.zenretia.reachlib.Attachments.Attachments;
import uk.co.zenretia.reachlib.Catalogue.CompletionStatus;
import uk.co.zenretia.reachlib.Comments.Comment;
import uk.co.zenretia.reachlib.Comments.Commenter;
import uk.co.zenretia.reachlib.Comments.Comments;
import uk.co.zenretia.reachlib.Comments.NewComment;
import uk.co.zenretia.reachlib.ExternalLearning.ApprovalStatusId;
import uk.co.zenretia.reachlib.ExternalLearning.ExternalLearningActivity;
import uk.co.zenretia.reachlib.v4Catalogue.CommentTypeEnum;
import uk.co.zenretia.reachlib.v4Catalogue.V4CatalogueEntry;
import uk.co.zenretia.reachlib.v4Catalogue.V4CatalogueEntryAttachment;
import uk.co.zenretia.reachlib.v4Catalogue.V4CatalogueEntryComment;
import uk.co.zenretia.reachlib.v4Catalogue.V4NewComment;

/**
 * Acts as the listener for its own service calls, so each request passes this and the matching
 * callback below carries on the flow.
 */
public class CommentsActivity extends BaseActivity implements IGetCommentsForEntryIdListener, IPostCommentForEntryIdListener, IAttachmentItemListener, IGetV4CatalogueEntryListener,IGetAttachmentsForActivityIdListener {

    /**
     * Intent extra keys; the caller sets exactly one of the three, which decides the load and post
     * path and, for the task key, the title.
     */
    public static final String CATALOGUE_ENTRY_KEY = "CatalogueEntry";
    public static final String EXTERNAL_LEARNING_ACTIVITY_KEY = "ExternalLearningActivity";
    public static final String TASK_ENTRY_KEY = "TaskEntry";

    private ListView listView;
    private EditText commentEditText;
    private Button sendButton;
    private RelativeLayout commentInputLayout;

    private AppCatalogueItem appCatalogueEntry = null;
    private ExternalLearningActivity externalLearningActivity = null;
    private V4CatalogueEntry v4CatalogueEntry = null;
    /**
     * Raw list because the external learning path mixes AttachmentFile objects with Comment
     * objects; the click handler and date sort both tell them apart with instanceof.
     */
    private ArrayList commentsArrayList = null;
    private CommentAdapter adapter;
    /**
     * Id of the item whose comments are fetched or posted; set by each load path before any
     * request uses it.
     */
    private UUID entryId;
    /**
     * Boxed flag set only by the task and external learning load paths and handed to
     * CommentAdapter; when true the input row is hidden.
     */
    private Boolean isReadOnly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.initView();
        this.setEventHandlers();

        // Any of these may be null; loadComments checks them in this order, so a catalogue entry
        // wins if more than one is present.
        this.appCatalogueEntry = (AppCatalogueItem) this.getIntent().getSerializableExtra(CATALOGUE_ENTRY_KEY);
        this.externalLearningActivity = (ExternalLearningActivity) this.getIntent().getSerializableExtra(EXTERNAL_LEARNING_ACTIVITY_KEY);
        this.v4CatalogueEntry = (V4CatalogueEntry)this.getIntent().getSerializableExtra(TASK_ENTRY_KEY);

        ActionBar bar = getSupportActionBar();
        // Task entries are titled as notes, all other items as comments.
        bar.setTitle((v4CatalogueEntry == null) ? R.string.comments_capitilized : R.string.notes_capitalized);
        bar.setDisplayHomeAsUpEnabled(true);

        this.loadComments();

        // Keeps the soft keyboard closed when the screen opens, even though the EditText can take
        // focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish() so the closing screen slides out to the right as this one
        // leaves.
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void getAttachmentWithReferenceFinished(Uri launchUrl) {
        // Hands the attachment URL to whichever installed app handles ACTION_VIEW for it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(launchUrl);
        this.startActivity(intent);
    }

    @Override
    public void postAttachmentFinished() {

    }

    @Override
    public void postFileAttachmentFinished(AttachmentResponse attachmentResponse) {

    }

    @Override
    public void deleteAttachmentFile(final AttachmentFile attachmentFile) {

        // Asks before deleting, naming the file via the confirm_delete format string; only Yes
        // calls the gateway, and the delete uses the external learning activity's id, so this path
        // expects that activity to be set.
        new MaterialDialog.Builder(this)
                .title(R.string.warning)
                .content(String.format(this.getString(R.string.confirm_delete),attachmentFile.originalFileName))
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        CommentsActivity.this.gatewayService.deleteAttachmentWithId(CommentsActivity.this.externalLearningActivity.id,attachmentFile.reference,CommentsActivity.this);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    @Override
    public void deleteV4AttachmentFile(V4CatalogueEntryAttachment v4CatalogueEntryAttachment, V4AttachmentAdapter.AttachmentCell attachmentCell) {

    }

    @Override
    public void launchFileAttachment(V4CatalogueEntryAttachment fileAttachment) {

    }

    @Override
    public void getAttachmentsForActivityFinished(final Attachments attachments,final Boolean isFromCache) {
        // Only updates and reloads when both the response and its file list are present; otherwise
        // the current list stays on screen.
        if (attachments != null && attachments.files != null) {

            this.externalLearningActivity.attachments = attachments.files;
            this.externalLearningActivity.attachmentsCount = attachments.filesTotal;
            loadComments();
        }
    }

    @Override
    public void deleteAttachmentFileFinished() {
        // After a delete, the attachment list is fetched again so the removed file disappears once
        // getAttachmentsForActivityFinished reloads.
        this.gatewayService.getAttachmentsForActivityId(this.externalLearningActivity.id,this);
    }

    @Override
    public void postedV4CommentForEntryIdFinished() {
        // Re-fetches the task entry with the flag set to true so the list is rebuilt from the
        // entry that now includes the new comment.
        this.catalogueService.getV4CatalogueEntryWithId(this,v4CatalogueEntry.Id,true);
    }

    @Override
    public void getV4CatalogueEntryWithIdFinished(V4CatalogueEntry v4CatalogueEntry,Boolean isFromCache) {

        // Replaces the held entry before reloading, because loadV4CatalogueEntry reads its
        // comments from this field.
        this.v4CatalogueEntry = v4CatalogueEntry;

        // View updates are posted to the main thread whatever thread delivers this callback.
        CommentsActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                CommentsActivity.this.commentEditText.setText(StringUtils.EMPTY, TextView.BufferType.NORMAL);

                CommentsActivity.this.loadComments();
                // The list is sorted newest first, so position 0 is where the new comment appears.
                CommentsActivity.this.listView.smoothScrollToPosition(0);

                InputMethodManager imm = (InputMethodManager) CommentsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(CommentsActivity.this.commentEditText.getWindowToken(), 0);
            }
        });

    }

    private void initView() {
        this.setContentView(R.layout.activity_comments);

        this.listView = (ListView) this.findViewById(R.id.comments_listview);
        this.commentEditText = (EditText) this.findViewById(R.id.comment_editText);
        this.sendButton = (Button) this.findViewById(R.id.send_button);
        this.commentInputLayout = (RelativeLayout) this.findViewById(R.id.comment_input_relativeLayout);
    }

    private void setEventHandlers() {

        this.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CommentsActivity.this.sendButtonPressed();
            }
        });

        // Starts disabled; the watcher below enables it only once the text has a non-whitespace
        // character.
        this.sendButton.setEnabled(false);

        this.commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Whitespace-only input such as "   " trims to length 0 and keeps the button
                // disabled.
                String trimmedString = s.toString().trim();

                if (trimmedString.length() > 0) {
                    CommentsActivity.this.sendButton.setEnabled(true);

                } else {
                    CommentsActivity.this.sendButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Any touch on the list hides the keyboard; returning false leaves the event unconsumed so
        // scrolling and item clicks still work.
        this.listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {

                CommentsActivity.this.hideKeyboard();

                return false;
            }
        });

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are AttachmentFile or Comment; anything that is not an AttachmentFile is
                // cast to Comment.
                Object selectedRowObject = parent.getAdapter().getItem(position);

                if (selectedRowObject instanceof AttachmentFile) {
                    AttachmentFile attachmentFile = (AttachmentFile) parent.getAdapter().getItem(position);
                    CommentsActivity.this.getAttachment(attachmentFile);
                } else {
                    Comment commentCell = (Comment) parent.getAdapter().getItem(position);

                    // Only task comments wrapped by loadV4CatalogueEntry carry
                    // v4CatalogueEntryComment; plain comments and other types do nothing when
                    // tapped.
                    if(commentCell.v4CatalogueEntryComment != null && commentCell.v4CatalogueEntryComment.data != null){

                        if(commentCell.v4CatalogueEntryComment.data.type == CommentTypeEnum.ELA_ATTACHMENT){

                            CommentsActivity.this.launchELAAttachment(commentCell.v4CatalogueEntryComment);

                        } else if(commentCell.v4CatalogueEntryComment.data.type == CommentTypeEnum.FILE_ATTACHMENT){

                            CommentsActivity.this.launchFileAttachment(commentCell.v4CatalogueEntryComment);
                        }
                    }
                }
            }
        });
    }

    public void sendButtonPressed() {

        // Disabled at once so a second tap cannot post the same text again; clearing the text
        // after a post leaves it disabled through the watcher.
        this.sendButton.setEnabled(false);

        // A held task entry means posting through the catalogue service; otherwise the gateway
        // path is used with entryId.
        if(this.v4CatalogueEntry != null){
            this.sendV4Comment();
        } else {
            this.sendComment();
        }
    }

    private void sendV4Comment(){

        // Any exception while building or posting is printed and not rethrown, so the screen stays
        // as it was.
        try{
            V4NewComment newComment = new V4NewComment();
            newComment.body = this.commentEditText.getText().toString();

            this.catalogueService.postCommentForCatalogueEntryId(this,v4CatalogueEntry.Id,newComment);

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void sendComment() {

        // Nothing is sent unless the LRS config is loaded and the box has text.
        if(this.lrsConfig != null && this.commentEditText.getText().length() > 0){

            try {
                // The agent JSON must hold a "name" key; if it is missing, getString throws a
                // JSONException, which is printed and nothing is posted.
                JSONObject agentJson = new JSONObject(this.lrsConfig.AgentJSON);

                NewComment newComment = new NewComment();
                newComment.commenter = new Commenter();

                // Seconds since the epoch, so the reference is UserId plus "+" plus that count,
                // e.g. user "u1" at 1000 seconds gives "u1+1000".
                long unixTime = System.currentTimeMillis() / 1000L;

                newComment.commenter.reference = String.format("%s+%s",this.lrsConfig.UserId, unixTime);
                newComment.commenter.name = agentJson.getString("name");
                newComment.commenter.avatar = "https://secure.gravatar.com/avatar/5b2588ff278ac0242aefbea4d7f0df98?s=160&d=mm";
                // The text is wrapped as a JSON object with type "default"; escapeJava escapes
                // quotes and backslashes first, so He said "hi" is embedded as He said \"hi\" and
                // keeps the JSON valid.
                newComment.comment = String.format("{\"type\":\"default\",\"text\":\"%s\"}", StringEscapeUtils.escapeJava(this.commentEditText.getText().toString()));
                this.gatewayService.postCommentForId(this.entryId,newComment,this);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void getAttachment(AttachmentFile attachmentFile){
        this.gatewayService.getAttachmentWithReference(attachmentFile.reference,this.externalLearningActivity.id,this);
    }

    private void loadComments() {
        // A new list on every load, so a reload never keeps rows from the previous one.
        this.commentsArrayList = new ArrayList<Comment>();

        // The else branch dereferences v4CatalogueEntry, so one of the three Intent extras must
        // have been supplied.
        if (this.appCatalogueEntry != null) {
            loadCatalogueEntryComments();
        } else if (this.externalLearningActivity != null){
            loadExternalLearningComments();
        } else {
            loadV4CatalogueEntry();
        }
    }

    private void loadV4CatalogueEntry(){

        this.entryId = this.v4CatalogueEntry.Id;

        // Read-only when the entry is FAILED or PASSED whatever the connection, or COMPLETED only
        // while online; a COMPLETED entry viewed offline still shows the input row.
        this.isReadOnly = (CommonUtils.isInternetAvailable(this) && this.v4CatalogueEntry.completion == CompletionStatus.COMPLETED) || this.v4CatalogueEntry.completion == CompletionStatus.FAILED || this.v4CatalogueEntry.completion == CompletionStatus.PASSED;

        sendButton.setEnabled(this.isReadOnly);
        commentInputLayout.setVisibility((this.isReadOnly) ? View.GONE : View.VISIBLE);

        // Sorts the entry's own list in place; comparing comment2 to comment1 puts the newest
        // timestamp first.
        Collections.sort(this.v4CatalogueEntry.comments, new Comparator<V4CatalogueEntryComment>() {
            @Override
            public int compare(V4CatalogueEntryComment comment1, V4CatalogueEntryComment comment2) {
                return comment2.timestamp.compareTo(comment1.timestamp);
            }
        });

        ArrayList<Comment> normalComments = new ArrayList<Comment>();

        // Each task comment is wrapped in a Comment so the adapter and click handler see a single
        // row type.
        for (V4CatalogueEntryComment v4Comment: this.v4CatalogueEntry.comments) {
            Comment comment = new Comment();
            comment.v4CatalogueEntryComment = v4Comment;
            normalComments.add(comment);
        }

        this.commentsArrayList.addAll(normalComments);

        this.adapter = new CommentAdapter(this.commentsArrayList, v4CatalogueEntry,this.externalLearningService, this, this, this.isReadOnly);

        // setAdapter is queued on the list's message queue rather than called directly.
        this.listView.post(new Runnable() {

            @Override
            public void run() {
                CommentsActivity.this.listView.setAdapter(CommentsActivity.this.adapter);
            }
        });

    }

    private void loadCatalogueEntryComments() {
        FlurryHelper.trackCatalogueEntryCommentsViewed();

        // Runs alongside the comment fetch below; the comments themselves arrive in
        // getCommentsForEntryIdFinished.
        super.catalogueService().updateCatalogueCommentCounts();

        this.entryId = this.appCatalogueEntry.id();
        this.gatewayService.getCommentsForId(this.entryId, this);
    }

    private void loadExternalLearningComments() {
        FlurryHelper.trackExternalLearningCommentsViewed();

        // Approved or rejected activities cannot be posted to, so the button starts disabled for
        // them and enabled otherwise.
        if((this.externalLearningActivity.approvalStatus.id == ApprovalStatusId.APPROVED) || (this.externalLearningActivity.approvalStatus.id == ApprovalStatusId.REJECTED)) {
            sendButton.setEnabled(false);
        } else {
            sendButton.setEnabled(true);
        }

        this.entryId = this.externalLearningActivity.id;

        // Hides the input only when online and the activity is approved or rejected; offline the
        // row stays visible.
        this.isReadOnly = (CommonUtils.isInternetAvailable(this) && ((this.externalLearningActivity.approvalStatus.id == ApprovalStatusId.APPROVED) || (this.externalLearningActivity.approvalStatus.id == ApprovalStatusId.REJECTED)));
        commentInputLayout.setVisibility((this.isReadOnly) ? View.GONE : View.VISIBLE);

        // Attachments go into the list before the fetch so they sit among the comments and are
        // ordered with them by date.
        if (this.externalLearningActivity.attachments != null) {
            this.commentsArrayList.addAll(this.externalLearningActivity.attachments);
        }

        this.gatewayService.getCommentsForId(this.entryId, this);
    }

    @Override
    public void postedCommentForEntryIdFinished() {

        // Clears the input, which also disables the send button through the text watcher, and the
        // reload fetches the thread again with the new comment.
        this.commentEditText.setText(StringUtils.EMPTY, TextView.BufferType.NORMAL);

        this.loadComments();
        this.listView.smoothScrollToPosition(0);
    }

    @Override
    public void getCommentsForEntryIdFinished(Comments comments) {

        // A null reply or an empty comment list leaves the current rows unchanged; the sort and
        // adapter reset below still run.
        if ((comments != null) && (comments.comments.size() > 0)) {

            // Iterates over a copy so Comment rows can be removed from the real list without a
            // ConcurrentModificationException; AttachmentFile rows are kept and the fresh comments
            // are added beside them.
            ArrayList commentsToBeUsed = new ArrayList(this.commentsArrayList);

            for (Object commentObject: commentsToBeUsed) {
                if (commentObject instanceof Comment) {
                    commentsArrayList.remove(commentObject);
                }
            }

            this.commentsArrayList.addAll(comments.comments);
        }

        // Perform the sort.
        if ((this.commentsArrayList != null) && (this.commentsArrayList.size() > 1)) {
            this.sortCommentsByDate();
        }


        // Unlike the task path, this adapter gets no catalogue entry.
        this.adapter = new CommentAdapter(this.commentsArrayList, this, this, this.isReadOnly);

        this.listView.post(new Runnable() {
            @Override
            public void run() {
                CommentsActivity.this.listView.setAdapter(CommentsActivity.this.adapter);
            }
        });
    }

    private void sortCommentsByDate() {
        // Each datestamp string must parse as a long, or parseLong throws NumberFormatException;
        // with values "1000" and "2000", comparing the second date to the first puts "2000" ahead,
        // giving newest first across comments and attachments alike.
        Collections.sort(this.commentsArrayList, new Comparator<Object>() {
            @Override
            public int compare(Object commentObject1, Object commentObject2) {

                long comment1Timestamp;
                long comment2Timestamp;

                if (commentObject1 instanceof Comment) {
                    comment1Timestamp = Long.parseLong(((Comment) commentObject1).datestamp);
                } else {
                    comment1Timestamp = Long.parseLong(((AttachmentFile) commentObject1).datestamp);
                }

                if (commentObject2 instanceof Comment) {
                    comment2Timestamp = Long.parseLong(((Comment) commentObject2).datestamp);
                } else {
                    comment2Timestamp = Long.parseLong(((AttachmentFile) commentObject2).datestamp);
                }

                Date comment1Date = new Date(comment1Timestamp);
                Date comment2Date = new Date(comment2Timestamp);

                if (comment1Date != null && comment2Date!= null) {
                    return comment2Date.compareTo(comment1Date);
                } else {
                    return 0;
                }
            }
        });
    }

    private void launchFileAttachment(V4CatalogueEntryComment v4CatalogueEntryComment){

        // Finds the entry's attachment by the id in the comment's data; its body serves as the
        // reference passed to the gateway together with the entry's external reference.
        V4CatalogueEntryAttachment attachment = this.catalogueService.getAttachmentForAttachmentId(this.v4CatalogueEntry,v4CatalogueEntryComment.data.attachmentId);

        this.gatewayService.getTaskAttachmentWithReference(attachment.body, this.v4CatalogueEntry.externalReference,this);
    }

    private void launchELAAttachment(V4CatalogueEntryComment v4CatalogueEntryComment){

        // For ELA comments the attachment body holds an activity id; UUID.fromString throws
        // IllegalArgumentException if it is not in UUID form.
        V4CatalogueEntryAttachment attachment = this.catalogueService.getAttachmentForAttachmentId(this.v4CatalogueEntry,v4CatalogueEntryComment.data.attachmentId);

        ExternalLearningActivity activity = this.externalLearningService.getActivityForId(UUID.fromString(attachment.body));

        // The detail screen opens only when the external learning service returns an activity for
        // that id.
        if(activity != null){

            Intent newActivityIntent = new Intent(this, ELADetailActvity.class);
            newActivityIntent.putExtra(ELADetailActvity.ACTIVITY_KEY,activity);
            this.startActivity(newActivityIntent);
        }
    }
}
