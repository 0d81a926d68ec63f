// Stand-in for Minecraft's Ingredient: written from the mod's calls, not the game's code.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;

/** The items a recipe cell accepts. */
public final class Ingredient {
    private final List<Holder<Item>> items;

    private Ingredient(List<Holder<Item>> items) {
        this.items = items;
    }

    public static Ingredient of(Item... items) {
        return new Ingredient(Stream.of(items).map(Holder::direct).toList());
    }

    public Stream<Holder<Item>> items() {
        return items.stream();
    }
}
