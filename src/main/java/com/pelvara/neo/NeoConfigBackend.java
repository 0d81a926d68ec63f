/*
 * Adapts the shared config API to NeoForge: each define call adds one typed entry under its
 * section to a single builder and returns a wrapper. The first spec() call builds the spec once,
 * so every define must come before it.
 */
package com.pelvara.neo;

import com.pelvara.config.ConfigBackend;
import com.pelvara.config.ConfigValue;

import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/** {@link ConfigBackend} that builds NeoForge's {@link ModConfigSpec}. */
public final class NeoConfigBackend implements ConfigBackend {
    private static final NeoConfigBackend INSTANCE = new NeoConfigBackend();
    public static NeoConfigBackend instance() { return INSTANCE; }

    private final ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
    private final Map<String, ModConfigSpec.ConfigValue<?>> all = new LinkedHashMap<>();
    private ModConfigSpec spec;
    private NeoConfigBackend() {}

    @SuppressWarnings("unchecked")
    @Override
    public <T> ConfigValue<T> define(String section, String key, T def, Class<T> type) {
        // Nests the key under the section; the pop below returns to the root so the next define
        // starts at top level.
        builder.push(section);
        ModConfigSpec.ConfigValue<T> cv;
        // Picks the builder overload by class name; any type other than Integer, Double or Boolean
        // goes to the String branch.
        switch (type.getSimpleName()) {
            case "Integer" -> cv = (ModConfigSpec.ConfigValue<T>) builder.define(key, (Integer) def);
            case "Double"  -> cv = (ModConfigSpec.ConfigValue<T>) builder.define(key, (Double) def);
            case "Boolean" -> cv = (ModConfigSpec.ConfigValue<T>) builder.define(key, (Boolean) def);
            default        -> cv = (ModConfigSpec.ConfigValue<T>) builder.define(key, (String) def);
        }
        builder.pop();
        // Stored as section.key, for example general.enabled; a repeated pair replaces the earlier
        // entry.
        all.put(section + "." + key, cv);
        return new NeoConfigValue<>(cv);
    }

    @Override
    public void save() {
        spec().save();
    }

    public ModConfigSpec spec() {
        if (spec == null) spec = builder.build();
        return spec;
    }

    /**
     * Forwards get, getDefault and set straight to the NeoForge value.
     */
    private record NeoConfigValue<T>(ModConfigSpec.ConfigValue<T> delegate) implements ConfigValue<T> {
        @Override public T get() { return delegate.get(); }
        @Override public T getDefault() { return delegate.getDefault(); }
        @Override public void set(T value) { delegate.set(value); }
    }
}
