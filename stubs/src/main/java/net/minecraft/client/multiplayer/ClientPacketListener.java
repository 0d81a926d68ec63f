// Stand-in for Minecraft's ClientPacketListener: written from the mod's calls, not the game's code.
package net.minecraft.client.multiplayer;

/** The client's connection to the world it joined: one for each join. */
public class ClientPacketListener {
}
