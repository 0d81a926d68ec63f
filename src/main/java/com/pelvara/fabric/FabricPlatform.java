/*
 * Answers each platform query from Fabric Loader at the time of the call. It also owns one config
 * backend, stored as pelvara.json in the loader's config directory.
 */
package com.pelvara.fabric;

import com.pelvara.config.ConfigBackend;
import com.pelvara.platform.Platform;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/** Fabric 的 {@link Platform}：配置目录与模组信息来自 Fabric Loader。 */
public final class FabricPlatform implements Platform {

    /**
     * This initializer calls configDir, so Fabric Loader must be reachable when the platform
     * object is built.
     */
    private final FabricConfigBackend configBackend = new FabricConfigBackend(configDir().resolve("pelvara.json"));

    @Override public Path configDir() { return FabricLoader.getInstance().getConfigDir(); }

    @Override public String modDisplayName(String namespace) {
        // An unknown namespace falls back to itself: asking for "foo" with no such mod gives
        // "foo".
        return FabricLoader.getInstance().getModContainer(namespace)
                .map(c -> c.getMetadata().getName())
                .orElse(namespace);
    }

    @Override public List<String> loadedMods() {
        // Each entry reads "<id>@<version>", and only the first 60 mods in the loader's order are
        // kept, which bounds the mod line in the system prompt.
        return FabricLoader.getInstance().getAllMods().stream()
                .map(c -> c.getMetadata().getId() + "@" + c.getMetadata().getVersion())
                .limit(60)
                .toList();
    }

    @Override public boolean isModLoaded(String id) {
        return FabricLoader.getInstance().isModLoaded(id);
    }

    @Override public ConfigBackend configBackend() { return configBackend; }
}
