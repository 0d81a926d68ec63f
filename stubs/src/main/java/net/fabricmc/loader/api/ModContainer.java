// Stand-in for Fabric's ModContainer: written from the mod's calls, not Fabric's code.
package net.fabricmc.loader.api;

import java.util.List;
import java.util.Map;

/** A loaded mod: its metadata and its entrypoint classes by key. */
public final class ModContainer {
    private final ModMetadata metadata;
    private final Map<String, List<String>> entrypoints;

    public ModContainer(ModMetadata metadata, Map<String, List<String>> entrypoints) {
        this.metadata = metadata;
        this.entrypoints = entrypoints;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    public List<String> getEntrypoints(String key) {
        return entrypoints.getOrDefault(key, List.of());
    }
}
