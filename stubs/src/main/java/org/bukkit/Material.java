// Stand-in for the host server API, written from the plug-in's callers.
package org.bukkit;

import java.util.Locale;

/** A few ordinary blocks, cave air, the wall's BARRIER and one item that is no block. */
public enum Material {
    AIR(true, false), CAVE_AIR(true, false), STONE(true, true), DIRT(true, true), GLASS(true, true), BARRIER(true, true),
    CHEST(true, true), PISTON(true, true), WATER(true, false), WHEAT(true, false), FIRE(true, false),
    STICK(false, false);

    private final boolean block;
    private final boolean solid;

    Material(boolean block, boolean solid) {
        this.block = block;
        this.solid = solid;
    }

    public boolean isAir() { return this == AIR || this == CAVE_AIR; }
    public boolean isBlock() { return block; }
    public boolean isSolid() { return solid; }

    /** Looks a name up without regard to case; null when no material has it. */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
