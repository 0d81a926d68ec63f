// Stand-in for Minecraft's EditBox: written from the mod's calls, not the game's code.
package net.minecraft.client.gui.components;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** A one-line text field: typed characters are appended, Backspace removes the last one. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
    public void setHint(Component hint) { this.hint = hint; }

    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    @Override
    public boolean charTyped(char c) {
        // In this stub, characters always go to the end and Backspace removes the last one.
        // Minecraft's EditBox edits at a movable cursor and drops characters that chat does not
        // allow.
        if (value.length() < maxLength) {
            value += c;
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_BACKSPACE && !value.isEmpty()) {
            value = value.substring(0, value.offsetByCodePoints(value.length(), -1));
            return true;
        }
        return false;
    }

    /** The value, or the hint while it is empty. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Component shown = value.isEmpty() && hint != null ? hint : Component.literal(value);
        if (!shown.getString().isEmpty()) {
            g.text(font, shown, getX() + 4, getY() + (getHeight() - 8) / 2, 0xFFE0E0E0);
        }
    }
}
