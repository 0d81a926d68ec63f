// Stand-in for Minecraft's Style: written from the mod's calls, not the game's code.
package net.minecraft.network.chat;

/** Text style; the stand-in draws plain text, so there is only the empty style. */
public final class Style {
    public static final Style EMPTY = new Style();

    private Style() {
    }
}
