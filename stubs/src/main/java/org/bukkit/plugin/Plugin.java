// Stand-in for the host server API, written from the plug-in's callers.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
