package com.pelvara.client.gui;

import com.pelvara.ai.chat.ChatSession;
import com.pelvara.config.PelvaraConfig;
import com.pelvara.interaction.ItemContext;
import com.pelvara.interaction.ItemContextBuilder;
import com.pelvara.util.ChatHistoryStore;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

/**
 * The AI chat screen — a movable, dark-themed window.
 *
 * <p>A titled panel drawn flat (no vanilla chrome) with a title bar,
 * scrollable transcript, zoom and a fixed-height input row. The panel
 * <b>moves</b> by dragging its title bar. Opacity comes from config.
 *
 * <h3>Performance</h3> Streaming deltas accumulate in plain StringBuilders
 * and are appended to the visible reply at most every {@code FLUSH_MS}.
 */
public class AssistantScreen extends Screen {
    private static final int TITLE_BAR_H = 22;
    private static final int INPUT_H = 22;
    private static final int PAD = 6;
    private static final int BUBBLE_PAD = 6;

    /**
     * A role of "AI" marks an assistant message; any other role is drawn as the user. Images and
     * items must be non-null because buildBlocks calls isEmpty on them.
     */
    private record Msg(String role, String text, java.util.List<String> images,
                       java.util.List<ChatHistoryStore.ItemCard> items,
                       java.util.List<String> suggestions,
                       java.util.List<String> commands) {
        Msg(String role, String text, java.util.List<String> images,
            java.util.List<ChatHistoryStore.ItemCard> items) {
            this(role, text, images, items, java.util.List.of(), java.util.List.of());
        }

        Msg(String role, String text, java.util.List<String> images,
            java.util.List<ChatHistoryStore.ItemCard> items,
            java.util.List<String> suggestions) {
            this(role, text, images, items, suggestions, java.util.List.of());
        }

        /**
         * Suggestions and commands default to empty, so older saved entries without them still
         * load.
         */
        Msg {
            suggestions = suggestions == null ? java.util.List.of() : suggestions;
            commands = commands == null ? java.util.List.of() : commands;
        }
    }

    /**
     * Rewrites the whole transcript on each call.
     */
    private void persistHistory() {
        java.util.List<ChatHistoryStore.Entry> out = new java.util.ArrayList<>();
        for (Msg m : messages) {
            out.add(new ChatHistoryStore.Entry(m.role, m.text, m.images, m.items, m.suggestions, m.commands));
        }
        ChatHistoryStore.save(out);
    }

    /**
     * Restore the persisted transcript and KICK OFF loading of its image URLs
     * and recipes (so first render shows a loading placeholder, then fills in).
     */
    private void loadHistory() {
        java.util.List<ChatHistoryStore.Entry> history = ChatHistoryStore.load();
        for (ChatHistoryStore.Entry e : history) {
            // Null lists from disk become empty; commands are normalised by the Msg constructor.
            java.util.List<String> imgs = e.images() == null
                    ? java.util.List.of() : e.images();
            java.util.List<ChatHistoryStore.ItemCard> cards = e.items() == null
                    ? java.util.List.of() : e.items();
            java.util.List<String> sugg = e.suggestions() == null
                    ? java.util.List.of() : e.suggestions();
            messages.add(new Msg(e.role(), e.text(), imgs, cards, sugg, e.commands()));
            for (String url : imgs) {
                // A fire-and-forget load; rendering polls ImageCache each frame and swaps the
                // placeholder for the image once it is decoded.
                ImageCache.load(url, u -> { }, t -> { });
            }
            // Kick off recipe prefetch too
            for (ChatHistoryStore.ItemCard card : cards) {
                com.pelvara.knowledge.RecipeLookup.prefetchAsync(card.registryId());
            }
        }
        // Scroll is set to MAX_VALUE and clamped to maxScroll on the next render.
        if (!history.isEmpty()) scrollToBottom();
    }

    private final ChatSession session = new ChatSession();
    private final List<Msg> messages = new ArrayList<>();
    private final StringBuilder streaming = new StringBuilder();
    private final StringBuilder reasoning = new StringBuilder();
    private final StringBuilder pendingContent = new StringBuilder();
    private final StringBuilder pendingReasoning = new StringBuilder();
    /**
     * At most about 12 merges per second.
     */
    private static final long FLUSH_MS = 80;
    private long lastFlushMs;
    private boolean streamingActive;
    private boolean atBottom = true;
    private ItemContext presetItemContext;
    private boolean presetHandled;
    private boolean pendingScrollToUser;
    // Smart follow-ups: chips clicked / rendered in the current frame.
    private final List<RenderItem.Suggestion> activeSuggestions = new ArrayList<>();
    private final List<RenderItem.CommandChip> activeCommands = new ArrayList<>();

    /** Called by {@link RenderItem.Suggestion#render} to register clickable hits. */
    void addSuggestionHit(RenderItem.Suggestion s) { activeSuggestions.add(s); }

    /** Called by {@link RenderItem.CommandChip#render} to register clickable hits. */
    void addCommandHit(RenderItem.CommandChip c) { activeCommands.add(c); }

    // ---- window state ----
    private int winX, winY, winW, winH;
    private float zoom = 1.0f;
    private int scroll;
    private int maxScroll;
    private boolean dragging;
    private double dragMouseX, dragMouseY;
    private int dragWinX, dragWinY;

    private boolean windowPlaced;
    private boolean historyLoaded;

    private EditBox inputBox;

    private abstract static class RenderItem {
        abstract int height();

        abstract void render(GuiGraphicsExtractor g, Font f, int x, int y);

        int width() {
            return 0;
        }

        static final class Text extends RenderItem {
            final String text;
            final int color;
            final int h;
            final int w;
            final float scale;

            Text(String text, int color, int h, int w, float scale) {
                this.text = text;
                this.color = color;
                this.h = h;
                this.w = w;
                this.scale = scale;
            }

            int height() {
                return h;
            }

            int width() {
                return w;
            }

            @Override
            void render(GuiGraphicsExtractor g, Font f, int x, int y) {
                // Drawn at the window's zoom.
                g.pose().pushMatrix();
                g.pose().translate(x, y);
                g.pose().scale(scale, scale);
                g.text(f, Component.literal(text), 0, 0, color);
                g.pose().popMatrix();
            }
        }

        static final class Image extends RenderItem {
            final String url;
            final int w;
            final int h;
            final int imgW;
            final int imgH;

            Image(String url, int w, int h, int imgW, int imgH) {
                this.url = url;
                this.w = w;
                this.h = h;
                this.imgW = imgW;
                this.imgH = imgH;
            }

            int height() {
                return h;
            }

            int width() {
                return w;
            }

