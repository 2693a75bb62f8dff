/*
 * Drives the wall commands through players, the console and server ticks, and checks the results
 * through block counts, chat output and config.yml. Most tests compare the 11 × 11 × 11 box around
 * a player at 0 64 0 with WALL or EMPTY. Timing checks use tick: 20 ticks make a second of wall
 * lifetime in these tests. TestServer.configure runs wallreload, which also removes temporary
 * walls. Restart tests use stop and start to check what comes back from the saved config.
 */
package com.yourname.ultimatewall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The wall jobs, run as players and the console on the stand-in server. */
class WallJobsTest {
    /** The box a default wall fills around a player who has just joined. */
    static final String BOX = "count world -5 59 -5 5 69 5";
    /**
     * The box holds 11³ = 1331 blocks: the 9³ = 729 inside stay air, and the shell of 1331 − 729 =
     * 602 is barrier.
     */
    static final String WALL = "Count: {AIR=729, BARRIER=602}\n";
    /**
     * All 1331 blocks are air, meaning no wall is standing in the box.
     */
    static final String EMPTY = "Count: {AIR=1331}\n";

    @TempDir
    File dir;

    @Test
    void startWritesTheConfigAndRegistersCommandsAndStopSavesRecords() throws Exception {
        TestServer server = new TestServer(dir);
        assertTrue(server.log.toString().contains("[UltimateWall] UltimateWall enabled."));
        assertEquals("BARRIER", server.config().getString("wall-material"));
        server.run("join alice");
        for (String command : List.of("wall", "wallgive", "wallremove", "wallregion", "wallflags", "wallreload",
                "walllist", "wallinfo")) {
            // Each of the eight commands has to be registered, so that none of them falls through
            // to the unknown-command reply.
            assertFalse(server.run("as alice " + command).contains("Unknown command"), command);
        }
        server.run("as alice wallregion define home", "tp alice world 40 64 0", "as alice wall owned");
        server.stop();
        // The region at the origin and the owned wall at x 40 leave the origin box empty, so a
        // region places no blocks.
        assertEquals(EMPTY, server.run(BOX));
        FileConfiguration config = server.config();
        assertTrue(config.isConfigurationSection("regions.home"));
        assertEquals(1, config.getConfigurationSection("ownedWalls").getKeys(false).size());
        // The temporary section exists but holds no records after the stop.
        assertTrue(config.getConfigurationSection("temporaryWalls").getKeys(false).isEmpty());
    }

    @Test
    void temporaryWallIsBuiltAroundThePlayerAndRemovedAfterItsDuration() throws Exception {
        TestServer server = new TestServer(dir);
        assertTrue(server.run("join alice", "as alice wall").contains("[alice] Temporary wall created."));
        assertEquals(WALL, server.run(BOX));
        assertTrue(server.run("as alice wall").contains("You already have an active temporary wall."));
        // The default temporary wall is gone within 200 ticks, and its owner is told.
        assertTrue(server.tick(200).contains("[alice] Your temporary wall has been removed."));
        assertEquals(EMPTY, server.run(BOX));
    }

    @Test
    void temporaryWallIsRefusedByLimitOverlapHeightAndBadConfig() throws Exception {
        TestServer server = new TestServer(dir);
        server.configure("max-walls-per-player", 0);
        // A limit of 0 refuses even the first wall.
        assertTrue(server.run("join alice", "as alice wall").contains("maximum number of walls"));
        server.configure("max-walls-per-player", 5);
        server.run("as alice wall", "join bob");
        // Bob stands where alice's wall already is, so his wall would overlap hers.
        assertTrue(server.run("as bob wall").contains("This wall would overlap another wall."));
        assertTrue(server.run("tp bob world 0 316 0", "as bob wall").contains("outside the world height"));
        // Every configure reloads and removes alice's wall, so each following attempt reaches the
        // config check instead of the one-wall-at-a-time refusal.
        server.configure("shape-walls.shape", "pyramid");
        assertTrue(server.run("as alice wall").contains("shape must be SQUARE, CUBOID, SPHERE, or CYLINDER."));
        server.configure("shape-walls.shape", "SQUARE");
        server.configure("wall-material", "STICK");
        // STICK is an item, not a block, so it fails the block-material check.
        assertTrue(server.run("as alice wall").contains("wall-material must be a non-air block material."));
        server.configure("wall-material", "BARRIER");
        server.configure("wall-duration", -1);
        assertTrue(server.run("as alice wall").contains("Configured wall duration must be between"));
        // Every refused attempt left the box untouched, and the reloads cleared the earlier wall.
        assertEquals(EMPTY, server.run(BOX));
    }

