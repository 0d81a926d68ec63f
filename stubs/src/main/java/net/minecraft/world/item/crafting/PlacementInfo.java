// Stand-in for Minecraft's PlacementInfo: written from the mod's calls, not the game's code.
package net.minecraft.world.item.crafting;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.List;

/** A recipe's ingredients, and for each grid cell the index of its ingredient (-1 for an empty cell). */
public record PlacementInfo(List<Ingredient> ingredients, IntList slotsToIngredientIndex) {

    /** A recipe without ingredients cannot be placed in a grid. */
    public boolean isImpossibleToPlace() {
        return ingredients.isEmpty();
    }
}
