/*
 * Keeps three static listener lists, one per event kind, and dispatches an event by calling each
 * listener registered for that event type, in registration order, on the caller's thread. Each
 * event object wraps a mutable holder: a StringBuilder, a list or an ItemContext. Listeners change
 * that holder in place, and the code that posts the event reads the result back from the same
 * object once post returns.
 */
package com.pelvara.api;

import com.pelvara.interaction.ItemContext;
import com.pelvara.knowledge.ItemKnowledge;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Pelvara 的扩展点事件。附属模组可监听以注入自己的知识条目、系统提示词片段，或读取物品上下文。
 *
 * <p>事件并非 NeoForge 标准总线事件，仅在调用 {@link #post(BuildItemContext)} 等方法时触发。
 *
 * <p>注册示例：
 * <pre>
 * PelvaraEvents.addBuildSystemPromptListener(evt -&gt; {
 *     if (evt.prompt().indexOf("插件信息") == -1) {
 *         evt.prompt().append("\n插件信息：" + MyInfo.dump());
 *     }
 * });
 * </pre>
 */
public final class PelvaraEvents {

    private PelvaraEvents() {}

    /**
     * Copy-on-write lists let post iterate over a snapshot. A listener added during a dispatch
     * causes no ConcurrentModificationException and is first called on the next post.
     */
    private static final List<Consumer<BuildItemContext>> BUILD_ITEM_CONTEXT =
            new CopyOnWriteArrayList<>();
    private static final List<Consumer<BuildSystemPrompt>> BUILD_SYSTEM_PROMPT =
            new CopyOnWriteArrayList<>();
    private static final List<Consumer<KnowledgeScan>> KNOWLEDGE_SCAN =
            new CopyOnWriteArrayList<>();

    public static void addBuildItemContextListener(Consumer<BuildItemContext> listener) {
        BUILD_ITEM_CONTEXT.add(listener);
    }

    public static void addBuildSystemPromptListener(Consumer<BuildSystemPrompt> listener) {
        BUILD_SYSTEM_PROMPT.add(listener);
    }

    public static void addKnowledgeScanListener(Consumer<KnowledgeScan> listener) {
        KNOWLEDGE_SCAN.add(listener);
    }

    /**
     * A listener that throws stops the loop: later listeners are skipped and the exception reaches
     * the caller of post.
     */
    public static void post(BuildItemContext event) {
        for (Consumer<BuildItemContext> l : BUILD_ITEM_CONTEXT) l.accept(event);
    }

    public static void post(BuildSystemPrompt event) {
        for (Consumer<BuildSystemPrompt> l : BUILD_SYSTEM_PROMPT) l.accept(event);
    }

    public static void post(KnowledgeScan event) {
        for (Consumer<KnowledgeScan> l : KNOWLEDGE_SCAN) l.accept(event);
    }

    /** 构造系统提示词时触发；可在 {@link #prompt()} 上追加自定义片段。 */
    public static final class BuildSystemPrompt {
        private final StringBuilder prompt;
        public BuildSystemPrompt(StringBuilder prompt) { this.prompt = prompt; }
        public StringBuilder prompt() { return prompt; }
    }

    /** 构造物品上下文时触发；携带当前的 {@link ItemContext}。 */
    public static final class BuildItemContext {
        private final ItemContext context;
        public BuildItemContext(ItemContext context) { this.context = context; }
        public ItemContext context() { return context; }
    }

    /** 扫描知识源时触发；可在 {@link #results()} 直接添加 {@link ItemKnowledge}。 */
    public static final class KnowledgeScan {
        private final java.util.List<ItemKnowledge> results;
        /**
         * The list is kept by reference, so entries added through results() go straight into the
         * caller's list.
         */
        public KnowledgeScan(java.util.List<ItemKnowledge> results) { this.results = results; }
        public java.util.List<ItemKnowledge> results() { return results; }
    }
}
