// Stand-in for Minecraft's MinecraftServer (the singleplayer server): written from the mod's calls, not the game's code.
package net.minecraft.server;

import net.minecraft.world.item.crafting.RecipeManager;

/** The integrated server of a singleplayer world; it holds the recipes. */
public class MinecraftServer {
    private final RecipeManager recipeManager;

    public MinecraftServer(RecipeManager recipeManager) {
        this.recipeManager = recipeManager;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }
}
