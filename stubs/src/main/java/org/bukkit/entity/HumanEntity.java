// Stand-in for the host server API, written from the plug-in's callers.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class HumanEntity extends Entity {
    public HumanEntity(UUID id, Location location) { super(id, location); }
}
