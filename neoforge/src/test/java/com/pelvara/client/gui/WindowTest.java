/*
 * Covers the assistant window's life: the disclaimer shown per session, the open key toggling the
 * window, moving and zooming by mouse, and the conversation kept across closes until the trash
 * empties it. Tests share one game and one config, so each sets SHOW_DISCLAIMER and rejoins before
 * checking.
 */
package com.pelvara.client.gui;

import com.pelvara.Game;
import com.pelvara.config.PelvaraConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WindowTest {
    private static final String DISCLAIMER = "[screen] com.pelvara.client.gui.DisclaimerScreen";
    private static final String WINDOW = "[screen] com.pelvara.client.gui.AssistantScreen";

    @BeforeAll
    static void start() throws Exception {
        Game.start();
        // no service answers here: a question fails at once and only the question is kept
        PelvaraConfig.API_BUILTIN_URL.set("http://127.0.0.1:1/v1");
    }

    @Test
    void disclaimerIsShownOnJoiningUntilDontShowAgain() throws Exception {
        // The disclaimer appears on the first tick after joining, not at the join itself.
        assertTrue(Game.run("join", "tick").contains(DISCLAIMER));
        assertTrue(Game.run("click OK").contains("[screen] none"));
        Minecraft mc = Minecraft.getInstance();
        mc.player = new LocalPlayer(mc.level, mc.player.connection); // a respawn: same connection, new player
        // The disclaimer is tied to the connection, so a new player on the same connection does
        // not show it again.
        assertFalse(Game.run("tick").contains(DISCLAIMER), "a respawn is no new session");
        // Leaving and joining again starts a new session, which shows the disclaimer again.
        assertTrue(Game.run("leave", "join", "tick").contains(DISCLAIMER));
        Game.run("click Don't show this again", "click OK");
        assertFalse(PelvaraConfig.SHOW_DISCLAIMER.get());
        // The ticked box plus OK cleared SHOW_DISCLAIMER, so a rejoin no longer shows it.
        assertFalse(Game.run("leave", "join", "tick").contains(DISCLAIMER));
        // A new JVM reads the saved flag, so the disclaimer stays hidden there too.
        assertFalse(Game.restart("join", "tick").contains(DISCLAIMER));
    }

    @Test
    void openKeyTogglesTheWindowWhichMovesZoomsAndCloses() {
        PelvaraConfig.SHOW_DISCLAIMER.set(false);
        // The font scale is the window's starting zoom, shown as 1.5x.
        PelvaraConfig.FONT_SCALE.set(1.5);
        Game.run("leave", "join");
        assertTrue(Game.run("key key.pelvara.open_assistant", "tick").contains(WINDOW));
        String frame = Game.run("screen");
        assertTrue(frame.contains("text 88,16 \"✦ Pelvara Assistant\""), frame);
        assertTrue(frame.contains("\"1.5x\""), "the starting zoom is the font scale");

        // The drag moves the window by 50 across and 20 down, taking the title from 88,16 to
        // 138,36; one ctrl-scroll step raises the zoom by 0.1, to 1.6x.
        frame = Game.run("drag 200 20 250 40", "scroll 300 150 1 ctrl", "type zoomed", "press enter", "screen");
        assertTrue(frame.contains("text 138,36 \"✦ Pelvara Assistant\""), frame);
        assertTrue(frame.contains("\"1.6x\""), frame);
        assertTrue(frame.contains(" 1.6x \"zoomed\""), "the transcript's text is drawn at the zoom: " + frame);

        // The open key closes a window that is already open.
        assertTrue(Game.run("key key.pelvara.open_assistant", "tick").contains("[screen] none"));
        Game.run("key key.pelvara.open_assistant", "tick");
        assertTrue(Game.run("click ✕").contains("[screen] none"));
    }

    @Test
    void reopenedWindowShowsTheConversationUntilTheTrashEmptiesIt() throws Exception {
        PelvaraConfig.SHOW_DISCLAIMER.set(false);
        // With no service on port 1 the question fails; the wait lets that happen before the
        // window is closed.
        Game.run("leave", "join", "key key.pelvara.open_assistant", "tick", "type remember me", "press enter",
                "wait 300", "click ✕");
        // Reopening shows the same conversation, so closing did not clear it.
        assertTrue(Game.run("key key.pelvara.open_assistant", "tick", "screen").contains("\"remember me\""));
        Path history = Game.dir.resolve("config/pelvara/history.json");
        assertTrue(Files.readString(history).contains("remember me"));

        assertFalse(Game.run("click 🗑", "screen").contains("remember me"));
        // The trash empties both the window and the saved history, which becomes an empty JSON
        // array.
        assertEquals("[]", Files.readString(history));
    }
}
