/*
 * Holds an activity's fields in outgoing form: lookup references as id strings, approval as an
 * ApprovalStatusId enum, occurredOn as a Date and score as text.
 */
package uk.co.zenretia.reachlib.ExternalLearning;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.Date;

public class ExternalLearningActivityRequest implements Serializable {

    @Key
    public Date occurredOn;
    @Key
    public String typeId;
    @Key
    public String name;
    @Key
    public String keyLearning;
    @Key
    public String description;
    @Key
    public String completionStatusId;
    @Key
    public String score;
    @Key
    public ApprovalStatusId approvalStatusId;

}
