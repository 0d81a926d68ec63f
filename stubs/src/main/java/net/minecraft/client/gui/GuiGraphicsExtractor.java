// Stand-in for Minecraft's GuiGraphicsExtractor: written from the mod's calls, not the game's code.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Records what one frame draws: texts, item icons and images with their positions, leaving out
 * what lies outside the active scissor. Fills and outlines are accepted and not recorded.
 * Texts are placed through the pose; one drawn scaled shows its scale before the quotes.
 */
public final class GuiGraphicsExtractor {
    private final List<String> drawn = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    /** One line per drawn element, in drawing order. */
    public List<String> drawn() {
        return drawn;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void outline(int x, int y, int width, int height, int color) {
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        scissors.push(new int[]{x1, y1, x2, y2});
    }

    public void disableScissor() {
        scissors.pop();
    }

    public void text(Font font, Component text, int x, int y, int color) {
        String s = text.getString();
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        float scale = pose.m00();
        int px = Math.round(at.x);
        int py = Math.round(at.y);
        if (visible(px, py, Math.round(font.width(s) * scale), Math.round(font.lineHeight * scale))) {
            String scaled = scale == 1f ? "" : String.format(Locale.ROOT, "%.1fx ", scale);
            drawn.add("text " + px + "," + py + " " + scaled + "\"" + s + "\"");
        }
    }

    public void blit(Identifier texture, int x1, int y1, int x2, int y2, float u0, float u1, float v0, float v1) {
        if (visible(x1, y1, x2 - x1, y2 - y1)) {
            drawn.add("image " + x1 + "," + y1 + " " + (x2 - x1) + "x" + (y2 - y1) + " " + texture);
        }
    }

    public void fakeItem(ItemStack stack, int x, int y) {
        if (visible(x, y, 16, 16)) {
            drawn.add("item " + x + "," + y + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
        }
    }

    /** The stack size in the icon's lower right corner, as the game draws it. */
    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        // Even a count of one or zero is drawn; the game skips both.
        String count = String.valueOf(stack.getCount());
        text(font, Component.literal(count), x + 17 - font.width(count), y + 9, 0xFFFFFFFF);
    }

    private boolean visible(int x, int y, int width, int height) {
        // Checks only the innermost scissor; the game intersects nested ones.
        int[] s = scissors.peek();
        return s == null || (x < s[2] && x + width > s[0] && y < s[3] && y + height > s[1]);
    }
}
