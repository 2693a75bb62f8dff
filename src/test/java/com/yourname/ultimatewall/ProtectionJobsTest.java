/*
 * Checks that walls and regions stop player actions and world events from changing or entering
 * protected blocks. Each test starts a fresh TestServer in its own temporary folder and drives it
 * with console lines through run. It then reads the printed output: actions end in ": done" or ":
 * cancelled", refusals appear as bracketed player messages, and moves report where the player ends
 * up.
 */
package com.yourname.ultimatewall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Walls and regions against players and the world, on the stand-in server. */
class ProtectionJobsTest {
    @TempDir
    File dir;

    @Test
    void wallBlocksAreGuardedFromOtherPlayersButNotFromTheOwnerOrBypass() throws Exception {
        TestServer server = new TestServer(dir);
        // With alice at 0 64 0, the default wall shell runs from x -5 to 5, so the chest at -5 64
        // 0 and the block at 5 64 0 both sit on its faces.
        server.run("join alice", "join bob", "setblock world -5 64 0 chest", "as alice wall");
        String bob = server.run("break bob 5 64 0", "place bob 5 64 0 stone", "interact bob 5 64 0", "open bob -5 64 0");
        assertTrue(bob.contains("[bob] You cannot break a protected wall."));
        // Splitting on the marker yields one more piece than there are matches, so this counts
        // exactly four cancelled actions, one for each line above.
        assertEquals(4, bob.split(": cancelled").length - 1);
        String walk = server.run("tp bob world 10 64 0", "tp bob world 5 64 0");
        assertTrue(walk.contains("[bob] You cannot enter this protected area."));
        // Bob's step from x 10 onto the wall face at x 5 is refused, and he stays where he was.
        assertTrue(walk.endsWith("bob is at world 10.0 64.0 0.0\n"));
        assertTrue(server.run("tp alice world 5 64 0").contains("alice is at world 5.0 64.0 0.0"));
        assertTrue(server.run("perm bob ultimatewall.bypass true", "break bob 5 65 0").contains(": done"));
    }

    @Test
    void worldEventsKeepWallBlocks() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join alice", "as alice wall", "spawn world 7 64 0", "setblock world 8 63 0 piston west",
                "setblock world 7 63 0 stone", "setblock world 6 63 0 stone", "setblock world 7 62 0 piston west",
                "setblock world 6 60 0 water");
        // The pistons act beside the wall face at x 5, the water flows into it, and entity 1 tries
        // to turn a wall block into air; each of these must be cancelled.
        assertCancelled(server, "piston world 8 63 0 extend", "piston world 7 62 0 retract", "flow world 6 60 0 5 60 0",
                "burn world 5 64 1", "change 1 5 64 2 air");
        assertTrue(server.run("explode world 5 64 0 1").startsWith("0 blocks destroyed"));
        assertTrue(server.run("explode world 5 66 0 1 block").startsWith("0 blocks destroyed"));
        assertEquals(WallJobsTest.WALL, server.run(WallJobsTest.BOX));
    }

    @Test
    void worldEventsKeepBlocksOfRegionsThatForbidThem() throws Exception {
        TestServer server = new TestServer(dir);
        // The region spans -5 to 5 around alice at 0 64 0, so the water at 8 64 0 and the piston
        // at 7 65 0 start outside it and push into its edge.
        server.run("join alice", "as alice wallregion define field", "as alice wallflags field allowBlockBreak false",
                "as alice wallflags field allowBlockPlace false", "setblock world 1 64 0 stone", "spawn world 3 64 0",
                "setblock world 8 64 0 water", "setblock world 7 65 0 piston west", "setblock world 6 65 0 stone");
        assertCancelled(server, "grow world 0 64 0", "spread world 0 64 0", "burn world 1 64 0", "change 1 1 64 0 air",
                "flow world 8 64 0 5 64 0", "piston world 7 65 0 extend");
        assertTrue(server.run("explode world 1 64 0 1").startsWith("0 blocks destroyed"));
        assertTrue(server.run("getblock world 1 64 0").contains("is STONE"));
    }

    private static void assertCancelled(TestServer server, String... lines) {
        // The command line doubles as the failure message, so a failing assertion names the event
        // that went through.
        for (String line : lines) assertTrue(server.run(line).endsWith(": cancelled\n"), line);
    }
}
