// Stand-in for the host server API, written from the plug-in's callers.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the server's ticks, 20 a second; a delay counts ticks from now, at least one. */
public class BukkitScheduler {
    private final Map<Integer, BukkitTask> tasks = new TreeMap<>();
    private long currentTick;
    private int nextId = 1;

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(task, delay, Math.max(1L, period));
    }

    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) { return add(task, delay, 0L).id; }

    public void cancelTask(int id) { tasks.remove(id); }

    /** Advances one tick and runs, in the order they were made, the tasks that are due. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : new ArrayList<>(tasks.values())) {
            if (task.due > currentTick || tasks.get(task.id) != task) continue;
            if (task.period > 0) task.due += task.period; else tasks.remove(task.id);
            task.task.run();
        }
    }

    private BukkitTask add(Runnable task, long delay, long period) {
        BukkitTask added = new BukkitTask(nextId++, task, currentTick + Math.max(1L, delay), period);
        tasks.put(added.id, added);
        return added;
    }
}
