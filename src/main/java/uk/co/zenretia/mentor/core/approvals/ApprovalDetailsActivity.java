/*
 * Shows one approval item from the "item" extra, the list of its comments, and links to the
 * comment and approve screens. onCreate fills the views in setupView, sets the title from the
 * status and loads the comments. onResume loads them again, so the list is refreshed whenever the
 * screen comes back into view. The approve screen is started for result 1000, and an OK reply to
 * this screen is passed on to its caller and closes it. Both the comment and approve paths check
 * for a connection first and open ApprovalOfflineActivity when there is none.
 */
package uk.co.zenretia.mentor.core.approvals;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.utils.CommonUtils;
import uk.co.zenretia.mentor.core.utils.FontEditor;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.reachlib.Approvals.ApprovalAPIController;
import uk.co.zenretia.reachlib.Approvals.ApprovalComments;
import uk.co.zenretia.reachlib.Approvals.ApprovalItem;
import uk.co.zenretia.reachlib.Approvals.ApprovalStatus;
import uk.co.zenretia.reachlib.Approvals.Request.ApprovalRequestParams;

public class ApprovalDetailsActivity extends AppCompatActivity {

    /**
     * These views show the item's own values; addComment is the clickable text that opens the
     * comment screen.
     */
    TextView approvalItemName, approvalUserName, approvalSubmittedText, approvalStatusText, approvalLocationText, approvalTypeText, addComment
            , approvalEndText, approvalStartText;

    ListView commentList;
    CommentListAdaptor commentListAdaptor;
    Context context;

    /**
     * These views are labels and headers; they are only given typefaces in setupView.
     */
    TextView headerText, titleText, fromText, submittedText, statusText, locationText,
            commentHeader, startText, endText, typeText;
    LinearLayout eventDetailsHolder;

