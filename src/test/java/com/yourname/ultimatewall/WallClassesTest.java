/*
 * Exercises OwnedWallData and TemporaryWallData directly against a world of a server that is
 * already running. The owned wall is built, written to a ConfigurationSection, read back through
 * its section constructor, and removed so that the earlier block types return. The temporary wall
 * is built around a joined player, both as a box and as a sphere.
 */
package com.yourname.ultimatewall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OwnedWallData and TemporaryWallData through their public calls, in a running server's world. */
class WallClassesTest {
    @TempDir
    File dir;

    @Test
    void ownedWallDataBuildsABoxIsSavedAndReadAndRestoresEarlierTypes() throws Exception {
        // Starting the server loads the world that Bukkit.getWorld looks up below; the TestServer
        // itself is not needed after that.
        new TestServer(dir);
        World world = Bukkit.getWorld("world");
        world.getBlockAt(0, 64, 1).setType(Material.STONE);
        world.getBlockAt(1, 64, 0).setType(Material.WATER);
        // The offsets +1/-1 in x and z and +1/0 in y make a box of 3 × 2 × 3 = 18 positions around
        // 0 64 0.
        OwnedWallData wall = new OwnedWallData(UUID.randomUUID(), new Location(world, 0.5, 64, 0.5), Material.GLASS,
                1, 1, 1, -1, 0, -1);
        wall.createWall();
        // Of the 18 positions, 17 become wall blocks, and the water at 1 64 0 keeps its type.
        assertEquals(17, wall.getWallBlocks().size());
        assertEquals(Material.GLASS, world.getBlockAt(0, 64, 1).getType());
        assertEquals(Material.WATER, world.getBlockAt(1, 64, 0).getType());
        ConfigurationSection saved = new ConfigurationSection();
        wall.saveToConfig(saved);
        // The section constructor has to resolve the saved world name back to the same loaded
        // World object.
        OwnedWallData loaded = new OwnedWallData(saved);
        assertEquals(wall.getOwnerUUID(), loaded.getOwnerUUID());
        assertSame(world, loaded.getCenter().getWorld());
        assertTrue(loaded.shouldProtect(-1, 0, 1));
        assertFalse(loaded.shouldProtect(0, -1, 0));
        wall.removeWall();
        // Removal puts back the stone that stood at 0 64 1 before the wall, and restores air where
        // there was air.
        assertEquals(Material.STONE, world.getBlockAt(0, 64, 1).getType());
        assertEquals(Material.AIR, world.getBlockAt(-1, 65, -1).getType());
        saved.set("material", "NOPE");
        // An unknown material name in the saved section makes the constructor throw instead of
        // loading a wall.
        assertThrows(IllegalArgumentException.class, () -> new OwnedWallData(saved));
    }

    @Test
    void temporaryWallDataWrapsAWallForAnOnlinePlayer() throws Exception {
        new TestServer(dir).run("join alice");
        Player alice = Bukkit.getOnlinePlayers().iterator().next();
        World world = alice.getWorld();
        TemporaryWallData wall = new TemporaryWallData(alice, alice.getLocation(), Material.BARRIER, 1, 1, 1, -1, -1, -1);
        wall.createWall();
        // Offsets of 1 on every side give a 3 × 3 × 3 cube of 27 positions; 26 of them are wall
        // blocks, all except the centre.
        assertEquals(26, wall.getWallBlocks().size());
        assertEquals(alice.getUniqueId(), wall.getOwnerUUID());
        assertTrue(wall.shouldProtect(1, -1, 0));
        assertFalse(wall.shouldProtect(0, 2, 0));
        wall.removeWall();
        assertEquals(Material.AIR, world.getBlockAt(1, 65, 1).getType());
        TemporaryWallData sphere = new TemporaryWallData(alice, alice.getLocation(), Material.GLASS, 2, 2, 2, -2, -2, -2, "sphere");
        sphere.createWall();
        assertTrue(sphere.getWallBlocks().contains(world.getBlockAt(2, 64, 0)));
        // The sphere of radius 2 includes the point 2 blocks along x on its surface but leaves out
        // the centre block.
        assertFalse(sphere.getWallBlocks().contains(world.getBlockAt(0, 64, 0)));
    }
}
