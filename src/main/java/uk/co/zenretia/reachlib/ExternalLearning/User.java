/*
 * Author or editor of an activity as read from JSON: a UUID id, an integer displayName, a name and
 * a deleted flag.
 */
package uk.co.zenretia.reachlib.ExternalLearning;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.UUID;

public class User implements Serializable {

    @Key
    public UUID userId;
    @Key
    public Integer displayName;
    @Key
    public String name;
    @Key
    public Boolean deleted;
}
