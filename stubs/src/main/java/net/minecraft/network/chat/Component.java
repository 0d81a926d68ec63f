// Stand-in for Minecraft's Component: written from the mod's calls, not the game's code.
package net.minecraft.network.chat;

/** A piece of text shown to the player: literal, or translated from the language files. */
public interface Component {

    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }
}
