/*
 * Wraps the award type object found under one extension key in the JSON.
 */
package uk.co.zenretia.reachlib.GamificationItems;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class AwardExtension implements Serializable {

    @Key("http://www.cm-luminosity.com/extensions/award")
    public AwardType awardType;
}
