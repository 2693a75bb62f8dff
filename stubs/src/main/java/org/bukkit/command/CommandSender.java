// Stand-in for the host server API, written from the plug-in's callers.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    boolean hasPermission(String permission);
}
