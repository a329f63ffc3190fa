package uk.co.zenretia.reachlib.GamificationItems;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Leaderboard rows plus the time it was last updated.
 */
public class LeaderboardResponse implements Serializable {

    @Key("board")
    public ArrayList<LeaderboardAgent> board;
    @Key("updated")
    public String updated;

    /**
     * Uses the server's US English date format, e.g. "Jan 5, 2025"; on null or failure the current
     * time is returned.
     */
    public Date getUpdatedDate() {

        Date convertedDate = new Date();
        try {
            convertedDate = DateFormat.getDateInstance(DateFormat.DEFAULT, Locale.US).parse(this.updated);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertedDate;

    }

}
