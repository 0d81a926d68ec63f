// Stand-in for Minecraft's I18n: written from the mod's calls, not the game's code.
package net.minecraft.client.resources.language;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Translates keys with every {@code assets/<namespace>/lang/en_us.json} on the class path.
 * An unknown key shows as the key itself; arguments go through {@link String#format}.
 */
public final class I18n {
    private static volatile Map<String, String> table;

    private I18n() {
    }

    public static String get(String key, Object... args) {
        String pattern = table().getOrDefault(key, key);
        try {
            // With no arguments this stub returns the pattern unformatted, so "%%" stays doubled,
            // and it returns a bad pattern unchanged. Minecraft's I18n always formats and prefixes
            // a bad pattern with "Format error: ".
            return args.length == 0 ? pattern : String.format(pattern, args);
        } catch (RuntimeException e) {
            return pattern;
        }
    }

    private static Map<String, String> table() {
        if (table == null) {
            synchronized (I18n.class) {
                if (table == null) {
                    table = load();
                }
            }
        }
        return table;
    }

    /**
     * This stub reads only the en_us files, and only once. Minecraft uses the selected language,
     * with en_us as the fallback.
     */
    private static Map<String, String> load() {
        Map<String, String> map = new HashMap<>();
        try {
            for (URL root : Collections.list(I18n.class.getClassLoader().getResources("assets"))) {
                if ("jar".equals(root.getProtocol())) {
                    var conn = (JarURLConnection) root.openConnection();
                    try (var jar = conn.getJarFile()) {
                        for (var entry : Collections.list(jar.entries())) {
                            if (entry.getName().matches("assets/[^/]+/lang/en_us\\.json")) {
                                try (InputStream in = jar.getInputStream(entry)) {
                                    read(in, map);
                                }
                            }
                        }
                    }
                } else if ("file".equals(root.getProtocol())) {
                    try (Stream<Path> files = Files.list(Path.of(root.toURI()))) {
                        for (Path ns : files.toList()) {
                            Path lang = ns.resolve("lang/en_us.json");
                            if (Files.exists(lang)) {
                                try (InputStream in = Files.newInputStream(lang)) {
                                    read(in, map);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the language files", e);
        }
        return map;
    }

    private static void read(InputStream in, Map<String, String> map) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                map.put(e.getKey(), e.getValue().getAsString());
            }
        }
    }
}
