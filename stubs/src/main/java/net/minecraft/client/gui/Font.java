// Stand-in for Minecraft's Font: written from the mod's calls, not the game's code.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** A fixed-width font: every character is 6 pixels wide, a line 9 pixels high. */
public final class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedCharSequence seq) {
        int[] n = {0};
        seq.accept((index, style, cp) -> {
            n[0]++;
            return true;
        });
        return n[0] * CHAR_WIDTH;
    }

    /** The longest start of {@code text} that fits in {@code maxWidth}. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.codePointCount(0, text.length()) <= chars
                ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** Wraps the text to lines no wider than {@code maxWidth}, at spaces where it can and at line breaks. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            int[] cps = paragraph.codePoints().toArray();
            int start = 0;
            while (cps.length - start > perLine) {
                int end = start + perLine;
                int space = -1;
                for (int i = end; i > start; i--) {
                    if (cps[i] == ' ') {
                        space = i;
                        break;
                    }
                }
                int cut = space > start ? space : end;
                lines.add(line(cps, start, cut));
                start = space > start ? cut + 1 : cut;
            }
            lines.add(line(cps, start, cps.length));
        }
        return lines;
    }

    private static FormattedCharSequence line(int[] cps, int from, int to) {
        return FormattedCharSequence.forward(new String(cps, from, to - from), Style.EMPTY);
    }
}
