/*
 * Each build call reads its config values again, then grows the prompt in one StringBuilder. The
 * builder is posted in the event before toString is called, so anything appended to it through the
 * event is part of the returned text.
 */
package com.pelvara.ai.context;

import com.pelvara.api.PelvaraEvents;
import com.pelvara.config.PelvaraConfig;
import com.pelvara.interaction.ItemContext;
import com.pelvara.knowledge.ItemKnowledge;
import com.pelvara.knowledge.KnowledgeCollector;
import com.pelvara.knowledge.KnowledgeIndex;
import com.pelvara.platform.Platform;

import java.util.ArrayList;
import java.util.List;

/**
 * 构建系统提示词：配置的提示词 + 已加载模组 + （开启时）物品上下文与知识库条目，最后交给扩展监听者追加。
 */
public final class SystemPromptBuilder {

    private SystemPromptBuilder() {
    }

    public static String build(ItemContext ctx) {
        StringBuilder sb = new StringBuilder(PelvaraConfig.CHAT_SYSTEM_PROMPT.get());
        sb.append("\n\n已加载模组: ").append(String.join(", ", Platform.get().loadedMods()));

        // A null or empty context skips both the item text and the knowledge lookup, which leaves
        // only the configured prompt and the mod list.
        if (PelvaraConfig.CHAT_INCLUDE_ITEM_CONTEXT.get() && ctx != null && !ctx.isEmpty()) {
            sb.append("\n\n").append(ctx.toPromptText());
            List<String> lines = knowledgeLines(ctx);
            if (!lines.isEmpty()) {
                // The header is added only when at least one knowledge line was found.
                sb.append("\n\n[知识库]\n").append(String.join("\n", lines));
            }
        }

        PelvaraEvents.post(new PelvaraEvents.BuildSystemPrompt(sb));
        return sb.toString();
    }

    /** 按上下文物品检索知识条目，总数不超过注入上限；按开关去掉配方与来源模组。 */
    private static List<String> knowledgeLines(ItemContext ctx) {
        KnowledgeIndex index = KnowledgeCollector.current();
        int limit = PelvaraConfig.KNOWLEDGE_INJECT_LIMIT.get();
        List<ItemKnowledge> found = new ArrayList<>();
        // With no current index, found stays empty and the method returns no lines.
        if (index != null) {
            for (ItemContext.ItemInfo info : ctx.items()) {
                for (ItemKnowledge k : index.search(info.registryId(), limit)) {
                    // The limit caps the total across all context items, and contains drops an
                    // entry already picked for an earlier item. With a limit of 5 and two items
                    // that each return four new hits, all four from the first item and one from
                    // the second are kept.
                    if (found.size() < limit && !found.contains(k)) {
                        found.add(k);
                    }
                }
            }
        }
        boolean recipes = PelvaraConfig.INCLUDE_RECIPES.get();
        boolean modSource = PelvaraConfig.INCLUDE_MOD_SOURCE.get();
        List<String> lines = new ArrayList<>();
        for (ItemKnowledge k : found) {
            // A copy is built with modName set to null or recipes emptied, as the two switches
            // decide, so the entries held by the index are not changed here.
            lines.add(new ItemKnowledge(k.id(), k.displayName(), k.modId(),
                    modSource ? k.modName() : null,
                    recipes ? k.recipes() : List.of()).toPromptLine());
        }
        return lines;
    }
}
