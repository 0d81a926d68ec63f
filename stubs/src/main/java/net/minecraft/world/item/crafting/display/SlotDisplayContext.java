// Stand-in for Minecraft's SlotDisplayContext: written from the mod's calls, not the game's code.
package net.minecraft.world.item.crafting.display;

import net.minecraft.world.level.Level;

/** The world a slot display is resolved in. */
public record SlotDisplayContext(Level level) {
    public static SlotDisplayContext fromLevel(Level level) {
        return new SlotDisplayContext(level);
    }
}
