/*
 * Builds a wall as a list of block offsets around a center, computed once from two corner offsets
 * and a shape name, then fills the air blocks at those offsets with the wall material and tracks
 * what it placed. restoreMaterials maps each offset, keyed as x,y,z, to the type first found
 * there. setRestoreMaterials can supply that map before createWall, so a rebuilt wall reuses those
 * records instead of reading the current blocks. removeWall reverts only the blocks it placed, and
 * overlaps compares two walls by shifting offsets between their centers.
 */
package com.yourname.ultimatewall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

public class WallData {
    private final UUID ownerUUID;
    private final Location center;
    private final Material material;
    private final int x1, y1, z1;
    private final int x2, y2, z2;
    private final String shape;
    private final List<int[]> shapePoints;
    /**
     * Every block at a shape offset, whether the wall placed it or kept an existing block there.
     */
    private final Set<Block> protectedBlocks = new HashSet<>();
    /**
     * Only blocks the wall itself filled, a subset of protectedBlocks; removeWall reverts just
     * these.
     */
    private final Set<Block> placedBlocks = new HashSet<>();
    private final Map<Block, Material> originalMaterials = new HashMap<>();
    private final Map<String, Material> restoreMaterials = new HashMap<>();

    public WallData(UUID ownerUUID, Location center, Material material,
                    int x1, int y1, int z1, int x2, int y2, int z2, String shape) {
        this.ownerUUID = ownerUUID;
        this.center = center.clone();
        this.material = material;
        this.x1 = x1; this.y1 = y1; this.z1 = z1;
        this.x2 = x2; this.y2 = y2; this.z2 = z2;
        this.shape = shape;
        // Must run after center, corners and shape are assigned, because the point calculation
        // reads all of them; an invalid size, height or shape throws here, so no object is
        // created.
        this.shapePoints = calculateShapePoints();
    }

    public UUID getOwnerUUID() { return ownerUUID; }
    public Location getCenter() { return center.clone(); }
    public Material getMaterial() { return material; }
    public int getX1() { return x1; }
    public int getY1() { return y1; }
    public int getZ1() { return z1; }
    public int getX2() { return x2; }
    public int getY2() { return y2; }
    public int getZ2() { return z2; }
    public String getShape() { return shape; }

    public Set<Block> getProtectedBlocks() { return Set.copyOf(protectedBlocks); }
    public boolean contains(Block block) { return protectedBlocks.contains(block); }
    public Map<String, Material> getRestoreMaterials() { return Map.copyOf(restoreMaterials); }
    public void setRestoreMaterials(Map<String, Material> saved) {
        restoreMaterials.clear();
        restoreMaterials.putAll(saved);
    }

    public void createWall() {
        World world = center.getWorld();
        if (world == null) return;
        for (int[] point : shapePoints) {
            Block block = world.getBlockAt(
                    center.getBlockX() + point[0],
                    center.getBlockY() + point[1],
                    center.getBlockZ() + point[2]);
            String key = offsetKey(point[0], point[1], point[2]);
            Material savedOriginal = restoreMaterials.get(key);
            // A record from an earlier build exists, and the saved type, not just the current
            // block, decides whether the block counts as wall-placed.
            if (savedOriginal != null) {
                // Saved as any air type and already holding the wall material means the wall
                // placed it before, so it is adopted as placed without being set again.
                if (savedOriginal.isAir() && block.getType() == material) {
                    protectedBlocks.add(block);
                    placedBlocks.add(block);
                    originalMaterials.put(block, savedOriginal);
                } else if (block.getType().isAir() && savedOriginal.isAir()) {
                    block.setType(material, false);
                    protectedBlocks.add(block);
                    placedBlocks.add(block);
                    originalMaterials.put(block, savedOriginal);
                } else {
                    protectedBlocks.add(block);
                    if (savedOriginal.isAir()) {
                        restoreMaterials.put(key, block.getType());
                    }
                }
                continue;
            }

            Material original = block.getType();
            restoreMaterials.put(key, original);
            protectedBlocks.add(block);
            if (original.isAir()) {
                // The false argument places the block without triggering physics updates on its
                // neighbours.
                block.setType(material, false);
                placedBlocks.add(block);
                originalMaterials.put(block, original);
            }
        }
    }
    public void removeWall() {
        // A placed block that no longer holds the wall material has been changed since, so it is
        // left as it is; afterwards all records are cleared, including restoreMaterials.
        for (Block block : placedBlocks) if (block.getType() == material) {
            block.setType(originalMaterials.getOrDefault(block, Material.AIR), false);
        }
        placedBlocks.clear();
        protectedBlocks.clear();
        originalMaterials.clear();
        restoreMaterials.clear();
    }

