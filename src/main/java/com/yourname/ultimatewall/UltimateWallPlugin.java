/*
 * Builds walls of blocks around players and guards named regions in a Bukkit server, and keeps
 * both in the plugin's config file. Temporary walls are keyed by player and removed by a timer, on
 * quit, on reload or at shutdown. Owned walls are keyed by a generated id, may carry an expiry in
 * epoch milliseconds, and are recreated through createWall at each load. Regions carry flags, an
 * owner, member roles and an allowlist. Event handlers ask ownerOf and protectedBlocks about walls
 * and the region predicates about regions, then cancel or trim the event; commands and tab
 * completion share one executor that branches on the command name.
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
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin's main class is also its event listener and the executor and tab completer for all
 * eight commands, so every piece of wall and region state lives in the fields below and is changed
 * by events, commands and sync scheduler tasks.
 */
public class UltimateWallPlugin extends JavaPlugin implements Listener, TabExecutor {
    /**
     * Active temporary walls keyed by owner UUID; createTemporary refuses a second one, so each
     * player holds at most one.
     */
    private final Map<UUID, WallData> temporaryWalls = new HashMap<>();
    /**
     * Scheduler task ids for timed temporary-wall removal, keyed like temporaryWalls; an entry
     * exists only while a timer is pending.
     */
    private final Map<UUID, Integer> temporaryRemovalTasks = new HashMap<>();
    /**
     * Active owned walls keyed by "wall-" plus a random UUID, or by the config key they were
     * loaded under; the same key indexes ownedExpiry, ownedRemovalTasks and the ownedWalls config
     * section.
     */
    private final Map<String, WallData> ownedWalls = new HashMap<>();
    /**
     * Expiry instants in epoch milliseconds; a wall with no entry never expires and is saved with
     * expires-at 0.
     */
    private final Map<String, Long> ownedExpiry = new HashMap<>();
    /**
     * Pending expiry task ids for owned walls; scheduleOwnedRemoval keeps at most one per key by
     * cancelling the previous task.
     */
    private final Map<String, Integer> ownedRemovalTasks = new HashMap<>();
    /**
     * Regions keyed by their lower-cased name, while RegionData keeps the name as typed;
     * saveRegions writes that typed name as the config key.
     */
    private final Map<String, RegionData> regions = new HashMap<>();
    /**
     * Config keys under regions as last loaded or saved, so saveRegions can tell which keys were
     * deleted at runtime and clear them from the file.
     */
    private final Set<String> knownRegionKeys = new HashSet<>();
    /**
     * Keys of regions whose world was not loaded; their config sections are left as they are, and
     * the names stay reserved for define and rename.
     */
    private final Set<String> unloadedRegionKeys = new HashSet<>();
    /**
     * Lifetime in seconds set by /wall lifetime, used by the next createOwned call that has no
     * explicit duration and then dropped.
     */
    private final Map<UUID, Long> nextWallLifetimes = new HashMap<>();
    /**
     * Last seen location of each entity near a region that blocks entities, so checkEntityMovement
     * can compare this tick with the last.
     */
    private final Map<UUID, Location> lastEntityLocations = new HashMap<>();
    /**
     * Raw config values of owned walls whose world is missing or disabled, or whose record failed
     * to load; saveOwnedWalls writes them back unchanged and playerWallCount counts them.
     */
    private final Map<String, Object> unloadedOwnedWalls = new HashMap<>();
    /**
     * Raw config values of owned walls that have no restore-blocks; they are kept and counted,
     * never built, and leave only when they expire.
     */
    private final Map<String, Object> legacyOwnedWalls = new HashMap<>();
    /**
     * Pending expiry task ids for legacy wall records, one per key.
     */
    private final Map<String, Integer> legacyRemovalTasks = new HashMap<>();
    /**
     * Lower-cased names from disabled-worlds, filled by loadWorlds.
     */
    private final Set<String> disabledWorlds = new HashSet<>();
    /**
     * Key of the byte marker in an item's persistent data that marks the wall placement item
     * handed out by /wallgive.
     */
    private NamespacedKey placementItemKey;

    /**
     * Startup sequence; each loader reads the config saved by saveDefaultConfig or by an earlier
     * run.
     */
    @Override
    public void onEnable() {
        saveDefaultConfig();
        placementItemKey = new NamespacedKey(this, "wall_placement_item");
        // disabledWorlds must be filled before loadOwnedWalls, because enabledWorld decides which
        // owned records are activated and which are kept as unloaded.
        loadWorlds();
        // Tears down temporary walls recorded by an earlier run before owned walls are rebuilt or
        // any overlap check runs.
        cleanupTemporaryWallsFromPreviousRun();
        loadRegions();
        loadOwnedWalls();
        getServer().getPluginManager().registerEvents(this, this);
        // Samples entity positions every tick, starting after one tick, so checkEntityMovement
        // compares positions of consecutive ticks.
        Bukkit.getScheduler().runTaskTimer(this, this::checkEntityMovement, 1L, 1L);
        for (String command : List.of("wall", "wallgive", "wallremove", "wallregion",
                "wallflags", "wallreload", "walllist", "wallinfo")) {
            // A command not declared in plugin.yml gives null from getCommand and is skipped, so
            // enabling goes on without it.
            if (getCommand(command) != null) { getCommand(command).setExecutor(this); getCommand(command).setTabCompleter(this); }
        }
        getLogger().info("UltimateWall enabled.");
    }

    /**
     * Shutdown sequence; regions are saved before owned walls, and both write into the same config
     * file.
     */
    @Override
    public void onDisable() {
        // The keys are copied because removeTemporaryWall changes the map; each call also erases
        // the wall's config record, so only walls from an unclean stop reach
        // cleanupTemporaryWallsFromPreviousRun.
        for (UUID id : new ArrayList<>(temporaryWalls.keySet())) removeTemporaryWall(id, false);
        lastEntityLocations.clear();
        // Owned walls are not torn down at shutdown: only their timers stop, and the next
        // loadOwnedWalls recreates each one and reschedules or removes it by its saved expires-at.
        for (int task : ownedRemovalTasks.values()) Bukkit.getScheduler().cancelTask(task);
        for (int task : legacyRemovalTasks.values()) Bukkit.getScheduler().cancelTask(task);
        ownedRemovalTasks.clear();
        legacyRemovalTasks.clear();
        saveRegions();
        saveOwnedWalls();
    }

    private void loadWorlds() {
        // Clearing first lets wallreload drop worlds that were removed from the list.
        disabledWorlds.clear();
        for (String world : getConfig().getStringList("disabled-worlds")) {
            // Names are lower-cased so enabledWorld matches them in any case.
            disabledWorlds.add(world.toLowerCase(Locale.ROOT));
        }
    }

    private boolean enabledWorld(World world) {
        // A world counts as enabled unless it is null, listed in disabled-worlds in any case, or
        // has world-settings.<name>.enabled set to false; that second lookup uses the world name's
        // exact case.
        return world != null && !disabledWorlds.contains(world.getName().toLowerCase(Locale.ROOT))
                && getConfig().getBoolean("world-settings." + world.getName() + ".enabled", true);
    }

    private Object worldSetting(World world, String path) {
        // Builds the per-world override path, for example world "nether" and path "wall-duration"
        // give "world-settings.nether.wall-duration"; the result is null when the key is absent.
        String full = "world-settings." + world.getName() + "." + path;
        return world != null && getConfig().contains(full) ? getConfig().get(full) : null;
    }

    private int worldInt(World world, String path, int fallback) {
        Object value = worldSetting(world, path);
        // The per-world value wins only when it is numeric; otherwise the global key at the same
        // path is read, then the fallback, so a per-world string "10" is ignored.
        return value instanceof Number number ? number.intValue() : getConfig().getInt(path, fallback);
    }

    private long worldLong(World world, String path, long fallback) {
        Object value = worldSetting(world, path);
        // Same lookup order as worldInt, with long values for durations in seconds.
        return value instanceof Number number ? number.longValue() : getConfig().getLong(path, fallback);
    }

    private String worldString(World world, String path, String fallback) {
        Object value = worldSetting(world, path);
        // A per-world value is used only when it is a string; any other type falls back to the
        // global key and then the fallback.
        return value instanceof String string ? string : getConfig().getString(path, fallback);
    }

    /** Constrains configured offsets to a practical, symmetrical 129-block maximum dimension. */
    private int bound(int value) { return Math.max(-64, Math.min(64, value)); }

    private String shape(World world) {
        // Upper-cased so "sphere" in the config matches the SPHERE check in newWall.
        return worldString(world, "shape-walls.shape", "SQUARE").toUpperCase(Locale.ROOT);
    }

    /**
     * Reads shape, material and corner offsets for the center's world and returns an unbuilt
     * WallData; configuration errors are thrown as IllegalArgumentException for callers to report
     * to the player.
     */
    private WallData newWall(UUID owner, Location center) {
        String resolvedShape = shape(center.getWorld());
        // The shape is checked before the shape-walls.enabled override below, so an unknown
        // configured shape rejects the wall even when shapes are turned off.
        if (!Set.of("SQUARE", "CUBOID", "SPHERE", "CYLINDER").contains(resolvedShape)) {
            throw new IllegalArgumentException("shape must be SQUARE, CUBOID, SPHERE, or CYLINDER.");
        }
        String materialName = worldString(center.getWorld(), "wall-material", "BARRIER");
        // matchMaterial accepts names such as "barrier" in any case and returns null for unknown
        // names, which the next check turns into an error.
        Material material = Material.matchMaterial(materialName);
        if (material == null || !material.isBlock() || material.isAir()) {
            throw new IllegalArgumentException("wall-material must be a non-air block material.");
        }
        // Corner offsets are relative to the center and each is clamped by bound; the defaults
        // span -5 to +5 on every axis.
        int x1 = bound(worldInt(center.getWorld(), "shape-walls.corner1-x", 5));
        int y1 = bound(worldInt(center.getWorld(), "shape-walls.corner1-y", 5));
        int z1 = bound(worldInt(center.getWorld(), "shape-walls.corner1-z", 5));
        int x2 = bound(worldInt(center.getWorld(), "shape-walls.corner2-x", -5));
        int y2 = bound(worldInt(center.getWorld(), "shape-walls.corner2-y", -5));
        int z2 = bound(worldInt(center.getWorld(), "shape-walls.corner2-z", -5));
        Object shapes = worldSetting(center.getWorld(), "shape-walls.enabled");
        // A per-world boolean wins, otherwise the global setting, with true as the default.
        boolean shapesEnabled = shapes instanceof Boolean value
                ? value : getConfig().getBoolean("shape-walls.enabled", true);
        // With shapes turned off every wall is a CUBOID over the corner box.
        if (!shapesEnabled) resolvedShape = "CUBOID";
        return new WallData(owner, center, material, x1, y1, z1, x2, y2, z2, resolvedShape);
    }

