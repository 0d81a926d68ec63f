/*
 * Runs once at Fabric client start-up: the config is touched first, then the two key mappings are
 * handed to Fabric's helper, and PelvaraClient.tick is hooked to run after every client tick for
 * the rest of the session.
 */
package com.pelvara.fabric;

import com.pelvara.Pelvara;
import com.pelvara.client.PelvaraClient;
import com.pelvara.client.input.KeyBindings;
import com.pelvara.config.PelvaraConfig;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;

/** Fabric client entrypoint — loads config, registers keys and the tick loop. */
public final class PelvaraFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        PelvaraConfig.touch();

        KeyMappingHelper.registerKeyMapping(KeyBindings.OPEN_ASSISTANT);
        KeyMappingHelper.registerKeyMapping(KeyBindings.IDENTIFY_ITEM);

        // The lambda ignores the client argument and calls the static tick.
        ClientTickEvents.END_CLIENT_TICK.register(client -> PelvaraClient.tick());

        Pelvara.LOGGER.info("Pelvara AI Assistant loaded (Fabric).");
    }
}
