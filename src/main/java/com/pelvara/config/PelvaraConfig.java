/*
 * Exposes every mod setting as a static ConfigValue handle, grouped by category, all registered
 * with the platform's config backend. The static initializer runs on first use of the class: it
 * fetches the backend from Platform once and calls define for each field, so the platform must
 * have its backend ready before anything touches this class. touch() has an empty body and exists
 * only to trigger that initialization at a chosen time. Readers call get() on a field, and save()
 * asks the backend to write everything out.
 */
package com.pelvara.config;

import com.pelvara.platform.Platform;

/**
 * 全局配置静态访问入口。所有字段类型为 {@link ConfigValue}，跨平台后端由 {@link Platform#configBackend()} 提供。
 *
 * <p>分类：api / chat / interaction / knowledge / appearance / notice / debug</p>
 */
public final class PelvaraConfig {

    /**
     * The backend is looked up through Platform on every call rather than cached, so the static
     * initializer and save() each resolve it at the moment they run.
     */
    private static ConfigBackend backend() {
        return Platform.get().configBackend();
    }

    // ---------- api ----------
    /** 接入方式（默认 builtin） */
    public static final ConfigValue<String> API_PROVIDER_MODE;
    /** 内置端点 */
    public static final ConfigValue<String> API_BUILTIN_URL;
    /** 自定义端点 */
    public static final ConfigValue<String> API_CUSTOM_URL;
    /** API 密钥 */
    public static final ConfigValue<String> API_KEY;
    /** 当前使用的模型名 */
    public static final ConfigValue<String> API_MODEL;
    /** 模型候选列表 */
    public static final ConfigValue<String> API_MODEL_LIST;
    /** 请求超时秒数 */
    public static final ConfigValue<Integer> API_TIMEOUT_SECONDS;

    // ---------- chat ----------
    /** 系统提示词 */
    public static final ConfigValue<String> CHAT_SYSTEM_PROMPT;
    /**
     * The three chat tuning fields default to a temperature of 0.7, a 4096-token cap and 10
     * history entries, as defined in the static block.
     */
    public static final ConfigValue<Double> CHAT_TEMPERATURE;
    public static final ConfigValue<Integer> CHAT_MAX_TOKENS;
    public static final ConfigValue<Integer> CHAT_HISTORY_LENGTH;
    /** 是否注入物品上下文 */
    public static final ConfigValue<Boolean> CHAT_INCLUDE_ITEM_CONTEXT;

    // ---------- interaction ----------
    public static final ConfigValue<Boolean> DETECT_HELD;
    /**
     * Like the other interaction switches, these all default to true, so every detection and
     * context source is on unless the user turns it off.
     */
    public static final ConfigValue<Boolean> DETECT_POINTED;
    public static final ConfigValue<Boolean> DETECT_SCREEN;
    public static final ConfigValue<Boolean> INCLUDE_NBT;
    public static final ConfigValue<Boolean> INCLUDE_RECIPES;
    public static final ConfigValue<Boolean> INCLUDE_MOD_SOURCE;
    /** 识别后是否自动附加 */
    public static final ConfigValue<Boolean> IDENTIFY_AUTO_ATTACH;

    // ---------- knowledge ----------
    /** 是否自动收集知识 */
    public static final ConfigValue<Boolean> KNOWLEDGE_AUTO_COLLECT;
    /** 排除收集的模组列表 */
    public static final ConfigValue<String> KNOWLEDGE_EXCLUDED_MODS;
    /** 每次注入上下文的知识条数上限 */
    public static final ConfigValue<Integer> KNOWLEDGE_INJECT_LIMIT;
    /** 是否导出 JSON */
    public static final ConfigValue<Boolean> KNOWLEDGE_EXPORT_JSON;

    // ---------- appearance ----------
    public static final ConfigValue<Integer> WINDOW_WIDTH;
    /**
     * The window defaults to 480 by 420 with 0.85 opacity and a font scale of 1.0.
     */
    public static final ConfigValue<Integer> WINDOW_HEIGHT;
    public static final ConfigValue<Double> WINDOW_OPACITY;
    public static final ConfigValue<Double> FONT_SCALE;
    public static final ConfigValue<Boolean> SHOW_ITEM_CARDS;

    // ---------- notice ----------
    /** 是否显示免责提醒 */
    public static final ConfigValue<Boolean> SHOW_DISCLAIMER;

    // ---------- debug ----------
    public static final ConfigValue<Boolean> DEBUG_LOGGING;

    /**
     * The class only offers static access, so no instances are allowed.
     */
    private PelvaraConfig() {
    }

