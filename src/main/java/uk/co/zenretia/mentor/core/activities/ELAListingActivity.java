/*
 * Lists the user's external learning activities and lets them add a new one. onCreate only binds
 * the list and empty-state views. Each onStart sets the action bar title from the intent extra and
 * asks externalLearningService for the activities. The answer arrives through
 * getActivitiesForUserFinished, which sorts the activities and builds a fresh adapter. Because the
 * request repeats on every start, coming back from the add screen refreshes the list.
 */
package uk.co.zenretia.mentor.core.activities;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.adapters.ExternalLearningAdapter;
import uk.co.zenretia.mentor.core.entities.EnableMultiDex;
import uk.co.zenretia.mentor.core.interfaces.IGetExternalLearningActivitiesListener;
import uk.co.zenretia.mentor.core.utils.FlurryHelper;
import uk.co.zenretia.reachlib.ExternalLearning.ExternalLearningActivity;
import uk.co.zenretia.reachlib.ExternalLearning.UserExternalLearningActivities;

/**
 * Activity to show a list of external learning activities
 */
public class ELAListingActivity extends BaseActivity implements IGetExternalLearningActivitiesListener {
    /**
     * Intent extra holding the action bar title; getStringExtra gives null when it is absent.
     */
    public static final String TITLE_KEY = "Title";

    private ListView listView;
    private TextView noContentTextView;
    private ExternalLearningAdapter adapter;
    /**
     * First visible row, saved in onPause and applied both in onResume and after each rebuild of
     * the adapter.
     */
    private int scrollIndex = 0;
    /**
     * Null until the first non-empty result arrives; each later result replaces it with a new
     * sorted copy.
     */
    private ArrayList<ExternalLearningActivity> activities = null;

    private MenuItem addButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_learning_listing);
        listView = (ListView) findViewById(R.id.external_learning_listview);
        noContentTextView = (TextView) findViewById(R.id.no_content_textview);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryHelper.trackExternalLearningActivitiesViewed();

        ActionBar actionBar = getSupportActionBar();
        final String title = getIntent().getStringExtra(TITLE_KEY);
        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(true);

        loadActivities();
    }

    @Override
    protected void onResume() {
        super.onResume();
        listView.setSelection(scrollIndex);
    }

    @Override
    protected void onPause() {
        super.onPause();
        scrollIndex = listView.getFirstVisiblePosition();
    }

    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_external_learning_listing, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_add_external_learning_activity) {
            addNewActivity();
        }
        // The add action still falls through to super, like every other menu item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void getActivitiesForUserFinished(UserExternalLearningActivities userExternalLearningActivities) {
        // A null result and an empty one are treated alike: the list is hidden and the empty-state
        // text is shown.
        if ((userExternalLearningActivities != null) && (userExternalLearningActivities.items.size() > 0)) {
            noContentTextView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            activities = new ArrayList<ExternalLearningActivity>(userExternalLearningActivities.items);
            // Sorts by the activities' natural ordering; working on a copy leaves the service's
            // items list untouched.
            Collections.sort(activities);
            // Captures the current position just before the adapter is replaced, so the rebuilt
            // list reopens at the same row.
            scrollIndex = listView.getFirstVisiblePosition();

            buildAdapter();
        } else {
            noContentTextView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    private void addNewActivity() {
        Intent newActivityIntent = new Intent(this, ELADetailActvity.class);
        // Opens the detail screen with no extras, sliding it up over this one.
        ActivityOptions options = ActivityOptions.makeCustomAnimation(EnableMultiDex.context, R.anim.slide_in_up, R.anim.hold);
        startActivity(newActivityIntent, options.toBundle());
    }

    private void loadActivities() {
        // Results come back through getActivitiesForUserFinished, with this activity as the
        // listener.
        externalLearningService.getActivitiesForUser(this, false);
    }

    private void buildAdapter() {
        adapter = new ExternalLearningAdapter(activities, this);
        listView.setAdapter(adapter);
        // A failure while setting the selection is logged and ignored, so the list still shows.
        try {
            listView.setSelection(scrollIndex);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CATS", "Error setting scroll index");
        }
    }
}
