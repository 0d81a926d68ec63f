// Stand-in for Minecraft's RecipeManager: written from the mod's calls, not the game's code.
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.List;

/** All recipes of a world. */
public class RecipeManager {
    private final List<RecipeHolder<?>> recipes;

    public RecipeManager(List<RecipeHolder<?>> recipes) {
        this.recipes = List.copyOf(recipes);
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return recipes;
    }
}