    @Test
    void ownedWallIsSavedWithRestoreBlocksAndRemovedWhenItExpires() throws Exception {
        TestServer server = new TestServer(dir);
        assertTrue(server.run("join alice", "as alice wall owned abc").contains("Duration must be a number."));
        // The largest duration accepted is 31536000 seconds, and one more is refused.
        assertTrue(server.run("as alice wall owned 31536001").contains("Duration must be between 0 and 31536000"));
        assertTrue(server.run("as alice wall owned 1").contains("[alice] Owned wall created."));
        ConfigurationSection walls = server.config().getConfigurationSection("ownedWalls");
        ConfigurationSection wall = walls.getConfigurationSection(walls.getKeys(false).iterator().next());
        // One restore entry is saved for each of the 602 wall blocks.
        assertEquals(602, wall.getConfigurationSection("restore-blocks").getKeys(false).size());
        assertTrue(wall.getLong("expires-at", 0) > System.currentTimeMillis());
        // A duration of 1 second runs out within 20 ticks.
        assertTrue(server.tick(20).contains("[alice] Your owned wall expired and was removed."));
        assertEquals(EMPTY, server.run(BOX));
        // Once the last owned wall expires, the whole ownedWalls section is removed from the file.
        assertNull(server.config().get("ownedWalls"));
    }

    @Test
    void lifetimeAppliesToTheNextOwnedWall() throws Exception {
        TestServer server = new TestServer(dir);
        // Lifetime has a lower bound of 1, unlike the owned duration, which accepts 0.
        assertTrue(server.run("join alice", "as alice wall lifetime 0").contains("Lifetime must be between 1 and 31536000"));
        assertTrue(server.run("as alice wall lifetime 2").contains("Next owned wall lifetime set to 2 seconds."));
        server.run("as alice wall owned");
        assertFalse(server.tick(30).contains("expired"));
        // The 2-second lifetime is 40 ticks: still standing after 30, expired by 40.
        assertTrue(server.tick(10).contains("Your owned wall expired and was removed."));
    }

