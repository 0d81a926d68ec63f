// Stand-in for Minecraft's Block: written from the mod's calls, not the game's code.
package net.minecraft.world.level.block;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

/** The block placed by an item. */
public class Block implements ItemLike {
    private final Item item;

    public Block(Item item) {
        this.item = item;
    }

    public BlockState defaultBlockState() {
        return new BlockState(this);
    }

    @Override
    public Item asItem() {
        return item;
    }
}
