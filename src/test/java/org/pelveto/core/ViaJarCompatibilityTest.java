/*
 * Builds small JARs in a temporary folder and checks how ViaJarCompatibility reads a plugin's
 * version from the platform's descriptor file. It also checks that unreadable or non-numeric
 * versions are rejected. Class files are judged against a Java feature version, including the
 * variant a multi-release JAR would supply.
 */
package org.pelveto.core;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ViaJarCompatibilityTest {
    @TempDir Path folder;

    /// Writes a JAR of name/content pairs; an Integer content is a class file of that major version.
    Path jar(boolean multiRelease, Object... entries) throws IOException {
        var manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // With Multi-Release: true, a JarFile opened for a given runtime version serves entries
        // from META-INF/versions/N in place of the base entry.
        if (multiRelease) manifest.getMainAttributes().put(Attributes.Name.MULTI_RELEASE, "true");
        Path path = Files.createTempFile(folder, "via", ".jar");
        try (var out = new JarOutputStream(Files.newOutputStream(path), manifest)) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new JarEntry((String) entries[i]));
                // A class file header is the magic 0xCAFEBABE, a 2-byte minor version and a 2-byte
                // major version, 8 bytes in all. The major version is the Java feature version
                // plus 44, so 61 is Java 17.
                out.write(entries[i + 1] instanceof Integer major
                        ? ByteBuffer.allocate(8).putInt(0xcafebabe).putShort((short) 0)
                                .putShort(major.shortValue()).array()
                        : ((String) entries[i + 1]).getBytes(StandardCharsets.UTF_8));
            }
        }
        return path;
    }

    @Test void readsTheInstalledVersion() throws IOException {
        assertEquals("5.2.0", ViaJarCompatibility.installedVersion(
                jar(false, "plugin.yml", "name: ViaVersion\nversion: 5.2.0\n"), Platform.PAPER));
        assertEquals("5.2.1-SNAPSHOT", ViaJarCompatibility.installedVersion(
                jar(false, "velocity-plugin.json", "{\"version\": \"5.2.1-SNAPSHOT\"}"), Platform.VELOCITY));
        // A non-numeric version, YAML that does not parse and a descriptor under the wrong name
        // are each expected to throw IOException.
        for (Path bad : new Path[] {jar(false, "plugin.yml", "version: git-5"),
                jar(false, "plugin.yml", "version: [unclosed"),
                jar(false, "other.yml", "version: 5.2.0")}) {
            assertThrows(IOException.class, () -> ViaJarCompatibility.installedVersion(bad, Platform.PAPER));
        }
    }

    @Test void verifiesDescriptorAndClassFiles() throws IOException {
        // Major 61 needs Java 17, so the JAR passes on 17 and fails on 11. It fails on Velocity
        // because it has only plugin.yml and not the velocity-plugin.json read for Velocity above.
        Path good = jar(false, "plugin.yml", "version: 5.2.0", "a/A.class", 61);
        assertDoesNotThrow(() -> ViaJarCompatibility.verify(good, Platform.PAPER, 17));
        assertThrows(IOException.class, () -> ViaJarCompatibility.verify(good, Platform.VELOCITY, 17));
        assertThrows(IOException.class, () -> ViaJarCompatibility.verify(good, Platform.PAPER, 11));
        // The only class is module-info.class, and the JAR is expected to be rejected, so
        // module-info does not count as a class of the plugin.
        Path empty = jar(false, "plugin.yml", "version: 5.2.0", "module-info.class", 61);
        assertThrows(IOException.class, () -> ViaJarCompatibility.verify(empty, Platform.PAPER, 17));
    }

    @Test void judgesAMultiReleaseJarByTheVariantThatJavaLoads() throws IOException {
        // The base class is major 52 (Java 8) and the variant for 17 is major 65 (Java 21). On 11
        // the base applies and fits; on 17 the variant applies and needs Java 21.
        Path jar = jar(true, "plugin.yml", "version: 5.2.0", "a/A.class", 52,
                "META-INF/versions/17/a/A.class", 65);
        assertDoesNotThrow(() -> ViaJarCompatibility.verify(jar, Platform.PAPER, 11));
        assertThrows(IOException.class, () -> ViaJarCompatibility.verify(jar, Platform.PAPER, 17));
    }
}
