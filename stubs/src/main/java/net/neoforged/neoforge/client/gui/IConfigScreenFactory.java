// Stand-in for NeoForge's IConfigScreenFactory: written from the mod's calls, not NeoForge's code.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

/** Extension point: the config screen the mod list opens for a mod. */
@FunctionalInterface
public interface IConfigScreenFactory {
    Screen createScreen(ModContainer container, Screen modListScreen);
}
