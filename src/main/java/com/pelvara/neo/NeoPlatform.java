/*
 * Answers platform queries from NeoForge's loader state and config path, and exposes the shared
 * config backend and its spec.
 */
package com.pelvara.neo;

import com.pelvara.config.ConfigBackend;
import com.pelvara.platform.Platform;

import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class NeoPlatform implements Platform {

    public static final NeoPlatform INSTANCE = new NeoPlatform();

    private final NeoConfigBackend configBackend = NeoConfigBackend.instance();

    @Override public Path configDir() { return FMLPaths.CONFIGDIR.get(); }

    @Override public String modDisplayName(String namespace) {
        // Falls back to the raw namespace when no mod with that id is loaded.
        return ModList.get().getModContainerById(namespace)
                .map(c -> c.getModInfo().getDisplayName())
                .orElse(namespace);
    }

    @Override public List<String> loadedMods() {
        // Entries read as modid@version, capped at the first 60 in list order.
        return ModList.get().getMods().stream()
                .map(info -> info.getModId() + "@" + info.getVersion())
                .limit(60)
                .toList();
    }

    @Override public boolean isModLoaded(String id) {
        return ModList.get().isLoaded(id);
    }

    @Override public ConfigBackend configBackend() { return configBackend; }

    /**
     * Builds the spec on the first call, so it must come after all config definitions.
     */
    public ModConfigSpec configSpec() { return configBackend.spec(); }
}
