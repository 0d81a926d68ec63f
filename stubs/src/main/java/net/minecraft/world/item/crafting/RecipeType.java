// Stand-in for Minecraft's RecipeType: written from the mod's calls, not the game's code.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.Identifier;

/** A kind of recipe, shown as its id. */
public record RecipeType(Identifier id) {
    @Override
    public String toString() {
        return id.toString();
    }
}
