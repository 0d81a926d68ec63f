/*
 * Holds the items gathered by one in-game capture, together with a label for where they came from,
 * and renders them as a numbered text block; a context with no items renders as an empty string.
 */
package com.pelvara.interaction;

import java.util.ArrayList;
import java.util.List;

/**
 * 从游戏内交互(手持/视线/界面)收集到的物品上下文。
 * 一次采集可包含多个物品，统一格式化后拼入提问前缀。
 */
public final class ItemContext {

    /** 单个物品的信息。 */
    public record ItemInfo(
            String registryId,      // 注册表ID, 如 minecraft:stick
            String displayName,     // 本地化显示名
            String modId,           // 所属模组ID
            int count,
            String nbtSummary       // NBT摘要(可能为空)
    ) {}

    private final List<ItemInfo> items = new ArrayList<>();
    private String sourceDescription = "";

    public void addItem(ItemInfo info) {
        items.add(info);
    }

    public void setSourceDescription(String desc) {
        this.sourceDescription = desc;
    }

    /**
     * Returns the live list, not a copy, so callers that add to it change this context.
     */
    public List<ItemInfo> items() {
        return items;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public String sourceDescription() {
        return sourceDescription;
    }

    /** 将物品上下文格式化为可读文本，拼入提问前缀。 */
    public String toPromptText() {
        if (items.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // For one stack of 4 sticks from minecraft this gives the header line, then "1. Stick
        // (注册表ID: minecraft:stick, 模组: minecraft, 数量: 4)"; entries are separated by newlines, with
        // no trailing newline.
        sb.append("[物品上下文] 来源: ").append(sourceDescription).append('\n');
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append('\n');
            }
            ItemInfo it = items.get(i);
            sb.append(i + 1).append(". ").append(it.displayName())
                    .append(" (注册表ID: ").append(it.registryId());
            if (it.modId() != null && !it.modId().isBlank()) {
                sb.append(", 模组: ").append(it.modId());
            }
            // A count of 1 or less is left out, so only stacks above 1 show a quantity.
            if (it.count() > 1) {
                sb.append(", 数量: ").append(it.count());
            }
            if (it.nbtSummary() != null && !it.nbtSummary().isBlank()) {
                sb.append(", NBT: ").append(it.nbtSummary());
            }
            sb.append(')');
        }
        return sb.toString();
    }
}
