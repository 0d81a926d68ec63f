/*
 * Boots the game once into a temporary game folder and checks, through Main.exec command lines,
 * what the Fabric client entrypoint wires up. Those are the platform object, the two key mappings,
 * the tick hook and the Mod Menu settings factory. The second test writes a config value, then
 * launches a second JVM with the same class path on the same folder. It feeds that JVM commands on
 * stdin and reads its merged output, which proves the value is read back from disk. Both tests use
 * the static folder made in start, so that setup must run first.
 */
package com.pelvara.fabric;

import com.pelvara.client.input.KeyBindings;
import com.pelvara.config.PelvaraConfig;
import com.pelvara.platform.Platform;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FabricLoadTest {
    private static Path dir;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("pelvara-fabric");
        Main.start(dir);
    }

    @Test
    void clientEntrypointLoadsConfigRegistersKeysAndTickAndModMenuOpensSettings() {
        assertTrue(Platform.get() instanceof FabricPlatform);
        // Comparing the whole list pins both that these are the only mappings and that
        // OPEN_ASSISTANT is registered before IDENTIFY_ITEM.
        assertEquals(java.util.List.of(KeyBindings.OPEN_ASSISTANT, KeyBindings.IDENTIFY_ITEM),
                Minecraft.getInstance().options.keyMappings);
        // the tick hook reaches PelvaraClient.tick: joining shows the disclaimer at the next tick
        assertTrue(Main.exec("join", "tick").contains("[screen] com.pelvara.client.gui.DisclaimerScreen"));
        // Mod Menu's factory gives the settings over the open screen, which closing returns to
        assertTrue(Main.exec("mods").contains("[screen] com.pelvara.client.gui.SettingsScreen"));
        // Closing the settings must bring back the DisclaimerScreen opened by the join above,
        // which shows the settings were laid over it rather than replacing it.
        assertTrue(Main.exec("click ✕").contains("[screen] com.pelvara.client.gui.DisclaimerScreen"));
    }

    @Test
    void savedValueIsReadBackAfterARestart() throws Exception {
        PelvaraConfig.API_TIMEOUT_SECONDS.set(77);
        PelvaraConfig.save();
        // The written file is JSON with a space after each colon, so the saved 77 appears under
        // the key timeoutSeconds exactly as matched here.
        assertTrue(Files.readString(dir.resolve("config/pelvara.json")).contains("\"timeoutSeconds\": 77"));
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName(), "--gameDir", dir.toString())
                .redirectErrorStream(true).start();
        // Closing stdin via try-with-resources ends the command input, so the child plays the two
        // lines and exits; readAllBytes below then returns at end of stream instead of blocking.
        try (OutputStream in = p.getOutputStream()) {
            in.write("mods\nscreen\n".getBytes(StandardCharsets.UTF_8));
        }
        String settings = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A freshly started process can only show the quoted "77" by reading the file written
        // above; the whole output is the failure message.
        assertTrue(settings.contains("\"77\""), settings);
    }
}
