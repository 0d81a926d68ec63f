// Stand-in for Minecraft's RecipeHolder: written from the mod's calls, not the game's code.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.Identifier;

/** A recipe with its id. */
public record RecipeHolder<T extends Recipe<?>>(Identifier id, T value) {
}
