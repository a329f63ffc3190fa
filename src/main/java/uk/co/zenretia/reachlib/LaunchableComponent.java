/*
 * Serializable record of one launchable item's progress: its id, title, start and completion
 * dates, completion status and score.
 */
package uk.co.zenretia.reachlib;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import uk.co.zenretia.reachlib.Catalogue.CompletionStatus;

public class LaunchableComponent implements Serializable {
    public UUID id;
    public String title;
    public Date startedOn;
    public Date completedOn;
    public CompletionStatus completion;
    public float score;
}
