// Stand-in for Minecraft's SlotDisplay: written from the mod's calls, not the game's code.
package net.minecraft.world.item.crafting.display;

import net.minecraft.world.item.ItemStack;

/** What one slot of a recipe display shows. */
public record SlotDisplay(ItemStack stack) {
    public ItemStack resolveForFirstStack(SlotDisplayContext context) {
        // The context is ignored here, unlike Minecraft's slot displays.
        return stack;
    }
}
