/*
 * Holds the English award description, read from the en key.
 */
package uk.co.zenretia.reachlib.GamificationItems;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class AwardDescription implements Serializable {

    @Key("en")
    public String awardDescription;
}
