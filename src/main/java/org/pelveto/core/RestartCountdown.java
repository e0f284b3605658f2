/*
 * Runs an automatic restart after a configurable delay, with optional countdown broadcasts and an
 * optional wait until the server is empty. request schedules one notification task per announced
 * second plus a restart task, and execute either runs the restart command or reschedules itself
 * one second later while the server is occupied. All shared state is guarded by the instance lock,
 * and a generation counter makes callbacks left over from an abandoned request ignore themselves.
 * Only one request is accepted per instance unless scheduling fails, and close stops everything
 * still pending.
 */
package org.pelveto.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.pelveto.core.logging.LogAdapter;

/// Schedules the countdown notifications and the command for an automatic restart.
///
/// When waiting for an empty server, the vacancy check is repeated every second
/// until the server is empty or the countdown is cancelled.
public final class RestartCountdown implements AutoCloseable {
    /**
     * Delays are in seconds; the returned Task is kept so it can be cancelled later.
     */
    @FunctionalInterface public interface Scheduler { Task schedule(Runnable action, long delaySeconds); }
    @FunctionalInterface public interface Task { void cancel(); }

    private final Scheduler scheduler;
    private final Consumer<String> broadcast;
    private final Consumer<String> restart;
    private final BooleanSupplier vacant;
    private final LogAdapter log;
    /**
     * Holds the notification tasks; the restart task is kept apart because vacancy polling keeps
     * replacing it.
     */
    private final List<Task> tasks = new ArrayList<>();
    private Task restartTask;
    /**
     * Seconds values still to announce; removing a value when it is broadcast means each is
     * announced at most once, and clearing the set silences any that are left.
     */
    private final Set<Integer> pendingNotifications = new HashSet<>();
    private boolean requested;
    private boolean executed;
    private boolean closed;
    // Incremented to make callbacks of earlier requests ignore themselves.
    private long generation;

    public RestartCountdown(Scheduler scheduler, Consumer<String> broadcast,
            Consumer<String> restart, BooleanSupplier vacant, LogAdapter log) {
        this.scheduler = scheduler;
        this.broadcast = broadcast;
        this.restart = restart;
        this.vacant = vacant;
        this.log = log;
    }

    /**
     * Returns false without scheduling anything when closed, already requested, disabled or given
     * a blank command; otherwise returns true once every task is scheduled.
     */
    public synchronized boolean request(Config config) {
        String command = config.postUpdate.restartCommand;
        if (closed || requested || !config.enabled || !config.postUpdate.runRestartCommand
                || command == null || command.isBlank()) return false;

        requested = true;
        long requestGeneration = ++generation;
        // A negative delay is clamped to 0, which also skips notifications and schedules the
        // restart immediately.
        int delay = Math.max(0, config.restart.delay);
        var notifications = config.restart.notifications;
        String message = notifications.message;

        try {
            if (delay > 0 && notifications.enabled && message != null && !message.isBlank()) {
                // The set drops duplicates and times outside 1..delay; for example, delay 60 with
                // times [30, 10, 10, 90] gives {30, 10}, scheduled after 30 and 50 seconds.
                var times = new TreeSet<>(Collections.<Integer>reverseOrder());
                for (Integer time : notifications.times) {
                    if (time != null && time > 0 && time <= delay) times.add(time);
                }
                pendingNotifications.addAll(times);
                for (int time : times) {
                    tasks.add(scheduler.schedule(
                            () -> notifyPlayers(requestGeneration, time, message),
                            delay - time));
                }
            }

            boolean waitForEmpty = config.restart.waitForEmpty;
            restartTask = scheduler.schedule(
                    () -> execute(requestGeneration, command, waitForEmpty), delay);
            return true;
        } catch (RuntimeException e) {
            // The generation bump makes any task that was already scheduled and cannot be
            // cancelled return without acting; resetting requested lets a later call try again.
            generation++;
            cancelTasks();
            requested = executed;
            log.error("Could not schedule automatic restart", e);
            return false;
        }
    }

    private synchronized void notifyPlayers(long requestGeneration, int seconds, String message) {
        // Stale generations, a closed or finished countdown, and values already announced or
        // cleared are all dropped here.
        if (requestGeneration != generation || closed || executed
                || !pendingNotifications.remove(seconds)) return;
        try {
            broadcast.accept(message.replace("{seconds}", String.valueOf(seconds)));
        } catch (RuntimeException e) {
            log.error("Could not broadcast restart countdown", e);
        }
    }

    private synchronized void execute(long requestGeneration, String command, boolean waitForEmpty) {
        if (requestGeneration != generation || closed || executed) return;
        // This task has already fired, so it must not be cancelled again later.
        restartTask = null;
        if (waitForEmpty) {
            boolean empty = false;
            // A failing vacancy check counts as not empty, so polling continues instead of
            // restarting.
            try { empty = vacant.getAsBoolean(); } catch (RuntimeException e) {
                log.error("Could not check whether the server is vacant", e);
            }
            if (!empty) {
                try {
                    restartTask = scheduler.schedule(
                            () -> execute(requestGeneration, command, true), 1L);
                } catch (RuntimeException e) {
                    // The request is abandoned and reset so that a new request can be made.
                    cancelTasks(); requested = false; generation++;
                    log.error("Could not schedule vacancy check", e);
                }
                return;
            }
        }
        // Setting executed before cancelling and running the command makes the command run once
        // and turns every remaining callback into a no-op.
        executed = true;
        cancelTasks();
        try {
            restart.accept(command);
        } catch (RuntimeException e) {
            log.error("Could not execute automatic restart command", e);
        }
    }

    /**
     * Called only from synchronized methods, so the lock is already held.
     */
    private void cancelTasks() {
        if (restartTask != null) { tasks.add(restartTask); restartTask = null; }
        for (Task task : tasks) {
            try { task.cancel(); } catch (RuntimeException e) {
                log.error("Could not cancel restart task", e);
            }
        }
        tasks.clear(); pendingNotifications.clear();
    }

    @Override public synchronized void close() { closed = true; cancelTasks(); }
}
