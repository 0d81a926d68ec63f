/*
 * Keeps chat messages as a JSON array of Entry records in a history.json file under a pelvara
 * folder of the platform config directory. load treats a missing file, a JSON null and any read or
 * parse error as a new empty list. save keeps only the newest entries and overwrites the whole
 * file.
 */
package com.pelvara.util;

import com.pelvara.platform.Platform;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class ChatHistoryStore {
    private static final Gson GSON = new Gson();
    /**
     * This path is resolved once, when the class initialises. Any first use of the class therefore
     * needs a Platform implementation, and without one the class fails to initialise.
     */
    private static final Path FILE =
            Platform.get().configDir().resolve("pelvara").resolve("history.json");
    private static final int MAX_ENTRIES = 200; // 超出后丢弃最旧条目
    private static final Type TYPE = new TypeToken<List<Entry>>() {}.getType();

    public record ItemCard(String registryId, String displayName, String modId, int count, String info) {}

    public record Entry(String role, String text, List<String> images,
                        List<ItemCard> items, List<String> suggestions, List<String> commands) {}

    private ChatHistoryStore() {
    }

    public static List<Entry> load() {
        try {
            if (!Files.exists(FILE)) {
                return new ArrayList<>();
            }
            String json = Files.readString(FILE, StandardCharsets.UTF_8);
            List<Entry> list = GSON.fromJson(json, TYPE);
            return list == null ? new ArrayList<>() : list;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public static void save(List<Entry> entries) {
        try {
            // For example, 250 entries give subList(50, 250), which keeps the last 200. The copy
            // stops the saved list from being a view of the caller's list.
            List<Entry> capped = entries.size() > MAX_ENTRIES
                    ? new ArrayList<>(entries.subList(entries.size() - MAX_ENTRIES, entries.size()))
                    : entries;
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, GSON.toJson(capped), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // 历史持久化失败不影响主流程
        }
    }
}
