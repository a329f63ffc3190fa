/*
 * A leaderboard entry's person: a display name plus an account with a homepage and a name.
 */
package uk.co.zenretia.reachlib.GamificationItems;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class LeaderboardUser implements Serializable {

    @Key
    public String name;
    @Key
    public UserAccount account;
}
