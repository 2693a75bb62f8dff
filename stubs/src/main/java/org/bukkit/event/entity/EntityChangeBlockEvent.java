// Stand-in for the host server API, written from the plug-in's callers.
package org.bukkit.event.entity;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.BlockEvent;

/**
 * Built from a Material here, while Bukkit's constructor takes BlockData.
 */
public class EntityChangeBlockEvent extends BlockEvent implements Cancellable {
    private final Entity entity;
    private final Material to;

    public EntityChangeBlockEvent(Entity entity, Block block, Material to) {
        super(block);
        this.entity = entity;
        this.to = to;
    }

    public Entity getEntity() { return entity; }
    public Material getTo() { return to; }
}
