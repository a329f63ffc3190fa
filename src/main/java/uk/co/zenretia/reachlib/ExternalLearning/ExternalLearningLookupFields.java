/*
 * Lists of lookup options read from JSON, with each @Key naming the longer JSON key for its field;
 * each entry is a LookupField.
 */
package uk.co.zenretia.reachlib.ExternalLearning;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.ArrayList;

public class ExternalLearningLookupFields implements Serializable {

    @Key("externalLearningActivityTypes")
    public ArrayList<LookupField> activityTypes;
    @Key("externalLearningActivityCompletionStates")
    public ArrayList<LookupField> completionStates;
    @Key("externalLearningActivityApprovalStates")
    public ArrayList<LookupField> approvalStates;
}
