/*
 * Runs on each client tick and drives the mod's client side. It spots a new server session by
 * comparing network connections; on a new session it clears the knowledge and recipe caches and
 * re-arms the disclaimer. The disclaimer is opened once no other screen is up. The tick also
 * starts asynchronous knowledge collection while none is loaded and handles the two key bindings.
 * All state between ticks is kept in static fields.
 */
package com.pelvara.client;

import com.pelvara.Pelvara;
import com.pelvara.client.gui.AssistantScreen;
import com.pelvara.client.gui.DisclaimerScreen;
import com.pelvara.client.input.KeyBindings;
import com.pelvara.config.PelvaraConfig;
import com.pelvara.interaction.ItemContext;
import com.pelvara.interaction.ItemContextBuilder;
import com.pelvara.knowledge.KnowledgeCollector;
import com.pelvara.knowledge.RecipeLookup;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;

public final class PelvaraClient {

    private PelvaraClient() {}

    /**
     * Comparing this player's connection with the current one tells a new session apart from a
     * respawn or dimension change, which only replace the player object.
     */
    private static LocalPlayer lastSeenPlayer;
    private static boolean disclaimerPending;
    /**
     * Counts ticks spent waiting for a free screen. After 300 such ticks the disclaimer is dropped
     * for this session.
     */
    private static int disclaimerRetries;

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return;
        // 检测新会话（按连接区分；重生、切换维度只换玩家实例）：重置声明显示状态
        if (lastSeenPlayer == null || player.connection != lastSeenPlayer.connection) {
            disclaimerPending = PelvaraConfig.SHOW_DISCLAIMER.get();
            disclaimerRetries = 0;
            KnowledgeCollector.invalidate();
            RecipeLookup.invalidate();
        }
        lastSeenPlayer = player;
        if (disclaimerPending) {
            Screen cur = mc.gui.screen();
            // LevelLoadingScreen counts as free, so the disclaimer can replace the loading screen
            // right after joining.
            if (cur == null || cur instanceof LevelLoadingScreen) {
                disclaimerPending = false;
                mc.gui.setScreen(new DisclaimerScreen());
                Pelvara.LOGGER.info("Pelvara: disclaimer shown at screen={}", cur);
            } else if (++disclaimerRetries > 300) {
                // 避免无限等待其他界面关闭
                disclaimerPending = false;
            }
        }
        // Checked on every tick while current() is null, so collection is requested again until a
        // result is present.
        if (PelvaraConfig.KNOWLEDGE_AUTO_COLLECT.get() && KnowledgeCollector.current() == null) {
            KnowledgeCollector.loadAsync(player.level());
        }
        if (KeyBindings.OPEN_ASSISTANT.consumeClick()) {
            if (mc.gui.screen() instanceof AssistantScreen) {
                mc.gui.setScreen(null);
            } else {
                mc.gui.setScreen(new AssistantScreen());
            }
        }
        // Always opens a fresh AssistantScreen. The captured item is preset only when auto-attach
        // is on and the capture is non-empty.
        if (KeyBindings.IDENTIFY_ITEM.consumeClick()) {
            ItemContext ctx = ItemContextBuilder.captureCurrent();
            AssistantScreen screen = new AssistantScreen();
            if (PelvaraConfig.IDENTIFY_AUTO_ATTACH.get() && !ctx.isEmpty()) {
                screen.presetItemContext(ctx);
            }
            mc.gui.setScreen(screen);
        }
    }
}
