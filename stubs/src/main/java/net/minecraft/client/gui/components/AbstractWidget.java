// Stand-in for Minecraft's AbstractWidget: written from the mod's calls, not the game's code.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** A rectangle on a screen with a message, that can be clicked and can hold the keyboard focus; a hidden one can't. */
public abstract class AbstractWidget {
    public boolean visible = true;
    private final int x;
    private int y;
    private final int width;
    private final int height;
    private Component message;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public void setY(int y) { this.y = y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    public boolean isFocused() { return focused; }
    public void setFocused(boolean focused) { this.focused = focused; }

    public boolean isMouseOver(double mx, double my) {
        return visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    /** A left click inside the widget. */
    public void onClick(double mx, double my) {
    }

    public boolean keyPressed(KeyEvent event) {
        return false;
    }

    public boolean charTyped(char c) {
        return false;
    }

    /** Draws the widget's text (the stand-in records text, not backgrounds). */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (!visible) {
            return;
        }
        var font = Minecraft.getInstance().font;
        String s = message.getString();
        g.text(font, message, x + (width - font.width(s)) / 2, y + (height - 8) / 2, 0xFFFFFFFF);
    }
}
