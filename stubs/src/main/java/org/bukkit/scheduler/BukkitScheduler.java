// Stand-in for the Bukkit/Paper API (not the real product): tasks run at ticks on the script thread, and
// asynchronous tasks on background threads. Tasks may be scheduled from any thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Ticks advance only when tick() is called, and tick() and awaitAsync exist only in this stub. The
 * plugin argument is never checked, where Bukkit rejects plugins that are not enabled. Cancelling
 * an async task has no effect on the work already submitted.
 */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool();
    private long currentTick;

    private synchronized BukkitTask schedule(Runnable runnable, long delay, long period) {
        BukkitTask task = new BukkitTask(runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    public BukkitTask runTask(Plugin plugin, Runnable runnable) {
        return schedule(runnable, 0, -1);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable runnable, long delay) {
        return schedule(runnable, delay, -1);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
        return schedule(runnable, delay, Math.max(1, period));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable runnable) {
        BukkitTask task = new BukkitTask(runnable, -1, -1);
        async.submit(() -> {
            try {
                runnable.run();
            } catch (RuntimeException e) {
                Bukkit.getServer().print("[server] ERROR in async task: " + e);
                e.printStackTrace(System.out);
            }
        });
        return task;
    }

    /** Runs one tick: every task due at it, in the order they were scheduled. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(BukkitTask::isCancelled);
            for (BukkitTask task : tasks) {
                if (task.nextRun <= currentTick) {
                    due.add(task);
                }
            }
        }
        for (BukkitTask task : due) {
            if (task.isCancelled()) {
                continue;
            }
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                Bukkit.getServer().print("[server] ERROR in task: " + e);
                e.printStackTrace(System.out);
            }
            synchronized (this) {
                if (task.period > 0) {
                    task.nextRun += task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
    }

    /** Waits for the asynchronous tasks to finish. */
    public void awaitAsync() throws InterruptedException {
        async.shutdown();
        async.awaitTermination(60, TimeUnit.SECONDS);
    }
}
