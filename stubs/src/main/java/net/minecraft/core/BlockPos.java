// Stand-in for Minecraft's BlockPos: written from the mod's calls, not the game's code.
package net.minecraft.core;

/** A block position in the world. */
public record BlockPos(int x, int y, int z) {
}
