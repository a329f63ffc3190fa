/*
 * Approval state of an activity as read from JSON, with a factory that builds the draft state
 * locally.
 */
package uk.co.zenretia.reachlib.ExternalLearning;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class ApprovalStatus implements Serializable {

    @Key
    public ApprovalStatusId id;
    @Key
    public String name;
    @Key
    public Integer index;



    /**
     * Only id and name are set, so index stays null.
     */
    public static ApprovalStatus Draft() {

        ApprovalStatus draft = new ApprovalStatus();

        draft.name = "Draft";
        draft.id = ApprovalStatusId.DRAFT;

        return draft;

    }

}
