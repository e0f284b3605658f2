/*
 * Drives RestartCountdown with a scheduler that the test advances by hand, and records broadcasts,
 * restart commands and logged errors in lists. Each test can then assert exactly what happened by
 * a given simulated second. JUnit makes a new instance for each test, so the scheduler, lists and
 * countdown start empty every time.
 */
package org.pelveto.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class RestartCountdownTest {
    /// A scheduler that the test advances by hand, one second at a time.
    static final class ManualScheduler implements RestartCountdown.Scheduler {
        /**
         * due is the absolute simulated second at which the action runs, not a remaining delay.
         */
        record Pending(long due, Runnable action) {}

        final List<Pending> pending = new ArrayList<>();
        long now;
        /**
         * Counts the schedule calls that may still succeed. With a value of 1 the first call
         * succeeds and the second throws.
         */
        int allowed = Integer.MAX_VALUE;

        @Override public RestartCountdown.Task schedule(Runnable action, long delaySeconds) {
            // The post-decrement compares before subtracting, so allowed = 0 refuses the very next
            // call.
            if (allowed-- <= 0) throw new IllegalStateException("scheduler down");
            var task = new Pending(now + delaySeconds, action);
            pending.add(task);
            // Cancelling removes the entry so advance never runs it. Removing an entry that has
            // already run does nothing.
            return () -> pending.remove(task);
        }

        void advance(long seconds) {
            for (long end = now + seconds; now < end; ) {
                now++;
                // Iterating over a copy lets actions schedule or cancel tasks during the loop. The
                // remove check skips a task that an earlier action cancelled in the same second.
                for (var task : new ArrayList<>(pending)) {
                    if (task.due() <= now && pending.remove(task)) task.action().run();
                }
            }
        }
    }

    final ManualScheduler scheduler = new ManualScheduler();
    final List<String> broadcasts = new ArrayList<>(), restarts = new ArrayList<>(), errors = new ArrayList<>();
    /**
     * The supplier reads this field on each call, so a test can change it during a countdown.
     */
    boolean vacant = true;
    final RestartCountdown countdown = new RestartCountdown(scheduler, broadcasts::add,
            restarts::add, () -> vacant, (message, error) -> errors.add(message));

    static Config config() {
        var config = new Config();
        config.restart.delay = 60;
        config.restart.notifications.message = "Restart in {seconds}s";
        // With a delay of 60, the test below expects only "30s" (second 30) and "10s" (second 50).
        // So the duplicate 30, the 90 beyond the delay, the null and the 0 are all expected to
        // produce no broadcast.
        config.restart.notifications.times = Arrays.asList(10, 30, 30, 90, null, 0);
        return config;
    }

    @Test void broadcastsTheCountdownAndRunsTheCommandOnceAtTheDelay() {
        assertTrue(countdown.request(config()));
        // Second 59 is one short of the restart, which is due at 60.
        scheduler.advance(59);
        assertEquals(List.of("Restart in 30s", "Restart in 10s"), broadcasts);
        assertEquals(List.of(), restarts);
        // Going well past the delay checks that the command runs exactly once and that no further
        // broadcast follows.
        scheduler.advance(100);
        assertEquals(List.of("restart"), restarts);
        assertEquals(2, broadcasts.size());
    }

    @Test void refusesWhenDisabledWithoutCommandOrAlreadyRequested() {
        var disabled = config();
        disabled.enabled = false;
        var commandOff = config();
        commandOff.postUpdate.runRestartCommand = false;
        var blank = config();
        blank.postUpdate.restartCommand = " ";
        // A blank command such as " " is expected to count as no command, and none of these
        // refusals may schedule anything.
        for (var refused : List.of(disabled, commandOff, blank)) assertFalse(countdown.request(refused));
        assertTrue(scheduler.pending.isEmpty());
        assertTrue(countdown.request(config()));
        // A second request while one is pending is refused, and only one restart results.
        assertFalse(countdown.request(config()));
        scheduler.advance(60);
        assertEquals(List.of("restart"), restarts);
    }

    @Test void waitsForAnEmptyServer() {
        var config = config();
        config.restart.waitForEmpty = true;
        vacant = false;
        countdown.request(config);
        // At 65 seconds the delay has passed, but the occupied server holds the restart back. Once
        // the server is vacant, the restart is expected within the next simulated second.
        scheduler.advance(65);
        assertEquals(List.of(), restarts);
        vacant = true;
        scheduler.advance(1);
        assertEquals(List.of("restart"), restarts);
    }

    @Test void closeCancelsTheCountdown() {
        countdown.request(config());
        // By second 35 the 30-second broadcast has fired. Closing must cancel the 10-second
        // broadcast and the restart, and leave no task pending.
        scheduler.advance(35);
        countdown.close();
        scheduler.advance(60);
        assertEquals(List.of("Restart in 30s"), broadcasts);
        assertEquals(List.of(), restarts);
        assertTrue(scheduler.pending.isEmpty());
        assertFalse(countdown.request(config()));
    }

    @Test void logsAFailingSchedulerAndLetsALaterRequestStart() {
        // The first schedule call succeeds and the second throws. The test expects a false result,
        // one logged error and the first task cancelled, with a later request then working
        // normally.
        scheduler.allowed = 1;
        assertFalse(countdown.request(config()));
        assertEquals(List.of("Could not schedule automatic restart"), errors);
        assertTrue(scheduler.pending.isEmpty());
        scheduler.allowed = Integer.MAX_VALUE;
        assertTrue(countdown.request(config()));
        scheduler.advance(60);
        assertEquals(List.of("Restart in 30s", "Restart in 10s"), broadcasts);
        assertEquals(List.of("restart"), restarts);
    }
}
