// Stand-in for Minecraft's BlockState: written from the mod's calls, not the game's code.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

/** A block as it stands in the world. */
public record BlockState(Block block) {
    public Block getBlock() {
        return block;
    }
}
