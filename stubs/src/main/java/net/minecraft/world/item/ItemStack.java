// Stand-in for Minecraft's ItemStack: written from the mod's calls, not the game's code.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

/** A number of one item, with its data components; air or a count of 0 is the empty stack. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private final int count;
    private final Map<String, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        // The count is fixed here; Minecraft's stacks can grow and shrink.
        this.count = count;
    }

    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public Component getHoverName() {
        return getItem().getName();
    }

    /** The stack's changes to its item's default data components, by name (empty for a plain stack). */
    public Map<String, Object> getComponentsPatch() {
        return components;
    }
}
