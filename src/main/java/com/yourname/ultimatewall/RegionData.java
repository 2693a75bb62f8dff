/*
 * Describes a named box-shaped area in one world with per-action allow flags, an owner,
 * role-tagged members and an allowlist of player ids, permission strings and display names. The
 * constructor fixes the box from two picked positions, and contains checks whether a location lies
 * inside it. Collection getters hand out copies, so all changes go through the add, remove and set
 * methods, which keep the paired collections in step.
 */
package com.yourname.ultimatewall;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public class RegionData {
    private String name;
    /**
     * min and max hold the smallest and largest block coordinate on each axis, both in the world
     * of the first position, so contains can compare each axis with a plain inclusive range.
     */
    private final Location min;
    private final Location max;
    /**
     * Every action is allowed until a setter turns it off, while allowlistEnabled starts false.
     */
    private boolean allowBlockBreak = true;
    private boolean allowBlockPlace = true;
    private boolean allowPlayerPass = true;
    private boolean allowEntityPass = true;
    private boolean allowInteract = true;
    /**
     * The owner field is separate from members; setOwner neither adds the player to members nor
     * gives the role owner.
     */
    private UUID owner;
    private final Set<UUID> members = new HashSet<>();
    private final Map<UUID, String> memberRoles = new HashMap<>();
    /**
     * Only ids added through the two-argument addAllowed get an entry here, so this map can hold
     * fewer players than allowed.
     */
    private final Map<UUID, String> allowlistNames = new HashMap<>();
    private final Set<UUID> allowed = new HashSet<>();
    private final Set<String> allowedPermissions = new HashSet<>();
    private boolean allowlistEnabled;

    public RegionData(String name, Location pos1, Location pos2) {
        this.name = name;
        World world = pos1.getWorld();
        // Example: positions at x 10 and x 4 give min x 4 and max x 10; coordinates are floored to
        // block values first.
        this.min = new Location(world,
                Math.min(pos1.getBlockX(), pos2.getBlockX()),
                Math.min(pos1.getBlockY(), pos2.getBlockY()),
                Math.min(pos1.getBlockZ(), pos2.getBlockZ()));
        this.max = new Location(world,
                Math.max(pos1.getBlockX(), pos2.getBlockX()),
                Math.max(pos1.getBlockY(), pos2.getBlockY()),
                Math.max(pos1.getBlockZ(), pos2.getBlockZ()));
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Location getMin() { return min; }
    public Location getMax() { return max; }
    public boolean isAllowBlockBreak() { return allowBlockBreak; }
    public boolean isAllowBlockPlace() { return allowBlockPlace; }
    public boolean isAllowPlayerPass() { return allowPlayerPass; }
    public boolean isAllowEntityPass() { return allowEntityPass; }
    public boolean isAllowInteract() { return allowInteract; }
    public UUID getOwner() { return owner; }
    public Set<UUID> getMembers() { return Set.copyOf(members); }
    public Map<UUID, String> getMemberRoles() { return Map.copyOf(memberRoles); }
    public Map<UUID, String> getAllowlistNames() { return Map.copyOf(allowlistNames); }

    /**
     * Copies only named allowlist entries into the other region through its two-argument
     * addAllowed; ids that have no stored name are not transferred.
     */
    public void addAllowedNamesTo(RegionData other) {
        allowlistNames.forEach(other::addAllowed);
    }

    /**
     * Returns null for a player who is not a member.
     */
    public String getMemberRole(UUID playerId) {
        return memberRoles.get(playerId);
    }

    public Set<UUID> getAllowed() { return Set.copyOf(allowed); }
    public Set<String> getAllowedPermissions() { return Set.copyOf(allowedPermissions); }
    public boolean isAllowlistEnabled() { return allowlistEnabled; }
    public void setOwner(UUID owner) { this.owner = owner; }
    public void addMember(UUID playerId) { setMemberRole(playerId, "builder"); }
    public void setMemberRole(UUID playerId, String role) {
        // The role is lowercased first, so Builder and BUILDER both become builder; an unknown
        // role throws before either collection changes, which keeps members and memberRoles
        // matched.
        String normalized = role.toLowerCase(Locale.ROOT);
        if (!Set.of("owner", "builder", "visitor").contains(normalized)) {
            throw new IllegalArgumentException("Unknown member role");
        }
        members.add(playerId);
        memberRoles.put(playerId, normalized);
    }
    public void removeMember(UUID playerId) { members.remove(playerId); memberRoles.remove(playerId); }
    public void addAllowed(UUID playerId) { allowed.add(playerId); }
    public void addAllowed(UUID playerId, String name) { allowed.add(playerId); allowlistNames.put(playerId, name); }
    public void removeAllowed(UUID playerId) { allowed.remove(playerId); allowlistNames.remove(playerId); }
    public void addAllowedPermission(String permission) { allowedPermissions.add(permission); }
    public void removeAllowedPermission(String permission) { allowedPermissions.remove(permission); }
    public void setAllowlistEnabled(boolean enabled) { this.allowlistEnabled = enabled; }
    public void setAllowBlockBreak(boolean value) { this.allowBlockBreak = value; }
    public void setAllowBlockPlace(boolean value) { this.allowBlockPlace = value; }
    public void setAllowPlayerPass(boolean value) { this.allowPlayerPass = value; }
    public void setAllowEntityPass(boolean value) { this.allowEntityPass = value; }
    public void setAllowInteract(boolean value) { this.allowInteract = value; }

    /**
     * A null location, a location without a world, or one in a different world is never inside;
     * otherwise all three axes are checked inclusively, so a block on the max corner counts.
     */
    public boolean contains(Location location) {
        if (location == null || location.getWorld() == null || min.getWorld() == null
                || !location.getWorld().equals(min.getWorld())) {
            return false;
        }
        return location.getBlockX() >= min.getBlockX() && location.getBlockX() <= max.getBlockX()
                && location.getBlockY() >= min.getBlockY() && location.getBlockY() <= max.getBlockY()
                && location.getBlockZ() >= min.getBlockZ() && location.getBlockZ() <= max.getBlockZ();
    }
}
