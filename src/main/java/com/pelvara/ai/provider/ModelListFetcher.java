/*
 * fetch only starts the request on the shared client and returns at once, so results arrive
 * through the callbacks. Failures before the send, such as a null or malformed baseUrl, reach
 * onError on the caller's thread. HTTP error codes, unexpected JSON and transport failures reach
 * it from the asynchronous chain.
 */
package com.pelvara.ai.provider;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** 异步拉取 OpenAI 兼容接口的模型列表（GET {baseUrl}/models）。 */
public final class ModelListFetcher {

    /**
     * One client serves every call. Its 10-second limit covers only connecting, while
     * timeoutSeconds bounds each whole request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .version(HttpClient.Version.HTTP_1_1)
            .build();

    private ModelListFetcher() {
    }

    public static void fetch(String baseUrl, String apiKey, int timeoutSeconds,
                             Consumer<List<String>> onModels, Consumer<Throwable> onError) {
        try {
            // Surrounding spaces and trailing slashes are removed so the path joins cleanly: a
            // base ending in "/v1//" becomes ".../v1/models".
            String base = baseUrl.trim().replaceAll("/+$", "");
            HttpRequest.Builder rb = HttpRequest.newBuilder()
                    .uri(URI.create(base + "/models"))
                    .timeout(Duration.ofSeconds(timeoutSeconds))
                    .GET();
            if (apiKey != null && !apiKey.isBlank()) {
                rb.header("Authorization", "Bearer " + apiKey);
            }
            HTTP.sendAsync(rb.build(), HttpResponse.BodyHandlers.ofString())
                    .thenAccept(resp -> {
                        if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
                            // Throwing here turns a non-2xx reply into a failed stage, which
                            // exceptionally below passes on with the server's error text.
                            throw new RuntimeException("HTTP " + resp.statusCode() + ": " + errorMessage(resp.body()));
                        }
                        List<String> ids = new ArrayList<>();
                        // The body must be an object whose data array holds objects, each with an
                        // id. A missing data array or id throws and also ends in onError, as does
                        // an exception thrown by onModels itself.
                        for (JsonElement e : JsonParser.parseString(resp.body()).getAsJsonObject().getAsJsonArray("data")) {
                            ids.add(e.getAsJsonObject().get("id").getAsString());
                        }
                        onModels.accept(ids);
                    })
                    .exceptionally(ex -> {
                        // 取出 CompletionException 包裹的原始异常；无描述时以异常名作为信息
                        Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                        // For example, a connection failure whose exception has no message arrives
                        // as a RuntimeException whose message is that exception's class name.
                        onError.accept(cause.getMessage() != null ? cause : new RuntimeException(cause.toString(), cause));
                        return null;
                    });
        } catch (Exception e) {
            onError.accept(e);
        }
    }

    /** 接口返回的错误描述；取不到时返回原始响应体。 */
    private static String errorMessage(String body) {
        // For example, {"error":{"message":"bad key"}} gives "bad key"; a plain-text or
        // differently shaped body is returned whole.
        try {
            JsonObject error = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("error");
            return error.get("message").getAsString();
        } catch (Exception e) {
            return body;
        }
    }
}
