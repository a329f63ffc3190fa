package uk.co.zenretia.reachlib.Catalogue;

import java.util.Collection;

import uk.co.zenretia.reachlib.LaunchableComponent;

/**
 * A catalogue item that carries a collection of launchable components.
 */
public abstract class LaunchableUserCatalogueItem extends UserCatalogueItem
{
    /**
     * Components that can be launched for this item; null when the JSON has none.
     */
    public Collection<LaunchableComponent> components;
}
