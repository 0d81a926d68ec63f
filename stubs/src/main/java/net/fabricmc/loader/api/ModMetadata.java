// Stand-in for Fabric's ModMetadata: written from the mod's calls, not Fabric's code.
package net.fabricmc.loader.api;

/** A mod's id, name and version from its {@code fabric.mod.json}. */
public final class ModMetadata {
    private final String id;
    private final String name;
    private final String version;

    public ModMetadata(String id, String name, String version) {
        this.id = id;
        this.name = name;
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
