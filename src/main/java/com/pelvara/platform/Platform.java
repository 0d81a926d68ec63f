package com.pelvara.platform;

import com.pelvara.config.ConfigBackend;

import java.nio.file.Path;
import java.util.List;
import java.util.ServiceLoader;

/**
 * 加载器相关功能的唯一入口。核心代码只通过本接口使用：配置目录、模组枚举、
 * 以及配置持久化后端（{@link #configBackend()}）。具体实现由 ServiceLoader 发现。
 */
public interface Platform {

    /** 配置目录。 */
    Path configDir();

    /** 返回模组显示名。 */
    String modDisplayName(String modId);

    /** 已加载的模组 id 列表（顺序无要求）。 */
    List<String> loadedMods();

    /** 是否已加载指定的模组。 */
    boolean isModLoaded(String modId);

    /** 配置持久化后端。 */
    ConfigBackend configBackend();

    /**
     * A failure while creating the instance surfaces as ExceptionInInitializerError on the first
     * call, and as NoClassDefFoundError on later calls.
     */
    static Platform get() {
        return Holder.INSTANCE;
    }

    /** 单例容器：仅在第一次真正访问 {@link #get()} 时加载 Platform 的实现。 */
    final class Holder {
        /**
         * If several implementations are registered, the first one ServiceLoader yields is used.
         */
        static final Platform INSTANCE = ServiceLoader.load(Platform.class)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Pelvara: 未找到 Platform 实现（缺少加载器适配模块）"));
    }
}
