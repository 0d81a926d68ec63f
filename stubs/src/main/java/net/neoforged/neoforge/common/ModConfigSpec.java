// Stand-in for NeoForge's ModConfigSpec: written from the mod's calls, not NeoForge's code.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * A config's values, defined with a {@link Builder}. Until the file is loaded every value is its
 * default; {@link #save()} writes the current values to the file.
 */
public final class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private CommentedFileConfig file;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /** Reads the TOML file, keeps the values whose type fits, and writes it back complete. */
    public synchronized void load(Path path) {
        try {
            Files.createDirectories(path.getParent());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create " + path.getParent(), e);
        }
        file = CommentedFileConfig.builder(path, TomlFormat.instance()).preserveInsertionOrder().sync().build();
        file.load();
        for (ConfigValue<?> v : values) {
            v.read(file.get(v.path));
        }
        save();
    }

    public synchronized void save() {
        if (file == null) {
            return;
        }
        for (ConfigValue<?> v : values) {
            file.set(v.path, v.get());
        }
        file.save();
    }

    public static final class Builder {
        private final List<String> prefix = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        public Builder push(String section) {
            prefix.add(section);
            return this;
        }

        public Builder pop() {
            prefix.remove(prefix.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            List<String> path = new ArrayList<>(prefix);
            path.add(name);
            ConfigValue<T> value = new ConfigValue<>(path, defaultValue);
            values.add(value);
            return value;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }

    public static final class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private volatile T value;

        private ConfigValue(List<String> path, T defaultValue) {
            this.path = List.copyOf(path);
            this.defaultValue = defaultValue;
        }

        public T get() {
            T v = value;
            return v == null ? defaultValue : v;
        }

        public void set(T value) {
            this.value = value;
        }

        public T getDefault() {
            return defaultValue;
        }

        /** Takes a value read from the file when it has the default's type (TOML numbers widened or narrowed). */
        @SuppressWarnings("unchecked")
        private void read(Object raw) {
            Object v = raw;
            if (defaultValue instanceof Integer && raw instanceof Number n) {
                v = n.intValue();
            } else if (defaultValue instanceof Double && raw instanceof Number n) {
                v = n.doubleValue();
            }
            value = defaultValue.getClass().isInstance(v) ? (T) v : null;
        }
    }
}
