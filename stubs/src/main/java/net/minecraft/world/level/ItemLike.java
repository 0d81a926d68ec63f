// Stand-in for Minecraft's ItemLike: written from the mod's calls, not the game's code.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Anything that stands for an item: an item, or a block through its item. */
public interface ItemLike {
    Item asItem();
}