    /**
     * Counts each wall record attributed to the owner: active owned walls, the one temporary wall,
     * and legacy and unloaded raw records whose ownerUUID string matches; two owned, one temporary
     * and one unloaded record give 4.
     */
    private long playerWallCount(UUID owner) {
        return ownedWalls.values().stream().filter(w -> w.getOwnerUUID().equals(owner)).count()
                + (temporaryWalls.containsKey(owner) ? 1 : 0)
                + legacyOwnedWalls.values().stream().filter(v -> v instanceof Map<?, ?> map
                    && owner.toString().equals(String.valueOf(map.get("ownerUUID")))).count()
                + unloadedOwnedWalls.values().stream().filter(v -> v instanceof Map<?, ?> map
                    && owner.toString().equals(String.valueOf(map.get("ownerUUID")))).count();
    }

    private boolean underLimit(UUID owner, World world) {
        // Values below -1 are raised to -1 and any negative value means no limit; 0 forbids all
        // walls, and with the default 5 a player who already counts 5 is refused.
        int max = Math.max(-1, worldInt(world, "max-walls-per-player", 5));
        return max < 0 || playerWallCount(owner) < max;
    }

    private boolean overlaps(WallData candidate) {
        // Only active walls take part; legacy and unloaded records are not checked for overlap.
        return Stream.concat(temporaryWalls.values().stream(), ownedWalls.values().stream())
                .anyMatch(candidate::overlaps);
    }
    /**
     * Checks the vertical extent only; horizontal offsets are already limited by bound.
     */
    private boolean validHeight(WallData wall) {
        World world = wall.getCenter().getWorld();
        if (world == null) return false;
        Location center = wall.getCenter();
        // The extent runs from the center block Y plus the lower corner offset to the center block
        // Y plus the higher one; with a maximum height of 320, a center at Y 315 and a +5 offset
        // reaches 320 and is refused.
        int min = center.getBlockY() + Math.min(wall.getY1(), wall.getY2());
        int max = center.getBlockY() + Math.max(wall.getY1(), wall.getY2());
        return min >= world.getMinHeight() && max < world.getMaxHeight();
    }

    /**
     * Returns true only when a wall was built and stored; onBlockPlace uses that to consume the
     * placement item and onCommand to send its success message.
     */
    private boolean createTemporary(Player player) {
        // Checks run in order of cost: permission, world, an existing temporary wall, then the
        // wall limit, all before any config geometry is read.
        if (!player.hasPermission("ultimatewall.wall")) { player.sendMessage("§cNo permission."); return false; }
        if (!enabledWorld(player.getWorld())) { player.sendMessage("§cWalls are disabled in this world."); return false; }
        if (temporaryWalls.containsKey(player.getUniqueId())) { player.sendMessage("§cYou already have an active temporary wall."); return false; }
        if (!underLimit(player.getUniqueId(), player.getWorld())) { player.sendMessage("§cYou have reached the maximum number of walls you can own."); return false; }
        // newWall reports configuration errors as IllegalArgumentException, which the catch below
        // sends to the player as "Cannot create wall".
        try {
            WallData wall = newWall(player.getUniqueId(), player.getLocation());
            if (!validHeight(wall)) { player.sendMessage("§cWall bounds would extend outside the world height."); return false; }
            if (overlaps(wall)) { player.sendMessage("§cThis wall would overlap another wall."); return false; }
            // The wall is built, stored and saved before the duration is read, so a duration
            // outside the range goes through removeTemporaryWall, which also erases the saved
            // record.
            wall.createWall();
            temporaryWalls.put(player.getUniqueId(), wall);
            // The record is written at once so the next start can tear the wall down through
            // cleanupTemporaryWallsFromPreviousRun if onDisable never runs.
            saveTemporaryWall(player.getUniqueId(), wall);
            effect(wall.getCenter(), "create");
            long seconds = worldLong(player.getWorld(), "wall-duration", 10L);
            if (seconds < 0 || seconds > 31_536_000L) {
                removeTemporaryWall(player.getUniqueId(), false);
                player.sendMessage("§cConfigured wall duration must be between 0 and 31536000 seconds.");
                return false;
            }
            // A per-world boolean for wall-timer-enabled wins over the global one, which defaults
            // to true.
            Object timer = worldSetting(player.getWorld(), "wall-timer-enabled");
            boolean timerEnabled = timer instanceof Boolean value
                    ? value : getConfig().getBoolean("wall-timer-enabled", true);
            // With the timer off or a duration of 0 the wall stays until its owner quits, removes
            // it, or the plugin reloads or stops.
            if (timerEnabled && seconds > 0) {
                // Seconds become ticks at 20 per second, so the default 10 seconds is 200 ticks.
                int task = Bukkit.getScheduler().scheduleSyncDelayedTask(this,
                        () -> removeTemporaryWall(player.getUniqueId(), true), seconds * 20L);
                temporaryRemovalTasks.put(player.getUniqueId(), task);
            }
            return true;
        } catch (IllegalArgumentException ex) { player.sendMessage("§cCannot create wall: " + ex.getMessage()); return false; }
    }

    /**
     * Works for players without a wall: the task is dropped and cancelled first, then the method
     * returns when there is no wall.
     */
    private void removeTemporaryWall(UUID owner, boolean notify) {
        // The map entry is removed before teardown, so a timer that fires afterward finds no wall
        // and does nothing.
        WallData wall = temporaryWalls.remove(owner);
        Integer task = temporaryRemovalTasks.remove(owner);
        if (task != null) Bukkit.getScheduler().cancelTask(task);
        if (wall == null) return;
        effect(wall.getCenter(), "destroy");
        restoreAndRemove(wall);
        // Erasing the record keeps the next start from tearing the wall down a second time.
        getConfig().set("temporaryWalls." + owner, null);
        saveConfig();
        Player player = Bukkit.getPlayer(owner);
        // An offline owner gets no message because getPlayer returns null.
        if (notify && player != null) player.sendMessage("§eYour temporary wall has been removed.");
    }

    /**
     * Plays a particle burst and a sound for "create", "destroy" or any other type, which callers
     * pass as "block"; each part is toggled by visual-effects.<type>.particles and .sound, both
     * true by default.
     */
    private void effect(Location location, String type) {
        if (location.getWorld() == null) return;
        String base = "visual-effects." + type + ".";
        try {
            if (getConfig().getBoolean(base + "particles", true)) {
                // Types other than create and destroy resolve their particle by name at runtime;
                // if that throws, the catch below logs it and only the sound plays.
                Particle particle = switch (type) { case "create" -> Particle.CLOUD; case "destroy" -> Particle.SMOKE; default -> Particle.valueOf("BARRIER"); };
                // "block" spawns a single particle and the others spawn 30, spread one block on
                // each axis with speed 0.05.
                location.getWorld().spawnParticle(particle, location, type.equals("block") ? 1 : 30, 1, 1, 1, .05);
            }
        } catch (RuntimeException ex) {
            getLogger().fine("Could not show wall particle: " + ex.getMessage());
        }
        if (getConfig().getBoolean(base + "sound", true)) {
            Sound sound = switch (type) { case "create" -> Sound.BLOCK_END_PORTAL_FRAME_FILL; case "destroy" -> Sound.BLOCK_GLASS_BREAK; default -> Sound.ENTITY_VEX_HURT; };
            location.getWorld().playSound(location, sound, .7f, 1.2f);
        }
    }

    /**
     * Rebuilds the in-memory region maps from config; regions whose world is not loaded are only
     * recorded by key.
     */
    private void loadRegions() {
        regions.clear(); knownRegionKeys.clear(); unloadedRegionKeys.clear();
        ConfigurationSection section = getConfig().getConfigurationSection("regions");
        if (section == null) return;
        // All keys are recorded, loadable or not, so saveRegions deletes only keys removed at
        // runtime.
        knownRegionKeys.addAll(section.getKeys(false));
        for (String key : section.getKeys(false)) {
            ConfigurationSection s = section.getConfigurationSection(key);
            if (s == null) continue;
            World world = Bukkit.getWorld(s.getString("world", ""));
            // Such regions stay out of the regions map, so no event checks apply to them, and
            // their config is kept for a later reload when the world exists.
            if (world == null) { unloadedRegionKeys.add(key); getLogger().warning("Region '" + key + "' retained because its world is unavailable."); continue; }
            Location min = new Location(world, s.getDouble("minX"), s.getDouble("minY"), s.getDouble("minZ"));
            Location max = new Location(world, s.getDouble("maxX"), s.getDouble("maxY"), s.getDouble("maxZ"));
            RegionData region = new RegionData(key, min, max);
            ConfigurationSection flags = s.getConfigurationSection("flags");
            if (flags != null) {
                // Flags missing from the section default to allowed.
                region.setAllowBlockBreak(flags.getBoolean("allowBlockBreak", true));
                region.setAllowBlockPlace(flags.getBoolean("allowBlockPlace", true));
                region.setAllowPlayerPass(flags.getBoolean("allowPlayerPass", true));
                region.setAllowEntityPass(flags.getBoolean("allowEntityPass", true));
                region.setAllowInteract(flags.getBoolean("allowInteract", true));
            }
            // An owner string that is not a valid UUID is skipped and the region then has no
            // owner; malformed member and allowlist entries are skipped the same way.
            if (s.contains("owner")) try { region.setOwner(UUID.fromString(s.getString("owner"))); } catch (IllegalArgumentException ignored) {}
            ConfigurationSection roles = s.getConfigurationSection("member-roles");
            if (roles != null) for (String member : roles.getKeys(false)) {
                // Roles are read before the plain members list, so a UUID found in both keeps its
                // explicit role and members without a role go through addMember.
                try { region.setMemberRole(UUID.fromString(member), roles.getString(member, "builder")); }
                catch (IllegalArgumentException ignored) {}
            }
            for (String member : s.getStringList("members")) try {
                UUID id = UUID.fromString(member);
                if (region.getMemberRole(id) == null) region.addMember(id);
            } catch (IllegalArgumentException ignored) {}
            region.setAllowlistEnabled(s.getBoolean("allowlist-enabled", false));
            for (String permission : s.getStringList("allowed-permissions")) region.addAllowedPermission(permission);
            ConfigurationSection names = s.getConfigurationSection("allowlist-names");
            for (String member : s.getStringList("allowlist")) try {
                UUID id = UUID.fromString(member);
                // Allowlist UUIDs take their display name from allowlist-names when an entry
                // exists for that UUID string.
                if (names != null && names.contains(member)) region.addAllowed(id, names.getString(member));
                else region.addAllowed(id);
            } catch (IllegalArgumentException ignored) {}
            // The lower-cased key lets commands find the region whatever case the player types.
            regions.put(key.toLowerCase(Locale.ROOT), region);
        }
    }

