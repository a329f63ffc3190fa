/*
 * Completion state mapped from JSON by @Key fields: a string id, a display name and an integer
 * index.
 */
package uk.co.zenretia.reachlib.ExternalLearning;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class ActivityCompletionStatus implements Serializable {

    @Key
    public String id;
    @Key
    public String name;
    @Key
    public Integer index;

}
