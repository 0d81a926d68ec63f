// Stand-in for the OpenAI-compatible AI chat service (NOT the real service).
// A small local HTTP server used by the launcher session and the tests, so the mod
// can be tried on this machine. Replies are computed from each request, never canned.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AiService {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Pattern IMAGE = Pattern.compile(".*/image/(\\d{1,4})x(\\d{1,4})\\.png$");
    private static final AtomicLong IDS = new AtomicLong();

    private final HttpServer server;
    private final ExecutorService executor;
    private final String key;
    private final List<String> models;

    private AiService(HttpServer server, ExecutorService executor, String key, List<String> models) {
        this.server = server;
        this.executor = executor;
        this.key = key;
        this.models = models;
    }

    /** Binds host:port (0 = a free port); a null key accepts any request, empty models accept any model. */
    public static AiService start(String host, int port, String key, List<String> models) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        ExecutorService executor = Executors.newFixedThreadPool(8);
        AiService service = new AiService(server, executor, key, models == null ? List.of() : List.copyOf(models));
        server.createContext("/", service::handle);
        server.setExecutor(executor);
        server.start();
        return service;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        String host = "127.0.0.1";
        int port = 8765;
        String key = null;
        List<String> models = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--host" -> host = args[i + 1];
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--key" -> key = args[i + 1];
                case "--models" -> Arrays.stream(args[i + 1].split(","))
                        .map(String::trim).filter(s -> !s.isEmpty()).forEach(models::add);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        AiService service = start(host, port, key, models);
        System.out.println("AI service stand-in listening on http://" + host + ":" + service.port());
        System.out.flush();
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) {
        try (ex) {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Log method, path and body only: headers (Authorization) carry secrets.
            System.out.println(method + " " + path + " " + body.replace("\r", "\\r").replace("\n", "\\n"));
            System.out.flush();

            Matcher image = IMAGE.matcher(path);
            boolean isModels = method.equals("GET") && path.endsWith("/models");
            boolean isChat = method.equals("POST") && path.endsWith("/chat/completions");
            if (method.equals("GET") && image.matches()) {
                sendImage(ex, Integer.parseInt(image.group(1)), Integer.parseInt(image.group(2)));
            } else if (!isModels && !isChat) {
                sendError(ex, 404, "not found");
            } else if (key != null && !("Bearer " + key).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                sendError(ex, 401, "Invalid API key");
            } else if (isModels) {
                JsonArray data = new JsonArray();
                // With no models configured a single fixed id is listed, and each entry lacks the
                // created and owned_by fields the OpenAI API returns.
                for (String id : models.isEmpty() ? List.of("stand-in-model") : models) {
                    data.add(obj("id", id, "object", "model"));
                }
                sendJson(ex, 200, obj("object", "list", "data", data));
            } else {
                chat(ex, body);
            }
        } catch (IOException e) {
            // The client went away mid-response; nothing more to do.
        }
    }

    private void chat(HttpExchange ex, String body) throws IOException {
        JsonObject req;
        JsonArray messages;
        String model;
        boolean stream;
        try {
            req = JsonParser.parseString(body).getAsJsonObject();
            messages = req.getAsJsonArray("messages");
            if (messages == null) throw new IllegalStateException("missing messages");
            model = str(req.get("model"));
            stream = req.has("stream") && !req.get("stream").isJsonNull() && req.get("stream").getAsBoolean();
        } catch (RuntimeException e) {
            sendError(ex, 400, "Invalid request body: " + e.getMessage());
            return;
        }
        // An empty model list accepts any model name, even a blank one from a request without a
        // model, where the real service only accepts models it serves.
        if (!models.isEmpty() && !models.contains(model)) {
            sendError(ex, 404, "The model `" + model + "` does not exist");
            return;
        }
        JsonObject last = messages.isEmpty() ? new JsonObject() : messages.get(messages.size() - 1).getAsJsonObject();
        String lastRole = str(last.get("role"));
        String userText = "";
        long systemLines = 0;
        for (JsonElement e : messages) {
            JsonObject m = e.getAsJsonObject();
            String role = str(m.get("role"));
            if (role.equals("user")) userText = text(m.get("content"));
            if (role.equals("system")) systemLines += text(m.get("content")).lines().count();
        }

        List<JsonObject> deltas = new ArrayList<>();
        // A web-search tool call comes back whenever the last message is from the user and
        // $web_search is offered, whatever the text says; a real model decides for itself whether
        // to call a tool.
        if (lastRole.equals("user") && hasWebSearch(req.get("tools"))) {
            // Web-search round: ask the client to run the built-in $web_search tool, arguments in two pieces.
            String args = GSON.toJson(obj("query", userText));
            int half = safeCut(args, args.length() / 2);
            JsonObject fn1 = obj("name", "$web_search", "arguments", args.substring(0, half));
            String callId = "call_" + IDS.incrementAndGet() + "_" + Long.toHexString(System.nanoTime());
            deltas.add(obj("tool_calls",
                    arr(obj("index", 0, "id", callId, "type", "builtin_function", "function", fn1))));
            deltas.add(obj("tool_calls", arr(obj("index", 0, "function", obj("arguments", args.substring(half))))));
            sendStream(ex, model, deltas, "tool_calls");
            return;
        }

        // The reply is assembled from the message count, the system-prompt line count, any tool
        // result and the last user message, not generated by a model.
        StringBuilder reply = new StringBuilder("Stand-in reply from " + model + ": " + messages.size()
                + " messages, " + systemLines + " system-prompt lines.\n");
        if (lastRole.equals("tool")) {
            reply.append("Tool result for ").append(toolName(messages, last)).append(": ")
                    .append(text(last.get("content"))).append('\n');
        }
        String text = reply.append(userText).toString();
        if (!stream) {
            JsonObject message = obj("role", "assistant", "content", text);
            JsonObject choice = obj("index", 0, "message", message, "finish_reason", "stop");
            // The non-streamed completion omits the created and usage fields the OpenAI API
            // includes.
            sendJson(ex, 200, obj("id", "chatcmpl-standin-" + IDS.incrementAndGet(), "object", "chat.completion",
                    "model", model, "choices", arr(choice)));
            return;
        }
        // Every streamed reply starts with the same fixed reasoning delta, whatever model was
        // asked for.
        deltas.add(obj("reasoning_content", "Reading the request and working out a stand-in reply."));
        for (int i = 0; i < text.length(); ) {
            // Content is split into pieces of at most 12 chars rather than into model tokens.
            int end = safeCut(text, Math.min(text.length(), i + 12));
            deltas.add(obj("content", text.substring(i, end)));
            i = end;
        }
        sendStream(ex, model, deltas, "stop");
    }

    private static boolean hasWebSearch(JsonElement tools) {
        if (tools == null || !tools.isJsonArray()) return false;
        for (JsonElement t : tools.getAsJsonArray()) {
            JsonElement fn = t.isJsonObject() ? t.getAsJsonObject().get("function") : null;
            if (fn != null && fn.isJsonObject() && str(fn.getAsJsonObject().get("name")).equals("$web_search")) {
                return true;
            }
        }
        return false;
    }

    /** Name of the tool behind a tool message: its "name" field, else found via tool_call_id. */
    private static String toolName(JsonArray messages, JsonObject toolMsg) {
        if (toolMsg.has("name")) return str(toolMsg.get("name"));
        String id = str(toolMsg.get("tool_call_id"));
        for (JsonElement e : messages) {
            JsonElement calls = e.getAsJsonObject().get("tool_calls");
            if (calls == null || !calls.isJsonArray()) continue;
            for (JsonElement c : calls.getAsJsonArray()) {
                JsonObject call = c.getAsJsonObject();
                if (str(call.get("id")).equals(id) && call.has("function")) {
                    return str(call.getAsJsonObject("function").get("name"));
                }
            }
        }
        return "unknown";
    }

    /** Moves a cut position back by one if it would split a surrogate pair. */
    private static int safeCut(String s, int pos) {
        return pos > 1 && pos < s.length() && Character.isHighSurrogate(s.charAt(pos - 1)) ? pos - 1 : pos;
    }

    /** Message content as text: a plain string, or the joined "text" parts of a content array. */
    private static String text(JsonElement content) {
        if (content == null || content.isJsonNull()) return "";
        if (content.isJsonPrimitive()) return content.getAsString();
        StringBuilder sb = new StringBuilder();
        if (content.isJsonArray()) {
            for (JsonElement part : content.getAsJsonArray()) {
                if (part.isJsonObject()) sb.append(str(part.getAsJsonObject().get("text")));
            }
        }
        return sb.toString();
    }

    private static String str(JsonElement e) {
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    /** Builds a JSON object from key/value pairs (values: JsonElement, String, Number or null). */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            JsonElement e = v == null ? JsonNull.INSTANCE : v instanceof JsonElement je ? je : GSON.toJsonTree(v);
            o.add((String) kv[i], e);
        }
        return o;
    }

    private static JsonArray arr(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement item : items) a.add(item);
        return a;
    }

    /** Writes each delta as an SSE chunk, then an empty-delta chunk with the finish reason and [DONE]. */
    private static void sendStream(HttpExchange ex, String model, List<JsonObject> deltas, String finish)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        String id = "chatcmpl-standin-" + IDS.incrementAndGet();
        OutputStream out = ex.getResponseBody();
        for (int i = 0; i <= deltas.size(); i++) {
            boolean end = i == deltas.size();
            JsonObject choice = obj("index", 0, "delta", end ? new JsonObject() : deltas.get(i),
                    "finish_reason", end ? finish : null);
            // Chunks carry no created field, unlike OpenAI stream chunks.
            JsonObject chunk = obj("id", id, "object", "chat.completion.chunk", "model", model, "choices", arr(choice));
            writeEvent(out, GSON.toJson(chunk));
        }
        writeEvent(out, "[DONE]");
    }

    private static void writeEvent(OutputStream out, String data) throws IOException {
        out.write(("data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** A gradient over a checkerboard, exactly w x h pixels. */
    private static void sendImage(HttpExchange ex, int w, int h) throws IOException {
        if (w < 1 || h < 1 || w > 2048 || h > 2048) {
            sendError(ex, 404, "not found");
            return;
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int b = (x / 8 + y / 8) % 2 == 0 ? 200 : 60;
                img.setRGB(x, y, (255 * x / Math.max(1, w - 1)) << 16 | (255 * y / Math.max(1, h - 1)) << 8 | b);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    private static void sendError(HttpExchange ex, int status, String message) throws IOException {
        sendJson(ex, status, obj("error", obj("message", message)));
    }

    private static void sendJson(HttpExchange ex, int status, JsonObject json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
