// Stand-in for Minecraft's BlockHitResult: written from the mod's calls, not the game's code.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

/** A look that met a block. */
public class BlockHitResult extends HitResult {
    private final BlockPos pos;

    public BlockHitResult(BlockPos pos) {
        super(Type.BLOCK);
        this.pos = pos;
    }

    public BlockPos getBlockPos() {
        return pos;
    }
}
