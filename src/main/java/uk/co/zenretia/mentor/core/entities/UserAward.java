package uk.co.zenretia.mentor.core.entities;

import java.io.Serializable;

import uk.co.zenretia.reachlib.GamificationItems.UserAwardResponse;

/**
 * One award the user holds: the award's id and the reason and time from the score history, with
 * the award's details fetched from the LRS.
 */
public class UserAward implements Serializable {

    public String awardId;
    public String reason;
    public String timestamp;
    public UserAwardResponse award;
}
