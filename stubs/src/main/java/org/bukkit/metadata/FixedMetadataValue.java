// Stand-in for the host server API, written from the plug-in's callers.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/** A value a plug-in attaches to a player; the plug-in only asks whether one is there. */
public class FixedMetadataValue {
    public FixedMetadataValue(Plugin owningPlugin, Object value) {}
}
