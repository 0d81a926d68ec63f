// Stand-in for NeoForge's RegisterKeyMappingsEvent: written from the mod's calls, not NeoForge's code.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.neoforged.bus.api.Event;

/** Posted on the mod bus so mods add their key mappings and categories to the game's options. */
public class RegisterKeyMappingsEvent extends Event {
    private final Options options;

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    public void registerCategory(KeyMapping.Category category) {
        options.keyCategories.add(category);
    }

    public void register(KeyMapping mapping) {
        options.keyMappings.add(mapping);
    }
}
