package uk.co.zenretia.reachlib.GamificationItems;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Points given to a user for one statement.
 */
public class PointResponse implements Serializable {

    @Key
    public int points;
    @Key
    public String reason;
    @Key
    public String statementId;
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
