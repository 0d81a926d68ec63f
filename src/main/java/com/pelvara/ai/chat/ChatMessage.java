/*
 * Holds one chat turn as an immutable record. Each static factory fixes the role string and fills
 * only the fields that role uses, leaving the rest null.
 */
package com.pelvara.ai.chat;

/**
 * 一条对话消息。工具调用相关字段仅在助手发起工具调用（toolCallsJson）或工具结果消息（toolCallId、toolName）时有值。
 */
public record ChatMessage(String role, String content, String toolCallId, String toolName, String toolCallsJson) {

    public static ChatMessage system(String content) {
        return new ChatMessage("system", content, null, null, null);
    }

    public static ChatMessage user(String content) {
        return new ChatMessage("user", content, null, null, null);
    }

    public static ChatMessage assistant(String content) {
        return new ChatMessage("assistant", content, null, null, null);
    }

    /** 助手发起的工具调用，toolCallsJson 为原样回传的 tool_calls 数组。 */
    public static ChatMessage assistantToolCalls(String toolCallsJson) {
        // Content is null here, so the raw tool_calls JSON is the message's only payload.
        return new ChatMessage("assistant", null, null, null, toolCallsJson);
    }

    /** 工具结果消息。 */
    public static ChatMessage tool(String toolCallId, String toolName, String content) {
        // The argument order differs from the record's: content is last here but second in the
        // constructor.
        return new ChatMessage("tool", content, toolCallId, toolName, null);
    }
}
