// Stand-in for the Bukkit server: runs the plugins' repeating tasks on the server's ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private static class Task {
        final Runnable runnable;
        final long period;
        long next;

        Task(Runnable runnable, long next, long period) {
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }
    }

    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    private long tick = 0;
    private int lastId = 0;

    /** Runs the task on the main thread after delay ticks, then every period ticks. */
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        // The plugin argument is ignored, unlike Bukkit, which rejects a null or disabled plugin.
        tasks.put(++lastId, new Task(task, tick + delay, period));
        return lastId;
    }

    public void cancelTask(int id) {
        tasks.remove(id);
    }

    /** One tick of the server: runs each task whose time has come. */
    public void tick() {
        tick++;
        for (Task task : new ArrayList<>(tasks.values())) {
            if (task.next <= tick) {
                task.next = tick + task.period;
                task.runnable.run();
            }
        }
    }
}
