// Stand-in for the host server API, written from the plug-in's callers.
package org.bukkit.event;

/** An event; the server carries out its action unless a Cancellable one comes back cancelled. */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
