// Stand-in for NeoForge's ModContainer: written from the mod's calls, not NeoForge's code.
package net.neoforged.fml;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforgespi.language.IModInfo;

/** A loaded mod: its metadata, its mod bus, its configs and extension points. */
public class ModContainer {
    private final IModInfo info;
    private final URL source;
    private final IEventBus eventBus = BusBuilder.builder().build();
    private final Map<Class<?>, Object> extensions = new HashMap<>();

    public ModContainer(IModInfo info, URL source) {
        this.info = info;
        this.source = source;
    }

    public String getModId() {
        return info.getModId();
    }

    public IModInfo getModInfo() {
        return info;
    }

    /** The mods file this mod was read from; null for the game itself. */
    public URL getSource() {
        return source;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    /** Loads the config from {@code config/<modid>-<type>.toml}, creating the file with the defaults. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        spec.load(FMLPaths.CONFIGDIR.get().resolve(getModId() + "-" + type.extension() + ".toml"));
    }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensions.put(point, extension);
    }

    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensions.get(point)));
    }
}
