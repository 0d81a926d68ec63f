// Stand-in for Minecraft's Slot: written from the mod's calls, not the game's code.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

/** A slot of a container screen, at a position inside the container's panel. */
public class Slot {
    private final ItemStack item;
    public final int x;
    public final int y;

    public Slot(ItemStack item, int x, int y) {
        this.item = item;
        this.x = x;
        this.y = y;
    }

    public boolean hasItem() {
        return !item.isEmpty();
    }

    public ItemStack getItem() {
        return item;
    }
}
