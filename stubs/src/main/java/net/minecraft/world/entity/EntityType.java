// Stand-in for Minecraft's EntityType: written from the mod's calls, not the game's code.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;

/** A kind of entity with its display name. */
public final class EntityType {
    private final Component name;

    public EntityType(Component name) {
        this.name = name;
    }

    public Component getDescription() {
        return name;
    }
}
