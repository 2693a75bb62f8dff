/*
 * Ties an online player object to a WallData built from the same placement values and forwards
 * create, remove and center lookups to it. The owner id is read from the player on each call
 * rather than stored.
 */
package com.yourname.ultimatewall;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class TemporaryWallData {
    private final Player owner;
    private final WallData wall;

    public TemporaryWallData(Player owner, Location loc, Material mat,
                             int x1, int y1, int z1, int x2, int y2, int z2) {
        this.owner = owner;
        // The shape SQUARE matches no named case in WallData's shape switch, so it yields the
        // default hollow box.
        this.wall = new WallData(owner.getUniqueId(), loc, mat, x1, y1, z1, x2, y2, z2, "SQUARE");
    }

    public TemporaryWallData(Player owner, Location loc, Material mat,
                             int x1, int y1, int z1, int x2, int y2, int z2, String shape) {
        this.owner = owner;
        this.wall = new WallData(owner.getUniqueId(), loc, mat, x1, y1, z1, x2, y2, z2, shape);
    }

    public Player getOwner() { return owner; }
    public UUID getOwnerUUID() { return owner.getUniqueId(); }
    public Location getCenter() { return wall.getCenter(); }

    public void createWall() { wall.createWall(); }
    public void removeWall() { wall.removeWall(); }

    /**
     * Returns a list copy of the wall's protected blocks, whose order follows the set and is not
     * fixed.
     */
    public List<Block> getWallBlocks() { return List.copyOf(wall.getProtectedBlocks()); }
    public WallData getWallData() { return wall; }

    /** Protects every offset within the box between the wall's two corners. */
    public boolean shouldProtect(int dx, int dy, int dz) {
        return dx >= Math.min(wall.getX1(), wall.getX2()) && dx <= Math.max(wall.getX1(), wall.getX2())
                && dy >= Math.min(wall.getY1(), wall.getY2()) && dy <= Math.max(wall.getY1(), wall.getY2())
                && dz >= Math.min(wall.getZ1(), wall.getZ2()) && dz <= Math.max(wall.getZ1(), wall.getZ2());
    }
}
