/*
 * Drives the wallregion and wallflags commands through players and the console, then checks both
 * the chat output and the saved config.yml. Regions are keyed by name under regions.<name>, and
 * players are stored by their offline UUID. That is why id builds the same UUID to look up member,
 * role and allowlist entries. Later tests use the saved regions to check guarding of blocks,
 * movement, entities and tab completion, and how regions survive restarts.
 */
package com.yourname.ultimatewall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The region jobs, run as players and the console on the stand-in server. */
class RegionJobsTest {
    @TempDir
    File dir;

    /** The id the server gives a player of that name. */
    static String id(String name) {
        // This is the name-based UUID built from "OfflinePlayer:" plus the name, so id("bob")
        // matches the key the plug-in writes under member-roles and allowlist.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    void regionsAreDefinedListedRenamedResizedAndDeleted() throws Exception {
        TestServer server = new TestServer(dir);
        assertTrue(server.run("join alice", "as alice wallregion define Spawn").contains("[alice] Region created."));
        // Defining "spawn" after "Spawn" is refused, so region names clash regardless of case.
        assertTrue(server.run("as alice wallregion define spawn").contains("That region already exists."));
        // A dot separates nested config keys in paths such as regions.Spawn, so a name containing
        // one is rejected.
        assertTrue(server.run("as alice wallregion define bad.name").contains("Usage: /wallregion define <safe-name>"));
        // Bob owns nothing and belongs to nothing, so the list he sees is empty.
        assertTrue(server.run("join bob", "as bob wallregion list").contains("No regions are visible to you."));
        // The default region is the player's block at 0 64 0 widened by 5 in every direction,
        // which gives -5 to 5 in x and z and 59 to 69 in y. The listing keeps the case the name
        // was defined with.
        assertEquals("[alice] Spawn world, -5, 59, -5 to world, 5, 69, 5\n", server.run("as alice wallregion list"));
        assertTrue(server.run("as alice wallregion rename spawn Town").contains("Region renamed."));
        // Renaming moves the record to the new key and leaves nothing under the old one.
        assertFalse(server.config().contains("regions.Spawn"));
        server.run("tp alice world 100 64 100", "as alice wallregion resize town");
        // Resize recentres the region on alice's new position, so 100 64 100 gives 95 to 105 in x
        // and z.
        assertEquals("[alice] Town world, 95, 59, 95 to world, 105, 69, 105\n", server.run("as alice wallregion list"));
        // A player who does not own the region gets the same reply as for a region that does not
        // exist.
        assertTrue(server.run("as bob wallregion delete town").contains("Region not found or access denied."));
        assertTrue(server.run("as alice wallregion delete town").contains("Region deleted."));
        assertNull(server.config().get("regions.Town"));
        // At y 316, the top of the box would be 321, and define refuses it.
        assertTrue(server.run("tp alice world 0 316 0", "as alice wallregion define high").contains("Region bounds exceed"));
        // Around a player at 0 64 0, these corners stretch x and z from -64 to 64, which is 129
        // blocks across; define refuses that size.
        server.configure("shape-walls.corner1-x", 64, "shape-walls.corner2-x", -64, "shape-walls.corner1-y", 64,
                "shape-walls.corner1-z", 64, "shape-walls.corner2-z", -64);
        assertTrue(server.run("tp alice world 0 64 0", "as alice wallregion define big").contains("Region bounds exceed"));
    }

    @Test
    void regionsInUnloadedWorldsAreKeptAndAnAdminCanDeleteThem() throws Exception {
        // Two worlds let the nether region be orphaned later by restarting with the overworld
        // alone.
        TestServer server = new TestServer(dir, "world", "nether");
        server.run("join alice", "as alice wallregion define Home", "as alice wallflags home allowInteract false",
                "tp alice nether 0 64 0", "as alice wallregion define Far");
        server.stop();
        server.worlds = List.of("world");
        server.start();
        // The region whose world is missing stays in memory and in the config instead of being
        // dropped at load.
        assertTrue(server.log.toString().contains("Region 'Far' retained because its world is unavailable."));
        assertTrue(server.run("join admin op", "as admin wallregion list").contains("[admin] Far (world unavailable)"));
        // An orphaned region still reserves its name, so a new region cannot take it over.
        assertTrue(server.run("as admin wallregion define far").contains("That region already exists."));
        assertTrue(server.run("as admin wallregion delete far").contains("Region deleted."));
        server.restart();
        // The deletion is written to disk, so the record is gone after a full stop and start.
        assertNull(server.config().get("regions.Far"));
        // Home survived both restarts with its allowInteract flag still false.
        assertTrue(server.run("join alice", "as alice wallinfo").contains("Region Home | break=true place=true pass=true entity=true interact=false"));
    }

