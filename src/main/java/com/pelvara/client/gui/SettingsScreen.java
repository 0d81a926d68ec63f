/*
 * Builds an in-game settings screen with a column of tab buttons on the left and, for the selected
 * tab, a scrollable column of rows that edit values in PelvaraConfig. rebuild() discards every
 * widget and recreates the tab buttons, the rows from entriesFor and the bottom bar. Values typed
 * into edit boxes therefore have to be copied into the config with save() before any rebuild, or
 * they are lost. Scrolling shifts the widgets each row owns and hides those that leave the content
 * band. Open dropdown lists are drawn after all widgets and get the first chance at clicks and
 * wheel events. A model list can be fetched asynchronously, with its results applied on the client
 * thread.
 */
package com.pelvara.client.gui;

import com.pelvara.Pelvara;
import com.pelvara.ai.provider.ModelListFetcher;
import com.pelvara.config.ConfigValue;
import com.pelvara.config.PelvaraConfig;
import com.pelvara.knowledge.KnowledgeCollector;
import com.pelvara.platform.Platform;
import com.pelvara.util.ApiKeyStore;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

/**
 * Pelvara 交互式设置 GUI。
 *
 * <ul>
 *   <li>左侧垂直 Tab 列表，右侧条目列表；鼠标滚轮滚动。
 *   <li>对应 {@link PelvaraConfig} 中的分节键（API / CHAT / INTERACT / KNOWLEDGE / LOOK / DEBUG）。
 *   <li>每条标签带悬浮提示，点击「▶」按钮执行动作。
 * </ul>
 */
public class SettingsScreen extends Screen {

	/**
	 * Width of the tab column; rows start 20 px to its right, so ENTRY_X is 130.
	 */
	private static final int TAB_W = 110;
	private static final int ENTRY_X = TAB_W + 20;

	/**
	 * Screen restored by onClose; it is null when the no-argument constructor is used, in which
	 * case closing passes null to setScreen.
	 */
	private final Screen parent;
	/**
	 * Holds only the rows of the current tab and is refilled on every rebuild, so save and reset
	 * loops touch only that tab's rows.
	 */
	private final List<Entry> entries = new ArrayList<>();
	private final List<Button> tabButtons = new ArrayList<>();
	private Tab currentTab = Tab.API;

	/**
	 * Pixel offset subtracted from every row's layout y; kept within 0..maxScroll, which
	 * buildEntries derives from the total row height.
	 */
	private int scroll;
	private int maxScroll;
	/**
	 * Top and bottom of the scrollable band; init sets the bottom to height - 40 so the bottom
	 * button bar stays clear of it.
	 */
	private int contentTop = 30;
	private int contentBottom;

	// 运行时状态供某些条目显示
	private List<String> fetchedModels = List.of();
	/**
	 * Read through an InfoEntry supplier on every frame, so changing it is only visible when that
	 * status row exists in the current layout.
	 */
	private String modelFetchStatus = ""; // 当前模型拉取状态（如「拉取中…」「8 个模型」）

	/**
	 * The ordinal of each constant is also its index in tabButtons, because buildTabs walks
	 * values() in the same order; the highlight in extractRenderState depends on this.
	 */
	private enum Tab {
		API("gui.pelvara.settings.tab.api"),
		CHAT("gui.pelvara.settings.tab.chat"),
		INTERACT("gui.pelvara.settings.tab.interact"),
		KNOWLEDGE("gui.pelvara.settings.tab.knowledge"),
		LOOK("gui.pelvara.settings.tab.look"),
		DEBUG("gui.pelvara.settings.tab.debug");

		/**
		 * Translation key used as the tab button text.
		 */
		final String key;

		Tab(String key) {
			this.key = key;
		}
	}

	/**
	 * Opens with no parent screen.
	 */
	public SettingsScreen() {
		this(null);
	}

