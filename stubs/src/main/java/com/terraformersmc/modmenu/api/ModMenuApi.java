// Stand-in for Mod Menu's ModMenuApi: written from the mod's calls, not Mod Menu's code.
package com.terraformersmc.modmenu.api;

/** A mod's {@code modmenu} entrypoint. */
public interface ModMenuApi {
    /** The mod's config screen factory; by default the mod has none. */
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
