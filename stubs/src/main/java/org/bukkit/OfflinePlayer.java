// Stand-in for the host server API, written from the plug-in's callers.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    /** Null when the server has never seen a player with this id. */
    String getName();
    UUID getUniqueId();
}