            @Override
            void render(GuiGraphicsExtractor g, Font f, int x, int y) {
                net.minecraft.resources.Identifier tex = ImageCache.textureId(url);
                if (tex != null) {
                    g.blit(tex, x, y, x + w, y + h, 0f, 1f, 0f, 1f);
                } else {
                    g.fill(x, y, x + w, y + h, 0xFF333333);
                }
            }
        }

        /**
         * URL currently loading / failed — render a dim placeholder so users
         * see the message is still alive. Swaps to {@link Image} once decoded.
         */
        static final class Placeholder extends RenderItem {
            final String text;
            final int h;

            Placeholder(String text, int h) {
                this.text = text;
                this.h = h;
            }

            int height() {
                return h;
            }

            @Override
            void render(GuiGraphicsExtractor g, Font f, int x, int y) {
                g.fill(x, y, x + 100, y + h, 0xFF2A2A34);
                g.text(f, Component.literal(text), x + 4, y + h / 2 - 4, 0xFF8A8A8A);
            }
        }

        /**
         * A compact recipe search result: a small grid of actual item icons on
         * the left (LEFT piece of the arrow) and the result icon on the right
         * (RIGHT piece of the arrow). Icons are real {@link net.minecraft.world.item.ItemStack}s.
         */
        static final class RecipeGrid extends RenderItem {
            static final int CELL = 18;
            static final int GAP = 2;
            static final int ICON = 16;
            final java.util.List<net.minecraft.world.item.ItemStack> cells;
            final int cols;
            final int rows;
            final net.minecraft.world.item.ItemStack result;
            final int w;
            final int h;

            RecipeGrid(java.util.List<net.minecraft.world.item.ItemStack> cells, int cols, int rows,
                       net.minecraft.world.item.ItemStack result) {
                this.cells = cells;
                this.cols = cols;
                this.rows = rows;
                this.result = result;
                // Cells plus gaps, 14 px for the arrow (2 before and 12 to the result), then the
                // result slot. For example, 3x3 gives 54 + 4 + 14 + 18 = 90.
                this.w = cols * CELL + (cols - 1) * GAP + 14 + CELL;
                // For example, three rows give 58. A single row, or zero rows, still reserves one
                // 18 px cell.
                this.h = Math.max(rows * CELL + (rows - 1) * GAP, CELL);
            }

            int height() { return h; }
            int width() { return w; }

            @Override
            void render(GuiGraphicsExtractor g, Font f, int x, int y) {
                for (int r = 0; r < rows; r++) {
                    for (int c = 0; c < cols; c++) {
                        int cx = x + c * (CELL + GAP);
                        int cy = y + r * (CELL + GAP);
                        // Row-major lookup. Slots beyond the supplied list draw as empty.
                        net.minecraft.world.item.ItemStack st =
                                cells.size() > r * cols + c ? cells.get(r * cols + c)
                                        : net.minecraft.world.item.ItemStack.EMPTY;
                        drawSlot(g, f, cx, cy, st, 0xFF26262E, 0xFF45454F);
                    }
                }
                // Arrow
                int arrowX = x + cols * CELL + (cols - 1) * GAP + 2;
                g.text(f, Component.literal("→"), arrowX, y + h / 2 - 4, 0xFF8A9BA8);
                // Result
                int rx = arrowX + 12;
                // Centres the result slot vertically; for a 3-row grid it sits 20 px down.
                int ry = y + (h - CELL) / 2;
                drawSlot(g, f, rx, ry, result, 0xFF2E3A2E, 0xFF5A7A5A);
            }

            private void drawSlot(GuiGraphicsExtractor g, Font f, int sx, int sy,
                                  net.minecraft.world.item.ItemStack s, int bg, int border) {
                g.fill(sx, sy, sx + CELL, sy + CELL, bg);
                g.outline(sx, sy, CELL, CELL, border);
                // 16 px icons sit 1 px inside the 18 px slot.
                int ix = sx + 1, iy = sy + 1;
                if (s != null && !s.isEmpty()) {
                    g.fakeItem(s, ix, iy);
                    if (s.getCount() > 1) g.itemDecorations(f, s, ix, iy);
                }
            }
        }

        /**
         * Rich item card rendered under a message when it references specific
         * items. Shows the real game icon (not a letter), localized display
         * name, and source mod / count as the secondary info. Height adapts
         * to the amount of text.
         */
        static final class ItemCard extends RenderItem {
            static final int PAD = 5;
            static final int SLOT = 18;
            static final int ICON = 16;
            static final int GAP = 7;
            final ChatHistoryStore.ItemCard card;
            final int w;
            final int h;
            final java.util.List<String> nameLines;
            final java.util.List<String> infoLines;

            ItemCard(ChatHistoryStore.ItemCard card, Font f, int maxCardW) {
                this.card = card;
                // Text gets what is left after padding, slot and gap, but never less than 40. For
                // example, maxCardW 200 leaves 165.
                int textMaxW = Math.max(40, maxCardW - PAD * 2 - SLOT - GAP);
                String raw = card.displayName() != null && !card.displayName().isBlank()
                        ? card.displayName() : card.registryId();
                this.nameLines = truncateLines(raw, f, textMaxW, 1);
                this.infoLines = truncateLines(infoText(card), f, textMaxW, 2);

                int textW = 0;
                for (String s : nameLines) textW = Math.max(textW, f.width(s));
                for (String s : infoLines) textW = Math.max(textW, f.width(s));

                this.w = Math.min(maxCardW, PAD * 2 + SLOT + GAP + textW);
                int lh = f.lineHeight;
                // At least one slot high. With a 9 px line height and three lines, the height is
                // 10 + 27 = 37.
                this.h = PAD * 2 + Math.max(SLOT, (nameLines.size() + infoLines.size()) * lh);
            }

            private static String infoText(ChatHistoryStore.ItemCard card) {
                StringBuilder sb = new StringBuilder();
                if (card.modId() != null && !card.modId().isBlank()) sb.append(card.modId());
                // This yields, for example, "modid · x3". Without a mod id it gives just "x3", and
                // without either it falls back to the registry id.
                if (card.count() > 1) sb.append(sb.length() > 0 ? " · " : "").append("x").append(card.count());
                if (sb.length() == 0 && card.registryId() != null) sb.append(card.registryId());
                return sb.toString();
            }

            /**
             * Keeps at most maxLines wrapped lines. The ellipsis is added to the last kept line
             * only when further lines were cut.
             */
            private static java.util.List<String> truncateLines(String s, Font f, int maxW, int maxLines) {
                if (s == null || s.isBlank() || maxLines <= 0) return java.util.List.of();
                java.util.List<String> out = new java.util.ArrayList<>();
                for (net.minecraft.util.FormattedCharSequence seq : f.split(Component.literal(s), maxW)) {
                    if (out.size() >= maxLines) {
                        out.set(out.size() - 1, out.get(out.size() - 1) + "…");
                        break;
                    }
                    out.add(fcsToString(seq));
                }
                return out;
            }

