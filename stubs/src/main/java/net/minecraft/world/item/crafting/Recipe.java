// Stand-in for Minecraft's Recipe: written from the mod's calls, not the game's code.
package net.minecraft.world.item.crafting;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;

/**
 * A recipe: its type, its grid cells in row order (empty stacks for empty cells) and its result.
 * The type parameter is the recipe's input kind, which the stand-in does not use.
 */
public class Recipe<T> {
    private final RecipeType type;
    private final List<ItemStack> cells;
    private final ItemStack result;

    public Recipe(RecipeType type, List<ItemStack> cells, ItemStack result) {
        this.type = type;
        this.cells = List.copyOf(cells);
        this.result = result;
    }

    public RecipeType getType() {
        return type;
    }

    public List<RecipeDisplay> display() {
        return List.of(new RecipeDisplay(new SlotDisplay(result)));
    }

    /** One ingredient per filled cell, in cell order. */
    public PlacementInfo placementInfo() {
        List<Ingredient> ingredients = new ArrayList<>();
        IntList slots = new IntArrayList();
        for (ItemStack cell : cells) {
            if (cell.isEmpty()) {
                slots.add(-1);
            } else {
                slots.add(ingredients.size());
                ingredients.add(Ingredient.of(cell.getItem()));
            }
        }
        return new PlacementInfo(ingredients, slots);
    }
}
