/*
 * Immutable description of one item for the knowledge index; toPromptLine renders it as one line,
 * such as "- Stick [minecraft:stick] (来源模组: Minecraft) | 配方: line1 ; line2".
 */
package com.pelvara.knowledge;

import java.util.List;

/**
 * 单个物品的知识条目。
 * recipes 为合成/用途描述文本列表，由 KnowledgeCollector 生成。
 */
public record ItemKnowledge(
        String id,           // 注册表ID
        String displayName,  // 显示名
        String modId,        // 模组ID
        String modName,      // 模组显示名
        List<String> recipes // 合成/用途描述(可为空列表)
) {

    /** 格式化为单行文本，供AI上下文使用。 */
    public String toPromptLine() {
        StringBuilder sb = new StringBuilder();
        sb.append("- ").append(displayName).append(" [").append(id).append(']');
        // A null or blank modName, and a null or empty recipe list, are each left out of the line.
        if (modName != null && !modName.isBlank()) {
            sb.append(" (来源模组: ").append(modName).append(')');
        }
        if (recipes != null && !recipes.isEmpty()) {
            sb.append(" | 配方: ");
            sb.append(String.join(" ; ", recipes));
        }
        return sb.toString();
    }
}
