/*
 * Picks the newest Via release on Hangar that supports the exact running platform version.
 * runtimeVersion reduces a raw server version string to its numeric prefix. select parses the
 * release list and skips entries that are not public, not on the Release channel, not plain x.y.z,
 * or not listed for the runtime version. It throws when a release that passes those filters has a
 * download URL, file name or SHA-256 that fails validation. BungeeCord always yields an empty
 * result.
 */
package org.pelveto.core;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/// An immutable, platform-compatible ViaVersion release description.
record ViaRelease(String version, String url, String sha256) {
    private static final Pattern RUNTIME =
        Pattern.compile("^(\\d+\\.\\d+(?:\\.\\d+)?)(?:\\.build\\.|$|[-+])");

    static String runtimeVersion(String raw) throws IOException {
        // A null input is treated as empty, so it fails with an IOException.
        var matcher = RUNTIME.matcher(raw == null ? "" : raw.trim());
        if (!matcher.find()) throw new IOException("Cannot determine exact runtime version: " + raw);
        return matcher.group(1);
    }

    static Optional<ViaRelease> select(Project project, Platform platform,
            String runtimeVersion, String json) throws IOException {
        if (!project.isViaPlugin()) throw new IOException("Not a Via project: " + project);
        if (platform == Platform.BUNGEECORD) return Optional.empty();
        // The runtimeVersion parameter holds the raw string, which is normalized here before the
        // exact match below.
        String current = runtimeVersion(runtimeVersion);
        String channelKey = platform == Platform.VELOCITY ? "VELOCITY" : "PAPER";
        Object value;
        try {
            // The JSON response is parsed by the YAML loader.
            value = new Yaml(new SafeConstructor(new LoaderOptions())).load(json);
        } catch (RuntimeException e) {
            throw new IOException("Malformed Hangar release metadata", e);
        }
        if (!(value instanceof Map<?, ?> page)
                || !(page.get("result") instanceof List<?> results)) {
            throw new IOException("Missing Hangar release list");
        }

        ViaRelease selected = null;
        for (Object element : results) {
            if (!(element instanceof Map<?, ?> release)
                    || !"public".equals(release.get("visibility"))) continue;
            if (!(release.get("channel") instanceof Map<?, ?> channel)
                    || !"Release".equals(channel.get("name"))) continue;
            if (!(release.get("name") instanceof String version)
                    || !version.matches("\\d+\\.\\d+\\.\\d+")) continue;
            if (!(release.get("platformDependencies") instanceof Map<?, ?> dependencies)
                    || !(dependencies.get(channelKey) instanceof List<?> versions)
                    || versions.stream().noneMatch(current::equals)) continue;
            if (!(release.get("downloads") instanceof Map<?, ?> downloads)
                    || !(downloads.get(channelKey) instanceof Map<?, ?> download)
                    || !(download.get("fileInfo") instanceof Map<?, ?> fileInfo)) continue;

            String prefix = "https://hangarcdn.papermc.io/plugins/ViaVersion/"
                    + project.fileHint() + "/versions/";
            // From here on, bad metadata for a release that passed the filters throws instead of
            // skipping that release.
            if (!(download.get("downloadUrl") instanceof String asset)
                    || !asset.startsWith(prefix)
                    || !(fileInfo.get("name") instanceof String name)
                    || !name.equals(project.fileHint() + "-" + version + ".jar")
                    || !(fileInfo.get("sha256Hash") instanceof String digest)
                    || !digest.matches("[0-9a-fA-F]{64}")) {
                throw new IOException("Invalid Hangar download metadata for " + project.fileHint());
            }
            // When two versions are equal, the earlier one in the list is kept.
            if (selected == null || compareVersions(version, selected.version()) > 0) {
                selected = new ViaRelease(version, asset, digest);
            }
        }
        return Optional.ofNullable(selected);
    }

    /**
     * Compares the first three numeric parts and ignores any suffix; both strings need at least
     * three numeric parts, which select guarantees. For example, 5.2.10 against 5.2.9 is positive
     * because 10 > 9, unlike a plain string comparison.
     */
    static int compareVersions(String first, String second) {
        String[] a = first.split("[.\\-+]"), b = second.split("[.\\-+]");
        for (int i = 0; i < 3; i++) {
            int value = Integer.compare(Integer.parseInt(a[i]), Integer.parseInt(b[i]));
            if (value != 0) return value;
        }
        return 0;
    }
}
