/*
 * Lists external learning activities, showing for each a title prefixed with its type, an approval
 * status with a coloured marker, a description and how long ago it occurred. Tapping a row opens
 * the detail screen for that activity with a slide-up animation. Row views are held in a tag
 * holder so that recycled rows are only rebound.
 */
package uk.co.zenretia.mentor.core.adapters;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.BaseActivity;
import uk.co.zenretia.mentor.core.activities.ELADetailActvity;
import uk.co.zenretia.mentor.core.entities.EnableMultiDex;
import uk.co.zenretia.mentor.core.entities.config.AppConfiguration;
import uk.co.zenretia.mentor.core.utils.MyTimeUtils;
import uk.co.zenretia.mentor.core.views.ApprovalStatusView;
import uk.co.zenretia.reachlib.ExternalLearning.ApprovalStatusId;
import uk.co.zenretia.reachlib.ExternalLearning.ExternalLearningActivity;

@SuppressLint("NewApi")
public class ExternalLearningAdapter extends BaseAdapter {
    protected BaseActivity activity;
    protected ArrayList<ExternalLearningActivity> items;
    protected AppConfiguration config;

    public ExternalLearningAdapter(ArrayList<ExternalLearningActivity> items, BaseActivity activity) {
        initAdapter(items, activity);
    }

    private void initAdapter(ArrayList<ExternalLearningActivity> items, BaseActivity activity) {
        this.activity = activity;
        // Loads the app configuration from the activity's assets once, at construction.
        this.config = AppConfiguration.get(this.activity.getAssets());
        this.items = items;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ExternalLearningActivity item = (ExternalLearningActivity)getItem(position);
        return getItemView(item, view, parent);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list can be shown before any items are set.
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public View getItemView(final ExternalLearningActivity item, View convertView, ViewGroup parent) {
        View view;
        ExternalLearningCell cell;

        // Child views are looked up only when a row is first inflated; recycled rows take them
        // from the holder in their tag.
        if(convertView==null) {
            // inflate the XML
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.listview_external_learning_entry, null);

            // create the cell tag
            cell = new ExternalLearningCell();

            // Set the views.
            cell.titleTextView = (TextView) view.findViewById(R.id.title_textview);
            cell.approvalStatusTextView = (TextView) view.findViewById(R.id.approval_status_textview);
            cell.approvalStatusView = (ApprovalStatusView) view.findViewById(R.id.approval_status_view);
            cell.descriptionTextView = (TextView) view.findViewById(R.id.description_textview);
            cell.occurredStringTextView = (TextView) view.findViewById(R.id.occurred_textview);

            view.setTag(cell);
        } else {
            view = convertView;
            cell = (ExternalLearningCell)view.getTag();
        }

        // set the onclick action for showing activity details
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Start the activity.
                Intent activityIntent = new Intent(activity, ELADetailActvity.class);
                // The tapped item travels to the detail screen as the "Activity" intent extra. The
                // listener is replaced on every bind, so a recycled row opens the item it
                // currently shows.
                activityIntent.putExtra("Activity", item);
                ActivityOptions options = ActivityOptions.makeCustomAnimation(EnableMultiDex.context, R.anim.slide_in_up, R.anim.hold);
                activity.startActivity(activityIntent, options.toBundle());
            }
        });

        // Set the values.
        cell.titleTextView.setText(String.format("%s: %s", item.type.name, item.name));
        cell.approvalStatusTextView.setText(item.approvalStatus.name);

        // Approved and rejected statuses each get their own circle colour, and every other status
        // shares a third. All three branches set the colour, so a recycled row never keeps the
        // previous item's colour.
        if (item.approvalStatus.id == ApprovalStatusId.APPROVED) {
            cell.approvalStatusView.setCircleColor(Color.parseColor("#27C24C"));
        } else if (item.approvalStatus.id == ApprovalStatusId.REJECTED) {
            cell.approvalStatusView.setCircleColor(Color.parseColor("#e50000"));
        } else {
            cell.approvalStatusView.setCircleColor(Color.parseColor("#98a6ad"));
        }

        cell.descriptionTextView.setText(item.description);

        // The occurred date is turned into epoch milliseconds and then into a relative time
        // string.
        long occurredOnDateAsLong = item.getOccurredOnDate().getTime();
        String timeAgoString = MyTimeUtils.getTimeAgoString(occurredOnDateAsLong);
        cell.occurredStringTextView.setText(timeAgoString);

        // return the cell's view
        return view;
    }

    protected class ExternalLearningCell {
        public ExternalLearningActivity item;

        public TextView descriptionTextView;
        public TextView approvalStatusTextView;
        public ApprovalStatusView approvalStatusView;
        public TextView titleTextView;
        public TextView occurredStringTextView;
    }
}
