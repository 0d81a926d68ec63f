// Stand-in for NeoForge's ClientTickEvent: written from the mod's calls, not NeoForge's code.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Posted on the game bus around each client tick. */
public abstract class ClientTickEvent extends Event {

    /** After the client tick. */
    public static class Post extends ClientTickEvent {
    }
}
