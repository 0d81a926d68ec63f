// Stand-in for Minecraft's Options: written from the mod's calls, not the game's code.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

/** The game's key list and key categories. */
public final class Options {
    /**
     * A list; the game's keyMappings is an array.
     */
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    public final List<KeyMapping.Category> keyCategories = new ArrayList<>();
}
