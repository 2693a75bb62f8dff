// Stand-in for the host server API, written from the plug-in's callers.
package org.bukkit.scheduler;

/** A scheduled task: what to run, the tick it is next due and its period (0 for once). */
public final class BukkitTask {
    final int id;
    final Runnable task;
    long due;
    final long period;

    BukkitTask(int id, Runnable task, long due, long period) {
        this.id = id;
        this.task = task;
        this.due = due;
        this.period = period;
    }
}