    /**
     * Writes the wall's geometry, material, shape and restore map under temporaryWalls.<owner> and
     * saves the file at once.
     */
    private void saveTemporaryWall(UUID owner, WallData wall) {
        Location c = wall.getCenter();
        String path = "temporaryWalls." + owner;
        getConfig().set(path + ".ownerUUID", wall.getOwnerUUID().toString());
        getConfig().set(path + ".world", c.getWorld().getName());
        getConfig().set(path + ".x", c.getX()); getConfig().set(path + ".y", c.getY()); getConfig().set(path + ".z", c.getZ());
        getConfig().set(path + ".material", wall.getMaterial().name());
        getConfig().set(path + ".corner1X", wall.getX1()); getConfig().set(path + ".corner1Y", wall.getY1()); getConfig().set(path + ".corner1Z", wall.getZ1());
        getConfig().set(path + ".corner2X", wall.getX2()); getConfig().set(path + ".corner2Y", wall.getY2()); getConfig().set(path + ".corner2Z", wall.getZ2());
        getConfig().set(path + ".shape", wall.getShape());
        // Restore materials are stored as material names under the offset keys WallData holds;
        // loadOwnedWalls compares those keys with "dx,dy,dz" offsets.
        getConfig().set(path + ".restore-blocks", wall.getRestoreMaterials().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().name())));
        saveConfig();
    }

    /** Removes temporary walls that were left over from a previous run. */
    private void cleanupTemporaryWallsFromPreviousRun() {
        ConfigurationSection section = getConfig().getConfigurationSection("temporaryWalls");
        if (section == null) return;
        // Each record is handled on its own, so one bad entry does not stop the cleanup of the
        // others.
        for (String id : section.getKeys(false)) {
            ConfigurationSection s = section.getConfigurationSection(id);
            if (s == null) continue;
            World world = Bukkit.getWorld(s.getString("world", ""));
            try {
                // Records whose world is not loaded are skipped and stay in config for a later
                // start.
                if (world == null) continue;
                Material material = Material.matchMaterial(s.getString("material", "BARRIER"));
                if (material == null || !material.isBlock() || material.isAir())
                    throw new IllegalArgumentException("invalid saved wall material");
                // UUID.fromString throws for a missing or malformed owner; the catch below logs it
                // and keeps the record.
                WallData wall = new WallData(UUID.fromString(s.getString("ownerUUID")),
                        new Location(world, s.getDouble("x"), s.getDouble("y"), s.getDouble("z")), material,
                        s.getInt("corner1X"), s.getInt("corner1Y"), s.getInt("corner1Z"),
                        s.getInt("corner2X"), s.getInt("corner2Y"), s.getInt("corner2Z"), s.getString("shape", "SQUARE"));
                // Saved material names that matchMaterial cannot resolve are left out of the
                // restore map.
                Map<String, Material> restored = new HashMap<>();
                ConfigurationSection restore = s.getConfigurationSection("restore-blocks");
                if (restore != null) for (String offset : restore.getKeys(false)) {
                    Material original = Material.matchMaterial(restore.getString(offset, "AIR"));
                    if (original != null) restored.put(offset, original);
                }
                wall.setRestoreMaterials(restored);
                // Running createWall and then removeWall applies the wall's normal teardown with
                // the saved restore materials in place.
                wall.createWall();
                wall.removeWall();
                // The record is deleted only after a teardown that did not throw.
                getConfig().set("temporaryWalls." + id, null);
            } catch (RuntimeException ex) {
                getLogger().warning("Could not clean previous temporary wall '" + id
                        + "'; its record is retained: " + ex.getMessage());
            }
        }
        // An emptied temporaryWalls section is dropped so the file keeps no bare key.
        ConfigurationSection remaining = getConfig().getConfigurationSection("temporaryWalls");
        if (remaining != null && remaining.getKeys(false).isEmpty())
            getConfig().set("temporaryWalls", null);
        saveConfig();
    }

    /**
     * Writes every loaded region back to config, removes regions deleted at runtime, and saves the
     * file.
     */
    private void saveRegions() {
        FileConfiguration config = getConfig();
        Set<String> active = new HashSet<>(regions.keySet());
        // Unloaded keys whose config section is gone, such as after delete cleared it, stop being
        // reserved.
        for (String unloaded : new HashSet<>(unloadedRegionKeys)) {
            if (config.getConfigurationSection("regions." + unloaded) == null)
                unloadedRegionKeys.remove(unloaded);
        }
        // Remove regions deleted at runtime, keeping those whose world is unavailable.
        for (String known : knownRegionKeys) {
            // Known keys are lower-cased for the regions lookup, but unloaded keys are matched by
            // exact case.
            if (!active.contains(known.toLowerCase(Locale.ROOT)) && !unloadedRegionKeys.contains(known)) {
                config.set("regions." + known, null);
            }
        }
        for (RegionData region : regions.values()) {
            // The config key is the region's stored name, so a region defined as "Spawn" is saved
            // under regions.Spawn and loaded back under the key "spawn".
            String path = "regions." + region.getName();
            config.set(path + ".world", region.getMin().getWorld().getName());
            config.set(path + ".minX", region.getMin().getX()); config.set(path + ".minY", region.getMin().getY()); config.set(path + ".minZ", region.getMin().getZ());
            config.set(path + ".maxX", region.getMax().getX()); config.set(path + ".maxY", region.getMax().getY()); config.set(path + ".maxZ", region.getMax().getZ());
            config.set(path + ".flags.allowBlockBreak", region.isAllowBlockBreak());
            config.set(path + ".flags.allowBlockPlace", region.isAllowBlockPlace());
            config.set(path + ".flags.allowPlayerPass", region.isAllowPlayerPass());
            config.set(path + ".flags.allowEntityPass", region.isAllowEntityPass());
            config.set(path + ".flags.allowInteract", region.isAllowInteract());
            // Setting null removes the owner key for a region without an owner.
            config.set(path + ".owner", region.getOwner() == null ? null : region.getOwner().toString());
            config.set(path + ".members", region.getMembers().stream().map(UUID::toString).toList());
            // Role and name maps are stored with UUID strings as keys, which loadRegions parses
            // back with UUID.fromString.
            config.set(path + ".member-roles", region.getMemberRoles().entrySet().stream()
                    .collect(Collectors.toMap(e -> e.getKey().toString(), Map.Entry::getValue)));
            config.set(path + ".allowlist-enabled", region.isAllowlistEnabled());
            config.set(path + ".allowlist", region.getAllowed().stream().map(UUID::toString).toList());
            config.set(path + ".allowlist-names", region.getAllowlistNames().entrySet().stream()
                    .collect(Collectors.toMap(e -> e.getKey().toString(), Map.Entry::getValue)));
            config.set(path + ".allowed-permissions", new ArrayList<>(region.getAllowedPermissions()));
        }
        // Known keys become exactly what was just written plus the unloaded keys, ready for the
        // next save's deletion pass.
        knownRegionKeys.clear();
        knownRegionKeys.addAll(regions.values().stream().map(RegionData::getName).toList());
        knownRegionKeys.addAll(unloadedRegionKeys);
        saveConfig();
    }

    /**
     * Reverse lookup by identity, linear in the number of owned walls; it returns null when the
     * wall is not in ownedWalls.
     */
    private String wallKey(WallData wall) {
        return ownedWalls.entrySet().stream().filter(e -> e.getValue() == wall)
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /**
     * Cancels every owned and legacy timer and clears all owned-wall state before reading, so
     * wallreload can call it again.
     */
    private void loadOwnedWalls() {
        for (int task : ownedRemovalTasks.values()) Bukkit.getScheduler().cancelTask(task);
        for (int task : legacyRemovalTasks.values()) Bukkit.getScheduler().cancelTask(task);
        ownedRemovalTasks.clear(); legacyRemovalTasks.clear(); ownedWalls.clear();
        ownedExpiry.clear(); unloadedOwnedWalls.clear(); legacyOwnedWalls.clear();
        ConfigurationSection section = getConfig().getConfigurationSection("ownedWalls");
        if (section == null) return;
        List<String> expired = new ArrayList<>();
        // Expired entries are only collected here and removed after the loop, outside the
        // iteration over the section.
        for (String key : section.getKeys(false)) {
            ConfigurationSection s = section.getConfigurationSection(key);
            if (s == null) continue;
            try {
                World world = Bukkit.getWorld(s.getString("world", ""));
                // Records in a missing or disabled world are kept as raw values in
                // unloadedOwnedWalls.
                if (world != null && enabledWorld(world)) {
                    // Records without saved restore data are kept as they are but not activated.
                    if (!s.contains("restore-blocks")) {
                        legacyOwnedWalls.put(key, s.getValues(false));
                        long oldExpiry = s.getLong("expires-at", 0L);
                        // An expiry of 0 means never; a past expiry removes the legacy record
                        // after the loop and a future one schedules its removal.
                        if (oldExpiry > 0L && oldExpiry <= System.currentTimeMillis()) {
                            expired.add(key);
                        } else if (oldExpiry > 0L) {
                            scheduleLegacyRemoval(key, oldExpiry);
                        }
                        getLogger().warning("Legacy owned wall '" + key + "' was preserved but not activated"
                                + " because it has no saved restoration data.");
                        continue;
                    }
                    // Material.valueOf needs the exact enum name, unlike matchMaterial; a bad name
                    // throws and the record is preserved as unloaded.
                    WallData wall = new WallData(UUID.fromString(s.getString("ownerUUID")),
                            new Location(world, s.getDouble("x"), s.getDouble("y"), s.getDouble("z")),
                            Material.valueOf(s.getString("material")), s.getInt("corner1X"), s.getInt("corner1Y"),
                            s.getInt("corner1Z"), s.getInt("corner2X"), s.getInt("corner2Y"), s.getInt("corner2Z"),
                            s.getString("shape", "SQUARE"));
                    Map<String, Material> restoreBlocks = new HashMap<>();
                    ConfigurationSection restore = s.getConfigurationSection("restore-blocks");
                    if (restore != null) for (String offset : restore.getKeys(false)) {
                        Material original = Material.matchMaterial(restore.getString(offset, "AIR"));
                        if (original != null) restoreBlocks.put(offset, original);
                    }
                    wall.setRestoreMaterials(restoreBlocks);
                    // The wall is built before the coverage check, which reads the blocks it now
                    // protects.
                    wall.createWall();
                    // Each protected block becomes an offset from the center block, so a block at
                    // 105,64,98 with center 100,60,100 gives "5,4,-2"; any offset without a
                    // restore entry only triggers the warning and the wall is still activated.
                    if (!wall.getRestoreMaterials().keySet().containsAll(wall.getProtectedBlocks().stream()
                            .map(block -> {
                                Location center = wall.getCenter();
                                return (block.getX() - center.getBlockX()) + "," + (block.getY() - center.getBlockY())
                                        + "," + (block.getZ() - center.getBlockZ());
                            }).toList())) {
                        getLogger().warning("Owned wall '" + key + "' contains blocks without saved restore states;"
                                + " those blocks are protected but will not be overwritten when the wall is removed.");
                    }
                    ownedWalls.put(key, wall);
                    long expires = s.getLong("expires-at", 0L);
                    if (expires > 0L) {
                        ownedExpiry.put(key, expires);
                        // An already expired wall is activated first and removed after the loop,
                        // so its normal teardown still runs.
                        if (expires <= System.currentTimeMillis()) { expired.add(key); }
                        else scheduleOwnedRemoval(key, expires);
                    }
                } else unloadedOwnedWalls.put(key, s.getValues(false));
            } catch (Exception ex) {
                // Preserve malformed records instead of discarding them.
                unloadedOwnedWalls.put(key, s.getValues(false));
                // The broad catch also covers a missing ownerUUID or material, which fail before
                // the wall is stored.
                getLogger().warning("Preserving invalid owned wall entry '" + key + "' for repair: " + ex.getMessage());
            }
        }
        // Expired owned walls go through removeOwnedWall without a message, which saves owned
        // walls each time; expired legacy ones only lose their record.
        for (String key : expired) { if (ownedWalls.containsKey(key)) removeOwnedWall(key, false); else removeLegacyWall(key); }
    }

    /**
     * Rewrites the whole ownedWalls section: raw unloaded and legacy records unchanged, then every
     * active wall serialized; clearing it first drops keys of removed walls.
     */
    private void saveOwnedWalls() {
        FileConfiguration config = getConfig();
        config.set("ownedWalls", null);
        for (Map.Entry<String, Object> entry : unloadedOwnedWalls.entrySet())
            config.set("ownedWalls." + entry.getKey(), entry.getValue());
        for (Map.Entry<String, Object> entry : legacyOwnedWalls.entrySet())
            config.set("ownedWalls." + entry.getKey(), entry.getValue());
        for (Map.Entry<String, WallData> entry : ownedWalls.entrySet()) {
            WallData wall = entry.getValue();
            Location c = wall.getCenter();
            String path = "ownedWalls." + entry.getKey();
            config.set(path + ".ownerUUID", wall.getOwnerUUID().toString());
            config.set(path + ".world", c.getWorld().getName());
            config.set(path + ".x", c.getX()); config.set(path + ".y", c.getY()); config.set(path + ".z", c.getZ());
            config.set(path + ".material", wall.getMaterial().name());
            config.set(path + ".corner1X", wall.getX1()); config.set(path + ".corner1Y", wall.getY1()); config.set(path + ".corner1Z", wall.getZ1());
            config.set(path + ".corner2X", wall.getX2()); config.set(path + ".corner2Y", wall.getY2()); config.set(path + ".corner2Z", wall.getZ2());
            // 0 marks a wall without expiry, which loadOwnedWalls reads as never expiring.
            config.set(path + ".expires-at", ownedExpiry.getOrDefault(entry.getKey(), 0L));
            config.set(path + ".shape", wall.getShape());
            Map<String, String> originals = wall.getRestoreMaterials().entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().name()));
            config.set(path + ".restore-blocks", originals);
        }
        saveConfig();
    }
    /** Schedules removal of a legacy wall, rescheduling in steps when the delay exceeds the int range. */
    private void scheduleLegacyRemoval(String key, long expiresAt) {
        // Rounds the remaining time up to 50 ms ticks with a minimum of 1, so 120 ms left gives
        // (120+49)/50 = 3 ticks.
        long delayTicks = Math.max(1L, (Math.max(0L, expiresAt - System.currentTimeMillis()) + 49L) / 50L);
        // Any earlier task for the key is cancelled so one timer per key remains.
        Integer old = legacyRemovalTasks.remove(key);
        if (old != null) Bukkit.getScheduler().cancelTask(old);
        if (delayTicks > Integer.MAX_VALUE) {
            // The chained task calls this method again with the same expiresAt, so the remaining
            // delay is worked out again from the clock.
            legacyRemovalTasks.put(key, Bukkit.getScheduler().scheduleSyncDelayedTask(this,
                    () -> scheduleLegacyRemoval(key, expiresAt), Integer.MAX_VALUE));
        } else {
            legacyRemovalTasks.put(key, Bukkit.getScheduler().scheduleSyncDelayedTask(this,
                    () -> removeLegacyWall(key), delayTicks));
        }
    }

    /**
     * Drops only the record and its config entry; no blocks are touched because legacy walls are
     * never built.
     */
    private void removeLegacyWall(String key) {
        Integer task = legacyRemovalTasks.remove(key);
        if (task != null) Bukkit.getScheduler().cancelTask(task);
        legacyOwnedWalls.remove(key);
        getConfig().set("ownedWalls." + key, null);
        saveConfig();
    }

    /**
     * Schedules expiry removal of an owned wall and replaces any earlier timer for the key, which
     * is how renew changes the expiry.
     */
    private void scheduleOwnedRemoval(String key, long expiresAt) {
        Integer oldTask = ownedRemovalTasks.remove(key);
        if (oldTask != null) Bukkit.getScheduler().cancelTask(oldTask);
        long remainingMillis = Math.max(0L, expiresAt - System.currentTimeMillis());
        // Convert milliseconds to ticks, rounding upward.
        long delayTicks = Math.max(1L, (remainingMillis + 49L) / 50L);
        // Delays beyond the int range are rescheduled in steps.
        if (delayTicks > Integer.MAX_VALUE) {
            ownedRemovalTasks.put(key, Bukkit.getScheduler().scheduleSyncDelayedTask(this,
                    () -> scheduleOwnedRemoval(key, expiresAt), Integer.MAX_VALUE));
        } else {
            // The timer path passes notify true so an online owner is told the wall expired.
            ownedRemovalTasks.put(key, Bukkit.getScheduler().scheduleSyncDelayedTask(this,
                    () -> removeOwnedWall(key, true), delayTicks));
        }
    }

    /**
     * Clears the key from all owned-wall maps and cancels its timer before checking that the wall
     * exists, so stale keys are cleaned as well.
     */
    private void removeOwnedWall(String key, boolean notify) {
        WallData wall = ownedWalls.remove(key); ownedExpiry.remove(key);
        Integer task = ownedRemovalTasks.remove(key); if (task != null) Bukkit.getScheduler().cancelTask(task);
        if (wall == null) return;
        // The destroy effect plays at the center before restoreAndRemove runs the teardown.
        effect(wall.getCenter(), "destroy"); restoreAndRemove(wall);
        if (!"world-unloaded".equals(key)) saveOwnedWalls();
        if (notify) {
            Player owner = Bukkit.getPlayer(wall.getOwnerUUID());
            if (owner != null) owner.sendMessage("§eYour owned wall expired and was removed.");
        }
    }

    /**
     * Builds a fresh set from all active walls on each call, so its cost grows with wall size and
     * it runs once per event that uses it.
     */
    private Set<Block> protectedBlocks() {
        Set<Block> blocks = new HashSet<>();
        temporaryWalls.values().forEach(w -> blocks.addAll(w.getProtectedBlocks()));
        ownedWalls.values().forEach(w -> blocks.addAll(w.getProtectedBlocks()));
        return blocks;
    }
    /**
     * Shared teardown step used by every removal path.
     */
    private void restoreAndRemove(WallData wall) { wall.removeWall(); }

    /**
     * A null player never bypasses.
     */
    private boolean bypass(Player player) { return player != null && player.hasPermission("ultimatewall.bypass"); }
    /**
     * A member is the region owner or any UUID with a role, including visitor.
     */
    private boolean regionMember(RegionData r, UUID id) { return (r.getOwner()!=null&&r.getOwner().equals(id))||r.getMemberRole(id)!=null; }
    /**
     * Allowlisted means listed by UUID or holding any of the allowed permission nodes; p must not
     * be null.
     */
    private boolean regionAllowlisted(RegionData r, UUID id, Player p) {
        return r.getAllowed().contains(id)||r.getAllowedPermissions().stream().anyMatch(p::hasPermission);
    }
    /**
     * Exempt from the break, place and interact flags: the owner, the owner and builder roles, and
     * allowlisted players while the allowlist is on; visitors are not exempt.
     */
    private boolean regionExempt(RegionData r, UUID id, Player p) {
        String role=r.getMemberRole(id); return (r.getOwner()!=null&&r.getOwner().equals(id))||"owner".equals(role)||"builder".equals(role)
                ||(r.isAllowlistEnabled()&&regionAllowlisted(r,id,p));
    }
    /**
     * With the allowlist on, anyone who is neither a member nor allowlisted is denied everything;
     * with it off this never denies.
     */
    private boolean regionAccessDenied(RegionData r, UUID id, Player p) {
        return r.isAllowlistEnabled()&&!regionMember(r,id)&&!regionAllowlisted(r,id,p);
    }

    /**
     * Quitting removes the player's temporary wall without a message.
     */
    @EventHandler public void onPlayerQuit(PlayerQuitEvent event) { removeTemporaryWall(event.getPlayer().getUniqueId(), false); }

    @EventHandler public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer(); ItemStack item = event.getItemInHand();
        // The placement item is a barrier carrying marker byte 1 under placementItemKey; ordinary
        // barriers fall through to the normal checks below.
        if (item.getType() == Material.BARRIER && item.hasItemMeta() && item.getItemMeta().getPersistentDataContainer().getOrDefault(placementItemKey, PersistentDataType.BYTE, (byte)0) == 1) {
            // The placement itself is always cancelled; the item only triggers createTemporary at
            // the player's position.
            event.setCancelled(true);
            if (!player.hasPermission("ultimatewall.wall")) { player.sendMessage("§cYou do not have permission to create walls."); return; }
            // One item is consumed only when the wall was created.
            if (createTemporary(player)) item.setAmount(item.getAmount() - 1);
            return;
        }
        // Disabled worlds skip all wall and region checks for placing.
        if (!enabledWorld(event.getBlock().getWorld())) return;
        // Placing into a wall block is cancelled without a message unless the player has bypass,
        // and that includes the wall's owner.
        if (ownerOf(event.getBlock()) != null && !bypass(player)) { event.setCancelled(true); return; }
        if (isBlocked(event.getBlock(), player, false)) { event.setCancelled(true); player.sendMessage("§cYou cannot place blocks here."); effect(event.getBlock().getLocation(), "block"); }
    }

    @EventHandler public void onBlockBreak(BlockBreakEvent event) {
        if (!enabledWorld(event.getBlock().getWorld())) return;
        // Even the owner cannot break a wall block without bypass.
        if (ownerOf(event.getBlock()) != null && !bypass(event.getPlayer())) { event.setCancelled(true); event.getPlayer().sendMessage("§cYou cannot break a protected wall."); return; }
        // Region rules apply only when the block is not part of any wall.
        if (isBlocked(event.getBlock(), event.getPlayer(), true)) { event.setCancelled(true); event.getPlayer().sendMessage("§cYou cannot break blocks here."); }
    }

    /**
     * True when an enabled region containing the block denies the player, either through the
     * allowlist or because the player is not exempt and the matching break or place flag is false;
     * player must not be null.
     */
    private boolean isBlocked(Block block, Player player, boolean breaking) {
        if (!enabledWorld(block.getWorld())) return false;
        for (RegionData region : regions.values()) if (region.contains(block.getLocation()) && enabledWorld(region.getMin().getWorld()) && !bypass(player)
                && (regionAccessDenied(region,player.getUniqueId(),player)
                || (!regionExempt(region,player.getUniqueId(),player)
                && (breaking ? !region.isAllowBlockBreak() : !region.isAllowBlockPlace())))) return true;
        return false;
    }

    @EventHandler public void onMove(PlayerMoveEvent event) {
        // Moves inside the same block, such as turning or small steps, are ignored so the checks
        // run only when the player changes block.
        if (event.getTo()==null||event.getFrom().getBlock().equals(event.getTo().getBlock())) return;
        Player player = event.getPlayer(); Location to = event.getTo();
        if (!enabledWorld(to.getWorld())) return;
        UUID wallOwner = ownerOf(to.getBlock());
        // The owner may walk into their own wall's blocks; other players without bypass are
        // stopped.
        boolean blocksByWall = wallOwner != null && !bypass(player) && !player.getUniqueId().equals(wallOwner);
        // Only entering a region across its boundary is denied; players already inside may move.
        boolean blocksByRegion = regions.values().stream().anyMatch(region -> enabledWorld(region.getMin().getWorld()) && !region.contains(event.getFrom()) && region.contains(to) && !bypass(player)
                && (regionAccessDenied(region,player.getUniqueId(),player)||(!region.isAllowPlayerPass()&&!regionMember(region,player.getUniqueId())
                &&(!region.isAllowlistEnabled()||!regionAllowlisted(region,player.getUniqueId(),player)))));
        // Region entry is stopped when access is denied, or when player pass is off and the player
        // is neither a member nor, with the allowlist on, allowlisted; either case sends the
        // player back to the from location.
        if (blocksByWall || blocksByRegion) {
            event.setTo(event.getFrom());
            // The wall_warned metadata limits the warning to once per run of blocked moves, and
            // the next allowed block change clears it.
            if (!player.hasMetadata("wall_warned")) { player.sendMessage("§cYou cannot enter this protected area."); effect(to, "block"); player.setMetadata("wall_warned", new FixedMetadataValue(this, true)); }
        } else if (player.hasMetadata("wall_warned")) player.removeMetadata("wall_warned", this);
    }

    /**
     * Blocks opening containers that sit in wall blocks or in regions that forbid interaction.
     */
    @EventHandler public void onInventoryOpen(InventoryOpenEvent event) {
        Inventory inventory = event.getInventory(); Location location = inventory.getLocation();
        // Inventories without a block location, such as a player's own, are not checked.
        if (location == null || location.getWorld() == null || !enabledWorld(location.getWorld())) return;
        if (!(event.getPlayer() instanceof Player player)) return;
        Block b = location.getBlock();
        if (ownerOf(b)!=null&&!bypass(player)) { event.setCancelled(true); return; }
        // Uses the same rule as onInteract: denied access, or interaction off for a player who is
        // not exempt.
        for (RegionData region : regions.values()) if (enabledWorld(region.getMin().getWorld()) && region.contains(location) && !bypass(player)
                && (regionAccessDenied(region,player.getUniqueId(),player) || (!region.isAllowInteract()&&!regionExempt(region,player.getUniqueId(),player)))) { event.setCancelled(true); return; }
    }

    @EventHandler public void onInteract(PlayerInteractEvent event) {
        // Clicks in the air have no block; bypass players return before the wall check, so they
        // can interact with walls.
        Block b = event.getClickedBlock(); if (b==null||!enabledWorld(b.getWorld())||bypass(event.getPlayer())) return;
        // Any click on a wall block is cancelled, the owner's included.
        if (ownerOf(b)!=null) { event.setCancelled(true); return; }
        for (RegionData region : regions.values()) if (enabledWorld(region.getMin().getWorld()) && region.contains(b.getLocation()) && (regionAccessDenied(region,event.getPlayer().getUniqueId(),event.getPlayer()) || (!region.isAllowInteract()&&!regionExempt(region,event.getPlayer().getUniqueId(),event.getPlayer())))) { event.setCancelled(true); return; }
    }

    /** Returns the owner of the wall that contains the block, or null if none does. */
    private UUID ownerOf(Block block) {
        // Temporary walls are searched first and the first match wins.
        for (WallData w : temporaryWalls.values()) if (w.contains(block)) return w.getOwnerUUID();
        for (WallData w : ownedWalls.values()) if (w.contains(block)) return w.getOwnerUUID();
        return null;
    }

    /**
     * Fire cannot burn wall blocks or blocks in regions that forbid breaking; only the block's
     * world is checked for being enabled.
     */
    @EventHandler public void onBlockBurn(BlockBurnEvent e){ if(enabledWorld(e.getBlock().getWorld())&&(protectedBlocks().contains(e.getBlock())||regions.values().stream().anyMatch(r->r.contains(e.getBlock().getLocation())&&!r.isAllowBlockBreak()))) e.setCancelled(true); }
    /**
     * Crop and plant growth is cancelled in regions that forbid placing.
     */
    @EventHandler public void onBlockGrow(BlockGrowEvent e){ if(enabledWorld(e.getBlock().getWorld())&&regions.values().stream().anyMatch(r->r.contains(e.getBlock().getLocation())&&!r.isAllowBlockPlace())) e.setCancelled(true); }
    /**
     * Spreading, such as grass or fire, is cancelled in regions that forbid placing.
     */
    @EventHandler public void onBlockSpread(BlockSpreadEvent e){ if(enabledWorld(e.getBlock().getWorld())&&regions.values().stream().anyMatch(r->r.contains(e.getBlock().getLocation())&&!r.isAllowBlockPlace())) e.setCancelled(true); }
    @EventHandler public void onEntityChange(EntityChangeBlockEvent e){
         if(!enabledWorld(e.getBlock().getWorld())) return;
         if(protectedBlocks().contains(e.getBlock())) { e.setCancelled(true); return; }
         // A change to air counts as breaking and anything else as placing, so an enderman taking
         // a block is a break; non-player entities never bypass.
         boolean place=!e.getTo().isAir(); Player p=e.getEntity() instanceof Player pl?pl:null;
         for(RegionData r:regions.values()) if(r.contains(e.getBlock().getLocation())&&(p==null||!bypass(p))&&(place?!r.isAllowBlockPlace():!r.isAllowBlockBreak())){e.setCancelled(true);return;} }
    /**
     * Fluid cannot flow into wall blocks; the region check covers both source and target, so flow
     * across a region edge stops in either direction.
     */
    @EventHandler public void onFlow(BlockFromToEvent e){ if(!enabledWorld(e.getToBlock().getWorld())) return; if(protectedBlocks().contains(e.getToBlock())){e.setCancelled(true);return;}
        for(RegionData r:regions.values()) if(r.contains(e.getBlock().getLocation())||r.contains(e.getToBlock().getLocation())) if(!r.isAllowBlockPlace()){e.setCancelled(true);return;} }
    /**
     * Explosion protection covers wall blocks and enabled regions that forbid breaking.
     */
    private boolean explosionProtected(Block b){ return protectedBlocks().contains(b) || regions.values().stream().anyMatch(r->enabledWorld(r.getMin().getWorld())&&r.contains(b.getLocation())&&!r.isAllowBlockBreak()); }
    /**
     * Pistons are held to a stricter rule: a region blocks them when either its break or its place
     * flag is false.
     */
    private boolean pistonProtected(Block b){ return protectedBlocks().contains(b) || regions.values().stream().anyMatch(r->enabledWorld(r.getMin().getWorld())&&r.contains(b.getLocation())&&(!r.isAllowBlockBreak()||!r.isAllowBlockPlace())); }
    /**
     * Protected blocks are taken out of the explosion's block list, so other blocks still explode.
     */
    @EventHandler public void onBlockExplosion(BlockExplodeEvent e){ if(enabledWorld(e.getBlock().getWorld())) e.blockList().removeIf(this::explosionProtected); }
    @EventHandler public void onEntityExplosion(EntityExplodeEvent e){ if(enabledWorld(e.getLocation().getWorld())) e.blockList().removeIf(this::explosionProtected); }
    /**
     * True when the piston would move a protected block or push or pull across a protected block
     * at the end of the stack.
     */
    private boolean pistonBlocked(Block piston, List<Block> moved, boolean extending){
        BlockData data=piston.getBlockData(); if(!(data instanceof Directional directional)) return false;
        // For a piston at x 0 facing east that pushes 2 blocks, target is the block at x 3 and
        // mover is the block at x 1.
        BlockFace face=directional.getFacing(); Block target=piston.getRelative(face, moved.size()+1); Block mover=piston.getRelative(face);
        // Any protected block among those moved stops the piston.
        boolean removesProtectedBlock=moved.stream().anyMatch(this::pistonProtected);
        // Extending checks the block pushed into; retracting checks the block directly in front of the piston.
        boolean movesProtectedBoundary=extending?pistonProtected(target):pistonProtected(mover);
        // The world check comes after the block checks, so they are computed even in disabled
        // worlds, but the result is false there.
        return enabledWorld(piston.getWorld()) && (removesProtectedBlock || movesProtectedBoundary);
    }
    @EventHandler public void onPistonExtend(BlockPistonExtendEvent e){ if(pistonBlocked(e.getBlock(),e.getBlocks(),true)) e.setCancelled(true); }
    @EventHandler public void onPistonRetract(BlockPistonRetractEvent e){ if(pistonBlocked(e.getBlock(),e.getBlocks(),false)) e.setCancelled(true); }

    /**
     * Admin rights gate walllist, wallreload and extra access in region commands.
     */
    private boolean admin(CommandSender sender) { return sender.hasPermission("ultimatewall.admin"); }
    /**
     * Formats as "world, x, y, z" with block coordinates, or "unknown" when the location or its
     * world is null.
     */
    private String format(Location l) { return l==null||l.getWorld()==null?"unknown":l.getWorld().getName()+", "+l.getBlockX()+", "+l.getBlockY()+", "+l.getBlockZ(); }
    /**
     * walllist and wallreload work from the console; the other commands need a player, and only an
     * unhandled command name returns false so Bukkit shows the usage.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String commandName = command.getName().toLowerCase(Locale.ROOT);
        Player player = sender instanceof Player playerSender ? playerSender : null;
        if (commandName.equals("walllist")) {
            if (!admin(sender)) { sender.sendMessage("§cNo permission."); return true; }
            // Counts cover active walls and loaded regions only; unloaded and legacy records are
            // not listed.
            sender.sendMessage("§eTemporary walls: " + temporaryWalls.size() + ", owned walls: " + ownedWalls.size() + ", regions: " + regions.size());
            temporaryWalls.forEach((id,w)->sender.sendMessage("§7Temporary: " + Bukkit.getOfflinePlayer(id).getName() + " at " + format(w.getCenter())));
            ownedWalls.values().forEach(w->sender.sendMessage("§7Owned: " + Bukkit.getOfflinePlayer(w.getOwnerUUID()).getName() + " at " + format(w.getCenter())));
            regions.values().forEach(r->sender.sendMessage("§7Region: " + r.getName() + " at " + format(r.getMin())));
            return true;
        }
        if (commandName.equals("wallreload")) {
            if (!admin(sender)) { sender.sendMessage("§cNo permission."); return true; }
            reloadConfig();
            // Temporary walls are removed before the loaders run; owned walls are recreated by
            // loadOwnedWalls.
            for (UUID id : new ArrayList<>(temporaryWalls.keySet())) removeTemporaryWall(id, false);
            loadWorlds(); loadRegions(); loadOwnedWalls();
            sender.sendMessage("§aConfiguration, walls, and regions reloaded.");
            return true;
        }
        if (player == null) { sender.sendMessage("§cThis command requires a player."); return true; }
        switch (commandName) {
            case "wall" -> {
                // Subcommands owned, lifetime and renew are matched first, and createOwned checks
                // its own permission; any other argument creates a temporary wall.
                if (args.length > 0 && args[0].equalsIgnoreCase("owned")) createOwned(player,args);
                else if (args.length > 0 && args[0].equalsIgnoreCase("lifetime")) { if(player.hasPermission("ultimatewall.wall")) setNextLifetime(player,args); else player.sendMessage("§cNo permission."); }
                else if (args.length > 0 && args[0].equalsIgnoreCase("renew")) { if(player.hasPermission("ultimatewall.wall")) renewWall(player,args); else player.sendMessage("§cNo permission."); }
                else if (!player.hasPermission("ultimatewall.wall")) player.sendMessage("§cNo permission.");
                else if (createTemporary(player)) player.sendMessage("§aTemporary wall created.");
            }
            case "wallgive" -> {
                if (!player.hasPermission("ultimatewall.give")) { player.sendMessage("§cNo permission."); return true; }
                // Builds the placement item: a renamed barrier with marker byte 1, which
                // onBlockPlace checks.
                ItemStack item = new ItemStack(Material.BARRIER); ItemMeta meta = item.getItemMeta(); meta.setDisplayName("§rWall Placement Item");
                meta.getPersistentDataContainer().set(placementItemKey, PersistentDataType.BYTE, (byte)1); item.setItemMeta(meta);
                // Items that do not fit in the inventory are dropped at the player's feet.
                player.getInventory().addItem(item).values().forEach(left->player.getWorld().dropItemNaturally(player.getLocation(), left));
                player.sendMessage("§aWall placement item received.");
            }
            case "wallremove" -> removeWallCommand(player);
            case "wallregion" -> regionCommand(player,args);
            case "wallflags" -> flagCommand(player,args);
            case "wallinfo" -> infoCommand(player);
            default -> { return false; }
        }
        return true;
    }

    /**
     * Precedence: the player's own temporary wall anywhere, then their own owned wall within 10
     * blocks, then, with remove.others, any owned wall within 10 blocks.
     */
    private void removeWallCommand(Player player) {
        UUID id = player.getUniqueId();
        if (temporaryWalls.containsKey(id)) {
            if (!player.hasPermission("ultimatewall.remove")) { player.sendMessage("§cNo permission."); return; }
            removeTemporaryWall(id, false); player.sendMessage("§aYour temporary wall was removed."); return;
        }
        // The world is compared first because distanceSquared throws for locations in different
        // worlds; a squared distance of 100 means within 10 blocks of the wall center.
        WallData owned = ownedWalls.values().stream()
                .filter(w -> w.getOwnerUUID().equals(id) && w.getCenter().getWorld().equals(player.getWorld())
                    && w.getCenter().distanceSquared(player.getLocation()) <= 100)
                .findFirst().orElse(null);
        if (owned != null) {
            // Any one of the three permissions is enough to remove one's own owned wall.
            if (!player.hasPermission("ultimatewall.wall.owned") && !player.hasPermission("ultimatewall.remove")
                    && !player.hasPermission("ultimatewall.remove.others")) { player.sendMessage("§cNo permission."); return; }
            // wallKey finds the map key of the chosen wall by identity.
            removeOwnedWall(wallKey(owned), false); player.sendMessage("§aYour nearby owned wall was removed."); return;
        }

        // Players with the remove.others permission may remove any nearby owned wall.
        if (!player.hasPermission("ultimatewall.remove.others")) { player.sendMessage("§cYou have no wall nearby that you can remove."); return; }
        // The first owned wall found within 10 blocks is taken, whoever owns it.
        owned = ownedWalls.values().stream()
                .filter(w -> w.getCenter().getWorld().equals(player.getWorld())
                        && w.getCenter().distanceSquared(player.getLocation()) <= 100)
                .findFirst().orElse(null);
        if (owned == null) { player.sendMessage("§cNo owned wall nearby."); return; }
        if (!player.hasPermission("ultimatewall.remove.others")) { player.sendMessage("§cNo permission."); return; }
        removeOwnedWall(wallKey(owned), false);
        player.sendMessage("§aNearby owned wall removed.");
    }

    /**
     * Creates an owned wall at the player's position; at most two arguments are accepted, "owned"
     * and an optional duration.
     */
    private void createOwned(Player player, String[] args) {
        if (args.length > 2) { player.sendMessage("§c/wall owned [duration-seconds]"); return; }
        if (!player.hasPermission("ultimatewall.wall.owned")) { player.sendMessage("§cNo permission to create owned walls."); return; }
        if (!enabledWorld(player.getWorld())) { player.sendMessage("§cWalls are disabled in this world."); return; }
        if (!underLimit(player.getUniqueId(), player.getWorld())) { player.sendMessage("§cYou have reached the maximum number of walls you can own."); return; }
        // The duration comes from the argument, else a pending /wall lifetime, else the per-world
        // owned-wall-duration, whose default 0 means the wall never expires.
        long seconds = worldLong(player.getWorld(),"owned-wall-duration",0L); if(args.length==2){ try{seconds=Long.parseLong(args[1]);}catch(NumberFormatException e){player.sendMessage("§cDuration must be a number.");return;}} else if(nextWallLifetimes.containsKey(player.getUniqueId())) seconds=nextWallLifetimes.get(player.getUniqueId());
        // 31,536,000 seconds is 365 days of 86,400 seconds.
        if(seconds<0||seconds>31_536_000L){player.sendMessage("§cDuration must be between 0 and 31536000 seconds.");return;}
        WallData owned = null;
        try {
            owned = newWall(player.getUniqueId(), player.getLocation());
            if (!validHeight(owned)) { player.sendMessage("§cWall bounds would extend outside the world height."); return; }
            if (overlaps(owned)) { player.sendMessage("§cThis wall overlaps another wall."); return; }
            // The pending lifetime is dropped only after the wall was built and stored.
            owned.createWall(); String id = "wall-" + UUID.randomUUID(); ownedWalls.put(id, owned); nextWallLifetimes.remove(player.getUniqueId());
            // A 300-second duration sets the expiry to now plus 300,000 ms and schedules about
            // 6,000 ticks.
            if (seconds > 0) { long expires=System.currentTimeMillis()+seconds*1000; ownedExpiry.put(id, expires); scheduleOwnedRemoval(id, expires); }
            saveOwnedWalls(); effect(owned.getCenter(), "create"); player.sendMessage("§aOwned wall created.");
        } catch (IllegalArgumentException ex) { if (owned != null) restoreAndRemove(owned); player.sendMessage("§cCannot create wall: " + ex.getMessage()); }
    }

    /**
     * Accepts 1 to 31,536,000 seconds, so 0 cannot be set here although createOwned accepts it;
     * out-of-range values are thrown as NumberFormatException to share the parse-error message.
     */
    private void setNextLifetime(Player player,String[] args){ if(args.length!=2){player.sendMessage("§c/wall lifetime <seconds>");return;} try{long seconds=Long.parseLong(args[1]); if(seconds<1||seconds>31_536_000L) throw new NumberFormatException(); nextWallLifetimes.put(player.getUniqueId(),seconds); player.sendMessage("§aNext owned wall lifetime set to "+seconds+" seconds.");}catch(NumberFormatException e){player.sendMessage("§cLifetime must be between 1 and 31536000 seconds.");}}

    /**
     * Parses and range-checks the new lifetime in seconds, reusing one message for parse and range
     * errors.
     */
    private void renewWall(Player player,String[] args){ if(args.length!=2){player.sendMessage("§c/wall renew <seconds>");return;} long seconds; try{ seconds=Long.parseLong(args[1]); }catch(NumberFormatException e){player.sendMessage("§cLifetime must be between 1 and 31536000 seconds.");return;} if(seconds<1||seconds>31_536_000L){player.sendMessage("§cLifetime must be between 1 and 31536000 seconds.");return;}
        // Only an owned wall of the player within 10 blocks, in the same world, can be renewed.
        WallData owned=ownedWalls.values().stream().filter(w->w.getOwnerUUID().equals(player.getUniqueId())&&w.getCenter().getWorld().equals(player.getWorld())&&w.getCenter().distanceSquared(player.getLocation())<=100).findFirst().orElse(null);
        // The expiry is replaced by now plus the given seconds rather than extended, and a wall
        // without expiry gains one.
        if(owned!=null){String key=wallKey(owned);long expires=System.currentTimeMillis()+seconds*1000;ownedExpiry.put(key,expires);scheduleOwnedRemoval(key,expires);saveOwnedWalls();player.sendMessage("§aOwned wall renewed.");return;}
        // With no nearby owned wall the player's temporary wall is renewed from anywhere by
        // restarting its timer at seconds times 20 ticks; its config record is not changed.
        WallData temporary=temporaryWalls.get(player.getUniqueId()); if(temporary!=null){Integer old=temporaryRemovalTasks.remove(player.getUniqueId());if(old!=null)Bukkit.getScheduler().cancelTask(old);int task=Bukkit.getScheduler().scheduleSyncDelayedTask(this,()->removeTemporaryWall(player.getUniqueId(),true),seconds*20);temporaryRemovalTasks.put(player.getUniqueId(),task);player.sendMessage("§aTemporary wall renewed.");}else player.sendMessage("§cNo owned or temporary wall nearby.");}
    /**
     * Routes region subcommands after a permission split: define, rename, delete, resize and list
     * need region.define or admin, member and allowlist need region.flags or admin.
     */
    private void regionCommand(Player player,String[] args) {
        if (args.length == 0) { player.sendMessage("§e/wallregion <define|list|rename|delete|resize|member|allowlist> ..."); return; }
        String action=args[0].toLowerCase(Locale.ROOT);
        if ((action.equals("define")||action.equals("rename")||action.equals("delete")||action.equals("resize")||action.equals("list"))&&!player.hasPermission("ultimatewall.region.define")&&!admin(player)) { player.sendMessage("§cNo permission."); return; }
        if ((action.equals("member")||action.equals("allowlist"))&&!player.hasPermission("ultimatewall.region.flags")&&!admin(player)) { player.sendMessage("§cNo permission."); return; }
        switch (action) {
        case "define" -> {
            // Names are 1 to 32 letters, digits, underscores or hyphens, so they contain no dots
            // and stay single config path segments.
            if (args.length != 2 || !args[1].matches("[A-Za-z0-9_-]{1,32}")) { player.sendMessage("§cUsage: /wallregion define <safe-name>"); return; }
            String key = args[1].toLowerCase(Locale.ROOT);
            // The name also clashes with unloaded regions regardless of case.
            if (regions.containsKey(key) || unloadedRegionKeys.stream().anyMatch(k -> k.equalsIgnoreCase(key))) { player.sendMessage("§cThat region already exists."); return; }
                // Uses the same clamped corner offsets as walls, so a region covers the box a
                // CUBOID wall would.
                int x1 = bound(worldInt(player.getWorld(),"shape-walls.corner1-x",5)), y1 = bound(worldInt(player.getWorld(),"shape-walls.corner1-y",5)), z1 = bound(worldInt(player.getWorld(),"shape-walls.corner1-z",5)), x2 = bound(worldInt(player.getWorld(),"shape-walls.corner2-x",-5)), y2 = bound(worldInt(player.getWorld(),"shape-walls.corner2-y",-5)), z2 = bound(worldInt(player.getWorld(),"shape-walls.corner2-z",-5));
            // The box runs from the player's block position plus the lower offsets to the position
            // plus the higher ones; with the defaults that is -5 to +5 on each axis.
            Location min = new Location(player.getWorld(),player.getLocation().getBlockX()+Math.min(x1,x2),player.getLocation().getBlockY()+Math.min(y1,y2),player.getLocation().getBlockZ()+Math.min(z1,z2)), max = new Location(player.getWorld(),player.getLocation().getBlockX()+Math.max(x1,x2),player.getLocation().getBlockY()+Math.max(y1,y2),player.getLocation().getBlockZ()+Math.max(z1,z2));
            // Inclusive block volume: the default 11 by 11 by 11 box is 1,331 blocks, while
            // offsets clamped at ±64 on all axes give 129³ = 2,146,689 and are refused.
            long volume=(long)(max.getBlockX()-min.getBlockX()+1)*(max.getBlockY()-min.getBlockY()+1)*(max.getBlockZ()-min.getBlockZ()+1);
            if(volume>1_000_000||min.getBlockY()<player.getWorld().getMinHeight()||max.getBlockY()>=player.getWorld().getMaxHeight()){player.sendMessage("§cRegion bounds exceed the size or world-height safety limits.");return;}
            // The creator becomes the owner and the new name joins knownRegionKeys before the
            // save.
            RegionData region = new RegionData(args[1], min, max); region.setOwner(player.getUniqueId()); regions.put(key, region); unloadedRegionKeys.removeIf(k -> k.equalsIgnoreCase(key)); knownRegionKeys.add(region.getName()); saveRegions(); player.sendMessage("§aRegion created.");
        }
        // Non-admins see regions they own or hold any role in; admins see all regions plus the
        // unloaded keys.
        case "list" -> { boolean any = regions.values().stream().anyMatch(r -> admin(player) || player.getUniqueId().equals(r.getOwner()) || r.getMemberRole(player.getUniqueId()) != null); if (any) regions.values().stream().filter(r -> admin(player) || player.getUniqueId().equals(r.getOwner()) || r.getMemberRole(player.getUniqueId()) != null).forEach(region -> player.sendMessage("§e" + region.getName() + " §7" + format(region.getMin()) + " to " + format(region.getMax()))); if (admin(player)) unloadedRegionKeys.forEach(k -> player.sendMessage("§e" + k + " §7(world unavailable)")); if (!any && !admin(player)) player.sendMessage("§eNo regions are visible to you."); else if (!any && unloadedRegionKeys.isEmpty()) player.sendMessage("§eNo regions are defined."); }
        // The old config section is cleared directly because saveRegions writes under the new
        // name; the new name keeps the case the player typed.
        case "rename" -> { if (args.length!=3||!args[1].matches("[A-Za-z0-9_-]{1,32}")||!args[2].matches("[A-Za-z0-9_-]{1,32}")) { player.sendMessage("§cUsage: /wallregion rename <old> <new>"); return; } String old=args[1].toLowerCase(Locale.ROOT), next=args[2].toLowerCase(Locale.ROOT); RegionData r=regions.get(old); if(r==null||!canManage(r,player)||regions.containsKey(next)||unloadedRegionKeys.stream().anyMatch(k->k.equalsIgnoreCase(next))){player.sendMessage("§cInvalid region or name, or access denied.");return;} regions.remove(old); unloadedRegionKeys.removeIf(k->k.equalsIgnoreCase(old)); getConfig().set("regions."+old,null); r.setName(args[2]); regions.put(next,r); knownRegionKeys.add(r.getName()); saveRegions(); player.sendMessage("§aRegion renamed."); }
        // Admins may delete an unloaded region by name; its config entry is cleared directly and
        // saveRegions then stops reserving the key.
        case "delete" -> { if (args.length!=2||!args[1].matches("[A-Za-z0-9_-]{1,32}")) { player.sendMessage("§cUsage: /wallregion delete <name>"); return; } String key=args[1].toLowerCase(Locale.ROOT); RegionData r=regions.get(key); if(r!=null&&!canManage(r,player)){player.sendMessage("§cRegion not found or access denied.");return;} if(r==null&&!(admin(player)&&unloadedRegionKeys.stream().anyMatch(k->k.equalsIgnoreCase(key)))){player.sendMessage("§cRegion not found or access denied.");return;} regions.remove(key); unloadedRegionKeys.removeIf(k->k.equalsIgnoreCase(key)); getConfig().set("regions."+key,null); saveRegions(); player.sendMessage("§aRegion deleted."); }
        // Rebuilds the region around the player's current position with the configured offsets
        // through newRegionAt, which copies every setting; the region must be in the player's
        // world.
        case "resize" -> { if (args.length != 2) { player.sendMessage("§cUsage: /wallregion resize <name>"); return; } String key=args[1].toLowerCase(Locale.ROOT); RegionData region=regions.get(key); if(region==null||!canManage(region,player)||!region.getMin().getWorld().equals(player.getWorld())){player.sendMessage("§cRegion not found, in another world, or access denied.");return;} RegionData resized=newRegionAt(player,region.getName(),region); long volume=(long)(resized.getMax().getBlockX()-resized.getMin().getBlockX()+1)*(resized.getMax().getBlockY()-resized.getMin().getBlockY()+1)*(resized.getMax().getBlockZ()-resized.getMin().getBlockZ()+1); if(volume>1_000_000||resized.getMin().getBlockY()<player.getWorld().getMinHeight()||resized.getMax().getBlockY()>=player.getWorld().getMaxHeight()){player.sendMessage("§cRegion bounds exceed the size or world-height safety limits.");return;} regions.put(key,resized); saveRegions(); player.sendMessage("§aRegion resized around your position."); }
        case "member" -> memberCommand(player,args);
        case "allowlist" -> allowlistCommand(player,args);
        default -> player.sendMessage("§e/wallregion <define|list|rename|delete|resize|member|allowlist> ...");
        }
    }

    /**
     * Arguments are region, player, action and an optional role; remove takes exactly four
     * arguments, add takes four and grants builder, and role needs five.
     */
    private void memberCommand(Player player,String[] args){
        if(args.length<4||args.length>5||args[3].equalsIgnoreCase("remove")&&args.length!=4){player.sendMessage("§c/wallregion member <region> <player> <add|remove|role> [owner|builder|visitor]");return;}
        // The target is resolved by name through getOfflinePlayer, and the region owner cannot be
        // targeted; granting the owner role gives that player canManage rights.
        RegionData r=regions.get(args[1].toLowerCase(Locale.ROOT)); if(r==null||!canManage(r,player)){player.sendMessage("§cRegion not found or access denied.");return;} if(r.getOwner()!=null&&r.getOwner().equals(Bukkit.getOfflinePlayer(args[2]).getUniqueId())){player.sendMessage("§cThe region owner cannot be changed through member roles.");return;} UUID target=Bukkit.getOfflinePlayer(args[2]).getUniqueId(); String change=args[3].toLowerCase(Locale.ROOT);
        if(change.equals("remove")) r.removeMember(target); else if((change.equals("add")&&args.length==4)||(change.equals("role")&&args.length==5)){ String role=args.length==5?args[4].toLowerCase(Locale.ROOT):"builder"; if(!Set.of("owner","builder","visitor").contains(role)){player.sendMessage("§cRole must be owner, builder, or visitor.");return;} r.setMemberRole(target,role); } else {player.sendMessage("§cUse add, remove, or role with owner|builder|visitor.");return;} saveRegions(); player.sendMessage("§aRegion members updated.");
    }

    /**
     * on and off switch the allowlist, add and remove take a player name, and group-add and
     * group-remove take a permission node.
     */
    private void allowlistCommand(Player player, String[] args) {
        if (args.length < 3 || args.length > 4) { player.sendMessage("§c/wallregion allowlist <region> <on|off|add|remove|group-add|group-remove> [player|permission]"); return; }
        RegionData r = regions.get(args[1].toLowerCase(Locale.ROOT));
        if (r == null || !canManage(r, player)) { player.sendMessage("§cRegion not found or access denied."); return; }
        String action=args[2].toLowerCase(Locale.ROOT);
        // Permission nodes are limited to 1 to 100 letters, digits, dots, underscores or hyphens.
        if(action.equals("on")){r.setAllowlistEnabled(true);} else if(action.equals("off")){r.setAllowlistEnabled(false);} else if(action.equals("add")||action.equals("remove")){ if(args.length!=4){player.sendMessage("§cSpecify a player.");return;} UUID target=Bukkit.getOfflinePlayer(args[3]).getUniqueId(); if(action.equals("add"))r.addAllowed(target,args[3]);else r.removeAllowed(target); } else if(action.equals("group-add")||action.equals("group-remove")){ if(args.length!=4||!args[3].matches("[A-Za-z0-9_.-]{1,100}")){player.sendMessage("§cSpecify a valid permission node.");return;} if(action.equals("group-add"))r.addAllowedPermission(args[3]);else r.removeAllowedPermission(args[3]); } else {player.sendMessage("§cUse on, off, add, remove, group-add, or group-remove.");return;}
        saveRegions(); player.sendMessage("§aRegion allowlist updated.");
    }

    /**
     * Flag names match in any case, and the value must be the literal true or false.
     */
    private void flagCommand(Player p, String[] a) {
        if(!p.hasPermission("ultimatewall.region.flags")&&!admin(p)){p.sendMessage("§cNo permission.");return;}
        if(a.length!=3||!(a[2].equalsIgnoreCase("true")||a[2].equalsIgnoreCase("false"))){p.sendMessage("§cUsage: /wallflags <region> <flag> <true|false>");return;} RegionData r=regions.get(a[0].toLowerCase(Locale.ROOT)); if(r==null||!canManage(r,p)){p.sendMessage("§cRegion not found or access denied.");return;} String flag=a[1].toLowerCase(Locale.ROOT); if(!Set.of("allowblockbreak","allowblockplace","allowplayerpass","allowentitypass","allowinteract").contains(flag)){p.sendMessage("§cUnknown region flag.");return;} boolean v=Boolean.parseBoolean(a[2]);
        switch(flag){case "allowblockbreak"->r.setAllowBlockBreak(v);case "allowblockplace"->r.setAllowBlockPlace(v);case "allowplayerpass"->r.setAllowPlayerPass(v);case "allowentitypass"->r.setAllowEntityPass(v);case "allowinteract"->r.setAllowInteract(v);}
        saveRegions(); p.sendMessage("§aRegion flag updated.");
    }

    /**
     * Takes the first region containing the player; its flags are shown only to admins, the owner,
     * members or allowlisted players, otherwise the wall lookup runs.
     */
    private void infoCommand(Player p){
        if(!p.hasPermission("ultimatewall.info")){p.sendMessage("§cNo permission.");return;} Location l=p.getLocation(); RegionData r=regions.values().stream().filter(x->x.contains(l)).findFirst().orElse(null);
        if(r!=null&&(admin(p)||p.getUniqueId().equals(r.getOwner())||regionMember(r,p.getUniqueId())||regionAllowlisted(r,p.getUniqueId(),p))){p.sendMessage("§eRegion "+r.getName()+" | break="+r.isAllowBlockBreak()+" place="+r.isAllowBlockPlace()+" pass="+r.isAllowPlayerPass()+" entity="+r.isAllowEntityPass()+" interact="+r.isAllowInteract());return;}
        // Takes the first wall centered within 10 blocks, temporary walls before owned ones;
        // non-admins see only their own walls.
        WallData w=Stream.concat(temporaryWalls.values().stream(),ownedWalls.values().stream()).filter(x->x.getCenter().getWorld().equals(l.getWorld())&&x.getCenter().distanceSquared(l)<=100).filter(x->admin(p)||x.getOwnerUUID().equals(p.getUniqueId())).findFirst().orElse(null);
        if(w==null)p.sendMessage("§cNo protected area nearby.");else p.sendMessage("§e"+(temporaryWalls.containsValue(w)?"Temporary":"Owned")+" wall | owner="+Bukkit.getOfflinePlayer(w.getOwnerUUID()).getName()+" | blocks="+w.getProtectedBlocks().size());
    }

    /**
     * Admins, the region owner and members with the owner role may manage a region.
     */
    private boolean canManage(RegionData r, Player p){ return admin(p)||(r.getOwner()!=null&&r.getOwner().equals(p.getUniqueId()))||"owner".equals(r.getMemberRole(p.getUniqueId())); }

    /**
     * Copies owner, flags, roles, permissions and allowlist state into a new region around the
     * player; named allowlist entries move through addAllowedNamesTo and UUIDs without a name are
     * added after.
     */
    private RegionData newRegionAt(Player player, String name, RegionData old){ int x1=bound(worldInt(player.getWorld(),"shape-walls.corner1-x",5)), y1=bound(worldInt(player.getWorld(),"shape-walls.corner1-y",5)), z1=bound(worldInt(player.getWorld(),"shape-walls.corner1-z",5)), x2=bound(worldInt(player.getWorld(),"shape-walls.corner2-x",-5)), y2=bound(worldInt(player.getWorld(),"shape-walls.corner2-y",-5)), z2=bound(worldInt(player.getWorld(),"shape-walls.corner2-z",-5)); Location min=new Location(player.getWorld(),player.getLocation().getBlockX()+Math.min(x1,x2),player.getLocation().getBlockY()+Math.min(y1,y2),player.getLocation().getBlockZ()+Math.min(z1,z2)), max=new Location(player.getWorld(),player.getLocation().getBlockX()+Math.max(x1,x2),player.getLocation().getBlockY()+Math.max(y1,y2),player.getLocation().getBlockZ()+Math.max(z1,z2)); RegionData r=new RegionData(name,min,max); r.setOwner(old.getOwner()); r.setAllowBlockBreak(old.isAllowBlockBreak()); r.setAllowBlockPlace(old.isAllowBlockPlace()); r.setAllowPlayerPass(old.isAllowPlayerPass()); r.setAllowEntityPass(old.isAllowEntityPass()); r.setAllowInteract(old.isAllowInteract()); old.getMemberRoles().forEach(r::setMemberRole); old.addAllowedNamesTo(r); old.getAllowed().stream().filter(id->!old.getAllowlistNames().containsKey(id)).forEach(r::addAllowed); old.getAllowedPermissions().forEach(r::addAllowedPermission); r.setAllowlistEnabled(old.isAllowlistEnabled()); return r; }

    /**
     * Any entity, players included, is stopped from teleporting into a region with entity pass
     * off; membership and bypass are not checked.
     */
    @EventHandler public void onEntityTeleport(EntityTeleportEvent event){ Location to=event.getTo(); if(to==null||!enabledWorld(to.getWorld()))return; Location from=event.getFrom(); for(RegionData r:regions.values()) if(enabledWorld(r.getMin().getWorld())&&!r.contains(from)&&r.contains(to)&&!r.isAllowEntityPass()){event.setCancelled(true);return;} }
    /**
     * Runs every tick and sends back entities whose movement since the last tick crossed into a
     * region with entity pass off.
     */
    private void checkEntityMovement(){
        Map<UUID,Entity> nearby=new HashMap<>();
        for(RegionData r:regions.values()) if(!r.isAllowEntityPass()&&r.getMin().getWorld()!=null&&enabledWorld(r.getMin().getWorld())) {
            Location min=r.getMin(),max=r.getMax(); Location c=new Location(min.getWorld(),(min.getX()+max.getX())/2,(min.getY()+max.getY())/2,(min.getZ()+max.getZ())/2);
            // Half-sizes for getNearbyEntities add 3 blocks of margin: a region from x 0 to 10 has
            // center 5 and half-size 8, covering x -3 to 13.
            double rx=(max.getBlockX()-min.getBlockX())/2.0+3.0, ry=(max.getBlockY()-min.getBlockY())/2.0+3.0, rz=(max.getBlockZ()-min.getBlockZ())/2.0+3.0;
            // putIfAbsent keeps one entry per entity when regions overlap.
            for(Entity entity:min.getWorld().getNearbyEntities(c,rx,ry,rz)) nearby.putIfAbsent(entity.getUniqueId(),entity);
        }
        Set<UUID> active=new HashSet<>(nearby.keySet());
        for(Entity entity:nearby.values()){
            // put returns the previous location, so a newly seen entity is only recorded on this
            // tick.
            UUID id=entity.getUniqueId(); Location to=entity.getLocation(); Location from=lastEntityLocations.put(id,to.clone());
            if(from==null||from.getBlock().equals(to.getBlock())) continue;
            // Entities already inside a region move freely; only a path from outside that crosses
            // the region counts, and players are handled the same as other entities.
            boolean startedOutsideProtectedRegion=regions.values().stream().anyMatch(region->!region.isAllowEntityPass()&&enabledWorld(region.getMin().getWorld())&&region.getMin().getWorld().equals(to.getWorld())&&!region.contains(from)&&segmentIntersectsRegion(from,to,region));
            // The stored location is reset to from so the next tick compares against where the
            // entity was put back.
            if(startedOutsideProtectedRegion) { entity.teleport(from); lastEntityLocations.put(id,from); }
        }
        // Forget entities that are no longer near any restricted region.
        lastEntityLocations.keySet().retainAll(active);
    }

    /**
     * Returns true if the segment from {@code from} to {@code to} passes through the region's block bounds.
     */
    private boolean segmentIntersectsRegion(Location from, Location to, RegionData region) {
        if (from.getWorld() == null || !from.getWorld().equals(to.getWorld()) || !from.getWorld().equals(region.getMin().getWorld())) return false;
        Location min = region.getMin(), max = region.getMax();
        // Slab test: t runs from 0 at from to 1 at to, and each axis narrows t0 to t1 to the part
        // of the segment inside that axis's bounds.
        double t0 = 0, t1 = 1;
        double[] p = {from.getX(), from.getY(), from.getZ()};
        double[] d = {to.getX() - from.getX(), to.getY() - from.getY(), to.getZ() - from.getZ()};
        double[] lo = {min.getBlockX(), min.getBlockY(), min.getBlockZ()};
        // The upper bound is the max block plus 1 so the region covers whole blocks.
        double[] hi = {max.getBlockX() + 1.0, max.getBlockY() + 1.0, max.getBlockZ() + 1.0};
        for (int axis = 0; axis < 3; axis++) {
            // A segment parallel to an axis only needs its fixed coordinate to lie within that
            // axis's bounds.
            if (Math.abs(d[axis]) < 0.000000001) {
                if (p[axis] < lo[axis] || p[axis] > hi[axis]) return false;
                continue;
            }
            // With x 0, dx 10, lo 4 and hi 6 the entry and exit are t 0.4 and 0.6; the swap
            // handles negative directions.
            double a = (lo[axis] - p[axis]) / d[axis], b = (hi[axis] - p[axis]) / d[axis];
            if (a > b) { double swap = a; a = b; b = swap; }
            t0 = Math.max(t0, a); t1 = Math.min(t1, b);
            // An empty interval means the segment misses the box on this axis.
            if (t0 > t1) return false;
        }
        return true;
    }

    /**
     * Suggests subcommands, durations, region keys, player names, roles, flags and permission
     * nodes by command and argument position.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options=new ArrayList<>(); String commandName=command.getName().toLowerCase(Locale.ROOT);
        // The durations offered after owned, lifetime and renew are 60, 300 and 3600 seconds.
        if(commandName.equals("wall")){ if(args.length==1)options.addAll(List.of("owned","lifetime","renew")); else if(args.length==2&&Set.of("owned","lifetime","renew").contains(args[0].toLowerCase(Locale.ROOT)))options.addAll(List.of("60","300","3600")); }
        else if(commandName.equals("wallregion")){ if(args.length==1)options.addAll(List.of("define","list","rename","delete","resize","member","allowlist")); else if(args.length==2&&!args[0].equalsIgnoreCase("define"))options.addAll(regions.keySet()); else if(args.length==3&&args[0].equalsIgnoreCase("allowlist"))options.addAll(List.of("on","off","add","remove","group-add","group-remove")); else if(args.length==3&&args[0].equalsIgnoreCase("member"))options.addAll(List.of("add","remove")); else if(args.length==4&&args[0].equalsIgnoreCase("member")&&(args[2].equalsIgnoreCase("add")||args[2].equalsIgnoreCase("role")))options.addAll(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList()); else if(args.length==4&&args[0].equalsIgnoreCase("member"))options.addAll(List.of("add","remove","role")); else if(args.length==4&&args[0].equalsIgnoreCase("allowlist")&&(args[2].equalsIgnoreCase("add")||args[2].equalsIgnoreCase("remove")))options.addAll(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList()); else if(args.length==4&&args[0].equalsIgnoreCase("allowlist")&&(args[2].equalsIgnoreCase("group-add")||args[2].equalsIgnoreCase("group-remove")))options.addAll(List.of("ultimatewall.bypass","ultimatewall.wall","ultimatewall.admin")); else if(args.length==5&&args[0].equalsIgnoreCase("member")&&(args[3].equalsIgnoreCase("role")||args[3].equalsIgnoreCase("add")))options.addAll(List.of("owner","builder","visitor")); }
        else if(commandName.equals("wallflags")){ if(args.length==1)options.addAll(regions.keySet()); else if(args.length==2)options.addAll(List.of("allowblockbreak","allowblockplace","allowplayerpass","allowentitypass","allowinteract")); else if(args.length==3)options.addAll(List.of("true","false")); }
        // Keeps the options that start with the last argument, ignoring case.
        String current=args[args.length-1].toLowerCase(Locale.ROOT); return options.stream().filter(option->option.toLowerCase(Locale.ROOT).startsWith(current)).collect(Collectors.toList());
    }
}
