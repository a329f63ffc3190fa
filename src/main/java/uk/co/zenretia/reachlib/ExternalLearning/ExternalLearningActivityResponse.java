/*
 * Holds the single string id read from the response JSON.
 */
package uk.co.zenretia.reachlib.ExternalLearning;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class ExternalLearningActivityResponse implements Serializable {

    @Key
    public String id;
}
