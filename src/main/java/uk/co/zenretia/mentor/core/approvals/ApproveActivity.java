/*
 * Collects an optional comment for an approval item and returns the decision to the caller. The
 * item arrives as the "item" extra. The approve and reject menu actions end the activity with
 * ACCEPTCODE or REJECTCODE plus the item and any comment, matching the codes
 * ApprovalListActivity.onActivityResult checks. Reject stays disabled until the comment field has
 * text.
 */
package uk.co.zenretia.mentor.core.approvals;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.reachlib.Approvals.ApprovalItem;

public class ApproveActivity extends AppCompatActivity {

    ApprovalItem approvalItem;
    EditText message;
    Menu optionsMenu;
    /**
     * These are the values read back as APPROVAL_CODE: 100 approves and 200 rejects.
     */
    public static final int ACCEPTCODE = 100;
    public static final int REJECTCODE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.approval_activity_layout);

        approvalItem = (ApprovalItem) getIntent().getSerializableExtra("item");

        message = (EditText) findViewById(R.id.approval_message);
        message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // rejecting is only possible once a comment has been entered; text restored
                // before the menu exists is read when the menu is created
                if (optionsMenu == null) {
                    return;
                }
                if (s.length() != 0) {
                    optionsMenu.findItem(R.id.action_reject).setEnabled(true);
                    // Alpha 255 shows the icon fully opaque, while 50 dims it to mark the action
                    // as disabled.
                    optionsMenu.findItem(R.id.action_reject).getIcon().setAlpha(255);

                } else {
                    optionsMenu.findItem(R.id.action_reject).setEnabled(false);
                    optionsMenu.findItem(R.id.action_reject).getIcon().setAlpha(50);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }


        });
        setActionBar();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.approvals_menu, menu);
        optionsMenu = menu;
        // Reject starts disabled unless the comment field already has text (restored after a
        // rotation), and optionsMenu is kept so the text watcher can toggle it later.
        boolean hasComment = message.getText().length() != 0;
        menu.findItem(R.id.action_reject).setEnabled(hasComment);
        menu.findItem(R.id.action_reject).getIcon().setAlpha(hasComment ? 255 : 50);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        boolean selected = true;

        int itemId = item.getItemId();

        // Up finishes without setting a result, so the caller receives RESULT_CANCELED and changes
        // nothing.
        if (itemId == android.R.id.home) {
            finish();
        }
        if (itemId == R.id.action_approve) {
            endActivity(ACCEPTCODE);
        } else if (itemId == R.id.action_reject) {
            endActivity(REJECTCODE);
        } else
            selected = super.onOptionsItemSelected(item);

        return selected;
    }

    private void setActionBar() {

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Comment");
        actionBar.setDisplayHomeAsUpEnabled(true);

    }

    /**
     * End the activity and return the approval item, the approve/reject code and any entered comment to the calling activity.
     */
    public void endActivity(int approveCode) {
        Intent returnIntent = new Intent();

        returnIntent.putExtra("APPROVAL_ITEM", approvalItem);
        returnIntent.putExtra("APPROVAL_CODE", approveCode);

        // The comment extra is added only when non-empty, so the caller builds comment params only
        // in that case; a reject always has one, because the action needs text before it is
        // enabled.
        if (message.getText().length() > 0)
            returnIntent.putExtra("APPROVAL_COMMENT", message.getText().toString());

        setResult(RESULT_OK, returnIntent);
        finish();
    }

}
