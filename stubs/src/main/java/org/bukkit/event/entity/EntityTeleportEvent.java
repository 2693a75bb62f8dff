// Stand-in for the host server API, written from the plug-in's callers.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityTeleportEvent extends Event implements Cancellable {
    private final Location from;
    private final Location to;

    public EntityTeleportEvent(Location from, Location to) {
        this.from = from;
        this.to = to;
    }

    public Location getFrom() { return from; }
    public Location getTo() { return to; }
}
