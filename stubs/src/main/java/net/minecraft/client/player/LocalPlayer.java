// Stand-in for Minecraft's LocalPlayer: written from the mod's calls, not the game's code.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;

/** The player on this client. */
public class LocalPlayer extends Player {
    /** The connection to the joined world; a respawn or a change of dimension keeps it. */
    public final ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, ClientPacketListener connection) {
        super(level);
        this.connection = connection;
    }
}
