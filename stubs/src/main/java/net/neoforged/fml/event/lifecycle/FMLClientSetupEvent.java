// Stand-in for NeoForge's FMLClientSetupEvent: written from the mod's calls, not NeoForge's code.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

/** Posted on the mod bus once the client is set up. */
public class FMLClientSetupEvent extends Event {
}
