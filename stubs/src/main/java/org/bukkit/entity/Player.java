// Stand-in for the host server API, written from the plug-in's callers.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.Plugin;

/**
 * An online player. A permission set on the player wins; otherwise the default that plugin.yml
 * gives the node decides (true, false, op, not op), and a node without one is for ops.
 */
public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final String name;
    private final boolean op;
    private final Map<String, String> permissionDefaults;
    private final Consumer<String> out;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Map<String, FixedMetadataValue> metadata = new HashMap<>();
    private final PlayerInventory inventory = new PlayerInventory();

    public Player(String name, UUID id, boolean op, Location location, Map<String, String> permissionDefaults,
                  Consumer<String> out) {
        super(id, location);
        this.name = name;
        this.op = op;
        this.permissionDefaults = permissionDefaults;
        this.out = out;
    }

    @Override
    public String getName() { return name; }

    @Override
    public void sendMessage(String message) { out.accept("[" + name + "] " + message); }

    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        if (set != null) return set;
        return switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    public void setPermission(String permission, boolean value) { permissions.put(permission, value); }
    public PlayerInventory getInventory() { return inventory; }
    public boolean hasMetadata(String key) { return metadata.containsKey(key); }
    public void setMetadata(String key, FixedMetadataValue value) { metadata.put(key, value); }
    public void removeMetadata(String key, Plugin owner) { metadata.remove(key); }
}
