package uk.co.zenretia.reachlib.GamificationItems;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * One leaderboard row with the user, score and awards.
 */
public class LeaderboardAgent implements Serializable {

    @Key
    public LeaderboardUser agent;
    @Key
    public int score;
    @Key
    public ArrayList<AwardResponse> awards;
    @Key
    public String time;


    /**
     * Parses time with the server's US English date format, e.g. "Jan 5, 2025"; on null or failure
     * the current time is returned.
     */
    public Date getTimestamp() {

        Date convertedDate = new Date();
        try {
            convertedDate = DateFormat.getDateInstance(DateFormat.DEFAULT, Locale.US).parse(this.time);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertedDate;

    }


}
