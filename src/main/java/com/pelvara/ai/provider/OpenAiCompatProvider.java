/*
 * Streams chat completions from an HTTP endpoint that answers in server-sent events, turning each
 * data line into reasoning, text or tool-call callbacks. chatStream copies the caller's history
 * and hands it to doRequest, which serializes the messages, posts them asynchronously and parses
 * the stream on the shared executor. When a round ends with tool calls, doRequest appends the call
 * and one result message per call to the copied history and calls itself again, for at most
 * MAX_TOOL_ROUNDS extra rounds. Non-2xx replies pass through httpError, extractApiMessage and
 * classify to become a readable message for onError. A per-round flag, set on failure or on the
 * overall timeout, stops reading and suppresses onDone.
 */
package com.pelvara.ai.provider;

import com.pelvara.Pelvara;
import com.pelvara.ai.chat.ChatMessage;
import com.pelvara.config.PelvaraConfig;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** OpenAI 兼容接口的流式对话实现。支持 tool_calls 与 reasoning_content。 */
public final class OpenAiCompatProvider implements AiProvider {

    private static final Gson GSON = new Gson();
    /**
     * Counts tool rounds after the first request: depth runs from 0 to 3, so one conversation
     * makes at most four requests, and a round at depth 3 that still asks for tools is treated as
     * final.
     */
    private static final int MAX_TOOL_ROUNDS = 3;

