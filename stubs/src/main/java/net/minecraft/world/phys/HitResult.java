// Stand-in for Minecraft's HitResult: written from the mod's calls, not the game's code.
package net.minecraft.world.phys;

/** What a look or a ray met. */
public class HitResult {
    private final Type type;

    public HitResult(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public enum Type {
        MISS, BLOCK, ENTITY
    }
}
