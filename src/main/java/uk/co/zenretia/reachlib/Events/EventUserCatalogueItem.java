/*
 * A catalogue item fixed to the EVENT content type that carries its sessions and can find one by
 * id.
 */
package uk.co.zenretia.reachlib.Events;

import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;

import uk.co.zenretia.reachlib.Catalogue.ContentType;
import uk.co.zenretia.reachlib.Catalogue.UserCatalogueItem;

public class EventUserCatalogueItem extends UserCatalogueItem
{
    public Collection<EventSession> sessions;

    public EventUserCatalogueItem() {
        this.type = ContentType.EVENT;
    }

    /**
     * Scans in order and returns the first session whose id equals the given UUID, or null if none
     * matches. The sessions collection must be non-null, and a session with a null id throws
     * NullPointerException.
     */
    public EventSession sessionById(UUID id) {
        Iterator<EventSession> iterator = sessions.iterator();
        while (iterator.hasNext()) {
            EventSession session = iterator.next();
            if (session.id.equals(id)) {
                return session;
            }
        }
        return null;
    }
}
