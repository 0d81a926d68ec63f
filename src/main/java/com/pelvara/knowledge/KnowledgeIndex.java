/*
 * Wraps a list of ItemKnowledge with an id map for direct lookups, and keeps the original order
 * for searching and mod filtering; the class itself adds nothing after construction.
 */
package com.pelvara.knowledge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 知识索引：按ID查找与关键字搜索。 */
public final class KnowledgeIndex {

    private final Map<String, ItemKnowledge> byId = new HashMap<>();
    private final List<ItemKnowledge> all = new ArrayList<>();

    public KnowledgeIndex(List<ItemKnowledge> items) {
        all.addAll(items);
        // For a duplicate id the later entry wins in byId, while both stay in all.
        for (ItemKnowledge k : items) {
            byId.put(k.id(), k);
        }
    }

    public int size() {
        return all.size();
    }

    public ItemKnowledge byId(String id) {
        return id == null ? null : byId.get(id);
    }

    public List<ItemKnowledge> all() {
        return all;
    }

    /** 关键字搜索：匹配ID或显示名(不区分大小写)，最多返回limit条。 */
    public List<ItemKnowledge> search(String query, int limit) {
        if (query == null || query.isBlank()) {
            return List.of();
        }
        String q = query.trim().toLowerCase();
        List<ItemKnowledge> out = new ArrayList<>();
        // 精确ID优先
        ItemKnowledge exact = byId.get(q);
        if (exact != null) {
            out.add(exact);
        }
        for (ItemKnowledge k : all) {
            // The limit is checked before each scanned candidate but after the exact match, so
            // limit 0 still returns the exact hit when there is one.
            if (out.size() >= limit) {
                break;
            }
            if (out.contains(k)) {
                continue;
            }
            // Substring match: "stick" finds minecraft:stick and any display name containing it,
            // such as Sticky Piston.
            if (k.id().toLowerCase().contains(q) || k.displayName().toLowerCase().contains(q)) {
                out.add(k);
            }
        }
        return out;
    }

    /** 按模组过滤。 */
    public List<ItemKnowledge> byModId(String modId) {
        // modId must not be null.
        return all.stream().filter(k -> modId.equals(k.modId())).toList();
    }
}
