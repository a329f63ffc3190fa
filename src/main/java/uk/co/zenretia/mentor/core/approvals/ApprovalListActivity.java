/*
 * Shows the current user's approval requests, fetched from the approvals endpoint for the stored
 * host and user id, and lets each one be approved or rejected. onCreate wires up the views and
 * pull-to-refresh, then findItems loads the list. updateItems splits the response by status into
 * pendingItem, approvedItem and rejectedItem, and shows only the pending ones through an
 * ApprovalListAdaptor built over allItems. The search box rebuilds the adaptor from those lists on
 * every keystroke. A tapped row opens a details screen for result, and onActivityResult hands the
 * decision to acceptItem or rejectItem, which change the row at once and set it back to pending if
 * the server call fails.
 */
package uk.co.zenretia.mentor.core.approvals;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.baoyz.widget.PullRefreshLayout;
import com.google.gson.Gson;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.BaseActivity;
import uk.co.zenretia.mentor.core.entities.LoggedInUser;
import uk.co.zenretia.mentor.core.services.AppGatewayService;
import uk.co.zenretia.mentor.core.utils.CommonUtils;
import uk.co.zenretia.mentor.core.utils.FontEditor;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.reachlib.Approvals.ApprovalAPIController;
import uk.co.zenretia.reachlib.Approvals.ApprovalItem;
import uk.co.zenretia.reachlib.Approvals.ApprovalParams;
import uk.co.zenretia.reachlib.Approvals.ApprovalStatus;
import uk.co.zenretia.reachlib.Approvals.ApprovalStatusType;
import uk.co.zenretia.reachlib.Approvals.Request.ApprovalCommentParams;
import uk.co.zenretia.reachlib.Approvals.Request.ApprovalRequestParams;
import uk.co.zenretia.reachlib.Approvals.Request.HandleApprovalsRequest;

public class ApprovalListActivity extends BaseActivity {

    public static final String TITLE_KEY = "Title";

