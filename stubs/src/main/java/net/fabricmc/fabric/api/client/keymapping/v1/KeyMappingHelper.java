// Stand-in for Fabric's KeyMappingHelper: written from the mod's calls, not Fabric's code.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/** Adds a mod's key mappings to the game's key list. */
public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        // Adds duplicates; Fabric throws on a repeated name.
        Minecraft.getInstance().options.keyMappings.add(mapping);
        return mapping;
    }
}
