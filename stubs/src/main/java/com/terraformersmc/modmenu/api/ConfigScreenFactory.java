// Stand-in for Mod Menu's ConfigScreenFactory: written from the mod's calls, not Mod Menu's code.
package com.terraformersmc.modmenu.api;

import net.minecraft.client.gui.screens.Screen;

/** Makes a mod's config screen over the mod list screen. */
@FunctionalInterface
public interface ConfigScreenFactory<S extends Screen> {
    S create(Screen parent);
}
