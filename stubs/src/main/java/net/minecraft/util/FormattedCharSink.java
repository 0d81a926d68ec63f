// Stand-in for Minecraft's FormattedCharSink: written from the mod's calls, not the game's code.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Receives the code points of a {@link FormattedCharSequence}; returns false to stop. */
@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int index, Style style, int codePoint);
}
