/*
 * Builds a fresh OpenAiCompatProvider from the current configuration on every call, choosing the
 * endpoint, resolving the key through ApiKeyStore and raising the timeout for moonshot.cn hosts; a
 * blank endpoint throws instead.
 */
package com.pelvara.ai.provider;

import com.pelvara.config.PelvaraConfig;
import com.pelvara.util.ApiKeyStore;

/** 按接口模式（内置 / 自定义）构造 OpenAI 兼容 Provider。 */
public final class ProviderFactory {
    private ProviderFactory() {
    }

    public static AiProvider create() {
        // 模式为 custom 且填写了自定义地址时使用自定义地址，否则使用内置地址
        String mode = PelvaraConfig.API_PROVIDER_MODE.get();
        String builtinUrl = PelvaraConfig.API_BUILTIN_URL.get();
        String customUrl = PelvaraConfig.API_CUSTOM_URL.get();
        // Custom mode with a blank custom URL falls back to the built-in URL, e.g. mode "custom"
        // with customUrl " " uses builtinUrl.
        boolean useCustom = "custom".equals(mode) && customUrl != null && !customUrl.isBlank();
        String url = useCustom ? customUrl : builtinUrl;
        String apiKey = ApiKeyStore.resolve(PelvaraConfig.API_KEY.get());
        String model = PelvaraConfig.API_MODEL.get();
        int timeout = PelvaraConfig.API_TIMEOUT_SECONDS.get();
        // Moonshot 端点的超时不小于 120 秒
        if (url != null && url.contains("moonshot.cn") && timeout < 120) {
            timeout = 120;
        }
        if (url != null && !url.isBlank()) {
            return new OpenAiCompatProvider(url, apiKey, model, timeout);
        }
        throw new IllegalStateException("Pelvara: API 地址未配置，请在设置页填写接口地址");
    }
}