            int height() { return h; }
            int width() { return w; }

            @Override
            void render(GuiGraphicsExtractor g, Font f, int x, int y) {
                // Card background + border.
                g.fill(x, y, x + w, y + h, 0xF2171720);
                g.outline(x, y, w, h, 0xFF4A6A9A);

                // Icon slot background.
                int slotX = x + PAD, slotY = y + PAD;
                g.fill(slotX, slotY, slotX + SLOT, slotY + SLOT, 0xFF2E2E3A);
                g.outline(slotX, slotY, SLOT, SLOT, 0xFF5A5A70);

                // Real item icon.
                int iconX = slotX + 1, iconY = slotY + 1;
                net.minecraft.world.item.ItemStack stack = itemStackFromCard(card);
                if (!stack.isEmpty()) {
                    g.fakeItem(stack, iconX, iconY);
                    if (card.count() > 1) {
                        g.itemDecorations(f, stack, iconX, iconY);
                    }
                } else {
                    g.fill(iconX, iconY, iconX + ICON, iconY + ICON, 0xFF3A3A46);
                    g.outline(iconX, iconY, ICON, ICON, 0xFF5A5A68);
                    g.text(f, Component.literal("?"), iconX + 5, iconY + 4, 0xFF9A9AA8);
                }

                // Display name + source/info lines.
                int tx = slotX + SLOT + GAP;
                int ty = y + PAD;
                for (String s : nameLines) {
                    g.text(f, Component.literal(s), tx, ty, 0xFFE8E8E8);
                    ty += f.lineHeight;
                }
                for (String s : infoLines) {
                    g.text(f, Component.literal(s), tx, ty, 0xFF8A9BA8);
                    ty += f.lineHeight;
                }
            }
        }

        /** Small colored tag pill. */
        static final class Tag extends RenderItem {
            final String name;
            final int color;

            Tag(String name, int color) {
                this.name = name;
                this.color = color;
            }

            int height() { return 10; }

            @Override
            void render(GuiGraphicsExtractor g, Font f, int x, int y) {
                g.fill(x, y + 2, x + 6, y + 8, color);
                g.text(f, Component.literal(name), x + 10, y, 0xFF9A9A9A);
            }
        }

        /**
         * Clickable suggestion pill rendered as the last block of the AI
         * message that offered it. Its width is its natural text width (not the
         * full dialog width). Click hit-testing is done against the bounds
         * stored during the most recent {@link #render} pass — see {@link #contains}.
         */
        static final class Suggestion extends RenderItem {
            final String text;
            final String display;
            final int w;
            final int h;
            private final AssistantScreen owner;
            /**
             * Until the first render, MIN_VALUE makes contains() false for any real mouse
             * position.
             */
            int screenX = Integer.MIN_VALUE;
            int screenY = Integer.MIN_VALUE;

            Suggestion(String text, Font f, AssistantScreen owner, int maxW) {
                this.text = text;
                this.owner = owner;
                String d = text;
                // Six px of padding on each side plus slack, with a floor of 60. An over-long
                // label is cut to its first wrapped line with room kept for the ellipsis.
                int avail = Math.max(60, maxW - 14);
                if (f.width(d) > avail) {
                    java.util.List<net.minecraft.util.FormattedCharSequence> seq =
                            f.split(Component.literal(d), avail - f.width("…"));
                    d = (seq.isEmpty() ? d : fcsToString(seq.get(0))) + "…";
                }
                this.display = d;
                this.w = Math.min(maxW, f.width(d) + 12);
                this.h = f.lineHeight + 6;
            }

            int height() { return h; }
            int width() { return w; }

            @Override
            void render(GuiGraphicsExtractor g, Font f, int x, int y) {
                this.screenX = x;
                this.screenY = y;
                g.fill(x, y, x + w, y + h, 0xFF22262E);
                g.outline(x, y, w, h, 0xFF3A4A6A);
                g.text(f, Component.literal(display), x + 6, y + 3, 0xFF9FB8D8);
                if (owner != null) owner.addSuggestionHit(this);
            }

            boolean contains(double mx, double my) {
                // Edges are inclusive.
                return mx >= screenX && mx <= screenX + w && my >= screenY && my <= screenY + h;
            }
        }

        /**
         * Clickable in-game command pill. Clicking opens the chat screen
         * pre-filled with the command (player can confirm with Enter or edit
         * args first). Renders on a separate palette from suggestions so the
         * two are clearly distinguishable.
         */
        static final class CommandChip extends RenderItem {
            final String command;
            final String display;
            final int w;
            final int h;
            private final AssistantScreen owner;
            int screenX = Integer.MIN_VALUE;
            int screenY = Integer.MIN_VALUE;

            CommandChip(String command, Font f, AssistantScreen owner, int maxW) {
                this.command = command;
                this.owner = owner;
                String d = command;
                // A wider margin than Suggestion's, matching the 20 px added to the width below.
                int avail = Math.max(60, maxW - 22);
                if (f.width(d) > avail) {
                    java.util.List<net.minecraft.util.FormattedCharSequence> seq =
                            f.split(Component.literal(d), avail - f.width("…"));
                    d = (seq.isEmpty() ? d : fcsToString(seq.get(0))) + "…";
                }
                this.display = d;
                this.w = Math.min(maxW, f.width(d) + 20);
                this.h = f.lineHeight + 6;
            }

            int height() { return h; }
            int width() { return w; }

            @Override
            void render(GuiGraphicsExtractor g, Font f, int x, int y) {
                this.screenX = x;
                this.screenY = y;
                g.fill(x, y, x + w, y + h, 0xFF1E2A1E);
                g.outline(x, y, w, h, 0xFF4A7A4A);
                g.text(f, Component.literal(display), x + 6, y + 3, 0xFF9FD89F);
                if (owner != null) owner.addCommandHit(this);
            }

            boolean contains(double mx, double my) {
                return mx >= screenX && mx <= screenX + w && my >= screenY && my <= screenY + h;
            }
        }

        static final class Gap extends RenderItem {
            final int h;

            Gap(int h) {
                this.h = h;
            }

            int height() {
                return h;
            }

            void render(GuiGraphicsExtractor g, Font f, int x, int y) {
            }
        }
    }

    private static final class MsgBlock {
        final Msg msg;
        final java.util.List<RenderItem> items;
        final int maxW;

