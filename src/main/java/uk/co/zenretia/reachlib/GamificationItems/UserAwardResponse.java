/*
 * An award definition read from JSON: its type, English description, name and type extension.
 */
package uk.co.zenretia.reachlib.GamificationItems;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class UserAwardResponse implements Serializable {

    @Key
    public String type;
    @Key("description")
    public AwardDescription description;
    @Key
    public AwardName name;
    @Key("extensions")
    public AwardExtension awardExtension;

    public String awardId;
}
