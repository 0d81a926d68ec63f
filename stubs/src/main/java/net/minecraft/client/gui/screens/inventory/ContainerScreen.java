// Stand-in for Minecraft's ContainerScreen: written from the mod's calls, not the game's code.
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** A chest-like container: its stacks in rows of nine 18-pixel slots. */
public class ContainerScreen extends Screen {
    private final List<Slot> slots = new ArrayList<>();

    public ContainerScreen(List<ItemStack> stacks) {
        super(Component.literal("Container"));
        for (int i = 0; i < stacks.size(); i++) {
            slots.add(new Slot(stacks.get(i), 8 + (i % 9) * 18, 18 + (i / 9) * 18));
        }
    }

    private int left() {
        return (width - 176) / 2;
    }

    private int top() {
        // The height is fixed at 166 in this stub. Minecraft's ContainerScreen sets it to 114 plus
        // 18 for each row of slots.
        return (height - 166) / 2;
    }

    /** The slot under the mouse, or null. */
    protected Slot getHoveredSlot(double mouseX, double mouseY) {
        for (Slot slot : slots) {
            double x = mouseX - left() - slot.x;
            double y = mouseY - top() - slot.y;
            if (x >= -1 && x < 17 && y >= -1 && y < 17) {
                return slot;
            }
        }
        return null;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.text(font, title, left() + 8, top() + 6, 0xFF404040);
        for (Slot slot : slots) {
            if (slot.hasItem()) {
                g.fakeItem(slot.getItem(), left() + slot.x, top() + slot.y);
                g.itemDecorations(font, slot.getItem(), left() + slot.x, top() + slot.y);
            }
        }
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }
}