        MsgBlock(Msg msg, java.util.List<RenderItem> items, int maxW) {
            this.msg = msg;
            this.items = items;
            this.maxW = maxW;
        }

        /**
         * Layout is a 12 px role label, bubble padding on both sides, and items separated by 2 px
         * with the trailing gap removed. For example, two 11 px lines give 12 + 6 + 24 + 6 = 48.
         */
        int height() {
            int contentH = 0;
            for (RenderItem it : items) contentH += it.height() + 2;
            if (!items.isEmpty()) contentH -= 2;
            return 12 + BUBBLE_PAD + contentH + BUBBLE_PAD;
        }

        int bubbleWidth() {
            int w = 0;
            for (RenderItem it : items) w = Math.max(w, it.width());
            // The content width is at least 24, plus padding, and never exceeds maxW.
            return Math.min(maxW, Math.max(24, w) + BUBBLE_PAD * 2);
        }

        void render(GuiGraphicsExtractor g, Font f, int x, int y) {
            boolean ai = "AI".equals(msg.role);
            g.fill(x, y + 2, x + 6, y + 8, ai ? 0xFF7EE787 : 0xFFE3B341);
            g.text(f, Component.translatable(ai
                            ? "gui.pelvara.assistant.role.ai"
                            : "gui.pelvara.assistant.role.you"),
                    x + 10, y, 0xFF9A9A9A);

            // AI bubbles hug the left edge; user bubbles are right-aligned within maxW.
            int bubbleX = ai ? x : x + (maxW - bubbleWidth());
            int bubbleY = y + 12;
            int bw = bubbleWidth();
            int contentH = 0;
            for (RenderItem it : items) contentH += it.height() + 2;
            if (!items.isEmpty()) contentH -= 2;
            // This must match height() minus the 12 px label, or the bubbles drift out of step
            // with the scroll math in renderMessages.
            int bh = BUBBLE_PAD + contentH + BUBBLE_PAD;
            g.fill(bubbleX, bubbleY, bubbleX + bw, bubbleY + bh,
                    ai ? 0x99222A34 : 0x99283B2F);
            g.outline(bubbleX, bubbleY, bw, bh, ai ? 0xFF3A4A6A : 0xFF3F6B4F);

            int cy = bubbleY + BUBBLE_PAD;
            for (RenderItem it : items) {
                it.render(g, f, bubbleX + BUBBLE_PAD, cy);
                cy += it.height() + 2;
            }
        }
    }

    public AssistantScreen() {
        super(Component.translatable("gui.pelvara.assistant.title"));
        this.winW = PelvaraConfig.WINDOW_WIDTH.get();
        this.winH = PelvaraConfig.WINDOW_HEIGHT.get();
        this.zoom = PelvaraConfig.FONT_SCALE.get().floatValue();
    }

    public void presetItemContext(ItemContext ctx) {
        this.presetItemContext = ctx;
    }

    @Override
    protected void init() {
        // init() runs again after a resize or a return from settings, so the window is centred
        // only the first time and later keeps its position.
        if (!windowPlaced) {
            windowPlaced = true;
            winX = (this.width - winW) / 2;
            winY = Math.max(10, (this.height - winH) / 2);
        }
        clampWindow();
        layoutWidgets();
        // A newly added EditBox does NOT gain focus automatically. After any
        // init() rebuild (resize / settings return) make sure it's the field
        // being typed into.
        setFocused(inputBox);
        inputBox.setFocused(true);
        // History loads and the preset question is sent once per screen instance. Clearing the
        // context keeps a rebuild from asking again.
        if (!historyLoaded) {
            historyLoaded = true;
            loadHistory();
        }
        if (presetItemContext != null && !presetItemContext.isEmpty() && !presetHandled) {
            presetHandled = true;
            var ctx = presetItemContext;
            presetItemContext = null;
            sendMessage(I18n.get("gui.pelvara.assistant.preset_question"), ctx);
        }
    }

    /** Keep the window fully on-screen (size + position clamped). */
    private void clampWindow() {
        // Size is clamped before position: 20 px of horizontal margin and 40 px of vertical.
        if (winW > this.width - 20) winW = this.width - 20;
        if (winH > this.height - 40) winH = this.height - 40;
        // If the window overflows, it snaps near the right edge at y = 30 rather than being
        // nudged.
        if (winX + winW > this.width || winY + winH > this.height) {
            winX = Math.max(4, this.width - winW - 30);
            winY = Math.max(4, 30);
        }
        // Keep the title bar grabbable.
        winX = Math.max(0, Math.min(winX, this.width - 60));
        winY = Math.max(0, Math.min(winY, this.height - 40));
    }

    private void layoutWidgets() {
        // Preserve the user's current text + focus across a rebuild (e.g. right
        // after dragging the header / resizing).
        String prevText = this.inputBox != null ? this.inputBox.getValue() : "";
        boolean prevFocus = this.inputBox != null && this.inputBox.isFocused();
        this.clearWidgets();
        int inputY = winY + winH - INPUT_H;
        int btnGap = 4;
        // Buttons are laid out right to left: trash 24, settings 24, send 42, with 4 px gaps. For
        // example, at winX 0 and winW 300, the field gets 196 - 4 - 6 - 6 = 180 px, with a minimum
        // of 40.
        int trashX = winX + winW - PAD - 24;
        int settingsX = trashX - btnGap - 24;
        int sendX = settingsX - btnGap - 42;
        int fieldW = Math.max(40, sendX - btnGap - PAD - (winX + PAD));

        // (font, x, y, width, height, label)
        this.inputBox = new EditBox(this.font, winX + PAD, inputY + 3, fieldW, 16,
                Component.translatable("gui.pelvara.assistant.input_label"));
        this.inputBox.setMaxLength(2048);
        this.inputBox.setHint(Component.translatable("gui.pelvara.assistant.placeholder"));
        this.inputBox.setValue(prevText);
        this.inputBox.setFocused(prevFocus);
        this.addRenderableWidget(this.inputBox);
        // Registering the widget does not give it keyboard focus; restore it
        // on the screen explicitly.
        if (prevFocus) this.setFocused(this.inputBox);

        this.addRenderableWidget(Button.builder(
                        Component.translatable("gui.pelvara.assistant.send"),
                        b -> send())
                .bounds(sendX, inputY + 2, 42, 18).build());

        this.addRenderableWidget(Button.builder(
                        Component.literal("⚙"),
                        b -> Minecraft.getInstance().gui.setScreen(new SettingsScreen(this)))
                .bounds(settingsX, inputY + 2, 24, 18).build());

        this.addRenderableWidget(Button.builder(
                        Component.literal("🗑"),
                        b -> {
                            // Clearing resets the session, transcript and all stream buffers, then
                            // saves the empty transcript.
                            session.clearHistory();
                            messages.clear();
                            streaming.setLength(0);
                            reasoning.setLength(0);
                            pendingContent.setLength(0);
                            pendingReasoning.setLength(0);
                            persistHistory();
                        })
                .bounds(trashX, inputY + 2, 24, 18).build());

        // Close button in title bar.
        this.addRenderableWidget(Button.builder(Component.literal("✕"), b -> onClose())
                .bounds(winX + winW - 24, winY + 2, 20, 18).build());
    }

