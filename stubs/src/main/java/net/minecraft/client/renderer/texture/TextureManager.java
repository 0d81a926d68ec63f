// Stand-in for Minecraft's TextureManager: written from the mod's calls, not the game's code.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/** Textures by id. */
public final class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new ConcurrentHashMap<>();

    public void register(Identifier id, DynamicTexture texture) {
        textures.put(id, texture);
    }
}
