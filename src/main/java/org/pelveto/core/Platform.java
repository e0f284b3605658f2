package org.pelveto.core;

/// The server platforms a Via plugin can be installed on.
enum Platform {
    PAPER("Paper"), VELOCITY("Velocity"), BUNGEECORD("BungeeCord");

    private final String displayName;

    Platform(String displayName) { this.displayName = displayName; }

    String displayName() { return displayName; }
}
