// Stand-in for the host server API, written from the plug-in's callers.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;

/** One position of a world; two blocks are equal when their world and coordinates are. */
public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x; this.y = y; this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Material getType() { return world.getType(x, y, z); }
    public void setType(Material type) { setType(type, true); }
    /** There are no physics here, so both forms only set the type. */
    public void setType(Material type, boolean applyPhysics) { world.setType(x, y, z, type, null); }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Block getRelative(BlockFace face) { return getRelative(face, 1); }

    public Block getRelative(BlockFace face, int distance) {
        return world.getBlockAt(x + face.modX * distance, y + face.modY * distance, z + face.modZ * distance);
    }

    /** A block placed with a facing gives Directional data. */
    public BlockData getBlockData() {
        BlockFace facing = world.getFacing(x, y, z);
        return facing == null ? new BlockData() {} : (Directional) () -> facing;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Block block && block.world == world && block.x == x && block.y == y && block.z == z;
    }

    @Override
    public int hashCode() { return Objects.hash(world.getName(), x, y, z); }
}