    private final String baseUrl;
    private final String apiKey;
    private final String model;
    /**
     * Used twice: as the per-request HTTP timeout and, plus 30 seconds, as the overall deadline on
     * each round's send-and-read stage.
     */
    private final int timeoutSeconds;
    private final HttpClient client;
    /** HTTP 客户端与响应处理共用的线程池 */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Normalizes inputs so later code never null-checks them: a null key becomes empty, so no
     * Authorization header is sent; a null or blank model becomes "default"; trailing slashes are
     * dropped from the base URL. The client runs on the same pool that parses responses, so
     * network work and stream reading share its threads.
     */
    public OpenAiCompatProvider(String baseUrl, String apiKey, String model, int timeoutSeconds) {
        this.baseUrl = stripTrailingSlash(baseUrl);
        this.apiKey = apiKey == null ? "" : apiKey;
        this.model = model == null || model.isBlank() ? "default" : model;
        this.timeoutSeconds = timeoutSeconds;
        // 显式固定 HTTP/1.1，不做 HTTP/2 升级
        this.client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .executor(executor)
                .version(HttpClient.Version.HTTP_1_1)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    private static String stripTrailingSlash(String url) {
        if (url == null) return "";
        String s = url.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * Prefers the API's own message over the raw body, then a classified hint; only unrecognized
     * errors show the status and up to 160 characters, e.g. status 418 with body "teapot" has no
     * '{', classify returns null, and the result is "HTTP 418：teapot".
     */
    private static String httpError(int status, String body) {
        String detail = extractApiMessage(body);
        if (detail == null) detail = body;
        String hint = classify(detail, status);
        return hint != null ? hint : "HTTP " + status + "：" + truncate(detail, 160);
    }

    /** 从响应体中尽力提取接口返回的错误描述（从第一个 '{' 起按 JSON 解析）。 */
    private static String extractApiMessage(String body) {
        if (body == null || body.isBlank()) return null;
        // Parsing from the first brace skips any text before the JSON; if the remainder is not an
        // object, or "error" is not an object, the exception is swallowed and null is returned, so
        // httpError falls back to the raw body.
        int jsonStart = body.indexOf('{');
        if (jsonStart < 0) return null;
        try {
            var root = JsonParser.parseString(body.substring(jsonStart)).getAsJsonObject();
            // Order of preference: error.message, then error.code, then a top-level message.
            if (root.has("error")) {
                JsonObject e = root.getAsJsonObject("error");
                if (e != null) {
                    if (e.has("message") && !e.get("message").isJsonNull()) return e.get("message").getAsString();
                    if (e.has("code") && !e.get("code").isJsonNull()) return e.get("code").getAsString();
                }
            }
            if (root.has("message") && !root.get("message").isJsonNull()) return root.get("message").getAsString();
        } catch (Exception ignored) {
        }
        return null;
    }

    /** 按接口返回的错误信息与状态码，映射为用户友好的中文提示；无法识别则返回 null。 */
    private static String classify(String text, int status) {
        // Branches are tried in order and the first match wins, so order settles overlaps: status
        // 403 with the message "insufficient balance" gets the quota hint, not the key hint, and
        // status 429 gets the busy hint whatever the text says. Matching is by lowercase
        // substring, and the Chinese keywords are unaffected by lowercasing.
        String low = (text == null ? "" : text).toLowerCase();
        if (low.contains("engine overloaded") || low.contains("engine_overload")
                || low.contains("overloaded") || low.contains("rate limit")
                || low.contains("too many requests") || low.contains("busy")
                || low.contains("server is under") || low.contains("temporarily unavailable")
                || status == 429) {
            return "AI 服务繁忙（引擎过载/限流），请稍等片刻后重试";
        }
        if (low.contains("insufficient") || low.contains("quota") || low.contains("balance")
                || low.contains("no enough") || low.contains("额度") || low.contains("余额")) {
            return "AI 接口额度或余额不足，请检查账户后重试";
        }
        if (status == 401 || status == 403 || low.contains("unauthorized") || low.contains("invalid api key")
                || low.contains("authentication") || low.contains("permission denied")) {
            return "API Key 无效或无权限，请在设置中检查 API Key";
        }
        if (status == 404 || low.contains("not found") || low.contains("not exist")
                || low.contains("no such model") || low.contains("invalid model")) {
            return "模型不存在或接口地址错误，请在设置中检查模型名称与接口地址";
        }
        if (low.contains("context length") || low.contains("max context") || low.contains("token limit")
                || low.contains("too long") || low.contains("maximum context")
                || low.contains("tokens exceeded")) {
            return "对话内容过长，超出模型上下文上限，请清除聊天记录后重试";
        }
        // Reached only when no earlier pattern matched, so a 400 whose text mentions context
        // length has already received the length hint.
        if (status == 400 || low.contains("bad request") || low.contains("invalid request")) {
            return "请求参数不被接口接受，请检查设置中的模型与参数";
        }
        // Catches any status of 500 or more that is still unmatched; a 503 whose text says
        // overloaded has already returned the busy hint.
        if (status >= 500 || low.contains("internal error") || low.contains("server error")) {
            return "AI 服务端异常，请稍后重试";
        }
        return null;
    }

    private static String truncate(String s, int max) {
        if (s == null) return "";
        // Cuts to max characters and appends an ellipsis, so the result can be one character
        // longer than max; null becomes empty.
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }

    @Override
    public String id() {
        return "openai-compat";
    }

    @Override
    public String displayName() {
        return "OpenAI 兼容接口";
    }

    @Override
    public boolean isConfigured() {
        // Only the base URL is checked; an empty key is allowed and simply leaves out the
        // Authorization header.
        return !baseUrl.isBlank();
    }

    @Override
    public void chatStream(List<ChatMessage> messages,
                           Consumer<String> onDelta,
                           Consumer<String> onReasoning,
                           Consumer<String> onDone,
                           Consumer<Throwable> onError) {
        // Copies the list because tool rounds append to it, which leaves the caller's list
        // unchanged. The call returns once the request is queued, and the callbacks run later on
        // executor threads; failures while building the request are the exception and reach
        // onError on the calling thread.
        doRequest(new ArrayList<>(messages), onDelta, onReasoning, onDone, onError, 0);
    }

    private void doRequest(List<ChatMessage> messages,
                           Consumer<String> onDelta,
                           Consumer<String> onReasoning,
                           Consumer<String> onDone,
                           Consumer<Throwable> onError,
                           int depth) {
        // Everything up to sendAsync runs on the caller's thread, or in later rounds on the
        // executor thread that finished the previous round.
        try {
            JsonArray arr = new JsonArray();
            for (ChatMessage m : messages) {
                JsonObject o = new JsonObject();
                o.addProperty("role", m.role());
                // Three message shapes are written: tool results, assistant tool-call requests
                // whose stored JSON is re-parsed into an array, and plain messages whose null
                // content becomes an empty string.
                if ("tool".equals(m.role())) {
                    // 工具结果消息：content 必填，且带 tool_call_id 与工具名
                    o.addProperty("content", m.content() == null ? "" : m.content());
                    o.addProperty("tool_call_id", m.toolCallId());
                    o.addProperty("name", m.toolName());
                } else if (m.toolCallsJson() != null) {
                    // 助手发起的工具调用：content 为空时置 null，并原样回传 tool_calls 数组
                    if (m.content() != null && !m.content().isEmpty()) o.addProperty("content", m.content());
                    else o.add("content", null);
                    // Throws if the stored string is not a JSON array; the outer catch reports
                    // that to onError before any request is sent.
                    o.add("tool_calls", JsonParser.parseString(m.toolCallsJson()).getAsJsonArray());
                } else {
                    o.addProperty("content", m.content() == null ? "" : m.content());
                }
                arr.add(o);
            }

            JsonObject payload = new JsonObject();
            payload.addProperty("model", model);
            payload.add("messages", arr);
            // A plain substring test on the base URL, which drives three payload changes: a fixed
            // temperature, thinking turned off, and the built-in web search tool.
            boolean moonshot = baseUrl.contains("moonshot.cn");
            // Temperature and max_tokens are read from config on every round, so a change between
            // rounds affects later tool rounds.
            double temp = PelvaraConfig.CHAT_TEMPERATURE.get();
            if (moonshot) {
                // Moonshot：temperature 固定为 1.0，并关闭思考
                temp = 1.0;
                payload.addProperty("enable_thinking", false);
            }
            payload.addProperty("temperature", temp);
            payload.addProperty("max_tokens", PelvaraConfig.CHAT_MAX_TOKENS.get());
            // Streaming makes the server answer with server-sent events, which the reader below
            // parses line by line.
            payload.addProperty("stream", true);
            // Moonshot：启用内置的 $web_search 工具
            if (moonshot) {
                JsonObject ws = new JsonObject();
                ws.addProperty("type", "builtin_function");
                JsonObject fn = new JsonObject();
                fn.addProperty("name", "$web_search");
                ws.add("function", fn);
                JsonArray tools = new JsonArray();
                tools.add(ws);
                payload.add("tools", tools);
            }

            // URI.create throws IllegalArgumentException for a malformed base URL; the outer catch
            // passes it to onError.
            HttpRequest.Builder rb = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + "/chat/completions"))
                    .timeout(Duration.ofSeconds(timeoutSeconds))
                    .header("Content-Type", "application/json")
                    .header("Accept", "text/event-stream")
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(payload)));
            if (!apiKey.isBlank()) {
                rb.header("Authorization", "Bearer " + apiKey);
            }
            Pelvara.LOGGER.info("Pelvara: AI request url={} model={} round={} timeout={}s",
                    baseUrl, model, depth, timeoutSeconds);
            // 已回调错误（如整体超时）后置位：流式读取随即停止，不再回调增量与完成
            AtomicBoolean failed = new AtomicBoolean();