    ApprovalItem item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_approval_details);
        commentList = (ListView) findViewById(R.id.comment_lst);

        context = this;

        Intent intent = getIntent();
        eventDetailsHolder = (LinearLayout) findViewById(R.id.event_section);

        // The item must be read before setActionBar, setupView and fetchComments, because all
        // three use it.
        item = (ApprovalItem) intent.getSerializableExtra("item");
        setActionBar();
        setupView();
        fetchComments();

        addComment = (TextView) findViewById(R.id.add_comment_txt);

        addComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no connection, the offline screen is started for result 1000, so an OK
                // result from it also closes this screen through onActivityResult.
                if (CommonUtils.isInternetAvailable(context)) {

                    Intent intent = new Intent(context, AddCommentActivity.class);
                    intent.putExtra("item", item);

                    ActivityOptions options = ActivityOptions
                            .makeCustomAnimation(context, R.anim.slide_in_right, R.anim.slide_out_left);
                    startActivity(intent, options.toBundle());
                } else {

                    Intent intent = new Intent(context, ApprovalOfflineActivity.class);
                    ActivityOptions
                            .makeCustomAnimation(context, R.anim.slide_in_right, R.anim.slide_out_left);
                    startActivityForResult(intent, 1000);
                }

            }
        });
    }

    void fetchComments() {
        // Comments are looked up by the item's key. Each successful reply replaces the adapter
        // with a new one; a failure or a reply that is not successful leaves the list as it was.
        ApprovalAPIController.getInstance().getComments(new ApprovalRequestParams(MyPreferences.getHostName(this), item.getKey()), new Callback<ArrayList<ApprovalComments>>() {
            @Override
            public void onResponse(Call<ArrayList<ApprovalComments>> call, Response<ArrayList<ApprovalComments>> response) {

                if (response.isSuccessful()) {

                    commentListAdaptor = new CommentListAdaptor(context, response.body());
                    commentList.setAdapter(commentListAdaptor);
                }

            }

            @Override
            public void onFailure(Call<ArrayList<ApprovalComments>> call, Throwable t) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, and again when the user comes back from the
        // comment screen, so a newly posted comment appears in the list.
        fetchComments();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result from the approve or offline screen is forwarded to this screen's caller
        // with the same data, and this screen closes, so the chain unwinds back toward the list.
        if (resultCode == Activity.RESULT_OK) {

            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The next action exists only for pending items. The status is compared in lower case, so
        // "Pending" and "PENDING" both match. For any other status the menu stays empty, but true
        // is still returned.
        if (item.getStatus().toLowerCase().equals(ApprovalStatus.PENDING.name().toLowerCase())) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.approval_details_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow behaves like back, and the next action opens the approve screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                if (id == R.id.action_next) {
                    gotoAcceptScreen();
                    break;
                }
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    private void setActionBar() {
        ActionBar bar = getSupportActionBar();
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // The title is the lower-cased status passed through capitalizeFirstLetter, for example
        // "APPROVED" becomes "approved" before capitalising.
        bar.setTitle(FontEditor.capitalizeFirstLetter(item.getStatus().toLowerCase()));
        bar.setDisplayHomeAsUpEnabled(true);
    }


    public void setupView() {

        // The event section is hidden unless the content type is "session", ignoring case. The
        // start and end text below are still filled for every item.
        if (!item.getContent_type().toLowerCase().equals("session")) {

            eventDetailsHolder.setVisibility(View.GONE);
        }

        headerText = (TextView) findViewById(R.id.approval_header);
        commentHeader = (TextView) findViewById(R.id.comment_header);

        titleText = (TextView) findViewById(R.id.title_txt);
        fromText = (TextView) findViewById(R.id.from_txt);
        submittedText = (TextView) findViewById(R.id.submitted_txt);
        statusText = (TextView) findViewById(R.id.status_txt);
        approvalItemName = (TextView) findViewById(R.id.approval_title_txt);
        approvalItemName.setText(item.getTitle());

        approvalUserName = (TextView) findViewById(R.id.approval_user_txt);
        approvalUserName.setText(item.getUser_display_name());

        approvalSubmittedText = (TextView) findViewById(R.id.approval_date_txt);
        approvalSubmittedText.setText(FontEditor.formateDateString(item.getDate().toString(),false));


        approvalStatusText = (TextView) findViewById(R.id.approval_pending_txt);
        String status;
        // For example, "PENDING" is shown as "New", and "Rejected" becomes "rejected" before
        // capitalizeFirstLetter is applied.
        if (item.getStatus().toLowerCase().equals("pending"))
            status = "New";
        else
            status = item.getStatus().toLowerCase();
        approvalStatusText.setText(FontEditor.capitalizeFirstLetter(status));

        approvalLocationText = (TextView) findViewById(R.id.approval_location_txt);
        approvalLocationText.setText(item.getLocation());

        approvalTypeText = (TextView) findViewById(R.id.approval_type_txt);
        // A "task" item shows just "Task". For example, content type "SESSION" with type
        // "WORKSHOP" shows the two capitalised words joined by " / ".
        if (item.getContent_type().toLowerCase().equals("task"))
            approvalTypeText.setText("Task");
        else
            approvalTypeText.setText(FontEditor.capitalizeFirstLetter(item.getContent_type().toLowerCase()) + " / " + FontEditor.capitalizeFirstLetter(item.getType().toLowerCase()));

        approvalStartText = (TextView) findViewById(R.id.approval_start_text);
        approvalStartText.setText(FontEditor.formateDateString(item.getSessionStart().toString(), true));

        approvalEndText = (TextView) findViewById(R.id.approval_end_txt);
        approvalEndText.setText(FontEditor.formateDateString(item.getSessionEnd().toString(), true));

        locationText = (TextView) findViewById(R.id.location_txt);
        startText = (TextView) findViewById(R.id.start_txt);
        endText = (TextView) findViewById(R.id.end_txt);
        typeText = (TextView) findViewById(R.id.type_txt);

        // These arrays come after all the findViewById calls so that every view has been found;
        // the headers get the bold typeface and all the others get the regular one.
        TextView[] boldTextView = {headerText, commentHeader};
        TextView[] regularTypeFaceTextView = {titleText, fromText, submittedText, statusText,
                approvalItemName, approvalUserName, approvalSubmittedText, approvalStatusText,
                locationText, startText, endText, typeText, approvalEndText, approvalStartText, approvalLocationText, approvalTypeText};

        FontEditor.setTextViewsBoldTypeFace(this, boldTextView);
        FontEditor.setTextViewsTypeFace(this, regularTypeFaceTextView);

    }

    public void gotoAcceptScreen() {

        // Online, ApproveActivity is started for result 1000 so that its OK result closes this
        // screen too. Offline, the offline screen opens with the slide animation and not for a
        // result.
        if (CommonUtils.isInternetAvailable(this)) {

            Intent intent = new Intent(this, ApproveActivity.class);
            intent.putExtra("item", item);
            startActivityForResult(intent, 1000);
        } else {

            Intent intent = new Intent(this, ApprovalOfflineActivity.class);
            ActivityOptions options = ActivityOptions
                    .makeCustomAnimation(context, R.anim.slide_in_right, R.anim.slide_out_left);
            startActivity(intent, options.toBundle());
        }
    }

}
