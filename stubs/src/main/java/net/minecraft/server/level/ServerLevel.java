// Stand-in for Minecraft's ServerLevel: written from the mod's calls, not the game's code.
package net.minecraft.server.level;

import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

/** A world on the server side, which knows the recipes. */
public class ServerLevel extends Level {
    private final RecipeManager recipes;

    public ServerLevel(RecipeManager recipes) {
        this.recipes = recipes;
    }

    public RecipeManager recipeAccess() {
        return recipes;
    }
}
