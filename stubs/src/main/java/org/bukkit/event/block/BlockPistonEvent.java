// Stand-in for the host server API, written from the plug-in's callers.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public abstract class BlockPistonEvent extends BlockEvent implements Cancellable {
    private final List<Block> blocks;

    protected BlockPistonEvent(Block piston, List<Block> blocks) {
        super(piston);
        this.blocks = blocks;
    }

    /** The blocks the piston moves. */
    public List<Block> getBlocks() { return List.copyOf(blocks); }
}
