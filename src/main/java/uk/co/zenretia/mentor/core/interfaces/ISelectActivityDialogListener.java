/*
 * Callback receiving the UUIDs of the activities chosen in a selection dialog.
 */
package uk.co.zenretia.mentor.core.interfaces;

import java.util.ArrayList;
import java.util.UUID;

public interface ISelectActivityDialogListener {
    public void finishedSelectingActivities(ArrayList<UUID> activityIds);
}
