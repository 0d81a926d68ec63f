// Stand-in for Minecraft's Entity: written from the mod's calls, not the game's code.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

/** Something in the world with a type. */
public class Entity {
    private final EntityType type;
    private final Level level;

    public Entity(EntityType type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType getType() {
        return type;
    }

    public Component getDisplayName() {
        return type.getDescription();
    }

    public Level level() {
        return level;
    }
}
