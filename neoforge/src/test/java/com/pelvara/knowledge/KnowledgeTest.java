/*
 * Checks the knowledge index that KnowledgeCollector builds from registered items and recipes, a
 * knowledge source and a scan listener. It also covers the recipe grids RecipeLookup offers for
 * shaped recipes, search order, rebuilding on a new world, and discarding invalidated builds.
 * world fills the game with items and recipes, excludes the hidden mod, turns JSON export on and
 * waits for the first build. Each later test reads KnowledgeCollector.current(), so the tests that
 * replace or clear the index build it again before ending.
 */
package com.pelvara.knowledge;

import com.pelvara.Game;
import com.pelvara.api.PelvaraEvents;
import com.pelvara.config.PelvaraConfig;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import standin.AiService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KnowledgeTest {
    private static final String P = "minecraft:oak_planks";

    @BeforeAll
    static void world() throws Exception {
        Game.start();
        PelvaraConfig.SHOW_DISCLAIMER.set(false);
        // The surrounding spaces and trailing empty entry check that the list is trimmed, leaving
        // only hidden excluded.
        PelvaraConfig.KNOWLEDGE_EXCLUDED_MODS.set(" hidden , ");
        PelvaraConfig.KNOWLEDGE_EXPORT_JSON.set(true);
        // The listener adds its own entry to each scan's results.
        PelvaraEvents.addKnowledgeScanListener(e -> e.results().add(
                new ItemKnowledge("listener:entry", "Entry", "listener", "Listener", List.of())));
        // Each recipe line lists result, count and row-major cells, - marking an empty cell: the
        // chest is 3x3 with an empty centre, the bed six cells and hidden:thing one cell.
        Game.run("item minecraft:sticky_piston Sticky Piston", "item minecraft:stick Stick",
                "item " + P + " Oak Planks", "item minecraft:oak_log Oak Log", "item minecraft:chest Chest",
                "item minecraft:bed Bed", "item hidden:thing Thing",
                "recipe minecraft:crafting_shaped minecraft:stick 4 " + P + " - " + P + " -",
                "recipe minecraft:crafting_shaped minecraft:chest 1 " + P + " " + P + " " + P + " " + P + " - "
                        + P + " " + P + " " + P + " " + P,
                "recipe minecraft:crafting_shapeless " + P + " 4 minecraft:oak_log",
                "recipe minecraft:crafting_shaped minecraft:bed 1 " + P + " " + P + " " + P + " " + P + " " + P + " " + P,
                "recipe minecraft:crafting_shaped hidden:thing 1 " + P,
                "join", "tick");
        // Waiting for the build means every test starts with a complete index.
        KnowledgeCollector.loadAsync(Minecraft.getInstance().level).join();
    }

    @Test
    void itemsRecipesAndOtherSourcesAreCollectedAndExported() throws Exception {
        KnowledgeIndex index = KnowledgeCollector.current();
        ItemKnowledge stick = index.byId("minecraft:stick");
        // A recipe is stored as its type, the ingredient names, and count x result.
        assertEquals(List.of("crafting_shaped:Oak Planks + Oak Planks -> 4x Stick"), stick.recipes());
        assertEquals("Minecraft", stick.modName());
        assertEquals(List.of("crafting_shapeless:Oak Log -> 4x Oak Planks"), index.byId(P).recipes());
        // hidden:thing is registered and has a recipe, but its mod is excluded, so it has no
        // entry.
        assertNull(index.byId("hidden:thing"), "excluded mods are left out");
        assertNotNull(index.byId("othermod:manual"), "an IPelvaraKnowledgeSource's entry");
        assertNotNull(index.byId("listener:entry"), "a KnowledgeScan listener's entry");
        String json = Files.readString(Game.dir.resolve("config/pelvara/knowledge.json"));
        // The export lists the same entry count as the index, including entries from other
        // sources.
        assertTrue(json.contains("\"count\": " + index.size()) && json.contains("\"id\": \"othermod:manual\""), json);
    }

    @Test
    void recipeGridKeepsOnlyTwoByTwoAndThreeByThree() {
        RecipeLookup.Grid chest = RecipeLookup.findShaped("minecraft:chest").orElseThrow();
        assertEquals(3, chest.width());
        // Slot 4 is the centre of a row-major 3x3 grid, left empty by the -.
        assertTrue(chest.slots().get(4).isEmpty());
        assertEquals("Oak Planks", chest.slots().get(8).getHoverName().getString());
        RecipeLookup.Grid stick = RecipeLookup.findShaped("minecraft:stick").orElseThrow();
        assertEquals(2, stick.height());
        // The four stick cells fill a 2x2 grid row by row, so planks sit in slots 0 and 2 and
        // slots 1 and 3 are empty.
        assertEquals(List.of(false, true, false, true), stick.slots().stream().map(ItemStack::isEmpty).toList());
        assertEquals(4, stick.result().getCount());
        // The oak planks recipe has a single cell and the bed six, so neither gives a 2x2 or 3x3
        // grid.
        assertTrue(RecipeLookup.findShaped(P).isEmpty(), "one cell");
        assertTrue(RecipeLookup.findShaped("minecraft:bed").isEmpty(), "six cells");
    }

    @Test
    void searchPutsTheExactIdFirstAndKeepsTheLimit() {
        KnowledgeIndex index = KnowledgeCollector.current();
        // An exact id ranks its own entry first.
        assertEquals("minecraft:stick", index.search("minecraft:stick", 5).get(0).id());
        assertEquals(List.of("minecraft:sticky_piston", "minecraft:stick"),
                index.search("STICK", 5).stream().map(ItemKnowledge::id).toList());
        // The limit caps results even when more entries match, here 2 of the many minecraft items.
        assertEquals(2, index.search("minecraft", 2).size());
        // A blank query returns nothing.
        assertTrue(index.search(" ", 2).isEmpty());
    }

    @Test
    void aNewWorldRebuildsTheKnowledgeAndTheRecipeGrids() {
        String piston = "minecraft:sticky_piston";
        // No shaped sticky piston recipe exists before the world below adds one.
        assertTrue(RecipeLookup.findShaped(piston).isEmpty());
        Game.run("leave", "recipe minecraft:crafting_shaped " + piston + " 1 " + P + " " + P + " " + P + " " + P,
                "join", "tick");
        // Leaving and joining with the new recipe, then building again, picks it up in both the
        // index and the grids.
        KnowledgeIndex index = KnowledgeCollector.loadAsync(Minecraft.getInstance().level).join();
        assertEquals(List.of("crafting_shaped:Oak Planks + Oak Planks + Oak Planks + Oak Planks -> 1x Sticky Piston"),
                index.byId(piston).recipes());
        // Four plank cells give a 2x2 grid, so the width is 2.
        assertEquals(2, RecipeLookup.findShaped(piston).orElseThrow().width());
    }

    @Test
    void aBuildInvalidatedBeforeItEndsIsNotServed() {
        CompletableFuture<KnowledgeIndex> build;
        synchronized (KnowledgeCollector.class) { // the build waits for this lock, so it ends after the invalidation
            KnowledgeCollector.invalidate();
            build = KnowledgeCollector.loadAsync(Minecraft.getInstance().level);
            KnowledgeCollector.invalidate();
        }
        // The build started between the two invalidations finishes after the second one and must
        // not become current.
        build.join();
        assertNull(KnowledgeCollector.current());
        // The index is rebuilt so tests run afterwards still find one.
        KnowledgeCollector.loadAsync(Minecraft.getInstance().level).join();
    }

    @Test
    void settingsRebuildShowsTheNewCount() {
        int before = KnowledgeCollector.current().size();
        // The Knowledge tab shows the index size as N items.
        assertTrue(Game.run("mods", "click Knowledge", "screen").contains("\"" + before + " items\""));
        Game.run("item minecraft:torch Torch", "click Rebuild knowledge base");
        // Rebuild counts the newly registered torch, so the shown count grows by one.
        Game.awaitScreen("\"" + (before + 1) + " items\"");
        Game.run("press escape");
    }

    @Test
    void systemPromptSentHoldsTheAskedItemsKnowledgeLine() throws Exception {
        AiService ai = AiService.start("127.0.0.1", 0, null, List.of());
        try {
            PelvaraConfig.API_BUILTIN_URL.set("http://127.0.0.1:" + ai.port() + "/v1");
            StringBuilder out = new StringBuilder(Game.run("hold minecraft:stick", "key key.pelvara.identify_item", "tick"));
            // Polls up to 50 times 100 ms until the service has logged the chat request.
            for (int i = 0; i < 50 && !out.toString().contains("POST /v1/chat/completions"); i++) {
                out.append(Game.run("wait 100"));
            }
            assertTrue(out.toString().contains("[知识库]\\n- Stick [minecraft:stick] (来源模组: Minecraft) | 配方: "
                    + "crafting_shaped:Oak Planks + Oak Planks -\\u003e 4x Stick"), out.toString());
        } finally {
            Game.run("press escape");
            ai.stop();
        }
    }
}
