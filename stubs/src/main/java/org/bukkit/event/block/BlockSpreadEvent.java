// Stand-in for the host server API, written from the plug-in's callers.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockSpreadEvent extends BlockEvent implements Cancellable {
    public BlockSpreadEvent(Block block) { super(block); }
}
