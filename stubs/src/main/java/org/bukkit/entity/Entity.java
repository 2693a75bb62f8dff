// Stand-in for the host server API, written from the plug-in's callers.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/** Something with an id and a location, kept in its world's entity set while it exists. */
public class Entity {
    private final UUID id;
    private Location location;

    public Entity(UUID id, Location location) {
        this.id = id;
        this.location = location.clone();
        location.getWorld().getEntities().add(this);
    }

    public UUID getUniqueId() { return id; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }

    public boolean teleport(Location to) {
        remove();
        location = to.clone();
        to.getWorld().getEntities().add(this);
        return true;
    }

    public void remove() { location.getWorld().getEntities().remove(this); }
}
