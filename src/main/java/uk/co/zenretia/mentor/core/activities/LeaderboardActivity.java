/*
 * Shows a window of the leaderboard centred on the signed-in user, together with that user's
 * points and trophy, medal and badge counts. onCreate first paints whatever the
 * GamificationService already holds. It then shows a progress overlay and asks the service for a
 * fresh leaderboard and fresh points and awards, and the service answers through the two
 * IGamificationListener callbacks. Each callback sets its own loaded flag, and the overlay is
 * dismissed only once both flags are set. Tapping an award icon opens AwardTypeHistoryActivity
 * with the awards of that type.
 */
package uk.co.zenretia.mentor.core.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.adapters.LeaderboardAdapter;
import uk.co.zenretia.mentor.core.entities.UserAward;
import uk.co.zenretia.mentor.core.entities.UserPointsAndAwards;
import uk.co.zenretia.mentor.core.interfaces.IGamificationListener;
import uk.co.zenretia.mentor.core.services.GamificationService;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.mentor.core.views.ProgressHUD;
import uk.co.zenretia.reachlib.GamificationItems.AwardTypeEnum;
import uk.co.zenretia.reachlib.GamificationItems.LeaderboardAgent;
import uk.co.zenretia.reachlib.GamificationItems.LeaderboardResponse;
import uk.co.zenretia.reachlib.GamificationItems.UserAccount;
import uk.co.zenretia.reachlib.LrsConfigResponse;

public class LeaderboardActivity extends BaseActivity implements IGamificationListener {

    private GamificationService gamificationService;

    private UserAccount userAccount;

    private LeaderboardAdapter adapter;
    /**
     * Slice of the full board that is handed to the adapter, at most leaderboardSize entries long;
     * setLeaderboardUser rebuilds it.
     */
    private ArrayList<LeaderboardAgent> displayedLeaderboardUsers;

    private ProgressHUD mProgressHUD;

    /**
     * Both flags start false and only ever turn true, so the overlay goes away when the second
     * result arrives, in whichever order the two come.
     */
    private Boolean isLeaderboardLoaded = false;
    private Boolean isUserPointsAndAwardsLoaded = false;

    private ListView listView;

    private TextView trophyCountTextView;
    private TextView medalCountTextView;
    private TextView badgeCountTextView;

    private TextView totalPointsTextView;
    private TextView usernameTextView;

    private ImageView trophyImageView;
    private ImageView medalImageView;
    private ImageView badgeImageView;
    private String userDisplayName;
    public static final String LEADERBOARD_SIZE = "LeaderboardSize";
    /**
     * Default window size, replaced in onCreate by the LEADERBOARD_SIZE intent extra when the
     * caller supplies one.
     */
    private int leaderboardSize = 50;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lockOrientationForPhones();

        leaderboardSize = getIntent().getIntExtra(LEADERBOARD_SIZE, leaderboardSize);

        this.gamificationService = new GamificationService(this, MyPreferences.getUserName(this), this);

        setContentView(R.layout.activity_leaderboard);

        listView = (ListView) findViewById(R.id.leaderboard_listview);

        trophyCountTextView = (TextView) findViewById(R.id.trophy_count_textview);
        medalCountTextView = (TextView) findViewById(R.id.medal_count_textview);
        badgeCountTextView = (TextView) findViewById(R.id.badge_count_textview);

        totalPointsTextView = (TextView) findViewById(R.id.user_points_textview);

        trophyImageView = (ImageView) findViewById(R.id.trophy_image);
        medalImageView = (ImageView) findViewById(R.id.medal_image);
        badgeImageView = (ImageView) findViewById(R.id.badge_image);

        setImageViewOnClickListeners();

        ActionBar bar = getSupportActionBar();
        bar.setTitle(R.string.leaderboard);
        bar.setDisplayHomeAsUpEnabled(true);

        // Must run before setLeaderboardUser, which matches board entries against
        // userAccount.name.
        userAccount = getCurrentUserAccount();

        // Fills displayedLeaderboardUsers from any board the service already holds, but no adapter
        // is set here; the list only gets one in onLeaderboardLoaded.
        setLeaderboardUser(gamificationService.leaderboard != null ? gamificationService.leaderboard.board : null);
        setAwardLabelsValues(gamificationService.userPointsAndAwards);

