// Stand-in for NeoForge's NeoForge: written from the mod's calls, not NeoForge's code.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

/** The game event bus. */
public final class NeoForge {
    /**
     * Unlike NeoForge's bus, this one accepts mod-bus events.
     */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {
    }
}