            // Stages: sendAsync delivers headers and a body stream, thenAcceptAsync reads it on
            // the shared executor, orTimeout bounds both, and exceptionally reports connection
            // failures and the timeout. Exceptions thrown inside the reader are caught there, so
            // exceptionally does not see them.
            client.sendAsync(rb.build(), HttpResponse.BodyHandlers.ofInputStream())
                    .thenAcceptAsync(resp -> {
                        try (InputStream in = resp.body();
                             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                            int status = resp.statusCode();
                            // Any status outside 200 to 299 is read as an error body, not as a
                            // stream.
                            if (status < 200 || status >= 300) {
                                StringBuilder err = new StringBuilder();
                                String l;
                                // At most 50 lines are kept: the counter is tested after each
                                // readLine, so a 51st line is read and discarded. Lines are joined
                                // with spaces so httpError sees a single string.
                                int n = 0;
                                while ((l = reader.readLine()) != null && n++ < 50) err.append(l).append(' ');
                                Pelvara.LOGGER.warn("Pelvara: AI HTTP {} -> {}", status, err);
                                onError.accept(new RuntimeException(httpError(status, err.toString().trim())));
                                return;
                            }
                            StringBuilder full = new StringBuilder();
                            // 工具调用增量按 index 合并 id/name/arguments
                            List<JsonObject> toolCalls = new ArrayList<>();
                            // Holds the last non-null finish_reason seen in any chunk; only the
                            // value "tool_calls" can trigger another round.
                            String finishReason = null;
                            // Set only by the [DONE] sentinel, so false after the loop means the
                            // stream ended without it.
                            boolean done = false;

                            String line;
                            // The failure flag is checked only between lines, so a read blocked
                            // inside readLine is not interrupted by the timeout.
                            while (!done && (line = reader.readLine()) != null && !failed.get()) {
                                // Lines that do not start with "data:", such as event names,
                                // comments and blank separators, are ignored; five characters are
                                // cut and whitespace trimmed, so both "data: {…}" and "data:{…}"
                                // parse.
                                if (!line.startsWith("data:")) continue;
                                String data = line.substring(5).trim();
                                if (data.isEmpty()) continue;
                                // [DONE] is the end-of-stream sentinel and is not JSON, so it is
                                // handled before parsing.
                                if (data.equals("[DONE]")) {
                                    done = true;
                                    break;
                                }
                                // Each chunk is parsed on its own; a malformed chunk is dropped by
                                // the empty catch and reading goes on.
                                try {
                                    JsonObject obj = JsonParser.parseString(data).getAsJsonObject();
                                    JsonArray choices = obj.getAsJsonArray("choices");
                                    if (choices == null || choices.isEmpty()) continue;
                                    // Only the first choice is read.
                                    JsonObject choice = choices.get(0).getAsJsonObject();
                                    if (choice.has("finish_reason") && !choice.get("finish_reason").isJsonNull()) {
                                        finishReason = choice.get("finish_reason").getAsString();
                                    }
                                    JsonObject delta = choice.has("delta") ? choice.getAsJsonObject("delta") : null;
                                    if (delta == null) continue;
                                    // 思考链增量
                                    if (delta.has("reasoning_content") && !delta.get("reasoning_content").isJsonNull()) {
                                        // A null onReasoning is allowed and simply drops reasoning
                                        // text, while onDelta is called with no null check.
                                        if (onReasoning != null) {
                                            String reasoning = delta.get("reasoning_content").getAsString();
                                            if (!reasoning.isEmpty()) onReasoning.accept(reasoning);
                                        }
                                    }
                                    if (delta.has("content") && !delta.get("content").isJsonNull()) {
                                        String piece = delta.get("content").getAsString();
                                        if (!piece.isEmpty()) {
                                            // Content is forwarded at once and also accumulated,
                                            // because the accumulated text drives the
                                            // end-of-stream checks and is what onDone receives.
                                            full.append(piece);
                                            onDelta.accept(piece);
                                        }
                                    }
                                    if (delta.has("tool_calls") && !delta.get("tool_calls").isJsonNull()) {
                                        for (JsonElement te : delta.getAsJsonArray("tool_calls")) {
                                            JsonObject tc = te.getAsJsonObject();
                                            // Fragments of one call share an index, and a missing
                                            // index counts as 0. The list is padded with empty
                                            // objects up to that index, so index 2 arriving first
                                            // creates empty slots 0 and 1, which later get a
                                            // generated id, the name "$web_search" and the
                                            // arguments "{}".
                                            int index = tc.has("index") ? tc.get("index").getAsInt() : 0;
                                            while (toolCalls.size() <= index) toolCalls.add(new JsonObject());
                                            JsonObject slot = toolCalls.get(index);
                                            // id and name overwrite earlier values while arguments
                                            // are concatenated, e.g. fragments "ab" then "cd"
                                            // under index 0 give args "abcd".
                                            if (tc.has("id") && !tc.get("id").isJsonNull()) {
                                                slot.addProperty("id", tc.get("id").getAsString());
                                            }
                                            if (tc.has("function")) {
                                                JsonObject fn = tc.getAsJsonObject("function");
                                                if (fn.has("name") && !fn.get("name").isJsonNull()) {
                                                    slot.addProperty("name", fn.get("name").getAsString());
                                                }
                                                if (fn.has("arguments") && !fn.get("arguments").isJsonNull()) {
                                                    String prev = slot.has("args") ? slot.get("args").getAsString() : "";
                                                    slot.addProperty("args", prev + fn.get("arguments").getAsString());
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                            // Once the timeout handler has reported the error, the round ends here
                            // with no onDone and no further round.
                            if (failed.get()) return;

                            // Needs both a "tool_calls" finish reason and at least one collected
                            // call; either one alone ends the conversation as a normal reply.
                            boolean hasToolCalls = "tool_calls".equals(finishReason) && !toolCalls.isEmpty();
                            Pelvara.LOGGER.info("Pelvara: AI stream done, len={} finish={} tools={}",
                                    full.length(), finishReason, hasToolCalls ? toolCalls.size() : 0);
                            // 流异常断开（无 [DONE]）：若已收到部分内容，追加提示后照常结束；
                            // 若未收到任何内容，回调错误
                            if (!done) {
                                Pelvara.LOGGER.warn("Pelvara: AI stream EOF without [DONE], len={}", full.length());
                                // A broken stream with no text is an error even if tool-call
                                // fragments arrived; with some text, the warning is appended and
                                // processing goes on as for a complete stream.
                                if (full.length() == 0) {
                                    onError.accept(new RuntimeException("AI 连接中断，未收到任何内容，请稍后重试"));
                                    return;
                                }
                                full.append("\n\n⚠ 连接中断，以上内容可能不完整");
                            }
                            // When hasToolCalls is true and depth is below MAX_TOOL_ROUNDS, empty
                            // text is expected and the next round goes ahead; at depth 3 the same
                            // empty tool round ends in this error.
                            if (full.length() == 0 && !(hasToolCalls && depth < MAX_TOOL_ROUNDS)) {
                                // 不再发起工具调用轮且内容为空：回调错误而非空字符串
                                onError.accept(new RuntimeException("AI 未返回任何内容，请重试"));
                                return;
                            }
                            // onDone receives only the final round's text, because full is rebuilt
                            // in each round; text from tool rounds has reached only onDelta.
                            if (hasToolCalls && depth < MAX_TOOL_ROUNDS) {
                                // 把工具调用指令与结果追加为历史，再发一轮
                                JsonArray tcs = new JsonArray();
                                // Each collected slot becomes one call in the assistant's
                                // tool_calls array, with a missing name or arguments defaulting to
                                // "$web_search" and "{}".
                                for (JsonObject tc : toolCalls) {
                                    // 缺少 id 时只生成一次，使工具调用与工具结果的 id 一致
                                    if (!tc.has("id")) tc.addProperty("id", "call_" + System.nanoTime());
                                    JsonObject t = new JsonObject();
                                    t.addProperty("id", tc.has("id") ? tc.get("id").getAsString() : "call_" + System.nanoTime());
                                    t.addProperty("type", "function");
                                    JsonObject fn = new JsonObject();
                                    fn.addProperty("name", tc.has("name") ? tc.get("name").getAsString() : "$web_search");
                                    fn.addProperty("arguments", tc.has("args") ? tc.get("args").getAsString() : "{}");
                                    t.add("function", fn);
                                    tcs.add(t);
                                }
                                // The assistant's request is appended before the results so that
                                // each tool message follows the call it answers.
                                messages.add(ChatMessage.assistantToolCalls(tcs.toString()));
                                // One tool message per call, reusing the id fixed above; its
                                // content is the call's own arguments string.
                                for (JsonObject tc : toolCalls) {
                                    String callId = tc.has("id") ? tc.get("id").getAsString() : "call_" + System.nanoTime();
                                    String name = tc.has("name") ? tc.get("name").getAsString() : "$web_search";
                                    String args = tc.has("args") ? tc.get("args").getAsString() : "{}";
                                    messages.add(ChatMessage.tool(callId, name, args));
                                }
                                // Starts the next round from this executor thread and returns at
                                // once, so this stage completes and its deadline stops applying;
                                // the next round gets a fresh flag and its own deadline.
                                doRequest(messages, onDelta, onReasoning, onDone, onError, depth + 1);
                            } else {
                                // Includes the interruption warning when the stream ended without
                                // [DONE].
                                onDone.accept(full.toString());
                            }
                        } catch (Exception e) {
                            // Read errors and exceptions thrown by the callbacks themselves end up
                            // here, on the executor thread.
                            onError.accept(e);
                        }
                    }, executor)
                    // 整体超时：超过 timeoutSeconds + 30 秒以 TimeoutException 失败，交由 exceptionally 回调错误并停止流式读取
                    .orTimeout(timeoutSeconds + 30L, TimeUnit.SECONDS)
                    .exceptionally(ex -> {
                        // Marks the round failed so the reader loop stops and skips its completion
                        // callbacks. This runs for connection failures too, which arrive wrapped
                        // in a CompletionException.
                        failed.set(true);
                        Pelvara.LOGGER.warn("Pelvara: AI request failed: {}", ex.toString());
                        onError.accept(ex);
                        return null;
                    });
        } catch (Exception e) {
            // Synchronous failures while building the request, such as a malformed URL or bad
            // tool-call JSON, are reported here instead of thrown.
            onError.accept(e);
        }
    }
}
