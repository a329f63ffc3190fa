/*
 * One page of activities with its paging numbers: the page's items, plus total, limit and offset
 * as read from JSON.
 */
package uk.co.zenretia.reachlib.ExternalLearning;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.ArrayList;

public class UserExternalLearningActivities implements Serializable {

    @Key
    public ArrayList<ExternalLearningActivity> items;
    @Key
    public Integer total;
    @Key
    public Integer limit;
    @Key
    public Integer offset;

}
