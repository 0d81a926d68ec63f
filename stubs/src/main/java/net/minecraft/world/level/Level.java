// Stand-in for Minecraft's Level: written from the mod's calls, not the game's code.
package net.minecraft.world.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A world: the blocks placed in it; every other position holds air. */
public class Level {
    private static final BlockState AIR = new Block(Items.AIR).defaultBlockState();
    private final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, AIR);
    }

    public void setBlock(BlockPos pos, BlockState state) {
        blocks.put(pos, state);
    }
}
