// Stand-in for Minecraft's EntityHitResult: written from the mod's calls, not the game's code.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

/** A look that met an entity. */
public class EntityHitResult extends HitResult {
    private final Entity entity;

    public EntityHitResult(Entity entity) {
        super(Type.ENTITY);
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
