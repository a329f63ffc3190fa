/*
 * Activity type mapped from JSON by @Key fields: a UUID id and a display name.
 */
package uk.co.zenretia.reachlib.ExternalLearning;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.UUID;

public class ActivityType implements Serializable {

    @Key
    public UUID id;
    @Key
    public String name;

}
