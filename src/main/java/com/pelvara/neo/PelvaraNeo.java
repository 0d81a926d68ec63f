/*
 * Client-only NeoForge entry point that wires the shared mod code into the loader. It registers
 * the client config and its settings screen, key mappings, a per-tick hook and a setup log line.
 */
package com.pelvara.neo;

import com.pelvara.Pelvara;
import com.pelvara.client.PelvaraClient;
import com.pelvara.client.gui.SettingsScreen;
import com.pelvara.client.input.KeyBindings;
import com.pelvara.config.PelvaraConfig;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "pelvara", dist = Dist.CLIENT)
public final class PelvaraNeo {

    public PelvaraNeo(IEventBus modEventBus, ModContainer modContainer) {
        // Register config spec and the settings screen shown in the Mods menu.
        PelvaraConfig.touch();
        // PelvaraConfig.touch() runs just before this, so any values it defines reach the spec,
        // which is built once on this call.
        modContainer.registerConfig(ModConfig.Type.CLIENT, NeoPlatform.INSTANCE.configSpec());
        // The Mods menu config button opens SettingsScreen on top of the screen it came from.
        modContainer.registerExtensionPoint(IConfigScreenFactory.class,
                (mc, parent) -> new SettingsScreen(parent));

        // Register key mappings.
        modEventBus.addListener((RegisterKeyMappingsEvent event) -> {
            // The category goes in before the two mappings registered in the same event.
            event.registerCategory(KeyBindings.CATEGORY);
            event.register(KeyBindings.OPEN_ASSISTANT);
            event.register(KeyBindings.IDENTIFY_ITEM);
        });

        // Tick hooks.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> PelvaraClient.tick());

        // Welcome log on client setup.
        modEventBus.addListener((FMLClientSetupEvent e) ->
                Pelvara.LOGGER.info("Pelvara AI Assistant loaded (NeoForge).")
        );
    }
}
