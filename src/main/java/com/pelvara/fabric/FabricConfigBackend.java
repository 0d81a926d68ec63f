/*
 * Every handle from define reads and writes one shared JSON tree. A get decodes the current entry
 * with Gson each time, and a set replaces that entry. A set is therefore seen at once by get, but
 * it reaches the file only when save runs. The tree is loaded from disk once, on first use by any
 * handle or by save.
 */
package com.pelvara.fabric;

import com.pelvara.Pelvara;
import com.pelvara.config.ConfigBackend;
import com.pelvara.config.ConfigValue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** {@link ConfigBackend}：按 类目 → 配置项 存入配置目录下的一个 JSON 文件；首次使用时读取一次，{@link #save()} 时写回。 */
public final class FabricConfigBackend implements ConfigBackend {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final Path file;
    private JsonObject root;

    public FabricConfigBackend(Path file) {
        this.file = file;
    }

    private synchronized JsonObject root() {
        if (root == null) {
            root = new JsonObject();
            // The empty tree is assigned first so that a missing file, unreadable text or a
            // top-level value that is not an object all leave the defaults in force. A later save
            // writes this tree over such a file.
            try {
                if (Files.exists(file)) {
                    root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                }
            } catch (Exception e) {
                Pelvara.LOGGER.warn("Pelvara: 读取配置失败，使用默认值: {}", file, e);
            }
        }
        return root;
    }

    private synchronized JsonObject section(String category) {
        // A category that is missing, or that holds a non-object such as "chat": 5, is replaced by
        // an empty object.
        if (!root().has(category) || !root().get(category).isJsonObject()) {
            root().add(category, new JsonObject());
        }
        return root().getAsJsonObject(category);
    }

    @Override
    public <T> ConfigValue<T> define(String category, String name, T def, Class<T> type) {
        return new ConfigValue<>() {
            @Override public T get() {
                try {
                    // A missing name gives null and therefore the default. A value of the wrong
                    // type, such as "abc" for an Integer, throws and also gives the default.
                    T v = GSON.fromJson(section(category).get(name), type);
                    return v == null ? def : v;
                } catch (Exception ex) {
                    return def;
                }
            }

            @Override public void set(T value) { section(category).add(name, GSON.toJsonTree(value)); }

            @Override public T getDefault() { return def; }
        };
    }

    @Override
    public synchronized void save() {
        try {
            // Failures here are only logged, so the in-memory values stay in effect even when the
            // file was not written.
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(root()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Pelvara.LOGGER.warn("Pelvara: 保存配置失败: {}", file, e);
        }
    }
}