    private void send() {
        String text = inputBox.getValue();
        if (text.isBlank()) return;
        if (streamingActive) return;
        // The input is cleared only once the send is accepted, so text typed while a reply streams
        // is kept.
        inputBox.setValue("");
        sendMessage(text, null);
    }

    /**
     * Common send path used by the input box and by clickable suggestions.
     * Snapshots item context (or uses the caller's forced one), pushes the
     * user message to the transcript, and kicks off the streaming completion.
     */
    private void sendMessage(String text, ItemContext forcedCtx) {
        if (streamingActive) return;
        var ctx = forcedCtx != null ? forcedCtx : ItemContextBuilder.captureCurrent();
        java.util.List<ChatHistoryStore.ItemCard> cards = new java.util.ArrayList<>();
        // Item cards are built only for a forced, preset context. An ordinary send still captures
        // the current context but shows no cards.
        if (forcedCtx != null) {
            for (var info : ctx.items()) {
                cards.add(new ChatHistoryStore.ItemCard(
                        info.registryId(),
                        info.displayName(),
                        info.modId(),
                        info.count(),
                        describeItem(info.registryId())));
            }
        }
        com.pelvara.Pelvara.LOGGER.info(
                "Pelvara: sendMessage text='{}' ctxItems={} cards={} forced={}",
                text, ctx.items().size(), cards.size(), forcedCtx != null);
        // The user message is added before streaming starts, so it renders and persists even if
        // the request fails.
        messages.add(new Msg("你", text, java.util.List.of(), cards));
        // Prefetch recipes for any cards we're about to render.
        for (ChatHistoryStore.ItemCard card : cards) {
            com.pelvara.knowledge.RecipeLookup.prefetchAsync(card.registryId());
        }
        pendingScrollToUser = true;
        persistHistory();

        // Set before session.send so that a second Enter or chip click during the request is
        // refused by the guards in send() and sendMessage().
        streamingActive = true;
        streaming.setLength(0);
        reasoning.setLength(0);
        session.send(text, ctx,
                delta -> Minecraft.getInstance().execute(() -> {
                    pendingContent.append(delta);
                    flushPending();
                }),
                r -> Minecraft.getInstance().execute(() -> {
                    pendingReasoning.append(r);
                    flushPending();
                }),
                full -> Minecraft.getInstance().execute(() -> {
                    // The finished reply supersedes every buffered delta, so all four buffers are
                    // emptied before the full text is stored as one message.
                    pendingContent.setLength(0);
                    pendingReasoning.setLength(0);
                    streaming.setLength(0);
                    reasoning.setLength(0);
                    streamingActive = false;
                    com.pelvara.Pelvara.LOGGER.info(
                            "Pelvara: AI reply received, len={}",
                            full == null ? 0 : full.length());
                    addAiMessage(full);
                    scrollToBottom();
                }),
                err -> Minecraft.getInstance().execute(() -> {
                    // The error path resets the same state as success; the warning message is
                    // written to disk only by the next persistHistory call.
                    pendingContent.setLength(0);
                    pendingReasoning.setLength(0);
                    streaming.setLength(0);
                    reasoning.setLength(0);
                    streamingActive = false;
                    com.pelvara.Pelvara.LOGGER.warn(
                            "Pelvara: AI error: {}", err == null ? "null" : err.toString());
                    messages.add(new Msg("AI", "⚠ " + friendlyErrorText(err), java.util.List.of(), java.util.List.of()));
                    scrollToBottom();
                }));
    }

