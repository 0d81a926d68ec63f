/*
 * Downloads images by URL asynchronously, decodes them into NativeImage and registers each one as
 * a dynamic texture under a new pelvara:img-N id. Three maps keyed by URL hold the image, the
 * texture id and the last error message. load answers from cache when both image and texture are
 * present; otherwise it starts fetch. On failure, fetch goes through retryOrFail, which retries
 * once and then stores the message and calls onError. Texture registration and the success
 * callback run on the client thread via Minecraft.execute.
 */
package com.pelvara.client.gui;

import com.mojang.blaze3d.platform.NativeImage;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

public final class ImageCache {

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private static final Map<String, NativeImage> IMAGES = new ConcurrentHashMap<>();
    private static final Map<String, Identifier> TEXTURES = new ConcurrentHashMap<>();
    private static final Map<String, String> ERRORS = new ConcurrentHashMap<>();
    /**
     * Incremented only inside the task queued to the client thread, so each registered texture
     * gets a new path.
     */
    private static int counter = 0;

    private ImageCache() {}

    public static NativeImage get(String url) { return IMAGES.get(url); }
    public static Identifier textureId(String url) { return TEXTURES.get(url); }
    public static String error(String url) { return ERRORS.get(url); }

    public static void load(String url, Consumer<String> onLoaded, Consumer<Throwable> onError) {
        // A hit needs both maps; the callback then runs at once on the caller's thread.
        if (IMAGES.containsKey(url) && TEXTURES.containsKey(url)) { onLoaded.accept(url); return; }
        try {
            fetch(url, 1, onLoaded, onError);  // retries=1：失败后再试一次
        } catch (IllegalArgumentException badUrl) {
            // 地址无法解析：不重试，记录错误并回调，不抛给调用方
            retryOrFail(url, 0, badUrl, onLoaded, onError);
        }
    }

    private static void fetch(String url, int retries, Consumer<String> onLoaded, Consumer<Throwable> onError) {
        // 浏览器式请求头，并以图片所在站点作为 Referer
        HttpRequest.Builder b = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(20))
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) "
                        + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36")
                .header("Accept", "image/png,image/jpeg,image/gif,image/*;q=0.8,*/*;q=0.5");
        try {
            URI u = URI.create(url);
            if (u.getHost() != null) b.header("Referer", u.getScheme() + "://" + u.getHost() + "/");
        } catch (Exception ignored) {}
        HttpRequest req = b.GET().build();
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofByteArray())
            .thenAccept(resp -> {
                try {
                    int status = resp.statusCode();
                    // A non-2xx status is thrown here so it takes the same retry path as decode
                    // errors.
                    if (status < 200 || status >= 300) {
                        throw new RuntimeException("HTTP " + status);
                    }
                    NativeImage img;
                    try {
                        img = NativeImage.read(resp.body());
                    } catch (Exception decodeError) {
                        throw new RuntimeException("不支持的图片格式（需 PNG/JPG/GIF）");
                    }
                    // Registration is queued onto the client thread; the decoded img is captured
                    // for it.
                    Minecraft.getInstance().execute(() -> {
                        try {
                            int idx = counter++;
                            Identifier id = Identifier.fromNamespaceAndPath("pelvara", "img-" + idx);
                            Minecraft.getInstance().getTextureManager()
                                    .register(id, new DynamicTexture(() -> "pelvara-img", img));
                            IMAGES.put(url, img);
                            TEXTURES.put(url, id);
                            ERRORS.remove(url);
                            onLoaded.accept(url);
                        } catch (Exception registerError) {
                            ERRORS.put(url, "纹理注册失败");
                            // Registration failures are not retried, unlike download and decode
                            // failures.
                            onError.accept(registerError);
                        }
                    });
                } catch (Exception e) {
                    retryOrFail(url, retries, e, onLoaded, onError);
                }
            })
            .exceptionally(e -> {
                // Covers failures of the request itself, such as timeouts or connection errors,
                // which never reach thenAccept. The throwable may arrive wrapped in a
                // CompletionException.
                retryOrFail(url, retries, e, onLoaded, onError);
                return null;
            });
    }

    private static void retryOrFail(String url, int retries, Throwable e,
                                    Consumer<String> onLoaded, Consumer<Throwable> onError) {
        // Coming from load with retries 1, this makes two attempts in total, and the retry starts
        // immediately.
        if (retries > 0) fetch(url, retries - 1, onLoaded, onError);
        else {
            // Falls back to the class name when the message is null, because ConcurrentHashMap
            // rejects null values.
            String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            ERRORS.put(url, msg);
            onError.accept(e);
        }
    }
}
