package org.pelveto.core;

/// The Via projects published on Hangar under the ViaVersion owner.
enum Project {
    VIAVERSION("ViaVersion"), VIABACKWARDS("ViaBackwards"), VIAREWIND("ViaRewind");

    private final String fileHint;

    Project(String fileHint) { this.fileHint = fileHint; }

    /// The Hangar slug, which also starts the JAR's file name.
    String fileHint() { return fileHint; }

    /// Every project listed here is a Via plugin.
    boolean isViaPlugin() { return true; }
}
