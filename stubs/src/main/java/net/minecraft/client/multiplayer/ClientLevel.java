// Stand-in for Minecraft's ClientLevel: written from the mod's calls, not the game's code.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

/** The world as the client sees it. */
public class ClientLevel extends Level {
}