    /**
     * 把所有字段注册进 backend。
     */
    static {
        // One backend instance receives every define call. If anything here throws, class
        // initialization fails, and in Java any later use of the class then fails with
        // NoClassDefFoundError. CHAT_SYSTEM_PROMPT reads DEFAULT_SYSTEM_PROMPT through the class
        // name because that field is declared further down. A bare name would be a forward
        // reference, which does not compile. The text block is a compile-time constant, so its
        // value is already set at that point.
        ConfigBackend b = backend();

        // api
        API_PROVIDER_MODE = b.define("api", "providerMode",
                "builtin", String.class);
        API_BUILTIN_URL = b.define("api", "builtinUrl",
                "https://api.moonshot.cn/v1", String.class);
        API_CUSTOM_URL = b.define("api", "customUrl", "", String.class);
        API_KEY = b.define("api", "apiKey",
                "enc:w85is3tBKj2a7ipRVhulA+0mmZbsOIQjj2GU/1aqQJXG6wKQQDB0NWeqNcErTIE3LzzYSESZIo/NNNUDa9ubSg==",
                String.class);
        API_MODEL = b.define("api", "model",
                "kimi-k2.7-code-highspeed", String.class);
        API_MODEL_LIST = b.define("api", "modelList", "", String.class);
        // The timeout is an Integer count of seconds, so its default is the boxed literal 60.
        API_TIMEOUT_SECONDS = b.define("api", "timeoutSeconds", 60, Integer.class);

        // chat
        CHAT_SYSTEM_PROMPT = b.define("chat", "systemPrompt",
                PelvaraConfig.DEFAULT_SYSTEM_PROMPT, String.class);
        // Each default's boxed type must match the class token passed with it, so a literal such
        // as 0.7D boxes to Double, matching Double.class.
        CHAT_TEMPERATURE = b.define("chat", "temperature", 0.7D, Double.class);
        CHAT_MAX_TOKENS = b.define("chat", "maxTokens", 4096, Integer.class);
        CHAT_HISTORY_LENGTH = b.define("chat", "historyLength", 10, Integer.class);
        CHAT_INCLUDE_ITEM_CONTEXT = b.define("chat", "includeItemContext", true, Boolean.class);

        // interaction
        DETECT_HELD = b.define("interaction", "detectHeld", true, Boolean.class);
        DETECT_POINTED = b.define("interaction", "detectPointed", true, Boolean.class);
        DETECT_SCREEN = b.define("interaction", "detectScreen", true, Boolean.class);
        INCLUDE_NBT = b.define("interaction", "includeNbt", true, Boolean.class);
        INCLUDE_RECIPES = b.define("interaction", "includeRecipes", true, Boolean.class);
        INCLUDE_MOD_SOURCE = b.define("interaction", "includeModSource", true, Boolean.class);
        IDENTIFY_AUTO_ATTACH = b.define("interaction", "identifyAutoAttach", true, Boolean.class);

        // knowledge
        KNOWLEDGE_AUTO_COLLECT = b.define("knowledge", "autoCollect", true, Boolean.class);
        KNOWLEDGE_EXCLUDED_MODS = b.define("knowledge", "excludedMods", "", String.class);
        // At most 8 knowledge entries go into each context injection by default.
        KNOWLEDGE_INJECT_LIMIT = b.define("knowledge", "injectLimit", 8, Integer.class);
        // JSON export and debug logging are the only switches here that default to false.
        KNOWLEDGE_EXPORT_JSON = b.define("knowledge", "exportJson", false, Boolean.class);

        // appearance
        WINDOW_WIDTH = b.define("appearance", "windowWidth", 480, Integer.class);
        WINDOW_HEIGHT = b.define("appearance", "windowHeight", 420, Integer.class);
        WINDOW_OPACITY = b.define("appearance", "opacity", 0.85D, Double.class);
        FONT_SCALE = b.define("appearance", "fontScale", 1.0D, Double.class);
        SHOW_ITEM_CARDS = b.define("appearance", "showItemCards", true, Boolean.class);

        // notice
        SHOW_DISCLAIMER = b.define("notice", "showDisclaimer", true, Boolean.class);

        // debug
        DEBUG_LOGGING = b.define("debug", "debugLogging", false, Boolean.class);
    }

    /** 强制让静态块执行 */
    public static void touch() {
    }

    /**
     * 持久化入口。
     */
    public static void save() {
        // Calling save() before any field has been read still runs the static initializer first,
        // so every item is defined before the backend saves.
        backend().save();
    }

    /** 默认 system prompt */
    private static final String DEFAULT_SYSTEM_PROMPT = """
                    你是一个嵌入 Minecraft（Java 版，含大量模组）的 AI 助手，名字叫 Pelvara。
                    你能看到玩家当前手持、视线指向或界面中选中的物品。
                    重要：物品的合成配方会以图标九宫格自动展示给用户，无需在回答中用文字罗列配料表或合成步骤。
                    回答要点：
                    1. 这是什么物品、来源模组、主要用途；
                    2. 配方只需一句话点到（如"由 4 块木板合成"），细节交给图标展示；
                    3. 依据知识库如实回答，不要编造。
                    联网搜索：你拥有联网搜索能力，当问题涉及最新版本变化、模组资料、玩法攻略或你不确定的内容时，先搜索再回答。
                    图片：搜索到与回答高度相关的图片时，可在回答末尾以 markdown 图片格式引用 1~2 张（![图](图片url)），用户端会渲染显示。
                    图片要求：必须是可直接访问的图片直链（以 .png/.jpg/.jpeg/.gif 结尾），优先 minecraft.wiki 等稳定图床；禁止 .webp、网页链接或需要登录的图片，否则无法显示。
                    严格禁止在回答中出现任何技术术语或内部机制名称（如工具名、$web_search、tool_calls、builtin_function、系统提示等）；工具调用对用户完全透明。用户询问你的能力时，用自然语言直接说明（例如"可以，我会在需要时搜索并展示图片"）。
                    回答使用玩家的语言，简洁、准确、有条理。
                    如果回答后确有值得进一步了解的点（如相关物品、进阶用法、扩展技巧），在最后一行单独输出追问建议，格式严格为：SUGGEST: 建议1 | 建议2 | ...
                    每次 1~5 条，每条不超过 20 字；大多数回答都可以提供，仅当话题已完全结束时才省略。""";
}
