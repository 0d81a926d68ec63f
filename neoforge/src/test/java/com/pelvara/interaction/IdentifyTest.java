/*
 * Checks what the identify key captures and asks about, depending on what the player holds, looks
 * at, or hovers in a container. start points the builtin provider at an AiService and records each
 * context passed to the BuildItemContext listeners in seen. Before each test the history file is
 * deleted, auto attach is turned on, and the hands and look target are emptied. identify presses
 * the key, checks that the assistant window opened and returns a frame 300 ms later.
 */
package com.pelvara.interaction;

import com.pelvara.Game;
import com.pelvara.api.PelvaraEvents;
import com.pelvara.config.PelvaraConfig;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.AiService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The identify key: what it attaches, and that the window asks about it. */
class IdentifyTest {
    private static final String PRESET = "\"What is this item and what is it used for?\"";
    /**
     * Listeners only ever add, so the newest entry is the context from the latest capture.
     */
    private static final List<ItemContext> seen = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        Game.start();
        AiService ai = AiService.start("127.0.0.1", 0, null, List.of());
        PelvaraConfig.API_BUILTIN_URL.set("http://127.0.0.1:" + ai.port() + "/v1");
        PelvaraConfig.SHOW_DISCLAIMER.set(false);
        PelvaraEvents.addBuildItemContextListener(e -> seen.add(e.context()));
        Game.run("item minecraft:oak_planks Oak Planks", "item minecraft:stick Stick", "item minecraft:stone Stone",
                "entity minecraft:cow Cow",
                "recipe minecraft:crafting_shaped minecraft:stick 4 minecraft:oak_planks - minecraft:oak_planks -",
                "join");
    }

    @BeforeEach
    void nothingAround() throws Exception {
        // Deleting the history makes each window start with no earlier conversation in its frame.
        Files.deleteIfExists(Game.dir.resolve("config/pelvara/history.json"));
        PelvaraConfig.IDENTIFY_AUTO_ATTACH.set(true);
        Game.run("press escape", "hold minecraft:air", "look none");
    }

    private static String identify() {
        String opened = Game.run("key key.pelvara.identify_item", "tick");
        assertTrue(opened.contains("[screen] com.pelvara.client.gui.AssistantScreen"), opened);
        return Game.run("wait 300", "screen");
    }

    @Test
    void heldItemIsAskedAboutWithItsCardAndRecipeGrid() {
        Game.run("hold minecraft:stick 3");
        String frame = identify();
        // With auto attach on, the preset question about the held item is sent.
        assertTrue(frame.contains(PRESET), frame);
        // The item card shows the name and, below it, the mod and the held count of 3.
        assertTrue(frame.contains("\"Stick\"") && frame.contains("\"minecraft · x3\""), "item card");
        frame = Game.awaitScreen("Stand-in reply");
        // Items drawn at x 95 with oak planks and an arrow form the stick's recipe grid above the
        // reply.
        assertTrue(frame.contains("item 95,") && frame.contains("minecraft:oak_planks") && frame.contains("\"→\""),
                "recipe grid above the reply: " + frame);
        ItemContext captured = ItemContextBuilder.captureCurrent();
        // The context returned by captureCurrent is the very instance the listener received, not a
        // copy.
        assertSame(captured, seen.get(seen.size() - 1), "listeners see the captured context");
        assertEquals("minecraft:stick", captured.items().get(0).registryId());

        PelvaraConfig.SHOW_ITEM_CARDS.set(false);
        try {
            // Turning cards off hides the card on the next frame of the same window.
            assertFalse(Game.run("screen").contains("minecraft · x3"), "no item card while cards are off");
        } finally {
            PelvaraConfig.SHOW_ITEM_CARDS.set(true);
        }
    }

    @Test
    void withEmptyHandsTheBlockOrEntityLookedAt() {
        Game.run("look block minecraft:stone");
        assertTrue(identify().contains("\"Stone\""));
        // Escape closes the window before the look target changes, so identify opens it again.
        Game.run("press escape", "look entity minecraft:cow");
        assertTrue(identify().contains("\"Cow\""));
    }

    @Test
    void withAContainerOpenTheHoveredSlot() {
        // The mouse at 258,116 is over the container slot holding oak planks, and that hovered
        // slot is what is identified.
        Game.run("container minecraft:stone minecraft:oak_planks", "mouse 258 116");
        assertTrue(identify().contains("\"Oak Planks\""));
    }

    @Test
    void withNothingOrAutoAttachOffTheWindowOpensAndAsksNothing() {
        // With nothing held, looked at or hovered, the window opens without sending the preset
        // question.
        assertFalse(identify().contains(PRESET));
        // Listeners still receive the context, empty here.
        assertTrue(seen.get(seen.size() - 1).isEmpty());

        PelvaraConfig.IDENTIFY_AUTO_ATTACH.set(false);
        Game.run("press escape", "hold minecraft:stick");
        // With auto attach off, a held item is captured but no question is sent.
        assertFalse(identify().contains(PRESET));
        assertEquals("minecraft:stick", seen.get(seen.size() - 1).items().get(0).registryId());
    }
}