    /**
     * Produce a short textual description for a chip (recipe preview or mod
     * source). Returns an empty string when the index has no record.
     */
    private static String describeItem(String registryId) {
        try {
            var index = com.pelvara.knowledge.KnowledgeCollector.current();
            if (index == null || registryId == null || registryId.isBlank()) return "";
            var k = index.byId(registryId);
            if (k == null) return "";
            // Recipes are joined with two spaces. Any lookup failure yields an empty description.
            if (k.recipes() != null && !k.recipes().isEmpty()) {
                return String.join("  ", k.recipes());
            }
            if (k.modName() != null && !k.modName().isBlank()) {
                return I18n.get("gui.pelvara.assistant.mod_source", k.modName());
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    /** Snapshot a saved card's item back into an ItemStack for rendering. */
    private static net.minecraft.world.item.ItemStack itemStackFromCard(ChatHistoryStore.ItemCard card) {
        try {
            if (card == null || card.registryId() == null || card.registryId().isBlank()) return net.minecraft.world.item.ItemStack.EMPTY;
            var id = net.minecraft.resources.Identifier.tryParse(card.registryId());
            if (id != null) {
                var item = net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(id);
                // The item registry returns air for an unknown id, so air is treated as unresolved
                // and the card shows the "?" icon.
                if (item != null && item != net.minecraft.world.item.Items.AIR) {
                    return new net.minecraft.world.item.ItemStack(item);
                }
            }
        } catch (Exception ignored) { }
        return net.minecraft.world.item.ItemStack.EMPTY;
    }

    /**
     * Regex matching Markdown image syntax — `![alt](url)`. Group 1 is the
     * http(s) URL inside the parens.
     */
    private static final Pattern MD_IMG =
            Pattern.compile("!\\[[^\\]]*\\]\\((https?://[^)\\s]+)\\)");

    /**
     * Loose fallback for bare image URLs in case the model ignores the
     * Markdown instruction and pastes a raw link. Matches common image
     * endings (png / jpe?g / gif / webp / bmp).
     */
    private static final Pattern RAW_IMG =
            Pattern.compile("(https?://[^\\s<>\"']+\\.(?:png|jpe?g|gif|webp|bmp))");

    /**
     * Matches a SUGGEST: line the model emits for smart follow-ups: a line
     * starting with "SUGGEST:" followed by pipe-separated phrases.
     */
    private static final Pattern SUGGEST_LINE =
            Pattern.compile("(?m)^\\s*SUGGEST:\\s*(.+?)\\s*$");

    /**
     * Matches an in-game command (rendered as an inline-code backtick span
     * starting with `/`). Used to pull command chips out of the reply.
     */
    private static final Pattern COMMAND =
            Pattern.compile("`(/[^`\\n]{1,200})`");

    private void addAiMessage(String full) {
        // Extract SUGGEST chips before any other stripping so the "word | word"
        // line doesn't pollute the visible text.
        java.util.List<String> suggestions = new java.util.ArrayList<>();
        Matcher sm = SUGGEST_LINE.matcher(full);
        StringBuilder sb = new StringBuilder();
        while (sm.find()) {
            // Phrases from every SUGGEST line are pooled, blanks are dropped and the total is
            // capped at five. For example, "SUGGEST: a | b |  | c" gives [a, b, c].
            for (String s : sm.group(1).split("\\|")) {
                String t = s.trim();
                if (!t.isEmpty() && suggestions.size() < 5) suggestions.add(t);
            }
            // The whole SUGGEST line becomes a single space, so it never shows in the reply.
            sm.appendReplacement(sb, " ");
        }
        sm.appendTail(sb);
        full = sb.toString().trim();
        java.util.List<String> urls = extractImageUrls(full);
        // Collect commands from the reply; they are rendered as dedicated
        // CommandChip blocks appended after the prose.
        java.util.List<String> commands = new java.util.ArrayList<>();
        // Commands are read while their backticks are still present. cleanMarkdown strips the
        // backticks from the prose only at render time. Duplicates are dropped and at most five
        // are kept.
        Matcher cmd = COMMAND.matcher(full);
        while (cmd.find()) {
            String c = cmd.group(1).trim();
            if (!c.isEmpty() && !commands.contains(c) && commands.size() < 5) commands.add(c);
        }
        // After URL removal, any run of two or more whitespace characters, including blank lines,
        // collapses to one space.
        String clean = stripImageUrls(full);
        // Replace provider-internal tool-call artifacts that leak into the
        // visible reply with localized labels.
        clean = clean
                .replace("$web_search", I18n.get("gui.pelvara.assistant.tool.web_search"))
                .replace("tool_calls", I18n.get("gui.pelvara.assistant.tool.tool_call"))
                .replace("builtin_function", I18n.get("gui.pelvara.assistant.tool.builtin_function"));
        messages.add(new Msg("AI", clean, urls, java.util.List.of(),
                suggestions, commands));
        persistHistory();
        // Image loads start after saving; the placeholder covers the wait.
        for (String url : urls) ImageCache.load(url, u -> { }, e -> { });
    }

    private static java.util.List<String> extractImageUrls(String text) {
        java.util.List<String> urls = new java.util.ArrayList<>();
        Matcher md = MD_IMG.matcher(text);
        while (md.find()) urls.add(md.group(1));
        Matcher raw = RAW_IMG.matcher(text);
        while (raw.find()) urls.add(raw.group(1));
        // A markdown image URL that also ends in an image extension matches both patterns;
        // distinct keeps it once, at its first position.
        return urls.stream().distinct().toList();
    }

    private static String stripImageUrls(String text) {
        String s = MD_IMG.matcher(text).replaceAll(" ");
        s = RAW_IMG.matcher(s).replaceAll(" ");
        return s.replaceAll("\\s{2,}", " ").trim();
    }

    /**
     * Strip common Markdown formatting from an AI reply for display in
     * the chat bubbles. We render plain text, so `**bold**` / links /
     * headers / bullet markers would show up as noise.
     */
    static String cleanMarkdown(String text) {
        if (text == null) return "";
        String s = text;
        // [text](url) → text
        s = s.replaceAll("\\[([^\\]]+)\\]\\([^)]*\\)", "$1");
        // **bold** / __bold__ → bold
        s = s.replaceAll("\\*\\*(.+?)\\*\\*", "$1");
        s = s.replaceAll("__(.+?)__", "$1");
        // ~~strikethrough~~ → text
        s = s.replaceAll("~~(.+?)~~", "$1");
        // `code` → code
        s = s.replaceAll("`([^`]+)`", "$1");
        // *italic* / _italic_ → italic (only when not already inside
        // a bold block we just removed — safe enough for display); underscores
        // inside a word, as in registry ids, are kept
        s = s.replaceAll("\\*([^*]+)\\*", "$1");
        // The lookarounds leave an id such as minecraft:iron_ingot untouched.
        s = s.replaceAll("(?<!\\w)_([^_]+)_(?!\\w)", "$1");
        // Leading-`#` heading markers per line
        s = s.replaceAll("(?m)^#{1,6}\\s+", "");
        // Leading-`>` blockquote markers
        s = s.replaceAll("(?m)^>\\s?", "");
        // Bullet markers at line start → a simple dot so the list still
        // reads as a list in plain text
        s = s.replaceAll("(?m)^[-*+]\\s+", "· ");
        // Horizontal rules
        s = s.replaceAll("(?m)^\\s*---+\\s*$", "");
        return s.trim();
    }

    private void scrollToBottom() {
        scroll = Integer.MAX_VALUE;
        atBottom = true;
    }

    /**
     * Throttled merge of buffered deltas into the visible text. When it returns early, lastFlushMs
     * stays unchanged. Because it also runs every frame, any leftover tail is shown once 80 ms
     * have passed, even if no further delta arrives.
     */
    private void flushPending() {
        if (pendingContent.length() == 0 && pendingReasoning.length() == 0) return;
        long now = System.currentTimeMillis();
        if (now - lastFlushMs < FLUSH_MS) return;
        streaming.append(pendingContent);
        pendingContent.setLength(0);
        reasoning.append(pendingReasoning);
        pendingReasoning.setLength(0);
        lastFlushMs = now;
        // Auto-follows the stream only while the view already sits at the bottom; a user who
        // scrolled up is left in place.
        if (atBottom) scrollToBottom();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Enter and keypad Enter send only while the input box has focus.
        if (inputBox != null && inputBox.isFocused()
                && (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER)) {
            send();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            // Chips answer only inside the visible transcript, not where they are clipped.
            boolean inTranscript = event.y() >= winY + TITLE_BAR_H && event.y() < winY + winH - INPUT_H;
            // Command chips take priority — clicking one opens the chat screen.
            for (RenderItem.CommandChip c : activeCommands) {
                if (inTranscript && c.contains(event.x(), event.y())) {
                    Minecraft.getInstance().gui.setScreen(
                            new net.minecraft.client.gui.screens.ChatScreen(c.command, false));
                    return true;
                }
            }
            // Suggestion chips submit a new AI round on click.
            for (RenderItem.Suggestion s : activeSuggestions) {
                if (inTranscript && s.contains(event.x(), event.y())) {
                    // Goes through sendMessage directly, so the chip bypasses the input box but
                    // still honours the streaming guard.
                    sendMessage(s.text, null);
                    return true;
                }
            }
            if (inTitleBar(event.x(), event.y())) {
                dragging = true;
                dragMouseX = event.x();
                dragMouseY = event.y();
                dragWinX = winX;
                dragWinY = winY;
                return true;
            }
        }
        // Forward to widgets so the input box gains/holds focus.
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (dragging) {
            // The new position is the start position plus the mouse travel, clamped. Widgets have
            // absolute bounds, so they are laid out again on every move.
            winX = (int) Math.max(0, Math.min(dragWinX + (event.x() - dragMouseX), this.width - 80));
            winY = (int) Math.max(0, Math.min(dragWinY + (event.y() - dragMouseY), this.height - 40));
            layoutWidgets();
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        dragging = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        if (withinWindow(mx, my)) {
            if (Minecraft.getInstance().hasControlDown()) {
                // Ctrl+wheel zooms in 0.1 steps between 1.0 and 2.5.
                zoom = Math.max(1.0f, Math.min(2.5f, zoom + (float) (scrollY * 0.1)));
                return true;
            }
            // Three lines per notch; at zoom 1.0 with a 9 px font that is 33 px.
            scroll -= (int) (scrollY * lineHeight() * 3);
            scroll = Math.max(0, Math.min(scroll, maxScroll));
            atBottom = scroll >= maxScroll - 2;
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    private boolean inTitleBar(double mx, double my) {
        if (mx < winX || mx > winX + winW || my < winY || my > winY + TITLE_BAR_H) return false;
        // Don't capture title bar clicks on the close button area.
        return !(mx > winX + winW - 26 && my < winY + TITLE_BAR_H);
    }

    private boolean withinWindow(double mx, double my) {
        return mx >= winX && mx <= winX + winW && my >= winY && my <= winY + winH;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Slight dim so the world doesn't compete, but the window is the focus.
        g.fill(0, 0, width, height, 0x55000000);

        // Window body + title bar + footer.
        int alpha = (int)(255 * PelvaraConfig.WINDOW_OPACITY.get());
        // Opacity maps to the alpha byte; for example, 0.9 gives 229 (0xE5). The divider line
        // stays opaque.
        g.fill(winX, winY, winX + winW, winY + winH, (alpha << 24) | 0x1B1B22);
        g.fill(winX, winY, winX + winW, winY + TITLE_BAR_H, (alpha << 24) | 0x232332);
        g.fill(winX, winY + TITLE_BAR_H - 1, winX + winW, winY + TITLE_BAR_H, 0xFF3A4A6A);
        g.fill(winX, winY + winH - INPUT_H, winX + winW, winY + winH, (alpha << 24) | 0x14141C);

        g.text(font, Component.literal("✦ ").append(Component.translatable("gui.pelvara.assistant.title")),
                winX + PAD + 2, winY + 6, 0xFFE8E8E8);
        String zoomText = String.format("%.1fx", zoom);
        g.text(font, Component.literal(zoomText), winX + winW - 84, winY + 6, 0xFF8A8A8A);

        int clipTop = winY + TITLE_BAR_H;
        int clipBottom = winY + winH - INPUT_H;
        // Merges pending deltas before the blocks are rebuilt, so this frame shows the newest
        // streamed text.
        flushPending();
        // The transcript is clipped to the band between the title bar and the input row.
        g.enableScissor(winX, clipTop, winX + winW, clipBottom);
        renderMessages(g, clipTop, clipBottom);
        g.disableScissor();

        // Widgets are drawn last so they sit above the window body.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    private void renderMessages(GuiGraphicsExtractor g, int clipTop, int clipBottom) {
        Font f = this.font;
        // Hit lists are rebuilt during the render pass, so a click is tested against the chips
        // drawn in the last frame.
        activeSuggestions.clear();
        activeCommands.clear();
        java.util.List<MsgBlock> blocks = buildBlocks(f);
        int totalH = 0;
        for (MsgBlock b : blocks) totalH += b.height() + 4;
        if (!blocks.isEmpty()) totalH -= 4;

        int viewH = clipBottom - clipTop;
        maxScroll = Math.max(0, totalH - viewH);
        if (scroll > maxScroll) scroll = maxScroll;
        if (scroll < 0) scroll = 0;

        // Runs here because it needs the block heights. It scrolls to the top of the newest non-AI
        // block, so the question stays in view while the reply grows below it.
        if (pendingScrollToUser) {
            pendingScrollToUser = false;
            int idx = -1;
            for (int i = blocks.size() - 1; i >= 0; i--) {
                if (!"AI".equals(blocks.get(i).msg.role)) { idx = i; break; }
            }
            if (idx >= 0) {
                int offset = 0;
                for (int i = 0; i < idx; i++) offset += blocks.get(i).height() + 4;
                scroll = Math.max(0, Math.min(offset, maxScroll));
            }
        }

        int y = clipTop - scroll;
        for (MsgBlock b : blocks) {
            // Blocks wholly below the clip stop the loop, and blocks wholly above it are skipped.
            // Only drawn chips register click hits.
            if (y > clipBottom) break;
            if (y + b.height() >= clipTop) {
                b.render(g, f, winX + PAD + 2, y);
            }
            y += b.height() + 4;
        }
        // Recomputed every frame, with a 2 px tolerance, because new content can move maxScroll.
        atBottom = scroll >= maxScroll - 2;
    }

    /**
     * Build the block list from scratch every frame; text/image blocks read
     * cheap caches and recipe grids only use cached lookups.
     */
    private java.util.List<MsgBlock> buildBlocks(Font f) {
        java.util.List<MsgBlock> blocks = new java.util.ArrayList<>();
        int maxW = winW - PAD * 2 - 10;
        // Images are capped at a third of the window height, but never below 60 px.
        int maxImgH = Math.max(60, winH / 3);
        // Track the most recently-seen item reference so we can render a
        // recipe grid right after an AI message that followed a user message
        // referencing items. Maintains a rolling look-back.
        String recipeItemId = null;
        int maxCardW = Math.max(100, maxW - 12);
        // Text is drawn at the zoom, so it wraps at the width divided by it.
        int textWrapW = (int) (maxCardW / zoom);
        for (Msg m : messages) {
            java.util.List<RenderItem> items = new java.util.ArrayList<>();
            boolean ai = "AI".equals(m.role);
            // Inject a recipe grid at the START of this message when the
            // previous user message carried item context (cached lookup).
            if (ai && recipeItemId != null) {
                // Only a cached recipe is used here. Until the prefetch lands, no grid appears,
                // and the seed is consumed whether or not one was found.
                com.pelvara.knowledge.RecipeLookup.getCached(recipeItemId).ifPresent(grid -> {
                    items.add(new RenderItem.RecipeGrid(grid.slots(), grid.width(), grid.height(), grid.result()));
                });
                recipeItemId = null;
            }
            String text = ai ? cleanMarkdown(m.text) : m.text;
            if (!text.isBlank()) {
                for (FormattedCharSequence line : f.split(Component.literal(text), textWrapW)) {
                    String s = fcsToString(line);
                    items.add(new RenderItem.Text(s, ai ? 0xFFC9D9CB : 0xFFE8D9A0,
                            lineHeight(), (int) (f.width(s) * zoom), zoom));
                }
            }
            if (!m.images.isEmpty()) {
                for (String url : m.images) {
                    NativeImage img = ImageCache.get(url);
                    if (img == null) {
                        String err = ImageCache.error(url);
                        items.add(new RenderItem.Placeholder(
                                err == null ? I18n.get("gui.pelvara.assistant.img_loading")
                                        : I18n.get("gui.pelvara.assistant.img_failed"), 40));
                        continue;
                    }
                    // Fits to the width first, then to the height, keeping the aspect ratio with
                    // integer division. For example, 800x600 with maxW 278 and maxImgH 100 becomes
                    // 278x208 and then 133x100.
                    int w = img.getWidth(), h = img.getHeight();
                    if (w > maxW) { h = h * maxW / w; w = maxW; }
                    if (h > maxImgH) { w = w * maxImgH / h; h = maxImgH; }
                    // Math.max(1, ...) keeps a very thin image from scaling to zero pixels.
                    items.add(new RenderItem.Image(url, Math.max(1, w), Math.max(1, h),
                            img.getWidth(), img.getHeight()));
                }
            }
            if (!m.items.isEmpty()) {
                if (PelvaraConfig.SHOW_ITEM_CARDS.get()) {
                    for (ChatHistoryStore.ItemCard card : m.items) {
                        items.add(new RenderItem.ItemCard(card, f, maxCardW));
                    }
                }
                // Mark this user message's first item as seed for the NEXT AI
                // message's recipe grid.
                if (!ai) {
                    // The first item of a user message seeds the recipe grid of the next AI
                    // message. The seed is set even when item cards are hidden by config.
                    recipeItemId = m.items.get(0).registryId();
                }
            }
            if (ai && !m.commands.isEmpty()) {
                // Command chips — rendered above suggestions so the tap-to-run
                // affordance sits adjacent to the prose that explains it.
                for (String c : m.commands) {
                    items.add(new RenderItem.CommandChip(c, f, this, maxCardW));
                }
            }
            if (ai && !m.suggestions.isEmpty()) {
                for (String s : m.suggestions) {
                    items.add(new RenderItem.Suggestion(s, f, this, maxCardW));
                }
            }
            // A message with no items still gets one blank line, so its bubble keeps a text-line
            // height.
            if (items.isEmpty()) {
                items.add(new RenderItem.Text(" ", 0xFFC9D9CB, lineHeight(), 0, zoom));
            }
            blocks.add(new MsgBlock(m, items, maxW));
        }

        if (streamingActive) {
            java.util.List<RenderItem> items = new java.util.ArrayList<>();
            // Show the pending recipe grid above the streaming reply too.
            if (recipeItemId != null) {
                com.pelvara.knowledge.RecipeLookup.getCached(recipeItemId).ifPresent(grid -> {
                    items.add(new RenderItem.RecipeGrid(grid.slots(), grid.width(), grid.height(), grid.result()));
                });
            }
            // The partial reply goes through the same markdown, image and SUGGEST stripping as a
            // finished one, so raw syntax does not flash while streaming.
            String s = SUGGEST_LINE.matcher(stripImageUrls(cleanMarkdown(streaming.toString())))
                    .replaceAll(" ");
            if (s.isBlank()) s = I18n.get("gui.pelvara.assistant.responding");
            for (FormattedCharSequence line : f.split(Component.literal(s + "▌"), textWrapW)) {
                String ls = fcsToString(line);
                items.add(new RenderItem.Text(ls, 0xFFC9D9CB, lineHeight(), (int) (f.width(ls) * zoom), zoom));
            }
            blocks.add(new MsgBlock(new Msg("AI", "", java.util.List.of(), java.util.List.of()), items, maxW));
        }
        return blocks;
    }

    /**
     * Prettify an error so a vanilla-style "netty.connect.localizedFailure,
     * java.net.ConnectException: connection refused: host" turns into
     * something users can recognise. Strips exception class prefixes but
     * keeps the underlying reason.
     */
    private static String friendlyErrorText(Throwable err) {
        if (err == null) return I18n.get("gui.pelvara.assistant.error.unknown");
        String raw = err.getMessage() == null ? err.toString() : err.getMessage();
        String low = raw.toLowerCase();
        if (low.contains("timeout") || low.contains("timed out")) {
            return I18n.get("gui.pelvara.assistant.error.timeout");
        }
        if (low.contains("unknownhost") || low.contains("could not resolve")) {
            return I18n.get("gui.pelvara.assistant.error.dns");
        }
        if (low.contains("connect") && (low.contains("refused") || low.contains("failed"))) {
            return I18n.get("gui.pelvara.assistant.error.connect");
        }
        if (low.contains("engine overloaded") || low.contains("overloaded")
                || low.contains("rate limit") || low.contains("429")) {
            return I18n.get("gui.pelvara.assistant.error.busy");
        }
        if (low.contains("invalid api key") || low.contains("unauthorized")
                || low.contains("403")) {
            return I18n.get("gui.pelvara.assistant.error.auth");
        }
        // Fallback: trim exception class prefix, keep the human part.
        int cut = raw.indexOf(": ");
        // Keeps the text after the first ": ". For example, "java.io.IOException: stream closed"
        // becomes "stream closed".
        String text = (cut > 0 && cut < raw.length() - 1) ? raw.substring(cut + 2) : raw;
        // Bound the length so a giant exception doesn't blow up the bubble.
        return text.length() > 300 ? text.substring(0, 300) + "…" : text;
    }

    /**
     * Flatten a FormattedCharSequence to a plain String by accepting each code
     * point in sequence.
     */
    private static String fcsToString(FormattedCharSequence seq) {
        StringBuilder sb = new StringBuilder();
        // Styles are dropped and only the code points are kept; returning true continues the walk.
        seq.accept((index, style, codePoint) -> {
            sb.appendCodePoint(codePoint);
            return true;
        });
        return sb.toString();
    }

    private int lineHeight() {
        // The font height is scaled by the zoom, truncated, plus 2 px of spacing. For example, 9
        // at 1.5x gives 13 + 2 = 15.
        return (int) (this.font.lineHeight * zoom) + 2;
    }
}
