// Stand-in for Minecraft's Items: written from the mod's calls, not the game's code.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** Well-known items. */
public final class Items {
    public static final Item AIR = BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("minecraft", "air"));

    private Items() {
    }
}
