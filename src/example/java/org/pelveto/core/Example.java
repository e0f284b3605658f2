/*
 * Dispatches on the first argument to one of four commands, each handing positional arguments to a
 * library entry point and printing what it returns. An IOException from any command prints its
 * message to stderr and exits with status 1. A missing or unknown command prints the usage and
 * exits with status 2. The restart command runs a real countdown on a scheduled executor and
 * blocks until the restart command fires.
 */
package org.pelveto.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/// Does the platform plugin's part from the command line, so that each job of the library can be
/// run on a user's own files. Not part of the library's JAR.
public final class Example {
    private Example() {}

    public static void main(String[] args) throws InterruptedException {
        try {
            // An empty argument list maps to "", so it reaches the usage branch instead of reading
            // args[0].
            switch (args.length == 0 ? "" : args[0]) {
                case "select" -> select(args);
                // The arguments are PLATFORM then JAR, so args[1] is the platform and args[2] the
                // path.
                case "installed" -> System.out.println("Installed Via version: "
                        + ViaJarCompatibility.installedVersion(Path.of(args[2]), platform(args[1])));
                case "verify" -> {
                    Platform platform = platform(args[1]);
                    // The Java version is a plain feature number such as 17. An unsuitable JAR
                    // makes verify throw IOException, so the success line below prints only when
                    // verify returns.
                    ViaJarCompatibility.verify(Path.of(args[3]), platform, Integer.parseInt(args[2]));
                    System.out.println("JAR suits " + platform.displayName() + " on Java " + args[2]);
                }
                case "restart" -> restart(args);
                default -> {
                    System.err.println("Usage: select PROJECT PLATFORM SERVER_VERSION FILE"
                            + " | installed PLATFORM JAR | verify PLATFORM JAVA JAR"
                            + " | restart DELAY COMMAND MESSAGE [TIMES...]");
                    System.exit(2);
                }
            }
        } catch (IOException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Enum constants are upper case, so "paper" becomes PAPER. Locale.ROOT keeps the upper-casing
     * the same whatever the default locale is. An unknown name makes valueOf throw
     * IllegalArgumentException.
     */
    private static Platform platform(String name) {
        return Platform.valueOf(name.toUpperCase(Locale.ROOT));
    }

    private static void select(String[] args) throws IOException {
        var project = Project.valueOf(args[1].toUpperCase(Locale.ROOT));
        // args[3] is the server version string, and args[4] names a file holding the release list
        // JSON, which is read whole.
        var release = ViaRelease.select(project, platform(args[2]), args[3],
                Files.readString(Path.of(args[4])));
        // An empty Optional means no release in the list suited the project, platform and server
        // version.
        if (release.isEmpty()) {
            System.out.println("No release fits");
            return;
        }
        System.out.println("Version: " + release.get().version());
        System.out.println("URL: " + release.get().url());
        System.out.println("SHA-256: " + release.get().sha256());
    }

    private static void restart(String[] args) throws InterruptedException {
        var config = new Config();
        config.restart.delay = Integer.parseInt(args[1]);
        config.postUpdate.restartCommand = args[2];
        config.restart.notifications.message = args[3];
        List<Integer> times = new ArrayList<>();
        // Times start at args[4]; giving none leaves an empty list, which replaces the default 60,
        // 30, 10, 5.
        for (int i = 4; i < args.length; i++) times.add(Integer.parseInt(args[i]));
        config.restart.notifications.times = times;

        var executor = Executors.newSingleThreadScheduledExecutor();
        var done = new CountDownLatch(1);
        try (var countdown = new RestartCountdown(
                (action, delay) -> {
                    // Delays are whole seconds; cancel(false) removes a task that has not started
                    // but does not interrupt one already running.
                    var future = executor.schedule(action, delay, TimeUnit.SECONDS);
                    return () -> future.cancel(false);
                },
                message -> System.out.println("Broadcast: " + message),
                command -> {
                    System.out.println("Restart command: " + command);
                    // Releasing the latch lets the main thread's await below return once the
                    // command has been handed over.
                    done.countDown();
                },
                () -> true,
                (message, error) -> System.err.println(message + ": " + error))) {
            // Awaiting only after an accepted request matters, since otherwise nothing counts the
            // latch down and the thread would block forever.
            if (countdown.request(config)) done.await();
            else System.out.println("Restart not requested");
        } finally {
            // The default thread factory makes a non-daemon thread, which would keep the JVM
            // running if the executor were not shut down.
            executor.shutdownNow();
        }
    }
}
