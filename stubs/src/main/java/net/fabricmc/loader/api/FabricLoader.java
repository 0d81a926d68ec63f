// Stand-in for Fabric's FabricLoader: written from the mod's calls, not Fabric's code.
package net.fabricmc.loader.api;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;

/** The loader: the game's folders, and the mods of every {@code fabric.mod.json} on the class path. */
public final class FabricLoader {
    private static FabricLoader instance;
    private final List<ModContainer> mods = new ArrayList<>();

    private FabricLoader() {
        mods.add(new ModContainer(new ModMetadata("minecraft", "Minecraft", "stand-in"), Map.of()));
        mods.add(new ModContainer(new ModMetadata("fabricloader", "Fabric Loader", "stand-in"), Map.of()));
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = new Gson().fromJson(reader, JsonObject.class);
                    String id = json.get("id").getAsString();
                    Map<String, List<String>> entrypoints = new HashMap<>();
                    if (json.has("entrypoints")) {
                        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("entrypoints").entrySet()) {
                            List<String> classes = new ArrayList<>();
                            e.getValue().getAsJsonArray().forEach(c -> classes.add(c.getAsString()));
                            entrypoints.put(e.getKey(), classes);
                        }
                    }
                    String name = json.has("name") ? json.get("name").getAsString() : id;
                    mods.add(new ModContainer(new ModMetadata(id, name, json.get("version").getAsString()), entrypoints));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the mods' fabric.mod.json", e);
        }
    }

    public static synchronized FabricLoader getInstance() {
        if (instance == null) {
            instance = new FabricLoader();
        }
        return instance;
    }

    public Path getGameDir() {
        return Minecraft.getInstance().gameDirectory;
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }

    public Collection<ModContainer> getAllMods() {
        return mods;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return mods.stream().filter(m -> m.getMetadata().getId().equals(id)).findFirst();
    }

    public boolean isModLoaded(String id) {
        return getModContainer(id).isPresent();
    }

    /** Builds every mod's entrypoint classes of this key, in mod order. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (ModContainer mod : mods) {
            // Each entry must be a plain class name, built with its no-argument constructor in
            // this stub. Fabric Loader also accepts adapter objects and field or method
            // references.
            for (String className : mod.getEntrypoints(key)) {
                try {
                    out.add(type.cast(Class.forName(className, true, FabricLoader.class.getClassLoader())
                            .getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create entrypoint " + className, e);
                }
            }
        }
        return out;
    }
}
