/*
 * Modal screen that shows translated disclaimer sections in a scrollable panel, with a "don't show
 * again" toggle and an OK button. init wraps every section line into Row entries at a width
 * derived from the screen, sizes and centres the panel from the widest wrapped line, and creates
 * the two widgets. mouseScrolled clamps the scroll offset. extractRenderState draws the rows
 * clipped to the content area and adds a scrollbar when the content overflows. Pressing OK with
 * the toggle on turns SHOW_DISCLAIMER off and saves the config before closing.
 */
package com.pelvara.client.gui;

import com.pelvara.config.PelvaraConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class DisclaimerScreen extends Screen {

    /**
     * Title and lines hold translation keys, which are resolved in init.
     */
    private record Section(String title, List<String> lines) {}

    private static final List<Section> SECTIONS = List.of(
        new Section("gui.pelvara.disclaimer.sec.usage.title", List.of(
            "gui.pelvara.disclaimer.sec.usage.l1",
            "gui.pelvara.disclaimer.sec.usage.l2")),
        new Section("gui.pelvara.disclaimer.sec.service.title", List.of(
            "gui.pelvara.disclaimer.sec.service.l1",
            "gui.pelvara.disclaimer.sec.service.l2")),
        new Section("gui.pelvara.disclaimer.sec.privacy.title", List.of(
            "gui.pelvara.disclaimer.sec.privacy.l1",
            "gui.pelvara.disclaimer.sec.privacy.l2")),
        new Section("gui.pelvara.disclaimer.sec.network.title", List.of(
            "gui.pelvara.disclaimer.sec.network.l1",
            "gui.pelvara.disclaimer.sec.network.l2")),
        new Section("gui.pelvara.disclaimer.sec.advice.title", List.of(
            "gui.pelvara.disclaimer.sec.advice.l1",
            "gui.pelvara.disclaimer.sec.advice.l2"))
    );

    private boolean dontShowAgain;
    private int panelX;
    private int panelY;
    private int panelW;
    private int contentLimit;

    /** 已换行的可渲染行（含标题 & 空行）。 */
    private record Row(boolean heading, String text) {}
    /**
     * Rebuilt by init, which Minecraft runs again on every resize; wrapping, sizes and scroll are
     * recomputed for the new size, and scroll returns to 0.
     */
    private List<Row> wrapped = List.of();

    private int scroll;
    private int maxScroll;

    public DisclaimerScreen() {
        super(Component.translatable("gui.pelvara.disclaimer.title"));
    }

    @Override
    protected void init() {
        // Wrap width is the screen width minus 90, clamped to 180..420. Width 400 gives 310, width
        // 600 gives 420, width 200 gives 180.
        int maxTextW = Math.max(180, Math.min(420, width - 90));

        List<Row> rows = new ArrayList<>();
        int textW = 0;
        boolean first = true;
        for (Section sec : SECTIONS) {
            if (!first) {
                // A single space keeps one line of spacing between sections while isBlank stops it
                // from being drawn.
                rows.add(new Row(false, " ")); // 分节空行
            }
            first = false;
            rows.add(new Row(true, Component.translatable(sec.title()).getString()));
            for (String line : sec.lines()) {
                for (FormattedCharSequence seq : font.split(Component.translatable(line), maxTextW)) {
                    String s = fcsToString(seq);
                    rows.add(new Row(false, s));
                    // Only wrapped body lines count toward textW; headings are not measured.
                    textW = Math.max(textW, font.width(s));
                }
            }
        }
        this.wrapped = rows;

        // Panel width is the widest line plus 48, at least 320 and never more than the screen
        // width minus 24. For example, textW 300 on width 640 gives 348.
        panelW = Math.min(width - 24, Math.max(320, textW + 48));
        int contentH = wrapped.size() * font.lineHeight;
        // Visible height is the smaller of the full content and the screen height minus 150 (at
        // least 60); the overflow becomes maxScroll. Example: 40 rows at lineHeight 9 make 360; on
        // height 360 the limit is 210 and maxScroll is 150.
        contentLimit = Math.min(contentH, Math.max(60, height - 150));
        maxScroll = Math.max(0, contentH - contentLimit);
        scroll = 0;

        // 18 covers the title row and 76 covers the toggle, the gap and the OK button.
        int panelH = 18 + contentLimit + 76; // 标题 + 滚动内容 + 复选框与按钮区域
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2 - 30;
        // The panel is shifted 30 pixels above centre, then clamped to keep an 8-pixel margin at
        // the top and bottom.
        panelY = Math.max(8, Math.min(panelY, height - panelH - 8));

        int cbY = panelY + 18 + contentLimit + 6;

        // A plain Button serves as the checkbox; each press flips dontShowAgain and rebuilds the
        // label from it.
        var checkbox = Button.builder(
                Component.literal(checkboxText()),
                b -> {
                    dontShowAgain = !dontShowAgain;
                    b.setMessage(Component.literal(checkboxText()));
                }
        ).bounds(panelX, cbY, panelW, 18).build();
        addRenderableWidget(checkbox);

        addRenderableWidget(Button.builder(
                Component.translatable("gui.pelvara.disclaimer.ok"),
                b -> {
                    // With the toggle off, the config is left untouched and the disclaimer returns
                    // next session.
                    if (dontShowAgain) {
                        PelvaraConfig.SHOW_DISCLAIMER.set(false);
                        PelvaraConfig.save();
                    }
                    onClose();
                }
        ).bounds(panelX + panelW / 2 - 60, cbY + 26, 120, 20).build());
    }

    private String checkboxText() {
        return (dontShowAgain ? "\u2611" : "\u2610") + " " + I18n.get("gui.pelvara.disclaimer.dont_show");
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // Wheel input counts only over the title and content area, side margins included; anywhere
        // else falls through to the default handling.
        if (mx >= panelX - 8 && mx <= panelX + panelW + 8
                && my >= panelY && my <= panelY + 18 + contentLimit) {
            // One wheel notch moves 20 pixels. Wheel up (positive scrollY) lowers the offset,
            // which is clamped to 0..maxScroll.
            int ns = scroll - (int) (scrollY * 20);
            scroll = Math.max(0, Math.min(ns, maxScroll));
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xAA000000);
        g.fill(panelX - 8, panelY - 8, panelX + panelW + 8, panelY + contentLimit + 86, 0xF02A2A34);

        String title = Component.translatable("gui.pelvara.disclaimer.title").getString();
        int tw = font.width(title);
        g.text(font, Component.translatable("gui.pelvara.disclaimer.title"),
                panelX + panelW / 2 - tw / 2, panelY + 4, 0xFFFFFFFF);

        int top = panelY + 18;
        // Every row is drawn, starting scroll pixels above the top, so the scissor hides the rows
        // outside the content area.
        g.enableScissor(panelX - 8, top, panelX + panelW + 8, top + contentLimit);
        int ly = top - scroll;
        for (Row row : wrapped) {
            if (row.heading()) {
                g.text(font, Component.literal(row.text()), panelX, ly, 0xFF9FC7E8);
            } else if (!row.text().isBlank()) {
                g.text(font, Component.literal(row.text()), panelX, ly, 0xFFC9C9C9);
            }
            ly += font.lineHeight;
        }
        g.disableScissor();

        if (maxScroll > 0) {
            int contentH = wrapped.size() * font.lineHeight;
            // Thumb size matches the visible fraction, with a minimum of 16. Limit 210 and content
            // 360 give 210*210/360 = 122. Its offset is the free track times scroll/maxScroll.
            int barH = Math.max(16, contentLimit * contentLimit / contentH);
            int barY = top + (contentLimit - barH) * scroll / maxScroll;
            g.fill(panelX + panelW - 4, top, panelX + panelW, top + contentLimit, 0x33000000);
            g.fill(panelX + panelW - 4, barY, panelX + panelW, barY + barH, 0x99FFFFFF);
        }

        // Widgets are drawn last, so they sit above the panel background.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /**
     * Rebuilds plain text from a wrapped sequence by collecting its code points and dropping
     * style. Returning true keeps the visit going to the next character.
     */
    private static String fcsToString(FormattedCharSequence seq) {
        StringBuilder sb = new StringBuilder();
        seq.accept((index, style, codePoint) -> {
            sb.appendCodePoint(codePoint);
            return true;
        });
        return sb.toString();
    }
}
