// Stand-in for Minecraft's Player: written from the mod's calls, not the game's code.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A player and its two hands. */
public class Player extends Entity {
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offhand = ItemStack.EMPTY;

    public Player(Level level) {
        super(new EntityType(Component.literal("Player")), level);
    }

    public ItemStack getMainHandItem() {
        return mainHand;
    }

    public ItemStack getOffhandItem() {
        return offhand;
    }

    public void setMainHandItem(ItemStack stack) {
        this.mainHand = stack;
    }

    /** A message in the player's chat. */
    public void sendSystemMessage(Component message) {
        // Prints to standard output here instead of to the chat.
        System.out.println("[chat] " + message.getString());
    }
}
