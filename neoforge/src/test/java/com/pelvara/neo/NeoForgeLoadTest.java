/*
 * Calls Game.start once for the whole class with standard error captured, then drives the running
 * game with command lines through Game.run and Game.restart and checks what they print. The first
 * test checks what loading set up: the load message, exactly the two key mappings in this order
 * under a single category, and the screens opened by the mods and join commands. The second saves
 * a changed timeout, checks the config file holds it, and checks the settings screen shows it
 * after a restart.
 */
package com.pelvara.neo;

import com.pelvara.Game;
import com.pelvara.client.input.KeyBindings;
import com.pelvara.config.PelvaraConfig;
import com.pelvara.platform.Platform;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NeoForgeLoadTest {
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @BeforeAll
    static void start() throws Exception {
        PrintStream err = System.err;
        // Capture has to be in place before Game.start writes the load message, and the finally
        // puts the real stream back even if starting throws, so later output is not swallowed.
        System.setErr(new PrintStream(log, true));
        try {
            Game.start();
        } finally {
            System.setErr(err);
        }
    }

    @Test
    void loaderBuildsTheModWhichRegistersKeysConfigScreenAndTick() {
        assertTrue(log.toString().contains("Pelvara AI Assistant loaded (NeoForge)."), log.toString());
        var options = Minecraft.getInstance().options;
        assertEquals(java.util.List.of(KeyBindings.OPEN_ASSISTANT, KeyBindings.IDENTIFY_ITEM), options.keyMappings);
        assertEquals(java.util.List.of(KeyBindings.CATEGORY), options.keyCategories);
        assertEquals(KeyBindings.CATEGORY, KeyBindings.IDENTIFY_ITEM.getCategory());

        assertTrue(Game.run("mods").contains("[screen] com.pelvara.client.gui.SettingsScreen"));
        // the client tick reaches PelvaraClient.tick: joining shows the disclaimer at the next tick
        assertTrue(Game.run("press escape", "join", "tick").contains("[screen] com.pelvara.client.gui.DisclaimerScreen"));
    }

    @Test
    void savedValueIsReadBackAfterARestart() throws Exception {
        assertTrue(Platform.get() instanceof NeoPlatform);
        PelvaraConfig.API_TIMEOUT_SECONDS.set(77);
        PelvaraConfig.save();
        assertTrue(Files.readString(Game.dir.resolve("config/pelvara-client.toml")).contains("timeoutSeconds = 77"));
        String settings = Game.restart("mods", "screen");
        assertTrue(settings.contains("\"77\""), settings);
    }
}
