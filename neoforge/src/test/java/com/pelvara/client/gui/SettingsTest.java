/*
 * Exercises the settings screen opened by the mods command: tab switching, editing and saving to
 * the client TOML, layout clipping, reset, API key storage, vendor presets and the config folder
 * button. start joins with the disclaimer off, and each test starts from a closed screen by
 * pressing escape. Values are set directly through PelvaraConfig before opening the screen to give
 * the screen something to show or reset.
 */
package com.pelvara.client.gui;

import com.pelvara.Game;
import com.pelvara.config.PelvaraConfig;
import com.pelvara.util.ApiKeyStore;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SettingsTest {

    @BeforeAll
    static void start() throws Exception {
        Game.start();
        PelvaraConfig.SHOW_DISCLAIMER.set(false);
        Game.run("join");
    }

    @BeforeEach
    void closed() {
        Game.run("press escape");
    }

    @Test
    void tabsSwitchAndEditedFieldsSavedAreThereAfterARestart() throws Exception {
        assertTrue(Game.run("mods", "click Chat", "screen").contains("\"System prompt\""));
        // Three backspaces clear a three-character value before 0.3 is typed; switching to
        // Knowledge before saving checks that the unsaved edit survives the tab change.
        Game.run("click gui.pelvara.settings.entry.temperature", "press backspace", "press backspace",
                "press backspace", "type 0.3", "click Knowledge", "click Save & Close");
        // the tab switch keeps what was typed
        assertEquals(0.3, PelvaraConfig.CHAT_TEMPERATURE.get());
        // One backspace turns 0.3 into 0.; typing 4 gives 0.4, and the doubled space in the type
        // line appends " Be brief." to the system prompt.
        Game.run("mods", "click Chat", "click gui.pelvara.settings.entry.temperature", "press backspace",
                "type 4", "click gui.pelvara.settings.entry.system_prompt", "type  Be brief.", "click Save & Close");
        // Save & Close writes both values to the client TOML in the game folder.
        String file = Files.readString(Game.dir.resolve("config/pelvara-client.toml"));
        assertTrue(file.contains("temperature = 0.4") && file.contains("Be brief."), file);

        // A new JVM on the same folder must show 0.4 in the Chat tab, so it was read from the
        // file.
        String restarted = Game.restart("mods", "click Chat", "screen");
        assertTrue(restarted.contains("\"0.4\""), restarted);
        assertTrue(PelvaraConfig.CHAT_SYSTEM_PROMPT.get().startsWith(PelvaraConfig.CHAT_SYSTEM_PROMPT.getDefault()),
                "the whole prompt is kept, not only what fits a default-sized field");
    }

    @Test
    void fieldsScrolledOutOfTheContentAreaAreHiddenAndTakeNoClick() {
        Game.run("mods", "click Interaction");
        Minecraft.getInstance().gui.screen().init(640, 200); // a smaller window: the content area ends at 160
        assertFalse(Game.run("screen").contains("text 468,168 \"ON\""), "the fifth toggle is not drawn over the bottom bar");
        // 175 is below the content area's end at 160, so the click reaches Save & Close in the
        // bottom bar and closes the screen.
        assertTrue(Game.run("click 450 175").contains("[screen] none"), "Save & Close is pressed, not the toggle");
        // The toggle drawn there was not flipped by the click, so INCLUDE_RECIPES keeps its value.
        assertTrue(PelvaraConfig.INCLUDE_RECIPES.get());
    }

    @Test
    void resetRestoresTheTabsDefaults() {
        PelvaraConfig.CHAT_MAX_TOKENS.set(100);
        PelvaraConfig.CHAT_INCLUDE_ITEM_CONTEXT.set(false);
        assertTrue(Game.run("mods", "click Chat", "screen").contains("\"100\""));
        // Reset Defaults puts the Chat tab's max tokens back to 4096, both on screen and in the
        // config.
        assertTrue(Game.run("click Reset Defaults", "screen").contains("\"4096\""));
        assertEquals(4096, PelvaraConfig.CHAT_MAX_TOKENS.get());
        assertTrue(PelvaraConfig.CHAT_INCLUDE_ITEM_CONTEXT.get(), "a toggle is reset too");

        PelvaraConfig.API_PROVIDER_MODE.set("custom");
        // After escape the screen reopens on the tab where the provider choice lives, and Reset
        // there restores builtin.
        Game.run("press escape", "mods", "click Reset Defaults");
        assertEquals("builtin", PelvaraConfig.API_PROVIDER_MODE.get(), "and a choice");
    }

    @Test
    void typedApiKeyIsStoredObfuscatedAndTheBuiltinKeyIsNeverShown() {
        PelvaraConfig.API_PROVIDER_MODE.set("custom");
        String frame = Game.run("mods", "screen");
        // In custom mode the key field must be empty: no text drawn at the field's position at
        // 344,104 and no enc: value.
        assertFalse(frame.contains("text 344,104") || frame.contains("enc:"), "the key field shows no built-in key: " + frame);

        Game.run("click gui.pelvara.settings.entry.api_key", "type sk-mine", "click Save & Close");
        // A typed key is saved with the enc: prefix rather than as plain text.
        assertTrue(PelvaraConfig.API_KEY.get().startsWith("enc:"));
        // ApiKeyStore.resolve turns the saved value back into the typed key, which the reopened
        // screen shows below.
        assertEquals("sk-mine", ApiKeyStore.resolve(PelvaraConfig.API_KEY.get()));
        assertTrue(Game.run("mods", "screen").contains("\"sk-mine\""));
    }

    @Test
    void vendorButtonCyclesThePresets() {
        PelvaraConfig.API_PROVIDER_MODE.set("custom");
        PelvaraConfig.API_CUSTOM_URL.set("");
        // With an empty custom URL, the vendor button at 474,76 shows the first preset.
        assertTrue(Game.run("mods", "click 474 76", "screen").contains("\"Kimi (Moonshot)\""));
        // Clicking a preset moves to the next one and writes its base URL into API_CUSTOM_URL.
        assertTrue(Game.run("click Kimi (Moonshot)", "screen").contains("\"OpenAI\""));
        assertEquals("https://api.openai.com/v1", PelvaraConfig.API_CUSTOM_URL.get());
    }

    @Test
    void openConfigFolderOpensItOrSaysInChatWhyNot() {
        String out = Game.run("mods", "click Open config folder");
        assertTrue(Files.isDirectory(Game.dir.resolve("config/pelvara")));
        // Either the folder opened without an error, or the chat line names the folder it couldn't
        // open.
        assertTrue(out.contains("[chat] Couldn't open the folder " + Game.dir.resolve("config/pelvara"))
                || !out.contains("error"), out);
    }
}
