// Stand-in for the host server API, written from the plug-in's callers.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockExplodeEvent extends BlockEvent implements Cancellable {
    private final List<Block> blocks;

    public BlockExplodeEvent(Block block, List<Block> blocks) {
        super(block);
        this.blocks = blocks;
    }

    /** The live list of blocks the explosion will destroy. */
    public List<Block> blockList() { return blocks; }
}
