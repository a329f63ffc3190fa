/*
 * Fetches a user's points, awards and leaderboard from a learning record store (LRS) and hands
 * each result to an IGamificationListener. The constructor first loads both values from
 * MyPreferences, so the public fields hold cached data until a fetch replaces them. getLeaderboard
 * and getUsersPointsAndAwards each start a new AsyncTask. In the background it asks ReachService
 * for the user's LRS endpoint and token, builds an activity id from the agent's account home page
 * and config.contextGUID, queries the LRS and writes the shared fields. It then reports back on
 * the UI thread. saveCachedUserAwards persists whatever the fields hold at the time it is called.
 */
package uk.co.zenretia.mentor.core.services;

import android.app.Activity;
import android.os.AsyncTask;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

import org.json.JSONObject;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.entities.UserAward;
import uk.co.zenretia.mentor.core.entities.UserPointsAndAwards;
import uk.co.zenretia.mentor.core.entities.config.AppConfiguration;
import uk.co.zenretia.mentor.core.interfaces.IGamificationListener;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.reachlib.GamificationItems.AwardResponse;
import uk.co.zenretia.reachlib.GamificationItems.LeaderboardResponse;
import uk.co.zenretia.reachlib.GamificationItems.UserAwardResponse;
import uk.co.zenretia.reachlib.GamificationItems.UserPointsResponse;
import uk.co.zenretia.reachlib.LrsConfigResponse;
import uk.co.zenretia.reachlib.ReachService;
import uk.co.zenretia.reachlib.tincan.LRS;

/**
 * Deals with the gamification elements of points and awards in the application
 */
public class GamificationService {

    public Activity activity;
    public String username;
    public IGamificationListener listener;

    /**
     * The background tasks set these flags to true on success and also when an exception is
     * caught. They stay false when ReachService returns no LRS config without throwing.
     */
    private Boolean isLeaderboardLoaded = false;
    private Boolean isUserPointsAndAwardsLoaded = false;

    public UserPointsAndAwards userPointsAndAwards;
    public LeaderboardResponse leaderboard;
    /**
     * Each fetch call replaces this with a new task, because an AsyncTask instance can be executed
     * only once.
     */
    private getLeaderboardAsync getLeaderboardAsync;
    private getUsersPointsAndAwardsAsync getUsersPointsAndAwardsAsync;
    private UserPointsResponse userPoints;

    public AppConfiguration config;


    /**
     * Create a new GamificationService
     *
     * @param activity The current activity
     * @param username The user's username
     * @param listener The listener hooked into the IGamificationListener interface
     */
    public GamificationService(Activity activity, String username, IGamificationListener listener) {

        this.activity = activity;
        this.username = username;
        this.listener = listener;

        this.config = AppConfiguration.get(activity.getAssets());

        // Loading here means leaderboard already holds the cached value when getLeaderboardAsync
        // later returns that field after a failed fetch.
        this.loadFromCache();
    }

    /**
     * Fetch the leaderboard for the user
     */
    public void getLeaderboard() {
        getLeaderboardAsync = new getLeaderboardAsync();
        getLeaderboardAsync.execute();
    }

    /**
     * Fetch the user's points and awards
     */
    public void getUsersPointsAndAwards() {
        getUsersPointsAndAwardsAsync = new getUsersPointsAndAwardsAsync();
        getUsersPointsAndAwardsAsync.execute();
    }

    /**
     * Load the UserPointsAndAwards and Leaderboard from the user's cache
     */
    public void loadFromCache() {
        this.userPointsAndAwards = MyPreferences.getUserPointsAndAwards(activity);
        this.leaderboard = MyPreferences.getLeaderboard(activity);
    }

    /**
     * Persist the UserPointAndAwards and leaderboard to the user's cache
     */
    public void saveCachedUserAwards() {
        // This writes the fields as last set, which may be values a background task assigned.
        MyPreferences.setUserPointsAndAwards(activity, userPointsAndAwards);
        MyPreferences.setLeaderboard(activity, leaderboard);
    }

