/*
 * Holds the English award name, read from the en key.
 */
package uk.co.zenretia.reachlib.GamificationItems;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class AwardName implements Serializable {

    @Key("en")
    public String name;

}
