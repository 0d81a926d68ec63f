// Stand-in for Minecraft's BuiltInRegistries: written from the mod's calls, not the game's code.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

/** The game's item and entity-type registries; {@code minecraft:air} is always there. */
public final class BuiltInRegistries {
    private static final Item AIR = new Item(Component.literal("Air"));

    public static final Registry<Item> ITEM = new Registry<>(AIR);
    public static final Registry<EntityType> ENTITY_TYPE = new Registry<>(null);

    static {
        ITEM.register(Identifier.fromNamespaceAndPath("minecraft", "air"), AIR);
    }

    private BuiltInRegistries() {
    }
}
