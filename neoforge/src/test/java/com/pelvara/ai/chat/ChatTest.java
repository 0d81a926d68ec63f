/*
 * Drives the assistant window, in the same JVM as the game, against an AiService on a free port,
 * and against ad hoc HttpServer instances for broken streams. start boots the game, turns the
 * disclaimer off and joins, so the open key reaches the window. Each test then closes any window
 * and points the builtin provider back at the shared service. ask opens the window when needed,
 * empties it, sends a question and polls until the expected text is drawn and no streaming cursor
 * remains. The last two tests call OpenAiCompatProvider.chatStream directly and watch its
 * callbacks.
 */
package com.pelvara.ai.chat;

import com.pelvara.Game;
import com.pelvara.ai.provider.OpenAiCompatProvider;
import com.pelvara.client.gui.AssistantScreen;
import com.pelvara.config.PelvaraConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import standin.AiService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The assistant window talking to the AI service stand-in, in the same JVM on a free port. */
class ChatTest {
    private static AiService ai;

    @BeforeAll
    static void start() throws Exception {
        Game.start();
        // Port 0 lets the system pick a free port, read back through port(); unlike the guarded
        // instance in wrongKeyShowsTheKeyError, no key is passed here.
        ai = AiService.start("127.0.0.1", 0, null, List.of());
        // Set before the join so the first tick opens no DisclaimerScreen in front of the
        // assistant window.
        PelvaraConfig.SHOW_DISCLAIMER.set(false);
        Game.run("join", "tick");
    }

    @BeforeEach
    void builtinServiceAndNoWindow() {
        // Escape closes a window left by the previous test, so ask reopens it and clears the
        // conversation instead of continuing it.
        Game.run("press escape");
        // The model is reset because customServiceModelsAreFetchedPickedAndUsed saves beta, which
        // would otherwise change the expected reply text of later tests.
        PelvaraConfig.API_MODEL.set(PelvaraConfig.API_MODEL.getDefault());
        PelvaraConfig.API_PROVIDER_MODE.set("builtin");
        PelvaraConfig.API_BUILTIN_URL.set(url(ai, "/v1"));
    }

    private static String url(AiService service, String path) {
        return "http://127.0.0.1:" + service.port() + path;
    }

    /** Opens the window with an empty conversation, asks and waits until the reply is complete. */
    private static String ask(String question, String expected) {
        // When the window is already open the conversation is kept, not cleared;
        // commandAndSuggestionChipsWork and the history-length test rely on this to keep counting
        // messages.
        if (!(Minecraft.getInstance().gui.screen() instanceof AssistantScreen)) {
            Game.run("key key.pelvara.open_assistant", "tick", "click 🗑");
        }
        Game.run("type " + question, "press enter");
        // The returned frame is the first one with the expected text and no ▌ cursor, so a
        // partially streamed reply is never asserted on.
        return Game.awaitScreen(expected);
    }

    @Test
    void questionSentWithEnterStreamsBackIntoTheWindowAndHistory() throws Exception {
        // The reply names the model and the number of messages the request carried; a first
        // question in an empty conversation gives 2.
        String frame = ask("How do I make a torch?", "Stand-in reply from kimi-k2.7-code-highspeed: 2 messages");
        // Exactly two drawn lines end with the quoted question, so a missing or doubled transcript
        // line fails.
        assertTrue(frame.lines().filter(l -> l.endsWith("\"How do I make a torch?\"")).count() == 2, frame);
        // The finished round is persisted to history.json, where the reply is stored with role AI.
        String history = Files.readString(Game.dir.resolve("config/pelvara/history.json"));
        assertTrue(history.contains("{\"role\":\"AI\",\"text\":\"Stand-in reply from"), history);
        assertTrue(history.contains("How do I make a torch?"));
    }

    @Test
    void itemIdsInTheReplyKeepTheirUnderscoresWhileItalicsAreCleaned() {
        String frame = ask("Use minecraft:stripped_oak_log, _really_", "Stand-in reply");
        // The underscores around really are removed as italics while those inside
        // minecraft:stripped_oak_log stay.
        assertTrue(frame.contains("\"Use minecraft:stripped_oak_log, really\""), frame);
    }

    @Test
    void moonshotAddressTakesTheWebSearchRound() {
        PelvaraConfig.API_BUILTIN_URL.set(url(ai, "/moonshot.cn/v1"));
        // Pointing the builtin URL at this path makes the provider run a web-search tool round,
        // whose tool result shows up in the reply.
        String frame = ask("weather today", "Tool result for web search: {\"query\":\"weather today\"}");
        // The tool call and its result add two messages to the plain 2, giving 4.
        assertTrue(frame.contains("4 messages"), frame);
    }

    @Test
    void wrongKeyShowsTheKeyError() throws Exception {
        // This service demands the-right-key, which the configured key is not, so the request is
        // refused; finally stops it even when the wait fails.
        AiService guarded = AiService.start("127.0.0.1", 0, "the-right-key", List.of());
        try {
            PelvaraConfig.API_BUILTIN_URL.set(url(guarded, "/v1"));
            ask("hello", "⚠ API Key 无效或无权限，请在设置中检查 API Key");
        } finally {
            guarded.stop();
        }
    }

    @Test
    void customServiceModelsAreFetchedPickedAndUsed() throws Exception {
        AiService local = AiService.start("127.0.0.1", 0, "sk-local", List.of("alpha", "beta"));
        try {
            PelvaraConfig.API_PROVIDER_MODE.set("custom");
            PelvaraConfig.API_CUSTOM_URL.set(url(local, "/v1"));
            // the key just typed, not yet saved, is the one the fetch sends
            Game.run("mods", "click gui.pelvara.settings.entry.api_key", "type sk-local", "click Fetch models");
            // The model picker shows alpha, the first fetched model, once the fetch with the typed
            // key succeeded.
            Game.awaitScreen("alpha ▾");
            Game.run("click alpha ▾", "click beta", "click ✕");
            // Choosing beta and closing the settings stores the choice in API_MODEL, which the
            // next question then uses.
            assertEquals("beta", PelvaraConfig.API_MODEL.get());
            ask("hi", "Stand-in reply from beta");
        } finally {
            local.stop();
        }
    }

