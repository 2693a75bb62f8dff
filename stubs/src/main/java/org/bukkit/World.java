// Stand-in for the host server API, written from the plug-in's callers.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps a block type (AIR unless set) and an optional facing per position, and the entities in
 * it; particles, sounds and dropped items are printed through the server's output.
 */
public class World {
    private final String name;
    private final Consumer<String> out;
    private final Map<List<Integer>, Material> types = new HashMap<>();
    private final Map<List<Integer>, BlockFace> facings = new HashMap<>();
    private final Set<Entity> entities = new LinkedHashSet<>();

    public World(String name, Consumer<String> out) {
        this.name = name;
        this.out = out;
    }

    public String getName() { return name; }
    /**
     * Each world here has the fixed range -64 to 320, where Bukkit reports each world's own
     * bounds, such as 0 to 256 for the Nether.
     */
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    /** The live set of entities in this world; entities add and remove themselves as they move. */
    public Set<Entity> getEntities() { return entities; }

    public Material getType(int x, int y, int z) { return types.getOrDefault(List.of(x, y, z), Material.AIR); }
    public BlockFace getFacing(int x, int y, int z) { return facings.get(List.of(x, y, z)); }

    public void setType(int x, int y, int z, Material type, BlockFace facing) {
        List<Integer> key = List.of(x, y, z);
        if (type == Material.AIR) types.remove(key); else types.put(key, type);
        if (facing == null) facings.remove(key); else facings.put(key, facing);
    }

    public List<Entity> getNearbyEntities(Location center, double dx, double dy, double dz) {
        List<Entity> nearby = new ArrayList<>();
        for (Entity entity : entities) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - center.getX()) <= dx && Math.abs(at.getY() - center.getY()) <= dy
                    && Math.abs(at.getZ() - center.getZ()) <= dz) nearby.add(entity);
        }
        return nearby;
    }

    /**
     * Particles, like the sounds and dropped items below, only become a line of output here, where
     * Bukkit shows them to players and dropItemNaturally spawns and returns an item entity.
     */
    public void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
        out.accept("[" + name + "] particle " + particle + " x" + count + " at " + at);
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        out.accept("[" + name + "] sound " + sound + " at " + at);
    }

    public void dropItemNaturally(Location at, ItemStack item) {
        out.accept("[" + name + "] dropped " + item + " at " + at);
    }

    /** Reads lines of "x y z MATERIAL [FACING]", as save writes them. */
    public void load(File file) throws IOException {
        if (!file.exists()) return;
        for (String line : Files.readAllLines(file.toPath())) {
            String[] part = line.trim().split(" ");
            if (part.length < 4) continue;
            setType(Integer.parseInt(part[0]), Integer.parseInt(part[1]), Integer.parseInt(part[2]),
                    Material.valueOf(part[3]), part.length > 4 ? BlockFace.valueOf(part[4]) : null);
        }
    }

    public void save(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        types.forEach((key, type) -> text.append(key.get(0)).append(' ').append(key.get(1)).append(' ')
                .append(key.get(2)).append(' ').append(type)
                .append(facings.containsKey(key) ? " " + facings.get(key) : "").append('\n'));
        Files.writeString(file.toPath(), text);
    }
}