    @Test
    void memberRolesAreKeptAndTheOwnerCannotBeChanged() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join alice", "join bob", "as alice wallregion define home");
        assertTrue(server.run("as alice wallregion member home bob add").contains("Region members updated."));
        // Adding a member without a role stores builder as the role.
        assertEquals("builder", server.config().getString("regions.home.member-roles." + id("bob")));
        server.run("as alice wallregion member home bob role visitor");
        assertEquals("visitor", server.config().getString("regions.home.member-roles." + id("bob")));
        assertTrue(server.run("as alice wallregion member home bob role king").contains("Role must be owner, builder, or visitor."));
        // Alice is the owner, and her entry cannot be demoted through the role command.
        assertTrue(server.run("as alice wallregion member home alice role visitor")
                .contains("The region owner cannot be changed through member roles."));
        // Only the owner manages members: bob, a member, is turned away with the same not-found
        // reply.
        assertTrue(server.run("as bob wallregion member home carol add").contains("Region not found or access denied."));
        server.run("as alice wallregion member home bob remove");
        // Removing the only member leaves an empty members list instead of a missing key.
        assertEquals(List.of(), server.config().getStringList("regions.home.members"));
    }

    @Test
    void allowlistKeepsPlayersAndPermissionNodes() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join alice", "as alice wallregion define home", "as alice wallregion allowlist home on",
                "as alice wallregion allowlist home add carol", "as alice wallregion allowlist home group-add vip.pass");
        // A permission node containing a slash is rejected before it is stored.
        assertTrue(server.run("as alice wallregion allowlist home group-add bad/node").contains("Specify a valid permission node."));
        assertTrue(server.run("as alice wallregion allowlist home bogus").contains("Use on, off, add, remove, group-add, or group-remove."));
        ConfigurationSection home = server.config().getConfigurationSection("regions.home");
        assertTrue(home.getBoolean("allowlist-enabled", false));
        assertEquals(List.of(id("carol")), home.getStringList("allowlist"));
        // The allowlist holds UUIDs, and allowlist-names maps each UUID back to the name it was
        // added by, so carol's entry is readable later.
        assertEquals("carol", home.getString("allowlist-names." + id("carol")));
        assertEquals(List.of("vip.pass"), home.getStringList("allowed-permissions"));
        server.run("as alice wallregion allowlist home remove carol", "as alice wallregion allowlist home group-remove vip.pass",
                "as alice wallregion allowlist home off");
        home = server.config().getConfigurationSection("regions.home");
        // The default here is true, so the assertion holds only if off actually wrote false.
        assertFalse(home.getBoolean("allowlist-enabled", true));
        assertEquals(List.of(), home.getStringList("allowlist"));
        assertEquals(List.of(), home.getStringList("allowed-permissions"));
    }

    @Test
    void flagsAreSetAndSaved() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join alice", "join bob", "as alice wallregion define home");
        assertTrue(server.run("as alice wallflags home allowBlockBreak false").contains("Region flag updated."));
        assertFalse(server.config().getBoolean("regions.home.flags.allowBlockBreak", true));
        assertTrue(server.run("as alice wallflags home nosuch false").contains("Unknown region flag."));
        assertTrue(server.run("as alice wallflags home allowInteract maybe").contains("Usage: /wallflags <region> <flag> <true|false>"));
        assertTrue(server.run("as bob wallflags home allowInteract false").contains("Region not found or access denied."));
    }

    @Test
    void tabCompletionOffersTheListedWordsThatMatch() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join alice", "join bob", "as alice wallregion define home");
        // A trailing space makes the last word empty, so every subcommand of wall is offered.
        assertEquals("[alice] tab: owned, lifetime, renew\n", server.run("tab alice wall "));
        assertEquals("[alice] tab: 60, 300, 3600\n", server.run("tab alice wall owned "));
        // The prefix "a" filters the wallregion subcommands, and only allowlist matches it.
        assertEquals("[alice] tab: allowlist\n", server.run("tab alice wallregion a"));
        assertEquals("[alice] tab: home\n", server.run("tab alice wallregion delete "));
        assertEquals("[alice] tab: owner, builder, visitor\n", server.run("tab alice wallregion member home bob role "));
        // Player names come from the online players, here alice and bob.
        assertEquals("[alice] tab: alice, bob\n", server.run("tab alice wallregion allowlist home add "));
        // Flag names are offered in lower case, and the prefix "allowB" still matches them, so
        // matching ignores case.
        assertEquals("[alice] tab: allowblockbreak, allowblockplace\n", server.run("tab alice wallflags home allowB"));
        assertEquals("[alice] tab: true, false\n", server.run("tab alice wallflags home allowinteract "));
    }

    @Test
    void regionsGuardBlocksByFlagsRolesAllowlistAndBypass() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join alice", "join bob", "as alice wallregion define home", "as alice wallflags home allowBlockBreak false",
                "as alice wallflags home allowBlockPlace false", "as alice wallflags home allowInteract false",
                "setblock world 2 64 2 stone", "setblock world 3 64 3 chest");
        // Bob is neither owner nor member, and the region forbids breaking, placing and
        // interacting, so none of his four actions goes through.
        String bob = server.run("break bob 2 64 2", "place bob 1 64 1 dirt", "interact bob 2 64 2", "open bob 3 64 3");
        assertTrue(bob.contains("[bob] You cannot break blocks here."));
        assertTrue(bob.contains("[bob] You cannot place blocks here."));
        assertFalse(bob.contains(": done"));
        server.run("as alice wallregion member home bob role visitor");
        // A visitor is still held to the place flag.
        assertTrue(server.run("place bob 1 64 1 dirt").contains(": cancelled"));
        server.run("as alice wallregion member home bob role builder");
        // A builder may place even though the region forbids placing in general.
        assertTrue(server.run("place bob 1 64 1 dirt").contains(": done"));
        assertTrue(server.run("break alice 2 64 2").contains(": done"));
        // Dave has no role in the region, but the bypass permission lets him open the chest.
        assertTrue(server.run("join dave", "perm dave ultimatewall.bypass true", "open dave 3 64 3").contains(": done"));
    }

    @Test
    void allowlistKeepsOutPlayersWhoAreNotOnIt() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join alice", "as alice wallregion define home", "as alice wallregion allowlist home on",
                "as alice wallregion allowlist home group-add vip.pass", "join carol", "tp carol world 20 64 20");
        String refused = server.run("tp carol world 0 64 0");
        // Carol starts outside at 20 64 20, and her step into the allowlisted region is refused,
        // leaving her where she stood.
        assertTrue(refused.contains("[carol] You cannot enter this protected area."));
        assertTrue(refused.contains("carol is at world 20.0 64.0 20.0"));
        // Holding a permission node on the allowed list is enough to enter without being listed by
        // name.
        assertTrue(server.run("perm carol vip.pass true", "tp carol world 0 64 0").contains("carol is at world 0.0 64.0 0.0"));
        server.run("tp carol world 20 64 20", "perm carol vip.pass false", "as alice wallregion allowlist home add carol");
        // Having dropped the node, carol now gets in only because she was added to the allowlist
        // by name.
        assertTrue(server.run("tp carol world 0 64 0").contains("carol is at world 0.0 64.0 0.0"));
    }

    @Test
    void entitiesCannotTeleportOrWalkIntoARegionWithoutEntityPass() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join alice", "as alice wallregion define zone", "as alice wallflags zone allowEntityPass false",
                "spawn world 20 64 0");
        // With entity pass off, teleporting entity 1 from 20 64 0 into the region at 0 64 0 is
        // cancelled.
        assertTrue(server.run("teleport 1 0 64 0").contains(": cancelled"));
        // Walking is stopped short, leaving the entity at x 7, outside the region edge at x 5.
        assertEquals("Entity 1 is at world 7.0 64.0 0.0\n", server.run("walk 1 0 64 0"));
        server.run("as alice wallflags zone allowEntityPass true");
        assertEquals("Entity 1 is at world 0.0 64.0 0.0\n", server.run("walk 1 0 64 0"));
    }
}