    @Test
    void imageInReplyIsShown() {
        // The expected text holds the 32x16 size and a pelvara:img- texture name, so the markdown
        // image was downloaded and registered.
        String frame = ask("![x](" + url(ai, "/image/32x16.png") + ")", "32x16 pelvara:img-");
        assertTrue(frame.contains("  image "), frame);
        // A URL path holding | does not load, and the window shows the failure text in place of
        // the image.
        ask("![x](" + url(ai, "/image/a|b.png") + ")", "\"Image failed\"");
    }

    @Test
    void commandAndSuggestionChipsWork() {
        // A backticked command becomes a chip; clicking it below leaves the command drawn in a
        // text row at 8,350.
        ask("try `/time set day`", "\"/time set day\"");
        assertTrue(Game.run("click /time set day", "screen").contains("text 8,350 \"/time set day\""));

        // scrolled to the end the chip is drawn at 100,290; one step up hides it under the input row
        String frame = ask("word ".repeat(200) + "`/time set day`", "Stand-in reply");
        // Scrolling by -100 reaches the end of a long transcript, where the chip is drawn at
        // 100,290.
        assertTrue(Game.run("scroll 300 150 -100", "screen").contains("text 100,290 \"/time set day\""), frame);
        // After one step up the chip sits under the input row, so a click at 110,335 must not open
        // ChatScreen.
        assertFalse(Game.run("scroll 300 150 1", "click 110 335").contains("ChatScreen"), "a hidden chip takes no click");

        // A SUGGEST: line is split at | into suggestion chips; clicking Find coal sends it as the
        // next question, making 4 messages.
        ask("SUGGEST: Craft a torch | Find coal", "\"Find coal\"");
        Game.run("click Find coal");
        Game.awaitScreen("4 messages");
    }

    @Test
    void onlyTheConfiguredNumberOfRoundsIsSentAgain() {
        // With one round kept, each request carries at most one earlier question and answer.
        PelvaraConfig.CHAT_HISTORY_LENGTH.set(1);
        try {
            ask("one", "2 messages");
            ask("two", "4 messages");
            // Without the limit the third request would carry 6 messages (2, 4, 6); the colon and
            // comma around 4 stop a longer number from matching.
            ask("three", ": 4 messages, ");
        } finally {
            // Config values are static and shared by the class, so the default of 10 is restored
            // even when an ask fails.
            PelvaraConfig.CHAT_HISTORY_LENGTH.set(10);
        }
    }

    @Test
    void streamEndingWithoutDoneKeepsPartialTextOrFails() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // /partial answers with one data chunk and never sends [DONE]; any other path answers
            // 200 with an empty body.
            boolean partial = exchange.getRequestURI().getPath().startsWith("/partial");
            byte[] body = (partial ? "data: {\"choices\":[{\"delta\":{\"content\":\"Half an ans\"}}]}\n\n" : "")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The partial text is kept and completes normally, with the interruption notice
            // appended after a blank line.
            assertEquals("Half an ans\n\n⚠ 连接中断，以上内容可能不完整", stream(base + "/partial").join());
            // With no content at all the stream completes exceptionally; handle turns that into
            // its message for the comparison.
            assertEquals("AI 连接中断，未收到任何内容，请稍后重试",
                    stream(base + "/empty").handle((s, e) -> e.getMessage()).join());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void aStreamOutlastingTheOverallTimeoutEndsInTheErrorAlone() throws Exception {
        CountDownLatch written = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of 0 makes the response chunked, so the chunks below can be written over
            // time.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("data: {\"choices\":[{\"delta\":{\"content\":\"Slow\"}}]}\n\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                Thread.sleep(33_000); // past the 1 s timeout plus 30 s
                out.write(("data: {\"choices\":[{\"delta\":{\"content\":\" end\"}}]}\n\n"
                        + "data: [DONE]\n\n").getBytes(StandardCharsets.UTF_8));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            written.countDown();
        });
        server.start();
        try {
            List<String> calls = new CopyOnWriteArrayList<>();
            // The last argument, 1, is the overall timeout in seconds that the sleep above runs
            // past; the key is empty and the model is m.
            new OpenAiCompatProvider("http://127.0.0.1:" + server.getAddress().getPort(), "", "m", 1).chatStream(
                    List.of(ChatMessage.user("q")), d -> calls.add("delta " + d), r -> { }, full -> calls.add("done"),
                    e -> calls.add("error"));
            // Waiting for the handler to finish means the late chunk and [DONE] were really
            // written before the calls are checked.
            assertTrue(written.await(40, TimeUnit.SECONDS));
            // The extra half second gives any callback triggered by the late chunk time to arrive.
            Thread.sleep(500);
            // Only the first delta and the error remain: the late delta and done must never follow
            // the timeout error.
            assertEquals(List.of("delta Slow", "error"), calls);
        } finally {
            server.stop(0);
        }
    }

    private static CompletableFuture<String> stream(String url) {
        CompletableFuture<String> result = new CompletableFuture<>();
        // The future completes with the full text passed to the done callback, or exceptionally
        // with the error; deltas and the third callback are ignored.
        new OpenAiCompatProvider(url, "", "m", 10).chatStream(List.of(ChatMessage.user("q")),
                d -> { }, r -> { }, result::complete, result::completeExceptionally);
        return result;
    }
}
