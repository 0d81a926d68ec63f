/*
 * Defines a chat backend with an id, a display name and a readiness check, plus a streaming call
 * that reports text and reasoning pieces, then the final text or an error, through callbacks.
 */
package com.pelvara.ai.provider;

import com.pelvara.ai.chat.ChatMessage;

import java.util.List;
import java.util.function.Consumer;

/** 大模型提供商抽象。 */
public interface AiProvider {
    String id();

    String displayName();

    boolean isConfigured();

    void chatStream(List<ChatMessage> messages,
                    Consumer<String> onDelta,
                    Consumer<String> onReasoning,
                    Consumer<String> onDone,
                    Consumer<Throwable> onError);
}