    /**
     * Replaced by a new instance in updateItems and on every search change; acceptItem and
     * rejectItem notify whichever instance is current.
     */
    ApprovalListAdaptor adaptor;
    Context context;
    String hostname;
    /**
     * Filled only by updateItems, from the status of each server item; the refresh listener
     * empties these before a reload.
     */
    ArrayList<ApprovalItem> pendingItem = new ArrayList<>();
    ArrayList<ApprovalItem> rejectedItem = new ArrayList<>();
    ArrayList<ApprovalItem> approvedItem = new ArrayList<>();
    /**
     * The list the adaptor displays. updateItems fills it with the pending items only, while a
     * non-empty search refills it with all three lists. acceptItem and rejectItem look up rows
     * here, so the status they set changes the same objects the adaptor shows.
     */
    ArrayList<ApprovalItem> allItems = new ArrayList<>();
    /**
     * Assigned in updateItems, after the first successful load.
     */
    ListView approvalList;
    Gson gson = new Gson();
    LoggedInUser user;
    /**
     * User id from the LRS config, re-read by every findItems; it identifies the user in list
     * requests and accept/reject requests, and as the commenter in onActivityResult.
     */
    String ref;
    LinearLayout approval_list_holder;
    View noItemsContainer;
    PullRefreshLayout refreshFrameLayout;

    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.approval_list_activity_layout);

        gatewayService = AppGatewayService.getInstance(this);
        // Decodes the stored agent JSON into the user whose name is later set as the commenter on
        // rejections.
        user = gson.fromJson(MyPreferences.getLrsConfig(this).AgentJSON, LoggedInUser.class);

        context = this;
        refreshFrameLayout = (PullRefreshLayout) findViewById(R.id.refresh_frame_layout);

        approval_list_holder = (LinearLayout) findViewById(R.id.approval_list_holder);
        // The list stays hidden until updateItems has pending items to show.
        approval_list_holder.setVisibility(View.INVISIBLE);
        noItemsContainer = findViewById(R.id.no_items_container);

        actionBar = getSupportActionBar();
        actionBar.setTitle("Approvals");
        actionBar.setDisplayHomeAsUpEnabled(true);

        refreshFrameLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Empties the status lists so a reload starts from nothing; updateItems clears
                // them again when the new response arrives.
                pendingItem.clear();
                approvedItem.clear();
                rejectedItem.clear();

                findItems();
            }
        });

        TextView noItemsHeaderText = (TextView) findViewById(R.id.no_items_header);
        TextView[] regularTextViews = {noItemsHeaderText};
        TextView noItemsText = (TextView) findViewById(R.id.no_items_txt);
        TextView[] boldTextViews = {noItemsText};
        FontEditor.setTextViewsBoldTypeFace(this, boldTextViews);
        FontEditor.setTextViewsTypeFace(this, regularTextViews);


        refreshFrameLayout.setRefreshStyle(0);
        refreshFrameLayout.setColor(R.color.dialog_button_color);


        // Stops enclosing views from taking over touches that start on the list, so the list keeps
        // its own scrolling.
        ListView lv = (ListView) findViewById(R.id.approval_list);
        lv.setOnTouchListener(new ListView.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the parent to intercept touch events.
                v.getParent().requestDisallowInterceptTouchEvent(true);

                // Handle ListView touch events.
                return false;
            }
        });

        // Initial load; later loads come only from the pull-to-refresh listener.
        findItems();
    }

    /**
     * Configures the shared ApprovalAPIController with the gateway endpoint and credentials on
     * every call, then asks for the list for the current host and user; a successful response is
     * handed to updateItems.
     */
    private void findItems() {

        hostname = MyPreferences.getHostName(this);
        ref = MyPreferences.getLrsConfig(this).UserId;

        // Approval calls go to the approvals path under the gateway endpoint taken from config.
        String endpoint = config.gatewayService.endpoint + "/approvals/";
        String password = config.gatewayService.password;
        String username = config.gatewayService.username;

        // Credentials and init are set again before each request, so a changed gateway config
        // takes effect on the next refresh.
        ApprovalAPIController.getInstance().setusernamePassword(username, password);

        ApprovalAPIController.getInstance().init(endpoint, MyPreferences.getSecret());
        ApprovalAPIController.getInstance().getApprovalList(new ApprovalRequestParams(hostname, ref), new Callback<ArrayList<ApprovalItem>>() {
            @Override
            public void onResponse(Call<ArrayList<ApprovalItem>> call, Response<ArrayList<ApprovalItem>> response) {
                // Only a successful response stops the refresh indicator; a non-success response
                // leaves the list and the indicator as they were.
                if (response.isSuccessful()) {
                    updateItems(response.body());
                    refreshFrameLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(Call<ArrayList<ApprovalItem>> call, Throwable t) {
                // When the request could not complete, the list is hidden and the empty-state view
                // is shown instead.
                if (call.isExecuted()) {
                    approval_list_holder.setVisibility(View.INVISIBLE);
                    noItemsContainer.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    /**
     * Inflates the search action and attaches a listener that swaps the list's adaptor as the
     * query changes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.approval_list_menu, menu);

        MenuItem item = menu.findItem(R.id.menuSearch);
        SearchView view = (SearchView) item.getActionView();

        //Get the text View
        int searchTextId = view.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView edittext = (TextView) view.findViewById(searchTextId);
        edittext.setTextColor(Color.WHITE);

        if (null != view) {

            view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }


                @Override
                public boolean onQueryTextChange(String newText) {

                    // Rebuilds allItems from all three status lists on each change. An empty query
                    // then shows only pendingItem, while a non-empty one filters across every
                    // status.
                    allItems.clear();

                    approval_list_holder.setVisibility(View.VISIBLE);
                    noItemsContainer.setVisibility(View.INVISIBLE);

                    allItems.addAll(pendingItem);
                    allItems.addAll(approvedItem);
                    allItems.addAll(rejectedItem);

                    // Clearing the search returns to the pending-only view, or to the empty-state
                    // view if nothing is pending.
                    if (newText.isEmpty()) {
                        if (pendingItem.size() > 0) {
                            adaptor = new ApprovalListAdaptor(context, pendingItem);
                            approvalList.setAdapter(adaptor);
                        } else {
                            approval_list_holder.setVisibility(View.INVISIBLE);
                            noItemsContainer.setVisibility(View.VISIBLE);

                        }

                    } else {
                        // With, say, one pending and two approved items, typing "app" builds an
                        // adaptor over all three and keeps those whose user name, title or status
                        // contains it, such as both approved items. The filter finishes
                        // asynchronously, so the adaptor is set before its filtered list replaces
                        // the full one.
                        if (pendingItem.size() > 0 | approvedItem.size() > 0 | rejectedItem.size() > 0) {
                            adaptor = new ApprovalListAdaptor(context, allItems);
                            adaptor.getFilter().filter(newText);
                            approvalList.setAdapter(adaptor);
                        }
                    }

                    // Returning false lets the SearchView also apply its default handling.
                    return false;
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Take appropriate action for each action item click
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like the back button.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * updateItems
     * <p/>
     * Sorts the returned items by status and shows the pending ones in the listView
     */
    private void updateItems(ArrayList<ApprovalItem> items) {


        // All four lists are emptied first so a response replaces, rather than adds to, the
        // previous one.
        pendingItem.clear();
        approvedItem.clear();
        rejectedItem.clear();
        allItems.clear();

        // Statuses are compared with the ApprovalStatus names ignoring case, so "Pending" and
        // "PENDING" both land in pendingItem; a status matching none of the three is dropped.
        for (ApprovalItem i : items) {

            if (i.getStatus().toLowerCase().equals(ApprovalStatus.PENDING.name().toLowerCase()))
                pendingItem.add(i);
            if (i.getStatus().toLowerCase().equals(ApprovalStatus.APPROVED.name().toLowerCase()))
                approvedItem.add(i);
            if (i.getStatus().toLowerCase().equals(ApprovalStatus.REJECTED.name().toLowerCase()))
                rejectedItem.add(i);
        }
        // When nothing is pending, the empty-state view is shown in place of the list, and the
        // adaptor still shown is told that its rows are gone.
        approvalList = (ListView) findViewById(R.id.approval_list);
        if (pendingItem.size() > 0) {
            allItems.addAll(pendingItem);
            // The adaptor holds allItems itself rather than a copy, which lets acceptItem and
            // rejectItem update rows through it.
            adaptor = new ApprovalListAdaptor(context, allItems);
            approvalList.setAdapter(adaptor);
            approval_list_holder.setVisibility(View.VISIBLE);
            noItemsContainer.setVisibility(View.INVISIBLE);
        } else {
            approval_list_holder.setVisibility(View.INVISIBLE);
            noItemsContainer.setVisibility(View.VISIBLE);
            if (adaptor != null)
                adaptor.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled results and intents without APPROVAL_ITEM change nothing; the stored user name
        // is read first for use in any comment.
        String user_name = MyPreferences.getUserName(this);

        if (resultCode == RESULT_OK) {

            //=== CHECK THAT INTENT CONTAINS THE APPROVAL ITEM

            if (data.hasExtra("APPROVAL_ITEM")) {

                ApprovalCommentParams approvalCommentParams = null;
                ApprovalItem item = (ApprovalItem) data.getSerializableExtra("APPROVAL_ITEM");
                // A missing APPROVAL_CODE defaults to the reject code; any other value is ignored.
                int acceptCode = data.getIntExtra("APPROVAL_CODE", ApproveActivity.REJECTCODE);
                String comment = data.getStringExtra("APPROVAL_COMMENT");

                // Comment params are built only when a comment came back, so an approval without a
                // comment sends null params.
                if (comment != null) {
                    approvalCommentParams = new ApprovalCommentParams(comment, ref, user_name);
                }

                if (acceptCode == ApproveActivity.ACCEPTCODE)
                    acceptItem(item, approvalCommentParams);
                else if (acceptCode == ApproveActivity.REJECTCODE) {
                    // On rejection the commenter name is replaced with the decoded user's name.
                    approvalCommentParams.commenter_name = user.name;
                    rejectItem(item, approvalCommentParams);
                }
            }
        }

    }

    /**
     * Called from the adaptor's row click. With a connection it opens the details screen for
     * result with request code 1000, whose answer arrives in onActivityResult. Without one it
     * shows the offline screen with a slide animation and waits for no result.
     */
    public void goToApprovalDetails(ApprovalItem item) {

        if (CommonUtils.isInternetAvailable(this)) {
            Intent intent = new Intent(this, ApprovalDetailsActivity.class);

            intent.putExtra("item", item);
            startActivityForResult(intent, 1000);
        } else {

            Intent intent = new Intent(this, ApprovalOfflineActivity.class);

            ActivityOptions options =
                    ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_right, R.anim.slide_out_left);
            startActivity(intent, options.toBundle());

        }

    }

    /**
     * Marks the matching row approved and redraws at once, then sends the approval; a non-success
     * response, or a failure after the call was executed, sets the row back to pending.
     */
    public void acceptItem(ApprovalItem item, ApprovalCommentParams approvalCommentParams) {


        for (ApprovalItem i : allItems) {

            // Rows are matched by ref rather than by identity, because the item in the result
            // intent is a separate object from the one held in allItems; every row with that ref
            // is updated and sent.
            if (i.getRef().equals(item.getRef())) {
                i.setStatus(ApprovalStatusType.APPROVED.name());
                adaptor.notifyDataSetChanged();

                ApprovalAPIController.getInstance().acceptApproval(new HandleApprovalsRequest(new ApprovalParams(hostname, ref), i, approvalCommentParams), new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {

                        if (!response.isSuccessful()) {
                            // Reverting to pending keeps the row in line with the server when the
                            // request was refused.
                            i.setStatus(ApprovalStatusType.PENDING.name());
                            adaptor.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        if (call.isExecuted()) {
                            i.setStatus(ApprovalStatusType.PENDING.name());
                            adaptor.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }

    /**
     * Follows the same pattern as acceptItem, but marks the row rejected and calls rejectApproval;
     * the adaptor shows it in red until a failure reverts it.
     */
    public void rejectItem(ApprovalItem item, ApprovalCommentParams approvalCommentParams) {

        for (ApprovalItem i : allItems) {

            if (i.getRef().equals(item.getRef())) {
                i.setStatus(ApprovalStatusType.REJECTED.name());
                adaptor.notifyDataSetChanged();


                ApprovalAPIController.getInstance().rejectApproval(new HandleApprovalsRequest(new ApprovalParams(hostname, ref), i, approvalCommentParams), new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        if (!response.isSuccessful()) {
                            i.setStatus(ApprovalStatusType.PENDING.name());
                            adaptor.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        if (call.isExecuted()) {
                            i.setStatus(ApprovalStatusType.PENDING.name());
                            adaptor.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }
}
