// Stand-in server: the scheduler; sync tasks (timers too) run on the single main thread, async ones on a worker pool (1 tick = 50 ms).
package standin.server;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {
    private static final long TICK_MS = 50;

    private final StandInServer server;
    private volatile Thread mainThread;
    private final ScheduledExecutorService main;
    private final ExecutorService async;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final Object idleLock = new Object();
    private int pending;

    StandInScheduler(StandInServer server) {
        this.server = server;
        this.main = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Server thread");
            t.setDaemon(true);
            mainThread = t;
            return t;
        });
        AtomicInteger n = new AtomicInteger();
        this.async = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "Craft Scheduler Thread - " + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    final class Task implements BukkitTask, Runnable {
        private final int id;
        private final Plugin owner;
        private final Runnable body;
        private final boolean repeating;
        private final AtomicBoolean finished = new AtomicBoolean();
        private volatile boolean cancelled;
        private volatile Future<?> future;

        Task(Plugin owner, Runnable body, boolean repeating) {
            this.id = ids.incrementAndGet();
            this.owner = owner;
            this.body = body;
            this.repeating = repeating;
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            try {
                body.run();
            } catch (Throwable t) {
                String who = owner == null ? "the console" : owner.getDescription().getFullName();
                server.getLogger().log(Level.WARNING, "Task #" + id + " for " + who + " generated an exception", t);
            } finally {
                if (!repeating) {
                    tasks.remove(id);
                    finish();
                }
            }
        }

        private void finish() {
            if (!repeating && finished.compareAndSet(false, true)) {
                synchronized (idleLock) {
                    if (--pending == 0) {
                        idleLock.notifyAll();
                    }
                }
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(id);
            Future<?> f = future;
            if (f != null) {
                f.cancel(false);
            }
            finish();
        }
    }

    private Task schedule(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
        if (plugin == null || body == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        return submit(plugin, body, sync, delay, period);
    }

    /** A one-shot task (period <= 0) starts now and counts for awaitIdle; only sync tasks repeat. */
    private Task submit(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
        boolean repeating = period > 0;
        Task task = new Task(plugin, body, repeating);
        if (!repeating) {
            synchronized (idleLock) {
                pending++;
            }
        }
        tasks.put(task.id, task);
        try {
            if (repeating) {
                // Timers run on wall-clock time at 50 ms per tick, so they keep pace even when a
                // real server's lagging ticks would slow them.
                task.future = main.scheduleAtFixedRate(task, Math.max(0, delay) * TICK_MS, period * TICK_MS, TimeUnit.MILLISECONDS);
            } else {
                // One-shot tasks start as soon as a thread is free; CraftBukkit holds both sync
                // and async ones until the next tick.
                task.future = sync ? main.submit(task) : async.submit(task);
            }
        } catch (RejectedExecutionException stopped) {
            task.cancel();
            if (body instanceof Future) {
                ((Future<?>) body).cancel(false);
            }
        }
        return task;
    }

    /** Console work on the main thread, counted like a task. */
    void runOnMain(Runnable body) {
        submit(null, body, true, 0, -1);
    }

    <T> T callOnMain(Callable<T> callable) throws Exception {
        if (isMainThread()) {
            return callable.call();
        }
        FutureTask<T> future = new FutureTask<>(callable);
        submit(null, future, true, 0, -1);
        try {
            return future.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw e;
        }
    }

    /** Waits until no one-shot task is queued or running (repeating timers are not counted). */
    void awaitIdle(long timeoutMs) {
        if (isMainThread()) {
            throw new IllegalStateException("awaitIdle cannot be called on the main thread");
        }
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (idleLock) {
            while (pending > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    server.getLogger().warning("Stand-in server still busy after " + timeoutMs + " ms (" + pending + " tasks)");
                    return;
                }
                try {
                    idleLock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    void shutdown() {
        for (Task task : new ArrayList<>(tasks.values())) {
            task.cancel();
        }
        main.shutdown();
        async.shutdown();
        try {
            main.awaitTermination(5, TimeUnit.SECONDS);
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, -1);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period still repeats every tick here, while CraftBukkit treats any period
        // below zero as a one-shot task.
        return schedule(plugin, task, true, delay, Math.max(1, period));
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task task : new ArrayList<>(tasks.values())) {
            if (task.owner != null && task.owner.equals(plugin)) {
                task.cancel();
            }
        }
    }
}