    /**
     * Display a general loading error alert if there has been a problem loading the leaderboard.
     */
    private void displayLoadingErrorAlert() {

        // The dialog is built only when both flags are true. It is posted to the UI thread because
        // the flags are set from background tasks.
        if (isLeaderboardLoaded && isUserPointsAndAwardsLoaded) {
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new MaterialDialog.Builder(activity.getApplicationContext())
                                .title(R.string.error)
                                .content(activity.getString(R.string.error_loading_leaderbaord))
                                .cancelable(false).positiveText(R.string.close).show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Async task to pull down the user's awards and points from the LRS
     */
    class getUsersPointsAndAwardsAsync extends AsyncTask<Void, String, UserPointsAndAwards> {

        protected UserPointsAndAwards doInBackground(Void... params) {

            try {

                ReachService reachService = new ReachService(MyPreferences.getHostName(activity), MyPreferences.getSecret());

                LrsConfigResponse lrsConfigResponse = null;
                // A config failure is swallowed here and leaves lrsConfigResponse null. The task
                // then returns null without touching isUserPointsAndAwardsLoaded.
                try {
                    lrsConfigResponse = reachService.GetLrsConfig(username);
                } catch (Exception e) {
                    e.printStackTrace();

                }
                if (lrsConfigResponse != null) {

                    JSONObject jsonObject = new JSONObject(lrsConfigResponse.AgentJSON);
                    String agent = jsonObject.toString();
                    // A missing "account" key throws a JSONException, which the outer catch
                    // handles.
                    JSONObject account = jsonObject.getJSONObject("account");

                    // For a home page "H/" and GUID "G", this gives "H/api/catalogue/G". Every
                    // "https" in that string, not only a leading one, becomes "http".
                    String activityId = String.format("%sapi/catalogue/%s", account.getString("homePage"), config.contextGUID).replace("https", "http");
                    // Continuing the example, the profile id is
                    // "cm-score-history-H/api/catalogue/G".
                    String profileId = String.format("cm-score-history-%s", activityId);

                    LRS lrs = new LRS(lrsConfigResponse.Endpoint, lrsConfigResponse.AuthToken);
                    // Every backslash is removed from the serialized agent JSON before it is sent.
                    userPoints = lrs.GetPointsAndAwardsForUser(agent.replace("\\", ""), profileId);

                    ArrayList<UserAward> userAwards = new ArrayList<UserAward>();

                    // This makes one extra LRS request per award. If any request throws, the outer
                    // catch drops all awards and the task returns null.
                    for (AwardResponse award : userPoints.awards) {
                        UserAwardResponse userAward = lrs.getUserAward(award.id);
                        UserAward ua = new UserAward();
                        ua.awardId = award.id;
                        ua.reason = award.reason;
                        ua.timestamp = award.timestamp;
                        ua.award = userAward;

                        userAwards.add(ua);
                    }

                    // The shared field is replaced as well as returned, so a later
                    // saveCachedUserAwards persists the fetched data.
                    userPointsAndAwards = new UserPointsAndAwards(userAwards, userPoints);

                    isUserPointsAndAwardsLoaded = true;

                    return userPointsAndAwards;

                }
            } catch (Exception e) {
                e.printStackTrace();
                isUserPointsAndAwardsLoaded = true;
            }

            return null;
        }

        /**
         * This runs on the UI thread. userPoints is null whenever the fetch failed, so the
         * listener must accept null.
         */
        protected void onPostExecute(UserPointsAndAwards userPoints) {
            // check if the activity is finished, if it is do not call listener
            if (!activity.isFinishing()) {
                // The listener is skipped once the activity is finishing, so a result that arrives
                // late is discarded.
                listener.onLoadedUsersPointsAndAwards(userPoints);
            }
            super.onPostExecute(userPoints);
        }
    }

    /**
     * Async task to load down the Leaderboard from the LRS
     */
    class getLeaderboardAsync extends AsyncTask<Void, String, LeaderboardResponse> {

        protected LeaderboardResponse doInBackground(Void... params) {

            try {

                ReachService reachService = new ReachService(MyPreferences.getHostName(activity), MyPreferences.getSecret());

                LrsConfigResponse lrsConfigResponse = null;
                try {
                    lrsConfigResponse = reachService.GetLrsConfig(username);
                } catch (Exception e) {
                    e.printStackTrace();

                }
                if (lrsConfigResponse != null) {

                    JSONObject jsonObject = new JSONObject(lrsConfigResponse.AgentJSON);
                    JSONObject account = jsonObject.getJSONObject("account");

                    String activityId = String.format("%sapi/catalogue/%s", account.getString("homePage"), config.contextGUID).replace("https", "http");
                    // The leaderboard uses a fixed profile id, while the points profile id is
                    // derived from the activity id.
                    String profileId = "cm-leaderboard";

                    LRS lrs = new LRS(lrsConfigResponse.Endpoint, lrsConfigResponse.AuthToken);
                    // This overwrites the shared leaderboard field directly from the background
                    // thread.
                    leaderboard = lrs.GetLeaderboard(activityId, profileId);

                    isLeaderboardLoaded = true;

                }
            } catch (Exception e) {
                e.printStackTrace();
                isLeaderboardLoaded = true;
            }

            // The task returns the field rather than a local. If the fetch fails, the listener
            // therefore receives the cached or previously fetched leaderboard, which is null only
            // if none was ever stored.
            return leaderboard;
        }

        protected void onPostExecute(LeaderboardResponse leaderboard) {
            // check if the activity is finished, if it is do not call listener
            if (!activity.isFinishing()) {
                // Like the points callback, this is skipped when the activity is finishing, so the
                // leaderboard field may still have been updated without the listener hearing of
                // it.
                listener.onLeaderboardLoaded(leaderboard);
            }
            super.onPostExecute(leaderboard);
        }
    }

}
