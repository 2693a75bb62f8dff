/*
 * Tests the block sets of WallData's shapes, the limits its constructor enforces, overlap between
 * walls, and how building and removing walls change the world, then RegionData's block box, member
 * roles and allowlist copying. Each wall is made against the stub World, which starts as all air,
 * and spans offsets -2 to 2 on each axis around its center. createWall places the blocks and
 * records what they replaced, so removeWall and a later rebuild depend on that record.
 */
package com.yourname.ultimatewall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

/** The rules WallData and RegionData keep, which the wall and region jobs rest on. */
class WallRulesTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty all-air world,
     * and the lambda discards particle and sound output.
     */
    private final World world = new World("world", line -> { });
    private final World other = new World("other", line -> { });
    private final UUID owner = UUID.randomUUID();

    /** A wall from -2 to 2 on each axis around x, 64, 0. */
    private WallData wall(String shape, int x) {
        return new WallData(owner, new Location(world, x, 64, 0), Material.BARRIER, 2, 2, 2, -2, -2, -2, shape);
    }

    private WallData built(String shape, int x) {
        WallData wall = wall(shape, x);
        wall.createWall();
        return wall;
    }

    @Test
    void shapesKeepTheirOwnPoints() {
        // A 5 by 5 by 5 box holds 125 blocks, and the hollow SQUARE leaves out its 3 by 3 by 3
        // inside, giving 125 - 27 = 98. CUBOID keeps all 125, and the centers 10 blocks apart keep
        // the shapes from touching.
        assertEquals(98, built("SQUARE", 0).getProtectedBlocks().size());
        assertEquals(125, built("CUBOID", 10).getProtectedBlocks().size());
        WallData sphere = built("SPHERE", 20);
        // On the sphere, (22,64,0) is exactly 2 from the center and counts, while the hollow
        // center and (22,66,0), about 2.83 away, do not.
        assertTrue(sphere.contains(world.getBlockAt(22, 64, 0)));
        assertFalse(sphere.contains(world.getBlockAt(20, 64, 0)));
        assertFalse(sphere.contains(world.getBlockAt(22, 66, 0)));
        WallData cylinder = built("CYLINDER", 30);
        // The cylinder keeps its top and bottom caps at y 62 and 66 and its side at radius 2, but
        // not its inside.
        assertTrue(cylinder.contains(world.getBlockAt(30, 62, 0)));
        assertTrue(cylinder.contains(world.getBlockAt(30, 66, 0)));
        assertTrue(cylinder.contains(world.getBlockAt(32, 64, 0)));
        assertFalse(cylinder.contains(world.getBlockAt(30, 64, 0)));
    }

    @Test
    void sizeHeightAndEmptyShapesAreRefused() {
        Location center = new Location(world, 0, 64, 0);
        // A span of 20 by 20 by 50 is exactly 20,000 blocks and is accepted, while 30 cubed, or
        // 27,000, is refused.
        new WallData(owner, center, Material.BARRIER, 0, 0, 0, 19, 19, 49, "SQUARE");
        assertEquals("Wall size exceeds the 20,000-block safety limit.", assertThrows(IllegalArgumentException.class,
                () -> new WallData(owner, center, Material.BARRIER, 0, 0, 0, 29, 29, 29, "CUBOID")).getMessage());
        // In int arithmetic, Integer.MAX_VALUE - Integer.MIN_VALUE + 1 wraps to 0, yet the size is
        // still refused.
        assertEquals("Wall size exceeds the 20,000-block safety limit.", assertThrows(IllegalArgumentException.class,
                () -> new WallData(owner, center, Material.BARRIER, Integer.MIN_VALUE, 0, 0, Integer.MAX_VALUE, 0, 0, "CUBOID")).getMessage());
        // A center at y 315 plus 5 reaches 320, the stub's max height, so the top is already
        // outside.
        assertEquals("Wall bounds extend outside the world height.", assertThrows(IllegalArgumentException.class,
                () -> new WallData(owner, new Location(world, 0, 315, 0), Material.BARRIER, 5, 5, 5, -5, -5, -5, "SQUARE")).getMessage());
        // Without a world there is no height to check, so y 1000 passes.
        new WallData(owner, new Location(null, 0, 1000, 0), Material.BARRIER, 5, 5, 5, -5, -5, -5, "SQUARE");
        // A sphere with no radius has no blocks and is refused.
        assertEquals("The selected wall shape has no blocks.", assertThrows(IllegalArgumentException.class,
                () -> new WallData(owner, center, Material.BARRIER, 0, 0, 0, 0, 0, 0, "SPHERE")).getMessage());
    }

    @Test
    void wallsOverlapOnlyWhereTheyShareABlockInOneWorld() {
        WallData first = built("SQUARE", 0);
        // Shells from -2 to 2 and from 2 to 6 share the plane x = 2. A center at 5 starts at x =
        // 3, so those walls share no block, and unbuilt walls can still be compared.
        assertTrue(first.overlaps(wall("SQUARE", 4)));
        assertTrue(wall("SQUARE", -4).overlaps(first));
        assertFalse(first.overlaps(wall("SQUARE", 5)));
        assertFalse(first.overlaps(new WallData(owner, new Location(other, 0, 64, 0), Material.BARRIER, 2, 2, 2, -2, -2, -2, "SQUARE")));
    }

    @Test
    void wallsFillOnlyAirAndRevertOnlyTheBlocksTheyStillHold() {
        // Stone on the shell is left in place, yet the wall still claims the position.
        world.getBlockAt(2, 64, 0).setType(Material.STONE);
        WallData wall = built("SQUARE", 0);
        assertEquals(Material.STONE, world.getBlockAt(2, 64, 0).getType());
        assertTrue(wall.contains(world.getBlockAt(2, 64, 0)));
        // Dirt put over a placed barrier after building is no longer the wall's block, so removal
        // keeps it, while (2,65,0) goes back to air.
        world.getBlockAt(-2, 64, 0).setType(Material.DIRT);
        wall.removeWall();
        assertEquals(Material.STONE, world.getBlockAt(2, 64, 0).getType());
        assertEquals(Material.DIRT, world.getBlockAt(-2, 64, 0).getType());
        assertEquals(Material.AIR, world.getBlockAt(2, 65, 0).getType());
        assertFalse(wall.contains(world.getBlockAt(2, 64, 0)));
    }

    @Test
    void aRebuiltWallAdoptsItsSavedBlocksAndRemovesThem() {
        // Cave air is recorded as what the barrier replaced, so it comes back rather than plain
        // air.
        world.getBlockAt(2, 65, 0).setType(Material.CAVE_AIR);
        WallData first = built("SQUARE", 0);
        WallData again = wall("SQUARE", 0);
        again.setRestoreMaterials(first.getRestoreMaterials());
        // The second wall takes over the first's barriers through the copied record, so it
        // protects all 98 and removes them.
        again.createWall();
        assertEquals(98, again.getProtectedBlocks().size());
        again.removeWall();
        assertEquals(Material.AIR, world.getBlockAt(2, 64, 0).getType());
        assertEquals(Material.CAVE_AIR, world.getBlockAt(2, 65, 0).getType());
    }

    @Test
    void regionsHaveAnInclusiveBlockBoxRolesAndAllowlists() {
        // Corners in any order and fractional coordinates floor to the block box x 4 to 10, y 60
        // to 64 and z 4 to 10, both ends included, so 10.9 is inside and 11 is not.
        RegionData region = new RegionData("r", new Location(world, 10.7, 64, 4), new Location(world, 4, 60.2, 10));
        assertTrue(region.contains(new Location(world, 10.9, 64.5, 10.9)));
        assertTrue(region.contains(new Location(world, 4, 60, 4)));
        assertFalse(region.contains(new Location(world, 11, 64, 10)));
        assertFalse(region.contains(new Location(other, 5, 62, 5)));
        assertFalse(region.contains(null));
        UUID member = UUID.randomUUID();
        // An unknown role is refused without adding the member, and a known one is stored
        // lowercase.
        assertThrows(IllegalArgumentException.class, () -> region.setMemberRole(member, "king"));
        assertTrue(region.getMembers().isEmpty());
        region.setMemberRole(member, "Builder");
        assertEquals("builder", region.getMemberRole(member));
        UUID named = UUID.randomUUID();
        region.addAllowed(named, "ann");
        region.addAllowed(member);
        RegionData copy = new RegionData("c", region.getMin(), region.getMax());
        // Only entries added with a name are copied, so the member added by id alone is left out.
        region.addAllowedNamesTo(copy);
        assertEquals(Set.of(named), copy.getAllowed());
        region.removeAllowed(named);
        assertTrue(region.getAllowlistNames().isEmpty());
    }
}
