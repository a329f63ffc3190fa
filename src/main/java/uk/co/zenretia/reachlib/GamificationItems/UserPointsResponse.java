package uk.co.zenretia.reachlib.GamificationItems;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A user's point total with the point and award history behind it.
 */
public class UserPointsResponse implements Serializable {

    @Key
    public int points;
    /**
     * The server key uses an underscore, so Key maps it to the camel case field.
     */
    @Key("point_awards")
    public ArrayList<PointResponse> pointAwards;
    @Key
    public ArrayList<AwardResponse> awards;
    @Key
    public String timestamp;

    /**
     * Uses the server's US English date format, e.g. "Jan 5, 2025"; on null or failure the current
     * time is returned.
     */
    public Date getTimestamp() {

        Date convertedDate = new Date();
        try {
            convertedDate = DateFormat.getDateInstance(DateFormat.DEFAULT, Locale.US).parse(this.timestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertedDate;

    }


}
