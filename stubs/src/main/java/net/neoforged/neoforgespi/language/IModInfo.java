// Stand-in for NeoForge's IModInfo: written from the mod's calls, not NeoForge's code.
package net.neoforged.neoforgespi.language;

/** A mod's metadata from its {@code neoforge.mods.toml}. */
public interface IModInfo {
    String getModId();

    String getDisplayName();

    String getVersion();
}
