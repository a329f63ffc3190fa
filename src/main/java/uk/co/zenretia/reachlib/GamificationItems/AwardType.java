/*
 * Award kind as a raw type string plus an image, mapped to AwardTypeEnum on request.
 */
package uk.co.zenretia.reachlib.GamificationItems;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class AwardType implements Serializable {

    @Key("type")
    public String awardType;
    @Key
    public String image;

    public AwardTypeEnum getAwardType() {

        AwardTypeEnum ret = AwardTypeEnum.UNKNOWN;

        // Matching is exact and case-sensitive: trophy gives TROPHY but Trophy gives UNKNOWN, and
        // a null type throws NullPointerException from the switch.
        switch (this.awardType) {
            case "medal":
                ret = AwardTypeEnum.MEDAL;
                break;
            case "trophy":
                ret = AwardTypeEnum.TROPHY;
                break;
            case "badge":
                ret = AwardTypeEnum.BADGE;
                break;
        }

        return ret;
    }

}
