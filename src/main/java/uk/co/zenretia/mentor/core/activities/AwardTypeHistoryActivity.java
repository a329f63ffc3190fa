/*
 * Shows the award history for one award type, read from the launching intent's extras under
 * AWARD_TYPE_KEY and AWARDS_KEY. onCreate picks the action bar title, the header image and a
 * lowercased type name from that type. onStart then either binds the awards to the list through
 * AwardHistoryAdapter, or hides the list and puts the lowercased name into the empty message.
 * Callers must supply both extras, with the awards as a serializable ArrayList of UserAward.
 */
package uk.co.zenretia.mentor.core.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.adapters.AwardHistoryAdapter;
import uk.co.zenretia.mentor.core.entities.EnableMultiDex;
import uk.co.zenretia.mentor.core.entities.UserAward;
import uk.co.zenretia.reachlib.GamificationItems.AwardTypeEnum;

public class AwardTypeHistoryActivity extends BaseActivity  {
    public static final String AWARD_TYPE_KEY = "AwardType";
    public static final String AWARDS_KEY = "Awards";
    private TextView noDataTextView;
    private ListView listView;
    private AwardHistoryAdapter adapter;
    private ImageView awardTypeImageView;
    /**
     * Lowercased plural name of the award type, set in onCreate and used only in the empty-list
     * message in onStart.
     */
    private String awardTypeString;


    public AwardTypeEnum awardType;
    public ArrayList<UserAward> awards;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_award_type_history);

        this.awardTypeImageView = (ImageView)findViewById(R.id.award_type_image);
        this.noDataTextView=(TextView) findViewById(R.id.no_data_textview);
        this.listView = (ListView) findViewById(R.id.user_awards_listview);

        // get the data given by previous activity
        awardType=(AwardTypeEnum)getIntent().getSerializableExtra(AWARD_TYPE_KEY);
        awards =(ArrayList<UserAward>)getIntent().getSerializableExtra(AWARDS_KEY);

        //set actionbar Title and AwardType image.
        ActionBar ab=getSupportActionBar();
        // Each of the three known types sets the title, the image and the name together; any other
        // value leaves all three unset by this code.
        if(awardType==AwardTypeEnum.TROPHY)
        {
            awardTypeString = EnableMultiDex.context.getResources().getString(R.string.trophies).toLowerCase();
            ab.setTitle(R.string.trophies);
            awardTypeImageView.setImageResource(R.drawable.trophy);
        }
        else if(awardType==AwardTypeEnum.MEDAL){

            awardTypeString = EnableMultiDex.context.getResources().getString(R.string.medals).toLowerCase();
            ab.setTitle(R.string.medals);
            awardTypeImageView.setImageResource(R.drawable.medal);
        }
        else if(awardType==AwardTypeEnum.BADGE){
            awardTypeString = EnableMultiDex.context.getResources().getString(R.string.badges).toLowerCase();
            ab.setTitle(R.string.badges);
            awardTypeImageView.setImageResource(R.drawable.awardsbadge);
        }
        ab.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Runs on every start, so returning to this screen binds a fresh adapter over the same awards
     * list.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // bind an adapter if we have data to show else show no data textview message.
        if(awards.size()>0) {
            adapter=new AwardHistoryAdapter(awards,this);
            listView.setAdapter(adapter);
        }
        else{
            // INVISIBLE rather than GONE keeps the list's space in the layout while the empty
            // message is shown.
            listView.setVisibility(View.INVISIBLE);
            noDataTextView.setVisibility(View.VISIBLE);
            noDataTextView.setText(String.format(EnableMultiDex.context.getResources().getString(R.string.no_award_history), awardTypeString));
        }

    }

}
