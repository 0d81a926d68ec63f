// Stand-in for Minecraft's RecipeDisplay: written from the mod's calls, not the game's code.
package net.minecraft.world.item.crafting.display;

/** How a recipe is shown; here only its result. */
public record RecipeDisplay(SlotDisplay result) {
}
