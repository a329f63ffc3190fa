/*
 * Holds the user's point total, read from a points response, together with the list of awards, and
 * filters that list by award type. The constructor keeps the list it is given, not a copy, so
 * getAwardsForType reads whatever that list holds at call time.
 */
package uk.co.zenretia.mentor.core.entities;

import java.io.Serializable;
import java.util.ArrayList;

import uk.co.zenretia.reachlib.GamificationItems.AwardTypeEnum;
import uk.co.zenretia.reachlib.GamificationItems.UserPointsResponse;

/**
 * The user's point total and awards, cached as one object.
 */
public class UserPointsAndAwards implements Serializable {

    public int totalPoints;
    public ArrayList<UserAward> userAwards;

    public UserPointsAndAwards(ArrayList<UserAward> userAwards, UserPointsResponse points) {
        this.userAwards = userAwards;
        // The points response must not be null; its total is read once, here, and not refreshed
        // later.
        this.totalPoints = points.points;
    }

    /**
     * Never null; awards without a type are left out.
     */
    public ArrayList<UserAward> getAwardsForType(AwardTypeEnum awardType) {
        ArrayList<UserAward> awards = new ArrayList<>();
        for (UserAward userAward : userAwards) {
            // Each level of the extension chain is checked before getAwardType is called, so an
            // award with no extension, type object or raw type value is skipped rather than
            // throwing; userAward.award itself must be non-null.
            if (userAward.award.awardExtension != null
                    && userAward.award.awardExtension.awardType != null
                    && userAward.award.awardExtension.awardType.awardType != null
                    && userAward.award.awardExtension.awardType.getAwardType() == awardType) {
                awards.add(userAward);
            }
        }
        return awards;
    }
}
