package org.pelveto.core;

import java.util.List;

/// The settings that the restart countdown reads. Nested parts are never null.
public final class Config {
    public boolean enabled = true;
    public final PostUpdate postUpdate = new PostUpdate();
    public final Restart restart = new Restart();

    /// What happens after an update was installed.
    public static final class PostUpdate {
        public boolean runRestartCommand = true;
        public String restartCommand = "restart";
    }

    /// When and how the restart command runs.
    public static final class Restart {
        public int delay = 60;
        public boolean waitForEmpty = false;
        public final Notifications notifications = new Notifications();
    }

    /// The countdown broadcast; times are seconds before the restart.
    public static final class Notifications {
        public boolean enabled = true;
        public String message = "Server restarts in {seconds} seconds";
        public List<Integer> times = List.of(60, 30, 10, 5);
    }
}
