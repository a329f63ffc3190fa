/*
 * Callbacks delivering gamification data once it has loaded: a user's points and awards, and a
 * leaderboard response.
 */
package uk.co.zenretia.mentor.core.interfaces;

import uk.co.zenretia.mentor.core.entities.UserPointsAndAwards;
import uk.co.zenretia.reachlib.GamificationItems.LeaderboardResponse;

public interface IGamificationListener {
    public void onLoadedUsersPointsAndAwards(UserPointsAndAwards pointsAndAwards);
    public void onLeaderboardLoaded(LeaderboardResponse response);
}
