/*
 * Inspects Via plugin JARs in two ways. installedVersion reads the version field from the
 * platform's plugin descriptor in the current JAR and accepts only x.y.z with an optional - or +
 * suffix. verify opens a downloaded JAR as the given Java release would see it, requires that
 * platform's descriptor, and rejects the JAR when it holds no classes or when any class has a bad
 * header, uses preview features or targets a newer Java. Every failure is reported as an
 * IOException.
 */
package org.pelveto.core;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.JarFile;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/// Reads the installed version of Via plugin JARs and checks that their
/// plugin descriptor and class-file versions suit the running platform and Java.
final class ViaJarCompatibility {
    private ViaJarCompatibility() {}

    static String installedVersion(Path current, Platform platform) throws IOException {
        try (var jar = new JarFile(current.toFile())) {
            String descriptor = platform == Platform.VELOCITY ?
                    "velocity-plugin.json" : "plugin.yml";
            var entry = jar.getJarEntry(descriptor);
            if (entry == null) throw new IOException("Cannot read installed Via version: "
                    + current.getFileName());
            try (var stream = jar.getInputStream(entry)) {
                // The Velocity descriptor is JSON, which the same YAML loader parses.
                Object value = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
                // For example, 5.2.1 and 5.2.1-SNAPSHOT are accepted, while 5.2 or a missing
                // version are rejected.
                if (!(value instanceof Map<?, ?> map)
                        || !(map.get("version") instanceof String version)
                        || !version.matches("\\d+\\.\\d+\\.\\d+(?:[-+].*)?")) {
                    throw new IOException("Unknown installed Via version in "
                            + current.getFileName());
                }
                return version;
            } catch (RuntimeException e) {
                throw new IOException("Malformed Via plugin descriptor", e);
            }
        }
    }

    static void verify(Path download, Platform platform, int java) throws IOException {
        // Opening the JAR as multi-release for this Java version makes versionedStream return the
        // entry each class name resolves to on that version, so variants for newer Java releases
        // are not checked.
        try (var jar = new JarFile(download.toFile(), false, JarFile.OPEN_READ,
                Runtime.Version.parse(String.valueOf(java)))) {
            String descriptor = platform == Platform.VELOCITY ?
                    "velocity-plugin.json" : "plugin.yml";
            if (jar.getJarEntry(descriptor) == null) {
                throw new IOException("Via JAR does not support " + platform.displayName());
            }
            int classes = 0;
            try (var entries = jar.versionedStream()) {
                var iterator = entries.iterator();
                while (iterator.hasNext()) {
                    var entry = iterator.next();
                    // module-info is skipped, and so are resources.
                    if (!entry.getName().endsWith(".class")
                            || entry.getName().endsWith("module-info.class")) continue;
                    classes++;
                    try (var in = new DataInputStream(jar.getInputStream(entry))) {
                        // Every class file must start with the 0xCAFEBABE magic number, followed
                        // by its minor and then its major version.
                        if (in.readInt() != 0xcafebabe) {
                            throw new IOException("Invalid Via class file");
                        }
                        int minor = in.readUnsignedShort();
                        int major = in.readUnsignedShort();
                        // Class-file major version is the Java version plus 44; minor 0xffff marks preview features.
                        if (minor == 0xffff || major > java + 44) {
                            throw new IOException("Via JAR requires Java " + (major - 44)
                                    + " or preview features; running Java " + java
                                    + ". Existing JAR preserved.");
                        }
                    }
                }
            }
            // This makes sure at least one class was actually checked.
            if (classes == 0) throw new IOException("Via JAR contains no classes");
        }
    }
}
