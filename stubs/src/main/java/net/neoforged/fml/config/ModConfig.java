// Stand-in for NeoForge's ModConfig: written from the mod's calls, not NeoForge's code.
package net.neoforged.fml.config;

/** Config kinds; each is its own file. */
public final class ModConfig {
    private ModConfig() {
    }

    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP;

        public String extension() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }
}
