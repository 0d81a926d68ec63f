/*
 * Keeps a rolling chat history and sends each user message to a provider created fresh per call,
 * streaming text back through callbacks. Each send builds a new list: an optional system prompt
 * from the item context, then past turns, then the new user text. When the stream finishes, the
 * turn joins history and the oldest entries are trimmed.
 */
package com.pelvara.ai.chat;

import com.pelvara.ai.context.SystemPromptBuilder;
import com.pelvara.ai.provider.AiProvider;
import com.pelvara.ai.provider.ProviderFactory;
import com.pelvara.config.PelvaraConfig;
import com.pelvara.interaction.ItemContext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

/**
 * 聊天会话：维护历史，流式发送。
 */
public final class ChatSession {

    /**
     * Alternating user and assistant entries, oldest first; only the completion callback adds to
     * it, so a failed request leaves it unchanged.
     */
    private final Deque<ChatMessage> history = new ArrayDeque<>();

    public void clearHistory() {
        history.clear();
    }

    /**
     * 流式发送一条用户消息，系统提示由 {@code ItemContext} 构建。
     */
    public void send(
            String userText,
            ItemContext itemCtx,
            Consumer<String> onDelta,
            Consumer<String> onReasoning,
            Consumer<String> onDone,
            Consumer<Throwable> onError
    ) {
        // Null or blank input sends nothing and fires no callback.
        if (userText == null || userText.isBlank()) {
            return;
        }
        AiProvider provider;
        try {
            provider = ProviderFactory.create();
        } catch (Exception ex) {
            onError.accept(ex);
            return;
        }

        List<ChatMessage> messages = new ArrayList<>();
        String system = SystemPromptBuilder.build(itemCtx);
        if (system != null && !system.isBlank()) {
            messages.add(ChatMessage.system(system));
        }
        messages.addAll(history);
        messages.add(ChatMessage.user(userText));

        StringBuilder acc = new StringBuilder();
        provider.chatStream(
                messages,
                delta -> {
                    acc.append(delta);
                    onDelta.accept(delta);
                },
                onReasoning,
                full -> {
                    // 记录本轮问答（优先使用累积的流式文本），并裁剪历史
                    history.addLast(ChatMessage.user(userText));
                    history.addLast(ChatMessage.assistant(acc.length() > 0 ? acc.toString() : full));
                    // The setting counts turns and each turn is two entries, so a value of 3 keeps
                    // 6 messages; zero or a negative value empties history.
                    int keep = Math.max(0, PelvaraConfig.CHAT_HISTORY_LENGTH.get() * 2);
                    while (history.size() > keep) {
                        history.pollFirst();
                    }
                    onDone.accept(full);
                },
                onError
        );
    }
}
