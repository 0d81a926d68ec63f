/*
 * Checks the text SystemPromptBuilder assembles from the configured base prompt, the loaded-mods
 * line, an item context and matching knowledge lines. world registers three items and a stick
 * recipe, joins, and waits for KnowledgeCollector to finish. That way every test has an index to
 * draw knowledge lines from. defaults restores the four switches that the tests change, and STICK
 * is a shared context holding one held stick.
 */
package com.pelvara.ai.context;

import com.pelvara.Game;
import com.pelvara.api.PelvaraEvents;
import com.pelvara.config.PelvaraConfig;
import com.pelvara.interaction.ItemContext;
import com.pelvara.knowledge.KnowledgeCollector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SystemPromptBuilderTest {
    private static final ItemContext STICK = new ItemContext();

    @BeforeAll
    static void world() throws Exception {
        Game.start();
        Game.run("item minecraft:oak_planks Oak Planks", "item minecraft:stick Stick",
                "item minecraft:sticky_piston Sticky Piston",
                "recipe minecraft:crafting_shaped minecraft:stick 4 minecraft:oak_planks - minecraft:oak_planks -",
                "join");
        // Joining makes the recipes known to the level; the join on the future ensures the index
        // is built before the first prompt asks it.
        KnowledgeCollector.loadAsync(Minecraft.getInstance().level).join();
        STICK.addItem(new ItemContext.ItemInfo("minecraft:stick", "Stick", "minecraft", 1, ""));
        STICK.setSourceDescription("手持");
    }

    @BeforeEach
    void defaults() {
        PelvaraConfig.CHAT_INCLUDE_ITEM_CONTEXT.set(true);
        PelvaraConfig.INCLUDE_RECIPES.set(true);
        PelvaraConfig.INCLUDE_MOD_SOURCE.set(true);
        PelvaraConfig.KNOWLEDGE_INJECT_LIMIT.set(8);
    }

    @Test
    void itemContextAndItsKnowledgeOnlyWhileEnabled() {
        String prompt = SystemPromptBuilder.build(STICK);
        assertTrue(prompt.startsWith(PelvaraConfig.CHAT_SYSTEM_PROMPT.get()));
        assertTrue(prompt.contains("已加载模组: minecraft@stand-in, neoforge@stand-in, pelvara@1.0.0"), prompt);
        assertTrue(prompt.contains(STICK.toPromptText()));
        // A knowledge line carries name, id, the mod's display name and each recipe written as
        // ingredients -> count x result.
        assertTrue(prompt.contains("- Stick [minecraft:stick] (来源模组: Minecraft) | 配方: crafting_shaped:Oak Planks + Oak Planks -> 4x Stick"), prompt);

        ItemContext two = new ItemContext();
        two.addItem(new ItemContext.ItemInfo("minecraft:stick", "Stick", "minecraft", 1, ""));
        two.addItem(new ItemContext.ItemInfo("minecraft:sticky_piston", "Sticky Piston", "minecraft", 2, ""));
        // Items are numbered one per line; the stick with count 1 has no quantity field, while the
        // sticky piston with count 2 does.
        assertTrue(SystemPromptBuilder.build(two).contains("\n1. Stick (注册表ID: minecraft:stick, 模组: minecraft)\n"
                + "2. Sticky Piston (注册表ID: minecraft:sticky_piston, 模组: minecraft, 数量: 2)\n"), "one item a line");

        PelvaraConfig.CHAT_INCLUDE_ITEM_CONTEXT.set(false);
        String off = SystemPromptBuilder.build(STICK);
        // With item context off, neither the context block nor the stick's knowledge line is
        // added.
        assertFalse(off.contains("[物品上下文]") || off.contains("[minecraft:stick]"), off);
        // An empty context has nothing to look up, so the knowledge section is left out entirely.
        assertFalse(SystemPromptBuilder.build(new ItemContext()).contains("[知识库]"));
    }

    @Test
    void knowledgeLinesKeepTheLimitExactIdFirst() {
        PelvaraConfig.KNOWLEDGE_INJECT_LIMIT.set(1);
        String prompt = SystemPromptBuilder.build(STICK);
        // The query matches both stick and sticky_piston, so a limit of 1 keeps just one line, and
        // it is the exact id.
        assertEquals(1, prompt.lines().filter(l -> l.startsWith("- ")).count(), prompt);
        assertTrue(prompt.contains("- Stick [minecraft:stick]"));
    }

    @Test
    void recipeAndModSourceSwitches() {
        PelvaraConfig.INCLUDE_RECIPES.set(false);
        PelvaraConfig.INCLUDE_MOD_SOURCE.set(false);
        // Index 1 of the split is everything after the knowledge header.
        String knowledge = SystemPromptBuilder.build(STICK).split("\\[知识库]")[1];
        assertTrue(knowledge.contains("- Stick [minecraft:stick]\n"), knowledge);
        assertFalse(knowledge.contains("配方") || knowledge.contains("来源模组"), knowledge);
    }

    @Test
    void listenersAppendToThePrompt() {
        // The listener gets the prompt builder after the built-in parts, so what it appends ends
        // the prompt.
        PelvaraEvents.addBuildSystemPromptListener(e -> e.prompt().append("\n插件信息：test"));
        assertTrue(SystemPromptBuilder.build(new ItemContext()).endsWith("\n插件信息：test"));
    }
}
