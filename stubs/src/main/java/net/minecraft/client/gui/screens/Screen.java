// Stand-in for Minecraft's Screen: written from the mod's calls, not the game's code.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A full-window screen holding widgets. A click goes to the widget under it (a button presses,
 * a text field takes the focus); typed characters and Backspace go to the focused widget;
 * Escape closes the screen.
 */
public class Screen {
    protected final Component title;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Called when the screen is shown: sizes it and builds its widgets anew. */
    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
        this.font = Minecraft.getInstance().font;
        clearWidgets();
        init();
    }

    protected void init() {
    }

    public List<AbstractWidget> children() {
        return List.copyOf(widgets);
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        widgets.clear();
        focused = null;
    }

    public void setFocused(AbstractWidget widget) {
        if (focused != null && focused != widget) {
            focused.setFocused(false);
        }
        focused = widget;
        if (widget != null) {
            widget.setFocused(true);
        }
    }

    public boolean keyPressed(KeyEvent event) {
        // In this stub, Escape always closes the screen and Tab does nothing. Minecraft's Screen
        // closes only when shouldCloseOnEsc allows it, and it moves the focus on Tab.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(event);
    }

    public boolean charTyped(char c) {
        return focused != null && focused.charTyped(c);
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget w : children()) {
            if (event.button() == 0 && w.isMouseOver(event.x(), event.y())) {
                // Only a text field takes the focus on a click in this stub; Minecraft's Screen
                // focuses any clicked widget that accepts focus.
                if (w instanceof EditBox) {
                    setFocused(w);
                }
                w.onClick(event.x(), event.y());
                return true;
            }
        }
        return false;
    }

    /**
     * Drags, releases and scrolls reach no widget in this stub; Minecraft's Screen passes them on
     * to its widgets.
     */
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        return false;
    }

    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        return false;
    }

    public void onClose() {
        Minecraft.getInstance().gui.setScreen(null);
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget w : children()) {
            w.extractRenderState(g, mouseX, mouseY, partialTick);
        }
    }
}
