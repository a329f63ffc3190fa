/*
 * Lets the user write a comment on the approval item passed in the "item" extra and post it
 * through ApprovalAPIController. onCreate reads the item and loads the host name, the LRS config's
 * UserId and the agent JSON from MyPreferences, parsing the JSON with Gson into a LoggedInUser.
 * addComment later combines these fields with the typed text into one HandleApprovalsRequest, so
 * onCreate has to run first. The save menu action sends the request; a successful response, or the
 * up button, finishes the screen with RESULT_OK.
 */
package uk.co.zenretia.mentor.core.approvals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.entities.LoggedInUser;
import uk.co.zenretia.mentor.core.utils.CommonUtils;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.reachlib.Approvals.ApprovalAPIController;
import uk.co.zenretia.reachlib.Approvals.ApprovalItem;
import uk.co.zenretia.reachlib.Approvals.ApprovalParams;
import uk.co.zenretia.reachlib.Approvals.Request.ApprovalCommentParams;
import uk.co.zenretia.reachlib.Approvals.Request.HandleApprovalsRequest;

public class AddCommentActivity extends AppCompatActivity {

    EditText editText;
    String hostname;
    String user_name;
    String ref;
    Menu menu;
    ApprovalItem item;
    LoggedInUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The item is read before anything else because addComment needs both the item and its
        // ref.
        item = (ApprovalItem) intent.getSerializableExtra("item");
        setContentView(R.layout.approval_activity_layout);
        setActionBar();

        hostname = MyPreferences.getHostName(this);
        // This UserId is sent with the comment text in ApprovalCommentParams.
        ref = MyPreferences.getLrsConfig(this).UserId;
        user_name = MyPreferences.getUserName(this);

        editText = (EditText) findViewById(R.id.approval_message);
        Gson gson = new Gson();
        // The parsed user's name is sent as the comment's author name.
        user = gson.fromJson(MyPreferences.getLrsConfig(this).AgentJSON, LoggedInUser.class);

        if (user.name != null) {
        }
    }

    private void setActionBar() {
        ActionBar bar = getSupportActionBar();
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        bar.setTitle("Comment");
        bar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result from a screen started by this one is passed back to this screen's caller,
        // and this screen closes; any other result code leaves it open.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.comment_menu, menu);
        this.menu = menu;
        // The save action is enabled as soon as the menu is built. No check on the text happens
        // here or in addComment, so an empty field is sent as an empty string.
        menu.findItem(R.id.action_save_comment).setEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow finishes with RESULT_OK, the save action posts the comment, and any other
        // id goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                endActivity(Activity.RESULT_OK);
                break;
            default:
                if (id == R.id.action_save_comment) {
                    addComment();
                    break;
                }
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // Always reports RESULT_OK; approveCode is not used.
    public void endActivity(int approveCode) {
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    public void addComment() {

        // The request is asynchronous and combines three parts: ApprovalParams (host name and the
        // item's ref), the item itself, and ApprovalCommentParams (typed text, UserId and user
        // name).
        ApprovalAPIController.getInstance().addComment(new HandleApprovalsRequest(new ApprovalParams(hostname, item.getRef()), item, new ApprovalCommentParams(editText.getText().toString(), ref, user.name)), new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // Only a successful response closes the screen. A response that is not successful
                // does nothing, so the typed text stays in the field.
                if (response.isSuccessful()) {

                    // The argument is not read.
                    endActivity(1);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

                // A call that failed after it was sent keeps the screen open with the typed
                // comment and says the connection failed.
                if (call.isExecuted()) {
                    CommonUtils.showNoInternet(AddCommentActivity.this);
                }
            }
        });
    }

}
