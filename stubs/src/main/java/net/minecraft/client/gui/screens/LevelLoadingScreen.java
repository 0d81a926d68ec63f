// Stand-in for Minecraft's LevelLoadingScreen: written from the mod's calls, not the game's code.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The screen shown while a world loads. */
public class LevelLoadingScreen extends Screen {
    public LevelLoadingScreen() {
        super(Component.literal("Loading world"));
    }
}
