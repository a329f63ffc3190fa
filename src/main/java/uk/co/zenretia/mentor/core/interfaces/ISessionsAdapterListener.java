/*
 * Callback a sessions adapter uses to ask for one session's details by UUID.
 */
package uk.co.zenretia.mentor.core.interfaces;

import java.util.UUID;

public interface ISessionsAdapterListener {
    public void showDetails(UUID sessionId);
}
