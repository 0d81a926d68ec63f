// Stand-in for Minecraft's Item: written from the mod's calls, not the game's code.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

/** An item kind with its display name. */
public class Item implements ItemLike {
    private final Component name;

    public Item(Component name) {
        this.name = name;
    }

    public Component getName() {
        return name;
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    @Override
    public Item asItem() {
        return this;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }
}
