/*
 * Account identity from JSON, where the homepage field reads the homePage key.
 */
package uk.co.zenretia.reachlib.GamificationItems;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class UserAccount implements Serializable {

    @Key("homePage")
    public String homepage;
    @Key
    public String name;
}