    public boolean overlaps(WallData other) {
        if (center.getWorld() == null || other.center.getWorld() == null
                || !center.getWorld().equals(other.center.getWorld())) return false;
        Set<String> otherOffsets = new HashSet<>();
        for (int[] p : other.shapePoints) otherOffsets.add(offsetKey(p[0], p[1], p[2]));
        // Example: this center at x 100 and the other at x 103 give dx 3; a point at offset 5 sits
        // at world x 105, which is offset 2 from the other center, so 5 minus dx is looked up.
        int dx = other.center.getBlockX() - center.getBlockX();
        int dy = other.center.getBlockY() - center.getBlockY();
        int dz = other.center.getBlockZ() - center.getBlockZ();
        for (int[] p : shapePoints) {
            if (otherOffsets.contains(offsetKey(p[0] - dx, p[1] - dy, p[2] - dz))) return true;
            // The saved coordinates are offsets from this wall center, not absolute world coordinates.
            Block block = center.getWorld().getBlockAt(
                    center.getBlockX() + p[0],
                    center.getBlockY() + p[1],
                    center.getBlockZ() + p[2]);
            if (other.protectedBlocks.contains(block)) return true;
        }
        return false;
    }

    private String offsetKey(int x, int y, int z) {
        return x + "," + y + "," + z;
    }

    private List<int[]> calculateShapePoints() {
        int minX = Math.min(x1, x2), maxX = Math.max(x1, x2);
        int minY = Math.min(y1, y2), maxY = Math.max(y1, y2);
        int minZ = Math.min(z1, z2), maxZ = Math.max(z1, z2);
        // Sizes are computed as long and multiplied with overflow checks, so huge corner spreads
        // report the same size error instead of wrapping; a 30 by 30 by 30 box of 27,000 blocks is
        // rejected.
        long sizeX = (long) maxX - minX + 1L;
        long sizeY = (long) maxY - minY + 1L;
        long sizeZ = (long) maxZ - minZ + 1L;
        long volume;
        try { volume = Math.multiplyExact(Math.multiplyExact(sizeX, sizeY), sizeZ); }
        catch (ArithmeticException exception) {
            throw new IllegalArgumentException("Wall size exceeds the 20,000-block safety limit.");
        }
        if (volume > 20_000L) {
            throw new IllegalArgumentException("Wall size exceeds the 20,000-block safety limit.");
        }
        // maxHeight is exclusive, so a top block at exactly that height fails; the check is
        // skipped when the center has no world.
        if (center.getWorld() != null && (center.getBlockY() + minY < center.getWorld().getMinHeight()
                || center.getBlockY() + maxY >= center.getWorld().getMaxHeight())) {
            throw new IllegalArgumentException("Wall bounds extend outside the world height.");
        }
        String normalizedShape = shape.toUpperCase(Locale.ROOT);
        // Radii are half the span, floored and at least 1; a span from -2 to 2 gives size 5,
        // radius 2 and mid 0, so the edge points at plus or minus 2 reach distance 1.
        int radiusX = Math.max(1, (maxX - minX + 1) / 2);
        int radiusY = Math.max(1, (maxY - minY + 1) / 2);
        int radiusZ = Math.max(1, (maxZ - minZ + 1) / 2);
        double midX = (minX + maxX) / 2.0;
        double midY = (minY + maxY) / 2.0;
        double midZ = (minZ + maxZ) / 2.0;
        List<int[]> points = new ArrayList<>();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    boolean include;
                    switch (normalizedShape) {
                        case "SPHERE" -> {
                            double dx = (x - midX) / radiusX;
                            double dy = (y - midY) / radiusY;
                            double dz = (z - midZ) / radiusZ;
                            double distance = (dx * dx) + (dy * dy) + (dz * dz);
                            // Only points between 0.55 and 1.0 of the normalized radius are kept,
                            // which leaves a hollow shell rather than a solid ball.
                            include = distance <= 1.0 && distance >= 0.55;
                        }
                        case "CYLINDER" -> {
                            double dx = (x - midX) / radiusX;
                            double dz = (z - midZ) / radiusZ;
                            double distance = (dx * dx) + (dz * dz);
                            // Side points form a band from 0.65 outward, while the bottom and top
                            // layers keep every point inside the ellipse, which closes the ends.
                            include = distance <= 1.0 && (distance >= 0.65 || y == minY || y == maxY);
                        }
                        case "CUBOID" -> include = true;
                        // Any other name, including SQUARE, keeps just the outer faces of the box:
                        // a point is included when it lies on the min or max of some axis.
                        default -> include = x == minX || x == maxX || y == minY
                                || y == maxY || z == minZ || z == maxZ;
                    }
                    if (include) points.add(new int[]{x, y, z});
                }
            }
        }
        if (points.isEmpty()) throw new IllegalArgumentException("The selected wall shape has no blocks.");
        return points;
    }
}