        // The overlay is shown before either request goes out, so whichever callback arrives can
        // find it in mProgressHUD.
        showProgressHUD();
        gamificationService.getLeaderboard();
        gamificationService.getUsersPointsAndAwards();
    }

    /**
     * Converts the screen's pixel size to dp by dividing by density and locks portrait when the
     * smaller side is under 414 dp. For example, 1080 x 1920 px at density 3 gives 360 x 640 dp,
     * and 360 locks portrait; larger screens keep free rotation.
     */
    private void lockOrientationForPhones() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        float scaleFactor = metrics.density;

        float widthDp = widthPixels / scaleFactor;
        float heightDp = heightPixels / scaleFactor;
        float smallestWidth = Math.min(widthDp, heightDp);

        if (smallestWidth < 414) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void setImageViewOnClickListeners() {
        trophyImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareAwardHistoryForType(AwardTypeEnum.TROPHY);
            }
        });

        medalImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareAwardHistoryForType(AwardTypeEnum.MEDAL);
            }
        });

        badgeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareAwardHistoryForType(AwardTypeEnum.BADGE);
            }
        });
    }

    /**
     * If points and awards have not loaded yet, an empty list is sent, so the history screen still
     * opens.
     */
    private void prepareAwardHistoryForType(AwardTypeEnum awardType) {
        if (gamificationService.userPointsAndAwards != null) {
            ArrayList<UserAward> award = gamificationService.userPointsAndAwards.getAwardsForType(awardType);
            loadAwardHistoryForType(award, awardType);

        } else {
            ArrayList<UserAward> award = new ArrayList<>();
            loadAwardHistoryForType(award, awardType);
        }
    }

    private void loadAwardHistoryForType(ArrayList<UserAward> awardsForType, AwardTypeEnum awardType) {
        Intent awardTypeHistoryintent = new Intent(this, AwardTypeHistoryActivity.class);
        awardTypeHistoryintent.putExtra(AwardTypeHistoryActivity.AWARD_TYPE_KEY, awardType);
        awardTypeHistoryintent.putExtra(AwardTypeHistoryActivity.AWARDS_KEY, awardsForType);
        startActivity(awardTypeHistoryintent);
    }

    @Override
    public void onLeaderboardLoaded(LeaderboardResponse result) {
        // A null result still marks the leaderboard as loaded so a failed request cannot leave the
        // overlay up; only the list is left unchanged.
        if(result != null){
            leaderboardIsLoaded();
            setLeaderboardUser(result.board);
            // Each successful load replaces the adapter with one built from the trimmed window and
            // the user's account.
            adapter = new LeaderboardAdapter(displayedLeaderboardUsers, this, userAccount);
            listView.setAdapter(adapter);
        }
        else{
            leaderboardIsLoaded();
        }
    }

    @Override
    public void onLoadedUsersPointsAndAwards(UserPointsAndAwards result){
        if(result != null){
            userPointsAndAwardedIsLoaded();
            setAwardLabelsValues(result);
            // Only a non-null result is written back to the service's award cache.
            gamificationService.saveCachedUserAwards();
        }
        else{
            userPointsAndAwardedIsLoaded();
        }
    }

    private void leaderboardIsLoaded(){
        isLeaderboardLoaded = true;
        hideProgressHUD();
    }

    private void userPointsAndAwardedIsLoaded(){
        isUserPointsAndAwardsLoaded = true;
        hideProgressHUD();
    }

    private void hideProgressHUD(){
        if(isLeaderboardLoaded && isUserPointsAndAwardsLoaded){
            dismissProgressHUD();
        }
    }

    private void dismissProgressHUD(){
        // The null check and reset make a second call harmless once the overlay has been
        // dismissed.
        if(mProgressHUD != null) {
            mProgressHUD.dismiss();
            mProgressHUD = null;
        }
    }

    private void showProgressHUD(){
        mProgressHUD = ProgressHUD.show(this, null, getResources().getDisplayMetrics().heightPixels / 2);
    }

    /**
     * Gets the currently logged in user details from LRS configuration
     *
     * @return The currently logged in user's account
     */
    private UserAccount getCurrentUserAccount(){
        UserAccount account = new UserAccount();
        LrsConfigResponse lrsConfig = MyPreferences.getLrsConfig(this);

        if (lrsConfig!= null) {
            try {
                // Fills account.name and account.homepage from the agent's account object, then
                // takes the agent's top-level name as userDisplayName. Any parse failure is
                // printed and swallowed, so the account can come back partly filled. For instance,
                // a missing homePage leaves name set but homepage and userDisplayName unset. With
                // no stored config, an empty account is returned.
                final JSONObject agentJsonObject = new JSONObject(lrsConfig.AgentJSON);
                JSONObject accountJson = agentJsonObject.getJSONObject("account");
                account.name = accountJson.getString("name");
                account.homepage = accountJson.getString("homePage");

                userDisplayName = agentJsonObject.getString("name");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return account;
    }

    /**
     * Total points come from result, but the three counts are read from
     * gamificationService.userPointsAndAwards, and only when result.userAwards is non-null. A null
     * result leaves every label untouched.
     */
    private void setAwardLabelsValues(UserPointsAndAwards result){
        if(result != null) {
            totalPointsTextView.setText(String.format("%s", result.totalPoints));

            if(result.userAwards != null){
                String trophyCount = String.format("%s", gamificationService.userPointsAndAwards
                        .getAwardsForType(AwardTypeEnum.TROPHY).size());
                trophyCountTextView.setText(trophyCount);

                String badgeCount = String.format("%s", gamificationService.userPointsAndAwards
                        .getAwardsForType(AwardTypeEnum.BADGE).size());
                badgeCountTextView.setText(badgeCount);

                String medalCount = String.format("%s", gamificationService.userPointsAndAwards
                        .getAwardsForType(AwardTypeEnum.MEDAL).size());
                medalCountTextView.setText(medalCount);
            }
        }
    }

    /**
     * Finds the user's index on the full board, keeping 0 when no entry matches, then copies a
     * window of at most leaderboardSize entries into displayedLeaderboardUsers. A null board
     * leaves the previous window in place.
     */
    private void setLeaderboardUser(ArrayList<LeaderboardAgent> leaderboardUsers) {
        if (leaderboardUsers != null) {
            int loggedInUserIndex = 0;

            for (int x = 0; x < leaderboardUsers.size(); x++) {
                LeaderboardAgent currentLeaderboardUser = leaderboardUsers.get(x);

                // Compared from the board's side, since the user's own name is null when the
                // stored agent could not be read.
                if (currentLeaderboardUser.agent.account.name.equals(userAccount.name)) {
                    loggedInUserIndex = x;
                    break;
                }
            }

            // With the default size of 50 this is 25, so the user is centred only when at least 25
            // entries lie on each side.
            int middleIndex = leaderboardSize / 2;

            // The first slice is used when the user is near the top or unmatched, or when the
            // whole board fits; for example, a 40-entry board shows all 40.
            if(loggedInUserIndex == 0 || loggedInUserIndex < middleIndex || leaderboardUsers.size() <= leaderboardSize) {
                //just return the first leaderboard slice
                List<LeaderboardAgent> list = leaderboardUsers.subList(0, Math.min(leaderboardUsers.size(), leaderboardSize));
                displayedLeaderboardUsers = new ArrayList<>(list);
            }
            else if (loggedInUserIndex < leaderboardUsers.size() - middleIndex) {
                int start = loggedInUserIndex - middleIndex;
                int end = loggedInUserIndex + middleIndex;
                List<LeaderboardAgent> list = leaderboardUsers.subList(start, end);
                displayedLeaderboardUsers = new ArrayList<>(list);
            }
            else{
                //just return the last leaderboard slice
                List<LeaderboardAgent> list = leaderboardUsers.subList(leaderboardUsers.size() - leaderboardSize, leaderboardUsers.size());
                // Same board with the user at 100: 100 is not below 95, so the last 50 entries, 70
                // to 119, are shown.
                displayedLeaderboardUsers = new ArrayList<>(list);
            }

        }
    }
}
