/*
 * Feeds ViaRelease.select hand-built JSON shaped like a Hangar version list, and checks which
 * release it picks for server version 1.21.4-R0.1-SNAPSHOT. It also checks that bad download data
 * of a fitting release raises IOException, and how runtimeVersion trims server version strings.
 */
package org.pelveto.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ViaReleaseTest {
    /**
     * 64 hex characters, the length of a SHA-256 digest written in hex.
     */
    static final String SHA = "ab".repeat(32);

    static String release(String name, String visibility, String channel, String paperVersion) {
        // %1$s reuses the release name in the file name. Each release supports 1.20.6 plus the
        // given version, and offers only a Paper download.
        return """
            {"name": "%s", "visibility": "%s", "channel": {"name": "%s"},
             "platformDependencies": {"PAPER": ["1.20.6", "%s"]},
             "downloads": {"PAPER": {"downloadUrl": "%s",
                 "fileInfo": {"name": "ViaVersion-%1$s.jar", "sha256Hash": "%s"}}}}
            """.formatted(name, visibility, channel, paperVersion, url(name), SHA);
    }

    static String url(String name) {
        return "https://hangarcdn.papermc.io/plugins/ViaVersion/ViaVersion/versions/" + name
                + "/PAPER/ViaVersion-" + name + ".jar";
    }

    static String list(String... releases) {
        return "{\"result\": [" + String.join(",", releases) + "]}";
    }

    static Optional<ViaRelease> select(Platform platform, String json) throws IOException {
        return ViaRelease.select(Project.VIAVERSION, platform, "1.21.4-R0.1-SNAPSHOT", json);
    }

    @Test void selectsTheHighestFittingRelease() throws IOException {
        // 5.10.0 is expected because the hidden release, the Snapshot channel release, the
        // -SNAPSHOT version and the 1.21.3-only release are skipped. It must also beat 5.9.0 and
        // 5.2.0 by number, whereas a text comparison would put "5.9.0" above "5.10.0".
        String json = list(
                release("5.9.0", "public", "Release", "1.21.4"),
                release("5.10.0", "public", "Release", "1.21.4"),
                release("5.11.0", "hidden", "Release", "1.21.4"),
                release("5.12.0", "public", "Snapshot", "1.21.4"),
                release("5.13.0-SNAPSHOT", "public", "Release", "1.21.4"),
                release("5.14.0", "public", "Release", "1.21.3"),
                release("5.2.0", "public", "Release", "1.21.4"));
        assertEquals(Optional.of(new ViaRelease("5.10.0", url("5.10.0"), SHA)),
                select(Platform.PAPER, json));
        // No release lists Velocity or BungeeCord, so both platforms get an empty result instead
        // of an exception.
        assertEquals(Optional.empty(), select(Platform.VELOCITY, json));
        assertEquals(Optional.empty(), select(Platform.BUNGEECORD, json));
    }

    @Test void rejectsBadDownloadMetadataOfAFittingRelease() {
        String fitting = release("5.2.0", "public", "Release", "1.21.4");
        // A download host other than hangarcdn, or a hash that is not a hex digest, is expected to
        // throw rather than to skip the release.
        for (String bad : new String[] {fitting.replace("hangarcdn", "mirror"),
                fitting.replace(SHA, "not-a-digest")}) {
            assertThrows(IOException.class, () -> select(Platform.PAPER, list(bad)));
        }
    }

    @Test void readsTheRuntimeVersion() throws IOException {
        // The leading dotted numbers are kept: the "-R0.1-SNAPSHOT" suffix is dropped, two parts
        // are enough, and "3.4.0.build.512" gives three parts. A non-numeric start, a single
        // number or null is rejected.
        assertEquals("1.20.4", ViaRelease.runtimeVersion("1.20.4-R0.1-SNAPSHOT"));
        assertEquals("1.21", ViaRelease.runtimeVersion("1.21"));
        assertEquals("3.4.0", ViaRelease.runtimeVersion("3.4.0.build.512"));
        for (String bad : new String[] {"git-Paper-196", "1", null}) {
            assertThrows(IOException.class, () -> ViaRelease.runtimeVersion(bad));
        }
    }
}