	public SettingsScreen(Screen parent) {
		super(Component.translatable("gui.pelvara.settings.title"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		// init runs when the screen opens and again when the window is resized, so bounds are
		// recomputed from the current height before rows are laid out.
		contentTop = 30;
		contentBottom = this.height - 40;
		rebuild();
	}

	/**
	 * Recreates everything from the config, so it shows whatever the config holds now; anything
	 * still only in an edit box is dropped. Scroll is reset to the top.
	 */
	private void rebuild() {
		this.clearWidgets();
		entries.clear();
		tabButtons.clear();
		scroll = 0;
		maxScroll = 0;
		buildTabs();
		buildEntries();
		buildBottomBar();
	}

	private void buildTabs() {
		// Each tab button is 20 px high on a 24 px pitch: tab i sits at contentTop + 2 + 24i, so
		// the third tab (i = 2) sits at 30 + 2 + 48 = 80.
		for (int i = 0; i < Tab.values().length; i++) {
			Tab t = Tab.values()[i];
			Button btn = Button.builder(Component.translatable(t.key), b -> {
				// 切换前保留当前 Tab 已输入的值
				for (Entry e : entries) {
					// The rebuild below replaces every edit box, so pending text is written to the
					// config first.
					e.save();
				}
				currentTab = t;
				rebuild();
			}).bounds(8, contentTop + 2 + i * 24, TAB_W, 20).build();
			tabButtons.add(btn);
			this.addRenderableWidget(btn);
		}
	}

	private void buildEntries() {
		// Rows are stacked with a 10 px gap; with the default height of 22, each row takes 32 px.
		int y = contentTop + 4;
		for (Entry e : entriesFor(currentTab)) {
			e.build(this, this.font, ENTRY_X, y, this.width - ENTRY_X - 24);
			entries.add(e);
			y += e.height() + 10;
		}
		// Example: 8 rows end at y = 34 + 8 * 32 = 290. At a window height of 240, contentBottom
		// is 200, so maxScroll = 290 - 200 + 8 = 98. Content that fits gives 0.
		maxScroll = Math.max(0, y - contentBottom + 8);
		// rebuild has just set scroll to 0, so this clamp normally keeps it at 0.
		scroll = Math.max(0, Math.min(scroll, maxScroll));
		applyScroll();
	}

	/** 把滚动偏移应用到仍在使用的条目上；滚出内容区域的小部件隐藏（不绘制、不响应点击）。 */
	private void applyScroll() {
		for (Entry e : entries) {
			e.setScroll(scroll);
			for (AbstractWidget w : e.widgets) {
				// A widget is shown only when it lies entirely inside the band. One that straddles
				// an edge disappears as a whole, while labels are only clipped by the scissor
				// during rendering.
				w.visible = w.getY() >= contentTop && w.getY() + w.getHeight() <= contentBottom;
			}
		}
	}

	private void buildBottomBar() {
		// 保存并退出 | 重置默认值
		this.addRenderableWidget(Button.builder(Component.translatable("gui.pelvara.settings.save"), b -> {
			for (Entry e : entries) {
				e.save();
			}
			PelvaraConfig.save();
			onClose();
		}).bounds(this.width - 232, this.height - 28, 104, 20).build());

		// Resets only the current tab's rows, persists, then rebuilds so the boxes show the
		// restored defaults.
		this.addRenderableWidget(Button.builder(Component.translatable("gui.pelvara.settings.reset"), b -> {
			for (Entry e : entries) {
				// ActionEntry and InfoEntry inherit the empty reset, so they are unaffected.
				e.reset();
			}
			PelvaraConfig.save();
			rebuild();
		}).bounds(this.width - 122, this.height - 28, 104, 20).build());

		// 关闭按钮
		this.addRenderableWidget(Button
				.builder(Component.literal("✕"), b -> onClose())
				.bounds(this.width - 28, 6, 20, 18)
				.build());
	}

	// ---- Tab entry definitions ----
	private List<Entry> entriesFor(Tab tab) {
		List<Entry> list = new ArrayList<>();
		switch (tab) {
			case API -> {
				// Switching between the two modes triggers a rebuild, because the rows listed
				// below depend on the mode.
				list.add(new ChoiceEntry("gui.pelvara.settings.entry.api_mode", PelvaraConfig.API_PROVIDER_MODE,
						List.of("builtin", "custom"),
						List.of("gui.pelvara.settings.entry.api_mode.builtin", "gui.pelvara.settings.entry.api_mode.custom"),
						"gui.pelvara.settings.entry.api_mode.tip", this::rebuild));
				// Any mode value other than "custom" takes the read-only branch below.
				boolean custom = "custom".equals(PelvaraConfig.API_PROVIDER_MODE.get());
				if (custom) {
					list.add(new ChoiceEntry("gui.pelvara.settings.entry.vendor", PelvaraConfig.API_CUSTOM_URL,
							vendorUrls(), vendorNames(),
							"gui.pelvara.settings.entry.vendor.tip", this::rebuild));
					list.add(new TextEntry("gui.pelvara.settings.entry.api_key", PelvaraConfig.API_KEY,
							"gui.pelvara.settings.entry.api_key.tip", true));
					// The model dropdown prefers models fetched during this session, then the list
					// cached in the config, and otherwise shows a status row with a fetch button.
					List<String> saved = savedModels();
					if (!fetchedModels.isEmpty()) {
						list.add(new ActionEntry("gui.pelvara.settings.entry.refetch_models", this::fetchModels));
						list.add(new DropdownEntry("gui.pelvara.settings.entry.select_model", PelvaraConfig.API_MODEL,
								() -> fetchedModels,
								"gui.pelvara.settings.entry.select_model.tip"));
					} else if (!saved.isEmpty()) {
						list.add(new ActionEntry("gui.pelvara.settings.entry.refetch_models", this::fetchModels));
						list.add(new DropdownEntry("gui.pelvara.settings.entry.select_model", PelvaraConfig.API_MODEL,
								() -> saved,
								"gui.pelvara.settings.entry.select_model.tip"));
					} else {
						list.add(new InfoEntry("gui.pelvara.settings.entry.model_list", () -> modelFetchStatus));
						list.add(new ActionEntry("gui.pelvara.settings.entry.fetch_models", this::fetchModels));
					}
				} else {
					// In the non-custom mode the model is only displayed, not editable.
					list.add(new InfoEntry("gui.pelvara.settings.entry.current_service",
							() -> net.minecraft.client.resources.language.I18n
									.get("gui.pelvara.settings.status.kimi_service", PelvaraConfig.API_MODEL.get())));
				}
				list.add(new IntEntry("gui.pelvara.settings.entry.timeout", PelvaraConfig.API_TIMEOUT_SECONDS,
						"gui.pelvara.settings.entry.timeout.tip"));
				// The directory is created if it is missing, then opened.
				list.add(new ActionEntry("gui.pelvara.settings.entry.open_config_dir",
						() -> openDir(Platform.get().configDir().resolve("pelvara"))));
			}
			case CHAT -> {
				list.add(new TextEntry("gui.pelvara.settings.entry.system_prompt", PelvaraConfig.CHAT_SYSTEM_PROMPT,
						"gui.pelvara.settings.entry.system_prompt.tip"));
				list.add(new DoubleEntry("gui.pelvara.settings.entry.temperature", PelvaraConfig.CHAT_TEMPERATURE,
						"gui.pelvara.settings.entry.temperature.tip"));
				list.add(new IntEntry("gui.pelvara.settings.entry.max_tokens", PelvaraConfig.CHAT_MAX_TOKENS,
						"gui.pelvara.settings.entry.max_tokens.tip"));
				list.add(new IntEntry("gui.pelvara.settings.entry.history_length", PelvaraConfig.CHAT_HISTORY_LENGTH,
						"gui.pelvara.settings.entry.history_length.tip"));
				list.add(new BoolEntry("gui.pelvara.settings.entry.include_item_context", PelvaraConfig.CHAT_INCLUDE_ITEM_CONTEXT,
						"gui.pelvara.settings.entry.include_item_context.tip"));
			}
			case INTERACT -> {
				list.add(new BoolEntry("gui.pelvara.settings.entry.detect_held", PelvaraConfig.DETECT_HELD,
						"gui.pelvara.settings.entry.detect_held.tip"));
				list.add(new BoolEntry("gui.pelvara.settings.entry.detect_pointed", PelvaraConfig.DETECT_POINTED,
						"gui.pelvara.settings.entry.detect_pointed.tip"));
				list.add(new BoolEntry("gui.pelvara.settings.entry.detect_screen", PelvaraConfig.DETECT_SCREEN,
						"gui.pelvara.settings.entry.detect_screen.tip"));
				list.add(new BoolEntry("gui.pelvara.settings.entry.include_nbt", PelvaraConfig.INCLUDE_NBT,
						"gui.pelvara.settings.entry.include_nbt.tip"));
				list.add(new BoolEntry("gui.pelvara.settings.entry.include_recipes", PelvaraConfig.INCLUDE_RECIPES,
						"gui.pelvara.settings.entry.include_recipes.tip"));
				list.add(new BoolEntry("gui.pelvara.settings.entry.include_mod_source", PelvaraConfig.INCLUDE_MOD_SOURCE,
						"gui.pelvara.settings.entry.include_mod_source.tip"));
				list.add(new BoolEntry("gui.pelvara.settings.entry.identify_auto_attach", PelvaraConfig.IDENTIFY_AUTO_ATTACH,
						"gui.pelvara.settings.entry.identify_auto_attach.tip"));
			}
			case KNOWLEDGE -> {
				list.add(new BoolEntry("gui.pelvara.settings.entry.knowledge_auto", PelvaraConfig.KNOWLEDGE_AUTO_COLLECT,
						"gui.pelvara.settings.entry.knowledge_auto.tip"));
				list.add(new TextEntry("gui.pelvara.settings.entry.knowledge_excluded", PelvaraConfig.KNOWLEDGE_EXCLUDED_MODS,
						"gui.pelvara.settings.entry.knowledge_excluded.tip"));
				list.add(new IntEntry("gui.pelvara.settings.entry.knowledge_inject_limit", PelvaraConfig.KNOWLEDGE_INJECT_LIMIT,
						"gui.pelvara.settings.entry.knowledge_inject_limit.tip"));
				list.add(new BoolEntry("gui.pelvara.settings.entry.knowledge_export", PelvaraConfig.KNOWLEDGE_EXPORT_JSON,
						"gui.pelvara.settings.entry.knowledge_export.tip"));
				list.add(new ActionEntry("gui.pelvara.settings.entry.rebuild_knowledge", this::rebuildKnowledge));
				list.add(new InfoEntry("gui.pelvara.settings.entry.knowledge_status",
						() -> KnowledgeCollector.current() == null
								? net.minecraft.client.resources.language.I18n
										.get("gui.pelvara.settings.status.knowledge_none")
								: net.minecraft.client.resources.language.I18n
										.get("gui.pelvara.settings.status.knowledge_count",
												KnowledgeCollector.current().size())));
			}
			case LOOK -> {
				list.add(new IntEntry("gui.pelvara.settings.entry.window_width", PelvaraConfig.WINDOW_WIDTH,
						"gui.pelvara.settings.entry.window_width.tip"));
				list.add(new IntEntry("gui.pelvara.settings.entry.window_height", PelvaraConfig.WINDOW_HEIGHT,
						"gui.pelvara.settings.entry.window_height.tip"));
				list.add(new DoubleEntry("gui.pelvara.settings.entry.window_opacity", PelvaraConfig.WINDOW_OPACITY,
						"gui.pelvara.settings.entry.window_opacity.tip"));
				list.add(new DoubleEntry("gui.pelvara.settings.entry.font_scale", PelvaraConfig.FONT_SCALE,
						"gui.pelvara.settings.entry.font_scale.tip"));
				list.add(new BoolEntry("gui.pelvara.settings.entry.show_item_cards", PelvaraConfig.SHOW_ITEM_CARDS,
						"gui.pelvara.settings.entry.show_item_cards.tip"));
			}
			// The DEBUG tab has a single toggle row.
			case DEBUG -> list.add(new BoolEntry("gui.pelvara.settings.entry.debug_logging", PelvaraConfig.DEBUG_LOGGING,
					"gui.pelvara.settings.entry.debug_logging.tip"));
			default -> {
			}
		}
		return list;
	}

	// ---- Vendor presets + model cache ----
	private record Vendor(String name, String url) {
	}

	/**
	 * Both the URL list and the name list are built from this list in the same order, so their
	 * indices line up. This order is also the cycle order of the vendor ChoiceEntry.
	 */
	private static final List<Vendor> VENDORS = List.of(
			new Vendor("Kimi (Moonshot)", "https://api.moonshot.cn/v1"),
			new Vendor("OpenAI", "https://api.openai.com/v1"),
			new Vendor("DeepSeek", "https://api.deepseek.com/v1"),
			new Vendor("Zhipu GLM", "https://open.bigmodel.cn/api/paas/v4"),
			new Vendor("Qwen (Alibaba Cloud)", "https://dashscope.aliyuncs.com/compatible-mode/v1"),
			new Vendor("Doubao (ByteDance)", "https://ark.cn-beijing.volces.com/api/v3"),
			new Vendor("Ollama (Local)", "http://localhost:11434/v1"));

	/**
	 * Index i of the returned list is the display name for index i of vendorUrls().
	 */
	private static List<String> vendorNames() {
		List<String> names = new ArrayList<>();
		for (Vendor v : VENDORS) {
			names.add(v.name());
		}
		return names;
	}

	private static List<String> vendorUrls() {
		List<String> urls = new ArrayList<>();
		for (Vendor v : VENDORS) {
			urls.add(v.url());
		}
		return urls;
	}

	/** 从持久化的 api.model_list 读取缓存的模型名。 */
	private static List<String> savedModels() {
		// Parses the comma-joined cache written by fetchModels. For example, "a, b,,c" gives [a,
		// b, c]: pieces are trimmed, and blank pieces are skipped.
		String raw = PelvaraConfig.API_MODEL_LIST.get();
		if (raw == null || raw.isBlank()) {
			return List.of();
		}
		List<String> out = new ArrayList<>();
		for (String s : raw.split(",")) {
			if (!s.isBlank()) {
				out.add(s.trim());
			}
		}
		return out;
	}

	/** 异步：通过自定义 URL + API Key 拉取模型列表，刷新下拉选项。 */
	private void fetchModels() {
		// 先保留已输入的值（如刚填写的 API Key），rebuild 会重建输入框
		for (Entry e : entries) {
			// Saving here also stores a freshly typed API key, which is read just below.
			e.save();
		}
		String base = PelvaraConfig.API_CUSTOM_URL.get();
		// Without a base URL, no request is made; only the status row is updated.
		if (base == null || base.isBlank()) {
			modelFetchStatus = net.minecraft.client.resources.language.I18n.get("gui.pelvara.settings.status.select_vendor");
			rebuild();
			return;
		}
		// Clearing the session list makes the next rebuild fall back to the cached list or to the
		// status row.
		fetchedModels = List.of();
		modelFetchStatus = net.minecraft.client.resources.language.I18n.get("gui.pelvara.settings.status.fetching");
		rebuild();
		// Both callbacks post their work to the client thread with execute, because they change
		// screen fields, the config and the widgets.
		ModelListFetcher.fetch(base, ApiKeyStore.resolve(PelvaraConfig.API_KEY.get()),
				PelvaraConfig.API_TIMEOUT_SECONDS.get(),
				list -> Minecraft.getInstance().execute(() -> {
					fetchedModels = list;
					modelFetchStatus = net.minecraft.client.resources.language.I18n
							.get("gui.pelvara.settings.status.fetched", list.size());
					// 持久化，使下拉跨会话保留。
					PelvaraConfig.API_MODEL_LIST.set(String.join(",", list));
					String cur = PelvaraConfig.API_MODEL.get();
					// When the selected model is not in the new list, the first entry is chosen.
					// An empty list leaves the selection unchanged.
					if (!list.contains(cur) && !list.isEmpty()) {
						PelvaraConfig.API_MODEL.set(list.get(0));
					}
					PelvaraConfig.save();
					rebuild();
				}),
				err -> Minecraft.getInstance().execute(() -> {
					modelFetchStatus = net.minecraft.client.resources.language.I18n
							.get("gui.pelvara.settings.status.fetch_failed",
									err == null ? net.minecraft.client.resources.language.I18n
											.get("gui.pelvara.assistant.error.unknown") : err.getMessage());
					rebuild();
				}));
	}

	/**
	 * Loading needs the player's level, so nothing happens when no player exists, for example on
	 * the title screen.
	 */
	private void rebuildKnowledge() {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null) {
			return;
		}
		// Clears the current knowledge before starting an asynchronous reload; the status row's
		// count follows the collector's current value.
		KnowledgeCollector.invalidate();
		KnowledgeCollector.loadAsync(mc.player.level());
	}

	/** 跨平台「打开目录」。 */
	private static void openDir(java.nio.file.Path dir) {
		try {
			// Creating the directory first means both openers receive a path that exists.
			java.nio.file.Files.createDirectories(dir);
			java.io.File f = dir.toFile();
			try {
				java.awt.Desktop.getDesktop().open(f);
			} catch (Exception | LinkageError e) {
				String path = f.getAbsolutePath();
				// The OS name is lowercased with the ROOT locale, so the "win" and "mac" checks do
				// not depend on the user's locale.
				String os = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
				String[] cmd;
				if (os.contains("win")) {
					cmd = new String[]{"explorer.exe", path};
				} else if (os.contains("mac")) {
					cmd = new String[]{"open", path};
				} else {
					cmd = new String[]{"xdg-open", path};
				}
				// The process is started and not waited on. Its failure to start lands in the
				// outer catch.
				new ProcessBuilder(cmd).start();
			}
		} catch (Exception | LinkageError ex) {
			// Any failure is logged, and it is also reported in chat when a player exists.
			Pelvara.LOGGER.warn("无法打开目录: {}", dir, ex);
			String msg = net.minecraft.client.resources.language.I18n
					.get("gui.pelvara.settings.common.open_dir_failed", dir.toAbsolutePath(), ex.getMessage());
			Minecraft mc = Minecraft.getInstance();
			if (mc.player != null) {
				mc.player.sendSystemMessage(Component.literal(msg));
			}
		}
	}

	// ---- Rendering ----
	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		// Draw order matters: background, title, tab highlight, clipped row labels, tooltip and
		// scrollbar first, then the widgets through super, then open dropdown lists on top.
		g.fill(0, 0, this.width, this.height, 0xEE101014);
		g.text(this.font, Component.translatable("gui.pelvara.settings.title"), 10, 10, 0xFFFFFFFF);

		// 活动 Tab 的高亮背景
		int activeIdx = currentTab.ordinal();
		if (activeIdx < tabButtons.size()) {
			Button tb = tabButtons.get(activeIdx);
			g.fill(tb.getX(), tb.getY(), tb.getX() + tb.getWidth(), tb.getY() + tb.getHeight(), 0x30FFFFFF);
		}

		// 条目绘制器（按 y 进行裁剪偏移）
		g.enableScissor(ENTRY_X, contentTop, this.width, contentBottom);
		for (Entry e : entries) {
			e.render(g, this.font, ENTRY_X, mouseX, mouseY);
		}
		g.disableScissor();

		// 字段悬浮 tooltip
		renderTooltip(g, mouseX, mouseY);

		// 滚动条
		renderScrollbar(g);

		// Draws the registered widgets; hidden ones are skipped.
		super.extractRenderState(g, mouseX, mouseY, partialTick);

		// 在普通小部件之后绘制模态覆盖（下拉列表），
		// 使其位于前景。裁剪到内容区域矩形，使展开列表被裁剪。
		g.enableScissor(ENTRY_X, contentTop, this.width, contentBottom);
		for (Entry e : entries) {
			if (e instanceof DropdownEntry d && d.isOpen()) {
				d.renderDropdown(g, this.font, mouseX, mouseY);
			}
		}
		g.disableScissor();
	}

