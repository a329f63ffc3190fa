/*
 * One award entry from JSON: its id, related statement id, timestamp string and reason, all kept
 * as text.
 */
package uk.co.zenretia.reachlib.GamificationItems;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class AwardResponse implements Serializable {

    @Key
    public String id;
    @Key
    public String statementId;
    @Key
    public String timestamp;
    @Key
    public String reason;
}