    @Test
    void renewResetsTheNearbyOwnedWallElseTheTemporaryTimer() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join alice", "as alice wall owned 1");
        // Renew picks the owned wall that alice stands in and pushes its end 100 seconds ahead, so
        // the original 1-second expiry no longer fires.
        assertTrue(server.run("as alice wall renew 100").contains("Owned wall renewed."));
        assertFalse(server.tick(40).contains("expired"));
        server.run("tp alice world 40 64 0", "as alice wall");
        // At x 40 there is no owned wall nearby, so renew falls back to the temporary wall.
        assertTrue(server.run("as alice wall renew 30").contains("Temporary wall renewed."));
        assertFalse(server.tick(400).contains("removed"));
        // Thirty seconds is 600 ticks, so the wall is still there after 400 and gone by 600.
        assertTrue(server.tick(200).contains("Your temporary wall has been removed."));
    }

    @Test
    void placementItemCreatesATemporaryWallAndIsUsedUp() throws Exception {
        TestServer server = new TestServer(dir);
        // Bob, who has no permission, is refused the item.
        assertTrue(server.run("join bob", "as bob wallgive").contains("[bob] No permission."));
        assertTrue(server.run("join alice op", "as alice wallgive").contains("Wall placement item received."));
        assertTrue(server.run("place alice 3 64 3")
                .contains("alice places 1 BARRIER 'Wall Placement Item' at world 3.0 64.0 3.0: cancelled"));
        assertEquals(WALL, server.run(BOX));
        // The item was used up, so alice has nothing left to place.
        assertTrue(server.run("place alice 3 64 3").contains("alice holds no block"));
    }

    @Test
    void removeTakesTheTemporaryWallThenOwnedWallsAndRestoresOnlyPlacedBlocks() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join alice", "setblock world 5 64 0 stone", "as alice wall");
        assertTrue(server.run("as alice wallremove").contains("Your temporary wall was removed."));
        // The stone at 5 64 0 was on the shell before the wall, and it comes back; every other
        // shell position returns to air.
        assertEquals("Count: {AIR=1330, STONE=1}\n", server.run(BOX));
        server.run("as alice wall owned");
        assertTrue(server.run("as alice wallremove").contains("Your nearby owned wall was removed."));
        server.run("as alice wall owned", "join bob");
        // Bob is neither owner nor holder of the remove-others permission, so alice's nearby wall
        // is not his to remove.
        assertTrue(server.run("as bob wallremove").contains("You have no wall nearby that you can remove."));
        assertTrue(server.run("perm bob ultimatewall.remove.others true", "as bob wallremove")
                .contains("Nearby owned wall removed."));
        // Removal by another player restores the earlier blocks just as the owner's removal does.
        assertEquals("Count: {AIR=1330, STONE=1}\n", server.run(BOX));
    }

    @Test
    void listIsForAdminsAndTheConsole() throws Exception {
        TestServer server = new TestServer(dir);
        // The wall count and the list are refused to a player without permission.
        assertTrue(server.run("join alice", "as alice wall", "as alice walllist").contains("[alice] No permission."));
        assertEquals("[CONSOLE] Temporary walls: 1, owned walls: 0, regions: 0\n"
                + "[CONSOLE] Temporary: alice at world, 0, 64, 0\n", server.run("walllist"));
    }

    @Test
    void infoShowsTheVisibleRegionElseTheNearbyWall() throws Exception {
        TestServer server = new TestServer(dir);
        assertTrue(server.run("join alice", "as alice wallinfo").contains("No protected area nearby."));
        // Without a region, info falls back to the nearby temporary wall and reports its 602
        // blocks.
        assertTrue(server.run("as alice wall", "as alice wallinfo").contains("[alice] Temporary wall | owner=alice | blocks=602"));
        assertTrue(server.run("as alice wallregion define home", "as alice wallinfo")
                .contains("[alice] Region home | break=true place=true pass=true entity=true interact=true"));
        // Bob is at the same spot, yet gets nothing: the region is not visible to him, and there
        // is no wall of his own.
        assertTrue(server.run("join bob", "as bob wallinfo").contains("[bob] No protected area nearby."));
    }

    @Test
    void reloadRemovesTemporaryWallsAndReadsTheConfigAgain() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join alice", "as alice wall");
        server.configure("wall-material", "STONE");
        // The reload inside configure took down alice's barrier wall.
        assertEquals(EMPTY, server.run(BOX));
        server.run("as alice wall");
        // The next wall uses the reloaded material, so the 602 shell blocks are stone.
        assertEquals("Count: {AIR=729, STONE=602}\n", server.run(BOX));
    }

    @Test
    void quitRemovesThePlayersTemporaryWall() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join alice", "as alice wall", "quit alice");
        assertEquals(EMPTY, server.run(BOX));
    }

    @Test
    void restartBringsOwnedWallsBackAndCleansUpAfterACrash() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join alice", "as alice wall owned", "tp alice world 40 64 0", "as alice wall", "save-all");
        // Starting again without stop, after save-all, acts as a restart with no clean shutdown.
        server.start();
        assertEquals(WALL, server.run(BOX));
        // The owned wall at the origin is rebuilt, while nothing of the temporary wall at x 40
        // remains.
        assertEquals("Count: {AIR=1331}\n", server.run("count world 35 59 -5 45 69 5"));
        assertTrue(server.run("walllist").contains("owned walls: 1"));
        server.stop();
        FileConfiguration config = server.config();
        String key = config.getConfigurationSection("ownedWalls").getKeys(false).iterator().next();
        // Setting expires-at to 1 ms past the epoch makes the saved wall long expired.
        config.set("ownedWalls." + key + ".expires-at", 1L);
        config.save(server.configFile());
        server.start();
        // An owned wall that expired while the server was down is removed as it loads.
        assertEquals(EMPTY, server.run(BOX));
    }

    @Test
    void restartKeepsOwnedWallsOfUnloadedWorldsAndLegacyRecords() throws Exception {
        TestServer server = new TestServer(dir, "world", "nether");
        server.run("join alice", "as alice wall owned", "tp alice nether 0 64 0", "as alice wall owned");
        server.stop();
        FileConfiguration config = server.config();
        for (String key : config.getConfigurationSection("ownedWalls").getKeys(false)) {
            if ("world".equals(config.getString("ownedWalls." + key + ".world"))) {
                // Dropping restore-blocks from the overworld record makes it look like a record
                // written without them.
                config.set("ownedWalls." + key + ".restore-blocks", null);
            }
        }
        config.save(server.configFile());
        server.worlds = List.of("world");
        server.start();
        assertTrue(server.log.toString().contains("was preserved but not activated"));
        // Neither record becomes active: one lacks restore blocks and the other has no loaded
        // world, yet both are logged as preserved.
        assertTrue(server.run("walllist").contains("owned walls: 0"));
        server.worlds = List.of("world", "nether");
        server.restart();
        // Both records are still on disk after a restart, so records that were not activated are
        // written back unchanged.
        assertEquals(2, server.config().getConfigurationSection("ownedWalls").getKeys(false).size());
        assertTrue(server.run("walllist").contains("Owned: alice at nether, 0, 64, 0"));
    }

    @Test
    void perWorldSettingsOverrideAndDisabledWorldsHaveNoWallsOrProtection() throws Exception {
        TestServer server = new TestServer(dir, "world", "nether");
        // "Nether" matches the world named nether, so the disabled-worlds check ignores case.
        server.configure("disabled-worlds", List.of("Nether"));
        server.configure("world-settings.world.wall-material", "STONE");
        server.run("join alice", "as alice wall");
        // The per-world setting replaces the default barrier material with stone for this world.
        assertEquals("Count: {AIR=729, STONE=602}\n", server.run(BOX));
        server.run("as alice wallremove", "tp alice nether 0 64 0");
        assertTrue(server.run("as alice wall").contains("Walls are disabled in this world."));
        server.run("as alice wallregion define field", "as alice wallflags field allowBlockBreak false",
                "join bob", "tp bob nether 1 64 1", "setblock nether 2 64 2 stone");
        // In a disabled world, region flags are not enforced either, so bob breaks the stone
        // despite allowBlockBreak false.
        assertTrue(server.run("break bob 2 64 2").contains(": done"));
    }

    @Test
    void visualEffectsFollowTheConfig() throws Exception {
        TestServer server = new TestServer(dir);
        String created = server.run("join alice", "as alice wall");
        // The create effects show up as a cloud particle burst of 30 and the end portal frame fill
        // sound.
        assertTrue(created.contains("[world] particle CLOUD x30"));
        assertTrue(created.contains("[world] sound BLOCK_END_PORTAL_FRAME_FILL"));
        server.configure("visual-effects.create.particles", false);
        created = server.run("as alice wall");
        assertFalse(created.contains("particle"));
        // Turning off only the create particles keeps the sound.
        assertTrue(created.contains("sound BLOCK_END_PORTAL_FRAME_FILL"));
    }
}
