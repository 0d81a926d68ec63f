// Stand-in for Minecraft's Registry: written from the mod's calls, not the game's code.
package net.minecraft.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * Values by id, in registration order. A lookup of an unknown id gives the default value
 * (null when there is none). Each registration publishes fresh maps, so readers on other
 * threads never see one half-written.
 */
public final class Registry<T> {
    private final T defaultValue;
    private volatile Map<Identifier, T> byId = Map.of();
    private volatile Map<T, Identifier> byValue = Map.of();

    public Registry(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public synchronized T register(Identifier id, T value) {
        Map<Identifier, T> ids = new LinkedHashMap<>(byId);
        Map<T, Identifier> values = new HashMap<>(byValue);
        values.remove(ids.put(id, value));
        values.put(value, id);
        byId = Collections.unmodifiableMap(ids);
        byValue = Collections.unmodifiableMap(values);
        return value;
    }

    public Identifier getKey(T value) {
        return byValue.get(value);
    }

    public T getValue(Identifier id) {
        return byId.getOrDefault(id, defaultValue);
    }

    public Set<Identifier> keySet() {
        return byId.keySet();
    }
}
