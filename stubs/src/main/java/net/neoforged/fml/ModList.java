// Stand-in for NeoForge's ModList: written from the mod's calls, not NeoForge's code.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.neoforged.neoforgespi.language.IModInfo;

/** The loaded mods: the game and NeoForge, and every {@code META-INF/neoforge.mods.toml} on the class path. */
public final class ModList {
    private static ModList instance;
    private final List<ModContainer> mods = new ArrayList<>();

    private ModList() {
        // The game and NeoForge get a fixed version here, unlike NeoForge, which reports their
        // real versions.
        mods.add(new ModContainer(new Info("minecraft", "Minecraft", "stand-in"), null));
        mods.add(new ModContainer(new Info("neoforge", "NeoForge", "stand-in"), null));
        try {
            // Mods are found by scanning the class path on the first get() call, unlike NeoForge,
            // whose loader builds the list at startup.
            for (URL url : Collections.list(ModList.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    List<Config> entries = new TomlParser().parse(reader).get("mods");
                    for (Config mod : entries) {
                        String id = mod.get("modId");
                        mods.add(new ModContainer(new Info(id, mod.getOrElse("displayName", id),
                                mod.getOrElse("version", "0")), url));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the mods files", e);
        }
    }

    public static synchronized ModList get() {
        if (instance == null) {
            instance = new ModList();
        }
        return instance;
    }

    public List<ModContainer> getContainers() {
        return mods;
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return mods.stream().filter(m -> m.getModId().equals(modId)).findFirst();
    }

    public List<IModInfo> getMods() {
        return mods.stream().map(ModContainer::getModInfo).toList();
    }

    public boolean isLoaded(String modId) {
        return getModContainerById(modId).isPresent();
    }

    private record Info(String getModId, String getDisplayName, String getVersion) implements IModInfo {
    }
}