	private void renderScrollbar(GuiGraphicsExtractor g) {
		if (maxScroll <= 0) {
			return;
		}
		int viewH = contentBottom - contentTop;
		// Example: viewH = 160 and maxScroll = 98 give barH = max(24, 25600 / 258) = 99. barY then
		// runs from 30 at scroll 0 to 30 + 61 = 91 at full scroll, where the bar ends exactly at
		// contentBottom, 190.
		int barH = Math.max(24, viewH * viewH / (viewH + maxScroll));
		int barY = contentTop + (viewH - barH) * scroll / maxScroll;
		g.fill(this.width - 8, contentTop, this.width - 4, contentBottom, 0x33000000);
		g.fill(this.width - 8, barY, this.width - 4, barY + barH, 0x99FFFFFF);
	}

	private void renderTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		for (Entry e : entries) {
			int dy = e.displayY();
			// The hover zone is the 210 px label column across the row's height. Rows with a null
			// tooltip (actions and info rows) are skipped, and the first matching row wins because
			// of the return below.
			if (e.tooltip != null && mouseX >= ENTRY_X && mouseX <= ENTRY_X + 210
					&& mouseY >= dy && mouseY <= dy + e.height()) {
				// The tooltip text is wrapped to 230 px lines.
				List<FormattedCharSequence> lines = this.font.split(Component.translatable(e.tooltip), 230);
				int w = 0;
				for (FormattedCharSequence line : lines) {
					w = Math.max(w, this.font.width(line));
				}
				int h = lines.size() * this.font.lineHeight + 8;
				int tx = mouseX + 8;
				int ty = mouseY + 8;
				// When the box would run past the right or bottom edge, it is pulled back inside
				// the window.
				if (tx + w + 8 > this.width) {
					tx = this.width - w - 12;
				}
				if (ty + h + 8 > this.height) {
					ty = this.height - h - 12;
				}
				g.fill(tx - 3, ty - 3, tx + w + 3, ty + h + 3, 0xF0101010);
				int ly = ty;
				for (FormattedCharSequence line : lines) {
					// 将带样式的行转为纯文本后以 Component 绘制
					g.text(this.font, Component.literal(fcsToString(line)), tx, ly, 0xFFE8E8E8);
					ly += this.font.lineHeight;
				}
				return;
			}
		}
	}

	/** Flattens a FormattedCharSequence to a plain String. */
	private static String fcsToString(FormattedCharSequence seq) {
		StringBuilder sb = new StringBuilder();
		// The visitor returns true so that every code point is visited; style information is
		// ignored.
		seq.accept((index, style, codePoint) -> {
			sb.appendCodePoint(codePoint);
			return true;
		});
		return sb.toString();
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Only the first open dropdown is considered. A click in its list selects a row and is
		// consumed. A click on its own button passes through, so the button's toggle closes it.
		// Any other click closes it and still reaches the widgets.
		if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
			for (Entry e : entries) {
				if (e instanceof DropdownEntry d && d.isOpen()) {
					if (d.handleClick(event.x(), event.y())) {
						return true;
					}
					// 点击展开条目本身的按钮 →（再次）关闭
					if (d.hitsButton(event.x(), event.y())) {
						// The button's own handler flips open back to false.
						return super.mouseClicked(event, doubleClick);
					}
					// After closing, the loop stops and the click goes on to the normal widget
					// handling below.
					d.close();
					break;
				}
			}
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
		// 展开的下拉列表优先滚动它
		for (Entry e : entries) {
			// An open dropdown under the cursor takes the wheel, so the page does not scroll at
			// the same time.
			if (e instanceof DropdownEntry d && d.isOpen() && d.handleScroll(mx, my, scrollY)) {
				return true;
			}
		}
		// 仅当游标在条目内容区域内时，滚动内容
		if (mx >= ENTRY_X && my >= contentTop && my <= contentBottom) {
			// Each wheel step moves 24 px. A positive scrollY (wheel up) lowers the offset toward
			// the top.
			int newScroll = scroll - (int) (scrollY * 24);
			newScroll = Math.max(0, Math.min(newScroll, maxScroll));
			if (newScroll != scroll) {
				scroll = newScroll;
				applyScroll();
			}
			// The event counts as handled even when clamping leaves the offset unchanged.
			return true;
		}
		return super.mouseScrolled(mx, my, scrollX, scrollY);
	}

	@Override
	public void onClose() {
		// Restores the parent; with a null parent the screen is simply closed.
		Minecraft.getInstance().gui.setScreen(parent);
	}

	// ---- Entry 辅助类 ----
	private abstract static class Entry {
		/**
		 * Translation keys; the tooltip is null for rows that have none.
		 */
		final String label;
		final String tooltip;
		/**
		 * Widgets created by this row and also registered on the screen; setScroll moves them, and
		 * applyScroll toggles their visibility.
		 */
		final List<AbstractWidget> widgets = new ArrayList<>();
		/**
		 * Layout y without scrolling; displayY subtracts the current scroll offset.
		 */
		int y;
		int scroll;

		Entry(String label, String tooltip) {
			this.label = label;
			this.tooltip = tooltip;
		}

		/**
		 * Row height used for stacking and for tooltip hit testing.
		 */
		int height() {
			return 22;
		}

		int displayY() {
			return y - scroll;
		}

		/** 放置条目的小部件；通过 {@link SettingsScreen#addRenderableWidget} 注册。 */
		void build(SettingsScreen screen, Font font, int x, int y, int w) {
			// Only records y. Subclasses call this first because they position their widgets with
			// displayY().
			this.y = y;
		}

		/** 将条目标记为按新滚动偏移定位，并调整已创建小部件的位置。 */
		void setScroll(int newScroll) {
			// Widgets are moved by the change in offset. For example, going from scroll 0 to 24
			// moves each widget up by 24 px.
			int delta = this.scroll - newScroll;
			this.scroll = newScroll;
			if (delta != 0) {
				for (AbstractWidget w : widgets) {
					w.setY(w.getY() + delta);
				}
			}
		}

		/**
		 * Keeps the widget in both this row's list and the screen, so both scrolling and input
		 * handling can reach it.
		 */
		protected void addWidget(SettingsScreen screen, AbstractWidget w) {
			widgets.add(w);
			screen.addRenderableWidget(w);
		}

		/** 绘制仅标签行。 */
		void render(GuiGraphicsExtractor g, Font font, int x, int mouseX, int mouseY) {
			// The label is drawn at the row's scrolled position, 4 px down.
			g.text(font, Component.translatable(label), x, displayY() + 4, 0xFFC9C9C9);
		}

		/**
		 * Rows that commit changes at once or hold no editable value keep this empty save.
		 */
		void save() {
		}

		void reset() {
		}
	}

	// ---- 具体条目类型 ----
	private static final class TextEntry extends Entry {
		private final ConfigValue<String> cfg;
		/** 为 true 时为存储加密的 API Key（解密显示、变更时加密）。 */
		private final boolean encrypted;
		private EditBox box;

		TextEntry(String label, ConfigValue<String> cfg, String tooltip) {
			this(label, cfg, tooltip, false);
		}

		TextEntry(String label, ConfigValue<String> cfg, String tooltip, boolean encrypted) {
			super(label, tooltip);
			this.cfg = cfg;
			this.encrypted = encrypted;
		}

		@Override
		void build(SettingsScreen screen, Font font, int x, int y, int w) {
			super.build(screen, font, x, y, w);
			// Example: with w = 500, the field starts at x + 210 and is 500 - 210 - 8 = 282 px
			// wide. With w = 300, it starts at x + 150 and is 142 px wide. Its width never drops
			// below 110.
			int fieldX = x + Math.min(210, w / 2);
			int fieldW = Math.max(110, w - (fieldX - x) - 8);
			box = new EditBox(font, fieldX, displayY() + 2, fieldW, 16,
					Component.literal(this.label));
			// Long values such as system prompts need a larger limit than a short field.
			box.setMaxLength(2048);
			if (encrypted) {
				// 内置默认密钥保持隐藏（显示为空 + 提示），以免被读取。
				if (isBuiltinDefaultKey()) {
					box.setValue("");
					box.setHint(Component.translatable("gui.pelvara.settings.entry.api_key.hint"));
				} else {
					// The stored value goes through ApiKeyStore.resolve before it is shown.
					box.setValue(ApiKeyStore.resolve(cfg.get()));
				}
			} else {
				box.setValue(cfg.get());
			}
			addWidget(screen, box);
		}

		private boolean isBuiltinDefaultKey() {
			// Both values are resolved before comparing. A blank default never counts as built-in,
			// so a blank stored key is shown normally.
			String cur = ApiKeyStore.resolve(cfg.get());
			String def = ApiKeyStore.resolve(cfg.getDefault());
			return !def.isBlank() && def.equals(cur);
		}

		@Override
		void save() {
			if (box == null) {
				return;
			}
			try {
				String v = box.getValue();
				// Plain text fields store the box content exactly as typed, including an empty
				// string.
				if (!encrypted) {
					cfg.set(v);
					return;
				}
				// 加密密钥：留空时不覆盖已有值。
				if (!v.isBlank()) {
					cfg.set(ApiKeyStore.encrypt(v));
				}
			} catch (Exception ignored) {
			}
		}

		@Override
		void reset() {
			// Only the config changes here; the box shows the default after the rebuild that the
			// reset button performs.
			cfg.set(cfg.getDefault());
		}
	}

	private static final class IntEntry extends Entry {
		private final ConfigValue<Integer> cfg;
		private EditBox box;

		IntEntry(String label, ConfigValue<Integer> cfg, String tooltip) {
			super(label, tooltip);
			this.cfg = cfg;
		}

		@Override
		void build(SettingsScreen screen, Font font, int x, int y, int w) {
			super.build(screen, font, x, y, w);
			int fieldX = x + Math.min(210, w / 2);
			int fieldW = Math.max(110, w - (fieldX - x) - 8);
			box = new EditBox(font, fieldX, displayY() + 2, fieldW, 16,
					Component.literal(this.label));
			// The current integer is shown as decimal text.
			box.setValue(String.valueOf(cfg.get()));
			addWidget(screen, box);
		}

		@Override
		void save() {
			if (box == null) {
				return;
			}
			try {
				// Text that is not a valid int, such as "12a" or an empty box, leaves the stored
				// value as it was.
				cfg.set(Integer.parseInt(box.getValue()));
			} catch (NumberFormatException ignored) {
				// 无效输入，保持旧值
			}
		}

		@Override
		void reset() {
			cfg.set(cfg.getDefault());
		}
	}

	private static final class DoubleEntry extends Entry {
		private final ConfigValue<Double> cfg;
		private EditBox box;

		DoubleEntry(String label, ConfigValue<Double> cfg, String tooltip) {
			super(label, tooltip);
			this.cfg = cfg;
		}

		@Override
		void build(SettingsScreen screen, Font font, int x, int y, int w) {
			super.build(screen, font, x, y, w);
			int fieldX = x + Math.min(210, w / 2);
			int fieldW = Math.max(110, w - (fieldX - x) - 8);
			box = new EditBox(font, fieldX, displayY() + 2, fieldW, 16,
					Component.literal(this.label));
			box.setValue(String.valueOf(cfg.get()));
			addWidget(screen, box);
		}

		@Override
		void save() {
			if (box == null) {
				return;
			}
			try {
				// Accepts the forms Double.parseDouble accepts, such as "0.7" or "1e-1"; anything
				// else keeps the old value.
				cfg.set(Double.parseDouble(box.getValue()));
			} catch (NumberFormatException ignored) {
			}
		}

		@Override
		void reset() {
			cfg.set(cfg.getDefault());
		}
	}

	/**
	 * Has no save override, because each click writes and persists the value at once.
	 */
	private static final class BoolEntry extends Entry {
		private final ConfigValue<Boolean> cfg;

		BoolEntry(String label, ConfigValue<Boolean> cfg, String tooltip) {
			super(label, tooltip);
			this.cfg = cfg;
		}

		@Override
		void build(SettingsScreen screen, Font font, int x, int y, int w) {
			super.build(screen, font, x, y, w);
			int fieldX = x + Math.min(210, w / 2);
			int fieldW = Math.max(110, w - (fieldX - x) - 8);
			Button btn = Button.builder(Component.literal(text()), b -> {
				// Flips the value, relabels the button and saves the config straight away.
				cfg.set(!cfg.get());
				b.setMessage(Component.literal(text()));
				PelvaraConfig.save();
			}).bounds(fieldX, displayY() + 1, fieldW, 18).build();
			addWidget(screen, btn);
		}

		private String text() {
			return cfg.get() ? net.minecraft.client.resources.language.I18n.get("gui.pelvara.settings.common.on")
					: net.minecraft.client.resources.language.I18n.get("gui.pelvara.settings.common.off");
		}

		@Override
		void reset() {
			cfg.set(cfg.getDefault());
		}
	}

	/**
	 * Cycles through a fixed list of values on each click, persisting each step and then running
	 * the optional callback.
	 */
	private static final class ChoiceEntry extends Entry {
		private final ConfigValue<String> cfg;
		private final List<String> values;
		private final List<String> labels;
		private final Runnable onChanged;

		ChoiceEntry(String label, ConfigValue<String> cfg, List<String> values, List<String> labels,
				String tooltip, Runnable onChanged) {
			super(label, tooltip);
			this.cfg = cfg;
			this.values = values;
			this.labels = labels;
			this.onChanged = onChanged;
		}

		@Override
		void build(SettingsScreen screen, Font font, int x, int y, int w) {
			super.build(screen, font, x, y, w);
			int fieldX = x + Math.min(210, w / 2);
			int fieldW = Math.max(110, w - (fieldX - x) - 8);
			Button btn = Button.builder(Component.literal(text()), b -> {
				// An unknown current value gives index -1, so the next value is the first one. The
				// last value wraps to the first: with 7 vendors, index 6 goes to 0.
				int idx = values.indexOf(cfg.get());
				String next = values.get((idx + 1) % values.size());
				cfg.set(next);
				PelvaraConfig.save();
				b.setMessage(Component.literal(text()));
				if (onChanged != null) {
					// Relabeling happens first because the callback, here rebuild, replaces this
					// button.
					onChanged.run();
				}
			}).bounds(fieldX, displayY() + 1, fieldW, 18).build();
			addWidget(screen, btn);
		}

		private String text() {
			int idx = values.indexOf(cfg.get());
			if (idx >= 0 && idx < labels.size()) {
				return net.minecraft.client.resources.language.I18n.get(labels.get(idx));
			}
			// A stored value outside the list, or one without a label, is shown as the raw value.
			return cfg.get();
		}

		@Override
		void reset() {
			cfg.set(cfg.getDefault());
		}
	}

	/**
	 * Runs its action when the button is clicked. The tooltip is null, so no hover text is shown.
	 */
	private static final class ActionEntry extends Entry {
		private final Runnable action;

		ActionEntry(String label, Runnable action) {
			super(label, null);
			this.action = action;
		}

		@Override
		void build(SettingsScreen screen, Font font, int x, int y, int w) {
			super.build(screen, font, x, y, w);
			int fieldX = x + Math.min(210, w / 2);
			int fieldW = Math.max(110, w - (fieldX - x) - 8);
			// The button text is "▶ " followed by the translated label, so the base label drawing
			// is suppressed below.
			Button btn = Button.builder(Component.literal("▶ ").append(Component.translatable(label)), b -> action.run())
					.bounds(fieldX, displayY() + 1, fieldW, 18)
					.build();
			addWidget(screen, btn);
		}

		@Override
		void render(GuiGraphicsExtractor g, Font font, int x, int mouseX, int mouseY) {
			// 小部件（按钮）绘制自己的标签
		}
	}

	/** 从外部源变化的只读状态行（模型数量、知识库数量）。 */
	private static final class InfoEntry extends Entry {
		private final java.util.function.Supplier<String> value;
		private int fieldX;
		private int fieldW;

		InfoEntry(String label, java.util.function.Supplier<String> value) {
			super(label, null);
			this.value = value;
		}

		@Override
		void build(SettingsScreen screen, Font font, int x, int y, int w) {
			super.build(screen, font, x, y, w);
			fieldX = x + Math.min(210, w / 2);
			fieldW = Math.max(110, w - (fieldX - x) - 8);
		}

		@Override
		void render(GuiGraphicsExtractor g, Font font, int x, int mouseX, int mouseY) {
			super.render(g, font, x, mouseX, mouseY);
			String v = value.get();
			if (v == null) {
				v = "";
			}
			// The value is clipped to the field width so it cannot run past the row.
			String clipped = font.plainSubstrByWidth(v, fieldW);
			g.text(font, Component.literal(clipped), fieldX, displayY() + 4, 0xFF7EE787);
		}
	}

	/**
	 * Button + a dropdown listing the supplied options. Selecting
	 * a row writes that value into the config.
	 */
	private static final class DropdownEntry extends Entry {
		/**
		 * With rows 12 px high and at most 10 rows shown, a full list is 10 * 12 + 4 = 124 px
		 * tall.
		 */
		private static final int LIST_ROW_H = 12;
		private static final int MAX_VISIBLE = 10;

		private final ConfigValue<String> cfg;
		/**
		 * Read again on every call, so a changed source list is used without rebuilding this row.
		 */
		private final java.util.function.Supplier<List<String>> options;
		private Button button;
		private boolean open;
		private int listScroll;
		private int fieldX;
		private int fieldW;

		DropdownEntry(String label, ConfigValue<String> cfg,
				java.util.function.Supplier<List<String>> options, String tooltip) {
			super(label, tooltip);
			this.cfg = cfg;
			this.options = options;
		}

		@Override
		void build(SettingsScreen screen, Font font, int x, int y, int w) {
			super.build(screen, font, x, y, w);
			fieldX = x + Math.min(210, w / 2);
			fieldW = Math.max(110, w - (fieldX - x) - 8);
			// Each click toggles the list and returns it to its first row.
			button = Button.builder(Component.literal(display()), b -> {
				open = !open;
				listScroll = 0;
			}).bounds(fieldX, displayY() + 1, fieldW, 18).build();
			addWidget(screen, button);
		}

		private String display() {
			String v = cfg.get();
			if (v == null || v.isBlank()) {
				// A blank selection shows the localized "no model" text with the arrow.
				return net.minecraft.client.resources.language.I18n.get("gui.pelvara.settings.common.no_model") + " ▾";
			}
			return v + " ▾";
		}

		/**
		 * The list starts just under the 18 px button, which spans +1 to +19 from the row top.
		 */
		private int listTop() {
			return displayY() + 20;
		}

		private List<String> opts() {
			List<String> o = options.get();
			return o == null ? List.of() : o;
		}

		@Override
		void render(GuiGraphicsExtractor g, Font font, int x, int mouseX, int mouseY) {
			super.render(g, font, x, mouseX, mouseY);
			// 展开的列表被推迟到界面末尾调用的 renderDropdown() 中绘制，
			// 使其绘制在所有其他内容之上（添加在后面的小部件默认为前景）。
		}

		/** 在所有小部件之上绘制展开的列表（由 SettingsScreen.extractRenderState 在 super 之后调用）。 */
		void renderDropdown(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY) {
			if (!open) {
				return;
			}
			List<String> o = opts();
			if (o.isEmpty()) {
				return;
			}
			// Example: 25 options give 10 visible rows and a 124 px panel.
			int visible = Math.min(MAX_VISIBLE, o.size());
			int top = listTop();
			int h = visible * LIST_ROW_H + 4;
			g.fill(fieldX - 2, top - 2, fieldX + fieldW + 2, top + h + 2, 0xF020202A);
			g.fill(fieldX - 1, top - 1, fieldX + fieldW + 1, top + h + 1, 0xFF3A3A4C);
			for (int i = 0; i < visible; i++) {
				// Visible row i shows option listScroll + i.
				int idx = listScroll + i;
				if (idx >= o.size()) {
					break;
				}
				int rowY = top + i * LIST_ROW_H;
				boolean hover = mouseY >= rowY && mouseY < rowY + LIST_ROW_H
						&& mouseX >= fieldX && mouseX <= fieldX + fieldW;
				String model = o.get(idx);
				if (hover) {
					g.fill(fieldX, rowY, fieldX + fieldW, rowY + LIST_ROW_H, 0x55FFFFFF);
				}
				g.text(font, Component.literal(model), fieldX + 2, rowY + 2, 0xFFDDDDDD);
			}
		}

		/** 点击落在展开的列表内时返回 true（调用方应吞掉事件）。 */
		boolean handleClick(double mx, double my) {
			if (!open) {
				return false;
			}
			List<String> o = opts();
			if (o.isEmpty()) {
				return false;
			}
			int visible = Math.min(MAX_VISIBLE, o.size());
			int top = listTop();
			if (mx < fieldX || mx > fieldX + fieldW
					|| my < top || my > top + visible * LIST_ROW_H) {
				return false;
			}
			// Example: a click at my = top + 30 hits row 2, that is, option listScroll + 2.
			int idx = listScroll + (int) ((my - top) / LIST_ROW_H);
			if (idx >= 0 && idx < o.size()) {
				cfg.set(o.get(idx));
				PelvaraConfig.save();
				button.setMessage(Component.literal(display()));
			}
			// The list closes after any click inside it, even when no option matched.
			open = false;
			return true;
		}

		/** 点击了展开条目自身的按钮（例如再次点击以关闭）。 */
		boolean hitsButton(double mx, double my) {
			// Matches the button's bounds, which run from 1 to 19 px below the row top.
			return mx >= fieldX && mx <= fieldX + fieldW
					&& my >= displayY() + 1 && my <= displayY() + 19;
		}

		/** 当游标位于展开的列表上方时消费滚轮（返回 true）。 */
		boolean handleScroll(double mx, double my, double scrollY) {
			if (!open) {
				return false;
			}
			List<String> o = opts();
			int visible = Math.min(MAX_VISIBLE, o.size());
			int top = listTop();
			if (mx < fieldX || mx > fieldX + fieldW
					|| my < top || my > top + visible * LIST_ROW_H) {
				return false;
			}
			// Example: 25 options allow scrolling up to 15. Each step moves 3 rows; wheel down
			// (scrollY < 0) moves further down the list.
			int maxListScroll = Math.max(0, o.size() - MAX_VISIBLE);
			listScroll = Math.max(0, Math.min(listScroll + (scrollY < 0 ? 3 : -3), maxListScroll));
			return true;
		}

		boolean isOpen() {
			return open;
		}

		/**
		 * Used by the screen when a click lands outside the open list.
		 */
		void close() {
			open = false;
		}
	}
}
