/*
 * Keeps one player's wall as a center location plus two corner offsets, saves and loads those
 * values in a config section under fixed keys, and places or restores the wall's blocks in the
 * world. createWall turns the box between center plus corner1 and center plus corner2 into the
 * wall material and records each changed block with its earlier type. removeWall must come after
 * it, since it replays those records by index. shouldProtect tests offsets against the same box
 * without touching the world.
 */
package com.yourname.ultimatewall;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;

public class OwnedWallData {

    private UUID ownerUUID;
    private Location center;
    private Material wallMaterial;

    /**
     * Corner values are offsets from center, not world coordinates: createWall adds them to the
     * center's block position, while shouldProtect compares them with offsets directly.
     */
    private int corner1X, corner1Y, corner1Z;
    private int corner2X, corner2Y, corner2Z;

    private List<Block> wallBlocks = new ArrayList<>();
    /**
     * Parallel to wallBlocks: entry i holds the type that block i had before createWall changed
     * it, so both lists must grow and shrink together.
     */
    private List<Material> originalMaterials = new ArrayList<>();

    public OwnedWallData(
            UUID ownerUUID,
            Location center,
            Material wallMaterial,
            int x1, int y1, int z1,
            int x2, int y2, int z2) {

        this.ownerUUID = ownerUUID;
        this.center = center;
        this.wallMaterial = wallMaterial;

        this.corner1X = x1;
        this.corner1Y = y1;
        this.corner1Z = z1;

        this.corner2X = x2;
        this.corner2Y = y2;
        this.corner2Z = z2;
    }

    /**
     * Reads the keys written by saveToConfig, so the key names in both methods must stay
     * identical; an unknown material name or a malformed UUID string makes the enum or UUID
     * parsing throw IllegalArgumentException.
     */
    public OwnedWallData(ConfigurationSection data) {
        this.ownerUUID = UUID.fromString(data.getString("ownerUUID"));
        String worldName = data.getString("world");
        double x = data.getDouble("x");
        double y = data.getDouble("y");
        double z = data.getDouble("z");
        this.center = new Location(Bukkit.getWorld(worldName), x, y, z);
        this.wallMaterial = Material.valueOf(data.getString("material"));

        this.corner1X = data.getInt("corner1X");
        this.corner1Y = data.getInt("corner1Y");
        this.corner1Z = data.getInt("corner1Z");
        this.corner2X = data.getInt("corner2X");
        this.corner2Y = data.getInt("corner2Y");
        this.corner2Z = data.getInt("corner2Z");
    }

    public void saveToConfig(ConfigurationSection data) {
        data.set("ownerUUID", ownerUUID.toString());
        data.set("world", center.getWorld().getName());
        data.set("x", center.getX());
        data.set("y", center.getY());
        data.set("z", center.getZ());
        data.set("material", wallMaterial.toString());

        data.set("corner1X", corner1X);
        data.set("corner1Y", corner1Y);
        data.set("corner1Z", corner1Z);

        data.set("corner2X", corner2X);
        data.set("corner2Y", corner2Y);
        data.set("corner2Z", corner2Z);
    }

    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public Location getCenter() {
        return center;
    }

    /**
     * Returns the list object itself, not a copy, so a caller that changes it also changes what
     * removeWall restores and can break its index pairing with originalMaterials.
     */
    public List<Block> getWallBlocks() {
        return wallBlocks;
    }

    public void createWall() {

        // Example: center x 100 with corner offsets 3 and -2 gives minX 98 and maxX 103, so the
        // box is the same whichever corner is larger.
        int minX = Math.min(center.getBlockX() + corner1X, center.getBlockX() + corner2X);
        int maxX = Math.max(center.getBlockX() + corner1X, center.getBlockX() + corner2X);

        int minY = Math.min(center.getBlockY() + corner1Y, center.getBlockY() + corner2Y);
        int maxY = Math.max(center.getBlockY() + corner1Y, center.getBlockY() + corner2Y);

        int minZ = Math.min(center.getBlockZ() + corner1Z, center.getBlockZ() + corner2Z);
        int maxZ = Math.max(center.getBlockZ() + corner1Z, center.getBlockZ() + corner2Z);

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {

                    Block block = center.getWorld().getBlockAt(x, y, z);

                    // Only solid or air blocks are recorded and replaced; other blocks are left
                    // untouched and appear in neither list.
                    if (block.getType().isSolid() || block.getType().isAir()) {
                        originalMaterials.add(block.getType());
                        wallBlocks.add(block);
                        block.setType(wallMaterial);
                    }
                }
            }
        }
    }

    public void removeWall() {

        for (int i = 0; i < wallBlocks.size(); i++) {
            wallBlocks.get(i).setType(originalMaterials.get(i));
        }

        wallBlocks.clear();
        originalMaterials.clear();
    }

    public boolean shouldProtect(int dx, int dy, int dz) {

        int minX = Math.min(corner1X, corner2X);
        int maxX = Math.max(corner1X, corner2X);

        int minY = Math.min(corner1Y, corner2Y);
        int maxY = Math.max(corner1Y, corner2Y);

        int minZ = Math.min(corner1Z, corner2Z);
        int maxZ = Math.max(corner1Z, corner2Z);

        return dx >= minX && dx <= maxX
                && dy >= minY && dy <= maxY
                && dz >= minZ && dz <= maxZ;
    }
}
