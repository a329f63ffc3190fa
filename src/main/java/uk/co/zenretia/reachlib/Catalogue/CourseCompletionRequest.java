package uk.co.zenretia.reachlib.Catalogue;

import java.io.Serializable;

/**
 * Pairs an entry id with the completion status to report for it.
 */
public class CourseCompletionRequest implements Serializable {

    public String entryId;
    public CompletionStatus completion;

}
