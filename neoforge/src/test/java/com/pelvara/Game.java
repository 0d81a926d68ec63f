package com.pelvara;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;

import static org.junit.jupiter.api.Assertions.fail;

/** The game with the mod, started in a fresh folder once per test class (each class has its own JVM). */
public final class Game {
    /**
     * Set by start() and reused by restart(), so start() must run first in each class.
     */
    public static Path dir;

    private Game() {
    }

    public static void start() throws Exception {
        dir = Files.createTempDirectory("pelvara-game");
        Main.start(dir);
    }

    public static String run(String... lines) {
        return Main.exec(lines);
    }

    /** Lets time pass until the open screen draws the text and no reply is streaming in; returns that frame. */
    public static String awaitScreen(String text) {
        // Up to 100 rounds, each waiting 100 before dumping the screen; after that the test fails
        // and shows the last frame.
        for (int i = 0; i < 100; i++) {
            String frame = Main.exec("wait 100", "screen");
            // A frame still holding "▌" is taken as a reply still streaming in, so it is not
            // accepted even if the text already shows.
            if (frame.contains(text) && !frame.contains("▌")) {
                return frame;
            }
        }
        return fail("the screen never showed \"" + text + "\": " + Main.exec("screen"));
    }

    /** Starts the game anew in a new JVM on the same folder, plays the lines and returns its output. */
    public static String restart(String... lines) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName(), "--gameDir", dir.toString())
                .redirectErrorStream(true).start();
        try (OutputStream in = p.getOutputStream()) {
            // Closing the stream right after this write is what ends the child's input.
            in.write(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        }
        // The output is read to its end before waitFor, so a full pipe cannot stall the child.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }
}
